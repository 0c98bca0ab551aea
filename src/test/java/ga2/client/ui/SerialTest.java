package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.server.OperatorConsole;
import ga2.server.db.LocalMariaDB;
import ga2.stage.ui.LoungeStagePanel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.KWTManager;
import raldelin.util.RaldelinUtil;

/**
 * A serial made with the operators' console's serialgen, typed into the serial dialog
 * (dlg/serialinput2) that a talk's inputSerialCode opens, gives its item on the channel server
 * started from server/server_mysql.conf; the same serial a second time, or a wrong one, is refused.
 * Skipped when no MariaDB with server/mysql's schema answers.
 */
public class SerialTest extends LoungeTestBase {
	@BeforeClass
	public static void start() throws Exception {
		conf = "server/server_mysql.conf";
		LocalMariaDB.connect().close();
		LoungeTestBase.start();
	}

	@Test
	public void aSerialFromTheConsoleGivesItsItem() throws Exception {
		Connection db = LocalMariaDB.connect();
		String id = "serial" + Long.toString(System.nanoTime() % 1000000000L, 36);
		String code = null;
		try {
			String out = new OperatorConsole().type("serialgen 0 1 2099-12-31 (7,1)");
			Matcher m = Pattern.compile("code : #GA([0-9A-Z]{4})-([0-9A-Z]{8})").matcher(out);
			assertTrue(out, m.find());
			code = m.group(1) + m.group(2);

			final LoungeStagePanel lobby = enterLounge(id);
			// a talk's panel, added to the lounge as an NPC's talk adds it
			final TalkPanel panel = new TalkPanel(client.getStageConnector());
			run(new Runnable(){ public void run(){ synchronized(KWTManager.PAINT_LOCK){ lobby.add(panel); } } });
			final TalkScript talk = new TalkScript();
			talk.setData(-1, client.getUserData(), panel);
			assertEquals(0, client.getUserData().items.hasItems(7, 1));

			assertEquals(0, enter(talk, m.group(1).toLowerCase(), m.group(2)));
			assertEquals(1, client.getUserData().items.hasItems(7, 1));
			// used once; a made-up one does not exist
			assertEquals(0x0c, enter(talk, m.group(1), m.group(2)));
			assertEquals(0x0b, enter(talk, "ABCD", "EFGH2345"));
			assertEquals(1, client.getUserData().items.hasItems(7, 1));
		} finally {
			if(code != null) {
				PreparedStatement p = db.prepareStatement("DELETE from serialcodes where serialcode=?");
				p.setString(1, code);
				p.executeUpdate();
			}
			LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(id));
			db.close();
		}
	}

	/** types the two parts into the dialog the talk opens and returns the talk's check result */
	static int enter(final TalkScript talk, String code1, String code2) throws Exception {
		final boolean[] typed = new boolean[1];
		Thread t = open(new Runnable(){ public void run(){ typed[0] = talk.inputSerialCode(); } }, SerialInputDialog.class);
		final SerialInputDialog d = (SerialInputDialog)find(SerialInputDialog.class);
		d.code1.setText(code1);
		d.code2.setText(code2);
		click(d.ok);
		join(t);
		assertTrue(typed[0]);
		final int[] ret = new int[1];
		run(new Runnable(){ public void run(){ ret[0] = talk.checkSerialCode(); } });
		return ret[0];
	}
}
