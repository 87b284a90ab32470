package com.ixvonex.ipWhiteList;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandTest {

    @Test
    void addThenExists() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // A console line without a slash is dispatched as a plugin command run by the console,
            // which holds every permission.
            run.send("ipwl add new.example.com");
            run.await("[to CONSOLE] [IPWhiteList] new.example.com was added to the whitelist.");
            // The file is read right after the reply, so the test relies on the save finishing
            // before the reply is printed.
            assertTrue(run.read("config.yml").contains("- new.example.com"));
            run.send("ipwl add new.example.com");
            run.await("[to CONSOLE] [IPWhiteList] new.example.com is already whitelisted.");
        }
    }

    @Test
    void removeThenNotFound() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // play.example.com comes from the default config.yml in the jar, the same host the
            // other tests join through.
            run.send("ipwl remove play.example.com");
            run.await("[to CONSOLE] [IPWhiteList] play.example.com was removed from the whitelist.");
            assertFalse(run.read("config.yml").contains("play.example.com"));
            run.send("ipwl remove play.example.com");
            run.await("[to CONSOLE] [IPWhiteList] play.example.com is not whitelisted.");
        }
    }

    @Test
    void listPages() throws Exception {
        // Three entries with two per page give two pages. Page 1 holds a.com and b.com, and page 2
        // holds c.com. The [NOT_CASE_SENSITIVE] prefix is listed stripped, with case sensitive
        // false.
        try (ProxyRun run = new ProxyRun().config("whitelisted", Arrays.asList("a.com", "[NOT_CASE_SENSITIVE]b.com", "c.com")).config("command.list.perPage", 2).start()) {
            run.send("ipwl list");
            run.await("Whitelisted: 3, page 1 of 2:");
            run.await("- a.com (case sensitive: true)");
            run.await("- b.com (case sensitive: false)");
            run.await("Use /ipwl list <page> for another page.");
            run.send("ipwl list 2");
            run.await("Whitelisted: 3, page 2 of 2:");
            run.await("- c.com (case sensitive: true)");
            // The hint line is printed on the last page too, not only when more pages follow.
            run.await("Use /ipwl list <page> for another page.");
            run.send("ipwl list 3");
            // Page 3 is past the computed count of 2, so the plugin answers with the count instead
            // of a list.
            run.await("Page 3 was not found. Pages: 2.");
        }
    }

    @Test
    void reloadRereadsConfigAndDisconnectsPlayers() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // Steve is online before the reload, so the reload must kick him; Alex is refused
            // first, which shows the added host only works after the reload.
            run.join("Steve play.example.com:25577");
            run.send("join Alex new.example.com:25577");
            run.await("[Alex refused]");
            run.send("ipwl add new.example.com");
            run.send("ipwl reload");
            run.await("[to CONSOLE] [IPWhiteList] Plugin reloaded.");
            run.await("[Steve disconnected] The whitelist was reloaded, please join again.");
            run.join("Alex new.example.com:25577");
        }
    }

    @Test
    void setupTogglesAndSaves() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // Each toggle is checked in config.yml, so the mode has to be saved at once and not
            // only held in memory.
            run.send("ipwl setup");
            run.await("Setup mode enabled.");
            assertTrue(run.read("config.yml").contains("setup: true"));
            run.send("ipwl setup");
            run.await("Setup mode disabled.");
            assertTrue(run.read("config.yml").contains("setup: false"));
        }
    }

    @Test
    void help() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            run.send("ipwl help");
            run.await("[to CONSOLE] [IPWhiteList] Commands:");
            run.await("[to CONSOLE] /ipwl help - shows this help");
        }
    }

    @Test
    void permissionIsChecked() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // Joining with no extra words gives Steve an empty permission set, so his command is
            // refused. Alex's third word grants exactly ipWhiteList.add.
            run.join("Steve play.example.com:25577");
            // A chat text starting with "/" is dispatched as a command run by that player.
            run.send("chat Steve /ipwl add new.example.com");
            run.await("[to Steve] [IPWhiteList] You do not have permission to do this.");
            run.join("Alex play.example.com:25577 ipWhiteList.add");
            run.send("chat Alex /ipwl add new.example.com");
            run.await("[to Alex] [IPWhiteList] new.example.com was added to the whitelist.");
        }
    }

    @Test
    void invalidFormat() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            // A missing subcommand, a missing argument and an unknown subcommand all get the same
            // reply.
            run.send("ipwl");
            run.await("[to CONSOLE] [IPWhiteList] Invalid format! Use /ipwl help.");
            run.send("ipwl add");
            run.await("[to CONSOLE] [IPWhiteList] Invalid format! Use /ipwl help.");
            run.send("ipwl unknown");
            run.await("[to CONSOLE] [IPWhiteList] Invalid format! Use /ipwl help.");
        }
    }
}
