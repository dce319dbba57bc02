package com.branefen.blogspot.zenith;

import com.branefen.blogspot.zenith.module.ModuleManager;
import com.branefen.blogspot.zenith.module.ZenithModule;
import com.branefen.blogspot.zenith.module.java.enums.CallerToken;
import com.branefen.blogspot.zenith.utils.FileUtils;
import com.branefen.blogspot.zenith.utils.PrintUtils;
import com.branefen.blogspot.zenith.utils.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Zenith plugin, the module host. Its main is the console host: it loads and enables
 * every jar in plugins/Zenith/mods/, dispatches each line of standard input as the console, and at the
 * end of input disables the enabled modules and exits.
 */
public class Zenith implements Plugin {

    private static final Zenith instance = new Zenith();
    private static final ModuleManager moduleManager = new ModuleManager();
    private final Server server = new Server();

    public static Zenith getInstance() {
        return instance;
    }

    public Server getServer() {
        return server;
    }

    public static ModuleManager getModuleManager() {
        return moduleManager;
    }

    public static void main(String[] args) throws Exception {
        for (File jar : FileUtils.ensureFolder("./plugins/Zenith/mods").listFiles((folder, name) -> name.endsWith(".jar"))) {
            Result<ZenithModule, String> result = moduleManager.loadSingleModule(jar.getPath());
            if (result.getState() == Result.State.OK)
                moduleManager.enableModule(result.unwrap());
            else
                PrintUtils.log("Could not load " + jar + ": " + result.unwrap(), PrintUtils.InfoType.INFO);
        }

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank())
                instance.server.dispatchCommand(instance.server.getConsoleSender(), line);
        }

        moduleManager.getAllModules().forEach(module -> moduleManager.disableModule(module.getName(), CallerToken.ZENITH));
        System.exit(0);
    }
}
