// Stand-in for Bukkit's old PlayerListener base class.
package org.bukkit.event.player;

import org.bukkit.event.Listener;

public class PlayerListener implements Listener {
}
