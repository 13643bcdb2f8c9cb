// Stand-in for Minecraft 1.21.1 class_238 (Box), intermediary names; plain working math for the stand-in host.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238 method_991(class_238 o) {
        return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322),
                Math.min(field_1321, o.field_1321), Math.max(field_1320, o.field_1320),
                Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
    }

    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value,
                field_1320 + value, field_1325 + value, field_1324 + value);
    }

    public boolean method_994(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325
                && field_1325 > o.field_1322 && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0,
                (field_1321 + field_1324) / 2.0);
    }

    public Optional<class_243> method_992(class_243 min, class_243 max) {
        class_243 delta = max.method_1020(min);
        double[] range = {0.0, 1.0};
        if (!clip(range, min.field_1352, delta.field_1352, field_1323, field_1320)
                || !clip(range, min.field_1351, delta.field_1351, field_1322, field_1325)
                || !clip(range, min.field_1350, delta.field_1350, field_1321, field_1324)
                || range[0] <= 0.0) {
            return Optional.empty();
        }
        return Optional.of(min.method_1019(delta.method_1021(range[0])));
    }

    private static boolean clip(double[] range, double start, double delta, double low, double high) {
        if (Math.abs(delta) < 1.0E-7) {
            return start >= low && start <= high;
        }
        double a = (low - start) / delta;
        double b = (high - start) / delta;
        range[0] = Math.max(range[0], Math.min(a, b));
        range[1] = Math.min(range[1], Math.max(a, b));
        return range[0] <= range[1];
    }

    @Override
    public String toString() {
        return String.format("Box[%.2f, %.2f, %.2f] -> [%.2f, %.2f, %.2f]", field_1323, field_1322, field_1321, field_1320, field_1325, field_1324);
    }
}
