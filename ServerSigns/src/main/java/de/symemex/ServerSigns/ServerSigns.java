/*
 * Runs the plugin's lifecycle and its one command. On enable it loads config.yml and
 * translation.yml and registers the event listeners, adding the redstone one only when
 * listen_on_redstone is set. It then creates the sign storage, looks up a Vault economy and
 * schedules a repeating background version check. A command either confirms a pending paid sign
 * use ("yes"), stores an admin action string in the command map keyed by sender name, or reloads
 * the configuration. The listeners get this instance and reach the shared maps, configs, storage
 * and message handler through it, so loadConfig must run before anything reads config or
 * msgHandler.
 */
package de.symemex.ServerSigns;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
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
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerSigns extends JavaPlugin {

    // Plugin Variables
    public static Logger logger = Logger.getLogger("Minecraft");
    /**
     * Each listener is built with this instance when the plugin object is created, but is only
     * registered with the plugin manager in onEnable.
     */
    public final ServerSignsPlayerListener playerListener = new ServerSignsPlayerListener(this);
    public final ServerSignsBlockListener blockListener = new ServerSignsBlockListener(this);
    public final ServerSignsRedstoneListener redstoneListener = new ServerSignsRedstoneListener(this);
    public final ServerSignsServerListener serverListener = new ServerSignsServerListener(this);
    /**
     * Reassigned by loadConfig and by the reload command, so read it through this field each time
     * rather than keeping a copy.
     */
    public ServerSignsMsgHandler msgHandler;

    // PluginVars
    public final HashMap<String, String> command = new HashMap<String, String>();
    /**
     * Holds pending paid sign uses keyed by player name; only the "yes" branch of onCommand reads
     * and clears it. The command map above holds one pending admin action string per sender name,
     * and a new action replaces the previous one because put overwrites the key.
     */
    public final HashMap<String, SvSign> confirm = new HashMap<String, SvSign>();
    public PluginManager pm;
    public FileConfiguration config;
    public FileConfiguration translation;
    public File translationConfigurationFile;
    public Storage storage;
    /**
     * Static so sendToConsole can dispatch without an instance. It and server stay null until the
     * end of onEnable, so a console dispatch before that would throw a NullPointerException.
     */
    public static ConsoleCommandSender sender;
    public static Server server;

    // Economy Variables
    public Economy economy = null;

    /**
     * Only logs; config, storage and the maps are left as they are.
     */
    public void onDisable() {
        PluginDescriptionFile pdfFile = this.getDescription();

        // Print that the plugin has been disabled!
        logger.info(pdfFile.getName() + " is now disabled.");
    }

    // When enabled
    public void onEnable() {

        // Must come first: the redstone check below reads this.config, and the listeners send
        // messages taken from the msgHandler built here.
        loadConfig();

        // Register Events
        pm = getServer().getPluginManager();
        pm.registerEvents(playerListener, this);
        pm.registerEvents(blockListener, this);
        pm.registerEvents(serverListener, this);

        // Register redstone listener if needed
        if (this.config.getBoolean("listen_on_redstone")) {
            // This is decided once at enable time; the reload command neither registers nor
            // unregisters this listener.
            pm.registerEvents(redstoneListener, this);
        }

        // Create Storage
        this.storage = new Storage();

        // Print that the plugin has been enabled!
        PluginDescriptionFile pdfFile = this.getDescription();
        logger.info("[" + pdfFile.getName() + "]" + " Version " + pdfFile.getVersion() + " is now enabled.");

        // Hook into Vault
        if (this.vaultHook()) {
            logger.info("[ServerSigns] successfully hooked in into Vault");
        } else {
            logger.info("[ServerSigns] Please download Vault at http://dev.bukkit.org/server-mods/vault/ for Economy support.");
        }

        // update check
        this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
            // Bukkit runs 20 ticks per second. The first delay of 60 * 20 = 1200 ticks is one
            // minute, and the period of 60 * 20 * 60 * 3 = 216000 ticks is three hours. The task
            // runs off the main server thread.
            @Override
            public void run() {
                try {
                    // Drops the first 12 characters of the link text and compares the rest with
                    // the local version. If no link matched, getNewestVersion returns null and
                    // substring throws. That exception, like any network or parse error, goes to
                    // the empty catch, so the check tries again next period.
                    String newest = getNewestVersion().substring(12);

                    // Any difference counts, so a local version newer than the published one also
                    // triggers the notice.
                    if (!newest.equals(pdfFile.getVersion())) {
                        // Uses the static server, which is set at the end of onEnable, well before
                        // the one-minute first delay runs out.
                        Player[] online = server.getOnlinePlayers();
                        for (Player p : online) {
                            if (p.hasPermission("serversigns.updatenotification")) {
                                p.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "a new Version is out. Download it at:");
                                p.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "http://dev.bukkit.org/server-mods/serversigns");
                            }
                        }

                        logger.warning("[ServerSigns] a new Version is out. Download it at:");
                        logger.warning("[ServerSigns] http://dev.bukkit.org/server-mods/serversigns");
                    }
                } catch (Exception ex) {
                }
            }
        }, 60 * 20, 60 * 20 * 60 * 3);

        // Assigns the static fields that sendToConsole and the update task depend on.
        this.server = getServer();
        this.sender = server.getConsoleSender();
        reloadConfig();
    }

    /**
     * Returns false, so that Bukkit shows the usage text, only when an admin gives no arguments or
     * an unknown or wrongly sized subcommand. Every handled case returns true, including a
     * rejected non-admin.
     */
    public boolean onCommand(CommandSender sender,
            Command cmd,
            String commandLabel,
            String[] args) {

        // Tested before the permission check, so any sender may confirm. With no pending entry
        // nothing happens and the method still returns true.
        if (args.length == 1 && args[0].equalsIgnoreCase("yes")) {
            if (confirm.containsKey(sender.getName())) {
                Player player = (Player) sender;
                SvSign sign = confirm.get(player.getName());
                ArrayList<String> finalCommands = sign.getCommands();

                // set price
                double price = 0;

                // A price is either a number, e.g. "10.5", or a name looked up under
                // prices.<name>, e.g. "vip" reads prices.vip. If the looked-up text doesn't parse,
                // or there is none, price stays 0.
                try{
                    price = Double.parseDouble(sign.getPrice());
                }catch(NumberFormatException ex){
                    try{
                        price = Double.parseDouble(this.config.getString("prices." + sign.getPrice()));
                    }catch(NumberFormatException | NullPointerException ex2){}
                }

                // check money and launch commands

                if (this.economy.has(player.getName(), price)) {
                    // launch commands
                    for (String finalCommand : finalCommands) {
                        // Every bound command is formatted for this player before its prefix is
                        // tested, and all of them run before any money is withdrawn.
                        finalCommand = this.playerListener.formatString(finalCommand, player);
                        String messageCommand = "<message>";

                        // The length test keeps substring from throwing on commands shorter than
                        // the tag. Example: "<message> Welcome" sends "Welcome". The tag is only
                        // removed together with a following space, so "<message>Welcome" is sent
                        // unchanged.
                        if (finalCommand.length() >= messageCommand.length() && finalCommand.substring(0, messageCommand.length()).equals(messageCommand)) {
                            player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + finalCommand.replaceFirst("<message> ", ""));
                        } // server commands
                        else if (finalCommand.length() >= 8 && finalCommand.substring(0, 8).equals("<server>")) {
                            // Example: "<server> say hi" becomes "say hi", is formatted a second
                            // time, and runs as the console.
                            finalCommand = finalCommand.replaceFirst("<server> ", "");
                            finalCommand = this.playerListener.formatString(finalCommand, player);
                            sendToConsole(finalCommand);
                        } // player commands
                        else {
                            // Example: "<chat> hello" is sent as plain chat "hello", while "spawn"
                            // is sent as the command "/spawn".
                            player.chat(finalCommand.startsWith("<chat>") ? finalCommand.replaceFirst("<chat> ", "") : "/" + finalCommand);
                        }
                    }

                    // got money
                    economy.withdrawPlayer(player.getName(), price);

                    // remove player from confirmations
                    this.confirm.remove(player.getName());

                    // update last use times
                    this.storage.updateLastGlobalUse(sign.getLocation());
                    // Withdrawing the price, clearing the confirmation and recording the global
                    // and per-player last use happen only on this funded path, and both timestamps
                    // are keyed by the sign's location.
                    this.storage.updateLastUse(sign.getLocation(), player.getName());
                } // not enough money
                else {
                    // The confirmation entry is kept here, so the player can type yes again once
                    // they have enough money.
                    player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.not_enough_money);
                }
            }
            return true;
        }

        // admin commands
        if (sender.hasPermission(("serversigns.admin"))) {
            // An admin with no arguments skips all branches and gets return false below.
            if (args.length >= 1) {
                if (args[0].equalsIgnoreCase("remove")) {
                    if (args.length == 2) {
                        // Actions are stored as plain strings: "remove:<arg>" with an argument, or
                        // just "remove" without one.
                        this.command.put(sender.getName(), "remove:" + args[1]);
                        sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_del_command);
                    } else {
                        sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightcklick_delete);
                        this.command.put(sender.getName(), "remove");
                    }
                    return true;
                }

                // Example: args add say hi store "say hi ", with a trailing space and no action
                // keyword in front, unlike the other actions.
                if (args[0].equalsIgnoreCase("add") && args.length >= 2) {
                    String gesCommand = "";
                    for (int i = 1; i < args.length; i++) {
                        gesCommand = gesCommand + args[i] + " ";
                    }
                    this.command.put(sender.getName(), gesCommand);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_bind_command);
                    return true;
                }

                // Each short alias, such as sp here, stores the same action name as its long form.
                if ((args[0].equalsIgnoreCase("setpermission") || args[0].equalsIgnoreCase("sp")) && args.length == 2) {
                    this.command.put(sender.getName(), "setpermission:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_bind_permission);
                    return true;
                }

                if ((args[0].equalsIgnoreCase("delpermission") || args[0].equalsIgnoreCase("dp")) && args.length == 1) {
                    this.command.put(sender.getName(), "delpermission");
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_del_permission);
                    return true;
                }

                // The price argument is stored as given, without checking that it is a number.
                if (args[0].equalsIgnoreCase("setprice") && args.length == 2) {
                    this.command.put(sender.getName(), "setprice:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_set_price);
                    return true;
                }

                if ((args[0].equalsIgnoreCase("setcooldown") || args[0].equalsIgnoreCase("scd")) && args.length == 2) {
                    this.command.put(sender.getName(), "setcooldown:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_set_cooldown);
                    return true;
                }

                // Answers with the same message text as setcooldown.
                if ((args[0].equalsIgnoreCase("setglobalcooldown") || args[0].equalsIgnoreCase("sgcd")) && args.length == 2) {
                    this.command.put(sender.getName(), "setglobalcooldown:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_set_cooldown);
                    return true;
                }

                // Accepts only true or false, in any letter case; any other value falls through to
                // return false. The reply reuses the bind-command message.
                if ((args[0].equalsIgnoreCase("confirmation") || args[0].equalsIgnoreCase("cf")) && args.length == 2 && (args[1].equalsIgnoreCase("true") || args[1].equalsIgnoreCase("false"))) {
                    this.command.put(sender.getName(), "confirmation:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_bind_command);
                    return true;
                }

                if (args[0].equalsIgnoreCase("list") && args.length == 1) {
                    this.command.put(sender.getName(), "list");
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_list);
                    return true;
                }

                // Example: args edit 2 say hi store "edit:2:say hi ". args[1] is not checked.
                if (args[0].equalsIgnoreCase("edit") && args.length >= 3) {
                    String gesCommand = "";
                    for (int i = 2; i < args.length; i++) {
                        gesCommand = gesCommand + args[i] + " ";
                    }
                    this.command.put(sender.getName(), "edit:" + args[1] + ":" + gesCommand);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_bind_command);
                    return true;
                }

                if (args[0].equalsIgnoreCase("addpermissiongrant") && args.length == 2) {
                    this.command.put(sender.getName(), "addpermissiongrant:" + args[1]);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_bind_permission);
                    return true;
                }

                // The stored action name is "delgrantpermission", with its words in a different
                // order from the subcommand. More than one extra argument returns false.
                if (args[0].equalsIgnoreCase("delpermissiongrant") && args.length >= 1) {
                    if (args.length == 1) {
                        this.command.put(sender.getName(), "delgrantpermission");
                    } else if (args.length == 2) {
                        this.command.put(sender.getName(), "delgrantpermission:" + args[1]);
                    } else {
                        return false;
                    }
                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + msgHandler.rightclick_del_permission);
                    return true;
                }

                if (args[0].equalsIgnoreCase("reload")) {
                    // Order matters: reloadConfig replaces Bukkit's cached configuration, so
                    // this.config must be fetched again. The message handler is rebuilt last,
                    // after both configurations are fresh.
                    reloadConfig();
                    this.config = getConfig();
                    reloadTranslationConfig();
                    this.msgHandler = new ServerSignsMsgHandler(this);

                    sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "ServerSigns reloaded.");
                    return true;
                }
                return false;
            }
            return false;
        } else {
            // Non-admins reach this for every input except "yes" and get a message instead of the
            // usage text.
            sender.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + this.msgHandler.not_enough_permissions);
        }

        return true;
    }

    /**
     * Generates a config.yml for the plugin and loads the configuration.
     * Includes the loading of the message hander.
     */
    public void loadConfig() {

        /*
         * Generates the config.yml
         */
        this.config = this.getConfig();
        // copyDefaults adds the bundled defaults for any keys the file lacks, and saveConfig
        // writes the merged result, so a fresh install gets a complete config.yml.
        this.config.options().copyDefaults(true);
        this.saveConfig();

        /*
         * Generates the translation.yml
         */
        this.translationConfigurationFile = new File(getDataFolder(), "translation.yml");
        // The file field has to be set first, because getTranslationConfig loads from it on first
        // use.
        this.translation = this.getTranslationConfig();
        this.translation.options().copyDefaults(true);
        // The same merge-and-save as for config.yml, applied to translation.yml.
        this.saveTranslationConfig();

        /*
         * Loads the message handler
         */
        this.msgHandler = new ServerSignsMsgHandler(this);
    }

    /**
     * This method gets the translation.yml.
     * It reloads the translation config if needed.
     * @return the translation.yml
     */
    public FileConfiguration getTranslationConfig() {
        // Loaded lazily on the first call; after that the cached object is returned until
        // reloadTranslationConfig replaces it.
        if (this.translation == null) {
            this.reloadTranslationConfig();
        }
        return this.translation;
    }

    /**
     * This method reloads the translation.yml.
     */
    public void reloadTranslationConfig() {
        this.translation = YamlConfiguration.loadConfiguration(this.translationConfigurationFile);

        // Look for Defaults in the jar
        InputStream defConfigStream = this.getResource("translation.yml");
        // When the jar has a translation.yml, keys missing from the file on disk fall back to its
        // values.
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            this.translation.setDefaults(defConfig);
        }
    }

    /**
     * This method saves the translation.yml
     */
    public void saveTranslationConfig() {
        try {
            this.translation.save(this.translationConfigurationFile);
        } catch (IOException ex) {
            // The failure is logged, not thrown, so loadConfig carries on with the in-memory
            // translation.
            Logger.getLogger(JavaPlugin.class.getName()).log(Level.SEVERE, "Could not save config to " + this.translation, ex);
        }
    }

    /**
     * Dispatches a command from the console.
     *
     * @param command the command to execute
     */
    public static void sendToConsole(String command) {
        // Runs as the console sender, so the command is not limited by the triggering player's
        // permissions.
        server.dispatchCommand(sender, command);
    }

    /**
     * Gets the plugin manager.
     *
     * @return the plugin manager
     */
    public PluginManager getPluginManager() {
        // Null until onEnable assigns pm.
        return pm;
    }

    /**
     * Tries to hook into Vault and save the found one.
     *
     * @return true if the hook was successful, else false.
     */
    public boolean vaultHook() {
        try {
            // NoClassDefFoundError appears when Vault's Economy class is missing at runtime; other
            // errors propagate. A true result only means no such error occurred, so economy stays
            // null when no provider is registered.
            this.tryHook();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Tries to hook into Vault.
     *
     * @throws NoClassDefFoundError when Vault is not found.
     */
    public void tryHook() throws NoClassDefFoundError {
        RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null) {
            economy = economyProvider.getProvider();
        }
    }

    /**
     * Gets the newest Version of the Plugin on BukkitDev.
     * @return String the newest version on BukkitDev.
     */
    public String getNewestVersion() throws Exception {
        // Fetches the plugin's file listing page and returns the text of the first anchor
        // containing ServerSigns, or null if none does. Network and parse errors are thrown to the
        // caller.
        URL url = new URL("http://dev.bukkit.org/server-mods/serversigns/files/");
        URLConnection con = url.openConnection();
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        HTMLEditorKit editorKit = new HTMLEditorKit();
        HTMLDocument htmlDoc = new HTMLDocument();
        // Tells the Swing parser to ignore a charset declared in the page instead of throwing
        // ChangedCharSetException.
        htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            editorKit.read(br, htmlDoc, 0);
        } finally {
            // Closing in finally releases the connection stream even when parsing fails.
            br.close();
        }
        HTMLDocument.Iterator iter = htmlDoc.getIterator(HTML.Tag.A);
        while (iter.isValid()) {
            // Text is read by document offsets, so value is the visible link text, not the href.
            String value = htmlDoc.getText(iter.getStartOffset(), iter.getEndOffset() - iter.getStartOffset());
            if (value.contains("ServerSigns")) {
                return value;
            }
            iter.next();
        }
        return null;
    }
}
