/*
 * Keeps every ServerSign in an in-memory list and mirrors each one to a YAML file in
 * plugins/ServerSigns/signs. The constructor loads all files, skipping any whose location is
 * already taken, and then converts an older serialized signs.dat store if one is present. save()
 * writes a sign's file and swaps it into the list in place of any sign at the same location, so
 * the list holds at most one sign per location. File deletion and list removal are separate calls,
 * and callers must use both to remove a sign fully.
 */
package de.symemex.ServerSigns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manager for the ServerSigns
 */
public class ServerSignsManager {

    private ServerSignsPlugin plugin;

    /**
     * Lookups scan this list in order; getSigns hands out this same list, not a copy.
     */
    private ArrayList<ServerSign> signs = new ArrayList<ServerSign>();

    public ServerSignsManager(ServerSignsPlugin plugin) {
        this.plugin = plugin;

        // Create the Directory for all the signs
        File dir = new File("plugins" + File.separator + "ServerSigns" + File.separator + "signs");
        dir.mkdirs();

        // Read all the signs into single ServerSign-Objects
        for(File file : dir.listFiles()) {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
            ServerSign s = new ServerSign();

            s.setPermission(data.getString("permission"));
            s.setWorld(data.getString("world"));
            s.setX(data.getInt("X"));
            s.setY(data.getInt("Y"));
            s.setZ(data.getInt("Z"));
            s.setPrice(data.getDouble("price"));
            s.setCooldown(data.getInt("cooldown"));
            s.setGlobalCooldown(data.getInt("globalCooldown"));
            s.setConfirmation(data.getBoolean("confirmation"));
            s.setCommands((ArrayList<String>) data.getList("commands"));
            s.setGrantPermissions((ArrayList<String>) data.getList("grantPermissions"));
            s.setLastGlobalUse(data.getLong("lastGlobalUse"));

            ConfigurationSection section = data.getConfigurationSection("lastUse");
            HashMap<String, Long> lastUse = new HashMap<String, Long>();
            // The lastUse section maps player names to the time of their last use in milliseconds,
            // used by the per-player cooldown.
            for(String key : section.getKeys(false)) {
                lastUse.put(key, section.getLong(key));
            }
            s.setLastUse(lastUse);

            // check for duplicated entries
            boolean verify = true;
            // When two files share a location, whichever is read first is kept; File.listFiles
            // gives no fixed order, so which file that is can vary. Such pairs arise when one
            // location has been saved under different permission prefixes.
            for(ServerSign serverSign : signs) {
                if(serverSign.getLocation().equals(s.getLocation())) {
                    plugin.log("Could not load " + file.getName() + ". Duplicated entry");
                    verify = false;
                    break;
                }
            }

            // add sign only if is no duplicated entry
            if(verify) {
              signs.add(s);
            }
        }

        checkOldStorage();
    }

    /**
     * Save a ServerSign into its file
     *
     * @param sign ServerSign to save
     */
    public void save(ServerSign sign) {
        // File names are "[permission_]world_x_y_z.yml", e.g. "vip_world_10_64_-3.yml", or
        // "world_10_64_-3.yml" with no permission; removeFile must build the same name to find the
        // file.
        String filename = "";
        if(!sign.getPermission().equals("")) {
            filename += sign.getPermission() + "_";
        }
        filename += sign.getWorld() + "_" + sign.getX() + "_" + sign.getY() + "_" + sign.getZ() + ".yml";
        File file = new File("plugins" + File.separator + "ServerSigns" + File.separator + "signs", filename);

        YamlConfiguration data = new YamlConfiguration();
        data.set("permission", sign.getPermission());
        data.set("world", sign.getWorld());
        data.set("X", sign.getX());
        data.set("Y", sign.getY());
        data.set("Z", sign.getZ());
        data.set("price", sign.getPrice());
        data.set("cooldown", sign.getCooldown());
        data.set("globalCooldown", sign.getGlobalCooldown());
        data.set("confirmation", sign.isConfirmation());
        data.set("commands", sign.getCommands());
        data.set("grantPermissions", sign.getGrantPermissions());
        data.set("lastGlobalUse", sign.getLastGlobalUse());
        data.set("lastUse", sign.getLastUse());
        try {
            data.save(file);
            // The list changes only after the file is written, so a failed write leaves memory
            // unchanged. Removing any sign at the same location first keeps one entry per
            // location, even when the same object is saved again.
            ServerSign s = getServerSignByLocation(sign.getLocation());
            if(s != null) signs.remove(s);
            signs.add(sign);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove a ServerSign-File
     *
     * @param sign ServerSign to remove
     */
    public void removeFile(ServerSign sign) {
        // The name comes from the sign's current permission and coordinates, so this must run
        // before either changes. A missing file is ignored, since the result of delete is not
        // checked.
        String filename = "";
        if(!sign.getPermission().equals("")) {
            filename += sign.getPermission() + "_";
        }
        filename += sign.getWorld() + "_" + sign.getX() + "_" + sign.getY() + "_" + sign.getZ() + ".yml";

        File file = new File("plugins" + File.separator + "ServerSigns" + File.separator + "signs", filename);
        file.delete();
    }

    /**
     * Get a ServerSign by its location
     *
     * @param l Location to search for
     * @return The ServerSign if there is any there, else null
     */
    public ServerSign getServerSignByLocation(Location l) {
        for(ServerSign s : signs) {
            if(s.getLocation().equals(l)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Get all ServerSigns
     *
     * @return An ArrayList containing all ServerSigns
     */
    public ArrayList<ServerSign> getSigns() {
        return signs;
    }

    /**
     * Set a ArrayList containing ServerSigns
     *
     * @param s ArrayList that will be the new one with all ServerSigns in it
     */
    public void setSigns(ArrayList<ServerSign> s) {
        signs = s;
    }

    /**
     * Removes a signs from the signlist
     * @param s The sign to be removed
     */
    public void removeSign(ServerSign s) {
      signs.remove(s);
    }
        
    /**
     * checks for an old storage file of ServerSigns (signs.dat)
     * and converts it into the new format
     */
    public void checkOldStorage() {
        File oldFile = new File("plugins" + File.separator + "ServerSigns" + File.separator + "signs.dat");
        if(oldFile.exists()) {
            // The old store is a Java-serialized list of SvSign objects; each is converted field
            // by field and written out through save().
            try (FileInputStream in = new FileInputStream(oldFile); ObjectInputStream stream = new ObjectInputStream(in)) {
                ArrayList<SvSign> list = (ArrayList<SvSign>) stream.readObject();

                for(SvSign oldSign : list) {
                    ServerSign newSign = new ServerSign();
                    newSign.setCommands(oldSign.getCommands());
                    newSign.setWorld(oldSign.getWorld());
                    newSign.setX(oldSign.getX());
                    newSign.setY(oldSign.getY());
                    newSign.setZ(oldSign.getZ());
                    // Old permissions carried the "serversigns.custom." prefix; only the remaining
                    // node name is stored now.
                    newSign.setPermission(oldSign.getPermission().replace("serversigns.custom.", ""));
                    newSign.setConfirmation(oldSign.isConfirmation());
                    newSign.setCooldown(oldSign.getCooldown());
                    newSign.setGlobalCooldown(oldSign.getGlobalcooldown());
                    newSign.setGrantPermissions(oldSign.getGrantPermissions());

                    newSign.setLastGlobalUse(oldSign.getLastGlobalUse());
                    newSign.setLastUse(oldSign.getLastUse());
                    try {
                        // The old store kept the price as text; text that is not a number sets the
                        // price to 0.
                        newSign.setPrice(Double.parseDouble(oldSign.getPrice()));
                    } catch (NumberFormatException e) {
                        newSign.setPrice(0.00d);
                    }
                    save(newSign);
                }
                stream.close();
                // Renaming the old file means it is not found, and thus not converted again, on
                // the next start.
                oldFile.renameTo(new File("plugins" + File.separator + "ServerSigns" + File.separator + "signs_backup.dat"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
/**
     * Create a new ServerSign object with the values of the given sign
     * (the command and permission lists are shared, not copied)
     */
    public ServerSign copy(ServerSign sign) {
        ServerSign nSign = new ServerSign();
        nSign.setPermission(sign.getPermission());
        nSign.setWorld(sign.getWorld());
        nSign.setX(sign.getX());
        nSign.setY(sign.getY());
        nSign.setZ(sign.getZ());
        nSign.setPrice(sign.getPrice());
        nSign.setCooldown(sign.getCooldown());
        nSign.setGlobalCooldown(sign.getGlobalCooldown());
        nSign.setConfirmation(sign.isConfirmation());
        nSign.setCommands(sign.getCommands());
        nSign.setGrantPermissions(sign.getGrantPermissions());
                
        nSign.setLastGlobalUse(sign.getLastGlobalUse());
        nSign.setLastUse(sign.getLastUse());
        return nSign;
    }
}
