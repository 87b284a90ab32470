package com.ixvonex.ipWhiteList.utils;

import com.ixvonex.ipWhiteList.IPWhiteList;

import java.util.Arrays;
import java.util.Collection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Sends messages with & color codes. The last code is repeated before every word, so formatting
 * carries on after each space.
 */
public class MessageSender {
    //Collection of color characters
    public final static Collection<Character> COLOR_CHARS = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'a', 'B', 'b', 'C', 'c', 'D', 'd', 'E', 'e', 'F', 'f', 'K', 'k', 'L', 'l', 'M', 'm', 'N', 'n', 'O', 'o', 'R', 'r');
    //Sends the message to the specified command sender
    public static void sendMessage(CommandSender sender, String message) {
        // Static entry point; the work is done by the instance IPWhiteList holds.
        IPWhiteList.getMessageSender().send(sender, message);
    }
    //Sends the message to the specified command sender
    private void send(CommandSender sender, String message) {
        //Check if the message is not empty
        if (message.equals("")) {return;}
        int spaceIndex = message.indexOf(' ');
        //Check if the message does not contain spaces (no need for iterations)
        if (spaceIndex == -1) {
            // With nothing to split, the whole text is translated at once.
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));
            return;
        }
        //String, where the final message will be loaded
        String finalMessage = "", rest = message;
        // The first word has no earlier text to take a color from, so it is copied as is.
        boolean first = true;
        //Until there is another space
        while (rest.indexOf(' ') != -1) {
            //Check if it is the first iteration (so no index out of bounds errors happen)
            if (first) {
                //Add the message before the space
                finalMessage = rest.substring(0, rest.indexOf(' '));
                //Cutting off the part
                rest = rest.substring(rest.indexOf(' ') + 1);
                first = false;
                //Proceed to the next iteration
                continue;
            }
            spaceIndex = rest.indexOf(' ');
            //Cutting out the part up to the next space
            String word = rest.substring(0, spaceIndex);
            //Cutting off the message
            rest = rest.substring(spaceIndex + 1);
            //Getting the part - the color
            word = getLastColor(finalMessage) + word;
            //Final message load
            finalMessage += " " + word;
        }
        // The word after the last space gets the color too. Example: "&aHello big world" becomes
        // "&aHello &abig &aworld". Only the code after the last & is repeated, so "&a&lHi there"
        // becomes "&a&lHi &lthere".
        finalMessage += " " + getLastColor(finalMessage) + rest;
        //Send the message
        sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', finalMessage)));
    }
    //Getting a latest color used in the String (for the message splitting - keeping formatting)
    private String getLastColor(String text) {
        //Finding the last occurence of the color code
        int lastIndex = text.lastIndexOf('&');
        //Check if a color code was found
        if (lastIndex == -1) {return "";}
        //Check if the color code is not as the last char
        if (text.length() <= lastIndex + 1) {return "";}
        //Get the color character
        char colorCode = text.charAt(lastIndex + 1);
        //Check if the character is a color code
        if (!COLOR_CHARS.contains(colorCode)) {return "";}
        //Return the concatenation of the color code and the color character
        return "&" + colorCode;
    }
}
