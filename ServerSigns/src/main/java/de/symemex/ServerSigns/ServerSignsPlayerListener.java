/*
 * Handles right-clicks on blocks whose type id appears in the config, in one of two modes. If
 * plugin.command holds a pending entry for the player, the click edits the sign at that block
 * through plugin.storage, chosen by the entry's keyword prefix, and most branches then clear the
 * entry. Otherwise the stored sign is used: its grant permissions are attached for the duration,
 * cooldowns and access are checked, and an optional confirmation or iConomy charge applies. Each
 * command is then sent as a message, run on the console or performed by the player, and the use
 * times are saved.
 */
package de.symemex.ServerSigns;

import com.iCo6.iConomy;
import com.iCo6.system.Account;
import com.iCo6.system.Accounts;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Reaches storage, config, pending edit entries and pending confirmations through the plugin
 * reference given at construction.
 */
public class ServerSignsPlayerListener extends PlayerListener {

	public ServerSigns plugin;

	public ServerSignsPlayerListener(ServerSigns instance) {
		plugin = instance;
	}

	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		// Only right-clicks on a block are handled; every other action is ignored.
		if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			Block b = event.getClickedBlock();
			// Filters by block type before any storage lookup, so clicks on other blocks never
			// scan the sign list.
			if (isEnabled(b)) {
				Player player = event.getPlayer();
				Location l = b.getLocation();
				// Null when no sign is stored at this exact location; every branch below that
				// needs the sign checks for that first.
				SvSign s = plugin.storage.getSign(l);
				// Stays null without a sign, so code reading commands runs only inside s != null
				// checks.
				ArrayList<String> commands = null;
				if (s != null)
					commands = s.getCommands();
				// A pending entry, keyed by player name, puts the player in edit mode, so this
				// click applies the entry instead of using the sign.
				if (plugin.command.get(player.getName()) != null) {
					// remove from signs.dat
					if ((plugin.command.get(player.getName()).length() >= 6)
							&& plugin.command.get(player.getName())
									.substring(0, 6)
									.equalsIgnoreCase("remove")) {
						if (s != null) {
							// Length 6 is the bare "remove", which deletes the whole sign;
							// anything longer is read as a line number starting at index 7, e.g.
							// "remove 3" gives "3", which becomes index 2.
							if (plugin.command.get(player.getName()).length() >= 7) {
								try {
									// Line numbers start at 1 for the player and are shifted to
									// zero-based before being compared with the command count.
									if ((Integer.parseInt(plugin.command.get(
											player.getName()).substring(7)) - 1) < commands
											.size()) {
										plugin.storage
												.removeCommand(
														l,
														Integer.parseInt(plugin.command
																.get(player
																		.getName())
																.substring(7)) - 1);
										player.sendMessage(ChatColor.DARK_GREEN
												+ "[ServerSigns] "
												+ ChatColor.YELLOW
												+ plugin.config
														.getString("strings.del_command"));
									} else
										player.sendMessage(ChatColor.DARK_GREEN
												+ "[ServerSigns] "
												+ ChatColor.YELLOW
												+ plugin.config
														.getString("strings.line_not_found"));
								} catch (NumberFormatException e) {
									player.sendMessage(ChatColor.DARK_GREEN
											+ "[ServerSigns] "
											+ ChatColor.YELLOW
											+ plugin.config
													.getString("strings.no_number"));
								}
							} else {
								// Deletes the whole SvSign, with its permission, price and
								// cooldown settings, and saves the file.
								plugin.storage.remove(s);
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.commands_removed"));
							}
							// Cleared only when a sign was found; clicking a block with no sign
							// leaves the remove entry pending for the next click.
							plugin.command.remove(player.getName());
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
					} else if ((plugin.command.get(player.getName()).length() >= 15)
							&& plugin.command.get(player.getName())
									.substring(0, 14)
									.equalsIgnoreCase("setpermission:")) {
						// The 14-character "setpermission:" prefix and the length of at least 15
						// ensure a non-empty node, e.g. "setpermission:my.node" stores "my.node".
						if (s != null) {
							// set permission node
							plugin.storage.updatePermission(l, plugin.command
									.get(player.getName()).substring(14));
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.set_permission"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						// Unlike remove, this entry is cleared whether or not a sign was found.
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 13)
							&& plugin.command.get(player.getName())
									.substring(0, 13)
									.equalsIgnoreCase("delpermission")) {
						if (s != null) {
							// delete permission node
							plugin.storage.updatePermission(l, "");
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.del_permission"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 10)
							&& plugin.command.get(player.getName())
									.substring(0, 9)
									.equalsIgnoreCase("setprice:")) {
						// The price is stored as raw text. At use time it is read either as a
						// number or as a key under "prices." in the config, e.g. "setprice:vip" is
						// looked up as "prices.vip".
						if (s != null) {
							// set price
							plugin.storage.updatePrice(l, plugin.command
									.get(player.getName()).substring(9));
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.set_price"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 12)
							&& plugin.command.get(player.getName())
									.substring(0, 12)
									.equalsIgnoreCase("setcooldown:")) {
						// The value is in seconds and is multiplied by 1000 when checked against
						// milliseconds, e.g. "setcooldown:30" blocks each player for 30000 ms.
						if (s != null) {
							// set per-player cooldown
							try {
								plugin.storage.updateCooldown(l, Integer
										.parseInt(plugin.command.get(
												player.getName()).substring(12)));
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.set_cooldown"));
							} catch (NumberFormatException e) {
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.no_number"));
							}
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 18)
							&& plugin.command.get(player.getName())
									.substring(0, 18)
									.equalsIgnoreCase("setglobalcooldown:")) {
						// The global cooldown counts from the last use by any player, not per
						// player.
						if (s != null) {
							// set global cooldown
							try {
								plugin.storage.updateGlobalCooldown(l, Integer
										.parseInt(plugin.command.get(
												player.getName()).substring(18)));
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.set_cooldown"));
							} catch (NumberFormatException e) {
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.no_number"));
							}
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 14)
							&& plugin.command.get(player.getName())
									.substring(0, 13)
									.equalsIgnoreCase("confirmation:")) {
						// Boolean.parseBoolean gives true only for "true" in any case, so
						// "confirmation:yes" stores false.
						if (s != null) {
							// set whether using the sign needs a confirmation
							plugin.storage.updateConfirmation(l, Boolean
									.parseBoolean(plugin.command.get(
											player.getName()).substring(13)));
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.set_command"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if (plugin.command.get(player.getName())
							.equals("list")) {
						// list all commands of a serversign
						if (s != null) {
							// Only the exact, case-sensitive text "list" reaches here, and lines
							// are shown numbered from 1 to match remove and edit.
							for (int i = 0; i < commands.size(); i++)
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] " + "line " + (i + 1)
										+ ": " + ChatColor.YELLOW
										+ commands.get(i));
							// The list entry is cleared only when a sign was found.
							plugin.command.remove(player.getName());
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
					} else if ((plugin.command.get(player.getName()).length() >= 8)
							&& plugin.command.get(player.getName())
									.substring(0, 5).equalsIgnoreCase("edit:")) {
						if (s != null) {
							// The format is edit:<line>:<command>. For example "edit:2:say hi"
							// splits into ["edit","2","say hi"] and replaces line 2, which is
							// index 1. The command keeps any colons of its own.
							String[] a = plugin.command.get(player.getName())
									.split(":", 3);
							// A missing part, such as "edit:2" with no command, throws
							// ArrayIndexOutOfBoundsException, a subclass of
							// IndexOutOfBoundsException, so it is reported as line_not_found.
							try {
								plugin.storage.editCommand(l,
										Integer.parseInt(a[1]) - 1, a[2]);
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.edit_command"));
							} catch (NumberFormatException e) {
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.no_number"));
							} catch (IndexOutOfBoundsException e) {
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.line_not_found"));
							}
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 20)
							&& plugin.command.get(player.getName())
									.substring(0, 19)
									.equalsIgnoreCase("addpermissiongrant:")) {
						// Adds one node per entry after the 19-character "addpermissiongrant:"
						// prefix; repeat the entry to add more nodes.
						if (s != null) {
							// add permission granted while using the sign
							plugin.storage
									.updateGrantPermission(
											l,
											plugin.command
													.get(player.getName())
													.substring(19));
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.set_permission"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else if ((plugin.command.get(player.getName()).length() >= 18)
							&& plugin.command.get(player.getName())
									.substring(0, 18)
									.equalsIgnoreCase("delgrantpermission")) {
						// "delgrantpermission:node" removes that one node, while any other text
						// starting with the 18-character keyword removes all granted nodes.
						if (s != null) {
							// remove one or all granted permissions
							if (plugin.command
									.get(player.getName())
									.startsWith("delgrantpermission:"))
								plugin.storage
										.removeGrantPermission(
												l,
												plugin.command.get(
														player.getName())
														.substring(19));
							else
								plugin.storage.removeAllGrantPermission(l);
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.del_permission"));
						} else
							player.sendMessage(ChatColor.DARK_GREEN
									+ "[ServerSigns] "
									+ ChatColor.YELLOW
									+ plugin.config
											.getString("strings.no_serversign"));
						plugin.command.remove(player.getName());
					} else {
						// add command to existing SvSign or create a new one
						if (s != null) {
							// Any entry matching no keyword above is stored as a new command line,
							// appended after the existing ones.
							plugin.storage.updateCommand(l,
									plugin.command.get(player.getName()));
						} else {
							// With no sign at the block, a new sign is created holding this text
							// as its first command.
							plugin.storage.add(l,
									plugin.command.get(player.getName()));
						}
						plugin.command.remove(player.getName());
						player.sendMessage(ChatColor.DARK_GREEN
								+ "[ServerSigns] "
								+ ChatColor.YELLOW
								+ plugin.config
										.getString("strings.set_command"));
					}
				} else {
					// In use mode nothing happens when no sign is stored at the block.
					if (s != null) {
						// temporarily grant the sign's permissions
						ArrayList<String> grantPermissions = s
								.getGrantPermissions();
						// Only permissions the player lacked are granted and recorded, so the
						// revoke afterwards removes only those attachments. Granting happens
						// before the permission check below, so a granted node also counts there.
						ArrayList<PermissionAttachment> freePerms = new ArrayList<PermissionAttachment>();
						if (grantPermissions != null) {
							for (String perm : grantPermissions) {
								if (!player.hasPermission(perm)) {
									// Each attachment is owned by this plugin and sets the node to
									// true until it is removed in the finally block.
									freePerms.add(player.addAttachment(plugin, perm, true));
								}
							}
						}
						String permission = s.getPermission();
						// The finally block revokes the grants however this block exits, including
						// after a failed check or an exception.
						try {
						// A sign without a command list only grants and then revokes its
						// permissions.
						if (commands != null) {
							// if ServerSign has commands
							// iConomy
							iConomy iConomy = plugin.serverListener
									.getiConomy();
							boolean ready = false;
							// Both cooldowns, in seconds, must have passed. E.g. a 5-second
							// cooldown last used 3000 ms ago gives 3000 < 5000, which is not
							// ready.
							if ((((System.currentTimeMillis() - s
									.getLastGlobalUse()) >= (s
									.getGlobalcooldown() * 1000)))
									&& (((System.currentTimeMillis() - s
											.getLastUse(player.getName())) >= (s
											.getCooldown() * 1000))))
								ready = true;
							// Access is granted by the general use or admin node, by the sign's
							// own permission, or by the player-command node for signs that are not
							// server commands.
							if (ready) {
								// player may use this sign
								if (player.hasPermission("serversigns.use")
										|| player.hasPermission("serversigns.admin")
										|| player.hasPermission(permission)
										|| (!s.isServerCommand() && player
												.hasPermission("serversigns.use.playercommand"))) {
									boolean allowed = true;
									// A confirmation sign only records itself in plugin.confirm
									// under the player's name; nothing is charged or run on this
									// click.
									if (s.isConfirmation()) {
										// wait for /serversigns yes, which charges and runs
										allowed = false;
										plugin.confirm.put(player.getName(), s);
										player.sendMessage(ChatColor.DARK_GREEN
												+ "[ServerSigns] "
												+ ChatColor.YELLOW
												+ plugin.config
														.getString("strings.need_confirmation"));
									} else if (iConomy != null) {
										// Charging applies only when the iConomy plugin is
										// present; without it the sign is free.
										Accounts accounts = new Accounts();
										Account account = accounts.get(player
												.getName());
										double price = 0;
										// The price is read first as a number, e.g. "10.5".
										// Otherwise it is read as a config key, so "vip" with
										// prices.vip set to 25 costs 25. If both fail the price
										// stays 0; Double.parseDouble throws NullPointerException
										// for a missing key, which is caught.
										try {
											price = Double.parseDouble(s
													.getPrice());
										} catch (NumberFormatException e) {
											try {
												price = Double.parseDouble(plugin.config
														.getString("prices."
																+ s.getPrice()));
											} catch (NumberFormatException | NullPointerException d) {
											}
										}
										// The money is subtracted only after hasEnough succeeds,
										// so a balance never goes below the price through this
										// path.
										if (account.getHoldings().hasEnough(
												price))
											account.getHoldings().subtract(
													price);
										else {
											// No commands run and no use times are recorded, so a
											// refused payment does not start a cooldown.
											allowed = false;
											player.sendMessage(ChatColor.DARK_GREEN
													+ "[ServerSigns] "
													+ ChatColor.YELLOW
													+ plugin.config
															.getString("strings.not_enough_money"));
										}
									}
									if (allowed) {
										// Commands run in their stored order, one by one.
										for (String cmd : commands) {
											// Replaces <player> and drops a leading slash before
											// the prefix checks.
											cmd = formatString(cmd, player);
											// "<message> Hi <player>" is sent to the player as "Hi
											// Steve"; only the first "<message> " with its
											// trailing space is removed.
											if (cmd.length() >= 9
													&& cmd.substring(0, 9)
															.equals("<message>")) {
												player.sendMessage(ChatColor.DARK_GREEN
														+ "[ServerSigns] "
														+ ChatColor.YELLOW
														+ cmd.replaceFirst(
																"<message> ",
																""));
											} else if (cmd.length() >= 8
													&& cmd.substring(0, 8)
															.equals("<server>")) {
												// The text after "<server> " runs on the console
												// with full rights, not as the player.
												cmd = cmd.replaceFirst(
														"<server> ", "");
												cmd = formatString(cmd, player);
												ServerSigns.sendToConsole(cmd);
											} else {
												// Any other command runs as the player, with the
												// player's own permissions plus the temporary
												// grants.
												player.performCommand(cmd);
											}
										}
										// Both times are recorded only after the commands have
										// run; each update rewrites the signs file.
										plugin.storage
												.updateLastGlobalUse(l);
										plugin.storage.updateLastUse(l,
												player.getName());
									}
								} else if (!s.isServerCommand()
										&& player.hasPermission("serversigns.use.playercommand"))
									;
								else
									player.sendMessage(ChatColor.DARK_GREEN
											+ "[ServerSigns] "
											+ ChatColor.YELLOW
											+ plugin.config
													.getString("strings.not_enough_permissions"));
							} else
								player.sendMessage(ChatColor.DARK_GREEN
										+ "[ServerSigns] "
										+ ChatColor.YELLOW
										+ plugin.config
												.getString("strings.not_ready"));
						}
						} finally {
							// revoke the temporarily granted permissions, also when a
							// command failed
							if (freePerms != null) {
								// Only the attachments created above are removed, so permissions
								// the player already had are left untouched.
								for (PermissionAttachment perm : freePerms) {
									player.removeAttachment(perm);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * E.g. "/give <player> 1" for a player named Steve becomes "give Steve 1"; only the single
	 * leading slash is removed.
	 */
	public String formatString(String command, Player p) {
		command = command.replaceAll("<player>", p.getName());
		if (command.startsWith("/"))
			command = command.replaceFirst("/", "");
		return command;
	}

	public boolean isEnabled(Block b) {
		 // The config is read on every click, so changes to block_ids apply without reloading this
		 // listener.
		 String ids = plugin.config.getString("block_ids");
		 // block_ids is a semicolon-separated list of integer type ids, e.g. "1;2", and each entry
		 // must parse as an integer.
		 String[] splits = ids.split(";");
		 for(String s: splits) {
			 if(b.getTypeId()==Integer.parseInt(s))
				 return true;
		 }
		 return false;
	}
}
