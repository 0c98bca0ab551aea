package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.GuardianData;
import ga2.data.net.GameRoomInfo;
import ga2.server.ChannelServer;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.GuardianClearPanel;
import ga2.stage.ui.GuardianFabicroResultPanel;
import ga2.stage.ui.GuardianLindaResultPanel;
import ga2.stage.ui.GuardianPonseResultPanel;
import ga2.stage.ui.GuardianRoomStagePanel;
import ga2.stage.ui.LoungeStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.geom.Vector3D;
import raldelin.kwt.Container;

/**
 * Lounge 3's guardian menu lists the guardian rooms; a room of episode 2 is made, its ready button
 * starts the mission on the episode's stage, where computer player NPC 1 comes in and walks at the
 * party; beaten, the mission's clear panel shows and the server counts the clear in the player's
 * guardian data. The mission kinds with result panels of their own show theirs.
 */
public class GuardianTest extends LoungeTestBase {
	@Test
	public void aGuardianRoomPlaysItsMissionToTheClear() throws Exception {
		final LoungeStagePanel lounge = enterLounge("gdtester", 3);
		click(Container.findNamedComponent("mfmenu", lounge));
		loop(new Until(){ public boolean done(){ return find(GuardianListPanel.class) != null; } });

		play(GuardianClearPanel.class);

		// the mission kinds whose results have panels of their own
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[2];
		int kind = ep.kind;
		try {
			ep.kind = GuardianData.Episode.MK_FABICRO;
			play(GuardianFabicroResultPanel.class);
			ep.kind = GuardianData.Episode.MK_PONSE;
			play(GuardianPonseResultPanel.class);
			ep.kind = GuardianData.Episode.MK_LINDA;
			play(GuardianLindaResultPanel.class);
		} finally {
			ep.kind = kind;
		}
		// the server counted the clears
		loop(new Until(){ public boolean done(){
			return server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().guardian.getEpisodeInfo(2).clear > 0;
		} });
	}

	/**
	 * makes a room of episode 2 (from the lounge through the list's create button and the episode
	 * list, dlg/episodelist, whose OK makes the room; after a round the party is back in its room), starts the mission,
	 * knocks its computer player down on the stage server as the player would and waits for the
	 * result panel
	 */
	static void play(final Class<?> result) throws Exception {
		if(find(GuardianListPanel.class) != null) {
			click(Container.findNamedComponent("create", (Container)find(GuardianListPanel.class)));
			loop(new Until(){ public boolean done(){ return find(EpisodeList.class) != null; } });
			click(Container.findNamedComponent("ok", (Container)find(EpisodeList.class)));
		}
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof GuardianRoomStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });
		final StageConnector con = client.getStageConnector();
		assertEquals(2, con.getStage().currentepisode & 0x3fffffff);

		// ready starts the mission, whose computer player comes in and fights
		click(Container.findNamedComponent("ready", (Container)con.getStagePanel()));
		loop(new Until(){ public boolean done(){
			return con.getStagePanel() instanceof ArcadeStagePanel && PracticeTest.npc(con.getStage(), 1) != null;
		} });
		Field f = ChannelServer.class.getDeclaredField("gamerunner");
		f.setAccessible(true);
		StageServer ss = ((StageServerRunner)f.get(server.getChannel(0))).getStageServer(((GameRoomInfo)client.getCurrentRoomInfo()).ssid);
		// the party is shown, so the computer player walks at it
		final PlayerModel npc = PracticeTest.npc(ss.getStage(), 1);
		final Vector3D from = new Vector3D(npc.pos);
		loop(new Until(){ public boolean done(){ return Vector3D.hypot(npc.pos, from) > 1; } });
		synchronized(ss) {
			PracticeTest.npc(ss.getStage(), 1).kill(true);
		}
		loop(new Until(){ public boolean done(){ return find(result) != null; } });
	}
}
