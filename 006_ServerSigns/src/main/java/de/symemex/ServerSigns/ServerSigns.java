/*
 * Bukkit plugin entry point: on enable it registers the block and player listeners, loads the
 * config and creates the sign storage. The admin command does not act on a sign directly. Each
 * subcommand only stores a string in the command map under the sender's name, and the player
 * listener applies it on that player's next right click on a sign. The static server and console
 * sender set in onEnable back sendToConsole, which the player listener uses for server-side sign
 * commands.
 */
package de.symemex.ServerSigns;

import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerSigns extends JavaPlugin {
	public static Logger logger = Logger.getLogger("Minecraft");
	public final ServerSignsPlayerListener playerListener = new ServerSignsPlayerListener(
			this);
	public final ServerSignsBlockListener blockListener = new ServerSignsBlockListener(
			this);
	/**
	 * Pending action per sender name: "remove", "setpermission:<name>", "delpermission", or a raw
	 * command string. A new subcommand overwrites any earlier pending entry of the same sender.
	 */
	public final HashMap<String, String> command = new HashMap<String, String>();
	FileConfiguration config;
	public Storage storage;

	public static ConsoleCommandSender sender;
	public static Server server;

	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
	}

	public void onEnable() {
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_INTERACT, this.playerListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, this.blockListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.SIGN_CHANGE, this.blockListener,
				Event.Priority.Normal, this);
		// The block listener reads the sign title keys from the config loaded here.
		this.loadConfig();
		this.storage = new Storage();
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion()
				+ " is now enabled.");
		// sendToConsole dereferences these statics, so it must not be called before this point.
		server = this.getServer();
		sender = server.getConsoleSender();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// Check for permission
		if (sender.hasPermission("serversigns.admin")) {

		} else {
			sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
					+ ChatColor.YELLOW + "You don't have enough permissions.");
			return true;
		}

		if (args.length >= 1) {
			if (args[0].equalsIgnoreCase("remove")) {
				sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
						+ ChatColor.YELLOW
						+ "Right click any sign to remove all commands.");
				this.command.put(sender.getName(), "remove");
				return true;
			} else if (args[0].equalsIgnoreCase("add") && args.length >= 2) {
				// Arguments after "add" are joined with a trailing space, e.g. "add say hi" stores
				// "say hi ". Because of that space, an added "remove" command never equals the
				// literal "remove" action.
				String gesCommand = "";
				for (int i = 1; i < args.length; i++) {
					gesCommand += args[i] + " ";
				}
				this.command.put(sender.getName(), gesCommand);
				sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
						+ ChatColor.YELLOW
						+ "Right click the sign to bind the command on it.");
				return true;
			} else if (((args[0].equalsIgnoreCase("setpermission") || args[0]
					.equalsIgnoreCase("sp")) && args.length >= 2)) {
				// Only the first argument after setpermission is kept, e.g. "sp vip extra" stores
				// "setpermission:vip".
				this.command.put(sender.getName(), "setpermission:" + args[1]);
				sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
						+ ChatColor.YELLOW
						+ "Right click the sign you want to set permissions");
				return true;
			} else if (args[0].equalsIgnoreCase("delpermission")
					|| (args[0].equalsIgnoreCase("dp") && args.length == 1)) {
				this.command.put(sender.getName(), "delpermission");
				sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
						+ ChatColor.YELLOW
						+ "Right click the sign you want to remove permissions");
				return true;
			} else {
				// Returning false makes Bukkit show the command usage.
				return false;
			}
		} else {
			return false;
		}

	}

	public void loadConfig() {

		this.config = this.getConfig();
		// copyDefaults followed by saveConfig writes any missing default keys into the config
		// file.
		this.config.options().copyDefaults(true);
		this.saveConfig();

	}

	public static void sendToConsole(String command){
		server.dispatchCommand(sender, command);
	}

}
