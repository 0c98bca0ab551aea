package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.StageConnector;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.PlaybackControlPanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.AdjustableClock;

/**
 * A recorded duel listed by the stadium's replays menu is loaded (dlg/progressinfo) and played
 * back; its control panel (playbackpanel2) speeds it up, and its exit returns to the lounge.
 */
public class PlaybackTest extends LoungeTestBase {
	/**
	 * A duel as its stage server records it, the round's setup first (here the stage the client
	 * is on, as a duel's), with the client's player in it.
	 */
	static PlaybackRecord recorded(String name) {
		StageSetupEvent setup = client.getStageConnector().getStage().getStageSetupEvent(101);
		setup.stagemode = 1;
		PlaybackRecord rec = new PlaybackRecord();
		rec.roominfo = new GameRoomInfo();
		rec.roominfo.name = name;
		rec.roominfo.gametype = 8;
		rec.roominfo.members = new int[]{client.getUserInfo().useridhash};
		rec.players = new UserInfo[]{client.getUserInfo()};
		rec.begintime = setup.time;
		rec.addRecord(setup, setup.time);
		return rec;
	}

	@Test
	public void aListedRoundIsPlayedBackAndLeft() throws Exception {
		store(UserData.getTest("pbviewer"));
		final LoungeStagePanel stadium = enterLounge("pbviewer", 1);

		server.getChannel(0).putPlayback(recorded("recorded duel"));

		final Container menu = (Container)Container.findNamedComponent("playbackmenu", stadium);
		run(new Runnable(){ public void run(){ stadium.actionPerformed(action(menu)); } });
		loop(new Until(){ public boolean done(){ return find(TournamentPlaybackPanel.class) != null; } });
		final Container rows = ((TournamentPlaybackPanel)find(TournamentPlaybackPanel.class)).list.listc;
		loop(new Until(){ public boolean done(){ return rows.getComponentCount() > 0; } });
		Thread t = new Thread(){ public void run(){ rows.componentAt(0).postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } };
		t.start();
		answer(AmpedPopupWindow.class, "yes");
		join(t);
		loop(new Until(){ public boolean done(){ return find(PlaybackControlPanel.class) != null; } });
		final StageConnector.Playback playback = (StageConnector.Playback)client.getStageConnector();

		PlaybackControlPanel panel = (PlaybackControlPanel)find(PlaybackControlPanel.class);
		click(Container.findNamedComponent("faster", panel));
		final TextFigure speed = (TextFigure)Container.findNamedFigure("speed", panel);
		loop(new Until(){ public boolean done(){ return "x2.0".equals(speed.getText()); } });
		assertEquals(2, ((AdjustableClock)playback.getStage().getOriginalClock()).getTimeScale(), 0);

		click(Container.findNamedComponent("exit", panel));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != playback && client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel;
		} });
	}
}
