package ga2.client.ui;

import static org.junit.Assert.assertNull;

import ga2.client.PlaybackManager;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.PlaybackControlPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import raldelin.geom.Vector3D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In the player's room the replay screen (furniture 2 of conf/game.conf) shows the replay
 * favorites kept in Records/ (dlg/videoplay); a row plays its round back.
 */
public class VideoPlayTest extends LoungeTestBase {
	/**
	 * A duel as its stage server records it, the round's setup first (here the stage the client
	 * is on, as a duel's), with the client's player in it.
	 */
	static PlaybackRecord recorded(String name) {
		StageSetupEvent setup = client.getStageConnector().getStage().getStageSetupEvent(AmpedEvent.STAGE_SETUP);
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
	public void aFavoriteIsPlayedBackFromTheRoomsScreen() throws Exception {
		UserData ud = UserData.getTest("vptester");
		ud.items.addItem(new UserItems.Item((byte)13, 2, 1));
		store(ud);
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("vptester");

		PlaybackRecord rec = recorded("favorite duel");
		// the favorite's file is named by its time
		rec.roominfo.gametime = System.currentTimeMillis();
		File records = new File("Records");
		boolean existed = records.isDirectory();
		List<String> before = existed ? Arrays.asList(records.list()) : new ArrayList<String>();
		new PlaybackManager("vptester").addFavorite(rec);
		try {
			MyRoomImageEditorTest.place(room, 2);
			// the owner clicks the screen where the stage shows it
			Vector3D p = client.getStageConnector().getStageCanvas().project(room.getItemView(0), new Vector3D());
			client.click((int)p.x, (int)p.y);
			loop(new Until(){ public boolean done(){ return find(VideoPlayDialog.class) != null; } });
			final VideoPlayDialog dialog = (VideoPlayDialog)find(VideoPlayDialog.class);
			click((Component)dialog.favorites);
			final Container rows = dialog.list.listc;
			loop(new Until(){ public boolean done(){ return rows.getComponentCount() > 0; } });
			click(rows.componentAt(0));
			answer(AmpedPopupWindow.class, "yes");
			loop(new Until(){ public boolean done(){ return find(PlaybackControlPanel.class) != null; } });
			// a favorite is not offered to the favorites again
			assertNull(Container.findNamedComponent("favorites", (Container)find(PlaybackControlPanel.class)));
		} finally {
			for(String f : records.list()) if(!before.contains(f)) new File(records, f).delete();
			if(!existed) records.delete();
		}
	}
}
