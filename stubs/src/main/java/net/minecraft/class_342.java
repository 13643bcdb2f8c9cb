// Stand-in for Minecraft 1.21.1 class_342 (TextFieldWidget), intermediary names; typed text with the cursor at the end.
package net.minecraft;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Accepts the section sign, which Minecraft rejects, and ignores whether the field is
        // editable.
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127) {
            return false;
        }
        if (text.length() < maxLength) {
            text += chr;
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, unlike Minecraft's arrow, delete and clipboard keys.
        if (!field_22764 || !method_25370() || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        }
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            context.record(method_46426(), method_46427(), method_25368(), method_25364(), "field [" + text + "]");
        }
    }
}
