/*
 * Keeps a reference to the iConomy plugin while it is enabled. On any plugin enable event, if no
 * reference is held, it looks the plugin up by name and keeps it when it is enabled and of the
 * expected class. The reference is dropped when a plugin of that class is disabled. getiConomy
 * returns null when none is held, and callers then skip charging.
 */
package de.symemex.ServerSigns;

import com.iCo6.iConomy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerListener;
import org.bukkit.plugin.Plugin;

public class ServerSignsServerListener extends ServerListener {
	public ServerSigns plugin;
	
	// iConomy
	private iConomy economy = null;

	public ServerSignsServerListener(ServerSigns instance) {
		plugin = instance;
	}

	@Override
	@EventHandler
	/** Enable */
	public void onPluginEnable(PluginEnableEvent event) {
		// iConomy
		if (this.economy == null) {
			// The lookup runs on every plugin enable event while no reference is held, not only on
			// iConomy's own event.
			Plugin iConomy = plugin.getPluginManager().getPlugin("iConomy");

			if (iConomy != null) {
				// The class name is checked before the cast below.
				if ((iConomy.isEnabled()) && (iConomy.getClass().getName().equals("com.iCo6.iConomy"))) {
					this.economy = ((iConomy) iConomy);
					ServerSigns.logger.info("iConomy found.");
				}
			}
		}
	}

	@Override
	@EventHandler
	/** Disable */
	public void onPluginDisable(PluginDisableEvent event) {
		// iConomy
		if ((this.economy != null) && (event.getPlugin().getClass().getName().equals("com.iCo6.iConomy"))) {
			this.economy = null;
		}
	}

	/** iConomy */
	public iConomy getiConomy() {
		return this.economy;
	}

}
