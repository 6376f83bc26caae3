// Rolling tear: a band scrolls down the frame, shaking the picture and splitting red inside it.
vec4 glitch(vec2 uv) {
    float m = 1.0 - smoothstep(0.0, 0.06, abs(uv.y - (1.0 - fract(uProgress * 0.3))));
    uv.x += m * 0.05 * sin(uProgress * 40.0);
    vec4 c = texture2D(sTexture, uv);
    c.r = texture2D(sTexture, uv + vec2(m * 0.03, 0.0)).r;
    return c;
}
