/*
 * Decides and applies extra rotations for items drawn at the "item" locator of disguise surrogate
 * entities. It can also temporarily point that locator at another locator when a rig lacks one or
 * a species needs a different anchor. A renderer calls a query method (shouldApply…,
 * shouldSuppress…) and then the matching apply method on its matrix stack. The prepare…Fallback
 * methods write into a posable state's locator map and record what they injected in weak maps
 * keyed by that state, so a later prepare or clear call can undo it. Species come from the local
 * disguise state or from synced remote data, are normalized, and are looked up in fixed species
 * sets; volatile counters and audit strings feed the describe… debug methods.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/**
 * Centralizes surrogate-only held-item visual corrections.
 *
 * This is intentionally scoped to the {@code item} locator on managed disguise surrogates.
 * It does not alter the player hand, vanilla item rendering, or non-surrogate entities.
 */
public final class PocketMorphHeldItemVisualTransform {

    /**
     * Maps each posable state to the exact locator object that the add-on fallback put under
     * "item". clearInjectedAlias compares this object by identity before removing anything. Weak
     * keys let entries disappear once a state is no longer referenced, and the synchronizedMap
     * wrapper synchronizes each single get, put or remove.
     */
    private static final Map<Object, Object> ADDON_HELD_ITEM_LOCATOR_ALIASES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Normalized name of the locator the add-on alias points at, such as "hand_primary".
     * shouldApplyAddonHeldItemX180Correction and Charizard auto mode read it to pick their
     * rotation.
     */
    private static final Map<Object, String> ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Native-path counterpart of the add-on alias map: the locator object placed under "item" for
     * Mewtwo, Rayquaza or Metagross states.
     */
    private static final Map<Object, Object> NATIVE_HELD_ITEM_LOCATOR_ALIASES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Normalized native alias locator name; applyRayquazaHeldItemOffsetProbeIfNeeded runs only
     * while this holds a non-blank value for the state.
     */
    private static final Map<Object, String> NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * What "item" held before the native alias overwrote it; the value may be null.
     * clearInjectedAlias puts a non-null value back, and when it is null it removes "item"
     * instead.
     */
    private static final Map<Object, Object> NATIVE_HELD_ITEM_PREVIOUS_ITEM_LOCATORS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The only locator name the queries accept and the only key the alias paths write to; the
     * match is exact and case-sensitive.
     */
    private static final String NORMAL_ITEM_LOCATOR = "item";

    /**
     * Diagnostic counters and audit strings below are written with plain ++ and assignment and are
     * only read back by the describe… methods; no logic branches on them.
     */
    private static volatile long addonFallbackCalls = 0L;
    private static volatile long addonFallbackAliasApplied = 0L;
    private static volatile long addonFallbackNoLocatorMap = 0L;
    private static volatile long addonFallbackNormalItemLocator = 0L;
    private static volatile long addonFallbackNoCandidate = 0L;
    private static volatile long addonFallbackNotAddonVariant = 0L;
    private static volatile long addonFallbackMirrorRotateApplied = 0L;
    private static volatile long addonFallbackX180Applied = 0L;
    private static volatile long addonFallbackSeatProbeAliasApplied = 0L;
    private static volatile long addonFallbackAliasCleared = 0L;
    /**
     * Outcome of the latest prepareAddonVariantHeldItemLocatorFallback call, for example "skip:
     * empty stack …" or "alias item->…"; each call overwrites it.
     */
    private static volatile String addonFallbackLastAudit = "none";
    private static volatile long nativeAliasCalls = 0L;
    private static volatile long nativeAliasApplied = 0L;
    private static volatile long nativeAliasCleared = 0L;
    private static volatile long nativeAliasNoCandidate = 0L;
    private static volatile String nativeAliasLastAudit = "none";

    /**
     * Species whose native item locator already renders upright, so shouldApplyUprightCorrection
     * returns false for them and describeOrientationRuleForSpecies reports "nativeLocator".
     * Entries must already be in normalizeSpeciesKey form: lowercase, with no namespace,
     * underscores, dashes or spaces.
     */
    private static final Set<String> NATIVE_UPRIGHT_ITEM_LOCATOR_SPECIES = Set.of(
        "eevee",
        "noibat",
        "noivern"
    );

    private static final Set<String> NATIVE_MIRROR_ROTATE_ITEM_LOCATOR_SPECIES = Set.of();

    /**
     * Species for which shouldApplyNativeHeldItemHorizontalFlipCorrection answers true, so the
     * renderer adds a 180° Y rotation.
     */
    private static final Set<String> NATIVE_HORIZONTAL_FLIP_ITEM_LOCATOR_SPECIES = Set.of(
        "garchomp",
        "kadabra"
    );

    /**
     * Species that get only the 90° Z turn, with no Y flip.
     */
    private static final Set<String> NATIVE_QUARTER_TURN_ONLY_ITEM_LOCATOR_SPECIES = Set.of(
        "tinkaton",
        "squirtle"
    );

    /**
     * Species that get a 90° Z turn followed by a 180° Y flip. Rayquaza, Mewtwo and Metagross are
     * also forced onto a native alias locator by prepareNativeSpeciesHeldItemLocatorFallback.
     */
    private static final Set<String> NATIVE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES = Set.of(
        "blastoise",
        "dragonite",
        "pikachu",
        "cinderace",
        "gengar",
        "haxorus",
        "pichu",
        "raichu",
        "sceptile",
        "wartortle",
        "alakazam",
        "banette",
        "clefable",
        "grafaiai",
        "grovyle",
        "metagross",
        "mewtwo",
        "rayquaza",
        "scizor",
        "toxtricity"
    );

    private static final Set<String> NATIVE_REVERSE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES = Set.of();

    private static volatile long nativeQuarterTurnFlipApplied = 0L;
    private static volatile long nativeReverseQuarterTurnFlipApplied = 0L;
    private static volatile long nativeHorizontalFlipApplied = 0L;
    private static volatile long nativeQuarterTurnOnlyApplied = 0L;

    /**
     * Accepted Charizard probe modes. Array order is the order
     * cycleCharizardHeldItemOrientationProbeMode steps through, and normalizeProbeMode returns
     * only entries of this array.
     */
    private static final String[] CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES = new String[] {
        "auto",
        "z180",
        "z180_y180",
        "z180_z90",
        "z180_zneg90",
        "z180_z90_y180",
        "z180_zneg90_y180",
        "none",
        "y180",
        "z90",
        "zneg90",
        "x180",
        "z180_x180"
    };

    /**
     * Requested Charizard mode shared by all renders; the setter and the cycler only ever store
     * normalized values.
     */
    private static volatile String charizardHeldItemOrientationProbeMode = "auto";
    private static volatile long charizardHeldItemOrientationProbeApplied = 0L;
    private static volatile String charizardHeldItemOrientationProbeLast = "none";

    /**
     * Rayquaza modes in cycle order: auto → mouth → none → auto.
     */
    private static final String[] RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES = new String[] {
        "auto",
        "mouth",
        "none"
    };

    private static volatile String rayquazaHeldItemOffsetProbeMode = "auto";
    private static volatile long rayquazaHeldItemOffsetProbeApplied = 0L;
    private static volatile String rayquazaHeldItemOffsetProbeLast = "none";

    /**
     * Species whose item locator is treated as a mouth locator. It is used only to hide the item
     * in first person and by describeFirstPersonRuleForSpecies, not for orientation.
     */
    private static final Set<String> MOUTH_HELD_ITEM_LOCATOR_SPECIES = Set.of(
        "altaria",
        "arcanine",
        "articuno",
        "axew",
        "bastiodon",
        "blitzle",
        "braviary",
        "chewtle",
        "corviknight",
        "deino",
        "dewgong",
        "dratini",
        "drednaw",
        "eevee",
        "electrike",
        "espeon",
        "farigiraf",
        "flareon",
        "furfrou",
        "gible",
        "girafarig",
        "glaceon",
        "gyarados",
        "honchkrow",
        "hooh",
        "hoothoot",
        "houndoom",
        "houndour",
        "jolteon",
        "lapras",
        "leafeon",
        "mamoswine",
        "manectric",
        "mantine",
        "moltres",
        "mudsdale",
        "murkrow",
        "nickit",
        "noctowl",
        "pidgeot",
        "piloswine",
        "rhyhorn",
        "rookidee",
        "salamence",
        "scolipede",
        "scyther",
        "sharpedo",
        "shelmet",
        "shroodle",
        "skiddo",
        "staraptor",
        "staravia",
        "starly",
        "steelix",
        "swablu",
        "tadbulb",
        "thievul",
        "tranquill",
        "umbreon",
        "unfezant",
        "ursaluna",
        "vaporeon",
        "venusaur",
        "wailmer",
        "wailord",
        "weezing",
        "zapdos",
        "zebstrika",
        "zweilous"
    );

    /**
     * Static-only utility; never instantiated.
     */
    private PocketMorphHeldItemVisualTransform() {
    }

    /**
     * Query-only: true when the local managed surrogate should suppress its item locator in first-person.
     */
    public static boolean shouldSuppressFirstPersonMouthItem(@Nullable class_1297 holder, @Nullable String locatorName) {
        // Passes only for a non-null holder that is a local or remote managed surrogate, at the
        // "item" locator or at a null or blank locator name.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        // Only the player's own surrogate is hidden, because remote surrogates are seen from
        // another camera. The null test repeats what the first gate already ensured.
        if (!(holder != null && isLocalManagedSurrogate(holder))) {
            return false;
        }
        // Third-person views keep the item visible; any failure while reading client options also
        // counts as not first person.
        if (!isClientFirstPerson()) {
            return false;
        }
        // The holder is local here, so the species comes from the global disguise state.
        return usesMouthHeldItemLocator(resolveManagedSpecies(holder));
    }

    /**
     * Query-only: true when a local/remote managed surrogate should receive the shared upright correction.
     */
    public static boolean shouldApplyUprightCorrection(@Nullable class_1297 holder, @Nullable String locatorName) {
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        // True for every managed species except eevee, noibat and noivern. A species that cannot
        // be resolved (null) also gets the correction, because the set lookup fails on null.
        return !usesNativeItemLocatorOrientation(resolveManagedSpecies(holder));
    }

    /**
     * Applies the shared upright correction (Z=180°) in the held-item locator transform.
     */
    public static void applyUprightCorrection(class_4587 matrices) {
        // A null stack is tolerated so that callers need no guard.
        if (matrices == null) {
            return;
        }
        // A single 180° rotation about Z, added onto whatever transform the stack already holds.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
    }

    /**
     * Bounded Charizard-only held-item locator orientation probe.
     *
     * <p>Non-Charizard species are not perturbed. Local and remote managed surrogates are
     * supported when the shared renderer passes the managed holder and rendered locator name.</p>
     */
    public static boolean applyCharizardHeldItemOrientationProbeIfNeeded(
        @Nullable class_1297 holder,
        @Nullable Object posableState,
        @Nullable String locatorName,
        class_4587 matrices
    ) {
        // Non-item locators and non-surrogates return false before the species lookup.
        if (matrices == null || !isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }

        // Normalization lets namespaced or mixed-case names such as "mod:Charizard" match.
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        if (!"charizard".equals(species)) {
            return false;
        }

        // An unknown or empty stored mode normalizes to "auto".
        String requestedMode = normalizeProbeMode(charizardHeldItemOrientationProbeMode);
        // Only the add-on alias is consulted, so a native alias on the same state does not change
        // Charizard's auto choice.
        String aliasKey = posableState == null ? null : ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS.get(posableState);
        // Auto resolves per render: an add-on alias key "hand_primary" gives "x180", while no
        // alias (null) or a non-hand alias gives "z180_z90_y180".
        String effectiveMode = "auto".equals(requestedMode)
            ? defaultCharizardHeldItemOrientationMode(aliasKey)
            : requestedMode;

        applyCharizardHeldItemOrientationProbeMode(matrices, effectiveMode);

        // Counts every render the probe touches, including renders in "none" mode, which rotate
        // nothing but still return true.
        charizardHeldItemOrientationProbeApplied++;
        charizardHeldItemOrientationProbeLast =
            "species=charizard"
                + " requested=" + requestedMode
                + " effective=" + effectiveMode
                + " locator=" + safe(locatorName)
                + " alias=" + safe(aliasKey)
                + " props=" + compact(resolveManagedProperties(holder));
        return true;
    }

    public static String setCharizardHeldItemOrientationProbeMode(@Nullable String mode) {
        // Unknown input is not rejected: "Z180-Y180" becomes "z180_y180", while "bogus" or null
        // become "auto". The returned value is what was actually stored.
        String normalized = normalizeProbeMode(mode);
        charizardHeldItemOrientationProbeMode = normalized;
        charizardHeldItemOrientationProbeLast = "mode set to " + normalized;
        return normalized;
    }

    public static String cycleCharizardHeldItemOrientationProbeMode() {
        // Finds the current mode's index and advances with wrap-around, so "z180_x180" at the end
        // steps back to "auto".
        String current = normalizeProbeMode(charizardHeldItemOrientationProbeMode);
        for (int i = 0; i < CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES.length; i++) {
            if (CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES[i].equals(current)) {
                String next = CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES[
                    (i + 1) % CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES.length
                ];
                charizardHeldItemOrientationProbeMode = next;
                charizardHeldItemOrientationProbeLast = "mode cycled to " + next;
                return next;
            }
        }
        // Reached only if the current mode is not in the array; the mode then falls back to auto.
        charizardHeldItemOrientationProbeMode = "auto";
        charizardHeldItemOrientationProbeLast = "mode reset to auto";
        return "auto";
    }

    /**
     * Bounded Rayquaza-only held-item translation probe for native item locators.
     *
     * <p>Only runs while a native held-item locator alias is active for the posable state.</p>
     */
    public static boolean applyRayquazaHeldItemOffsetProbeIfNeeded(
        @Nullable class_1297 holder,
        @Nullable Object posableState,
        @Nullable String locatorName,
        class_4587 matrices
    ) {
        // Same gate as the Charizard probe: a managed surrogate at the item locator, with a
        // non-null matrix stack.
        if (matrices == null || !isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        if (!"rayquaza".equals(species)) {
            return false;
        }
        // Requires that prepareNativeSpeciesHeldItemLocatorFallback succeeded for this state, so
        // the probe never runs when "item" is the rig's own locator.
        String aliasKey = posableState == null ? null : NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS.get(posableState);
        if (aliasKey == null || aliasKey.isBlank()) {
            return false;
        }

        String requestedMode = normalizeRayquazaOffsetMode(rayquazaHeldItemOffsetProbeMode);
        // Auto always means "mouth" for Rayquaza, whatever the alias key is.
        String effectiveMode = "auto".equals(requestedMode) ? "mouth" : requestedMode;
        // This call leaves the matrices unchanged, yet the method still counts the render and
        // returns true, so a caller cannot use the return value to learn whether anything moved.
        applyRayquazaHeldItemOffsetProbeMode(matrices, effectiveMode);

        rayquazaHeldItemOffsetProbeApplied++;
        rayquazaHeldItemOffsetProbeLast =
            "species=rayquaza"
                + " requested=" + requestedMode
                + " effective=" + effectiveMode
                + " locator=" + safe(locatorName)
                + " alias=" + safe(aliasKey)
                + " props=" + compact(resolveManagedProperties(holder));
        return true;
    }

    public static String setRayquazaHeldItemOffsetProbeMode(@Nullable String mode) {
        String normalized = normalizeRayquazaOffsetMode(mode);
        rayquazaHeldItemOffsetProbeMode = normalized;
        rayquazaHeldItemOffsetProbeLast = "mode set to " + normalized;
        return normalized;
    }

    public static String cycleRayquazaHeldItemOffsetProbeMode() {
        String current = normalizeRayquazaOffsetMode(rayquazaHeldItemOffsetProbeMode);
        for (int i = 0; i < RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES.length; i++) {
            if (RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES[i].equals(current)) {
                String next = RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES[
                    (i + 1) % RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES.length
                ];
                rayquazaHeldItemOffsetProbeMode = next;
                rayquazaHeldItemOffsetProbeLast = "mode cycled to " + next;
                return next;
            }
        }
        rayquazaHeldItemOffsetProbeMode = "auto";
        rayquazaHeldItemOffsetProbeLast = "mode reset to auto";
        return "auto";
    }

    public static String describeRayquazaHeldItemOffsetProbeDebug() {
        // Reports both the stored mode and what auto resolves to, for example "mode=auto,
        // effective=mouth, …".
        String requested = normalizeRayquazaOffsetMode(rayquazaHeldItemOffsetProbeMode);
        String effective = "auto".equals(requested) ? "mouth" : requested;
        return "mode=" + requested
            + ", effective=" + effective
            + ", applied=" + rayquazaHeldItemOffsetProbeApplied
            + ", last=" + rayquazaHeldItemOffsetProbeLast
            + ", modes=" + String.join("|", RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES);
    }

    public static String describeRayquazaHeldItemOffsetProbeShort() {
        String requested = normalizeRayquazaOffsetMode(rayquazaHeldItemOffsetProbeMode);
        // Compact form for single-line status output: "auto(effective=mouth)", or the explicit
        // mode.
        return "auto".equals(requested) ? "auto(effective=mouth)" : requested;
    }

    /**
     * Unlike normalizeProbeMode, spaces also become underscores here. Anything outside the three
     * modes, such as "MOUTH " → "mouth" (accepted) or "jaw" (not accepted), resolves to "auto"
     * when not accepted.
     */
    private static String normalizeRayquazaOffsetMode(@Nullable String mode) {
        if (mode == null || mode.isBlank()) {
            return "auto";
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_');
        for (String candidate : RAYQUAZA_HELD_ITEM_OFFSET_PROBE_MODES) {
            if (candidate.equals(normalized)) {
                return candidate;
            }
        }
        return "auto";
    }

    /**
     * Rayquaza native-locator offsets are intentionally inactive; only the probe counters/labels change.
     */
    private static void applyRayquazaHeldItemOffsetProbeMode(class_4587 matrices, String mode) {
        // Do not apply Rayquaza offsets.
    }

    public static String describeCharizardHeldItemOrientationProbeDebug() {
        // In auto mode both branches are shown, because the effective mode depends on each state's
        // alias: "native:z180_z90_y180/addon:x180".
        String requested = normalizeProbeMode(charizardHeldItemOrientationProbeMode);
        String effective = "auto".equals(requested)
            ? "native:" + defaultCharizardHeldItemOrientationMode(null)
                + "/addon:" + defaultCharizardHeldItemOrientationMode("hand_primary")
            : requested;
        return "mode=" + requested
            + ", effective=" + effective
            + ", applied=" + charizardHeldItemOrientationProbeApplied
            + ", last=" + charizardHeldItemOrientationProbeLast
            + ", modes=" + String.join("|", CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES);
    }

    public static String describeCharizardHeldItemOrientationProbeShort() {
        // An explicit mode is echoed as its own effective value, for example "z90(effective=z90)".
        String requested = normalizeProbeMode(charizardHeldItemOrientationProbeMode);
        if (!"auto".equals(requested)) {
            return requested + "(effective=" + requested + ")";
        }
        return "auto(native="
            + defaultCharizardHeldItemOrientationMode(null)
            + ", addon=" + defaultCharizardHeldItemOrientationMode("hand_primary")
            + ")";
    }

    private static String defaultCharizardHeldItemOrientationMode(@Nullable String aliasKey) {
        // Auto mode keeps the default for the native item locator path, but hand-like
        // add-on fallback aliases use the x180 correction.
        return isHandPrimaryAddonFallbackLocator(aliasKey) ? "x180" : "z180_z90_y180";
    }

    private static void applyCharizardHeldItemOrientationProbeMode(class_4587 matrices, String mode) {
        // Rotations are applied in the listed order, and order matters because rotations about
        // different axes do not commute: "z180_z90_y180" differs from doing the Y turn first.
        switch (mode) {
            case "none" -> {
                // No extra rotation.
            }
            case "z180" -> matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
            case "z180_y180" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            }
            case "z180_z90" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
            }
            case "z180_zneg90" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
            }
            case "z180_z90_y180" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            }
            case "z180_zneg90_y180" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            }
            case "y180" -> matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            case "z90" -> matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
            case "zneg90" -> matrices.method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
            case "x180" -> matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
            case "z180_x180" -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
            }
            // Any string not listed, including an unresolved "auto", gets a plain 180° Z rotation
            // rather than nothing.
            default -> matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
        }
    }

    /**
     * Trims, lowercases and turns dashes into underscores, then rewrites alternate spellings:
     * "Z180-ZMINUS90" → "z180_zminus90" → "z180_zneg90". Spaces are not converted, so "z180 y180"
     * ends as "auto".
     */
    private static String normalizeProbeMode(@Nullable String mode) {
        if (mode == null || mode.isBlank()) {
            return "auto";
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        normalized = normalized
            .replace("zminus", "zneg")
            .replace("z_negative", "zneg")
            .replace("z_90", "z90")
            .replace("z_neg90", "zneg90");
        for (String candidate : CHARIZARD_HELD_ITEM_ORIENTATION_PROBE_MODES) {
            if (candidate.equals(normalized)) {
                return candidate;
            }
        }
        return "auto";
    }

    /**
     * Query-only: true when the current item render should be wrapped in one extra X=180°.
     *
     * <p>Only hand-like add-on fallback aliases (see {@link #isHandPrimaryAddonFallbackLocator}) use this
     * correction.</p>
     */
    public static boolean shouldApplyAddonHeldItemX180Correction(
        @Nullable class_1297 holder,
        @Nullable Object posableState,
        @Nullable String locatorName
    ) {
        // Native aliases are not consulted; only an add-on alias recorded by
        // prepareAddonVariantHeldItemLocatorFallback can trigger the X flip.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        if (posableState == null) {
            return false;
        }
        String aliasKey = ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS.get(posableState);
        // A null key, meaning no add-on alias or an alias whose name could not be normalized,
        // gives false.
        return isHandPrimaryAddonFallbackLocator(aliasKey);
    }

    /**
     * Applies the add-on fallback X=180° correction.
     */
    public static void applyAddonHeldItemX180Correction(class_4587 matrices) {
        if (matrices == null) {
            return;
        }
        // 180° about X, counted for the debug summary.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
        addonFallbackX180Applied++;
    }

    /**
     * Query-only: true when native item-locator species need a Y=180° correction.
     */
    public static boolean shouldApplyNativeHeldItemHorizontalFlipCorrection(
        @Nullable class_1297 holder,
        @Nullable String locatorName
    ) {
        // Same managed-item gate, then a lookup in the horizontal-flip species set; unlike
        // shouldApplyUprightCorrection, an unresolved species gives false.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        return species != null && NATIVE_HORIZONTAL_FLIP_ITEM_LOCATOR_SPECIES.contains(species);
    }

    public static void applyNativeHeldItemHorizontalFlipCorrection(class_4587 matrices) {
        if (matrices == null) {
            return;
        }
        // 180° about Y.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        nativeHorizontalFlipApplied++;
    }

    /**
     * Query-only: true when native item-locator species only need a Z=90° correction.
     *
     * <p>Tinkaton and Squirtle need the quarter-turn but not the Y flip.</p>
     */
    public static boolean shouldApplyNativeHeldItemQuarterTurnOnlyCorrection(
        @Nullable class_1297 holder,
        @Nullable String locatorName
    ) {
        // Lookup in the quarter-turn-only set; a null species gives false.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        return species != null && NATIVE_QUARTER_TURN_ONLY_ITEM_LOCATOR_SPECIES.contains(species);
    }

    public static void applyNativeHeldItemQuarterTurnOnlyCorrection(class_4587 matrices) {
        if (matrices == null) {
            return;
        }
        // 90° about Z with no flip.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
        nativeQuarterTurnOnlyApplied++;
    }

    /**
     * Query-only: true when the current managed holder already has a transient add-on item-locator fallback.
     */
    public static boolean hasActiveAddonHeldItemFallback(@Nullable Object posableState) {
        // Either map holding the state counts as active, so a recorded alias object without a key
        // name is still reported.
        if (posableState == null) {
            return false;
        }
        return ADDON_HELD_ITEM_LOCATOR_ALIASES.containsKey(posableState)
            || ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS.containsKey(posableState);
    }

    /**
     * Query-only: true when a native item-locator species should render with a Z=90° then Y=180° correction.
     */
    public static boolean shouldApplyNativeHeldItemQuarterTurnFlipCorrection(
        @Nullable class_1297 holder,
        @Nullable String locatorName
    ) {
        // Lookup in the quarter-turn-plus-flip set.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        return species != null && NATIVE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES.contains(species);
    }

    public static void applyNativeHeldItemQuarterTurnFlipCorrection(class_4587 matrices) {
        if (matrices == null) {
            return;
        }
        // Z turn first, then the Y flip; swapping the two lines changes the result.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        nativeQuarterTurnFlipApplied++;
    }

    /**
     * Query-only: true when native item-locator species need Z=-90° then Y=180°.
     */
    public static boolean shouldApplyNativeHeldItemReverseQuarterTurnFlipCorrection(
        @Nullable class_1297 holder,
        @Nullable String locatorName
    ) {
        // Lookup in the reverse quarter-turn set, with the same gate as the other native checks.
        if (!isManagedNormalItemLocator(holder, locatorName)) {
            return false;
        }
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        return species != null && NATIVE_REVERSE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES.contains(species);
    }

    public static void applyNativeHeldItemReverseQuarterTurnFlipCorrection(class_4587 matrices) {
        if (matrices == null) {
            return;
        }
        // −90° about Z, then 180° about Y.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        nativeReverseQuarterTurnFlipApplied++;
    }

    /**
     * Prepares or clears the native species held-item locator fallback for one posable state.
     *
     * <p>Only Mewtwo, Rayquaza, and Metagross use this path; every other species keeps its native
     * item locator state.</p>
     */
    public static void prepareNativeSpeciesHeldItemLocatorFallback(
        @Nullable class_1297 holder,
        @Nullable Object posableState,
        @Nullable class_1799 stack
    ) {
        // Counted before any check, so calls minus nativeAliasApplied includes every skip path.
        nativeAliasCalls++;
        if (posableState == null) {
            nativeAliasLastAudit = "skip: null posableState";
            return;
        }

        // Read reflectively; null means the state has no public getLocatorStates() or it did not
        // return a Map.
        Map<?, ?> rawLocators = readLocatorStates(posableState);
        if (rawLocators == null || rawLocators.isEmpty()) {
            // Bookkeeping for the state is still dropped here; with no map there is nothing to
            // restore in it.
            clearInjectedAlias(posableState, rawLocators, NATIVE_HELD_ITEM_LOCATOR_ALIASES, NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS, true);
            nativeAliasLastAudit = "skip: no locator map species=" + safe(resolveManagedSpecies(holder));
            return;
        }

        // Writes below go straight into the map that getLocatorStates returned.
        Map<Object, Object> locators = (Map<Object, Object>) rawLocators;
        // Any earlier alias is undone first, so each call starts from the unaliased state, and
        // every skip below leaves "item" without the alias.
        clearInjectedAlias(posableState, locators, NATIVE_HELD_ITEM_LOCATOR_ALIASES, NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS, true);

        // No item means no alias is needed; the earlier clear has already restored the original
        // locator.
        if (stack == null || stack.method_7960()) {
            nativeAliasLastAudit = "skip: empty stack species=" + safe(resolveManagedSpecies(holder));
            return;
        }
        if (!isManagedSurrogate(holder)) {
            nativeAliasLastAudit = "skip: unmanaged holder";
            return;
        }
        // Mega, gigantamax, primal and similar variants are left to the add-on fallback path, so
        // the two aliases are not stacked on one state.
        if (isAddonVisualVariant(holder)) {
            nativeAliasLastAudit = "skip: addon visual variant species=" + safe(resolveManagedSpecies(holder))
                + " props=" + compact(resolveManagedProperties(holder));
            return;
        }

        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        // Only mewtwo, rayquaza and metagross continue; every other species keeps the rig's own
        // "item".
        if (!shouldForceNativeHeldItemLocatorAlias(species)) {
            nativeAliasLastAudit = "skip: not forced alias species=" + safe(species);
            return;
        }

        // Picks the first name in the species' preference list that exists in the map; map order
        // does not matter.
        Object fallbackKey = selectNativeHeldItemFallbackKey(species, locators.keySet());
        if (fallbackKey == null) {
            nativeAliasNoCandidate++;
            nativeAliasLastAudit = "miss: no native candidate species=" + safe(species)
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        // A key that is present but maps to null counts as a miss, not as a usable alias.
        Object fallback = locators.get(fallbackKey);
        if (fallback == null) {
            nativeAliasNoCandidate++;
            nativeAliasLastAudit = "miss: native candidate null species=" + safe(species)
                + " key=" + String.valueOf(fallbackKey);
            return;
        }

        // The previous "item" value (possibly null) is saved before the overwrite, so
        // clearInjectedAlias can put it back.
        Object previous = locators.get(NORMAL_ITEM_LOCATOR);
        locators.put(NORMAL_ITEM_LOCATOR, fallback);
        NATIVE_HELD_ITEM_PREVIOUS_ITEM_LOCATORS.put(posableState, previous);
        // The injected object is remembered so that the clear step can confirm by identity that
        // "item" still holds it.
        NATIVE_HELD_ITEM_LOCATOR_ALIASES.put(posableState, fallback);
        String normalizedFallbackKey = normalizeLocatorKey(fallbackKey);
        // If the key has no usable name, a stale name from an earlier alias is removed rather than
        // kept.
        if (normalizedFallbackKey != null) {
            NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS.put(posableState, normalizedFallbackKey);
        } else {
            NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS.remove(posableState);
        }
        nativeAliasApplied++;
        nativeAliasLastAudit = "alias item->" + String.valueOf(fallbackKey)
            + " species=" + safe(species)
            + " locators=" + summarizeLocatorKeys(locators.keySet());
    }

    /** Clears a previously injected native species held-item locator fallback for one PosableState. */
    public static void clearNativeSpeciesHeldItemLocatorFallback(@Nullable Object posableState) {
        // Null states are ignored; otherwise the current map is re-read and the native alias, with
        // its saved previous value, is undone.
        if (posableState == null) {
            return;
        }
        Map<?, ?> locators = readLocatorStates(posableState);
        clearInjectedAlias(posableState, locators, NATIVE_HELD_ITEM_LOCATOR_ALIASES, NATIVE_HELD_ITEM_LOCATOR_ALIAS_KEYS, true);
    }

    /**
     * Prepares a transient item-locator alias for add-on visual variants (mega, gigantamax, primal, ...)
     * when the live rig is missing the native {@code item} locator.
     *
     * <p>Safe hand/item-like locators are preferred; face, wing, tail and similar locators are never
     * chosen. Sceptile Mega may additionally fall back to its {@code seat_1} locator.</p>
     */
    public static void prepareAddonVariantHeldItemLocatorFallback(
        @Nullable class_1297 holder,
        @Nullable Object posableState,
        @Nullable class_1799 stack
    ) {
        // Counted before any check, like nativeAliasCalls.
        addonFallbackCalls++;
        if (posableState == null) {
            addonFallbackLastAudit = "skip: null posableState";
            return;
        }

        Map<?, ?> rawLocators = readLocatorStates(posableState);
        if (rawLocators == null || rawLocators.isEmpty()) {
            // Bookkeeping is cleared even without a map, so a stale alias cannot keep triggering
            // the X180 correction.
            addonFallbackNoLocatorMap++;
            clearInjectedAlias(posableState, rawLocators, ADDON_HELD_ITEM_LOCATOR_ALIASES, ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS, false);
            addonFallbackLastAudit = "skip: no locator map species=" + safe(resolveManagedSpecies(holder))
                + " props=" + compact(resolveManagedProperties(holder));
            return;
        }

        Map<Object, Object> locators = (Map<Object, Object>) rawLocators;
        // Undoing this path's own alias first means that any "item" entry remaining below was not
        // injected by this path.
        clearInjectedAlias(posableState, locators, ADDON_HELD_ITEM_LOCATOR_ALIASES, ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS, false);

        if (stack == null || stack.method_7960()) {
            addonFallbackLastAudit = "skip: empty stack species=" + safe(resolveManagedSpecies(holder))
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        // The rig has its own "item", so no alias is needed and nothing is written.
        if (locators.containsKey(NORMAL_ITEM_LOCATOR)) {
            addonFallbackNormalItemLocator++;
            addonFallbackLastAudit = "native item locator species=" + safe(resolveManagedSpecies(holder))
                + " props=" + compact(resolveManagedProperties(holder))
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        if (!isManagedSurrogate(holder)) {
            addonFallbackLastAudit = "skip: unmanaged holder=" + (holder == null ? "null" : holder.getClass().getName());
            return;
        }

        // Requires variant markers such as "mega" or "gmax" in the species or properties text;
        // plain forms are skipped even when they lack "item".
        if (!isAddonVisualVariant(holder)) {
            addonFallbackNotAddonVariant++;
            addonFallbackLastAudit = "skip: not addon visual variant species=" + safe(resolveManagedSpecies(holder))
                + " props=" + compact(resolveManagedProperties(holder))
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        // Candidate search runs in tiers from exact names to looser name patterns; see
        // selectAddonHeldItemFallbackKey.
        Object fallbackKey = selectAddonHeldItemFallbackKey(holder, locators.keySet());
        if (fallbackKey == null) {
            addonFallbackNoCandidate++;
            addonFallbackLastAudit = "miss: no safe candidate species=" + safe(resolveManagedSpecies(holder))
                + " props=" + compact(resolveManagedProperties(holder))
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        Object fallback = locators.get(fallbackKey);
        if (fallback == null) {
            addonFallbackNoCandidate++;
            addonFallbackLastAudit = "miss: candidate null key=" + String.valueOf(fallbackKey)
                + " species=" + safe(resolveManagedSpecies(holder))
                + " locators=" + summarizeLocatorKeys(locators.keySet());
            return;
        }

        // No previous value is saved because "item" was confirmed absent, so clearing simply
        // removes it again.
        locators.put(NORMAL_ITEM_LOCATOR, fallback);
        ADDON_HELD_ITEM_LOCATOR_ALIASES.put(posableState, fallback);
        String normalizedFallbackKey = normalizeLocatorKey(fallbackKey);
        if (normalizedFallbackKey != null) {
            ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS.put(posableState, normalizedFallbackKey);
        } else {
            ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS.remove(posableState);
        }
        addonFallbackAliasApplied++;
        // Counts only the Sceptile Mega "seat_1"/"seat1" fallback within the total aliases.
        if (isSeatOneAddonFallbackLocator(normalizedFallbackKey)) {
            addonFallbackSeatProbeAliasApplied++;
        }
        addonFallbackLastAudit = "alias item->" + String.valueOf(fallbackKey)
            + " species=" + safe(resolveManagedSpecies(holder))
            + " props=" + compact(resolveManagedProperties(holder))
            + " locators=" + summarizeLocatorKeys(locators.keySet());
    }

    /** Clears a previously injected add-on fallback alias for one PosableState. */
    public static void clearAddonVariantHeldItemLocatorFallback(@Nullable Object posableState) {
        // Ignores null; the add-on clear removes "item" only if it still holds the injected
        // object.
        if (posableState == null) {
            return;
        }
        Map<?, ?> locators = readLocatorStates(posableState);
        clearInjectedAlias(posableState, locators, ADDON_HELD_ITEM_LOCATOR_ALIASES, ADDON_HELD_ITEM_LOCATOR_ALIAS_KEYS, false);
    }

    /** Human-readable counters for debug output. */
    public static String describeAddonHeldItemFallbackDebug() {
        // Combines add-on and native counters, the latest audit strings and both probe summaries
        // into one line for debug output.
        return "calls=" + addonFallbackCalls
            + ", aliases=" + addonFallbackAliasApplied
            + ", aliasClears=" + addonFallbackAliasCleared
            + ", noLocatorMap=" + addonFallbackNoLocatorMap
            + ", nativeItemLocator=" + addonFallbackNormalItemLocator
            + ", noCandidate=" + addonFallbackNoCandidate
            + ", notAddonVariant=" + addonFallbackNotAddonVariant
            + ", mirrorRotateLegacy=" + addonFallbackMirrorRotateApplied
            + ", addonX180=" + addonFallbackX180Applied
            + ", seatProbeAliases=" + addonFallbackSeatProbeAliasApplied
            + ", nativeAliases=" + nativeAliasApplied
            + ", nativeAliasClears=" + nativeAliasCleared
            + ", nativeAliasNoCandidate=" + nativeAliasNoCandidate
            + ", nativeQuarterTurnFlip=" + nativeQuarterTurnFlipApplied
            + ", nativeReverseQuarterTurnFlip=" + nativeReverseQuarterTurnFlipApplied
            + ", nativeHorizontalFlip=" + nativeHorizontalFlipApplied
            + ", nativeQuarterTurnOnly=" + nativeQuarterTurnOnlyApplied
            + ", nativeLast=" + nativeAliasLastAudit
            + ", rayquazaOffset={" + describeRayquazaHeldItemOffsetProbeDebug() + "}"
            + ", charizardProbe={" + describeCharizardHeldItemOrientationProbeDebug() + "}"
            + ", last=" + addonFallbackLastAudit;
    }

    /**
     * Shared undo for both alias paths; nativeAlias selects whether a saved previous locator is
     * restored.
     */
    private static void clearInjectedAlias(
        @Nullable Object posableState,
        @Nullable Map<?, ?> locators,
        Map<Object, Object> aliasMap,
        Map<Object, String> aliasKeyMap,
        boolean nativeAlias
    ) {
        if (posableState == null) {
            return;
        }
        // Bookkeeping is removed unconditionally first, so it never outlives a call even when the
        // map is gone or was changed elsewhere.
        Object injected = aliasMap.remove(posableState);
        aliasKeyMap.remove(posableState);
        // The saved previous value is dropped here even if nothing was injected, so it cannot be
        // restored against a later, unrelated alias.
        Object previous = nativeAlias ? NATIVE_HELD_ITEM_PREVIOUS_ITEM_LOCATORS.remove(posableState) : null;
        if (injected == null || locators == null || locators.isEmpty()) {
            return;
        }
        try {
            Object current = locators.get(NORMAL_ITEM_LOCATOR);
            // Identity comparison: if something else has replaced "item" since the alias was
            // written, that entry is left alone.
            if (current == injected) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> mutable = (Map<Object, Object>) locators;
                // Example: a native alias replaced the rig's own locator A, so A goes back; if
                // "item" was absent before aliasing, it is removed instead.
                if (nativeAlias && previous != null) {
                    mutable.put(NORMAL_ITEM_LOCATOR, previous);
                } else {
                    mutable.remove(NORMAL_ITEM_LOCATOR);
                }
                if (nativeAlias) {
                    nativeAliasCleared++;
                } else {
                    addonFallbackAliasCleared++;
                }
            }
        } catch (Throwable ignored) {
            // Best effort: leave the locator map as it is on failure.
        }
    }

    /**
     * Uses getMethod, so only a public no-argument getLocatorStates is found. Every failure,
     * including exceptions thrown by the method, results in null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private static Map<?, ?> readLocatorStates(@Nullable Object posableState) {
        if (posableState == null) {
            return null;
        }
        try {
            Method method = posableState.getClass().getMethod("getLocatorStates");
            Object out = method.invoke(posableState);
            return out instanceof Map<?, ?> map ? map : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first safe candidate in five tiers: the exact preferred names; then any name
     * containing "item"; then right- or main-side hand-like names; then bare hand, palm, claw or
     * grip; and finally seat_1 for Sceptile Mega only. Later tiers run only when earlier ones find
     * nothing.
     */
    @Nullable
    private static Object selectAddonHeldItemFallbackKey(@Nullable class_1297 holder, @Nullable Set<?> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }

        // The copy keeps the iteration order of the key set, which decides ties within a tier.
        LinkedHashSet<Object> ordered = new LinkedHashSet<>(keys);

        // Exact locator names first, in order of preference.
        String[] exactPreference = new String[] {
            "held_item",
            "helditem",
            "right_hand_item",
            "righthanditem",
            "right_item",
            "rightitem",
            "main_hand_item",
            "mainhanditem",
            "main_item",
            "mainitem",
            "hand_item",
            "handitem",
            "item_right",
            "itemright",
            "r_item",
            "ritem",
            "held",
            "hand_primary",
            "primary_hand",
            "handprimary",
            "primaryhand",
            "right_hand_primary",
            "righthandprimary",
            "main_hand_primary",
            "mainhandprimary",
            "hand_secondary",
            "secondary_hand",
            "handsecondary",
            "secondaryhand",
            "main_hand",
            "mainhand",
            "right_hand",
            "righthand",
            "r_hand",
            "rhand",
            "hand",
            "right_palm",
            "rightpalm",
            "palm",
            "right_claw",
            "rightclaw",
            "claw"
        };
        // Preference order outranks map order: with keys {"hand", "Held-Item"}, "held_item" wins
        // because it is listed first.
        for (String preferred : exactPreference) {
            for (Object key : ordered) {
                if (preferred.equals(normalizeLocatorKey(key))) {
                    return key;
                }
            }
        }

        // Generic fallback by safe naming semantics only. Never choose face/wing/tail-like locators.
        for (Object key : ordered) {
            String normalized = normalizeLocatorKey(key);
            if (normalized == null) {
                continue;
            }
            // For example, "item_slot" is accepted, while "left_item" and "tail_item" are rejected
            // by the unsafe-word check.
            if (!normalized.contains("item") || isUnsafeAddonHeldItemLocator(normalized)) {
                continue;
            }
            return key;
        }

        for (Object key : ordered) {
            String normalized = normalizeLocatorKey(key);
            if (normalized == null || isUnsafeAddonHeldItemLocator(normalized)) {
                continue;
            }
            // Both tests must pass: "right_grip" and "main_palm" qualify, but "right_shoulder" has
            // no hand-like word and "grip" alone has no side word.
            boolean rightOrMain = normalized.contains("right") || normalized.contains("rhand") || normalized.contains("main");
            boolean handLike = normalized.contains("hand") || normalized.contains("palm") || normalized.contains("claw") || normalized.contains("grip");
            if (rightOrMain && handLike) {
                return key;
            }
        }

        for (Object key : ordered) {
            String normalized = normalizeLocatorKey(key);
            if (normalized == null || isUnsafeAddonHeldItemLocator(normalized)) {
                continue;
            }
            // Exact names only, so "hand_2" does not match here.
            if (normalized.equals("hand") || normalized.equals("palm") || normalized.equals("claw") || normalized.equals("grip")) {
                return key;
            }
        }

        // Last resort, used only when Sceptile's properties mention "mega"; the unsafe-word filter
        // is not applied in this tier.
        if (allowsSceptileMegaSeatHeldItemProbe(holder)) {
            for (Object key : ordered) {
                String normalized = normalizeLocatorKey(key);
                if (isSeatOneAddonFallbackLocator(normalized)) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * The only species whose native "item" locator is replaced.
     */
    private static boolean shouldForceNativeHeldItemLocatorAlias(@Nullable String species) {
        return species != null && (
            species.equals("mewtwo")
                || species.equals("rayquaza")
                || species.equals("metagross")
        );
    }

    @Nullable
    private static Object selectNativeHeldItemFallbackKey(@Nullable String species, @Nullable Set<?> keys) {
        // Any species outside the three forced ones returns null through the default branch.
        if (species == null || keys == null || keys.isEmpty()) {
            return null;
        }

        String[] preferred = switch (species) {
            case "mewtwo" -> new String[] {
                "special_attack",
                "physical",
                "special",
                "hand_primary",
                "primary_hand",
                "handprimary",
                "right_hand",
                "righthand",
                "hand_right"
            };
            case "rayquaza" -> new String[] {
                "physical",
                "special",
                "mouth",
                "special_attack",
                "hand_primary",
                "primary_hand",
                "handprimary",
                "right_hand",
                "righthand",
                "hand_right"
            };
            case "metagross" -> new String[] {
                "hand_primary",
                "hand_primary1",
                "handprimary",
                "hand_primary2",
                "hand_right",
                "right_hand",
                "righthand",
                "physical",
                "special_attack"
            };
            default -> null;
        };
        if (preferred == null) {
            return null;
        }
        // The outer loop over preferences makes list order decisive: for Mewtwo, "special_attack"
        // wins over "hand_primary" even when the map lists the hand first.
        for (String want : preferred) {
            for (Object key : keys) {
                // Keys are normalized before comparison, so "Hand-Primary" matches "hand_primary".
                if (want.equals(normalizeLocatorKey(key))) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Add-on alias names that trigger the X180 correction and make Charizard auto mode choose
     * "x180". Matching is exact on normalized names, so "hand_primary_2" is not included.
     */
    private static boolean isHandPrimaryAddonFallbackLocator(@Nullable String normalized) {
        if (normalized == null) {
            return false;
        }
        // Hand/item-like add-on fallback seat names; these aliases receive the X180 correction.
        return normalized.equals("hand_primary")
            || normalized.equals("handprimary")
            || normalized.equals("primary_hand")
            || normalized.equals("primaryhand")
            || normalized.equals("right_hand_primary")
            || normalized.equals("righthandprimary")
            || normalized.equals("main_hand_primary")
            || normalized.equals("mainhandprimary")
            || normalized.equals("hand_secondary")
            || normalized.equals("handsecondary")
            || normalized.equals("secondary_hand")
            || normalized.equals("secondaryhand")
            || normalized.equals("right_hand_item")
            || normalized.equals("righthanditem")
            || normalized.equals("right_item")
            || normalized.equals("rightitem")
            || normalized.equals("main_hand_item")
            || normalized.equals("mainhanditem")
            || normalized.equals("main_item")
            || normalized.equals("mainitem")
            || normalized.equals("hand_item")
            || normalized.equals("handitem")
            || normalized.equals("item_right")
            || normalized.equals("itemright")
            || normalized.equals("r_item")
            || normalized.equals("ritem")
            || normalized.equals("main_hand")
            || normalized.equals("mainhand")
            || normalized.equals("right_hand")
            || normalized.equals("righthand")
            || normalized.equals("r_hand")
            || normalized.equals("rhand")
            || normalized.equals("hand")
            || normalized.equals("right_palm")
            || normalized.equals("rightpalm")
            || normalized.equals("palm")
            || normalized.equals("right_claw")
            || normalized.equals("rightclaw")
            || normalized.equals("claw")
            || normalized.equals("grip");
    }

    private static boolean isSeatOneAddonFallbackLocator(@Nullable String normalized) {
        if (normalized == null) {
            return false;
        }
        // Only chosen as a fallback for Sceptile Mega via allowsSceptileMegaSeatHeldItemProbe.
        return normalized.equals("seat_1")
            || normalized.equals("seat1");
    }

    /**
     * True only for sceptile whose properties text contains "mega" in any letter case.
     */
    private static boolean allowsSceptileMegaSeatHeldItemProbe(@Nullable class_1297 holder) {
        String species = normalizeSpeciesKey(resolveManagedSpecies(holder));
        if (!"sceptile".equals(species)) {
            return false;
        }
        String props = safe(resolveManagedProperties(holder)).toLowerCase(Locale.ROOT);
        return props.contains("mega");
    }

    /**
     * Substring checks, so any name containing these words is rejected, for example
     * "right_backhand" (contains "back") or "lefthand".
     */
    private static boolean isUnsafeAddonHeldItemLocator(String normalized) {
        return normalized.contains("face")
            || normalized.contains("hat")
            || normalized.contains("left")
            || normalized.contains("offhand")
            || normalized.contains("off_hand")
            || normalized.contains("wing")
            || normalized.contains("tail")
            || normalized.contains("mouth")
            || normalized.contains("jaw")
            || normalized.contains("muzzle")
            || normalized.contains("head")
            || normalized.contains("back");
    }

    /**
     * Trims and lowercases, then replaces spaces and dashes with underscores: " Right-Hand " →
     * "right_hand". An empty or blank key yields null.
     */
    @Nullable
    private static String normalizeLocatorKey(@Nullable Object key) {
        if (key == null) {
            return null;
        }
        String cleaned = String.valueOf(key).trim().toLowerCase(Locale.ROOT);
        if (cleaned.isEmpty()) {
            return null;
        }
        cleaned = cleaned.replace(" ", "_").replace('-', '_');
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Checks the local surrogate first, then asks the remote manager; any exception from the
     * remote lookup counts as not managed.
     */
    private static boolean isManagedSurrogate(@Nullable class_1297 holder) {
        if (holder == null) {
            return false;
        }
        if (isLocalManagedSurrogate(holder)) {
            return true;
        }
        try {
            return RemoteDisguiseRenderManager.isManagedSurrogate(holder);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isAddonVisualVariant(@Nullable class_1297 holder) {
        // A space always joins the two parts, so the blank check is true only when both species
        // and properties are empty or whitespace.
        String combined = (safe(resolveManagedSpecies(holder)) + " " + safe(resolveManagedProperties(holder))).toLowerCase(Locale.ROOT);
        if (combined.isBlank()) {
            return false;
        }
        // Plain substring tests on the lowercased text: properties "mega_evolution=mega-x" or a
        // species such as "charizard-gmax" both count.
        return combined.contains("mega")
            || combined.contains("gigantamax")
            || combined.contains("gmax")
            || combined.contains("dynamax")
            || combined.contains("dmax")
            || combined.contains("primal")
            || combined.contains("ultra-burst")
            || combined.contains("ultraburst");
    }

    @Nullable
    private static String resolveManagedProperties(@Nullable class_1297 holder) {
        if (holder == null) {
            return null;
        }
        // The local surrogate's properties come from the global disguise state, not from the
        // entity itself.
        if (isLocalManagedSurrogate(holder)) {
            try {
                return PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getProperties();
            } catch (Throwable ignored) {
                return null;
            }
        }
        // Remote surrogates use their synced data; missing data or any exception yields null.
        try {
            SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(holder);
            if (synced == null) {
                return null;
            }
            return synced.renderProperties();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String summarizeLocatorKeys(@Nullable Set<?> keys) {
        if (keys == null || keys.isEmpty()) return "[]";
        List<String> out = new ArrayList<>();
        int count = 0;
        for (Object key : keys) {
            // Lists at most 18 keys and then a remainder: 20 keys give the 18 names plus "...+2",
            // because count is 19 when the break happens, so 20 − 19 + 1 = 2.
            if (count++ >= 18) {
                out.add("...+" + (keys.size() - count + 1));
                break;
            }
            out.add(String.valueOf(key));
        }
        return out.toString();
    }

    private static String compact(@Nullable String value) {
        if (value == null || value.isBlank()) return "";
        // Line breaks become spaces; text over 120 characters is cut to 117 characters plus "...",
        // exactly 120 in total.
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() <= 120 ? cleaned : cleaned.substring(0, 117) + "...";
    }

    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    public static String describeOrientationRuleForSpecies(@Nullable String species) {
        // The checks below run in order and the first match wins: rayquaza is also in the
        // quarter-turn-flip set, but it gets its own description here.
        String normalized = normalizeSpeciesKey(species);
        if (normalized == null) {
            return "unknown";
        }
        if ("charizard".equals(normalized)) {
            return "charizard=" + describeCharizardHeldItemOrientationProbeShort();
        }
        if ("rayquaza".equals(normalized)) {
            // The Rayquaza description includes its probe mode; the rotation parts after it are
            // fixed text.
            return "rayquaza=" + describeRayquazaHeldItemOffsetProbeShort() + "+z180+z90+y180";
        }
        if (usesNativeItemLocatorOrientation(normalized)) {
            return "nativeLocator";
        }
        if (usesNativeMirrorRotateItemLocatorOrientation(normalized)) {
            return "z180+mirrorRotate";
        }
        if (usesNativeHorizontalFlipItemLocatorOrientation(normalized)) {
            return "z180+y180";
        }
        if (usesNativeQuarterTurnOnlyItemLocatorOrientation(normalized)) {
            return "z180+z90";
        }
        if (usesNativeQuarterTurnFlipItemLocatorOrientation(normalized)) {
            return "z180+z90+y180";
        }
        if (usesNativeReverseQuarterTurnFlipItemLocatorOrientation(normalized)) {
            return "z180+zneg90+y180";
        }
        return "z180";
    }

    public static String describeFirstPersonRuleForSpecies(@Nullable String species) {
        // Reports only the species rule; the surrogate and camera checks of
        // shouldSuppressFirstPersonMouthItem are not applied.
        String normalized = normalizeSpeciesKey(species);
        if (normalized == null) {
            return "unknown";
        }
        if (usesMouthHeldItemLocator(normalized)) {
            return "hideMouthLocatorFirstPerson";
        }
        return "visibleFirstPerson";
    }

    private static boolean isManagedNormalItemLocator(@Nullable class_1297 holder, @Nullable String locatorName) {
        if (holder == null) {
            return false;
        }
        // A null or blank locator name is treated as "item"; any other name must equal "item"
        // exactly, so "Item" fails.
        if (locatorName != null && !locatorName.isBlank() && !NORMAL_ITEM_LOCATOR.equals(locatorName)) {
            return false;
        }
        if (isLocalManagedSurrogate(holder)) {
            return true;
        }
        try {
            return RemoteDisguiseRenderManager.isManagedSurrogate(holder);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean usesNativeItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_UPRIGHT_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesNativeMirrorRotateItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_MIRROR_ROTATE_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesNativeHorizontalFlipItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_HORIZONTAL_FLIP_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesNativeQuarterTurnOnlyItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_QUARTER_TURN_ONLY_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesNativeQuarterTurnFlipItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesNativeReverseQuarterTurnFlipItemLocatorOrientation(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && NATIVE_REVERSE_QUARTER_TURN_FLIP_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    private static boolean usesMouthHeldItemLocator(@Nullable String species) {
        String normalized = normalizeSpeciesKey(species);
        return normalized != null && MOUTH_HELD_ITEM_LOCATOR_SPECIES.contains(normalized);
    }

    /**
     * Any failure while reading the client or its options returns false, so a missing client never
     * hides items.
     */
    private static boolean isClientFirstPerson() {
        try {
            class_310 client = class_310.method_1551();
            return client != null && client.field_1690 != null && client.field_1690.method_31044().method_31034();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    private static String resolveManagedSpecies(@Nullable class_1297 holder) {
        if (holder == null) {
            return null;
        }
        // Same local-then-remote lookup as resolveManagedProperties, but returning the species.
        if (isLocalManagedSurrogate(holder)) {
            try {
                return PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            } catch (Throwable ignored) {
                return null;
            }
        }
        try {
            SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(holder);
            if (synced == null) {
                return null;
            }
            return synced.species();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static String normalizeSpeciesKey(@Nullable String species) {
        // For example, " mod:Ho-Oh " → "mod:ho-oh" → "ho-oh" → "hooh", which matches the mouth
        // list's "hooh".
        if (species == null) return null;
        String cleaned = species.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isEmpty()) return null;
        int namespace = cleaned.indexOf(':');
        // The namespace is stripped only when text follows the first colon; "abc:" keeps its
        // colon.
        if (namespace >= 0 && namespace + 1 < cleaned.length()) {
            cleaned = cleaned.substring(namespace + 1);
        }
        // "pokemon=" and "species=" are removed wherever they occur, as are all underscores,
        // dashes and spaces.
        cleaned = cleaned.replace("pokemon=", "")
            .replace("species=", "")
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * With no active surrogate the answer is false; any exception also gives false.
     */
    private static boolean isLocalManagedSurrogate(class_1297 holder) {
        try {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate == null) {
                return false;
            }
            // Matches the same object, the same method_5628 value, or, below, equal non-null
            // UUIDs.
            if (holder == surrogate || holder.method_5628() == surrogate.method_5628()) {
                return true;
            }
            UUID holderUuid = holder.method_5667();
            UUID surrogateUuid = surrogate.method_5667();
            return holderUuid != null && surrogateUuid != null && holderUuid.equals(surrogateUuid);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
