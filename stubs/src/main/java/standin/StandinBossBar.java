// Stand-in server: a boss bar that tells its viewers when it is shown, retitled or removed.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandinBossBar implements BossBar {
    private final CopyOnWriteArrayList<Player> viewers = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile double progress = 1.0;

    public StandinBossBar(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() { return title; }

    public double getProgress() { return progress; }

    public List<Player> getPlayers() { return List.copyOf(viewers); }

    @Override
    public void setTitle(String title) {
        String next = title == null ? "" : title;
        if (!next.equals(this.title)) {
            this.title = next;
            viewers.forEach(v -> tell(v, "bossbar: " + next));
        }
    }

    @Override public void setProgress(double progress) { this.progress = progress; }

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

    private static void tell(Player player, String line) {
        if (player instanceof StandinPlayer standin) {
            standin.receive(line);
        }
    }
}
