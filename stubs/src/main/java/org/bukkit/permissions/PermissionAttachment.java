// Stand-in for Bukkit's PermissionAttachment: the permission nodes one plugin set on a player.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
