/*
 * Checks the earning rounds on a running server: who is paid how much per round and with what
 * messages. Rounds come from ticks, each 100 ticks being 5 seconds at 20 ticks per second. The
 * away state and the zone's due time follow the wall clock, so those tests sleep as well as tick.
 * The amount paid depends on the permission rate, level, booster, world, away state and zone, and
 * each test sets up one of these.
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

/** Jobs 2 and 3: the earning round, AFK, the world filter and the zone with its countdown. */
class EarningTest {

    /**
     * Each test gets its own empty data folder.
     */
    @TempDir
    Path folder;

    @Test
    void aRoundPaysThePermissionRatePlusLevelBonusTimesBooster() throws Exception {
        // Rates are keyed by permission; a player holding skshards.rate.vip earns 3 instead of the
        // default 1.
        try (Spielserver s = new Spielserver(folder,
                "earning: {interval-seconds: 5, rates: {skshards.rate.vip: 3, skshards.rate.mvp: 5}}")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // The console command grants Bea the vip permission before the first round.
            s.console("lp user Bea permission set skshards.rate.vip true");
            // 100 ticks are 5 seconds, one interval, so exactly one round runs.
            s.server.tick(100);
            has(got(alex), "chat: [Shards] +1 Shards (balance: 1)", "actionbar: +1 Shards");
            has(got(bea), "+3 Shards (balance: 3)");

            // Level 2 adds 2 to the base 1, and the x2 booster doubles it: (1 + 2) x 2 = 6, so 1 +
            // 6 = 7.
            s.console("shards level set Alex 2");
            s.console("shards booster Alex 1 2");
            s.server.tick(100);
            has(got(alex), "+6 Shards (balance: 7)");
        }
    }

    @Test
    void onlyAllowedWorldsPay() throws Exception {
        // The mode is written with spaces and the listed name capitalised; the world "world" still
        // counts as listed.
        try (Spielserver s = new Spielserver(folder, "earning: {interval-seconds: 5, worlds: {mode: ' whitelist ', list: [World]}}")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // Bea is moved to a world that is not on the list, so she earns nothing.
            s.server.move(bea, "world_nether", 0, 64, 0);
            s.server.tick(100);
            assertEquals(1, s.balance(alex));
            assertEquals(0, s.balance(bea));
        }
    }

    @Test
    void awayPlayersGetTheAfkAmountAndAreToldWhenTheyGoAndComeBack() throws Exception {
        // Players idle for a minute earn the afk amount of 2 instead of their rate.
        try (Spielserver s = new Spielserver(folder, "earning: {interval-seconds: 5}\nafk: {after-minutes: 1, amount: 2}")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // The exempt permission keeps Bea at her normal rate however long she idles.
            bea.setPermission("skshards.afk.exempt", true);
            // Idle time follows the wall clock, so the test really waits just over the one minute.
            Thread.sleep(60_500);
            s.server.tick(100);
            has(got(alex), "You are now away", "+2 Shards");
            has(got(bea), "+1 Shards");

            // Moving counts as activity, so Alex is back at the base rate: 2 + 1 = 3.
            s.server.move(alex, "world", 5, 64, 5);
            s.server.tick(100);
            String text = got(alex);
            has(text, "Welcome back", "+1 Shards (balance: 3)");
            assertFalse(text.contains("now away"));
        }
    }

    @Test
    void theZonePaysOnItsOwnDueTimeAndShowsTheCountdown() throws Exception {
        // WorldGuard is absent, so the listed regions are ignored and the zone is decided without
        // them.
        try (Spielserver s = new Spielserver(folder, "earning: {interval-seconds: 5}\nzone: {enabled: true, amount: 4, "
                + "worldguard-regions: [Arena], countdown: {enabled: true, display: bossbar}}")) {
            StandinPlayer alex = s.join("Alex");
            StandinPlayer bea = s.join("Bea");
            // Bea is moved far away and stays outside the zone, so she gets no countdown.
            s.server.move(bea, "world", 100, 64, 100);
            s.server.tick(20);
            has(got(alex), "bossbar: Next shard in 5s");
            assertFalse(got(bea).contains("bossbar"));

            // After 100 ticks Bea has had a normal round, while Alex in the zone has not been paid
            // by it.
            s.server.tick(80);
            assertEquals(0, s.balance(alex));
            assertEquals(1, s.balance(bea));
            // The zone's due time follows the wall clock, so the test waits past the 5 seconds
            // before ticking.
            Thread.sleep(5_100);
            s.server.tick(20);
            has(got(alex), "+4 Shards (balance: 4)");

            // Walking out of the zone removes the countdown bar.
            s.server.move(alex, "world", 30, 64, 0);
            s.server.tick(5);
            has(got(alex), "bossbar removed");
            String log = String.join("\n", s.server.log());
            String warning = "WorldGuard is not installed, so the regions under zone.worldguard-regions are ignored.";
            has(log, warning);
            // The first and last positions match, so the warning was logged only once.
            assertEquals(log.indexOf(warning), log.lastIndexOf(warning));
        }
    }
}
