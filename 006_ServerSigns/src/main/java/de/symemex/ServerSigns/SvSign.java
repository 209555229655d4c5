package de.symemex.ServerSigns;

import java.io.Serializable;
import java.util.ArrayList;

import org.bukkit.Location;

public class SvSign implements Serializable {
	/**
	 * Serialized SvSign data only reads back while this value matches.
	 */
	private static final long serialVersionUID = 973657492190285074L;
	
	/**
	 * The position is kept as world name and block coordinates. equalsLocation compares only
	 * these, so any point inside the same block matches.
	 */
	private String world;
	private int x;
	private int y;
	private int z;
	private boolean serverCommand = false;
	private ArrayList<String> commands;
	private String permission = "";
	
	/**
	 * Constructor
	 * @param location The location of the sign
	 * @param command The command
	 */
	public SvSign(Location location, String command){
		this.world = location.getWorld().getName();
		this.x = location.getBlockX();
		this.y = location.getBlockY();
		this.z = location.getBlockZ();
		// A "<server>" prefix, in any letter case, marks the sign as a server-command sign.
		if(command.length() >= 8 && command.substring(0, 8).equalsIgnoreCase("<server>")) {
			this.setServerCommand(true);
		}
		this.commands = new ArrayList<String>();
		this.commands.add(command);
	}
	
	/**
	 * Method equalsLocation
	 * @param location The location
	 * @return True if this is the Location, otherwise false
	 */
	public boolean equalsLocation(Location location){
		if(this.world.equals(location.getWorld().getName()) && this.x == location.getBlockX() && this.y == location.getBlockY() && this.z == location.getBlockZ()){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Method getLocation
	 * This method returns an identifier for this location.
	 * @return The location identifier
	 */
	public String getLocation() {
		// Plain concatenation, e.g. world "world" at 10, 64, -5 gives "world1064-5".
		return world+x+y+z;
	}
	
	/**
	 * Method setPermission
	 * This method sets the permission of this sign.
	 * @param permission The permission
	 */
	public void setPermission(String permission) {
		if (permission.isEmpty()) {
			this.permission = "";
		} else {
			// An empty name means no custom permission. Any other name is namespaced, e.g. "vip"
			// becomes "serversigns.custom.vip".
			this.permission = "serversigns.custom." + permission;
		}
	}
	
	/**
	 * Method getPermission
	 * This method returns the permission of the sign.
	 * @return The permission
	 */
	public String getPermission() {
		return this.permission;
	}
	
	/**
	 * Method addCommand
	 * This method adds a command to this sign.
	 * @param command The command
	 */
	public void addCommand(String command) {
		// addCommand can only set the flag, never clear it, so one server command marks the whole
		// sign.
		if(command.length() >= 8 && command.substring(0, 8).equalsIgnoreCase("<server>")) {
			this.setServerCommand(true);
		}
		this.commands.add(command);
	}
	
	/**
	 * Method getCommands
	 * @return This method returns the commands of this sign.
	 */
	public ArrayList<String> getCommands() {
		// Returns the live list, so changes by callers alter this sign.
		return this.commands;
	}

	/**
	 * @return true, if it's a server command, otherwise false.
	 */
	public boolean isServerCommand() {
		return serverCommand;
	}

	/**
	 * @param serverCommand the serverCommand to set
	 */
	public void setServerCommand(boolean serverCommand) {
		this.serverCommand = serverCommand;
	}
}
