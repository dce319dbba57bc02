package com.branefen.blogspot.zenith.utils;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Zenith's messages: answers go to the sender, logs to standard output.
 */
public class PrintUtils {

    public enum InfoType {
        INFO
    }

    public static void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    public static void log(String message, InfoType type) {
        System.out.println("[Zenith] [" + type + "] " + message);
    }

    public static void logVerbose(String message, InfoType type) {
        log(message, type);
    }
}
