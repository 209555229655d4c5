package de.symemex.ServerSigns.tasks;

import de.symemex.ServerSigns.ServerSign;
import de.symemex.ServerSigns.ServerSignsPlugin;

import java.util.ArrayList;

import org.bukkit.entity.Player;

/**
 * Grants the player each of the sign's grantPermissions that the player lacks, through the
 * console command permission_console_command_add, and records it in getChangedPermissions.
 */
public class PermissionsGrantTask implements Runnable {
    private ServerSign sign;
    private Player player;
    private ServerSignsPlugin plugin;
    private ArrayList<String> changedPermissions = new ArrayList<String>();

    public PermissionsGrantTask(ServerSign sign, Player player, ServerSignsPlugin plugin) {
        this.sign = sign;
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (String permission : sign.getGrantPermissions()) {
            if (!player.hasPermission(permission)) {
                String command = this.plugin.config.getString("permission_console_command_add");
                command = command.replaceAll("<player>", this.player.getName()).replaceAll("<permission>", permission);
                this.plugin.serverCommand(command);
                changedPermissions.add(permission);
            }
        }
    }

    /**
     * The live list: it fills when the task runs.
     */
    public ArrayList<String> getChangedPermissions() {
        return changedPermissions;
    }
}
