/*
 * Contract for GUI elements that supply an inventory icon and handle Bukkit inventory click
 * events.
 */
package com.branefen.blogspot.eden.gui;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface GuiComponent 
{
    public GuiItemStack toIcon();
    public void onIconInteract(InventoryClickEvent e);
}
