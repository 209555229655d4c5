/*
 * Bukkit plugin entry point. On enable it registers the player, block and server listeners for
 * their events, loads and saves the configuration defaults, creates the Storage, and captures the
 * server and its console sender in static fields. Admin commands take no direct effect. Each
 * stores a pending action string under the sender's name in the command map, and the reply asks
 * the sender to right-click a sign. sendToConsole runs a command line as the console sender.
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
	/**
	 * Shared static logger named "Minecraft", used for the enable and disable messages.
	 */
	public static Logger logger = Logger.getLogger("Minecraft");
	public final ServerSignsPlayerListener playerListener = new ServerSignsPlayerListener(
			this);
	public final ServerSignsBlockListener blockListener = new ServerSignsBlockListener(
			this);
	public final ServerSignsServerListener serverListener = new ServerSignsServerListener(
			this);
	/**
	 * Pending action per sender name. HashMap.put overwrites, so a second command before a
	 * right-click replaces the first. Values are "remove", "remove:<x>", "setpermission:<x>",
	 * "delpermission", "setprice:<x>", "setcooldown:<x>", "setglobalcooldown:<x>", "list",
	 * "edit:<x>:<text>", or, for add, the bare command text with no prefix.
	 */
	public final HashMap<String, String> command = new HashMap<String, String>();
	public PluginManager pm;
	/**
	 * Assigned by loadConfig. onCommand reads its message strings, so onEnable must have run
	 * first.
	 */
	FileConfiguration config;
	public Storage storage;
	/**
	 * Static and assigned only at the end of onEnable, together with server. sendToConsole depends
	 * on both, so it must not be called before the plugin is enabled.
	 */
	public static ConsoleCommandSender sender;
	public static Server server;

	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
	}

	public void onEnable() {
		pm = this.getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, blockListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.SIGN_CHANGE, blockListener, Event.Priority.Normal,
				this);
		pm.registerEvent(Event.Type.REDSTONE_CHANGE, blockListener,
				Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLUGIN_ENABLE, serverListener,
				Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLUGIN_DISABLE, serverListener,
				Event.Priority.Monitor, this);

		// Loads the configuration before the log message and before any command can read config.
		loadConfig();
		storage = new Storage();

		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion()
				+ " is now enabled.");

		// Assigned after storage and config are ready.
		server = this.getServer();
		sender = server.getConsoleSender();
	}

	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// The permission check comes before argument parsing. A sender without the permission gets
		// the message, and returning true stops Bukkit from also printing the usage text.
		if (!sender.hasPermission("serversigns.admin")) {
			sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
					+ ChatColor.YELLOW
					+ config.getString("strings.not_enough_permissions"));
			return true;
		}

		if (args.length >= 1) {

			if (args[0].equalsIgnoreCase("remove")) {
				// Exactly two arguments store "remove:<arg>". Any other count, including three or
				// more, falls to the plain "remove" action.
				if (args.length == 2) {
					command.put(sender.getName(), "remove:" + args[1]);
					sender.sendMessage(ChatColor.DARK_GREEN
							+ "[ServerSigns] "
							+ ChatColor.YELLOW
							+ config.getString("strings.rightclick_del_command"));
				} else {
					sender.sendMessage(ChatColor.DARK_GREEN
							+ "[ServerSigns] "
							+ ChatColor.YELLOW
							+ config.getString("strings.rightcklick_delete"));
					command.put(sender.getName(), "remove");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("add") && args.length >= 2) {
				// Joins every argument after "add", each followed by a space. For example,
				// ["add","say","hi"] gives "say hi " with a trailing space. It is stored without a
				// prefix, unlike every other action.
				String gesCommand = "";
				for (int i = 1; i < args.length; i++) {
					gesCommand += args[i] + " ";
				}
				command.put(sender.getName(), gesCommand);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_bind_command"));
				return true;
			} else if (((args[0].equalsIgnoreCase("setpermission")) || (args[0]
					.equalsIgnoreCase("sp"))) && (args.length == 2)) {
				command.put(sender.getName(), "setpermission:" + args[1]);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_bind_permission"));
				return true;
			} else if (((args[0].equalsIgnoreCase("delpermission")) || (args[0]
					.equalsIgnoreCase("dp"))) && (args.length == 1)) {
				command.put(sender.getName(), "delpermission");
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_del_permission"));
				return true;
			} else if (args[0].equalsIgnoreCase("setprice") && args.length == 2) {
				command.put(sender.getName(), "setprice:" + args[1]);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_set_price"));
				return true;
			} else if (((args[0].equalsIgnoreCase("setcooldown")) || args[0]
					.equalsIgnoreCase("scd")) && args.length == 2) {
				command.put(sender.getName(), "setcooldown:" + args[1]);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_set_cooldown"));
				return true;
			} else if (((args[0].equalsIgnoreCase("setglobalcooldown")) || args[0]
					.equalsIgnoreCase("sgcd")) && args.length == 2) {
				// Reuses the set_cooldown message, because no separate global-cooldown string is
				// defined.
				command.put(sender.getName(), "setglobalcooldown:" + args[1]);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_set_cooldown"));
				return true;
			} else if (args[0].equalsIgnoreCase("list") && args.length == 1) {
				command.put(sender.getName(), "list");
				sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_list"));
				return true;
			} else if (args[0].equalsIgnoreCase("edit") && args.length >= 3) {
				String gesCommand = "";
				for (int i = 2; i < args.length; i++) {
					gesCommand += args[i] + " ";
				}
				command.put(sender.getName(), "edit:" + args[1] + ":"
						+ gesCommand);
				sender.sendMessage(ChatColor.DARK_GREEN
						+ "[ServerSigns] "
						+ ChatColor.YELLOW
						+ config.getString("strings.rightclick_bind_command"));
				return true;
			}

		}
		// Reached with no arguments, an unknown subcommand, or a wrong argument count. Returning
		// false makes Bukkit show the command's usage.
		return false;
	}

	public void loadConfig() {
		// addDefault only supplies values for missing keys. copyDefaults(true) followed by
		// saveConfig writes those defaults into the file while keeping values the user already
		// set.
		config = getConfig();

		// title standards
		config.addDefault("sign_titles.player_command", "[command]");
		config.addDefault("sign_titles.server_command", "[scommand]");

		// prices
		config.addDefault("prices.example", "10");
		// Prices are stored as strings under "prices.<name>".
		config.addDefault("prices.promote", "352.0");

		// right click messages
		config.addDefault("strings.rightcklick_delete",
				"Right click any sign to remove all commands.");
		config.addDefault("strings.rightclick_bind_command",
				"Right click the sign to bind the command on it.");
		config.addDefault("strings.rightclick_bind_permission",
				"Right click the sign to set permissions.");
		config.addDefault("strings.rightclick_del_permission",
				"Right click the sign to remove permissions.");
		config.addDefault("strings.rightclick_set_price",
				"Right click the sign to set the price.");
		config.addDefault("strings.rightclick_set_cooldown",
				"Right click any sign to set a cooldown");
		config.addDefault("strings.rightclick_list",
				"Right click any sign to list the commands on it.");
		config.addDefault("strings.rightclick_del_command",
				"Right click any sign to delete the command");
		// normal messages
		config.addDefault("strings.not_enough_permissions",
				"You don't have enough permissions.");
		config.addDefault("strings.commands_removed",
				"All commands are removed from this sign.");
		config.addDefault("strings.no_serversign", "This isn't a ServerSign.");
		config.addDefault("strings.set_permission",
				"The permission was added successfully.");
		config.addDefault("strings.del_permission",
				"The permission was deleted successfully.");
		config.addDefault("strings.del_command",
				"The command was deleted successfully.");
		config.addDefault("strings.set_price", "The price was added successfully.");
		config.addDefault("strings.set_command", "The command was added successfully.");
		config.addDefault("strings.edit_command", "The command was edited successfully.");
		config.addDefault("strings.not_enough_money",
				"You don't have enough money.");
		config.addDefault("strings.cannot_destroy",
				"You are not allowed to destroy this sign.");
		config.addDefault("strings.serversign_created",
				"ServerSign successfully created.");
		config.addDefault("strings.set_cooldown",
				"The cooldown was added successfully.");
		config.addDefault("strings.no_number", "This is not a number");
		config.addDefault("strings.not_ready", "The Sign is not ready yet.");
		config.addDefault("strings.line_not_found", "The given line was not found");

		// Without this, the defaults would be readable in memory but never written to the saved
		// file.
		config.options().copyDefaults(true);

		this.saveConfig();
	}

	/**
	 * Runs the given line through the server's dispatcher as the console sender, so console
	 * permissions apply.
	 */
	public static void sendToConsole(String command) {
		server.dispatchCommand(sender, command);
	}

	/**
	 * Returns null until onEnable has set pm.
	 */
	public PluginManager getPluginManager() {
		return pm;
	}

}
