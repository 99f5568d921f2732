/*
 * Saves every player death as a row in mw_death_logs: the player's UUID, the death message, and
 * the world name and x, y, z of where the player was. Each death borrows one pooled connection,
 * released when the try block ends, and nothing is written while the pool is down.
 */
package com.calraro.mythicweb.listeners;

import com.calraro.mythicweb.Main;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathListener implements Listener {

    private final Main plugin;

    public DeathListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (!plugin.getDbManager().isConnected()) return;

        Location loc = e.getEntity().getLocation();
        try (Connection conn = plugin.getDbManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO mw_death_logs (uuid, cause, world, x, y, z) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, e.getEntity().getUniqueId().toString());
            ps.setString(2, e.getDeathMessage());
            ps.setString(3, loc.getWorld().getName());
            ps.setDouble(4, loc.getX());
            ps.setDouble(5, loc.getY());
            ps.setDouble(6, loc.getZ());
            ps.executeUpdate();
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not save death log: " + ex.getMessage());
        }
    }
}
