// Stand-in for Minecraft 1.21.1 class_8685 (SkinTextures), intermediary names; a player's skin and arm model.
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_7920 comp_1629) {
    /**
     * Only the wide arm model is declared; Minecraft's enum also has the slim one.
     */
    public enum class_7920 {
        field_41123("wide");

        private final String name;

        class_7920(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
