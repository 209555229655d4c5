/*
 * Protects blocks that have a stored entry and turns newly written signs into stored entries.
 * Breaking a block that the player listener accepts looks up its entry: admins delete it, and
 * anyone else has the break cancelled. Writing a sign whose first line contains one of the two
 * configured titles stores the remaining lines for admins, while other players lose the sign and
 * get it back as a dropped item.
 */
package de.symemex.ServerSigns;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * ServerSigns BlockListener
 * Listens to redstone changes, signbuilding & signbreaking
 */
public class ServerSignsBlockListener extends BlockListener {

	public ServerSigns plugin;

	public ServerSignsBlockListener(final ServerSigns instance) {
		plugin = instance;
	}

	@Override
	public void onBlockBreak(BlockBreakEvent event) {
		Block block = event.getBlock();
		// Only blocks accepted by the player listener's isEnabled are looked up in storage.
		if (plugin.playerListener.isEnabled(block)) {
			Location location = block.getLocation();
			SvSign svSign = plugin.storage.getSign(location);
			if (svSign != null) {
				if (event.getPlayer().hasPermission("serversigns.admin")) {
					plugin.storage.remove(svSign);
					event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.commands_removed);
				} else {
					event.setCancelled(true);
					event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.cannot_destroy);
				}
			}
		}
	}

	@Override
	public void onSignChange(SignChangeEvent event) {
		if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || event.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
			if (event.getPlayer().hasPermission("serversigns.admin")) {
				// If the first line contains both titles, the player form is chosen.
				if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command"))) {
					plugin.storage.add(event.getBlock().getLocation(), event.getLine(1) + event.getLine(2) + event.getLine(3));
				} else {
					plugin.storage.add(event.getBlock().getLocation(), "<server> " + event.getLine(1) + event.getLine(2) + event.getLine(3));
				}
				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.serversign_created);
			} else {
				event.setCancelled(true);
				Block block = event.getBlock();
				// Cancelling alone would only drop the text, so the block is cleared and one sign
				// item dropped to give the material back.
				block.setType(Material.AIR);
				block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.SIGN, 1));
				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + ServerSignsMsgHandler.not_enough_permissions);
			}
		}
	}
}
