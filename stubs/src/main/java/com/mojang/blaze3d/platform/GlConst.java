// Stand-in for blaze3d GlConst (Minecraft 1.21.1): the OpenGL constant the mod names.
package com.mojang.blaze3d.platform;

public final class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
}
