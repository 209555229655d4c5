// Stand-in for Bukkit's Server: one world named "world", the online players, and the managers
// that plugins are handed. A command that a plugin's plugin.yml names goes to that plugin.
package org.bukkit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();

    public Server() {
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    /** The online player with this name; one who was never seen joins now. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public Player[] getOnlinePlayers() {
        return players.values().toArray(new Player[0]);
    }

    /**
     * Hands the command to the enabled plugin whose plugin.yml names it or an alias of it; when
     * the plugin returns false the sender gets the usage. Any other command is printed.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0];
        for (Plugin plugin : pluginManager.getPlugins()) {
            for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
                Object aliases = command.getValue().get("aliases");
                boolean alias = aliases instanceof List ? ((List<?>) aliases).contains(label) : label.equals(aliases);
                if (plugin.isEnabled() && (command.getKey().equalsIgnoreCase(label) || alias)) {
                    if (!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length))) {
                        sender.sendMessage(String.valueOf(command.getValue().get("usage")).replace("<command>", label));
                    }
                    return true;
                }
            }
        }
        System.out.println(sender.getName() + " ran: /" + commandLine);
        return false;
    }
}
