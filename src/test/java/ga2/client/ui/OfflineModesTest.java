package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.StageConstants;
import ga2.data.UserData;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ArcadeScene;
import ga2.stage.StageConnector;
import ga2.stage.PlayerModel;
import ga2.stage.StageServer;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.EventBattleStagePanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

/**
 * The arcade modes, LAN play and the settings as the title screen opens them, on the layouts and game data
 * shipped under resource/ and conf/, with the client's root panel set up as its start does (the
 * title's one play and its tutorial: TitleTutorialTest).
 */
public class OfflineModesTest {

	static class Client extends GetAmped2 {
		Client() {
			ga2_2 = this;
			userdata = UserData.getEmpty();
		}
		/** appmain's frame loop: scenes wait for their button blinks and shutters */
		void frames() {
			Thread t = new Thread() {
				public void run() {
					for(;;) {
						process();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	static Client client;

	@BeforeClass
	public static void startClient() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		client = new Client();
		GetAmped2.testuserdata = UserData.getEmpty();
		// appmain's console, manager and root panel (package-private fields of the client)
		KWTManager kwt = new KWTManager();
		AmpedRootPanel root = new AmpedRootPanel();
		kwt.setRootContainer(root);
		set("kwt", kwt);
		ShutterManager.getManager().setKWTManager(kwt);
		set("root", root);
		set("cons", Console.getConsole());
		client.frames();
	}

	static void set(String name, Object value) throws Exception {
		Field f = GetAmped2.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(client, value);
	}

	@After
	public void leave() {
		StageConnector c = client.getStageConnector();
		if(c != null) {
			c.close();
		}
	}

	static ActionEvent click(Object src) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(src);
		return e;
	}

	@Test
	public void arcadeModeTwoPlaysItsFirstPlayerOnALocalStage() throws Exception {
		GameSetting set = GameSetting.getSetting();
		ArcadeModeSelectScene arcade = new ArcadeModeSelectScene();
		arcade.start(client);
		assertSame(arcade.cnt, client.getRootPanel().layerAt(1).getComponent());
		client.connectArcade(2);
		StageConnector c = client.getStageConnector();
		assertTrue(c instanceof ArcadeScene);
		assertEquals(2, client.getArcadeMode());
		assertEquals(2, c.getGameState());
		assertEquals("the mode's first player", set.getNPCInfo(set.getArcade(2).playerid[0]).name, c.getPlayer().getUserInfo().name);
	}

	@Test
	public void arcadeGoesFromItsOpeningToAStageWhereAComputerPlayerFights() throws Exception {
		client.connectArcade(0);
		final StageConnector c = client.getStageConnector();
		// the opening event's talk ends, then episode 0's stage brings in its computer player
		long end = System.currentTimeMillis() + LobbyClient.WAIT;
		while (!(c.getStagePanel() instanceof ArcadeStagePanel) || c.getStagePanel() instanceof EventBattleStagePanel
				|| c.getStage().getStageMode() != StageConstants.STAGEMODE_ARCADE) {
			assertTrue("no arcade stage", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		StageServer ss = ((ArcadeScene)c).getStageServer();
		PlayerModel me = null;
		while (me == null || ss.getStage().getModel(me.getID()) != me) {
			assertTrue("no player on the stage", System.currentTimeMillis() < end);
			Thread.sleep(50);
			me = ss.getPlayerEntryNum() > 0 ? ss.playerEntryAt(0).getPlayerModel() : null;
		}
		int hp = me.HP;
		while (me.HP == hp) {
			assertTrue("the player was not hit", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void settingsChangeScreenKeysAndSoundAndSaveOnBack() throws Exception {
		File saved = new File("bin/cache/clientsetting");
		byte[] before = saved.exists() ? Files.readAllBytes(saved.toPath()) : null;
		ClientSetting cs = ClientSetting.getSetting();
		boolean noshadow = cs.disp.noshadow;
		int jump = cs.ctr.kbmap.jump;
		int atk1 = cs.ctr.kbmap.atk1;
		try {
			SettingScene s = new SettingScene();
			s.start(client);
			assertSame(s.cnt, client.getRootPanel().layerAt(1).getComponent());
			assertEquals(3, s.tab.getItemLength());

			SettingPanel.Graphics g = (SettingPanel.Graphics)s.current;
			g.actionPerformed(click(g.shadow[noshadow ? 1 : 0]));
			assertEquals(!noshadow, cs.disp.noshadow);

			s.setPanel(1);
			SettingPanel.Control k = (SettingPanel.Control)s.current;
			assertEquals(jump, k.btn[0].key);
			k.changeKey(jump, atk1);
			assertEquals("keys swap", atk1, cs.ctr.kbmap.jump);
			assertEquals(jump, cs.ctr.kbmap.atk1);

			s.setPanel(2);
			assertTrue(s.current instanceof SettingPanel.Audio);

			s.actionPerformed(click(s.back));
			assertTrue(client.getRootPanel().layerAt(1).getComponent() != s.cnt);
			Container title = (Container)client.getRootPanel().layerAt(1).getComponent();
			assertTrue("back on the title", Container.findNamedComponent("login", title) != null);
			ClientSetting read = ClientSetting.load(saved.getPath());
			assertEquals(!noshadow, read.disp.noshadow);
			assertEquals(atk1, read.ctr.kbmap.jump);
		} finally {
			cs.disp.noshadow = noshadow;
			cs.ctr.kbmap.jump = jump;
			cs.ctr.kbmap.atk1 = atk1;
			if(before != null) {
				Files.write(saved.toPath(), before);
			} else {
				saved.delete();
			}
		}
	}

	@Test
	public void lanPlayShowsAPortThatIsNoNumberAsItsConnectError() throws Exception {
		// the title's LAN play window (TitleScene.lanplay), its OK pressed with letters for the port
		final LanPlayWindow w = new LanPlayWindow();
		w.show(client.getKWTManager());
		w.addr.setText("127.0.0.1:x");
		w.userid.setText("lan");
		w.password.setText("pw");
		Thread t = new Thread() { public void run() { w.ok.postEvent(click(w.ok)); } };
		t.start();
		String msg = GameSetting.getSetting().getLocalText("$lanplay.error.connect");
		Container root = client.getKWTManager().getRootContainer();
		long end = System.currentTimeMillis() + LobbyClient.WAIT;
		Container e = null;
		while (e == null || Container.findNamedFigure("message", e) == null
				|| !msg.equals(((TextFigure)Container.findNamedFigure("message", e)).getText())) {
			assertTrue("no error shown", t.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(50);
			e = (Container)root.componentAt(root.getComponentCount()-1);
		}
		Container.findNamedComponent("ok", e).postEvent(click(Container.findNamedComponent("ok", e)));
		t.join(LobbyClient.WAIT);
		assertTrue(!t.isAlive() && !client.isLanPlay());
		w.cancel.postEvent(click(w.cancel));
	}
}
