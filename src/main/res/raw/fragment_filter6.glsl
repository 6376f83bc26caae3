// High contrast: stretches the colours away from mid grey.
vec4 colorFilter(vec4 color) {
    return vec4(clamp((color.rgb - 0.5) * 1.6 + 0.5, 0.0, 1.0), color.a);
}
