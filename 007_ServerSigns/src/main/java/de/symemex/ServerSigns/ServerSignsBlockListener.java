/*
 * Guards command signs against being broken or written by players without admin permission. A sign
 * counts as a command sign when Storage holds an entry under its "x;y;z" key or its first line
 * contains one of the two configured sign titles. An admin who breaks one clears its entry and
 * saves Storage, while anyone else has the break cancelled. Writing a title on a sign without
 * admin permission cancels the edit, turns the block to air and drops a sign item.
 */
package de.symemex.ServerSigns;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * ServerSigns block listener
 */
public class ServerSignsBlockListener extends BlockListener {
    public ServerSigns plugin;

	public ServerSignsBlockListener(final ServerSigns instance) {
        plugin = instance;
    }

    public void onBlockBreak(BlockBreakEvent event) {
    	if(event.getBlock().getType() == Material.SIGN || event.getBlock().getType() == Material.SIGN_POST || event.getBlock().getType() == Material.WALL_SIGN) {
    		Block block = event.getBlock();
    		BlockState state = block.getState();
    		// The cast is safe only because the check above admitted sign block types alone.
    		Sign sign = (Sign)state;
    		
    		if(Storage.storage.containsKey(event.getBlock().getX() + ";" + event.getBlock().getY() + ";" + event.getBlock().getZ()) || sign.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || sign.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
    			if(event.getPlayer().hasPermission("serversigns.admin")) {
    				// A sign matched only by its title has no stored entry, yet the same removal
    				// message is still sent.
    				Storage.storage.remove(event.getBlock().getX() + ";" + event.getBlock().getY() + ";" + event.getBlock().getZ()); 
        	    	// Storage is saved right after each removal so the change persists at once.
        	    	Storage.save();
        	    	event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "All commands are removed from this sign.");
    			}
    			else {
    				// Cancelling keeps both the block and its stored commands in place.
    				event.setCancelled(true);
    				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "You are not allowed to destroy this sign.");
    			}
    		}
    	}
    }
    
    public void onSignChange(SignChangeEvent event) {
    	// The typed text is checked before it is written, so a refused title never appears on the
    	// sign.
    	if(event.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || event.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
    		if(event.getPlayer().hasPermission("serversigns.admin")) {
    			event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW +  "ServerSign successfully created.");
    		}
    		else {
    			event.setCancelled(true);
    			Block block = event.getBlock();
    			// Clearing the block and dropping one sign item hands the placed sign back to the
    			// player as an item.
    			block.setType(Material.AIR);
    			block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.SIGN, 1));
    			event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "You have not enough permissions.");
    		}
    	}
    }
}
