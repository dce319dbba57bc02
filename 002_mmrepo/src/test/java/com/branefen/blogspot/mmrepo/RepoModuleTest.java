package com.branefen.blogspot.mmrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs ModuleRepos as the console host does: its jar loaded and enabled by the module manager,
 * command lines dispatched to the server, repositories served on 127.0.0.1.
 */
class RepoModuleTest {

    static final ModuleManager manager = Zenith.getModuleManager();
    static final Path mods = Path.of("plugins/Zenith/mods");
    static final Path master = mods.resolve("repos/master.json");
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    static String repo;

    final List<String> messages = new CopyOnWriteArrayList<>();
    final CommandSender sender = messages::add;

    @BeforeAll
    static void serve() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        repo = "http://127.0.0.1:" + http.getAddress().getPort() + "/repo";
    }

    @BeforeEach
    void startHost() throws Exception {
        manager.getAllModules().forEach(module -> manager.disableModule(module.getName(), CallerToken.ZENITH));
        manager.getAllModules().clear();
        manager.getReferences().clear();
        served.clear();
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(mods);
        load("ModuleRepos.jar", jar(Path.of("target/classes")));
    }

    /** Puts the jar into plugins/Zenith/mods/, then loads and enables it as the host does at start. */
    static ZenithModule load(String name, byte[] jar) throws Exception {
        Files.write(mods.resolve(name), jar);
        ZenithModule module = manager.loadSingleModule(mods.resolve(name).toString()).unwrap();
        manager.enableModule(module);
        return module;
    }

    static byte[] jar(Path classes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    void run(String commandLine) {
        Zenith.getInstance().getServer().dispatchCommand(sender, commandLine);
    }

    @Test
    void enableWritesEmptyListAndAddTakesOnlyWellFormedURLs() throws IOException {
        assertEquals("[]", Files.readString(master));

        run("zrepo add " + repo + "/");
        run("zrepo add nonsense");

        assertEquals(List.of("Added new repository: \"" + repo + "\"", "Invalid URL, please double-check that your link is correct."), messages);
        assertEquals(List.of(repo), RepoModule.getRepoLocations());
    }

    @Test
    void disableAndEnableKeepTheListInMasterJson() throws IOException {
        run("zrepo add " + repo);
        manager.disableModule("ModuleRepos", CallerToken.ZENITH);
        assertEquals("[\"" + repo + "\"]", Files.readString(master));

        manager.enableModule(manager.getModuleByName("ModuleRepos"));
        assertEquals(List.of(repo), RepoModule.getRepoLocations());
    }
}
