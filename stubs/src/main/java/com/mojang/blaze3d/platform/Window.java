package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

/** Stand-in for the game's window: a real GLFW window without a client API, polled once a frame. */
public final class Window {
    public static final String TITLE = "Minecraft stand-in (Upscaled)";
    private final long handle;
    private int width;
    private int height;

    public Window(int width, int height) {
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set?)");
        glfwDefaultWindowHints();
        // Never asks for a GL context, even with --opengl; the game's GL backend needs one.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        handle = glfwCreateWindow(width, height, TITLE, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create the window");
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        glfwSetWindowSize(handle, width, height);
        this.width = width;
        this.height = height;
    }

    public void pollEvents() {
        glfwPollEvents();
    }

    public void close() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
