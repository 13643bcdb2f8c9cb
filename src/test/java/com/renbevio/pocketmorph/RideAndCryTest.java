/*
 * Checks that right-clicking a disguised player seats the rider until the host is cleared. It also
 * checks that the cry key plays only while transformed and outside its cooldown.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RideAndCryTest {
    @TempDir
    Path gameDir;

    @Test
    void rightClickingATransformedPlayerSeatsTheRiderUntilTheHostIsCleared() throws Exception {
        // parts[0] holds both use results, from before and after Bob's disguise. parts[1] follows
        // the first state request and parts[2] the one after the clear.
        String[] parts = StandInGame.run(gameDir, "join Bob", "use Bob", "op 2", "/pocketmorph disguise Bob charizard",
                "use Bob", "state", "/disguise debugride", "/pocketmorph clear Bob", "state", "/disguise debugride")
                .split("\\[input] state");

        assertTrue(parts[0].contains("[host] use Bob: field_5811"), parts[0]);
        assertTrue(parts[0].contains("[host] use Bob: field_5812"), parts[0]);
        // Once the player is seated on Bob at x=2.50, its position rises to y=65.20 and z=0.70.
        assertTrue(parts[1].contains("Player pos=2.50 65.20 0.70"), parts[1]);
        assertTrue(parts[1].contains("Player vehicle=Bob"), parts[1]);
        assertTrue(parts[1].contains("ride debug: local=Player/a01e3843 perspective=field_26664 role=rider"), parts[1]);
        assertTrue(parts[1].contains("lastServerRideStart=success rider=Player host=Bob species=Charizard seatLocator='seat1'"), parts[1]);
        assertTrue(parts[1].contains("activeRide host=Bob/"), parts[1]);
        assertTrue(parts[2].contains("Player vehicle=none"), parts[2]);
        // After the clear, both ride maps must be empty.
        assertTrue(parts[2].contains("ride debug: maps hosts=0 riders=0"), parts[2]);
    }

    @Test
    void cryKeyPlaysTheCryOnlyWhenTransformedAndOutsideItsCooldown() throws Exception {
        String out = StandInGame.run(gameDir, "key key.pocketmorph.transformation_cry", "tick", "dex charizard",
                "/disguise charizard", "key key.pocketmorph.transformation_cry", "tick 3",
                "key key.pocketmorph.transformation_cry", "tick 3");

        assertTrue(out.contains("[overlay Player] [PocketMorph] Transform before using a Pokémon cry."), out);
        assertTrue(out.contains("[sound] cobblemon:pokemon.charizard.cry at 0.5 64.0 0.5 volume 1.00 pitch 1.00"), out);
        // A split with limit -1 gives one more piece than there are sounds, so exactly one cry
        // plays. The second press after transforming gets the cooldown overlay instead.
        assertEquals(1, out.split("\\[sound]", -1).length - 1, out);
        assertTrue(out.contains("[overlay Player] [PocketMorph] Cry cooldown: "), out);
    }
}
