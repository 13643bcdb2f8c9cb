/*
 * Per-tick lava movement for the local player while disguised, plus a debug capture of each
 * decision. applyControlledLavaSwim first runs rejectionReason; if that returns null, it rebuilds
 * the movement input from the player's input state, turns it into world-space horizontal and
 * vertical targets, and eases the current velocity toward them. The targets are scaled by the
 * clamped config multiplier and the form speed factor from CobblemonLavaSwimSpeedResolver.
 * buildClientDebugLine opens a capture window in the shared debugCaptureUntilAge. While that
 * window lasts, recordIfDebugActive stores each tick's result in LAST_DEBUG, and later debug lines
 * print the newest one.
 */
package com.renbevio.pocketmorph;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_746;

/**
 * Client-side lava movement for PocketMorph disguises.
 *
 * Steers the local player's velocity towards a target derived from the movement
 * input, the configured multiplier and the disguise form's swim speed.
 */
public final class ClientFireTypeLavaMovementController {
    /**
     * These base speeds are multiplied by the multiplier, form factor and input strength, then
     * capped by the MAX constants. The response values are the lerp fractions used per tick, and
     * the brake and damping values are the factors applied when there is no input.
     */
    private static final double BASE_HORIZONTAL_SPEED = 0.075D;
    private static final double BASE_VERTICAL_SPEED = 0.0525D;
    private static final double MAX_HORIZONTAL_SPEED = 0.30D;
    private static final double MAX_VERTICAL_SPEED = 0.18D;
    private static final double STEERING_RESPONSE = 0.72D;
    private static final double REVERSAL_RESPONSE = 0.88D;
    private static final double RELEASE_BRAKE = 0.18D;
    private static final double VERTICAL_RESPONSE = 0.68D;
    private static final double VERTICAL_IDLE_DAMPING = 0.55D;

    /**
     * Written by recordIfDebugActive and read by buildClientDebugLine, which may run on other
     * threads, hence volatile; it stays null until the first sample inside a capture window.
     */
    private static volatile ClientLavaDebugSnapshot LAST_DEBUG;
    /**
     * Player age up to which samples are recorded. Integer.MIN_VALUE means no tick is captured
     * until buildClientDebugLine has been called at least once.
     */
    private static volatile int debugCaptureUntilAge = Integer.MIN_VALUE;

    private ClientFireTypeLavaMovementController() {
    }

    /**
     * A rejected tick leaves the velocity alone and records before as both the start and end
     * velocity. An accepted tick computes the next velocity, writes it only if it differs, and
     * records the outcome.
     */
    public static void applyControlledLavaSwim(class_746 player, class_243 travelInput) {
        if (player == null) return;

        class_243 before = player.method_18798();
        // A null travel input is treated as the zero vector so the debug record always has a
        // value.
        class_243 safeInput = travelInput == null ? class_243.field_1353 : travelInput;
        boolean touchingLava = PocketMorphFluidUtil.isTouchingLava(player);
        boolean fallFlying = player.method_6128();
        String rejectionReason = rejectionReason(player, touchingLava);
        if (rejectionReason != null) {
            recordIfDebugActive(player, rejectionReason, false, safeInput, false, false, fallFlying,
                    before, before, 0.0D, 0.0D, 0.0D,
                    CobblemonLavaSwimSpeedResolver.Result.fallback("not-eligible"), touchingLava);
            return;
        }

        double sideways = safeInput.field_1352;
        double forward = safeInput.field_1350;
        boolean jumpDown = player.field_3913 != null && player.field_3913.field_3904;
        boolean sneakDown = player.field_3913 != null && player.field_3913.field_3903;

        // A single pressed direction key gives ±1 on that axis. When both keys or neither are
        // pressed the raw value is 0, and the analog input value on the player's input object is
        // used instead.
        if (player.field_3913 != null) {
            double rawSideways = (player.field_3913.field_3908 ? 1.0D : 0.0D) - (player.field_3913.field_3906 ? 1.0D : 0.0D);
            double rawForward = (player.field_3913.field_3910 ? 1.0D : 0.0D) - (player.field_3913.field_3909 ? 1.0D : 0.0D);
            sideways = Math.abs(rawSideways) > 0.00001D ? rawSideways : player.field_3913.field_3907;
            forward = Math.abs(rawForward) > 0.00001D ? rawForward : player.field_3913.field_3905;
        }

        // Strength is the input length capped at 1. Diagonal keys (1, 1) give a length of about
        // 1.414 and a strength of 1, so diagonals are not faster than straight moves.
        double inputLength = Math.sqrt((sideways * sideways) + (forward * forward));
        double inputStrength = Math.min(1.0D, inputLength);

        double configuredMultiplier = PocketMorphConfig.getEffectiveLavaSwimMultiplier();
        // The config value is clamped to [1, 4], so 0.5 becomes 1 and 6 becomes 4.
        double multiplier = clamp(configuredMultiplier, 1.0D, 4.0D);
        CobblemonLavaSwimSpeedResolver.Result formSpeed = CobblemonLavaSwimSpeedResolver.resolve(
                player,
                PocketMorph.DISGUISE_STATE.getSpecies(),
                PocketMorph.DISGUISE_STATE.getProperties()
        );
        double formFactor = formSpeed.speedFactor();
        double targetHorizontal = 0.0D;
        double nextX;
        double nextZ;

        if (inputLength > 0.00001D) {
            double normalizedSideways = sideways / inputLength;
            double normalizedForward = forward / inputLength;
            double[] worldDirection = inputToWorldDirection(player.method_36454(), normalizedSideways, normalizedForward);
            // Example: multiplier 2, form factor 1.5 and strength 1 give 0.075·2·1.5 = 0.225.
            // Multiplier 4 with factor 1 gives exactly the 0.30 cap.
            targetHorizontal = Math.min(MAX_HORIZONTAL_SPEED, BASE_HORIZONTAL_SPEED * multiplier * formFactor * inputStrength);
            double targetX = worldDirection[0] * targetHorizontal;
            double targetZ = worldDirection[1] * targetHorizontal;

            double currentHorizontal = horizontal(before);
            // Cosine between the current and target horizontal velocity. When standing still the
            // value is forced to 1 to avoid dividing by zero.
            double alignment = currentHorizontal < 0.000001D
                    ? 1.0D
                    : ((before.field_1352 * targetX) + (before.field_1350 * targetZ)) / (currentHorizontal * Math.max(targetHorizontal, 1.0E-6D));
            // A direction more than about 98° away from the current one counts as a reversal and
            // uses the stronger 0.88 blend. Example: x 0.1 toward target -0.2 gives 0.1 +
            // (-0.3)·0.88 = -0.164.
            double response = alignment < -0.15D ? REVERSAL_RESPONSE : STEERING_RESPONSE;

            nextX = lerp(before.field_1352, targetX, response);
            nextZ = lerp(before.field_1350, targetZ, response);
        } else {
            // With no horizontal input, each axis keeps 18% of its speed per tick and snaps to
            // zero once it drops below 0.003.
            nextX = brake(before.field_1352);
            nextZ = brake(before.field_1350);
        }

        // Jump and sneak together cancel to 0, which leads to idle damping.
        int verticalIntent = (jumpDown ? 1 : 0) - (sneakDown ? 1 : 0);
        double targetVertical = 0.0D;
        double nextY;

        if (verticalIntent != 0) {
            // The form factor enters as its square root, so vertical speed scales more gently than
            // horizontal. Example: multiplier 2, factor 2.25 gives 0.0525·2·1.5 = 0.1575.
            targetVertical = Math.min(MAX_VERTICAL_SPEED, BASE_VERTICAL_SPEED * multiplier * Math.sqrt(formFactor));
            if (verticalIntent < 0) {
                targetVertical = -targetVertical;
            } else if (player.field_5976) {
                // Upward targets get a 20% boost when player.field_5976 is set, still capped.
                // Example: 0.1575·1.2 = 0.189, which is capped to 0.18.
                targetVertical = Math.min(MAX_VERTICAL_SPEED, targetVertical * 1.20D);
            }
            nextY = lerp(before.field_1351, targetVertical, VERTICAL_RESPONSE);
        } else {
            // With no vertical intent, 55% of the vertical speed is kept each tick, and values
            // under 0.004 snap to 0.
            nextY = Math.abs(before.field_1351) < 0.004D ? 0.0D : before.field_1351 * VERTICAL_IDLE_DAMPING;
        }

        class_243 next = new class_243(nextX, nextY, nextZ);
        // The velocity is written, and field_6037 raised, only when some component moved by at
        // least 1e-6. This avoids rewriting an unchanged velocity.
        boolean changed = !nearlyEqual(before, next);

        if (changed) {
            player.method_18799(next);
            player.field_6037 = true;
        }

        String reason = inputLength > 0.00001D || verticalIntent != 0
                ? "controlled-input"
                : "controlled-brake";

        // The recorded input holds the rebuilt sideways and forward values, with the integer
        // vertical intent in the middle component.
        recordIfDebugActive(player, reason, changed, new class_243(sideways, verticalIntent, forward),
                jumpDown, sneakDown, fallFlying, before, next, multiplier,
                targetHorizontal, targetVertical, formSpeed, touchingLava);
    }

    public static String buildClientDebugLine(class_746 player) {
        // The volatile field is read once so the null check and the formatting use the same
        // snapshot.
        ClientLavaDebugSnapshot last = LAST_DEBUG;
        if (player == null) {
            return "[PocketMorph] lava client lastApply: no active client player";
        }

        // Keep a capture window open for the next 120 ticks so the following
        // lava movement ticks are recorded.
        debugCaptureUntilAge = Math.max(debugCaptureUntilAge, player.field_6012 + 120);

        if (last == null) {
            return "[PocketMorph] lava client lastApply: no captured sample yet; debug capture is enabled for 6 seconds, move in lava and run /disguise debuglava again";
        }

        return last.toLine(player.field_6012);
    }

    private record ClientLavaDebugSnapshot(
            int age,
            String reason,
            boolean applied,
            boolean vanillaInLava,
            boolean touchingLava,
            class_243 input,
            boolean jump,
            boolean sneak,
            boolean fallFlying,
            class_243 before,
            class_243 after,
            double multiplier,
            double targetHorizontal,
            double targetVertical,
            CobblemonLavaSwimSpeedResolver.Result formSpeed
    ) {
        /**
         * ageAgo is floored at 0 so a snapshot with an age beyond currentAge never prints a
         * negative distance. The middle input component is printed with no decimals because it
         * holds the integer vertical intent.
         */
        String toLine(int currentAge) {
            return String.format(
                    Locale.ROOT,
                    "[PocketMorph] lava client lastApply: age=%d ageAgo=%d reason=%s applied=%s vanillaInLava=%s touchingLava=%s input=(%.3f,%.0f,%.3f) jump=%s sneak=%s fallFlying=%s before=(%.4f,%.4f,%.4f) after=(%.4f,%.4f,%.4f) afterH=%.4f multiplier=%.3f targetH=%.4f targetV=%.4f cobblemonSwim=%.3f formFactor=%.3f nativeLavaSwimmer=%s speedSource=%s",
                    age,
                    Math.max(0, currentAge - age),
                    reason,
                    applied,
                    vanillaInLava,
                    touchingLava,
                    input.field_1352,
                    input.field_1351,
                    input.field_1350,
                    jump,
                    sneak,
                    fallFlying,
                    before.field_1352,
                    before.field_1351,
                    before.field_1350,
                    after.field_1352,
                    after.field_1351,
                    after.field_1350,
                    horizontal(after),
                    multiplier,
                    targetHorizontal,
                    targetVertical,
                    formSpeed.cobblemonSwimSpeed(),
                    formSpeed.speedFactor(),
                    formSpeed.nativeLavaSwimmer(),
                    formSpeed.source()
            );
        }
    }

    /**
     * The checks run in a fixed order and the first failing one names the reason, so a player with
     * no disguise reports noLocalDisguise even when not in lava. Null means the player is
     * eligible.
     */
    private static String rejectionReason(class_746 player, boolean touchingLava) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) return "noLocalDisguise";
        if (!PocketMorphConfig.isEffectiveLavaSwimEnabled()) return "configDisabled";
        if (!PocketMorph.DISGUISE_STATE.canResistFire()) return "notFireResistantDisguise";
        if (!touchingLava) return "notTouchingLava";
        if (player.method_5765()) return "hasVehicle";
        if (player.method_7325()) return "spectator";
        return null;
    }

    /**
     * Rotates the input by the yaw angle. Example: yaw 0 with forward 1 gives (0, 1), and yaw 90
     * with forward 1 gives (-1, 0).
     */
    private static double[] inputToWorldDirection(float yawDegrees, double sideways, double forward) {
        double yaw = Math.toRadians(yawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double worldX = sideways * cos - forward * sin;
        double worldZ = forward * cos + sideways * sin;
        return new double[]{worldX, worldZ};
    }

    private static double brake(double value) {
        double braked = value * RELEASE_BRAKE;
        return Math.abs(braked) < 0.003D ? 0.0D : braked;
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * The 1e-6 tolerance per component decides whether applyControlledLavaSwim writes the new
     * velocity at all.
     */
    private static boolean nearlyEqual(class_243 a, class_243 b) {
        return Math.abs(a.field_1352 - b.field_1352) < 1.0E-6D
                && Math.abs(a.field_1351 - b.field_1351) < 1.0E-6D
                && Math.abs(a.field_1350 - b.field_1350) < 1.0E-6D;
    }

    private static double horizontal(class_243 velocity) {
        return Math.sqrt((velocity.field_1352 * velocity.field_1352) + (velocity.field_1350 * velocity.field_1350));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void recordIfDebugActive(
            class_746 player,
            String reason,
            boolean applied,
            class_243 input,
            boolean jump,
            boolean sneak,
            boolean fallFlying,
            class_243 before,
            class_243 after,
            double multiplier,
            double targetHorizontal,
            double targetVertical,
            CobblemonLavaSwimSpeedResolver.Result formSpeed,
            boolean touchingLava
    ) {
        // A sample is stored only while the player's age is at or below the window end. Each
        // stored sample replaces the previous one.
        if (player == null || player.field_6012 > debugCaptureUntilAge) return;
        LAST_DEBUG = new ClientLavaDebugSnapshot(
                player.field_6012,
                reason,
                applied,
                player.method_5771(),
                touchingLava,
                input,
                jump,
                sneak,
                fallFlying,
                before,
                after,
                multiplier,
                targetHorizontal,
                targetVertical,
                formSpeed
        );
    }
}
