package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Vector4f;

/** Stand-in for the game's command encoder: passes, copies and clears are recorded per frame. */
public class CommandEncoder {
    static final List<String> FRAME = new ArrayList<>();
    private static List<String> lastFrame = List.of();

    /** What the last finished frame drew, in order. */
    public static List<String> lastFrame() {
        return lastFrame;
    }

    static void endFrame() {
        lastFrame = List.copyOf(FRAME);
        FRAME.clear();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    /**
     * Ignores clearColor and clearDepth, so nothing is cleared; the game's pass clears its targets
     * with them.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get(), color, depth);
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) {
        if (source.isClosed() || destination.isClosed()) throw new IllegalStateException("Copy with a closed texture");
        // Offsets and mipLevel go unchecked here, unlike the game, which also bounds the copy
        // inside each texture.
        if (source.format != destination.format || width > destination.width || height > destination.height) {
            throw new IllegalArgumentException("Copy " + source + " -> " + destination + " does not fit");
        }
        FRAME.add("copy " + source.label + " -> " + destination.label + " " + width + "x" + height);
    }

    public void clearColorTexture(GpuTexture texture, Vector4f color) {
        if (texture.isClosed()) throw new IllegalStateException("Clear of closed texture " + texture.label);
        FRAME.add("clear " + texture.label + " " + texture.width + "x" + texture.height + " to " + color.x);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.buffer().write(slice.offset(), data);
    }
}
