// Channel swap flicker: for short random moments the colour channels rotate.
float rand(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 glitch(vec2 uv) {
    vec4 c = texture2D(sTexture, uv);
    float r = rand(vec2(floor(uProgress * 12.0), 1.0));
    if (r > 0.9) return vec4(c.brg, c.a);
    if (r > 0.8) return vec4(c.gbr, c.a);
    return c;
}
