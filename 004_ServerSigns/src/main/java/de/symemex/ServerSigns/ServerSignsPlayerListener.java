/*
 * Handles right-clicks on sign blocks. If the player has a pending action from the admin command,
 * it is applied to the clicked sign and, in most branches, cleared. Otherwise a stored sign at
 * that spot is used: permissions are checked, the price is charged through iConomy when that
 * plugin is held by the server listener, and then each stored line is sent as a message, run by
 * the console, or run as the player.
 */
package de.symemex.ServerSigns;

import com.iCo6.iConomy;
import com.iCo6.system.Account;
import com.iCo6.system.Accounts;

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
    
    public ServerSignsPlayerListener(ServerSigns instance)
    {
    	plugin = instance;
    }
	
	public void onPlayerInteract(PlayerInteractEvent event)
	{
		if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK))
		{
			Block block = event.getClickedBlock();
			if (block.getType() == Material.SIGN || block.getType() == Material.SIGN_POST || block.getType() == Material.WALL_SIGN)
			{
				Player player = event.getPlayer();
				Location location = block.getLocation();
				SvSign svSign = plugin.storage.getSign(location);
				// A pending action takes priority, so an admin binding a sign does not trigger its
				// commands.
				if (plugin.command.get(player.getName()) != null)
				{
					// If the clicked sign is not stored, the pending "remove" is kept, so the next
					// sign click tries again. The other branches clear their action either way.
					if (plugin.command.get(player.getName()).equals("remove"))
					{
						if (svSign != null)
						{	
							plugin.storage.remove(svSign);
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.commands_removed"));
							plugin.command.remove(player.getName());
						}
						else
						{
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.no_serversign"));
						}
					}
					else if (plugin.command.get(player.getName()).length() >= 15 && plugin.command.get(player.getName()).substring(0, 14).equalsIgnoreCase("setpermission:"))
					{
						if (svSign != null)
						{
							plugin.storage.updatePermission(location, plugin.command.get(player.getName()).substring(14));
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.set_permission"));
						}
						else
						{
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.no_serversign"));
						}
						plugin.command.remove(player.getName());
					}
					else if (plugin.command.get(player.getName()).length() >= 13 && plugin.command.get(player.getName()).substring(0, 13).equalsIgnoreCase("delpermission"))
					{
						if (svSign != null)
						{
							// An empty permission is passed to clear the sign's custom permission.
							plugin.storage.updatePermission(location, "");
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.del_permission"));
						}
						else
						{
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.no_serversign"));
						}
						plugin.command.remove(player.getName());
					}
					else if (plugin.command.get(player.getName()).length() >= 10 && plugin.command.get(player.getName()).substring(0, 9).equalsIgnoreCase("setprice:"))
					{
						if (svSign != null)
						{
							plugin.storage.updatePrice(location, plugin.command.get(player.getName()).substring(9));
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.set_price"));
						}
						else
						{
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.no_serversign"));
						}
						plugin.command.remove(player.getName());
					}
					else
					{
	    				// Any other pending text is command text. Unlike the branches above, this
	    				// one also creates a stored sign at an unstored location.
	    				if (svSign != null)
	    				{
	    					plugin.storage.updateCommand(location, plugin.command.get(player.getName()));
	    				}
	    				else
	    				{
	    					plugin.storage.add(location, plugin.command.get(player.getName()));
	    				}
						plugin.command.remove(player.getName());
						player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.set_command"));
					}
				}
				else if (svSign != null)
				{
					ArrayList<String> finalCommands = svSign.getCommands();
					String permission = svSign.getPermission();
					if (finalCommands != null)
					{
						Accounts accounts = null;
						Account account = null;
						iConomy economy = plugin.serverListener.getiConomy();
						// Use is refused only when the player lacks serversigns.use,
						// serversigns.admin and the sign's own permission, and the sign is a
						// server sign or the player lacks serversigns.use.playercommand. A player
						// holding only serversigns.use.playercommand can therefore use a sign that
						// is not a server sign.
						if (!player.hasPermission("serversigns.use") && !player.hasPermission("serversigns.admin") && !player.hasPermission(permission) && (svSign.isServerCommand() || !player.hasPermission("serversigns.use.playercommand")))
						{
							if (svSign.isServerCommand() || !player.hasPermission("serversigns.use.playercommand"))
							{
								player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.not_enough_permissions"));
							}
						}
						else
						{
							boolean hasEnough = true;
							// With no economy plugin held, hasEnough stays true and the commands
							// run without charge.
							if (economy != null)
							{
								accounts = new Accounts();
							    account = accounts.get(player.getName());
							    double price = 0;
							    try
							    {
							    	// A numeric price such as "10" gives 10.0. A name such as
							    	// "promote" fails here and is resolved from prices.promote to
							    	// 352.0. If the key is missing or not numeric, the price stays
							    	// 0.
							    	price = Double.parseDouble(svSign.getPrice());
							    }
							    catch (NumberFormatException e)
							    {
							    	// the price may name an entry in the "prices" section of the config
							    	try
							    	{
							    		price = Double.parseDouble(plugin.config.getString("prices." + svSign.getPrice()));
							    	}
							    	catch (NumberFormatException | NullPointerException ex)
							    	{
							    	}
							    }
							    if (account.getHoldings().hasEnough(price))
							    {
									account.getHoldings().subtract(price);
							    }
							    else
							    {
							    	hasEnough = false;
							    	player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + plugin.config.getString("strings.not_enough_money"));
							    }
							}
							// Commands run only after the charge has succeeded; a refused charge
							// runs nothing.
							if (hasEnough)
							{
								for (String commandLine : finalCommands)
								{
			    					commandLine = formatString(commandLine, player);
			    					if (commandLine.length() >= 9 && commandLine.substring(0, 9).equals("<message>"))
			    					{
			    						// replaceFirst drops the marker and the space after it:
			    						// "<message> Hi" gives "Hi".
			    						player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + commandLine.replaceFirst("<message> ", ""));
			    					}
			    					else if (commandLine.length() >= 8 && commandLine.substring(0, 8).equals("<server>"))
			    					{
			    						// Trace of "<server> /give <player> 1" for player Steve:
			    						// the first format gives "<server> /give Steve 1",
			    						// stripping the marker gives "/give Steve 1", and the
			    						// second format removes the slash to give "give Steve 1".
			    						commandLine = commandLine.replaceFirst("<server> ", "");
			    						commandLine = formatString(commandLine, player);
			    						ServerSigns.sendToConsole(commandLine);
			    					}
			    					else
			    					{
			    						player.performCommand(commandLine);
			    					}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces every <player> token with the player's name (replaceAll takes a regex, and this
	 * token has no special characters), then removes one leading slash so the text can be
	 * dispatched as a command.
	 */
	public String formatString(String command, Player player)
	{
		command = command.replaceAll("<player>", player.getName());
		if (command.startsWith("/"))
		{
			command = command.replaceFirst("/", "");
		}
		
		return command;
	}
}
