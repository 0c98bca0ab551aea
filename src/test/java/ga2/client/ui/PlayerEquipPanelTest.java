package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LookAndFeel;
import ga2.data.AmpedExternalizer;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.io.Externalizer;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.util.ResourceManager;

/**
 * The equipment tab as a lobby opens it without the client main class: edits reach the stage
 * connector when the tab closes.
 */
public class PlayerEquipPanelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Keeps what the tab sends instead of sending it. */
	static class Connector extends StageConnector {
		ArrayList updates = new ArrayList();
		ArrayList<AmpedEvent> events = new ArrayList<AmpedEvent>();
		public boolean login() { return true; }
		public int getPlayerID() { return 7; }
		public void updateUserData(Object o) { updates.add(o); }
		public boolean sendToServer(AmpedEvent e) { events.add(e); return true; }
	}

	int version;
	UserData ud;
	Connector con;
	PlayerEquipPanel panel;

	@BeforeClass
	public static void layout() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("gothic", 12, 0, 256, 0);
		KWTManager.initKWT(info);
		// an empty layout: a tab without buttons still edits and commits
		File docs = new File(tmp.getRoot(), "resource/kwtamped2/kwtdocs");
		docs.mkdirs();
		KWTStruct.writeKWTStruct(new File(docs, "menu_playerequip2.kwt").getPath(), new KWTStruct(), KWTStructHolder.FORMAT_SERIALIZED);
		ResourceManager.addPath(new File(tmp.getRoot(), "resource").getPath());
		LookAndFeel.getLAF().initLookAndFeel("kwtamped2", 0);
	}

	@Before
	public void open() throws Exception {
		// a released version, so checkValidUpdate applies its rules
		version = GameSetting.getSetting().version;
		GameSetting.getSetting().version = 0;
		ud = UserData.getTest();
		ud.items.addItem(new UserItems.Item((byte)7, 5, 10));
		con = new Connector();
		panel = new PlayerEquipPanel();
		panel.setStageConnector(con);
		panel.setUserData(ud);
	}

	@After
	public void restore() {
		GameSetting.getSetting().version = version;
	}

	@Test
	public void closingSendsTheChangedUserInfoOnce() throws Exception {
		panel.getEditingUserData().info.weapon = 5;
		panel.closing();

		assertEquals(1, con.updates.size());
		assertEquals(5, ((UserInfo)con.updates.get(0)).weapon);
		assertEquals(1, con.events.size());
		BasicAmpedEvent e = (BasicAmpedEvent)con.events.get(0);
		assertEquals(AmpedEvent.UPDATE_USERDATA_REQ, e.id);
		assertEquals(7, e.srcid);
		assertEquals(5, ((UserInfo)e.args[0]).weapon);
		assertEquals("the caller's data is untouched", 0, ud.info.weapon);

		panel.closing();
		assertEquals("nothing new, nothing sent", 1, con.updates.size());
		assertEquals(1, con.events.size());
	}

	@Test
	public void closingSendsNothingTheServerWouldRefuse() throws Exception {
		panel.closing();
		assertTrue("unchanged", con.updates.isEmpty());

		panel.getEditingUserData().info.weapon = 6;
		panel.closing();
		assertTrue("a weapon not owned", con.updates.isEmpty());
		assertTrue(con.events.isEmpty());
	}
}
