// Grayscale: luma of the colour.
vec4 colorFilter(vec4 color) {
    float g = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(vec3(g), color.a);
}
