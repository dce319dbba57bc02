package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Bukkit server: holds the registered commands and runs each dispatched
 * command line on the main server thread. The console prints to standard output.
 */
public class Server {

    private final Map<String, BiConsumer<CommandSender, String[]>> commands = new HashMap<>();
    private final CommandSender console = System.out::println;

    public void register(String label, BiConsumer<CommandSender, String[]> command) {
        commands.put(label, command);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        BiConsumer<CommandSender, String[]> command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command \"" + words[0] + "\".");
            return false;
        }

        // If the command throws, Bukkit throws CommandException, while this stub prints the stack
        // trace and returns false.
        try {
            Bukkit.getScheduler().runTaskAndWait(() -> command.accept(sender, Arrays.copyOfRange(words, 1, words.length)));
            return true;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
