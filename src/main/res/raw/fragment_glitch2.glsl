// Line jitter: random horizontal bands shift sideways, changing ten times a second.
float rand(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 glitch(vec2 uv) {
    float r = rand(vec2(floor(uv.y * 40.0), floor(uProgress * 10.0)));
    uv.x += step(0.85, r) * (r - 0.925) * 0.6;
    return texture2D(sTexture, uv);
}
