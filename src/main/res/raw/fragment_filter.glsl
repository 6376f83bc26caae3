// No filter: the colour is returned unchanged.
vec4 colorFilter(vec4 color) {
    return color;
}
