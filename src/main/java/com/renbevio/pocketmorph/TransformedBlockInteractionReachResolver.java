/*
 * Decides whether a disguised player can use a block, measuring reach from a point raised and
 * pushed forward onto the transformed body instead of from the player's own position.
 * canReachBlock reads the player's synced disguise data, and resolveOrigin turns it into a scale,
 * height, width and origin point. resolveEdgeReachBonus widens the allowed range for large forms.
 * squaredDistanceToReachVolume then measures to the block's unit box from that origin, and for
 * rail species at high scale also from a grid of sampled points. Species sets choose per-species
 * curves through normalizeSpeciesKey, and all state is static constants.
 */
package com.renbevio.pocketmorph;

import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Extends block use reach around oversized visual transformations.
 *
 * <p>Reach is measured from an origin placed on the transformed model volume
 * instead of the player's own eyes.
 */
public final class TransformedBlockInteractionReachResolver {
	/**
	 * Fallback range used when the player's own range is not finite or not positive, and again if
	 * the summed range ends up that way.
	 */
	private static final double DEFAULT_BLOCK_INTERACTION_RANGE = 5.0;
	private static final double REACH_EPSILON = 0.35;
	/**
	 * The generic edge bonus tops out at 0.40, while massive species can reach 0.72 + 0.38 = 1.10
	 * at scale 4 and above.
	 */
	private static final double LARGE_FORM_REACH_EDGE_BONUS_MAX = 0.40;
	private static final double MASSIVE_MONSTER_REACH_EDGE_BONUS_MAX = 0.72;
	private static final double MASSIVE_MONSTER_SCALE4_EDGE_EXTRA_MAX = 0.38;

	// Very tall forms are sampled along a rail of points instead of a single origin.
	private static final double TALL_CAMERA_REACH_RAIL_MIN_SCALE = 3.5;
	/**
	 * Replaces the usual 18-block height ceiling only for rail species at scale 3.5 or more.
	 */
	private static final double TALL_CAMERA_REACH_HEIGHT_MAX = 48.0;
	/**
	 * Lowest rail sample height above the feet; every rail sample is clamped to at least this.
	 */
	private static final double TALL_CAMERA_REACH_RAIL_LOWER_HEIGHT = 1.62;
	/**
	 * The rail top stays at least this far below the effective height, unless that would drop it
	 * under the lower rail height.
	 */
	private static final double TALL_CAMERA_REACH_RAIL_MIN_TOP_GAP = 0.5;
	/**
	 * Fractions of the effective height sampled between the lower and top rail heights.
	 */
	private static final double[] TALL_CAMERA_REACH_RAIL_HEIGHT_FACTORS = {
			0.16, 0.28, 0.40, 0.52, 0.64, 0.76, 0.88, 0.98
	};
	/**
	 * Fractions of the forward offset sampled at each rail height: 0 is the player's own column
	 * and 1 is the origin's full forward distance.
	 */
	private static final double[] TALL_CAMERA_REACH_RAIL_FORWARD_FACTORS = {
			0.00, 0.16, 0.32, 0.48, 0.64, 0.80, 1.00
	};
	/**
	 * Sampled eye heights at or below this count as missing.
	 */
	private static final double MIN_EFFECTIVE_HEIGHT = 0.05;
	/**
	 * Floor for every anchor height and for every rail sample height.
	 */
	private static final double MIN_FIRST_PERSON_ANCHOR_HEIGHT = 0.3;
	// The anchor blends a stable fraction of the body height with the sampled eye height.
	private static final double FIRST_PERSON_STABLE_HEAD_FACTOR = 0.948;
	private static final double FIRST_PERSON_SAMPLED_HEAD_BLEND = 0.50;
	private static final double FIRST_PERSON_HEAD_MAX_FACTOR = 0.995;
	private static final double FIRST_PERSON_EXTRA_UPWARD_BIAS = -0.032;
	private static final double FIRST_PERSON_BASE_FORWARD_BIAS = 0.275;
	/**
	 * The forward offset grows by 0.16 for each block of width above 0.8.
	 */
	private static final double FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR = 0.16;
	/**
	 * Bounds applied to every value from resolveScaledFirstPersonForwardCompensation.
	 */
	private static final double FIRST_PERSON_SCALE_FORWARD_MIN = -0.45;
	private static final double FIRST_PERSON_SCALE_FORWARD_MAX = 10.50;

	// Low, wide bodies get a reduced forward compensation once scaled up.
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT = 4.0;
	/**
	 * The compact multiplier applies only to bodies at least this wide and at most 4 tall.
	 */
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH = 1.35;
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE = 1.5;
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE = 2.0;
	/**
	 * The target multiplier runs from 0.50 for a flat body to 0.78 for a body 4 tall.
	 */
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER = 0.50;
	private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER = 0.78;

	/**
	 * The massive-species forward and edge boosts ramp linearly from scale 2 to scale 4.
	 */
	private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE = 2.0;
	private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE = 4.0;
	private static final double FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS = 3.0;
	private static final double FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS = 1.5;
	/**
	 * Body multipliers for low-body-air species at scales 2, 3 and 4+, interpolated linearly
	 * between those scales.
	 */
	private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER = 0.48;
	private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER = 0.70;
	private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER = 0.82;
	/**
	 * Forward bonuses for one species key at scales 1 to 4, interpolated linearly and held at the
	 * scale-4 value beyond it.
	 */
	private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1 = 0.055;
	private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2 = 0.115;
	private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3 = 0.190;
	private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4 = 0.245;
	private static final double LOW_BODY_AIR_INTERACTION_ANCHOR_HEIGHT_FLOOR = 1.80;
	/**
	 * Minimum anchor height at base scale for low-body-air species.
	 */
	private static final double LOW_BODY_AIR_INTERACTION_DEFAULT_ANCHOR_HEIGHT = 1.78;

	/**
	 * Every species set is matched against normalizeSpeciesKey output, so entries must be
	 * lower-case with no namespace, underscores, hyphens or spaces.
	 */
	private static final Set<String> MASSIVE_MONSTER_FORWARD_BOOST_SPECIES = Set.of(
			"lugia", "groudon", "rayquaza", "kyogre"
	);
	private static final Set<String> LOW_BODY_AIR_CAMERA_PROFILE_SPECIES = Set.of(
			"staraptor", "aerodactyl"
	);

	private static final Set<String> TALL_CAMERA_REACH_RAIL_SPECIES = Set.of(
			"rayquaza"
	);

	// Upright humanoids are excluded from the scale-based forward compensation.
	private static final Set<String> HUMAN_LIKE_CAMERA_PROFILE_SPECIES = Set.of(
			"abra", "kadabra", "alakazam",
			"machop", "machoke", "machamp",
			"drowzee", "hypno",
			"hitmonlee", "hitmonchan",
			"mrmime", "jynx", "electabuzz", "magmar", "hitmontop",
			"ralts", "kirlia", "gardevoir",
			"makuhita", "hariyama", "sableye",
			"meditite", "medicham", "volbeat", "illumise", "spinda",
			"cacnea", "cacturne", "chimchar", "monferno", "infernape",
			"torchic", "combusken", "blaziken", "buneary", "lopunny",
			"riolu", "lucario", "croagunk", "toxicroak", "electivire",
			"magmortar", "gallade", "timburr", "gurdurr", "conkeldurr",
			"throh", "sawk", "gothita", "gothorita", "gothitelle",
			"elgyem", "beheeyem", "mienfoo", "mienshao", "pawniard",
			"bisharp", "pancham", "pangoro", "hawlucha", "scorbunny",
			"raboot", "cinderace", "toxtricity", "clobbopus", "grapploct",
			"impidimp", "morgrem", "grimmsnarl", "perrserker", "indeedee",
			"sneasler", "tinkatink", "tinkatuff", "tinkaton",
			"charcadet", "armarouge", "ceruledge"
	);

	/**
	 * No instances; every member is static.
	 */
	private TransformedBlockInteractionReachResolver() {}

	/**
	 * Returns false when the player, position or world is missing, when there is no synced
	 * disguise or its species is blank, or when neither visual dimensions nor a hitbox override is
	 * active. A negative additionalRange counts as zero. With range 5, no extra and no bonus, the
	 * limit is 5.35, compared as a squared distance of 28.6225.
	 */
	public static boolean canReachBlock(@Nullable class_3222 player, @Nullable class_2338 pos, double additionalRange) {
		if (player == null || pos == null || player.method_37908() == null) {
			return false;
		}

		// Disguise data is looked up by the id from method_5667; without it the vanilla reach
		// check is the only one that applies.
		SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
		if (synced == null || synced.species() == null || synced.species().isBlank()) {
			return false;
		}

		ResolvedOrigin origin = resolveOrigin(player, synced);
		if (origin == null || !isFinite(origin.origin())) {
			return false;
		}

		double edgeBonus = resolveEdgeReachBonus(synced, origin.effectiveHeight(), origin.effectiveWidth(), origin.requestedScale());
		double range = resolveBlockInteractionRange(player) + Math.max(0.0, additionalRange) + REACH_EPSILON + edgeBonus;
		if (!Double.isFinite(range) || range <= 0.0) {
			// The edge bonus is still added on this fallback path.
			range = DEFAULT_BLOCK_INTERACTION_RANGE + REACH_EPSILON + edgeBonus;
		}

		double distanceSq = squaredDistanceToReachVolume(player, synced, origin, pos);
		// A NaN distance fails this test, so it is rejected.
		return Double.isFinite(distanceSq) && distanceSq <= range * range;
	}

	@Nullable
	private static ResolvedOrigin resolveOrigin(class_3222 player, SyncedDisguiseData synced) {
		ResolvedDisguiseProperties properties = ResolvedDisguiseProperties.from(synced.properties());
		// A missing scale means 1.0; any scale is floored at 0.05.
		double requestedScale = properties.scale() == null
				? 1.0
				: Math.max(0.05, properties.scale().floatValue());

		double effectiveHeight;
		double eyeHeight;
		double effectiveWidth;
		String source;

		// Visual dimensions take priority over a hitbox override; with neither, null is returned
		// and canReachBlock answers false.
		if (synced.visualDimensionsActive()) {
			double visualHeightMax = isTallCameraReachRailSpecies(synced.species())
					&& requestedScale >= TALL_CAMERA_REACH_RAIL_MIN_SCALE
					? TALL_CAMERA_REACH_HEIGHT_MAX
					: 18.0;
			effectiveHeight = class_3532.method_15350(synced.visualHeight(), 0.1, visualHeightMax);
			eyeHeight = class_3532.method_15350(synced.visualEyeHeight(), 0.1, visualHeightMax);
			effectiveWidth = Math.max(0.6, synced.visualWidth());
			source = "syncedVisualPreview";
		} else if (synced.hitboxOverrideActive()) {
			// Hitbox scales multiply base sizes of 1.8 tall, 1.62 eye height and 0.6 wide, each
			// scale floored at 0.05; a height scale of 2 gives height 3.6 and eye height 3.24.
			effectiveHeight = class_3532.method_15350(1.8 * Math.max(0.05, synced.hitboxHeightScale()), 0.1, 18.0);
			eyeHeight = class_3532.method_15350(1.62 * Math.max(0.05, synced.hitboxHeightScale()), 0.1, 18.0);
			effectiveWidth = Math.max(0.6, 0.6 * Math.max(0.05, synced.hitboxWidthScale()));
			source = "syncedHitbox";
		} else {
			return null;
		}

		double anchorHeight = resolveAnchorHeight(effectiveHeight, eyeHeight);
		// Low-body-air species replace the blended anchor. At scale 2 with height 2, the profile
		// height is 3.6 and the anchor is clamp(3.024, 0.3, 3.312), which is 3.024.
		if (isLowBodyAirCameraProfileSpecies(synced.species()) && Double.isFinite(requestedScale)) {
			if (requestedScale > 1.0001) {
				// Scaled up: anchor near the top of the larger of the visual and scaled base height.
				double profileHeight = Math.max(effectiveHeight, 1.8 * requestedScale);
				anchorHeight = class_3532.method_15350(
						profileHeight * 0.84,
						MIN_FIRST_PERSON_ANCHOR_HEIGHT,
						profileHeight * 0.92);
			} else {
				// At base scale the anchor is only raised, never lowered.
				anchorHeight = Math.max(
						anchorHeight,
						LOW_BODY_AIR_INTERACTION_DEFAULT_ANCHOR_HEIGHT);
			}
		}
		double forwardOffset = resolveForwardOffset(effectiveWidth, requestedScale, effectiveHeight, synced.species());
		forwardOffset = class_3532.method_15350(forwardOffset, 0.0, 12.0);

		class_243 horizontalFacing = resolveHorizontalFacing(player);
		// The origin sits at the player's position, moved forward along the horizontal facing and
		// raised by the anchor height.
		class_243 origin = new class_243(
				player.method_23317() + horizontalFacing.field_1352 * forwardOffset,
				player.method_23318() + anchorHeight,
				player.method_23321() + horizontalFacing.field_1350 * forwardOffset
		);
		return new ResolvedOrigin(origin, source, requestedScale, effectiveHeight, effectiveWidth);
	}

	/**
	 * Gives zero at scale 1.25 or below. At scale 3, height 5 and width 2: largeFormT is 0.636 and
	 * sizeT is max(0.25, 0.111), which is 0.25, so the generic bonus is about 0.064. For a massive
	 * species at scale 3, monsterT is 0.5, giving 0.36, and the larger value wins. At scale 4 the
	 * massive bonus is 1.10.
	 */
	private static double resolveEdgeReachBonus(
			SyncedDisguiseData synced,
			double effectiveHeight,
			double effectiveWidth,
			double requestedScale
	) {
		if (synced == null || !Double.isFinite(requestedScale) || requestedScale <= 1.25) {
			return 0.0;
		}
		double largeFormT = class_3532.method_15350((requestedScale - 1.25) / 2.75, 0.0, 1.0);
		double sizeT = 0.0;
		if (Double.isFinite(effectiveHeight) && effectiveHeight > 2.75) {
			sizeT = Math.max(sizeT, class_3532.method_15350((effectiveHeight - 2.75) / 9.0, 0.0, 1.0));
		}
		if (Double.isFinite(effectiveWidth) && effectiveWidth > 1.5) {
			sizeT = Math.max(sizeT, class_3532.method_15350((effectiveWidth - 1.5) / 4.5, 0.0, 1.0));
		}
		double genericBonus = LARGE_FORM_REACH_EDGE_BONUS_MAX * largeFormT * sizeT;

		if (!isMassiveMonsterForwardBoostSpecies(synced.species())) {
			return genericBonus;
		}
		double monsterT = class_3532.method_15350(
				(requestedScale - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE)
						/ (FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE),
				0.0,
				1.0
		);
		// Extra bonus ramping in between scale 3 and scale 4.
		double scale4T = class_3532.method_15350(requestedScale - 3.0, 0.0, 1.0);
		double massiveBonus = MASSIVE_MONSTER_REACH_EDGE_BONUS_MAX * monsterT
				+ MASSIVE_MONSTER_SCALE4_EDGE_EXTRA_MAX * scale4T;
		return Math.max(genericBonus, massiveBonus);
	}

	/**
	 * Blends a stable 94.8% of the height halfway toward the sampled eye height, then adds a
	 * height bias capped at 0.10. For height 1.8 and eye height 1.62: stable is 1.7064, blended is
	 * 1.6632, plus 0.024 and minus 0.032 gives 1.6552, under the cap of 1.791.
	 */
	private static double resolveAnchorHeight(double effectiveHeight, double sampledEyeHeight) {
		double stableAnchorHeight = Math.max(
				MIN_FIRST_PERSON_ANCHOR_HEIGHT,
				effectiveHeight * FIRST_PERSON_STABLE_HEAD_FACTOR);
		// A missing eye height falls back to the stable height, so the blend leaves it unchanged.
		if (!Double.isFinite(sampledEyeHeight) || sampledEyeHeight <= MIN_EFFECTIVE_HEIGHT) {
			sampledEyeHeight = stableAnchorHeight;
		}
		double blendedHeight = stableAnchorHeight
				+ (sampledEyeHeight - stableAnchorHeight) * FIRST_PERSON_SAMPLED_HEAD_BLEND;
		// Taller bodies get a small upward bias, but the anchor stays within the body height.
		double headBias = class_3532.method_15350(Math.max(0.0, effectiveHeight - 1.0) * 0.03, 0.0, 0.10);
		double maxAnchor = Math.max(
				MIN_FIRST_PERSON_ANCHOR_HEIGHT,
				effectiveHeight * FIRST_PERSON_HEAD_MAX_FACTOR);
		return class_3532.method_15350(
				blendedHeight + headBias + FIRST_PERSON_EXTRA_UPWARD_BIAS,
				MIN_FIRST_PERSON_ANCHOR_HEIGHT,
				maxAnchor);
	}

	/**
	 * Adds the base constant, a width term and the scale compensation, clamped to 0–12. At scale
	 * 1, width 0.6 and an ordinary species, this is about 0.425 + 0 + 0.08 = 0.505.
	 */
	private static double resolveForwardOffset(
			double effectiveWidth,
			double requestedScale,
			double effectiveHeight,
			String species
	) {
		double scaleForwardCompensation = resolveScaledFirstPersonForwardCompensation(
				requestedScale,
				effectiveHeight,
				effectiveWidth,
				species);
		return class_3532.method_15350(
				0.4250000059604645
						+ Math.max(0.0, effectiveWidth - 0.8) * FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR
						+ scaleForwardCompensation,
				0.0,
				12.0);
	}

	/**
	 * A non-finite scale gives 0. Scale 1 within 0.0001 gives 0.08 plus the species bonus. Larger
	 * scales use the curve times the humanoid and body multipliers, plus the massive and species
	 * bonuses. Smaller scales add a piecewise-linear amount: at scale 0.5 the shortfall of 0.5
	 * gives 0.15 + 0.0576 + 0.008, which is 0.2156.
	 */
	private static double resolveScaledFirstPersonForwardCompensation(
			double requestedScale,
			double effectiveHeight,
			double effectiveWidth,
			String species
	) {
		double compensation = 0.0;
		if (!Double.isFinite(requestedScale)) {
			return class_3532.method_15350(
					compensation,
					FIRST_PERSON_SCALE_FORWARD_MIN,
					FIRST_PERSON_SCALE_FORWARD_MAX);
		}

		// Scale 1 uses a fixed offset plus the species bonus.
		if (Math.abs(requestedScale - 1.0) <= 0.0001) {
			return class_3532.method_15350(
					compensation
							+ 0.08
							+ resolveLowBodyAirSpeciesForwardBonus(requestedScale, species),
					FIRST_PERSON_SCALE_FORWARD_MIN,
					FIRST_PERSON_SCALE_FORWARD_MAX);
		}
		double scaleDelta = requestedScale - 1.0;
		if (scaleDelta > 0.0) {
			// A humanoid multiplier of 0 removes the curve entirely, but the massive and species
			// bonuses are still added.
			double humanoidMultiplier = resolveHumanoidScaleForwardMultiplier(species);
			double scaleCompensation = resolveRawLargeScaleForwardCurve(requestedScale) * humanoidMultiplier;
			scaleCompensation *= resolveScaledForwardBodyProfileMultiplier(
					requestedScale, effectiveHeight, effectiveWidth, species, humanoidMultiplier);
			scaleCompensation += resolveMassiveMonsterForwardBonus(requestedScale, species);
			scaleCompensation += resolveLowBodyAirSpeciesForwardBonus(requestedScale, species);
			compensation += scaleCompensation;
		} else {
			double shortfall = Math.abs(scaleDelta);
			compensation += shortfall * 0.30;
			compensation += Math.max(0.0, shortfall - 0.18) * 0.18;
			compensation += Math.max(0.0, shortfall - 0.45) * 0.16;
		}
		return class_3532.method_15350(
				compensation,
				FIRST_PERSON_SCALE_FORWARD_MIN,
				FIRST_PERSON_SCALE_FORWARD_MAX);
	}

	/**
	 * A continuous piecewise curve reaching 0.55 at scale 1.5, 1.30 at 2, 2.50 at 3 and 3.05 at 4,
	 * then 3.91 at 5. It jumps from 0 at scale 1 to 0.07 just above it.
	 */
	private static double resolveRawLargeScaleForwardCurve(double requestedScale) {
		if (!Double.isFinite(requestedScale) || requestedScale <= 1.0) {
			return 0.0;
		}
		if (requestedScale <= 1.5) {
			double t = class_3532.method_15350((requestedScale - 1.0) / 0.5, 0.0, 1.0);
			return 0.07 + Math.pow(t, 1.25) * 0.48;
		}
		if (requestedScale <= 2.0) {
			double t = class_3532.method_15350((requestedScale - 1.5) / 0.5, 0.0, 1.0);
			return 0.55 + Math.pow(t, 1.25) * 0.75;
		}
		if (requestedScale <= 3.0) {
			double t = class_3532.method_15350((requestedScale - 2.0) / 1.0, 0.0, 1.0);
			return 1.30 + Math.pow(t, 1.35) * 1.20;
		}
		if (requestedScale <= 4.0) {
			double t = class_3532.method_15350(requestedScale - 3.0, 0.0, 1.0);
			return 2.50 + t * 0.55;
		}
		return 3.05 + Math.pow(requestedScale - 4.0, 1.18) * 0.86;
	}

	/**
	 * Returns 1 below scale 1.5, for humanoids and for massive species. For other compact bodies
	 * with height 2 and width 2, heightT is 0.5 and the target is 0.64; scaleT is 1 at scale 2,
	 * giving 0.64, and 0.5 at scale 1.75, giving 0.82.
	 */
	private static double resolveScaledForwardBodyProfileMultiplier(
			double requestedScale,
			double effectiveHeight,
			double effectiveWidth,
			String species,
			double humanoidMultiplier
	) {
		if (!Double.isFinite(requestedScale)
				|| requestedScale < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE
				|| humanoidMultiplier <= 0.0001) {
			return 1.0;
		}
		if (isMassiveMonsterForwardBoostSpecies(species)) {
			return 1.0;
		}
		if (isLowBodyAirCameraProfileSpecies(species)) {
			// Ramps from the scale-2 multiplier up to the scale-4 multiplier.
			if (requestedScale <= FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE) {
				return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER;
			}
			if (requestedScale <= 3.0) {
				double t = class_3532.method_15350(requestedScale - FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE, 0.0, 1.0);
				return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER
						+ (FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER
								- FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER) * t;
			}
			double t = class_3532.method_15350(requestedScale - 3.0, 0.0, 1.0);
			return FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER
					+ (FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER
							- FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER) * t;
		}
		// Narrow or tall bodies keep the full curve.
		if (!Double.isFinite(effectiveHeight)
				|| !Double.isFinite(effectiveWidth)
				|| effectiveHeight <= 0.0
				|| effectiveWidth < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH
				|| effectiveHeight > FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT) {
			return 1.0;
		}

		double heightT = class_3532.method_15350(effectiveHeight / FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT, 0.0, 1.0);
		double heightMultiplier = FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER
				+ (FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER
						- FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER) * heightT;
		double scaleT = class_3532.method_15350(
				(requestedScale - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE)
						/ (FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE
								- FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE),
				0.0,
				1.0
		);
		// At exactly scale 1.5 the multiplier is 1, so the full curve value applies.
		double activeMultiplier = 1.0 + (heightMultiplier - 1.0) * scaleT;
		return class_3532.method_15350(activeMultiplier, FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER, 1.0);
	}

	/**
	 * Zero at scale 2 or below, then linear up to the maximum at scale 4. At scale 3 this gives
	 * 1.5, or 0.75 for the smaller-bonus species.
	 */
	private static double resolveMassiveMonsterForwardBonus(double requestedScale, String species) {
		if (!isMassiveMonsterForwardBoostSpecies(species)
				|| !Double.isFinite(requestedScale)
				|| requestedScale <= FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) {
			return 0.0;
		}
		double t = class_3532.method_15350(
				(requestedScale - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE)
						/ (FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE),
				0.0,
				1.0
		);
		// Lugia gets a smaller forward bonus than the other massive species.
		double maxBonus = isLugiaForwardBoostSpecies(species)
				? FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS
				: FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS;
		return maxBonus * t;
	}

	/**
	 * Only one species key gets a bonus; at scale 2.5 it is 0.115 + 0.075 × 0.5, which is 0.1525.
	 */
	private static double resolveLowBodyAirSpeciesForwardBonus(double requestedScale, String species) {
		if (!"aerodactyl".equals(normalizeSpeciesKey(species)) || !Double.isFinite(requestedScale)) {
			return 0.0;
		}
		if (requestedScale <= 1.0) {
			return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1;
		}
		if (requestedScale <= 2.0) {
			double t = class_3532.method_15350(requestedScale - 1.0, 0.0, 1.0);
			return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1
					+ (FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2
							- FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1) * t;
		}
		if (requestedScale <= 3.0) {
			double t = class_3532.method_15350(requestedScale - 2.0, 0.0, 1.0);
			return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2
					+ (FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3
							- FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2) * t;
		}
		double t = class_3532.method_15350(requestedScale - 3.0, 0.0, 1.0);
		return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3
				+ (FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4
						- FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3) * t;
	}

	/**
	 * Returns a unit horizontal direction from the look vector. When looking nearly straight up or
	 * down it uses the yaw instead, and it returns class_243.field_1353 when no direction
	 * survives.
	 */
	private static class_243 resolveHorizontalFacing(class_3222 player) {
		class_243 look = player.method_5828(1.0F);
		if (!isFinite(look)) {
			look = class_243.field_1353;
		}
		class_243 horizontalLook = new class_243(look.field_1352, 0.0, look.field_1350);
		if (horizontalLook.method_1027() > 1.0e-6) {
			return horizontalLook.method_1029();
		}
		// Looking straight up or down: fall back to the yaw.
		float yaw = player.method_36454();
		double yawRadians = Math.toRadians(yaw);
		class_243 yawFacing = new class_243(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
		if (yawFacing.method_1027() > 1.0e-6) {
			return yawFacing.method_1029();
		}
		return class_243.field_1353;
	}

	/**
	 * The result is the minimum over all samples, so the rail can only extend reach. Rail species
	 * at scale 3.5 or more add 10 heights (lower, top and 8 factors) with 7 forward points each,
	 * which is 70 extra boxes.
	 */
	private static double squaredDistanceToReachVolume(
			class_3222 player,
			SyncedDisguiseData synced,
			ResolvedOrigin origin,
			class_2338 pos
	) {
		double bestDistanceSq = squaredDistanceToBlockBox(origin.origin(), pos);
		if (!shouldUseTallCameraReachRail(synced, origin)) {
			return bestDistanceSq;
		}

		// Sample a rail of points between the player and the origin at several heights.
		class_243 horizontalFacing = resolveHorizontalFacing(player);
		double forwardOffset = horizontalOffsetFromPlayer(player, origin.origin(), horizontalFacing);
		// With height 30 and the origin 28.5 above the feet, the top is clamp(28.5, 1.62, 29.5),
		// which is 28.5.
		double topHeight = class_3532.method_15350(
				Math.min(origin.effectiveHeight(), origin.origin().field_1351 - player.method_23318()),
				TALL_CAMERA_REACH_RAIL_LOWER_HEIGHT,
				Math.max(TALL_CAMERA_REACH_RAIL_LOWER_HEIGHT,
						origin.effectiveHeight() - TALL_CAMERA_REACH_RAIL_MIN_TOP_GAP));

		bestDistanceSq = Math.min(
				bestDistanceSq,
				squaredDistanceToTallReachRail(player, horizontalFacing, forwardOffset, TALL_CAMERA_REACH_RAIL_LOWER_HEIGHT, pos));
		bestDistanceSq = Math.min(
				bestDistanceSq,
				squaredDistanceToTallReachRail(player, horizontalFacing, forwardOffset, topHeight, pos));
		// Each sample height is clamped into the lower-to-top band, so high factors never rise
		// above the top height.
		for (double heightFactor : TALL_CAMERA_REACH_RAIL_HEIGHT_FACTORS) {
			double sampleHeight = class_3532.method_15350(
					origin.effectiveHeight() * class_3532.method_15350(heightFactor, 0.0, 1.0),
					TALL_CAMERA_REACH_RAIL_LOWER_HEIGHT,
					topHeight);
			bestDistanceSq = Math.min(
					bestDistanceSq,
					squaredDistanceToTallReachRail(player, horizontalFacing, forwardOffset, sampleHeight, pos));
		}
		return bestDistanceSq;
	}

	/**
	 * Returns infinity for bad input, so the minimum in the caller ignores it.
	 */
	private static double squaredDistanceToTallReachRail(
			class_3222 player,
			class_243 horizontalFacing,
			double forwardOffset,
			double sampleHeight,
			class_2338 pos
	) {
		if (player == null || pos == null || !isFinite(horizontalFacing)
				|| !Double.isFinite(forwardOffset) || !Double.isFinite(sampleHeight)) {
			return Double.POSITIVE_INFINITY;
		}
		double bestDistanceSq = Double.POSITIVE_INFINITY;
		double clampedHeight = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, sampleHeight);
		for (double factor : TALL_CAMERA_REACH_RAIL_FORWARD_FACTORS) {
			double sampleForward = forwardOffset * class_3532.method_15350(factor, 0.0, 1.0);
			double sampleX = player.method_23317() + horizontalFacing.field_1352 * sampleForward;
			double sampleZ = player.method_23321() + horizontalFacing.field_1350 * sampleForward;
			bestDistanceSq = Math.min(
					bestDistanceSq,
					squaredDistanceToBlockBox(
							new class_243(sampleX, player.method_23318() + clampedHeight, sampleZ), pos));
		}
		return bestDistanceSq;
	}

	private static boolean shouldUseTallCameraReachRail(SyncedDisguiseData synced, ResolvedOrigin origin) {
		return synced != null
				&& origin != null
				&& TALL_CAMERA_REACH_RAIL_SPECIES.contains(normalizeSpeciesKey(synced.species()))
				&& Double.isFinite(origin.requestedScale())
				&& origin.requestedScale() >= TALL_CAMERA_REACH_RAIL_MIN_SCALE;
	}

	private static boolean isTallCameraReachRailSpecies(String species) {
		return TALL_CAMERA_REACH_RAIL_SPECIES.contains(normalizeSpeciesKey(species));
	}

	/**
	 * Projects the origin's horizontal offset onto the facing and clamps it to 0–10.5. For an
	 * origin built from the same facing this equals its forward offset, cut off at 10.5.
	 */
	private static double horizontalOffsetFromPlayer(class_3222 player, class_243 origin, class_243 horizontalFacing) {
		if (player == null || !isFinite(origin) || !isFinite(horizontalFacing)) {
			return 0.0;
		}
		class_243 delta = new class_243(origin.field_1352 - player.method_23317(), 0.0,
				origin.field_1350 - player.method_23321());
		double facingLengthSq = horizontalFacing.method_1027();
		if (facingLengthSq <= 1.0e-6 || delta.method_1027() <= 1.0e-6) {
			return 0.0;
		}
		// Distance of the origin ahead of the player along the facing direction.
		double projected = delta.method_1026(horizontalFacing.method_1029());
		return class_3532.method_15350(projected, 0.0, 10.5);
	}

	/**
	 * Gives zero when the point lies inside the unit box. Point (0.5, 2.0, 0.5) against the block
	 * at (0,0,0) gives dy = 1 and a result of 1.
	 */
	private static double squaredDistanceToBlockBox(class_243 point, class_2338 pos) {
		double dx = axisDistance(point.field_1352, pos.method_10263(), pos.method_10263() + 1.0);
		double dy = axisDistance(point.field_1351, pos.method_10264(), pos.method_10264() + 1.0);
		double dz = axisDistance(point.field_1350, pos.method_10260(), pos.method_10260() + 1.0);
		return dx * dx + dy * dy + dz * dz;
	}

	private static double axisDistance(double value, double min, double max) {
		if (value < min) {
			return min - value;
		}
		if (value > max) {
			return value - max;
		}
		return 0.0;
	}

	/**
	 * Uses the player's value from method_55754 when it is finite and positive.
	 */
	private static double resolveBlockInteractionRange(class_3222 player) {
		double direct = player.method_55754();
		if (Double.isFinite(direct) && direct > 0.0) {
			return direct;
		}
		return DEFAULT_BLOCK_INTERACTION_RANGE;
	}

	/**
	 * Humanoids get 0, which cancels the scale curve in
	 * resolveScaledFirstPersonForwardCompensation.
	 */
	private static double resolveHumanoidScaleForwardMultiplier(String species) {
		return HUMAN_LIKE_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species)) ? 0.0 : 1.0;
	}

	private static boolean isMassiveMonsterForwardBoostSpecies(String species) {
		return MASSIVE_MONSTER_FORWARD_BOOST_SPECIES.contains(normalizeSpeciesKey(species));
	}

	private static boolean isLugiaForwardBoostSpecies(String species) {
		return "lugia".equals(normalizeSpeciesKey(species));
	}

	private static boolean isLowBodyAirCameraProfileSpecies(String species) {
		return LOW_BODY_AIR_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species));
	}

	/**
	 * Null becomes an empty key. Otherwise the value is trimmed and lower-cased, any namespace
	 * before the first colon is dropped unless the colon comes last, and underscores, hyphens and
	 * spaces are removed, so "Ns:Big_Form" becomes "bigform".
	 */
	private static String normalizeSpeciesKey(String species) {
		if (species == null) {
			return "";
		}
		String key = species.trim().toLowerCase(Locale.ROOT);
		int separator = key.indexOf(':');
		if (separator >= 0 && separator + 1 < key.length()) {
			key = key.substring(separator + 1);
		}
		return key.replace("_", "").replace("-", "").replace(" ", "");
	}

	private static boolean isFinite(@Nullable class_243 vec) {
		return vec != null
				&& Double.isFinite(vec.field_1352)
				&& Double.isFinite(vec.field_1351)
				&& Double.isFinite(vec.field_1350);
	}

	/**
	 * Carries the origin together with the scale, height and width that produced it, so the edge
	 * bonus and rail sampling reuse the same values.
	 */
	private record ResolvedOrigin(
			class_243 origin,
			String source,
			double requestedScale,
			double effectiveHeight,
			double effectiveWidth
	) {
	}
}
