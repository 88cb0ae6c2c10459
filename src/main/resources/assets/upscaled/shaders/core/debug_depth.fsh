#version 330

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Raw depth is packed close to 1; the power curve spreads it out (near dark, far bright).
    float depth = texture(InSampler, texCoord).r;
    fragColor = vec4(vec3(pow(depth, 64.0)), 1.0);
}
