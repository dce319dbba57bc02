package com.branefen.blogspot.zenith.module;

import com.branefen.blogspot.zenith.module.java.enums.CallerToken;
import com.branefen.blogspot.zenith.utils.Result;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for Zenith's module manager: loads module jars from disk and enables and disables the modules.
 * getReferences() maps the name of each module loaded to its jar's path.
 */
public class ModuleManager {

    private final List<ZenithModule> modules = new CopyOnWriteArrayList<>();
    private final Map<String, String> references = new HashMap<>();

    public Result<ZenithModule, String> loadSingleModule(String path) {
        try (JarFile jar = new JarFile(path)) {
            ClassLoader loader = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, getClass().getClassLoader());
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName();
                if (!name.endsWith(".class"))
                    continue;

                Class<?> type = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                if (ZenithModule.class.isAssignableFrom(type) && type.isAnnotationPresent(ZenithModule.ModInfo.class)) {
                    ZenithModule module = (ZenithModule) type.getDeclaredConstructor().newInstance();
                    modules.add(module);
                    references.put(module.getName(), path);
                    return Result.ok(module);
                }
            }
            return Result.err("no ZenithModule with @ModInfo in " + path);
        } catch (IOException | ReflectiveOperationException | LinkageError e) {
            return Result.err(e.toString());
        }
    }

    public void enableModule(ZenithModule module) {
        module.onEnable();
        module.setEnabled();
    }

    public void disableModule(String name, CallerToken token) {
        ZenithModule module = getEnabledModuleByName(name);
        if (module != null) {
            module.onDisable();
            module.setDisabled();
        }
    }

    public void removeModuleFromMemory(String name, CallerToken token) {
        modules.remove(getModuleByName(name));
    }

    private ZenithModule find(String name, Predicate<ZenithModule> state) {
        for (ZenithModule module : modules) {
            if (module.getName().equals(name) && state.test(module))
                return module;
        }
        return null;
    }

    public ZenithModule getModuleByName(String name) {
        return find(name, module -> true);
    }

    public ZenithModule getEnabledModuleByName(String name) {
        return find(name, module -> module.enabled);
    }

    public ZenithModule getDisabledModuleByName(String name) {
        return find(name, module -> !module.enabled);
    }

    public List<ZenithModule> getAllModules() {
        return modules;
    }

    public Map<String, String> getReferences() {
        return references;
    }
}
