// Stand-in for Bukkit's Attribute, with its instance's value.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH;

    public record Instance(double getValue) {}
}
