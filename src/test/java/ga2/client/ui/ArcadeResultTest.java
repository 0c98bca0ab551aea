package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.client.LookAndFeel;
import ga2.data.StageConstants;
import ga2.data.UserData;
import ga2.setting.GameSetting;
import ga2.stage.ArcadeScene;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.ui.ArcadeResultPanel;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.EventBattleStagePanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The title's arcade (with arcademodeenabled), by the user's clicks with no channel server: mode
 * 0's opening event, then the episode's stage, whose computer player, beaten, ends the run in the
 * closing event, whose talk shows the result (arcade_result) whole on the screen; its Close
 * closes it.
 */
public class ArcadeResultTest {
	@BeforeClass
	public static void startClient() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		LoungeTestBase.client = new LobbyClient();
		GetAmped2.testuserdata = UserData.getEmpty();
		GameSetting.getSetting().arcademodeenabled = true;
	}

	@AfterClass
	public static void leave() {
		StageConnector c = LoungeTestBase.client.getStageConnector();
		if(c != null) c.close();
		GameSetting.getSetting().arcademodeenabled = false;
	}

	/** the computer player on the stage: groups 0 and 4 are the player's side */
	static PlayerModel enemy(Stage s) {
		for(int i = 0; i < s.getModelNum(); i++) {
			if(s.modelAt(i) instanceof PlayerModel && s.modelAt(i).getGroup() != Stage.GROUP_PLAYER && s.modelAt(i).getGroup() != Stage.GROUP_MEGAFORCE) return (PlayerModel)s.modelAt(i);
		}
		return null;
	}

	@Test
	public void theResultStandsOnTheScreenAndItsCloseIsClicked() throws Exception {
		TitleScene title = new TitleScene();
		title.start(LoungeTestBase.client, false);
		ChallengeTest.clickOn(title.arcadeplay);
		final Container root = LoungeTestBase.client.getKWTManager().getRootContainer();
		LoungeTestBase.loop(new LoungeTestBase.Until(){ public boolean done(){ return Container.findNamedComponent("mode0", root) != null; } });
		ChallengeTest.clickOn(Container.findNamedComponent("mode0", root));

		// the episode's stage brings in its computer player (NPC 1, whom mode 0's player plays
		// too), which the player beats
		LoungeTestBase.loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.client.getStageConnector() instanceof ArcadeScene; } });
		final StageConnector c = LoungeTestBase.client.getStageConnector();
		LoungeTestBase.loop(new LoungeTestBase.Until(){ public boolean done(){
			return c.getStagePanel() instanceof ArcadeStagePanel && !(c.getStagePanel() instanceof EventBattleStagePanel)
				&& c.getStage().getStageMode() == StageConstants.STAGEMODE_ARCADE && enemy(c.getStage()) != null;
		} });
		StageServer ss = ((ArcadeScene)c).getStageServer();
		synchronized(ss) {
			enemy(ss.getStage()).kill(true);
		}

		// the closing event's result lies whole on the screen, and its Close takes the click
		LoungeTestBase.loop(new LoungeTestBase.Until(){ public boolean done(){ return LoungeTestBase.find(ArcadeResultPanel.class) != null && LoungeTestBase.find(ArcadeResultPanel.class).isVisible(); } });
		final ArcadeResultPanel result = (ArcadeResultPanel)LoungeTestBase.find(ArcadeResultPanel.class);
		ChallengeTest.rest(result);
		Vector2D screen = LookAndFeel.getLAF().getSizeDimension();
		Vector2D from = result.getGlobalPosition(0, 0), to = result.getGlobalPosition(result.bnd.w, result.bnd.h);
		assertTrue("on the screen", from.x >= 0 && from.y >= 0 && to.x <= screen.x && to.y <= screen.y);
		// the total adds up every score and bonus shown, the time bonus too
		int sum = 0;
		for(String n : new String[]{"cmbtotalbonus", "stagetotalscore", "stagetimebonus", "destrate1", "bonus1"}) {
			String t = ((TextFigure)Container.findNamedFigure(n, result)).getText();
			if(t.matches("\\d+")) sum += Integer.parseInt(t);
		}
		assertEquals(sum, Integer.parseInt(((TextFigure)Container.findNamedFigure("totalscore", result)).getText()));
		ChallengeTest.clickOn(Container.findNamedComponent("close", result));
		LoungeTestBase.loop(new LoungeTestBase.Until(){ public boolean done(){ return result.isEnd; } });
	}
}
