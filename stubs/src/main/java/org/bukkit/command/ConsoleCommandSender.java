// Stand-in for Bukkit's console sender: holds every permission and prints what it is sent.
package org.bukkit.command;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[CONSOLE] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }
}
