/*
 * Holds one player's disguise snapshot and moves it through a buffer in a fixed field order. The
 * snapshot covers species, a properties string, ability flags, stats, name-label options, hitbox,
 * step-height and visual-size overrides, and battle markers. Instances come from fromLocal (local
 * DisguiseState, client config and preview entity), from read, or from the with* copy methods.
 * Each path runs through the full constructor, which trims and caps strings and clears any size
 * override whose numbers are not finite and positive. The visual-properties override and the three
 * battle fields are set after construction, only by read and by the with* copies, so write and
 * read must keep the same field order.
 */
package com.renbevio.pocketmorph;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.jetbrains.annotations.Nullable;

/**
 * Only the four non-final fields are set outside the constructor, and only on a fresh copy inside
 * this class, so a published instance is never changed afterwards.
 */
public final class SyncedDisguiseData {
    /**
     * These caps are used twice: the constructor truncates to them, and read and write pass them
     * as string bounds, so stored strings never exceed the bound the reader expects.
     */
    private static final int MAX_SPECIES_LENGTH = 128;
    private static final int MAX_PROPERTIES_LENGTH = 512;
    private static final int MAX_NICKNAME_LENGTH = 128;

    /**
     * Not checked or defaulted by the constructor; it is written to the buffer as given.
     */
    private final UUID ownerUuid;
    private final String species;
    /**
     * Null when the input was null or blank after trimming, never an empty string.
     */
    @Nullable
    private final String properties;
    /**
     * Not final because the constructor always nulls it; read and the with* copies set it
     * afterwards. When non-blank it takes priority over properties in renderProperties.
     */
    @Nullable
    private String visualPropertiesOverride;
    private final boolean canFly;
    private final boolean canBreatheUnderwater;
    private final boolean canResistFire;
    private final boolean canUseGroundedLandSpeedBoost;
    private final boolean canUseGroundTypeMiningHaste;
    @Nullable
    private final Integer baseSpeedStat;
    @Nullable
    private final Integer baseAttackStat;
    @Nullable
    private final String customDisplayName;
    private final boolean showLabelName;
    /**
     * Invariant: true only if showLabelName is also true, enforced in the constructor and again in
     * the getter.
     */
    private final boolean showLabelLevel;
    @Nullable
    private final Integer labelLevelOverride;
    /**
     * Invariant: true only if both scales are finite and above zero; when false the scales are
     * 1.0, so an inactive hitbox never carries stray numbers.
     */
    private final boolean hitboxOverrideActive;
    private final float hitboxWidthScale;
    private final float hitboxHeightScale;
    private final boolean stepHeightOverrideActive;
    private final float stepHeightOverride;
    private final boolean visualDimensionsActive;
    private final float visualWidth;
    private final float visualHeight;
    private final float visualEyeHeight;
    private final boolean realPlayerModelHiddenForBattle;
    /**
     * This UUID and the two faint-suppression fields start empty in every constructor call and are
     * carried across by read and by each with* copy.
     */
    @Nullable
    private UUID activeSelfBattlerBattlePokemonUuid;
    /**
     * When false, the UUID below is null for any value made through
     * withSelfBattlerFaintAnimationSuppressionPending, which drops the UUID whenever pending is
     * false.
     */
    private boolean selfBattlerFaintAnimationSuppressionPending;
    @Nullable
    private UUID selfBattlerFaintAnimationSuppressionPokemonUuid;

    /**
     * Short form without a label level override or battle hiding: delegates with
     * labelLevelOverride null and realPlayerModelHiddenForBattle false. fromLocal calls this form.
     */
    public SyncedDisguiseData(
            UUID ownerUuid,
            String species,
            @Nullable String properties,
            boolean canFly,
            boolean canBreatheUnderwater,
            boolean canResistFire,
            boolean canUseGroundedLandSpeedBoost,
            boolean canUseGroundTypeMiningHaste,
            @Nullable Integer baseSpeedStat,
            @Nullable Integer baseAttackStat,
            @Nullable String customDisplayName,
            boolean showLabelName,
            boolean showLabelLevel,
            boolean hitboxOverrideActive,
            float hitboxWidthScale,
            float hitboxHeightScale,
            boolean stepHeightOverrideActive,
            float stepHeightOverride,
            boolean visualDimensionsActive,
            float visualWidth,
            float visualHeight,
            float visualEyeHeight
    ) {
        this(
                ownerUuid,
                species,
                properties,
                canFly,
                canBreatheUnderwater,
                canResistFire,
                canUseGroundedLandSpeedBoost,
                canUseGroundTypeMiningHaste,
                baseSpeedStat,
                baseAttackStat,
                customDisplayName,
                showLabelName,
                showLabelLevel,
                null,
                hitboxOverrideActive,
                hitboxWidthScale,
                hitboxHeightScale,
                stepHeightOverrideActive,
                stepHeightOverride,
                visualDimensionsActive,
                visualWidth,
                visualHeight,
                visualEyeHeight,
                false
        );
    }

    /**
     * Same as the full constructor but with realPlayerModelHiddenForBattle fixed to false.
     */
    public SyncedDisguiseData(
            UUID ownerUuid,
            String species,
            @Nullable String properties,
            boolean canFly,
            boolean canBreatheUnderwater,
            boolean canResistFire,
            boolean canUseGroundedLandSpeedBoost,
            boolean canUseGroundTypeMiningHaste,
            @Nullable Integer baseSpeedStat,
            @Nullable Integer baseAttackStat,
            @Nullable String customDisplayName,
            boolean showLabelName,
            boolean showLabelLevel,
            @Nullable Integer labelLevelOverride,
            boolean hitboxOverrideActive,
            float hitboxWidthScale,
            float hitboxHeightScale,
            boolean stepHeightOverrideActive,
            float stepHeightOverride,
            boolean visualDimensionsActive,
            float visualWidth,
            float visualHeight,
            float visualEyeHeight
    ) {
        this(
                ownerUuid,
                species,
                properties,
                canFly,
                canBreatheUnderwater,
                canResistFire,
                canUseGroundedLandSpeedBoost,
                canUseGroundTypeMiningHaste,
                baseSpeedStat,
                baseAttackStat,
                customDisplayName,
                showLabelName,
                showLabelLevel,
                labelLevelOverride,
                hitboxOverrideActive,
                hitboxWidthScale,
                hitboxHeightScale,
                stepHeightOverrideActive,
                stepHeightOverride,
                visualDimensionsActive,
                visualWidth,
                visualHeight,
                visualEyeHeight,
                false
        );
    }

    /**
     * Every instance passes through here, so all checks below apply equally to local, received and
     * copied data; values that are already valid come out unchanged.
     */
    public SyncedDisguiseData(
            UUID ownerUuid,
            String species,
            @Nullable String properties,
            boolean canFly,
            boolean canBreatheUnderwater,
            boolean canResistFire,
            boolean canUseGroundedLandSpeedBoost,
            boolean canUseGroundTypeMiningHaste,
            @Nullable Integer baseSpeedStat,
            @Nullable Integer baseAttackStat,
            @Nullable String customDisplayName,
            boolean showLabelName,
            boolean showLabelLevel,
            @Nullable Integer labelLevelOverride,
            boolean hitboxOverrideActive,
            float hitboxWidthScale,
            float hitboxHeightScale,
            boolean stepHeightOverrideActive,
            float stepHeightOverride,
            boolean visualDimensionsActive,
            float visualWidth,
            float visualHeight,
            float visualEyeHeight,
            boolean realPlayerModelHiddenForBattle
    ) {
        this.ownerUuid = ownerUuid;
        // A null or blank species becomes "pokemon", so species is never null or empty; "  eevee "
        // is stored as "eevee".
        this.species = normalizeAndLimit(species, MAX_SPECIES_LENGTH, "pokemon");
        // Unlike species there is no fallback, so blank properties end up null.
        this.properties = normalizeAndLimit(properties, MAX_PROPERTIES_LENGTH, null);
        this.visualPropertiesOverride = null;
        this.canFly = canFly;
        this.canBreatheUnderwater = canBreatheUnderwater;
        this.canResistFire = canResistFire;
        this.canUseGroundedLandSpeedBoost = canUseGroundedLandSpeedBoost;
        this.canUseGroundTypeMiningHaste = canUseGroundTypeMiningHaste;
        this.baseSpeedStat = baseSpeedStat;
        this.baseAttackStat = baseAttackStat;
        // A blank custom name becomes null, which makes resolvedDisplayName fall back to the
        // prettified species.
        this.customDisplayName = normalizeAndLimit(customDisplayName, MAX_NICKNAME_LENGTH, null);
        this.showLabelName = showLabelName;
        // A level cannot be shown without the name: showLabelName false with showLabelLevel true
        // stores false.
        this.showLabelLevel = showLabelName && showLabelLevel;
        // Zero or negative becomes null and large values are capped, e.g. 0 gives null and 1500
        // gives 999.
        this.labelLevelOverride = normalizeLabelLevelOverride(labelLevelOverride);
        // NaN, infinities, zero or negative scales disable the override entirely rather than
        // clamping, e.g. width 1.5 with height 0 stores inactive with both scales 1.0.
        boolean validHitbox = hitboxOverrideActive
                && Float.isFinite(hitboxWidthScale)
                && Float.isFinite(hitboxHeightScale)
                && hitboxWidthScale > 0.0F
                && hitboxHeightScale > 0.0F;
        this.hitboxOverrideActive = validHitbox;
        this.hitboxWidthScale = validHitbox ? hitboxWidthScale : 1.0F;
        this.hitboxHeightScale = validHitbox ? hitboxHeightScale : 1.0F;
        // An invalid or non-positive step height disables the override and stores 0.0 as the
        // inactive value.
        boolean validStepHeight = stepHeightOverrideActive && Float.isFinite(stepHeightOverride) && stepHeightOverride > 0.0F;
        this.stepHeightOverrideActive = validStepHeight;
        this.stepHeightOverride = validStepHeight ? stepHeightOverride : 0.0F;
        // All three sizes must be finite and positive; one bad value, such as eye height 0, clears
        // all three to 0.0 and marks the sample inactive.
        boolean validVisualDimensions = visualDimensionsActive
                && Float.isFinite(visualWidth)
                && Float.isFinite(visualHeight)
                && Float.isFinite(visualEyeHeight)
                && visualWidth > 0.0F
                && visualHeight > 0.0F
                && visualEyeHeight > 0.0F;
        this.visualDimensionsActive = validVisualDimensions;
        this.visualWidth = validVisualDimensions ? visualWidth : 0.0F;
        this.visualHeight = validVisualDimensions ? visualHeight : 0.0F;
        this.visualEyeHeight = validVisualDimensions ? visualEyeHeight : 0.0F;
        this.realPlayerModelHiddenForBattle = realPlayerModelHiddenForBattle;
        // Always reset here; callers that need these values assign them on the returned object, as
        // read and the with* methods do.
        this.activeSelfBattlerBattlePokemonUuid = null;
        this.selfBattlerFaintAnimationSuppressionPending = false;
        this.selfBattlerFaintAnimationSuppressionPokemonUuid = null;
    }

    /**
     * Builds the local player's own snapshot from disguise state, client label settings and the
     * current preview entity; hitbox and step-height overrides are always sent inactive from this
     * path.
     */
    public static SyncedDisguiseData fromLocal(DisguiseState state, PocketMorphConfig.ClientConfigData clientConfig, UUID localPlayerUuid) {
        // Mirrors the constructor's default so the same species string is used for the
        // render-property lookup below.
        String species = state.getSpecies() == null ? "pokemon" : state.getSpecies();
        String syncedProperties = state.getProperties();
        Object preview = PocketMorph.VISUAL_PREVIEW_STATE.getPreviewEntity();
        String renderProperties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(species, syncedProperties);
        // Enriches the synced properties from the preview only when the locally rendered
        // properties equal the synced ones after trimming, with null treated as ""; if a different
        // local render source is in effect, the synced text is sent as it was.
        if (normalizedText(renderProperties).equals(normalizedText(syncedProperties))) {
            syncedProperties = CobblemonVisualResolver.enrichSyncedPropertiesForViewer(species, syncedProperties, preview);
        }
        // Sampled before construction; an inactive sample sends zeros, and the constructor
        // rechecks the numbers anyway.
        VisualDimensionSample visualSample = sampleLocalPreviewVisualDimensions(preview);
        // The label-level flag is pre-gated by the name flag here too, matching the constructor's
        // rule.
        return new SyncedDisguiseData(
                localPlayerUuid,
                species,
                syncedProperties,
                state.canFly(),
                state.canBreatheUnderwater(),
                state.canResistFire(),
                state.canUseGroundedLandSpeedBoost(),
                state.canUseGroundTypeMiningHaste(),
                state.getBaseSpeedStat(),
                state.getBaseAttackStat(),
                state.getCustomDisplayName(),
                clientConfig.visuals.showDisguiseLabelName,
                clientConfig.visuals.showDisguiseLabelName && clientConfig.visuals.showDisguiseLabelLevel,
                false,
                1.0F,
                1.0F,
                false,
                0.0F,
                visualSample.active(),
                visualSample.width(),
                visualSample.height(),
                visualSample.eyeHeight()
        );
    }

    /**
     * Reads fields in exactly the order write emits them; each nullable field and each optional
     * float group is preceded by a boolean presence flag, so adding or moving a field in one
     * method requires the same change in the other.
     */
    public static SyncedDisguiseData read(class_2540 buf) {
        UUID ownerUuid = buf.method_10790();
        String species = buf.method_10800(MAX_SPECIES_LENGTH);
        // Absent flag yields null, which the constructor keeps as null; a present but blank string
        // also becomes null there.
        @Nullable
        String properties = buf.readBoolean() ? buf.method_10800(MAX_PROPERTIES_LENGTH) : null;
        boolean canFly = buf.readBoolean();
        boolean canBreatheUnderwater = buf.readBoolean();
        boolean canResistFire = buf.readBoolean();
        boolean canUseGroundedLandSpeedBoost = buf.readBoolean();
        boolean canUseGroundTypeMiningHaste = buf.readBoolean();
        @Nullable
        Integer baseSpeedStat = buf.readBoolean() ? Integer.valueOf(buf.readInt()) : null;
        @Nullable
        Integer baseAttackStat = buf.readBoolean() ? Integer.valueOf(buf.readInt()) : null;
        @Nullable
        String customDisplayName = buf.readBoolean() ? buf.method_10800(MAX_NICKNAME_LENGTH) : null;
        boolean showLabelName = buf.readBoolean();
        boolean showLabelLevel = buf.readBoolean();
        @Nullable
        Integer labelLevelOverride = buf.readBoolean() ? Integer.valueOf(buf.readInt()) : null;
        // The floats are read only when the flag is set, matching write, which skips them for an
        // inactive override; the defaults match what the constructor stores for inactive values.
        boolean hitboxOverrideActive = buf.readBoolean();
        float hitboxWidthScale = hitboxOverrideActive ? buf.readFloat() : 1.0F;
        float hitboxHeightScale = hitboxOverrideActive ? buf.readFloat() : 1.0F;
        boolean stepHeightOverrideActive = buf.readBoolean();
        float stepHeightOverride = stepHeightOverrideActive ? buf.readFloat() : 0.0F;
        boolean visualDimensionsActive = buf.readBoolean();
        float visualWidth = visualDimensionsActive ? buf.readFloat() : 0.0F;
        float visualHeight = visualDimensionsActive ? buf.readFloat() : 0.0F;
        float visualEyeHeight = visualDimensionsActive ? buf.readFloat() : 0.0F;
        // Read here to keep wire order, but applied only after construction because the
        // constructor always nulls it.
        @Nullable
        String visualPropertiesOverride = buf.readBoolean() ? buf.method_10800(MAX_PROPERTIES_LENGTH) : null;
        boolean realPlayerModelHiddenForBattle = buf.readBoolean();
        @Nullable
        UUID activeSelfBattlerBattlePokemonUuid = buf.readBoolean() ? buf.method_10790() : null;
        boolean selfBattlerFaintAnimationSuppressionPending = buf.readBoolean();
        @Nullable
        UUID selfBattlerFaintAnimationSuppressionPokemonUuid = buf.readBoolean() ? buf.method_10790() : null;
        // Received values are revalidated like local ones, e.g. a received hitbox width of -1
        // turns the override off with scales 1.0.
        SyncedDisguiseData data = new SyncedDisguiseData(
                ownerUuid,
                species,
                properties,
                canFly,
                canBreatheUnderwater,
                canResistFire,
                canUseGroundedLandSpeedBoost,
                canUseGroundTypeMiningHaste,
                baseSpeedStat,
                baseAttackStat,
                customDisplayName,
                showLabelName,
                showLabelLevel,
                labelLevelOverride,
                hitboxOverrideActive,
                hitboxWidthScale,
                hitboxHeightScale,
                stepHeightOverrideActive,
                stepHeightOverride,
                visualDimensionsActive,
                visualWidth,
                visualHeight,
                visualEyeHeight,
                realPlayerModelHiddenForBattle
        );
        // Normalized the same way as withVisualPropertiesOverride, so a blank received override
        // becomes null and renderProperties falls back to properties.
        data.visualPropertiesOverride = normalizeAndLimit(visualPropertiesOverride, MAX_PROPERTIES_LENGTH, null);
        data.activeSelfBattlerBattlePokemonUuid = activeSelfBattlerBattlePokemonUuid;
        data.selfBattlerFaintAnimationSuppressionPending = selfBattlerFaintAnimationSuppressionPending;
        data.selfBattlerFaintAnimationSuppressionPokemonUuid = selfBattlerFaintAnimationSuppressionPokemonUuid;
        return data;
    }

    /**
     * Emits fields in the order read consumes them; optional values are written as a flag and then
     * the value only when present.
     */
    public void write(class_2540 buf) {
        buf.method_10797(this.ownerUuid);
        buf.method_10788(this.species, MAX_SPECIES_LENGTH);
        // Uses the same caps as read, and the constructor has already trimmed the stored strings
        // to at most that many characters.
        writeNullableString(buf, this.properties, MAX_PROPERTIES_LENGTH);
        buf.method_52964(this.canFly);
        buf.method_52964(this.canBreatheUnderwater);
        buf.method_52964(this.canResistFire);
        buf.method_52964(this.canUseGroundedLandSpeedBoost);
        buf.method_52964(this.canUseGroundTypeMiningHaste);
        // The boxed stat is unboxed only inside the null check, after the presence flag is
        // written.
        buf.method_52964(this.baseSpeedStat != null);
        if (this.baseSpeedStat != null) {
            buf.method_53002(this.baseSpeedStat);
        }
        buf.method_52964(this.baseAttackStat != null);
        if (this.baseAttackStat != null) {
            buf.method_53002(this.baseAttackStat);
        }
        writeNullableString(buf, this.customDisplayName, MAX_NICKNAME_LENGTH);
        buf.method_52964(this.showLabelName);
        buf.method_52964(this.showLabelLevel);
        buf.method_52964(this.labelLevelOverride != null);
        if (this.labelLevelOverride != null) {
            buf.method_53002(this.labelLevelOverride);
        }
        // Because the constructor guarantees an active override holds finite positive values, the
        // reader's defaults are used only when the override is off.
        buf.method_52964(this.hitboxOverrideActive);
        if (this.hitboxOverrideActive) {
            buf.method_52941(this.hitboxWidthScale);
            buf.method_52941(this.hitboxHeightScale);
        }
        buf.method_52964(this.stepHeightOverrideActive);
        if (this.stepHeightOverrideActive) {
            buf.method_52941(this.stepHeightOverride);
        }
        buf.method_52964(this.visualDimensionsActive);
        if (this.visualDimensionsActive) {
            buf.method_52941(this.visualWidth);
            buf.method_52941(this.visualHeight);
            buf.method_52941(this.visualEyeHeight);
        }
        // Written after the size groups and before the battle fields, the same position read uses.
        writeNullableString(buf, this.visualPropertiesOverride, MAX_PROPERTIES_LENGTH);
        buf.method_52964(this.realPlayerModelHiddenForBattle);
        buf.method_52964(this.activeSelfBattlerBattlePokemonUuid != null);
        if (this.activeSelfBattlerBattlePokemonUuid != null) {
            buf.method_10797(this.activeSelfBattlerBattlePokemonUuid);
        }
        buf.method_52964(this.selfBattlerFaintAnimationSuppressionPending);
        buf.method_52964(this.selfBattlerFaintAnimationSuppressionPokemonUuid != null);
        if (this.selfBattlerFaintAnimationSuppressionPokemonUuid != null) {
            buf.method_10797(this.selfBattlerFaintAnimationSuppressionPokemonUuid);
        }
    }

    public UUID ownerUuid() {
        return this.ownerUuid;
    }

    public String species() {
        return this.species;
    }

    @Nullable
    public String properties() {
        return this.properties;
    }

    @Nullable
    public String visualPropertiesOverride() {
        return this.visualPropertiesOverride;
    }

    /**
     * Returns the override when it is non-null and non-blank, otherwise the synced properties,
     * which may themselves be null.
     */
    @Nullable
    public String renderProperties() {
        return this.visualPropertiesOverride != null && !this.visualPropertiesOverride.isBlank()
                ? this.visualPropertiesOverride
                : this.properties;
    }

    public boolean canFly() {
        return this.canFly;
    }

    public boolean canBreatheUnderwater() {
        return this.canBreatheUnderwater;
    }

    public boolean canResistFire() {
        return this.canResistFire;
    }

    public boolean canUseGroundedLandSpeedBoost() {
        return this.canUseGroundedLandSpeedBoost;
    }

    public boolean canUseGroundTypeMiningHaste() {
        return this.canUseGroundTypeMiningHaste;
    }

    @Nullable
    public Integer baseSpeedStat() {
        return this.baseSpeedStat;
    }

    @Nullable
    public Integer baseAttackStat() {
        return this.baseAttackStat;
    }

    @Nullable
    public String customDisplayName() {
        return this.customDisplayName;
    }

    public boolean showLabelName() {
        return this.showLabelName;
    }

    /**
     * Re-applies the name gate at read time so the returned flag always follows the label rule
     * even if the stored field were set inconsistently.
     */
    public boolean showLabelLevel() {
        return this.showLabelName && this.showLabelLevel;
    }

    @Nullable
    public Integer labelLevelOverride() {
        return this.labelLevelOverride;
    }

    public boolean hitboxOverrideActive() {
        return this.hitboxOverrideActive;
    }

    public float hitboxWidthScale() {
        return this.hitboxWidthScale;
    }

    public float hitboxHeightScale() {
        return this.hitboxHeightScale;
    }

    public boolean stepHeightOverrideActive() {
        return this.stepHeightOverrideActive;
    }

    public float stepHeightOverride() {
        return this.stepHeightOverride;
    }

    public boolean visualDimensionsActive() {
        return this.visualDimensionsActive;
    }

    public float visualWidth() {
        return this.visualWidth;
    }

    public float visualHeight() {
        return this.visualHeight;
    }

    public float visualEyeHeight() {
        return this.visualEyeHeight;
    }

    public boolean realPlayerModelHiddenForBattle() {
        return this.realPlayerModelHiddenForBattle;
    }

    @Nullable
    public UUID activeSelfBattlerBattlePokemonUuid() {
        return this.activeSelfBattlerBattlePokemonUuid;
    }

    public boolean selfBattlerFaintAnimationSuppressionPending() {
        return this.selfBattlerFaintAnimationSuppressionPending;
    }

    @Nullable
    public UUID selfBattlerFaintAnimationSuppressionPokemonUuid() {
        return this.selfBattlerFaintAnimationSuppressionPokemonUuid;
    }

    /**
     * An explicit override wins; otherwise the level is parsed from properties, and 1 is used when
     * none is found, e.g. properties "shiny=yes" gives 1.
     */
    public int resolvedShownLevel() {
        if (this.labelLevelOverride != null) {
            return this.labelLevelOverride;
        }
        // Parsing ignores visualPropertiesOverride and reads only the synced properties.
        Integer level = parseLevel(this.properties);
        return level == null ? 1 : level;
    }

    /**
     * Normalizes first, so passing 0 when no override is set returns this unchanged, and passing
     * 2000 stores 999.
     */
    public SyncedDisguiseData withLabelLevelOverride(@Nullable Integer overrideLevel) {
        Integer normalizedOverride = normalizeLabelLevelOverride(overrideLevel);
        // Returning the same instance when nothing changes lets callers skip a new object when the
        // value is already set.
        if (Objects.equals(this.labelLevelOverride, normalizedOverride)) {
            return this;
        }
        // Rebuilding through the full constructor resets the four non-final fields, so they are
        // copied explicitly after construction; a new field added to that group must be copied
        // here and in every other with* method.
        SyncedDisguiseData copy = new SyncedDisguiseData(
                this.ownerUuid,
                this.species,
                this.properties,
                this.canFly,
                this.canBreatheUnderwater,
                this.canResistFire,
                this.canUseGroundedLandSpeedBoost,
                this.canUseGroundTypeMiningHaste,
                this.baseSpeedStat,
                this.baseAttackStat,
                this.customDisplayName,
                this.showLabelName,
                this.showLabelLevel,
                normalizedOverride,
                this.hitboxOverrideActive,
                this.hitboxWidthScale,
                this.hitboxHeightScale,
                this.stepHeightOverrideActive,
                this.stepHeightOverride,
                this.visualDimensionsActive,
                this.visualWidth,
                this.visualHeight,
                this.visualEyeHeight,
                this.realPlayerModelHiddenForBattle
        );
        // The override is copied as is; it was already normalized when first set.
        copy.visualPropertiesOverride = this.visualPropertiesOverride;
        copy.activeSelfBattlerBattlePokemonUuid = this.activeSelfBattlerBattlePokemonUuid;
        copy.selfBattlerFaintAnimationSuppressionPending = this.selfBattlerFaintAnimationSuppressionPending;
        copy.selfBattlerFaintAnimationSuppressionPokemonUuid = this.selfBattlerFaintAnimationSuppressionPokemonUuid;
        return copy;
    }

    /**
     * Trims and caps the override the same way read does, so equal inputs compare equal and a
     * blank input clears the override.
     */
    public SyncedDisguiseData withVisualPropertiesOverride(@Nullable String overrideProperties) {
        String normalizedOverride = normalizeAndLimit(overrideProperties, MAX_PROPERTIES_LENGTH, null);
        if (Objects.equals(this.visualPropertiesOverride, normalizedOverride)) {
            return this;
        }
        SyncedDisguiseData copy = new SyncedDisguiseData(
                this.ownerUuid,
                this.species,
                this.properties,
                this.canFly,
                this.canBreatheUnderwater,
                this.canResistFire,
                this.canUseGroundedLandSpeedBoost,
                this.canUseGroundTypeMiningHaste,
                this.baseSpeedStat,
                this.baseAttackStat,
                this.customDisplayName,
                this.showLabelName,
                this.showLabelLevel,
                this.labelLevelOverride,
                this.hitboxOverrideActive,
                this.hitboxWidthScale,
                this.hitboxHeightScale,
                this.stepHeightOverrideActive,
                this.stepHeightOverride,
                this.visualDimensionsActive,
                this.visualWidth,
                this.visualHeight,
                this.visualEyeHeight,
                this.realPlayerModelHiddenForBattle
        );
        copy.visualPropertiesOverride = normalizedOverride;
        copy.activeSelfBattlerBattlePokemonUuid = this.activeSelfBattlerBattlePokemonUuid;
        copy.selfBattlerFaintAnimationSuppressionPending = this.selfBattlerFaintAnimationSuppressionPending;
        copy.selfBattlerFaintAnimationSuppressionPokemonUuid = this.selfBattlerFaintAnimationSuppressionPokemonUuid;
        return copy;
    }

    /**
     * Only this flag changes; the copy keeps the override and battle fields by assigning them
     * after construction.
     */
    public SyncedDisguiseData withRealPlayerModelHiddenForBattle(boolean hidden) {
        if (this.realPlayerModelHiddenForBattle == hidden) {
            return this;
        }
        SyncedDisguiseData copy = new SyncedDisguiseData(
                this.ownerUuid,
                this.species,
                this.properties,
                this.canFly,
                this.canBreatheUnderwater,
                this.canResistFire,
                this.canUseGroundedLandSpeedBoost,
                this.canUseGroundTypeMiningHaste,
                this.baseSpeedStat,
                this.baseAttackStat,
                this.customDisplayName,
                this.showLabelName,
                this.showLabelLevel,
                this.labelLevelOverride,
                this.hitboxOverrideActive,
                this.hitboxWidthScale,
                this.hitboxHeightScale,
                this.stepHeightOverrideActive,
                this.stepHeightOverride,
                this.visualDimensionsActive,
                this.visualWidth,
                this.visualHeight,
                this.visualEyeHeight,
                hidden
        );
        copy.visualPropertiesOverride = this.visualPropertiesOverride;
        copy.activeSelfBattlerBattlePokemonUuid = this.activeSelfBattlerBattlePokemonUuid;
        copy.selfBattlerFaintAnimationSuppressionPending = this.selfBattlerFaintAnimationSuppressionPending;
        copy.selfBattlerFaintAnimationSuppressionPokemonUuid = this.selfBattlerFaintAnimationSuppressionPokemonUuid;
        return copy;
    }

    /**
     * Compares with Objects.equals, so replacing null with null or a UUID with an equal UUID
     * returns this.
     */
    public SyncedDisguiseData withActiveSelfBattlerBattlePokemonUuid(@Nullable UUID pokemonUuid) {
        if (Objects.equals(this.activeSelfBattlerBattlePokemonUuid, pokemonUuid)) {
            return this;
        }
        SyncedDisguiseData copy = new SyncedDisguiseData(
                this.ownerUuid,
                this.species,
                this.properties,
                this.canFly,
                this.canBreatheUnderwater,
                this.canResistFire,
                this.canUseGroundedLandSpeedBoost,
                this.canUseGroundTypeMiningHaste,
                this.baseSpeedStat,
                this.baseAttackStat,
                this.customDisplayName,
                this.showLabelName,
                this.showLabelLevel,
                this.labelLevelOverride,
                this.hitboxOverrideActive,
                this.hitboxWidthScale,
                this.hitboxHeightScale,
                this.stepHeightOverrideActive,
                this.stepHeightOverride,
                this.visualDimensionsActive,
                this.visualWidth,
                this.visualHeight,
                this.visualEyeHeight,
                this.realPlayerModelHiddenForBattle
        );
        copy.visualPropertiesOverride = this.visualPropertiesOverride;
        copy.activeSelfBattlerBattlePokemonUuid = pokemonUuid;
        copy.selfBattlerFaintAnimationSuppressionPending = this.selfBattlerFaintAnimationSuppressionPending;
        copy.selfBattlerFaintAnimationSuppressionPokemonUuid = this.selfBattlerFaintAnimationSuppressionPokemonUuid;
        return copy;
    }

    /**
     * Shorthand that carries no UUID, so pending true leaves the stored UUID null.
     */
    public SyncedDisguiseData withSelfBattlerFaintAnimationSuppressionPending(boolean pending) {
        return withSelfBattlerFaintAnimationSuppressionPending(pending, null);
    }

    /**
     * Sets the pending flag and the associated UUID together; the no-change check compares both
     * after the UUID is normalized.
     */
    public SyncedDisguiseData withSelfBattlerFaintAnimationSuppressionPending(boolean pending, @Nullable UUID pokemonUuid) {
        // The UUID is kept only while pending, e.g. (false, someUuid) stores null, and a later
        // (false, null) call then returns this.
        UUID normalizedUuid = pending ? pokemonUuid : null;
        if (this.selfBattlerFaintAnimationSuppressionPending == pending
                && Objects.equals(this.selfBattlerFaintAnimationSuppressionPokemonUuid, normalizedUuid)) {
            return this;
        }
        SyncedDisguiseData copy = new SyncedDisguiseData(
                this.ownerUuid,
                this.species,
                this.properties,
                this.canFly,
                this.canBreatheUnderwater,
                this.canResistFire,
                this.canUseGroundedLandSpeedBoost,
                this.canUseGroundTypeMiningHaste,
                this.baseSpeedStat,
                this.baseAttackStat,
                this.customDisplayName,
                this.showLabelName,
                this.showLabelLevel,
                this.labelLevelOverride,
                this.hitboxOverrideActive,
                this.hitboxWidthScale,
                this.hitboxHeightScale,
                this.stepHeightOverrideActive,
                this.stepHeightOverride,
                this.visualDimensionsActive,
                this.visualWidth,
                this.visualHeight,
                this.visualEyeHeight,
                this.realPlayerModelHiddenForBattle
        );
        copy.visualPropertiesOverride = this.visualPropertiesOverride;
        copy.activeSelfBattlerBattlePokemonUuid = this.activeSelfBattlerBattlePokemonUuid;
        copy.selfBattlerFaintAnimationSuppressionPending = pending;
        copy.selfBattlerFaintAnimationSuppressionPokemonUuid = normalizedUuid;
        return copy;
    }

    /**
     * A non-blank custom name is used as given; otherwise the species is prettified, e.g.
     * "mr-mime" gives "Mr Mime".
     */
    public String resolvedDisplayName() {
        if (this.customDisplayName != null && !this.customDisplayName.isBlank()) {
            return this.customDisplayName;
        }
        return prettifySpecies(this.species);
    }

    /**
     * Maps the two label flags to one of three fixed strings; a hidden name always yields "hidden"
     * whatever the level flag is.
     */
    public String describeLabelMode() {
        if (!this.showLabelName) {
            return "hidden";
        }
        return this.showLabelLevel ? "name+level" : "name-only";
    }

    /**
     * Treats null like empty and ignores surrounding spaces, so fromLocal sees null, "" and "  "
     * as equal.
     */
    private static String normalizedText(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns an inactive sample unless preview is an entity whose size can be read with finite,
     * positive width and height; any exception thrown while reading sizes also yields an inactive
     * sample.
     */
    private static VisualDimensionSample sampleLocalPreviewVisualDimensions(@Nullable Object preview) {
        if (preview instanceof class_1297 entity) {
            try {
                // Sizes are taken for one fixed pose, so the sample does not follow the preview's
                // current pose.
                class_4048 dimensions = entity.method_18377(class_4050.field_18076);
                float width = dimensions.comp_2185();
                float height = dimensions.comp_2186();
                // NaN marks "not yet found", so each fallback below fires until a finite positive
                // eye height appears.
                float eyeHeight = Float.NaN;
                // For a living entity the current eye height is tried first, then the pose-based
                // one.
                if (entity instanceof class_1309 living) {
                    eyeHeight = living.method_5751();
                    if (!Float.isFinite(eyeHeight) || eyeHeight <= 0.0F) {
                        eyeHeight = living.method_18381(class_4050.field_18076);
                    }
                }
                // Next fallback is the eye height carried with the dimensions themselves.
                if (!Float.isFinite(eyeHeight) || eyeHeight <= 0.0F) {
                    eyeHeight = dimensions.comp_2187();
                }
                // Last resort is 85% of the height with a floor of 0.1, e.g. height 2.0 gives 1.7
                // and height 0.1 gives 0.1 rather than 0.085.
                if (!Float.isFinite(eyeHeight) || eyeHeight <= 0.0F) {
                    eyeHeight = Math.max(0.1F, height * 0.85F);
                }
                // Bad width or height makes the whole sample inactive even when an eye height was
                // found, matching the constructor's all-or-nothing rule.
                if (Float.isFinite(width) && width > 0.0F && Float.isFinite(height) && height > 0.0F) {
                    return new VisualDimensionSample(true, width, height, eyeHeight);
                }
            } catch (Throwable ignored) {
                return VisualDimensionSample.none();
            }
        }
        return VisualDimensionSample.none();
    }

    /**
     * Carries the sampled sizes from sampleLocalPreviewVisualDimensions to fromLocal; none() uses
     * the same zeros the constructor stores for inactive sizes.
     */
    private record VisualDimensionSample(boolean active, float width, float height, float eyeHeight) {
        static VisualDimensionSample none() {
            return new VisualDimensionSample(false, 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Null and values of zero or below mean no override; anything above 999 is capped to 999.
     */
    @Nullable
    private static Integer normalizeLabelLevelOverride(@Nullable Integer level) {
        if (level == null || level <= 0) {
            return null;
        }
        return Math.min(level, 999);
    }

    /**
     * Scans whitespace-separated key=value tokens and returns the value of the first token whose
     * key is "level", compared case-insensitively, e.g. "shiny=yes LEVEL=42" gives 42.
     */
    @Nullable
    static Integer parseLevel(@Nullable String properties) {
        if (properties == null || properties.isBlank()) {
            return null;
        }
        // Trimming first stops a leading space from producing an empty first token.
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            // Skips tokens with no '=', an empty key or an empty value, such as "level", "=5" or
            // "level=".
            if (eq <= 0 || eq >= token.length() - 1) {
                continue;
            }
            String key = token.substring(0, eq);
            if (!key.equalsIgnoreCase("level")) {
                continue;
            }
            // The first matching key decides the result: "level=abc level=5" returns null because
            // the scan stops at the unparsable value.
            try {
                return Integer.parseInt(token.substring(eq + 1));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Turns '-' and '_' into spaces, drops empty parts, capitalizes the first letter and
     * lowercases the rest of each word, e.g. "HO_OH" gives "Ho Oh"; blank input gives "Pokemon".
     */
    private static String prettifySpecies(String species) {
        if (species == null || species.isBlank()) {
            return "Pokemon";
        }
        String collapsed = species.replace('-', ' ').replace('_', ' ');
        // Splitting on runs of whitespace and filtering blank parts collapses doubled separators,
        // so "mr--mime" still gives "Mr Mime".
        return Arrays.stream(collapsed.split("\\s+"))
                .filter(part -> !part.isBlank())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }

    /**
     * Counterpart of read's flag-then-string pattern: writes a presence flag and the string only
     * when it is non-null.
     */
    private static void writeNullableString(class_2540 buf, @Nullable String value, int maxLength) {
        buf.method_52964(value != null);
        if (value != null) {
            buf.method_10788(value, maxLength);
        }
    }

    /**
     * Trims, maps empty to the fallback, then keeps at most maxLength characters, e.g. 600
     * characters with a cap of 512 keep the first 512; the fallback itself is returned without the
     * length cap.
     */
    @Nullable
    private static String normalizeAndLimit(@Nullable String input, int maxLength, @Nullable String fallback) {
        String normalized = normalize(input);
        if (normalized == null) {
            return fallback;
        }
        return normalized.length() > maxLength ? normalized.substring(0, maxLength) : normalized;
    }

    /**
     * Returns null for null or whitespace-only input so callers need to test just one empty case.
     */
    @Nullable
    private static String normalize(@Nullable String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
