/*
 * Keeps every SvSign in one in-memory list and stores that list with Java serialization in
 * plugins/ServerSigns/signs.dat. The constructor loads the list, or writes a new empty list when
 * the file cannot be read. Each update method finds the sign by location with getIndex, changes
 * it, puts it back at the same index and calls save, which rewrites the whole file, so every
 * change costs one full write.
 */
package de.symemex.ServerSigns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.bukkit.Location;

public class Storage {

	/**
	 * List order defines the indexes that getIndex returns and the update methods use.
	 */
	public ArrayList<SvSign> svSigns;
	private ObjectInputStream ois;
	private ObjectOutputStream oos;

	@SuppressWarnings("unchecked")
	public Storage() {
		// load signs.dat, create it if missing
		try {
			ois = new ObjectInputStream(new FileInputStream("plugins"
					+ File.separator + "ServerSigns" + File.separator
					+ "signs.dat"));
			svSigns = (ArrayList<SvSign>) ois.readObject();
			ois.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Any read failure, including a missing file, leads here, and an unreadable existing
			// file is replaced by an empty list.
			ServerSigns.logger
					.info("ServerSign Storage nicht gefunden. Datei wird erstellt.");
			try {
				oos = new ObjectOutputStream(new FileOutputStream("plugins"
						+ File.separator + "ServerSigns" + File.separator
						+ "signs.dat"));
				svSigns = new ArrayList<SvSign>();
				oos.writeObject(svSigns);
				oos.flush();
				oos.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Overwrites the entire file with the current list on each call.
	 */
	public void save() {
		try {
			oos = new ObjectOutputStream(new FileOutputStream("plugins"
					+ File.separator + "ServerSigns" + File.separator
					+ "signs.dat"));
			oos.writeObject(svSigns);
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * @returns -1 if it's not in the list already otherwise the index
	 */
	public int getIndex(Location l) {
		// Returns the first sign whose location matches, so for duplicate locations only the
		// earliest entry is ever found or changed.
		int i = 0;
		for (SvSign s : svSigns) {
			if (s.equalsLocation(l))
				return i;
			i++;
		}
		return -1;
	}

	public SvSign getSign(Location l) {
		for (SvSign s : svSigns)
			if (s.equalsLocation(l))
				return s;
		return null;
	}

	public void add(Location l, String command) {
		svSigns.add(new SvSign(l, command));
		save();
	}

	public void updateCommand(Location l, String command) {
		// Precondition: a sign exists at l. The listener calls this only after getSign returned a
		// sign.
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.addCommand(command);
		svSigns.set(i, t);
		save();
	}

	public void updatePermission(Location l, String perm) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setPermission(perm);
		svSigns.set(i, t);
		save();
	}

	public void updatePrice(Location l, String p) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setPrice(p);
		svSigns.set(i, t);
		save();
	}

	public void updateGlobalCooldown(Location l, int cd) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setGlobalcooldown(cd);
		svSigns.set(i, t);
		save();
	}

	public void updateCooldown(Location l, int cd) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setCooldown(cd);
		svSigns.set(i, t);
		save();
	}

	public void updateConfirmation(Location l, boolean confirmation) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setConfirmation(confirmation);
		svSigns.set(i, t);
		save();
	}

	/**
	 * Use times are saved to disk, so cooldowns carry across server restarts.
	 */
	public void updateLastGlobalUse(Location l) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setLastGlobalUse();
		svSigns.set(i, t);
		save();
	}

	public void updateLastUse(Location l, String name) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setLastUse(name);
		svSigns.set(i, t);
		save();
	}

	public void updatePowered(Location l) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.setPowered();
		svSigns.set(i, t);
		save();
	}

	/**
	 * i is zero-based; the listener converts from the 1-based line number the player types.
	 */
	public void removeCommand(Location l, int i) {
		int ii = getIndex(l);
		SvSign t = svSigns.get(ii);
		t.removeCommand(i);
		svSigns.set(ii, t);
		save();
	}

	public void editCommand(Location l, int i, String s) {
		int ii = getIndex(l);
		SvSign t = svSigns.get(ii);
		t.editCommand(i, s);
		svSigns.set(ii, t);
		save();
	}

	public void updateGrantPermission(Location l, String perm) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.addGrantPermissions(perm);
		svSigns.set(i, t);
		save();
	}

	public void removeGrantPermission(Location l, String perm) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.delGrantPermissions(perm);
		svSigns.set(i, t);
		save();
	}

	public void removeAllGrantPermission(Location l) {
		int i = getIndex(l);
		SvSign t = svSigns.get(i);
		t.delAllGrantPermissions();
		svSigns.set(i, t);
		save();
	}

	/**
	 * The listener passes the instance that getSign returned from this same list.
	 */
	public void remove(SvSign s) {
		svSigns.remove(s);
		save();
	}
}
