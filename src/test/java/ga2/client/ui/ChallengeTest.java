package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.stage.StageConnector;
import ga2.stage.ui.ArcadeGameoverPanel;
import ga2.stage.ui.ChallengeClearPanel;
import ga2.stage.ui.EventBattleStagePanel;
import ga2.stage.ui.LoungeStagePanel;

import java.awt.event.KeyEvent;

import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.util.RaldelinUtil;

/**
 * The world map's challenge link opens the challenge room, whose talk lists challenge 0; its
 * event battle brings in computer player NPC 1 (the stage's UFO target shows in the UFO count).
 * Knocked out by it, the player fails the challenge (its game over) and, the retry declined, is
 * back at the list; played again and NPC 1 beaten by the player's punches (keys), the challenge's
 * clear panel shows and the room records the clear with the server, whose first clear gives two
 * medals (the reward panel). Then the rank challenge list sells rank 1, which
 * the room gives as completed (the rank get panel) before the player goes back to the world map.
 * The client holds the medals as the server does: in lounge 0 quest 0 takes them and pays its coupon.
 */
public class ChallengeTest extends LoungeTestBase {
	@Test
	public void aChallengeIsLostThenClearedAndARankChallengeCompleted() throws Exception {
		final WorldMapScene map = worldMap("chtester");
		final long money = server(client).items.getGameMoney();

		// the challenge link's room lists challenge 0; its row picked, OK plays it: computer player
		// NPC 1 comes in on the challenge's stage, whose UFO target the UFO count counts
		play(map, 0);
		UFOTargetCountPanel ufo = (UFOTargetCountPanel)find((Container)client.getStageConnector().getStagePanel(), UFOTargetCountPanel.class);
		assertEquals("X  1", ((TextFigure)Container.findNamedFigure("ufo_count_0", ufo)).getText());

		// NPC 1 comes at the player and knocks it out: the game over shows, then the retry, whose
		// no leads back to the list with nothing cleared
		loop(new Until(){ public boolean done(){ return find(ArcadeGameoverPanel.class) != null; } });
		loop(new Until(){ public boolean done(){ return find(AmpedPopupWindow.class) != null && find(AmpedPopupWindow.class).isVisible(); } });
		clickOn(Container.findNamedComponent("no", (Container)find(AmpedPopupWindow.class)));
		loop(new Until(){ public boolean done(){ return find(ChallengeListPanel.class) != null && find(ChallengeListPanel.class).isVisible(); } });
		assertNull(server(client).challenge.getRecord(0));

		// played again, the player turns to NPC 1 (right) and punches (C) until it is down: the
		// clear panel shows
		pick(0);
		final EventBattleStagePanel battle = (EventBattleStagePanel)client.getStageConnector().getStagePanel();
		client.click(Container.findNamedComponent("stage", battle));
		client.key(KeyEvent.VK_RIGHT, true);
		client.key(KeyEvent.VK_RIGHT, false);
		loop(new Until(){ public boolean done(){
			try { client.key(KeyEvent.VK_C, true); client.key(KeyEvent.VK_C, false); } catch(Exception e) { throw new RuntimeException(e); }
			return find(ChallengeClearPanel.class) != null;
		} });

		// back in the room the talk records the clear, whose first reward, two medals, shows in the
		// reward panel; closed, the list shows again with its best score
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		clickOn(find((Container)find(TreasureGetPanel2.class), AmpedButton2.class));
		loop(new Until(){ public boolean done(){ return find(ChallengeListPanel.class) != null && find(ChallengeListPanel.class).isVisible(); } });
		String best = ((TextFigure)Container.findNamedFigure("bestscore", (Container)find(ChallengeListPanel.class))).getText();
		clickOn(Container.findNamedComponent("cancel", (Container)find(ChallengeListPanel.class)));

		// the rank challenge list offers rank 1; its row, OK and the confirmation buy it
		loop(new Until(){ public boolean done(){ return find(RankChallengePanel.class) != null && ((RankChallengePanel)find(RankChallengePanel.class)).list != null; } });
		final RankChallengePanel ranks = (RankChallengePanel)find(RankChallengePanel.class);
		assertEquals(1, ranks.list.length);
		final Component row = ((Container)((ScrollPane)Container.findNamedComponent("scroll", ranks)).getContent()).componentAt(0);
		clickOn(row);
		loop(new Until(){ public boolean done(){ return find(AmpedPopupWindow.class) != null && find(AmpedPopupWindow.class).isVisible(); } });
		clickOn(Container.findNamedComponent("ok", (Container)find(AmpedPopupWindow.class)));
		loop(new Until(){ public boolean done(){ Component c = exact(client.getKWTManager().getRootContainer(), AmpedPopupWindow.class); return c != null && c.isVisible(); } });
		clickOn(Container.findNamedComponent("yes", (Container)exact(client.getKWTManager().getRootContainer(), AmpedPopupWindow.class)));

		// the completed rank shows in the rank get panel; closed, the room leaves for the world map
		loop(new Until(){ public boolean done(){ return find(RankGetPanel.class) != null; } });
		clickOn(Container.findNamedComponent("close", (Container)find(RankGetPanel.class)));
		loop(new Until(){ public boolean done(){ return client.getRootPanel().layerAt(1).getComponent() == map.cnt || client.getStageConnector() == null; } });
		assertTrue(server(client).challenge.getRecord(0).bestscore > 0);
		assertTrue(best, best.startsWith(RaldelinUtil.getScoreString(server(client).challenge.getRecord(0).bestscore)+"("));
		assertEquals(2, server(client).items.hasItems(15, 1));
		assertEquals(2, client.getUserData().items.hasItems(15, 1));
		assertNotNull(server(client).items.getItem(17, 1));
		assertEquals(money-100, server(client).items.getGameMoney());

		// in the same session the world map, shown anew, leads to lounge 0, whose quest giver (NPC
		// 103) takes quest 0, which asks for the two medals; its next talk pays the coupon (event item 91)
		loop(new Until(){ public boolean done(){ return CharaShotTest.map() != null && CharaShotTest.map().autoexecdone; } });
		click(CharaShotTest.map().link[0].cnt);
		loop(new Until(){ public boolean done(){
			StageConnector c = client.getStageConnector();
			return c != null && c.getStagePanel() instanceof LoungeStagePanel && c.getPlayer() != null && c.getGameState() == 2 && NPCServiceTest.npc(103) != null;
		} });
		final LoungeStagePanel lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		final Until ended = new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } };
		NPCServiceTest.clickModel(NPCServiceTest.npc(103));
		loop(new Until(){ public boolean done(){ return client.getUserData().quest.getChallenging(0) != null; } });
		loop(ended);
		clickOn(find((Container)NPCServiceTest.talk(103, TreasureGetPanel2.class), AmpedButton2.class));
		loop(ended);
		assertEquals(1, client.getUserData().items.hasItems(15, 91));
		assertEquals(1, server(client).items.hasItems(15, 91));
	}

	/** from the world map's challenge link, picks the list's row and plays its challenge until NPC 1 is in */
	static void play(WorldMapScene map, int row) throws Exception {
		clickOn(map.link[7].cnt);
		loop(new Until(){ public boolean done(){ return find(ChallengeListPanel.class) != null && find(ChallengeListPanel.class).isVisible(); } });
		pick(row);
	}

	/** picks the shown list's row and plays its challenge until NPC 1 is in */
	static void pick(int row) throws Exception {
		Container list = (Container)find(ChallengeListPanel.class);
		clickOn(((Container)((ScrollPane)Container.findNamedComponent("scroll", list)).getContent()).componentAt(row));
		clickOn(Container.findNamedComponent("ok", list));
		loop(new Until(){ public boolean done(){
			StageConnector c = client.getStageConnector();
			return c != null && c.getStagePanel() instanceof EventBattleStagePanel && PracticeTest.npc(c.getStage(), 1) != null;
		} });
	}

	/** a user's click on c, once it has come to rest (a window's opening moves it), which must reach it */
	static void clickOn(Component c) throws Exception {
		rest(c);
		assertSame(c, client.click(c));
	}

	/** runs the window loop until c stays in place */
	static void rest(final Component c) throws Exception {
		final Vector2D[] last = {null};
		final int[] still = {0};
		loop(new Until(){ public boolean done(){
			Vector2D v = c.getGlobalPosition(c.bnd.w/2, c.bnd.h/2);
			still[0] = last[0] != null && last[0].x == v.x && last[0].y == v.y ? still[0]+1 : 0;
			last[0] = v;
			return still[0] >= 10;
		} });
	}

	static UserData server(ga2.client.LobbyClient c) {
		return server.getChannel(0).getEntry(c.getUserInfo().entryid).getUserData();
	}
}
