// Stand-in for Minecraft 1.21.1 class_7922 (DefaultedRegistry), intermediary names.
package net.minecraft;

public class class_7922<T> extends class_2378<T> {
}
