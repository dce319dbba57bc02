package org.bukkit.event.inventory;

/**
 * Stand-in for Bukkit's event of a click inside an inventory.
 */
public class InventoryClickEvent {
}
