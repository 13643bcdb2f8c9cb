// Stand-in for Minecraft 1.21.1 class_1656 (PlayerAbilities), intermediary names; what the game mode lets a player do.
package net.minecraft;

public class class_1656 {
    public boolean field_7477; // creativeMode
    public boolean field_7478; // allowFlying
    public boolean field_7479; // flying
}
