// Stand-in for Minecraft 1.21.1 class_5498 (Perspective), intermediary names.
package net.minecraft;

public enum class_5498 {
    field_26664(true),
    field_26665(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean method_31034() {
        return firstPerson;
    }

    /**
     * Lacks Minecraft's front third-person view.
     */
    public class_5498 method_31036() {
        return values()[(ordinal() + 1) % values().length];
    }
}
