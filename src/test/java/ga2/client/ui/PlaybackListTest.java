package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.net.GameRoomInfo;
import ga2.stage.ui.LoungeStagePanel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.RichTextFigure;

/**
 * A round the channel server recorded is listed by the stadium's replays menu
 * (menu_playbacklist2).
 */
public class PlaybackListTest extends LoungeTestBase {
	@Test
	public void theReplaysMenuListsARecordedRound() throws Exception {
		store(UserData.getTest("pbtester"));
		final LoungeStagePanel stadium = enterLounge("pbtester", 1);

		// a recorded round, as the stage server hands it to its channel when the round ends
		PlaybackRecord rec = new PlaybackRecord();
		rec.roominfo = new GameRoomInfo();
		rec.roominfo.name = "replay room";
		rec.roominfo.members = new int[]{client.getUserInfo().useridhash};
		Field f = server.getClass().getDeclaredField("ch");
		f.setAccessible(true);
		Object ch = Array.get(f.get(server), 0);
		Method put = ch.getClass().getMethod("putPlayback", PlaybackRecord.class);
		put.invoke(ch, rec);

		final Container menu = (Container)Container.findNamedComponent("playbackmenu", stadium);
		run(new Runnable(){ public void run(){ stadium.actionPerformed(action(menu)); } });
		loop(new Until(){ public boolean done(){ return find(TournamentPlaybackPanel.class) != null; } });
		final Container rows = ((TournamentPlaybackPanel)find(TournamentPlaybackPanel.class)).list.listc;
		loop(new Until(){ public boolean done(){ return rows.getComponentCount() > 0; } });
		assertEquals("replay room", ((RichTextFigure)Container.findNamedFigure("roomname", (Container)rows.componentAt(0))).getText());
	}
}
