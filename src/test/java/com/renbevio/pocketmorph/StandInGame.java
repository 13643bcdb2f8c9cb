/*
 * Runs the host as a new JVM on the test's own class path, with gameDir as its argument. Each
 * given line is sent as one line of its standard input, and the method returns the host's standard
 * output and errors merged.
 */
package com.renbevio.pocketmorph;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Starts the mod in the stand-in host as a player would (see README) and returns everything the host printed. */
final class StandInGame {
    private StandInGame() {
    }

    static String run(Path gameDir, String... lines) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                "standin.launch.Launch", gameDir.toString()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end before waiting keeps the host from blocking on a full output pipe.
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the stand-in host did not stop");
        }
        return new String(output, StandardCharsets.UTF_8);
    }
}
