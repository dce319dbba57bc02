package org.bukkit.plugin;

import org.bukkit.Server;

/**
 * Stand-in for Bukkit's plugin type: what owns scheduled tasks.
 */
public interface Plugin {

    /**
     * Bukkit's Plugin declares many more methods; this stub has only getServer.
     */
    public Server getServer();
}
