// A stand-in for the sprite vertex shader of the Live2D Cubism sample assets, which no registry
// serves: a plain textured quad. The Cubism stand-in draws nothing, so nothing compiles it yet.
attribute vec3 position;
attribute vec2 uv;
varying vec2 vuv;

void main(void) {
    gl_Position = vec4(position, 1.0);
    vuv = uv;
}
