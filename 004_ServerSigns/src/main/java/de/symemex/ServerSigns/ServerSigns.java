/*
 * Main plugin class: on enable it registers the three listeners, writes default config keys,
 * creates the sign storage and keeps the server and console sender in static fields. The admin
 * command does not touch a sign directly. It records a pending action under the sender's name in
 * the shared command map, and the player listener applies and clears that action on the sender's
 * next right-click of a sign. The listeners read messages, sign titles and prices from config, so
 * loadConfig must run before any event reaches them. sendToConsole depends on the static fields
 * set during onEnable.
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

public class ServerSigns extends JavaPlugin
{
	/**
	 * Shared logger; the server listener also logs through it.
	 */
	public static Logger logger = Logger.getLogger("Minecraft");
	
	public final ServerSignsPlayerListener playerListener = new ServerSignsPlayerListener(this);
	public final ServerSignsBlockListener blockListener = new ServerSignsBlockListener(this);
	public final ServerSignsServerListener serverListener = new ServerSignsServerListener(this);
	/**
	 * Pending actions keyed by sender name. A value is "remove", "setpermission:<name>",
	 * "delpermission", "setprice:<value>", or any other text, which is treated as command text to
	 * bind. A sender holds at most one pending action, and a new subcommand overwrites the old
	 * one.
	 */
	public final HashMap<String, String> command = new HashMap<String,String>();
	public PluginManager pm;
	
	/*
	 * Config variable
	 */
	FileConfiguration config;
	
	public Storage storage;
	/**
	 * Static and null until onEnable runs; sendToConsole dispatches commands as this sender.
	 */
	public static ConsoleCommandSender sender;
	public static Server server;

	public void onDisable() {
        PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
	}

	public void onEnable() {
	    // Kept in a field so the server listener can look up the economy plugin through
	    // getPluginManager.
	    pm = getServer().getPluginManager();
	    
	    // Register our events
	    pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.Normal, this);
	    pm.registerEvent(Event.Type.BLOCK_BREAK, blockListener, Event.Priority.Normal, this);
	    pm.registerEvent(Event.Type.SIGN_CHANGE, blockListener, Event.Priority.Normal, this);

	    // Plugin enable and disable events are registered at Monitor priority; the server listener
	    // only observes them to track the economy plugin.
	    pm.registerEvent(Event.Type.PLUGIN_ENABLE, serverListener, Event.Priority.Monitor, this);
	    pm.registerEvent(Event.Type.PLUGIN_DISABLE, serverListener, Event.Priority.Monitor, this);
	    
	    // get config options
	    loadConfig();
	    
	    // Created after config is loaded; the listeners call it as plugin.storage.
	    storage = new Storage();
	    
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " is now enabled.");

		// sendToConsole needs both fields; they are assigned here at the end of enable.
		server = this.getServer();
		sender = server.getConsoleSender();
		System.out.println(config.get("strings.serversign_created"));
	}
	
	/**
	 * A sender without serversigns.admin gets a message and true, so no usage text is shown.
	 * Returning false for no arguments or an unmatched subcommand makes Bukkit show the command's
	 * usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (sender.hasPermission("serversigns.admin"))
		{
			if (args.length >= 1)
			{
				if (args[0].equalsIgnoreCase("remove"))
				{
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.rightcklick_delete"));
					command.put(sender.getName(), "remove");
					return true;
				}
				else if (args[0].equalsIgnoreCase("add") && args.length >= 2)
				{
					// Joins every argument after "add" with a trailing space, for example "add say
					// hi <player>" gives "say hi <player> ". The <player> token is replaced only
					// when the sign is used.
					String gesCommand = "";
					for (int i = 1; i < args.length; i++)
					{
						gesCommand = gesCommand + args[i] + " ";
					}
					command.put(sender.getName(), gesCommand);
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.rightclick_bind_command"));
					return true;
				}
				else if ((args[0].equalsIgnoreCase("setpermission") || args[0].equalsIgnoreCase("sp")) && args.length == 2)
				{
					// For example "sp vip" stores "setpermission:vip"; the player listener later
					// cuts off the 14-character prefix.
					command.put(sender.getName(), "setpermission:" + args[1]);
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.rightclick_bind_permission"));
					return true;
				}
				else if ((args[0].equalsIgnoreCase("delpermission") || args[0].equalsIgnoreCase("dp")) && args.length == 1)
				{
					command.put(sender.getName(), "delpermission");
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.rightclick_del_permission"));
					return true;
				}
				else if (args[0].equalsIgnoreCase("setprice") && args.length == 2)
				{
					// The price is kept as text, either a number or a key in the config "prices"
					// section.
					command.put(sender.getName(), "setprice:" + args[1]);
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.rightclick_set_price"));
					return true;
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		else
		{
			sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + config.getString("strings.not_enough_permissions"));
			return true;
		}
	}
	
	public void loadConfig()
	{
		// addDefault only registers fallbacks. copyDefaults(true) then copies keys that are
		// missing into the live config, and saveConfig writes them to the file, so values already
		// set by users are kept.
		config = getConfig();
		// The listeners match these titles with contains on a sign's first line.
		config.addDefault("sign_titles.player_command", "[command]");
		config.addDefault("sign_titles.server_command", "[scommand]");
		
		// Used when a sign's price is not numeric: price "example" is looked up as prices.example,
		// which gives 10.
		config.addDefault("prices.example", "10");
		config.addDefault("prices.promote", "352.0");
		
		config.addDefault("strings.rightcklick_delete", "Right click any sign to remove all commands."	);
		config.addDefault("strings.rightclick_bind_command", "Right click the sign to bind the command on it.");
		config.addDefault("strings.rightclick_bind_permission", "Right click the sign to set permissions.");
		config.addDefault("strings.rightclick_del_permission", "Right click the sign to remove permissions.");
		config.addDefault("strings.rightclick_set_price", "Right click the sign to set the price.");
		
		config.addDefault("strings.not_enough_permissions", "You don't have enough permissions.");
		config.addDefault("strings.commands_removed", "All commands are removed from this sign.");
		config.addDefault("strings.no_serversign", "This isn't a ServerSign.");
		config.addDefault("strings.set_permission", "The permission was added successfully.");
		config.addDefault("strings.del_permission", "The permission was deleted successfully.");
		config.addDefault("strings.set_price", "The price was added successfully.");
		config.addDefault("strings.set_command", "The command was added successfully.");
		config.addDefault("strings.not_enough_money", "You don't have enough money.");
		config.addDefault("strings.cannot_destroy", "You are not allowed to destroy this sign.");
		config.addDefault("strings.serversign_created", "ServerSign successfully created.");

		config.options().copyDefaults(true);
	    saveConfig();
	}
	
	/**
	 * Runs the command with console rights; calling it before onEnable would hit null static
	 * fields.
	 */
	public static void sendToConsole(String command)
	{
		server.dispatchCommand(sender, command);
	}

	public PluginManager getPluginManager() {
		return this.pm;
	}
}
