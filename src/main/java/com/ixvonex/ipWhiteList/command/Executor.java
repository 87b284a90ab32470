package com.ixvonex.ipWhiteList.command;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.utils.SendPlayerMessage;

import java.util.List;

import net.md_5.bungee.api.CommandSender;

public class Executor {
    /**
     * Handles one /ipwl command as it is constructed. Without the admin permission nothing else
     * runs; the action in args[0] is matched ignoring case.
     */
    public Executor(CommandSender sender, String[] args) {
        //Check if user doesn't have permission
        if(!sender.hasPermission("ipWhiteList.admin")) {

            //Send message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.noPermission"));
            return;
        }

        //Check if args are empty
        if(args.length == 0) {

            //Send help page
            new SendPlayerMessage(sender, "&7[&bIPWhiteList&7] v" + IPWhiteList.getPlugin().getDescription().getVersion() + " by examplemaker");
            new SendPlayerMessage(sender, "&b/ipwl &7- displays help page");
            new SendPlayerMessage(sender, "&b/ipwl add <ip> &7- adds IP to whitelist");
            new SendPlayerMessage(sender, "&b/ipwl remove <ip> &7- removes IP from whitelist");
            new SendPlayerMessage(sender, "&b/ipwl list &7- lists whitelisted IPs");
            new SendPlayerMessage(sender, "&b/ipwl reload &7- reloads plugin");
            new SendPlayerMessage(sender, "&b/ipwl setup &7- toggles setup mode");
            return;
        }

        //Get action
        String action = args[0];

        //Add action
        if(action.equalsIgnoreCase("add")) {

            //Check if the IP argument is missing or extra arguments are given
            if(args.length != 2) {

                //Send wrong format
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
                // Exactly "add <ip>" is accepted, and the same holds for remove.
                return;
            }

            //Get whitelisted
            List<String> whitelisted = IPWhiteList.getConfig().getStringList("whitelisted");

            //Get IP
            String ip = args[1];

            //Check if IP is already whitelisted
            if(whitelisted.contains(ip)) {

                //Send message
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.ip.exists").replace("{ip}", ip));
                // IPs match only as exact strings, so the same address written another way counts
                // as a new entry. A repeated add is refused here, which keeps this command from
                // storing duplicates.
                return;
            }

            //Send message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.add").replace("{ip}", ip));

            //Add IP to whitelist
            whitelisted.add(ip);
            // The changed list is written back under "whitelisted" before saving, so the file gets
            // the change.
            IPWhiteList.getConfig().set("whitelisted", whitelisted);
            IPWhiteList.saveConfig();

            //Remove action
        }else if(action.equalsIgnoreCase("remove")) {

            //Check if the IP argument is missing or extra arguments are given
            if(args.length != 2) {

                //Send wrong format
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
                return;
            }

            //Get whitelisted
            List<String> whitelisted = IPWhiteList.getConfig().getStringList("whitelisted");

            //Get IP
            String ip = args[1];

            //Check if IP is not whitelisted
            if(!whitelisted.contains(ip)) {

                //Send message
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.ip.notFound").replace("{ip}", ip));
                return;
            }

            //Send message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.remove").replace("{ip}", ip));

            //Remove IP from whitelist
            whitelisted.remove(ip);
            // remove(ip) takes a String, so it removes the first equal entry, not an entry by
            // index.
            IPWhiteList.getConfig().set("whitelisted", whitelisted);
            IPWhiteList.saveConfig();

            //List action
        }else if(action.equalsIgnoreCase("list")) {

            //Check if additional arguments are provided
            if(args.length != 1) {

                //Send wrong format
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
                return;
            }

            //Get all whitelisted IPs
            List<String> whitelisted = IPWhiteList.getConfig().getStringList("whitelisted");

            //Send header message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.list.header").replace("{ips}", "" + whitelisted.size()));

            //Send list lines
            for(String ip : whitelisted) {
                // The header's {ips} holds the entry count, for example "3" for three IPs. An
                // empty whitelist sends only the header.
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.list.line").replace("{ip}", ip));
            }

            //Reload action
        }else if(action.equalsIgnoreCase("reload")) {

            //Check if additional arguments are provided
            if(args.length != 1) {

                //Send wrong format
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
                // The confirmation is sent before reloading, so its text comes from the config as
                // it stood before the reload.
                return;
            }

            //Send message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.reload"));

            //Reload config
            IPWhiteList.loadConfig();

            //Setup action
        }else if(action.equalsIgnoreCase("setup")) {

            //Check if additional arguments are provided
            if(args.length != 1) {

                //Send wrong format
                new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
                return;
            }

            //Get whether the setup mode is enabled
            boolean setup = IPWhiteListAPI.getInstance().setupMode();

            //Send message
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.setup." + !setup)); //!, because we are toggling it

            //Toggle setup
            IPWhiteList.getConfig().set("setup", !setup);
            // The message key comes from the new state, so turning setup off sends
            // "command.setup.false". The config is saved only after the message is sent.
            IPWhiteList.saveConfig();

        }else {

            //Send wrong format
            new SendPlayerMessage(sender, IPWhiteList.getConfig().getString("command.invalidFormat"));
        }
    }
}
