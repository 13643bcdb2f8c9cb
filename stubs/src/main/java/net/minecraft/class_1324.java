// Stand-in for Minecraft 1.21.1 class_1324 (EntityAttributeInstance), intermediary names; base value and modifiers by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public class_1324(class_6880<class_1320> attribute) {
        this.baseValue = attribute.comp_349().fallback;
    }

    public void method_6192(double baseValue) {
        this.baseValue = baseValue;
    }

    public double method_6194() {
        double add = 0.0;
        double multiplyBase = 1.0;
        double multiplyTotal = 1.0;
        for (class_1322 modifier : modifiers.values()) {
            switch (modifier.comp_2450()) {
                case field_6328 -> add += modifier.comp_2449();
                case field_6330 -> multiplyBase += modifier.comp_2449();
                case field_6331 -> multiplyTotal *= 1.0 + modifier.comp_2449();
            }
        }
        // This stub returns the combined value unclamped, while Minecraft clamps it to the
        // attribute's allowed range.
        return (baseValue + add) * multiplyBase * multiplyTotal;
    }

    public java.util.Collection<class_1322> method_6195() {
        return modifiers.values();
    }

    public class_1322 method_6199(class_2960 id) {
        return modifiers.get(id);
    }

    public boolean method_6200(class_2960 id) {
        return modifiers.remove(id) != null;
    }

    public void method_26835(class_1322 modifier) {
        if (modifiers.putIfAbsent(modifier.comp_2447(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }
}
