package com.ixvonex.ipWhiteList.api;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;

public class IPWhiteListAPI {

    /**
     * Port of the first BungeeCord listener
     */
    private int port;

    /**
     * Stores all whitelisted IPs
     */
    private List<IPHolder> whitelisted = new ArrayList<>();

    /**
     * Setup mode status
     */
    private boolean setup;

    /**
     * IP address of this server (if available)
     */
    private String ip;

    /**
     * Creates a new IPWhitelistAPI instance
     */
    public IPWhiteListAPI() {
        reload();
    }

    /**
     * Reloads the API data (cached values etc.)
     */
    public void reload() {
        Log.log(Log.Level.INFO, Log.LogSource.API, "Getting the BungeeCord's port.");
        List<ListenerInfo> listeners = new ArrayList<>(ProxyServer.getInstance().getConfig().getListeners());
        // Only the first listener's port is used, as the default port for entries that give none.
        port = listeners.get(0).getHost().getPort();

        setup = IPWhiteList.getConfig().getBoolean("setup");
        reloadWhitelistedIPs();
    }

    /**
     * Only reloads whitelisted IP addresses
     */
    public void reloadWhitelistedIPs() {
        List<String> whitelistedList = IPWhiteList.getConfig().getStringList("whitelisted");
        // Cleared first so that a reload replaces the entries instead of adding to them.
        whitelisted.clear();

        boolean caseSensitive;
        for (String ip : whitelistedList) {
            // Only one prefix is removed. Entries without a prefix are case sensitive.
            if (ip.startsWith("[CASE_SENSITIVE]")) {
                caseSensitive = true;
                ip = ip.substring("[CASE_SENSITIVE]".length());
            }
            else if (ip.startsWith("[NOT_CASE_SENSITIVE]")) {
                caseSensitive = false;
                ip = ip.substring("[NOT_CASE_SENSITIVE]".length());
            }
            else {
                caseSensitive = true; //default
            }
            // "*." is accepted only at the very start of an entry; anywhere else the entry is
            // dropped.
            if (ip.contains("*.") && !ip.startsWith("*.")) {
                Log.logConsole(Log.Level.SEVERE, Log.LogSource.API, "Hostname wildcard prefix (*.) found on invalid position, skipping current IP!");
                continue;
            }
            whitelisted.add(new IPHolder(ip, caseSensitive));
        }
        // The fetch is asynchronous, so until it succeeds the entries keep the literal "{ip}" and
        // cannot match. If it fails, they keep it for good.
        if (whitelistedList.toString().contains("{ip}")) {
            getIP();
        }
    }


    /***************
     * Validation   *
     ***************/

    /**
     * Compares IPs of the connecting user and whitelisted IP addresses
     * @param virtualHost connecting virtualHost
     * @return if the connecting IP is whitelisted
     */
    public boolean checkConnectingIP(InetSocketAddress virtualHost) {
        // Host h on port 25565 becomes "h:25565", the same host:port form as the whitelist
        // entries.
        String usedIP = virtualHost.getHostString() + ":" + virtualHost.getPort();

        //Go through all registered IPs and compare
        for (IPHolder ipHolder : whitelisted) {
            String ip = ipHolder.getIp();
            // An entry "h" becomes "h:" followed by the proxy port, so entries without a port only
            // match connections on that port.
            if (!ip.contains(":")) { //if port is not specified, use bungeecord's port
                ip = ip + ":" + port;
            }

            if (equalsIP(ip, usedIP, ipHolder.isCaseSensitive())) {
                return true;
            }
        }//compare

        return false;
    }

    /**
     * Method designed for checking IP addresses
     * @param ip first IP
     * @param usedIP second IP
     * @param caseSensitive should compare as case sensitive
     * @return if the IPs are the same
     */
    private boolean equalsIP(String ip, String usedIP, boolean caseSensitive) {
        if (usedIP.split("\\.").length != ip.split("\\.").length) { //min and max lengths are the same
            return false;
        }

        if (ip.startsWith("*.")) {//wildcard
            // Exactly one leading label is dropped from the connecting host. "*.b.c:25565"
            // therefore matches "a.b.c:25565" (both become "b.c:25565"), but not "x.a.b.c:25565".
            ip = ip.substring(2); //remove the wildcard part
            usedIP = usedIP.substring(usedIP.indexOf('.') + 1);
        }

        return caseEquals(ip, usedIP, caseSensitive);
    }

    /**
     * Method for comparing two strings
     * @param first first string
     * @param second second string
     * @param caseSensitive case sensitive
     * @return if the strings are the same
     */
    private boolean caseEquals(String first, String second, boolean caseSensitive) {
        return caseSensitive ? first.equals(second) : first.equalsIgnoreCase(second);
    }


    /**
     * Gets the IP address of this hosting server
     */
    private void getIP() {
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            try {
                Log.log(Log.Level.INFO, Log.LogSource.API, "Getting the public IP of the server.");
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(IPWhiteList.getConfig().getString("ipWebsite")).openStream()))) {
                    ip = bufferedReader.readLine();
                }
                Log.log(Log.Level.INFO, Log.LogSource.API, "Public IP got successfully: hosting on " + ip + ".");

                // Substitutes into the entries already loaded; a later reloadWhitelistedIPs()
                // starts a fresh fetch.
                for (IPHolder ipHolder : whitelisted) {
                    ipHolder.setIp(ipHolder.getIp().replace("{ip}", ip));
                }
            }
            catch (Exception ex) {
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.API, "Error occurred while getting the public IP of the server!",
                        "Error occurred while getting the public IP of the server for {ip} placeholder!", ex);
            }
        });
    }


    /************
     * Getters   *
     ************/
    public boolean setupMode() {
        return setup;
    }

    /**
     * Returns the live list, so changes made by callers affect the checks.
     */
    public List<IPHolder> getWhiteListed() {
        return whitelisted;
    }
    
    public int getBungeePort() {
        return port;
    }
    
    public String getBungeeIP() {
        return ip;
    }
    
    /**
     * Returns null until the plugin's onEnable has created the API.
     */
    public static IPWhiteListAPI getInstance() {
        return IPWhiteList.getIPWhiteListAPI();
    }
}
