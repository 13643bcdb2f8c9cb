/*
 * Keeps per-player debug records of lava movement on the server; the shown code only records and
 * reports and never changes velocity, as the report's controller=client-input-driven notes.
 * buildServerDebugReport opens a capture window of 120 ticks of player age (the six seconds the
 * report mentions) and prints config, live state, velocity and the last snapshot. While the window
 * is open, recordServerTravelObservation stores why the boost does or does not apply and extends
 * the window. recordServerTickEligibility adds a marker only when no snapshot is newer than 40
 * ticks. Both maps are keyed by player UUID and cleared per player by forgetPlayer.
 */
package com.renbevio.pocketmorph;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class FireTypeLavaMovementController {
    /**
     * Holds only the latest snapshot per player; each record replaces the previous one.
     */
    private static final Map<UUID, LavaDebugSnapshot> LAST_DEBUG = new ConcurrentHashMap<>();
    /**
     * Player age up to which capture stays on; expired entries are removed lazily by
     * isDebugCaptureActive.
     */
    private static final Map<UUID, Integer> DEBUG_CAPTURE_UNTIL_AGE = new ConcurrentHashMap<>();

    private FireTypeLavaMovementController() {
    }

    public static void recordServerTickEligibility(class_3222 player) {
        if (player == null) {
            return;
        }
        if (isDebugCaptureActive(player)) {
            LavaDebugSnapshot previous = LAST_DEBUG.get(player.method_5667());
            // Skips the marker while a snapshot from the last 40 ticks exists, so a recent travel
            // observation is not overwritten. Example: a snapshot at age 100 is replaced at age
            // 141 but not at 140.
            if (previous == null || player.field_6012 - previous.age() > 40) {
                record(player, "serverTickEligible", class_243.field_1353);
            }
        }
    }

    public static void recordServerTravelObservation(class_3222 player, class_243 movementInput) {
        if (player == null || !isDebugCaptureActive(player)) {
            return;
        }
        // Each observation inside an active window pushes its end to the current age plus 120, so
        // capture lasts as long as travel keeps being observed.
        requestDebugCapture(player);
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        boolean touchingLava = PocketMorphFluidUtil.isTouchingLava(player);

        // The first failing condition names the reason, so this order decides which cause is
        // reported when several apply; passing every check records
        // serverObserving-clientControlled.
        String reason;
        if (synced == null) {
            reason = "noSyncedDisguise";
        } else if (!config.abilities.enableFireTypeLavaSwimBoost) {
            reason = "configDisabled";
        } else if (!synced.canResistFire()) {
            reason = "notFireResistantDisguise";
        } else if (!touchingLava) {
            reason = "notTouchingLava";
        } else if (player.method_5765()) {
            reason = "hasVehicle";
        } else if (player.method_7325()) {
            reason = "spectator";
        } else {
            reason = "serverObserving-clientControlled";
        }
        record(player, reason, movementInput == null ? class_243.field_1353 : movementInput);
    }

    /**
     * Capture is requested before the snapshot is read, so a first call with no earlier capture
     * reports none recorded, and a later call inside the window shows what was stored.
     */
    public static String buildServerDebugReport(class_3222 player) {
        if (player == null) {
            return "[PocketMorph] lava server: no server player";
        }

        requestDebugCapture(player);
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        class_243 velocity = player.method_18798();
        boolean touchingLava = PocketMorphFluidUtil.isTouchingLava(player);
        LavaDebugSnapshot last = LAST_DEBUG.get(player.method_5667());

        StringBuilder out = new StringBuilder();
        out.append("[PocketMorph] Lava server debug:")
            .append(" controller=client-input-driven")
            .append(" transformed=").append(synced != null)
            .append(" canResistFire=").append(synced != null && synced.canResistFire())
            .append(" vanillaInLava=").append(player.method_5771())
            .append(" touchingLava=").append(touchingLava)
            .append(" hasVehicle=").append(player.method_5765())
            .append(" spectator=").append(player.method_7325())
            .append(" fallFlying=").append(player.method_6128())
            .append(" configEnabled=").append(config.abilities.enableFireTypeLavaSwimBoost)
            .append(" multiplier=").append(config.abilities.fireTypeLavaSwimBoostMultiplier).append('\n');
        out.append(String.format(
            Locale.ROOT,
            "[PocketMorph] lava server velocity: x=%.4f y=%.4f z=%.4f h=%.4f age=%d",
            velocity.field_1352,
            velocity.field_1351,
            velocity.field_1350,
            horizontal(velocity),
            player.field_6012
        ));

        if (last == null) {
            out.append('\n').append("[PocketMorph] lava server lastTravel: none recorded yet; capture is enabled for 6 seconds, move in lava and run /disguise debuglava again");
        } else {
            out.append('\n').append(last.toLine(player.field_6012));
        }
        return out.toString();
    }

    private static boolean isDebugCaptureActive(class_3222 player) {
        if (player == null) {
            return false;
        }
        Integer untilAge = DEBUG_CAPTURE_UNTIL_AGE.get(player.method_5667());
        if (untilAge == null) {
            return false;
        }
        // The window is inclusive: with untilAge 220, age 220 still captures and age 221 removes
        // the entry.
        if (player.field_6012 <= untilAge) {
            return true;
        }
        DEBUG_CAPTURE_UNTIL_AGE.remove(player.method_5667());
        return false;
    }

    private static void requestDebugCapture(class_3222 player) {
        if (player != null) {
            DEBUG_CAPTURE_UNTIL_AGE.put(player.method_5667(), player.field_6012 + 120);
        }
    }

    /**
     * Drops both the snapshot and the capture window for the player; a null UUID is ignored.
     */
    public static void forgetPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        LAST_DEBUG.remove(playerUuid);
        DEBUG_CAPTURE_UNTIL_AGE.remove(playerUuid);
    }

    private static void record(class_3222 player, String reason, class_243 input) {
        LAST_DEBUG.put(player.method_5667(), new LavaDebugSnapshot(player.field_6012, reason, input, player.method_18798()));
    }

    /**
     * Square root of the squared field_1352 and field_1350 components; for 0.3 and 0.4 it gives
     * 0.5.
     */
    private static double horizontal(class_243 value) {
        return Math.sqrt(value.field_1352 * value.field_1352 + value.field_1350 * value.field_1350);
    }

    private record LavaDebugSnapshot(int age, String reason, class_243 input, class_243 velocity) {
        /**
         * ageAgo is clamped at zero, so a snapshot age above currentAge prints 0 rather than a
         * negative gap.
         */
        String toLine(int currentAge) {
            return String.format(
                Locale.ROOT,
                "[PocketMorph] lava server lastTravel: age=%d ageAgo=%d reason=%s input=(%.4f,%.4f,%.4f) velocity=(%.4f,%.4f,%.4f) h=%.4f",
                age,
                Math.max(0, currentAge - age),
                reason,
                input.field_1352,
                input.field_1351,
                input.field_1350,
                velocity.field_1352,
                velocity.field_1351,
                velocity.field_1350,
                horizontal(velocity)
            );
        }
    }
}
