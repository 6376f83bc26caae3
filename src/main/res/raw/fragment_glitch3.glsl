// Block displacement: random rectangular blocks jump to a shifted position eight times a second.
float rand(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 glitch(vec2 uv) {
    vec2 block = floor(uv * vec2(8.0, 16.0)) + floor(uProgress * 8.0);
    vec2 shift = vec2(rand(block + 0.3), rand(block + 0.7)) - 0.5;
    return texture2D(sTexture, uv + step(0.9, rand(block)) * shift * 0.15);
}
