package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.data.UserData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ArcadeScene;
import ga2.stage.ItemModel;
import ga2.stage.StageConnector;
import ga2.stage.PlayerModel;
import ga2.stage.StageServer;
import ga2.stage.atk.HomingAttack;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.EventBattleStagePanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

/**
 * The offline modes and the settings as the title screen opens them, on the layouts and game data
 * shipped under resource/ and conf/, with the client's root panel set up as its start does.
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
	public void onePlayAndArcadePlayAnNPCOnALocalStage() throws Exception {
		GameSetting set = GameSetting.getSetting();
		OnePlayDialog d = new OnePlayDialog();
		d.actionPerformed(click(d.prevchara));
		assertEquals("wraps to the last of eight", 7, OnePlayDialog.npcid);
		d.actionPerformed(click(d.nextchara));
		d.actionPerformed(click(d.nextchara));
		assertEquals(set.getNPCInfo(1).name, GetAmped2.testuserdata.info.name);

		// the tutorial button, once the shutter is closed
		client.connectEvent(3);
		StageConnector c = client.getStageConnector();
		assertTrue(c instanceof StageConnector.EventScene);
		assertEquals("ready", 2, c.getGameState());
		assertTrue(c.getStagePanel() instanceof EventBattleStagePanel);
		assertEquals(set.getNPCInfo(1).name, c.getPlayer().getUserInfo().name);
		assertSame(c.getContainer(), client.getRootPanel().layerAt(1).getComponent());
		// the event's computer player comes at the player and hits it
		PlayerModel me = ((StageConnector.EventScene)c).getStageServer().getStage().getPlayerForEntryID(-1);
		int hp = me.HP;
		long end = System.currentTimeMillis() + 20000;
		while (me.HP == hp) {
			assertTrue("the player was not hit", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		c.close();

		ArcadeModeSelectScene arcade = new ArcadeModeSelectScene();
		arcade.start(client);
		assertSame(arcade.cnt, client.getRootPanel().layerAt(1).getComponent());
		client.connectArcade(2);
		c = client.getStageConnector();
		assertTrue(c instanceof ArcadeScene);
		assertEquals(2, client.getArcadeMode());
		assertEquals(2, c.getGameState());
		assertEquals("the mode's first player", set.getNPCInfo(set.getArcade(2).playerid[0]).name, c.getPlayer().getUserInfo().name);
	}

	@Test
	public void theTutorialCountsItsTargetAndShowsKeysActionsAndHelp() throws Exception {
		// the title's tutorial (one play) event: its stage holds a target item and its script
		// shows the first lesson's help
		client.connectEvent(3);
		final StageConnector c = client.getStageConnector();
		Container panel = (Container)c.getStagePanel();
		assertTrue(((StageConnector.EventScene)c).isTitleTutorial());
		TutorialTargetCountPanel count = null;
		for(int i = 0; i < panel.getComponentCount() && count == null; i++)
			if(panel.componentAt(i) instanceof TutorialTargetCountPanel) count = (TutorialTargetCountPanel)panel.componentAt(i);
		TextFigure left = (TextFigure)count.findNamedFigure("count_0", count);
		assertEquals("X  1", left.getText());
		assertTrue(Container.findNamedComponent("key_up", panel) != null);
		assertTrue(Container.findNamedComponent("act_move", panel) != null);
		// the player's hit breaks the target, and the count goes down
		StageServer ss = ((StageConnector.EventScene)c).getStageServer();
		HomingAttack hit = new HomingAttack();
		hit.itemdamage = 10000;
		synchronized(ss) {
			ItemModel target = (ItemModel)ss.getStage().getEntryAmpedModel("target1");
			assertTrue(target.giveDamage(hit, new Vector3D(), new Vector3D(), ss.getStage().getPlayerForEntryID(-1)));
		}
		long end = System.currentTimeMillis() + 20000;
		while (!"X  0".equals(left.getText())) {
			assertTrue("not counted", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Field help = EventBattleStagePanel.class.getDeclaredField("helpcnt");
		help.setAccessible(true);
		while (help.get(panel) == null) {
			assertTrue("no help", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}

		// then the event's talk shows the exit panel, whose exit button and yes leave the tutorial
		final Container root = client.getKWTManager().getRootContainer();
		while (LoungeTestBase.find(root, TutorialExitPanel.class) == null) {
			assertTrue("no exit panel", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		final TutorialExitPanel exit = (TutorialExitPanel)LoungeTestBase.find(root, TutorialExitPanel.class);
		Thread leaving = new Thread(){ public void run(){ exit.actionPerformed(click(exit.exit)); } };
		leaving.start();
		while (LoungeTestBase.exact(root, AmpedPopupWindow.class) == null) {
			assertTrue("no confirmation", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Container confirm = (Container)LoungeTestBase.exact(root, AmpedPopupWindow.class);
		KWTManager.getEventQueue().postEvent(click(Container.findNamedComponent("yes", confirm)));
		leaving.join(20000);
		assertTrue(TutorialExitPanel.isExit);
	}

	@Test
	public void theNavigatedTutorialCountsItsTargetAndShowsKeyHelp() throws Exception {
		// with navigation on, the title's tutorial plays event 26 with the navigated screens
		GameSetting set = GameSetting.getSetting();
		set.navigation = true;
		try {
			client.connectEvent(26);
			final StageConnector c = client.getStageConnector();
			final EventBattleStagePanel panel = (EventBattleStagePanel)c.getStagePanel();
			assertTrue(panel.targetCountPanel2 != null && panel.targetCountPanel2.getParent() == panel);
			// the stage script's help gives the counts and the first lesson's key help
			final TextFigure keyhelp = (TextFigure)Container.findNamedFigure("keyhelp", (Container)Container.findNamedComponent("textpanel", panel));
			long end = System.currentTimeMillis() + 20000;
			while (!set.getLocalText("$tutorial2.help.key.lesson0").equals(keyhelp.getText())) {
				assertTrue("no key help", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} finally {
			set.navigation = false;
		}
	}

	@Test
	public void arcadeGoesFromItsOpeningToAStageWhereAComputerPlayerFights() throws Exception {
		client.connectArcade(0);
		final StageConnector c = client.getStageConnector();
		// the opening event's talk ends, then episode 0's stage brings in its computer player
		long end = System.currentTimeMillis() + 30000;
		while (!(c.getStagePanel() instanceof ArcadeStagePanel) || c.getStagePanel() instanceof EventBattleStagePanel
				|| c.getStage().getStageMode() != 5) {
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
}
