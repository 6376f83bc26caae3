// Vivid: boosts saturation.
vec4 colorFilter(vec4 color) {
    vec3 g = vec3(dot(color.rgb, vec3(0.299, 0.587, 0.114)));
    return vec4(clamp(mix(g, color.rgb, 1.7), 0.0, 1.0), color.a);
}
