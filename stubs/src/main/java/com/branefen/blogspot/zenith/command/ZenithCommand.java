package com.branefen.blogspot.zenith.command;

import com.branefen.blogspot.zenith.Zenith;
import com.branefen.blogspot.zenith.module.ZenithModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Zenith's command base: registers its label with the server and hands each command line
 * to the handler that args[0] names, the method zcommand_<args[0]> or one whose @ZenCommandRedirect
 * labels hold it. A wrong count of args or an unknown name answers with the usage.
 */
public abstract class ZenithCommand {

    private final String label;

    public ZenithCommand(String label, ZenithModule module) {
        this.label = label;
        Zenith.getInstance().getServer().register(label, this::execute);
    }

    private void execute(CommandSender sender, String[] args) {
        for (Method method : getClass().getMethods()) {
            ZenCommandHandler handler = method.getAnnotation(ZenCommandHandler.class);
            ZenCommandRedirect redirect = method.getAnnotation(ZenCommandRedirect.class);
            if (handler == null || args.length == 0 || !method.getName().equals("zcommand_" + args[0])
                    && (redirect == null || !Arrays.asList(redirect.labels()).contains(args[0])))
                continue;

            if (args.length != handler.argsCount()) {
                sender.sendMessage("Usage: " + handler.usage());
                return;
            }
            try {
                method.invoke(this, sender, label, args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        for (Method method : getClass().getMethods()) {
            ZenCommandHandler handler = method.getAnnotation(ZenCommandHandler.class);
            if (handler != null)
                sender.sendMessage("Usage: " + handler.usage() + " - " + handler.description());
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ZenCommandHandler {
        String usage();
        String description();
        int argsCount();
        int minAuthorizedRank();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ZenCommandRedirect {
        String[] labels();
        String command();
    }
}
