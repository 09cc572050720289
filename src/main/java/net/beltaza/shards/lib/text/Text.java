/*
 * Placeholders and colours: %key% placeholders are filled from a map, &-codes and &#RRGGBB hex
 * colours become the section-sign form the client shows.
 */
package net.beltaza.shards.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Fills placeholders and converts colour codes to the section-sign form the client shows. Apply
 * replaces each %key% with its value; toLegacy first turns &#RRGGBB into §x followed by six
 * §-digits, then turns single &-codes into §-codes; strip removes either form.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /**
     * Matches & or § codes, including the x that starts a hex sequence.
     */
    private static final Pattern FARBE = Pattern.compile("(?:&#[0-9a-fA-F]{6}|[&§][0-9a-fk-orxA-FK-ORX])");

    private Text() {
    }

    /** Fills every %key% of the map. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        String result = text;
        // Entries are replaced in map order, so a value that itself holds a %key% is filled only
        // if that key comes later.
        for (Map.Entry<String, String> value : values.entrySet()) {
            result = result.replace("%" + value.getKey() + "%", value.getValue() == null ? "" : value.getValue());
        }
        return result;
    }

    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(apply(line, values));
        }
        return result;
    }

    /** &-codes and hex colours in the section-sign form. */
    public static String toLegacy(String text) {
        if (text == null) {
            return "";
        }
        Matcher hex = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        // "&#ff8800" becomes "§x§f§f§8§8§0§0".
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : hex.group(1).toCharArray()) {
                code.append('§').append(c);
            }
            // quoteReplacement keeps the built code literal in the replacement.
            hex.appendReplacement(result, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(result);
        // Runs after the hex step, so "&a" becomes "§a"; CODE has no x, so a lone "&x" is left as
        // written.
        return CODE.matcher(result).replaceAll("§$1");
    }

    public static String chat(String text) {
        return toLegacy(text);
    }

    public static String item(String text) {
        return toLegacy(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(item(line));
        }
        return result;
    }

    /** Without colour codes of either form. */
    public static String strip(String text) {
        // A converted hex colour disappears fully, since "§x" and each "§" plus a hex digit all
        // match.
        return text == null ? "" : FARBE.matcher(text).replaceAll("");
    }

    public static void actionBar(Player player, String text) {
        player.sendActionBar(toLegacy(text));
    }
}
