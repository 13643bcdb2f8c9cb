// Stand-in for Minecraft 1.21.1 class_2767 (PlaySoundS2CPacket), intermediary names; a sound the server plays at a place.
package net.minecraft;

public class class_2767 {
    final class_3414 sound;
    final class_3419 category;
    final double x;
    final double y;
    final double z;
    final float volume;
    final float pitch;

    public class_2767(class_3414 sound, class_3419 category, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }
}
