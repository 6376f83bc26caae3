// Sepia: classic brown-toned colour matrix.
vec4 colorFilter(vec4 color) {
    vec3 c = color.rgb;
    vec3 s = vec3(dot(c, vec3(0.393, 0.769, 0.189)), dot(c, vec3(0.349, 0.686, 0.168)),
        dot(c, vec3(0.272, 0.534, 0.131)));
    return vec4(min(s, 1.0), color.a);
}
