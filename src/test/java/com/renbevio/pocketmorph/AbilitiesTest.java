/*
 * Runs scripted games and checks the abilities, potion effects and movement-speed attribute that a
 * disguise grants or takes away. Each test splits the returned log on the echoed "[input] state"
 * line. Index 1 therefore holds the output after the first state request, index 2 the output after
 * the second, and so on.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilitiesTest {
    @TempDir
    Path gameDir;

    @Test
    void survivalDisguisesGrantTheirAbilitiesWhichGoAwayWhenCleared() throws Exception {
        // Four state requests give states[1] to states[4]: Charizard, then Lapras after the water
        // line, then Dugtrio on ground, then the cleared player once 220 ticks have passed.
        String[] states = StandInGame.run(gameDir, "gamemode survival", "dex charizard", "/disguise charizard", "state",
                "env water", "dex lapras", "/disguise lapras", "state", "env ground", "dex dugtrio", "/disguise dugtrio",
                "state", "/disguise clear", "tick 220", "state").split("\\[input] state");

        assertTrue(states[1].contains("allowFlying=true"), states[1]);
        assertTrue(states[1].contains("fire_resistance amplifier=0"), states[1]);
        // Switching straight from Charizard to Lapras must also take away flight, not only add the
        // water effects.
        assertTrue(states[2].contains("allowFlying=false"), states[2]);
        assertTrue(states[2].contains("water_breathing amplifier=0"), states[2]);
        assertTrue(states[2].contains("dolphins_grace amplifier=0"), states[2]);
        assertTrue(states[3].contains("haste amplifier=0"), states[3]);
        assertTrue(states[3].contains("speed amplifier=2"), states[3]);
        assertTrue(states[4].contains("Player abilities allowFlying=false flying=false"), states[4]);
        assertTrue(states[4].contains("Player effects []"), states[4]);
    }

    @Test
    void anAlternateFormGrantsItsOwnTypesAbilitiesNotTheBaseForms() throws Exception {
        // The Alolan snapshot must carry no effects while the base Sandshrew snapshot gets haste,
        // so the granted effects are chosen per form.
        String[] states = StandInGame.run(gameDir, "dex sandshrew form=alolan", "/disguise sandshrew form=alolan", "state",
                "dex sandshrew", "/disguise sandshrew", "state").split("\\[input] state");

        assertTrue(states[1].contains("Player effects []"), states[1]);
        assertTrue(states[2].contains("haste amplifier=0"), states[2]);
    }

    @Test
    void baseStatSpeedModifierHoldsOnlyOnTheGround() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The server config is written before the run, so the game starts in the ALL_BY_BASE_STAT
        // ground speed mode.
        Files.writeString(gameDir.resolve("config/pocketmorph-server.json"),
                "{\"abilities\":{\"groundMovementSpeedMode\":\"ALL_BY_BASE_STAT\"}}");
        String[] states = StandInGame.run(gameDir, "dex dugtrio", "/disguise dugtrio", "state", "env ground", "state",
                "env water", "state").split("\\[input] state");

        // Only the start of the modifier list is matched. While the modifier is attached the
        // attribute reads 0.114… instead of 0.1; the first snapshot, taken before any env line,
        // and the water snapshot show none.
        String modifier = "movementSpeed=0.11425926023059421 modifiers=[class_1322[comp_2447=pocketmorph:transformed_ground_movement_speed";
        assertTrue(states[1].contains("movementSpeed=0.1 modifiers=[]"), states[1]);
        assertTrue(states[2].contains(modifier), states[2]);
        assertTrue(states[3].contains("movementSpeed=0.1 modifiers=[]"), states[3]);
    }
}
