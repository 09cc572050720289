// Stand-in server: an inventory with a title, and the view of a top and a bottom inventory.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        // Any size is accepted here, while Bukkit's createInventory requires a multiple of 9 from
        // 9 to 54.
        this.items = new ItemStack[size];
        this.title = title == null ? "" : title;
    }

    public String getTitle() { return title; }

    @Override public int getSize() { return items.length; }

    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override public void setItem(int index, ItemStack item) { items[index] = item; }

    @Override public void clear() { java.util.Arrays.fill(items, null); }

    @Override public InventoryHolder getHolder() { return holder; }

    /** What a player sees: the top inventory over his own. */
    public static final class View implements InventoryView {
        private final Inventory top;
        private final Inventory bottom;
        private final HumanEntity player;

        View(Inventory top, Inventory bottom, HumanEntity player) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
        }

        @Override public Inventory getTopInventory() { return top; }

        @Override public Inventory getBottomInventory() { return bottom; }

        @Override public HumanEntity getPlayer() { return player; }

        @Override public String getTitle() { return top instanceof StandinInventory inv ? inv.getTitle() : ""; }
    }
}
