// Stand-in for Bukkit's BlockRedstoneEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockRedstoneEvent extends Event {
    private final Block block;
    private final int newCurrent;

    /**
     * Bukkit's constructor also takes the old current.
     */
    public BlockRedstoneEvent(Block block, int newCurrent) {
        this.block = block;
        this.newCurrent = newCurrent;
    }

    public Block getBlock() {
        return block;
    }

    public int getNewCurrent() {
        return newCurrent;
    }
}
