/*
 * Holds one labelled set of areas, made of axis-aligned block boxes from the config plus
 * WorldGuard region ids, and answers whether a location lies in any of them. load rebuilds both
 * lists from a section and publishes them as immutable copies through volatile fields, so readers
 * see the old or the new set as a whole. contains tests the boxes first and only then queries
 * WorldGuard through reflection, which fails soft with a single warning per load.
 */
package net.beltaza.shards;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

final class ZoneSet {

    private final ShardsPlugin plugin;
    private final String label;

    private record Zone(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String name) {
        boolean contains(Location location) {
            // World names match ignoring case, and both bounds are inclusive in block coordinates:
            // minX 0 and maxX 10 cover 11 blocks, 0 and 10 included.
            return location.getWorld() != null
                    && location.getWorld().getName().equalsIgnoreCase(world)
                    && location.getBlockX() >= minX && location.getBlockX() <= maxX
                    && location.getBlockY() >= minY && location.getBlockY() <= maxY
                    && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
        }
    }

    /**
     * Replaced as a whole on every load, never changed in place.
     */
    private volatile List<Zone> zonen = List.of();
    private volatile List<String> worldguardRegionen = List.of();

    private volatile boolean worldguardWarnte;

    ZoneSet(ShardsPlugin plugin, String label) {
        this.plugin = plugin;
        this.label = label;
    }

    void load(ConfigurationSection section) {
        // Reset first so each load may warn once again.
        worldguardWarnte = false;
        if (section == null) {
            zonen = List.of();
            worldguardRegionen = List.of();
            return;
        }

        List<String> wg = new ArrayList<>();
        for (String eintrag : section.getStringList("worldguard-regions")) {
            if (eintrag != null && !eintrag.isBlank()) {
                // Entries are lowercased and trimmed so they match WorldGuard ids, which are
                // lowercased the same way before comparing.
                wg.add(eintrag.toLowerCase(Locale.ROOT).trim());
            }
        }

        List<Zone> liste = new ArrayList<>();
        ConfigurationSection zonenSection = section.getConfigurationSection("zones");
        // A missing zones section gives no boxes while the region list still loads.
        for (String schluessel : zonenSection == null ? List.<String>of() : zonenSection.getKeys(false)) {
            ConfigurationSection z = zonenSection.getConfigurationSection(schluessel);
            if (z == null) continue;
            String welt = z.getString("world", "");
            // A zone without a world is skipped with a warning; missing coordinates read as 0
            // through getInt.
            if (welt == null || welt.isEmpty()) {
                plugin.getLogger().warning(label + ": zone '" + schluessel + "' names no world - skipped.");
                continue;
            }
            // Min/Max per axis, so it does not matter whether the corners stand in the right order.
            int ax = z.getInt("x1"), ay = z.getInt("y1"), az = z.getInt("z1");
            int bx = z.getInt("x2"), by = z.getInt("y2"), bz = z.getInt("z2");
            // For example x1 10 and x2 -5 store minX -5 and maxX 10; without a name the zone is
            // named by its key.
            liste.add(new Zone(welt,
                    Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                    Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz),
                    z.getString("name", schluessel)));
        }
        zonen = List.copyOf(liste);
        worldguardRegionen = List.copyOf(wg);
    }

    /** One summary line describing the configured boxes and regions. */
    String describe() {
        // The suffix only reports whether WorldGuard is present when regions are configured.
        boolean wgDa = plugin.getServer().getPluginManager().getPlugin("WorldGuard") != null;
        return label + " - own boxes: " + zonen.size()
                + ", worldguard regions: " + worldguardRegionen.size()
                + (worldguardRegionen.isEmpty() ? "" : (wgDa ? " (WorldGuard found)" : " (but WorldGuard is not installed)"));
    }

    /**
     * False when neither a box nor a region is configured: then the set is empty.
     */
    boolean any() {
        return !zonen.isEmpty() || !worldguardRegionen.isEmpty();
    }

    boolean contains(Location location) {
        if (location == null) return false;
        for (Zone zone : zonen) {
            // The WorldGuard query runs only when no box matches.
            if (zone.contains(location)) return true;
        }
        return inWorldGuardRegion(location, worldguardRegionen);
    }

    /**
     * WorldGuard region check over reflection: the classes are only looked up at runtime,
     * so the plugin also works without WorldGuard installed.
     */
    private boolean inWorldGuardRegion(Location location, List<String> ids) {
        // An empty region list skips the reflective lookup altogether.
        if (ids.isEmpty()) {
            return false;
        }
        try {
            Object wg = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Object weLocation = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter")
                    .getMethod("adapt", Location.class).invoke(null, location);
            Class<?> weLocationClass = Class.forName("com.sk89q.worldedit.util.Location");
            Object applicable = query.getClass().getMethod("getApplicableRegions", weLocationClass)
                    .invoke(query, weLocation);

            // Region ids are lowercased before the membership test to match the lowercased config
            // entries.
            for (Object region : (Iterable<?>) applicable.getClass().getMethod("getRegions").invoke(applicable)) {
                String id = String.valueOf(region.getClass().getMethod("getId").invoke(region))
                        .toLowerCase(Locale.ROOT);
                if (ids.contains(id)) return true;
            }
            return false;
        } catch (ClassNotFoundException e) {
            warnOnce("WorldGuard is not installed, so the regions under " + label
                    + ".worldguard-regions are ignored.");
            return false;
        } catch (Throwable t) {
            warnOnce("Could not ask WorldGuard about the regions under " + label
                    + " - they will be ignored. Cause: " + t);
            return false;
        }
    }

    /** At most one warning per load. */
    private void warnOnce(String text) {
        if (!worldguardWarnte) {
            worldguardWarnte = true;
            plugin.getLogger().warning(text);
        }
    }
}
