// Stand-in for Bukkit's Player: prints and keeps the messages it gets, holds the permission nodes
// given to it, and runs its commands through the server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private final List<String> messages = new ArrayList<String>();

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /** Every message this player got, without colour codes, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String node) {
        return Boolean.TRUE.equals(permissions.get(node));
    }

    public void addAttachment(Plugin plugin, String node, boolean value) {
        permissions.put(node, value);
    }

    /** A line starting with / runs as this player's command; anything else is said in chat. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
        } else {
            System.out.println(name + ": " + message);
        }
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }
}
