/*
 * Draws the player's disguise entity in first person after world entities render, placed relative
 * to the camera at the player's body, with head-area model parts hidden for just that one draw.
 * afterEntities runs a chain of early exits and computes a translation from the player's position
 * and a camera adjustment. It then resolves a renderer, hides parts, draws through
 * CustomRenderBridge or the dispatcher, and restores the parts in finally blocks. Which parts to
 * hide is found by reflection over the entity's and renderer's models and kept as a plan in a
 * bounded cache. Reflected fields and methods, including failed lookups, are cached in static maps
 * shared by all calls.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_898;

/**
 * Static-only holder: the private constructor blocks instances, and nothing here draws until
 * register() has run.
 */
public final class FirstPersonMorphRenderer {
    private static final int HEAD_PLAN_CACHE_LIMIT = 96;
    /**
     * Access-ordered LinkedHashMap (third constructor argument true) whose removeEldestEntry drops
     * the least recently used plan once a put takes the size above HEAD_PLAN_CACHE_LIMIT, so at
     * most 96 plans are kept; because get also reorders entries in an access-ordered map, reads go
     * through the synchronized wrapper as well.
     */
    private static final Map<String, HiddenPartPlan> HEAD_PART_PLAN_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, HiddenPartPlan>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, HiddenPartPlan> eldest) {
            return size() > HEAD_PLAN_CACHE_LIMIT;
        }
    });
    /**
     * Keyed by class name, '#' and field name; Optional lets a failed lookup be cached too, since
     * ConcurrentHashMap cannot hold null values, so a missing field is searched for only once per
     * class and name.
     */
    private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Same scheme for no-argument methods, with the key suffix "()".
     */
    private static final ConcurrentMap<String, Optional<Method>> ZERO_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * The "(String)" key suffix keeps these entries apart from the no-argument ones even for the
     * same method name.
     */
    private static final ConcurrentMap<String, Optional<Method>> STRING_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds the renderer found for the first entity of each runtime class, reused for every later
     * entity of that class.
     */
    private static final ConcurrentMap<Class<?>, class_897<? super class_1297>> RENDERER_LOOKUP_CACHE = new ConcurrentHashMap<>();

    private FirstPersonMorphRenderer() {
    }

    /**
     * Hooks afterEntities onto the AFTER_ENTITIES world render event.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(FirstPersonMorphRenderer::afterEntities);
    }

    /**
     * Every guard below returns before method_22903 is called, so an early exit leaves matrices
     * untouched and only the path past that call needs the closing finally block.
     */
    private static void afterEntities(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // Continues only when method_31034() on this client option is true; otherwise the whole
        // pass does nothing.
        if (!client.field_1690.method_31044().method_31034()) {
            return;
        }
        // Needs both an active disguise and a ready preview state before anything is prepared.
        if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            return;
        }
        // Skipped whenever ClientDisguiseSyncManager asks to suppress the real model for a battle,
        // keyed by player.method_5667().
        if (ClientDisguiseSyncManager.shouldSuppressRealPlayerModelAndLabelForBattle(client.field_1724.method_5667())) {
            return;
        }

        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        // A null visuals section is treated the same as the option being switched off.
        if (visuals == null || !visuals.enableFirstPersonTransformedModel) {
            return;
        }

        class_742 player = client.field_1724;
        // Either of these two player checks being true ends the pass.
        if (player.method_6113() || player.method_7325()) {
            return;
        }

        class_4587 matrices = context.matrixStack();
        class_4597 consumers = context.consumers();
        class_4184 camera = context.camera();
        if (matrices == null || consumers == null || camera == null) {
            return;
        }

        // method_60637(true) gives the tickDelta used for every interpolation below, so position,
        // facing and the renderable all use the same fraction within one frame.
        float tickDelta = context.tickCounter().method_60637(true);
        long prepareStartNanos = PerfDebugProfiler.begin();
        // The renderable and its RenderState come from the shared SurrogateDisguiseController
        // instance; the state is later changed for mounted riders and its bodyYaw is read by the
        // fallback draw.
        class_1297 renderable = SurrogateDisguiseController.INSTANCE.getRenderableEntity(player, tickDelta);
        SurrogateDisguiseController.RenderState renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
        PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_PREPARE_RENDERABLE, prepareStartNanos);
        long layoutStartNanos = PerfDebugProfiler.begin();
        MorphCameraResolver.FirstPersonAdjustment adjustment = MorphCameraResolver.resolveFirstPerson(player);
        // The layout timer is still recorded on this exit. The world check compares by identity,
        // so a renderable whose method_37908() is a different object from the player's is not
        // drawn.
        if (renderable == null || renderState == null || !adjustment.active() || renderable.method_37908() != player.method_37908()) {
            PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_LAYOUT, layoutStartNanos);
            return;
        }

        class_243 cameraPos = camera.method_19326();
        class_243 look = player.method_5828(tickDelta);
        // One non-finite component replaces the whole look vector with class_243.field_1353, which
        // then goes to pocketmorph$resolveHorizontalFacing as its input.
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350)) {
            look = class_243.field_1353;
        }
        // Only field_1352 and field_1350 of this result are used below, so pitch never moves the
        // model along the backward offset.
        class_243 horizontalLook = pocketmorph$resolveHorizontalFacing(player, tickDelta, look);

        // The anchor combines field_6014, field_6036 and field_5969 with the current coordinates
        // through method_16436 and tickDelta.
        double anchorX = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        double anchorY = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        double anchorZ = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
        TransformedPlayerRideRenderManager.MountedFirstPersonRiderModelAnchor mountedRiderAnchor =
                TransformedPlayerRideRenderManager.resolveMountedFirstPersonRiderModelAnchor(player, tickDelta);
        boolean mountedFirstPersonRider = mountedRiderAnchor.active();
        // When mounted, the anchor becomes the ride manager's bodyBasePos and the render state
        // takes the rider body yaw; every offset below is then zero, so the model sits exactly at
        // bodyBasePos relative to the camera.
        if (mountedFirstPersonRider) {
            class_243 mountedBase = mountedRiderAnchor.bodyBasePos();
            anchorX = mountedBase.field_1352;
            anchorY = mountedBase.field_1351;
            anchorZ = mountedBase.field_1350;
            TransformedPlayerRideRenderManager.applyMountedFirstPersonTransformedRiderRenderState(renderState, player, mountedRiderAnchor.riderBodyYaw());
        }
        // The 0.10 is subtracted from renderY only when not mounted and method_5715() is true.
        double sneakVisualOffset = mountedFirstPersonRider ? 0.0 : (player.method_5715() ? 0.10 : 0.0);
        // Any one of the three ground signals counts as grounded, which selects the larger
        // compensation range below.
        boolean grounded = player.method_24828() || renderable.method_24828() || renderState.onGround;
        // The larger of the adjustment's height and the renderable's method_17682 feeds the height
        // term, so a smaller adjustment height cannot lower it.
        double effectiveHeight = Math.max(adjustment.effectiveHeight(), renderable.method_17682());
        // Grounded example: modelVerticalOffset 0.5 and effectiveHeight 2.0 give 0.5*0.78 +
        // 1.0*0.03 = 0.42, inside [0.12, 0.52]; airborne, the same offset gives 0.5*0.40 = 0.20,
        // right at the cap; grounded with offset 0.1 and height 1.0 gives 0.078, raised to 0.12.
        double verticalCompensation = mountedFirstPersonRider
                ? 0.0
                : (grounded
                ? pocketmorph$clamp((adjustment.modelVerticalOffset() * 0.78) + Math.max(0.0, effectiveHeight - 1.0) * 0.03, 0.12, 0.52)
                : pocketmorph$clamp(adjustment.modelVerticalOffset() * 0.40, 0.06, 0.20));
        double modelBackwardOffset = mountedFirstPersonRider ? 0.0 : adjustment.modelBackwardOffset();
        double modelVerticalOffset = mountedFirstPersonRider ? 0.0 : adjustment.modelVerticalOffset();
        // With anchorY 64.0, camera Y 65.62, vertical offset 0.5, compensation 0.42 and sneak
        // 0.10, renderY = 64 - 65.62 - 0.5 + 0.42 - 0.10 = -1.80; with horizontalLook (0, 0, 1)
        // and backward offset 0.3, renderZ ends 0.3 below anchorZ minus camera Z, moving the model
        // opposite the facing.
        double renderX = anchorX - cameraPos.field_1352 - (horizontalLook.field_1352 * modelBackwardOffset);
        double renderY = anchorY - cameraPos.field_1351 - modelVerticalOffset + verticalCompensation - sneakVisualOffset;
        double renderZ = anchorZ - cameraPos.field_1350 - (horizontalLook.field_1350 * modelBackwardOffset);
        PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_LAYOUT, layoutStartNanos);

        long renderStartNanos = PerfDebugProfiler.begin();
        // This method_22903 is balanced by method_22909 in the outermost finally, which runs
        // whether drawing returns or throws.
        matrices.method_22903();
        matrices.method_22904(renderX, renderY, renderZ);
        try {
            class_898 dispatcher = client.method_1561();
            long rendererLookupStartNanos = PerfDebugProfiler.begin();
            // Parts are hidden on models read from this same renderer, so the model that gets
            // changed is the one that is drawn.
            class_897<? super class_1297> renderer = pocketmorph$getCachedRenderer(dispatcher, renderable);
            PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_RENDERER_LOOKUP, rendererLookupStartNanos);
            long hideHeadStartNanos = PerfDebugProfiler.begin();
            // Parts stay hidden only for this draw: the nested finally restores them before
            // method_22909, since otherwise the part objects would keep the changed flags on later
            // frames.
            List<HiddenPartState> hiddenParts = pocketmorph$hideHeadParts(renderable, renderer);
            PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_HIDE_HEAD, hideHeadStartNanos);
            try {
                long lightStartNanos = PerfDebugProfiler.begin();
                int light = dispatcher.method_23839(renderable, tickDelta);
                PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_LIGHT, lightStartNanos);
                boolean mountedTransformedRiderLinked = mountedFirstPersonRider;
                if (mountedTransformedRiderLinked) {
                    // Begin and end are paired through the inner finally, so the ride manager's
                    // mounted-rider mode never outlives this draw, even if the bridge throws.
                    TransformedPlayerRideRenderManager.beginMountedTransformedRiderSurrogateRender(renderable);
                }
                try {
                    long bridgeStartNanos = PerfDebugProfiler.begin();
                    // A false result means the bridge did not draw, and the dispatcher draws
                    // instead.
                    boolean rendered = CustomRenderBridge.render(renderer, renderable, renderState, tickDelta, matrices, consumers, light);
                    PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_BRIDGE, bridgeStartNanos);
                    if (!rendered) {
                        long fallbackStartNanos = PerfDebugProfiler.begin();
                        // Position arguments are zero because renderX, renderY and renderZ were
                        // already passed to method_22904; the yaw is renderState.bodyYaw, which
                        // the mounted branch may have set.
                        dispatcher.method_3954(renderable, 0.0, 0.0, 0.0, renderState.bodyYaw, tickDelta, matrices, consumers, light);
                        PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_FALLBACK, fallbackStartNanos);
                    }
                } finally {
                    if (mountedTransformedRiderLinked) {
                        TransformedPlayerRideRenderManager.endMountedTransformedRiderSurrogateRender(renderable);
                    }
                }
            } finally {
                long restoreHeadStartNanos = PerfDebugProfiler.begin();
                // Runs after the mounted end call, whether or not the bridge or the fallback
                // threw.
                pocketmorph$restoreHiddenParts(hiddenParts);
                PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_RESTORE_HEAD, restoreHeadStartNanos);
            }
        } catch (Throwable ignored) {
        } finally {
            matrices.method_22909();
            PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_RENDER, renderStartNanos);
        }
    }

    /**
     * Looks up by the entity's runtime class; the first non-null renderer for a class is stored
     * with putIfAbsent and returned from then on, while a null result is not cached and is looked
     * up again on the next call.
     */
    private static class_897<? super class_1297> pocketmorph$getCachedRenderer(class_898 dispatcher, class_1297 entity) {
        Class<?> entityClass = entity.getClass();
        class_897<? super class_1297> cached = RENDERER_LOOKUP_CACHE.get(entityClass);
        if (cached != null) {
            PerfDebugProfiler.count(PerfDebugProfiler.FIRST_PERSON_RENDERER_LOOKUP_CACHED);
            return cached;
        }
        class_897<? super class_1297> resolved = dispatcher.method_3953(entity);
        if (resolved != null) {
            RENDERER_LOOKUP_CACHE.putIfAbsent(entityClass, resolved);
        }
        PerfDebugProfiler.count(PerfDebugProfiler.FIRST_PERSON_RENDERER_LOOKUP_FULL);
        return resolved;
    }

    /**
     * Prefers the look vector with its middle component set to zero; when method_1027 of that is
     * at most 1.0e-6, a direction built from yaw is used instead, and class_243.field_1353 is the
     * last resort.
     */
    private static class_243 pocketmorph$resolveHorizontalFacing(class_742 player, float tickDelta, class_243 look) {
        class_243 horizontal = new class_243(look.field_1352, 0.0, look.field_1350);
        if (horizontal.method_1027() > 1.0e-6) {
            return horizontal.method_1029();
        }
        // For a yaw of 90 the fallback is (-sin 90°, 0, cos 90°), about (-1, 0, 0).
        float yaw = class_3532.method_16439(tickDelta, player.field_5982, player.method_36454());
        double yawRad = Math.toRadians(yaw);
        double x = -Math.sin(yawRad);
        double z = Math.cos(yawRad);
        class_243 fallback = new class_243(x, 0.0, z);
        if (fallback.method_1027() > 1.0e-6) {
            return fallback.method_1029();
        }
        return class_243.field_1353;
    }

    /**
     * Both callers pass min below max; a NaN value comes back unchanged because both comparisons
     * are false.
     */
    private static double pocketmorph$clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Gathers up to six model candidates, in a fixed order, into an insertion-ordered set, so an
     * equal object found by several routes counts once and the order that feeds the cache key
     * stays stable. With no candidates nothing is hidden; otherwise a cached or newly built plan
     * is applied, and the parts it changed are returned for restoring.
     */
    private static List<HiddenPartState> pocketmorph$hideHeadParts(class_1297 entity, class_897<? super class_1297> renderer) {
        // A null delegate makes the two delegate calls below return null without error.
        Object delegate = pocketmorph$invokeZero(entity, "getDelegate");
        LinkedHashSet<Object> modelSources = new LinkedHashSet<>();
        pocketmorph$addIfNonNull(modelSources,
                pocketmorph$invokeZero(delegate, "getCurrentModel"),
                pocketmorph$invokeZero(delegate, "getModel"),
                pocketmorph$invokeZero(entity, "getCurrentModel"),
                pocketmorph$invokeZero(entity, "getModel"),
                pocketmorph$readField(renderer, "model", "field_4737"),
                pocketmorph$invokeZero(renderer, "getModel", "method_4038"));
        if (modelSources.isEmpty()) {
            return List.of();
        }
        String cacheKey = pocketmorph$headPlanKey(entity, renderer, modelSources);
        HiddenPartPlan plan = HEAD_PART_PLAN_CACHE.get(cacheKey);
        // On a miss the plan is built and stored under this key; on a hit, applying it only
        // rewrites flags, with no reflection search.
        if (plan == null) {
            PerfDebugProfiler.count(PerfDebugProfiler.FIRST_PERSON_HEAD_PLAN_CACHE_MISS);
            long buildPlanStart = PerfDebugProfiler.begin();
            plan = pocketmorph$buildHiddenPartPlan(modelSources);
            PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_HEAD_PLAN_BUILD, buildPlanStart);
            HEAD_PART_PLAN_CACHE.put(cacheKey, plan);
        } else {
            PerfDebugProfiler.count(PerfDebugProfiler.FIRST_PERSON_HEAD_PLAN_CACHE_HIT);
        }
        long applyPlanStart = PerfDebugProfiler.begin();
        List<HiddenPartState> hidden = plan.apply();
        PerfDebugProfiler.record(PerfDebugProfiler.FIRST_PERSON_HEAD_PLAN_APPLY, applyPlanStart);
        return hidden;
    }

    /**
     * Key is entityClass|rendererClass followed by modelClass@identityHashCode for each model;
     * because identity hashes are part of it, a new model instance gets a new key, and old keys
     * age out through the 96-entry limit.
     */
    private static String pocketmorph$headPlanKey(class_1297 entity, class_897<? super class_1297> renderer, Collection<Object> modelSources) {
        StringBuilder builder = new StringBuilder(192);
        builder.append(entity == null ? "null" : entity.getClass().getName()).append('|')
                .append(renderer == null ? "null" : renderer.getClass().getName());
        for (Object model : modelSources) {
            if (model == null) {
                continue;
            }
            builder.append('|').append(model.getClass().getName()).append('@').append(System.identityHashCode(model));
        }
        return builder.toString();
    }

    /**
     * Works in two passes: first it collects named head roots and facial accessory parts from each
     * model, with duplicates by key dropped, then it expands each root into its full part tree and
     * adds accessories the trees did not already reach.
     */
    private static HiddenPartPlan pocketmorph$buildHiddenPartPlan(Collection<Object> modelSources) {
        LinkedHashMap<String, Object> headRoots = new LinkedHashMap<>();
        LinkedHashMap<String, Object> accessoryParts = new LinkedHashMap<>();

        for (Object model : modelSources) {
            if (model == null) {
                continue;
            }
            // getHead() wins over a field named head; the key uses the full class name, so each
            // model class adds at most one direct head.
            Object direct = pocketmorph$firstNonNull(
                    pocketmorph$invokeZero(model, "getHead"),
                    pocketmorph$readField(model, "head"));
            if (direct != null) {
                headRoots.put("$direct_head_" + model.getClass().getName(), direct);
            }

            // Each name is tried as getPart(name), then getChild(name), then as a field; these
            // keys use the simple class name and cannot clash with the $direct_head_ key even when
            // both find the same object, which the identity set later collapses.
            for (String fieldName : new String[]{"head", "head_ai", "head_angle", "head_main", "face", "face_root", "neck", "mane", "snout", "muzzle"}) {
                Object part = pocketmorph$invokeOne(model, "getPart", fieldName);
                if (part == null) {
                    part = pocketmorph$invokeOne(model, "getChild", fieldName);
                }
                if (part == null) {
                    part = pocketmorph$readField(model, fieldName);
                }
                if (part != null) {
                    headRoots.put(model.getClass().getSimpleName() + ":" + fieldName, part);
                }
            }

            // Map keys are matched lower-cased, blank or null keys are skipped, and putIfAbsent
            // keeps the first value per key. A name such as head_eye passes both tests and lands
            // in both maps; its accessory copy is skipped later if the head tree already reached
            // it.
            Object relevantPartsObj = pocketmorph$invokeZero(model, "getRelevantPartsByName");
            if (relevantPartsObj instanceof Map<?, ?> relevantParts) {
                for (Map.Entry<?, ?> entry : relevantParts.entrySet()) {
                    String name = entry.getKey() == null ? "" : String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                    if (name.isBlank()) {
                        continue;
                    }
                    if (pocketmorph$isHeadRootName(name)) {
                        headRoots.putIfAbsent(model.getClass().getSimpleName() + ":map:" + name, entry.getValue());
                    }
                    if (pocketmorph$isFacialAccessoryName(name)) {
                        accessoryParts.putIfAbsent(model.getClass().getSimpleName() + ":map:" + name, entry.getValue());
                    }
                }
            }
        }

        // Compares by identity and is shared across every root, so a part reachable from two
        // roots, or listed both as a root and an accessory, yields only one target.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<HiddenPartTarget> targets = new ArrayList<>();
        for (Object root : headRoots.values()) {
            pocketmorph$collectPartTree(root, seen, targets);
        }
        // Accessories are added as single parts without their children, and only when the part has
        // a visible or hidden flag field.
        for (Object extra : accessoryParts.values()) {
            if (extra == null || seen.contains(extra)) {
                continue;
            }
            HiddenPartTarget target = pocketmorph$targetForPart(extra);
            if (target != null) {
                targets.add(target);
                seen.add(extra);
            }
        }
        // List.copyOf freezes the targets, since the plan lives in the shared cache and is reused
        // across frames.
        return new HiddenPartPlan(List.copyOf(targets));
    }

    /**
     * Any name that contains head, face, snout, muzzle, neck or mane anywhere matches, such as
     * upper_head_fur.
     */
    private static boolean pocketmorph$isHeadRootName(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return false;
        }
        return normalizedName.equals("head")
                || normalizedName.startsWith("head_")
                || normalizedName.endsWith("_head")
                || normalizedName.contains("head")
                || normalizedName.contains("face")
                || normalizedName.contains("snout")
                || normalizedName.contains("muzzle")
                || normalizedName.contains("neck")
                || normalizedName.contains("mane");
    }

    /**
     * Plain substring test on an already lower-cased name, so left_eye_lid, lower_jaw or ear_tip
     * all count.
     */
    private static boolean pocketmorph$isFacialAccessoryName(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return false;
        }
        return normalizedName.contains("eye")
                || normalizedName.contains("pupil")
                || normalizedName.contains("iris")
                || normalizedName.contains("mouth")
                || normalizedName.contains("jaw")
                || normalizedName.contains("fang")
                || normalizedName.contains("tooth")
                || normalizedName.contains("horn")
                || normalizedName.contains("antler")
                || normalizedName.contains("crest")
                || normalizedName.contains("whisker")
                || normalizedName.contains("ear")
                || normalizedName.contains("beak")
                || normalizedName.contains("nose")
                || normalizedName.contains("nostril")
                || normalizedName.contains("brow")
                || normalizedName.contains("cheek");
    }

    /**
     * Breadth-first walk from root that adds a target for every part with a visibility field. A
     * part counts toward the 768 limit only when it is newly added to seen, and the walk stops at
     * the limit, dropping the rest of the queue. Children come from a children map; only the root,
     * and only when it has no such map, falls back to traverse().
     */
    private static void pocketmorph$collectPartTree(Object root, Set<Object> seen, List<HiddenPartTarget> sink) {
        if (root == null || seen == null || sink == null) {
            return;
        }

        final int maxVisited = 768;
        ArrayDeque<Object> queue = new ArrayDeque<>();
        queue.add(root);
        boolean traverseRootFallbackUsed = false;
        int visited = 0;
        while (!queue.isEmpty() && visited < maxVisited) {
            Object current = queue.removeFirst();
            // seen.add returning false means the part was already handled, possibly while walking
            // another root.
            if (current == null || !seen.add(current)) {
                continue;
            }
            visited++;

            HiddenPartTarget target = pocketmorph$targetForPart(current);
            if (target != null) {
                sink.add(target);
            }

            Collection<?> children = pocketmorph$getDirectModelPartChildren(current);
            if (!children.isEmpty()) {
                for (Object child : children) {
                    // This check only keeps the queue smaller; a part queued twice before it is
                    // visited is still caught by seen.add above.
                    if (child != null && !seen.contains(child)) {
                        queue.addLast(child);
                    }
                }
                continue;
            }

            // Fallback to a single Traverse expansion only for the selected root, not every child.
            if (!traverseRootFallbackUsed && current == root) {
                traverseRootFallbackUsed = true;
                for (Object descendant : pocketmorph$getTraverseDescendantsOnce(current)) {
                    if (descendant != null && !seen.contains(descendant)) {
                        queue.addLast(descendant);
                    }
                }
            }
        }
    }

    /**
     * Returns the values view of the first field found under the three names; a missing field,
     * non-map value or empty map gives an empty list, which sends the caller to the traverse
     * fallback.
     */
    private static Collection<?> pocketmorph$getDirectModelPartChildren(Object root) {
        if (root == null) {
            return List.of();
        }
        Object childrenField = pocketmorph$readField(root, "children", "field_3661", "n");
        if (childrenField instanceof Map<?, ?> childMap && !childMap.isEmpty()) {
            return childMap.values();
        }
        return List.of();
    }

    /**
     * Collects the stream from traverse or method_32088 and skips its first element; a one-element
     * stream, or a result that is not a Stream, gives an empty list.
     */
    private static Collection<?> pocketmorph$getTraverseDescendantsOnce(Object root) {
        if (root == null) {
            return List.of();
        }
        Object stream = pocketmorph$invokeZero(root, "traverse", "method_32088");
        if (stream instanceof Stream<?> values) {
            List<?> collected = values.toList();
            if (!collected.isEmpty()) {
                return collected.size() > 1 ? collected.subList(1, collected.size()) : List.of();
            }
        }
        return List.of();
    }

    /**
     * A part qualifies when at least one of the two flag fields exists; applying the plan then
     * changes whichever of the two it has.
     */
    private static HiddenPartTarget pocketmorph$targetForPart(Object part) {
        if (part == null) {
            return null;
        }
        Field visibleField = pocketmorph$findField(part.getClass(), "visible", "field_3665", "k");
        Field hiddenField = pocketmorph$findField(part.getClass(), "hidden", "field_38456", "l");
        if (visibleField == null && hiddenField == null) {
            return null;
        }
        return new HiddenPartTarget(part, visibleField, hiddenField);
    }

    /**
     * Hides the part by setting visible to false and hidden to true, each only if not already so,
     * and each in its own try so a failure on one field still lets the other be tried. A state is
     * returned only when at least one flag changed, so parts that were already hidden are left out
     * and restore leaves them alone.
     */
    private static HiddenPartState pocketmorph$applyHidden(HiddenPartTarget target) {
        if (target == null || target.part == null) {
            return null;
        }
        boolean changed = false;
        boolean originalVisible = true;
        boolean originalHidden = false;
        try {
            if (target.visibleField != null) {
                originalVisible = target.visibleField.getBoolean(target.part);
                if (originalVisible) {
                    target.visibleField.setBoolean(target.part, false);
                    changed = true;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (target.hiddenField != null) {
                originalHidden = target.hiddenField.getBoolean(target.part);
                if (!originalHidden) {
                    target.hiddenField.setBoolean(target.part, true);
                    changed = true;
                }
            }
        } catch (Throwable ignored) {
        }
        // The recorded originals are written back as they are by pocketmorph$restoreHiddenParts.
        return changed ? new HiddenPartState(target.part, target.visibleField, originalVisible, target.hiddenField, originalHidden) : null;
    }

    private static void pocketmorph$addIfNonNull(Set<Object> sink, Object... values) {
        if (sink == null || values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null) {
                sink.add(value);
            }
        }
    }

    /**
     * Writes back both recorded flags for each changed part; each write is tried on its own, so
     * one failure does not stop the rest of the list.
     */
    private static void pocketmorph$restoreHiddenParts(List<HiddenPartState> hidden) {
        if (hidden == null || hidden.isEmpty()) {
            return;
        }
        for (HiddenPartState state : hidden) {
            if (state == null || state.part == null) {
                continue;
            }
            try {
                if (state.visibleField != null) {
                    state.visibleField.setBoolean(state.part, state.previousVisible);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (state.hiddenField != null) {
                    state.hiddenField.setBoolean(state.part, state.previousHidden);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the first non-null argument in order, or null when there is none.
     */
    private static Object pocketmorph$firstNonNull(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tries the names in order and returns the result of the first method that exists and runs
     * without throwing, even if that result is null; a later name is tried only when a lookup
     * misses or the call throws.
     */
    private static Object pocketmorph$invokeZero(Object target, String... methodNames) {
        if (target == null || methodNames == null) {
            return null;
        }
        for (String methodName : methodNames) {
            if (methodName == null || methodName.isBlank()) {
                continue;
            }
            try {
                Method method = pocketmorph$findZeroMethod(target.getClass(), methodName);
                if (method == null) {
                    continue;
                }
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * One-String-argument variant; a missing method and a thrown exception both give null.
     */
    private static Object pocketmorph$invokeOne(Object target, String methodName, String arg) {
        if (target == null) {
            return null;
        }
        try {
            Method method = pocketmorph$findStringMethod(target.getClass(), methodName);
            if (method == null) {
                return null;
            }
            return method.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the value of the first field found under any of the names, searching superclasses;
     * null when none exists or the read fails.
     */
    private static Object pocketmorph$readField(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return null;
        }
        Field field = pocketmorph$findField(target.getClass(), fieldNames);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Names are tried in order and each class-and-name result, found or not, is cached, so a later
     * name matters only when the earlier ones are absent from this class and its parents.
     */
    private static Field pocketmorph$findField(Class<?> type, String... names) {
        if (type == null || names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            String cacheKey = type.getName() + "#" + name;
            Field field = FIELD_CACHE.computeIfAbsent(cacheKey, ignored -> Optional.ofNullable(pocketmorph$findFieldUncached(type, name))).orElse(null);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * Walks from type up through its superclasses using declared fields, so private fields of
     * parent classes are found, and makes the first match accessible. Any error other than a
     * missing field ends the search with null, which the caller then caches as empty.
     */
    private static Field pocketmorph$findFieldUncached(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Cached per class and name, so invokeZero reflects only on the first call for each pair.
     */
    private static Method pocketmorph$findZeroMethod(Class<?> type, String name) {
        if (type == null || name == null || name.isBlank()) {
            return null;
        }
        String cacheKey = type.getName() + "#" + name + "()";
        return ZERO_METHOD_CACHE.computeIfAbsent(cacheKey, ignored -> Optional.ofNullable(pocketmorph$findZeroMethodUncached(type, name))).orElse(null);
    }

    /**
     * Same superclass walk as the field search, matching only a declared method with no
     * parameters.
     */
    private static Method pocketmorph$findZeroMethodUncached(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Cached per class and name like the no-argument lookup, under a separate map.
     */
    private static Method pocketmorph$findStringMethod(Class<?> type, String name) {
        if (type == null || name == null || name.isBlank()) {
            return null;
        }
        String cacheKey = type.getName() + "#" + name + "(String)";
        return STRING_METHOD_CACHE.computeIfAbsent(cacheKey, ignored -> Optional.ofNullable(pocketmorph$findStringMethodUncached(type, name))).orElse(null);
    }

    /**
     * Matches only a declared method taking exactly one String parameter.
     */
    private static Method pocketmorph$findStringMethodUncached(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, String.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * One part and its two flag fields; either field may be null but never both, since
     * pocketmorph$targetForPart returns null in that case.
     */
    private static final class HiddenPartTarget {
        private final Object part;
        private final Field visibleField;
        private final Field hiddenField;

        private HiddenPartTarget(Object part, Field visibleField, Field hiddenField) {
            this.part = part;
            this.visibleField = visibleField;
            this.hiddenField = hiddenField;
        }
    }

    /**
     * Holds the targets for one cache key; kept in the head plan cache and applied again on each
     * frame that builds the same key.
     */
    private static final class HiddenPartPlan {
        private final List<HiddenPartTarget> targets;

        private HiddenPartPlan(List<HiddenPartTarget> targets) {
            this.targets = targets == null ? List.of() : targets;
        }

        /**
         * Hides each target and returns the states of those it actually changed, in target order;
         * afterEntities restores exactly this list.
         */
        private List<HiddenPartState> apply() {
            if (targets.isEmpty()) {
                return List.of();
            }
            ArrayList<HiddenPartState> hidden = new ArrayList<>(targets.size());
            for (HiddenPartTarget target : targets) {
                HiddenPartState state = pocketmorph$applyHidden(target);
                if (state != null) {
                    hidden.add(state);
                }
            }
            return hidden;
        }
    }

    /**
     * Snapshot of one changed part: its flag fields and their values before hiding, used only to
     * put them back.
     */
    private static final class HiddenPartState {
        private final Object part;
        private final Field visibleField;
        private final boolean previousVisible;
        private final Field hiddenField;
        private final boolean previousHidden;

        private HiddenPartState(Object part, Field visibleField, boolean previousVisible, Field hiddenField, boolean previousHidden) {
            this.part = part;
            this.visibleField = visibleField;
            this.previousVisible = previousVisible;
            this.hiddenField = hiddenField;
            this.previousHidden = previousHidden;
        }
    }
}
