// Stand-in for Bukkit's Material, with the block and item ids that ServerSigns uses.
package org.bukkit;

public enum Material {
    AIR(0), SIGN_POST(63), WALL_SIGN(68), SIGN(323);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
