/*
 * Stores Serializable values under string keys in a Hashtable, one table per app id. The table is
 * saved with Java object serialization to properties/<appid> under the console's common directory.
 * A static default manager for "commonapp" is created when the class loads and can be replaced
 * with setManager. Methods that touch the table are synchronized on the instance.
 */
package raldelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import raldelin.app.Console;

public class PropertyManager {
	static PropertyManager manager = new PropertyManager("commonapp");
	File file;
	Hashtable props = new Hashtable();

	public static PropertyManager create(String appid) {
		return new PropertyManager(appid);
	}

	public static void setManager(PropertyManager m) {
		manager = m;
	}

	public static PropertyManager getManager() {
		return manager;
	}

	/**
	 * A missing file leaves the table empty, and a read failure is printed and also leaves an
	 * empty table.
	 */
	PropertyManager(String appid) {
		file = new File(Console.getConsole().getCommonDirectory(), "properties/" + appid);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					props = (Hashtable) ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				System.err.println("PropertyManager initialization failed : " + e);
			}
		}
	}

	/**
	 * Hashtable rejects null, so a null id or value throws NullPointerException.
	 */
	synchronized public void put(String id, Serializable o) {
		props.put(id, o);
	}

	synchronized public Object get(String id) {
		return props.get(id);
	}
	synchronized public Object get(String id, Object def) {
		Object o = props.get(id);
		return o != null ? o : def;
	}
	synchronized public String getString(String id) {
		Object o = props.get(id);
		return o instanceof String ? (String) o : null;
	}


	/**
	 * Creates parent directories on first save and rewrites the whole table each time; errors are
	 * printed to stderr, not thrown.
	 */
	synchronized public void save() {
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(props);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			System.err.println("PropertyManager.save() failed : " + e);
		}
	}
}
