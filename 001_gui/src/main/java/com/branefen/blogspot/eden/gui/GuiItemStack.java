/*
 * An ItemStack subtype for GUI icons that adds nothing but a constructor passing the material up.
 */
package com.branefen.blogspot.eden.gui;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The icon of a GuiComponent.
 */
public class GuiItemStack extends ItemStack {

    public GuiItemStack(Material type) {
        super(type);
    }
}
