// A red heart that beats once a second.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform vec3 u_resolution;
uniform float iGlobalTime;

void main() {
    vec2 p = vec2(v_texCoords.x - 0.5, 0.5 - v_texCoords.y) * 2.6;
    p /= 1.0 + 0.08 * sin(iGlobalTime * 6.2832);
    p.y += 0.15;
    float a = p.x * p.x + p.y * p.y - 1.0;
    float f = a * a * a - p.x * p.x * p.y * p.y * p.y;
    float edge = 4.0 / max(u_resolution.x, 1.0);
    float inside = 1.0 - smoothstep(-edge, edge, f);
    gl_FragColor = vec4(0.9, 0.1, 0.2, inside) * v_color;
}
