/*
 * Right after login, tells staff holding the admin or wildcard permission whether a newer plugin
 * version exists, using the update checker's last result.
 */
package com.ixvonex.ipWhiteList.events;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.utils.MessageSender;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PostLogin implements Listener {

    @EventHandler
    public void onLogin(PostLoginEvent event) {
        //Check permissions
        if (!event.getPlayer().hasPermission("ipWhiteList.admin") && !event.getPlayer().hasPermission("ipWhiteList.*"))
            return;
        //Check if updates are enabled and a check has succeeded
        if (!IPWhiteList.getUpdater().checkForUpdates() || IPWhiteList.getUpdater().getLatestVersion() == null)
            return;
        // Chooses updates.messages.update when a newer version is available, else
        // updates.messages.latest, and fills in both version placeholders.
        MessageSender.sendMessage(event.getPlayer(), IPWhiteList.getConfig().getString("updates.messages." + (IPWhiteList.getUpdater().isNewVersionAvailable() ? "update" : "latest")).replace("{current_version}", IPWhiteList.getUpdater().getCurrentVersion()).replace("{latest_version}", IPWhiteList.getUpdater().getLatestVersion()));
    }
}
