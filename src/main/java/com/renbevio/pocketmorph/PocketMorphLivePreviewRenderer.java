/*
 * Draws a live Cobblemon model into a rectangle of the editor screen and returns false whenever
 * the caller should paint its own fallback for that frame. draw normalizes species and properties
 * into a key. When the key changes, it rebuilds a static cache holding the Pokemon, its
 * renderable, a floating render state, the species identifier and the base scale. It then tries
 * the profile-model draw first and the portrait draw second. Every Cobblemon entry point is found
 * by reflection and memoized in volatile statics, errors are swallowed, and at most three failures
 * are logged.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Live Cobblemon model preview for the PocketMorph editor.
 *
 * <p>Builds a canonical Pokemon through {@link CobblemonVisualResolver}, syncs
 * its render aspects onto a floating render state, and caches the result per
 * species/properties key. Drawing prefers Cobblemon's profile model helper and
 * falls back to {@code drawPosablePortrait(...)}; both are looked up by
 * reflection.</p>
 */
public final class PocketMorphLivePreviewRenderer {

    /**
     * Caps how many draw failures logFailure writes; failureLogs is never reset in this class, so
     * later failures are silent.
     */
    private static final int MAX_FAILURE_LOGS_PER_SESSION = 3;

    /**
     * These fields are unsynchronized statics shared by every draw call and are replaced together
     * by rebuildCache. A null cachedPokemon, cachedState or cachedIdentifier makes draw return
     * false until the key changes.
     */
    private static String cachedKey = "";
    private static Object cachedPokemon = null;
    private static Object cachedRenderable = null;
    private static Object cachedState = null;
    private static Object cachedIdentifier = null;
    private static float cachedBaseScale = 1.0F;

    private static int failureLogs = 0;

    /**
     * Memoized reflection results; null means not found yet, so a failed lookup is retried on the
     * next call instead of being remembered.
     */
    private static volatile Method DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD = null;
    private static volatile Method DRAW_PROFILE_POKEMON_DEFAULT_METHOD = null;
    private static volatile Method FLOATING_SET_ASPECTS_METHOD = null;
    private static volatile Object PROFILE_POSE_TYPE = null;

    private PocketMorphLivePreviewRenderer() {
    }

    /**
     * Draws the live model preview inside the supplied screen rectangle.
     *
     * @return true when a real model was drawn, false when the caller should use
     *         its own fallback for this frame.
     */
    public static boolean draw(class_332 context,
                               String speciesId,
                               String properties,
                               int x,
                               int y,
                               int width,
                               int height,
                               float rotationY,
                               float pitch,
                               float modelScale,
                               float offsetX,
                               float offsetY) {
        // Boxes of 20 pixels or less in either dimension are rejected before any cache or profiler
        // work.
        if (context == null || speciesId == null || speciesId.isBlank() || width <= 20 || height <= 20) {
            return false;
        }

        long totalStart = PerfDebugProfiler.begin();
        try {
            // Normalized key, for example " Pikachu " with null properties becomes "pikachu|", so
            // case and surrounding spaces do not cause rebuilds.
            String key = buildKey(speciesId, properties);
            if (!key.equals(cachedKey)) {
                rebuildCache(key, speciesId, properties);
            } else {
                PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_CACHE_HIT);
            }

            // A build that failed leaves these null. Because rebuildCache stores the key first,
            // the failing key is not rebuilt every frame.
            if (cachedPokemon == null || cachedState == null || cachedIdentifier == null) {
                return false;
            }

            // Prefer the full Cobblemon profile model. If this Cobblemon build
            // does not expose drawProfilePokemon, fall back to the portrait draw path.
            if (drawProfileModel(context, x, y, width, height, rotationY, pitch, modelScale, offsetX, offsetY)) {
                return true;
            }

            // Reached when the profile path returns false for any reason, including a thrown
            // error, which that path does not log.
            PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_PORTRAIT_FALLBACK);
            return drawPortraitFallback(context, x, y, width, height, rotationY, pitch, modelScale, offsetX, offsetY);
        } catch (Throwable t) {
            logFailure(t);
            return false;
        } finally {
            // Runs on every exit, including the early false return, so total timing covers cache
            // misses and failed frames.
            PerfDebugProfiler.record(PerfDebugProfiler.LIVE_PREVIEW_TOTAL, totalStart);
        }
    }

    /**
     * Replaces the whole cache for a new key. Partial results are only published after identifier
     * and state both exist, so draw never sees a half-built mix.
     */
    private static void rebuildCache(String key, String speciesId, String properties) {
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_CACHE_MISS);
        long buildStart = PerfDebugProfiler.begin();
        // The key is stored before building so that a species that fails to build is not retried
        // on every frame.
        cachedKey = key == null ? "" : key;
        cachedPokemon = null;
        cachedRenderable = null;
        cachedState = null;
        cachedIdentifier = null;
        cachedBaseScale = 1.0F;

        try {
            // A null Pokemon leaves every cache field cleared, and draw then returns false for
            // this key.
            Object pokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(speciesId, properties);
            if (pokemon == null) {
                return;
            }

            // invokeZeroArg returns null on a null target or any error, so this chain is null-safe
            // and a missing species yields a null identifier.
            Object speciesHandle = invokeZeroArg(pokemon, "getSpecies");
            Object identifier = invokeZeroArg(speciesHandle, "getResourceIdentifier");
            Object state = createFloatingState();
            if (identifier == null || state == null) {
                return;
            }

            long syncStart = PerfDebugProfiler.begin();
            // Aspects are pushed into the state before it is published, so the first drawn frame
            // already carries them.
            syncStateAspects(state, pokemon, speciesId, properties);
            PerfDebugProfiler.record(PerfDebugProfiler.LIVE_PREVIEW_SYNC_ASPECTS, syncStart);

            cachedPokemon = pokemon;
            // May be null. In that case only the profile path is skipped and the portrait path can
            // still draw.
            cachedRenderable = invokeZeroArg(pokemon, "asRenderablePokemon");
            cachedState = state;
            cachedIdentifier = identifier;
            cachedBaseScale = resolveBaseScale(pokemon);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.LIVE_PREVIEW_BUILD, buildStart);
        }
    }

    /**
     * Returns false without logging on any missing method, pose or error, leaving the portrait
     * path to try.
     */
    private static boolean drawProfileModel(class_332 context,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            float rotationY,
                                            float pitch,
                                            float modelScale,
                                            float offsetX,
                                            float offsetY) {
        if (cachedRenderable == null || cachedState == null) {
            return false;
        }
        Method draw = drawProfilePokemonDefaultMethod();
        Object poseType = profilePoseType();
        if (draw == null || poseType == null) {
            return false;
        }

        class_4587 matrices = context.method_51448();
        boolean pushed = false;
        boolean scissor = false;
        long modelStart = PerfDebugProfiler.begin();
        try {
            // Each begin call sets its flag only after it succeeds, so the finally block undoes
            // exactly what was started.
            context.method_44379(x, y, x + width, y + height);
            scissor = true;
            matrices.method_22903();
            pushed = true;

            // Non-finite inputs fall back to neutral values before clamping, for example a
            // modelScale of 5 becomes 2.2 and NaN becomes 1.0.
            float safeScale = Math.max(0.70F, Math.min(2.20F, Float.isFinite(modelScale) ? modelScale : 1.0F));
            float safeRotation = Float.isFinite(rotationY) ? rotationY : 0.0F;
            float safePitch = Math.max(-18.0F, Math.min(18.0F, Float.isFinite(pitch) ? pitch : 0.0F));
            // Offsets are bounded relative to the box. With width 200 and height 100, offsetX
            // stays within -92..92 and offsetY within -74..48.
            float safeOffsetX = Math.max(width * -0.46F, Math.min(width * 0.46F, Float.isFinite(offsetX) ? offsetX : 0.0F));
            float safeOffsetY = Math.max(height * -0.74F, Math.min(height * 0.48F, Float.isFinite(offsetY) ? offsetY : 0.0F));

            // Base scale derived from the preview box size, then multiplied by
            // the requested model scale.
            float baseModelScale = Math.max(1.35F, Math.min(3.35F, 2.0F * Math.min(width / 137.0F, height / 68.0F) * 0.72F));
            // Example: a 274x136 box gives min(2.0, 2.0) = 2, then 2 * 2 * 0.72 = 2.88, and with
            // safeScale 1.5 the result is 4.32. A 100x50 box computes about 1.05, which is raised
            // to 1.35 before multiplying.
            baseModelScale *= safeScale;

            // Anchor the model horizontally centered, near the top quarter of the box.
            float pokemonCenterX = x + (width / 2.0F) + safeOffsetX;
            // Example: with y 10 and height 100, the anchor sits at 34 plus the clamped vertical
            // offset.
            float pokemonCenterY = y + (height * 0.24F) + safeOffsetY;

            // The z translation of 80 is also used by the portrait path.
            matrices.method_46416(pokemonCenterX, pokemonCenterY, 80.0F);
            matrices.method_22905(baseModelScale, baseModelScale, baseModelScale);
            Quaternionf baseRotation = new Quaternionf();
            // This class and method are looked up on every frame rather than memoized like the
            // other reflective entry points.
            Class<?> quaternionUtils = Class.forName("com.cobblemon.mod.common.util.math.QuaternionUtilsKt");
            Method fromEuler = quaternionUtils.getMethod("fromEulerXYZDegrees", Quaternionf.class, Vector3f.class);
            // A fixed 13 degree tilt is added to the clamped pitch, so the X angle ranges from -5
            // to 31 degrees. Yaw is not clamped on this path.
            Object rotation = fromEuler.invoke(null, baseRotation, new Vector3f(13.0F + safePitch, safeRotation, 0.0F));
            // Falls back to the unrotated quaternion if the helper returns null.
            if (rotation == null) {
                rotation = baseRotation;
            }

            // The arguments must match, in count and order, the 17-parameter method chosen by
            // drawProfilePokemonDefaultMethod. The literal integer and trailing null are passed
            // through unchanged.
            draw.invoke(null,
                    cachedRenderable,
                    matrices,
                    rotation,
                    poseType,
                    cachedState,
                    0.0F,
                    0.0F,
                    false,
                    false,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    32704,
                    null);
            // The two begin calls are undone in reverse order, and the flags are cleared so the
            // finally block does not undo them a second time.
            matrices.method_22909();
            pushed = false;
            context.method_44380();
            scissor = false;
            PerfDebugProfiler.record(PerfDebugProfiler.LIVE_PREVIEW_MODEL_RENDER, modelStart);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (pushed) {
                try {
                    matrices.method_22909();
                } catch (Throwable ignored) {
                }
            }
            if (scissor) {
                try {
                    context.method_44380();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Uses the species identifier rather than the renderable, so it can draw even when
     * asRenderablePokemon returned null.
     */
    private static boolean drawPortraitFallback(class_332 context,
                                                int x,
                                                int y,
                                                int width,
                                                int height,
                                                float rotationY,
                                                float pitch,
                                                float modelScale,
                                                float offsetX,
                                                float offsetY) {
        Method draw = drawPosablePortraitDefaultMethod();
        if (draw == null || cachedIdentifier == null || cachedState == null) {
            return false;
        }

        class_4587 matrices = context.method_51448();
        boolean pushed = false;
        boolean scissor = false;
        long drawStart = PerfDebugProfiler.begin();
        try {
            context.method_44379(x, y, x + width, y + height);
            scissor = true;
            matrices.method_22903();
            pushed = true;

            // The portrait size is 23% of the shorter side, clamped to 13..48. For example, 100x80
            // gives 18.4 and 300x300 gives 69, which is capped at 48.
            float size = Math.max(13.0F, Math.min(48.0F, Math.min(width, height) * 0.23F));
            float safeOffsetX = Math.max(width * -0.46F, Math.min(width * 0.46F, Float.isFinite(offsetX) ? offsetX : 0.0F));
            float safeOffsetY = Math.max(height * -0.74F, Math.min(height * 0.48F, Float.isFinite(offsetY) ? offsetY : 0.0F));

            float portraitCenterX = x + (width / 2.0F) + safeOffsetX;
            // The portrait is centred 30 pixels above the box's middle, while the profile path
            // anchors near the top quarter.
            float portraitCenterY = y + (height / 2.0F) - 30.0F + safeOffsetY;
            matrices.method_46416(portraitCenterX, portraitCenterY, 80.0F);

            float safeModelScale = Math.max(0.70F, Math.min(2.20F, Float.isFinite(modelScale) ? modelScale : 1.0F));
            // The matrix is scaled only when the factor differs from 1, which skips a no-op
            // transform.
            if (Math.abs(safeModelScale - 1.0F) > 0.0001F) {
                matrices.method_22905(safeModelScale, safeModelScale, safeModelScale);
            }

            // Unlike the profile path, yaw is clamped to -45..45 here. For example, a spin of 120
            // shows as 45.
            float yaw = Math.max(-45.0F, Math.min(45.0F, Float.isFinite(rotationY) ? rotationY : 0.0F));
            float safePitch = Math.max(-18.0F, Math.min(18.0F, Float.isFinite(pitch) ? pitch : 0.0F));
            if (Math.abs(yaw) > 0.0001F) {
                // Yaw is applied before pitch, so the pitch rotation happens in the already-yawed
                // frame.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            }
            if (Math.abs(safePitch) > 0.0001F) {
                matrices.method_22907(class_7833.field_40714.rotationDegrees(safePitch));
            }

            // The arguments must match the 19-parameter method found by
            // drawPosablePortraitDefaultMethod. cachedBaseScale is the per-form value from
            // resolveBaseScale.
            draw.invoke(null,
                    cachedIdentifier,
                    matrices,
                    size,
                    cachedBaseScale,
                    false,
                    cachedState,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    false,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    126864,
                    null);
            matrices.method_22909();
            pushed = false;
            context.method_44380();
            scissor = false;
            PerfDebugProfiler.record(PerfDebugProfiler.LIVE_PREVIEW_DRAW, drawStart);
            return true;
        } catch (Throwable t) {
            logFailure(t);
            return false;
        } finally {
            if (pushed) {
                try {
                    matrices.method_22909();
                } catch (Throwable ignored) {
                }
            }
            if (scissor) {
                try {
                    context.method_44380();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Reads the form's base scale with a floor of 0.20, so 0.05 becomes 0.2. A null form, a
     * non-numeric value or any error gives 1.0.
     */
    static float resolveBaseScale(Object pokemon) {
        if (pokemon == null) {
            return 1.0F;
        }
        try {
            Object form = invokeZeroArg(pokemon, "getForm");
            Object value = invokeZeroArg(form, "getBaseScale");
            if (value instanceof Number n) {
                return Math.max(0.20F, n.floatValue());
            }
        } catch (Throwable ignored) {
        }
        return 1.0F;
    }

    /**
     * Creates a fresh state per rebuild and returns null on any reflective failure, which makes
     * rebuildCache abandon the build.
     */
    static Object createFloatingState() {
        try {
            Class<?> stateClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.FloatingState");
            Object state = stateClass.getConstructor().newInstance();
            // The name-based UUID is derived from a nanoTime string, so each rebuild normally gets
            // a distinct id.
            UUID fakeId = UUID.nameUUIDFromBytes(("pocketmorph-live-preview-" + System.nanoTime())
                    .getBytes(StandardCharsets.UTF_8));
            // The call is silently skipped if no one-argument setCurrentEntity accepts a UUID.
            invokeOneArgIfCompatible(state, "setCurrentEntity", fakeId);
            return state;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Best-effort: any failure, or a null aspects value, leaves the state without aspects.
     */
    static void syncStateAspects(Object state, Object pokemon, String speciesId, String properties) {
        if (state == null || pokemon == null) {
            return;
        }
        try {
            Object aspects = CobblemonVisualResolver.resolveRenderableAspectsForPreviewState(
                    pokemon, speciesId, properties);
            Method setAspects = floatingSetAspectsMethod(state);
            if (setAspects != null && aspects != null) {
                setAspects.invoke(state, aspects);
            }
        } catch (Throwable ignored) {
            // Aspects are optional; the preview still draws without them.
        }
    }

    /**
     * Finds the first public one-argument setCurrentAspects. The result is memoized globally
     * rather than per class, so later states reuse the method found on the first one.
     */
    private static Method floatingSetAspectsMethod(Object state) {
        if (state == null) {
            return null;
        }
        Method cached = FLOATING_SET_ASPECTS_METHOD;
        if (cached != null) {
            return cached;
        }
        try {
            for (Method m : state.getClass().getMethods()) {
                if (m.getName().equals("setCurrentAspects") && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    FLOATING_SET_ASPECTS_METHOD = m;
                    return m;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Selects the 17-parameter drawProfilePokemon$default overload whose first parameter is
     * RenderablePokemon. Other overloads with the same name and count are skipped.
     */
    static Method drawProfilePokemonDefaultMethod() {
        Method cached = DRAW_PROFILE_POKEMON_DEFAULT_METHOD;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> utilsClass = Class.forName("com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt");
            for (Method m : utilsClass.getMethods()) {
                if (!m.getName().equals("drawProfilePokemon$default") || m.getParameterCount() != 17) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                if (p[0].getName().equals("com.cobblemon.mod.common.pokemon.RenderablePokemon")) {
                    m.setAccessible(true);
                    DRAW_PROFILE_POKEMON_DEFAULT_METHOD = m;
                    return m;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Resolves the STAND constant by name. If the enum or constant is absent, null is returned and
     * the profile path is disabled for that frame.
     */
    static Object profilePoseType() {
        Object cached = PROFILE_POSE_TYPE;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> poseType = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Object stand = Enum.valueOf(poseType.asSubclass(Enum.class), "STAND");
            PROFILE_POSE_TYPE = stand;
            return stand;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Accepts the first 19-parameter drawPosablePortrait$default without checking parameter types.
     * The argument list in drawPortraitFallback relies on that shape.
     */
    static Method drawPosablePortraitDefaultMethod() {
        Method cached = DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> guiUtilsClass = Class.forName("com.cobblemon.mod.common.api.gui.GuiUtilsKt");
            for (Method m : guiUtilsClass.getMethods()) {
                if (!m.getName().equals("drawPosablePortrait$default") || m.getParameterCount() != 19) {
                    continue;
                }
                m.setAccessible(true);
                DRAW_POSABLE_PORTRAIT_DEFAULT_METHOD = m;
                return m;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only public no-argument methods are found, via getMethod. Null is returned for null inputs,
     * a missing method or any exception the method throws.
     */
    static Object invokeZeroArg(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each public one-argument overload whose parameter type accepts arg. It stops at the
     * first call that succeeds, and a throwing overload just moves on to the next.
     */
    private static void invokeOneArgIfCompatible(Object target, String methodName, Object arg) {
        if (target == null || methodName == null || arg == null) {
            return;
        }
        try {
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != 1) {
                    continue;
                }
                Class<?> type = m.getParameterTypes()[0];
                if (type.isInstance(arg)) {
                    try {
                        m.invoke(target, arg);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null inputs count as empty, so (null, null) gives "|" and ("Eevee", " Shiny ") gives
     * "eevee|shiny". Case is folded with the root locale.
     */
    static String buildKey(String speciesId, String properties) {
        String species = speciesId == null ? "" : speciesId.trim().toLowerCase(Locale.ROOT);
        String props = properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT);
        return species + "|" + props;
    }

    private static void logFailure(Throwable t) {
        if (failureLogs >= MAX_FAILURE_LOGS_PER_SESSION) {
            return;
        }
        failureLogs++;
        PocketMorph.LOGGER.warn("[{}] Live preview draw failed: {}", "PocketMorph", shortError(t));
    }

    /**
     * Produces the simple class name alone when there is no message, for example
     * "NullPointerException", or otherwise "IllegalStateException: bad state".
     */
    private static String shortError(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String message = t.getMessage();
        String name = t.getClass().getSimpleName();
        return message == null || message.isBlank() ? name : name + ": " + message;
    }
}
