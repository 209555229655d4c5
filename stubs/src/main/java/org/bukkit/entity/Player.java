// Stand-in for Bukkit's Player: prints and keeps the messages it gets, holds the permission nodes
// the server gives it and the attachments plugins add over them, and runs its commands through the
// server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private final List<PermissionAttachment> attachments = new ArrayList<PermissionAttachment>();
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

    /** Attachments override what the server gives, a newer attachment an older one. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        for (PermissionAttachment attachment : attachments) {
            if (attachment.getPermissions().containsKey(node)) {
                value = attachment.getPermissions().get(node);
            }
        }
        return Boolean.TRUE.equals(value);
    }

    /** The server gives the node, as its permissions file would. */
    public void grant(String node) {
        permissions.put(node, true);
    }

    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachment.setPermission(node, value);
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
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
