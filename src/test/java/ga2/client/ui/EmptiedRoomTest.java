package ga2.client.ui;

import static org.junit.Assert.assertNull;

import ga2.data.UserData;
import ga2.data.net.GameRoomList;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextInput;

/**
 * In the stadium (lounge 1) the player makes a room from the room list's create button and leaves
 * it: the room its players have all left closes, and the room list shows it no longer.
 */
public class EmptiedRoomTest extends LoungeTestBase {
	@Test
	public void aRoomItsPlayersHaveLeftLeavesTheRoomList() throws Exception {
		store(UserData.getTest("roomleaver"));
		LoungeStagePanel lobby = enterLounge("roomleaver", 1);
		BattleTest.press(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(TournamentListPanel.class) != null; } });
		BattleTest.press(Container.findNamedComponent("create", (Container)find(TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(TournamentMakeDialog.class) != null; } });
		Container dlg = (Container)find(TournamentMakeDialog.class);
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("left");
		BattleTest.press(Container.findNamedComponent("create", dlg));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2;
		} });

		// the room's leave button takes the player back to the lounge
		BattleTest.press(Container.findNamedComponent("exit", (Container)client.getStageConnector().getStagePanel()));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2;
		} });

		// the emptied room has left the channel's room list, and the lounge's list shows none
		final GameRoomList rooms = server.getChannel(0).getGameRoomList(0);
		loop(new Until(){ public boolean done(){ return rooms.rooms.isEmpty(); } });
		lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		BattleTest.press(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(TournamentListPanel.class) != null && client.getGameRoomList(0).getSeq() == rooms.getSeq(); } });
		assertNull(Container.findNamedComponent("room0", (Container)find(TournamentListPanel.class)));
	}
}
