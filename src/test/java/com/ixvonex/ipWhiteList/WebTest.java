package com.ixvonex.ipWhiteList;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The update check and the {ip} placeholder, against the web stand-in of stubs/.
 */
class WebTest {
    /**
     * The version is read from the jar itself, the same bungee.yml the proxy loads, rather than
     * written into the test.
     */
    static String version() throws Exception {
        return ProxyRun.YAML.load(new ByteArrayInputStream(ProxyRun.fromJar("bungee.yml"))).getString("version");
    }

    @Test
    void newVersionIsLoggedAndSentToAdmins() throws Exception {
        try (ProxyRun run = new ProxyRun()) {
            // web must run before config, since the URL needs its port. That is why start comes
            // last here instead of being chained on the constructor.
            run.config("updates.url", "http://127.0.0.1:" + run.web("99.0.0") + "/version").start();
            run.await("New version 99.0.0 is available! You are using version " + version() + ".");
            // A player holding ipWhiteList.admin gets the notice on join, in a shorter form than
            // the console.
            run.join("Steve play.example.com:25577 ipWhiteList.admin");
            run.await("[to Steve] [IPWhiteList] New version 99.0.0 is available! You are using version " + version() + ".");
        }
    }

    @Test
    void latestVersionIsLoggedAndSentToAdmins() throws Exception {
        try (ProxyRun run = new ProxyRun()) {
            run.config("updates.url", "http://127.0.0.1:" + run.web(version()) + "/version").start();
            run.await("You are using the latest version " + version() + "! No updates available.");
            run.join("Steve play.example.com:25577 ipWhiteList.*");
            run.await("[to Steve] [IPWhiteList] You are using the latest version " + version() + ".");
        }
    }

    @Test
    void versionsCompareNumberByNumber() throws Exception {
        try (ProxyRun run = new ProxyRun()) {
            // Compared number by number, 0.99.0 is not newer than the packaged version, so no
            // update is reported.
            run.config("updates.url", "http://127.0.0.1:" + run.web("0.99.0") + "/version").start();
            run.await("You are using the latest version " + version() + "! No updates available.");
        }
    }

    @Test
    void unreadableVersionIsAFailedCheck() throws Exception {
        try (ProxyRun run = new ProxyRun()) {
            // An empty answer cannot be read as a version, so the check is logged as failed and
            // not as up to date.
            run.config("updates.url", "http://127.0.0.1:" + run.web("") + "/version").start();
            run.await("Failed to check for updates.");
        }
    }

    @Test
    void ipPlaceholderTakesPublicIp() throws Exception {
        try (ProxyRun run = new ProxyRun()) {
            run.config("ipWebsite", "http://127.0.0.1:" + run.web("1") + "/ip").config("whitelisted", Arrays.asList("{ip}")).start();
            run.eventually(() -> run.log().contains("Public IP got successfully: hosting on 127.0.0.1."));
            run.join("Steve 127.0.0.1:25577");
        }
    }
}
