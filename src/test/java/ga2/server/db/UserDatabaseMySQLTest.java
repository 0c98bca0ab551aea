package ga2.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ga2.data.AmpedExternalizer;
import ga2.data.MailMessage;
import ga2.data.UserData;
import ga2.server.data.ServerSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

/**
 * The user database on the local MariaDB (server/server_mysql.conf, server/mysql/). Skipped when
 * no MariaDB with that schema answers.
 */
public class UserDatabaseMySQLTest {
	Connection db;
	UserDatabaseMySQL udb;
	ArrayList uids = new ArrayList();
	String suffix = Long.toString(System.nanoTime() % 1000000000L, 36);

	@BeforeClass
	public static void setUpClass() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
		FluidSetting.initSetting(new File("conf/fs.conf"));
	}

	@Before
	public void setUp() throws Exception {
		db = LocalMariaDB.connect();
		ServerSetting sset = LocalMariaDB.serverSetting();
		udb = new UserDatabaseMySQL(sset, sset.userdb[0], null, false);
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		for (int i = 0; i < uids.size(); i++) {
			LocalMariaDB.deleteUser(db, ((Integer)uids.get(i)).intValue());
		}
		db.close();
	}

	/** A new user as the channel server makes one at a first login (userautomake). */
	int newUser(String uid) throws Exception {
		UserData ud = UserData.getTest(uid + suffix);
		ud.password = "";
		uids.add(Integer.valueOf(RaldelinUtil.getNameHash(ud.userid)));
		return udb.newUserData(ud, -1).info.useridhash;
	}

	@Test
	public void mailsSentAtOnceToOneUserEachGetTheirOwnSeq() throws Exception {
		final int to = newUser("mailto");
		final int from = newUser("mailfrom");
		final ArrayList errors = new ArrayList();
		Thread[] th = new Thread[8];
		for (int i = 0; i < th.length; i++) {
			th[i] = new Thread() {
				public void run() {
					try {
						for (int l = 0; l < 5; l++) {
							MailMessage m = new MailMessage();
							m.to = to;
							m.from = from;
							m.message = "hello";
							udb.sendMessage(m);
						}
					} catch (Exception e) {
						synchronized (errors) {
							errors.add(e);
						}
					}
				}
			};
			th[i].start();
		}
		for (int i = 0; i < th.length; i++) th[i].join();
		assertEquals("" + errors, 0, errors.size());

		byte[][] mails = udb.getMessages(to, 0);
		TreeSet seqs = new TreeSet();
		for (int i = 0; i < mails.length; i++) {
			MailMessage m = (MailMessage)RaldelinUtil.fromByteArray(mails[i]);
			assertEquals(from, m.from);
			assertEquals("", m.presents);
			seqs.add(Integer.valueOf(m.seq));
		}
		assertEquals(40, seqs.size());
		assertEquals(Integer.valueOf(1), seqs.first());
		assertEquals(Integer.valueOf(40), seqs.last());
		assertTrue(udb.newMessages(to, 39));
		assertFalse(udb.newMessages(to, 40));
		// The next mail follows the last one; mails without presents can be cleared.
		MailMessage m = new MailMessage();
		m.to = to;
		m.from = from;
		assertEquals(41, udb.sendMessage(m));
		assertEquals(40, udb.deleteMessages(to, 41));
		assertEquals(1, udb.getMessages(to, 0).length);
	}

	@Test
	public void aCharacterNameIsTakenOnceAndFreedByARename() throws Exception {
		int a = newUser("namea");
		int b = newUser("nameb");
		String name = "Nm" + suffix, rename = "Rn" + suffix;
		assertEquals(0, udb.checkName(name, a, null));
		assertEquals(-1, udb.checkName(name, b, null));
		assertEquals(0, udb.checkName(rename, a, name));
		assertEquals(0, udb.checkName(name, b, null));
		assertEquals(-1, udb.checkName(rename, b, name));
	}

	/** The operators' console command cleargachaprizecount. */
	@Test
	public void clearingTheGachaPrizeCountsEmptiesTheirTable() throws Exception {
		db.createStatement().executeUpdate("REPLACE into gachaprizecount (machineid, itemrank, totalcount) values (1, 1, 5)");
		udb.clearGachaPrizeCount();
		ResultSet rs = db.createStatement().executeQuery("SELECT count(*) from gachaprizecount");
		rs.next();
		assertEquals(0, rs.getInt(1));
	}
}
