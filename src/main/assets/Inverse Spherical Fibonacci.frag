// A turning sphere dotted with the points of a spherical Fibonacci lattice.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform vec3 iResolution;
uniform float iGlobalTime;
uniform vec2 iMouse;

const int N = 64;

void main() {
    vec2 p = (gl_FragCoord.xy - 0.5 * iResolution.xy) / (0.45 * iResolution.y);
    float r2 = dot(p, p);
    if (r2 > 1.0) {
        gl_FragColor = vec4(0.0);
        return;
    }
    vec3 n = vec3(p, sqrt(1.0 - r2));
    float t = iGlobalTime * 0.5;
    vec3 q = vec3(n.x * cos(t) + n.z * sin(t), n.y, -n.x * sin(t) + n.z * cos(t));
    float best = 10.0;
    for (int i = 0; i < N; i++) {
        float fi = float(i) + 0.5;
        float z = 1.0 - 2.0 * fi / float(N);
        float s = sqrt(1.0 - z * z);
        float phi = 2.39996323 * fi;
        vec3 c = vec3(s * cos(phi), z, s * sin(phi));
        best = min(best, distance(q, c));
    }
    float dotInk = 1.0 - smoothstep(0.08, 0.1, best);
    vec3 col = mix(vec3(0.1, 0.2, 0.4) * n.z, vec3(1.0, 0.8, 0.2), dotInk);
    gl_FragColor = vec4(col, 1.0) * v_color;
}
