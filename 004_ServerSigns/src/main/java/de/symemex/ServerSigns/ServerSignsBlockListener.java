/*
 * Protects and creates command signs. When a sign block is broken and it is stored or its first
 * line contains either configured title, an admin's break removes it from storage and anyone
 * else's break is cancelled. When sign text is written with a title on the first line, an admin's
 * sign is stored with lines two to four joined as one command. For anyone else the sign is removed
 * and handed back as an item.
 */
package de.symemex.ServerSigns;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.ItemStack;

public class ServerSignsBlockListener extends BlockListener {
    public ServerSigns plugin;
    
    public ServerSignsBlockListener(ServerSigns instance)
    {
    	plugin = instance;
    }
    
	public void onBlockBreak(BlockBreakEvent event)
	{
		if (event.getBlock().getType() == Material.SIGN || event.getBlock().getType() == Material.SIGN_POST || event.getBlock().getType() == Material.WALL_SIGN)
		{
			Block block = event.getBlock();
			BlockState state = block.getState();
			// The cast relies on the material check above.
			Sign sign = (Sign)state;		
			Location location = block.getLocation();
			SvSign svSign = plugin.storage.getSign(location);
			// A sign is protected even if it is not stored, as long as its first line contains a
			// title.
			if (svSign != null || sign.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || sign.getLine(0).contains(plugin.config.getString("sign_titles.server_command")))
			{
				if (event.getPlayer().hasPermission("serversigns.admin"))
				{
					plugin.storage.remove(svSign);
					event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.commands_removed"));
				}
				else
				{
					// Cancelling keeps the block in place.
					event.setCancelled(true);
					event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.cannot_destroy"));
				}
			}
		}
	}
	
	public void onSignChange(SignChangeEvent event)
	{
		if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || event.getLine(0).contains(plugin.config.getString("sign_titles.server_command")))
		{
			if (event.getPlayer().hasPermission("serversigns.admin"))
			{
				if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command")))
				{
					// Lines are concatenated without separators, so "say hel" + "lo there" + ""
					// gives "say hello there". Spaces between words split across lines must be
					// written on the sign itself.
					plugin.storage.add(event.getBlock().getLocation(), event.getLine(1) + event.getLine(2) + event.getLine(3));
				}
				else
				{
					// The "<server> " prefix makes SvSign flag the sign as a server command, and
					// on use the line is run by the console.
					plugin.storage.add(event.getBlock().getLocation(), "<server> " + event.getLine(1) + event.getLine(2) + event.getLine(3));
				}
				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.serversign_created"));
			}
			else
			{
				// Cancelling alone would leave the sign block standing. It is set to air and one
				// sign item is dropped, so the player gets the sign back.
				event.setCancelled(true);
				Block block = event.getBlock();
				block.setType(Material.AIR);
				block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.SIGN, 1));
				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.not_enough_permissions"));
			}
		}
	}
}
