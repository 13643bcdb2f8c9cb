/*
 * One run with only a status command on an empty game directory checks that start writes both
 * config files and prints the load, version, dependency and client lines.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void hostLoadsTheModWhichWritesItsConfigsAndAnswersStatus() throws Exception {
        String out = StandInGame.run(gameDir, "/disguise status");

        assertTrue(Files.exists(gameDir.resolve("config/pocketmorph-server.json")));
        assertTrue(Files.exists(gameDir.resolve("config/pocketmorph-client.json")));
        assertTrue(out.contains("[host] mod pocketmorph 1.0.0"), out);
        assertTrue(out.contains("Build active: 1.0.0"), out);
        assertTrue(out.contains("Cobblemon dependency detected: id=cobblemon version=1.7.0"), out);
        assertTrue(out.contains("Client init complete"), out);
        // (?s) lets . cross line breaks, so the pattern spans the whole output; any count of
        // applied mixins out of 45 passes.
        assertTrue(out.matches("(?s).*mixins applied: \\d+ of 45.*"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Current transform: none"), out);
    }
}
