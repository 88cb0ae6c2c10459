#version 330

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Motion in render pixels; zero motion is mid grey, 10 pixels shifts a channel by 0.5.
    vec2 motion = texture(InSampler, texCoord).rg;
    fragColor = vec4(0.5 + motion * 0.05, 0.5, 1.0);
}
