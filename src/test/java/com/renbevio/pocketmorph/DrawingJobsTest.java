/*
 * Checks what the world renderer draws for a disguised player, both the local one and another one.
 * The log is split on each echoed "[input] world" line.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawingJobsTest {
    @TempDir
    Path gameDir;

    @Test
    void transformedPlayerIsDrawnAsThePokemonUntilCleared() throws Exception {
        String[] frames = StandInGame.run(gameDir, "gamemode creative", "press 294", "/disguise charizard", "world",
                "/disguise clear", "world").split("\\[input] world");

        // The newlines in the expected text require the label to follow directly after the Pokémon
        // draw line.
        assertTrue(frames[1].contains("[world] drew pokemon Charizard STANDING\n[world] label Charizard Lv. 1\n"), frames[1]);
        assertFalse(frames[1].contains("drew player"), frames[1]);
        assertTrue(frames[2].contains("[world] drew player Player STANDING\n"), frames[2]);
        assertFalse(frames[2].contains("Charizard"), frames[2]);
    }

    @Test
    void anotherTransformedPlayerIsDrawnAsThePokemonAsleepToo() throws Exception {
        // frames[2] runs to the end of the log, so it also holds the debugsleep report. That
        // report must count one received remote sleep update whose last source is the entity pose.
        String[] frames = StandInGame.run(gameDir, "join Bob", "press 294", "op 2", "/pocketmorph disguise Bob lapras",
                "tick", "world", "sleep Bob", "world", "sleep", "/disguise debugsleep").split("\\[input] world");

        assertTrue(frames[1].contains("[world] drew pokemon Lapras STANDING\n"), frames[1]);
        assertTrue(frames[1].contains("[world] label Lapras Lv. 1\n"), frames[1]);
        assertFalse(frames[1].contains("drew player Bob"), frames[1]);
        assertTrue(frames[2].contains("[world] drew pokemon Lapras SLEEPING\n"), frames[2]);
        assertTrue(frames[2].contains("remoteSleepPacketCounters=receives=1, lastOwner=a01e3843-e521-3998-958a-f459800e4d11,"
                + " lastState=true, lastSource=entityPose"), frames[2]);
    }
}
