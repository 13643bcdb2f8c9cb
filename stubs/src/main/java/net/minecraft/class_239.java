// Stand-in for Minecraft 1.21.1 class_239 (HitResult), intermediary names; where a ray or aim ended.
package net.minecraft;

public abstract class class_239 {
    private final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public abstract class_240 method_17783();

    public class_243 method_17784() {
        return pos;
    }

    public enum class_240 {
        field_1333("MISS"),
        field_1332("BLOCK"),
        field_1331("ENTITY");

        private final String name;

        class_240(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
