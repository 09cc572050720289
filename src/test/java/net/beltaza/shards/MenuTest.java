/*
 * Drives the main, pay and upgrade menus by commands and slot clicks, and checks the inventory
 * contents each click leaves behind. A click or a chat line is followed by one tick, so work the
 * menus schedule has run before the checks. Pay and search prompts are answered through chat
 * lines. Level costs are also read directly through the plugin's levelCost.
 */
package net.beltaza.shards;

import static net.beltaza.shards.Spielserver.got;
import static net.beltaza.shards.Spielserver.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** Jobs 7, 8 and 9: the main menu, the pay menu and the levels. */
class MenuTest {

    /**
     * Each test starts from an empty data folder.
     */
    @TempDir
    Path folder;

    @Test
    void mainMenuOpensItsActionsHidesDisabledOnesAndRunsAnItemsCommand() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            s.as(alex, "/shards");
            // Slot 10 holds the player's head with the balance, and slot 12 the pay button.
            has(s.server.inventory(alex), "10: NETHER_STAR 'Alex' Balance: 0 Shards", "12: EMERALD 'Pay a player'");
            s.click(alex, 12);
            has(got(alex), "open: Pay a player (1/1)");
            // Slot 40 of the pay menu leads back to the main menu, where slot 14 opens the upgrade
            // menu.
            s.click(alex, 40);
            s.click(alex, 14);
            has(got(alex), "open: Shards - Alex", "open: Upgrade - level 0");
            // Slot 19 of the upgrade menu goes back, and slot 16 of the main menu opens the shop.
            s.click(alex, 19);
            s.click(alex, 16);
            has(got(alex), "open: Shards - Alex", "open: Shard Shop");
            s.as(alex, "/shards");
            s.click(alex, 21);
            // Slot 23 closes the main menu with a click sound.
            s.click(alex, 23);
            has(got(alex), "sound: ui.button.click", "close: Shards - Alex");

            // With pay and levels disabled their buttons become gray panes; the edit keeps the
            // rest of menu-shards.yml.
            s.settings("pay: {enabled: false}\nlevels: {enabled: false}");
            s.edit("menu-shards.yml", "items: {close: {command: /shards bal}}");
            s.console("shards reload");
            s.as(alex, "/shards");
            has(s.server.inventory(alex), "12: GRAY_STAINED_GLASS_PANE", "14: GRAY_STAINED_GLASS_PANE", "16: CHEST");
            // Discards the output of opening the menu so the next check sees only the clicks.
            got(alex);
            // A click on the disabled pay slot opens nothing.
            s.click(alex, 12);
            // The close item now also runs its command, so the balance line appears alongside the
            // close.
            s.click(alex, 23);
            String text = got(alex);
            has(text, "close: Shards - Alex", "Balance: 0 Shards");
            assertFalse(text.contains("open:"));
        }
    }

    @Test
    void payMenuPagesSearchesAndAsksTheAmountInChat() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            // Forty offline but known players, P00 to P39, fill the list beyond one page.
            for (int i = 0; i < 40; i++) {
                s.join(String.format("P%02d", i));
                s.server.quit(String.format("P%02d", i));
            }
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            s.console("shards give Alex 100");
            s.as(alex, "/shards");
            s.click(alex, 12);
            // The 41 entries besides Alex fill 36 slots on page 1, online Bea first, so page 2
            // holds P35 to P39; with no previous page slot 36 is a pane.
            has(s.server.inventory(alex), "Pay a player (1/2)", "0: PLAYER_HEAD 'Bea' Online", "1: PLAYER_HEAD 'P00' Offline",
                    "36: GRAY_STAINED_GLASS_PANE", "44: ARROW 'Next page'");
            s.click(alex, 44);
            has(s.server.inventory(alex), "Pay a player (2/2)", "0: PLAYER_HEAD 'P35'", "36: ARROW", "44: GRAY_STAINED_GLASS_PANE");
            s.click(alex, 37);
            has(got(alex), "sound: item.book.page_turn", "open: Pay a player (1/2)");

            // Slot 39 starts a search: the menu closes and the next chat line becomes the query.
            s.click(alex, 39);
            has(got(alex), "close: Pay a player (1/2)", "Type a name to search for");
            // "p0" matches P00 to P09 regardless of case, ten entries on one page.
            s.as(alex, "p0");
            has(s.server.inventory(alex), "Pay a player (1/1)", "9: PLAYER_HEAD 'P09'");
            assertFalse(s.server.inventory(alex).contains("'P10'"));

            // Slot 0 is now P00, and clicking it asks for the amount in chat.
            s.click(alex, 0);
            has(got(alex), "Type how many Shards to pay P00");
            // "2,5" reads as 2.5 and is cut down to 2 whole Shards.
            s.as(alex, "2,5");
            has(got(alex), "You paid 2 Shards to P00.", "open: Pay a player (1/1)");
            // The answer is taken by the prompt and never shown to other players.
            assertFalse(got(bea).contains("2,5"));

            s.click(alex, 0);
            s.as(alex, "CANCEL");
            has(got(alex), "Payment cancelled.", "open: Pay a player");
            s.click(alex, 0);
            s.as(alex, "lots");
            has(got(alex), "\"lots\" is not a valid amount.");
            s.click(alex, 0);
            // 600 ticks are 30 seconds, after which the open prompt is dropped on its own.
            s.server.tick(600);
            has(got(alex), "Payment cancelled.");
            // Of all the attempts only the payment of 2 went through: 100 - 2 = 98.
            assertEquals(98, s.balance(alex));
        }
    }

    @Test
    void upgradeMenuBuysTheNextLevelUntilTheMaximum() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // 225 covers exactly the costs of level 1 and level 2, 100 and 125.
            s.console("shards give Alex 225");
            s.as(alex, "/shards upgrade");
            s.click(alex, 13);
            has(got(alex), "You reached level 1! Your rate is now 2 Shards.", "sound: entity.player.levelup");
            has(got(bea), "Alex reached shard level 1!");
            s.click(alex, 13);
            s.click(alex, 13);
            // The third click finds 0 Shards left against a cost of 156 for level 3.
            has(got(alex), "level 2!", "You cannot afford level 3 (156).");
            assertEquals(0, s.balance(alex));

            // Lowering the maximum to 2 makes Alex's current level the top.
            s.settings("levels: {max-level: 2}");
            s.console("shards reload");
            s.as(alex, "/shards level");
            has(s.server.inventory(alex), "13: NETHER_STAR 'Maximum level reached'");
            // At the maximum the button no longer buys anything.
            s.click(alex, 13);
            assertFalse(got(alex).contains("level 3"));
        }
    }

    @Test
    void levelCostsGrowByThePercentAndSaturate() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            // Costs grow by 25 percent a step: 100, 125, then 156.25 shown as 156.
            assertEquals(100, s.plugin.levelCost(0));
            assertEquals(156, s.plugin.levelCost(2));
            // At level 1000 the cost no longer fits a long and stays at Long.MAX_VALUE.
            assertEquals(Long.MAX_VALUE, s.plugin.levelCost(1000));
            s.settings("levels: {cost-increase-percent: 0, base-cost: 0.5}");
            s.console("shards reload");
            // With no growth and a base of 0.5 every level costs 1.
            assertEquals(1, s.plugin.levelCost(50));
        }
    }

    @Test
    void withVaultLevelsAreBoughtWithMoneyAndWithoutAnEconomyRefused() throws Exception {
        // With VAULT the levels are paid from the economy balance instead of Shards.
        try (Spielserver s = new Spielserver(folder, "levels: {currency: VAULT}")) {
            StandinPlayer alex = s.join("Alex");
            s.server.economy().depositPlayer(alex, 150);
            s.as(alex, "/shards upgrade");
            s.click(alex, 13);
            s.click(alex, 13);
            // Level 1 costs 100 of the 150, and the remaining 50 is short of the 125 for level 2.
            has(got(alex), "You reached level 1!", "You need 125 to buy the next level.");
            assertEquals(50, s.server.economy().getBalance(alex));

            // The restart leaves out the Vault plugin, so no economy is available.
            s.restart("Vault");
            alex = s.join("Alex");
            s.as(alex, "/shards upgrade");
            s.click(alex, 13);
            has(got(alex), "No economy plugin is available.");
            // The level bought earlier was saved and survives the restart.
            assertEquals(1, s.plugin.store().level(alex.getUniqueId()));
        }
    }
}
