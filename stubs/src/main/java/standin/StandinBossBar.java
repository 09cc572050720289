// Stand-in server: a boss bar that tells its viewers when it is shown, retitled or removed.
package standin;

import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandinBossBar implements BossBar {
    private final CopyOnWriteArrayList<Player> viewers = new CopyOnWriteArrayList<>();
    private volatile String title;

    public StandinBossBar(String title) {
        this.title = title == null ? "" : title;
    }

    @Override
    public void setTitle(String title) {
        String next = title == null ? "" : title;
        if (!next.equals(this.title)) {
            this.title = next;
            viewers.forEach(v -> tell(v, "bossbar: " + next));
        }
    }

    /** The console shows no progress. */
    @Override public void setProgress(double progress) { }

    @Override
    public void addPlayer(Player player) {
        if (viewers.addIfAbsent(player)) {
            tell(player, "bossbar: " + title);
        }
    }

    @Override
    public void removeAll() {
        viewers.forEach(v -> tell(v, "bossbar removed"));
        viewers.clear();
    }

    /**
     * Only StandinPlayer viewers get these lines; a real boss bar is shown to any Player added to
     * it.
     */
    private static void tell(Player player, String line) {
        if (player instanceof StandinPlayer standin) {
            standin.receive(line);
        }
    }
}
