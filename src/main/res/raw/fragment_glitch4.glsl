// Scanlines and noise: dark scanlines roll slowly down while grain flickers on top.
float rand(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 glitch(vec2 uv) {
    vec4 c = texture2D(sTexture, uv);
    float scan = 0.85 + 0.15 * sin((uv.y - fract(uProgress * 0.05)) * 800.0);
    float noise = rand(uv * 100.0 + fract(uProgress * 7.0)) - 0.5;
    return vec4(clamp(c.rgb * scan + noise * 0.15, 0.0, 1.0), c.a);
}
