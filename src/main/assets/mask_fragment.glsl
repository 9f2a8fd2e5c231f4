#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoords;

uniform sampler2D u_texture;
// Contour mask on texture unit 4, one flat colour per region.
uniform sampler2D u_mask;
// 1 / screen size: turns gl_FragCoord into 0 to 1 mask coordinates.
uniform vec2 u_maskMultiplier;
// Where the stroke began, in 0 to 1 screen coordinates with y up.
uniform vec2 u_firstPoint;
uniform float u_useMask;

// Mask images are stored top row first, screen coordinates count y from the bottom.
vec4 maskAt(vec2 point) {
    return texture2D(u_mask, vec2(point.x, 1.0 - point.y));
}

void main() {
    vec4 color = v_color * texture2D(u_texture, v_texCoords);
    if (u_useMask > 0.5 && distance(maskAt(gl_FragCoord.xy * u_maskMultiplier), maskAt(u_firstPoint)) > 0.1) {
        discard;
    }
    gl_FragColor = color;
}
