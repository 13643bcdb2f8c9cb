/*
 * Collects opt-in timing and call counts for named code paths and turns them into a text report. A
 * caller takes a start time from begin(), runs the measured work, then passes that time and a
 * Counter to record(). count() only adds a call without timing. Each Counter keeps its own atomic
 * totals. A call of 2 ms or more also writes a context line into a shared ring of the 12 newest
 * spikes. The enabled flag, window start time, spike sequence and ring are static state shared by
 * every counter. setEnabled(true) and reset() clear all of it, and buildDebugLines() reads it
 * back.
 */
package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Tiny opt-in runtime profiler for /disguise debugperf.
 */
public final class PerfDebugProfiler {
    /**
     * Private so the class is used only through its static members.
     */
    private PerfDebugProfiler() {
    }

    /**
     * Each public Counter is a fixed, named measurement site. A counter is cleared by reset() and
     * printed by buildDebugLines() only if it is also listed in ALL below. One missing from ALL
     * would still count, but it would never be cleared or reported.
     */
    public static final Counter PLAYER_RENDER_LOCAL = new Counter("playerRenderLocal");
    public static final Counter PLAYER_RENDER_REMOTE = new Counter("playerRenderRemote");
    public static final Counter FIRST_PERSON_RENDER = new Counter("firstPersonRender");
    public static final Counter LOCAL_PREPARE_RENDERABLE = new Counter("localPrepareRenderable");
    public static final Counter LOCAL_PREP_LABEL_BUILD = new Counter("localPrepLabelBuild");
    public static final Counter LOCAL_PREP_LABEL_CACHE_HIT = new Counter("localPrepLabelCacheHit");
    public static final Counter LOCAL_PREP_LABEL_CACHE_MISS = new Counter("localPrepLabelCacheMiss");
    public static final Counter REMOTE_PREPARE_RENDERABLE = new Counter("remotePrepareRenderable");
    public static final Counter PLAYER_RENDERER_LOOKUP = new Counter("playerRendererLookup");
    public static final Counter PLAYER_RENDERER_LOOKUP_FULL = new Counter("playerRendererLookupFull");
    public static final Counter PLAYER_RENDERER_LOOKUP_CACHED = new Counter("playerRendererLookupCached");
    public static final Counter PLAYER_RENDER_BRIDGE = new Counter("playerRenderBridge");
    public static final Counter PLAYER_RENDER_FALLBACK = new Counter("playerRenderFallback");
    public static final Counter PLAYER_RENDER_ATTACHED_PASSENGER = new Counter("playerRenderAttachedPassenger");
    public static final Counter MOUNTED_RIDER_PREPARE = new Counter("mountedRiderPrepare");
    public static final Counter MOUNTED_RIDER_TRANSLATION = new Counter("mountedRiderTranslation");
    public static final Counter MOUNTED_RIDER_STATIC_BODY = new Counter("mountedRiderStaticBody");
    public static final Counter MOUNTED_RIDER_ARMOR = new Counter("mountedRiderArmor");
    public static final Counter MOUNTED_RIDER_HELD_ITEMS = new Counter("mountedRiderHeldItems");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_BODY = new Counter("mountedRiderTransformedBody");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL = new Counter("mountedRiderTransformedResolveLocal");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FAST = new Counter("mountedRiderTransformedResolveLocalFast");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL = new Counter("mountedRiderTransformedResolveLocalFull");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL_TIME = new Counter("mountedRiderTransformedResolveLocalFullTime");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESOLVE_REMOTE = new Counter("mountedRiderTransformedResolveRemote");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_STATE_SNAPSHOT = new Counter("mountedRiderTransformedStateSnapshot");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_APPLY_LOCK = new Counter("mountedRiderTransformedApplyLock");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP = new Counter("mountedRiderTransformedRendererLookup");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_FULL = new Counter("mountedRiderTransformedRendererLookupFull");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_CACHED = new Counter("mountedRiderTransformedRendererLookupCached");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_BRIDGE = new Counter("mountedRiderTransformedBridge");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_FALLBACK = new Counter("mountedRiderTransformedFallback");
    public static final Counter MOUNTED_RIDER_TRANSFORMED_RESTORE_STATE = new Counter("mountedRiderTransformedRestoreState");
    public static final Counter MOUNTED_RIDER_RESTORE = new Counter("mountedRiderRestore");    public static final Counter PLAYER_RENDER_LABEL = new Counter("playerRenderLabel");
    public static final Counter FIRST_PERSON_PREPARE_RENDERABLE = new Counter("firstPersonPrepareRenderable");
    public static final Counter FIRST_PERSON_LAYOUT = new Counter("firstPersonLayout");
    public static final Counter FIRST_PERSON_RENDERER_LOOKUP = new Counter("firstPersonRendererLookup");
    public static final Counter FIRST_PERSON_RENDERER_LOOKUP_FULL = new Counter("firstPersonRendererLookupFull");
    public static final Counter FIRST_PERSON_RENDERER_LOOKUP_CACHED = new Counter("firstPersonRendererLookupCached");
    public static final Counter FIRST_PERSON_HIDE_HEAD = new Counter("firstPersonHideHead");
    public static final Counter FIRST_PERSON_HEAD_PLAN_CACHE_HIT = new Counter("firstPersonHeadPlanCacheHit");
    public static final Counter FIRST_PERSON_HEAD_PLAN_CACHE_MISS = new Counter("firstPersonHeadPlanCacheMiss");
    public static final Counter FIRST_PERSON_HEAD_PLAN_BUILD = new Counter("firstPersonHeadPlanBuild");
    public static final Counter FIRST_PERSON_HEAD_PLAN_APPLY = new Counter("firstPersonHeadPlanApply");
    public static final Counter FIRST_PERSON_LIGHT = new Counter("firstPersonLight");
    public static final Counter FIRST_PERSON_BRIDGE = new Counter("firstPersonBridge");
    public static final Counter FIRST_PERSON_FALLBACK = new Counter("firstPersonFallback");
    public static final Counter FIRST_PERSON_RESTORE_HEAD = new Counter("firstPersonRestoreHead");
    public static final Counter CUSTOM_RENDER_TOTAL = new Counter("customRenderTotal");
    public static final Counter CUSTOM_RENDER_SNAPSHOT_CAPTURE = new Counter("customRenderSnapshotCapture");
    public static final Counter CUSTOM_RENDER_APPLY_STATE = new Counter("customRenderApplyState");
    public static final Counter CUSTOM_RENDER_DELEGATE = new Counter("customRenderDelegate");
    public static final Counter CUSTOM_RENDER_RESTORE_STATE = new Counter("customRenderRestoreState");
    public static final Counter POKEMON_RENDER_PREPARE = new Counter("pokemonRendererPrepare");
    public static final Counter POKEMON_TEXTURE_RESOLVE = new Counter("pokemonTextureResolve");
    public static final Counter POKEMON_TEXTURE_RESOLVE_FULL = new Counter("pokemonTextureResolveFull");
    public static final Counter POKEMON_TEXTURE_RESOLVE_CACHED = new Counter("pokemonTextureResolveCached");

    public static final Counter VISUAL_BUILD_PREVIEW = new Counter("visualBuildPreview");
    public static final Counter VISUAL_REFRESH_PREVIEW = new Counter("visualRefreshPreview");
    public static final Counter VISUAL_FORCE_BINDING = new Counter("visualForceBinding");
    public static final Counter VISUAL_FORCE_BINDING_FULL = new Counter("visualForceBindingFull");
    public static final Counter VISUAL_FORCE_BINDING_CACHED = new Counter("visualForceBindingCached");
    public static final Counter VISUAL_FORCE_FRESH_BINDING = new Counter("visualForceFreshBinding");

    public static final Counter LIVE_PREVIEW_TOTAL = new Counter("livePreviewTotal");
    public static final Counter LIVE_PREVIEW_BUILD = new Counter("livePreviewBuild");
    public static final Counter LIVE_PREVIEW_DRAW = new Counter("livePreviewDraw");
    public static final Counter LIVE_PREVIEW_CACHE_HIT = new Counter("livePreviewCacheHit");
    public static final Counter LIVE_PREVIEW_CACHE_MISS = new Counter("livePreviewCacheMiss");
    public static final Counter LIVE_PREVIEW_ICON_CLICK = new Counter("livePreviewIconClick");
    public static final Counter LIVE_PREVIEW_ICON_DEFERRED = new Counter("livePreviewIconDeferred");
    public static final Counter LIVE_PREVIEW_ICON_FLUSH = new Counter("livePreviewIconFlush");
    public static final Counter LIVE_PREVIEW_SYNC_ASPECTS = new Counter("livePreviewSyncAspects");
    public static final Counter LIVE_PREVIEW_MODEL_RENDER = new Counter("livePreviewModelRender");
    public static final Counter LIVE_PREVIEW_PORTRAIT_FALLBACK = new Counter("livePreviewPortraitFallback");
    public static final Counter LIVE_PREVIEW_CACHE_RENDER = new Counter("livePreviewCacheRender");
    public static final Counter LIVE_PREVIEW_CACHE_BLIT = new Counter("livePreviewCacheBlit");
    public static final Counter LIVE_PREVIEW_CACHE_FALLBACK_DIRECT = new Counter("livePreviewCacheFallbackDirect");

    public static final Counter GUI_DRAW_SPECIES_CARDS = new Counter("guiDrawSpeciesCards");
    public static final Counter GUI_DRAW_FORM_CARDS = new Counter("guiDrawFormCards");
    public static final Counter GUI_DRAW_FORM_SETUP = new Counter("guiDrawFormSetup");
    public static final Counter GUI_DRAW_FORM_CARD_UI = new Counter("guiDrawFormCardUi");
    public static final Counter GUI_DRAW_FORM_CARD_SPRITE = new Counter("guiDrawFormCardSprite");
    public static final Counter GUI_DRAW_FORM_CARD_LABEL = new Counter("guiDrawFormCardLabel");
    public static final Counter GUI_DRAW_FORM_PROPS = new Counter("guiDrawFormProps");
    public static final Counter GUI_DRAW_FAVORITE_BADGES = new Counter("guiDrawFavoriteBadges");
    public static final Counter GUI_DRAW_FAVORITES_TAB = new Counter("guiDrawFavoritesTab");
    public static final Counter GUI_DRAW_FAVORITE_CARDS = new Counter("guiDrawFavoriteCards");
    public static final Counter GUI_DRAW_RANDOM_TAB = new Counter("guiDrawRandomTab");

    public static final Counter SELECTOR_SPRITE_DRAW_TOTAL = new Counter("selectorSpriteDrawTotal");
    public static final Counter SELECTOR_SPRITE_DRAW_PROFILE = new Counter("selectorSpriteDrawProfile");
    public static final Counter SELECTOR_SPRITE_DRAW_PORTRAIT = new Counter("selectorSpriteDrawPortrait");
    public static final Counter SELECTOR_SPRITE_CACHE_HIT = new Counter("selectorSpriteCacheHit");
    public static final Counter SELECTOR_SPRITE_CACHE_MISS = new Counter("selectorSpriteCacheMiss");
    public static final Counter SELECTOR_SPRITE_BUILD = new Counter("selectorSpriteBuild");
    public static final Counter SELECTOR_SPRITE_PLACEHOLDER = new Counter("selectorSpritePlaceholder");

    public static final Counter GUI_DRAW_PREVIEW_PANEL = new Counter("guiDrawPreviewPanel");
    public static final Counter GUI_DRAW_PREVIEW_OVERLAYS = new Counter("guiDrawPreviewOverlays");
    public static final Counter GUI_REFRESH_STATE = new Counter("guiRefreshState");
    public static final Counter GUI_RENDER_TOTAL = new Counter("guiRenderTotal");
    public static final Counter GUI_DRAW_BACKGROUND = new Counter("guiDrawBackground");
    public static final Counter GUI_DRAW_SHELL = new Counter("guiDrawShell");
    public static final Counter GUI_DRAW_BASE_PANEL = new Counter("guiDrawBasePanel");
    public static final Counter GUI_DRAW_WORKSPACE_PANEL = new Counter("guiDrawWorkspacePanel");
    public static final Counter GUI_DRAW_ADVANCED_PANEL = new Counter("guiDrawAdvancedPanel");
    public static final Counter GUI_DRAW_ACTION_BUTTONS = new Counter("guiDrawActionButtons");
    public static final Counter GUI_DRAW_STATUS_FOOTER = new Counter("guiDrawStatusFooter");
    public static final Counter GUI_RENDER_WIDGETS = new Counter("guiRenderWidgets");
    public static final Counter GUI_DRAW_POST_WIDGETS = new Counter("guiDrawPostWidgets");
    public static final Counter GUI_DRAW_TOOLTIP = new Counter("guiDrawTooltip");
    public static final Counter GUI_UPDATE_WIDGET_POSITIONS = new Counter("guiUpdateWidgetPositions");
    public static final Counter BATTLER_PANEL_RENDER = new Counter("battlerPanelRender");
    public static final Counter BATTLER_PANEL_PORTRAIT = new Counter("battlerPanelPortrait");

    public static final Counter LOCAL_BINDING_WARMUP_PATH = new Counter("localBindingWarmupPath");
    public static final Counter LOCAL_BINDING_STABLE_PATH = new Counter("localBindingStablePath");
    public static final Counter REMOTE_BINDING_WARMUP_PATH = new Counter("remoteBindingWarmupPath");
    public static final Counter REMOTE_BINDING_STABLE_PATH = new Counter("remoteBindingStablePath");
    public static final Counter REMOTE_APPEARANCE_WARMUP_PATH = new Counter("remoteAppearanceWarmupPath");
    public static final Counter REMOTE_APPEARANCE_STABLE_PATH = new Counter("remoteAppearanceStablePath");

    public static final Counter LOCAL_PREP_CAPTURE_STATE = new Counter("localPrepCaptureState");
    public static final Counter LOCAL_PREP_SYNC_TO_PLAYER = new Counter("localPrepSyncToPlayer");
    public static final Counter LOCAL_PREP_RENDER_DRIVEN_STATE = new Counter("localPrepRenderDrivenState");
    public static final Counter LOCAL_PREP_ANIMATION_OVERRIDE = new Counter("localPrepAnimationOverride");
    public static final Counter LOCAL_PREP_ANIMATION_BRIDGE = new Counter("localPrepAnimationBridge");
    public static final Counter LOCAL_PREP_DELEGATE_STATE = new Counter("localPrepDelegateState");
    public static final Counter LOCAL_PREP_DELEGATE_INIT = new Counter("localPrepDelegateInit");
    public static final Counter LOCAL_PREP_RUNTIME_OVERRIDE = new Counter("localPrepRuntimeOverride");
    public static final Counter LOCAL_PREP_DELEGATE_PRERENDER = new Counter("localPrepDelegatePreRender");
    public static final Counter LOCAL_PREP_FINAL_POSE_PIN = new Counter("localPrepFinalPosePin");
    public static final Counter LOCAL_PREP_STATE_CACHE_HIT = new Counter("localPrepStateCacheHit");
    public static final Counter LOCAL_PREP_STATE_CACHE_MISS = new Counter("localPrepStateCacheMiss");
    public static final Counter LOCAL_PREP_TRANSFORM_ONLY = new Counter("localPrepTransformOnly");

    public static final Counter REMOTE_PREP_CAPTURE_STATE = new Counter("remotePrepCaptureState");
    public static final Counter REMOTE_PREP_ANIMATION_HINTS = new Counter("remotePrepAnimationHints");
    public static final Counter REMOTE_PREP_NORMALIZE_IDLE = new Counter("remotePrepNormalizeIdle");
    public static final Counter REMOTE_PREP_SYNC_STATE = new Counter("remotePrepSyncState");
    public static final Counter REMOTE_PREP_STABILIZE_IDLE = new Counter("remotePrepStabilizeIdle");
    public static final Counter REMOTE_PREP_REFRESH_APPEARANCE = new Counter("remotePrepRefreshAppearance");
    public static final Counter REMOTE_PREP_FORCE_BINDING = new Counter("remotePrepForceBinding");
    public static final Counter REMOTE_PREP_EXTERNAL_ANIMATION = new Counter("remotePrepExternalAnimation");
    public static final Counter REMOTE_PREP_DELEGATE_PRERENDER = new Counter("remotePrepDelegatePreRender");
    public static final Counter REMOTE_PREP_FINAL_POSE_PIN = new Counter("remotePrepFinalPosePin");

    /**
     * Every counter that reset() clears and buildDebugLines() prints, in report order. Adding a
     * new Counter needs a matching entry here.
     */
    private static final Counter[] ALL = new Counter[]{
            PLAYER_RENDER_LOCAL,
            PLAYER_RENDER_REMOTE,
            FIRST_PERSON_RENDER,
            LOCAL_PREPARE_RENDERABLE,
            LOCAL_PREP_LABEL_BUILD,
            LOCAL_PREP_LABEL_CACHE_HIT,
            LOCAL_PREP_LABEL_CACHE_MISS,
            REMOTE_PREPARE_RENDERABLE,
            PLAYER_RENDERER_LOOKUP,
            PLAYER_RENDERER_LOOKUP_FULL,
            PLAYER_RENDERER_LOOKUP_CACHED,
            PLAYER_RENDER_BRIDGE,
            PLAYER_RENDER_FALLBACK,
            PLAYER_RENDER_ATTACHED_PASSENGER,
            MOUNTED_RIDER_PREPARE,
            MOUNTED_RIDER_TRANSLATION,
            MOUNTED_RIDER_STATIC_BODY,
            MOUNTED_RIDER_ARMOR,
            MOUNTED_RIDER_HELD_ITEMS,
            MOUNTED_RIDER_TRANSFORMED_BODY,
            MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL,
            MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FAST,
            MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL,
            MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL_TIME,
            MOUNTED_RIDER_TRANSFORMED_RESOLVE_REMOTE,
            MOUNTED_RIDER_TRANSFORMED_STATE_SNAPSHOT,
            MOUNTED_RIDER_TRANSFORMED_APPLY_LOCK,
            MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP,
            MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_FULL,
            MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_CACHED,
            MOUNTED_RIDER_TRANSFORMED_BRIDGE,
            MOUNTED_RIDER_TRANSFORMED_FALLBACK,
            MOUNTED_RIDER_TRANSFORMED_RESTORE_STATE,
            MOUNTED_RIDER_RESTORE,
            PLAYER_RENDER_LABEL,
            FIRST_PERSON_PREPARE_RENDERABLE,
            FIRST_PERSON_LAYOUT,
            FIRST_PERSON_RENDERER_LOOKUP,
            FIRST_PERSON_RENDERER_LOOKUP_FULL,
            FIRST_PERSON_RENDERER_LOOKUP_CACHED,
            FIRST_PERSON_HIDE_HEAD,
            FIRST_PERSON_HEAD_PLAN_CACHE_HIT,
            FIRST_PERSON_HEAD_PLAN_CACHE_MISS,
            FIRST_PERSON_HEAD_PLAN_BUILD,
            FIRST_PERSON_HEAD_PLAN_APPLY,
            FIRST_PERSON_LIGHT,
            FIRST_PERSON_BRIDGE,
            FIRST_PERSON_FALLBACK,
            FIRST_PERSON_RESTORE_HEAD,
            CUSTOM_RENDER_TOTAL,
            CUSTOM_RENDER_SNAPSHOT_CAPTURE,
            CUSTOM_RENDER_APPLY_STATE,
            CUSTOM_RENDER_DELEGATE,
            CUSTOM_RENDER_RESTORE_STATE,
            POKEMON_RENDER_PREPARE,
            POKEMON_TEXTURE_RESOLVE,
            POKEMON_TEXTURE_RESOLVE_FULL,
            POKEMON_TEXTURE_RESOLVE_CACHED,
            VISUAL_BUILD_PREVIEW,
            VISUAL_REFRESH_PREVIEW,
            VISUAL_FORCE_BINDING,
            VISUAL_FORCE_BINDING_FULL,
            VISUAL_FORCE_BINDING_CACHED,
            VISUAL_FORCE_FRESH_BINDING,
            LIVE_PREVIEW_TOTAL,
            LIVE_PREVIEW_BUILD,
            LIVE_PREVIEW_DRAW,
            LIVE_PREVIEW_CACHE_HIT,
            LIVE_PREVIEW_CACHE_MISS,
            LIVE_PREVIEW_ICON_CLICK,
            LIVE_PREVIEW_ICON_DEFERRED,
            LIVE_PREVIEW_ICON_FLUSH,
            LIVE_PREVIEW_SYNC_ASPECTS,
            LIVE_PREVIEW_MODEL_RENDER,
            LIVE_PREVIEW_PORTRAIT_FALLBACK,
            LIVE_PREVIEW_CACHE_RENDER,
            LIVE_PREVIEW_CACHE_BLIT,
            LIVE_PREVIEW_CACHE_FALLBACK_DIRECT,
            GUI_DRAW_SPECIES_CARDS,
            GUI_DRAW_FORM_CARDS,
            GUI_DRAW_FORM_SETUP,
            GUI_DRAW_FORM_CARD_UI,
            GUI_DRAW_FORM_CARD_SPRITE,
            GUI_DRAW_FORM_CARD_LABEL,
            GUI_DRAW_FORM_PROPS,
            GUI_DRAW_FAVORITE_BADGES,
            GUI_DRAW_FAVORITES_TAB,
            GUI_DRAW_FAVORITE_CARDS,
            GUI_DRAW_RANDOM_TAB,
            SELECTOR_SPRITE_DRAW_TOTAL,
            SELECTOR_SPRITE_DRAW_PROFILE,
            SELECTOR_SPRITE_DRAW_PORTRAIT,
            SELECTOR_SPRITE_CACHE_HIT,
            SELECTOR_SPRITE_CACHE_MISS,
            SELECTOR_SPRITE_BUILD,
            SELECTOR_SPRITE_PLACEHOLDER,
            GUI_DRAW_PREVIEW_PANEL,
            GUI_DRAW_PREVIEW_OVERLAYS,
            GUI_REFRESH_STATE,
            GUI_RENDER_TOTAL,
            GUI_DRAW_BACKGROUND,
            GUI_DRAW_SHELL,
            GUI_DRAW_BASE_PANEL,
            GUI_DRAW_WORKSPACE_PANEL,
            GUI_DRAW_ADVANCED_PANEL,
            GUI_DRAW_ACTION_BUTTONS,
            GUI_DRAW_STATUS_FOOTER,
            GUI_RENDER_WIDGETS,
            GUI_DRAW_POST_WIDGETS,
            GUI_DRAW_TOOLTIP,
            GUI_UPDATE_WIDGET_POSITIONS,
            BATTLER_PANEL_RENDER,
            BATTLER_PANEL_PORTRAIT,
            LOCAL_BINDING_WARMUP_PATH,
            LOCAL_BINDING_STABLE_PATH,
            REMOTE_BINDING_WARMUP_PATH,
            REMOTE_BINDING_STABLE_PATH,
            REMOTE_APPEARANCE_WARMUP_PATH,
            REMOTE_APPEARANCE_STABLE_PATH,
            LOCAL_PREP_CAPTURE_STATE,
            LOCAL_PREP_SYNC_TO_PLAYER,
            LOCAL_PREP_RENDER_DRIVEN_STATE,
            LOCAL_PREP_ANIMATION_OVERRIDE,
            LOCAL_PREP_ANIMATION_BRIDGE,
            LOCAL_PREP_DELEGATE_STATE,
            LOCAL_PREP_DELEGATE_INIT,
            LOCAL_PREP_RUNTIME_OVERRIDE,
            LOCAL_PREP_DELEGATE_PRERENDER,
            LOCAL_PREP_FINAL_POSE_PIN,
            LOCAL_PREP_STATE_CACHE_HIT,
            LOCAL_PREP_STATE_CACHE_MISS,
            LOCAL_PREP_TRANSFORM_ONLY,
            REMOTE_PREP_CAPTURE_STATE,
            REMOTE_PREP_ANIMATION_HINTS,
            REMOTE_PREP_NORMALIZE_IDLE,
            REMOTE_PREP_SYNC_STATE,
            REMOTE_PREP_STABILIZE_IDLE,
            REMOTE_PREP_REFRESH_APPEARANCE,
            REMOTE_PREP_FORCE_BINDING,
            REMOTE_PREP_EXTERNAL_ANIMATION,
            REMOTE_PREP_DELEGATE_PRERENDER,
            REMOTE_PREP_FINAL_POSE_PIN
    };
    /**
     * Volatile, so a toggle made on one thread is seen by threads calling begin(), record() and
     * count() without a lock. While false, those three methods do nothing beyond the flag check.
     */
    private static volatile boolean enabled = false;
    /**
     * Start of the current measurement window in nanoTime units. It is set when the class loads
     * and again on every reset(), and buildDebugLines() reports the time since then as
     * windowSeconds.
     */
    private static final AtomicLong RESET_NANOS = new AtomicLong(System.nanoTime());

    /**
     * Inclusive slow-call thresholds in nanoseconds. Counter.record compares with >=, so the
     * buckets are cumulative. A 2.5 ms call (2,500,000 ns) counts in slow1ms and slow2ms but not
     * in slow5ms or slow10ms.
     */
    private static final long SLOW_1MS_NANOS = 1_000_000L;
    private static final long SLOW_2MS_NANOS = 2_000_000L;
    private static final long SLOW_5MS_NANOS = 5_000_000L;
    private static final long SLOW_10MS_NANOS = 10_000_000L;

    // Rolling buffer of the most recent >=2ms calls, indexed by sequence number.
    private static final int RECENT_SPIKE_LIMIT = 12;
    /**
     * Number of spikes since the last reset, which is also the sequence number of the newest
     * spike. The first spike gets 1, and its line goes into slot 1 % 12 = 1.
     */
    private static final AtomicLong SPIKE_SEQUENCE = new AtomicLong();
    /**
     * Fixed ring of formatted spike lines indexed by sequence % RECENT_SPIKE_LIMIT. Spike 13
     * overwrites the slot of spike 1, so only the newest 12 survive.
     */
    private static final AtomicReferenceArray<String> RECENT_SPIKES = new AtomicReferenceArray<>(RECENT_SPIKE_LIMIT);

    /**
     * Callers can check this before preparing work that only matters for profiling.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Turning the profiler on starts from an empty window, so the report covers only the new
     * capture. Turning it off leaves the collected numbers in place, so they can still be read.
     */
    public static void setEnabled(boolean enabledValue) {
        enabled = enabledValue;
        if (enabledValue) {
            reset();
        }
    }

    /**
     * Returns 0 while disabled, and record() drops any start time of 0 or less. A timing begun
     * while disabled therefore stays unrecorded, even if profiling is turned on before the
     * matching record() call.
     */
    public static long begin() {
        return enabled ? System.nanoTime() : 0L;
    }

    /**
     * Adds one timed call to the counter, measured from startedNanos to now. A null counter, a
     * disabled profiler or a non-positive start time leaves everything unchanged.
     */
    public static void record(Counter counter, long startedNanos) {
        if (!enabled || counter == null || startedNanos <= 0L) {
            return;
        }
        long elapsed = System.nanoTime() - startedNanos;
        // A negative difference is clamped to 0, so one bad sample cannot lower totalNanos or the
        // bucket counts.
        if (elapsed < 0L) {
            elapsed = 0L;
        }
        counter.record(elapsed);
    }

    /**
     * Adds a call with no duration. The call still counts in Counter.describe's average, so mixing
     * count() and record() on one counter lowers avgMs.
     */
    public static void count(Counter counter) {
        if (!enabled || counter == null) {
            return;
        }
        counter.countOnly();
    }

    /**
     * Clears every counter, empties the spike ring, restarts the sequence at 0 and starts a new
     * window. Each field is cleared separately, not as one atomic step.
     */
    public static void reset() {
        for (Counter counter : ALL) {
            counter.reset();
        }
        // Slots are nulled so that lines from the previous window cannot reappear. buildDebugLines
        // skips null slots.
        for (int i = 0; i < RECENT_SPIKE_LIMIT; i++) {
            RECENT_SPIKES.set(i, null);
        }
        SPIKE_SEQUENCE.set(0L);
        RESET_NANOS.set(System.nanoTime());
    }

    /**
     * Builds the report in this order: header lines, window length, local client context, one
     * session line, one line per counter in ALL order, recent spikes from oldest to newest, and a
     * usage hint. It reads live atomics without pausing recorders, so the figures are a snapshot
     * that other threads may still be changing.
     */
    public static List<String> buildDebugLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] Perf debug:");
        lines.add("[PocketMorph] perf debug: enabled=" + enabled + " (disabled by default to remove profiler overhead from normal render paths)");
        // Elapsed window, clamped to at least 0. For example, 12,300,000,000 ns is printed as
        // windowSeconds=12.3 after dividing by 1e9.
        long ageNanos = Math.max(0L, System.nanoTime() - RESET_NANOS.get());
        lines.add(String.format(
                Locale.ROOT,
                "[PocketMorph] perf debug: windowSeconds=%.1f note=%s",
                ageNanos / 1_000_000_000D,
                "battler-panel-portrait-restore-and-perf-probe/live-preview-heading-pack/local-binding-backoff/slow-buckets-and-recent-spikes"
        ));

        // The client instance and its player field can be null. The report then prints "unknown"
        // for perspective and "null" for player.
        class_310 client = class_310.method_1551();
        class_742 player = client == null ? null : client.field_1724;
        lines.add("[PocketMorph] perf debug: localDisguise=" + PocketMorph.DISGUISE_STATE.describeDetailed()
                + " preview=" + PocketMorph.VISUAL_PREVIEW_STATE.describe()
                + " perspective=" + (client == null ? "unknown" : String.valueOf(client.field_1690.method_31044()))
                + " player=" + (player == null ? "null" : player.method_7334().getName()));

        // Only the entry at index 1 of the session debug lines is copied, and only when the list
        // has more than one entry.
        List<String> sessionLines = ClientDisguiseSyncManager.buildSessionDebugLines(client);
        if (sessionLines.size() > 1) {
            lines.add(sessionLines.get(1));
        }

        for (Counter counter : ALL) {
            lines.add(counter.describe());
        }
        // The newest sequence number also equals the number of spikes recorded since reset.
        long spikeCount = SPIKE_SEQUENCE.get();
        lines.add("[PocketMorph] perf debug: framePacingSpikeBuckets=each counter reports slow1ms/slow2ms/slow5ms/slow10ms; recentSpikes keep the latest >=2ms PocketMorph-owned render/resolve calls");
        if (spikeCount <= 0L) {
            lines.add("[PocketMorph] perf recentSpike: none");
        } else {
            // Walks at most the last 12 sequence numbers, oldest first. With 30 spikes, first =
            // max(1, 30 - 12 + 1) = 19, so it reads sequences 19 through 30, which are slots 7 to
            // 11 and then 0 to 6. With 5 spikes, first is 1 and it reads 1 through 5.
            long first = Math.max(1L, spikeCount - RECENT_SPIKE_LIMIT + 1L);
            for (long seq = first; seq <= spikeCount; seq += 1L) {
                // A slot can still be null or hold an older line. recordRecentSpike increments the
                // sequence before it writes the slot, and reset() may clear slots while this loop
                // runs.
                String line = RECENT_SPIKES.get((int) (seq % RECENT_SPIKE_LIMIT));
                if (line != null) {
                    lines.add(line);
                }
            }
        }
        lines.add("[PocketMorph] perf debug: use '/disguise debugperf enable' to start a focused capture, '/disguise debugperf reset' to clear it, and '/disguise debugperf disable' when finished");
        return lines;
    }

    /**
     * Claims the next sequence number, gathers client context and writes one formatted line into
     * the ring slot for that sequence. Counter.record calls it only for calls of 2 ms or more,
     * after the elapsed time is already computed, so this formatting is not part of the measured
     * duration.
     */
    private static void recordRecentSpike(String counterName, long nanos) {
        long sequence = SPIKE_SEQUENCE.incrementAndGet();
        class_310 client = class_310.method_1551();
        class_742 player = client == null ? null : client.field_1724;
        // Checks both the client and its options for null before reading the perspective, so a
        // spike recorded without a client or options still produces a line.
        String perspective = client == null || client.field_1690 == null ? "unknown" : String.valueOf(client.field_1690.method_31044());
        String playerName = player == null ? "null" : player.method_7334().getName();
        String localDisguise;
        try {
            // Describing the disguise state is wrapped so that any Throwable becomes
            // "unavailable". A failure here then does not escape into the code whose timing is
            // being recorded.
            localDisguise = PocketMorph.DISGUISE_STATE.describeDetailed();
        } catch (Throwable ignored) {
            localDisguise = "unavailable";
        }
        String preview;
        try {
            preview = PocketMorph.VISUAL_PREVIEW_STATE.describe();
        } catch (Throwable ignored) {
            preview = "unavailable";
        }
        // Slot index is sequence % 12, and the duration is printed in milliseconds to three
        // decimals. For example, 2,345,678 ns becomes ms=2.346.
        RECENT_SPIKES.set((int) (sequence % RECENT_SPIKE_LIMIT), String.format(
                Locale.ROOT,
                "[PocketMorph] perf recentSpike: seq=%d counter=%s ms=%.3f perspective=%s player=%s localDisguise=%s preview=%s",
                sequence,
                counterName,
                nanos / 1_000_000D,
                perspective,
                playerName,
                localDisguise,
                preview
        ));
    }

    /**
     * Running statistics for one measurement site, held in separate atomics so many threads can
     * update them without locks. The fields are updated one after another, not together, so
     * describe() can see a call already counted in calls but not yet in totalNanos.
     */
    public static final class Counter {
        private final String name;
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maxNanos = new AtomicLong();
        private final AtomicLong slow1ms = new AtomicLong();
        private final AtomicLong slow2ms = new AtomicLong();
        private final AtomicLong slow5ms = new AtomicLong();
        private final AtomicLong slow10ms = new AtomicLong();

        /**
         * Private, so counters are created only by the enclosing class, where each one can be
         * listed in ALL.
         */
        private Counter(String name) {
            this.name = name;
        }

        /**
         * Updates the statistics for one timed call. It increments calls, adds to the total,
         * raises the maximum through an atomic compare-and-update, then bumps each threshold
         * bucket the duration meets. A 6 ms call increments slow1ms, slow2ms and slow5ms and
         * writes one recent-spike line.
         */
        private void record(long nanos) {
            calls.incrementAndGet();
            totalNanos.addAndGet(nanos);
            maxNanos.updateAndGet(previous -> Math.max(previous, nanos));
            if (nanos >= SLOW_1MS_NANOS) {
                slow1ms.incrementAndGet();
            }
            if (nanos >= SLOW_2MS_NANOS) {
                slow2ms.incrementAndGet();
                // Only the 2 ms bucket feeds the spike ring. Calls from 1 ms up to just under 2 ms
                // are counted in slow1ms but leave no spike line.
                recordRecentSpike(name, nanos);
            }
            if (nanos >= SLOW_5MS_NANOS) {
                slow5ms.incrementAndGet();
            }
            if (nanos >= SLOW_10MS_NANOS) {
                slow10ms.incrementAndGet();
            }
        }

        /**
         * Raises the call count only. Total, maximum and buckets stay unchanged.
         */
        private void countOnly() {
            calls.incrementAndGet();
        }

        /**
         * Zeroes each field in turn. reset() on the enclosing class calls it for every counter in
         * ALL.
         */
        private void reset() {
            calls.set(0L);
            totalNanos.set(0L);
            maxNanos.set(0L);
            slow1ms.set(0L);
            slow2ms.set(0L);
            slow5ms.set(0L);
            slow10ms.set(0L);
        }

        /**
         * Formats one report line, converting nanoseconds to milliseconds. The average is total
         * time divided by all calls, including count-only ones, and is 0 when there are no calls.
         * For example, 15,000,000 ns over 6 calls prints totalMs=15.000 avgMs=2.5000.
         */
        private String describe() {
            long c = calls.get();
            long total = totalNanos.get();
            long max = maxNanos.get();
            double totalMs = total / 1_000_000D;
            double avgMs = c <= 0L ? 0D : (totalMs / c);
            double maxMs = max / 1_000_000D;
            return String.format(
                    Locale.ROOT,
                    "[PocketMorph] perf counter: %s calls=%d totalMs=%.3f avgMs=%.4f maxMs=%.3f slow1ms=%d slow2ms=%d slow5ms=%d slow10ms=%d",
                    name,
                    c,
                    totalMs,
                    avgMs,
                    maxMs,
                    slow1ms.get(),
                    slow2ms.get(),
                    slow5ms.get(),
                    slow10ms.get()
            );
        }
    }
}
