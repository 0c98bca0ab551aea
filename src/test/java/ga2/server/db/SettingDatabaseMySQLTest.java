package ga2.server.db;

import static org.junit.Assert.assertEquals;

import ga2.server.data.ServerSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SettingDatabaseMySQL on the local MariaDB. Skipped when no MariaDB with server/mysql's schema
 * answers.
 */
public class SettingDatabaseMySQLTest {
	Connection db;
	String uid = "semail" + Long.toString(System.nanoTime() % 1000000000L, 36);

	@Before
	public void setUp() throws Exception {
		db = LocalMariaDB.connect();
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		PreparedStatement p = db.prepareStatement("DELETE from useremail where userid=?");
		p.setString(1, uid);
		p.executeUpdate();
		db.close();
	}

	@Test
	public void anEmailChangeKeepsThePassword() throws Exception {
		ServerSetting sset = LocalMariaDB.serverSetting();
		SettingDatabaseMySQL sdb = new SettingDatabaseMySQL(sset, sset.settingdb, null, false);
		sdb.setEmail(new Object[]{ uid, uid + "@old.example", "pw" });
		sdb.setEmail(new Object[]{ uid, uid + "@new.example" });
		assertEquals(uid + "@new.example", sdb.getEmail(uid));
		assertEquals("pw", ((Object[])sdb.getUserID(uid))[1]);
	}
}
