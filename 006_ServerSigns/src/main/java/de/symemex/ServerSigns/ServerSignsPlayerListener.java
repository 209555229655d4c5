/*
 * Handles right clicks on sign blocks in two modes. If the clicking player has a pending action in
 * the plugin's command map, it is applied to this sign's storage entry: remove it, set or clear
 * its permission, or add or replace its command. Otherwise a stored sign runs its commands for a
 * player holding one of the accepted permissions. Each command has <player> filled in and a
 * leading slash dropped, then it is either shown as a message, dispatched from the console, or run
 * as the player.
 */
package de.symemex.ServerSigns;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;

public class ServerSignsPlayerListener extends PlayerListener {
	public ServerSigns plugin;

	public ServerSignsPlayerListener(ServerSigns instance) {
		this.plugin = instance;
	}

	@Override
	public void onPlayerInteract(PlayerInteractEvent event) {
		if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			Block block = event.getClickedBlock();
			if (block.getType() == Material.SIGN
					|| block.getType() == Material.SIGN_POST
					|| block.getType() == Material.WALL_SIGN) {
				Player player = event.getPlayer();
				Location location = block.getLocation();
				SvSign svSign = this.plugin.storage.getSign(location);

				// If command is not null, he hasn't right clicked a sign yet!
				if (plugin.command.get(player.getName()) != null) {
					// A "remove" on a sign with no entry keeps the pending action, so the player
					// can click another sign. Every other branch below clears the pending action
					// whatever the outcome.
					if (plugin.command.get(player.getName()).equals("remove")) {
						if (svSign != null) {
							this.plugin.storage.remove(svSign);
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "All commands are removed from this sign.");
							plugin.command.remove(player.getName());
						} else {
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "There are no commands bound on this sign yet.");
						}
					} else if (plugin.command.get(player.getName()).length() >= 15
							&& plugin.command.get(player.getName())
									.substring(0, 14)
									.equalsIgnoreCase("setpermission:")) {
						if (svSign != null) {
							this.plugin.storage
									.updatePermission(
											location,
											plugin.command.get(player.getName())
													.substring(14));
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "The permission was added successfully.");
						} else {
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "This isn't a ServerSign.");
						}
						plugin.command.remove(player.getName());
					} else if (plugin.command.get(player.getName()).length() >= 13
							&& plugin.command.get(player.getName())
									.substring(0, 13)
									.equalsIgnoreCase("delpermission")) {
						if (svSign != null) {
							this.plugin.storage.updatePermission(location, "");
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "The permission was deleted successfully.");
						} else {
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] " + ChatColor.YELLOW
									+ "This isn't a ServerSign.");
						}
						plugin.command.remove(player.getName());
					} else {
						// Any other pending string is treated as a command. It replaces the
						// command of an existing entry or creates a new entry at this sign.
						if (svSign != null) {
							this.plugin.storage.updateCommand(location,
									plugin.command.get(player.getName()));
						} else {
							this.plugin.storage.add(location,
									plugin.command.get(player.getName()));
						}
						plugin.command.remove(player.getName());
						player.sendMessage(ChatColor.DARK_GREEN
								+ "[ServerSigns] " + ChatColor.YELLOW
								+ "The command was added successfully.");
					}
				} else if (svSign != null) {
					ArrayList<String> finalCommands = svSign.getCommands();
					String permission = svSign.getPermission();
					String newCommand;
					if (finalCommands != null) {
						// Any one of these permissions grants use. The playercommand permission
						// only covers signs without a server command.
						if (player.hasPermission("serversigns.use")
								|| player.hasPermission("serversigns.admin")
								|| player.hasPermission(permission)
								|| (!svSign.isServerCommand() && player.hasPermission("serversigns.use.playercommand"))) {
							for (String command : finalCommands) {
								command = formatString(command, player);

								// Check if command equals a message command
								if (command.length() >= 9
										&& command.substring(0, 9).equals(
												"<message>")) {
									player.sendMessage(ChatColor.DARK_GREEN
											+ "[ServerSigns] "
											+ ChatColor.YELLOW
											+ command.replaceFirst("<message> ",
													""));
									continue;
								}

								// Check if command equals a server command
								if (command.length() >= 8
										&& command.substring(0, 8).equals(
												"<server>")) {
									// formatString runs again because the first pass only strips a
									// slash at the very start. For example, "<server> /give
									// <player> 1" becomes "/give p1 1" here and "give p1 1" after
									// the second pass.
									newCommand = command.replaceFirst(
											"<server> ", "");
									newCommand = formatString(newCommand,player);
									ServerSigns.sendToConsole(newCommand);
									continue;
								}

								// Anything without a recognised prefix runs as the player.
								player.performCommand(command);

							}
						} else {
							if (svSign.isServerCommand() || !player.hasPermission("serversigns.use.playercommand")) {
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] " + ChatColor.YELLOW
										+ "You are not allowed to use this sign.");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * replaceAll treats "<player>" as a regular expression and swaps every occurrence. Only one
	 * leading slash is removed, e.g. "//home" becomes "/home".
	 */
	public String formatString(String command, Player player) {
		// Fill information placeholders with life!
		command = command.replaceAll("<player>", player.getName());

		// Remove slash at the beginning
		if (command.startsWith("/")) {
			command = command.replaceFirst("/", "");
		}
		return command;
	}
}
