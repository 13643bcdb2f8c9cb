// Stand-in for Minecraft 1.21.1 class_1322 (EntityAttributeModifier), intermediary names.
package net.minecraft;

public record class_1322(class_2960 comp_2447, double comp_2449, class_1323 comp_2450) {
    public enum class_1323 {
        field_6328, // ADD_VALUE
        field_6330, // ADD_MULTIPLIED_BASE
        field_6331 // ADD_MULTIPLIED_TOTAL
    }
}
