/*
 * Keeps the in-memory list of server signs and mirrors each sign to its own YAML file under
 * plugins/ServerSigns/signs. The constructor reads every file in that folder into ServerSign
 * objects and skips any whose location repeats one already loaded. It then runs checkOldStorage,
 * which converts a serialized signs.dat list into the same YAML form by way of save. save writes a
 * file first and only then puts the sign into the list, replacing any entry at the same location,
 * and lookups scan that list by location.
 */
package de.symemex.ServerSigns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ServerSignsManager {

	/**
	 * The owning plugin, used here only to log skipped duplicate files.
	 */
	private ServerSignsPlugin plugin;
	/**
	 * Holds at most one sign per location as long as entries arrive through the constructor or
	 * save; getSigns and setSigns expose or replace this list without that check.
	 */
	private ArrayList<ServerSign> signs = new ArrayList<ServerSign>();
	
	@SuppressWarnings("unchecked")
	public ServerSignsManager(ServerSignsPlugin instance) {
		this.plugin = instance;
		// load every sign file from the signs folder
		File folder = new File("plugins"+File.separator+"ServerSigns"+File.separator+"signs");
		folder.mkdirs();
		for (File file : folder.listFiles()) {
			// Every entry in the folder is parsed as YAML, whatever its extension.
			YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
			ServerSign sign = new ServerSign();
			sign.setPermission(yaml.getString("permission"));
			sign.setWorld(yaml.getString("world"));
			sign.setX(yaml.getInt("X"));
			sign.setY(yaml.getInt("Y"));
			sign.setZ(yaml.getInt("Z"));
			sign.setPrice(yaml.getDouble("price"));
			sign.setCooldown(yaml.getLong("cooldown"));
			sign.setGlobalCooldown(yaml.getLong("globalCooldown"));
			sign.setConfirmation(yaml.getBoolean("confirmation"));
			sign.setCommands((ArrayList<String>) yaml.getList("commands"));
			sign.setGrantPermissions((ArrayList<String>) yaml.getList("grantPermissions"));
			sign.setLastGlobalUse(yaml.getLong("lastGlobalUse"));
			
			// Only the top-level keys of lastUse are read (getKeys(false)), and each becomes a map
			// key paired with its long value.
			ConfigurationSection section = yaml.getConfigurationSection("lastUse");
			HashMap<String, Long> lastUse = new HashMap<String, Long>();
			for (String key : section.getKeys(false)) {
				lastUse.put(key, section.getLong(key));
			}
			sign.setLastUse(lastUse);
			
			// Duplicates are judged by location equality, so of two files naming the same world
			// and coordinates, the one listed first is kept and the later one is logged and
			// dropped.
			boolean verify = true;
			for (ServerSign verifySign : signs) {
				if (verifySign.getLocation().equals(sign.getLocation())) {
					this.plugin.log("Could not load "+file.getName()+". Duplicated entry");
					verify = false;
					break;
				}
			}
			
			if (verify)
				signs.add(sign);
		}
		
		// check for old storage file
		checkOldStorage();
		
	}
	
	/**
	 * The file name is built from the permission, world and block coordinates: permission vip in
	 * world at 10, 64, -5 gives vip_world_10_64_-5.yml, and an empty permission gives
	 * world_10_64_-5.yml. The list is updated only after the write succeeds, so on IOException it
	 * stays unchanged.
	 */
	public void save(ServerSign sign) {
		// getPermission must not be null here, because equals is called on it.
		String name = (!sign.getPermission().equals("") ? sign.getPermission()+"_" : "");
		name += sign.getWorld()+"_"+sign.getX()+"_"+sign.getY()+"_"+sign.getZ()+".yml";
		File file = new File("plugins"+File.separator+"ServerSigns"+File.separator+"signs",name);
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.set("permission", sign.getPermission());
		yaml.set("world", sign.getWorld());
		yaml.set("X", sign.getX());
		yaml.set("Y", sign.getY());
		yaml.set("Z", sign.getZ());
		yaml.set("price",sign.getPrice());
		yaml.set("cooldown",sign.getCooldown());
		yaml.set("globalCooldown",sign.getGlobalCooldown());
		yaml.set("confirmation",sign.isConfirmation());
		yaml.set("commands",sign.getCommands());
		yaml.set("grantPermissions",sign.getGrantPermissions());
		yaml.set("lastGlobalUse",sign.getLastGlobalUse());
		yaml.set("lastUse", sign.getLastUse());
		// save to apropriate file
		try {
			yaml.save(file);
			
			ServerSign verify = getServerSignByLocation(sign.getLocation());
			if (verify != null) {
				signs.remove(verify);
			}
			signs.add(sign);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes only the file; removeSign drops the list entry. The name is rebuilt exactly as in
	 * save, so the sign must still carry the permission, world and coordinates it was saved with.
	 */
	public void removeFile(ServerSign sign) {
		String name = (!sign.getPermission().equals("") ? sign.getPermission()+"_" : "");
		name += sign.getWorld()+"_"+sign.getX()+"_"+sign.getY()+"_"+sign.getZ()+".yml";
		File file = new File("plugins"+File.separator+"ServerSigns"+File.separator+"signs",name);
		file.delete();
	}
	
	/**
	 * Linear scan that returns the first sign at an equal location, or null when none matches.
	 */
	public ServerSign getServerSignByLocation(Location location) {
		for (ServerSign sign : signs) {
			if (sign.getLocation().equals(location)) {
				return sign;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so callers' changes affect later lookups and saves.
	 */
	public ArrayList<ServerSign> getSigns() {
		return signs;
	}

	/**
	 * Replaces the list without reading or writing any file.
	 */
	public void setSigns(ArrayList<ServerSign> signs) {
		this.signs = signs;
	}

	/**
	 * Removes the first element equal to sign from the list only; its file stays until removeFile.
	 */
	public void removeSign(ServerSign sign) {
		signs.remove(sign);
	}
	
	/**
	 * Reads signs.dat as a Java-serialized ArrayList of SvSign and maps each entry onto a
	 * ServerSign. Each result goes through save, so it gets a YAML file and replaces any sign
	 * already loaded at that location. The file is then renamed to signs_backup.dat, which keeps
	 * later starts from migrating it again. If reading fails, the exception is printed and the
	 * file stays in place.
	 */
	@SuppressWarnings("unchecked")
	public void checkOldStorage() {
		File file = new File("plugins"+File.separator+"ServerSigns"+File.separator+"signs.dat");
		if(file.exists()) {
			try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fis)) {
				ArrayList<SvSign> oldSigns = (ArrayList<SvSign>) ois.readObject();
				for (SvSign oldSign : oldSigns) {
					ServerSign sign = new ServerSign();
					sign.setCommands(oldSign.getCommands());
					sign.setWorld(oldSign.getWorld());
					sign.setX(oldSign.getX());
					sign.setY(oldSign.getY());
					sign.setZ(oldSign.getZ());
					// The prefix serversigns.custom. is stripped, so serversigns.custom.vip
					// becomes vip.
					sign.setPermission(oldSign.getPermission().replace("serversigns.custom.", ""));
					sign.setConfirmation(oldSign.isConfirmation());
					sign.setCooldown(oldSign.getCooldown());
					sign.setGlobalCooldown(oldSign.getGlobalcooldown());
					sign.setGrantPermissions(oldSign.getGrantPermissions());
					sign.setLastGlobalUse(oldSign.getLastGlobalUse());
					sign.setLastUse(oldSign.getLastUse());
					// The stored price is a string: "12.5" becomes 12.5, while text that does not
					// parse, such as "abc", becomes 0.
					try {
						sign.setPrice(Double.parseDouble(oldSign.getPrice()));
					} catch (NumberFormatException e) {
						sign.setPrice(0);
					}
					save(sign);
				}
				// Closing before the rename means the file is no longer held open; the
				// try-with-resources close that follows has no further effect.
				ois.close();
				file.renameTo(new File("plugins"+File.separator+"ServerSigns"+File.separator+"signs_backup.dat"));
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
	 * Builds a new sign with the source's permission, location, price, cooldowns, confirmation
	 * flag, command and permission lists and use times. Passing the result to save unchanged
	 * therefore replaces the source's list entry, because both share a location.
	 */
	public ServerSign copy(ServerSign sign) {
		ServerSign result = new ServerSign();
		result.setPermission(sign.getPermission());
		result.setWorld(sign.getWorld());
		result.setX(sign.getX());
		result.setY(sign.getY());
		result.setZ(sign.getZ());
		result.setPrice(sign.getPrice());
		result.setCooldown(sign.getCooldown());
		result.setGlobalCooldown(sign.getGlobalCooldown());
		result.setConfirmation(sign.isConfirmation());
		result.setCommands(sign.getCommands());
		result.setGrantPermissions(sign.getGrantPermissions());
		result.setLastGlobalUse(sign.getLastGlobalUse());
		result.setLastUse(sign.getLastUse());
		return result;
	}

}
