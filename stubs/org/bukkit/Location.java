// Stand-in for Bukkit's Location.
package org.bukkit;

/**
 * Immutable, unlike Bukkit's mutable Location.
 */
public record Location(World getWorld, double getX, double getY, double getZ) {
    public int getBlockX() { return (int) Math.floor(getX); }
    public int getBlockY() { return (int) Math.floor(getY); }
    public int getBlockZ() { return (int) Math.floor(getZ); }
}
