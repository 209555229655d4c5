package de.symemex.ServerSigns;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * ServerSigns block listener
 * 
 */
public class ServerSignsBlockListener implements Listener {
    public ServerSigns plugin;

    public ServerSignsBlockListener (ServerSigns instance) {
        plugin = instance;
    }

    /**
     * On Block Break
     * @param event of BlockBreakEvent
     */
    @EventHandler
    public void onBlockBreak (BlockBreakEvent event) {
        Block block = event.getBlock();

        if (plugin.playerListener.isEnabled(block)) {
            Location location = block.getLocation();
            SvSign svSign = plugin.storage.getSign(location);

            // Blocks without a stored entry break normally.
            if (svSign == null) return;

            if ( event.getPlayer().hasPermission("serversigns.admin")) {
                plugin.storage.remove(svSign);
                event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.msgHandler.commands_removed);
            } else {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.msgHandler.cannot_destroy);
            }
        }
    }

    /**
     * On Sign Change
     * @param event of SignChangeEvent
     */
    @EventHandler
    public void onSignChange (SignChangeEvent event) {

    	// The player title is tested first below, so a line containing both titles makes a player
    	// sign.
    	if(
    			event.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) ||
    			event.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))
    	) {
            if (event.getPlayer().hasPermission("serversigns.admin")) {
                // An entry left by a sign that vanished without a break gives way to the new sign.
                plugin.storage.remove(plugin.storage.getSign(event.getBlock().getLocation()));
            	
                if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command"))) {
                  // The lines are joined with no separator: "say hel", "lo" and "" give "say
                  // hello".
                  plugin.storage.add(event.getBlock().getLocation(), event.getLine(1) + event.getLine(2) + event.getLine(3));
                } else {
                  plugin.storage.add(event.getBlock().getLocation(), "<server> " + event.getLine(1) + event.getLine(2) + event.getLine(3));
                }

                event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.msgHandler.serversign_created);
            } else {
            	
                // on cancel drop sign but do not create serversign 
                event.setCancelled(true);
                Block block = event.getBlock();
                
                // Clears the block and drops one sign item, so a non-admin gets the sign back but
                // no entry is created.
                block.setType(Material.AIR);
                block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.SIGN, 1));

                event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.msgHandler.not_enough_permissions);
            }
        }
    }
}
