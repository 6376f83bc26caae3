// No glitch: plain sample of the video frame.
vec4 glitch(vec2 uv) {
    return texture2D(sTexture, uv);
}
