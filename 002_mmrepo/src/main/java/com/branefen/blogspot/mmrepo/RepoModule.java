/*
 * Loads the list of repository base URLs from master.json, keeps it and the synced repository map
 * in static fields read by RepoCommand and Repository, and registers the zrepo command. While
 * enabled it runs zrepo sync as the console on a timer; on disable it cancels the timer and writes
 * the list back to master.json.
 */
package com.branefen.blogspot.mmrepo;

import com.branefen.blogspot.zenith.Zenith;
import com.branefen.blogspot.zenith.module.ZenithModule;
import com.branefen.blogspot.zenith.module.java.annotations.DefaultConfig;
import com.branefen.blogspot.zenith.utils.FileUtils;
import com.branefen.blogspot.zenith.utils.JsonUtils;
import com.branefen.blogspot.zenith.utils.PrintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.scheduler.BukkitRunnable;

@ZenithModule.ModInfo(modName = "ModuleRepos", description = "Handler for module repositories and automatic updates.", modFamily = "Zenith extra modules", maintainer = "Example_maintainer", modIcon = Material.BOOKSHELF, version = "1.0", supportedApiVersions = { "v1_16_R3", "v1_17_R1" })
@ZenithModule.LoadBefore(loadBefore = "ZenithNetworking")
@ZenithModule.ZenConfig
@DefaultConfig(keys = {"minsBetweenUpdateChecks"}, values = {"60"})
public class RepoModule extends ZenithModule {

    private static List<String> repoLocations;
    private static Map<String, Repository> repositories;
    private BukkitRunnable updateCheck;

    @Override
    public void onEnable() {
        FileUtils.ensureFolder("./plugins/Zenith/mods/repos");
        repoLocations = JsonUtils.fromJsonFile("./plugins/Zenith/mods/repos/master.json", List.class);
        
        // When the read yields null, an empty list is created and written so the file exists for
        // later saves.
        if (repoLocations == null) { 
            repoLocations = new ArrayList<>();
            JsonUtils.toJsonFile("./plugins/Zenith/mods/repos/master.json", repoLocations);
        }

        PrintUtils.log(repoLocations.size() + " module repositories are stored.", PrintUtils.InfoType.INFO);

        // Periodic update check, a sync run as the console every minsBetweenUpdateChecks minutes (20 ticks a second)
        updateCheck = new BukkitRunnable() {
            public void run() {
                Zenith.getInstance().getServer().dispatchCommand(Zenith.getInstance().getServer().getConsoleSender(), "zrepo sync");
            }
        };
        // The first sync runs after 20 ticks, one second; the period is the configured minutes
        // times 60 seconds times 20 ticks, so the default 60 gives 72000 ticks. The config value
        // is cast to String and parsed.
        updateCheck.runTaskTimer(Zenith.getInstance(), 20, Long.parseLong((String) getConfig().get("minsBetweenUpdateChecks")) * 60 * 20);

        // Created fresh on every enable, so indexes cached before are gone until the next sync
        // fills the map.
        repositories = new HashMap<>();
        new RepoCommand(this);
    }

    @Override
    public void onDisable() {
        updateCheck.cancel();
        // Saves the list including URLs added through zrepo add since the last enable.
        JsonUtils.toJsonFile("./plugins/Zenith/mods/repos/master.json", repoLocations);
    }

    public static List<String> getRepoLocations() {
        return repoLocations;
    }

    public static Map<String, Repository> getRepositories() {
        return repositories;
    }

    public static void validateRepositoryList() {
        // Removes locations that fail URL validation, in place on the shared list.
        repoLocations.removeIf(entry -> !URLValidator.validate(entry));
    }
}
