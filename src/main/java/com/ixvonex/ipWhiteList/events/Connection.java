package com.ixvonex.ipWhiteList.events;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Listener for {@link PreLoginEvent} and {@link PlayerDisconnectEvent} events.
 */
public class Connection implements Listener {

    /**
     * HIGHEST priority runs this handler after listeners of lower priority, so it has the final
     * say on cancelling.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onJoin(PreLoginEvent event) {
        //Check if the player can join or not
        if (checkIP(event.getConnection())) {
            // Only the YML connection type keeps a "registered" name list in the data file; other
            // types skip this bookkeeping.
            if (IPWhiteList.getConnectionType() == IPWhiteList.ConnectionType.YML) {
                // The list is copied and written back whole, then saved. A name already present is
                // added again, giving a duplicate entry.
                List<String> registered = new ArrayList<>(IPWhiteList.getData().getStringList("registered"));
                registered.add(event.getConnection().getName());
                IPWhiteList.getData().set("registered", registered);
                IPWhiteList.saveData();
            }
        }
        else {
            //Set the disconnect reason and close the connection
            event.setCancelReason(new TextComponent(ChatColor.translateAlternateColorCodes('&', IPWhiteList.getConfig().getString("disconnect"))));
            // Cancelling the PreLoginEvent refuses the connection and shows the colour-translated
            // reason set above.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onQuit(PlayerDisconnectEvent event) {
        if (IPWhiteList.getConnectionType() == IPWhiteList.ConnectionType.YML) {
            List<String> registered = IPWhiteList.getData().getStringList("registered");
            // List.remove(Object) drops only the first matching entry, so one disconnect removes
            // one occurrence of the name.
            registered.remove(event.getPlayer().getName());
            IPWhiteList.getData().set("registered", registered);
            IPWhiteList.saveData();
        }
    }

    /**
     * Checks if the connection hostname is white listed or not.<br>
     * Note - this checks if the plugin is in setup mode.
     * @param connection The {@link PendingConnection}
     * @return Boolean, whether the connection should be allowed to join.
     */
    private boolean checkIP(PendingConnection connection) {
        //If setup mode is on
        if (IPWhiteListAPI.getInstance().setupMode()) {
            // Setup mode admits every connection, whatever virtual host was used.
            return true;
        }
        //Return if the IP is white listed or not
        return IPWhiteListAPI.getInstance().checkConnectingIP(connection.getVirtualHost());
    }

}
