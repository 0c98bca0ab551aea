package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;

/**
 * From lounge 0 the player makes a normal room in the room making dialog, enters it on the
 * channel server's stage server, clicks the player list's tabs, finds it in the room's room list
 * and leaves it back to the lounge. The channel server is started from server/server.conf on
 * free ports with file databases in a temp folder.
 */
public class GameRoomTest extends LoungeTestBase {
	static TournamentMakeDialog find(Container c) {
		if(c instanceof TournamentMakeDialog) return (TournamentMakeDialog)c;
		for(int i = 0; i < c.getComponentCount(); i++) {
			if(!(c.componentAt(i) instanceof Container)) continue;
			TournamentMakeDialog d = find((Container)c.componentAt(i));
			if(d != null) return d;
		}
		return null;
	}

	@Test
	public void aRoomMadeInTheLoungeIsEntered() throws Exception {
		enterLounge("roomtester");
		// the game ready opens the shutter, which takes every window away: a player acts after it
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2; } });

		StageConnector loungecon = client.getStageConnector();
		// the room list's create button opens the making dialog; its create button makes the room
		Thread make = new Thread(){ public void run(){ client.showTourMakeDialog(false); } };
		make.start();
		loop(new Until(){ public boolean done(){ return find(client.getRootPanel()) != null; } });
		final TournamentMakeDialog dlg = find(client.getRootPanel());
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("room");
		final ActionEvent create = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		create.setSource(Container.findNamedComponent("create", dlg));
		new Thread(){ public void run(){ dlg.actionPerformed(create); } }.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing()
				&& client.getStageConnector().getPlayer() != null;
		} });
		make.join(LobbyClient.WAIT);
		StageConnector roomcon = client.getStageConnector();
		final MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();
		assertEquals("room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);

		// the player list's tabs take clicks: All, then Stage again
		TopPanel.PlayerListHandler pl = room.toppanel.playerlist;
		client.clickAtRest(pl.tab.componentAt(2));
		client.clickAtRest(pl.tab.componentAt(0));
		assertEquals(0, pl.tab.getSelectedIndex());

		// the room list menu lists the room from the channel's room list
		final ActionEvent rooms = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		rooms.setSource(Container.findNamedComponent("gatmenu", room));
		Thread list = new Thread(){ public void run(){ room.actionPerformed(rooms); } };
		list.start();
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", room) != null; } });
		list.join(LobbyClient.WAIT);
		Container row = (Container)Container.findNamedComponent("room0", room);
		assertEquals("room", ((TextFigure)Container.findNamedFigure("roomname", row)).getText());
		assertSame(room, client.getStageConnector().getStagePanel());

		// the room's leave button takes the player back to the lounge
		final ActionEvent leave = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		leave.setSource(Container.findNamedComponent("exit", room));
		Thread exit = new Thread(){ public void run(){ room.actionPerformed(leave); } };
		exit.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		exit.join(LobbyClient.WAIT);
		assertEquals(0, client.getLoungeID());
		// the stages left were closed by their servers' logout answers, not lost
		assertNull(loungecon.getErrobj());
		assertNull(roomcon.getErrobj());
	}
}
