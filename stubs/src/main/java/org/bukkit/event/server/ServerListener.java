// Stand-in for Bukkit's old ServerListener base class.
package org.bukkit.event.server;

import org.bukkit.event.Listener;

public class ServerListener implements Listener {
    public void onPluginEnable(PluginEnableEvent event) {
    }

    public void onPluginDisable(PluginDisableEvent event) {
    }
}
