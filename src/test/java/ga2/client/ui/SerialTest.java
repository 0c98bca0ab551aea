package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.server.OperatorConsole;
import ga2.server.db.LocalMariaDB;
import ga2.stage.ui.LoungeStagePanel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.util.RaldelinUtil;

/**
 * A serial made with the operators' console's serialgen, typed into the serial dialog
 * (dlg/serialinput2) that the talk of lounge 0's serial clerk (NPC 131) opens, gives its item on the
 * channel server started from server/server_mysql.conf; the same serial a second time, or a wrong
 * one, is refused. Skipped when no MariaDB with server/mysql's schema answers.
 */
public class SerialTest extends LoungeTestBase {
	static LoungeStagePanel lobby;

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

			lobby = enterLounge(id);
			loop(new Until(){ public boolean done(){ return NPCServiceTest.npc(131) != null; } });
			assertEquals(0, client.getUserData().items.hasItems(7, 1));

			// the prize panel shows the serial's item
			enter(m.group(1).toLowerCase(), m.group(2));
			loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
			click(find((Container)find(TreasureGetPanel2.class), AmpedButton2.class));
			talkEnded();
			assertEquals(1, client.getUserData().items.hasItems(7, 1));
			// used once; a made-up one does not exist: the talk ends with nothing given
			enter(m.group(1), m.group(2));
			talkEnded();
			enter("ABCD", "EFGH2345");
			talkEnded();
			client.updateUserData(client.command("get_mydata", new Integer(1)));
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

	/** clicks the serial clerk and types the two parts into the dialog his talk opens, then OK */
	static void enter(String code1, String code2) throws Exception {
		final SerialInputDialog d = (SerialInputDialog)NPCServiceTest.talk(131, SerialInputDialog.class);
		d.code1.setText(code1);
		d.code2.setText(code2);
		click(d.ok);
	}

	/** waits until the talk has ended */
	static void talkEnded() throws Exception {
		loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } });
	}
}
