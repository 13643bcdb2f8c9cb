/*
 * Keeps one attribute modifier, named by MODIFIER_ID, on each server player's
 * class_5134.field_23719 attribute, in step with the synced disguise's base speed stat. tick adds,
 * updates or removes it. The modifier is kept only in ALL_BY_BASE_STAT mode, with a base speed
 * stat, while isValidGroundedMovementState holds, and when GroundMovementScaling yields an amount
 * beyond a small epsilon. PLAYERS_WITH_ACTIVE_MODIFIER records which players may carry it, and
 * remove only touches the attribute of players in that set.
 */
package com.renbevio.pocketmorph;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

public final class GroundMovementAttributeController {
    private static final class_2960 MODIFIER_ID = class_2960.method_60655(
        "pocketmorph",
        "transformed_ground_movement_speed"
    );
    /**
     * Amounts this close to zero count as no modifier, and an existing modifier this close to the
     * new amount is left in place instead of being replaced every tick.
     */
    private static final double UPDATE_EPSILON = 0.00001D;
    /**
     * UUIDs whose attribute may hold the modifier; remove does nothing for players not in this
     * set.
     */
    private static final Set<UUID> PLAYERS_WITH_ACTIVE_MODIFIER = ConcurrentHashMap.newKeySet();

    private GroundMovementAttributeController() {
    }

    public static void tick(class_3222 player,
                            @Nullable PocketMorphConfig.ServerConfigData config,
                            @Nullable SyncedDisguiseData syncedState) {
        // remove ignores a null player, so here only a non-null player with missing config is
        // cleared.
        if (player == null || config == null || config.abilities == null) {
            remove(player);
            return;
        }

        PocketMorphConfig.GroundMovementSpeedMode mode = config.abilities.groundMovementSpeedMode;
        if (mode != PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT
            || syncedState == null
            || syncedState.baseSpeedStat() == null
            || !isValidGroundedMovementState(player)
        ) {
            remove(player);
            return;
        }

        double amount = GroundMovementScaling.resolveAttributeModifierAmount(
            syncedState.baseSpeedStat(),
            config.abilities.groundMovementNeutralBaseSpeed,
            config.abilities.groundMovementMinimumMultiplier,
            config.abilities.groundMovementMaximumMultiplier
        );
        if (Math.abs(amount) <= UPDATE_EPSILON) {
            remove(player);
            return;
        }

        class_1324 movementSpeed = player.method_5996(class_5134.field_23719);
        // Without the attribute nothing changes, and the tracking set is left as it is.
        if (movementSpeed == null) {
            return;
        }

        class_1322 current = movementSpeed.method_6199(MODIFIER_ID);
        // A modifier already present, such as one kept after forgetPlayer emptied the entry, is
        // tracked before any early return, so a later remove can still strip it.
        if (current != null) {
            PLAYERS_WITH_ACTIVE_MODIFIER.add(player.method_5667());
        }
        if (current != null
            && current.comp_2450() == class_1322.class_1323.field_6331
            && Math.abs(current.comp_2449() - amount) <= UPDATE_EPSILON) {
            return;
        }

        // The old entry is removed before the new one is added, so only one modifier with this id
        // remains.
        movementSpeed.method_6200(MODIFIER_ID);
        movementSpeed.method_26835(new class_1322(
            MODIFIER_ID,
            amount,
            class_1322.class_1323.field_6331
        ));
        PLAYERS_WITH_ACTIVE_MODIFIER.add(player.method_5667());
    }

    /**
     * Valid only for a non-null player with method_7325 false and method_24828 true, and with
     * every later check false.
     */
    public static boolean isValidGroundedMovementState(class_3222 player) {
        if (player == null) {
            return false;
        }
        if (player.method_7325() || !player.method_24828()) {
            return false;
        }
        return !player.method_31549().field_7479
            && !player.method_6128()
            && !player.method_5681()
            && !player.method_5799()
            && !player.method_5869()
            && !player.method_6101();
    }

    /**
     * Returns early unless the UUID was tracked, so the attributes of untracked players are never
     * read.
     */
    public static void remove(@Nullable class_3222 player) {
        if (player == null) {
            return;
        }
        UUID playerUuid = player.method_5667();
        if (!PLAYERS_WITH_ACTIVE_MODIFIER.remove(playerUuid)) {
            return;
        }
        class_1324 movementSpeed = player.method_5996(class_5134.field_23719);
        if (movementSpeed != null) {
            movementSpeed.method_6200(MODIFIER_ID);
        }
    }

    /**
     * Only forgets the tracking; the attribute is left untouched, and a modifier still present is
     * picked up again by tick.
     */
    public static void forgetPlayer(@Nullable UUID playerUuid) {
        if (playerUuid != null) {
            PLAYERS_WITH_ACTIVE_MODIFIER.remove(playerUuid);
        }
    }
}
