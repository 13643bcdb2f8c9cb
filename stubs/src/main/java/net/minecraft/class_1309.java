// Stand-in for Minecraft 1.21.1 class_1309 (LivingEntity), intermediary names; health, effects, speed, equipment, travel.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private static final class_4048 SLEEPING_DIMENSIONS = new class_4048(0.2F, 0.2F, 0.2F);
    private static final class_6862<class_2248> CLIMBABLE =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", "climbable"));

    public int field_6213; // deathTime
    public int field_6235; // hurtTime
    public float field_6283; // bodyYaw
    public float field_6220; // prevBodyYaw
    public float field_6241; // headYaw
    public float field_6259; // prevHeadYaw
    public boolean field_6252; // handSwinging
    public int field_6279; // handSwingTicks
    public float field_6251; // handSwingProgress
    public float field_6229; // lastHandSwingProgress
    public float field_6212; // sidewaysSpeed
    public float field_6227; // upwardSpeed
    public float field_6250; // forwardSpeed
    public final class_8080 field_42108 = new class_8080(); // limbAnimator
    private final Map<class_6880<class_1291>, class_1293> statusEffects = new HashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final class_1324 movementSpeed = new class_1324(class_5134.field_23719);
    private float health = 20.0F;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        field_6259 = field_6241;
        if (field_6235 > 0) {
            field_6235--;
        }
        if (health <= 0.0F) {
            field_6213++;
        }
        // Effects only count down, and an effect with 1 tick left is removed on the next tick;
        // none of them acts on the entity, unlike the game, which applies each effect every tick.
        statusEffects.values().removeIf(effect -> !effect.tickDown());
        method_6091(new class_243(field_6212, field_6227, field_6250));
        float moved = (float) Math.hypot(method_23317() - field_6014, method_23321() - field_5969);
        field_42108.method_48568(Math.min(moved * 4.0F, 1.0F), 0.4F);
        float turn = class_3532.method_15393(field_6241 - field_6283);
        if (Math.abs(turn) > 50.0F) {
            field_6283 += turn - Math.copySign(50.0F, turn);
        }
    }

    /**
     * There is no gravity, collision or block friction here: the input moves the entity at its
     * full speed attribute. The game weights ground speed by friction, uses a small speed in the
     * air and pulls velocity down each tick.
     */
    public void method_6091(class_243 movementInput) {
        class_243 input = movementInput.method_1027() > 1.0 ? movementInput.method_1029() : movementInput;
        boolean lava = method_5771();
        input = input.method_1021(lava ? 0.02F : method_6029());
        double yawRad = Math.toRadians(method_36454());
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        class_243 velocity = method_18798().method_1031(input.field_1352 * cos - input.field_1350 * sin,
                input.field_1351, input.field_1350 * cos + input.field_1352 * sin);
        method_5814(method_23317() + velocity.field_1352, method_23318() + velocity.field_1351,
                method_23321() + velocity.field_1350);
        double drag = lava ? 0.5 : method_24828() ? 0.546 : 0.91;
        method_18800(velocity.field_1352 * drag, velocity.field_1351 * (lava ? 0.5 : 0.98), velocity.field_1350 * drag);
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        return pose == class_4050.field_18078 ? SLEEPING_DIMENSIONS : method_55694(pose);
    }

    protected class_4048 method_55694(class_4050 pose) {
        return super.method_18377(pose);
    }

    public float method_49476() {
        return 0.6F;
    }

    public float method_6032() {
        return health;
    }

    /**
     * Every hit lands in full, with no armor, resistance or window of immunity after a hit; only
     * the invulnerable flag and being dead block it.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (invulnerable || !method_5805()) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        field_6235 = 10;
        return true;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    @Override
    public float method_5791() {
        return field_6241;
    }

    @Override
    public void method_5847(float headYaw) {
        field_6241 = headYaw;
    }

    /**
     * Only movement speed is backed by an instance and every other attribute gives null, where the
     * game returns the entity's own registered instance.
     */
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attribute == class_5134.field_23719 ? movementSpeed : null;
    }

    public float method_6029() {
        return (float) movementSpeed.method_6194();
    }

    public boolean method_6092(class_1293 effect) {
        class_1293 current = statusEffects.get(effect.method_5579());
        if (current != null && (current.method_5578() > effect.method_5578()
                || current.method_5578() == effect.method_5578() && current.method_5584() >= effect.method_5584())) {
            return false;
        }
        statusEffects.put(effect.method_5579(), effect);
        return true;
    }

    public boolean method_6016(class_6880<class_1291> effect) {
        return statusEffects.remove(effect) != null;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return statusEffects.containsKey(effect);
    }

    public class_1293 method_6112(class_6880<class_1291> effect) {
        return statusEffects.get(effect);
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public boolean method_6101() {
        return !method_7325() && method_37908().method_8320(method_24515()).method_26164(CLIMBABLE);
    }

    public boolean method_6113() {
        return method_18376() == class_4050.field_18078;
    }

    public boolean method_6128() {
        return method_18376() == class_4050.field_18077;
    }

    // The stand-in has no item use in progress (no bow drawing, eating or blocking).
    public boolean method_6115() {
        return false;
    }
}
