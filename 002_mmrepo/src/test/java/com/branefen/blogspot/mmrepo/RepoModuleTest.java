/*
 * Drives ModuleRepos end to end. Before each test, plugins/ is wiped and the module's compiled
 * classes are loaded as a jar through the shared ModuleManager. Tests then send zrepo command
 * lines through the host's server with a sender that records every answer, and check those
 * answers, the files under plugins/Zenith/mods and RepoModule's static lists. A local HTTP server
 * answers from the served map, so each test sets what the repository index and jars hold. Extra's
 * jars are compiled at run time, and steps that may finish after a command returns are polled with
 * await.
 */
package com.branefen.blogspot.mmrepo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branefen.blogspot.zenith.Zenith;
import com.branefen.blogspot.zenith.module.ModuleManager;
import com.branefen.blogspot.zenith.module.ZenithModule;
import com.branefen.blogspot.zenith.module.java.enums.CallerToken;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs ModuleRepos as the console host does: its jar loaded and enabled by the module manager,
 * command lines dispatched to the server, repositories served on 127.0.0.1.
 */
class RepoModuleTest {

    /**
     * Static and shared with the host, so startHost must disable and clear whatever an earlier
     * test left in it.
     */
    static final ModuleManager manager = Zenith.getModuleManager();
    /**
     * Relative to the working directory, as target/classes is in startHost, so the tests must run
     * from the module's project folder.
     */
    static final Path mods = Path.of("plugins/Zenith/mods");
    /**
     * The file where ModuleRepos keeps its repository locations; right after enabling it holds [].
     */
    static final Path master = mods.resolve("repos/master.json");
    /**
     * Maps a request path to the response body, and a path with no entry gets 404. It is
     * concurrent because the HTTP server's own thread reads it while tests write it.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Base URL of the served repository with no trailing slash, known only once the server has its
     * port.
     */
    static String repo;
    static byte[] extra1;
    static byte[] extra2;

    /**
     * Thread-safe, since await polls it while other threads may still add answers.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * CommandSender has a single method, so a method reference records each answer in order.
     */
    final CommandSender sender = messages::add;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port; repo is then built from the port actually
        // bound.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, for the 404 case; otherwise the exact
            // length is declared before the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client does not wait for more.
            exchange.close();
        });
        http.start();
        repo = "http://127.0.0.1:" + http.getAddress().getPort() + "/repo";
        // Both Extra jars are compiled once and reused by every test.
        extra1 = extraModule("1.0");
        extra2 = extraModule("2.0");
    }

    /** The jar of a module "Extra" at the version, compiled against the stand-ins. */
    static byte[] extraModule(String version) throws Exception {
        Path classes = Files.createTempDirectory("extra");
        // onEnable stores the name of the thread it runs on in the extraThread property, which the
        // upgrade test checks.
        Path source = Files.writeString(classes.resolve("Extra.java"), "@com.branefen.blogspot.zenith.module.ZenithModule.ModInfo(modName = \"Extra\", version = \""
                + version + "\") public class Extra extends com.branefen.blogspot.zenith.module.ZenithModule {"
                + " public void onEnable() { System.setProperty(\"extraThread\", Thread.currentThread().getName()); } }");
        // The classpath is wherever ZenithModule was loaded from, a folder or a jar, so the base
        // class and @ModInfo resolve.
        String stubs = Path.of(ZenithModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Needs a JDK, since getSystemJavaCompiler gives null on a runtime without a compiler;
        // with no -d, javac writes Extra.class beside the source.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", stubs, source.toString());
        // Deleting the source leaves only Extra.class in the folder that jar() packs.
        Files.delete(source);
        return jar(classes);
    }

    /** Serves a repository that holds Extra at the version, in that jar, and Other 3.0. */
    static void serveRepo(String version, byte[] extraJar) {
        // Each call replaces the whole index. Other is only listed: its jar is never served, so
        // fetching it would get 404.
        served.put("/repo/zenithrepo.json", ("{\"repoName\": \"local\", \"entries\": [{\"name\": \"Extra\", \"version\": \"" + version + "\", \"maintainer\": \"someone\", \"url\": \""
                + repo + "/Extra.jar\"}, {\"name\": \"Other\", \"version\": \"3.0\", \"maintainer\": \"someone\", \"url\": \"" + repo + "/Other.jar\"}]}").getBytes());
        served.put("/repo/Extra.jar", extraJar);
    }

    @BeforeEach
    void startHost() throws Exception {
        // Modules are disabled before the lists are cleared, so onDisable still runs for each
        // enabled module.
        manager.getAllModules().forEach(module -> manager.disableModule(module.getName(), CallerToken.ZENITH));
        manager.getAllModules().clear();
        // Cleared along with the module list, so no name from an earlier test stays mapped to a
        // jar path.
        manager.getReferences().clear();
        served.clear();
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                // Files.walk yields a folder before its contents, so reverse order deletes the
                // files first and each folder once it is empty.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(mods);
        // Loading and enabling ModuleRepos here is what writes the empty master.json that the
        // first test reads.
        load("ModuleRepos.jar", jar(Path.of("target/classes")));
    }

    /** Puts the jar into plugins/Zenith/mods/, then loads and enables it as the host does at start. */
    static void load(String name, byte[] jar) throws Exception {
        Files.write(mods.resolve(name), jar);
        // On ERR, unwrap returns the reason string, and the cast to ZenithModule then fails with
        // ClassCastException, which stops the test.
        manager.enableModule(manager.loadSingleModule(mods.resolve(name).toString()).unwrap());
    }

    static byte[] jar(Path classes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Resources close in reverse order: the walk closes first, then the JarOutputStream
        // finishes the jar before toByteArray reads it.
        try (JarOutputStream out = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are paths relative to the folder, so a class lands where its package
                // says, e.g. com/branefen/blogspot/mmrepo/RepoModule.class.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    void run(String commandLine) {
        // The server runs the command on its Server thread and waits, so every answer sent during
        // the command is in messages when this returns.
        Zenith.getInstance().getServer().dispatchCommand(sender, commandLine);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s. The final assert makes a timeout fail the
        // test instead of passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static boolean extraEnabledAt(String version) {
        // getEnabledModuleByName skips disabled modules, so a disabled Extra at the right version
        // still gives false.
        ZenithModule extra = manager.getEnabledModuleByName("Extra");
        return extra != null && extra.getVersion().equals(version);
    }

    @Test
    void enableWritesEmptyListAndAddTakesOnlyWellFormedURLs() throws IOException {
        // startHost has already enabled ModuleRepos, which wrote an empty list.
        assertEquals("[]", Files.readString(master));

        // The trailing slash is dropped: both the answer and the stored list show repo without it.
        run("zrepo add " + repo + "/");
        // Has no protocol, so it is refused with the invalid-URL answer and the list is unchanged.
        run("zrepo add nonsense");

        assertEquals(List.of("Added new repository: \"" + repo + "\"", "Invalid URL, please double-check that your link is correct."), messages);
        assertEquals(List.of(repo), RepoModule.getRepoLocations());
    }

    @Test
    void disableAndEnableKeepTheListInMasterJson() throws IOException {
        run("zrepo add " + repo);
        // Disabling writes the list out to master.json.
        manager.disableModule("ModuleRepos", CallerToken.ZENITH);
        assertEquals("[\"" + repo + "\"]", Files.readString(master));

        // getModuleByName finds the module in any state, and enabling it reads the list back from
        // the file.
        manager.enableModule(manager.getModuleByName("ModuleRepos"));
        assertEquals(List.of(repo), RepoModule.getRepoLocations());
    }

    @Test
    void syncCountsModulesAndInstalledOnesOfAnotherVersion() throws Exception {
        load("Extra.jar", extra1);
        serveRepo("2.0", extra2);
        run("zrepo add " + repo);
        run("zrepo update");

        // Index 0 is the answer to add, and update syncs just as sync does. Two entries are
        // counted, Extra and Other, and only Extra is installed at another version (1.0 against
        // 2.0), so one can be updated.
        assertEquals(List.of("Syncing 1 repositories...", "Synchronized. 2 available module(s) across 1 repositories.", "1 module(s) can be updated."), messages.subList(1, 4));
    }

    @Test
    void searchListsEntriesStartingOrEndingWithTheQuery() {
        serveRepo("2.0", extra2);
        run("zrepo add " + repo);
        run("zrepo sync");
        // Drops the answers to add and sync so that only the search output is counted.
        messages.clear();
        // Ss is taken as search. Ext starts Extra, her ends Other, and xt is only inside Extra, so
        // the last search matches nothing.
        run("zrepo Ss Ext");
        run("zrepo search her");
        run("zrepo search xt");

        // Each search prints one line starting with ----[, so three headers plus two matches make
        // five.
        assertEquals(5, messages.size());
        assertEquals(List.of("Extra v2.0 - someone", "Other v3.0 - someone"), messages.stream().filter(line -> !line.startsWith("----[")).toList());
    }

    @Test
    void installEnablesTheDownloadedModuleAndRefusesUnknownNames() throws Exception {
        serveRepo("1.0", extra1);
        run("zrepo add " + repo);
        run("zrepo sync");
        // S is taken as install. The result may come after run returns, hence the await.
        run("zrepo S Extra");

        await(() -> messages.contains("Installed and enabled new module \"Extra\"!"));
        // The file saved under the entry's jar name holds exactly the bytes that were served.
        assertArrayEquals(extra1, Files.readAllBytes(mods.resolve("Extra.jar")));

        // An unknown name is refused at once, so no await is needed.
        run("zrepo install nosuch");
        assertTrue(messages.contains("Could not find a module named \"nosuch\" inside any repository."));
    }

    @Test
    void upgradeReplacesOlderModulesAfterABackupAndOnlyWarnsOfOthers() throws Exception {
        load("Extra.jar", extra1);
        serveRepo("2.0", extra2);
        run("zrepo add " + repo);
        run("zrepo sync");
        // u is taken as upgrade, with Extra 1.0 installed and 2.0 served.
        run("zrepo u");

        await(() -> extraEnabledAt("2.0"));
        // The new module's onEnable ran on the server's Server thread, not on the thread that
        // downloaded it.
        assertEquals("Server thread", System.getProperty("extraThread"));
        assertTrue(Files.exists(mods.resolve("ModuleRepos.jar")));
        // The replaced 1.0 jar was first copied to backups/<today>/, where LocalDate prints as
        // yyyy-MM-dd.
        assertArrayEquals(extra1, Files.readAllBytes(mods.resolve("backups/" + LocalDate.now() + "/Extra.jar")));

        // 1.5 is lower than the installed 2.0, so upgrade only warns and Extra stays at 2.0.
        serveRepo("1.5", extra1);
        run("zrepo sync");
        run("zrepo upgrade");
        assertTrue(messages.contains("This may be a downgrade, please review."));
        assertTrue(extraEnabledAt("2.0"));

        serveRepo("3.0", extra1);
        served.computeIfPresent("/repo/zenithrepo.json", (path, json) -> new String(json).replace("http", "nonsense").getBytes());
        run("zrepo Syu");
        assertTrue(extraEnabledAt("2.0"));
    }

    @Test
    void syncupgradeSyncsThenUpgrades() throws Exception {
        load("Extra.jar", extra1);
        serveRepo("2.0", extra2);
        run("zrepo add " + repo);
        // Syu syncs and upgrades in one line, with no separate sync before it.
        run("zrepo Syu");

        await(() -> extraEnabledAt("2.0"));
    }

    @Test
    void publicLookupsDropMalformedURLsAndFindOnlyHeldNames() {
        serveRepo("2.0", extra2);
        run("zrepo add " + repo);
        run("zrepo sync");
        // getRepoLocations hands out the live list, so this adds to it directly.
        // validateRepositoryList then drops the malformed entry.
        RepoModule.getRepoLocations().add("nonsense");
        RepoModule.validateRepositoryList();

        assertEquals(List.of(repo), RepoModule.getRepoLocations());
        // A name found in no synced index gives null.
        assertNull(Repository.searchGlobal("nosuch"));
        // The unknown name is skipped and the found entries come back as Extra, then Other.
        assertEquals(List.of("Extra", "Other"), Repository.searchMultiGloabl("Extra", "nosuch", "Other").stream().map(RepositoryEntry::getName).toList());
    }

    @Test
    void periodicCheckSyncsTheStoredRepositories() throws Exception {
        // Disable first: disabling writes master.json and would otherwise overwrite the list
        // written next.
        manager.disableModule("ModuleRepos", CallerToken.ZENITH);
        Files.writeString(master, "[\"" + repo + "\"]");
        serveRepo("2.0", extra2);
        // Enabling reads the stored list. No sync command follows, so the module's own scheduled
        // check must fetch the index, keyed by its repoName local, within await's 10 s.
        manager.enableModule(manager.getModuleByName("ModuleRepos"));

        await(() -> RepoModule.getRepositories().containsKey("local"));
    }
}
