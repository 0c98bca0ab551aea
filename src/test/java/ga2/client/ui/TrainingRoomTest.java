package ga2.client.ui;

import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TrainingStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * With navigation on, the stadium's room list offers the training room first; made, its ready
 * button starts the round on the training battle screen, where computer player NPC 1 comes at
 * the player and each player's input history shows.
 */
public class TrainingRoomTest extends LoungeTestBase {
	@Test
	public void theTrainingRoomFightsOnTheTrainingScreen() throws Exception {
		final LoungeStagePanel stadium = enterLounge("trtester", 1);
		GameSetting.getSetting().navigation = true;
		try {
			click(Container.findNamedComponent("gatmenu", stadium));
			final Container root = client.getKWTManager().getRootContainer();
			loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room_npc", root) != null; } });
			click(Container.findNamedComponent("room_npc", root));
			answer(AmpedPopupWindow.class, "yes");
			loop(new Until(){ public boolean done(){
				return client.getStageConnector() != null
					&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
					&& client.getStageConnector().getPlayer() != null
					&& client.getStageConnector().getGameState() == 2;
			} });

			final StageConnector con = client.getStageConnector();
			final MatchingRoomStagePanel room = (MatchingRoomStagePanel)con.getStagePanel();
			click(Container.findNamedComponent("ready", room));
			loop(new Until(){ public boolean done(){
				return con.getStagePanel() instanceof TrainingStagePanel && PracticeTest.npc(con.getStage(), 1) != null
					&& Container.findNamedFigure("player_name", (Container)con.getStagePanel()) != null;
			} });
			PracticeTest.fight();
		} finally {
			GameSetting.getSetting().navigation = false;
		}
	}
}
