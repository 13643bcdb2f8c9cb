// Stand-in for Minecraft 1.21.1 class_746 (ClientPlayerEntity), intermediary names; the local player, moved by its input.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744(); // input

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_5773() {
        field_6212 = field_3913.field_3907;
        field_6250 = field_3913.field_3905;
        method_5660(field_3913.field_3903);
        super.method_5773();
    }
}
