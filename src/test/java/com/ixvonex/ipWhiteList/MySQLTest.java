/*
 * Runs the plugin with connect.type MYSQL against a local database server, and checks what it
 * writes by querying the same tables directly over JDBC. mysql builds the connection settings on a
 * fresh ProxyRun with dedicated test table names, leaving start to the caller. column is the one
 * JDBC helper: it runs setup statements and reads back results alike.
 */
package com.ixvonex.ipWhiteList;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Against the MariaDB of this machine: 127.0.0.1:3306, root, empty password, database test.
 */
class MySQLTest {
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";

    /**
     * The port is taken as text so that the unreachable test can pass a free port that nothing
     * listens on.
     */
    static ProxyRun mysql(String port) throws Exception {
        return new ProxyRun().config("connect.type", "MYSQL").config("connect.mysql.host", "127.0.0.1").config("connect.mysql.port", port)
                .config("connect.mysql.database", "test").config("connect.mysql.table", "ipwl_test_players")
                .config("connect.mysql.whitelistedSync.table", "ipwl_test_ips");
    }

    /**
     * execute returns true only for a query. DROP, CREATE and INSERT return false and yield an
     * empty list, so one helper serves both uses. Values bind to the "?" marks in order, starting
     * at index 1.
     */
    static List<String> column(String sql, String... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "")) {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i]);
            List<String> column = new ArrayList<>();
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) column.add(result.getString(1));
            }
            return column;
        }
    }

    @Test
    void joinInsertsAndQuitDeletesUuid() throws Exception {
        try (ProxyRun run = mysql("3306").start()) {
            // Joining only after the log reports the table recreated keeps the join's insert after
            // the start-up reset.
            run.eventually(() -> run.log().contains("Table ipwl_test_players was dropped and recreated."));
            String uuid = run.join("Steve play.example.com:25577");
            // The check is polled because the row may be written after the "[Steve joined]" line
            // has already been printed.
            run.eventually(() -> column("SELECT uuid FROM ipwl_test_players WHERE uuid = ?", uuid).size() == 1);
            run.send("quit Steve");
            run.eventually(() -> column("SELECT uuid FROM ipwl_test_players WHERE uuid = ?", uuid).isEmpty());
        }
    }

    @Test
    void hostModeFillsTable() throws Exception {
        try (ProxyRun run = mysql("3306").config("connect.mysql.whitelistedSync.mode", "HOST").config("whitelisted", Arrays.asList("a.example.com", "b.example.com")).start()) {
            run.eventually(() -> run.log().contains("Successfully inserted whitelisted IPs into the database."));
            // ORDER BY makes the comparison independent of insert order.
            assertEquals(Arrays.asList("a.example.com", "b.example.com"), column("SELECT ip FROM ipwl_test_ips ORDER BY ip"));
        }
    }

    @Test
    void syncModeFillsConfig() throws Exception {
        // SYNC mode reads from the database, so the table is built and filled before the proxy
        // starts.
        column("DROP TABLE IF EXISTS ipwl_test_ips");
        column("CREATE TABLE ipwl_test_ips (ip char(255), PRIMARY KEY(ip))");
        column("INSERT INTO ipwl_test_ips (ip) VALUES (?)", "sync.example.com");
        try (ProxyRun run = mysql("3306").config("connect.mysql.whitelistedSync.mode", "SYNC").start()) {
            run.eventually(() -> run.log().contains("Synchronized the whitelisted IPs successfully."));
            // The whitelist ends up holding only the database row, so the default entries of
            // config.yml are replaced, not merged.
            assertEquals(Arrays.asList("sync.example.com"), ProxyRun.YAML.load(run.file("config.yml").toFile()).getStringList("whitelisted"));
        }
    }

    @Test
    void unreachableDatabaseRefusesJoins() throws Exception {
        // freePort returns a port whose socket was just closed, so the connection attempt fails.
        try (ProxyRun run = mysql("" + ProxyRun.freePort()).start()) {
            run.await("Error occurred while connecting to the database server!");
            run.send("join Steve play.example.com:25577");
            // Once the database connection has failed, every join is refused with this reason.
            run.await("[Steve refused] The connection provider is down, please try again later.");
        }
    }
}
