package com.mojang.blaze3d.textures;

/** Stand-in for the game's texture filter modes. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
