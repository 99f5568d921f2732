// Stand-in for Vault's Economy: balances set at the console.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

public class Economy {
    public final Map<String, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getName(), 0.0); }
}
