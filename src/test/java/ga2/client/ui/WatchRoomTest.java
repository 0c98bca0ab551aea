package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.MatchingEvent;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;

/**
 * The other player makes a room open to viewers; in the stadium (lounge 1) a click on its row in
 * the room list opens the room's enter popup with its watch button (dlg/tourroomenter3,
 * observerenabled in conf/game.conf), which takes the player into the room as a viewer; the room
 * opens to the viewer, and its exit takes a click and leads back to the lounge.
 */
public class WatchRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("roomwatcher", "watchedmaker", 1);
	}

	@Test
	public void aListedRoomIsWatchedFromItsPopup() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "watched room";
		made.flags |= 1;
		other.command("make_room", made);

		watch("watched room");

		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector() instanceof StageConnector.Viewer
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel;
		} });
		assertEquals("watched room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);

		// the shutter that closed on the way in opens, and the room's controls take clicks: the
		// room's exit leads back to the lounge
		loop(new Until(){ public boolean done(){ return !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing(); } });
		client.clickAtRest(Container.findNamedComponent("exit", (Container)client.getStageConnector().getStagePanel()));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
	}

	/**
	 * The other player makes a room and goes in, an NPC joins, and both get ready; while the round
	 * runs the player picks the room's row and its popup's watch button: the battle screen opens to
	 * the viewer with both players' tabs, and Escape's exit leads back to the lounge.
	 */
	@Test
	public void aRunningRoundIsWatched() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "running round";
		made.flags |= 1;
		final GameRoomInfo room = (GameRoomInfo)other.command("make_room", made);
		run(new Runnable(){ public void run(){
			try {
				other.connectGameRoom(room);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }, true);
		final StageServer ss = stageServer(room);
		ss.loginNPC(GameSetting.getSetting().npc[0].getID());
		loop(new Until(){ public boolean done(){ return ss.getPlayerEntryNum() == 2 && other.getStageConnector().getGameState() == 2; } });
		StageServerPlayerEntry npc = ss.playerEntryAt(1);
		npc.processAmpedEvent(MatchingEvent.create_2(npc.getPlayerModel().getID(), 0));
		other.getStageConnector().sendToServer(MatchingEvent.create_2(other.getStageConnector().getPlayerID(), 0));
		// the shutter, one for both windows here, opens once the round is ready
		loop(new Until(){ public boolean done(){
			return other.getStageConnector().getStagePanel() instanceof TournamentStagePanel && other.getStageConnector().getGameState() == 2
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });

		watch("running round");
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() instanceof StageConnector.Viewer
				&& client.getStageConnector().getStagePanel() instanceof TournamentStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		TournamentStagePanel battle = (TournamentStagePanel)client.getStageConnector().getStagePanel();
		for(int l = 0; l < 2; l++) assertTrue(Container.findNamedComponent("p"+l, battle).isVisible());

		// Escape offers the way out, which its popup's yes and the confirmation's yes take
		client.key(KeyEvent.VK_ESCAPE, true);
		client.key(KeyEvent.VK_ESCAPE, false);
		clickIn("$ForceExitPopup", "yes");
		clickIn(".AmpedPopupWindow", "yes");
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
	}

	/**
	 * The lounge's room list menu, then the named room's row, which opens the room's enter popup,
	 * and the popup's watch button
	 */
	static void watch(final String name) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("gatmenu", (Container)client.getStageConnector().getStagePanel()));
		loop(new Until(){ public boolean done(){ return row(root, name) != null; } });
		// the list is rebuilt on its refreshes, so the row under the pointer is looked up again until
		// a press reaches it
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(find(root, RoomEnterPopup.TournamentEnter.class) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(row(root, name));
			other.step();
		}
		client.clickAtRest(Container.findNamedComponent("viewer", (Container)find(root, RoomEnterPopup.TournamentEnter.class)));
	}

	/** the room list's row that shows the named room, or null */
	static Container row(Container root, String name) {
		for(int i = 0; Container.findNamedComponent("room"+i, root) != null; i++) {
			Container r = (Container)Container.findNamedComponent("room"+i, root);
			if(name.equals(((TextFigure)Container.findNamedFigure("roomname", r)).getText())) return r;
		}
		return null;
	}
}
