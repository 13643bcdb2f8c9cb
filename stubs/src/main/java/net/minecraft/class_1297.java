// Stand-in for Minecraft 1.21.1 class_1297 (Entity), intermediary names; position, look, pose, box, fluids and riding.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private static int lastId;

    public boolean field_5960; // noClip
    public double field_6014; // prevX
    public double field_6036; // prevY
    public double field_5969; // prevZ
    public double field_6038; // lastRenderX
    public double field_5971; // lastRenderY
    public double field_5989; // lastRenderZ
    public float field_5982; // prevYaw
    public float field_6004; // prevPitch
    public boolean field_5976; // horizontalCollision
    public boolean field_5992; // verticalCollision
    public boolean field_36331; // groundCollision
    public boolean field_5985; // ignoreCameraFrustum
    public int field_6012; // age
    public float field_6017; // fallDistance
    public boolean field_6037; // velocityModified
    UUID uuid = UUID.randomUUID();
    boolean invulnerable;
    private final class_1299<?> type;
    private final class_1937 world;
    private final class_2945 dataTracker = new class_2945();
    private final List<class_1297> passengers = new ArrayList<>();
    private int id = ++lastId;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private class_4050 pose = class_4050.field_18076;
    private class_4048 dimensions;
    private float standingEyeHeight;
    private class_238 boundingBox;
    private class_1297 vehicle;
    private class_5529 removalReason;
    private int fireTicks;
    private boolean field_5952; // onGround, under its intermediary name for the mod's reflection
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.dimensions = type.method_18386();
        this.standingEyeHeight = dimensions.comp_2187();
        refreshBox();
    }

    /**
     * The tick only moves positions and angles into their previous-tick fields, ages the entity,
     * handles fire and carries riders; the game's tick also does movement, collision and damage.
     * Lava sets 300 fire ticks but deals no damage here.
     */
    public void method_5773() {
        resetPosition();
        field_6012++;
        if (method_5771()) {
            fireTicks = 300;
        } else if (method_5799()) {
            method_5646();
        } else if (fireTicks > 0) {
            fireTicks--;
        }
        if (method_5782()) {
            for (class_1297 passenger : method_5685()) {
                // Riders are placed at the vehicle's top, its height above its feet; the game
                // places them at per-type attachment points.
                passenger.method_5814(x, y + dimensions.comp_2186(), z);
            }
        }
    }

    private void resetPosition() {
        field_6014 = field_6038 = x;
        field_6036 = field_5971 = y;
        field_5969 = field_5989 = z;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    private void refreshBox() {
        double half = dimensions.comp_2185() / 2.0;
        boundingBox = new class_238(x - half, y, z - half, x + half, y + dimensions.comp_2186(), z + half);
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    public MinecraftServer method_5682() {
        return world.method_8503();
    }

    /**
     * Gives null when the world has no server, whereas the game takes the registries from the
     * world, so they are never missing there.
     */
    public class_5455 method_56673() {
        MinecraftServer server = method_5682();
        return server == null ? null : server.method_30611();
    }

    public class_2168 method_5671() {
        return new class_2168(this, method_5682(), 0);
    }

    /**
     * The name is the type's string form, not a custom name or the translated type name that the
     * game uses.
     */
    public class_2561 method_5477() {
        return class_2561.method_43470(type.toString());
    }

    public class_3419 method_5634() {
        return class_3419.field_15254;
    }

    public class_2945 method_5841() {
        return dataTracker;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        refreshBox();
    }

    public void method_33574(class_243 pos) {
        method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        resetPosition();
    }

    public void method_5859(double x, double y, double z) {
        method_5808(x, y, z, yaw, pitch);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public double method_23320() {
        return y + standingEyeHeight;
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public class_243 method_5836(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, x),
                class_3532.method_16436(tickDelta, field_6036, y) + standingEyeHeight,
                class_3532.method_16436(tickDelta, field_5969, z));
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36457(float pitch) {
        this.pitch = Math.clamp(pitch % 360.0F, -90.0F, 90.0F);
    }

    public float method_5705(float tickDelta) {
        return tickDelta == 1.0F ? yaw : class_3532.method_16439(tickDelta, field_5982, yaw);
    }

    public float method_5695(float tickDelta) {
        return tickDelta == 1.0F ? pitch : class_3532.method_16439(tickDelta, field_6004, pitch);
    }

    public class_243 method_5828(float tickDelta) {
        double pitchRad = Math.toRadians(method_5695(tickDelta));
        double yawRad = Math.toRadians(-method_5705(tickDelta));
        double cosPitch = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
    }

    public float method_5791() {
        return 0.0F;
    }

    public void method_5847(float headYaw) {
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        if (this.pose != pose) {
            this.pose = pose;
            method_18382();
        }
    }

    public class_4048 method_18377(class_4050 pose) {
        return type.method_18386();
    }

    public void method_18382() {
        dimensions = method_18377(pose);
        standingEyeHeight = dimensions.comp_2187();
        refreshBox();
    }

    public float method_18381(class_4050 pose) {
        return method_18377(pose).comp_2187();
    }

    public float method_5751() {
        return standingEyeHeight;
    }

    public float method_17681() {
        return dimensions.comp_2185();
    }

    public float method_17682() {
        return dimensions.comp_2186();
    }

    public class_238 method_5829() {
        return boundingBox;
    }

    public class_238 method_5830() {
        return method_5829();
    }

    public boolean method_5799() {
        return touchesFluid(class_3486.field_15517);
    }

    public boolean method_5771() {
        return touchesFluid(class_3486.field_15518);
    }

    public boolean method_5869() {
        class_2338 eyes = class_2338.method_49637(x, method_23320() - 0.11111111, z);
        return world.method_8316(eyes).method_15767(class_3486.field_15517);
    }

    /**
     * Fluid contact is worked out again on each call from every block the box spans, with the
     * fluid's level ignored; for example, a box from x 0.7 to 1.3 checks blocks 0 and 1. The game
     * caches this once per tick and compares fluid height with the box.
     */
    private boolean touchesFluid(class_6862<class_3611> tag) {
        class_238 box = boundingBox;
        for (int bx = (int) Math.floor(box.field_1323); bx < box.field_1320; bx++) {
            for (int by = (int) Math.floor(box.field_1322); by < box.field_1325; by++) {
                for (int bz = (int) Math.floor(box.field_1321); bz < box.field_1324; bz++) {
                    if (world.method_8316(new class_2338(bx, by, bz)).method_15767(tag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean method_5809() {
        return fireTicks > 0;
    }

    public void method_5646() {
        fireTicks = 0;
    }

    public boolean method_5873(class_1297 entity, boolean force) {
        if (entity == this || entity == vehicle || !force && !entity.passengers.isEmpty()) {
            return false;
        }
        for (class_1297 e = entity; e.vehicle != null; e = e.vehicle) {
            if (e.vehicle == this) {
                return false;
            }
        }
        method_5848();
        method_18380(class_4050.field_18076);
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void method_5772() {
        for (class_1297 passenger : new ArrayList<>(passengers)) {
            passenger.method_5848();
        }
    }

    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    public List<class_1297> method_5685() {
        return Collections.unmodifiableList(passengers);
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public void method_5650(class_5529 reason) {
        removalReason = reason;
        method_5848();
        method_5772();
    }

    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    public boolean method_5805() {
        return !method_31481();
    }

    // Only living entities take damage in the stand-in.
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_24828() {
        return field_5952;
    }

    public void method_24830(boolean onGround) {
        field_5952 = onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean method_5681() {
        return swimming;
    }

    public void method_5796(boolean swimming) {
        this.swimming = swimming;
    }

    /**
     * Invisible, silent and no-gravity are only stored and nothing reads them back; in the game
     * they are tracked data that change rendering, sounds and gravity.
     */
    public void method_5648(boolean invisible) {
        this.invisible = invisible;
    }

    public void method_5803(boolean silent) {
        this.silent = silent;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public enum class_5529 {
        field_26999
    }
}
