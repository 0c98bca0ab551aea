package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.net.GameRoomInfo;
import ga2.server.ChannelServer;
import ga2.stage.AmpedScript;
import ga2.stage.GuardianReward;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.GuardianRoomStagePanel;
import ga2.stage.ui.LoungeStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * A guardian room of episode 3 plays dungeon 0: on floor 0 the room's computer player (NPC 1) comes
 * in; beaten, the goal opens, and standing on it shows the goal popup (dlg/dungeon_gostop) and takes
 * the party down to floor 1, the last, whose return popup's OK leaves the dungeon; the server counts
 * the clear in the player's guardian data. Played again, floor 0's start room return leaves it too.
 */
public class DungeonTest extends LoungeTestBase {
	@Test
	public void aDungeonGoesDownAFloorAndLeavesByItsReturn() throws Exception {
		final LoungeStagePanel lounge = enterLounge("dntester", 3);
		Component mf = Container.findNamedComponent("mfmenu", lounge);
		ChallengeTest.clickOn(mf);
		loop(new Until(){ public boolean done(){ return find(GuardianListPanel.class) != null; } });

		// the create button's episode list: the dungeon's kind (its NPC in the list's strip), then OK
		Component create = Container.findNamedComponent("create", (Container)find(GuardianListPanel.class));
		ChallengeTest.clickOn(create);
		loop(new Until(){ public boolean done(){ return find(EpisodeList.class) != null && find(EpisodeList.class).isVisible(); } });
		final EpisodeList list = (EpisodeList)find(EpisodeList.class);
		Component npc3 = Container.findNamedComponent("npc3", list.npcscroll);
		ChallengeTest.clickOn(npc3);
		loop(new Until(){ public boolean done(){ return list.selectedeid == 3; } });
		Component ok = Container.findNamedComponent("ok", list);
		ChallengeTest.clickOn(ok);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof GuardianRoomStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });
		final StageConnector con = client.getStageConnector();
		assertEquals(3, con.getStage().currentepisode & 0x3fffffff);

		Component ready = Container.findNamedComponent("ready", (Container)con.getStagePanel());
		ChallengeTest.clickOn(ready);
		Field f = ChannelServer.class.getDeclaredField("gamerunner");
		f.setAccessible(true);
		final StageServer ss = ((StageServerRunner)f.get(server.getChannel(0))).getStageServer(((GameRoomInfo)client.getCurrentRoomInfo()).ssid);

		// floor 0: its enemy beaten, the goal opens; on it, the goal popup shows and the party goes down
		stand(ss, con, "goal");
		loop(new Until(){ public boolean done(){ return find(FloorResultPopup.class) != null; } });
		assertEquals(FloorResultPopup.TYPE_GOAL, ((FloorResultPopup)find(FloorResultPopup.class)).type);
		loop(new Until(){ public boolean done(){
			return con.getStagePanel() instanceof ArcadeStagePanel && ((ArcadeStagePanel)con.getStagePanel()).dunfloor.getFloor() == 1;
		} });
		// a hit of 100 takes from the party's shared HP, which the player's script reads on the client
		synchronized(ss) {
			ss.getStage().processStageRule(2, null, new Object[]{ ss.getStage().getPlayerForEntryID(client.getUserInfo().entryid), new Integer(100) });
		}
		final ArcadeStagePanel asp = (ArcadeStagePanel)con.getStagePanel();
		loop(new Until(){ public boolean done(){ return asp.getSharedHP() < 1000; } });
		AmpedScript scp = new AmpedScript();
		scp.setAmpedModel(con.getPlayer());
		assertEquals(asp.getSharedHP(), scp.getHP());

		// floor 1, the last: the return's popup, whose OK leaves the dungeon with the clear
		stand(ss, con, "return");
		loop(new Until(){ public boolean done(){
			FloorResultPopup p = (FloorResultPopup)find(FloorResultPopup.class);
			return p != null && p.type == FloorResultPopup.TYPE_RETURN && p.isVisible();
		} });
		ChallengeTest.clickOn(((FloorResultPopup)find(FloorResultPopup.class)).ok);
		// the server's reward comes back, the clear is counted, and the party returns to the room
		loop(new Until(){ public boolean done(){
			return client.getStageConnector().gamereward instanceof GuardianReward
				&& client.getStageConnector().getStagePanel() instanceof GuardianRoomStagePanel;
		} });
		GuardianReward r = (GuardianReward)client.getStageConnector().gamereward;
		assertTrue(r.clear);
		assertEquals(1, r.floor);
		assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().guardian.getEpisodeInfo(3).clear > 0);

		// ready again: on floor 0 the start room's return (free: the floor has info 0x80) leaves too
		ChallengeTest.clickOn(Container.findNamedComponent("ready", (Container)con.getStagePanel()));
		stand(ss, con, "return");
		loop(new Until(){ public boolean done(){
			FloorResultPopup p = (FloorResultPopup)find(FloorResultPopup.class);
			return p != null && p.type == FloorResultPopup.TYPE_RETURN && p.isVisible();
		} });
		ChallengeTest.clickOn(((FloorResultPopup)find(FloorResultPopup.class)).ok);
		loop(new Until(){ public boolean done(){
			return con.gamereward instanceof GuardianReward && ((GuardianReward)con.gamereward).floor == 0
				&& con.getStagePanel() instanceof GuardianRoomStagePanel;
		} });
		assertTrue(((GuardianReward)con.gamereward).clear);
		assertEquals(2, server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().guardian.getEpisodeInfo(3).clear);
	}

	/** knocks the floor's computer player down on the stage server and puts the player on the named point once it opens */
	static void stand(final StageServer ss, final StageConnector con, final String point) throws Exception {
		loop(new Until(){ public boolean done(){
			return con.getStagePanel() instanceof ArcadeStagePanel && PracticeTest.npc(con.getStage(), 1) != null;
		} });
		synchronized(ss) {
			PracticeTest.npc(ss.getStage(), 1).kill(true);
		}
		loop(new Until(){ public boolean done(){
			synchronized(ss) {
				ItemModel m = (ItemModel)ss.getStage().getModel(point);
				if(m == null) return false;
				PlayerModel p = ss.getStage().getPlayerForEntryID(client.getUserInfo().entryid);
				p.pos.set(m.pos);
				return true;
			}
		} });
	}
}
