/*
 * With connect.type SOCKET, the plugin opens a server socket that backend servers query line by
 * line, and the first test plays such a backend. As the test drives it, CHECK_CONNECTION is
 * answered with OK, and a UUID with 1 when that player is online or 0 when not. CLIENT_DISCONNECT
 * makes the plugin close the connection. Both tests then stop the proxy and check that disabling
 * logs no error.
 */
package com.ixvonex.ipWhiteList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SocketTest {

    @Test
    void answersBackendServer() throws Exception {
        int port = ProxyRun.freePort();
        try (ProxyRun run = new ProxyRun().config("connect.type", "SOCKET").config("connect.socketPort", port).start()) {
            // Connecting only after this line ensures the socket is already listening.
            run.await("ServerSocket started on port " + port + ".");
            String uuid = run.join("Steve play.example.com:25577");
            try (Socket socket = new Socket("127.0.0.1", port)) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out.println("CHECK_CONNECTION");
                assertEquals("OK", in.readLine());
                out.println(uuid);
                assertEquals("1", in.readLine());
                out.println(UUID.randomUUID());
                // A random UUID belongs to no online player, so the answer is 0.
                assertEquals("0", in.readLine());
                out.println("CLIENT_DISCONNECT");
                // readLine returns null once the plugin has closed its end.
                assertNull(in.readLine());
            }
            //Closing the server on disable is no error
            run.send("end");
            run.await("Stopped.");
            assertFalse(run.output().contains("Error occurred while processing client's request!"), run.output());
        }
    }

    @Test
    void portTakenRefusesJoins() throws Exception {
        // taken keeps the port bound for the whole run, so the plugin's bind fails. It is declared
        // first, so it is closed after the run.
        try (ServerSocket taken = new ServerSocket(0);
             ProxyRun run = new ProxyRun().config("connect.type", "SOCKET").config("connect.socketPort", taken.getLocalPort()).start()) {
            run.await("Error occurred while starting ServerSocket!");
            run.send("join Steve play.example.com:25577");
            // A socket that failed to start makes every join refused with this reason.
            run.await("[Steve refused] The connection provider is down, please try again later.");
            //Closing the server that never started is no error
            run.send("end");
            run.await("Stopped.");
            assertFalse(run.output().contains("Exception disabling plugin"), run.output());
        }
    }
}
