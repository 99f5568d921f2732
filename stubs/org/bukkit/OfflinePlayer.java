// Stand-in for Bukkit's OfflinePlayer.
package org.bukkit;

/**
 * Class here; Bukkit's OfflinePlayer is an interface.
 */
public class OfflinePlayer {
    private final String name;

    public OfflinePlayer(String name) { this.name = name; }
    public String getName() { return name; }
    public boolean isWhitelisted() { return Bukkit.server.whitelist.contains(name); }

    public void setWhitelisted(boolean value) {
        if (value) Bukkit.server.whitelist.add(name);
        else Bukkit.server.whitelist.remove(name);
    }
}
