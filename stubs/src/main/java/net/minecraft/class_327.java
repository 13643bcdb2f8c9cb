// Stand-in for Minecraft 1.21.1 class_327 (TextRenderer), intermediary names; a fixed 6-pixel font, world labels recorded.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;
    public final List<String> standinLabels = new ArrayList<>();

    public int method_1727(String text) {
        // Every character is 6 pixels wide here, whereas Minecraft measures each glyph separately.
        return text.length() * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            // A word longer than the line stays whole here. Minecraft's wrapping splits such a
            // word.
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        String last = line.toString();
        lines.add(() -> last);
        return lines;
    }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        if (layerType == class_6415.field_33993) {
            standinLabels.add(text.getString());
        }
        return (int) x + method_27525(text);
    }

    public enum class_6415 {
        field_33993,
        field_33994
    }
}
