package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.net.GameRoomInfo;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextInput;

/**
 * With dogfight turned on in conf/game.conf, the stadium's room list (lounge 1) makes rooms in the
 * dogfight room making dialog (dlg/dogfightmake2): its third choice, the dogfight (tournament 8),
 * makes the room the player enters.
 */
public class DogfightRoomTest extends LoungeTestBase {
	@Test
	public void aDogfightRoomIsMadeAndEntered() throws Exception {
		final LoungeStagePanel lounge = enterLounge("dogfighter", 1);
		click(Container.findNamedComponent("gatmenu", lounge));
		loop(new Until(){ public boolean done(){ return find(TournamentListPanel.class) != null; } });
		click(Container.findNamedComponent("create", (Container)find(TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(DogfightMakeDialog.class) != null; } });
		final DogfightMakeDialog dlg = (DogfightMakeDialog)find(DogfightMakeDialog.class);
		click(Container.findNamedComponent("tour2", dlg));
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("dogfight");
		click(Container.findNamedComponent("create", dlg));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals(8, ((GameRoomInfo)client.getCurrentRoomInfo()).gameid);
	}
}
