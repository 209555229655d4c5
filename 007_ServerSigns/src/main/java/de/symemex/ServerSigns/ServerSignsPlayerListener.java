package de.symemex.ServerSigns;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerListener;

/**
 * ServerSigns player listener
 */
public class ServerSignsPlayerListener extends PlayerListener {
	public ServerSigns plugin;
	
	public ServerSignsPlayerListener(final ServerSigns instance) {
		plugin = instance;
	}
	
	public void onPlayerInteract(PlayerInteractEvent event) {
		if(event.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			Block block = event.getClickedBlock();
			Player player = event.getPlayer();
			
			if(block.getType() == Material.SIGN || block.getType() == Material.SIGN_POST || block.getType() == Material.WALL_SIGN) {
				// A pending entry stays set until a sign click consumes it, so the player's next
				// sign click always goes to binding or removal rather than use.
				if(plugin.command.get(player.getName()) != null) {
					if(plugin.command.get(player.getName()).equals("remove")) {
						if(Storage.storage.containsKey(block.getX() + ";" + block.getY() + ";" + block.getZ())) {
							Storage.storage.remove(block.getX() + ";" + block.getY() + ";" + block.getZ()); 
							Storage.save();
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "All commands are removed from this sign.");
							plugin.command.remove(player.getName());
						}
						else {
							// The pending "remove" is not cleared here, so the next sign click
							// tries the removal again.
							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "There are no commands bound on this sign yet.");
						}
					}
					else {
						if(Storage.storage.containsKey(block.getX() + ";" + block.getY() + ";" + block.getZ())) {
							// Commands are joined with ';', the same separator split when the sign runs,
							// so a command containing ';' runs as several.
							Storage.storage.put(block.getX() + ";" + block.getY() + ";" + block.getZ(), Storage.storage.get(block.getX() + ";" + block.getY() + ";" + block.getZ()) + ";" + plugin.command.get(player.getName()));
						}
						else {
							Storage.storage.put(block.getX() + ";" + block.getY() + ";" + block.getZ(), plugin.command.get(player.getName()));
						}
						
						Storage.save();
						plugin.command.remove(player.getName());
						player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "The command was added successfully.");
					}
				}
				else {
					BlockState state = block.getState();
		    		Sign sign = (Sign)state;
		    		// This is null when no commands are bound, and the title check below then
		    		// decides alone.
		    		String finalCommand = Storage.storage.get(block.getX() + ";" + block.getY() + ";" + block.getZ()); 
		    		
		    		if(finalCommand != null || sign.getLine(0).contains(plugin.config.getString("sign_titles.player_command")) || sign.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
		    			// Either permission is enough. A denied player only gets a message, and
		    			// the event is not cancelled.
		    			if(!player.hasPermission("serversigns.use") && !player.hasPermission("serversigns.admin")) {
		    				player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + "You are not allowed to use this sign.");
		    			}
		    			else {
		    				if(finalCommand != null) {
		    					// For example, "<message> Hi <player>;/spawn" splits into a chat
		    					// message and a spawn command, run in stored order.
		    					for(String str : finalCommand.split(";")) {
		    						str = formatString(str, player);
		    						
		    						// The length checks keep substring from throwing on short
		    						// parts. For a player named Alex, "<message> Hi <player>"
		    						// shows "Hi Alex".
		    						if(str.length() >= 9 && str.substring(0, 9).equals("<message>")) {
		    							player.sendMessage(ChatColor.DARK_GREEN + "[ServerSigns] " + ChatColor.YELLOW + str.replaceFirst("<message> ", ""));
		    						}
		    						else if(str.length() >= 8 && str.substring(0, 8).equals("<server>")) {
		    							// Only the prefix followed by one space is removed, and
		    							// the rest goes to ServerSigns.sendToConsole.
		    							str = str.replaceFirst("<server> ", "");
		    							str = formatString(str, player);
		    							ServerSigns.sendToConsole(str);
		    						}
		    						else {
		    							// Without a prefix, the part runs as a command by the
		    							// clicking player.
		    							player.performCommand(str);
		    						}
		    					}
		    				}
		    				if(sign.getLine(0).contains(plugin.config.getString("sign_titles.player_command"))) {
		    					finalCommand = sign.getLine(1) + sign.getLine(2) + sign.getLine(3);
		    					finalCommand = formatString(finalCommand, player);
		    					player.performCommand(finalCommand);
		    				}
		    				else if(sign.getLine(0).contains(plugin.config.getString("sign_titles.server_command"))) {
		    					finalCommand = sign.getLine(1) + sign.getLine(2) + sign.getLine(3);
		    					finalCommand = formatString(finalCommand, player);
		    					ServerSigns.sendToConsole(finalCommand);
		    				}
		    			}
		    		}
		    	}
			}
		}
	}
	
	/**
	 * Replaces every "<player>" with the player's name, then drops one leading slash. For example,
	 * "/tp <player> 0 64 0" for Alex becomes "tp Alex 0 64 0".
	 */
	public String formatString(String command, Player player) {
		command = command.replaceAll("<player>", player.getName());
		command = ((command.startsWith("/")) ? command.replaceFirst("/", "") : command);
		return command;
	}
}
