package org.bukkit.command;

/**
 * Stand-in for Bukkit's CommandSender: whoever sends a command and reads the answers.
 */
public interface CommandSender {

    /**
     * Bukkit's CommandSender declares more methods; this stub has only sendMessage, so a lambda
     * implements it.
     */
    public void sendMessage(String message);
}
