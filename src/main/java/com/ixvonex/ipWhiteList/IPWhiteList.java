/*
 * Starts and stops the whitelist plugin on a BungeeCord proxy. On enable it copies the default
 * config.yml and data.yml from the jar when absent, loads both into static fields, and may open a
 * log file. It then builds the API, registers the listeners and the "ipwhitelist"/"ipwl" commands,
 * and picks a connection backend from "connect.type". Other classes read this shared state through
 * the static getters, which return null until onEnable sets each field. On disable the
 * "registered" list in data.yml is emptied and any socket server or MySQL connection is closed.
 */
package com.ixvonex.ipWhiteList;

import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.command.IPWhiteListCMD;
import com.ixvonex.ipWhiteList.connection.sockets.Server;
import com.ixvonex.ipWhiteList.connection.sql.MySQL;
import com.ixvonex.ipWhiteList.events.LoginQuit;
import com.ixvonex.ipWhiteList.events.PreLoginPlayerCheck;
import com.ixvonex.ipWhiteList.utils.MessageSender;
import com.ixvonex.ipWhiteList.utils.log.Log;
import com.ixvonex.ipWhiteList.utils.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.bstats.bungeecord.Metrics;
import org.bstats.charts.SimplePie;

public class IPWhiteList extends Plugin {

    /**
     * Filled by loadConfig and loadData. If a load throws, the stack trace is printed and the
     * field keeps its earlier value, which is null on the first enable.
     */
    private static Configuration config, data;
    private static File configFile, dataFile;

    private static Plugin plugin;
    private static IPWhiteListAPI ipWhiteListAPI;
    private static Updater updater;
    private static Log log;

    /**
     * Matched against the upper-cased "connect.type" value, so "mysql" in the config selects
     * MYSQL.
     */
    public enum ConnectionType {YML, SOCKET, MYSQL}

    private static final MessageSender messageSender = new MessageSender();
    private static Server server;
    private static MySQL mySQL;
    private static ConnectionType connectionType;

    @Override
    public void onEnable() {
        // Set first because objects built later in onEnable, such as the API's async public-IP
        // lookup, schedule tasks through getPlugin().
        plugin = this;

        System.out.println("[IPWhiteList] Thank you for downloading IPWhiteList!");

        //plugin folder
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        configFile = new File(getDataFolder(), "config.yml");
        // The default is copied only when the file is missing, so edits made by the user survive
        // restarts.
        if (!configFile.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, configFile.toPath());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try (InputStream in = getResourceAsStream("data.yml")) {
                Files.copy(in, dataFile.toPath());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Must run before the log setup and the API constructor, since both read values from
        // config.
        loadConfig();
        loadData();

        log = new Log();
        log.initializeInstance();
        if (config.getBoolean("log.enabled")) {
            File logsFolder = new File(getDataFolder(), "logs");
            if (!logsFolder.exists()) {
                logsFolder.mkdir();
            }
            // One log file is made per enable, named by the local time in yyyy-MM-dd_HH-mm-ss
            // form.
            log.load(logsFolder.getAbsolutePath() + "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log");
        }

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "---------------- IMPORTANT! ----------------");
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Log files may contain sensitive information such as server IP, player names, player UUIDs, etc.");
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "If sharing, please make sure you delete ALL these information. Logs should be shared only with people you trust.");
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "--------------------------------------------");

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Enabling IPWhiteList...");

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Initializing API.");
        // The constructor reads the proxy's listeners and the "setup" and "whitelisted" config
        // keys, so it depends on loadConfig having run.
        ipWhiteListAPI = new IPWhiteListAPI();

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Registering listeners and commands.");
        ProxyServer.getInstance().getPluginManager().registerListener(this, new PreLoginPlayerCheck());
        ProxyServer.getInstance().getPluginManager().registerListener(this, new LoginQuit());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new IPWhiteListCMD("ipwhitelist"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new IPWhiteListCMD("ipwl"));

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Starting updater.");
        // The updater is built on a scheduler thread, so getUpdater returns null until that task
        // finishes.
        ProxyServer.getInstance().getScheduler().runAsync(this, () -> updater = new Updater());

        try {
            // A missing key or an unknown name throws here. The catch then falls back to YML and
            // returns early, so in that case Metrics is not started and the registered list is not
            // cleared on enable.
            connectionType = ConnectionType.valueOf(config.getString("connect.type").toUpperCase());
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, "Using " + connectionType.toString() + " connection type.");
        }
        catch (Exception ex) {
            Log.logConsole(Log.Level.WARN, Log.LogSource.GENERAL, "Connection type was not found or is invalid! Using YML connection type.");
            connectionType = ConnectionType.YML;
            return;
        }
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Initializing Metrics.");
        Metrics metrics = new Metrics(this, 6479);
        metrics.addCustomChart(new SimplePie("used_connection_type", () -> {
            return connectionType.name();
        }));

        switch (connectionType) {
            case SOCKET:
                // The server is created and run on a scheduler thread, so onEnable returns without
                // waiting for it; getServer stays null until then.
                ProxyServer.getInstance().getScheduler().runAsync(this, () -> {
                    server = new Server();
                    server.run();
                });
                break;
            case MYSQL:
                ProxyServer.getInstance().getScheduler().runAsync(this, () -> {
                    mySQL = new MySQL();
                    mySQL.connect();
                });
                break;
            case YML:
                // In YML mode each start begins with an empty registered list.
                data.set("registered", new ArrayList<String>());
                saveData();
                Log.log(Log.Level.INFO, Log.LogSource.YML, "Registered list in data.yml file was cleared.");
                break;
        }
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Finished enabling IPWhiteList.");
    }

    @Override
    public void onDisable() {
        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Disabling IPWhiteList...");

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Clearing data file.");
        // Cleared on every disable, whichever connection type is in use.
        data.set("registered", new ArrayList<String>());
        saveData();

        // Both checks are needed because server and mySQL are only assigned when their connection
        // type was chosen and its async task ran.
        if (server != null) server.close();

        if (mySQL != null) mySQL.disconnect();

        Log.log(Log.Level.INFO, Log.LogSource.GENERAL, "Finished disabling IPWhiteList.");
    }

    /***********************
     * Configuration Saving  *
     ***********************/
    public static void saveConfig() {
        // IO errors are printed, not rethrown, so a failed save leaves config.yml unchanged
        // without telling the caller.
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Replaces the config object. The API caches the whitelist, port and setup flag, so its reload
     * must be called afterwards for them to update.
     */
    public static void loadConfig() {
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void saveData() {
        try { ConfigurationProvider.getProvider(YamlConfiguration.class).save(data, dataFile);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Private and only called from onEnable, so data.yml is read once per enable.
     */
    private static void loadData() {
        try {
            data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(dataFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /************
     * Getters   *
     ************/
    public static Configuration getConfig() {
        return config;
    }

    public static Configuration getData() {
        return data;
    }

    public static Log getLog() {
        return log;
    }

    public static Plugin getPlugin() {
        return plugin;
    }

    public static Updater getUpdater() {
        return updater;
    }

    public static MySQL getMySQL() {
        return mySQL;
    }

    public static Server getServer() {
        return server;
    }

    public static MessageSender getMessageSender() {
        return messageSender;
    }

    public static IPWhiteListAPI getIPWhiteListAPI() {
        return ipWhiteListAPI;
    }

    public static ConnectionType getConnectionType() {
        return connectionType;
    }
}
