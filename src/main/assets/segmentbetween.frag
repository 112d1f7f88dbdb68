// Draws the layer texture with opacity alphain between angle1 and angle2 (degrees, clockwise
// from 12 o'clock) and alphaout elsewhere, tinted by myVar (r, g, b, a).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec3 u_resolution;
uniform float angle1;
uniform float angle2;
uniform float alphain;
uniform float alphaout;
uniform vec4 myVar;

void main() {
    vec2 p = gl_FragCoord.xy / u_resolution.xy - 0.5;
    float a = mod(degrees(atan(p.x, p.y)) + 360.0, 360.0);
    float a1 = mod(angle1, 360.0);
    float a2 = mod(angle2, 360.0);
    bool inside = (a1 <= a2) ? (a >= a1 && a <= a2) : (a >= a1 || a <= a2);
    vec4 c = texture2D(u_texture, v_texCoords) * v_color * myVar;
    c.a *= inside ? alphain : alphaout;
    gl_FragColor = c;
}
