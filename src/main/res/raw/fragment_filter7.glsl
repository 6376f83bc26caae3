// Vintage: slightly desaturated, faded blacks and creamy highlights.
vec4 colorFilter(vec4 color) {
    vec3 c = mix(vec3(dot(color.rgb, vec3(0.299, 0.587, 0.114))), color.rgb, 0.6);
    return vec4(mix(vec3(0.12, 0.08, 0.05), vec3(0.95, 0.9, 0.75), c), color.a);
}
