// Stand-in for Minecraft 1.21.1 class_2561 (Text), intermediary names; plain literal text.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
