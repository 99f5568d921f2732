// Stand-in for Bukkit's PlayerInventory: 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

public record PlayerInventory(ItemStack[] getContents) {
    public ItemStack getHelmet() { return getContents[39]; }
    public ItemStack getChestplate() { return getContents[38]; }
    public ItemStack getLeggings() { return getContents[37]; }
    public ItemStack getBoots() { return getContents[36]; }
    public ItemStack getItemInOffHand() { return getContents[40]; }
}
