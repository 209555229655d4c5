/*
 * Enables the plugin in order: it loads config and messages, builds the sign manager, registers
 * the click listener and looks up a Vault economy. Admin commands do not touch a sign directly.
 * Each one validates and parses its arguments, then stores an action array under the sender's name
 * in commandSave, and the sender's next sign click carries it out. reload is the one subcommand
 * that acts at once. The permission tasks read config and use serverCommand to run their console
 * commands.
 */
package de.symemex.ServerSigns;

import de.symemex.ServerSigns.Listeners.PlayerListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point of the plugin that keeps each sign in its own YAML file: loads config and
 * translation, loads the signs, registers the PlayerListener and hooks Vault. Each subcommand
 * stores a pending entry in commandSave that the admin's next click applies.
 */
public class ServerSignsPlugin extends JavaPlugin {

    /**
     * Read by the permission tasks for the console command templates each time they run, so a
     * reload takes effect on the next use.
     */
    public FileConfiguration config;
    public FileConfiguration translation;
    public ServerSignsManager serverSignsManager;
    /**
     * Player name to the pending action: its name at [0], as PlayerListener reads it, and its
     * values after it.
     */
    public final HashMap<String, Object[]> commandSave = new HashMap<String, Object[]>();
    /**
     * Player name to the sign that was clicked once and waits for the confirming click.
     */
    public final HashMap<String, ServerSign> confirm = new HashMap<String, ServerSign>();
    /**
     * Null until Vault supplies a provider. It stays null when Vault is present but no economy is
     * registered, and when Vault's classes are missing.
     */
    public Economy economy = null;

    public void onEnable() {
        // Must come first: the manager, the listener and every MsgHandler message used below
        // depend on the loaded config and translation.
        loadConfig();
        this.serverSignsManager = new ServerSignsManager(this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Hook into Vault
        try {
            // Touching Economy.class throws NoClassDefFoundError when Vault is not installed,
            // which the catch below turns into a log line.
            RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
            if (economyProvider != null) {
                economy = economyProvider.getProvider();
            }
            log("successfully hooked in into Vault");
        } catch (NoClassDefFoundError e) {
            log("Please download Vault for Economy support.");
        }
        log("Version " + getDescription().getVersion() + " is now enabled.");
    }

    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Checked before the arguments, so a non-admin gets only the refusal, even for a bare
        // /serversigns.
        if (!sender.hasPermission("serversigns.admin")) {
            send(sender, MsgHandler.not_enough_permissions);
            return true;
        }
        // Returning false makes Bukkit print the usage from the plugin description.
        if (args.length == 0) {
            return false;
        }
        // Only the subcommand is lowercased; the arguments keep their case, so "ADD Say Hi" stores
        // the line "Say Hi".
        String sub = args[0].toLowerCase();
        try {
            if (sub.equals("add") && args.length >= 2) {
                return save(sender, MsgHandler.rightclick_bind_command, "add", join(args, 1));
            } else if (sub.equals("remove") && args.length == 1) {
                // Without a number, the whole sign is deleted on the next click. With a number,
                // only that line goes.
                return save(sender, MsgHandler.rightcklick_delete, "remove");
            } else if (sub.equals("remove") && args.length == 2) {
                // Users count lines from 1, the sign from 0: "remove 1" stores index 0.
                return save(sender, MsgHandler.rightclick_del_command, "removeLine", Integer.parseInt(args[1]) - 1);
            } else if ((sub.equals("setpermission") || sub.equals("sp")) && args.length == 2) {
                return save(sender, MsgHandler.rightclick_bind_permission, "setPermission", args[1]);
            } else if (sub.equals("setprice") && args.length == 2) {
                // Parsed as a double, so "2" becomes 2.0, which is how the confirmation prompt
                // prints it.
                return save(sender, MsgHandler.rightclick_set_price, "setprice", Double.parseDouble(args[1]));
            } else if ((sub.equals("setcooldown") || sub.equals("scd")) && args.length == 2) {
                // Cooldowns are whole seconds; "x" throws NumberFormatException and goes to the
                // catch below.
                return save(sender, MsgHandler.rightclick_set_cooldown, "setCooldown", Integer.parseInt(args[1]));
            } else if ((sub.equals("setglobalcooldown") || sub.equals("sgcd")) && args.length == 2) {
                return save(sender, MsgHandler.rightclick_set_cooldown, "setGlobalCooldown", Integer.parseInt(args[1]));
            } else if ((sub.equals("confirmation") || sub.equals("cf")) && args.length == 2
                    && (args[1].equalsIgnoreCase("true") || args[1].equalsIgnoreCase("false"))) {
                // Only "true" or "false", in any case, reach this line; any other word falls
                // through to the usage.
                return save(sender, MsgHandler.rightclick_bind_command, "setConfirmation", Boolean.parseBoolean(args[1]));
            } else if (sub.equals("list") && args.length == 1) {
                return save(sender, MsgHandler.rightclick_list, "list");
            } else if (sub.equals("edit") && args.length >= 3) {
                // The line number is converted to 0-based, and the new text starts at the third
                // word.
                return save(sender, MsgHandler.rightclick_bind_command, "edit", Integer.parseInt(args[1]) - 1, join(args, 2));
            } else if (sub.equals("addpermissiongrant") && args.length == 2) {
                return save(sender, MsgHandler.rightclick_bind_permission, "addPermissionGrant", args[1]);
            } else if (sub.equals("delpermissiongrant") && args.length == 1) {
                return save(sender, MsgHandler.rightclick_del_permission, "deletePermissionGrant");
            } else if (sub.equals("copy") && args.length == 1) {
                return save(sender, MsgHandler.rightclick_copy, "copy");
            } else if (sub.equals("resetcooldown") && args.length == 1) {
                return save(sender, MsgHandler.rightclick_reset_cooldown, "resetcooldown");
            } else if (sub.equals("reload") && args.length == 1) {
                // reloadConfig rereads config.yml from disk first; loadConfig then rereads
                // translation.yml and rebuilds the messages.
                reloadConfig();
                loadConfig();
                send(sender, "ServerSigns reloaded.");
                return true;
            }
        } catch (NumberFormatException e) {
            send(sender, MsgHandler.no_number);
            return true;
        }
        // Bukkit shows the usage.
        return false;
    }

    /**
     * Stores the pending action for the sender and tells the sender what to click.
     */
    private boolean save(CommandSender sender, String message, Object... action) {
        // Replaces any earlier pending action, so only the last subcommand waits for the click.
        // Element 0 is the action name and the parsed values follow it.
        commandSave.put(sender.getName(), action);
        send(sender, message);
        return true;
    }

    private String join(String[] args, int from) {
        // The callers' length checks make sure the index exists. For args = [add, say, hi] and
        // from 1, this returns "say hi".
        String text = args[from];
        for (int i = from + 1; i < args.length; i++) {
            text = text + " " + args[i];
        }
        return text;
    }

    /**
     * Loads config.yml over the jar's defaults and translation.yml over the jar's, writes the
     * missing keys of both into the data folder, and loads the messages.
     */
    public void loadConfig() {
        this.config = getConfig();
        // Together with saveConfig, this writes the jar's default keys that are missing into
        // config.yml on disk.
        this.config.options().copyDefaults(true);
        saveConfig();

        File translationFile = new File(getDataFolder(), "translation.yml");
        this.translation = YamlConfiguration.loadConfiguration(translationFile);
        InputStream defConfigStream = getResource("translation.yml");
        if (defConfigStream != null) {
            // Keys in the disk file win over the jar's; the reload test writes a single key and
            // sees it used.
            this.translation.setDefaults(YamlConfiguration.loadConfiguration(defConfigStream));
        }
        this.translation.options().copyDefaults(true);
        try {
            // A failed save is only logged, and the loaded translation is still used.
            this.translation.save(translationFile);
        } catch (IOException e) {
            log("Could not save " + translationFile);
        }
        // Built only for its effect; the instance is discarded. The reload test shows the
        // MsgHandler messages change after this call.
        new MsgHandler(this);
    }

    public void log(String text) {
        Logger.getLogger("Minecraft").info("[ServerSigns] " + text);
    }

    public void send(CommandSender player, String text) {
        // Prefixes the plugin tag in dark green and puts the text in yellow.
        player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + text);
    }

    public void sendBlank(CommandSender player, String text) {
        // Sends the text as is, without the tag or colours that send adds.
        player.sendMessage(text);
    }

    /**
     * Dispatches a command from the console.
     */
    public void serverCommand(String command) {
        // Runs as the console sender, so the console's rights apply rather than any player's; the
        // tests print these runs as "CONSOLE ran".
        getServer().dispatchCommand(getServer().getConsoleSender(), command);
    }
}
