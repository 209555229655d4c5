// Stand-in server (no Bukkit server can be had here): starts the iConomy stand-in, registers a
// Vault Economy over its balances, loads and enables the plugin jar given, then reads typed lines
// from standard input; one tick passes after each line. `stop` or the end of input disables the
// plugins. The lines are listed in README.md.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.iCo6.iConomy;
import com.iCo6.system.Accounts;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public class StandInServer {
    public final Server server = new Server();
    private final Map<Block, Integer> currents = new HashMap<Block, Integer>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer host = new StandInServer(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            host.line(line);
        }
        host.stop();
    }

    public StandInServer(File pluginJar) throws Exception {
        PluginManager pm = server.getPluginManager();
        iConomy bank = new iConomy();
        bank.init(server, new PluginDescriptionFile("iConomy", "6", iConomy.class.getName()), getClass().getClassLoader());
        pm.addPlugin(bank);
        server.getServicesManager().register(Economy.class, new Economy() {
            public boolean has(String name, double amount) {
                return new Accounts().get(name).getHoldings().hasEnough(amount);
            }

            public void withdrawPlayer(String name, double amount) {
                new Accounts().get(name).getHoldings().subtract(amount);
            }
        });
        pm.enablePlugin(bank);
        pm.enablePlugin(pm.loadPlugin(pluginJar));
    }

    /** Carries out one typed line, then lets one tick pass. */
    public void line(String line) {
        String[] w = line.trim().split(" ");
        switch (w[0]) {
            case "perm" -> server.getPlayer(w[1]).grant(w[2]);
            case "money" -> new Accounts().get(w[1]).getHoldings().setBalance(Double.parseDouble(w[2]));
            case "block" -> block(w, 1).setTypeId(Integer.parseInt(w[4]));
            case "power" -> {
                Block block = block(w, 1);
                int current = Integer.parseInt(w[4]);
                if (currents.getOrDefault(block, 0) != current) {
                    currents.put(block, current);
                    server.getPluginManager().callEvent(new BlockRedstoneEvent(block, current));
                }
            }
            case "wait" -> {
                for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                    server.getScheduler().tick();
                }
            }
            case "console" -> server.dispatchCommand(server.getConsoleSender(), line.trim().substring(8).trim());
            case "" -> { }
            default -> player(server.getPlayer(w[0]), w, line.trim().substring(w[0].length()).trim());
        }
        // Time moves only here and in wait, one tick per typed line, whereas a Bukkit server ticks
        // about twenty times a second on its own.
        server.getScheduler().tick();
    }

    private void player(Player player, String[] w, String rest) {
        PluginManager pm = server.getPluginManager();
        switch (w.length > 4 ? w[1] : rest) {
            case "sign" -> {
                Block block = block(w, 2);
                block.setType(Material.SIGN_POST);
                String[] lines = Arrays.copyOf(after(rest, 5).split("\\|", -1), 4);
                Arrays.setAll(lines, i -> lines[i] == null ? "" : lines[i]);
                pm.callEvent(new SignChangeEvent(block, player, lines));
            }
            case "click" -> pm.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(w, 2)));
            case "click air" -> pm.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null));
            case "step" -> pm.callEvent(new PlayerInteractEvent(player, Action.PHYSICAL, block(w, 2)));
            case "break" -> {
                BlockBreakEvent event = new BlockBreakEvent(block(w, 2), player);
                pm.callEvent(event);
                if (!event.isCancelled()) {
                    event.getBlock().setType(Material.AIR);
                }
            }
            default -> player.chat(rest);
        }
    }

    /** The text after the first n words of a player line without its name. */
    private static String after(String rest, int n) {
        String[] parts = rest.split(" ", n);
        return parts.length < n ? "" : parts[n - 1];
    }

    private Block block(String[] w, int from) {
        return server.getWorld("world").getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** Disables every plugin, the iConomy stand-in first. */
    public void stop() {
        // Disables in load order, so iConomy goes off before the plugin jar does; a Bukkit
        // server's shutdown disables plugins in reverse load order.
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.getPluginManager().disablePlugin(plugin);
        }
    }
}
