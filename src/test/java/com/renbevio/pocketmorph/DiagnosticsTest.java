/*
 * Runs every debug subcommand in one session and checks that each one answers with its expected
 * first chat line.
 */
package com.renbevio.pocketmorph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsTest {
    @TempDir
    Path gameDir;

    @Test
    void eachDiagnosticCommandAnswersWithItsReportLines() throws Exception {
        // Creative mode and op 4 are set before the two disguises. Bob's Lapras, given through the
        // admin command, is what the final debugentity reports after the look line.
        String out = StandInGame.run(gameDir, "gamemode creative", "op 4", "/disguise charizard", "join Bob",
                "/pocketmorph disguise Bob lapras", "/disguise debug", "/disguise debugsleep", "/disguise debugsession",
                "/disguise debughelditem status", "/disguise debugperf enable", "/disguise debugperf",
                "/disguise debugperf reset", "/disguise debugperf disable", "look -90 0", "/disguise debugentity");

        for (String line : List.of("Debug:", "debug: pokemon.species=Charizard", "Sleep debug:",
                "sleep debug: localDisguise.has=true", "Session debug:", "session: connected=true",
                "held item orientation probe: mode=auto", "Performance profiling enabled and reset.",
                "perf debug: enabled=true", "perf counter: guiRenderTotal",
                "Perf counters reset. Profiling is enabled.", "Performance profiling disabled.",
                "remote debug: remoteState.species=Lapras")) {
            // Each expected line must appear with the "[chat] [PocketMorph] " prefix, and a
            // failure message names the line that went missing.
            assertTrue(out.contains("[chat] [PocketMorph] " + line), line);
        }
    }
}
