/*
 * Guards plugin signs against breaking and registers new ones from typed text. On a break, a sign
 * counts as protected if storage has an entry at its location or its first line contains one of
 * the two configured titles. Only serversigns.admin may break such a sign, and doing so also drops
 * its storage entry. When a sign is written with a title, admins get a storage entry built from
 * lines two to four. Anyone else has the edit cancelled and the sign popped off as an item.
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

	public ServerSignsBlockListener(ServerSigns instance) {
		this.plugin = instance;
	}

	@Override
	public void onBlockBreak(BlockBreakEvent event) {
		if (event.getBlock().getType() == Material.SIGN
				|| event.getBlock().getType() == Material.SIGN_POST
				|| event.getBlock().getType() == Material.WALL_SIGN) {
			Block block = event.getBlock();
			BlockState state = block.getState();
			// The cast holds because the type check above limits this to sign blocks.
			Sign sign = (Sign) state;
			Location location = block.getLocation();
			SvSign svSign = plugin.storage.getSign(location);
			if (svSign != null
					|| sign.getLine(0).contains(
							plugin.config.getString("sign_titles.player_command"))
					|| sign.getLine(0).contains(
							plugin.config.getString("sign_titles.server_command"))) {

				if (event.getPlayer().hasPermission("serversigns.admin")) {
					plugin.storage.remove(svSign);
					event.getPlayer().sendMessage(
							ChatColor.DARK_GREEN + "[ServerSigns] "
									+ ChatColor.YELLOW
									+ "All commands are removed from this sign.");
				} else {
					// Cancelling keeps the sign and its stored commands in place.
					event.setCancelled(true);
					event.getPlayer().sendMessage(
							ChatColor.DARK_GREEN + "[ServerSigns] "
									+ ChatColor.YELLOW
									+ "You are not allowed to destroy this sign.");
				}
			}
		}
	}

	@Override
	public void onSignChange(SignChangeEvent event) {
		if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command"))
				|| event.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
			if (event.getPlayer().hasPermission("serversigns.admin")) {
				// An entry left by a sign that vanished without a break gives way to the new sign.
				this.plugin.storage.remove(this.plugin.storage.getSign(event.getBlock().getLocation()));

				// The player title is tested first, so a line containing both titles creates a
				// player command.
				if (event.getLine(0).contains(plugin.config.getString("sign_titles.player_command"))) {
					// Lines two to four are concatenated with no separator, e.g. "say hel", "lo"
					// and "" give "say hello".
					this.plugin.storage.add(event.getBlock().getLocation(),
							event.getLine(1) + event.getLine(2)
									+ event.getLine(3));
				} else {
					// SvSign checks the "<server> " prefix to flag the sign as a server command.
					// The player listener strips the same prefix before dispatching the command
					// through the console.
					this.plugin.storage.add(event.getBlock().getLocation(),
							"<server> " + event.getLine(1) + event.getLine(2)
									+ event.getLine(3));
				}
				event.getPlayer().sendMessage(
						ChatColor.DARK_GREEN + "[ServerSigns] "
								+ ChatColor.YELLOW
								+ "ServerSign successfully created.");
			} else {
				event.setCancelled(true);
				Block block = event.getBlock();
				// The block is cleared and one sign item is dropped, so the player gets the sign
				// back instead of leaving a blank sign.
				block.setType(Material.AIR);
				block.getWorld()
						.dropItemNaturally(block.getLocation(),
								new ItemStack(Material.SIGN, 1));
				event.getPlayer().sendMessage(
						ChatColor.DARK_GREEN + "[ServerSigns] "
								+ ChatColor.YELLOW
								+ "You have not enough permissions.");

			}
		}
	}
}
