/*
 * Reminds each joining player who has mythicweb.admin that /mw edit opens the web dashboard; other
 * players get no message.
 */
package com.calraro.mythicweb.listeners;

import com.calraro.mythicweb.Main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinListener implements Listener {

    public JoinListener(Main plugin) {
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (e.getPlayer().hasPermission("mythicweb.admin")) {
            e.getPlayer().sendMessage("§e[MythicWeb] §7Type §f/mw edit §7to open the web dashboard.");
        }
    }
}
