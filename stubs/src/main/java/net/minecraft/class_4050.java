// Stand-in for Minecraft 1.21.1 class_4050 (EntityPose), intermediary names; printed under the game's own names.
package net.minecraft;

public enum class_4050 {
    field_18076("STANDING"),
    field_18077("FALL_FLYING"),
    field_18078("SLEEPING"),
    field_18079("SWIMMING"),
    field_18081("CROUCHING");

    private final String name;

    class_4050(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
