/*
 * Builds plain-text diagnostic lines about the local disguise, one looked-at remote player, or
 * every nearby player's sleep sync. Data flows from shared static holders
 * (PocketMorph.DISGUISE_STATE, SurrogateDisguiseController.INSTANCE, ClientDisguiseSyncManager)
 * into a surrogate entity, its delegate object and a backing Pokemon object. Those are mostly read
 * through reflection helpers that turn any failure into null, so an absent method or field shows
 * up as "null" text instead of an exception. Several summary strings are computed once and then
 * re-parsed by the heuristic classifiers further down. Nothing is cached between calls; each
 * builder reads live state and returns a fresh list.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class PreviewDebugUtil {
    /**
     * The private constructor keeps the class static-only; every member is a static helper.
     */
    private PreviewDebugUtil() {
    }

    /**
     * Produces the full local report in a fixed line order. Derived summaries (audit, family key,
     * transitions, classifier) reuse the strings computed in the delegate block. The method
     * returns early without the Pokemon section when neither the surrogate nor the preview yields
     * a backing Pokemon.
     */
    public static List<String> buildLines() {
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] Debug:");
        lines.add("[PocketMorph] debug: state=" + PocketMorph.DISGUISE_STATE.describeDetailed());
        lines.add("[PocketMorph] debug: preview=" + PocketMorph.VISUAL_PREVIEW_STATE.describe());
        lines.add("[PocketMorph] debug: surrogateKey=" + SurrogateDisguiseController.INSTANCE.getActiveKey());

        // The client may be null, so the player is only read when a client exists. describeEntity
        // prints "null" for either null case.
        class_310 client = class_310.method_1551();
        class_742 player = client != null ? client.field_1724 : null;
        class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        Object preview = PocketMorph.VISUAL_PREVIEW_STATE.getPreviewEntity();

        lines.add("[PocketMorph] debug: player=" + describeEntity(player));
        lines.add("[PocketMorph] debug: surrogate=" + describeEntity(surrogate));
        // If the surrogate is null, invokeZeroArg catches the resulting exception and readField
        // short-circuits on null, so the line reads "surrogate.aspects=null" instead of failing.
        lines.add("[PocketMorph] debug: surrogate.aspects=" + tryCollectionValue(surrogate, "getAspects", "aspects"));
        lines.add("[PocketMorph] debug: renderState=" + describeRenderState(SurrogateDisguiseController.INSTANCE.getRenderState()));
        lines.add("[PocketMorph] debug: clientScreen=" + describeClientScreen(client));

        // The tick and render snapshots are read once and shared by every line below that compares
        // the two phases, so all of those lines describe the same pair of snapshots.
        SurrogateDisguiseController.DelegateSnapshot tickSnapshot = SurrogateDisguiseController.INSTANCE.getLastTickSnapshot();
        SurrogateDisguiseController.DelegateSnapshot renderSnapshot = SurrogateDisguiseController.INSTANCE.getLastRenderSnapshot();
        lines.add("[PocketMorph] debug: delegateSnapshot.tick=" + describeDelegateSnapshot(tickSnapshot));
        lines.add("[PocketMorph] debug: delegateSnapshot.render=" + describeDelegateSnapshot(renderSnapshot));

        // Obtained reflectively from the surrogate; everything in the following block depends on
        // it being non-null.
        Object delegate = surrogate != null ? invokeZeroArg(surrogate, "getDelegate") : null;
        lines.add("[PocketMorph] debug: delegateClass=" + (delegate == null ? "null" : delegate.getClass().getName()));

        if (delegate != null) {
            Object pose = readDelegateCurrentPose(delegate);
            lines.add("[PocketMorph] debug: delegate.currentPose=" + pose);

            Object model = readDelegateCurrentModel(delegate);
            lines.add("[PocketMorph] debug: delegate.currentModelClass=" + (model == null ? "null" : model.getClass().getName()));

            // Both the getter call and the field read run before firstNonNull picks a value,
            // because varargs are evaluated eagerly. The getter result wins when it is non-null.
            lines.add("[PocketMorph] debug: delegate.currentAspects=" + firstNonNull(
                    invokeZeroArg(delegate, "getCurrentAspects"),
                    readField(delegate, "currentAspects")
            ));
            lines.add("[PocketMorph] debug: delegate.resolvedAssets=" + summarizeResolvedAssets(delegate, surrogate));
            // The field fallback tries "primaryAnimation" first and then "currentAnimation". Only
            // the first field that exists is read, even if its value is null.
            lines.add("[PocketMorph] debug: delegate.primaryAnimation=" + firstNonNull(
                    invokeZeroArg(delegate, "getPrimaryAnimation"),
                    readField(delegate, "primaryAnimation", "currentAnimation")
            ));
            // These five strings are built once and passed into the audit, family-key, transition
            // and classifier helpers. Each of those re-parses the text, so a change to their
            // format changes what the heuristics detect.
            String animationFields = summarizeAnimationFields(delegate);
            String stateDetails = summarizeDelegateState(delegate);
            String activeAnimations = summarizeActiveAnimations(delegate);
            String poseDetails = summarizeCurrentPoseDetails(delegate);
            String modelDetails = summarizeCurrentModelDetails(delegate);
            lines.add("[PocketMorph] debug: delegate.animationFields=" + animationFields);
            // assetBinding comes only from the tick snapshot. When no tick snapshot exists, the
            // line prints null even if a render snapshot is present.
            lines.add("[PocketMorph] debug: delegate.assetBinding=" + (tickSnapshot == null ? null : tickSnapshot.assetBinding));
            lines.add("[PocketMorph] debug: delegate.stateDetails=" + stateDetails);
            lines.add("[PocketMorph] debug: delegate.activeAnimations=" + activeAnimations);
            lines.add("[PocketMorph] debug: delegate.poseDetails=" + poseDetails);
            lines.add("[PocketMorph] debug: delegate.modelDetails=" + modelDetails);
            // The catalog lists up to 24 poses of the delegate's current model. It is passed to
            // the audit alongside the other summaries.
            String poseCatalog = summarizePoseCatalog(delegate);
            lines.add("[PocketMorph] debug: delegate.poseCatalog=" + poseCatalog);
            lines.add("[PocketMorph] debug: delegate.animationAudit=" + summarizeAnimationAudit(
                    delegate,
                    pose,
                    stateDetails,
                    activeAnimations,
                    poseDetails,
                    modelDetails,
                    poseCatalog,
                    tickSnapshot,
                    renderSnapshot
            ));
            lines.add("[PocketMorph] debug: delegate.familyKey=" + deriveFamilyKey(
                    delegate,
                    poseDetails,
                    modelDetails,
                    tickSnapshot,
                    renderSnapshot
            ));
            lines.add("[PocketMorph] debug: delegate.transitionDetails=" + summarizeTransitionDetails(
                    tickSnapshot,
                    renderSnapshot,
                    pose,
                    stateDetails,
                    activeAnimations,
                    poseDetails,
                    modelDetails
            ));
            lines.add("[PocketMorph] debug: delegate.classifier=" + classifyDelegate(
                    delegate,
                    pose,
                    stateDetails,
                    activeAnimations,
                    poseDetails,
                    modelDetails,
                    tickSnapshot,
                    renderSnapshot
            ));

            // hasMethod requires a public method with exactly one parameter. An overload with a
            // different arity does not count.
            lines.add("[PocketMorph] debug: delegate.has.setPoseToFirstSuitable=" + hasMethod(delegate, "setPoseToFirstSuitable", 1));
            lines.add("[PocketMorph] debug: delegate.has.setCurrentPose=" + hasMethod(delegate, "setCurrentPose", 1));
        }

        lines.add("[PocketMorph] debug: previewRefClass=" + (preview == null ? "null" : preview.getClass().getName()));

        // The backing Pokemon is taken from the surrogate first. The preview is consulted only
        // when the surrogate is absent or its getPokemon lookup yields null.
        Object pokemon = surrogate != null ? invokeZeroArg(surrogate, "getPokemon") : null;
        if (pokemon == null && preview != null) {
            pokemon = invokeZeroArg(preview, "getPokemon");
        }

        // Without a Pokemon, the bridge, pokemon.*, parsed-property, label-level and
        // ground-movement lines are all skipped.
        if (pokemon == null) {
            lines.add("[PocketMorph] debug: backingPokemon=null");
            return lines;
        }

        lines.add("[PocketMorph] debug: backingPokemonClass=" + pokemon.getClass().getName());
        // Tries four routes: direct getBehaviour, the alternate spelling getBehavior, and both
        // spellings reached through getForm. All four are evaluated, and the first non-null result
        // wins.
        Object behaviour = firstNonNull(
                invokeZeroArg(pokemon, "getBehaviour"),
                invokeZeroArg(pokemon, "getBehavior"),
                invokeChain(pokemon, "getForm", "getBehaviour"),
                invokeChain(pokemon, "getForm", "getBehavior")
        );
        // Each bridge line lists which of a fixed set of setter names the object exposes publicly.
        // A null behaviour prints "bridge.behaviour=null".
        lines.add("[PocketMorph] debug: " + describeBridgeSurface(surrogate, "bridge.entity"));
        lines.add("[PocketMorph] debug: " + describeBridgeSurface(pokemon, "bridge.pokemon"));
        lines.add("[PocketMorph] debug: " + describeBridgeSurface(behaviour, "bridge.behaviour"));

        // The species value is a showdown id, a name, or the raw species object, in that order of
        // preference. See tryReadPokemonSpecies.
        addPokemonLine(lines, "species", tryReadPokemonSpecies(pokemon));
        addPokemonLine(lines, "level", tryValue(pokemon, "getLevel", "level"));
        addPokemonLine(lines, "shiny", tryValue(pokemon, "isShiny", "shiny"));
        addPokemonLine(lines, "aspects", tryCollectionValue(pokemon, "getAspects", "aspects"));
        addPokemonLine(lines, "forcedAspects", tryCollectionValue(pokemon, "getForcedAspects", "forcedAspects"));
        addPokemonLine(lines, "scale", tryValue(pokemon, "getScale", "scale"));
        addPokemonLine(lines, "scaleModifier", tryValue(pokemon, "getScaleModifier", "scaleModifier"));
        addPokemonLine(lines, "nickname", tryValue(pokemon, "getNickname", "nickname"));
        addPokemonLine(lines, "form", tryValue(pokemon, "getForm", "form"));

        UUID ownerUuid = PocketMorph.DISGUISE_STATE.getOwnerUuid();
        SyncedDisguiseData localSynced = ownerUuid == null ? null : ClientDisguiseSyncManager.getRemoteState(ownerUuid);
        lines.add("[PocketMorph] debug: parsedProperties=" + PocketMorph.DISGUISE_STATE.getProperties());
        lines.add("[PocketMorph] debug: labelLevelOverride="
                + (localSynced == null ? "<none>" : String.valueOf(localSynced.labelLevelOverride()))
                + ", resolvedLabelLevel="
                + (localSynced == null ? "<local>" : String.valueOf(localSynced.resolvedShownLevel())));
        // With null synced data, describeGroundMovement still resolves a multiplier from
        // configuration but reports legacyEligible=false.
        lines.add("[PocketMorph] debug: groundMovement=" + describeGroundMovement(localSynced));
        lines.add("[PocketMorph] debug: note=method-based state read; compare player.* to surrogate.* for locomotion/water mismatches");
        return lines;
    }

    /**
     * Reports what this client holds for another player: cached synced disguise data, sleep-sync
     * source, the managed surrogate and its delegate, and a freshly built preview for comparison.
     * It returns early when the target is null or no synced state is cached.
     */
    public static List<String> buildRemoteLines(@Nullable class_742 targetPlayer) {
        List<String> lines = new ArrayList<>();
        if (targetPlayer == null) {
            lines.add("[PocketMorph] remote debug: target=null");
            return lines;
        }

        class_310 client = class_310.method_1551();
        // All lookups are keyed by the id from targetPlayer.method_5667(). The same key is used
        // for the synced state, the render state and the remote sleep source.
        SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(targetPlayer.method_5667());
        class_1297 managedSurrogate = RemoteDisguiseRenderManager.getRenderableEntity(targetPlayer, 0f);
        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForPlayer(targetPlayer.method_5667());
        String remoteSleepSource = ClientDisguiseSyncManager.getRemoteSleepSource(targetPlayer.method_5667());
        String vanillaSleepSource = SurrogateDisguiseController.resolvePlayerSleepingLikeReason(targetPlayer);

        lines.add("[PocketMorph] remote debug: target=" + describeEntity(targetPlayer));
        lines.add("[PocketMorph] remote debug: target.sleepLikeSource=" + vanillaSleepSource);
        // "cached" is true exactly when getRemoteSleepSource returned a non-null source for this
        // player.
        lines.add("[PocketMorph] remote debug: remoteSleepSync.cached=" + (remoteSleepSource != null)
                + ", source=" + remoteSleepSource);
        lines.add("[PocketMorph] remote debug: remoteState.present=" + (synced != null));
        // Without synced state there is nothing to describe or to build a preview from, so every
        // later line is skipped.
        if (synced == null) {
            lines.add("[PocketMorph] remote debug: note=no synced disguise state cached for looked-at player on this client");
            return lines;
        }

        lines.add("[PocketMorph] remote debug: remoteState.species=" + synced.species());
        lines.add("[PocketMorph] remote debug: remoteState.properties=" + synced.properties());
        lines.add("[PocketMorph] remote debug: remoteState.displayName=" + synced.resolvedDisplayName());
        lines.add("[PocketMorph] remote debug: remoteState.labelMode=" + synced.describeLabelMode());
        lines.add("[PocketMorph] remote debug: remoteState.labelLevelOverride="
                + synced.labelLevelOverride()
                + ", resolvedLabelLevel=" + synced.resolvedShownLevel());
        lines.add("[PocketMorph] remote debug: remoteState.abilities=fly=" + synced.canFly()
                + ", water=" + synced.canBreatheUnderwater()
                + ", fire=" + synced.canResistFire()
                + ", landSpeed=" + synced.canUseGroundedLandSpeedBoost()
                + ", miningHaste=" + synced.canUseGroundTypeMiningHaste());
        lines.add("[PocketMorph] remote debug: remoteState.baseStats=speed=" + synced.baseSpeedStat()
                + ", attack=" + synced.baseAttackStat());
        lines.add("[PocketMorph] remote debug: groundMovement=" + describeGroundMovement(synced));
        lines.add("[PocketMorph] remote debug: remoteState.hitboxOverride=" + synced.hitboxOverrideActive()
                + ", widthScale=" + synced.hitboxWidthScale()
                + ", heightScale=" + synced.hitboxHeightScale());
        lines.add("[PocketMorph] remote debug: remoteState.stepHeightOverride=" + synced.stepHeightOverrideActive()
                + ", amount=" + synced.stepHeightOverride());
        lines.add("[PocketMorph] remote debug: renderState=" + describeRenderState(renderState));
        lines.add("[PocketMorph] remote debug: managedSurrogate=" + describeEntity(managedSurrogate));

        // With no managed surrogate, the delegate block is skipped but the Pokemon and preview
        // sections below still run.
        Object delegate = managedSurrogate != null ? invokeZeroArg(managedSurrogate, "getDelegate") : null;
        lines.add("[PocketMorph] remote debug: delegateClass=" + (delegate == null ? "null" : delegate.getClass().getName()));
        if (delegate != null) {
            Object pose = readDelegateCurrentPose(delegate);
            Object model = readDelegateCurrentModel(delegate);
            lines.add("[PocketMorph] remote debug: delegate.currentPose=" + pose);
            lines.add("[PocketMorph] remote debug: delegate.currentModelClass=" + (model == null ? "null" : model.getClass().getName()));
            lines.add("[PocketMorph] remote debug: delegate.currentAspects=" + firstNonNull(
                    invokeZeroArg(delegate, "getCurrentAspects"),
                    readField(delegate, "currentAspects")
            ));
            lines.add("[PocketMorph] remote debug: delegate.resolvedAssets=" + summarizeResolvedAssets(delegate, managedSurrogate));
            lines.add("[PocketMorph] remote debug: delegate.primaryAnimation=" + firstNonNull(
                    invokeZeroArg(delegate, "getPrimaryAnimation"),
                    readField(delegate, "primaryAnimation", "currentAnimation")
            ));
            lines.add("[PocketMorph] remote debug: delegate.animationFields=" + summarizeAnimationFields(delegate));
            lines.add("[PocketMorph] remote debug: delegate.stateDetails=" + summarizeDelegateState(delegate));
            lines.add("[PocketMorph] remote debug: delegate.activeAnimations=" + summarizeActiveAnimations(delegate));
            lines.add("[PocketMorph] remote debug: delegate.poseDetails=" + summarizeCurrentPoseDetails(delegate));
            lines.add("[PocketMorph] remote debug: delegate.modelDetails=" + summarizeCurrentModelDetails(delegate));
        }

        // When the surrogate has a Pokemon, its data is printed with the "surrogatePokemon"
        // prefix. This allows a side-by-side comparison with the "previewPokemon" lines below.
        Object pokemon = managedSurrogate != null ? invokeZeroArg(managedSurrogate, "getPokemon") : null;
        if (pokemon != null) {
            lines.add("[PocketMorph] remote debug: surrogate.backingPokemonClass=" + pokemon.getClass().getName());
            addRemotePokemonLines(lines, pokemon, "surrogatePokemon");
        } else {
            lines.add("[PocketMorph] remote debug: surrogate.backingPokemonClass=null");
        }

        // The preview is built from the synced species and properties. It receives null for the
        // world argument when there is no client.
        CobblemonVisualResolver.PreviewResult previewResult = CobblemonVisualResolver.buildPreview(
                synced.species(),
                synced.properties(),
                client == null ? null : client.field_1687
        );
        lines.add("[PocketMorph] remote debug: previewBuild.attempted=" + previewResult.attempted()
                + ", ready=" + previewResult.ready()
                + ", detail=" + previewResult.detail()
                + ", objectClass=" + (previewResult.previewObject() == null ? "null" : previewResult.previewObject().getClass().getName()));

        // A preview with no object, or an object without getPokemon, gives the
        // "preview.backingPokemonClass=null" line.
        Object previewPokemon = previewResult.previewObject() == null ? null : invokeZeroArg(previewResult.previewObject(), "getPokemon");
        if (previewPokemon != null) {
            lines.add("[PocketMorph] remote debug: preview.backingPokemonClass=" + previewPokemon.getClass().getName());
            addRemotePokemonLines(lines, previewPokemon, "previewPokemon");
        } else {
            lines.add("[PocketMorph] remote debug: preview.backingPokemonClass=null");
        }

        // The preview object goes to deactivatePreviewEntity only after its Pokemon lines are
        // written. Any new reads of previewResult.previewObject() belong before this call.
        CobblemonVisualResolver.deactivatePreviewEntity(previewResult.previewObject());
        return lines;
    }

    /**
     * Collects sleep-sync diagnostics: local disguise and sync counters, the local surrogate's
     * pose, then a distance-ordered scan of other players. Each relevant player gets a candidate
     * line plus the full remote report when synced state exists.
     */
    public static List<String> buildSleepLines(@Nullable class_310 client) {
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] Sleep debug:");
        // A null client ends the report after the header and this line.
        if (client == null) {
            lines.add("[PocketMorph] sleep debug: client=null");
            return lines;
        }

        class_742 localPlayer = client.field_1724;
        lines.add("[PocketMorph] sleep debug: localPlayer=" + describeEntity(localPlayer));
        lines.add("[PocketMorph] sleep debug: localDisguise.has=" + PocketMorph.DISGUISE_STATE.hasDisguise()
                + ", state=" + PocketMorph.DISGUISE_STATE.describeDetailed());
        lines.add("[PocketMorph] sleep debug: localSleepLikeSource="
                + SurrogateDisguiseController.resolvePlayerSleepingLikeReason(localPlayer));
        // ageMs is -1 when no sync was ever recorded (timestamp 0 or less). Otherwise it is
        // clamped at 0, so a clock step backwards cannot give a negative age; for example,
        // now=10_500 and last=10_000 gives 500.
        long lastSleepSyncAt = ClientDisguiseSyncManager.getLastLocalSleepSyncAtMs();
        long ageMs = lastSleepSyncAt <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - lastSleepSyncAt);
        lines.add("[PocketMorph] sleep debug: localSleepSync="
                + "lastState=" + ClientDisguiseSyncManager.getLastLocalSleepSyncState()
                + ", lastSource=" + ClientDisguiseSyncManager.getLastLocalSleepSyncSource()
                + ", ageMs=" + ageMs
                + ", sends=" + ClientDisguiseSyncManager.getLocalSleepSyncSendCount()
                + ", lastDisguiseSyncSignature=" + ClientDisguiseSyncManager.getLastLocalDisguiseSyncSignature());
        // Uses the same -1 and clamp rule as the local age, applied to the last received remote
        // sleep packet.
        long lastRemoteSleepSyncAt = ClientDisguiseSyncManager.getLastRemoteSleepSyncAtMs();
        long remoteAgeMs = lastRemoteSleepSyncAt <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - lastRemoteSleepSyncAt);
        lines.add("[PocketMorph] sleep debug: remoteSleepPacketCounters="
                + "receives=" + ClientDisguiseSyncManager.getRemoteSleepSyncReceiveCount()
                + ", lastOwner=" + ClientDisguiseSyncManager.getLastRemoteSleepSyncOwnerUuid()
                + ", lastState=" + ClientDisguiseSyncManager.getLastRemoteSleepSyncState()
                + ", lastSource=" + ClientDisguiseSyncManager.getLastRemoteSleepSyncSource()
                + ", ageMs=" + remoteAgeMs);
        lines.add("[PocketMorph] sleep debug: localRenderState=" + describeRenderState(SurrogateDisguiseController.INSTANCE.getRenderState()));
        class_1297 localSurrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        lines.add("[PocketMorph] sleep debug: localSurrogate=" + describeEntity(localSurrogate));
        // Pose and animation lines for the local delegate appear only when the surrogate exists
        // and exposes a non-null getDelegate.
        Object localDelegate = localSurrogate == null ? null : invokeZeroArg(localSurrogate, "getDelegate");
        if (localDelegate != null) {
            lines.add("[PocketMorph] sleep debug: localDelegate.currentPose=" + readDelegateCurrentPose(localDelegate));
            lines.add("[PocketMorph] sleep debug: localDelegate.poseDetails=" + summarizeCurrentPoseDetails(localDelegate));
            lines.add("[PocketMorph] sleep debug: localDelegate.activeAnimations=" + summarizeActiveAnimations(localDelegate));
        }

        // The world is needed to list players. Without it, the scan and the summary line are
        // skipped.
        if (client.field_1687 == null) {
            lines.add("[PocketMorph] sleep debug: world=null; no remote players to inspect");
            return lines;
        }

        // A copy is sorted so the closest players are scanned first; this matters because the scan
        // stops after six candidates. distanceSquared returns 0 when the local player is null,
        // which leaves the original order in place.
        List<class_742> players = new ArrayList<>(client.field_1687.method_18456());
        players.sort((a, b) -> Double.compare(distanceSquared(localPlayer, a), distanceSquared(localPlayer, b)));

        int candidates = 0;
        int scanned = 0;
        for (class_742 targetPlayer : players) {
            // Skips null entries and the viewer's own entry by id, so the local player never
            // counts as a remote candidate.
            if (targetPlayer == null || (localPlayer != null && targetPlayer.method_5667().equals(localPlayer.method_5667()))) {
                continue;
            }
            // scanned counts every other player visited before the cap, including those later
            // rejected as not relevant.
            scanned++;

            SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(targetPlayer.method_5667());
            String remoteSleepSource = ClientDisguiseSyncManager.getRemoteSleepSource(targetPlayer.method_5667());
            String vanillaSleepSource = SurrogateDisguiseController.resolvePlayerSleepingLikeReason(targetPlayer);
            // 96.0 blocks is the cutoff in straight-line distance. With no local player, every
            // target counts as close enough because its distance is 0.
            double distance = Math.sqrt(distanceSquared(localPlayer, targetPlayer));
            boolean closeEnough = localPlayer == null || distance <= 96.0;
            // A player is listed if any one signal holds: cached synced state, a cached remote
            // sleep source, a vanilla sleep-like reason, or proximity. For example, a player 120
            // away with none of these is skipped.
            boolean relevant = synced != null || remoteSleepSource != null || vanillaSleepSource != null || closeEnough;
            if (!relevant) {
                continue;
            }

            // candidates is incremented before formatting, so numbering starts at #1. Locale.ROOT
            // keeps the distance decimal separator as '.'.
            candidates++;
            lines.add(String.format(
                    Locale.ROOT,
                    "[PocketMorph] sleep debug: remoteCandidate#%d name=%s uuid=%s distance=%.2f remoteState=%s remoteSleepCached=%s remoteSleepSource=%s vanillaSleepSource=%s pose=%s",
                    candidates,
                    targetPlayer.method_7334().getName(),
                    targetPlayer.method_5667(),
                    distance,
                    synced != null,
                    remoteSleepSource != null,
                    remoteSleepSource,
                    vanillaSleepSource,
                    String.valueOf(targetPlayer.method_18376())
            ));

            // buildRemoteLines is appended only when synced state exists. Without synced state it
            // would stop at its "remoteState.present=false" note anyway.
            if (synced != null) {
                lines.addAll(buildRemoteLines(targetPlayer));
            } else {
                lines.add("[PocketMorph] sleep debug: remoteCandidate#" + candidates + " has no synced disguise state; viewer will not render a transformed surrogate for this player.");
            }

            // The cap is checked after the candidate's lines are added, so the sixth candidate is
            // fully reported before the loop stops.
            if (candidates >= 6) {
                lines.add("[PocketMorph] sleep debug: remote scan truncated after 6 candidates");
                break;
            }
        }

        lines.add("[PocketMorph] sleep debug: remoteScan=scanned=" + scanned
                + ", candidates=" + candidates
                + ", note=run this on the viewer while the transformed host is sleeping; this command does not require crosshair targeting");
        return lines;
    }

    /**
     * Returns squared Euclidean distance from the three method_2331x coordinate getters. If either
     * entity is null it returns 0.0, which sorts those pairs first and makes the caller's distance
     * 0.
     */
    private static double distanceSquared(@Nullable class_1297 a, @Nullable class_1297 b) {
        if (a == null || b == null) {
            return 0.0D;
        }
        double dx = a.method_23317() - b.method_23317();
        double dy = a.method_23318() - b.method_23318();
        double dz = a.method_23321() - b.method_23321();
        return (dx * dx) + (dy * dy) + (dz * dz);
    }

    /**
     * Writes the remote Pokemon lines under a caller-chosen prefix, so surrogate and preview
     * Pokemon appear side by side with matching keys.
     */
    private static void addRemotePokemonLines(List<String> lines, Object pokemon, String prefix) {
        lines.add("[PocketMorph] remote debug: " + prefix + ".species=" + tryReadPokemonSpecies(pokemon));
        lines.add("[PocketMorph] remote debug: " + prefix + ".level=" + tryValue(pokemon, "getLevel", "level"));
        lines.add("[PocketMorph] remote debug: " + prefix + ".shiny=" + tryValue(pokemon, "isShiny", "shiny"));
        lines.add("[PocketMorph] remote debug: " + prefix + ".aspects=" + tryCollectionValue(pokemon, "getAspects", "aspects"));

        // Renderable aspects are read from the object returned by asRenderablePokemon. If that
        // call yields null, the line prints null instead of trying the aspects lookup.
        Object renderable = invokeZeroArg(pokemon, "asRenderablePokemon");
        lines.add("[PocketMorph] remote debug: " + prefix + ".renderableAspects=" + (renderable == null ? null : tryCollectionValue(renderable, "getAspects", "aspects")));
        lines.add("[PocketMorph] remote debug: " + prefix + ".scale=" + tryValue(pokemon, "getScale", "scale"));
        lines.add("[PocketMorph] remote debug: " + prefix + ".nickname=" + tryValue(pokemon, "getNickname", "nickname"));
        lines.add("[PocketMorph] remote debug: " + prefix + ".form=" + tryValue(pokemon, "getForm", "form"));
    }

    /**
     * Combines effective configuration with the synced base speed stat. baseSpeed is null when
     * synced is null, and that null is passed straight to resolveMultiplier.
     */
    private static String describeGroundMovement(@Nullable SyncedDisguiseData synced) {
        PocketMorphConfig.GroundMovementSpeedMode mode = PocketMorphConfig.getEffectiveGroundMovementSpeedMode();
        Integer baseSpeed = synced == null ? null : synced.baseSpeedStat();
        double multiplier = GroundMovementScaling.resolveMultiplier(
                baseSpeed,
                PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
                PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
        );
        // The first argument is true only in LEGACY_FAST_ONLY mode. The && short-circuit means
        // qualifies is not called at all when synced is null.
        boolean legacyEligible = synced != null && GroundedLandSpeedEligibility.qualifies(
                mode == PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY,
                PocketMorphConfig.isEffectiveGroundedLandSpeedForAllEligibleEnabled(),
                synced.canUseGroundedLandSpeedBoost(),
                synced.canFly(),
                synced.canBreatheUnderwater(),
                baseSpeed
        );
        // The multiplier is formatted with three decimals in Locale.ROOT; for example, 1.25 prints
        // as "1.250".
        return "mode=" + mode
                + ", baseSpeed=" + baseSpeed
                + ", multiplier=" + String.format(Locale.ROOT, "%.3f", multiplier)
                + ", legacyEligible=" + legacyEligible;
    }

    /**
     * Builds a comma-joined snapshot of one entity. The player-only water summary and the
     * living-only yaw and limb fields are added only when the runtime type matches those branches.
     */
    private static String describeEntity(@Nullable class_1297 entity) {
        if (entity == null) {
            return "null";
        }

        List<String> bits = new ArrayList<>();
        bits.add("class=" + entity.getClass().getName());
        // safePose and safeBool are used where a direct call might fail or the method might be
        // missing; "n/a" marks a boolean that could not be read.
        bits.add("pose=" + safePose(entity));
        bits.add("onGround=" + entity.method_24828());
        bits.add("touchingWater=" + entity.method_5799());
        bits.add("submerged=" + entity.method_5869());
        bits.add("swimming=" + safeBool(entity, "isSwimming"));
        if (entity instanceof class_1657 playerEntity) {
            bits.add("resolvedWater=" + PlayerEnvironmentStateResolver.resolveWaterState(playerEntity).debugSummary());
        }
        bits.add("sprinting=" + safeBool(entity, "isSprinting"));
        bits.add("sneaking=" + safeBool(entity, "isSneaking"));
        bits.add("yaw=" + entity.method_36454());
        bits.add("pitch=" + entity.method_36455());
        bits.add("velocity=" + entity.method_18798());
        bits.add("world=" + entity.method_37908().method_27983().method_29177());

        if (entity instanceof class_1309 living) {
            bits.add("bodyYaw=" + living.field_6283);
            bits.add("headYaw=" + living.method_5791());
            bits.add("handSwinging=" + living.field_6252);
            // The limb values sit on field_42108 and are read reflectively, trying a readable
            // field name and then a field_ name. The value is null if neither field exists.
            bits.add("limbPos=" + readField(living.field_42108, "pos", "field_23239"));
            bits.add("limbSpeed=" + readField(living.field_42108, "speed", "field_23240"));
        }

        // Status effects are added only when getActiveStatusEffects is publicly callable and
        // returns non-null.
        Object effects = invokeZeroArg(entity, "getActiveStatusEffects");
        if (effects != null) {
            bits.add("effects=" + effects);
        }

        return String.join(", ", bits);
    }

    /**
     * Calls method_18376 directly. If that throws anything, it falls back to a reflective getPose,
     * which itself returns null on failure.
     */
    private static Object safePose(class_1297 entity) {
        try {
            return entity.method_18376();
        } catch (Throwable ignored) {
            return invokeZeroArg(entity, "getPose");
        }
    }

    /**
     * Maps a null result, whether from a missing method or a method returning null, to "n/a".
     */
    private static Object safeBool(Object target, String methodName) {
        Object v = invokeZeroArg(target, methodName);
        return v == null ? "n/a" : v;
    }

    /**
     * Every local Pokemon line shares the "pokemon." key prefix, which distinguishes them from the
     * remote report's prefixes.
     */
    private static void addPokemonLine(List<String> lines, String label, @Nullable Object value) {
        lines.add("[PocketMorph] debug: pokemon." + label + "=" + value);
    }

    /**
     * Resolves species from getter or field, then prefers getShowdownId, then getName, and finally
     * falls back to the species object itself. A missing species returns null.
     */
    @Nullable
    private static Object tryReadPokemonSpecies(Object pokemon) {
        Object species = tryValue(pokemon, "getSpecies", "species");
        if (species == null) {
            return null;
        }

        Object showdown = invokeZeroArg(species, "getShowdownId");
        if (showdown != null) {
            return showdown;
        }

        Object name = invokeZeroArg(species, "getName");
        if (name != null) {
            return name;
        }

        return species;
    }

    /**
     * Collections are turned into their toString text here. Any other value, including null, is
     * returned unchanged.
     */
    @Nullable
    private static Object tryCollectionValue(Object target, String getterName, String fieldName) {
        Object value = tryValue(target, getterName, fieldName);
        if (value instanceof Collection<?> c) {
            return c.toString();
        }
        return value;
    }

    /**
     * Tries the public getter first. A getter that is missing, throws, or returns null all fall
     * through to the named field.
     */
    @Nullable
    private static Object tryValue(Object target, String getterName, String fieldName) {
        Object value = invokeZeroArg(target, getterName);
        if (value != null) {
            return value;
        }
        return readField(target, fieldName);
    }

    /**
     * Uses the getter first and then the "currentPose" field. It returns null if both are
     * unavailable.
     */
    @Nullable
    private static Object readDelegateCurrentPose(Object delegate) {
        Object value = invokeZeroArg(delegate, "getCurrentPose");
        if (value != null) {
            return value;
        }
        return readField(delegate, "currentPose");
    }

    /**
     * Uses the same getter-then-field order as the pose reader. The model it returns drives pose
     * details, model details, the pose catalog and the pose inventory.
     */
    @Nullable
    private static Object readDelegateCurrentModel(Object delegate) {
        Object value = invokeZeroArg(delegate, "getCurrentModel");
        if (value != null) {
            return value;
        }
        return readField(delegate, "currentModel");
    }

    /**
     * getMethod only finds public methods, including inherited ones. Any Throwable becomes null: a
     * missing method, an invocation failure, or a NullPointerException from a null target. A
     * method that legitimately returns null looks the same as a missing method.
     */
    @Nullable
    private static Object invokeZeroArg(Object target, String methodName) {
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each name in order and returns the value of the first field found, even if that value
     * is null, so later names are not consulted. If a field is found but setAccessible or get
     * throws, the next name is tried instead.
     */
    @Nullable
    private static Object readField(Object target, String... fieldNames) {
        if (target == null) {
            return null;
        }

        for (String name : fieldNames) {
            try {
                Field f = findField(target.getClass(), name);
                if (f == null) {
                    continue;
                }
                // Access is forced so private fields can be read. If the runtime refuses, the
                // catch below moves on to the next candidate name.
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Walks from the runtime class up through every superclass to Object, returning the first
     * declared field with that name. It returns null once the chain runs out.
     */
    @Nullable
    private static Field findField(Class<?> type, String name) {
        Class<?> cur = type;
        while (cur != null) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Prints the full class name, the simple name and the toString text of the current screen. It
     * prints "null" when there is no client or no screen.
     */
    private static String describeClientScreen(@Nullable class_310 client) {
        if (client == null || client.field_1755 == null) {
            return "null";
        }
        Object screen = client.field_1755;
        return screen.getClass().getName()
                + " simple=" + screen.getClass().getSimpleName()
                + " text=" + String.valueOf(screen);
    }

    /**
     * Flattens every RenderState field into one line. The held-item addon fallback text comes from
     * a static helper and does not depend on the given state.
     */
    private static String describeRenderState(SurrogateDisguiseController.RenderState state) {
        if (state == null) {
            return "null";
        }
        return "onGround=" + state.onGround
                + ", touchingWater=" + state.touchingWater
                + ", submerged=" + state.submerged
                + ", swimming=" + state.swimming
                + ", flying=" + state.flying
                + ", sleeping=" + state.sleeping
                + ", sleepingSource=" + state.sleepingSource
                + ", forcedRenderPose=" + state.forcedRenderPoseName
                + ", forcedPoseReason=" + state.forcedRenderPoseReason
                + ", heldItemVisual=" + state.heldItemVisualDebug
                + ", heldItemOrientation=" + state.heldItemVisualOrientationRule
                + ", heldItemFirstPerson=" + state.heldItemVisualFirstPersonRule
                + ", heldItemAddonFallback=" + PocketMorphHeldItemVisualTransform.describeAddonHeldItemFallbackDebug()
                + ", moving=" + state.moving
                + ", movement=" + state.movement
                + ", pose=" + state.pose
                + ", yaw=" + state.yaw
                + ", pitch=" + state.pitch
                + ", velocity=" + state.velocity;
    }

    /**
     * Assigns "|"-joined tags from the live render state plus the precomputed summary strings and
     * snapshot decisions. Tags appear in the order the checks run. "NO_CLEAR_HEURISTIC" is emitted
     * only when no check fires.
     */
    private static String classifyDelegate(
            Object delegate,
            @Nullable Object pose,
            String stateDetails,
            String activeAnimations,
            String poseDetails,
            String modelDetails,
            @Nullable SurrogateDisguiseController.DelegateSnapshot tickSnapshot,
            @Nullable SurrogateDisguiseController.DelegateSnapshot renderSnapshot
    ) {
        // Reads the controller's current render state, not a snapshot, so the environment tags
        // reflect the moment the report is built.
        SurrogateDisguiseController.RenderState renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
        String poseText = String.valueOf(pose).toLowerCase();
        String stateText = stateDetails == null ? "" : stateDetails.toLowerCase();
        String activeText = activeAnimations == null ? "" : activeAnimations.toLowerCase();
        String poseMeta = poseDetails == null ? "" : poseDetails.toLowerCase();
        String modelMeta = modelDetails == null ? "" : modelDetails.toLowerCase();
        List<String> tags = new ArrayList<>();

        // The environment tags are independent checks and can stack. For example, flying and
        // submerged together give AIR_IDLE or AIR_MOVE plus SWIM_IDLE or SWIM_MOVE. The land tag
        // requires neither flying nor submerged.
        if (renderState != null) {
            if (renderState.flying && !renderState.moving) {
                tags.add("AIR_IDLE");
            }
            if (renderState.flying && renderState.moving) {
                tags.add("AIR_MOVE");
            }
            if (renderState.submerged || renderState.swimming) {
                tags.add(renderState.moving ? "SWIM_MOVE" : "SWIM_IDLE");
            }
            if (!renderState.flying && !renderState.submerged && renderState.onGround) {
                tags.add(renderState.moving ? "LAND_MOVE" : "LAND_IDLE");
            }
        }

        // The pose test works on the lowercased text of the current pose. "standing" as a
        // substring is enough, so names such as "battle-standing" also match.
        boolean standingPose = poseText.contains("standing") || poseText.equals("standing") || poseText.contains("battle-standing");
        boolean waterState = renderState != null && (renderState.submerged || renderState.swimming || renderState.touchingWater);
        boolean airState = renderState != null && renderState.flying;
        boolean movingState = renderState != null && renderState.moving;
        // This matches when the state summary contains "poseintensity=0" as text, as written by
        // summarizeDelegateState's "poseIntensity=" bit.
        boolean zeroIntensity = stateText.contains("poseintensity=0") || stateText.contains("poseintensity=0.0");
        // The count comes from parsing the active-animation summary string; see
        // countAnimationEntries for how properties are excluded.
        int activeCount = countAnimationEntries(activeAnimations);
        String tickDecision = tickSnapshot == null || tickSnapshot.controllerDecision == null ? "" : tickSnapshot.controllerDecision.toLowerCase();
        String renderDecision = renderSnapshot == null || renderSnapshot.controllerDecision == null ? "" : renderSnapshot.controllerDecision.toLowerCase();
        String tickPose = tickSnapshot == null || tickSnapshot.currentPose == null ? "" : tickSnapshot.currentPose.toLowerCase();
        String renderPose = renderSnapshot == null || renderSnapshot.currentPose == null ? "" : renderSnapshot.currentPose.toLowerCase();
        String currentPoseText = String.valueOf(pose).toLowerCase();
        boolean hoverBucket = airState && !movingState;
        boolean moveBucket = airState && movingState;
        boolean swimBucket = waterState;
        // The hover, fly and swim pose flags look at the current pose and at both snapshot poses,
        // so a match in any one of the three sets the flag.
        boolean hoveringPose = currentPoseText.contains("hover") || tickPose.contains("hover") || renderPose.contains("hover");
        boolean flyingPose = currentPoseText.contains("fly") || tickPose.contains("fly") || renderPose.contains("fly");
        boolean swimPose = currentPoseText.contains("swim") || tickPose.contains("swim") || renderPose.contains("swim");
        // Divergence requires both snapshot poses to be present. An empty or blank pose on either
        // side never reports a divergence.
        boolean poseChangedBetweenPhases = !tickPose.isBlank() && !renderPose.isBlank() && !tickPose.equals(renderPose);
        boolean latchedReapply = tickDecision.contains("reapply latched") || renderDecision.contains("reapply latched");
        boolean blendNormalized = tickDecision.contains("blendnormalized") || renderDecision.contains("blendnormalized");

        // Example: flying, not moving, current pose "standing" produces AIR_IDLE followed by
        // POSE_FALLBACK_MISMATCH.
        if ((airState || waterState) && standingPose) {
            tags.add("POSE_FALLBACK_MISMATCH");
        }
        if (zeroIntensity && (airState || waterState)) {
            tags.add("ZERO_INTENSITY_ACTIVE");
        }
        if (activeCount >= 3) {
            tags.add("MULTI_ANIM_OVERLAP");
        }
        if (movingState && activeText.contains("idle")) {
            tags.add("IDLE_DURING_MOVE");
        }
        // Both transition and layer tags need an air or water state and at least two active
        // animation entries. They detect "transitions=" in the pose summary and "layer" in the
        // model summary.
        if ((airState || waterState) && poseMeta.contains("transitions=") && activeCount >= 2) {
            tags.add("TRANSITION_HEAVY");
        }
        if ((airState || waterState) && modelMeta.contains("layer") && activeCount >= 2) {
            tags.add("LAYERED_BLEND");
        }
        // HOVER_REENTRY_LATCH needs flying while stationary, a "fly" pose in some phase, and no
        // "hover" pose in any phase.
        if (hoverBucket && flyingPose && !hoveringPose) {
            tags.add("HOVER_REENTRY_LATCH");
        }
        if (swimBucket && flyingPose && !swimPose) {
            tags.add("SWIM_USING_FLY_POSE");
        }
        if (latchedReapply) {
            tags.add("POSE_REAPPLY_LOOP");
        }
        if (poseChangedBetweenPhases) {
            tags.add("POSE_PHASE_DIVERGENCE");
        }
        if (blendNormalized) {
            tags.add("BLEND_NORMALIZED");
        }

        if (tags.isEmpty()) {
            tags.add("NO_CLEAR_HEURISTIC");
        }

        return String.join("|", tags);
    }

    /**
     * Builds "|"-joined family tags from the disguise species name, the current pose details, the
     * model details and the snapshot decisions. "UNCLASSIFIED_FAMILY" is used when nothing
     * matches.
     */
    private static String deriveFamilyKey(
            Object delegate,
            String poseDetails,
            String modelDetails,
            @Nullable SurrogateDisguiseController.DelegateSnapshot tickSnapshot,
            @Nullable SurrogateDisguiseController.DelegateSnapshot renderSnapshot
    ) {
        List<String> tags = new ArrayList<>();
        // The species is trimmed and lowercased with Locale.ROOT before the substring checks
        // below; a null species becomes an empty string, which matches none of them.
        String species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
        String normalizedSpecies = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        String poseText = poseDetails == null ? "" : poseDetails.toLowerCase(Locale.ROOT);
        String modelText = modelDetails == null ? "" : modelDetails.toLowerCase(Locale.ROOT);
        String tickDecision = tickSnapshot == null || tickSnapshot.controllerDecision == null ? "" : tickSnapshot.controllerDecision.toLowerCase(Locale.ROOT);
        String renderDecision = renderSnapshot == null || renderSnapshot.controllerDecision == null ? "" : renderSnapshot.controllerDecision.toLowerCase(Locale.ROOT);

        boolean hasStanding = poseText.contains("standing");
        boolean hasWalk = poseText.contains("walk");
        boolean hasHover = poseText.contains("hover");
        boolean hasFly = poseText.contains("fly");
        // Any of "swim", "floating" or "water" in the pose text counts as a swim marker and rules
        // out the four-pose flyer tag.
        boolean hasSwim = poseText.contains("swim") || poseText.contains("floating") || poseText.contains("water");
        // Example: pose details mentioning standing, walk, hover and fly, with no swim marker,
        // yield SIMPLE_FLYER_4POSE.
        boolean simpleFlyer4Pose = hasStanding && hasWalk && hasHover && hasFly && !hasSwim;

        if (simpleFlyer4Pose) {
            tags.add("SIMPLE_FLYER_4POSE");
        }
        if (normalizedSpecies.contains("articuno") || normalizedSpecies.contains("zapdos") || normalizedSpecies.contains("moltres")) {
            tags.add("LEGENDARY_BIRD_GROUP");
        }
        if (normalizedSpecies.contains("banette")) {
            tags.add("BANETTE_GROUP");
        }
        // Either phase's decision containing "groundoverride=applied" is enough to add the tag.
        if (tickDecision.contains("groundoverride=applied") || renderDecision.contains("groundoverride=applied")) {
            tags.add("GROUND_OVERRIDE_ACTIVE");
        }
        if (modelText.contains("layers=")) {
            tags.add("MODEL_LAYER_META");
        }
        if (tags.isEmpty()) {
            tags.add("UNCLASSIFIED_FAMILY");
        }
        return String.join("|", tags);
    }

    /**
     * Lists poses, latched poses and decisions from both snapshots next to the current pose, plus
     * flags derived from the summaries. The result is the list's toString text, for example
     * "[current=..., tickPose=..., ...]".
     */
    private static String summarizeTransitionDetails(
            @Nullable SurrogateDisguiseController.DelegateSnapshot tickSnapshot,
            @Nullable SurrogateDisguiseController.DelegateSnapshot renderSnapshot,
            @Nullable Object pose,
            String stateDetails,
            String activeAnimations,
            String poseDetails,
            String modelDetails
    ) {
        List<String> bits = new ArrayList<>();
        String tickPose = tickSnapshot == null ? null : tickSnapshot.currentPose;
        String renderPose = renderSnapshot == null ? null : renderSnapshot.currentPose;
        String tickLatched = tickSnapshot == null ? null : tickSnapshot.latchedPose;
        String renderLatched = renderSnapshot == null ? null : renderSnapshot.latchedPose;
        String tickDecision = tickSnapshot == null ? null : tickSnapshot.controllerDecision;
        String renderDecision = renderSnapshot == null ? null : renderSnapshot.controllerDecision;

        bits.add("current=" + pose);
        bits.add("tickPose=" + tickPose);
        bits.add("renderPose=" + renderPose);
        bits.add("tickLatched=" + tickLatched);
        bits.add("renderLatched=" + renderLatched);
        bits.add("tickDecision=" + tickDecision);
        bits.add("renderDecision=" + renderDecision);
        // safeEquals treats two nulls as equal, so when both snapshots are missing poseChanged and
        // latchedChanged both print false.
        bits.add("poseChanged=" + !safeEquals(tickPose, renderPose));
        bits.add("latchedChanged=" + !safeEquals(tickLatched, renderLatched));
        bits.add("activeCount=" + countAnimationEntries(activeAnimations));
        bits.add("hasTransitions=" + (poseDetails != null && poseDetails.toLowerCase().contains("transitions=")));
        bits.add("hasLayers=" + (modelDetails != null && modelDetails.toLowerCase().contains("layers=")));
        // As in the classifier, this only checks for the "poseintensity=0" text in the lowercased
        // state summary.
        bits.add("zeroIntensity=" + (stateDetails != null && stateDetails.toLowerCase().contains("poseintensity=0")));
        return bits.toString();
    }

    /**
     * Null-safe equality: true when both are null, false when only one is null, otherwise
     * a.equals(b).
     */
    private static boolean safeEquals(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Counts top-level entries in a list string such as summarizeActiveAnimations output. Commas
     * split segments only at bracket depth 0, and a segment containing '=' at depth 0 is a
     * property and is not counted. Example: "[Primary, transition=false, Stateful, excluded=[a,
     * b]]" counts Primary and Stateful, giving 2.
     */
    private static int countAnimationEntries(String text) {
        // Null, "[]" and any text shorter than four characters return 0; for example, "[a]" is too
        // short to be counted.
        if (text == null || text.length() < 4 || "[]".equals(text)) {
            return 0;
        }
        int count = 0;
        int idx = text.indexOf('[');
        int end = text.lastIndexOf(']');
        // Parsing uses the first '[' and the last ']', so leading or trailing text outside the
        // outer brackets is ignored.
        if (idx < 0 || end <= idx) {
            return 0;
        }
        String inner = text.substring(idx + 1, end).trim();
        if (inner.isEmpty()) {
            return 0;
        }
        int depth = 0;
        boolean segmentIsProperty = false;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '=' && depth == 0) {
                segmentIsProperty = true;
            } else if (c == ',' && depth == 0) {
                if (!segmentIsProperty) {
                    count++;
                }
                segmentIsProperty = false;
            }
        }
        // The final segment has no trailing comma, so it is counted here unless it was a property.
        if (!segmentIsProperty) {
            count++;
        }
        return count;
    }

    /**
     * Prints every snapshot field in a fixed order, or "null" when no snapshot was recorded.
     */
    private static String describeDelegateSnapshot(SurrogateDisguiseController.DelegateSnapshot snapshot) {
        if (snapshot == null) {
            return "null";
        }
        return "phase=" + snapshot.phase
                + ", surrogate=" + snapshot.surrogateIdentity
                + ", delegate=" + snapshot.delegateIdentity
                + ", pose=" + snapshot.currentPose
                + ", model=" + snapshot.currentModelClass
                + ", familyKey=" + snapshot.familyKey
                + ", primary=" + snapshot.primaryAnimation
                + ", animation=" + snapshot.animationSummary
                + ", binding=" + snapshot.assetBinding
                + ", probe=" + snapshot.playbackProbe
                + ", driver=" + snapshot.internalDriverProbe
                + ", latched=" + snapshot.latchedPose
                + ", decision=" + snapshot.controllerDecision
                + ", state=" + snapshot.renderStateSummary
                + ", note=" + snapshot.note;
    }

    /**
     * Reads the base identifier through getPokemon, getSpecies and getResourceIdentifier, then
     * asks the Cobblemon VaryingModelRepository, loaded by name, for poser, texture and layers. If
     * base or delegate fail the instance checks, only the "base=" bit is returned.
     */
    private static String summarizeResolvedAssets(Object delegate, @Nullable class_1297 entity) {
        if (delegate == null) {
            return "delegate=null";
        }
        List<String> bits = new ArrayList<>();
        Object pokemon = entity == null ? null : invokeZeroArg(entity, "getPokemon");
        Object species = pokemon == null ? null : invokeZeroArg(pokemon, "getSpecies");
        Object base = species == null ? null : invokeZeroArg(species, "getResourceIdentifier");
        bits.add("base=" + base);

        try {
            // Classes are loaded and the INSTANCE field is read reflectively. A missing class or
            // field lands in the outer catch as "resolverErr=" with the exception's simple name.
            Class<?> repoClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
            Object repo = repoClass.getField("INSTANCE").get(null);
            Class<?> identifierClass = Class.forName("net.minecraft.class_2960");
            Class<?> posableStateClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.PosableState");
            if (base != null && identifierClass.isInstance(base) && posableStateClass.isInstance(delegate)) {
                java.lang.reflect.Method getPoser = repoClass.getMethod("getPoser", identifierClass, posableStateClass);
                java.lang.reflect.Method getTexture = repoClass.getMethod("getTexture", identifierClass, posableStateClass);
                java.lang.reflect.Method getLayers = repoClass.getMethod("getLayers", identifierClass, posableStateClass);

                // Each repository call has its own catch, so one failing lookup records
                // "ERR:<SimpleName>" for that value while the other two are still attempted.
                Object poser;
                try {
                    poser = getPoser.invoke(repo, base, delegate);
                } catch (Throwable t) {
                    poser = "ERR:" + t.getClass().getSimpleName();
                }
                Object texture;
                try {
                    texture = getTexture.invoke(repo, base, delegate);
                } catch (Throwable t) {
                    texture = "ERR:" + t.getClass().getSimpleName();
                }
                Object layers;
                try {
                    layers = getLayers.invoke(repo, base, delegate);
                } catch (Throwable t) {
                    layers = "ERR:" + t.getClass().getSimpleName();
                }

                // Only the poser's class name is printed. An "ERR:" string would print as
                // java.lang.String here, because it is a String object.
                bits.add("poser=" + (poser == null ? null : poser.getClass().getName()));
                bits.add("texture=" + texture);
                bits.add("layers=" + summarizeIterableCount(layers));
            }
        } catch (Throwable t) {
            bits.add("resolverErr=" + t.getClass().getSimpleName());
        }
        return String.join(", ", bits);
    }

    /**
     * Error strings pass through unchanged. An Iterable becomes its full count followed by up to
     * three sampled items, for example five items give "5[a, b, c]", and an empty Iterable gives
     * "0".
     */
    private static String summarizeIterableCount(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Iterable<?> iterable) {
            int count = 0;
            List<String> sample = new ArrayList<>();
            for (Object item : iterable) {
                if (count < 3) {
                    sample.add(String.valueOf(item));
                }
                count++;
            }
            return count + (sample.isEmpty() ? "" : sample.toString());
        }
        return String.valueOf(value);
    }

    /**
     * Gathers animation-related values from getters or fallback field names. Only non-null values
     * appear, so a delegate exposing none of them yields "[]".
     */
    private static String summarizeAnimationFields(Object delegate) {
        List<String> bits = new ArrayList<>();
        addAnimationBit(bits, "primary", firstNonNull(
                invokeZeroArg(delegate, "getPrimaryAnimation"),
                readField(delegate, "primaryAnimation")
        ));
        addAnimationBit(bits, "current", firstNonNull(
                invokeZeroArg(delegate, "getCurrentAnimation"),
                readField(delegate, "currentAnimation")
        ));
        addAnimationBit(bits, "stateful", firstNonNull(
                invokeZeroArg(delegate, "getStatefulAnimations"),
                readField(delegate, "statefulAnimations", "currentStatefulAnimations")
        ));
        addAnimationBit(bits, "seconds", firstNonNull(
                invokeZeroArg(delegate, "getAnimationSeconds"),
                readField(delegate, "animationSeconds", "currentAnimationSeconds")
        ));
        addAnimationBit(bits, "ticks", firstNonNull(
                invokeZeroArg(delegate, "getAnimationTicks"),
                readField(delegate, "animationTicks", "currentAnimationTicks")
        ));
        addAnimationBit(bits, "progress", firstNonNull(
                invokeZeroArg(delegate, "getAnimationProgress"),
                readField(delegate, "animationProgress", "poseProgress")
        ));
        // The entry time has no getter route. Three field names are tried, and the first one that
        // exists is used.
        addAnimationBit(bits, "entered", readField(delegate, "timeEnteredPose", "poseEnteredTime", "enteredPoseAt"));
        return bits.toString();
    }

    private static void addAnimationBit(List<String> bits, String label, @Nullable Object value) {
        if (value != null) {
            bits.add(label + "=" + value);
        }
    }

    /**
     * Returns the first non-null argument, or null if all are null or no arguments are passed.
     */
    @Nullable
    private static Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Summarizes pose intensity, timing, age and the numbers, markers and locators holders. Maps
     * and collections are included only when non-empty; numbers and markers are capped at eight
     * entries, while locators report only their size.
     */
    private static String summarizeDelegateState(Object delegate) {
        List<String> bits = new ArrayList<>();
        addAnimationBit(bits, "poseIntensity", invokeZeroArg(delegate, "getPoseIntensity"));
        addAnimationBit(bits, "seconds", invokeZeroArg(delegate, "getAnimationSeconds"));
        addAnimationBit(bits, "partial", invokeZeroArg(delegate, "getPartialTicks"));
        addAnimationBit(bits, "age", readField(delegate, "age"));
        Object numbers = invokeZeroArg(delegate, "getNumbers");
        if (numbers instanceof Map<?, ?> map && !map.isEmpty()) {
            bits.add("numbers=" + limitMap(map, 8));
        }
        Object markers = invokeZeroArg(delegate, "getRenderMarkers");
        if (markers instanceof Collection<?> c && !c.isEmpty()) {
            bits.add("markers=" + limitCollection(c, 8));
        }
        Object locators = invokeZeroArg(delegate, "getLocatorStates");
        if (locators instanceof Map<?, ?> map && !map.isEmpty()) {
            bits.add("locators=" + map.size());
        }
        return bits.isEmpty() ? "[]" : bits.toString();
    }

    /**
     * Prefers getAllActiveAnimations and falls back to getActiveAnimations only when the first
     * result is not Iterable. Null entries are skipped, and at most eight descriptions are kept.
     */
    private static String summarizeActiveAnimations(Object delegate) {
        Object active = invokeZeroArg(delegate, "getAllActiveAnimations");
        if (!(active instanceof Iterable<?>)) {
            active = invokeZeroArg(delegate, "getActiveAnimations");
        }
        if (active instanceof Iterable<?> iterable) {
            List<String> out = new ArrayList<>();
            for (Object anim : iterable) {
                if (anim == null) {
                    continue;
                }
                out.add(describeAnimation(anim));
                if (out.size() >= 8) {
                    break;
                }
            }
            return out.toString();
        }
        return "[]";
    }

    /**
     * Looks up the current pose by its string form in the model's getPoses map. It returns "null"
     * when the model, the pose name, the map or the entry is missing.
     */
    private static String summarizeCurrentPoseDetails(Object delegate) {
        Object model = readDelegateCurrentModel(delegate);
        Object poseName = readDelegateCurrentPose(delegate);
        if (model == null || poseName == null) {
            return "null";
        }
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (posesObj instanceof Map<?, ?> poses) {
            Object pose = poses.get(String.valueOf(poseName));
            if (pose == null) {
                return "null";
            }
            List<String> bits = new ArrayList<>();
            addAnimationBit(bits, "name", invokeZeroArg(pose, "getPoseName"));
            addAnimationBit(bits, "types", invokeZeroArg(pose, "getPoseTypes"));
            addAnimationBit(bits, "transformTicks", invokeZeroArg(pose, "getTransformTicks"));
            addAnimationBit(bits, "transformToTicks", invokeZeroArg(pose, "getTransformToTicks"));
            Object named = invokeZeroArg(pose, "getNamedAnimations");
            if (named instanceof Map<?, ?> map && !map.isEmpty()) {
                bits.add("namedAnims=" + map.keySet());
            }
            Object transitions = invokeZeroArg(pose, "getTransitions");
            if (transitions instanceof Map<?, ?> map && !map.isEmpty()) {
                bits.add("transitions=" + map.keySet());
            }
            Object anims = invokeZeroArg(pose, "getAnimations");
            // The pose's animations are expected as an array, and only its length is reported. A
            // non-array value is left out.
            if (anims != null && anims.getClass().isArray()) {
                bits.add("poseAnims=" + java.lang.reflect.Array.getLength(anims));
            }
            return bits.toString();
        }
        return "null";
    }

    /**
     * Reports whether the model's getCurrentState is the very same object as this delegate
     * (identity, not equals), along with part, pose and layer counts when those values have the
     * expected types.
     */
    private static String summarizeCurrentModelDetails(Object delegate) {
        Object model = readDelegateCurrentModel(delegate);
        if (model == null) {
            return "null";
        }
        List<String> bits = new ArrayList<>();
        Object state = invokeZeroArg(model, "getCurrentState");
        bits.add("currentStateMatches=" + (state == delegate));
        Object transformed = invokeZeroArg(model, "getTransformedParts");
        if (transformed != null && transformed.getClass().isArray()) {
            bits.add("transformedParts=" + java.lang.reflect.Array.getLength(transformed));
        }
        Object poses = invokeZeroArg(model, "getPoses");
        if (poses instanceof Map<?, ?> map) {
            bits.add("poseCount=" + map.size());
        }
        Object layers = invokeZeroArg(model, "getCurrentLayers");
        // Layers are counted by full iteration because an Iterable may not expose a size.
        if (layers instanceof Iterable<?> iterable) {
            int count = 0;
            for (Object ignored : iterable) {
                count++;
            }
            bits.add("layers=" + count);
        }
        return bits.toString();
    }

    /**
     * Describes at most 24 poses of the current model, in the map's iteration order, with types,
     * up to five animations, and up to five named-animation and transition keys. Example: 30 poses
     * print 24 entries plus "…+6 poses", while count= still shows 30.
     */
    private static String summarizePoseCatalog(Object delegate) {
        Object model = readDelegateCurrentModel(delegate);
        if (model == null) {
            return "model=null";
        }
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (posesObj instanceof Map<?, ?> poses) {
            List<String> out = new ArrayList<>();
            int count = 0;
            for (Map.Entry<?, ?> entry : poses.entrySet()) {
                Object pose = entry.getValue();
                String name = String.valueOf(entry.getKey());
                String types = summarizePoseTypes(pose);
                String animations = summarizePoseAnimations(pose, 5);
                String named = summarizeMapKeys(invokeZeroArg(pose, "getNamedAnimations"), 5);
                String transitions = summarizeMapKeys(invokeZeroArg(pose, "getTransitions"), 5);
                // The named and transitions parts are omitted when summarizeMapKeys returns an
                // empty string, which happens for a missing or empty map.
                out.add(name + "{types=" + types + ",anims=" + animations
                        + (named.isBlank() ? "" : ",named=" + named)
                        + (transitions.isBlank() ? "" : ",transitions=" + transitions) + "}");
                count++;
                if (count >= 24) {
                    if (poses.size() > count) {
                        out.add("…+" + (poses.size() - count) + " poses");
                    }
                    break;
                }
            }
            return "count=" + poses.size() + ",poses=" + out;
        }
        return "poses=null";
    }

    /**
     * Compares the expected environment bucket with the model's pose inventory and the current
     * pose, and lists "suspects" in check order. "NO_CLEAR_ANIMATION_AUDIT_MATCH" is used when
     * none fire. The driver and playback probes from both snapshots are appended verbatim.
     */
    private static String summarizeAnimationAudit(
            Object delegate,
            @Nullable Object pose,
            String stateDetails,
            String activeAnimations,
            String poseDetails,
            String modelDetails,
            String poseCatalog,
            @Nullable SurrogateDisguiseController.DelegateSnapshot tickSnapshot,
            @Nullable SurrogateDisguiseController.DelegateSnapshot renderSnapshot
    ) {
        // The inventory is gathered from the delegate's current model here, not from the
        // poseCatalog string, so it considers every pose rather than only the first 24.
        PoseInventory inv = collectPoseInventory(delegate);
        SurrogateDisguiseController.RenderState renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
        List<String> bits = new ArrayList<>();
        bits.add("expectedBucket=" + expectedAnimationBucket(renderState));
        bits.add("currentPose=" + pose);
        bits.add("poseCount=" + inv.poseCount);
        bits.add("names=" + inv.names);
        bits.add("traits=" + inv.traits());

        List<String> suspects = new ArrayList<>();
        String current = String.valueOf(pose).toLowerCase(Locale.ROOT);
        boolean water = renderState != null && (renderState.submerged || renderState.swimming || renderState.touchingWater);
        boolean air = renderState != null && renderState.flying;
        boolean moving = renderState != null && renderState.moving;

        if (inv.sparseBipedReusedWalkCandidate()) {
            suspects.add("SPARSE_BIPED_REUSED_WALK_CADENCE");
        }
        if (inv.sparseFlyerHoverCandidate()) {
            suspects.add("SPARSE_FLYER_HOVER_SELECTION");
        }
        if (air && moving && current.contains("walk")) {
            suspects.add("AIR_MOVE_USING_WALK_POSE");
        }
        if (air && !moving && current.contains("walk")) {
            suspects.add("AIR_IDLE_USING_WALK_POSE");
        }
        // Reuse of the walk pose while in water is flagged only when the model has no pose that
        // counts as a dedicated swim pose.
        if (water && current.contains("walk") && !inv.hasDedicatedSwimName) {
            suspects.add("SWIM_REUSES_WALK_POSE");
        }
        if ((current.contains("hover") || current.contains("fly")) && activeAnimations != null && activeAnimations.toLowerCase(Locale.ROOT).contains("transition")) {
            suspects.add("HOVER_OR_FLY_WITH_TRANSITION_ACTIVE");
        }
        // Both snapshots must exist. A null pose on both sides counts as equal through safeEquals.
        if (tickSnapshot != null && renderSnapshot != null && !safeEquals(tickSnapshot.currentPose, renderSnapshot.currentPose)) {
            suspects.add("TICK_RENDER_POSE_DIVERGENCE");
        }
        // This matches the "poseCount=3" text produced by summarizeCurrentModelDetails, but only
        // while in air or water.
        if (modelDetails != null && modelDetails.toLowerCase(Locale.ROOT).contains("posecount=3") && (air || water)) {
            suspects.add("VERY_SPARSE_ENVIRONMENTAL_POSE_SET");
        }
        if (suspects.isEmpty()) {
            suspects.add("NO_CLEAR_ANIMATION_AUDIT_MATCH");
        }
        bits.add("suspects=" + suspects);
        bits.add("activeCount=" + countAnimationEntries(activeAnimations));
        bits.add("currentPoseDetails=" + poseDetails);
        bits.add("tickDriver=" + (tickSnapshot == null ? null : tickSnapshot.internalDriverProbe));
        bits.add("renderDriver=" + (renderSnapshot == null ? null : renderSnapshot.internalDriverProbe));
        bits.add("tickPlayback=" + (tickSnapshot == null ? null : tickSnapshot.playbackProbe));
        bits.add("renderPlayback=" + (renderSnapshot == null ? null : renderSnapshot.playbackProbe));
        return bits.toString();
    }

    /**
     * Picks one bucket in priority order: flying, then submerged or swimming, then on ground,
     * otherwise falling. Example: flying while submerged gives AIR_*, and touchingWater alone
     * never gives SWIM_*.
     */
    private static String expectedAnimationBucket(@Nullable SurrogateDisguiseController.RenderState state) {
        if (state == null) {
            return "UNKNOWN";
        }
        if (state.flying) {
            return state.moving ? "AIR_MOVE" : "AIR_IDLE";
        }
        if (state.submerged || state.swimming) {
            return state.moving ? "SWIM_MOVE" : "SWIM_IDLE";
        }
        if (state.onGround) {
            return state.moving ? "LAND_MOVE" : "LAND_IDLE";
        }
        return state.moving ? "FALL_OR_AIR_MOVE" : "FALL_OR_AIR_IDLE";
    }

    /**
     * Scans every pose of the current model and sets inventory flags from each pose's lowercased
     * name, its pose types, and the text of up to twelve of its animations. Without a model or a
     * Map of poses, an empty inventory with count 0 is returned.
     */
    private static PoseInventory collectPoseInventory(Object delegate) {
        PoseInventory inv = new PoseInventory();
        Object model = readDelegateCurrentModel(delegate);
        Object posesObj = model == null ? null : invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses)) {
            return inv;
        }
        // poseCount is the raw map size, so poses whose names are blank are counted here even
        // though they are skipped below and missing from names.
        inv.poseCount = poses.size();
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            String name = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
            if (name.isBlank()) {
                continue;
            }
            Object pose = entry.getValue();
            inv.names.add(name);
            Set<String> types = readPoseTypesLower(pose);
            String animText = summarizePoseAnimations(pose, 12).toLowerCase(Locale.ROOT);
            boolean walkLike = name.contains("walk") || types.contains("walk");
            boolean hoverLike = name.contains("hover") || types.contains("hover");
            boolean flyLike = name.contains("fly") || name.contains("flight") || types.contains("fly") || types.contains("flying");
            boolean swimLike = name.contains("swim") || name.contains("float") || types.contains("swim") || types.contains("float");

            // Standing is recognized by the exact names "stand" or "idle", or by any name
            // containing "standing".
            if (name.equals("stand") || name.equals("standing") || name.contains("standing") || name.equals("idle")) {
                inv.hasStanding = true;
            }
            if (walkLike) {
                inv.hasWalk = true;
            }
            if (name.contains("run") || name.contains("sprint") || types.contains("run")) {
                inv.hasRun = true;
            }
            if (flyLike) {
                inv.hasFly = true;
            }
            if (hoverLike) {
                inv.hasHover = true;
            }
            // A swim-like pose counts as dedicated only if it is not also walk-, hover- or
            // fly-like. For example, "swim" typed [swim] qualifies, but "hover" typed [swim] does
            // not.
            if (swimLike && !walkLike && !hoverLike && !flyLike) {
                inv.hasDedicatedSwimName = true;
            }
            // The |= accumulation means a single walk-like pose setting a flag keeps it set for
            // the rest of the scan.
            if (walkLike) {
                inv.walkPoseTaggedSwim |= types.contains("swim");
                inv.walkPoseTaggedFly |= types.contains("fly") || types.contains("flying") || types.contains("hover");
                inv.walkPoseHasBipedWalk |= animText.contains("bipedwalk");
                inv.walkPoseHasBimanualSwing |= animText.contains("bimanual");
                inv.walkPoseHasQuadrupedWalk |= animText.contains("quadrupedwalk");
            }
            if (hoverLike) {
                inv.hoverPoseTaggedFly |= types.contains("fly") || types.contains("flying") || types.contains("hover");
                inv.hoverPoseTaggedSwim |= types.contains("swim") || types.contains("float");
                inv.hoverPoseUsesAirIdlePlaceholder |= animText.contains("air_idle") || animText.contains("airidle") || animText.contains("placeholder");
            }
        }
        return inv;
    }

    /**
     * Returns trimmed, lowercased, de-duplicated pose types in encounter order. A null pose or a
     * missing getPoseTypes gives an empty set, because invokeZeroArg absorbs the failure.
     */
    private static Set<String> readPoseTypesLower(@Nullable Object pose) {
        Set<String> out = new LinkedHashSet<>();
        Object types = invokeZeroArg(pose, "getPoseTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) {
                if (type != null) {
                    out.add(String.valueOf(type).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    private static String summarizePoseTypes(@Nullable Object pose) {
        Set<String> types = readPoseTypesLower(pose);
        return types.isEmpty() ? "[]" : types.toString();
    }

    /**
     * Lists the short names of the first max entries of the getAnimations array, followed by "…+N"
     * for the remainder. Example: seven animations with max 5 give five names plus "…+2". A
     * non-array value gives "[]".
     */
    private static String summarizePoseAnimations(@Nullable Object pose, int max) {
        Object anims = invokeZeroArg(pose, "getAnimations");
        if (anims == null || !anims.getClass().isArray()) {
            return "[]";
        }
        int len = java.lang.reflect.Array.getLength(anims);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < len && i < max; i++) {
            Object anim = java.lang.reflect.Array.get(anims, i);
            out.add(anim == null ? "null" : animationShortName(anim));
        }
        if (len > max) {
            out.add("…+" + (len - max));
        }
        return out.toString();
    }

    /**
     * Uses the simple class name alone when toString adds nothing beyond the class name. Otherwise
     * it appends the text with line breaks flattened to spaces and cut to 96 characters plus "…".
     */
    private static String animationShortName(Object anim) {
        if (anim == null) {
            return "null";
        }
        String cls = anim.getClass().getSimpleName();
        String text = String.valueOf(anim);
        if (text == null || text.equals(cls) || text.equals(anim.getClass().getName())) {
            return cls;
        }
        text = text.replace('\n', ' ').replace('\r', ' ');
        if (text.length() > 96) {
            text = text.substring(0, 96) + "…";
        }
        return cls + ":" + text;
    }

    /**
     * Returns an empty string, not "[]", for a non-map or an empty map, so callers can test for
     * blank and omit the field entirely.
     */
    private static String summarizeMapKeys(@Nullable Object value, int max) {
        if (!(value instanceof Map<?, ?> map) || map.isEmpty()) {
            return "";
        }
        List<String> out = new ArrayList<>();
        int i = 0;
        for (Object key : map.keySet()) {
            out.add(String.valueOf(key));
            if (++i >= max) {
                break;
            }
        }
        if (map.size() > max) {
            out.add("…+" + (map.size() - max));
        }
        return out.toString();
    }

    /**
     * Mutable flags filled by collectPoseInventory for one model, then read by the audit. The two
     * candidate methods combine these flags into yes/no signals.
     */
    private static final class PoseInventory {
        private final Set<String> names = new LinkedHashSet<>();
        private int poseCount;
        private boolean hasStanding;
        private boolean hasWalk;
        private boolean hasRun;
        private boolean hasFly;
        private boolean hasHover;
        private boolean hasDedicatedSwimName;
        private boolean walkPoseTaggedSwim;
        private boolean walkPoseTaggedFly;
        private boolean walkPoseHasBipedWalk;
        private boolean walkPoseHasBimanualSwing;
        private boolean walkPoseHasQuadrupedWalk;
        private boolean hoverPoseTaggedFly;
        private boolean hoverPoseTaggedSwim;
        private boolean hoverPoseUsesAirIdlePlaceholder;

        /**
         * Example: poses {standing, walk} where the walk animations contain "bipedwalk" and no
         * "quadrupedwalk", with no run pose, give true because the pose count of 2 is within the
         * limit of 5.
         */
        private boolean sparseBipedReusedWalkCandidate() {
            return hasStanding && hasWalk && !hasRun && poseCount <= 5 && walkPoseHasBipedWalk && !walkPoseHasQuadrupedWalk;
        }

        /**
         * Needs standing, walk and hover poses, no run pose, at most five poses, and a hover-like
         * pose tagged fly, flying or hover.
         */
        private boolean sparseFlyerHoverCandidate() {
            return hasStanding && hasWalk && hasHover && !hasRun && poseCount <= 5 && hoverPoseTaggedFly;
        }

        private String traits() {
            return "standing=" + hasStanding
                    + ",walk=" + hasWalk
                    + ",run=" + hasRun
                    + ",fly=" + hasFly
                    + ",hover=" + hasHover
                    + ",dedicatedSwim=" + hasDedicatedSwimName
                    + ",walkTaggedSwim=" + walkPoseTaggedSwim
                    + ",walkTaggedFly=" + walkPoseTaggedFly
                    + ",walkBiped=" + walkPoseHasBipedWalk
                    + ",walkBimanual=" + walkPoseHasBimanualSwing
                    + ",walkQuad=" + walkPoseHasQuadrupedWalk
                    + ",hoverTaggedFly=" + hoverPoseTaggedFly
                    + ",hoverTaggedSwim=" + hoverPoseTaggedSwim
                    + ",hoverAirIdlePlaceholder=" + hoverPoseUsesAirIdlePlaceholder
                    + ",sparseBipedCandidate=" + sparseBipedReusedWalkCandidate()
                    + ",sparseFlyerCandidate=" + sparseFlyerHoverCandidate();
        }
    }

    /**
     * Starts with the animation's simple class name and then adds each available property as
     * key=value. Excluded labels are capped at six, and the inner animation is shown by its simple
     * class name.
     */
    private static String describeAnimation(Object anim) {
        List<String> bits = new ArrayList<>();
        bits.add(anim.getClass().getSimpleName());
        addAnimationBit(bits, "transition", invokeZeroArg(anim, "isTransition"));
        addAnimationBit(bits, "duration", invokeZeroArg(anim, "getDuration"));
        addAnimationBit(bits, "endures", invokeZeroArg(anim, "getEnduresPrimaryAnimations"));
        addAnimationBit(bits, "started", invokeZeroArg(anim, "getStarted"));
        Object inner = invokeZeroArg(anim, "getAnimation");
        if (inner != null) {
            bits.add("inner=" + inner.getClass().getSimpleName());
        }
        Object excluded = invokeZeroArg(anim, "getExcludedLabels");
        if (excluded instanceof Collection<?> c && !c.isEmpty()) {
            bits.add("excluded=" + limitCollection(c, 6));
        }
        return String.join(", ", bits);
    }

    /**
     * Prints at most max entries as key=value, followed by "…+N" for the rest; for example, ten
     * entries with max 8 give eight entries plus "…+2".
     */
    private static String limitMap(Map<?, ?> map, int max) {
        List<String> out = new ArrayList<>();
        int i = 0;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.add(e.getKey() + "=" + e.getValue());
            if (++i >= max) {
                break;
            }
        }
        if (map.size() > max) {
            out.add("…+" + (map.size() - max));
        }
        return out.toString();
    }

    /**
     * Uses the same capping rule as limitMap, applied to collection elements in iteration order.
     */
    private static String limitCollection(Collection<?> c, int max) {
        List<String> out = new ArrayList<>();
        int i = 0;
        for (Object v : c) {
            out.add(String.valueOf(v));
            if (++i >= max) {
                break;
            }
        }
        if (c.size() > max) {
            out.add("…+" + (c.size() - max));
        }
        return out.toString();
    }

    /**
     * Calls each zero-argument method on the previous result and stops with null at the first null
     * link or failure; for example, "getForm" then "getBehaviour".
     */
    @Nullable
    private static Object invokeChain(Object target, String... methodNames) {
        Object cur = target;
        if (cur == null) {
            return null;
        }
        for (String methodName : methodNames) {
            cur = invokeZeroArg(cur, methodName);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    /**
     * Considers only public methods, including inherited ones, and the parameter count must match
     * exactly.
     */
    private static boolean hasMethod(Object target, String methodName, int parameterCount) {
        if (target == null) {
            return false;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == parameterCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the runtime class and which of the fixed list of fifteen setter names the object
     * exposes publicly, whatever their parameter lists are.
     */
    private static String describeBridgeSurface(@Nullable Object target, String label) {
        if (target == null) {
            return label + "=null";
        }

        List<String> present = new ArrayList<>();
        List<String> interesting = List.of(
                "setPoseType",
                "setPose",
                "setCurrentPose",
                "setAnimationPose",
                "setPoseToFirstSuitable",
                "setMoving",
                "setSwimming",
                "setFlying",
                "setTouchingWater",
                "setSubmergedInWater",
                "setOnGround",
                "setAnimationSpeed",
                "setBodyYaw",
                "setHeadYaw",
                "setVelocity"
        );

        for (String name : interesting) {
            if (hasNamedMethod(target, name)) {
                present.add(name);
            }
        }
        return label + ".class=" + target.getClass().getName() + ", methods=" + present;
    }

    /**
     * Matches by name alone among public methods, so any overload of that name counts.
     */
    private static boolean hasNamedMethod(Object target, String methodName) {
        if (target == null) {
            return false;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
}
