// Stand-in for Minecraft 1.21.1 class_1282 (DamageSource), intermediary names; the stand-in has one kind of damage.
package net.minecraft;

public class class_1282 {
}
