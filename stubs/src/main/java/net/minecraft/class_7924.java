// Stand-in for Minecraft 1.21.1 class_7924 (RegistryKeys), intermediary names.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 =
            class_5321.method_29180(class_2960.method_60655("minecraft", "block"));
}
