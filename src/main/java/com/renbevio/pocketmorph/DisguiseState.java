/*
 * Holds the client's current disguise: species, property string, owner, capability flags, base
 * stats, an optional nickname and preview status, all guarded by the instance lock. setDisguise
 * replaces the whole record and resets the nickname and preview fields, so setCustomDisplayName
 * and setPreviewState only take effect for that disguise when called after it; clear empties
 * everything. Strings pass through normalize, so empty or space-only text is stored as null, and a
 * disguise counts as active only while species is non-blank. describe and describeDetailed render
 * the state as one-line text.
 */
package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class DisguiseState {
    private @Nullable UUID ownerUuid;
    private @Nullable String species;
    private @Nullable String properties;

    private boolean canFly;
    private boolean canBreatheUnderwater;
    private boolean canResistFire;
    private boolean canUseGroundedLandSpeedBoost;
    private boolean canUseGroundTypeMiningHaste;
    /**
     * Null when unknown; describeCapabilities prints the speed stat only alongside the land-speed
     * flag, while baseAttackStat is printed whenever it is non-null.
     */
    private @Nullable Integer baseSpeedStat;
    private @Nullable Integer baseAttackStat;
    private @Nullable String customDisplayName;

    /**
     * When false, describeDetailed prints capabilities=unknown instead of listing the flags.
     */
    private boolean capabilitiesResolved;
    private boolean previewReady;
    private @Nullable String previewDetail;

    /**
     * Only species decides whether a disguise is active; since normalize turns empty or space-only
     * input into null, setDisguise with such a species leaves this false even though the other
     * fields are set.
     */
    public synchronized boolean hasDisguise() {
        return this.species != null && !this.species.isBlank();
    }

    public synchronized void setDisguise(@Nullable UUID ownerUuid,
                                         String species,
                                         @Nullable String properties,
                                         boolean canFly,
                                         boolean canBreatheUnderwater,
                                         boolean canResistFire,
                                         boolean canUseGroundedLandSpeedBoost,
                                         boolean canUseGroundTypeMiningHaste,
                                         @Nullable Integer baseSpeedStat,
                                         @Nullable Integer baseAttackStat,
                                         boolean capabilitiesResolved) {
        this.ownerUuid = ownerUuid;
        this.species = normalize(species);
        this.properties = normalize(properties);
        this.canFly = canFly;
        this.canBreatheUnderwater = canBreatheUnderwater;
        this.canResistFire = canResistFire;
        this.canUseGroundedLandSpeedBoost = canUseGroundedLandSpeedBoost;
        this.canUseGroundTypeMiningHaste = canUseGroundTypeMiningHaste;
        this.baseSpeedStat = baseSpeedStat;
        this.baseAttackStat = baseAttackStat;
        // A new disguise drops any nickname and preview status left from the previous one.
        this.customDisplayName = null;
        this.capabilitiesResolved = capabilitiesResolved;
        this.previewReady = false;
        this.previewDetail = null;
    }

    public synchronized void setPreviewState(boolean previewReady, @Nullable String previewDetail) {
        this.previewReady = previewReady;
        // Blank detail is stored as null, which describeDetailed prints as a plain unavailable.
        this.previewDetail = normalize(previewDetail);
    }

    public synchronized void clear() {
        this.ownerUuid = null;
        this.species = null;
        this.properties = null;
        this.canFly = false;
        this.canBreatheUnderwater = false;
        this.canResistFire = false;
        this.canUseGroundedLandSpeedBoost = false;
        this.canUseGroundTypeMiningHaste = false;
        this.baseSpeedStat = null;
        this.baseAttackStat = null;
        this.customDisplayName = null;
        this.capabilitiesResolved = false;
        this.previewReady = false;
        this.previewDetail = null;
    }

    public synchronized @Nullable UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    public synchronized @Nullable String getSpecies() {
        return this.species;
    }

    public synchronized @Nullable String getProperties() {
        return this.properties;
    }

    public synchronized boolean canFly() {
        return this.canFly;
    }

    public synchronized boolean canBreatheUnderwater() {
        return this.canBreatheUnderwater;
    }

    public synchronized boolean canResistFire() {
        return this.canResistFire;
    }

    public synchronized boolean canUseGroundedLandSpeedBoost() {
        return this.canUseGroundedLandSpeedBoost;
    }

    public synchronized boolean canUseGroundTypeMiningHaste() {
        return this.canUseGroundTypeMiningHaste;
    }

    public synchronized @Nullable Integer getBaseSpeedStat() {
        return this.baseSpeedStat;
    }

    public synchronized @Nullable Integer getBaseAttackStat() {
        return this.baseAttackStat;
    }

    /**
     * Empty or space-only names become null, the same result as clearCustomDisplayName.
     */
    public synchronized void setCustomDisplayName(@Nullable String customDisplayName) {
        this.customDisplayName = normalize(customDisplayName);
    }

    public synchronized void clearCustomDisplayName() {
        this.customDisplayName = null;
    }

    public synchronized @Nullable String getCustomDisplayName() {
        return this.customDisplayName;
    }

    public synchronized boolean capabilitiesResolved() {
        return this.capabilitiesResolved;
    }

    public synchronized boolean previewReady() {
        return this.previewReady;
    }

    public synchronized @Nullable String getPreviewDetail() {
        return this.previewDetail;
    }

    /**
     * Example: species fox, properties color=red and nickname Red give "fox color=red
     * [nickname=Red]"; with no properties only the species is used.
     */
    public synchronized String describe() {
        if (!hasDisguise()) {
            return "none";
        }

        String base = this.properties == null || this.properties.isBlank()
            ? this.species
            : this.species + " " + this.properties;
        if (this.customDisplayName != null && !this.customDisplayName.isBlank()) {
            return base + " [nickname=" + this.customDisplayName + "]";
        }
        return base;
    }

    /**
     * Preview reads ready, unavailable, or unavailable(detail), and a null nickname reads default.
     * Example: previewReady false with detail loading gives visual=unavailable(loading).
     */
    public synchronized String describeDetailed() {
        if (!hasDisguise()) {
            return "none";
        }

        String capabilityText = capabilitiesResolved ? describeCapabilities() : "unknown";
        String previewText = previewReady
            ? "ready"
            : previewDetail == null ? "unavailable" : "unavailable(" + previewDetail + ")";
        String nicknameText = this.customDisplayName == null ? "default" : this.customDisplayName;
        if (properties == null || properties.isBlank()) {
            return "species=" + species + ", properties=none, nickname=" + nicknameText
                + ", capabilities=" + capabilityText + ", visual=" + previewText;
        }
        return "species=" + species + ", properties=" + properties + ", nickname=" + nicknameText
            + ", capabilities=" + capabilityText + ", visual=" + previewText;
    }

    /**
     * Called only from describeDetailed, so it runs under that method's lock. Flags are listed in
     * a fixed order: canFly with baseAttackStat 80 gives "fly, base-attack(80)", and no entries
     * give none.
     */
    private String describeCapabilities() {
        List<String> capabilities = new ArrayList<>();
        if (this.canFly) {
            capabilities.add("fly");
        }
        if (this.canBreatheUnderwater) {
            capabilities.add("underwater");
        }
        if (this.canResistFire) {
            capabilities.add("fire");
        }
        if (this.canUseGroundedLandSpeedBoost) {
            capabilities.add(baseSpeedStat == null ? "land-speed" : "land-speed(" + baseSpeedStat + ")");
        }
        if (this.canUseGroundTypeMiningHaste) {
            capabilities.add("ground-haste");
        }
        if (baseAttackStat != null) {
            capabilities.add("base-attack(" + baseAttackStat + ")");
        }
        if (capabilities.isEmpty()) {
            return "none";
        }
        return String.join(", ", capabilities);
    }

    /**
     * Trims, then maps null or empty results to null, so stored strings are either null or
     * non-empty.
     */
    private static @Nullable String normalize(@Nullable String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
