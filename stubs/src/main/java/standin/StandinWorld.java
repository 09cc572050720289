// Stand-in server: a world known by its name; every block in it is solid ground (never liquid).
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class StandinWorld implements World {
    private final String name;

    public StandinWorld(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override public Block getBlockAt(Location location) { return () -> false; }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
