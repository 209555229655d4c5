// Stand-in for Bukkit's static server access (the Bukkit API is not served by any registry).
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
