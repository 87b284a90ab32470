/*
 * Checks what enabling and disabling leave in the plugin folder. config.yml must be byte for byte
 * the jar's default, and data.yml holds a "registered" list that gains a player's UUID on join and
 * loses it on quit. The log file in logs/ receives the plugin's tagged lines.
 */
package com.ixvonex.ipWhiteList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest {

    @Test
    void enableWritesDefaultFilesAndLog() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            assertArrayEquals(ProxyRun.fromJar("config.yml"), Files.readAllBytes(run.file("config.yml")));
            assertEquals("registered: []", run.read("data.yml").trim());
            // Polled, because the log line may be written by a task after "Enabled plugin" has
            // been printed.
            run.eventually(() -> run.log().contains("] [INFO] [API] Getting the BungeeCord's port."));
            assertTrue(run.log().contains("[YML] Registered list in data.yml file was cleared."), run.log());
        }
    }

    @Test
    void joinAndQuitAreTrackedInDataFile() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            String uuid = run.join("Steve play.example.com:25577");
            run.eventually(() -> run.read("data.yml").contains(uuid));
            run.send("quit Steve");
            run.await("[Steve left]");
            run.eventually(() -> run.read("data.yml").trim().equals("registered: []"));
        }
    }

    @Test
    void disableEmptiesRegistered() throws Exception {
        // No try-with-resources here, so that data.yml can be read after close has stopped the
        // proxy with Steve still online.
        ProxyRun run = new ProxyRun().start();
        String uuid = run.join("Steve play.example.com:25577");
        run.eventually(() -> run.read("data.yml").contains(uuid));
        run.close();
        // onDisable must empty the list even for players who never quit.
        assertEquals("registered: []", run.read("data.yml").trim());
    }
}
