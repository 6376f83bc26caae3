// Posterize: four levels per channel.
vec4 colorFilter(vec4 color) {
    return vec4(floor(color.rgb * 3.0 + 0.5) / 3.0, color.a);
}
