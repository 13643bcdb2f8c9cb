/*
 * Works out where a disguised player is seated when ridden, as a RideProfile holding a seat
 * locator, a seat offset, per-pose offsets and an aquatic flag. resolveRideProfile reads static
 * species and form data first. If that finds no seats, it builds a preview object for the species,
 * probes it, and always deactivates it afterwards. Every probe of those objects goes through
 * reflective no-argument calls that yield null on any failure, so each miss falls through to the
 * next source. Each resolution writes a debug message into a shared static string.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a stable ride profile for transformed-player riding.
 */
public final class TransformedPlayerRideResolver {
    /**
     * Pose names tried in this order for a seat offset when the seat's own offset is missing or
     * zero.
     */
    private static final List<String> FALLBACK_POSE_ORDER = List.of("STAND", "WALK", "SWIM", "FLOAT", "FLY", "HOVER", "GLIDE");
    /**
     * Volatile so a read from any thread sees the latest message. Every call to resolveRideProfile
     * overwrites it.
     */
    private static volatile String lastResolutionDebug = "none";

    private TransformedPlayerRideResolver() {
    }

    /**
     * The compact constructor replaces null components with an empty locator, the zero vector or
     * an empty immutable map, so holders of a profile never see null fields.
     */
    public record RideProfile(
            String seatLocator,
            class_243 seatOffset,
            Map<String, class_243> poseOffsets,
            boolean aquaticRide
    ) {
        public RideProfile {
            seatLocator = seatLocator == null ? "" : seatLocator;
            seatOffset = seatOffset == null ? class_243.field_1353 : seatOffset;
            // Map.copyOf rejects null keys and values. Maps built by resolvePoseOffsets hold
            // neither, because their keys are non-blank strings and their values come from a
            // successful instanceof.
            poseOffsets = poseOffsets == null ? Map.of() : Map.copyOf(poseOffsets);
        }
    }

    /**
     * Returns null when the host or synced state is missing, when the species is blank, or when
     * neither the species data nor the preview object yields a seat.
     */
    public static @Nullable RideProfile resolveRideProfile(
            @Nullable class_3222 host,
            @Nullable SyncedDisguiseData syncedState
    ) {
        if (host == null || syncedState == null) {
            lastResolutionDebug = "missing host/synced state";
            return null;
        }
        if (syncedState.species() == null || syncedState.species().isBlank()) {
            lastResolutionDebug = "missing species";
            return null;
        }

        RideProfile speciesDataProfile = resolveFromSpeciesData(syncedState.species(), syncedState.properties());
        // Captures whatever message the species-data step left, before later steps overwrite it,
        // so preview outcomes can report it.
        String speciesDataDebug = lastResolutionDebug;
        if (speciesDataProfile != null) {
            lastResolutionDebug = "species/form data profile resolved";
            return speciesDataProfile;
        }

        Object previewObject = null;
        try {
            CobblemonVisualResolver.PreviewResult previewResult = CobblemonVisualResolver.buildPreview(
                    syncedState.species(),
                    syncedState.properties(),
                    host.method_37908()
            );
            previewObject = previewResult.previewObject();
            RideProfile previewProfile = resolveFromPreviewObject(previewObject);
            if (previewProfile != null) {
                lastResolutionDebug = "preview entity/profile seats resolved after species data miss: "
                        + safeDebug(speciesDataDebug);
                return previewProfile;
            }
        } catch (Throwable throwable) {
            lastResolutionDebug = "species data miss=" + safeDebug(speciesDataDebug)
                    + "; preview profile failed: " + throwable.getClass().getSimpleName();
        } finally {
            // Runs on success, on exception and on early return, so the preview object is
            // deactivated whenever one was built.
            if (previewObject != null) {
                CobblemonVisualResolver.deactivatePreviewEntity(previewObject);
            }
        }
        // A generic message is written only when nothing more specific was recorded.
        if (lastResolutionDebug == null || lastResolutionDebug.isBlank() || lastResolutionDebug.equals("none")) {
            lastResolutionDebug = "no species/form or preview ride seats resolved";
        }
        return null;
    }

    public static String lastResolutionDebug() {
        return lastResolutionDebug == null ? "none" : lastResolutionDebug;
    }

    private static String safeDebug(@Nullable String value) {
        return value == null || value.isBlank() ? "none" : value;
    }

    /**
     * Tries the entity's ride properties first, then the entity's own seats paired with the ride
     * properties' behaviours, then the entity's pokemon. A preview object that is not an entity is
     * treated as a pokemon directly.
     */
    private static @Nullable RideProfile resolveFromPreviewObject(@Nullable Object previewObject) {
        if (previewObject instanceof class_1297 previewEntity) {
            // Called for its side effect before the ride properties are read. Its return value is
            // ignored, and a missing method is silently skipped.
            invokeNoArg(previewEntity, "refreshRiding");
            RideProfile fromEntity = resolveFromRideProperties(invokeNoArg(previewEntity, "getRideProp"));
            if (fromEntity != null) {
                return fromEntity;
            }
            RideProfile fromEntitySeats = resolveFromSeatsAndBehaviours(
                    asList(invokeNoArg(previewEntity, "getSeats")),
                    asMap(invokeNoArg(invokeNoArg(previewEntity, "getRideProp"), "getBehaviours"))
            );
            if (fromEntitySeats != null) {
                return fromEntitySeats;
            }
            Object pokemon = invokeNoArg(previewEntity, "getPokemon");
            RideProfile fromPokemon = resolveFromPokemonObject(pokemon);
            if (fromPokemon != null) {
                return fromPokemon;
            }
        }

        // Reached when the preview is not an entity, or when every entity probe came back empty.
        return resolveFromPokemonObject(previewObject);
    }

    /**
     * A form-level riding definition takes precedence over the species-level one.
     */
    private static @Nullable RideProfile resolveFromPokemonObject(@Nullable Object pokemon) {
        if (pokemon == null) {
            return null;
        }
        Object form = invokeNoArg(pokemon, "getForm");
        RideProfile fromForm = resolveFromFormObject(form);
        if (fromForm != null) {
            return fromForm;
        }
        Object species = invokeNoArg(pokemon, "getSpecies");
        return resolveFromRideProperties(invokeNoArg(species, "getRiding"));
    }

    /**
     * Tries three sources in order: the form requested in the properties string, then the species'
     * standard form, then the species' own riding data.
     */
    private static @Nullable RideProfile resolveFromSpeciesData(String species, String properties) {
        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
        if (speciesHandle == null) {
            lastResolutionDebug = "species handle unavailable for " + species;
            return null;
        }

        Optional<String> requestedForm = CobblemonFormResolver.extractRequestedForm(properties);
        if (requestedForm.isPresent()) {
            // An unmatched form name gives a null handle, which resolveFromFormObject turns into
            // null, so the search falls through to the standard form.
            Object requestedFormHandle = CobblemonFormResolver.resolveFormMatch(species, requestedForm.get())
                    .map(CobblemonFormResolver.FormMatch::formHandle)
                    .orElse(null);
            RideProfile fromRequestedForm = resolveFromFormObject(requestedFormHandle);
            if (fromRequestedForm != null) {
                return fromRequestedForm;
            }
        }

        RideProfile fromStandardForm = resolveFromFormObject(invokeNoArg(speciesHandle, "getStandardForm"));
        if (fromStandardForm != null) {
            return fromStandardForm;
        }

        return resolveFromRideProperties(invokeNoArg(speciesHandle, "getRiding"));
    }

    private static @Nullable RideProfile resolveFromFormObject(@Nullable Object form) {
        if (form == null) {
            return null;
        }
        return resolveFromRideProperties(invokeNoArg(form, "getRiding"));
    }

    private static @Nullable RideProfile resolveFromRideProperties(@Nullable Object rideProperties) {
        if (rideProperties == null) {
            return null;
        }
        return resolveFromSeatsAndBehaviours(
                asList(invokeNoArg(rideProperties, "getSeats")),
                asMap(invokeNoArg(rideProperties, "getBehaviours"))
        );
    }

    /**
     * Only the first seat is used. The ride counts as aquatic when any behaviour key, upper-cased,
     * equals LIQUID; for example, a key "Liquid" matches.
     */
    private static @Nullable RideProfile resolveFromSeatsAndBehaviours(List<?> seats, Map<?, ?> behaviours) {
        if (seats == null || seats.isEmpty()) {
            return null;
        }

        Object firstSeat = seats.getFirst();
        Map<String, class_243> poseOffsets = resolvePoseOffsets(firstSeat);
        class_243 seatOffset = resolveSeatOffset(firstSeat, poseOffsets);
        String seatLocator = resolveSeatLocator(firstSeat, 0);
        boolean aquatic = behaviours != null && behaviours.keySet().stream()
                .map(String::valueOf)
                .map(value -> value.toUpperCase(Locale.ROOT))
                .anyMatch("LIQUID"::equals);

        return new RideProfile(seatLocator, seatOffset, poseOffsets, aquatic);
    }

    private static String resolveSeatLocator(@Nullable Object seat, int seatIndex) {
        // seatIndex 0 gives "seat_1". Math.max keeps the number at least 1, so a negative index
        // such as -5 also gives "seat_1".
        String fallback = "seat_" + Math.max(1, seatIndex + 1);
        if (seat == null) {
            return fallback;
        }
        Object locator = invokeNoArg(seat, "getLocator");
        // A locator string is trimmed, and a blank one falls back to the numbered name.
        if (locator instanceof String string) {
            String trimmed = string.trim();
            return trimmed.isEmpty() ? fallback : trimmed;
        }
        if (locator == null) {
            return fallback;
        }
        // Locators of other types are rendered with toString.
        String stringValue = String.valueOf(locator).trim();
        return stringValue.isEmpty() ? fallback : stringValue;
    }

    /**
     * Picks the seat's own offset if it is non-zero, then the first non-zero pose offset in
     * FALLBACK_POSE_ORDER, then any other non-zero pose offset, and finally the zero vector.
     */
    private static class_243 resolveSeatOffset(
            @Nullable Object seat,
            Map<String, class_243> poseOffsets
    ) {
        if (seat == null) {
            return class_243.field_1353;
        }
        Object offset = invokeNoArg(seat, "getOffset");
        if (offset instanceof class_243 seatVector && !isZero(seatVector)) {
            return seatVector;
        }

        // Example: the seat offset is zero and the pose offsets are {STAND: zero, WALK: (0,1,0)}.
        // STAND is skipped as zero, so (0,1,0) from WALK is returned.
        for (String poseName : FALLBACK_POSE_ORDER) {
            class_243 poseOffset = poseOffsets.get(poseName);
            if (poseOffset != null && !isZero(poseOffset)) {
                return poseOffset;
            }
        }

        // Covers pose names outside the fallback list, in the insertion order of the map built by
        // resolvePoseOffsets.
        for (class_243 poseOffset : poseOffsets.values()) {
            if (poseOffset != null && !isZero(poseOffset)) {
                return poseOffset;
            }
        }

        return class_243.field_1353;
    }

    /**
     * Maps each pose type name to the offset vector of the entry that lists it. Entries without a
     * vector are skipped, and putIfAbsent makes the earliest entry win when a pose type repeats.
     */
    private static Map<String, class_243> resolvePoseOffsets(@Nullable Object seat) {
        if (seat == null) {
            return Map.of();
        }

        LinkedHashMap<String, class_243> out = new LinkedHashMap<>();
        List<?> poseOffsets = asList(invokeNoArg(seat, "getPoseOffsets"));
        for (Object poseOffsetEntry : poseOffsets) {
            if (poseOffsetEntry == null) {
                continue;
            }
            Object offset = invokeNoArg(poseOffsetEntry, "getOffset");
            if (!(offset instanceof class_243 poseVector)) {
                continue;
            }
            for (Object poseType : asIterable(invokeNoArg(poseOffsetEntry, "getPoseTypes"))) {
                if (poseType == null) {
                    continue;
                }
                // Pose types may be enums or strings. For example, an enum constant STAND and the
                // string " stand " both produce the key STAND.
                String key = String.valueOf(poseType).trim().toUpperCase(Locale.ROOT);
                if (!key.isBlank()) {
                    out.putIfAbsent(key, poseVector);
                }
            }
        }
        return out;
    }

    private static boolean isZero(class_243 vec3d) {
        // Treating null as zero lets callers pass vectors without checking them first.
        return vec3d == null || vec3d.method_1027() <= 1.0e-8;
    }

    /**
     * getMethod finds only public methods, inherited ones included. A missing method, an access
     * failure or an exception thrown by the call all yield null.
     */
    private static @Nullable Object invokeNoArg(@Nullable Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<?> asList(@Nullable Object value) {
        // Any non-list value, null included, becomes an empty list, so callers can iterate without
        // null checks.
        return value instanceof List<?> list ? list : List.of();
    }

    private static Map<?, ?> asMap(@Nullable Object value) {
        // Any non-map value becomes an empty map, so the behaviour-key scan simply finds nothing.
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    private static Iterable<?> asIterable(@Nullable Object value) {
        // Any non-iterable value becomes an empty list, so a pose entry without usable pose types
        // adds no keys.
        return value instanceof Iterable<?> iterable ? iterable : List.of();
    }
}
