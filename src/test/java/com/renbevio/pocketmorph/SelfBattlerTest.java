/*
 * Exercises the self battler: the disguised species added as a tracked party Pokémon, guards on
 * releasing or trading it, held items, battles and the battle camera, the panel and HUD,
 * evolution, and saving across a server stop. Each run writes the server config first. Most checks
 * use assertInOrder, so the messages must appear in the given order.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfBattlerTest {
    private static final String SAYS = "[chat Player] [PocketMorph] ";

    @TempDir
    Path gameDir;

    /**
     * Rewrites the server config before every run, with the dex requirement off and the given JSON
     * value for detailed lifecycle logging. The game directory is kept, so a later call in the
     * same test sees the earlier run's world.
     */
    private String play(String logging, String... lines) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config")).resolve("pocketmorph-server.json");
        Files.writeString(config, "{\"transformations\": {\"dexRequirement\": \"OFF\"}, \"logging\": {\"enableDetailedLifecycleLogging\": "
                + logging + "}}");
        return StandInGame.run(gameDir, lines);
    }

    /**
     * Each search starts at the previous match's start, not after it, so two equal texts in a row
     * would match the same occurrence. A missing text fails with the whole log attached.
     */
    private static void assertInOrder(String out, String... expected) {
        int at = 0;
        for (String text : expected) {
            at = out.indexOf(text, at);
            assertTrue(at >= 0, text + "\n" + out);
        }
    }

    @Test
    void addStatusAndRemoveTheOwnPokemon() throws Exception {
        String out = play("false", "/disguise riolu", "/disguise battler add", "/disguise battler status",
                "/disguise battler remove", "/disguise battler status");

        assertInOrder(out, "self battler add result: inserted new tracked self-Pokemon into party slot 1 key=riolu",
                SAYS + "Self-Pokémon synchronized.", SAYS + "Self-Pokémon is active.",
                SAYS + "Self-Pokémon removed from your party.", SAYS + "No active self-Pokémon.");
    }

    @Test
    void refusedWithoutTransformWithAFullPartyAndForReleaseOrTradeOfTheOwnPokemon() throws Exception {
        // The first add is refused before any transform. Pikachu fills slot 1, so Riolu goes to
        // slot 2, and release and trade of slot 2 are blocked while the party stays at 2. Then
        // release 1 frees Pikachu, the remove empties the party, and six catches fill it to 6, so
        // the last add is refused.
        String out = play("false", "/disguise battler add", "catch pikachu", "/disguise riolu", "/disguise battler add",
                "release 2", "release 2 pc", "trade 2", "release 1", "/disguise battler remove",
                "catch lapras", "catch lapras", "catch lapras", "catch lapras", "catch lapras", "catch lapras", "/disguise battler add");

        String guard = SAYS + "This self-Pokémon is protected. Use the Battler panel to remove or rescue it.\n";
        assertInOrder(out, SAYS + "Transform before using the Battler.", "party slot 2 key=riolu",
                guard + "[main] INFO pocketmorph - [PocketMorph] self battler storage guard: blocked action=release-party",
                "[host] party holds 2 Pokémon", "blocked action=release-pc", "blocked action=trade-perform",
                "[input] release 1\n[host] party holds 1 Pokémon", "[host] party holds 6 Pokémon",
                SAYS + "Your party is full. Free a slot before activating the Battler.");
    }

    @Test
    void anItemGoesIntoTheHeldSlotAndBack() throws Exception {
        // Clearing the held item returns the bucket to the inventory, as the log line with
        // returnHandling=inserted-inventory shows.
        String out = play("false", "/disguise riolu", "/disguise battler add", "hold minecraft:bucket 2",
                "/disguise battler item held", "/disguise battler item status", "/disguise battler item clearheld",
                "/disguise battler item status");

        assertInOrder(out, SAYS + "Held item equipped.", SAYS + "Held item: bucket. Cosmetic: None.",
                "returnedPrevious=minecraft:bucket x1 (bucket) components=minecraft:bucket bucket {} 1 minecraft:bucket returnHandling=inserted-inventory",
                SAYS + "Held item removed.", SAYS + "Held item: None. Cosmetic: None.");
    }

    @Test
    void aBattleLocksMovementUnderTheBattleCameraUntilItEnds() throws Exception {
        // During the battle a forward key leaves the client at z=0.50. After the battle ends, the
        // same key moves it to 0.60.
        String out = play("false", "/disguise riolu", "/disguise battler add", "battle", "tick 10", "key key.forward",
                "state client", "battle end", "tick 10", "key key.forward", "state client");

        assertInOrder(out, "[host] battle started: battle of 1 party Pokémon, Riolu sent out",
                "self battler battle camera enabled: source=default-auto-enable", "[state] Player (client) pos=0.50 64.00 0.50",
                SAYS + "Battle camera disabled.", "self battler battle camera server state cleared",
                "[state] Player (client) pos=0.50 64.00 0.60");
    }

    @Test
    void theCameraFollowsTheSentOutSelfBattlerThatIsRecalledAtOnceAndWhoseFaintIsHidden() throws Exception {
        String out = play("false", "/disguise riolu", "/disguise battler add", "/disguise debugperf enable", "battle", "tick 10",
                "world", "/disguise debugcamera", "battle end", "tick 10", "world", "battle", "tick 10", "battle faint", "tick 3");

        // No wait for the battle entity may be logged, and the camera anchor must be applied to
        // the sent-out entity. After the recall, the next frame still draws Riolu, and the faint
        // in the second battle is latched as suppressed.
        assertTrue(!out.contains("battle camera waiting for entity"), out);
        assertInOrder(out, "[input] world\n[world] drew pokemon Riolu STANDING\n[input]",
                "self-battler-battle-camera-applied player=", "entity=com.cobblemon.mod.common.entity.pokemon.PokemonEntity#",
                "anchor=(2.0000, 64.6500, 0.5000)",
                "self battler instant pokemon-entity-recallWithAnimation recall: pokemonUuid=", "invoked=true",
                "[input] world\n[world] drew pokemon Riolu STANDING\n[input] battle\n",
                "[host] battle lost: the Pokémon out fainted", "self battler faint animation suppression pending: player=Player key=riolu",
                "fainted=true hp=0", "self battler faint suppression latched: pokemonUuid=");
    }

    @Test
    void thePanelKeyShowsTheActivePokemonAndTheHudKeyHidesIt() throws Exception {
        // The panel must list the active Riolu's level and HP, and its close must come before the
        // HUD hidden overlay.
        String out = play("false", "/disguise riolu", "/disguise battler add", "wait 300",
                "key key.pocketmorph.self_battler_panel", "screen", "key key.pocketmorph.toggle_battler_hud");

        assertInOrder(out, "[screen] opened PocketMorphBattlerPanelScreen", "text \"Active:\"", "text \"Riolu\"", "text \"Lv. 1\"",
                "text \"HP 11/11\"", "[screen] closed PocketMorphBattlerPanelScreen", "[overlay Player] Battler HUD hidden");
    }

    @Test
    void evolutionFollowsTheTransformAndAsksBeforeOverwritingASave() throws Exception {
        // The first evolution finds no saved Lucario, and the transform follows it. In the second
        // round a saved Lucario exists, so a conflict screen asks Overwrite or Keep, and the click
        // there must lead to the saved message.
        String out = play("false", "/disguise riolu", "/disguise battler add", "evolve 1 lucario", "/disguise battler status",
                "/disguise status", "/disguise riolu", "/disguise battler add", "evolve 1 lucario", "/disguise battler status",
                "click 300 176");

        assertInOrder(out, SAYS + "Self-battler evolved into Lucario.", "[chat] [PocketMorph] Current transform: Lucario",
                SAYS + "A saved Lucario already exists. Choose Overwrite or Keep.",
                "[screen] opened PocketMorphEvolutionConflictScreen", SAYS + "Saved evolved Lucario.");
    }

    @Test
    void recordsSavedAtStopAreRestoredByTheNextAdd() throws Exception {
        // Detailed logging is on so that the add line carries the pokemonUuid captured here.
        String out = play("true", "/disguise riolu", "/disguise battler add", "hold minecraft:bucket",
                "/disguise battler item held", "stop");
        Matcher added = Pattern.compile("inserted new tracked self-Pokemon into party slot 1 key=riolu pokemonUuid=(\\S+)").matcher(out);
        assertTrue(added.find(), out);
        assertTrue(out.contains("self battler persistent save: key=riolu reason=server-stop"), out);

        // This run reuses the game directory, so the add must restore the same pokemonUuid with
        // the bucket still in its held slot.
        out = play("true", "/disguise battler add", "/disguise battler item status");

        assertInOrder(out, "restored saved self-Pokemon into party slot 1 key=riolu pokemonUuid=" + added.group(1),
                "self battler item slots: held=minecraft:bucket x1");
    }
}
