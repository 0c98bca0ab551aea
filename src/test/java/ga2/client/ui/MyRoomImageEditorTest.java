package ga2.client.ui;

import static org.junit.Assert.assertTrue;

import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.server.db.FileDatabase;
import ga2.stage.ui.MyRoomImageEditor;
import ga2.stage.ui.MyRoomStagePanel;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;

/**
 * In the player's room a placed picture frame (furniture 1 of conf/game.conf) opens the image
 * editor (dlg/guildiconedit4) on a click; the painted picture goes to the room's stage server,
 * which hands it back to the room.
 */
public class MyRoomImageEditorTest extends LoungeTestBase {
	@Test
	public void aPaintedPictureComesBackToTheRoom() throws Exception {
		UserData ud = UserData.getTest("mrpictester");
		ud.items.addItem(new UserItems.Item((byte)13, 1, 1));
		store(ud);
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("mrpictester");
		MyRoomData.Layout lo = new MyRoomData.Layout();
		lo.fid = 1;
		room.sendAddLayout(lo);
		loop(new Until(){ public boolean done(){ return room.getItemView(0) != null; } });

		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0, "click");
		e.setArgument(room.getItemView(0));
		room.modelClick(e);
		loop(new Until(){ public boolean done(){ return find(MyRoomImageEditor.class) != null; } });
		MyRoomImageEditor editor = (MyRoomImageEditor)find(MyRoomImageEditor.class);
		final ImageCanvas canvas = (ImageCanvas)find(editor, ImageCanvas.class);
		run(new Runnable(){ public void run(){
			canvas.postEvent(new MouseEvent(501, 0x40, 20, 20, 1, false, 0));
			canvas.postEvent(new MouseEvent(502, 0x40, 20, 20, 1, false, 0));
		} });
		click(Container.findNamedComponent("ok", editor));
		Field f = MyRoomStagePanel.class.getDeclaredField("data");
		f.setAccessible(true);
		final MyRoomData data = (MyRoomData)f.get(room);
		loop(new Until(){ public boolean done(){ return data.getPicture(1) instanceof byte[]; } });

		// once the player has left, the closed room is saved and its picture kept in the picture database
		Field exit = MyRoomStagePanel.class.getDeclaredField("exit");
		exit.setAccessible(true);
		click((Container)exit.get(room));
		final FileDatabase pictures = new FileDatabase(new File(tmp.getRoot(), "db/myroompic").getPath(), null, ".pic", 20, true);
		final int uid = client.getUserInfo().useridhash;
		// the channel server saves rooms every 20 s
		for(int i = 0; i < 2 && !(saved(pictures, uid) instanceof byte[]); i++) {
			try {
				loop(new Until(){ public boolean done(){ return saved(pictures, uid) instanceof byte[]; } });
			} catch(AssertionError later) {
			}
		}
		assertTrue(saved(pictures, uid) instanceof byte[]);
	}

	static Object saved(FileDatabase db, int uid) {
		try {
			Inttable t = (Inttable)db.readData(uid);
			return t == null ? null : t.get(1);
		} catch(Exception e) {
			return null;
		}
	}
}
