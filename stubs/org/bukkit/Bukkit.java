// Stand-in for Bukkit's static access to the server.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }
    /**
     * Gives the server itself, unlike Bukkit, which returns a separate PluginManager.
     */
    public static Server getPluginManager() { return server; }
    public static Server getScheduler() { return server; }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static BanList getBanList(BanList.Type type) { return server.banList; }
    public static OfflinePlayer getOfflinePlayer(String name) { return new OfflinePlayer(name); }
}
