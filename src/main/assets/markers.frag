// count markers of width w and height h (in half-sizes of the texture) centred on a ring of the
// given radius, the first at angleini, each next one angledelta degrees further.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform vec3 iResolution;
uniform float radius;
uniform float h;
uniform float w;
uniform float angleini;
uniform float angledelta;
uniform float count;

void main() {
    vec2 p = gl_FragCoord.xy / iResolution.xy * 2.0 - 1.0;
    float spacing = abs(angledelta);
    float ink = 0.0;
    if (count >= 1.0 && spacing > 0.0) {
        float a = mod(degrees(atan(p.x, p.y)) - angleini + spacing * 0.5, 360.0);
        float k = floor(a / spacing);
        if (k < count) {
            float m = radians(angleini + k * spacing);
            vec2 dir = vec2(sin(m), cos(m));
            float along = dot(p, dir);
            float across = dot(p, vec2(dir.y, -dir.x));
            if (abs(along - radius) <= h * 0.5 && abs(across) <= w * 0.5) ink = 1.0;
        }
    }
    gl_FragColor = vec4(1.0, 1.0, 1.0, ink) * v_color;
}
