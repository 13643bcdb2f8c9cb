/*
 * Drives the PocketMorph selector screen with clicks at fixed screen coordinates and with typed
 * text. It checks the drawn text, widgets, status replies and the favorites file. The favorites
 * test makes two runs in one game directory, so the second run reads what the first wrote.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiJobsTest {
    @TempDir
    Path gameDir;

    @Test
    void selectorListsSpeciesTransformsIntoSandshrewsAlolanFormAndClears() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "key key.pocketmorph.open_gui", "tick", "screen",
                "click 150 108", "type sandshrew", "click 160 160", "screen", "click 530 340", "click 200 440",
                "/disguise status", "click 600 440", "/disguise status");

        assertTrue(out.contains("[screen] opened PocketMorphGuiScreen"), out);
        assertFalse(out.contains("[host] error"), out);
        for (String text : List.of("Charizard", "Dugtrio", "Lapras", "Pikachu", "Sandshrew", "Alolan")) {
            assertTrue(out.contains("[frame] text \"" + text + "\""), text);
        }
        // The trailing newline requires that nothing follow scale=1.0 on that status line.
        assertTrue(out.contains("[chat] [PocketMorph] Current transform: Sandshrew form=Alolan scale=1.0\n"), out);
        assertTrue(out.contains("[chat] [PocketMorph] Current transform: none"), out);
    }

    @Test
    void survivalSelectorShowsOnlyPokedexSeenSpecies() throws Exception {
        String out = StandInGame.run(gameDir, "dex lapras", "/disguise gui", "screen");

        // The count text is matched only up to "hidden ", so any hidden count is accepted. Only
        // the Lapras entry seen in the dex may be listed.
        assertTrue(out.contains("[frame] text \"Showing 1-1 of 1; hidden "), out);
        assertTrue(out.contains("[frame] text \"Lapras\""), out);
        assertFalse(out.contains("[frame] text \"Charizard\""), out);
    }

    @Test
    void favoriteAddedInTheGuiIsSavedAndListedAfterRestart() throws Exception {
        StandInGame.run(gameDir, "gamemode creative", "key key.pocketmorph.open_gui", "tick", "click 150 108",
                "type charizard", "click 160 160", "click 200 440", "click 686 107");
        // The file must hold exactly one line: the Base64 form of the saved "Charizard scale=1.0"
        // entry followed by a tab.
        String encoded = Base64.getEncoder().encodeToString("Charizard scale=1.0".getBytes());
        assertEquals(List.of(encoded + "\t"), Files.readAllLines(gameDir.resolve("config/pocketmorph_favorites.txt")));

        // This second run uses the same game directory, so the favorite listed here must have been
        // read back from the saved file.
        String out = StandInGame.run(gameDir, "key key.pocketmorph.open_gui", "tick", "click 580 250", "screen");
        assertTrue(out.contains("[frame] text \"Favorites: 1-1 of 1\""), out);
        assertTrue(out.contains("[frame] text \"Charizard\""), out);
    }

    @Test
    void capabilitySnapshotReachesTheClientAndFiltersFlyers() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise gui", "tick 40",
                "/disguise debugselector can_fly list", "click 150 127", "click 150 127", "screen");

        // The snapshot must be complete, and the can_fly selector debug must match only Charizard
        // before the clicks set the filter.
        assertTrue(out.contains("authoritativeSnapshot=complete "), out);
        assertTrue(out.contains("[chat] [PocketMorph] selector debug matches: Charizard\n"), out);
        String frame = out.substring(out.indexOf("[input] screen"));
        assertTrue(frame.contains("[widget] [Filter: Can Fly]"), frame);
        assertTrue(frame.contains("[frame] text \"Showing 1-1 of 1\""), frame);
        assertTrue(frame.contains("[frame] text \"Charizard\""), frame);
        assertFalse(frame.contains("[frame] text \"Lapras\""), frame);
    }
}
