package com.ixvonex.ipWhiteList;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PreLoginTest {

    @Test
    void whitelistedHostJoinsAndOtherIsRefused() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            run.join("Steve play.example.com:25577");
            run.send("join Alex other.example.com:25577");
            // other.example.com is absent from the default whitelist.
            run.await("[Alex refused] You can not join through this server address.");
        }
    }

    @Test
    void nameOnlineIsRefused() throws Exception {
        try (ProxyRun run = new ProxyRun().start()) {
            run.join("Steve play.example.com:25577");
            run.send("join Steve play.example.com:25577");
            run.await("[Steve refused] A player with this name is already online.");
        }
    }

    @Test
    void setupModeAdmitsAnyHost() throws Exception {
        try (ProxyRun run = new ProxyRun().config("setup", true).start()) {
            // In setup mode both the host and a port other than the listener's 25577 are let in.
            run.join("Steve other.example.com:1234");
        }
    }

    @Test
    void matchingRules() throws Exception {
        // The entries cover a bare host, a wildcard, an exact host:port and a case-insensitive
        // host:port.
        try (ProxyRun run = new ProxyRun().config("whitelisted", Arrays.asList("play.example.com", "*.example.net", "Exact.org:25565", "[NOT_CASE_SENSITIVE]Any.org:25565")).start()) {
            //No port: the listener's port
            run.send("join A play.example.com:25565");
            run.await("[A refused]");
            run.join("B play.example.com:25577");
            //*. matches one more label
            run.join("C mc.example.net:25577");
            // Two extra labels and no extra label are both refused, so "*." stands for exactly one
            // label.
            run.send("join D a.mc.example.net:25577");
            run.await("[D refused]");
            run.send("join E example.net:25577");
            run.await("[E refused]");
            //Case
            run.send("join F exact.org:25565");
            // Exact.org is case sensitive, so lower case fails while the exact spelling at 312
            // joins.
            run.await("[F refused]");
            run.join("G Exact.org:25565");
            // The [NOT_CASE_SENSITIVE] prefix lets any letter case match, here all capitals.
            run.join("H ANY.ORG:25565");
        }
    }
}
