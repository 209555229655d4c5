// Stand-in for Bukkit's Block: a type id at a place in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private int typeId;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Only stores the id and returns nothing, whereas Bukkit's setTypeId applies physics and
     * returns a boolean.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setType(Material type) {
        this.typeId = type.getId();
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
