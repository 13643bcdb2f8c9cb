// Stand-in for blaze3d RenderSystem (Minecraft 1.21.1); the stand-in host draws nothing, so GL state calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static void depthMask(boolean mask) {
    }

    public static void disableDepthTest() {
    }

    public static void clear(int mask, boolean getError) {
    }
}
