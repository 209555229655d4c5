/*
 * Holds one sign's data as a Serializable object: its block position as a world name plus integer
 * coordinates, its command list, permissions to grant, price, required permission, per-player and
 * global cooldowns with last-use times, and powered and confirmation flags. The position is stored
 * as plain values, so getLocation rebuilds a Location and equalsLocation compares block
 * coordinates. Adding a command that starts with "<server>", in any letter case, sets the
 * server-command flag; removing or editing commands does not clear it.
 */
package de.symemex.ServerSigns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class SvSign implements Serializable{

	private static final long serialVersionUID = 973657492190285074L;
	private String world;
	private int x;
	private int y;
	private int z;
	private boolean serverCommand = false;
	private ArrayList<String> commands;
	private ArrayList<String> grantPermissions;
	private String price = "0";
	private String permission = "";
	private int cooldown = 0;
	private int globalcooldown = 0;
	private long lastGlobalUse = 0;
	private boolean powered = false;
	private boolean confirmation = false;

	/**
	 * Maps a name to the millisecond time of its last use; a missing name reads as 0 through
	 * getLastUse.
	 */
	private HashMap<String, Long> lastUse = new HashMap<String, Long>();

	public SvSign(Location location, String command){
		this.world = location.getWorld().getName();
		this.x = location.getBlockX();
		this.y = location.getBlockY();
		this.z = location.getBlockZ();

		// The length check keeps substring from throwing on strings shorter than eight characters;
		// "<SERVER>say hi" matches, "<server" does not.
		if(command.length() >= 8){
			if(command.substring(0,8).equalsIgnoreCase("<server>")){
				this.setServerCommand(true);
			}
		}
		this.commands = new ArrayList<String>();
		this.commands.add(command);
		this.grantPermissions = new ArrayList<String>();
	}

	public boolean equalsLocation(Location location){
		if(this.world.equals(location.getWorld().getName())
				&&(this.x == location.getBlockX())
				&&(this.y == location.getBlockY())
				&&(this.z == location.getBlockZ())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * An empty argument means no permission is required; otherwise it is prefixed, so "vip" is
	 * stored as "serversigns.custom.vip".
	 */
	public void setPermission(String permission){
		if(permission.isEmpty()){
			this.permission = "";
		}else{
			this.permission = "serversigns.custom." + permission;
		}
	}
	
	public String getPermission(){
		return this.permission;
	}
	
	public void addCommand(String command){
		if(command.length() >= 8){
			if(command.substring(0,8).equalsIgnoreCase("<server>")){
				this.setServerCommand(true);
			}
		}
		this.commands.add(command);
	}
	
	/**
	 * Removing by index shifts every later command down by one; an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public void removeCommand(int id){
		this.commands.remove(id);
	}
	
	public void editCommand(int id, String command){
		this.commands.set(id, command);
	}
	
	/**
	 * Returns the list itself, so changes made by the caller change the sign.
	 */
	public ArrayList<String> getCommands(){
		return this.commands;
	}
	
	public void addGrantPermissions(String permission){
		this.grantPermissions.add(permission);
	}
	
	/**
	 * Removes only the first equal entry, so a duplicate stays.
	 */
	public void delGrantPermissions(String permission){
		this.grantPermissions.remove(permission);
	}

	public void delAllGrantPermissions(){
		this.grantPermissions.clear();
	}
	
	public ArrayList<String> getGrantPermissions(){
		return this.grantPermissions;
	}

	public boolean isServerCommand() {
		return serverCommand;
	}

	public void setServerCommand(boolean serverCommand) {
		this.serverCommand = serverCommand;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String string) {
		this.price = string;
	}
	
	public void setGlobalcooldown(int cooldown){
		this.globalcooldown = cooldown;
	}
	
	public int getGlobalcooldown() {
		return this.globalcooldown;
	}

	public void setLastGlobalUse() {
		this.lastGlobalUse = System.currentTimeMillis();
	}
	
	public long getLastGlobalUse() {
		return this.lastGlobalUse;
	}
	
	public void setCooldown(int cooldown){
		this.cooldown = cooldown;
	}
	
	public int getCooldown() {
		return this.cooldown;
	}


	/**
	 * For an unknown name get returns null, and unboxing it throws; the catch turns that into 0,
	 * as if last used at the epoch.
	 */
	public long getLastUse(String name) {
		try{
			return lastUse.get(name);
		} catch(NullPointerException e){
			// no recorded use for this player yet
			return 0;
		}
	}

	public void setLastUse(String name) {
		if(lastUse.containsKey(name)) lastUse.remove(name);
		lastUse.put(name, System.currentTimeMillis());
	}

	/**
	 * Flips the flag rather than setting it, so two calls restore the earlier state.
	 */
	public void setPowered() {
		this.powered = !this.isPowered();
	}
	
	public boolean isPowered(){
		return this.powered;
	}

	public boolean isConfirmation(){
		return this.confirmation;
	}

	public void setConfirmation(boolean confirmation){
		this.confirmation = confirmation;
	}

	/**
	 * The sign's block, in its world looked up by name.
	 */
	public Location getLocation(){
		// The world is looked up by name each call and may be null if no loaded world has that
		// name.
		return new Location(Bukkit.getWorld(this.world), this.x, this.y, this.z);
	}

	public String getWorld(){
		return this.world;
	}

	public int getX(){
		return this.x;
	}

	public int getY(){
		return this.y;
	}

	public int getZ(){
		return this.z;
	}

	public HashMap<String, Long> getLastUse(){
		return this.lastUse;
	}
}
