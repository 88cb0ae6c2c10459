package com.mojang.blaze3d.shaders;

/** Stand-in for the game's uniform kinds. */
public enum UniformType {
    UNIFORM_BUFFER
}
