// Stand-in for Minecraft 1.21.1 class_7923 (Registries), intermediary names; filled by the Items and Blocks stand-ins.
package net.minecraft;

/**
 * Only the block and item registries exist here.
 */
public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>();
    public static final class_7922<class_1792> field_41178 = new class_7922<>();
}
