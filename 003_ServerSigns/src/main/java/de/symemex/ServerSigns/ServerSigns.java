/*
 * A Bukkit plugin entry point that loads the main and translation configuration, registers the two
 * listeners, hooks a Vault economy and periodically compares its own version with link text read
 * from a web page. Admin subcommands do not act at once: onCommand only records a pending action
 * string in the public command map under the sender's name, for other code holding this instance
 * to read. The static fields server, sender and economy are filled during onEnable and read from
 * elsewhere. loadConfig must therefore run before anything needs config, translation or messages,
 * and sendToConsole works only once onEnable has stored the server and console sender.
 */
package de.symemex.ServerSigns;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ServerSigns main class
 */
public class ServerSigns extends JavaPlugin {

	/**
	 * Shared server logger; every log line in this class goes through it except the save error,
	 * which uses the JavaPlugin class logger.
	 */
	public static Logger logger = Logger.getLogger("Minecraft");
	public final ServerSignsPlayerListener playerListener = new ServerSignsPlayerListener(this);
	public final ServerSignsBlockListener blockListener = new ServerSignsBlockListener(this);
	public ServerSignsMsgHandler msgHandler;
	/**
	 * Pending action per sender name, either a bare command text or a prefixed form such as
	 * "remove:<arg>", "setprice:<arg>" or "edit:<line>:<command>"; a second subcommand from the
	 * same sender overwrites the first.
	 */
	public final HashMap<String, String> command = new HashMap<String, String>();
	public PluginManager pm;
	public FileConfiguration config;
	public FileConfiguration translation;
	public File translationConfigurationFile;
	public Storage storage;
	/**
	 * Null until the end of onEnable, so sendToConsole cannot run earlier.
	 */
	public static ConsoleCommandSender sender;
	public static Server server;
	/**
	 * Stays null unless tryHook finds a registered economy provider.
	 */
	public static Economy economy = null;

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " is now disabled.");
	}

	@Override
	public void onEnable() {
		// Must come first: the redstone check below reads config, and this call also builds the
		// message handler whose static texts every reply uses.
		loadConfig();
		pm = this.getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_INTERACT, playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.BLOCK_BREAK, blockListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.SIGN_CHANGE, blockListener, Event.Priority.Normal, this);
		// The redstone listener is registered only if the option is true at enable time; the
		// reload subcommand registers no events, so changing this option needs a restart.
		if (config.getBoolean("listen_on_redstone")) {
			pm.registerEvent(Event.Type.REDSTONE_CHANGE, blockListener, Event.Priority.Normal, this);
		}

		storage = new Storage();

		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info("[" + pdfFile.getName() + "]" + " Version " + pdfFile.getVersion() + " is now enabled.");
		if(vaultHook()) {
			logger.info("[ServerSigns] successfully hooked in into Vault");
		} else {
			logger.info("[ServerSigns] Please download Vault at http://dev.bukkit.org/server-mods/vault/ for Economy support.");
		}
		// Runs off the main thread; at the nominal 20 ticks per second, the first check comes
		// after 1200 ticks (one minute) and later checks every 216000 ticks (three hours).
		this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
			public void run() {
				try {
					PluginDescriptionFile pdfFile = getDescription();
					// Drops the first 12 characters of the matched link text and compares the rest
					// exactly with the plugin version; a null or shorter result throws, and like
					// network errors it ends in the empty catch, so nothing is broadcast.
					String newestVersion = getNewestVersion().substring(12);
					if (!newestVersion.equals(pdfFile.getVersion())) {
						getServer().broadcastMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "a new Version is out. Download it at http://dev.bukkit.org/server-mods/serversigns/");
					}
				} catch (Exception e) {
				}
			}
		}, 20 * 60, 3600 * 60);
		server = this.getServer();
		sender = server.getConsoleSender();
		this.reloadConfig();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Without the admin permission every subcommand is refused with a message but still
		// returns true, so Bukkit shows no usage text.
		if (sender.hasPermission("serversigns.admin")) {
			// With no arguments control falls through to the final return false.
			if (args.length >= 1) {
				if (args[0].equalsIgnoreCase("remove")) {
					// Two arguments name one entry through args[1]; any other count stores a bare
					// "remove".
					if (args.length == 2) {
						command.put(sender.getName(), "remove:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_del_command);
					} else {
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightcklick_delete);
						command.put(sender.getName(), "remove");
					}
					return true;
				} else if (args[0].equalsIgnoreCase("add")) {
					if (args.length >= 2) {
						// Joins every word after "add" with a trailing space each, e.g. "add say
						// hi" stores "say hi " with the last space kept.
						String gesCommand = "";
						for (int i = 1; i < args.length; i++) {
							gesCommand += args[i] + " ";
						}
						command.put(sender.getName(), gesCommand);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_bind_command);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("setpermission") || args[0].equalsIgnoreCase("sp")) {
					if (args.length == 2) {
						command.put(sender.getName(), "setpermission:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_bind_permission);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("delpermission") || (args[0].equalsIgnoreCase("dp"))) {
					// the full name is accepted with any argument count, the short form only without arguments
					if (args[0].equalsIgnoreCase("delpermission") || args.length == 1) {
						command.put(sender.getName(), "delpermission");
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_del_permission);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("setprice")) {
					if (args.length == 2) {
						command.put(sender.getName(), "setprice:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_set_price);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("setcooldown") || args[0].equalsIgnoreCase("scd")) {
					if (args.length == 2) {
						command.put(sender.getName(), "setcooldown:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_set_cooldown);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("setglobalcooldown") || args[0].equalsIgnoreCase("sgcd")) {
					if (args.length == 2) {
						command.put(sender.getName(), "setglobalcooldown:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_set_cooldown);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("list")) {
					if (args.length == 1) {
						command.put(sender.getName(), "list");
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_list);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("edit")) {
					// Needs a line argument plus at least one command word: "edit 2 say hi" stores
					// "edit:2:say hi ".
					if (args.length >= 3) {
						String gesCommand = "";
						for (int i = 2; i < args.length; i++) {
							gesCommand += args[i] + " ";
						}
						command.put(sender.getName(), "edit:" + args[1] + ":" + gesCommand);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_bind_command);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("addpermissiongrant")) {
					if (args.length == 2) {
						command.put(sender.getName(), "addpermissiongrant:" + args[1]);
						sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_bind_permission);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("delpermissiongrant")) {
					// The stored key is spelled "delgrantpermission"; no argument or one are
					// accepted, while more return false.
					if (args.length == 1) {
						command.put(sender.getName(), "delgrantpermission");
					} else if (args.length == 2) {
						command.put(sender.getName(), "delgrantpermission:" + args[1]);
					} else {
						return false;
					}
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.rightclick_del_permission);
					return true;
				} else if (args[0].equalsIgnoreCase("reload")) {
					// Both files are reloaded before the message handler is rebuilt, because the
					// handler copies its texts into static fields only in its constructor.
					this.reloadConfig();
					this.reloadTranslationConfig();
					this.msgHandler = new ServerSignsMsgHandler(this);
					sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "ServerSigns reloaded.");
					return true;
				}
				// Reached by unknown subcommands and by known ones with the wrong argument count.
				return false;
			}
		} else {
			sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.not_enough_permissions);
			return true;
		}

		return false;
	}

	public void loadConfig() {
		config = getConfig();
		// Copying defaults and saving writes any keys missing from the data folder file out from
		// the bundled config.
		config.options().copyDefaults(true);
		this.saveConfig();
		// The file must be set before getTranslationConfig, which loads from it on first use.
		translationConfigurationFile = new File(this.getDataFolder(), "translation.yml");
		translation = this.getTranslationConfig();
		translation.options().copyDefaults(true);
		saveTranslationConfig();
		// Built last because its constructor reads both config and translation.
		msgHandler = new ServerSignsMsgHandler(this);
	}

	/**
	 * Loads the translation lazily on the first call; later calls return the cached object until
	 * reloadTranslationConfig replaces it.
	 */
	public FileConfiguration getTranslationConfig() {
		if (translation == null) {
			this.reloadTranslationConfig();
		}
		return translation;
	}

	public void reloadTranslationConfig() {
		// Loads the data folder copy; if the jar contains translation.yml, it becomes the
		// defaults, so keys missing on disk still resolve from the jar.
		translation = YamlConfiguration.loadConfiguration(translationConfigurationFile);
		// Look for defaults in the jar
		InputStream defConfigStream = this.getResource("translation.yml");
		if (defConfigStream != null) {
			YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
			translation.setDefaults(defConfig);
		}
	}

	public void saveTranslationConfig() {
		try {
			translation.save(translationConfigurationFile);
		} catch (IOException ex) {
			Logger.getLogger(JavaPlugin.class.getName()).log(Level.SEVERE, "Could not save config to " + translation, ex);
		}
	}

	/**
	 * Runs the given command as the console sender through the server stored in onEnable.
	 */
	public static void sendToConsole(String command) {
		server.dispatchCommand(sender, command);
	}

	public PluginManager getPluginManager() {
		return pm;
	}
	
	/**
	 * Returns false only when the Vault classes cannot be loaded; it returns true even if no
	 * provider is registered, and economy then stays null.
	 */
	public boolean vaultHook() {
		try{
			tryHook();
		} catch (NoClassDefFoundError e) {
			return false;
		}
		return true;
	}
	
	public void tryHook() throws NoClassDefFoundError {
		// Referencing Economy.class here is what raises NoClassDefFoundError when Vault is absent.
		RegisteredServiceProvider<Economy> economyProvider = this.getServer().getServicesManager().getRegistration(Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}
	}
	
	public String getNewestVersion() throws Exception {
		URL url = new URL("http://dev.bukkit.org/server-mods/serversigns/files/");
		URLConnection con = url.openConnection();
		BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

		HTMLEditorKit editorKit = new HTMLEditorKit();
		HTMLDocument htmlDoc = new HTMLDocument();
		// Stops the Swing parser from aborting with a charset-change exception when the page
		// declares its own charset in a meta tag.
		htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		try {
			editorKit.read(br, htmlDoc, 0);
		} finally {
			br.close();
		}
		// Walks the anchor tags in document order and returns the text of the first one containing
		// "ServerSigns", or null when none does.
		HTMLDocument.Iterator iter = htmlDoc.getIterator(HTML.Tag.A);
		while (iter.isValid()) {
			String value = htmlDoc.getText(iter.getStartOffset(), iter.getEndOffset() - iter.getStartOffset());
			if (value.contains("ServerSigns")) {
				return value;
			}
			iter.next();
		}
		return null;
	}
}
