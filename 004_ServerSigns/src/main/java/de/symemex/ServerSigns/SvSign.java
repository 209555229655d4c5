/*
 * Serializable record of one command sign. It holds the world name and integer block coordinates,
 * a list of command lines, a flag marking a server command, the price as text and an optional
 * permission. equalsLocation compares a Bukkit Location against the stored block coordinates and
 * world name.
 */
package de.symemex.ServerSigns;

import java.io.Serializable;
import java.util.ArrayList;

import org.bukkit.Location;

public class SvSign implements Serializable{
	/**
	 * Instances written with this id can only be read back while it stays the same.
	 */
	private static final long serialVersionUID = 973657492190285074L;
	private String world;
	private int x,y,z;
	private boolean serverCommand = false;
	private ArrayList<String> commands;
	/**
	 * The price is text, either a number or a config price key; "0" means free.
	 */
	private String price = "0";
	/**
	 * An empty string means no custom permission is set.
	 */
	private String permission = "";
	
	public SvSign(Location location, String command)
	{
		world = location.getWorld().getName();
		x = location.getBlockX();
		y = location.getBlockY();
		z = location.getBlockZ();
		// The flag is set when a command starts with "<server>" in any letter case. Neither the
		// constructor nor addCommand ever clears it.
		if (command.length() >= 8 && command.substring(0, 8).equalsIgnoreCase("<server>"))
		{
			setServerCommand(true);
		}
		commands = new ArrayList<String>();
		commands.add(command);
	}
	
	public boolean equalsLocation(Location location)
	{
		if (world.equals(location.getWorld().getName()) && x == location.getBlockX() && y == location.getBlockY() && z == location.getBlockZ())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getLocation()
	{
		// The parts are concatenated with no separator: world "w" with coordinates 1, 64, -5 gives
		// "w164-5".
		return world+x+y+z;
	}
	
	public void setPermission(String permission)
	{
		if (permission.isEmpty())
		{
			this.permission = "";
		}
		else{
			// For example "vip" is stored as "serversigns.custom.vip", which is the node checked
			// by hasPermission on use.
			this.permission = "serversigns.custom." + permission;
		}
	}
	
	public String getPermission()
	{
		return permission;
	}
	
	public void addCommand(String command)
	{
		if (command.length() >= 8 && command.substring(0, 8).equalsIgnoreCase("<server>"))
		{
			setServerCommand(true);
		}
		commands.add(command);
	}
	
	public ArrayList<String> getCommands()
	{
		return commands;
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

	public void setPrice(String price) {
		this.price = price;
	}
}
