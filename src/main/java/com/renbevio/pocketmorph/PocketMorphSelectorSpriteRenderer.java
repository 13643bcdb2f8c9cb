/*
 * Each frame, beginFrame empties the build queue and drawOrQueue runs for each card. A card either
 * draws from the cache or queues its species and properties under the live-preview key;
 * processVisibleQueue then turns up to maxBuilds queued entries into cached sprites. When
 * beginFrame runs before the cards and processVisibleQueue after them, only cards drawn in that
 * frame are built. Building and drawing go through reflective helpers of
 * PocketMorphLivePreviewRenderer. Any failed build is cached as FAILED, so that key is not built
 * again until the cache evicts it.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_332;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Model sprites for the selector's species, form and favorite cards, drawn the way the live preview draws its model.
 *
 * <p>Built sprites are cached. A card whose sprite is not built yet is queued and shows its placeholder; the
 * cards queued this frame are built a few per frame, and not while the lists scroll fast.</p>
 */
public final class PocketMorphSelectorSpriteRenderer {
    private static final int MAX_CACHED_SPRITES = 128;
    private static final long FAST_SCROLL_PAUSE_NANOS = 150_000_000L;
    /**
     * Shared result of every failed build: its null state makes drawOrQueue return false without
     * queueing the key again, because the key is already cached.
     */
    private static final Sprite FAILED = new Sprite(null, null, null, 1.0F);
    /**
     * Access order (the constructor's true) makes get and put refresh an entry, so adding a 129th
     * sprite drops the least recently used one. FAILED entries count toward the 128.
     */
    private static final Map<String, Sprite> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Sprite> eldest) {
            return size() > MAX_CACHED_SPRITES;
        }
    };
    /**
     * Insertion-ordered, so builds follow the order in which cards were drawn. It is keyed like
     * the cache, so a card drawn twice in one frame is queued once.
     */
    private static final Map<String, String[]> VISIBLE_QUEUE = new LinkedHashMap<>();
    /**
     * Starts at the current time, so building is allowed from the first call.
     */
    private static long pausedUntilNanos = System.nanoTime();

    private PocketMorphSelectorSpriteRenderer() {
    }

    public static void beginFrame() {
        VISIBLE_QUEUE.clear();
    }

    /**
     * Each call pushes the pause to 150 ms after the latest mark, so steady fast scrolling keeps
     * building off.
     */
    public static void markFastScrollActivity() {
        pausedUntilNanos = System.nanoTime() + FAST_SCROLL_PAUSE_NANOS;
    }

    public static void processVisibleQueue(int maxBuilds) {
        // Compares by difference because System.nanoTime values may overflow; a negative
        // difference means the pause has not ended yet.
        if (System.nanoTime() - pausedUntilNanos < 0L) {
            return;
        }
        Iterator<Map.Entry<String, String[]>> it = VISIBLE_QUEUE.entrySet().iterator();
        // Builds at most maxBuilds sprites per call, and none when maxBuilds is zero or less. Each
        // entry leaves the queue before its build, and the result, FAILED included, is cached.
        for (int built = 0; built < maxBuilds && it.hasNext(); built++) {
            Map.Entry<String, String[]> request = it.next();
            it.remove();
            CACHE.put(request.getKey(), build(request.getValue()[0], request.getValue()[1]));
        }
    }

    // profile: the full profile model first (form and favorite cards), otherwise the portrait first.
    public static boolean drawOrQueue(class_332 context, String species, String properties,
                                      int x, int y, int w, int h, boolean profile) {
        if (context == null || species == null || species.isBlank() || w <= 0 || h <= 0) {
            return false;
        }
        // The timing is recorded in the finally block, so cache misses, failed sprites and draws
        // are all included in the total.
        long start = PerfDebugProfiler.begin();
        try {
            String key = PocketMorphLivePreviewRenderer.buildKey(species, properties);
            Sprite sprite = CACHE.get(key);
            if (sprite == null) {
                PerfDebugProfiler.count(PerfDebugProfiler.SELECTOR_SPRITE_CACHE_MISS);
                // putIfAbsent keeps the first request for a key, and returning false lets the card
                // show its placeholder this frame.
                VISIBLE_QUEUE.putIfAbsent(key, new String[] {species, properties});
                return false;
            }
            PerfDebugProfiler.count(PerfDebugProfiler.SELECTOR_SPRITE_CACHE_HIT);
            // A FAILED sprite counts as a cache hit but is shown as a placeholder.
            if (sprite.state() == null) {
                return false;
            }
            // When the preferred drawing returns false, the other one is tried. For example, a
            // profile card whose sprite has no renderable falls back to the portrait.
            return profile
                    ? drawProfile(context, sprite, x, y, w, h) || drawPortrait(context, sprite, x, y, w, h)
                    : drawPortrait(context, sprite, x, y, w, h) || drawProfile(context, sprite, x, y, w, h);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.SELECTOR_SPRITE_DRAW_TOTAL, start);
        }
    }

    private static Sprite build(String species, String properties) {
        long start = PerfDebugProfiler.begin();
        try {
            // The Pokémon built from species and properties supplies the species identifier.
            // Without an identifier no state is created, and the result is FAILED.
            Object pokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(species, properties);
            Object speciesHandle = PocketMorphLivePreviewRenderer.invokeZeroArg(pokemon, "getSpecies");
            Object identifier = PocketMorphLivePreviewRenderer.invokeZeroArg(speciesHandle, "getResourceIdentifier");
            Object state = identifier == null ? null : PocketMorphLivePreviewRenderer.createFloatingState();
            if (state == null) {
                return FAILED;
            }
            // Aspects are applied to the fresh state once, here, and every later draw of the
            // cached sprite reuses that state.
            PocketMorphLivePreviewRenderer.syncStateAspects(state, pokemon, species, properties);
            return new Sprite(PocketMorphLivePreviewRenderer.invokeZeroArg(pokemon, "asRenderablePokemon"), state,
                    identifier, PocketMorphLivePreviewRenderer.resolveBaseScale(pokemon));
        } catch (Throwable ignored) {
            return FAILED;
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.SELECTOR_SPRITE_BUILD, start);
        }
    }

    private static boolean drawProfile(class_332 context, Sprite sprite, int x, int y, int w, int h) {
        Method draw = PocketMorphLivePreviewRenderer.drawProfilePokemonDefaultMethod();
        Object poseType = PocketMorphLivePreviewRenderer.profilePoseType();
        if (draw == null || poseType == null || sprite.renderable() == null) {
            return false;
        }
        long start = PerfDebugProfiler.begin();
        class_4587 matrices = context.method_51448();
        // The scissor clips the model to the card. The finally block pops the matrix and the
        // scissor in reverse order of pushing, also when invoke throws.
        context.method_44379(x, y, x + w, y + h);
        matrices.method_22903();
        try {
            // Scaled against a 48-pixel reference and placed at the card's horizontal center, 24%
            // down, at z 80. For example, a 96x64 card gives a scale of 64/48, about 1.33.
            float scale = Math.min(w, h) / 48.0F;
            matrices.method_46416(x + w / 2.0F, y + h * 0.24F, 80.0F);
            matrices.method_22905(scale, scale, scale);
            Quaternionf rotation = new Quaternionf().rotationXYZ((float) Math.toRadians(13.0D), (float) Math.toRadians(35.0D), 0.0F);
            // The arguments are positional for the reflected method, so their number and types
            // must match its parameters; otherwise invoke throws and the method returns false.
            draw.invoke(null, sprite.renderable(), matrices, rotation, poseType, sprite.state(),
                    0.0F, 0.0F, false, false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 32704, null);
            // Profile timing is recorded only when the draw succeeds.
            PerfDebugProfiler.record(PerfDebugProfiler.SELECTOR_SPRITE_DRAW_PROFILE, start);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            matrices.method_22909();
            context.method_44380();
        }
    }

    private static boolean drawPortrait(class_332 context, Sprite sprite, int x, int y, int w, int h) {
        Method draw = PocketMorphLivePreviewRenderer.drawPosablePortraitDefaultMethod();
        if (draw == null) {
            return false;
        }
        long start = PerfDebugProfiler.begin();
        class_4587 matrices = context.method_51448();
        context.method_44379(x, y, x + w, y + h);
        matrices.method_22903();
        try {
            // A 96x64 card gives a size of 28.8, and the origin is raised 18 (0.625 of the size)
            // above the card's center.
            float size = Math.min(w, h) * 0.45F;
            matrices.method_46416(x + w / 2.0F, y + h / 2.0F - size * 0.625F, 80.0F);
            draw.invoke(null, sprite.identifier(), matrices, size, sprite.baseScale(), false, sprite.state(),
                    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, false, 0.0F, 0.0F, 0.0F, 0.0F, 126864, null);
            PerfDebugProfiler.record(PerfDebugProfiler.SELECTOR_SPRITE_DRAW_PORTRAIT, start);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            matrices.method_22909();
            context.method_44380();
        }
    }

    /**
     * The profile draw needs renderable and state; the portrait draw passes identifier, baseScale
     * and state.
     */
    private record Sprite(Object renderable, Object state, Object identifier, float baseScale) {
    }
}
