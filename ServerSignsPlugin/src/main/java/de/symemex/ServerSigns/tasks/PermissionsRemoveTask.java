/*
 * Runs the configured remove command once for each entry of the given list, filling in <player>
 * and <permission>.
 */
package de.symemex.ServerSigns.tasks;

import de.symemex.ServerSigns.ServerSignsPlugin;

import java.util.ArrayList;

import org.bukkit.entity.Player;

/**
 * Revokes exactly the permissions a PermissionsGrantTask granted, through the console command
 * permission_console_command_remove.
 */
public class PermissionsRemoveTask implements Runnable {
    private ArrayList<String> permissions;
    private Player player;
    private ServerSignsPlugin plugin;

    public PermissionsRemoveTask(ArrayList<String> permissions, Player player, ServerSignsPlugin plugin) {
        // Kept by reference, so a list taken from a grant task's getChangedPermissions shows what
        // that task added after this task was built.
        this.permissions = permissions;
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (String permission : permissions) {
            // Read on each pass, so an edit to config.yml followed by a reload applies to the next
            // run.
            String command = this.plugin.config.getString("permission_console_command_remove");
            command = command.replaceAll("<player>", this.player.getName()).replaceAll("<permission>", permission);
            this.plugin.serverCommand(command);
        }
    }
}
