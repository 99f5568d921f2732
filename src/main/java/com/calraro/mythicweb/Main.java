/*
 * Bukkit plugin entry point. On enable it writes the default config, looks up a Vault economy
 * provider and tries a database connection, carrying on without one if that fails. It then starts
 * the HTTP dashboard server and registers the death listener, the join listener and the
 * `/mythicweb` command handler. Other classes reach the economy through a static getter and the
 * database through the plugin instance. On disable the web server is stopped before the database
 * is closed.
 */
package com.calraro.mythicweb;

import com.calraro.mythicweb.api.WebManager;
import com.calraro.mythicweb.database.DatabaseManager;
import com.calraro.mythicweb.listeners.DeathListener;
import com.calraro.mythicweb.listeners.JoinListener;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements CommandExecutor {

    /**
     * Static so `WebManager` can read it through `Main.getEconomy()` without a plugin reference;
     * it stays null when Vault is absent or no provider is registered, and balances then report
     * 0.0.
     */
    private static Economy econ = null;

    private DatabaseManager dbManager;
    private WebManager webManager;

    @Override
    public void onEnable() {
        // Must run before anything reads `getConfig()`, because `WebManager.start` reads the port
        // a few steps later.
        saveDefaultConfig();

        setupEconomy();

        dbManager = new DatabaseManager(this);
        // A failed connect is only logged; `dbManager` stays non-null, so callers must check
        // `isConnected()`, as the death-log endpoint does.
        try {
            dbManager.connect();
            getLogger().info("§a[MythicWeb] Database connected!");
        } catch (Exception ignored) {
            getLogger().warning("§e[MythicWeb] Database connection failed (Lite Mode active).");
        }

        webManager = new WebManager(this);
        webManager.start();

        getServer().getPluginManager().registerEvents(new DeathListener(this), this);

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        // `getCommand` returns null when the command is not declared in the plugin descriptor, and
        // chaining `setExecutor` on it would throw during enable.
        if (getCommand("mythicweb") != null) {
            getCommand("mythicweb").setExecutor(this);
        }

        getLogger().info("MythicWeb Lite v1.0.0 is Ready!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // No arguments or `help` both show the command list; the check on `length` comes first so
        // `args[0]` is never read on an empty array.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("edit")) {

            if (!sender.hasPermission("mythicweb.admin")) {
                sender.sendMessage("§cNo Permission.");
                return true;
            }

            String frontend = getConfig().getString("web-settings.frontend-url", "https://dashboard.example");
            if (frontend.endsWith("/")) {
                frontend = frontend.substring(0, frontend.length() - 1);
            }

            String ip = getConfig().getString("web-settings.server-ip", "localhost");
            int port = getConfig().getInt("web-settings.port", 8080);
            String token = getConfig().getString("web-settings.api-token");

            String url = frontend + "/?auto=true&token=" + token + "&ip=" + ip + ":" + port;

            sender.sendMessage("§7§m---------------------------------------------");
            sender.sendMessage("§6§lMYTHICWEB EDITOR");
            sender.sendMessage("§7คลิกเพื่อจัดการเซิร์ฟเวอร์:");

            TextComponent message = new TextComponent("§a§n[CLICK TO OPEN DASHBOARD]");

            message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));

            sender.spigot().sendMessage(message);

            sender.sendMessage("§7§m---------------------------------------------");
            return true;
        }

        if (args[0].equalsIgnoreCase("token")) {
            // A sender without permission gets no reply at all.
            if (!sender.hasPermission("mythicweb.admin")) return true;
            sender.sendMessage("§e[MythicWeb] Token: §f" + getConfig().getString("web-settings.api-token"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // The web endpoints read the token and appearance settings on every request, so those
            // change at once; the port is read only in `WebManager.start` and keeps its old value
            // until restart.
            reloadConfig();
            sender.sendMessage("§a[MythicWeb] Config reloaded!");
            return true;
        }

        // Any unrecognised subcommand falls back to the help text.
        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§e§lMythicWeb Commands:");
        sender.sendMessage("§f/mw edit   §7- รับลิ้งค์เข้าเว็บ (Auto-Login)");
        sender.sendMessage("§f/mw token  §7- ดูรหัส API Token");
        sender.sendMessage("§f/mw reload §7- รีโหลด Config");
    }

    private void setupEconomy() {
        // Without the Vault plugin the lookup is skipped and `econ` stays null.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            econ = rsp.getProvider();
        }
    }

    @Override
    public void onDisable() {
        // Both managers may be null if enable stopped before assigning them.
        if (webManager != null) {
            webManager.stop();
        }
        if (dbManager != null) {
            dbManager.close();
        }
    }

    public static Economy getEconomy() {
        return econ;
    }

    public DatabaseManager getDbManager() {
        return dbManager;
    }
}
