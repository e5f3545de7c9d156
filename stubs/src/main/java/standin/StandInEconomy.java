// Stand-in server: an in-memory Vault economy, accounts by name, standing in for an economy plugin.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.*;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * Balances live only in memory, keyed by lower-cased name, so names differing only in case share
 * one account and an unknown name holds zero.
 */
public final class StandInEconomy implements Economy {

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    void set(String name, double amount) {
        balances.put(String.valueOf(name).toLowerCase(Locale.ROOT), amount);
    }

    double balance(String name) {
        return balances.getOrDefault(String.valueOf(name).toLowerCase(Locale.ROOT), 0D);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getName()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return amount < 0 || !has(player, amount) ? new EconomyResponse(0, 0, ResponseType.FAILURE, "Insufficient funds")
                : depositPlayer(player.getName(), -amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return depositPlayer(player.getName(), amount);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(String playerName, double amount) {
        double balance = balance(playerName) + amount;
        set(playerName, balance);
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }
}
