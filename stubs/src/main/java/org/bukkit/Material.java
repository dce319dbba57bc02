package org.bukkit;

/**
 * Stand-in for Bukkit's item types: the constants that the modules use.
 */
public enum Material {
    /**
     * Bukkit's Material has hundreds of constants; this stub has one.
     */
    BOOKSHELF
}
