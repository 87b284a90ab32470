/*
 * Opens a TCP listening socket on the port set at "connect.socketPort" and hands each accepted
 * connection to a ClientHandler on a new thread of its own. The constructor binds the port and
 * sets isRunning; if binding fails, the error is logged and serverSocket is left null. run() then
 * blocks in accept() until close() shuts the socket, which makes the pending accept() throw and
 * ends the loop.
 */
package com.ixvonex.ipWhiteList.connection.sockets;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {
    
    //Socket server
    private ServerSocket serverSocket;
    //Whether is server running
    private boolean isRunning = false;
    
    /**
     * Init method.
     */
    public Server() {
        // Binding a port that is already in use, or out of range, throws here, so isRunning stays
        // false and the started messages are skipped.
        try {
            //Log information
            Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "Starting...");
            //Create server and bind the port
            serverSocket = new ServerSocket(IPWhiteList.getConfig().getInt("connect.socketPort"));
            //Set running
            isRunning = true;
    
            //Console message
            Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Started on port " + serverSocket.getLocalPort() + ".", "ServerSocket started on port " + serverSocket.getLocalPort() + ".");
            Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Waiting for clients to connect...", "ServerSocket is waiting for clients to connect.");
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_STARTED.getMessage());
        }
        catch(Exception ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "Error occurred while starting!", "Error occurred while starting ServerSocket!", ex);
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
        }
    }
    
    @Override
    public void run() {
        try {
            //Loop until socket is closed
            while(!serverSocket.isClosed()) {
                //Wait till a client connects
                Socket socket = serverSocket.accept();
    
                //Console message
                Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Client on " + socket.getRemoteSocketAddress().toString() + " connected.");
                
                //Handle the client on its own thread until it disconnects
                new Thread(new ClientHandler(socket)).start();
            }
        }
        catch(Exception ex) {
            // A "socket closed" SocketException is how the accept loop normally ends after
            // close(), so it returns without logging; the check matches the lower-cased exception
            // text, so any other failure is still reported.
            if(ex.toString().toLowerCase().contains("socketexception: socket closed"))
                return;
    
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "Error occurred while processing client's request!", ex);
        }
    }
    
    /**
     * Method to close server.
     */
    public void close() {
        //Nothing to close when the server did not start
        if(serverSocket == null) return;
        try{
            //Close connection
            serverSocket.close();
            // Cleared only after close() succeeds; if it throws an IOException, isRunning keeps
            // its previous value.
            isRunning = false;
    
            //Console message
            Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Closed the server connections.", "Closed the ServerSocket connections.");
            Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
        }
        catch(IOException ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "Error occurred while closing the server connections!", "Error occurred while closing the ServerSocket connections!", ex);
        }
    }
    
    //Getters
    public boolean isRunning() {
        // True from a successful bind in the constructor until a successful close().
        return isRunning;
    }
    
    /**
     * Returns the Server kept by IPWhiteList, not one held by this class.
     */
    public static Server getInstance() {
        return IPWhiteList.getServer();
    }
    
}
