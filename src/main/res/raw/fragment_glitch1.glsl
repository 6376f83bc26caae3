// RGB split: the red and blue channels drift sideways in opposite directions over time.
vec4 glitch(vec2 uv) {
    vec2 d = vec2(0.012 * sin(uProgress * 4.0), 0.0);
    vec4 c = texture2D(sTexture, uv);
    return vec4(texture2D(sTexture, uv + d).r, c.g, texture2D(sTexture, uv - d).b, c.a);
}
