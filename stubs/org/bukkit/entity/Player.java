// Stand-in for Bukkit's Player, kept in memory.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.*;

public class Player extends OfflinePlayer implements CommandSender {
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory(new ItemStack[41]);
    private final Inventory enderChest = new Inventory(new ItemStack[27]);
    private Location location = new Location(new World("world"), 0, 64, 0);
    private Location lastDeathLocation;
    private double health = 20;
    private int foodLevel = 20;
    private boolean op;

    public Player(String name, Collection<String> permissions) {
        super(name);
        this.permissions = Set.copyOf(permissions);
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(getName().getBytes()); }
    public int getPing() { return 0; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    public void sendMessage(String message) { System.out.println("[" + getName() + "] " + message); }
    public double getHealth() { return health; }
    /**
     * Always 20, whatever the attribute, unlike Bukkit's real per-player value.
     */
    public Attribute.Instance getAttribute(Attribute attribute) { return new Attribute.Instance(20); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location; }
    public void teleport(Location location) { this.location = location; }
    public Location getLastDeathLocation() { return lastDeathLocation; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    /**
     * Takes any value and fires the death event at once when it is zero or less, whereas Bukkit
     * throws for health outside zero to the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
        if (health > 0) return;
        lastDeathLocation = location;
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this, getName() + " died"));
    }

    public void kickPlayer(String reason) {
        System.out.println(getName() + " was kicked: " + reason);
        Bukkit.getOnlinePlayers().remove(this);
    }
}
