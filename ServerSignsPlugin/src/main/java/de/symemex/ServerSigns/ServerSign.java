/*
 * Holds everything about one sign: its block, its command lines, the use permission, price,
 * cooldowns, confirmation flag, the permissions granted while it runs, and the last-use times. The
 * position is kept as a world name plus block coordinates, so the object serializes without a
 * Location, and getLocation rebuilds one on each call. The lists and the map are the object's own
 * live collections: the add, remove and edit methods change them in place, and the getters hand
 * them out by reference. The plugin's tests show these values surviving a restart.
 */
package de.symemex.ServerSigns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One sign: its block, its commands and the rules for using it. ServerSignsManager keeps each in
 * its own YAML file; paste copies one through serialization.
 */
public class ServerSign implements Serializable {

    /**
     * Fixed so that Java serialization still accepts a stream written earlier while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Empty by default; the tests show an empty permission needs serversigns.use, while "vip"
     * needs serversigns.use.vip and also puts "vip_" in front of the sign's file name.
     */
    private String permission = "";
    /**
     * Stored by name and int coordinates rather than as a Location, so these fields are what
     * serialization copies.
     */
    private String world;
    private int x;
    private int y;
    private int z;
    /**
     * Charged through Vault on each use; 0 by default.
     */
    private double price = 0;
    /**
     * Both cooldowns are in seconds. With 90 the tests show "Wait 1m, 30s" right after a use, and
     * with 3700 they show "1h, 1m, 40s".
     */
    private int cooldown = 0;
    private int globalCooldown = 0;
    private boolean confirmation = false;
    /**
     * Lines in run order; list numbers them from 1, and the index here is that number minus one.
     */
    private ArrayList<String> commands = new ArrayList<String>();
    private ArrayList<String> grantPermissions = new ArrayList<String>();
    /**
     * Milliseconds of the last use by anyone, 0 when there has been none or after resetCooldowns.
     */
    private long lastGlobalUse = 0;
    /**
     * Player name to milliseconds of that player's last use.
     */
    private HashMap<String, Long> lastUse = new HashMap<String, Long>();

    public ServerSign() {
    }

    public ServerSign(Location location, String command) {
        setLocation(location);
        this.commands.add(command);
    }

    /**
     * The sign's block, in its world looked up by name.
     */
    public Location getLocation() {
        // The world is resolved by name at each call, so no world reference is kept in the object.
        return new Location(Bukkit.getWorld(world), x, y, z);
    }

    public void setLocation(Location location) {
        // Needs a location with a world. getBlockX floors, so x = 5.7 gives 5 and x = -0.5 gives
        // -1.
        this.world = location.getWorld().getName();
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
    }

    public void addCommand(String command) {
        this.commands.add(command);
    }

    /**
     * @param index the line as list shows it, less one
     */
    public void removeCommand(int index) {
        this.commands.remove(index);
    }

    public void editCommand(int index, String command) {
        // Replaces in place, so the line numbers of the others stay the same.
        this.commands.set(index, command);
    }

    public void addGrantPermissions(String permission) {
        this.grantPermissions.add(permission);
    }

    public void removeGrantPermissions() {
        // All granted permissions go at once; single entries cannot be removed.
        this.grantPermissions.clear();
    }

    /**
     * The time of the player's last use in milliseconds, 0 if never.
     */
    public long getLastUse(Player player) {
        Long time = lastUse.get(player.getName());
        // Unboxing a missing entry would throw NullPointerException, so null maps to 0.
        return time == null ? 0 : time;
    }

    public void addLastUse(Player player) {
        // Keyed by player name, stamped with the current wall-clock time.
        lastUse.put(player.getName(), System.currentTimeMillis());
    }

    public void resetCooldowns() {
        // Clears the global stamp and every player's stamp, so every cooldown is over at once.
        this.lastGlobalUse = 0;
        this.lastUse.clear();
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getWorld() {
        return world;
    }

    public void setWorld(String world) {
        this.world = world;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public int getGlobalCooldown() {
        return globalCooldown;
    }

    public void setGlobalCooldown(int globalCooldown) {
        this.globalCooldown = globalCooldown;
    }

    public boolean isConfirmation() {
        return confirmation;
    }

    public void setConfirmation(boolean confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * The live list; changing it changes the sign.
     */
    public ArrayList<String> getCommands() {
        return commands;
    }

    public void setCommands(ArrayList<String> commands) {
        this.commands = commands;
    }

    public ArrayList<String> getGrantPermissions() {
        return grantPermissions;
    }

    public void setGrantPermissions(ArrayList<String> grantPermissions) {
        this.grantPermissions = grantPermissions;
    }

    public long getLastGlobalUse() {
        return lastGlobalUse;
    }

    public void setLastGlobalUse(long lastGlobalUse) {
        this.lastGlobalUse = lastGlobalUse;
    }

    public HashMap<String, Long> getLastUse() {
        return lastUse;
    }

    public void setLastUse(HashMap<String, Long> lastUse) {
        this.lastUse = lastUse;
    }
}
