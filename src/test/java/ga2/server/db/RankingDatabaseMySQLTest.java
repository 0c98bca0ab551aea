package ga2.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.AmpedExternalizer;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.server.data.ServerSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

/**
 * The ranking procedures of server/mysql/procedures.sql as RankingDatabaseMySQL calls them, on the
 * local MariaDB. Skipped when no MariaDB with that schema answers.
 */
public class RankingDatabaseMySQLTest {
	Connection db;
	ServerSetting sset;
	UserDatabaseMySQL udb;
	ArrayList uids = new ArrayList();
	String suffix = Long.toString(System.nanoTime() % 1000000000L, 36);
	int builtweek = -1;

	@BeforeClass
	public static void setUpClass() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
		FluidSetting.initSetting(new File("conf/fs.conf"));
	}

	@Before
	public void setUp() throws Exception {
		db = LocalMariaDB.connect();
		sset = LocalMariaDB.serverSetting();
		udb = new UserDatabaseMySQL(sset, sset.userdb[0], null, false);
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		for (int i = 0; i < uids.size(); i++) {
			LocalMariaDB.deleteUser(db, ((Integer)uids.get(i)).intValue());
		}
		if (builtweek >= 0) {
			PreparedStatement p = db.prepareStatement("UPDATE rankingstatics set weekid=? where weekid=?");
			p.setInt(1, builtweek - 1);
			p.setInt(2, builtweek);
			p.executeUpdate();
		}
		db.close();
	}

	RankingDatabaseMySQL rankingDatabase() throws Exception {
		return new RankingDatabaseMySQL(sset, sset.rankingdb, null, false);
	}

	UserData newUser(String uid, long score) throws Exception {
		UserData ud = UserData.getTest(uid + suffix);
		ud.password = "";
		ud.info.score = score;
		uids.add(Integer.valueOf(RaldelinUtil.getNameHash(ud.userid)));
		return udb.newUserData(ud, -1);
	}

	static int indexOf(TotalRanking[] tr, int uidhash) {
		for (int i = 0; i < tr.length; i++) if (tr[i].userid == uidhash) return i;
		return -1;
	}

	@Test
	public void totalRankingRanksEveryUserFromZeroAndTellsHowFarTheyMoved() throws Exception {
		UserData a = newUser("ranka", 2000000003L), b = newUser("rankb", 2000000002L), c = newUser("rankc", 2000000001L);
		RankingDatabaseMySQL rdb = rankingDatabase();
		rdb.buildTotalRanking();
		TotalRanking[] tr = rdb.getTotalList(0, 0, 1000);
		for (int i = 0; i < tr.length; i++) {
			assertEquals(i, tr[i].rank);
			if (i > 0) assertTrue(tr[i - 1].score >= tr[i].score);
		}
		int ia = indexOf(tr, a.info.useridhash), ib = indexOf(tr, b.info.useridhash), ic = indexOf(tr, c.info.useridhash);
		assertTrue(ia >= 0 && ib == ia + 1 && ic == ib + 1);
		assertEquals(0, tr[ic].updown);
		// The rank a user is shown with comes back from userranks.
		UserInfo[] ui = udb.getUserInfoListFromDisk(new int[] { b.info.useridhash }, 1);
		assertEquals(ib, ui[0].scorerank);

		// c overtakes a and b: up two places, they go down one.
		c.info.score = 2000000004L;
		udb.writeUserDataToDisk(c.info.useridhash, c, true);
		rdb = rankingDatabase();
		rdb.buildTotalRanking();
		tr = rdb.getTotalList(0, 0, 1000);
		assertEquals(ia, indexOf(tr, c.info.useridhash));
		assertEquals(2, tr[ia].updown);
		assertEquals(-1, tr[ia + 1].updown);
		assertEquals(a.info.useridhash, tr[ia + 1].userid);
	}

	static int indexOf(WeeklyRanking[] wr, int uidhash) {
		for (int i = 0; i < wr.length; i++) if (wr[i].userid == uidhash) return i;
		return -1;
	}

	@Test
	public void aNewWeeksRankingPutsTheHighestScoreButTheLowestTimeFirst() throws Exception {
		int a = newUser("weeka", 0).info.useridhash, b = newUser("weekb", 0).info.useridhash;
		RankingDatabaseMySQL rdb = rankingDatabase();
		int week = rdb.weekid;
		// Type 0 is a score, type 8 a time (WeeklyRanking.isTimeRanking).
		WeeklyRanking[] pa = new WeeklyRanking[] { new WeeklyRanking(WeeklyRanking.TYPE_TOTAL, a), new WeeklyRanking(WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_352, a) };
		WeeklyRanking[] pb = new WeeklyRanking[] { new WeeklyRanking(WeeklyRanking.TYPE_TOTAL, b), new WeeklyRanking(WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_352, b) };
		pa[0].score = 2000;
		pb[0].score = 3000;
		pa[1].score = 30;
		pb[1].score = 20;
		rdb.writeProgress(pa, -1);
		rdb.writeProgress(pb, -1);
		rdb.buildWeeklyRanking();
		builtweek = week + 1;

		rdb = rankingDatabase();
		assertEquals(week + 1, rdb.weekid);
		WeeklyRanking[] score = rdb.getWeeklyList(week + 1, 0, 0, 1000);
		int ib = indexOf(score, b);
		assertEquals(ib + 1, indexOf(score, a));
		assertEquals(ib + 1, score[ib + 1].rank);
		WeeklyRanking[] time = rdb.getWeeklyList(week + 1, WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_352, 0, 1000);
		assertEquals(indexOf(time, b) + 1, indexOf(time, a));
	}
}
