/*
 * Runs one sign action for a player: it sends a message, sends a blank-formatted message, runs a
 * server command, or makes the player chat. If a permission is set and the player lacks it, the
 * configured add command runs before the action and the remove command runs after it, both within
 * the same run call.
 */
package de.symemex.ServerSigns.tasks;

import de.symemex.ServerSigns.ServerSignsPlugin;

import org.bukkit.entity.Player;

public class CommandTask implements Runnable {
    private String type;
    private String command;
    private Player player;
    private String permission;
    private ServerSignsPlugin plugin;

    public CommandTask(String type, String command, Player player, String permission, ServerSignsPlugin plugin) {
        this.type = type;
        this.command = command;
        this.player = player;
        this.permission = permission;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Grant the permission temporarily via console command if the player lacks it
        boolean permissionChange = false;
        // An empty permission string skips the grant and the revoke.
        if (this.permission.length() != 0 && !player.hasPermission(this.permission)) {
            permissionChange = true;
            String command = this.plugin.config.getString("permission_console_command_add");
            // replaceAll reads its arguments as regex and replacement text, so a '$' or '\' in the
            // player name or permission is treated as a group reference or escape.
            command = command.replaceAll("<player>", this.player.getName()).replaceAll("<permission>", this.permission);
            this.plugin.serverCommand(command);
        }
        // Type matching ignores case. An unmatched type runs no action, but the grant and revoke
        // still happen.
        if (this.type.equalsIgnoreCase("message")) {
            this.plugin.send(player, this.command);
        }
        else if (this.type.equalsIgnoreCase("blank")) {
            this.plugin.sendBlank(player, this.command);
        }
        else if (this.type.equalsIgnoreCase("server")) {
            this.plugin.serverCommand(this.command);
        }
        else if (this.type.equalsIgnoreCase("chat")) {
            player.chat(this.command);
        }
        // Revoke the temporarily granted permission
        if (permissionChange) {
            // This runs only when this call made the grant, so a permission the player already had
            // is never removed.
            String command = this.plugin.config.getString("permission_console_command_remove");
            command = command.replaceAll("<player>", this.player.getName()).replaceAll("<permission>", this.permission);
            this.plugin.serverCommand(command);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public ServerSignsPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(ServerSignsPlugin plugin) {
        this.plugin = plugin;
    }
}
