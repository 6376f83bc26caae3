// Warm: more red, less blue.
vec4 colorFilter(vec4 color) {
    return vec4(min(color.rgb * vec3(1.15, 1.05, 0.85), 1.0), color.a);
}
