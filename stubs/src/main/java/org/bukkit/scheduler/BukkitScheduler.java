package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: one main server thread runs every task and command in turn.
 */
public class BukkitScheduler {

    private Thread serverThread;
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    /**
     * The plugin argument is ignored, where Bukkit throws IllegalArgumentException for a null
     * plugin; Bukkit also returns a BukkitTask.
     */
    public void runTask(Plugin plugin, Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the main server thread, directly when already there, and returns when it is done. */
    public void runTaskAndWait(Runnable task) throws ExecutionException, InterruptedException {
        FutureTask<Void> future = new FutureTask<>(task, null);
        if (Thread.currentThread() == serverThread)
            future.run();
        else
            executor.execute(future);
        future.get();
    }
}
