package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stand-in for the camera part of the level render state, filled by the game each frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}
