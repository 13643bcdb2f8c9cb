package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private static final class PlaybackProbeState {
        @Nullable String pose;
        @Nullable Float seconds;
        @Nullable Float ticks;
        @Nullable Float entered;
    }

    // Looks up the poser for the entity's species through the model repository, via reflection.
    @Nullable
    private static Object resolveRuntimePoser(@Nullable class_1297 entity, @Nullable Object delegate) {
        if (entity == null || delegate == null) {
            return null;
        }
        try {
            Object pokemon = invokeZeroArg(entity, "getPokemon");
            Object species = pokemon == null ? null : invokeZeroArg(pokemon, "getSpecies");
            Object baseId = species == null ? null : invokeZeroArg(species, "getResourceIdentifier");
            if (baseId == null) {
                return null;
            }
            Class<?> repoClass = Class.forName(
                    "com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
            Field instanceField = repoClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object repo = instanceField.get(null);
            if (repo == null) {
                return null;
            }
            for (Method method : repoClass.getMethods()) {
                if (method.getName().equals("getPoser")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isInstance(baseId)
                        && method.getParameterTypes()[1].isInstance(delegate)) {
                    return method.invoke(repo, baseId, delegate);
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String simplifyFamilyName(Class<?> type) {
        if (type == null) {
            return "null";
        }
        String name = type.getSimpleName();
        if (name == null || name.isBlank()) {
            name = type.getName();
        }
        return name;
    }

    @Nullable
    private static String safeToString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        try {
            String s = String.valueOf(value);
            return s != null && !s.isBlank() ? s : null;
        } catch (Throwable ignored) {
            return value.getClass().getName();
        }
    }

    private static final Map<Integer, PlaybackProbeState> PLAYBACK_PROBE = new HashMap<>();

    @Nullable
    private static String summarizeDelegateAssetBinding(@Nullable class_1297 entity, @Nullable Object delegate,
            @Nullable Object currentModel,
            @Nullable String currentPose) {
        List<String> bits = new ArrayList<>();
        Object poser = resolveRuntimePoser(entity, delegate);
        addPlaybackBit(bits, "pose", currentPose);
        String modelBindings = summarizeBindingSurface(currentModel, currentPose);
        String poserBindings = summarizeBindingSurface(poser, currentPose);
        if (modelBindings != null) {
            bits.add("modelBinding=" + modelBindings);
        }
        if (poserBindings != null) {
            bits.add("poserBinding=" + poserBindings);
        }
        return bits.isEmpty() ? null : String.join(", ", bits);
    }

    @Nullable
    private static String summarizeBindingSurface(@Nullable Object source, @Nullable String currentPose) {
        if (source == null) {
            return null;
        }
        LinkedHashMap<String, Object> candidates = new LinkedHashMap<>();
        collectBindingCandidate(candidates, source, "getAnimations");
        collectBindingCandidate(candidates, source, "getPoses");
        collectBindingCandidate(candidates, source, "getPoseTypes");
        collectBindingCandidate(candidates, source, "getStatefulAnimations");
        collectBindingCandidate(candidates, source, "getIdleAnimations");
        collectBindingCandidate(candidates, source, "getMovingAnimations");
        collectFieldBindingCandidate(candidates, source, "animations");
        collectFieldBindingCandidate(candidates, source, "namedAnimations");
        collectFieldBindingCandidate(candidates, source, "animationMap");
        collectFieldBindingCandidate(candidates, source, "animationSets");
        collectFieldBindingCandidate(candidates, source, "poses");
        collectFieldBindingCandidate(candidates, source, "poseTypes");
        collectFieldBindingCandidate(candidates, source, "poseAnimations");
        collectFieldBindingCandidate(candidates, source, "statefulAnimations");
        if (candidates.isEmpty()) {
            return null;
        }
        List<String> bits = new ArrayList<>();
        for (Map.Entry<String, Object> entry : candidates.entrySet()) {
            String surface = summarizeBindingCandidate(entry.getKey(), entry.getValue(), currentPose);
            if (surface != null && !surface.isBlank()) {
                bits.add(surface);
            }
        }
        return bits.isEmpty() ? null : String.join("; ", bits);
    }

    private static void collectBindingCandidate(Map<String, Object> out, Object source, String methodName) {
        Object value = invokeZeroArg(source, methodName);
        if (value != null) {
            out.put(methodName, value);
        }
    }

    private static void collectFieldBindingCandidate(Map<String, Object> out, Object source, String fieldName) {
        Object value = readFieldRecursive(source, fieldName);
        if (value != null) {
            out.put(fieldName, value);
        }
    }

    @Nullable
    private static String summarizeBindingCandidate(String label, @Nullable Object value,
            @Nullable String currentPose) {
        if (value instanceof Map<?, ?> map) {
            List<String> keys = new ArrayList<>();
            for (Object key : map.keySet()) {
                if (key == null) {
                    continue;
                }
                String s = String.valueOf(key);
                if (s != null && !s.isBlank()) {
                    keys.add(s);
                }
            }
            if (keys.isEmpty()) {
                return null;
            }
            Collections.sort(keys);
            List<String> interesting = filterInterestingKeys(keys);
            String matched = findBestBindingKey(keys, currentPose);
            return label
                    + "Keys="
                    + limitStrings(interesting.isEmpty() ? keys : interesting, 10)
                    + (matched == null ? "" : (" matched=" + matched));
        }
        if (value instanceof Collection<?> collection) {
            List<String> names = new ArrayList<>();
            for (Object element : collection) {
                String s = extractBindingName(element);
                if (s != null && !s.isBlank()) {
                    names.add(s);
                }
            }
            if (names.isEmpty()) {
                return null;
            }
            Collections.sort(names);
            List<String> interesting = filterInterestingKeys(names);
            String matched = findBestBindingKey(names, currentPose);
            return label
                    + "Entries="
                    + limitStrings(interesting.isEmpty() ? names : interesting, 10)
                    + (matched == null ? "" : (" matched=" + matched));
        }
        return null;
    }

    private static List<String> filterInterestingKeys(List<String> keys) {
        List<String> interesting = new ArrayList<>();
        for (String key : keys) {
            String normalized = key.toLowerCase(Locale.ROOT);
            if (normalized.contains("walk")
                    || normalized.contains("run")
                    || normalized.contains("idle")
                    || normalized.contains("stand")
                    || normalized.contains("fly")
                    || normalized.contains("hover")
                    || normalized.contains("swim")
                    || normalized.contains("move")
                    || normalized.contains("ground")) {
                interesting.add(key);
            }
        }
        return interesting;
    }

    @Nullable
    private static String findBestBindingKey(List<String> keys, @Nullable String currentPose) {
        if (currentPose == null || currentPose.isBlank()) {
            return null;
        }
        String poseNorm = currentPose.toLowerCase(Locale.ROOT);
        for (String key : keys) {
            if (key != null && key.toLowerCase(Locale.ROOT).equals(poseNorm)) {
                return key;
            }
        }
        for (String key : keys) {
            String norm = key == null ? "" : key.toLowerCase(Locale.ROOT);
            if (!norm.isBlank() && (norm.contains(poseNorm) || poseNorm.contains(norm))) {
                return key;
            }
        }
        return null;
    }

    @Nullable
    private static String extractBindingName(@Nullable Object element) {
        if (element == null) {
            return null;
        }
        if (element instanceof String s) {
            return s;
        }
        Object named = firstNonNull(
                invokeZeroArg(element, "getName"),
                invokeZeroArg(element, "getPoseName"),
                invokeZeroArg(element, "getIdentifier"),
                readFieldRecursive(element, "name"),
                readFieldRecursive(element, "identifier"));
        if (named != null) {
            return safeToString(named);
        }
        return safeToString(element);
    }

    private static String limitStrings(List<String> values, int limit) {
        List<String> out = new ArrayList<>();
        int count = 0;
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            out.add(value);
            count++;
            if (count >= limit) {
                break;
            }
        }
        if (values.size() > out.size()) {
            out.add("...+" + (values.size() - out.size()));
        }
        return out.toString();
    }

    @Nullable
    private static String summarizeDelegatePlaybackProbe(@Nullable Object delegate, @Nullable String currentPose) {
        if (delegate == null) {
            return null;
        }
        Float seconds = coerceFloat(firstNonNull(
                invokeZeroArg(delegate, "getAnimationSeconds"),
                readFieldRecursive(delegate, "animationSeconds"),
                readFieldRecursive(delegate, "currentAnimationSeconds")));
        Float ticks = coerceFloat(firstNonNull(
                invokeZeroArg(delegate, "getAnimationTicks"),
                readFieldRecursive(delegate, "animationTicks"),
                readFieldRecursive(delegate, "currentAnimationTicks")));
        Float entered = coerceFloat(firstNonNull(
                readFieldRecursive(delegate, "timeEnteredPose"),
                readFieldRecursive(delegate, "poseEnteredTime"),
                readFieldRecursive(delegate, "enteredPoseAt")));
        if (seconds == null && ticks == null && entered == null) {
            return null;
        }
        int key = System.identityHashCode(delegate);
        PlaybackProbeState prev = PLAYBACK_PROBE.get(key);
        PlaybackProbeState next = new PlaybackProbeState();
        next.pose = currentPose;
        next.seconds = seconds;
        next.ticks = ticks;
        next.entered = entered;
        PLAYBACK_PROBE.put(key, next);
        List<String> bits = new ArrayList<>();
        addPlaybackBit(bits, "pose", currentPose);
        addPlaybackBit(bits, "seconds", seconds);
        addPlaybackBit(bits, "ticks", ticks);
        addPlaybackBit(bits, "entered", entered);
        if (prev != null) {
            Float ds = delta(seconds, prev.seconds);
            Float dt = delta(ticks, prev.ticks);
            Float de = delta(entered, prev.entered);
            addPlaybackBit(bits, "deltaSeconds", ds);
            addPlaybackBit(bits, "deltaTicks", dt);
            addPlaybackBit(bits, "deltaEntered", de);
            boolean samePose = java.util.Objects.equals(currentPose, prev.pose);
            if (samePose && seconds != null && prev.seconds != null && (seconds + 0.0001F) < prev.seconds) {
                bits.add("resetLikely=secondsRewound");
            }
            if (samePose && entered != null && prev.entered != null && !java.util.Objects.equals(entered, prev.entered)) {
                bits.add("relatchLikely=enteredChanged");
            }
            if (samePose && ds != null && ds > 1.15F) {
                bits.add("speedLikely=deltaSecondsHigh");
            }
            if (samePose && dt != null && dt > 2.25F) {
                bits.add("speedLikely=deltaTicksHigh");
            }
            if (!samePose && prev.pose != null && currentPose != null) {
                bits.add("poseChanged=" + prev.pose + "->" + currentPose);
            }
        } else {
            bits.add("probe=seeded");
        }
        return String.join(", ", bits);
    }

    @Nullable
    private static Float delta(@Nullable Float now, @Nullable Float prev) {
        if (now == null || prev == null) {
            return null;
        }
        return now - prev;
    }

    @Nullable
    private static Float coerceFloat(@Nullable Object value) {
        if (value instanceof Number n) {
            return n.floatValue();
        }
        if (value instanceof String s) {
            try {
                return Float.parseFloat(s);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private static String summarizeInternalGroundDriver(@Nullable class_1297 entity, @Nullable Object delegate,
            @Nullable Object currentModel,
            @Nullable String currentPose,
            @Nullable RenderState state) {
        List<String> bits = new ArrayList<>();
        addPlaybackBit(bits, "pose", currentPose);
        if (state != null) {
            bits.add("playerGround=" + state.onGround);
            bits.add("playerFly=" + state.flying);
            bits.add("playerSwim=" + state.swimming);
            bits.add("playerMove=" + state.moving);
        }
        Object poser = resolveRuntimePoser(entity, delegate);
        summarizeDriverCandidate(bits, "delegate", delegate, currentPose);
        summarizeDriverCandidate(bits, "model", currentModel, currentPose);
        summarizeDriverCandidate(bits, "poser", poser, currentPose);
        return bits.isEmpty() ? null : String.join(", ", bits);
    }

    private static void summarizeDriverCandidate(List<String> bits, String label, @Nullable Object source,
            @Nullable String currentPose) {
        if (source == null) {
            return;
        }
        String prefix = label + ".";
        addPlaybackBit(bits, prefix + "type", simplifyFamilyName(source.getClass()));
        addPlaybackBit(bits, prefix + "controller", extractDriverValue(source,
                "getAnimationController", "getAnimationState", "getLocomotionController", "getWalkController",
                "getStateMachine"));
        addPlaybackBit(bits, prefix + "clip", extractDriverValue(source,
                "getCurrentAnimation", "getCurrentClip", "getCurrentAnimationClip", "getCurrentTrack", "getAnimation"));
        addPlaybackBit(bits, prefix + "walk", extractDriverValue(source,
                "getWalkAnimation", "getWalkState", "getWalkCycle", "getLocomotionAnimation", "getMovementAnimation"));
        addPlaybackBit(bits, prefix + "rate", extractDriverValue(source,
                "getAnimationSpeed", "getAnimationRate", "getPlaybackRate", "getMovementSpeed", "getSpeed"));
        addPlaybackBit(bits, prefix + "blend", extractDriverValue(source,
                "getBlend", "getBlendWeight", "getPoseIntensity", "getTransitionProgress", "getAnimationProgress"));
        addPlaybackBit(bits, prefix + "trackers", summarizeInterestingMembers(source, currentPose));
    }

    @Nullable
    private static String extractDriverValue(Object source, String... methods) {
        for (String method : methods) {
            Object value = invokeZeroArg(source, method);
            if (value != null) {
                return safeToString(value);
            }
        }
        return null;
    }

    @Nullable
    private static String summarizeInterestingMembers(Object source, @Nullable String currentPose) {
        List<String> sample = new ArrayList<>();
        collectInterestingFields(sample, source, currentPose, 8);
        if (sample.isEmpty()) {
            collectInterestingGetters(sample, source, currentPose, 8);
        }
        return sample.isEmpty() ? null : sample.toString();
    }

    private static void collectInterestingFields(List<String> out, Object source, @Nullable String currentPose,
            int limit) {
        Set<String> seen = new LinkedHashSet<>();
        for (Class<?> cur = source.getClass(); cur != null && out.size() < limit; cur = cur.getSuperclass()) {
            for (Field field : cur.getDeclaredFields()) {
                if (out.size() >= limit) {
                    break;
                }
                String name = field.getName();
                if (!isInterestingDriverName(name, currentPose) || !seen.add(name)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(source);
                    String text = safeToString(compactProbeValue(value));
                    if (text != null) {
                        out.add(name + "=" + text);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void collectInterestingGetters(List<String> out, Object source, @Nullable String currentPose,
            int limit) {
        Set<String> seen = new LinkedHashSet<>();
        for (Method method : source.getClass().getMethods()) {
            if (out.size() >= limit) {
                break;
            }
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName();
            if ((!name.startsWith("get") && !name.startsWith("is")) || !isInterestingDriverName(name, currentPose)) {
                continue;
            }
            if (!seen.add(name)) {
                continue;
            }
            try {
                Object value = method.invoke(source);
                String text = safeToString(compactProbeValue(value));
                if (text != null) {
                    out.add(name + "=" + text);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isInterestingDriverName(@Nullable String name, @Nullable String currentPose) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String norm = name.toLowerCase(Locale.ROOT);
        if (currentPose != null && !currentPose.isBlank() && norm.contains(currentPose.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return norm.contains("anim")
                || norm.contains("pose")
                || norm.contains("walk")
                || norm.contains("move")
                || norm.contains("locom")
                || norm.contains("track")
                || norm.contains("clip")
                || norm.contains("blend")
                || norm.contains("speed")
                || norm.contains("state")
                || norm.contains("ground")
                || norm.contains("fly")
                || norm.contains("hover")
                || norm.contains("swim");
    }

    @Nullable
    private static Object compactProbeValue(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String || value.getClass().isEnum()) {
            return value;
        }
        if (value instanceof Map<?, ?> map) {
            List<String> sample = new ArrayList<>();
            int i = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sample.add(e.getKey() + "=" + simplifyValue(e.getValue()));
                if (++i >= 4) {
                    break;
                }
            }
            if (map.size() > 4) {
                sample.add("\u2026+" + (map.size() - 4));
            }
            return sample;
        }
        if (value instanceof Iterable<?> iterable) {
            List<String> sample = new ArrayList<>();
            int i = 0;
            for (Object e : iterable) {
                sample.add(simplifyValue(e));
                if (++i >= 4) {
                    break;
                }
            }
            return sample;
        }
        return simplifyFamilyName(value.getClass()) + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    private static String simplifyValue(@Nullable Object value) {
        String text = safeToString(compactProbeValue(value));
        return text == null ? "null" : text;
    }
}
