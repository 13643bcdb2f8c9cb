/*
 * Checks that the hitbox, eye and step height, shot origin, item ray, Poké Ball start, block
 * reach, challenge reach, unarmed damage and lava steering follow the disguise. State is read on
 * both server and client. Several tests cut the log at echoed input lines to compare bodies side
 * by side.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinJobsTest {
    @TempDir
    Path gameDir;

    @Test
    void hitboxStepAndShotFollowThePokemonOnServerAndClientUntilCleared() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode creative", "/disguise charizard scale=1.5", "tick 3", "state",
                "state client", "shoot", "/disguise clear", "tick 2", "state", "state client");

        // At scale 1.5 the box is 1.6500001 wide and centred on x=0.50, so it spans 0.50±0.825,
        // printed as -0.33 to 1.33. Its top is 64.00+3.30=67.30. The vanilla box spans 0.20 to
        // 0.80 and tops out at 65.80.
        String big = " pos=0.50 64.00 0.50 pose=STANDING size=1.6500001x3.3000002 eye=2.8050003 step=1.5 "
                + "box=Box[-0.33, 64.00, -0.33] -> [1.33, 67.30, 1.33]";
        String vanilla = " pos=0.50 64.00 0.50 pose=STANDING size=0.6x1.8 eye=1.62 step=0.6 "
                + "box=Box[0.20, 64.00, 0.20] -> [0.80, 65.80, 0.80]";
        assertTrue(out.contains("[state] Player" + big), out);
        assertTrue(out.contains("[state] Player (client)" + big), out);
        assertTrue(out.contains("[host] shot from y=66.90 (eyes at y=66.81)"), out);
        assertTrue(out.contains("[state] Player" + vanilla), out);
        assertTrue(out.contains("[state] Player (client)" + vanilla), out);
    }

    @Test
    void itemRaycastBallThrowAndReachStartFromThePokemonsBody() throws Exception {
        String act = "useitem,throw,interact 0 65 7,interact 0 65 8,interact 0 65 9,challenge Alex,challenge Bo,";
        // The action list is repeated after each disguise, and the comma-joined script is split
        // into separate inputs. Splitting the log on "[input] /disguise" then gives parts[0] for
        // the vanilla body, parts[1] for Pikachu and parts[2] for Charizard at scale 2.
        String[] parts = StandInGame.run(gameDir, ("gamemode creative,hold minecraft:bucket,block 0 64 3 sand,block 0 65 3 sand,"
                + "block 0 68 3 sand,join Alex 9.5 64 0.5,join Bo 10.6 64 0.5," + act + "/disguise pikachu,tick 3," + act
                + "/disguise charizard scale=2,tick 3," + act).split(",")).split("\\[input] /disguise");

        // Sand at y 64, 65 and 68 on z=3 lets each eye height hit a different block. Block reach
        // grows from refusing z=7, to refusing z=8, to refusing z=9.
        String[][] expected = {
                {"use item: BLOCK 0, 65, 3 north at 0.50 65.62 3.00", "Poké Ball starts at 0.50 65.52 1.50 (eyes at y=65.62)",
                        "0, 65, 7: refused"},
                {"use item: BLOCK 0, 64, 3 north at 0.50 64.69 3.00", "Poké Ball starts at 0.50 64.59 1.95 (eyes at y=64.68)",
                        "0, 65, 7: allowed", "0, 65, 8: refused"},
                {"use item: BLOCK 0, 68, 3 north at 0.50 68.02 3.00", "Poké Ball starts at 0.50 67.92 3.54 (eyes at y=67.74)",
                        "0, 65, 8: allowed", "0, 65, 9: refused"}};
        for (int i = 0; i < 3; i++) {
            for (String line : expected[i]) {
                assertTrue(parts[i].contains(line), parts[i]);
            }
            // Alex at x=9.5 stays allowed and Bo at x=10.6 stays refused in all three parts, so
            // challenge reach does not change with the disguise.
            assertTrue(parts[i].contains("challenge Alex: allowed") && parts[i].contains("challenge Bo: refused"), parts[i]);
        }
    }

    @Test
    void aSurvivalPokemonKeepsTheSurvivalBlockReach() throws Exception {
        String out = StandInGame.run(gameDir, "gamemode survival", "dex pikachu", "/disguise pikachu", "tick 3",
                "interact 0 65 6", "interact 0 65 7");

        // In survival, Pikachu is refused at z=7, which the creative Pikachu in the previous test
        // could reach.
        assertTrue(out.contains("0, 65, 6: allowed") && out.contains("0, 65, 7: refused"), out);
    }

    @Test
    void unarmedAttackGainsTheFlatBonusPlusStepsAboveTheBaseAttackThreshold() throws Exception {
        String out = StandInGame.run(gameDir, "join Alex", "attack Alex", "gamemode creative", "/disguise dugtrio", "tick",
                "attack Alex", "/disguise pikachu", "tick", "attack Alex");

        // Alex's health drops to 19.0, then 6.0, then 1.0. So the unarmed Dugtrio hit deals 13 and
        // the Pikachu hit 5, against 1 for the plain hit.
        assertTrue(out.contains("[host] attack Alex: health 19.0"), out);
        assertTrue(out.contains("[host] attack Alex: health 6.0"), out);
        assertTrue(out.contains("[host] attack Alex: health 1.0"), out);
    }

    @Test
    void lavaControllersSeeLavaAndSteerOnlyFireTypes() throws Exception {
        // Four debuglava reports give parts[1] to parts[4]. parts[2] is Pikachu after moving in
        // lava, parts[3] is Charizard with the same input, and parts[4] is Charizard on ground
        // with the input stopped.
        String[] parts = StandInGame.run(gameDir, "gamemode creative", "/disguise pikachu", "env lava", "/disguise debuglava",
                "move 1 0", "tick 3", "/disguise debuglava", "/disguise charizard", "tick 3", "/disguise debuglava",
                "move 0 0", "env ground", "tick", "/disguise debuglava").split("\\[input] /disguise debuglava");

        assertTrue(parts[2].contains("reason=notFireResistantDisguise applied=false vanillaInLava=true touchingLava=true"), parts[2]);
        assertTrue(parts[3].contains("reason=controlled-input applied=true vanillaInLava=true touchingLava=true"), parts[3]);
        assertTrue(parts[3].contains("targetH=0.1200"), parts[3]);
        assertTrue(parts[3].contains("canResistFire=true vanillaInLava=true touchingLava=true"), parts[3]);
        assertTrue(parts[3].contains("reason=serverObserving-clientControlled"), parts[3]);
        assertTrue(parts[4].contains("reason=notTouchingLava applied=false vanillaInLava=false touchingLava=false"), parts[4]);
        assertTrue(parts[4].contains("canResistFire=true vanillaInLava=false touchingLava=false"), parts[4]);
    }
}
