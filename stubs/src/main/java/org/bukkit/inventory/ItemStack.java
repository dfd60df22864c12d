// Stand-in for the Paper API: a stack of one material.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    /**
     * Bukkit prints ItemStack{TYPE x N}; this gives only the type, or the count and type.
     */
    @Override
    public String toString() { return amount == 1 ? type.name() : amount + " " + type; }
}
