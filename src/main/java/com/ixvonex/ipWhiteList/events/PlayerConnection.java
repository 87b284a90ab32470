/*
 * Gates proxy logins and tracks admitted players. At pre-login a connection is refused, with a
 * configured reason, when its name is already online, when the configured storage backend is
 * unavailable, or when the IP check fails. Admitted names (YML) or UUIDs (MySQL) are recorded, and
 * they are removed again on disconnect. The socket backend records nothing here.
 */
package com.ixvonex.ipWhiteList.events;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.IPWhiteList.ConnectionType;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.connection.sockets.Server;
import com.ixvonex.ipWhiteList.connection.sql.MySQL;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class PlayerConnection implements Listener {

    /**
     * Synchronized on the listener, so this handler and onQuit never interleave their
     * read-modify-write of the stored registered list. Checks run in order and the first failure
     * returns, so a duplicate name is reported as online even when the backend is down.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onJoin(PreLoginEvent event) {
        //Check if online
        if (ProxyServer.getInstance().getPlayer(event.getConnection().getName()) != null) {
            cancelWithMessage(event, "online");
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=online");
            return;
        }

        //Check for database connection
        if ((IPWhiteList.getConnectionType() == ConnectionType.SOCKET && !Server.getInstance().isRunning()) || (IPWhiteList.getConnectionType() == ConnectionType.MYSQL && (!MySQL.getInstance().isConnected() || !MySQL.getInstance().isTableReady()))) {
            cancelWithMessage(event, "failure");
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=failure");
            return;
        }

        //Denial check
        if (checkIP(event.getConnection())) {
            Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=allow");
            if (IPWhiteList.getConnectionType() == ConnectionType.YML) {
                // Works on a copy of the stored list, appends the name and writes it back, then
                // saves the data file at once so the entry survives a restart.
                List<String> registered = new ArrayList<>(IPWhiteList.getData().getStringList("registered"));
                registered.add(event.getConnection().getName());
                IPWhiteList.getData().set("registered", registered);
                IPWhiteList.saveData();
            } else if (IPWhiteList.getConnectionType() == ConnectionType.MYSQL)
                MySQL.getInstance().write(event.getConnection().getUniqueId());
            return;
        }

        //Disallow
        cancelWithMessage(event, "whitelist");
        Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, event.getConnection().getName() + " result=disallow, cause=whitelist");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onQuit(PlayerDisconnectEvent event) {
        if (IPWhiteList.getConnectionType() == ConnectionType.YML) {
            // List removal drops only the first entry matching the name.
            List<String> registered = IPWhiteList.getData().getStringList("registered");
            registered.remove(event.getPlayer().getName());
            IPWhiteList.getData().set("registered", registered);
            IPWhiteList.saveData();
        } else if (IPWhiteList.getConnectionType() == ConnectionType.MYSQL)
            MySQL.getInstance().delete(event.getPlayer().getUniqueId());
    }

    /**
     * The method for cancelling a PreLogin event and sending message.
     *
     * @param event The PreLogin event
     * @param configMessagePath The path of the message in the config
     */
    private void cancelWithMessage(PreLoginEvent event, String configMessagePath) {
        // Proxies whose version string contains "1.7" get no custom reason, but the event is still
        // cancelled below. The text is read from "disconnect." plus the given path, e.g.
        // "whitelist" reads disconnect.whitelist, with & colour codes translated.
        if (!ProxyServer.getInstance().getVersion().contains("1.7"))
            event.setCancelReason(new BaseComponent[] {
                    new TextComponent(ChatColor.translateAlternateColorCodes('&', IPWhiteList.getConfig().getString("disconnect." + configMessagePath)))
            });
        event.setCancelled(true);
    }

    /**
     * The IP check method.
     *
     * @param connection The connection
     * @return The result
     */
    private boolean checkIP(PendingConnection connection) {
        // Setup mode admits every connection. Otherwise the verdict depends on the virtual host,
        // the address the client used to reach the proxy, not the client's own IP.
        if (IPWhiteListAPI.getInstance().setupMode())
            return true;
        return IPWhiteListAPI.getInstance().checkConnectingIP(connection.getVirtualHost());
    }
}
