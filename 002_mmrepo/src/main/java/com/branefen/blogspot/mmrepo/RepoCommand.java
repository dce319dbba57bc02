/*
 * Registers the zrepo command and its subcommands for managing module repositories: adding
 * repository base URLs, fetching their indexes, comparing listed versions against loaded modules,
 * and downloading modules to install or replace them. All handlers read and write the static
 * location list and repository map held by RepoModule, so sync must run before upgrade, install or
 * search see any entries. Downloads run through NetworkingUtils with a completion callback, and
 * each callback hands module loading back to the server's main thread through the Bukkit
 * scheduler. The short aliases Syu, update, u, S and Ss redirect onto these handlers.
 */
package com.branefen.blogspot.mmrepo;

import com.branefen.blogspot.zenith.Zenith;
import com.branefen.blogspot.zenith.command.ZenithCommand;
import com.branefen.blogspot.zenith.module.ZenithModule;
import com.branefen.blogspot.zenith.module.java.enums.CallerToken;
import com.branefen.blogspot.zenith.utils.FileUtils;
import com.branefen.blogspot.zenith.utils.PrintUtils;
import com.branefen.blogspot.zenith.utils.Result;
import com.branefen.blogspot.zenithnetworking.NetworkingUtils;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class RepoCommand extends ZenithCommand {

    public RepoCommand(ZenithModule parent_module) {
        super("zrepo", parent_module);
    }

    /**
     * argsCount counts the subcommand word too, so args[1] is the first user argument, as in zrepo
     * add <URL>.
     */
    @ZenCommandHandler(usage = "zrepo add <URL>", description = "Add a module repository", argsCount = 2, minAuthorizedRank = 3)
    public void zcommand_add(CommandSender sender, String commandLabel, String[] args) {
        if (!URLValidator.validate(args[1])) {
            PrintUtils.sendMessage(sender, "Invalid URL, please double-check that your link is correct.");
            return;
        }

        if (args[1].endsWith("/"))
            args[1] = StringUtils.removeEnd(args[1], "/");
        
        // The list accepts duplicates and is not written here; RepoModule's onDisable writes it
        // back to master.json.
        RepoModule.getRepoLocations().add(args[1]);
        PrintUtils.sendMessage(sender, "Added new repository: \"" + args[1] + "\"");
    }

    @ZenCommandHandler(usage = "zrepo <command>", description = "Sync repositories and update all modules", argsCount = 1, minAuthorizedRank = 3)
    @ZenCommandRedirect(labels = "Syu", command = "zrepo syncupgrade")
    public void zcommand_syncupgrade(CommandSender sender, String commandLabel, String[] args) {
        // dispatchCommand runs the handler in-line, so the sync, including its blocking fetches,
        // finishes before upgrade reads the refreshed repository map.
        Zenith.getInstance().getServer().dispatchCommand(sender, "zrepo sync");
        Zenith.getInstance().getServer().dispatchCommand(sender, "zrepo upgrade");
    }

    @ZenCommandHandler(usage = "zrepo sync", description = "Update cached repositories", argsCount = 1, minAuthorizedRank = 3)
    @ZenCommandRedirect(labels = "update", command = "zrepo sync")
    public void zcommand_sync(CommandSender sender, String commandLabel, String[] args) {
        PrintUtils.sendMessage(sender, "Syncing " + RepoModule.getRepoLocations().size() + " repositories...");
        // Merges fresh indexes into the shared map by repository name: a cached repository missing
        // from this sync keeps its old entries, and a same-named one replaces the old value.
        Repository.syncRepositories().forEach((label, repo) -> RepoModule.getRepositories().put(label, repo));

        int modCount = 0;
        for (Repository repo : RepoModule.getRepositories().values())
            modCount += repo.getEntries().size();
        PrintUtils.sendMessage(sender, "Synchronized. " + modCount + " available module(s) across " + RepoModule.getRepositories().size() + " repositories.");
    
        // Do module marking
        int markedModules = 0;
        for (Repository repo : RepoModule.getRepositories().values()) {
            for (RepositoryEntry entry : repo.getEntries()) {
                ZenithModule module = Zenith.getModuleManager().getModuleByName(entry.getName());

                if (module == null) continue;

                // A module counts as updatable when the listed version parses higher as a float,
                // or else when the two strings merely differ. Installed 1.10 against listed 1.2
                // counts through the float test, since 1.1 < 1.2, and installed 2.0 against listed
                // 1.5 still counts through the string test.
                if (isFloat(module.getVersion()) && isFloat(entry.getVersion())
                        && Float.parseFloat(module.getVersion()) < Float.parseFloat(entry.getVersion())) {
                    markedModules++;
                    continue;
                }

                if (!module.getVersion().equals(entry.getVersion()))
                    markedModules++;
            }
        }

        if (markedModules > 0)
            PrintUtils.sendMessage(sender, markedModules + " module(s) can be updated.");
    }

    @ZenCommandHandler(usage = "zrepo upgrade", description = "Update installed modules without syncing", argsCount = 1, minAuthorizedRank = 3)
    @ZenCommandRedirect(labels = "u", command = "zrepo upgrade")
    public void zcommand_upgrade(CommandSender sender, String commandLabel, String[] args) {
        // Go through all modules, check if they have a version, if they have a version, check repositories for a newer version
        List<RepositoryEntry> upgradeList = new ArrayList<>();
        Zenith.getModuleManager().getAllModules().forEach(module -> {
            String installedVersion = module.getVersion();
            
            // searchGlobal looks only at the cached map, so modules listed in no synced repository
            // are skipped.
            RepositoryEntry repoEntry = Repository.searchGlobal(module.getName());
            if (repoEntry == null)
                return;

            String repoVersion = repoEntry.getVersion();
            // Same float test as sync, but here only a strictly higher float version queues the
            // entry; 1.10 installed against 1.2 listed queues an update.
            if (isFloat(installedVersion) && isFloat(repoVersion)
                    && Float.parseFloat(installedVersion) < Float.parseFloat(repoVersion)) {
                PrintUtils.logVerbose("Module \"" + module.getName() + "\" has been marked for update! Installed version: " + installedVersion + ", remote version: " + repoVersion, PrintUtils.InfoType.INFO);
                upgradeList.add(repoEntry);
                return;
            }

            // Any other mismatch, such as 2.0 installed against 1.5 listed or a non-numeric
            // version, is reported to the sender and not queued.
            if (!installedVersion.equals(repoVersion)) {
                PrintUtils.sendMessage(sender, "Installed module \"" + module.getName() + "\" is a different version (" + installedVersion + ") than what is available on a repository (" + repoVersion + ").");
                PrintUtils.sendMessage(sender, "This may be a downgrade, please review.");
                return;
            }
        });        

        // Entries whose download URL fails validation are dropped before any module is unloaded,
        // so those modules stay loaded.
        upgradeList.removeIf(entry -> !URLValidator.validate(entry.getURL()));

        // Uninject all upgradeable modules, and store backups of them
        File backups = FileUtils.ensureFolder("./plugins/Zenith/mods/backups/" + LocalDate.now() + "/");
        Map<String, File> referenceFiles = new HashMap<>();

        // Each queued module is disabled if it is enabled, then removed from memory whether it was
        // enabled or already disabled.
        upgradeList.forEach(entry -> {
            ZenithModule target = Zenith.getModuleManager().getEnabledModuleByName(entry.getName());
            if (target != null) {
                Zenith.getModuleManager().disableModule(target.getName(), CallerToken.ZENITH);
                target.setDisabled();
            } else {
                target = Zenith.getModuleManager().getDisabledModuleByName(entry.getName());
            }

            Zenith.getModuleManager().removeModuleFromMemory(target.getName(), CallerToken.ZENITH);
        });

        // getReferences maps module names to file paths; only queued modules are copied to the
        // backup folder, deleted, and their paths kept in referenceFiles for reloading.
        Zenith.getModuleManager().getReferences().forEach((modname, filepath) -> {
            if (upgradeList.stream().noneMatch(entry -> entry.getName().equals(modname)))
                return;

            File modFile = new File(filepath);

            FileUtils.copy(modFile, 
                new File(backups, modFile.getName()));
            
            modFile.delete();

            referenceFiles.put(modname, modFile);
        });

        // Counts down once per finished download; with three entries the third callback to finish
        // sees 0 and triggers the reload. With an empty list nothing is downloaded, so the reload
        // and its message never run.
        AtomicInteger downloads = new AtomicInteger(upgradeList.size());
        Runnable downloadFinished = new Runnable() {

            @Override
            public void run() {
                PrintUtils.sendMessage(sender, "Finished upgrading.");
                // Reloads from the recorded original file paths, then enables each module that
                // loads; an ERR result reports its message, and the return there skips only that
                // module.
                referenceFiles.forEach((modName, file) -> {
                    Result<ZenithModule, String> result = Zenith.getModuleManager().loadSingleModule(file.getAbsolutePath());
                    
                    switch (result.getState()) {
                        case OK:
                            ZenithModule module;
                            try {
                                module = result.unwrap();
                            } catch (Result.UndefinedResultException e1) {
                                e1.printStackTrace();
                                return;
                            }

                            Zenith.getModuleManager().enableModule(module);
                            module.setEnabled(); 
                            break;
                        case ERR:
                            try {
                                PrintUtils.sendMessage(sender, "Failed to load module. Reason: " + result.unwrap());
                            } catch (Result.UndefinedResultException e) {
                                e.printStackTrace();
                            }
                            return;
                    }
                });
            }
         };

        for (RepositoryEntry entry : upgradeList) {
            // Download the file; the last download to finish reloads the modules on the main thread
            NetworkingUtils.downloadFileFromURLThreaded(entry.getURL(), "./plugins/Zenith/mods/" + NetworkingUtils.getFinalURLPortion(entry.getURL()), new Thread(() -> {
                // decrementAndGet is atomic, so exactly one callback sees zero even when several
                // downloads finish together on different threads.
                if (downloads.decrementAndGet() == 0)
                    Bukkit.getScheduler().runTask(Zenith.getInstance(), downloadFinished);
            }));
        }
    }

    @ZenCommandHandler(usage = "zrepo install <module>", description = "Install a module from a repository", argsCount = 2, minAuthorizedRank = 3)
    @ZenCommandRedirect(labels = "S", command = "zrepo install")
    public void zcommand_install(CommandSender sender, String commandLabel, String[] args) {
        PrintUtils.sendMessage(sender, "Attempting to download and install \"" + args[1] + "\"...");

        // Find the respective module
        Repository targetRepo = null;
        // The first repository in the map's iteration order that lists the name wins; HashMap
        // order is not defined, so a name present in several repositories may resolve to any of
        // them.
        for (Repository repo : RepoModule.getRepositories().values()) {
            if (repo.getModuleNameEntries().contains(args[1])) {
                targetRepo = repo;
                break;
            }
        }

        if (targetRepo == null) {
            PrintUtils.sendMessage(sender, "Could not find a module named \"" + args[1] + "\" inside any repository.");
            return;
        }

        RepositoryEntry entry = targetRepo.getEntry(args[1]);

        // Passed to the downloader as the completion callback; its run only schedules the loading
        // work onto the main thread.
        Thread downloadFinishedThread = new Thread() {
            @Override
            public void run() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        
                        PrintUtils.sendMessage(sender, "Finished downloading!");

                        // Loading and enabling the module is done on the main thread
                        ZenithModule module;
                        try {
                            // Loads from the same path the download wrote to, the mods folder plus
                            // the last URL segment.
                            Result<ZenithModule, String> result = Zenith.getModuleManager().loadSingleModule("./plugins/Zenith/mods/" + NetworkingUtils.getFinalURLPortion(entry.getURL()));
                            
                            switch (result.getState()) {
                                case OK:
                                    try {
                                        module = result.unwrap();
                                    } catch (Result.UndefinedResultException e) {
                                        e.printStackTrace();
                                        return;
                                    }
        
                                    Zenith.getModuleManager().enableModule(module);
                                    module.setEnabled(); 
                                    break;
                                case ERR:
                                    try {
                                        PrintUtils.sendMessage(sender, "Failed to load module. Reason: " + result.unwrap());
                                    } catch (Result.UndefinedResultException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        } catch (Exception e) {
                            // Any exception from loading or enabling is caught here, so the sender
                            // is told to check the console instead of the task ending without a
                            // message.
                            e.printStackTrace();
                            PrintUtils.sendMessage(sender, "Failed to enable downloaded module. See the console for more information.");
                            return;
                        }
 
                        PrintUtils.sendMessage(sender, "Installed and enabled new module \"" + module.getName() + "\"!");
                    }
                };

                Bukkit.getScheduler().runTask(Zenith.getInstance(), runnable);
            }
         };

        NetworkingUtils.downloadFileFromURLThreaded(
            entry.getURL(), "./plugins/Zenith/mods/" + NetworkingUtils.getFinalURLPortion(entry.getURL()), downloadFinishedThread);
    }

    @ZenCommandHandler(usage = "zrepo search <query>", description = "Perform a search for a module inside a repository", argsCount = 2, minAuthorizedRank = 3)
    @ZenCommandRedirect(labels = "Ss", command = "zrepo search args")
    public void zcommand_search(CommandSender sender, String commandLabel, String[] args) {
        PrintUtils.sendMessage(sender, "----[ §bModules matching \"§a" + args[1] + "§b\" §7]----");

        RepoModule.getRepositories().forEach((label, repo) -> {
            repo.getEntries().forEach(entry -> {
                // Matches names that start or end with the query, not ones holding it only in the
                // middle: core finds corelib and zencore but not mycorelib. The match is
                // case-sensitive.
                if (entry.getName().startsWith(args[1]) || entry.getName().endsWith(args[1])) {
                    PrintUtils.sendMessage(sender, entry.getName() + " v" + entry.getVersion() + " - " + entry.getMaintainer());
                }
            });
        });
    }

    /**
     * True whenever Float.parseFloat accepts the string, which covers forms such as 1e3 or NaN as
     * well as 1.0.
     */
    private static boolean isFloat(String input) {
        try{
            Float.parseFloat(input);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }
}
