// Duotone: maps brightness from deep purple to orange.
vec4 colorFilter(vec4 color) {
    float g = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(vec3(0.15, 0.05, 0.35), vec3(1.0, 0.7, 0.3), g), color.a);
}
