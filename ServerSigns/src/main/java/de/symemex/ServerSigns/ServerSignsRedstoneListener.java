/*
 * Acts on redstone changes at stored signs: when the sign's powered flag is off and current rises
 * above zero, it calls updatePowered and sends the sign's commands to the console; when the flag
 * is on and current falls to zero, it only calls updatePowered.
 */
package de.symemex.ServerSigns;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * ServerSigns RedstoneListener
 * Runs a sign's commands through the console when the redstone current at it rises; registered
 * only with listen_on_redstone set.
 */
public class ServerSignsRedstoneListener implements Listener {

	public ServerSigns plugin;

	public ServerSignsRedstoneListener(final ServerSigns instance) {
		plugin = instance;
	}

	@EventHandler
	public void onBlockRedstoneChange(BlockRedstoneEvent event) {
		Block block = event.getBlock();
		Location location = block.getLocation();
		// Null where no sign is stored, so the change is ignored.
		SvSign svSign = plugin.storage.getSign(location);
		if (svSign != null) {
			if (svSign.isPowered()) {
				if (event.getNewCurrent() == 0) {
					plugin.storage.updatePowered(location);
				}
			} else {
				if (event.getNewCurrent() > 0) {
					plugin.storage.updatePowered(location);
					ArrayList<String> finalCommands = svSign.getCommands();
					for (String command : finalCommands) {
						boolean valid = true;
						// Commands that begin with <message> are skipped.
						if (command.startsWith("<message>")) {
							valid = false;
						}
						// Each prefix is stripped once, in this order: "<server> /say hi" loses
						// "<server>", then the space, then the slash, giving "say hi".
						if (command.startsWith("<server>")) {
							command = command.replaceFirst("<server>", "");
						}
						if (command.startsWith(" ")) {
							command = command.replaceFirst(" ", "");
						}
						if (command.startsWith("/")) {
							command = command.replaceFirst("/", "");
						}
						if (valid) {
							ServerSigns.sendToConsole(command);
						}
					}
				}
			}
		}
	}
}
