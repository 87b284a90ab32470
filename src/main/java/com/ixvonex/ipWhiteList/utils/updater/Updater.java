package com.ixvonex.ipWhiteList.utils.updater;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;

/**
 * The update checker class.
 *
 * This class represents a SpigotMC update checker. Periodically it can check for plugin updates on
 * Spigot and log the result into the console.
 */
public class Updater {
    //SpigotMC update API URL, the default of updates.url
    private static final String URL = "https://api.spigotmc.org/legacy/update.php?resource=65075";
    //The update API URL in use
    private String url;

    //Main infos
    private boolean isNewVersion, //If new version is available
                    check; //The check for updates enabled in main config
    //The current plugin version
    private String currentVersion = IPWhiteList.getPlugin().getDescription().getVersion(),
                   //The latest plugin version
                   latestVersion;
    //Refresh rate in hours (or -1 to disable periodic checks)
    private int refresh;

    /**
     * Updater constructor that creates class instance. It reloads current settings and schedules the main update
     * tasks if needed.
     */
    public Updater() {
        reload();
        if(refresh != -1) {
            // Any value other than -1 that is below 1, such as 0 or -5, is raised to one hour.
            if(refresh < 1) {
                //The refresh rate is less than 1h
                Log.log(Log.Level.WARN, Log.LogSource.UPDATER, "Refresh rate is smaller than 1h! Using value 1h.");
                refresh = 1;
            }
            // The first check already ran in reload(), so the first periodic run waits one full
            // period; for example, 6 means checks every 6 hours after the initial one.
            ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), this::refresh, refresh, refresh, TimeUnit.HOURS);
        }
    }

    /**
     * Reloads the update checker settings from main config.
     */
    public void reload() {
        //Get and save the main config data
        check = IPWhiteList.getConfig().getBoolean("updates.check");
        refresh = IPWhiteList.getConfig().getInt("updates.checkDelay");
        url = IPWhiteList.getConfig().getString("updates.url", URL);
        //Start the checker
        refresh();
    }

    /**
     * Runs the check of latest plugin version.
     *
     * Using rest api service, checks the latest version and logs information into the console if needed.
     */
    private void refresh() {
        //Asynchronously checks the version
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            //If the check is disabled, cancel the task
            if(!check)
                return;
            Log.logConsole(Log.Level.INFO, Log.LogSource.UPDATER, "Checking for updates...");
            //Check the latest plugin version
            try(BufferedReader stream = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                // Only the first line of the response is used as the version.
                String version = stream.readLine();
                //Compare the versions number by number
                isNewVersion = isNewer(version, currentVersion);
                latestVersion = version;
            } catch(IOException | NumberFormatException | NullPointerException ex) {
                // An empty or non-numeric answer fails the check as well.
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.UPDATER,
                        "Error occurred while checking for updates!",
                        "Failed to check for updates.", ex);
                // On failure, the results of the previous check are kept.
                return;
            }
            //Log information (depending if new version is available or not)
            if(isNewVersion) {
                Log.logConsole(Log.Level.INFO, Log.LogSource.UPDATER, "New version " + latestVersion + " is available.",
                        "New version " + latestVersion + " is available! You are using version " + currentVersion + ".");
            }
            else {
                Log.logConsole(Log.Level.INFO, Log.LogSource.UPDATER, "You are using the latest version " + currentVersion + ".",
                        "You are using the latest version " + currentVersion + "! No updates available.");
            }

        });
    }

    /**
     * Compares two dotted versions number by number, a missing number counting as 0, so 1.10 is
     * newer than 1.9.
     *
     * @return whether latest is newer than current
     * @throws NumberFormatException if a part is not a number
     */
    public static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\."), currentParts = current.split("\\.");
        for(int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0,
                currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if(latestPart != currentPart)
                return latestPart > currentPart;
        }
        return false;
    }

    //Getters for all information
    public boolean isNewVersionAvailable() {
        // This stays false until an asynchronous check has finished.
        return isNewVersion;
    }
    public String getLatestVersion() {
        // This is null until a check succeeds.
        return latestVersion;
    }
    public String getCurrentVersion() {
        return currentVersion;
    }
    public boolean checkForUpdates() {
        return check;
    }
}
