package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/** Stand-in for the game's projection matrix uniform buffer. */
public class ProjectionMatrixBuffer {
    private final ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
    private GpuBuffer buffer;
    /** The last projection handed in, for the host's projection command. */
    public static final Matrix4f LAST = new Matrix4f();

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        if (buffer == null) buffer = RenderSystem.getDevice().createBuffer(() -> "Projection matrix UBO", 136, 64L);
        LAST.set(projection).get(data);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }
}
