/*
 * Checks the /shards subcommands, their tab completion and the skshards placeholders through
 * Spielserver. Each test starts a server in its own temporary folder, optionally with a settings
 * fragment laid over the defaults, and joins named players. It then issues console or player
 * commands and searches the text each receiver got for expected fragments. Balances and levels are
 * also read straight from the plugin's store, so a check does not depend only on the message
 * wording. Because got clears what it returns, each check sees only the output produced since the
 * previous check for that receiver.
 */
package net.beltaza.shards;

import static net.beltaza.shards.Spielserver.got;
import static net.beltaza.shards.Spielserver.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** Jobs 4, 5, 6, 10, 11, 12, 16 and 17: the /shards subcommands, tab completion and placeholders. */
class CommandTest {

    /**
     * JUnit hands each test a fresh empty directory, so the data files, settings and imports of
     * one test never reach another.
     */
    @TempDir
    Path folder;

    /**
     * Runs a console command and returns every line the console received since its list was last
     * cleared; clearing it here makes the next call start empty.
     */
    private static String console(Spielserver s, String line) {
        s.console(line);
        return got(s.server.console().received());
    }

    @Test
    void balanceShowsOwnValuesAndOthersOnlyWithPermission() throws Exception {
        // An empty fragment leaves settings.yml untouched, so the bundled defaults apply.
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // The comma followed by three digits is thousands grouping, so the amount is 1234 and
            // is shown back as "1,234".
            console(s, "shards give Alex 1,234");
            // The first argument is the duration in hours and the second the multiplier, as the
            // booster test shows, so "1,5" with a decimal comma is 90 minutes at x2.
            console(s, "shards booster Alex 1,5 2");
            Thread.sleep(5); // within the same millisecond the full 90 minutes are left: "1h 30m"
            s.as(alex, "/shards bal");
            // At level 0 the base rate is 1, and the shown rate of 2 already includes the x2
            // booster; the few milliseconds slept make the remaining time round down to 1h 29m.
            has(got(alex), "Balance: 1,234 Shards", "Level: 0/100 - rate: 2 Shards", "Booster: x2 for 1h 29m");
            // Looking at another player's balance needs a permission that a plain player lacks.
            s.as(bea, "/shards bal Alex");
            has(got(bea), "You do not have permission");
            s.server.op("Bea");
            // The lowercase name still finds Alex, and the reply uses the stored spelling.
            s.as(bea, "/shards bal alex");
            has(got(bea), "Alex has 1,234 Shards (level 0).");
            // The console has no balance of its own, so the form without a name is refused.
            has(console(s, "shards bal"), "Only players can do that.");
        }
    }

    @Test
    void topListsTheRichestFirst() throws Exception {
        // A refresh every 10 seconds is 200 ticks at the server's 20 ticks per second, which
        // tick(200) covers.
        try (Spielserver s = new Spielserver(folder, "leaderboard: {refresh-seconds: 10}")) {
            StandinPlayer alex = s.join("Alex");
            s.join("Bea");
            console(s, "shards give Alex 50");
            console(s, "shards give Bea 200");
            s.server.tick(200);
            s.as(alex, "/shards top");
            String text = got(alex);
            // The list is ordered by balance, highest first, and shows the level beside each
            // entry.
            has(text, "Top Shards:", "#1 Bea - 200 Shards (level 0)", "#2 Alex - 50 Shards");
        }
    }

    @Test
    void payMovesTheAmountLessTaxAndTellsTheReceiver() throws Exception {
        // With 7.5 percent tax a payment of 1000 loses 75, so the receiver gets 925 while the
        // payer is charged the full amount.
        try (Spielserver s = new Spielserver(folder, "pay: {tax-percent: 7.5}")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            console(s, "shards give Alex 5k");
            s.as(alex, "/shards pay bea 1k");
            has(got(alex), "You paid 1,000 Shards to Bea.", "sound: entity.experience_orb.pickup");
            has(got(bea), "You received 925 Shards from Alex.", "sound: block.amethyst_block.chime");
            // Alex started with 5k, that is 5000, and pays out exactly 1000 with the tax included
            // in it.
            assertEquals(4000, s.balance(alex));
            assertEquals(925, s.balance(bea));
        }
    }

    @Test
    void payRefusesInTheOrderOfItsRules() throws Exception {
        // Each refusal below also fails a later rule, so the message shown proves which rule is
        // checked first.
        try (Spielserver s = new Spielserver(folder,
                "pay: {minimum: 10, maximum: 1000, require-online: true, cooldown-seconds: 60}")) {
            StandinPlayer alex = s.join("Alex");
            // Cara joins and quits, so she is a known player who is offline, which require-online
            // rejects.
            s.join("Cara");
            s.server.quit("Cara");
            s.join("Bea");
            console(s, "shards give Alex 500");

            // Paying oneself is reported ahead of the minimum, even though 5 is also below 10.
            s.as(alex, "/shards pay Alex 5");
            has(got(alex), "You cannot pay yourself.", "sound: block.note_block.bass");
            // The online check comes before the minimum, since 5 would fail that too.
            s.as(alex, "/shards pay Cara 5");
            has(got(alex), "Cara is not online.");
            s.as(alex, "/shards pay Bea 5");
            has(got(alex), "You must pay at least 10 Shards.");
            // 2000 exceeds the maximum of 1000 and Alex's 500 alike; the maximum is reported.
            s.as(alex, "/shards pay Bea 2000");
            has(got(alex), "You can pay at most 1,000 Shards at once.");
            s.as(alex, "/shards pay Bea 600");
            has(got(alex), "You do not have 600 Shards.");
            // The first payment of 100 goes through and starts the 60 second cooldown, so the
            // second one is refused.
            s.as(alex, "/shards pay Bea 100");
            s.as(alex, "/shards pay Bea 100");
            has(got(alex), "You paid 100 Shards to Bea.", "Wait 60s before paying again.");
            // The unknown name is reported while the cooldown is still running, so the name lookup
            // precedes the cooldown.
            s.as(alex, "/shards pay Nobody 100");
            has(got(alex), "Unknown player: Nobody");
            // Only one payment was made: 500 - 100 = 400.
            assertEquals(400, s.balance(alex));

            // settings edits only the given key, and the change takes effect only after a reload.
            s.settings("pay: {enabled: false}");
            console(s, "shards reload");
            // The disabled check wins over the self-payment rule that refused this same command
            // before.
            s.as(alex, "/shards pay Alex 5");
            has(got(alex), "Paying is disabled.");
        }
    }

    @Test
    void amountsAreReadWithSuffixesCommasAndDecimalCommas() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            // "2,5M" reads the comma as a decimal mark and gives 2.5 million; "1,50" is 1.5, cut
            // down to whole Shards as 1; "0.5k" is 500.
            String[][] cases = {{"1k", "1000"}, {"2,5M", "2500000"}, {"1,000", "1000"}, {"1,50", "1"}, {"0.5k", "500"}};
            for (String[] amount : cases) {
                console(s, "shards set Alex " + amount[0]);
                assertEquals(Long.parseLong(amount[1]), s.balance(alex), amount[0]);
            }
            // None of these is accepted, and the error quotes the input as typed; the last one is
            // too large for a long.
            for (String junk : new String[]{"junk", "-5", "1,5000", "0,0", "99999999999999999999"}) {
                has(console(s, "shards set Alex " + junk), "\"" + junk + "\" is not a valid amount.");
            }
            // Setting a balance to zero is allowed, while give below refuses zero as an amount.
            has(console(s, "shards set Alex 0"), "Set Alex to 0 Shards.");
            has(console(s, "shards give Alex 0"), "not a valid amount");
        }
    }

    @Test
    void adminGiveTakeAndSetChangeTheBalance() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            // A give reaches the online player as a message as well as the console.
            has(console(s, "shards give Alex 100"), "Gave Alex 100 Shards. Balance now: 100.");
            has(got(alex), "You received 100 Shards. Balance: 100.");
            has(console(s, "shards take Alex 30"), "Took 30 Shards from Alex. Balance now: 70.");
            // Taking more than the balance of 70 leaves it at 0 instead of going negative.
            has(console(s, "shards take Alex 500"), "Balance now: 0.");
            has(console(s, "shards set Alex 42"), "Set Alex to 42 Shards.");
            // set changes the balance without telling the player.
            assertFalse(got(alex).contains("received"));
            // A player without the admin permission is refused, and the balance stays at the 42
            // set before.
            s.as(alex, "/shards give Alex 100");
            has(got(alex), "You do not have permission");
            assertEquals(42, s.balance(alex));
        }
    }

    @Test
    void levelSetChecksItsFormAndRange() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            has(console(s, "shards level set Alex 5"), "Set the level of Alex to 5.");
            // The level is read straight from the store, not from a message.
            assertEquals(5, s.plugin.store().level(alex.getUniqueId()));
            // The default maximum level is 100, so 101 is out of range; a non-number gets the same
            // message.
            has(console(s, "shards level set Alex 101"), "The level must be between 0 and 100.");
            has(console(s, "shards level set Alex x"), "The level must be between 0 and 100.");
            // A verb other than set gets the usage line.
            has(console(s, "shards level put Alex 5"), "Usage: /shards level set <player> <level>");
            has(console(s, "shards level set Nobody 5"), "Unknown player: Nobody");
        }
    }

    @Test
    void boosterKeepsToItsBounds() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            // Here the duration is 2 hours and the multiplier 1.5.
            has(console(s, "shards booster Alex 2 1.5"), "Gave Alex a x1.5 booster for 2h.");
            has(got(alex), "You received a x1.5 booster for 2h!", "sound: entity.player.levelup");
            // Each pair is duration then multiplier: multipliers 1 and 11, durations 0 and 169 and
            // a non-numeric duration are all refused.
            for (String bad : new String[]{"2 1", "2 11", "0 2", "169 2", "x 2"}) {
                has(console(s, "shards booster Alex " + bad), "is not a valid amount");
            }
            // Disabling boosters blocks even the console once reloaded.
            s.settings("booster: {enabled: false}");
            console(s, "shards reload");
            has(console(s, "shards booster Alex 2 2"), "Boosters are disabled.");
        }
    }

    @Test
    void tabCompletionFollowsThePermissions() throws Exception {
        try (Spielserver s = new Spielserver(folder, "")) {
            StandinPlayer alex = s.join("Alex");
            s.join("Bea");
            // A player without admin permissions is offered only the five player subcommands.
            assertEquals(List.of("pay", "bal", "top", "upgrade", "shop"), s.server.tabComplete(alex, "shards "));
            // The console gets the same five first and the admin subcommands after them, at
            // positions 5 to 10.
            assertEquals(List.of("give", "take", "set", "booster", "level", "reload"),
                    s.server.tabComplete(s.server.console(), "shards ").subList(5, 11));
            // Matching ignores case, so "b" completes to Bea.
            assertEquals(List.of("Bea"), s.server.tabComplete(alex, "shards pay b"));
            // For a level the suggestions are the bounds 0 and 100.
            assertEquals(List.of("0", "100"), s.server.tabComplete(s.server.console(), "shards level set Bea "));
            // Alex lacks the level permission, so nothing is suggested.
            assertEquals(List.of(), s.server.tabComplete(alex, "shards level s"));
            // The shop command completes category names.
            assertEquals(List.of("keys"), s.server.tabComplete(alex, "shop k"));
        }
    }

    @Test
    void placeholdersAnswerForPlayersAndTheLeaderboard() throws Exception {
        try (Spielserver s = new Spielserver(folder, "leaderboard: {refresh-seconds: 10}")) {
            StandinPlayer alex = s.join("Alex");
            s.join("Bea");
            console(s, "shards give Alex 2500");
            console(s, "shards give Bea 10");
            console(s, "shards level set Alex 3");
            // 200 ticks bring the leaderboard refresh, which position and top entries read.
            s.server.tick(200);
            // Read in order: formatted, raw and short balance, level 3, rate 1 + 3 = 4, position
            // 1, the currency name, two players and Alex not away.
            assertEquals("2,500 2500 2.5K 3 4 1 Shards 2 false",
                    s.server.papi(alex, "%skshards_shards% %skshards_shards_raw% %skshards_shards_short% %skshards_level% "
                            + "%skshards_rate% %skshards_position% %skshards_currency% %skshards_players% %skshards_away%"));
            // With only two players the third entry is empty, and an unknown field also resolves
            // to an empty string.
            assertEquals("Alex|2,500|3 Bea|10||",
                    s.server.papi(alex, "%skshards_top_1_name%|%skshards_top_1_value%|%skshards_top_1_level% "
                            + "%skshards_top_2_name%|%skshards_top_2_raw%|%skshards_top_3_name%|%skshards_top_1_bogus%"));
        }
    }
}
