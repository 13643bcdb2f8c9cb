// Stand-in for Fabric API's KeyBindingHelper; the stand-in class_304 already keeps every binding it makes.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Objects;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return Objects.requireNonNull(keyBinding, "keyBinding");
    }
}
