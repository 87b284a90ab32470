package com.ixvonex.ipWhiteList.utils.log;

import com.ixvonex.ipWhiteList.IPWhiteList;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

/**
 * Static facade over one instance. Every static method reads log, which is null until
 * initializeInstance runs, so calls made earlier throw NullPointerException. logEnabled is read
 * once, at construction.
 */
public class Log {
    //Enum of log level - level is used for writing the log
    public enum Level {
        /**
         * WARN maps to java.util.logging WARNING; the other names match directly.
         */
        INFO(java.util.logging.Level.INFO), WARN(java.util.logging.Level.WARNING), SEVERE(java.util.logging.Level.SEVERE);

        //Java level
        private java.util.logging.Level level;

        Level(java.util.logging.Level level) {this.level = level;}

        //Get a java level
        public java.util.logging.Level getLevel() {return level;}
    }
    //Log source - determining which class \ type of data has caused the log line
    public enum LogSource {
        /**
         * Prefix put before each file line; GENERAL adds none.
         */
        API("[API] "), SOCKET("[SOCKET] "), MYSQL("[MYSQL] "), YML("[YML] "), UPDATER("[UPDATER] "), CONNECTOR("[CONNECTOR] "), GENERAL("");

        //Log prefix
        String prefix;

        LogSource(String prefix) {this.prefix = prefix;}

        //Get a prefix
        public String getPrefix() {return prefix;}
    }
    //Enum of predefined log messages about the connection provider
    public enum PredefinedMessage {
        /**
         * Console texts for connection provider changes. The failure texts match
         * PreLoginPlayerCheck refusing every login while the provider is down.
         */
        CONNECTION_PROVIDER_CONNECTED("Connection provider connected, registering connections."),
        CONNECTION_PROVIDER_STARTED("Connection provider started, registering connections."),
        CONNECTION_PROVIDER_FAILED_CONNECT("Connection provider failed to connect, all connections to the server are denied."),
        CONNECTION_PROVIDER_FAILED_START("Connection provider failed to start, all connections to the server are denied."),
        CONNECTION_PROVIDER_DISCONNECTED("Connection provider was disconnected, all connections to the server are denied.");

        //Message - console message
        private String message;

        PredefinedMessage(String message) {this.message = message;}

        //Get a message, that will be sent to the console
        public String getMessage() {return message;}
    }
    //Log class
    //Logger parameter
    private final Logger logger = Logger.getLogger("com.ixvonex.ipWhiteList");
    //Variable saving, whether the logging is enabled
    private boolean logEnabled = IPWhiteList.getConfig().getBoolean("log.enabled");
    //Initializes the instance
    public void initializeInstance() {
        // Points the static methods at whatever IPWhiteList.getLog() returns; until this runs they
        // cannot log.
        log = IPWhiteList.getLog();
    }
    //Initializes the handlers
    public void load(String filePath) {
        //Set the log level and disable the parent handlers
        logger.setLevel(java.util.logging.Level.INFO);
        // Keeps file lines from also reaching the console through parent handlers. Console output
        // goes only through the logConsole methods, with the "[IPWhiteList] " prefix.
        logger.setUseParentHandlers(false);
        //Create formatters
        Formatter formatter = new FileFormatter();
        // If opening the file fails, no handler is added. With parent handlers off, file log lines
        // are then dropped.
        try {
            // filePath is a FileHandler pattern, so %t, %h, %g and %u expand. Without the append
            // flag, the file is started afresh on each load.
            FileHandler fileHandler = new FileHandler(filePath);
            fileHandler.setFormatter(formatter);
            logger.addHandler(fileHandler);
        }
        catch (IOException ex) {
            //Log the error
            ProxyServer.getInstance().getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while initializing the logger!", ex);
        }
    }
    //Instance
    private static Log log;
    //Logs a specified log line
    public static void log(Level level, LogSource logSource, String message) {
        //If the logging is enabled
        if (log.logEnabled) {log.logger.log(level.getLevel(), logSource.getPrefix() + message);}
    }
    //Logs a specified log line and an error
    public static void logThrowable(Level level, LogSource logSource, String message, Throwable throwable) {
        //If the logging is enabled
        if (log.logEnabled) {log.logger.log(level.getLevel(), logSource.getPrefix() + message, throwable);}
    }
    //Logs a specified log line with a different console message
    public static void logConsole(Level level, LogSource logSource, String logMessage, String consoleMessage) {
        //If the logging is enabled
        if (log.logEnabled) {log(level, logSource, logMessage);}
        //Log to console
        ProxyServer.getInstance().getLogger().log(level.getLevel(), "[IPWhiteList] " + consoleMessage);
    }
    //Logs a specified log line with a different console message and an error
    public static void logConsoleThrowable(Level level, LogSource logSource, String logMessage, String consoleMessage, Throwable throwable) {
        //If the logging is enabled
        if (log.logEnabled) {logThrowable(level, logSource, logMessage, throwable);}
        //Log to console
        ProxyServer.getInstance().getLogger().log(level.getLevel(), "[IPWhiteList] " + consoleMessage, throwable);
    }
    //Logs a specified log line with an error, and a different console message without the error
    public static void logConsoleWithoutThrowable(Level level, LogSource logSource, String logMessage, String consoleMessage, Throwable throwable) {
        //If the logging is enabled
        if (log.logEnabled) {logThrowable(level, logSource, logMessage, throwable);}
        //Log to console
        ProxyServer.getInstance().getLogger().log(level.getLevel(), "[IPWhiteList] " + consoleMessage);
    }
    //Logs a specified log line with a console message
    public static void logConsole(Level level, LogSource logSource, String message) {
        // The same text goes to file and console. The console line is written even when logging is
        // disabled.
        logConsole(level, logSource, message, message);
    }
    //Logs a specified log line with a console message and an error
    public static void logConsoleThrowable(Level level, LogSource logSource, String message, Throwable throwable) {
        // As above, with the throwable in both outputs.
        logConsoleThrowable(level, logSource, message, message, throwable);
    }
    //Logs a specified log line with an error, and a console message without the error
    public static void logConsoleWithoutThrowable(Level level, LogSource logSource, String message, Throwable throwable) {
        // The throwable goes only to the file; the console gets the message alone.
        logConsoleWithoutThrowable(level, logSource, message, message, throwable);
    }
}
