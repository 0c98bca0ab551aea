package ga2.server.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The skin database's archive store (type 2) and flat-file store (type 0) on files, as the skin
 * database server of a channel server process runs them.
 */
public class SkinDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Object command(SkinDatabase sdb, int cmd, Object arg) throws Exception {
		Object[] ret = new Object[1];
		sdb.handleCommand(null, false, cmd, arg, ret);
		return ret[0];
	}

	@Test
	public void anArchiveStoreStartsInAnEmptyFolderAndKeepsItsSkinsOverARestart() throws Exception {
		DatabaseSetting dbs = new DatabaseSetting();
		dbs.type = DatabaseSetting.TYPE_FILESYSTEM_ARCHIVES;
		dbs.path = tmp.getRoot().getPath() + "/skin";
		SkinDatabase sdb = SkinDatabase.create(new ServerSetting(), dbs, null, false);
		int sid = ((Integer)command(sdb, SkinDatabase.CMD_NEW, new byte[] { 1, 2, 3 })).intValue();

		sdb = SkinDatabase.create(new ServerSetting(), dbs, null, false);
		byte[][] got = (byte[][])command(sdb, SkinDatabase.CMD_GET, new int[] { sid });
		assertArrayEquals(new byte[] { 1, 2, 3 }, got[0]);
		assertEquals(sid + 1, ((Integer)command(sdb, SkinDatabase.CMD_NEW, new byte[] { 4 })).intValue());
	}

	@Test
	public void aDeletedSkinIsNoLongerReturned() throws Exception {
		DatabaseSetting dbs = new DatabaseSetting();
		dbs.type = DatabaseSetting.TYPE_FILESYSTEM;
		dbs.path = tmp.getRoot().getPath() + "/skin";
		SkinDatabase sdb = SkinDatabase.create(new ServerSetting(), dbs, null, false);
		int sid = ((Integer)command(sdb, SkinDatabase.CMD_NEW, new byte[] { 1, 2, 3 })).intValue();
		command(sdb, SkinDatabase.CMD_DELETE, new Integer(sid));
		try {
			command(sdb, SkinDatabase.CMD_GET, new int[] { sid });
			fail("the deleted skin was returned");
		} catch (FileNotFoundException e) {
		}
	}
}
