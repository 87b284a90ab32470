package com.ixvonex.ipWhiteList.connection.sockets;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ClientHandler implements Runnable {
    
    //The connected client's socket
    private Socket socket;
    //Whether log check-connection action
    private boolean logCheckConnection;
    
    /**
     * Constructor.
     * @param socket Socket of connected clients.
     */
    public ClientHandler(Socket socket) {
        this.socket = socket;
        logCheckConnection = IPWhiteList.getConfig().getBoolean("log.logSpecific.socketCheckConnection");
    }
    
    @Override
    public void run() {
        //The socket is closed when the handler ends, also when the client left without CLIENT_DISCONNECT
        try(Socket client = socket) {
            //Check if the socket is closed
            if(socket.isClosed())
                return;
            
            //Writer, which is used to send data to client
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            //Reader, which is used to read data sent by client
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    
            //Continuously read the data sent by client
            String input;
            while((input = in.readLine()) != null) {
                //Check if the socket is closed
                if(socket.isClosed())
                    return;
    
                /* Actions */
    
                //Disconnect client from server
                if(input.equals("CLIENT_DISCONNECT")) {
                    //Close the connections
                    out.close();
                    in.close();
        
                    //Log information
                    Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=CLIENT_DISCONNECT");
                    Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Client on " + socket.getRemoteSocketAddress().toString() + " disconnected.");
        
                    return;
                }
    
                //Return ok to client
                else if(input.equals("CHECK_CONNECTION")) {
                    //Log if enabled
                    if(logCheckConnection)
                        Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=OK (processing)");
        
                    //Send out
                    out.println("OK");
        
                    //Log if enabled
                    if(logCheckConnection)
                        Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=OK (finished)");
                }
                //Check player
                else {
                    //Get the player
                    ProxiedPlayer player = ProxyServer.getInstance().getPlayer(UUID.fromString(input));
    
                    //Return 0, the player is not allowed to connect
                    if(!IPWhiteListAPI.getInstance().setupMode() && (player == null || !IPWhiteListAPI.getInstance().checkConnectingIP(player.getPendingConnection().getVirtualHost()))) {
        
                        //Log
                        Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=0 (processing)");
                        //Send out
                        out.println("0");
        
                        //Log
                        Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=0 (finished)");
    
                        continue;
                    }
    
                    //Log
                    Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=1 (processing)");
                    //Send out
                    out.println("1");
    
                    //Log
                    Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=" + input + ", out=1 (finished)");
                }
            }
        }
        catch(Exception ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "Error occurred while processing client's request!", ex);
        }
    }
    
}
