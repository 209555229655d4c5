/*
 * Handles block clicks for two purposes: finishing an admin's pending sign edit, and running a
 * sign's stored commands when a player uses it. An admin command elsewhere stores a pending action
 * in plugin.commandSave under the player's name; the next click on a block applies it to the sign
 * at that location and persists it through serverSignsManager. For a normal right-click or step,
 * executeSignFull checks permission, cooldowns, confirmation and price in that order, then
 * schedules a permission grant, the parsed commands and a permission removal on the server
 * scheduler. Cooldown, confirmation and price state lives on the ServerSign objects and in the
 * plugin.
 */
package de.symemex.ServerSigns.Listeners;

import de.symemex.ServerSigns.MsgHandler;
import de.symemex.ServerSigns.ServerSign;
import de.symemex.ServerSigns.ServerSignsPlugin;
import de.symemex.ServerSigns.tasks.CommandTask;
import de.symemex.ServerSigns.tasks.PermissionsGrantTask;
import de.symemex.ServerSigns.tasks.PermissionsRemoveTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class PlayerListener implements Listener {

    public ServerSignsPlugin plugin;

    public PlayerListener(ServerSignsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void adminInteractCheck(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Pending entries are Object arrays with the action name at index 0 and its arguments
        // after it, cast below to the type each action expects. Runs at LOW priority, so it sees
        // the click before playerInteractCheck (default NORMAL); cancelling the event here keeps
        // that handler from also running the sign's commands.
        if(plugin.commandSave.containsKey(player.getName()) && event.getClickedBlock() != null) {
            Object[] args = plugin.commandSave.get(player.getName());
            String command = (String) args[0];
            Block b = event.getClickedBlock();
            Location loc = b.getLocation();
            // Null when no sign is registered at this block; most actions below then do nothing,
            // but the pending entry stays and the event is still cancelled, so the admin can click
            // another block.
            ServerSign nsign = plugin.serverSignsManager.getServerSignByLocation(loc);
            if(command.equalsIgnoreCase("add")) {
                // Only block types listed under "blocks" in the config may become signs; with any
                // other block the pending entry is kept.
                if(plugin.config.getList("blocks").contains(b.getTypeId())) {
                    if(nsign != null) {
                        nsign.addCommand((String) args[1]);
                    } else {
                        nsign = new ServerSign(loc, (String) args[1]);
                    }
                    plugin.serverSignsManager.save(nsign);
                    System.out.println(plugin.serverSignsManager.getSigns().size());
                    plugin.send(player, MsgHandler.set_command);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("setCooldown")) {
                if(nsign != null) {
                    nsign.setCooldown((Integer) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_cooldown);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("setGlobalCooldown")) {
                if(nsign != null) {
                    nsign.setGlobalCooldown((Integer) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_cooldown);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("setPermission")) {
                if(nsign != null) {
                    // The file name starts with the permission, so the old file must be deleted
                    // before the permission changes; otherwise it would stay on disk and, on the
                    // next load, clash with the new file for the same location.
                    plugin.serverSignsManager.removeFile(nsign);
                    nsign.setPermission((String) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_permission);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("remove")) {
                if(nsign != null) {
                    // Both the file and the in-memory entry must go; removing only one would bring
                    // the sign back on restart or leave it active until then.
                    plugin.serverSignsManager.removeFile(nsign);
                    plugin.serverSignsManager.removeSign(nsign);
                    plugin.send(player, MsgHandler.commands_removed);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("removeLine")) {
                if(nsign != null) {
                    nsign.removeCommand((Integer) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.del_command);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("list")) {
                if(nsign != null) {
                    int i = 0;
                    for(String line : nsign.getCommands()) {
                        i++;
                        plugin.send(player, "Line " + i + ": " + line);
                    }
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("edit")) {
                if(nsign != null) {
                    nsign.editCommand((Integer) args[1], (String) args[2]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.edit_command);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("setprice")) {
                if(nsign != null) {
                    nsign.setPrice((Double) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_price);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("setConfirmation")) {
                if(nsign != null) {
                    nsign.setConfirmation((Boolean) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_command);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("addPermissionGrant")) {
                if(nsign != null) {
                    nsign.addGrantPermissions((String) args[1]);
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.set_permission);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("deletePermissionGrant")) {
                if(nsign != null) {
                    nsign.removeGrantPermissions();
                    plugin.serverSignsManager.save(nsign);
                    plugin.send(player, MsgHandler.del_permission);
                    plugin.commandSave.remove(player.getName());
                }
            } else if(command.equalsIgnoreCase("copy")) {
                if(nsign != null) {
                  plugin.send(player, MsgHandler.rightclick_paste);
                  // Replaces the pending "copy" entry with a "paste" entry holding the source
                  // sign, so the admin's next click is handled by the paste branch.
                  plugin.commandSave.put(player.getName(), new Object[]{"paste",nsign});
                }
            } else if(command.equalsIgnoreCase("paste")) {
                if(plugin.config.getList("blocks").contains(b.getTypeId())) {
                  // Pasting only fills a block that has no sign yet; on an occupied block nothing
                  // happens and the paste stays pending.
                  if(nsign == null) { 
                    ServerSign s = (ServerSign) plugin.commandSave.get(player.getName())[1];
                    // Deep Copy
                    try {
                       // Serializing and reading back yields a new ServerSign with its own command
                       // list and lastUse data, so later edits to either sign do not affect the
                       // other. The copy keeps the source's cooldown timestamps. If ServerSign
                       // could not be serialized, writeObject would throw an IOException, which is
                       // only printed, and the paste stays pending.
                       ByteArrayOutputStream bo = new ByteArrayOutputStream();
                       ObjectOutputStream oo = new ObjectOutputStream(bo);
                       oo.writeObject(s);
                       oo.close();
                       
                       byte[] serializedMyObject = bo.toByteArray();
                       ByteArrayInputStream bi = new ByteArrayInputStream(serializedMyObject);
                       ObjectInputStream oi = new ObjectInputStream(bi);
                       ServerSign copiedS= (ServerSign) oi.readObject();
                       // Only the location changes; save() then writes the copy under its own file
                       // name built from the new coordinates.
                       copiedS.setLocation(loc);
                       plugin.serverSignsManager.save(copiedS);
                       plugin.send(player, MsgHandler.set_command);
                       plugin.commandSave.remove(player.getName());
                     } catch (IOException ex) {
                       ex.printStackTrace();
                     } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                     } 
                    
                  }
                }
            } else if(command.equalsIgnoreCase("resetcooldown")) {
              if(nsign != null) {
                nsign.resetCooldowns();
                plugin.serverSignsManager.save(nsign);
                plugin.send(player, MsgHandler.reset_cooldown);
                plugin.commandSave.remove(player.getName());
              }
            } else {
              // unknown pending command: leave the event untouched
              return;
            }
          event.setCancelled(true);

        }
    }

    @EventHandler
    public void playerInteractCheck(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // PHYSICAL covers stepping on a block, so signs bound to pressure plates or similar blocks
        // fire too.
        if(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) || event.getAction().equals(Action.PHYSICAL)) {
          // Skips clicks already cancelled, such as those consumed by adminInteractCheck or
          // another plugin.
          if(!event.isCancelled() && plugin.config.getList("blocks").contains(event.getClickedBlock().getTypeId())) {
              ServerSign serverSign = plugin.serverSignsManager.getServerSignByLocation(event.getClickedBlock().getLocation());
              if(serverSign != null) {
                  executeSignFull(player, serverSign);
              }
          }
        }
    }
    
    

    public void executeSignFull(Player player, ServerSign serverSign) {
        if (hasPermission(player, serverSign)) {//Checks for permission on the sign
            if (isReady(player, serverSign)) {//Checks if the sign is ready to be used again

                // needConfirmation is called first and short-circuits, so money is only withdrawn
                // by hasEnoughMoney once the player has confirmed.
                if (!needConfirmation(player, serverSign) && hasEnoughMoney(player, serverSign)) {// Checks if a confirmation is needed and if the player has enough money.
                    // The grant task is scheduled before the command tasks, and the removal task
                    // after them with the longest [d:] delay, so every command runs with the
                    // granted permissions.
                    PermissionsGrantTask grantTask = new PermissionsGrantTask(serverSign, player, plugin);//Grant the permissions etc.
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, grantTask);
                    int lastDelay = 0;

                    for (String command : serverSign.getCommands()) {
                        int delay = 0;
                        // [d:N] delays a command by N seconds, scheduled as N*20 ticks; for
                        // example, [d:5] gives 100 ticks. A value that cannot be parsed leaves the
                        // tag in the text and the delay at 0, as does a tag without its "]".
                        if(command.contains("[d:") && command.indexOf("]", command.indexOf("[d:")) != -1) {
                            int x = command.indexOf("[d:");
                            int y = command.indexOf("]", x);
                            try {
                                delay = Integer.parseInt(command.substring(x + 3, y));
                                command = command.replace("[d:" + delay + "]", "");
                            } catch (NumberFormatException e) {
                                //ignore this when user entered no valid delay
                            }
                            lastDelay = Math.max(lastDelay, delay);
                        }
                        // Tags are stripped before the type prefix is tested, so tags may stand
                        // before it. Example: "[d:2] [p:some.node] fly <player>" gives delay 2 (40
                        // ticks), perm "some.node" and, after trimming, "fly <player>"; with no
                        // prefix it becomes "/fly" plus the player's name.
                        String perm = "";
                        // [p:node] is removed from the text and handed to CommandTask as perm;
                        // without it, or without its "]", perm stays empty.
                        if(command.contains("[p:") && command.indexOf("]", command.indexOf("[p:")) != -1) {
                            int x = command.indexOf("[p:");
                            int y = command.indexOf("]", x);
                            perm = command.substring(x + 3, y);
                            command = command.replace("[p:" + perm + "]", "");
                        }
                        // Removing a tag can leave leading spaces that would stop the startsWith
                        // checks from matching the prefixes.
                        command = removeSpaces(command);

                        if(command.startsWith("<message>")) {
                            command = command.replaceFirst("<message>", "");
                            command = removeSpaces(command);
                            command = formatString(command, player);
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new CommandTask("message", command, player, perm, plugin), delay * 20);
                        } else if(command.startsWith("<blank>")) {
                            command = command.replaceFirst("<blank>", "");
                            command = removeSpaces(command);
                            command = formatString(command, player);
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new CommandTask("blank", command, player, perm, plugin), delay * 20);
                        } else if(command.startsWith("<server>")) {
                            command = command.replaceFirst("<server>", "");
                            command = removeSpaces(command);
                            command = formatString(command, player);
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new CommandTask("server", command, player, perm, plugin), delay * 20);
                        } else if(command.startsWith("<chat>")) {
                            command = command.replaceFirst("<chat>", "");
                            command = removeSpaces(command);
                            command = formatString(command, player);
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new CommandTask("chat", command, player, perm, plugin), delay * 20);
                        } else {
                            // formatString strips one leading "/", so "spawn" and "/spawn" both
                            // end up as "/spawn".
                            command = formatString(command, player);
                            command = "/" + command;
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new CommandTask("chat", command, player, perm, plugin), delay * 20);
                        }

                    }

                    // Timestamps are set only after every task is scheduled and are then saved, so
                    // cooldowns survive a restart.
                    serverSign.setLastGlobalUse(System.currentTimeMillis());//Set the last use
                    serverSign.addLastUse(player);//add the user to the lastUse HashMap of the object and set the last use time

                    plugin.serverSignsManager.save(serverSign);//Save the whole sign object
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new PermissionsRemoveTask(grantTask.getChangedPermissions(), player, plugin), lastDelay * 20);//revoke the permissions afterwards
                }

            } else {
                int[] cd = getCooldownLeft(player, serverSign);
                // Zero day, hour and minute parts are left out; seconds are always shown, e.g. {0,
                // 1, 0, 5} becomes "1h, 5s".
                plugin.send(player, MsgHandler.not_ready.replaceAll("<cooldown>", (cd[0] > 0 ? (cd[0] + "d, ") : "") + (cd[1] > 0 ? (cd[1] + "h, ") : "") + (cd[2] > 0 ? (cd[2] + "m, ") : "") + cd[3] + "s"));
            }
        } else {
            plugin.send(player, MsgHandler.not_enough_permissions);
        }
    }

    /**
     * Strips only leading spaces, one per loop pass; inner and trailing spaces stay, and an empty
     * string is returned unchanged.
     */
    public String removeSpaces(String string) {
        while (string.startsWith(" ")) {
            string = string.replaceFirst(" ", "");
        }
        return string;
    }
    
    public boolean isReady(Player player, ServerSign serverSign) {
        // Ready only when neither cooldown is running; a cooldown of 0 disables that check.
        // Example: cooldown 10 and last use 4000 ms ago gives 4000 < 10000, so the sign is not
        // ready.
        if (!(serverSign.getGlobalCooldown() != 0 && (System.currentTimeMillis() - serverSign.getLastGlobalUse() < serverSign.getGlobalCooldown()*1000L)) && !(serverSign.getCooldown() != 0 && (System.currentTimeMillis() - serverSign.getLastUse(player) < serverSign.getCooldown()*1000L))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPermission(Player player, ServerSign serverSign) {
        String signPermission = serverSign.getPermission();
        // serversigns.admin or serversigns.use.* allow every sign. Otherwise a sign with
        // permission "vip" needs serversigns.use.vip, and a sign with an empty permission needs
        // serversigns.use.
        if (!(player.hasPermission("serversigns.admin") || player.hasPermission("serversigns.use.*"))) {
            if (!signPermission.equals("")) {
                if (player.hasPermission("serversigns.use." + signPermission)) {
                    return true;
                }
            } else {
                if(player.hasPermission("serversigns.use")) {
                  return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Withdraws the price as a side effect when it returns true, so it must only be called once
     * the sign is actually going to run. Without an economy every sign is free.
     */
    public boolean hasEnoughMoney(Player player, ServerSign serverSign) {
        if (plugin.economy != null) {
            double price = serverSign.getPrice();
            if(plugin.economy.has(player.getName(), price)) {
              plugin.economy.withdrawPlayer(player.getName(), price);
              return true;
            } else {
              plugin.send(player, MsgHandler.not_enough_money);
              return false;
            }
        } else {
          return true;
        }
    }
    
    public boolean needConfirmation(Player player, ServerSign serverSign) {
        if(serverSign.isConfirmation()) {
            // The first click stores this sign in plugin.confirm and reports that confirmation is
            // needed; a second click on an equal sign removes the entry and lets the sign run.
            // Clicking another sign that needs confirmation replaces the stored one.
            if(plugin.confirm.containsKey(player.getName()) && plugin.confirm.get(player.getName()).equals(serverSign)) {
                plugin.confirm.remove(player.getName());
                return false;
            } else {
                plugin.send(player, (serverSign.getPrice() > 0 && plugin.economy != null   ? MsgHandler.need_confirmation_cost.replaceAll("<price>", "" + serverSign.getPrice()) : MsgHandler.need_confirmation));
                plugin.confirm.put(player.getName(),serverSign);
                return true;
            }
        } else {
          return false;
        }
    }
    public String formatString(String string, Player player) {
        // replaceAll treats its first argument as a regular expression; "<player>" and the "&x"
        // codes contain no special characters, so they match literally.
        string = string.replaceAll("<player>", player.getName());
        if (string.startsWith("/")) {
            string = string.replaceFirst("/", "");
        }
        string = string.replaceAll("&0", ChatColor.BLACK + "").replaceAll("&1", ChatColor.DARK_BLUE + "").replaceAll("&2", ChatColor.DARK_GREEN + "").replaceAll("&3", ChatColor.DARK_AQUA + "");
        string = string.replaceAll("&4", ChatColor.DARK_RED + "").replaceAll("&5", ChatColor.DARK_PURPLE + "").replaceAll("&6", ChatColor.GOLD + "").replaceAll("&7", ChatColor.GRAY + "");
        string = string.replaceAll("&8", ChatColor.DARK_GRAY + "").replaceAll("&9", ChatColor.BLUE + "").replaceAll("&a", ChatColor.GREEN + "").replaceAll("&b", ChatColor.AQUA + "");
        string = string.replaceAll("&c", ChatColor.RED + "").replaceAll("&d", ChatColor.LIGHT_PURPLE + "").replaceAll("&e", ChatColor.YELLOW + "").replaceAll("&f", ChatColor.WHITE + "");
        return string;
    }

    public int[] getCooldownLeft(Player player, ServerSign serverSign) {
        // Remaining time for each cooldown in milliseconds; the larger one decides when the sign
        // is usable, so the message shows the longer wait.
        long gcd = (serverSign.getGlobalCooldown() * 1000L) - (System.currentTimeMillis() - serverSign.getLastGlobalUse());
        long cd = (serverSign.getCooldown() * 1000L) - (System.currentTimeMillis() - serverSign.getLastUse(player));
        long out = (gcd > cd ? gcd : cd);
        int[] zeit = new int[4];
        // Splits whole seconds into days, hours, minutes and seconds. Example: 90061000 ms gives
        // 90061 s, then 1 day with 3661 s left, 1 hour with 61 s left, 1 minute and 1 second.
        long sek = out / 1000;
        zeit[0] = (int) (sek / 86400);
        sek -= zeit[0] * 86400;
        zeit[1] = (int) (sek / 3600);
        sek -= zeit[1] * 3600;
        zeit[2] = (int) (sek / 60);
        sek -= zeit[2] * 60;
        zeit[3] = (int) sek;
        return zeit;
    }

    /**
     * Performs the same day, hour, minute and second split as getCooldownLeft, but for any
     * duration given in milliseconds.
     */
    public int[] formatTime(long zeit) {
        int[] out = new int[4];
        long sek = zeit / 1000;
        out[0] = (int) (sek / 86400);
        sek -= out[0] * 86400;
        out[1] = (int) (sek / 3600);
        sek -= out[1] * 3600;
        out[2] = (int) (sek / 60);
        sek -= out[2] * 60;
        out[3] = (int) sek;
        return out;
    }

}
