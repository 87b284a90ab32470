package com.ixvonex.ipWhiteList.sockets;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.connection.sockets.ClientHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;

/**
 * The socket server.
 */
public class Server implements Runnable {

    private ServerSocket serverSocket;

    /**
     * The socket server class constructor.
     */
    public Server() {
        try {
            //Try to initialize this server socket on the port specified in config.yml
            serverSocket = new ServerSocket(IPWhiteList.getConfig().getInt("connect.socketPort"));
            // getLocalPort reports the port actually bound. A configured port of 0 lets the system
            // pick a free one, and that number is logged here.
            System.out.println("[IPWhiteList] Started SocketServer on port " + serverSocket.getLocalPort() + ".");
        }
        //if unsuccessful
        catch (Exception ex) {
            // Only the top stack frame's line number is logged, not the full trace.
            System.out.println("[IPWhiteList] Error while initializing ServerSocket: " + ex.toString() + " (line " + ex.getStackTrace()[0].getLineNumber() + ").");
        }
    }

    @Override
    public void run() {
        try {
            // The loop ends once close() closes the socket.
            while (!serverSocket.isClosed()) {
                System.out.println("[IPWhiteList] Waiting for SocketClient to connect.");
                // Blocks until a client connects. Each iteration accepts one client.
                Socket socket = serverSocket.accept();
                System.out.println("[IPWhiteList] SocketClient (BungeeCord) connected to SocketServer!");
                // Each client is handed to the proxy scheduler after 1 ms, so the loop goes
                // straight back to accept() for the next client.
                ProxyServer.getInstance().getScheduler().schedule(IPWhiteList.getPlugin(), new Runnable() {
                    @Override
                    public void run() {
                        new ClientHandler(socket).run();
                    }
                }, 1L, TimeUnit.MILLISECONDS);
            }
        }
        catch (Exception ex) {
            //Don't print error if socket is just closed
            if (ex.toString().toLowerCase().contains("socketexception: socket closed")) {
                // close() makes the blocked accept() throw "Socket closed" (any case). That is
                // treated as a normal shutdown and is not logged.
                return;
            }
            System.out.println("[IPWhiteList] Error while listening to SocketClient: " + ex.toString() + " (line " + ex.getStackTrace()[0].getLineNumber() + ").");
        }
    }

    /**Closes the server socket.*/
    public void close() {
        //Nothing to close when the server did not start
        if (serverSocket == null) return;
        try {
            //Close the server socket
            serverSocket.close();
            // Closing also unblocks accept() in run(), which then returns silently.
            System.out.println("[IPWhiteList] Closed connections for SocketServer.");
        }
        //If unsuccessful
        catch (IOException ex) {
            System.out.println("[IPWhiteList] Error while closing SocketServer: " + ex.toString() + " (line " + ex.getStackTrace()[0].getLineNumber() + ").");
        }
    }

}
