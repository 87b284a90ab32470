package com.ixvonex.ipWhiteList.events;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.connection.sockets.Server;
import com.ixvonex.ipWhiteList.connection.sql.MySQL;
import com.ixvonex.ipWhiteList.utils.log.Log;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Decides each pre-login in this order: name already online, connection provider down, IP check.
 * The first failure cancels the event and logs its cause. logPlayerVirtualHost is read once, when
 * the listener is created, so later config changes are not picked up.
 */
public class PreLoginPlayerCheck implements Listener {
    //Variable saving, whether the player virtual host should be logged
    private final boolean logPlayerVirtualHost = IPWhiteList.getConfig().getBoolean("log.logSpecific.playerVirtualHostAddress");
    //PreLogin event, checks the connecting player
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PreLoginEvent event) {
        // Built before the checks so every result line gets the same suffix, e.g. "
        // (serverAddress=host:25565)". It is empty when the option is off.
        String playerVirtualHostMessage = logPlayerVirtualHost ? " (serverAddress=" + event.getConnection().getVirtualHost().getHostString() + ":" + event.getConnection().getVirtualHost().getPort() + ")" : "";
        //Check if the player is already on the bungee
        if (ProxyServer.getInstance().getPlayer(event.getConnection().getName()) != null) {
            // A name already on the proxy is refused before the provider or the IP is looked at.
            cancelWithMessage(event, "online");
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=online" + playerVirtualHostMessage);
            return;
        }
        //Check if the connection provider is functional
        if (((IPWhiteList.getConnectionType() == IPWhiteList.ConnectionType.SOCKET) && (!Server.getInstance().isRunning()))
         || ((IPWhiteList.getConnectionType() == IPWhiteList.ConnectionType.MYSQL) && ((!MySQL.getInstance().isConnected()) || (!MySQL.getInstance().isTableReady())))) {
            // With SOCKET and the server not running, or MYSQL disconnected or its table not
            // ready, every login is refused. YML has no readiness check here.
            cancelWithMessage(event, "failure");
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=failure" + playerVirtualHostMessage);
            return;
        }
        //Check IP
        if (!checkIP(event.getConnection())) {
            // In setup mode checkIP accepts every connection. Otherwise the virtual host the
            // player connected through decides.
            cancelWithMessage(event, "whitelist");
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=whitelist" + playerVirtualHostMessage);
            return;
        }
        // The event stays uncancelled, so the login goes on.
        Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=allow" + playerVirtualHostMessage);
    }
    //Method, which cancels the event with a specified message path from the config
    private void cancelWithMessage(PreLoginEvent event, String configMessagePath) {
        //Set the cancel reason only if the version of the server is not 1.7
        if (!ProxyServer.getInstance().getVersion().contains("1.7")) {event.setCancelReason(new BaseComponent[] {new TextComponent(ChatColor.translateAlternateColorCodes('&', IPWhiteList.getConfig().getString("disconnect." + configMessagePath)))});}
        //Cancel the event
        event.setCancelled(true);
    }
    //Method, which checks connecting IP
    private boolean checkIP(PendingConnection connection) {
        //Test the mode
        if (IPWhiteListAPI.getInstance().setupMode()) {return true;}
        //Return the boolean value
        return IPWhiteListAPI.getInstance().checkConnectingIP(connection.getVirtualHost());
    }
}
