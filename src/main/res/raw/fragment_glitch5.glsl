// Wave: rows ripple sideways along a sine wave that travels over time.
vec4 glitch(vec2 uv) {
    uv.x += 0.015 * sin(uv.y * 30.0 + uProgress * 6.0);
    return texture2D(sTexture, uv);
}
