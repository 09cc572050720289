/*
 * Checks the life cycle of the plugin: the files written on first start, the accounts read back
 * after a restart, and what a reload rereads. It also covers the one-time imports from two older
 * plugins' data files and the storage of rows. Finally it checks the timers that save the accounts
 * and refresh the leaderboard. Each test runs on its own folder, and restarts stop the server and
 * load the plugin anew on the same folder.
 */
package net.beltaza.shards;

import static net.beltaza.shards.Spielserver.got;
import static net.beltaza.shards.Spielserver.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** Jobs 1, 13, 18 and 19: start, stop, reload, the imports and the periodic work. */
class StartStopTest {

    /**
     * Each test has a fresh data folder, so the first start always finds nothing there.
     */
    @TempDir
    Path folder;

    @Test
    void firstStartWritesTheFilesAndARestartReadsTheAccountsBack() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            for (String file : new String[]{"settings.yml", "menu-shards.yml", "menu-pay.yml", "menu-upgrade.yml",
                    "categories/keys.yml", "categories/ranks.yml", "categories/cosmetics.yml"}) {
                // The first start writes the settings, the three menus and three categories.
                assertTrue(s.data(file).isFile(), file);
            }
            has(String.join("\n", s.server.log()), "SKShards v1.0.0 started.", "3 shop categories");
            StandinPlayer alex = s.join("Alex");
            s.console("shards give Alex 100");
            s.console("shards level set Alex 2");
            s.as(alex, "/shop");
            has(got(alex), "open: Shard Shop");

            // A restart rebuilds the server on the same folder, so balance and level must come
            // from the saved data.
            s.restart();
            alex = s.join("Alex");
            s.as(alex, "/shards bal");
            has(got(alex), "Balance: 100 Shards", "Level: 2/100");
        }
    }

    @Test
    void reloadReadsSettingsMenusAndCategoriesAndKeepsTheAccounts() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            s.console("shards give Alex 100");
            s.settings("currency: {name: Gems}");
            Files.delete(s.data("categories/cosmetics.yml").toPath());
            // The menu file is made unreadable to see how a reload copes with it.
            s.write("plugins/SKShards/menu-upgrade.yml", "items: [broken");

            // A player without permission cannot reload.
            s.as(alex, "/shop reload");
            has(got(alex), "You do not have permission");
            s.console("shards reload");
            // Deleting cosmetics leaves two categories.
            has(got(s.server.console().received()), "Reloaded - 2 shop categories");
            s.as(alex, "/shards bal");
            // The new currency name applies, and the balance of 100 is kept across the reload.
            has(got(alex), "Balance: 100 Gems");
            has(String.join("\n", s.server.log()), "plugins/SKShards/menu-upgrade.yml could not be read");
            s.as(alex, "/shards upgrade");
            // The upgrade menu still opens despite its unreadable file.
            has(got(alex), "open: Upgrade - level 0");
            // The broken file is left as it was, not overwritten.
            assertEquals("items: [broken", Files.readString(s.data("menu-upgrade.yml").toPath()));
        }
    }

    @Test
    void theImportsOfTheOldPluginsRunOnce() throws Exception {
        String steve = "d9d6c1a2-1111-4a7e-9a4e-2f0c5e6b7a01";
        // The second row has a key that is not a UUID and must not be imported.
        String points = steve + ": {points: 50, name: Steve}\nnot-a-player: {points: 9, name: Nobody}\n";
        Files.createDirectories(folder.resolve("plugins/SKCore/data"));
        Files.createDirectories(folder.resolve("plugins/SKPointShop/data"));
        Files.writeString(folder.resolve("plugins/SKCore/data/players.yml"), points);
        // The purchase count is keyed "Vote-Key", and it shows up on the vote key entry as 7.
        Files.writeString(folder.resolve("plugins/SKPointShop/data/purchases.yml"), "keys: {Vote-Key: 7}\n");
        try (Spielserver s = new Spielserver(folder, "")) {
            s.console("shards bal Steve");
            has(got(s.server.console().received()), "Steve has 50 Shards");
            s.console("shards bal Nobody");
            has(got(s.server.console().received()), "Unknown player: Nobody");
            StandinPlayer alex = s.join("Alex");
            s.console("shards give Alex 1000");
            s.as(alex, "/shop keys");
            has(s.server.inventory(alex), "Bought: 7 times");

            // After the first import the changed values must be ignored, since the import runs
            // only once.
            s.write("plugins/SKCore/data/players.yml", points.replace("50", "999"));
            s.write("plugins/SKPointShop/data/purchases.yml", "keys: {vote-key: 70}\n");
            s.restart();
            s.console("shards bal Steve");
            has(got(s.server.console().received()), "Steve has 50 Shards");
            alex = s.join("Alex");
            s.as(alex, "/shop keys");
            has(s.server.inventory(alex), "Bought: 7 times");

            // With the markers deleted the imports run again and keep what is stored.
            Files.delete(s.data("data/suite-import.done").toPath());
            // Deleting the second marker too makes both imports run at the next start.
            Files.delete(s.data("data/pointshop-import.done").toPath());
            s.restart();
            s.console("shards bal Steve");
            // The rerun keeps the stored 50 and 7 instead of the new 999 and 70.
            has(got(s.server.console().received()), "Steve has 50 Shards");
            alex = s.join("Alex");
            s.as(alex, "/shop keys");
            has(s.server.inventory(alex), "Bought: 7 times");
        }
    }

    @Test
    void storageKeepsRowsWithAnUnreadableKeyAndTheBoosterAcrossARestart() throws Exception {
        Files.createDirectories(folder.resolve("plugins/SKShards/data"));
        // A row whose key is not a UUID and whose balance is a string.
        Files.writeString(folder.resolve("plugins/SKShards/data/shards.yml"), "not-a-uuid: {name: Old, shards: '5'}\n");
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            // The booster lasts 2 hours at x3.
            s.console("shards booster Alex 2 3");
            s.console("shards give Alex 7");
            s.restart();
            YamlConfiguration rows = YamlConfiguration.loadConfiguration(s.data("data/shards.yml"));
            // The unreadable row is written back unchanged after the restart.
            assertEquals("Old", rows.getString("not-a-uuid.name"));
            // Balances are saved as strings.
            assertEquals("7", rows.getString(alex.getUniqueId() + ".shards"));
            alex = s.join("Alex");
            s.as(alex, "/shards bal");
            // The booster survives the restart and counts down from 2 hours.
            has(got(alex), "Balance: 7 Shards", "Booster: x3 for 1h 59m");
        }
    }

    @Test
    void timersSaveTheAccountsAndRefreshTheLeaderboard() throws Exception {
        try (Spielserver s = new Spielserver(folder,
                "earning: {interval-seconds: 5}\ndata: {save-interval-seconds: 30}\nleaderboard: {refresh-seconds: 10}")) {
            // settings.yml on disk holds the messages but no earning.rates.
            YamlConfiguration settings = YamlConfiguration.loadConfiguration(s.data("settings.yml"));
            assertTrue(settings.contains("messages.earned"));
            assertFalse(settings.contains("earning.rates"));
            StandinPlayer alex = s.join("Alex");
            s.as(alex, "/shards top");
            // Before the first refresh the leaderboard is empty.
            has(got(alex), "Nobody is on the leaderboard yet.");
            // 200 ticks are 10 seconds: two earning rounds give 2 Shards, and the leaderboard
            // refreshes.
            s.server.tick(200);
            s.as(alex, "/shards top");
            has(got(alex), "#1 Alex - 2 Shards");

            File file = s.data("data/shards.yml");
            // After 10 seconds the 30 second save has not yet run.
            assertFalse(file.isFile() && Files.readString(file.toPath()).contains("shards: '2'"));
            s.server.tick(400);
            // The save may finish after the ticks, so the file is polled for up to five seconds.
            for (int i = 0; i < 50 && !(file.isFile() && Files.readString(file.toPath()).contains("shards: '")); i++) {
                Thread.sleep(100);
            }
            has(Files.readString(file.toPath()), alex.getUniqueId().toString(), "name: Alex");
        }
    }
}
