/*
 * Runs a bounded per-tick loop after the local disguise changes. Each tick it rebuilds the
 * surrogate, refreshes render binding and dimensions, and stops once the surrogate key, the
 * player's box and the eye height match expectations for three consecutive ticks, or once twenty
 * ticks pass. arm starts a run and bumps cameraResetEpoch, tick drives the run and re-arms when
 * the species and properties key changes, and clear stops it. All state is static and shared, so
 * one local player is tracked at a time. On settling or timing out it attempts one visual-state
 * sync to the server.
 */
package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.jetbrains.annotations.Nullable;

public final class LocalTransformationConvergenceController {
    /**
     * This is the tick budget for each run; elapsed ticks are derived as 20 minus remainingTicks.
     */
    private static final int MAX_CONVERGENCE_TICKS = 20;
    /**
     * Render binding is forced only during the first 8 ticks of a run.
     */
    private static final int FORCE_BINDING_TICKS = 8;
    /**
     * Any tick that fails a check resets the consecutive count to zero.
     */
    private static final int REQUIRED_STABLE_TICKS = 3;
    /**
     * Width and height may differ from their expected values by at most 0.025, and eye height by
     * at most 0.03.
     */
    private static final float DIMENSION_EPSILON = 0.025F;
    private static final float EYE_HEIGHT_EPSILON = 0.03F;

    /**
     * Incremented by every arm call and by every clear that ends an active run, and never reset;
     * callers read it through cameraResetEpoch().
     */
    private static long cameraResetEpoch;
    /**
     * Holds the species|properties key captured at arm; an empty value means no run is tracked.
     */
    private static String targetKey = "";
    private static String lastReason = "not-armed";
    private static String lastResult = "inactive";
    private static int remainingTicks;
    private static int stableTicks;
    /**
     * Integer.MIN_VALUE marks that no run has started; the settle log clamps the elapsed age at
     * zero.
     */
    private static int startedAtPlayerAge = Integer.MIN_VALUE;
    private static int lastObservedPlayerAge = Integer.MIN_VALUE;
    /**
     * Guards against a second server sync within one run, and is reset only by arm and clear.
     */
    private static boolean finalSyncSent;
    private static boolean lastSurrogateKeyMatched;
    private static boolean lastDimensionsMatched;
    private static boolean lastEyeHeightMatched;
    private static boolean lastRemoteStateCompatible;
    private static boolean lastHitboxMatchingEnabled;
    /**
     * These last-measured values feed only the log lines and buildDebugLines.
     */
    private static float lastExpectedWidth;
    private static float lastExpectedHeight;
    private static float lastExpectedEyeHeight;
    private static float lastActualWidth;
    private static float lastActualHeight;
    private static float lastActualEyeHeight;
    private static float lastSurrogateWidth;
    private static float lastSurrogateHeight;
    private static float lastSurrogateEyeHeight;

    private LocalTransformationConvergenceController() {
    }

    public static void arm(@Nullable class_310 client, @Nullable String reason) {
        // Without a client, a player or a disguise, arming falls back to clear and passes the
        // reason on.
        if (client == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            clear(reason == null || reason.isBlank() ? "arm-without-disguise" : reason);
            return;
        }

        // Storing the current key here keeps tick from re-arming again on the following tick.
        targetKey = currentTargetKey();
        lastReason = reason == null || reason.isBlank() ? "transformation-change" : reason;
        lastResult = "armed";
        remainingTicks = MAX_CONVERGENCE_TICKS;
        stableTicks = 0;
        startedAtPlayerAge = client.field_1724.field_6012;
        lastObservedPlayerAge = client.field_1724.field_6012;
        finalSyncSent = false;
        // The epoch advances on every arm, including a re-arm in the middle of a run.
        cameraResetEpoch++;
        resetMeasurements();

        // A failure of this immediate dimension refresh is logged at debug level and does not stop
        // the run, because tick refreshes again.
        try {
            client.field_1724.method_18382();
        } catch (Throwable error) {
            PocketMorph.LOGGER.debug("[{}] local transform convergence initial dimension refresh failed: reason={}", "PocketMorph", lastReason, error);
        }

        PocketMorph.LOGGER.debug("[{}] local transform convergence armed: epoch={} reason={} target='{}'", "PocketMorph", cameraResetEpoch, lastReason, targetKey.isBlank() ? "<none>" : targetKey);
    }

    public static void clear(@Nullable String reason) {
        // Only an active run (ticks remaining or a key set) bumps the epoch and refreshes the
        // player's dimensions; clearing an idle controller changes only the reason and result
        // text.
        boolean wasActive = remainingTicks > 0 || !targetKey.isBlank();
        targetKey = "";
        lastReason = reason == null || reason.isBlank() ? "clear" : reason;
        lastResult = "cleared";
        remainingTicks = 0;
        stableTicks = 0;
        startedAtPlayerAge = Integer.MIN_VALUE;
        lastObservedPlayerAge = Integer.MIN_VALUE;
        finalSyncSent = false;
        resetMeasurements();
        if (wasActive) {
            cameraResetEpoch++;
            // Uses the global client instance, because clear receives no client parameter.
            if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.method_18382();
            }
        }
    }

    public static void tick(@Nullable class_310 client) {
        // Losing the client, player, world or disguise ends any run; when nothing is running, this
        // returns without changes.
        if (client == null || client.field_1724 == null || client.field_1687 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            if (remainingTicks > 0 || !targetKey.isBlank()) {
                clear("no-active-local-disguise");
            }
            return;
        }

        String currentKey = currentTargetKey();
        // A changed key starts a fresh run even after the previous one settled, and processing
        // continues in this same tick with the new 20-tick budget.
        if (!currentKey.equals(targetKey)) {
            arm(client, "signature-change-detected");
        }
        if (remainingTicks <= 0) {
            return;
        }

        lastObservedPlayerAge = client.field_1724.field_6012;

        String renderProperties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(PocketMorph.DISGUISE_STATE.getSpecies(), PocketMorph.DISGUISE_STATE.getProperties());
        String expectedSurrogateKey = buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), renderProperties);
        class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        // The surrogate counts only if it exists, is in the client's current world, and its active
        // key equals species|properties built the same way as targetKey.
        lastSurrogateKeyMatched = surrogate != null
                && surrogate.method_37908() == client.field_1687
                && expectedSurrogateKey.equals(String.valueOf(SurrogateDisguiseController.INSTANCE.getActiveKey()));

        // At most one forced rebuild runs per tick; a failure is logged, and the match is
        // re-evaluated either way.
        if (!lastSurrogateKeyMatched) {
            try {
                SurrogateDisguiseController.INSTANCE.forceRefresh(client);
            } catch (Throwable error) {
                PocketMorph.LOGGER.debug("[{}] local transform convergence surrogate rebuild failed: target={}", "PocketMorph", expectedSurrogateKey, error);
            }
            surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            lastSurrogateKeyMatched = surrogate != null
                    && surrogate.method_37908() == client.field_1687
                    && expectedSurrogateKey.equals(String.valueOf(SurrogateDisguiseController.INSTANCE.getActiveKey()));
        }

        // Example: remainingTicks 20 gives elapsed 0, so binding is forced on elapsed ticks 0
        // through 7, eight ticks in all.
        int elapsedTicks = MAX_CONVERGENCE_TICKS - remainingTicks;
        if (surrogate != null && elapsedTicks < FORCE_BINDING_TICKS) {
            try {
                CobblemonVisualResolver.forceRenderBinding(surrogate, PocketMorph.DISGUISE_STATE.getSpecies(), renderProperties, 1);
            } catch (Throwable error) {
                PocketMorph.LOGGER.debug("[{}] local transform convergence render binding refresh failed: target={}", "PocketMorph", expectedSurrogateKey, error);
            }
        }

        // Both dimension refreshes run before captureMeasurements so that it reads values from
        // this tick.
        if (surrogate != null) {
            try {
                surrogate.method_18382();
            } catch (Throwable error) {
                PocketMorph.LOGGER.debug("[{}] local transform convergence surrogate dimension refresh failed: target={}", "PocketMorph", expectedSurrogateKey, error);
            }
        }

        try {
            client.field_1724.method_18382();
        } catch (Throwable error) {
            PocketMorph.LOGGER.debug("[{}] local transform convergence dimension refresh failed: target={}", "PocketMorph", expectedSurrogateKey, error);
        }

        captureMeasurements(client, surrogate);
        boolean stable = lastSurrogateKeyMatched && lastDimensionsMatched && lastEyeHeightMatched;
        // Example: pass, pass, fail, pass leaves the count at 1; only three consecutive passes
        // reach the settle branch.
        stableTicks = stable ? stableTicks + 1 : 0;
        remainingTicks--;

        // Settling is checked before the timeout, so a stable third tick that also uses up the
        // budget counts as settled. Zeroing remainingTicks makes later ticks return early until a
        // key change re-arms.
        if (stableTicks >= REQUIRED_STABLE_TICKS) {
            remainingTicks = 0;
            lastResult = "settled";
            // The sync is attempted only when method_1562 is non-null, and finalSyncSent keeps the
            // call's boolean result.
            if (!finalSyncSent && client.method_1562() != null) {
                finalSyncSent = ClientDisguiseSyncManager.syncLocalConvergedVisualStateToServer(client);
            }
            PocketMorph.LOGGER.debug("[{}] local transform convergence settled: epoch={} target='{}' elapsedTicks={} expected=({},{},{}) actual=({},{},{}) surrogate=({},{},{}) remoteCompatible={} correctiveSync={}",
                    "PocketMorph",
                    cameraResetEpoch,
                    targetKey,
                    Math.max(0, client.field_1724.field_6012 - startedAtPlayerAge),
                    format(lastExpectedWidth),
                    format(lastExpectedHeight),
                    format(lastExpectedEyeHeight),
                    format(lastActualWidth),
                    format(lastActualHeight),
                    format(lastActualEyeHeight),
                    format(lastSurrogateWidth),
                    format(lastSurrogateHeight),
                    format(lastSurrogateEyeHeight),
                    lastRemoteStateCompatible,
                    finalSyncSent);
            return;
        }

        // Reaching zero without three stable ticks is a timeout: the same single sync is
        // attempted, a warning is logged, and the run is not retried until a re-arm.
        if (remainingTicks <= 0) {
            lastResult = "timeout";
            if (!finalSyncSent && client.method_1562() != null) {
                finalSyncSent = ClientDisguiseSyncManager.syncLocalConvergedVisualStateToServer(client);
            }
            PocketMorph.LOGGER.warn("[{}] local transform convergence timed out: epoch={} target='{}' surrogateKeyMatched={} dimensionsMatched={} eyeMatched={} remoteCompatible={} expected=({},{},{}) actual=({},{},{}) surrogate=({},{},{})",
                    "PocketMorph",
                    cameraResetEpoch,
                    targetKey,
                    lastSurrogateKeyMatched,
                    lastDimensionsMatched,
                    lastEyeHeightMatched,
                    lastRemoteStateCompatible,
                    format(lastExpectedWidth),
                    format(lastExpectedHeight),
                    format(lastExpectedEyeHeight),
                    format(lastActualWidth),
                    format(lastActualHeight),
                    format(lastActualEyeHeight),
                    format(lastSurrogateWidth),
                    format(lastSurrogateHeight),
                    format(lastSurrogateEyeHeight));
        }
    }

    public static long cameraResetEpoch() {
        return cameraResetEpoch;
    }

    /**
     * Formats two lines with Locale.ROOT so that decimals always use a dot; pending is true only
     * while ticks remain.
     */
    public static List<String> buildDebugLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT,
                "[PocketMorph] transform convergence: epoch=%d target=%s reason=%s result=%s pending=%s remainingTicks=%d stableTicks=%d startedAge=%d lastAge=%d finalSyncSent=%s",
                cameraResetEpoch,
                targetKey.isBlank() ? "<none>" : targetKey,
                lastReason,
                lastResult,
                remainingTicks > 0,
                remainingTicks,
                stableTicks,
                startedAtPlayerAge,
                lastObservedPlayerAge,
                finalSyncSent));
        lines.add(String.format(Locale.ROOT,
                "[PocketMorph] transform convergence measurements: surrogateKeyMatched=%s remoteCompatible=%s hitboxMatchingEnabled=%s dimensionsMatched=%s eyeMatched=%s expectedW=%.4f expectedH=%.4f expectedEye=%.4f actualW=%.4f actualH=%.4f actualEye=%.4f surrogateW=%.4f surrogateH=%.4f surrogateEye=%.4f",
                lastSurrogateKeyMatched,
                lastRemoteStateCompatible,
                lastHitboxMatchingEnabled,
                lastDimensionsMatched,
                lastEyeHeightMatched,
                lastExpectedWidth,
                lastExpectedHeight,
                lastExpectedEyeHeight,
                lastActualWidth,
                lastActualHeight,
                lastActualEyeHeight,
                lastSurrogateWidth,
                lastSurrogateHeight,
                lastSurrogateEyeHeight));
        return lines;
    }

    private static void captureMeasurements(class_310 client, @Nullable class_1297 surrogate) {
        // The player's box is measured for its current pose, while the surrogate's box is measured
        // for the fixed pose field_18076.
        class_4048 actual = client.field_1724.method_18377(client.field_1724.method_18376());
        lastActualWidth = actual == null ? 0.0F : actual.comp_2185();
        lastActualHeight = actual == null ? 0.0F : actual.comp_2186();
        lastActualEyeHeight = client.field_1724.method_18381(client.field_1724.method_18376());

        if (surrogate != null) {
            class_4048 surrogateDimensions = surrogate.method_18377(class_4050.field_18076);
            // When the pose lookup returns null, the surrogate's own width, height and eye getters
            // are used instead.
            lastSurrogateWidth = surrogateDimensions == null ? surrogate.method_17681() : surrogateDimensions.comp_2185();
            lastSurrogateHeight = surrogateDimensions == null ? surrogate.method_17682() : surrogateDimensions.comp_2186();
            lastSurrogateEyeHeight = surrogateDimensions == null ? surrogate.method_5751() : surrogateDimensions.comp_2187();
        } else {
            lastSurrogateWidth = 0.0F;
            lastSurrogateHeight = 0.0F;
            lastSurrogateEyeHeight = 0.0F;
        }

        SyncedDisguiseData remote = ClientDisguiseSyncManager.getRemoteState(client.field_1724.method_5667());
        // Missing remote state counts as compatible; this value is only recorded and is not part
        // of stability.
        lastRemoteStateCompatible = remote == null || ClientDisguiseSyncManager.isSyncedStateCompatibleWithLocal(remote);

        PocketMorphConfig.TransformationOptions transformationOptions = PocketMorphConfig.getEffectiveServerTransformations();
        lastHitboxMatchingEnabled = transformationOptions != null && transformationOptions.enableTransformedHitboxMatching;
        // With hitbox matching off, or with no options, expected values copy the actual ones so
        // both checks pass, and stability then depends only on the surrogate key.
        if (!lastHitboxMatchingEnabled) {
            lastExpectedWidth = lastActualWidth;
            lastExpectedHeight = lastActualHeight;
            lastExpectedEyeHeight = lastActualEyeHeight;
            lastDimensionsMatched = true;
            lastEyeHeightMatched = true;
            return;
        }

        SyncedDisguiseData hitbox = ClientDisguiseSyncManager.getHitboxState(client.field_1724.method_5667());
        if (hitbox != null && hitbox.hitboxOverrideActive()) {
            // Scales are relative to the default player box of 0.6 x 1.8.
            lastExpectedWidth = 0.6F * hitbox.hitboxWidthScale();
            // Example: width scale 2 and height scale 0.5 give an expected box of 1.2 by 0.9.
            lastExpectedHeight = 1.8F * hitbox.hitboxHeightScale();
            lastExpectedEyeHeight = resolveExpectedEyeHeight(hitbox, lastExpectedHeight);
        } else if (surrogate != null) {
            lastExpectedWidth = lastSurrogateWidth;
            lastExpectedHeight = lastSurrogateHeight;
            lastExpectedEyeHeight = lastSurrogateEyeHeight;
        } else {
            lastExpectedWidth = lastActualWidth;
            lastExpectedHeight = lastActualHeight;
            lastExpectedEyeHeight = lastActualEyeHeight;
        }

        lastDimensionsMatched = close(lastExpectedWidth, lastActualWidth, DIMENSION_EPSILON)
                && close(lastExpectedHeight, lastActualHeight, DIMENSION_EPSILON);
        lastEyeHeightMatched = close(lastExpectedEyeHeight, lastActualEyeHeight, EYE_HEIGHT_EPSILON);
    }

    /**
     * Starts from the synced visual eye height and scales it by appliedHeight / visualHeight when
     * the visual model is taller than the applied box; for example, eye 2.0, visual height 3.0 and
     * applied height 1.5 give 1.0.
     */
    private static float resolveExpectedEyeHeight(SyncedDisguiseData synced, float appliedHeight) {
        float expected = 0.0F;
        if (synced.visualDimensionsActive() && Float.isFinite(synced.visualEyeHeight()) && synced.visualEyeHeight() > 0.0F) {
            expected = synced.visualEyeHeight();
            if (Float.isFinite(synced.visualHeight()) && synced.visualHeight() > appliedHeight + 0.0001F) {
                expected *= appliedHeight / synced.visualHeight();
            }
        }
        // If no positive finite value was found, the fallback is 1.62 times the height scale.
        if (!Float.isFinite(expected) || expected <= 0.0F) {
            expected = 1.62F * synced.hitboxHeightScale();
        }
        // Clamps the result to 0.05..max(0.05, appliedHeight); for example, eye 1.62 with an
        // applied height of 0.9 gives 0.9.
        return Math.max(0.05F, Math.min(Math.max(0.05F, appliedHeight), expected));
    }

    /**
     * A NaN or infinite value on either side is never close.
     */
    private static boolean close(float expected, float actual, float epsilon) {
        return Float.isFinite(expected)
                && Float.isFinite(actual)
                && Math.abs(expected - actual) <= epsilon;
    }

    private static String currentTargetKey() {
        return buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), ClientDisguiseSyncManager.effectiveLocalRenderProperties(PocketMorph.DISGUISE_STATE.getSpecies(), PocketMorph.DISGUISE_STATE.getProperties()));
    }

    private static String buildKey(@Nullable String species, @Nullable String properties) {
        // Both parts are trimmed and nulls become empty, so the key always contains the separator
        // and is never blank.
        return (species == null ? "" : species.trim()) + "|" + (properties == null ? "" : properties.trim());
    }

    private static void resetMeasurements() {
        // Matches reset to false so no stale pass counts toward stability, while remote
        // compatibility and hitbox matching default to true until measured.
        lastSurrogateKeyMatched = false;
        lastDimensionsMatched = false;
        lastEyeHeightMatched = false;
        lastRemoteStateCompatible = true;
        lastHitboxMatchingEnabled = true;
        lastExpectedWidth = 0.0F;
        lastExpectedHeight = 0.0F;
        lastExpectedEyeHeight = 0.0F;
        lastActualWidth = 0.0F;
        lastActualHeight = 0.0F;
        lastActualEyeHeight = 0.0F;
        lastSurrogateWidth = 0.0F;
        lastSurrogateHeight = 0.0F;
        lastSurrogateEyeHeight = 0.0F;
    }

    private static String format(float value) {
        // Formats the value to four decimals with a dot, matching the debug lines.
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
