package com.ixvonex.ipWhiteList.utils;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * All work happens in the constructor: creating an instance sends the message.
 */
public class SendPlayerMessage {

    /**
     * Characters accepted after '&' as a colour or format code, letters in both cases.
     */
    private static List<Character> colorCharacters = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'a', 'B', 'b', 'C', 'c', 'D', 'd', 'E', 'e', 'F', 'f', 'K', 'k', 'L', 'l', 'M', 'm', 'N', 'n', 'O', 'o', 'R', 'r');

    /**
     * Sends a coloured and formatted message to the player.
     *
     * @param sender  The {@link CommandSender} to send the message to.
     * @param message The message to send.
     */
    public SendPlayerMessage(CommandSender sender, String message) {
        // An empty message sends nothing.
        if (message.equals("")) {
            return;
        }
        //Get the index of first space character
        int spaceIndex = message.indexOf(' ');
        //If there are no spaces
        if (spaceIndex == -1) {
            //Send the message to player immediately
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));
            // A single word needs no colour carried over.
            return;
        }
        // Each word gets the last colour code seen so far prefixed, so colours survive word
        // splits. Example: "&cHello big world" becomes "&cHello &cbig &cworld".
        String finalMessage = "";
        String rest = message;
        boolean first = true;
        while (rest.indexOf(' ') != -1) {
            //First word stuff
            if (first) {
                //There is no colour needed for first word
                finalMessage = rest.substring(0, rest.indexOf(' '));
                rest = rest.substring(rest.indexOf(' ') + 1);
                first = false;
                continue;
            }

            //The index of next space
            spaceIndex = rest.indexOf(' ');
            //The actual word
            String word = rest.substring(0, spaceIndex);
            //Remove the first word (store it in 'word' string variable)
            rest = rest.substring(spaceIndex + 1);
            //Find the latest color and insert it at beginning of this word
            word = getLastColor(finalMessage) + word;
            //Add the word to final message
            finalMessage += " " + word;
        }
        //Add the last word with the latest color
        finalMessage += " " + getLastColor(finalMessage) + rest;
        //Send the message to player
        sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', finalMessage)));
    }

    /**
     * Get the latest colour code used in the message.
     *
     * @param text A message to search for colour codes.
     * @return Latest colour code used in the string or empty string if found none.
     */
    private String getLastColor(String text) {
        //Last index of color prefix
        int lastIndex = text.lastIndexOf('&');
        //If it doesn't contain any color prefix
        if (lastIndex == -1) {
            //There is no color to put in next word
            return "";
        }
        //If there is nothing after the color prefix (special case)
        if (text.length() <= lastIndex + 1) {
            // A trailing '&' has no code after it.
            return "";
        }
        //Get the possible color code character
        char colorCode = text.charAt(lastIndex + 1);
        //If the possible color code character is NOT actually color code
        if (!colorCharacters.contains(colorCode)) {
            // Only the last '&' is examined. If it is not a valid code, nothing is carried, even
            // when an earlier valid code exists.
            return "";
        }
        // Returned in '&' form. It is translated to the section sign when the whole message is
        // sent.
        return "&" + colorCode;
    }

}
