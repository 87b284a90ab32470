package com.ixvonex.ipWhiteList.command;

import com.ixvonex.ipWhiteList.IPWhiteList;
import com.ixvonex.ipWhiteList.api.IPHolder;
import com.ixvonex.ipWhiteList.api.IPWhiteListAPI;
import com.ixvonex.ipWhiteList.utils.MessageSender;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class IPWhiteListCMD extends Command {
    
    /**
     * Init method.
     * @param command name of the command
     */
    public IPWhiteListCMD(String command) {
        super(command);
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        //Get the configuration
        Configuration config = IPWhiteList.getConfig();
        //Get the API class
        IPWhiteListAPI ipWhiteListAPI = IPWhiteListAPI.getInstance();
        
        if(args.length == 0) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Decide what to do, depending on the first command argument
        switch(args[0].toLowerCase()) {
            case "add":
                add(sender, args, config);
                break;
            
            case "remove":
                remove(sender, args, config);
                break;
                
            case "list":
                list(sender, args, config, ipWhiteListAPI);
                break;
            
            case "reload":
                reload(sender, args, config, ipWhiteListAPI);
                break;
            
            case "setup":
                setup(sender, args, config);
                break;
                
            case "help":
                help(sender, args, config);
                break;
                
            default:
                //Send message
                MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
                break;
        }
    }
    
    //Command add
    private void add(CommandSender sender, String[] args, Configuration config) {
        if(!sender.hasPermission("ipWhiteList.add") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        if(args.length != 2) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Get the white-listed IPs
        List<String> whitelisted = config.getStringList("whitelisted");
        
        //Get the IP
        String ip = args[1];
        
        //Check if it's already stored
        if(whitelisted.contains(ip)) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.add.exists").replace("{ip}", ip));
            return;
        }
        
        //Add the ip
        whitelisted.add(ip);
        //Set to config
        config.set("whitelisted", whitelisted);
        //Save
        IPWhiteList.saveConfig();
        
        //Send message
        MessageSender.sendMessage(sender, config.getString("command.add.added").replace("{ip}", ip));
    }
    
    //Command remove
    private void remove(CommandSender sender, String[] args, Configuration config) {
        if(!sender.hasPermission("ipWhiteList.remove") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        if(args.length != 2) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Get the white-listed IPs
        List<String> whitelisted = config.getStringList("whitelisted");
        
        //Get the IP
        String ip = args[1];
        
        //Check if it's not stored
        if(!whitelisted.contains(ip)) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.remove.notFound").replace("{ip}", ip));
            return;
        }
        
        //Remove the ip
        whitelisted.remove(ip);
        //Set to config
        config.set("whitelisted", whitelisted);
        //Save
        IPWhiteList.saveConfig();
        
        //Send message
        MessageSender.sendMessage(sender, config.getString("command.remove.removed").replace("{ip}", ip));
    }
    
    //Command list
    private void list(CommandSender sender, String[] args, Configuration config, IPWhiteListAPI ipWhiteListAPI) {
        if(!sender.hasPermission("ipWhiteList.list") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        //Check the format
        if(!(args.length >= 1 && args.length <= 2)) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Get whitelisted IPs
        List<IPHolder> whitelisted = ipWhiteListAPI.getWhiteListed();
        //Get the amount of whitelisted IPs
        int total = whitelisted.size();
        //Get the IPs per page
        int perPage = config.getInt("command.list.perPage");
        
        //Get the amount of pages
        int pages = total / perPage;
        //An empty whitelist still has page 1
        if(total % perPage > 0 || pages == 0)
            pages++;
        
        //Get the page
        String pageString = args.length == 2 ? args[1] : "1";
        //Integer of page
        int page;
        
        //Try to parse the number
        try {
            page = Integer.valueOf(pageString);
            //Check the number
            if(page < 1 || page > pages)
                throw new NumberFormatException();
        }
        catch(NumberFormatException ex) {
            //Send message
            MessageSender.sendMessage(sender, setListPlaceholders(config.getString("command.list.pageNotFound"), total, pageString, pages));
            return;
        }
        
        //Send message
        MessageSender.sendMessage(sender, setListPlaceholders(config.getString("command.list.header"), total, pageString, pages));
        for(int index = 0; index < perPage; index++) {
            int position = ((page - 1) * perPage) + index;
            if(position >= total)
                break;
            
            //Get the IP holder
            IPHolder ipHolder = whitelisted.get(position);
            
            //Send message
            MessageSender.sendMessage(sender, setListPlaceholders(config.getString("command.list.line")
                    .replace("{ip}", ipHolder.getIp()).replace("{case_sensitive}", "" + ipHolder.isCaseSensitive()), total, pageString, pages));
        }
        //Send message
        MessageSender.sendMessage(sender, setListPlaceholders(config.getString("command.list.footer"), total, pageString, pages));
    }
    
    //Command reload
    private void reload(CommandSender sender, String[] args, Configuration config, IPWhiteListAPI ipWhiteListAPI) {
        if(!sender.hasPermission("ipWhiteList.reload") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        if(args.length != 1) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Reload the config
        IPWhiteList.loadConfig();
        //Reload the IPs
        ipWhiteListAPI.reload();
        //Reload the updater
        IPWhiteList.getUpdater().reload();
        
        //Send message
        MessageSender.sendMessage(sender, config.getString("command.reload"));
        
        //Disconnect all the players
        ProxyServer.getInstance().getPlayers().forEach(proxiedPlayer -> proxiedPlayer.disconnect(
                new TextComponent(ChatColor.translateAlternateColorCodes('&', IPWhiteList.getConfig().getString("disconnect.reload")))));
    }
    
    //Command setup
    private void setup(CommandSender sender, String[] args, Configuration config) {
        if(!sender.hasPermission("ipWhiteList.setup") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        if(args.length != 1) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Get the setup value
        boolean setup = config.getBoolean("setup");
        //Toggle
        config.set("setup", !setup);
        //Save
        IPWhiteList.saveConfig();
        
        //Send message
        MessageSender.sendMessage(sender, config.getString("command.setup." + !setup));
    }
    
    //Command help
    private void help(CommandSender sender, String[] args, Configuration config) {
        if(!sender.hasPermission("ipWhiteList.help") && !sender.hasPermission("ipWhiteList.*")) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.noPermission"));
            return;
        }
        
        if(args.length != 1) {
            //Send message
            MessageSender.sendMessage(sender, config.getString("command.invalidFormat"));
            return;
        }
        
        //Send all the messages
        for(String message : config.getStringList("command.help")) {
            //Send message
            MessageSender.sendMessage(sender, message);
        }
    }
    
    //Set the list placeholders
    private String setListPlaceholders(String text, int total, String page, int pages) {
        return text.replace("{total}", "" + total).replace("{page}", page).replace("{pages}", "" + pages);
    }
    
}
