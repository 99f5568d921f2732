// Stand-in for Bukkit's ItemStack, with its meta: a display name.
package org.bukkit.inventory;

import org.bukkit.Material;

public record ItemStack(Material getType, int getAmount, Meta getItemMeta) {
    public record Meta(String getDisplayName) {
        public boolean hasDisplayName() { return getDisplayName != null; }
    }

    public boolean hasItemMeta() { return getItemMeta != null; }
}
