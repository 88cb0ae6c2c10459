package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for a render pass: draws nothing, records what it drew into which target for the frame log. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTexture target;
    private final List<String> inputs = new ArrayList<>();
    private RenderPipeline pipeline;
    private int draws;

    RenderPass(String label, GpuTextureView color, GpuTextureView depth) {
        this.label = label;
        this.target = color.texture();
        if (depth != null) depth.texture();
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        inputs.add(name + "=" + view.texture().label);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        inputs.add(name + "=" + buffer.label);
    }

    /**
     * Nothing is drawn: the counts and any bound sampler are ignored, and only the number of calls
     * is kept for the log.
     */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (pipeline == null) throw new IllegalStateException("Draw in pass '" + label + "' without a pipeline");
        if (pipeline.bindGroupLayout() != null) {
            for (String sampler : pipeline.bindGroupLayout().samplers()) {
                if (inputs.stream().noneMatch(input -> input.startsWith(sampler + "="))) {
                    throw new IllegalStateException("Missing sampler " + sampler + " for " + pipeline.location());
                }
            }
        }
        draws++;
    }

    @Override
    public void close() {
        CommandEncoder.FRAME.add("pass '" + label + "' pipeline=" + (pipeline == null ? "-" : pipeline.location())
                + " target=" + target.label + " " + target.width + "x" + target.height + " draws=" + draws + " inputs=" + inputs);
    }
}
