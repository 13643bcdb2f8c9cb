// Stand-in for Minecraft 1.21.1 class_746 (ClientPlayerEntity), intermediary names; the local player, moved by its input.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744(); // input

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    // Held movement keys add to the input, as Minecraft's KeyboardInput makes it from them.
    @Override
    public void method_5773() {
        class_315 keys = class_310.method_1551().field_1690;
        field_6212 = field_3913.field_3907 + held(keys.field_1913) - held(keys.field_1849);
        field_6250 = field_3913.field_3905 + held(keys.field_1894) - held(keys.field_1881);
        method_5660(field_3913.field_3903);
        super.method_5773();
    }

    private static float held(class_304 key) {
        return key.method_1434() ? 1.0F : 0.0F;
    }
}
