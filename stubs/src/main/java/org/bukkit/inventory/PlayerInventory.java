// Stand-in for the Paper API: two hands and 36 storage slots; an empty hand holds AIR.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    /** Puts each item into the first free slot; gives back, by argument index, what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
