package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Stand-in for Bukkit's ItemStack: an item of one type.
 */
public class ItemStack {

    private final Material type;

    /**
     * Bukkit's constructor also sets an amount of 1; this stub stores only the type, with no
     * getter.
     */
    public ItemStack(Material type) {
        this.type = type;
    }
}
