// Stand-in for the Paper server: loads the plug-in and runs console lines from standard input.
package org.bukkit;

import io.lumine.mythic.bukkit.MythicBukkit;
import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Handler(Listener listener, Method method) {}

    final Map<String, Player> players = new ConcurrentSkipListMap<>();
    final Set<String> whitelist = new ConcurrentSkipListSet<>();
    final BanList banList = new BanList();
    private final Map<String, Plugin> plugins = new HashMap<>(Map.of("Vault", new Plugin() {}));
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Economy economy = new Economy();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { System.out.println(message); }
        public boolean hasPermission(String permission) { return true; }
    };
    public final Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));

    public Server() { Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.dispatch(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        server.disable();
    }

    @SuppressWarnings("unchecked")
    public void enable() throws Exception {
        ((Map<String, Map<String, List<String>>>) description.get("commands")).forEach((name, spec) -> {
            Command command = new Command();
            commands.put(name, command);
            spec.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias, command));
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugins.put((String) description.get("name"), plugin);
        plugin.onEnable();
    }

    public void disable() {
        ((JavaPlugin) getPlugin((String) description.get("name"))).onDisable();
        handlers.clear();
    }

    public void dispatch(String line) {
        String[] a = line.trim().split(" ");
        switch (a[0]) {
            case "join" -> {
                if (banList.names.contains(a[1])) {
                    System.out.println(a[1] + " is banned from this server.");
                    return;
                }
                Player player = new Player(a[1], Arrays.asList(a).subList(2, a.length));
                players.put(a[1].toLowerCase(), player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "chat" -> callEvent(new AsyncPlayerChatEvent(getPlayer(a[1]), rest(line, 2)));
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1,
                        a.length > 5 ? new ItemStack.Meta(rest(line, 5)) : null);
                ItemStack[] slots = getPlayer(a[1]).getInventory().getContents();
                slots[a.length > 4 ? Integer.parseInt(a[4]) : Arrays.asList(slots).subList(0, 36).indexOf(null)] = item;
            }
            case "tp" -> getPlayer(a[1]).teleport(new Location(getPlayer(a[1]).getWorld(),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "money" -> economy.balances.put(a[1], Double.parseDouble(a[2]));
            case "spawn" -> MythicBukkit.inst().spawn(a[1]);
            case "whitelist" -> System.out.println("Whitelisted: " + whitelist);
            case "sudo" -> runCommand(getPlayer(a[1]), rest(line, 2));
            default -> runCommand(console, line.trim());
        }
    }

    private static String rest(String line, int words) { return line.trim().split(" ", words + 1)[words]; }

    private void runCommand(CommandSender sender, String line) {
        String[] a = line.split(" ");
        Command command = commands.get(a[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method));
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            // Handlers run in registration order with no priorities, unlike Bukkit, which orders
            // them by EventPriority.
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                // A failing handler stops the event here, whereas Bukkit logs the error and calls
                // the remaining handlers.
                throw new IllegalStateException(e);
            }
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return service == Economy.class ? new RegisteredServiceProvider<>(service.cast(economy)) : null;
    }

    public Server getPluginManager() { return this; }
    public Server getServicesManager() { return this; }
    public Server getScheduler() { return this; }
    /**
     * Runs the task at once on the calling thread, unlike Bukkit's scheduler, which runs it on the
     * next server tick.
     */
    public void runTask(Plugin plugin, Runnable task) { task.run(); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Command getPluginCommand(String name) { return commands.get(name); }
    public Collection<Player> getOnlinePlayers() { return players.values(); }
    /**
     * Exact name only, ignoring case, unlike Bukkit, which also accepts a prefix that matches one
     * player.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }
}
