/*
 * Serves skins on a slave by wrapping a local store and relaying writes to the master through a
 * DatabaseConnector. The constructor connects and sends connect_slave, which puts this terminal
 * into the master's slave list. New skins get their id from the master and are then stored
 * locally. Loads try the local store first and keep any copy fetched from the master. Deletes and
 * character shots are sent to the master as one-way commands.
 */
package ga2.server.db;

import ga2.server.DatabaseConnector;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.IOException;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class SkinDatabaseSlave extends SkinDatabase {
	DatabaseConnector master;
	SkinDatabase orgdb;

	public SkinDatabaseSlave(SkinDatabase org, ServerSetting sset, DatabaseSetting dbs, DatabaseSetting masterdbs, ThreadPool p) throws IOException {
		this(org, sset, dbs, masterdbs, p, true);
	}
	/**
	 * Settings are applied and binding is done before the master connection. A non-IO failure of
	 * connect_slave is printed and rewrapped, so the constructor only throws IOException.
	 */
	public SkinDatabaseSlave(SkinDatabase org, ServerSetting sset, DatabaseSetting dbs, DatabaseSetting masterdbs, ThreadPool p, boolean bind) throws IOException {
		set(sset, dbs, p);
		orgdb = org;
		if (bind) bind();
		master = new DatabaseConnector("Master SkinDatabase", sset, masterdbs);
		master.connect();
		try {
			master.command("connect_slave", null);
		} catch (Exception ex) {
			if (ex instanceof IOException) throw (IOException)ex;
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		}
	}

	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception {
		if (cmd == 0) return -1;
		if (cmd > 0 && immediate) return 0;
		ret[0] = null;
		switch (cmd) {
			// Slave notifications are acknowledged with 1 and otherwise ignored; all other codes
			// go through the base dispatcher.
			case CMD_SLAVE_NEW:
			case CMD_SLAVE_DELETE:
				return 1;
		}
		return super.handleCommand(term, immediate, cmd, arg, ret);
	}

	int addSkinData(byte[] d) throws IOException {
		try {
			int sid = RaldelinUtil.argi(master.command("add", d), 0);
			// An id of 0 from the master is treated as no id, so nothing is stored locally and 0
			// is returned. Any failure is rethrown as IOException.
			if (sid != 0) orgdb.addSkinDataForSlave(sid, d);
			return sid;
		} catch (Exception ex) {
			throw new IOException("addSkinData() from slave failed... " + ex.getMessage());
		}
	}
	void addSkinDataForSlave(int sid, byte[] d) throws IOException {
		// Only the inner store receives copies; calling this on the slave wrapper always throws.
		throw new IOException("SkinDatabaseSlave.addSkinDataForSlave() must not be called.");
	}

	void charaShot(Object arg) throws IOException {
		try {
			master.onewayCommand(null, "charashot", arg);
		} catch (Exception ex) {
			// A failed send is only printed, so the character shot is lost without an error
			// reaching the caller.
			ex.printStackTrace();
		}
	}

	public boolean deleteSkinData(int sid) {
		try {
			// The master is told first. If that send throws, the local delete is skipped and false
			// is returned; otherwise the local store's result is returned.
			master.onewayCommand(null, "delete", new Integer(sid));
			return orgdb.deleteSkinData(sid);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	byte[] loadSkinData(int sid) throws IOException, ClassNotFoundException {
		byte[] b = null;
		try {
			// Any local exception counts as a miss, the same as a null result.
			b = orgdb.loadSkinData(sid);
		} catch (Exception ex) {
			// local miss or failure: fetch from master below
		}
		if (b == null) {
			try {
				// A copy from the master is saved in the local store so later loads stay local.
				// Master errors are printed and the method returns null.
				if ( (b = (byte[])master.command("get", new Integer(sid))) != null)
					orgdb.addSkinDataForSlave(sid, b);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return b;
	}

	public boolean isMergeConnection(){
		return false;
	}
	public void releaseMergeConnection(){
	}
	public void mergeTable() throws Exception{
	}

	int refreshNextID() throws Exception{
		return -1;
	}

}
