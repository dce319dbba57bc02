package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's BukkitRunnable: a task repeated on the main server thread, timed in ticks of 50 ms.
 */
public abstract class BukkitRunnable implements Runnable {

    private ScheduledFuture<?> task;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().executor.scheduleAtFixedRate(this, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Before runTaskTimer, task is null, so this throws NullPointerException where Bukkit throws
     * IllegalStateException.
     */
    public void cancel() {
        task.cancel(false);
    }
}
