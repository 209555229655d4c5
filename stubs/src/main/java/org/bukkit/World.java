// Stand-in for Bukkit's World: a map of blocks by coordinates, all air until set.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<String, Block>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    /**
     * Only prints the drop, whereas Bukkit's spawns an item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        System.out.println("dropped " + item.getAmount() + " " + item.getType() + " at " + location);
    }
}
