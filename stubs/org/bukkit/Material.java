// Stand-in for Bukkit's Material: a few of them.
package org.bukkit;

public enum Material {
    AIR(true), STONE(true), WATER(false), BREAD(true), SHIELD(true), DIAMOND_SWORD(true), DIAMOND_HELMET(true);

    private final boolean item;

    Material(boolean item) { this.item = item; }
    public boolean isItem() { return item; }
}
