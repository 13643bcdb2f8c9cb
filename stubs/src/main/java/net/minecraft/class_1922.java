// Stand-in for Minecraft 1.21.1 class_1922 (BlockView), intermediary names; block and fluid look-ups and a grid raycast.
package net.minecraft;

public interface class_1922 {
    class_3610 method_8316(class_2338 pos);

    class_2680 method_8320(class_2338 pos);

    default class_3965 method_17742(class_3959 context) {
        class_243 start = context.start;
        double dx = context.end.field_1352 - start.field_1352;
        double dy = context.end.field_1351 - start.field_1351;
        double dz = context.end.field_1350 - start.field_1350;
        int x = (int) Math.floor(start.field_1352);
        int y = (int) Math.floor(start.field_1351);
        int z = (int) Math.floor(start.field_1350);
        double tx = boundary(start.field_1352, dx, x);
        double ty = boundary(start.field_1351, dy, y);
        double tz = boundary(start.field_1350, dz, z);
        class_2350 side = facing(-dx, -dy, -dz);
        double t = 0.0D;
        boolean inside = true;
        while (t <= 1.0D) {
            class_2338 pos = new class_2338(x, y, z);
            // Any block other than air is hit as a full cube here, where Minecraft tests the
            // block's own shape.
            boolean solid = method_8320(pos).method_26204() != class_2246.field_10124;
            // Any non-empty fluid counts for every handling except field_1348. Minecraft also
            // tells source-only and water-only handling apart and hits the fluid's surface.
            boolean fluid = context.fluidHandling != class_3959.class_242.field_1348
                    && method_8316(pos).fluid != class_3611.EMPTY;
            if (solid || fluid) {
                return new class_3965(start.method_1031(dx * t, dy * t, dz * t), side, pos, inside);
            }
            inside = false;
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += Math.abs(1.0D / dx);
                x += dx > 0 ? 1 : -1;
                side = dx > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (ty <= tz) {
                t = ty;
                ty += Math.abs(1.0D / dy);
                y += dy > 0 ? 1 : -1;
                side = dy > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tz;
                tz += Math.abs(1.0D / dz);
                z += dz > 0 ? 1 : -1;
                side = dz > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        class_243 end = context.end;
        return class_3965.method_17778(end, facing(-dx, -dy, -dz),
                class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
    }

    private static double boundary(double start, double delta, int cell) {
        if (delta > 0) {
            return (cell + 1 - start) / delta;
        }
        return delta < 0 ? (cell - start) / delta : Double.POSITIVE_INFINITY;
    }

    private static class_2350 facing(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax > ay && ax > az) {
            return x > 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        if (ay > az) {
            return y > 0 ? class_2350.field_11036 : class_2350.field_11033;
        }
        return z > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }
}
