/*
 * The way to Vault's economy, found through the services manager, plus the number formats and the
 * amount parser that every BeltaZa plugin shows and reads money with.
 */
package net.beltaza.shards.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyHook {

    private static final String SUFFIXE = "KMBT";
    /** Digits (or digit groups with thousands commas), an optional decimal part and a K/M/B/T. */
    private static final Pattern BETRAG = Pattern.compile("^(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?([kmbtKMBT])?$");

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks up Vault's economy; logs when there is none. */
    public void hook() {
        RegisteredServiceProvider<Economy> provider = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        economy = provider == null ? null : provider.getProvider();
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy found - prices in money cannot be paid.");
        }
    }

    public boolean available() {
        return economy != null;
    }

    /** True only when the player had the amount and it was taken. */
    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy != null && economy.has(player, amount)
                && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** The short form: 950, 1.5K, 2M, 3.25B, 1T. */
    public static String format(double number) {
        double wert = number;
        int stufe = -1;
        while (Math.abs(wert) >= 1000 && stufe < SUFFIXE.length() - 1) {
            wert /= 1000;
            stufe++;
        }
        return formatExact(wert) + (stufe < 0 ? "" : String.valueOf(SUFFIXE.charAt(stufe)));
    }

    /** The whole number with thousands separators: 1,234,567. */
    public static String formatExact(long number) {
        return muster().format(number);
    }

    /** With thousands separators and at most two decimals: 1,234.5. */
    public static String formatExact(double number) {
        return muster().format(number);
    }

    private static DecimalFormat muster() {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /** Reads 1000, 1,000, 2.5M or 3k; anything else gives -1. */
    public static double parseAmount(String input) {
        Matcher m = input == null ? null : BETRAG.matcher(input.trim());
        if (m == null || !m.matches()) {
            return -1;
        }
        double wert = Double.parseDouble(m.group(1).replace(",", "") + (m.group(2) == null ? "" : m.group(2)));
        if (m.group(3) != null) {
            wert *= Math.pow(1000, SUFFIXE.indexOf(m.group(3).toUpperCase(Locale.ROOT)) + 1);
        }
        return wert;
    }
}
