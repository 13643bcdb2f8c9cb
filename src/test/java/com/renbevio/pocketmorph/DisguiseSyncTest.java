/*
 * Covers a disguise's round trip from client to server and back. This includes accepted
 * transforms, the Pokédex gate, server-side overrides and clears, the resend of a disguise the
 * server has not taken, and how another player's disguise shows on this client. Where a test cuts
 * the log at an echoed input line, the assertion sees only the output after that input.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisguiseSyncTest {
    @TempDir
    Path gameDir;

    @Test
    void localDisguiseReachesTheServerAndComesBackAsTheOwnersRemoteState() throws Exception {
        // After one tick the session report must show the requested species and the shiny
        // scale=1.5 properties, marked as the local owner.
        String out = StandInGame.run(gameDir, "dex charizard shiny", "/disguise charizard shiny scale=1.5", "tick", "state",
                "/disguise debugsession");

        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Charizard."), out);
        assertTrue(out.contains("[state] Player abilities allowFlying=true flying=false creative=false"), out);
        assertTrue(out.contains("[state] Player effects [fire_resistance amplifier=0"), out);
        assertTrue(out.contains("session state: owner=a01e3843-e521-3998-958a-f459800e4d11 (local, compatible=true), "
                + "species=Charizard, properties=shiny scale=1.5"), out);
    }

    @Test
    void pokedexGateRefusesUnseenSpeciesInSurvivalOnlyAndUnknownSpeciesAlways() throws Exception {
        // With no dex line, Lapras is refused as unseen and notapokemon as unknown. The same
        // Lapras request succeeds once the game mode is creative.
        String out = StandInGame.run(gameDir, "/disguise lapras", "/disguise notapokemon", "gamemode creative",
                "/disguise lapras");

        assertTrue(out.contains("[chat] [PocketMorph] Transformation locked: you have not seen Lapras in your Pokédex yet."), out);
        assertTrue(out.contains("[chat] [PocketMorph] Unknown Pokémon: notapokemon"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Lapras."), out);
    }

    @Test
    void serverWordOverridesTheLocalDisguiseAndAnEchoedClearIsRetriedOnce() throws Exception {
        // The admin clear arrives first, with reason admin-command-clear. After the later Pikachu
        // transform, the client logs that it ignores an unexpected clear for Pikachu, and a normal
        // server clear still follows.
        String out = StandInGame.run(gameDir, "op 2", "gamemode creative", "/pocketmorph disguise Player lapras shiny",
                "/disguise status", "/pocketmorph clear Player", "/disguise clear", "/disguise pikachu", "/disguise status");

        assertTrue(out.contains("[chat] [PocketMorph] Current transform: Lapras shiny"), out);
        assertTrue(out.contains("local disguise cleared by the server: reason=admin-command-clear"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Pikachu."), out);
        assertTrue(out.contains("ignoring unexpected local disguise clear for 'Pikachu'"), out);
        assertTrue(out.contains("local disguise cleared by the server: reason=normal-server-clear"), out);
        // Both indexes are equal only when the last status reply is "none". If "none" never
        // appears, the first index is -1 and the assertion fails.
        assertEquals(out.lastIndexOf("Current transform: none"), out.lastIndexOf("Current transform: "), out);
    }

    @Test
    void theHeartbeatResendsADroppedDisguiseUntilTheServerTakesIt() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Turning the dex requirement off lets the unseen Riolu and Pikachu through. Auto-swap of
        // the self battler is switched on for this run.
        Files.writeString(gameDir.resolve("config/pocketmorph-server.json"), "{\"transformations\": {\"dexRequirement\": \"OFF\"}, "
                + "\"selfBattlers\": {\"autoSwapSelfBattlerOnTransform\": true}}");
        String out = StandInGame.run(gameDir, "/disguise riolu", "/disguise battler add", "/disguise pikachu", "tick 5",
                "/disguise riolu", "tick 5", "state", "wait 5000", "tick 5", "state", "/disguise debugsession");
        String resent = out.substring(out.indexOf("[input] wait 5000"));

        // Before the wait the box is still 0.6x0.8. Only in the slice after wait 5000 and further
        // ticks does it read 0.5x0.7, with the session showing Riolu.
        assertTrue(out.contains("[state] Player pos=0.50 64.00 0.50 pose=STANDING size=0.6x0.8"), out);
        assertTrue(resent.contains("[state] Player pos=0.50 64.00 0.50 pose=STANDING size=0.5x0.7"), out);
        assertTrue(resent.contains("(local, compatible=true), species=Riolu"), out);
    }

    @Test
    void anotherPlayersBoxOnThisClientFollowsTheDisguiseThatArrivesOrGoes() throws Exception {
        String out = StandInGame.run(gameDir, "op 4", "join Bob", "/pocketmorph disguise Bob charizard", "tick 5",
                "look -90 -15", "tick", "/disguise debugtarget", "/pocketmorph clear Bob", "tick 5", "/disguise debugtarget");
        // The slice starts at the clear, so the refusal counts only if it comes after Bob's
        // disguise was removed.
        String cleared = out.substring(out.indexOf("[input] /pocketmorph clear Bob"));

        assertTrue(out.contains("[chat] [PocketMorph] remote debug: remoteState.species=Charizard"), out);
        assertTrue(cleared.contains("[chat] [PocketMorph] Look at a transformed player and try again."), out);
    }
}
