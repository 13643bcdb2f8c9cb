/*
 * Checks the admin disguise and clear commands together with the save file and client view they
 * affect. It also checks the default permission nodes, the admin command's input checks, and nodes
 * denied or granted mid-session. The script sets permissions with perm lines and operator level
 * with op lines.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PermissionsAndAdminTest {
    @TempDir
    Path gameDir;

    @Test
    void operatorDisguisesAnotherPlayerWhoseServerStateSaveAndClientViewFollowUntilCleared() throws Exception {
        // In the first run, Bob's disguise must reach the server state, the session view and a
        // save file named by Bob's id that marks the administrative override.
        String out = StandInGame.run(gameDir, "join Bob", "op 2", "/pocketmorph disguise Bob charizard shiny", "tick",
                "state Bob", "/disguise debugsession");
        Path save = gameDir.resolve("world/pocketmorph/transforms/faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b.json");

        assertTrue(out.contains("[chat Player] [PocketMorph] Disguised Bob as Charizard."), out);
        assertTrue(out.contains("[state] Bob abilities allowFlying=true"), out);
        assertTrue(out.contains("session state: owner=faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b, species=Charizard, "
                + "properties=shiny"), out);
        assertTrue(Files.readString(save).contains("\"species\": \"Charizard\""));
        assertTrue(Files.readString(save).contains("\"administrativeOverride\": true"));

        // The second run reuses the game directory, so Bob rejoins with the saved Charizard and a
        // 1.4x2.2 box. The clear returns him to 0.6x1.8, leaves no remote states and deletes the
        // save file.
        out = StandInGame.run(gameDir, "join Bob", "tick", "state Bob", "op 2", "/pocketmorph clear Bob", "tick",
                "state Bob", "/disguise debugsession");
        String cleared = out.substring(out.indexOf("[input] /pocketmorph clear Bob"));

        assertTrue(out.contains("[state] Bob pos=2.50 64.00 0.50 pose=STANDING size=1.4x2.2"), out);
        assertTrue(cleared.contains("[chat Player] [PocketMorph] Cleared the transformation of Bob."), out);
        assertTrue(cleared.contains("[state] Bob pos=2.50 64.00 0.50 pose=STANDING size=0.6x1.8"), out);
        assertTrue(cleared.contains("remoteStates=0,"), out);
        assertFalse(Files.exists(save));
    }

    @Test
    void defaultNodesAllowPlayersButOnlyOperatorsDisguiseOnlinePlayersAsValidTargets() throws Exception {
        // Without op, the player can disguise itself but not Bob. After op 2 the admin command
        // still refuses an offline Alice, an unknown species, and scale 9, which exceeds the
        // server maximum of 4. Bob therefore keeps the 0.6x1.8 box.
        String out = StandInGame.run(gameDir, "dex lapras", "/disguise lapras", "tick", "state", "join Bob",
                "/pocketmorph disguise Bob lapras", "op 2", "/pocketmorph disguise Alice lapras",
                "/pocketmorph disguise Bob notamon", "/pocketmorph disguise Bob lapras scale=9", "tick", "state Bob");

        assertTrue(out.contains("fabric-permissions-api=available"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Lapras."), out);
        assertTrue(out.contains("[state] Player effects [water_breathing amplifier=0"), out);
        assertTrue(out.contains("[error Player] [PocketMorph] You do not have permission to disguise other players."), out);
        assertTrue(out.contains("[error Player] [PocketMorph] Player is not online: Alice"), out);
        assertTrue(out.contains("[error Player] [PocketMorph] Unknown Pokémon: notamon"), out);
        assertTrue(out.contains("[error Player] [PocketMorph] Invalid scale: scale may not exceed the server maxEntityScale of 4"), out);
        assertTrue(out.contains("[state] Bob pos=2.50 64.00 0.50 pose=STANDING size=0.6x1.8"), out);
    }

    @Test
    void takenNodesRefuseTheCryRevokeTheDisguiseAtTheNextHeartbeatAndThrottleRefusalsWhileGrantsOpenAdmin() throws Exception {
        String out = StandInGame.run(gameDir, "dex charizard", "dex pikachu", "/disguise charizard", "perm Player pocketmorph.cry deny",
                "key key.pocketmorph.transformation_cry", "tick 3", "perm Player pocketmorph.command.disguise.transform deny",
                "wait 5000", "tick 3", "state", "wait 2100", "/disguise pikachu", "/disguise pikachu", "tick 3", "/disguise status",
                "join Bob", "perm Player pocketmorph.admin.disguise.others allow", "/pocketmorph disguise Bob lapras");
        // The log is cut at the key, wait 5000 and wait 2100 inputs into three slices: the cry
        // attempt, the revocation, and the retries.
        String denied = "[chat Player] [PocketMorph] You do not have permission to use that.";
        String cry = out.substring(out.indexOf("[input] key"), out.indexOf("[input] wait 5000"));
        String revoked = out.substring(out.indexOf("[input] wait 5000"), out.indexOf("[input] wait 2100"));
        String retried = out.substring(out.indexOf("[input] wait 2100"));

        assertTrue(out.contains("fabric-permissions-api=available checker=check(Entity,String,boolean)"), out);
        assertTrue(cry.contains(denied) && !cry.contains("[sound]"), out);
        assertTrue(revoked.contains(denied) && revoked.contains("local disguise cleared by the server: reason=permission-revoked-transform"), out);
        assertTrue(revoked.contains("[state] Player pos=0.50 64.00 0.50 pose=STANDING size=0.6x1.8"), out);
        // A split with limit -1 keeps empty trailing pieces, so two pieces mean the denial text
        // appears exactly once even though Pikachu was requested twice.
        assertEquals(2, retried.split(Pattern.quote(denied), -1).length, out);
        assertTrue(retried.contains("[chat] [PocketMorph] Current transform: none"), out);
        // No save file may remain under the id that the session reports show as the local
        // player's.
        assertFalse(Files.exists(gameDir.resolve("world/pocketmorph/transforms/a01e3843-e521-3998-958a-f459800e4d11.json")));
        // The granted others node alone lets the player disguise Bob, since no op line ran in this
        // test.
        assertTrue(out.contains("[chat Player] [PocketMorph] Disguised Bob as Lapras."), out);
    }
}
