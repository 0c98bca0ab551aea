package tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import ga2.data.AmpedExternalizer;
import ga2.data.MailMessage;
import ga2.data.UserData;
import ga2.server.data.DatabaseSetting;
import ga2.server.db.FileDatabase;
import ga2.server.db.LocalMariaDB;
import ga2.server.db.UserDatabaseMySQL;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

/**
 * The merge tool run as a process, from a second database on the local MariaDB (made as
 * server/mysql/ makes gamedb) into gamedb. Skipped when no MariaDB with that schema answers.
 */
public class DatabaseMergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String suffix = Long.toString(System.nanoTime() % 1000000000L, 36);
	String srcdb = "mergesrc" + suffix;
	Connection dst;
	boolean created;
	ArrayList uids = new ArrayList();

	@BeforeClass
	public static void setUpClass() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
		FluidSetting.initSetting(new File("conf/fs.conf"));
	}

	/** Runs the mariadb client with sql as its input; the exit status. */
	int mariadb(byte[] sql, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("mariadb");
		for (int i = 0; i < args.length; i++) cmd.add(args[i]);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		OutputStream o = p.getOutputStream();
		o.write(sql);
		o.close();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	byte[] file(String name) throws Exception {
		return Files.readAllBytes(new File("server/mysql", name).toPath());
	}

	@Before
	public void setUp() throws Exception {
		dst = LocalMariaDB.connect();
		try {
			created = mariadb(new String(file("database.sql"), "UTF-8").replace("gamedb", srcdb).getBytes("UTF-8")) == 0;
		} catch (java.io.IOException e) {
			assumeNoException("no mariadb client", e);
		}
		assumeTrue("the mariadb client can't create a database", created);
		assertEquals(0, mariadb(file("schema.sql"), "-ugameserver", "-pgameserver", srcdb));
		assertEquals(0, mariadb(file("procedures.sql"), "-ugameserver", "-pgameserver", srcdb));
	}

	@After
	public void tearDown() throws Exception {
		if (dst == null) return;
		for (int i = 0; i < uids.size(); i++) {
			LocalMariaDB.deleteUser(dst, ((Integer)uids.get(i)).intValue());
		}
		dst.close();
		if (created) {
			mariadb(("DROP DATABASE " + srcdb + "; REVOKE ALL PRIVILEGES ON " + srcdb
				+ ".* FROM 'gameserver'@'localhost', 'gameserver'@'127.0.0.1';").getBytes("UTF-8"));
		}
	}

	UserDatabaseMySQL userDatabase(String url) throws Exception {
		DatabaseSetting dbs = new DatabaseSetting();
		dbs.type = DatabaseSetting.TYPE_MYSQL;
		dbs.path = url;
		return new UserDatabaseMySQL(LocalMariaDB.serverSetting(), dbs, null, false);
	}

	/** A user with its character name taken, as the channel server stores them. */
	int newUser(UserDatabaseMySQL udb, Connection c, String uid, String name, int skin) throws Exception {
		UserData ud = UserData.getTest(uid + suffix);
		ud.password = "";
		ud.info.name = name;
		ud.info.skin = skin;
		int hash = udb.newUserData(ud, -1).info.useridhash;
		uids.add(Integer.valueOf(hash));
		PreparedStatement p = c.prepareStatement("INSERT into usernames (username, useridhash) values (?,?)");
		p.setString(1, name);
		p.setInt(2, hash);
		p.executeUpdate();
		p.close();
		return hash;
	}

	FileDatabase skinStore(String dir, int skins) throws Exception {
		FileDatabase s = new FileDatabase(tmp.newFolder(dir).getPath(), null, ".s", 20, false);
		for (int i = 1; i <= skins; i++) s.writeBytes(i, new byte[] {(byte)i, 1, 2});
		s.writeData(0, Integer.valueOf(skins + 1));
		return s;
	}

	/**
	 * A user of the source whose name a destination user already holds moves over with its mail
	 * and its skin: renamed with a trailing dot, told so by mail with the present, its skin id
	 * shifted past the destination's skins.
	 */
	@Test
	public void aSourceUserMovesInRenamedWithItsMailAndSkin() throws Exception {
		String dsturl = LocalMariaDB.url();
		String srcurl = dsturl.replace("/gamedb?", "/" + srcdb + "?");
		Connection src = DriverManager.getConnection(srcurl);
		UserDatabaseMySQL srcudb = userDatabase(srcurl);
		String name = "Mg" + suffix;
		newUser(userDatabase(dsturl), dst, "mergedst", name, 0);
		int moved = newUser(srcudb, src, "mergesrc", name, 1);
		src.close();
		MailMessage m = new MailMessage();
		m.to = moved;
		m.message = "before the merge";
		assertEquals(1, srcudb.sendMessage(m));
		FileDatabase srcskins = skinStore("srcskin", 1);
		FileDatabase dstskins = skinStore("dstskin", 5);

		File run = tmp.newFolder("run");
		new File(run, "bin").mkdir();
		GameSetting.getSetting().writeKxr(new File(run, "bin/gs.kxr").getPath());
		// The process runs in its own folder, so the class path is made absolute.
		String cp = "";
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < entries.length; i++) cp += (i > 0 ? File.pathSeparator : "") + new File(entries[i]).getAbsolutePath();
		File in = tmp.newFile("in.txt"), out = tmp.newFile("out.txt");
		// An empty line keeps the default destination: gamedb on this machine.
		Files.write(in.toPath(), (srcurl + "\n\n" + srcskins.rootdir + "\n" + dstskins.rootdir + "\nyes\n").getBytes("UTF-8"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", cp, "tool.DatabaseMerge")
			.directory(run).redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(log, 0, p.exitValue());
		assertTrue(log, log.contains("done"));

		PreparedStatement q = dst.prepareStatement("SELECT username, userdata from avatars where useridhash=?");
		q.setInt(1, moved);
		ResultSet rs = q.executeQuery();
		assertTrue(rs.next());
		assertEquals(name + ".", rs.getString(1));
		UserData ud = (UserData)RaldelinUtil.fromByteArray(rs.getBytes(2));
		assertEquals("mergesrc" + suffix, ud.userid);
		assertEquals(name + ".", ud.info.name);
		assertEquals(6, ud.info.skin);
		q.close();
		assertArrayEquals(new byte[] {1, 1, 2}, dstskins.readBytes(6));
		assertEquals(7, ((Number)dstskins.readData(0)).intValue());

		q = dst.prepareStatement("SELECT seq, presents from usermailbox where useridhash=? order by seq");
		q.setInt(1, moved);
		rs = q.executeQuery();
		ArrayList texts = new ArrayList();
		while (rs.next()) texts.add(rs.getInt(1) + ":" + rs.getString(2));
		q.close();
		assertEquals("[1:null, 2:(RM,100)]", "" + texts);
	}
}
