#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoords;

uniform sampler2D u_texture;

// Drops the nearly transparent fringe that the brushes' low-alpha stamps leave around a stroke.
void main() {
    vec4 color = v_color * texture2D(u_texture, v_texCoords);
    if (color.a < 0.02) {
        discard;
    }
    gl_FragColor = color;
}
