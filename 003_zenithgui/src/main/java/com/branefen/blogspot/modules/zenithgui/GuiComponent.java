/*
 * Defines what a GUI element must supply: an icon item and a handler for inventory clicks on it.
 */
package com.branefen.blogspot.modules.zenithgui;

import com.branefen.blogspot.eden.gui.GuiItemStack;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface GuiComponent
{
    public GuiItemStack toIcon();

    public void onIconInteract(InventoryClickEvent event);
}
