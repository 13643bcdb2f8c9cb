// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a form's "riding" block of the species
// JSON, as far as the mod reads it (seats with their offsets, riding styles).
package com.cobblemon.mod.common.api.riding;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import net.minecraft.class_243;

public class RidingProperties {
    private List<Seat> seats = List.of();
    private Map<String, JsonObject> behaviours = Map.of();

    public List<Seat> getSeats() {
        return seats;
    }

    public Map<String, JsonObject> getBehaviours() {
        return behaviours;
    }

    public static class Seat {
        private String locator;
        private Offset offset;
        private List<PoseOffset> poseOffsets = List.of();

        public String getLocator() {
            return locator;
        }

        public class_243 getOffset() {
            return offset == null ? class_243.field_1353 : offset.vec();
        }

        public List<PoseOffset> getPoseOffsets() {
            return poseOffsets;
        }
    }

    public static class PoseOffset {
        private List<String> poseTypes = List.of();
        private Offset offset;

        public List<String> getPoseTypes() {
            return poseTypes;
        }

        public class_243 getOffset() {
            return offset == null ? class_243.field_1353 : offset.vec();
        }
    }

    private record Offset(double x, double y, double z) {
        class_243 vec() {
            return new class_243(x, y, z);
        }
    }
}
