/*
 * Runs single host sessions through StandInGame and checks a player's transform commands from the
 * chat lines and from the player's save file. Each test starts in a fresh directory, so the save
 * exists only if that run wrote it.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformJobsTest {
    /**
     * The player's save, relative to gameDir.
     */
    private static final String SAVE = "world/pocketmorph/transforms/a01e3843-e521-3998-958a-f459800e4d11.json";

    @TempDir
    Path gameDir;

    @Test
    void commandTransformIsSavedAndAnsweredByStatusAndPreview() throws Exception {
        // The bare /disguise comes before any transform, which is why the first status line reads
        // none; creative mode lets the disguise past the empty Pokédex.
        String out = StandInGame.run(gameDir, "/disguise", "gamemode creative", "/disguise charizard shiny scale=1.5",
                "/disguise status", "/disguise preview");

        assertTrue(out.contains("[chat] [PocketMorph] Current transform: none"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Charizard."), out);
        assertTrue(out.contains("[chat] [PocketMorph] Current transform: Charizard shiny scale=1.5"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Preview rebuilt."), out);
        assertTrue(Files.readString(gameDir.resolve(SAVE)).contains("\"species\": \"Charizard\""));
    }

    @Test
    void badPropertiesAreRefused() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise charizard bogus=1",
                "/disguise charizard form=mega", "/disguise charizard scale=99", "/disguise status");

        assertTrue(out.contains("[chat] [PocketMorph] Invalid options: unknown property: bogus"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Invalid options: unknown form 'mega' for Charizard"), out);
        // 4 is the default limit, which this test writes nowhere.
        assertTrue(out.contains("[chat] [PocketMorph] Invalid scale: scale may not exceed the server maxEntityScale of 4"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Current transform: none"), out);
        // Every attempt failed, so nothing was saved.
        assertFalse(Files.exists(gameDir.resolve(SAVE)));
    }

    @Test
    void clearRemovesTheStateEverywhereAndTheSavedFile() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise lapras", "/disguise clear", "tick",
                "state", "/disguise debugsession");

        assertTrue(out.contains("[chat] [PocketMorph] Transformed into Lapras."), out);
        assertTrue(out.contains("[chat] [PocketMorph] Transformation cleared."), out);
        // Clearing brings the size back to 0.6x1.8, against 1.65x4.0 under Lapras at scale 2 in
        // ServerJobsTest.
        assertTrue(out.contains("[state] Player pos=0.50 64.00 0.50 pose=STANDING size=0.6x1.8"), out);
        // Both signatures must be empty, so nothing comes right after each = sign.
        assertTrue(out.contains("localSignature=, lastSyncSignature=,"), out);
        assertTrue(out.contains("remoteStates=0"), out);
        assertFalse(Files.exists(gameDir.resolve(SAVE)));
    }

    @Test
    void nicknameIsShownInTheLabelAndSaved() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise pikachu", "/disguise nickname Sparky",
                "key key.togglePerspective", "tick", "world");

        assertTrue(out.contains("[chat] [PocketMorph] Nickname set: Sparky"), out);
        // The label that the world command prints must carry the nickname.
        assertTrue(out.contains("[world] label Sparky Lv. 1"), out);
        assertTrue(Files.readString(gameDir.resolve(SAVE)).contains("\"customDisplayName\": \"Sparky\""));
    }
}
