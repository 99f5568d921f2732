// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    /**
     * Text plus click value; Spigot sends components.
     */
    default Spigot spigot() {
        return component -> sendMessage(component.toPlainText() + " <" + component.getClickEvent().getValue() + ">");
    }

    interface Spigot {
        void sendMessage(BaseComponent component);
    }
}
