#version 330

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float mask = texture(InSampler, texCoord).r;
    fragColor = vec4(vec3(mask), 1.0);
}
