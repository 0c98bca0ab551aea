package ga2.client.ui;

import static org.junit.Assert.assertNotNull;

import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.task.MatchingRoomServerTask;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.KeyEvent;

/**
 * On the battle screen of a round against an NPC, Escape opens the force exit popup
 * (dlg/forceexitpopup2); its exit button and the confirmation take the player out of the round
 * back to the lounge. Once the NPC has left the room after the round, the room leaves the list.
 */
public class ForceExitTest extends LoungeTestBase {
	static Container byClassName(Container c, String cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o != null && o.getClass().getName().endsWith(cls)) return (Container)o;
			if(o instanceof Container) {
				Container f = byClassName((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void escapeLeavesTheRound() throws Exception {
		enterLounge("exittester");
		// the room as the room making dialog's create button makes it
		final GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "exit";
		run(new Runnable(){ public void run(){ client.createRoom(made); } });
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		final StageConnector roomcon = client.getStageConnector();
		MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();

		// an NPC joins the room on its stage server and gets ready; the round lasts a minute
		final StageServer ss = readyNPC(60);
		click(Container.findNamedComponent("ready", room));
		loop(new Until(){ public boolean done(){
			return roomcon.getStagePanel() instanceof TournamentStagePanel && roomcon.getGameState() == 2
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });

		// Escape as the window's keyboard gives it: the battle screen has the keys once it opens
		client.key(KeyEvent.VK_ESCAPE, true);
		client.key(KeyEvent.VK_ESCAPE, false);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return byClassName(root, "ForceExitPopup") != null; } });
		final Container popup = byClassName(root, "ForceExitPopup");
		final Component yes = Container.findNamedComponent("yes", popup);
		loop(new Until(){ public boolean done(){ return yes.isEnabled(); } });
		click(yes);
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("yes", (Container)root.componentAt(root.getComponentCount()-1)) != null && root.componentAt(root.getComponentCount()-1) != popup; } });
		click(Container.findNamedComponent("yes", (Container)root.componentAt(root.getComponentCount()-1)));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertNotNull(client.getStageConnector().getPlayer());

		// the round ends without the player, and the NPC leaves the room after it: the room its
		// players have all left closes and leaves the room list
		loop(new Until(){ public boolean done(){
			if(ss.getStage().getTimeLimit() > 1000) ss.getStage().setTimeLimit(1000);
			return ss.getTask() instanceof MatchingRoomServerTask;
		} });
		StageServerPlayerEntry npc = ss.playerEntryAt(ss.getPlayerEntryNum()-1);
		npc.processAmpedEvent(BasicAmpedEvent.create(npc.getPlayerModel().getID(), AmpedEvent.LOGOUT_REQUEST, 0));
		final GameRoomList rooms = server.getChannel(0).getGameRoomList(0);
		loop(new Until(){ public boolean done(){ return rooms.rooms.isEmpty(); } });
	}
}
