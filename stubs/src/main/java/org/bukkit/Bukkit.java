package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's static access point: hands out the server's scheduler.
 */
public final class Bukkit {

    /**
     * Bukkit's getScheduler asks the server set at startup; this stub creates its own scheduler.
     */
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
