// Stand-in for Minecraft 1.21.1 class_332 (DrawContext), intermediary names; draws nothing, records what a frame shows.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Vector3f;

public class class_332 {
    public final List<String> standinFrame = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    void record(int x, int y, int width, int height, String what) {
        Vector3f at = matrices.method_23760().method_23761().transformPosition(x, y, 0.0F, new Vector3f());
        int px = Math.round(at.x);
        int py = Math.round(at.y);
        int[] clip = scissors.peek();
        if (clip == null || px < clip[2] && py < clip[3] && px + width > clip[0] && py + height > clip[1]) {
            standinFrame.add(what + " @" + px + "," + py);
        }
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1),
                "fill " + Math.abs(x2 - x1) + "x" + Math.abs(y2 - y1) + " #" + Integer.toHexString(color));
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        record(x, y, width, height, "border " + width + "x" + height + " #" + Integer.toHexString(color));
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        record(x, y, width, height, "texture " + texture + " " + width + "x" + height);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return drawText(textRenderer, text.getString(), x, y);
    }

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return drawText(textRenderer, text.getString(), x, y);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawText(textRenderer, text.getString(), centerX - textRenderer.method_27525(text) / 2, y);
    }

    private int drawText(class_327 textRenderer, String text, int x, int y) {
        int width = textRenderer.method_1727(text);
        record(x, y, width, textRenderer.field_2000, "text \"" + text + "\"");
        return x + width;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek();
        scissors.push(outer == null ? new int[]{x1, y1, x2, y2} : new int[]{
                Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])});
    }

    public void method_44380() {
        // Popping an empty stack throws NoSuchElementException here. Minecraft throws
        // IllegalStateException for a scissor stack underflow.
        scissors.pop();
    }
}
