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

import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.util.Inttable;

/**
 * In the player's room a picture frame (furniture 1 of conf/game.conf), placed on the floor in the
 * layout mode, opens the image editor (dlg/guildiconedit3) on the owner's mouse click; the painted picture goes to the room's stage server,
 * which hands it back to the room.
 */
public class MyRoomImageEditorTest extends LoungeTestBase {
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Furniture fid's icon in the layout mode dragged onto the room's floor with the console's
	 * pointer, as the owner places a piece; the layout mode is left again.
	 */
	static void place(final MyRoomStagePanel room, int fid) throws Exception {
		client.click((Container)get(room, "layoutmenu"));
		MyRoomFurnitureTest.place(room, fid, 0, 400, 250);
		client.click((Container)get(get(room, "layout"), "back"));
		loop(new Until(){ public boolean done(){ return !room.isLayouting(); } });
	}

	@Test
	public void aPaintedPictureComesBackToTheRoom() throws Exception {
		UserData ud = UserData.getTest("mrpictester");
		ud.items.addItem(new UserItems.Item((byte)13, 1, 1));
		store(ud);
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("mrpictester");
		place(room, 1);

		// the owner clicks the frame where the stage shows it
		Vector3D p = client.getStageConnector().getStageCanvas().project(room.getItemView(0), new Vector3D());
		client.click((int)p.x, (int)p.y);
		loop(new Until(){ public boolean done(){ return find(MyRoomImageEditor.class) != null; } });
		MyRoomImageEditor editor = (MyRoomImageEditor)find(MyRoomImageEditor.class);
		// a dot painted on the canvas
		click(find(editor, ImageCanvas.class));
		click(Container.findNamedComponent("ok", editor));
		final MyRoomData data = (MyRoomData)get(room, "data");
		loop(new Until(){ public boolean done(){ return data.getPicture(1) instanceof byte[]; } });

		// once the player has left, the closed room is saved and its picture kept in the picture database
		click((Container)get(room, "exit"));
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
