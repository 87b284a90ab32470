package com.ixvonex.ipWhiteList.events;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.connection.sql.MySQL;
import com.ixvonex.ipWhiteList.utils.MessageSender;
import com.ixvonex.ipWhiteList.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Keeps the stored join data in step with who is on the proxy: a player's UUID is added on login
 * and removed on disconnect.
 */
public class LoginQuit implements Listener {
    //PostLogin event, sends the join data
    @EventHandler
    public synchronized void onLogin(PostLoginEvent event) {
        //Test the connection type
        switch (IPWhiteList.getConnectionType()) {
            // Only YML and MYSQL keep join data here; any other connection type, such as SOCKET,
            // leaves the switch without writing anything.
            case YML: {
                //Data insert log
                Log.log(Log.Level.INFO, Log.LogSource.YML, "Data insert uuid=" + event.getPlayer().getUniqueId().toString() + ".");
                //Insert the UUID into the list
                List<String> registered = new ArrayList<>(IPWhiteList.getData().getStringList("registered"));
                // The list is a copy until set stores it back. add does not check for an existing
                // entry, so a UUID already present gets a second one.
                registered.add(event.getPlayer().getUniqueId().toString());
                //Set the registered data and save it
                IPWhiteList.getData().set("registered", registered);
                // Written to disk on every login, so the file matches memory after each join.
                IPWhiteList.saveData();
                break;
            }
            case MYSQL: {
                MySQL.getInstance().write(event.getPlayer().getUniqueId());
                break;
            }
        }
        //Return if the player does not have admin permission
        if (!(event.getPlayer().hasPermission("ipWhiteList.admin") || event.getPlayer().hasPermission("ipWhiteList.*"))) {return;}
        //Return if the update checking is disabled or no check has succeeded yet
        if (!IPWhiteList.getUpdater().checkForUpdates() || IPWhiteList.getUpdater().getLatestVersion() == null) {return;}
        //Sent the message
        MessageSender.sendMessage(event.getPlayer(), IPWhiteList.getConfig().getString("updates.messages." + (IPWhiteList.getUpdater().isNewVersionAvailable() ? "update" : "latest")).replace("{current_version}", IPWhiteList.getUpdater().getCurrentVersion()).replace("{latest_version}", IPWhiteList.getUpdater().getLatestVersion()));
    }
    //PlayerDisconnect event, removes the join data
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onQuit(PlayerDisconnectEvent event) {
        //Test the connection type
        switch (IPWhiteList.getConnectionType()) {
            // HIGHEST priority runs this handler after those of lower priority.
            case YML: {
                //Data delete log
                Log.log(Log.Level.INFO, Log.LogSource.YML, "Data delete uuid=" + event.getPlayer().getUniqueId().toString() + ".");
                //Delete the UUID from the list
                List<String> registered = IPWhiteList.getData().getStringList("registered");
                // remove drops only the first matching entry. A UUID not in the list leaves it
                // unchanged, but the list is still set and saved.
                registered.remove(event.getPlayer().getUniqueId().toString());
                //Set the registered data and save it
                IPWhiteList.getData().set("registered", registered);
                IPWhiteList.saveData();
                break;
            }
            case MYSQL: {
                MySQL.getInstance().delete(event.getPlayer().getUniqueId());
                break;
            }
        }
    }
}
