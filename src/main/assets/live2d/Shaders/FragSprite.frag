// A stand-in for the sprite fragment shader of the Live2D Cubism sample assets, which no registry
// serves: samples the texture, tinted by baseColor.
precision mediump float;
varying vec2 vuv;
uniform sampler2D texture;
uniform vec4 baseColor;

void main(void) {
    gl_FragColor = texture2D(texture, vuv) * baseColor;
}
