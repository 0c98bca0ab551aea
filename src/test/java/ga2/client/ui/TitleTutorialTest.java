package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.atk.HomingAttack;
import ga2.stage.ui.EventBattleStagePanel;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector3D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The title's one play, by the user's clicks with no channel server: the dialog picks one of NPCs
 * 0-7, and its play button starts the tutorial (event 3, or event 26 with navigation), whose
 * computer player comes at the player; the tutorial counts its stage's target, shows the keys,
 * actions and help, and its exit panel's exit button and yes go back to the title (both tests
 * leave so: the tutorial's talk waits for the panel's answer).
 */
public class TitleTutorialTest {
	static TitleScene title;

	@BeforeClass
	public static void startClient() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		LoungeTestBase.client = new LobbyClient();
		GetAmped2.testuserdata = UserData.getEmpty();
	}

	@Before
	public void showTitle() throws Exception {
		title = new TitleScene();
		title.start(LoungeTestBase.client, false);
	}

	@After
	public void leave() {
		StageConnector c = LoungeTestBase.client.getStageConnector();
		if(c != null) c.close();
		GameSetting.getSetting().navigation = false;
		GameSetting.getSetting().skiptutorial = true;
	}

	static void loop(LoungeTestBase.Until u) throws Exception {
		LoungeTestBase.loop(u);
	}

	/** the title's one play button, then the dialog's play button: the tutorial's battle screen */
	static EventBattleStagePanel play(int next) throws Exception {
		ChallengeTest.clickOn(title.oneplay);
		loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.find(OnePlayDialog.class) != null && LoungeTestBase.find(OnePlayDialog.class).isVisible(); } });
		OnePlayDialog d = (OnePlayDialog)LoungeTestBase.find(OnePlayDialog.class);
		final int npc = (OnePlayDialog.npcid+next)%8;
		for(int i = 0; i < next; i++) ChallengeTest.clickOn(d.nextchara);
		loop(new LoungeTestBase.Until(){ public boolean done(){ return OnePlayDialog.npcid == npc; } });
		final StageConnector before = LoungeTestBase.client.getStageConnector();
		ChallengeTest.clickOn(d.tutorial);
		loop(new LoungeTestBase.Until(){ public boolean done(){
			StageConnector c = LoungeTestBase.client.getStageConnector();
			return c != before && c instanceof StageConnector.EventScene && c.getStagePanel() instanceof EventBattleStagePanel && c.getPlayer() != null;
		} });
		return (EventBattleStagePanel)LoungeTestBase.client.getStageConnector().getStagePanel();
	}

	@Test
	public void theTutorialCountsItsTargetShowsKeysActionsAndHelpAndLeavesForTheTitle() throws Exception {
		// the dialog's arrows pick the character; the left one wraps to the last of eight
		ChallengeTest.clickOn(title.oneplay);
		loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.find(OnePlayDialog.class) != null && LoungeTestBase.find(OnePlayDialog.class).isVisible(); } });
		OnePlayDialog d = (OnePlayDialog)LoungeTestBase.find(OnePlayDialog.class);
		int npc = OnePlayDialog.npcid;
		ChallengeTest.clickOn(d.prevchara);
		assertEquals((npc+7)%8, OnePlayDialog.npcid);
		ChallengeTest.clickOn(d.nextchara);
		assertEquals(npc, OnePlayDialog.npcid);
		ChallengeTest.clickOn(d.close);
		loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.find(OnePlayDialog.class) == null; } });

		final EventBattleStagePanel panel = play((1+8-npc)%8);
		final StageConnector.EventScene c = (StageConnector.EventScene)LoungeTestBase.client.getStageConnector();
		assertTrue(c.isTitleTutorial());
		assertEquals(GameSetting.getSetting().getNPCInfo(1).name, c.getPlayer().getUserInfo().name);
		TutorialTargetCountPanel count = (TutorialTargetCountPanel)LoungeTestBase.find(panel, TutorialTargetCountPanel.class);
		final TextFigure left = (TextFigure)count.findNamedFigure("count_0", count);
		assertEquals("X  1", left.getText());
		assertTrue(Container.findNamedComponent("key_up", panel) != null);
		assertTrue(Container.findNamedComponent("act_move", panel) != null);

		// the event's computer player comes at the player and hits it
		final StageServer ss = c.getStageServer();
		final PlayerModel me = ss.getStage().getPlayerForEntryID(-1);
		final int hp = me.HP;
		loop(new LoungeTestBase.Until(){ public boolean done(){ return me.HP != hp; } });

		// the player's hit breaks the target, and the count goes down
		HomingAttack hit = new HomingAttack();
		hit.itemdamage = 10000;
		synchronized(ss) {
			ItemModel target = (ItemModel)ss.getStage().getEntryAmpedModel("target1");
			assertTrue(target.giveDamage(hit, new Vector3D(), new Vector3D(), me));
		}
		loop(new LoungeTestBase.Until(){ public boolean done(){ return "X  0".equals(left.getText()); } });
		final Field help = EventBattleStagePanel.class.getDeclaredField("helpcnt");
		help.setAccessible(true);
		loop(new LoungeTestBase.Until(){ public boolean done(){
			try { return help.get(panel) != null; } catch(Exception e) { return false; }
		} });

		// the event's talk shows the exit panel; its exit button and yes go back to the title
		exit();
	}

	/** the exit panel's exit button and the confirmation's yes: back on the title */
	static void exit() throws Exception {
		loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.find(TutorialExitPanel.class) != null && LoungeTestBase.find(TutorialExitPanel.class).isVisible(); } });
		ChallengeTest.clickOn(((TutorialExitPanel)LoungeTestBase.find(TutorialExitPanel.class)).exit);
		loop(new LoungeTestBase.Until(){ public boolean done(){ Component p = LoungeTestBase.exact(LoungeTestBase.client.getKWTManager().getRootContainer(), AmpedPopupWindow.class); return p != null && p.isVisible(); } });
		ChallengeTest.clickOn(Container.findNamedComponent("yes", (Container)LoungeTestBase.exact(LoungeTestBase.client.getKWTManager().getRootContainer(), AmpedPopupWindow.class)));
		loop(new LoungeTestBase.Until(){ public boolean done(){
			Component top = LoungeTestBase.client.getRootPanel().layerAt(1).getComponent();
			return top instanceof Container && Container.findNamedComponent("oneplay", (Container)top) != null
				&& LoungeTestBase.find(TalkPanel.class) == null;
		} });
	}

	@Test
	public void theNavigatedTutorialCountsItsTargetAndShowsKeyHelp() throws Exception {
		// with navigation on, the play button plays event 26 with the navigated screens
		final GameSetting set = GameSetting.getSetting();
		set.navigation = true;
		final EventBattleStagePanel panel = play(0);
		assertEquals(26, ((StageConnector.EventScene)LoungeTestBase.client.getStageConnector()).getEventID());
		assertTrue(panel.targetCountPanel2 != null && panel.targetCountPanel2.getParent() == panel);
		// the stage script's help gives the counts and the first lesson's key help
		final TextFigure keyhelp = (TextFigure)Container.findNamedFigure("keyhelp", (Container)Container.findNamedComponent("textpanel", panel));
		loop(new LoungeTestBase.Until(){ public boolean done(){ return set.getLocalText("$tutorial2.help.key.lesson0").equals(keyhelp.getText()); } });
		exit();
	}

	@Test
	public void withTheSkipButtonOffTheTutorialStillShowsItsExitPanel() throws Exception {
		// game.conf's skiptutorial off: the exit panel has no skip button, and it still shows and leaves
		GameSetting.getSetting().skiptutorial = false;
		play(0);
		exit();
	}
}
