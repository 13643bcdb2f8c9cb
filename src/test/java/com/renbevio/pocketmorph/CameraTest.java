/*
 * Reads the camera adjustment reported by /disguise debugcamera for a Charizard at scale 1.5 in
 * third person. The client config sets a zoom multiplier of 4.0 and a 2.0 cap on the extra
 * distance.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CameraTest {
    @TempDir
    Path gameDir;

    @Test
    void largeDisguiseRaisesAndPullsBackTheCameraWithinSettingsAndClipsAtBlocks() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/pocketmorph-client.json"), "{\"configVersion\": 10, \"visuals\": "
                + "{\"largeMorphCameraZoomMultiplier\": 4.0, \"largeMorphCameraMaxDistanceBonus\": 2.0}}");
        // reports[1] is the report taken before any disguise and must be inactive. reports[2]
        // follows the perspective toggle and the sand block: its bonus equals the configured 2.0
        // maximum and the camera is clipped.
        String[] reports = StandInGame.run(gameDir, "/disguise debugcamera", "dex charizard", "/disguise charizard scale=1.5",
                "key key.togglePerspective", "tick 2", "block 0 67 -4 sand", "/disguise debugcamera")
                .split("\\[input] /disguise debugcamera");

        assertTrue(reports[1].contains("camera CameraAdjustment[active=false, anchorHeight=0.0, thirdPersonDistanceBonus=0.0]"), reports[1]);
        assertTrue(reports[2].contains("camera CameraAdjustment[active=true, anchorHeight=3.0037"), reports[2]);
        assertTrue(reports[2].contains("thirdPersonDistanceBonus=2.0]"), reports[2]);
        assertTrue(reports[2].contains("reason=blocked, active=true, clipped=true"), reports[2]);
    }
}
