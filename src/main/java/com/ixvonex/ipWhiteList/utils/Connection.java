/*
 * Admits or refuses BungeeCord logins by the virtual host the client connected through, and keeps
 * a saved "registered" list of admitted player names. Admitted names are appended and saved at
 * pre-login, then removed and saved again on disconnect. Both handlers are synchronized on this
 * listener, so their read-modify-write of the list cannot interleave.
 */
package com.ixvonex.ipWhiteList.utils;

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

public class Connection implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onJoin(PreLoginEvent event) {
        String name = event.getConnection().getName();
        if(checkIP(event.getConnection())) {
            List<String> registered = new ArrayList<>(IPWhiteList.getData().getStringList("registered"));
            // Duplicates are not checked, so a name admitted twice appears twice.
            registered.add(name);
            IPWhiteList.getData().set("registered", registered);
            IPWhiteList.saveData();
        } else {
            // The configured "disconnect" text may use '&' color codes, which are translated
            // before it is shown as the kick reason.
            event.setCancelReason(new TextComponent(ChatColor.translateAlternateColorCodes('&', IPWhiteList.getConfig().getString("disconnect"))));
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onQuit(PlayerDisconnectEvent event) {
        List<String> registered = IPWhiteList.getData().getStringList("registered");
        // remove(Object) drops only the first matching entry, so one disconnect clears one
        // duplicate.
        registered.remove(event.getPlayer().getName());
        IPWhiteList.getData().set("registered", registered);
        IPWhiteList.saveData();
    }

    private boolean checkIP(PendingConnection connection) {
        // Setup mode admits every connection without checking the host.
        if(IPWhiteListAPI.getInstance().setupMode()) {
            return true;
        }

        return IPWhiteListAPI.getInstance().checkConnectingIP(connection.getVirtualHost());
    }

}
