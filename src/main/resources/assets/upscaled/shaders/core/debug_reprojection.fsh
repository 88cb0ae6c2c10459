#version 330

uniform sampler2D CurrentColor;
uniform sampler2D PreviousColor;
uniform sampler2D DepthMotionVectors;
uniform sampler2D RotationMotionVectors;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 current = texture(CurrentColor, texCoord).rgb;
    // Motion vectors are in render pixels.
    vec2 texelSize = 1.0 / vec2(textureSize(DepthMotionVectors, 0));
    vec2 depthUv = texCoord + texture(DepthMotionVectors, texCoord).rg * texelSize;
    vec2 rotationUv = texCoord + texture(RotationMotionVectors, texCoord).rg * texelSize;

    // R: error along the full (depth) motion field, G: error along the rotation-only field.
    // Scaled by 4 so small errors are visible.
    float depthError = distance(texture(PreviousColor, depthUv).rgb, current);
    float rotationError = distance(texture(PreviousColor, rotationUv).rgb, current);
    fragColor = vec4(depthError * 4.0, rotationError * 4.0, 0.0, 1.0);
}
