// Stand-in for Minecraft 1.21.1 class_1291 (StatusEffect), intermediary names; an effect kind, told apart by identity.
package net.minecraft;

public class class_1291 {
}
