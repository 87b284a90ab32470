package com.ixvonex.ipWhiteList.connection.sql;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;

/**
 * Holds a single JDBC connection. All database work runs in async scheduler tasks, and each task
 * returns early while connected is false.
 */
public class MySQL {
    private Connection connection;
    private String host, port, database, username, password, table;
    private boolean useSSL;
    private int reconnect;

    /**
     * NONE keeps IPs only in config.yml. HOST copies config.yml into whitelistedTable on connect.
     * SYNC copies whitelistedTable into config.yml.
     */
    private enum WhitelistedSync {NONE, HOST, SYNC}
    /**
     * connected tracks the link itself; tableReady turns true only once the tables have been
     * prepared.
     */
    private boolean connected = false, tableReady = false;
    private WhitelistedSync whitelistedSync;
    private String whitelistedTable;
    private ConnectionKeeper connectionKeeper;

    public MySQL() {
        //Get the connection data
        Configuration config = IPWhiteList.getConfig();
        host = config.getString("connect.mysql.host");
        port = config.getString("connect.mysql.port");
        database = config.getString("connect.mysql.database");
        username = config.getString("connect.mysql.username");
        password = config.getString("connect.mysql.password");
        useSSL = config.getBoolean("connect.mysql.useSSL");
        reconnect = config.getInt("connect.mysql.reconnect");
        table = config.getString("connect.mysql.table");
        // A negative delay is clamped to 0, which makes retries run immediately after a failure.
        if(reconnect < 0) {
            reconnect = 0;
            Log.log(Log.Level.WARN, Log.LogSource.MYSQL, "Reconnect delay is smaller than 0s! Using value 0s for instant reconnecting.");
        }
        Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Connection data loaded.");

        //Get the whitelisted IPs table data
        try {
            // toUpperCase makes the mode case-insensitive. A missing key (null) or an unknown name
            // throws and falls back to NONE.
            whitelistedSync = WhitelistedSync.valueOf(config.getString("connect.mysql.whitelistedSync.mode").toUpperCase());
        } catch(Exception ex) {
            Log.log(Log.Level.WARN, Log.LogSource.MYSQL, "Synchronization mode was not found or is invalid! Using value NONE.");
            whitelistedSync = WhitelistedSync.NONE;
        }
        whitelistedTable = config.getString("connect.mysql.whitelistedSync.table");
        Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Whitelisted IPs synchronization data loaded.");
    }

    /**
     * Connects to the mySQL server.
     */
    public synchronized void connect() {
        try {
            //If there is already connection, return
            if(connected || (connection != null && !connection.isClosed())) return;

            //Info msgs
            Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Connecting to the server on " + host + ":" + port + "...");

            //Connect
            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSSL;
            // Loads the MySQL driver class before DriverManager looks up the jdbc:mysql URL.
            Class.forName("com.mysql.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);

            //Info msgs
            Log.logConsole(Log.Level.INFO, Log.LogSource.MYSQL, "Connected to the server. Using database " + database + ".",
                    "Connected to the database server. Using database " + database + ".");
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_CONNECTED.getMessage());
            // Set before the async tasks below are started, because each of them returns at once
            // while connected is false.
            connected = true;

            //Recreate the tables
            recreateTables();

            //Sync whitelisted IPs
            syncWhitelisted();

            //Keep connection
            keepConnection();
        } catch(Exception ex) {
            //Failed to connect, retry after the reconnect delay
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while connecting to the database server!", ex);
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_CONNECT.getMessage());
            Log.logConsole(Log.Level.INFO, Log.LogSource.MYSQL, "Trying to connect to the database server again in " + reconnect + "s.");
            // Any failure above, including a missing driver class, lands here and retries after
            // reconnect seconds, with no limit on attempts.
            ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), this::connect, reconnect, TimeUnit.SECONDS);
        }
    }

    /**
     * Disconnects from the mySQL server.
     */
    public synchronized void disconnect() {
        //Cancel the connection keeper task
        if(connectionKeeper != null) {
            // The keeper is stopped before closing, even when there is no open connection to
            // close.
            connectionKeeper.cancel();
            connectionKeeper = null;
        }

        try {
            //If there is no connection, return
            if(!connected || connection == null || connection.isClosed()) return;

            //Info msgs
            Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Disconnecting from the server...");

            //Disconnect
            connection.close();
            // Cleared only after close() succeeds; if close() throws, connected stays true.
            connected = false;

            //Info msgs
            Log.logConsole(Log.Level.INFO, Log.LogSource.MYSQL, "Disconnected from the database server.");
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
        } catch(Exception ex) {
            //Failed to disconnect, shouldn't happen
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while disconnecting from the database server!", ex);
        }
    }

    /**
     * Finds the wait_timeout value and starts a task that queries the database before it runs out to keep the connection working.
     */
    private synchronized void keepConnection() {
        // keepConnection() is called while connect() holds the lock, so the blocking query runs on
        // a scheduler thread instead.
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            int wait_timeout;
            try {
                //Check if the connection is open
                if(!connected || connection == null || connection.isClosed()) return;

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Obtaining the wait_timeout variable from the database...");

                //Get the connection wait_timeout
                try(PreparedStatement statement = connection.prepareStatement("SHOW SESSION VARIABLES LIKE 'wait_timeout'")) {
                    ResultSet resultSet = statement.executeQuery();
                    // SHOW ... LIKE returns one row with the columns Variable_name and Value.
                    resultSet.next();
                    wait_timeout = resultSet.getInt("Value");
                }

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Obtained the wait_timeout variable successfully.");
            } catch(SQLException ex) {
                //Check for SQL exception
                if (checkException(ex)) return;

                //Info msgs
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while obtaining the wait_timeout variable from the database.", ex);

                //During error use 1, so the keeping query repeats as soon as possible
                wait_timeout = 1;
            }

            //Info msgs
            Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Using value " + wait_timeout + " as wait_timeout.");

            //Keep the connection
            connectionKeeper = new ConnectionKeeper(wait_timeout);
        });
    }

    /**
     * Drops and recreates the tables. In HOST synchronization mode also inserts the whitelisted IPs from config.yml file.
     */
    private void recreateTables() {
        // Runs concurrently with syncWhitelisted(), with no order between them. They never touch
        // the same table, because HOST mode writes whitelistedTable here and SYNC mode reads it
        // there.
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            try {
                //If there is no connection, return
                if(!connected || connection == null || connection.isClosed()) return;

                //Drop, recreate tables
                recreateTable(table, "(uuid char(36), PRIMARY KEY(uuid))");
                // In HOST mode the database copy is rebuilt from config.yml on every connect. A
                // duplicate entry in the list breaks the primary key, the insert throws, and
                // tableReady stays false.
                if(whitelistedSync == WhitelistedSync.HOST) {
                    recreateTable(whitelistedTable, "(ip char(255), PRIMARY KEY(ip))");

                    //Info msgs
                    Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Inserting whitelisted IPs into the database...");

                    //Insert values, with one statement for all of them
                    try(PreparedStatement statement = connection.prepareStatement("INSERT INTO " + whitelistedTable + " (ip) VALUES (?)")) {
                        for(String whitelisted : IPWhiteList.getConfig().getStringList("whitelisted")) {
                            //Execute insert statement
                            prepareStatement(statement, whitelisted).executeUpdate();
                        }
                    }

                    //Info msgs
                    Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Successfully inserted whitelisted IPs into the database.");
                }
                // Set only after every drop, create and insert above has succeeded.
                tableReady = true;
            } catch(SQLException ex) {
                //Check for SQL exception
                if(checkException(ex)) return;

                //Info msgs
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while preparing table!", "Error occurred while preparing database table!", ex);
                Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
            }
        });
    }

    /**
     * Drops and recreates the table in the database.
     *
     * @param name the name of table
     * @param tableColumns column definitions in brackets, appended to the table name in the CREATE TABLE statement
     *
     * @throws SQLException if the SQL error occurs
     */
    private void recreateTable(String name, String tableColumns) throws SQLException {
        //Info msgs
        Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Dropping and recreating table " + name + "...");

        //Drop the old table
        try(PreparedStatement statement = connection.prepareStatement("DROP TABLE IF EXISTS " + name)) {
            statement.executeUpdate();
        }

        //Recreate the table
        try(PreparedStatement statement = connection.prepareStatement("CREATE TABLE " + name + tableColumns)) {
            statement.executeUpdate();
        }

        //Info msgs
        Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Table " + name + " was dropped and recreated.");
    }

    /**
     * Synchronizes the whitelisted IPs in the config.yml file with IPs from the database.
     */
    private void syncWhitelisted() {
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            //If the synchronization mode is not SYNC, return
            if(whitelistedSync != WhitelistedSync.SYNC) return;

            //Info msgs
            Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Querying the whitelisted IPs from the database...");

            // Reached even without an open connection; any SQLException falls back to the IPs
            // already in config.yml.
            try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + whitelistedTable)) {
                //Get the IPs
                ResultSet resultSet = statement.executeQuery();

                //List to store IPs
                List<String> whitelisted = new ArrayList<>();

                //Read the IPs
                while(resultSet.next()) whitelisted.add(resultSet.getString("ip"));

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Queried the whitelisted IPs successfully.");
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Synchronizing the whitelisted IPs with config.yml file...");

                //Save whitelisted IPs to config.yml file
                IPWhiteList.getConfig().set("whitelisted", whitelisted);
                // Overwrites the whole whitelisted list, so an empty table leaves config.yml with
                // an empty list.
                IPWhiteList.saveConfig();

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Synchronized the whitelisted IPs successfully.");
            } catch(SQLException ex) {
                //Check for SQL exception
                if(!checkException(ex))
                    //Info msgs
                    Log.logConsoleWithoutThrowable(Log.Level.WARN, Log.LogSource.MYSQL, "Error occurred while reading the whitelisted IPs for synchronization from the database! Using the saved whitelisted IPs from config.yml file.", ex);
            }

            //Reload whitelisted IPs
            IPWhiteList.getIPWhiteListAPI().reloadWhitelistedIPs();
        });

    }

    /**
     * Writes the player's uuid to the database.
     *
     * @param uuid the player uuid to write to the database
     */
    public void write(UUID uuid) {
        // A uuid that is already stored breaks the primary key; the insert throws and is logged as
        // SEVERE.
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            try {
                //If there is no connection, return
                if(!connected || connection == null || connection.isClosed()) return;

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Data insert uuid=" + uuid.toString() + " (processing).");

                //Execute insert statement
                try(PreparedStatement statement = prepareStatement(connection.prepareStatement("INSERT INTO " + table + " (uuid) VALUES (?)"), uuid.toString())) {
                    statement.executeUpdate();
                }

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Data insert uuid=" + uuid.toString() + " (finished).");
            } catch(SQLException ex) {
                //Check for SQL exception
                if(checkException(ex)) return;

                //Info msgs
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while writing data to the database!", ex);
            }
        });
    }

    /**
     * Deletes the player's uuid from the database.
     *
     * @param uuid the player uuid to delete from the database
     */
    public void delete(UUID uuid) {
        // Deleting a uuid that is not stored affects zero rows and raises no error.
        ProxyServer.getInstance().getScheduler().runAsync(IPWhiteList.getPlugin(), () -> {
            try {
                //If there is no connection, return
                if (!connected || connection == null || connection.isClosed()) return;

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Data delete uuid=" + uuid.toString() + " (processing).");

                //Execute delete statement
                try(PreparedStatement statement = prepareStatement(connection.prepareStatement("DELETE FROM " + table + " WHERE uuid=?"), uuid.toString())) {
                    statement.executeUpdate();
                }

                //Info msgs
                Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Data delete uuid=" + uuid.toString() + " (finished).");
            } catch(SQLException ex) {
                //Check for SQL exception
                if(checkException(ex)) return;

                //Info msgs
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error occurred while deleting data from the database!", ex);
            }
        });
    }

    /**
     * Sets the given strings as the statement parameters, in order.
     */
    private PreparedStatement prepareStatement(PreparedStatement statement, String... toSet) throws SQLException {
        // JDBC parameter indices start at 1, while array indices start at 0.
        for(int i = 1; i <= toSet.length; i++) statement.setString(i, toSet[i-1]);
        return statement;
    }

    /**
     * Checks whether the exception means the connection was lost (closed connection or CommunicationsException).
     * If so, stops the connection keeper task and schedules a reconnect.
     *
     * @return whether the connection was lost
     */
    private boolean checkException(Exception ex) {
        // Matched by class name and message text rather than by type, so this class needs no
        // import of the driver's exception class. Any other SQLException returns false and is left
        // to the caller to log.
        if((ex instanceof SQLException && ex.getMessage().contains("No operations allowed after connection closed"))
                || (ex.getClass().getName().contains("CommunicationsException") && ex.getMessage().contains("Communications link failure"))) {
            //Stop the connection keeper task
            if(connectionKeeper != null) {
                connectionKeeper.cancel();
                connectionKeeper = null;
            }
            // Every async task checks this flag first, so they stop touching the lost connection,
            // and the keeper task cancels itself on its next run.
            connected = false;

            //Info msgs
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.MYSQL, "Error while executing last SQL operation, connection has been unexpectedly closed!", ex);
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
            Log.logConsole(Log.Level.INFO, Log.LogSource.MYSQL, "Trying to connect to the database server again in " + reconnect + "s.");

            //Reconnect
            ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), this::connect, reconnect, TimeUnit.SECONDS);
            return true;
        }
        return false;
    }

    /**
     * Just a function for querying current connection status.
     *
     * @return whether is there a connection to the database
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Just a function for querying the status whether the database table is ready, so we can do SQL operations with it.
     *
     * @return whether is the database table ready
     */
    public boolean isTableReady() {
        return tableReady;
    }

    /**
     * Shortcut for the MySQL instance held by the plugin.
     *
     * @return the mysql instance
     */
    public static MySQL getInstance() {
        return IPWhiteList.getMySQL();
    }

    /**
     * Periodically queries the database to keep the connection alive.
     */
    private class ConnectionKeeper {
        private boolean cancel = false;
        private ScheduledTask scheduledTask;
        private long wait_timeout;

        /**
         * wait_timeout is in seconds.
         */
        private ConnectionKeeper(long wait_timeout) {
            this.wait_timeout = wait_timeout;
            // Scheduling starts in the constructor, so creating a keeper starts the queries.
            run();
        }

        /**
         * Schedules the keeping query every (wait_timeout - 3) seconds, or every 100 ms if that is less than 1.
         */
        private void run() {
            // The period is (wait_timeout - 3) seconds in milliseconds, so the query lands 3 s
            // before the server would drop an idle connection; e.g. wait_timeout 28800 gives
            // 28797000 ms. Values of 3 or less, including the fallback 1, give 100 ms. The initial
            // delay is 0, so the first query runs at once.
            scheduledTask = ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), () -> {
                //Stop this task if the connection has been closed
                if(!connected) {
                    // Cancels from inside its own run once the connection is gone; the flag makes
                    // a later cancel() a no-op.
                    scheduledTask.cancel();
                    cancel = true;
                    return;
                }

                try {
                    //Info msgs
                    Log.log(Log.Level.INFO, Log.LogSource.MYSQL, "Sending the connection keeping query.");

                    //Perform the keep connection querying
                    try(PreparedStatement statement = connection.prepareStatement("SHOW GLOBAL VARIABLES LIKE 'wait_timeout'")) {
                        statement.executeQuery();
                    }
                } catch(SQLException ex) {
                    //Check the exception
                    MySQL.this.checkException(ex);
                }
            }, 0, wait_timeout - 3 < 1 ? 100 : (wait_timeout - 3) * 1000, TimeUnit.MILLISECONDS);
        }

        private void cancel() {
            // scheduledTask is null only while run() is still scheduling; the flag prevents
            // cancelling twice.
            if(scheduledTask == null || cancel) return;
            scheduledTask.cancel();
            cancel = true;
        }
    }
}
