#version 330

uniform sampler2D DepthSampler;

// Same block as camera_motion; CameraDelta is ignored here.
layout(std140) uniform MotionData {
    mat4 InvCurrentProjection; // 0
    mat4 InvCurrentView;       // 64
    mat4 PreviousView;         // 128
    mat4 PreviousProjection;   // 192
    vec3 CameraDelta;          // 256
    vec2 RenderSize;           // 272
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // GL depth convention: depth buffer [0, 1] maps to NDC z [-1, 1].
    float depth = texture(DepthSampler, texCoord).r;
    vec4 viewPos = InvCurrentProjection * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    viewPos /= viewPos.w;
    vec3 relativePos = (InvCurrentView * viewPos).xyz;

    // No camera translation: only the change in rotation (and projection) moves the point.
    vec4 previousClip = PreviousProjection * PreviousView * vec4(relativePos, 1.0);
    vec2 previousUv = previousClip.xy / previousClip.w * 0.5 + 0.5;

    vec2 motionPixels = (previousUv - texCoord) * RenderSize;
    fragColor = vec4(motionPixels, 0.0, 1.0);
}
