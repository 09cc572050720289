/*
 * Checks the shop's overview and category pages, how their back button leads to where the player
 * came from, and what a purchase does. A purchase charges Shards and may run commands or grant a
 * permission. A failing command refunds the price and is logged, and purchase counts survive a
 * restart. Category files are deleted or written between steps and picked up with a reload.
 */
package net.beltaza.shards;

import static net.beltaza.shards.Spielserver.got;
import static net.beltaza.shards.Spielserver.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** Jobs 14 and 15: the shop's pages and its purchases. */
class ShopTest {

    /**
     * Every test gets its own empty data folder.
     */
    @TempDir
    Path folder;

    @Test
    void shopPagesLeadToCategoriesAndBackToWhereTheyCameFrom() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            s.as(alex, "/shop");
            String overview = s.server.inventory(alex);
            has(overview, "Shard Shop", "11: TRIPWIRE_HOOK 'Keys' Crate keys", "13: DIAMOND 'Ranks'", "15: AMETHYST_SHARD 'Cosmetics'");
            // Opened directly by /shop the overview has no back button in slot 18.
            assertFalse(overview.contains("18:"));
            // The category name is matched regardless of case.
            s.as(alex, "/shop KEYS");
            has(got(alex), "open: Shop - Keys");

            // "return shards" makes the back button lead to the shards menu.
            s.as(alex, "/shop return shards");
            has(s.server.inventory(alex), "18: ARROW 'Back' Back to the shards menu");
            s.click(alex, 18);
            has(got(alex), "close: Shard Shop", "open: Shards - Alex");

            // Entering through /shards shop, a category's back button goes to the overview, which
            // keeps its own back button.
            s.as(alex, "/shards shop");
            s.click(alex, 11);
            s.click(alex, 18);
            has(got(alex), "open: Shop - Keys", "open: Shard Shop");
            has(s.server.inventory(alex), "18: ARROW 'Back'");

            Files.delete(s.data("categories/ranks.yml").toPath());
            Files.delete(s.data("categories/cosmetics.yml").toPath());
            // With one category left, /shards shop opens it directly, and its back button then
            // leads to the shards menu.
            s.console("shop reload");
            has(got(s.server.console().received()), "Reloaded - 1 shop categories");
            s.as(alex, "/shards shop");
            s.click(alex, 18);
            has(got(alex), "open: Shop - Keys", "close: Shop - Keys", "open: Shards - Alex");

            // Once disabled and reloaded the shop refuses to open.
            s.settings("shop: {enabled: false}");
            s.console("shards reload");
            s.as(alex, "/shop");
            has(got(alex), "The shop is disabled.");
        }
    }

    @Test
    void purchasesRunCommandsGrantPermissionsAndRefundFailures() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            // A category whose only entry runs a command that does not exist, to make the purchase
            // fail.
            s.write("plugins/SKShards/categories/broken.yml", "button: {slot: 22, material: BARRIER}\n"
                    + "entries: {bad: {slot: 0, name: Broken, price: 100, commands: ['nosuchcommand %player%']}}\n");
            s.console("shop reload");
            StandinPlayer alex = s.join("Alex");
            s.console("shards give Alex 2000");
            // Discards the give notification so it cannot satisfy later checks.
            got(alex);

            s.as(alex, "/shop keys");
            s.click(alex, 11);
            has(got(alex), "[Server] Alex bought a vote key", "You bought Vote key for 100 Shards.",
                    "sound: entity.experience_orb.pickup");
            // The purchase count appears on the entry.
            has(s.server.inventory(alex), "Bought: 1 times");
            s.click(alex, 15);
            // After the 100 Shard key, 2000 - 100 = 1900 is left.
            has(got(alex), "Balance: 1,900 Shards");

            s.as(alex, "/shop ranks");
            s.click(alex, 12);
            has(got(alex), "You bought VIP for 1,000 Shards.");
            // The VIP purchase grants its rate permission.
            assertTrue(alex.hasPermission("skshards.rate.vip"));
            has(s.server.inventory(alex), "12: GOLD_INGOT 'VIP' Earn 3 shards per payout |  | Owned");
            s.click(alex, 12);
            // A purchase that grants a permission cannot be bought twice.
            has(got(alex), "You already own VIP.");

            s.as(alex, "/shop cosmetics");
            s.click(alex, 14);
            s.click(alex, 14);
            // Only one Fireworks purchase is charged, leaving 900 - 750 = 150, which is 350 short
            // of 500.
            has(got(alex), "You bought Fireworks for 750 Shards.", "[Server] Fireworks from Alex!");
            s.click(alex, 12);
            has(got(alex), "Coloured name costs 500 Shards - you are missing 350.");

            s.as(alex, "/shop broken");
            s.click(alex, 0);
            has(got(alex), "Buying Broken failed - your Shards were refunded.");
            // The failed purchase of 100 was refunded, so the balance is still 150.
            assertEquals(150, s.balance(alex));
            has(String.join("\n", s.server.log()), "The command behind 'bad' failed for Alex - the Shards were refunded");

            s.restart();
            alex = s.join("Alex");
            s.console("shards give Alex 1000");
            s.as(alex, "/shop keys");
            // The purchase count is stored, so it is still 1 after the restart.
            has(s.server.inventory(alex), "Bought: 1 times");
        }
    }
}
