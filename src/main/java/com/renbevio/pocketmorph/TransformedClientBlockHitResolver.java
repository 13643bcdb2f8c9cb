/*
 * Swaps in a different block hit for a first-person bucket use while the local player is
 * disguised. It traces again from the live camera position, or from an eye position moved by the
 * morph camera adjustment, along the current look vector. adjustBucketBlockHit runs its gate
 * checks in order and returns the original hit on any skip, miss or exception. Before each trace
 * it sends the origin, look and range to the server in a TransformedUseRayPayload. Species in
 * LOW_BODY_AIR_INTERACTION_SPECIES go through raycastLowBodyAirProbe instead of the general path.
 * Static atomic counters and two volatile decision strings are shared by every call, and
 * buildDebugLines reads them while resetDebug clears them.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1755;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

public final class TransformedClientBlockHitResolver {
    private static final int INFO_LOG_LIMIT = 16;

    /**
     * attempts only grows once every gate check has passed, but skips from the early gates are
     * counted too, so skips plus successes plus failures can be larger than attempts.
     */
    private static final AtomicInteger attempts = new AtomicInteger();
    private static final AtomicInteger successes = new AtomicInteger();
    private static final AtomicInteger skips = new AtomicInteger();
    private static final AtomicInteger failures = new AtomicInteger();

    /**
     * lastDecision is overwritten by every skip, failure and success, while lastSuccessDecision
     * changes only on success and so survives later skips; volatile lets a debug reader on another
     * thread see the latest string.
     */
    private static volatile String lastDecision = "none";
    private static volatile String lastSuccessDecision = "none";

    private TransformedClientBlockHitResolver() {
    }

    public static class_3965 adjustBucketBlockHit(@Nullable class_746 player,
                                                  @Nullable class_1268 hand,
                                                  @Nullable class_3965 original) {
        // Any null input returns original as it is, which may itself be null.
        if (original == null || player == null || hand == null) {
            recordSkip("missing-input");
            return original;
        }

        try {
            class_1799 stack = player.method_5998(hand);
            // Only a non-empty stack whose item is a class_1755 instance goes on; anything else
            // keeps the vanilla hit.
            if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1755)) {
                recordSkip("not-bucket");
                return original;
            }

            class_310 client = class_310.method_1551();
            // Matching method_5628 between client.field_1724 and the given player limits the
            // adjustment to that one player; field_1687 must also be present because the trace
            // below runs on it.
            if (client == null || client.field_1687 == null || client.field_1724 == null || client.field_1724.method_5628() != player.method_5628()) {
                recordSkip("not-local-player");
                return original;
            }
            // Goes on only when field_1690.method_31044().method_31034() returns true.
            if (client.field_1690 == null || !client.field_1690.method_31044().method_31034()) {
                recordSkip("not-first-person");
                return original;
            }

            // Both the disguise and the preview state must be ready; either one alone keeps the
            // original hit.
            if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
                recordSkip("not-transformed-or-preview-unready");
                return original;
            }

            PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
            if (visuals == null || !visuals.enableFirstPersonMorphCameraAdjustments) {
                recordSkip("first-person-camera-disabled");
                return original;
            }

            // The adjustment supplies anchorHeight and forwardOffset, which build the computed
            // origin and are passed to the probe.
            MorphCameraResolver.FirstPersonAdjustment adjustment = MorphCameraResolver.resolveFirstPerson(player);
            if (!adjustment.active()) {
                recordSkip("adjustment-inactive");
                return original;
            }

            // The attempt number is carried into the success message so a success can be matched
            // to its attempt count.
            int attempt = attempts.incrementAndGet();
            float tickDelta = resolveTickDelta(client);
            // Each coordinate is interpolated from field_6014, field_6036 and field_5969 to the
            // current position by tickDelta; with the 1.0 fallback delta this gives the current
            // position.
            class_243 rawPos = new class_243(
                    class_3532.method_16436(tickDelta, player.field_6014, player.method_23317()),
                    class_3532.method_16436(tickDelta, player.field_6036, player.method_23318()),
                    class_3532.method_16436(tickDelta, player.field_5969, player.method_23321())
            );
            class_243 look = player.method_5828(tickDelta);
            // A non-finite look would make every later vector non-finite, so it is recorded as a
            // failure before any origin is built.
            if (!isFinite(look)) {
                recordFailure("bad-look");
                return original;
            }

            class_243 horizontalFacing = resolveHorizontalFacing(player, tickDelta, look);
            String species = PocketMorph.DISGUISE_STATE.getSpecies();
            double requestedScale = resolveRequestedScale(PocketMorph.DISGUISE_STATE.getProperties());
            // The species is normalized before lookup, e.g. " Aero_Dactyl " becomes "aerodactyl"
            // and matches the set.
            if (LOW_BODY_AIR_INTERACTION_SPECIES.contains(normalizeSpeciesKey(species))) {
                class_3965 lowBodyProbeAdjusted = raycastLowBodyAirProbe(
                        player,
                        client,
                        stack,
                        original,
                        rawPos,
                        horizontalFacing,
                        look,
                        species,
                        requestedScale,
                        adjustment.anchorHeight(),
                        adjustment.forwardOffset(),
                        attempt
                );
                // A null result covers a probe miss, bad input and an exception; this path then
                // records its own skip, so one probe miss adds two to skips and replaces the
                // probe's lastDecision.
                if (lowBodyProbeAdjusted != null) {
                    return lowBodyProbeAdjusted;
                }
                recordSkip("low-body-air-probe-miss species=" + species + " original=" + describeHit(original) + String.format(Locale.ROOT,
                        " visualForward=%.4f anchor=%.4f requestedScale=%.4f",
                        adjustment.forwardOffset(),
                        adjustment.anchorHeight(),
                        requestedScale));
                return original;
            }
            // The returned offset is currently the visual offset unchanged.
            double interactionForwardOffset = resolveInteractionForwardOffset(adjustment.forwardOffset(), requestedScale, species);
            // Origin is rawPos plus facing times offset plus anchor height, e.g. rawPos (10, 64,
            // 10), facing (0, 0, 1), offset 0.5 and anchor 1.2 give (10, 65.2, 10.5).
            class_243 computedOrigin = rawPos
                    .method_1019(horizontalFacing.method_1021(interactionForwardOffset))
                    .method_1031(0.0D, adjustment.anchorHeight(), 0.0D);

            class_243 liveCameraOrigin = resolveLiveCameraOrigin(client);
            // A finite live camera position always wins; the computed origin is used only when the
            // camera or its position is unavailable.
            class_243 origin = isFinite(liveCameraOrigin) ? liveCameraOrigin : computedOrigin;
            String originSource = isFinite(liveCameraOrigin) ? "liveCamera" : "computedVisual";
            if (!isFinite(origin)) {
                recordFailure("bad-origin");
                return original;
            }

            double range = resolveBlockInteractionRange(player);
            // The payload is sent before the client trace, so the server gets the ray even when
            // the client trace then misses.
            syncClientUseRay(origin, look, range, species, originSource);
            // A stack matching class_1802.field_8550 traces with field_1345 fluid handling; every
            // other bucket uses field_1348.
            class_3959.class_242 fluidHandling = stack.method_31574(class_1802.field_8550)
                    ? class_3959.class_242.field_1345
                    : class_3959.class_242.field_1348;

            // The trace ends at origin plus look times range, so the reach equals range only when
            // look has length one.
            class_3965 adjusted = client.field_1687.method_17742(new class_3959(
                    origin,
                    origin.method_1019(look.method_1021(range)),
                    class_3959.class_3960.field_17559,
                    fluidHandling,
                    player
            ));

            // A null result or a hit of type field_1333 counts as a miss, and the vanilla hit is
            // kept.
            if (adjusted == null || adjusted.method_17783() == class_239.class_240.field_1333) {
                recordSkip("adjusted-miss stack=" + describeStack(stack)
                        + " original=" + describeHit(original)
                        + " origin=" + formatVec(origin)
                        + " look=" + formatVec(look));
                return original;
            }

            successes.incrementAndGet();
            lastDecision = "success originSource=" + originSource
                    + " original=" + describeHit(original)
                    + " adjusted=" + describeHit(adjusted)
                    + String.format(Locale.ROOT, " range=%.2f attempt=%d", range, attempt);
            lastSuccessDecision = lastDecision;
            return adjusted;
        } catch (Throwable t) {
            recordFailure(t.getClass().getSimpleName() + ": " + t.getMessage());
            return original;
        }
    }

    /**
     * Each counter is read on its own, so the numbers are not one consistent snapshot if a call
     * runs at the same time.
     */
    public static List<String> buildDebugLines() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("[PocketMorph] camera fluid client hit: attempts=" + attempts.get()
                + " successes=" + successes.get()
                + " skips=" + skips.get()
                + " failures=" + failures.get());
        lines.add("[PocketMorph] camera fluid client hit last=" + lastDecision);
        lines.add("[PocketMorph] camera fluid client hit lastSuccess=" + lastSuccessDecision);
        return lines;
    }

    /**
     * Reset is not synchronized with running calls, so a call in flight may bump a counter or set
     * a decision just after it.
     */
    public static void resetDebug() {
        attempts.set(0);
        successes.set(0);
        skips.set(0);
        failures.set(0);
        lastDecision = "reset";
        lastSuccessDecision = "reset";
    }

    /**
     * Falls back to 1.0F when the source from method_60646 is missing or throws, which makes the
     * interpolations return current values.
     */
    private static float resolveTickDelta(class_310 client) {
        try {
            if (client == null || client.method_60646() == null) {
                return 1.0F;
            }
            return client.method_60646().method_60637(true);
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    /**
     * Used when method_55754 gives a non-finite or non-positive range.
     */
    private static final double DEFAULT_BLOCK_INTERACTION_RANGE = 5.0D;
    /**
     * Entries are compared with normalizeSpeciesKey output, so each one must be lowercase with no
     * namespace, underscores, dashes or spaces.
     */
    private static final Set<String> LOW_BODY_AIR_INTERACTION_SPECIES = Set.of(
            "staraptor",
            "aerodactyl"
    );
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1 = 0.0D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2 = 0.00D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3 = 0.0D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE4 = 0.0D;

    /**
     * The scale and species parameters have no effect; the visual forward offset is returned as it
     * is.
     */
    private static double resolveInteractionForwardOffset(double visualForwardOffset,
                                                          double requestedScale,
                                                          String species) {
        return visualForwardOffset;
    }

    private static double resolveLowBodyAirInteractionMaxForward(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale <= 1.0D) {
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1;
        }
        if (requestedScale <= 2.0D) {
            double t = class_3532.method_15350(requestedScale - 1.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1 + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1) * t);
        }
        if (requestedScale <= 3.0D) {
            double t = class_3532.method_15350(requestedScale - 2.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2 + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2) * t);
        }
        double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
        return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3 + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE4 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3) * t);
    }

    @Nullable
    private static class_3965 raycastLowBodyAirProbe(class_746 player,
                                                     class_310 client,
                                                     class_1799 stack,
                                                     class_3965 original,
                                                     class_243 rawPos,
                                                     class_243 horizontalFacing,
                                                     class_243 look,
                                                     String species,
                                                     double requestedScale,
                                                     double visualAnchorHeight,
                                                     double visualForwardOffset,
                                                     int attempt) {
        try {
            if (player == null || client == null || client.field_1687 == null || stack == null || !isFinite(look)) {
                return null;
            }
            double range = resolveBlockInteractionRange(player);
            class_3959.class_242 fluidHandling = stack.method_31574(class_1802.field_8550)
                    ? class_3959.class_242.field_1345
                    : class_3959.class_242.field_1348;

            // visualOrigin stays null when rawPos or the facing is non-finite, and only then can
            // chosenOrigin be null.
            class_243 visualOrigin = null;
            if (isFinite(rawPos) && isFinite(horizontalFacing)) {
                visualOrigin = rawPos
                        .method_1019(horizontalFacing.method_1021(visualForwardOffset))
                        .method_1031(0.0D, visualAnchorHeight, 0.0D);
            }

            class_243 liveCameraOrigin = resolveLiveCameraOrigin(client);
            class_243 chosenOrigin = isFinite(liveCameraOrigin) ? liveCameraOrigin : visualOrigin;
            // The label is "visualFallback" even when visualOrigin is null; in that case the sync
            // is skipped and raycastFromOrigin returns null.
            String originSource = isFinite(liveCameraOrigin) ? "liveCamera" : "visualFallback";
            syncClientUseRay(chosenOrigin, look, range, species, originSource);
            class_3965 chosen = raycastFromOrigin(client, player, chosenOrigin, look, range, fluidHandling);

            if (chosen == null || chosen.method_17783() == class_239.class_240.field_1333) {
                recordSkip("low-body-air-miss originSource=" + originSource);
                return null;
            }

            successes.incrementAndGet();
            lastDecision = "success low-body-air originSource=" + originSource
                    + " original=" + describeHit(original)
                    + " adjusted=" + describeHit(chosen)
                    + String.format(Locale.ROOT, " requestedScale=%.4f range=%.2f attempt=%d", requestedScale, range, attempt);
            lastSuccessDecision = lastDecision;
            return chosen;
        } catch (Throwable t) {
            recordFailure("low-body-air-probe " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    @Nullable
    private static class_3965 raycastFromOrigin(class_310 client,
                                                class_746 player,
                                                @Nullable class_243 origin,
                                                class_243 look,
                                                double range,
                                                class_3959.class_242 fluidHandling) {
        if (client == null || client.field_1687 == null || player == null || !isFinite(origin) || !isFinite(look)) {
            return null;
        }
        return client.field_1687.method_17742(new class_3959(
                origin,
                origin.method_1019(look.method_1021(range)),
                class_3959.class_3960.field_17559,
                fluidHandling,
                player
        ));
    }

    @Nullable
    private static class_243 resolveLiveCameraOrigin(class_310 client) {
        try {
            if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) {
                return null;
            }
            class_243 pos = client.field_1773.method_19418().method_19326();
            if (!isFinite(pos)) {
                return null;
            }
            return pos;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void syncClientUseRay(@Nullable class_243 origin,
                                         @Nullable class_243 look,
                                         double range,
                                         @Nullable String species,
                                         @Nullable String source) {
        // Nothing is sent when either vector is null or non-finite, so the server never gets a NaN
        // ray.
        if (!isFinite(origin) || !isFinite(look)) {
            return;
        }

        try {
            // A null species is sent as an empty string and a null source as "client"; send
            // failures are swallowed so the hit decision is not affected.
            ClientPlayNetworking.send(new ModPayloads.TransformedUseRayPayload(
                    origin,
                    look,
                    range,
                    species == null ? "" : species,
                    source == null ? "client" : source
            ));
        } catch (Throwable ignored) {
            // Ignore network sync failures.
        }
    }

    /**
     * A missing, non-finite, zero or negative scale becomes 1.0, as does any parse exception, e.g.
     * a scale of 0 gives 1.0.
     */
    private static double resolveRequestedScale(String properties) {
        try {
            Float scale = ResolvedDisguiseProperties.from(properties).scale();
            if (scale == null || !Float.isFinite(scale) || scale <= 0.0F) {
                return 1.0D;
            }
            return scale.doubleValue();
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    /**
     * Only the text after the first colon is kept, and only if something follows it: "a:b:c"
     * becomes "b:c", and "abc:" keeps its colon.
     */
    private static String normalizeSpeciesKey(String species) {
        if (species == null) {
            return "";
        }
        String key = species.trim().toLowerCase(Locale.ROOT);
        int separator = key.indexOf(':');
        if (separator >= 0 && separator + 1 < key.length()) {
            key = key.substring(separator + 1);
        }
        return key.replace("_", "").replace("-", "").replace(" ", "");
    }

    private static double resolveBlockInteractionRange(class_746 player) {
        // Uses the player's own method_55754 value when it is finite and positive, e.g. 4.5 stays
        // 4.5, and otherwise the 5.0 default.
        double direct = player.method_55754();
        if (Double.isFinite(direct) && direct > 0.0D) {
            return direct;
        }
        return DEFAULT_BLOCK_INTERACTION_RANGE;
    }

    /**
     * Drops the vertical part of look and normalizes it; when look is nearly straight up or down
     * (squared length at most 1e-6) it uses interpolated yaw as (-sin, 0, cos), e.g. yaw 90 gives
     * about (-1, 0, 0), and field_1353 as a last resort.
     */
    private static class_243 resolveHorizontalFacing(class_746 player, float tickDelta, class_243 look) {
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0E-6D) {
            return horizontalLook.method_1029();
        }
        float yaw = class_3532.method_16439(tickDelta, player.field_5982, player.method_36454());
        double yawRadians = Math.toRadians(yaw);
        class_243 yawFacing = new class_243(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        if (yawFacing.method_1027() > 1.0E-6D) {
            return yawFacing.method_1029();
        }
        return class_243.field_1353;
    }

    /**
     * Skips and failures replace only lastDecision, so the last success message stays readable in
     * the debug output.
     */
    private static void recordSkip(String reason) {
        skips.incrementAndGet();
        lastDecision = "skip " + reason;
    }

    private static void recordFailure(String reason) {
        failures.incrementAndGet();
        lastDecision = "failure " + reason;
    }

    private static void logLimited(String message, @SuppressWarnings("unused") int ignored) {
        PocketMorph.LOGGER.debug(message);
    }

    /**
     * A null vector counts as non-finite, so every caller's finiteness test is also its null
     * check.
     */
    private static boolean isFinite(class_243 vec) {
        return vec != null
                && Double.isFinite(vec.field_1352)
                && Double.isFinite(vec.field_1351)
                && Double.isFinite(vec.field_1350);
    }

    /**
     * Falls back to the stack's own toString when printing its item throws.
     */
    private static String describeStack(@Nullable class_1799 stack) {
        if (stack == null) {
            return "null";
        }
        if (stack.method_7960()) {
            return "empty";
        }
        try {
            return String.valueOf(stack.method_7909());
        } catch (Throwable ignored) {
            return stack.toString();
        }
    }

    private static String describeHitResult(@Nullable class_239 hit) {
        if (hit == null) {
            return "null";
        }
        if (hit instanceof class_3965 blockHit) {
            return describeHit(blockHit);
        }
        return "type=" + hit.method_17783() + " pos=" + formatVec(hit.method_17784());
    }

    /**
     * Builds a one-line summary of type, block, side, exact hit position and the method_17781 flag
     * for the decision strings.
     */
    private static String describeHit(@Nullable class_3965 hit) {
        if (hit == null) {
            return "null";
        }
        return "type=" + hit.method_17783()
                + " block=" + hit.method_17777()
                + " side=" + hit.method_17780()
                + " pos=" + formatVec(hit.method_17784())
                + " inside=" + hit.method_17781();
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the default locale, with four decimal
     * places per axis.
     */
    private static String formatVec(@Nullable class_243 vec) {
        if (vec == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }
}
