package com.ixvonex.ipWhiteList.updater;

import com.ixvonex.ipWhiteList.IPWhiteList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;

/**
 * The update checker for this plugin.
 */
public class Updater {

    //Spigot resource api url (resource id at the end)
    private static final String url = "https://api.spigotmc.org/legacy/update.php?resource=65075";
    //Whether there is an update or not
    private boolean isNewVersion;
    //If the updater is enabled
    private boolean check;
    //Initialize current version of the plugin
    private String currentVersion = IPWhiteList.getPlugin().getDescription().getVersion();
    //Initialize a null variable for latest version
    private String latestVersion;

    /**Creates a new updater class and schedules version checks every hour.*/
    public Updater() {
        //Load info from config
        reload();
        //Run an initial refresh
        refresh();
        //Schedule updates every hour
        ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), new Runnable() {
            // Initial delay 1 and period 1 in hours: the first scheduled check runs an hour after
            // construction.
            @Override
            public void run() {
                //Update version
                refresh();
            }
        }, 1, 1, TimeUnit.HOURS);
    }

    /**Reloads the configuration about the updater and then rechecks the plugin version.*/
    public void reload() {
        // The constructor calls reload() and then refresh(), so with checks enabled two fetches
        // run at startup.
        check = IPWhiteList.getConfig().getBoolean("updates.check");
        refresh();
    }

    /**Refreshes the plugin version info.*/
    private void refresh() {
        //If not checking
        if (!check) {
            // When disabled, latestVersion and isNewVersion keep their last values (null and false
            // if never fetched).
            return;
        }
        //Try getting the resource new version info
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            // Only the first line of the response is taken as the version string. It is compared
            // number by number, e.g. 1.16.10 is newer than 1.16.2.
            String version = reader.readLine();
            //Check if update is available
            isNewVersion = com.ixvonex.ipWhiteList.utils.updater.Updater.isNewer(version, currentVersion);
            latestVersion = version;
        }
        catch (IOException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            // On a failed fetch or an unreadable version the previous latestVersion and
            // isNewVersion are kept.
        }
    }

    /**
     * Gets a value whether there is a newer version available.
     *
     * @return Whether there is a newer version available.
     */
    public boolean isNewVersionAvailable(){
        // False until a refresh has completed and found a higher number.
        return isNewVersion;
    }

    /**
     * Get the latest version available.
     *
     * @return The latest available version.
     */
    public String getLatestVersion() {
        // Null until a fetch has succeeded.
        return latestVersion;
    }

    /**
     * Get the current plugin version.
     *
     * @return The current plugin version.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Gets a value whether check for updates is enabled.
     *
     * @return Whether check for updates is enabled.
     */
    public boolean checkForUpdates() {
        // Reflects the config value read at the last reload().
        return check;
    }

}
