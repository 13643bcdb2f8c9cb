/*
 * Decides whether fire visuals should be hidden for an entity on the client. For the local player,
 * that requires the local disguise to exist, allow fire resistance and have the status effect
 * checked in isLocalFireProtectedDisguise. Other players are judged by the synced disguise state
 * keyed by their UUID. Any other entity is compared with the local surrogate first, and otherwise
 * looked up as a remote surrogate. Any missing client, player or state yields false.
 */
package com.renbevio.pocketmorph;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class ClientFireVisualSuppression {
    private ClientFireVisualSuppression() {
    }

    public static boolean shouldSuppressFireVisuals(@Nullable class_1297 entity) {
        if (entity == null) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }

        if (entity instanceof class_742 player) {
            // The local player is recognised by entity id, not by object identity.
            if (player.method_5628() == client.field_1724.method_5628()) {
                return isLocalFireProtectedDisguise(player);
            }

            SyncedDisguiseData remoteState = ClientDisguiseSyncManager.getRemoteState(player.method_5667());
            return remoteState != null && remoteState.canResistFire();
        }

        class_1297 localSurrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        if (matchesEntity(entity, localSurrogate)) {
            return isLocalFireProtectedDisguise(client.field_1724);
        }

        SyncedDisguiseData remoteSurrogateState = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(entity);
        return remoteSurrogateState != null && remoteSurrogateState.canResistFire();
    }

    private static boolean isLocalFireProtectedDisguise(class_742 player) {
        return player != null
                && PocketMorph.DISGUISE_STATE.hasDisguise()
                && PocketMorph.DISGUISE_STATE.canResistFire()
                && player.method_6059(class_1294.field_5918);
    }

    /**
     * Compares object identity, then entity id, then UUID; a null UUID on either side never
     * matches.
     */
    private static boolean matchesEntity(class_1297 entity, @Nullable class_1297 other) {
        if (other == null) {
            return false;
        }

        if (entity == other) {
            return true;
        }

        if (entity.method_5628() == other.method_5628()) {
            return true;
        }

        UUID entityUuid = entity.method_5667();
        UUID otherUuid = other.method_5667();
        return entityUuid != null && otherUuid != null && entityUuid.equals(otherUuid);
    }
}
