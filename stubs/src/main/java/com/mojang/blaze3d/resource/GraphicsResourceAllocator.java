package com.mojang.blaze3d.resource;

/** Stand-in for the game's transient resource allocator; the stand-in world pass allocates nothing from it. */
public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};
}
