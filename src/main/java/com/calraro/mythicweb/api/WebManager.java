/*
 * Runs a Javalin HTTP server that backs the web dashboard. Every endpoint except `/` and
 * `/api/config` requires the `token` query parameter to match the configured API token. Endpoints
 * report server stats, online players, player inventories, recent chat, active mobs and stored
 * death logs. An action endpoint hands kick, heal, ban and similar player changes to the Bukkit
 * main thread. A chat listener registered in `start` fills a shared 50-line buffer that the HTTP
 * threads read under the same lock.
 */
package com.calraro.mythicweb.api;

import com.calraro.mythicweb.Main;
import io.javalin.Javalin;
import io.javalin.http.Context;
import com.calraro.mythicweb.models.DeathLog;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class WebManager {

    private final Main plugin;
    private Javalin app;

    /**
     * Holds the last 50 chat lines. The async chat thread writes it and HTTP threads read it, so
     * every access synchronizes on the list itself.
     */
    private final List<String> chatLog = new LinkedList<>();

    public WebManager(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The port is read only here, so a config reload does not move the server.
        int port = plugin.getConfig().getInt("web-settings.port", 8080);

        app = Javalin.create(config -> {
            // Any origin may call the API, which lets a dashboard served from another host make
            // browser requests.
            config.bundledPlugins.enableCors(cors -> {
                cors.addRule(it -> it.anyHost());
            });
        }).start(port);

        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent e) {
                // Keeps `HH:mm:ss` from the time string, e.g. `14:03:27.512` becomes `14:03:27`.
                String time = java.time.LocalTime.now().toString().substring(0, 8);
                String msg = String.format("[%s] %s: %s", time, e.getPlayer().getName(), e.getMessage());
                synchronized (chatLog) {
                    chatLog.add(msg);
                    // Adding the 51st line drops the oldest, so the size never exceeds 50.
                    if (chatLog.size() > 50) chatLog.remove(0);
                }
            }
        }, plugin);

        // Runs before every route; the root and appearance config stay open so the dashboard can
        // theme itself before it has a token.
        app.before(ctx -> {
            if (ctx.path().equals("/api/config") || ctx.path().equals("/")) return;

            if (!isAuthorized(ctx)) {
                ctx.status(401).result("Unauthorized");
                // Without this the matched endpoint handler would still run after the 401.
                ctx.skipRemainingHandlers();
            }
        });

        app.get("/api/config", ctx -> {
            Map<String, Object> settings = new HashMap<>();
            settings.put("title", plugin.getConfig().getString("appearance.title"));
            settings.put("subtitle", plugin.getConfig().getString("appearance.subtitle"));
            settings.put("primaryColor", plugin.getConfig().getString("appearance.primary-color"));
            settings.put("bgColor", plugin.getConfig().getString("appearance.background-color"));
            ctx.json(settings);
        });

        app.get("/api/chat", ctx -> {
            synchronized (chatLog) {
                // The list is copied inside the lock so serialization cannot race with the chat
                // thread.
                ctx.json(new ArrayList<>(chatLog));
            }
        });

        app.get("/api/server-stats", ctx -> {
            Runtime rt = Runtime.getRuntime();
            Map<String, Object> stats = new HashMap<>();

            // Bytes are converted to whole MiB by integer division, e.g. 3,221,225,472 bytes used
            // becomes 3072.
            stats.put("ram_used", (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024);
            stats.put("ram_max", rt.maxMemory() / 1024 / 1024);

            File root = new File(".");
            long totalSpace = root.getTotalSpace();
            long freeSpace = root.getFreeSpace();
            // This uses the filesystem holding the working directory, truncated to whole GiB.
            stats.put("disk_used", (totalSpace - freeSpace) / 1024 / 1024 / 1024);
            stats.put("disk_total", totalSpace / 1024 / 1024 / 1024);

            double cpuLoad = 0.0;
            try {
                com.sun.management.OperatingSystemMXBean osBean = (com.sun.management.OperatingSystemMXBean)
                        java.lang.management.ManagementFactory.getOperatingSystemMXBean();

                // The system load is a 0–1 fraction, or negative or NaN when unavailable, and is
                // scaled to percent; the process load is tried as a fallback.
                cpuLoad = osBean.getSystemCpuLoad() * 100.0;

                if (Double.isNaN(cpuLoad) || cpuLoad < 0) {
                    cpuLoad = osBean.getProcessCpuLoad() * 100.0;
                }
            } catch (Exception e) {
                // Reached if the bean is not the extended `com.sun` type. The load average is a
                // run-queue figure rather than a percent and is negative when unsupported.
                cpuLoad = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
            }

            // Negative values clamp to 0 and the rest round to two decimals, e.g. 37.4567 becomes
            // 37.46; a NaN that survives rounds to 0.0 because `Math.round(NaN)` is 0.
            stats.put("cpu", cpuLoad < 0 ? 0 : Math.round(cpuLoad * 100.0) / 100.0);

            stats.put("uptime", formatUptime());
            stats.put("online", Bukkit.getOnlinePlayers().size());

            ctx.json(stats);
        });

        app.get("/api/online", ctx -> {
            List<Map<String, Object>> players = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", p.getName());
                data.put("uuid", p.getUniqueId().toString());
                data.put("ping", p.getPing());
                // Op status outranks the helper permission; anyone else is shown as Player.
                data.put("rank", p.isOp() ? "Admin" : (p.hasPermission("mythicweb.rank.helper") ? "Helper" : "Player"));
                players.add(data);
            }
            ctx.json(players);
        });

        app.get("/api/player/{name}", ctx -> {
            // Only online players match; otherwise the response is a 404 with an empty body.
            Player p = Bukkit.getPlayer(ctx.pathParam("name"));
            if (p == null) {
                ctx.status(404);
                return;
            }

            Map<String, Object> response = new HashMap<>();
            response.put("name", p.getName());
            response.put("rank", p.isOp() ? "Admin" : (p.hasPermission("mythicweb.rank.helper") ? "Helper" : "Player"));
            response.put("ping", p.getPing());
            response.put("health", p.getHealth());
            response.put("food", p.getFoodLevel());
            response.put("balance", Main.getEconomy() != null ? Main.getEconomy().getBalance(p) : 0.0);
            response.put("world", p.getWorld().getName());
            response.put("x", p.getLocation().getBlockX());
            response.put("y", p.getLocation().getBlockY());
            response.put("z", p.getLocation().getBlockZ());

            Location ld = p.getLastDeathLocation();
            // Shows "-" when the player has never died.
            response.put("lastDeath", ld != null ? String.format("%s: %d, %d, %d", ld.getWorld().getName(), ld.getBlockX(), ld.getBlockY(), ld.getBlockZ()) : "-");

            List<Map<String, Object>> armor = new ArrayList<>();
            armor.add(formatItem(p.getInventory().getHelmet()));
            armor.add(formatItem(p.getInventory().getChestplate()));
            armor.add(formatItem(p.getInventory().getLeggings()));
            armor.add(formatItem(p.getInventory().getBoots()));
            response.put("inv_armor", armor);

            List<Map<String, Object>> offhand = new ArrayList<>();
            offhand.add(formatItem(p.getInventory().getItemInOffHand()));
            response.put("inv_offhand", offhand);

            // The grid lists storage slots first, then the hotbar. The two sublists are views over
            // that single 36-entry list.
            List<Map<String, Object>> allContent = getInventoryGrid(p);
            response.put("inv_main", allContent.subList(0, 27));
            response.put("inv_hotbar", allContent.subList(27, 36));

            // Every ender chest slot is included, with empty slots shown as air.
            response.put("enderchest", getFormattedItems(p.getEnderChest().getContents()));

            ctx.json(response);
        });

        app.get("/api/materials", ctx -> {
            List<String> materials = Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(Enum::name)
                    .collect(Collectors.toList());
            ctx.json(materials);
        });

        app.get("/api/action", ctx -> {
            String targetName = ctx.queryParam("target");
            String action = ctx.queryParam("do");
            Player target = Bukkit.getPlayer(targetName);

            // Only ban and whitelist accept a player who is offline; the other actions need the
            // target online.
            if (target == null && !action.equals("ban") && !action.equals("whitelist")) {
                ctx.result("Player not found");
                return;
            }

            // Player changes go through the Bukkit scheduler onto the main thread. "Success" is
            // sent before the task runs, so it does not reflect the outcome.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // An unknown `do` value matches no case; nothing happens, but the reply is still
                // "Success".
                switch (action) {
                    case "kick":
                        target.kickPlayer("§cKicked by Admin Console");
                        break;
                    case "heal":
                        // Health is set to the current max-health attribute value, not a fixed 20.
                        target.setHealth(target.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
                        target.setFoodLevel(20);
                        break;
                    case "kill":
                        target.setHealth(0);
                        break;
                    case "feed":
                        target.setFoodLevel(20);
                        break;
                    case "op":
                        // The op action toggles the status rather than always granting it.
                        target.setOp(!target.isOp());
                        break;
                    case "ban":
                        // A name ban with a null expiry, which makes it permanent.
                        Bukkit.getBanList(BanList.Type.NAME).addBan(targetName, "Console", null, "Console");
                        if (target != null) target.kickPlayer("Banned");
                        break;
                    case "whitelist":
                        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                        // Toggles the whitelist flag, and works for players who are offline.
                        offlinePlayer.setWhitelisted(!offlinePlayer.isWhitelisted());
                        break;
                }
            });
            ctx.result("Success");
        });

        app.get("/api/mobs", ctx -> {
            try {
                // Any `Exception` from the lookup returns an empty JSON array instead of an error.
                ctx.json(MythicManager.getActiveBosses());
            } catch (Exception e) {
                ctx.json(new ArrayList<>());
            }
        });

        app.get("/api/deaths", ctx -> ctx.json(getDeathLogsFromDatabase()));
    }

    private String formatUptime() {
        long uptime = java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();
        // Milliseconds become whole hours plus the remaining minutes, e.g. 5,430,000 ms gives `1h
        // 30m`.
        return (uptime / 3600000) + "h " + ((uptime / 60000) % 60) + "m";
    }

    private boolean isAuthorized(Context ctx) {
        String token = plugin.getConfig().getString("web-settings.api-token");
        // With no token configured, every protected request is rejected; a missing query parameter
        // is null and never matches.
        return token != null && token.equals(ctx.queryParam("token"));
    }

    private List<Map<String, Object>> getInventoryGrid(Player p) {
        Map<Integer, Map<String, Object>> slotMap = new HashMap<>();
        ItemStack[] contents = p.getInventory().getContents();
        // Player contents hold 36 main slots, 4 armor and the offhand, hence the cap of 41; only
        // slots 0–35 are read below.
        for (int i = 0; i < contents.length && i < 41; i++) {
            slotMap.put(i, formatItem(contents[i]));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // Slots 9–35 come first, then hotbar slots 0–8. That gives indices 0–26 for storage and
        // 27–35 for the hotbar, matching the sublist split in the player endpoint. Missing slots
        // are filled with air.
        for (int i = 9; i < 36; i++) result.add(slotMap.getOrDefault(i, formatItem(null)));
        for (int i = 0; i < 9; i++) result.add(slotMap.getOrDefault(i, formatItem(null)));
        return result;
    }

    private Map<String, Object> formatItem(ItemStack item) {
        Map<String, Object> data = new HashMap<>();
        // Air entries carry only `type`. Other items add `amount` and a `name`, which is the
        // display name or else the upper-case material name.
        if (item == null || item.getType() == Material.AIR) {
            data.put("type", "air");
        } else {
            data.put("type", item.getType().toString().toLowerCase());
            data.put("amount", item.getAmount());
            data.put("name", item.hasItemMeta() && item.getItemMeta().hasDisplayName() ?
                    item.getItemMeta().getDisplayName() : item.getType().toString());
        }
        return data;
    }

    private List<Map<String, Object>> getFormattedItems(ItemStack[] contents) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (contents == null) return items;
        for(ItemStack item : contents) items.add(formatItem(item));
        return items;
    }

    private List<DeathLog> getDeathLogsFromDatabase() {
        List<DeathLog> logs = new ArrayList<>();
        // Without a connected database the endpoint returns `[]`, which is what Lite Mode shows.
        if (plugin.getDbManager() == null || !plugin.getDbManager().isConnected()) return logs;

        // Try-with-resources closes the result set, the statement and the connection, in that
        // order.
        try (Connection conn = plugin.getDbManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM mw_death_logs ORDER BY timestamp DESC LIMIT 20");
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                logs.add(new DeathLog(
                        rs.getString("uuid"),
                        rs.getString("cause"),
                        rs.getString("world"),
                        rs.getDouble("x"),
                        rs.getDouble("y"),
                        rs.getDouble("z"),
                        rs.getTimestamp("timestamp").toString()
                ));
            }
        } catch (Exception e) {
            // Rows read before a failure stay in the returned list.
            plugin.getLogger().warning("Could not read death logs: " + e.getMessage());
        }
        return logs;
    }

    public void stop() {
        // `app` is null if `start` never ran.
        if (app != null) app.stop();
    }
}
