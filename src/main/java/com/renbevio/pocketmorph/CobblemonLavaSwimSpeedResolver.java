/*
 * Resolves a swim-speed multiplier for a species by building a Cobblemon preview through
 * CobblemonVisualResolver, then walking its form, behaviour, moving and swim objects by reflection
 * and reading the first number in the swim speed expression. resolve holds one cached result,
 * keyed by the trimmed, lower-cased species and properties, under the class lock, and clearCache
 * drops it. A missing player, preview or swim object, or any thrown error, yields a fallback
 * Result whose source names the reason.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_746;

/**
 * Computes a PocketMorph multiplier from Cobblemon's real swim stat.
 *
 * <p>The raw swim speed is exposed as {@link Result#cobblemonSwimSpeed()} and,
 * relative to the standard swim speed of 0.2, as {@link Result#speedFactor()}.
 * The speed is clamped to 0.03..0.7 and the factor to 0.65..1.75.</p>
 */
public final class CobblemonLavaSwimSpeedResolver {
    public static final double FALLBACK_SWIM_SPEED = 0.2;

    /**
     * Matches an optional sign and then digits with an optional fraction, or a fraction with a
     * leading dot; only the first match is used, so "0.35 * x" reads as 0.35.
     */
    private static final Pattern FIRST_NUMBER = Pattern.compile(
            "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    private static String cachedKey = "";
    private static Result cached = Result.fallback("not-resolved");

    private CobblemonLavaSwimSpeedResolver() {
    }

    public static synchronized Result resolve(class_746 player, String species, String properties) {
        // The player is not part of the key, so a different player or world asking for the same
        // species gets the cached result.
        String key = clean(species).toLowerCase(Locale.ROOT)
                + "|" + clean(properties).toLowerCase(Locale.ROOT);
        if (key.equals(cachedKey)) {
            return cached;
        }

        cachedKey = key;
        cached = resolveUncached(player, species, properties);
        return cached;
    }

    public static synchronized void clearCache() {
        cachedKey = "";
        cached = Result.fallback("cache-cleared");
    }

    private static Result resolveUncached(class_746 player, String species, String properties) {
        if (player == null || player.method_37908() == null || species == null || species.isBlank()) {
            return Result.fallback("missing-player-or-species");
        }

        try {
            CobblemonVisualResolver.PreviewResult preview =
                    CobblemonVisualResolver.buildPreview(species, properties, player.method_37908());
            if (!preview.ready() || preview.previewObject() == null) {
                return Result.fallback("preview-unavailable");
            }

            Object pokemon = invokeZeroArg(preview.previewObject(), "getPokemon");
            if (pokemon == null) {
                // When there is no public getPokemon method, the preview object itself is treated
                // as the Pokémon.
                pokemon = preview.previewObject();
            }

            Object form = invokeZeroArg(pokemon, "getForm");
            if (form == null) {
                // getFormData is tried only when getForm is absent or returns null.
                form = invokeZeroArg(pokemon, "getFormData");
            }

            Object behaviour = invokeZeroArg(form, "getBehaviour");
            Object moving = invokeZeroArg(behaviour, "getMoving");
            Object swim = invokeZeroArg(moving, "getSwim");
            if (swim == null) {
                return Result.fallback("swim-behaviour-unavailable");
            }

            boolean nativeLavaSwimmer = booleanValue(invokeZeroArg(swim, "getCanSwimInLava"));
            Object expression = invokeZeroArg(swim, "getSwimSpeed");
            String original = stringValue(invokeZeroArg(expression, "getOriginalString"));
            // A missing expression gives an empty string, which parses to 0.2, so that case still
            // reports "resolved" with factor 1.0.
            double speed = parseFirstNumber(original, FALLBACK_SWIM_SPEED);
            if (!Double.isFinite(speed) || speed <= 0.0D) {
                speed = FALLBACK_SWIM_SPEED;
            }

            speed = clamp(speed, 0.03D, 0.7D);
            // Speed is measured against 0.2: 0.35 gives 1.75, 0.1 gives 0.5 and is raised to 0.65,
            // and any speed above 0.35 is capped at 1.75.
            double factor = clamp(speed / FALLBACK_SWIM_SPEED, 0.65D, 1.75D);
            return new Result(speed, factor, nativeLavaSwimmer, "resolved");
        } catch (Throwable ignored) {
            return Result.fallback("resolution-failed");
        }
    }

    private static Object invokeZeroArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }

        try {
            // getMethod finds only public methods, inherited ones included, and a failed lookup or
            // call returns null, so each later step in the chain receives null.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean booleanValue(Object value) {
        // Null or non-Boolean values count as false.
        return value instanceof Boolean bool && bool;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static double parseFirstNumber(String value, double fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        Matcher matcher = FIRST_NUMBER.matcher(value);
        if (!matcher.find()) {
            return fallback;
        }

        try {
            return Double.parseDouble(matcher.group());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Result(
            double cobblemonSwimSpeed,
            double speedFactor,
            boolean nativeLavaSwimmer,
            String source
    ) {
        static Result fallback(String source) {
            // Factor 1.0 equals 0.2 divided by the standard speed of 0.2.
            return new Result(FALLBACK_SWIM_SPEED, 1.0D, false, source);
        }
    }
}
