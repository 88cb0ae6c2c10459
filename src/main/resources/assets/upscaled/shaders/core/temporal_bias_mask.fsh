#version 330

uniform sampler2D CurrentColor;
uniform sampler2D PreviousColor;
uniform sampler2D CurrentDepth;
uniform sampler2D PreviousDepth;
uniform sampler2D MotionVectors;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Motion vectors are in render pixels.
    vec2 motion = texture(MotionVectors, texCoord).rg;
    vec2 previousUv = texCoord + motion / vec2(textureSize(MotionVectors, 0));

    float mask = 0.0;
    if (any(lessThan(previousUv, vec2(0.0))) || any(greaterThan(previousUv, vec2(1.0)))) {
        // Off-screen in the previous frame.
        mask = 1.0;
    } else {
        // 1 - depth is roughly proportional to 1 / distance, so this is a relative (~10%) test.
        float current = 1.0 - texture(CurrentDepth, texCoord).r;
        float previous = 1.0 - texture(PreviousDepth, previousUv).r;
        bool disoccluded = abs(previous - current) > 0.1 * max(previous, current);

        float colorError = distance(texture(PreviousColor, previousUv).rgb, texture(CurrentColor, texCoord).rgb);
        if (disoccluded || colorError > 0.5) {
            mask = 1.0;
        }
    }
    fragColor = vec4(mask, 0.0, 0.0, 1.0);
}
