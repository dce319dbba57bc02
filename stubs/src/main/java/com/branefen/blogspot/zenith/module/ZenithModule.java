package com.branefen.blogspot.zenith.module;

import com.branefen.blogspot.zenith.module.java.annotations.DefaultConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Stand-in for Zenith's module base: name and version from @ModInfo, config from @DefaultConfig.
 */
public abstract class ZenithModule {

    boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return getClass().getAnnotation(ModInfo.class).modName();
    }

    public String getVersion() {
        return getClass().getAnnotation(ModInfo.class).version();
    }

    public void setEnabled() {
        enabled = true;
    }

    public void setDisabled() {
        enabled = false;
    }

    public Map<String, String> getConfig() {
        Map<String, String> config = new HashMap<>();
        DefaultConfig defaults = getClass().getAnnotation(DefaultConfig.class);
        for (int i = 0; defaults != null && i < defaults.keys().length; i++)
            config.put(defaults.keys()[i], defaults.values()[i]);
        return config;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ModInfo {
        String modName();
        String description() default "";
        String modFamily() default "";
        String maintainer() default "";
        Material modIcon() default Material.BOOKSHELF;
        String version();
        String[] supportedApiVersions() default {};
    }

    public @interface LoadBefore {
        String[] loadBefore();
    }

    public @interface ZenConfig {
    }
}
