package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
    /**
     * Id that the default player's save file is named after.
     */
    private static final String PLAYER = "a01e3843-e521-3998-958a-f459800e4d11";
    private static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    /**
     * Each test gets a new empty directory, and the runs within one test share it.
     */
    @TempDir
    Path gameDir;

    /**
     * Creates config/ first, since Files.writeString fails when the parent is missing; an existing
     * file is overwritten.
     */
    private Path config(String name, String text) throws Exception {
        Path file = gameDir.resolve("config").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Sorted names let the assertions compare lists and use getFirst; the stream holds the
     * directory open, hence the try-with-resources.
     */
    private List<String> filesIn(String dir) throws Exception {
        try (var files = Files.list(gameDir.resolve(dir))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void savedTransformIsBackAfterARestartAndADamagedSaveIsMovedAside() throws Exception {
        // Default rules: the Pokédex outlasts the stop, on the server and in the client's copy.
        StandInGame.run(gameDir, "dex lapras", "dex pikachu", "/disguise lapras scale=2", "tick 2");
        // This run is a restart, so status and the player's size can only show Lapras at scale 2
        // if the save was read back at start.
        String out = StandInGame.run(gameDir, "tick 3", "/disguise status", "state", "/disguise pikachu");

        assertTrue(out.contains("[chat] [PocketMorph] Current transform: Lapras scale=2"), out);
        assertTrue(out.contains("[state] Player pos=0.50 64.00 0.50 pose=STANDING size=1.6500001x4.0"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Pikachu."), out);

        // Truncates the save mid-object, so the next start has to reject it.
        Files.writeString(gameDir.resolve("world/pocketmorph/transforms/" + PLAYER + ".json"), "{\"species\": ");
        out = StandInGame.run(gameDir, "/disguise status");

        assertTrue(out.contains("[chat] [PocketMorph] Current transform: none"), out);
        assertTrue(out.contains("[host] server stopped"), out);
        List<String> saves = filesIn("world/pocketmorph/transforms");
        assertEquals(1, saves.size(), saves.toString());
        // The bad file is renamed rather than deleted, and the suffix after .invalid- varies,
        // hence startsWith.
        assertTrue(saves.getFirst().startsWith(PLAYER + ".json.invalid-"), saves.toString());
    }

    @Test
    void aLowerServerScaleLimitIsSentToTheClientWhichRefusesLargerScales() throws Exception {
        config("pocketmorph-server.json", "{\"transformations\": {\"maxEntityScale\": 2.0}}");
        // Creative mode gets the disguise past the empty Pokédex of a fresh directory, so only the
        // scale can be refused.
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise charizard scale=3", "/disguise config show");

        assertTrue(out.contains("[chat] [PocketMorph] Invalid scale: scale may not exceed the server maxEntityScale of 2"), out);
        // The rules line must carry the lowered 2.0; contains matches only this leading part, so
        // more keys may follow it.
        assertTrue(out.contains("effective server rules: authoritative server sync {dexRequirement=SEEN, "
                + "creativeModeDexBypass=true, enforcePokedexShinyRestrictions=true, maxEntityScale=2.0,"), out);
    }

    @Test
    void configCommandsAnswerAndABrokenConfigIsBackedUpAndReplacedAtStart() throws Exception {
        Path server = config("pocketmorph-server.json", "{\"transformations\": {\"maxEntityScale\": 3.0}}");
        Path client = config("pocketmorph-client.json", "{ broken");
        String out = StandInGame.run(gameDir, "/disguise config path", "/disguise config show", "/disguise config reload",
                "/disguise config reset");

        // Sorting puts the backup first: after "pocketmorph-client." its name goes on with
        // "invalid-", and 'i' sorts before the 'j' of "json".
        List<String> configs = filesIn("config");
        assertEquals(3, configs.size(), configs.toString());
        assertTrue(configs.getFirst().startsWith("pocketmorph-client.invalid-"), configs.toString());
        assertEquals("{ broken", Files.readString(gameDir.resolve("config").resolve(configs.getFirst())).strip());
        assertTrue(Files.readString(client).contains("\"showDisguiseLabel\": true"));
        assertTrue(out.contains("[chat] [PocketMorph] Server config: " + server), out);
        assertTrue(out.contains("[chat] [PocketMorph] Client config: " + client), out);
        assertTrue(out.contains("[chat] [PocketMorph] local common config: path=" + server), out);
        assertTrue(out.contains("[chat] [PocketMorph] Config reload complete."), out);
        assertTrue(out.contains("[chat] [PocketMorph] Config reset to defaults."), out);
        // Reset ran last, so the 3.0 written before the run is back at the default of 4.0.
        assertTrue(Files.readString(server).contains("\"maxEntityScale\": 4.0"));
    }

    @Test
    void aLeavingPlayerIsForgottenByTheOtherClientsAndSavesOutlastTheStop() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise lapras", "join Bob", "op 2",
                "/pocketmorph disguise Bob charizard", "tick", "leave Bob", "tick", "/disguise debugsession");

        // Only the output after Bob left counts; if he never left, indexOf gives -1 and substring
        // throws.
        String afterLeave = out.substring(out.indexOf("[host] Bob left"));
        assertTrue(afterLeave.contains("remoteStates=1,"), afterLeave);
        assertFalse(afterLeave.contains("owner=" + BOB), afterLeave);
        assertTrue(afterLeave.contains("[host] server stopped"), afterLeave);
        // Both saves remain after Bob leaves, and "a01e…" sorts before "faa5…".
        assertEquals(List.of(PLAYER + ".json", BOB + ".json"), filesIn("world/pocketmorph/transforms"));
    }
}
