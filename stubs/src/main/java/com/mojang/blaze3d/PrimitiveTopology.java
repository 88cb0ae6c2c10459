package com.mojang.blaze3d;

/** Stand-in for the game's primitive topologies. */
public enum PrimitiveTopology {
    TRIANGLES
}
