package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.stage.ui.MannequinPopup;
import ga2.stage.ui.MyRoomStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.event.InputEvent;

/**
 * Furniture placed in the player's room opens its function on a click: the synth (furniture 3)
 * opens the music tracker, whose song the room's stage server keeps when it closes; the mannequin
 * (furniture 4) opens the owner's dressing popup, whose choice the stage server sends back as the
 * piece's layout.
 */
public class MyRoomFurnitureTest extends LoungeTestBase {
	@Test
	public void theSynthKeepsItsSongAndTheMannequinItsDress() throws Exception {
		// a player holding the synth, the mannequin and a ring
		UserData ud = UserData.getTest("furntester");
		ud.items.addItem(new UserItems.Item((byte)13, 3, 1));
		ud.items.addItem(new UserItems.Item((byte)13, 4, 1));
		ud.items.addItem(new UserItems.Item((byte)5, 1, 1));
		store(ud);
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("furntester");
		final MyRoomData data = (MyRoomData)MyRoomTest.get(room, "data");

		// the layout mode's icons are dragged onto the floor, then the layout mode is left
		client.click((Container)MyRoomTest.get(room, "layoutmenu"));
		place(room, 3, 0, 300, 250);
		place(room, 4, 1, 450, 250);
		client.click((Container)MyRoomTest.get(MyRoomTest.get(room, "layout"), "back"));
		loop(new Until(){ public boolean done(){ return !room.isLayouting(); } });

		// a click on the synth opens the tracker; its close gives the song to the room
		clickPiece(room, 0);
		loop(new Until(){ public boolean done(){ return find(SynthPanel.class) != null; } });
		SynthPanel panel = (SynthPanel)find(SynthPanel.class);
		client.atRest(panel);
		assertEquals(panel.close, client.click(panel.close));
		loop(new Until(){ public boolean done(){ return data.getUCC(3) != null; } });

		// the mannequin's popup: its accessory list gives the ring, which the stage server sends
		// back as the piece's layout
		final MyRoomData.Layout placed = (MyRoomData.Layout)data.layouts.get(1);
		clickPiece(room, 1);
		loop(new Until(){ public boolean done(){ return find(MannequinPopup.class) != null; } });
		MannequinPopup popup = (MannequinPopup)find(MannequinPopup.class);
		client.atRest(popup);
		NPCServiceTest.pick(Container.findNamedComponent("accs", popup), 5, 1);
		loop(new Until(){ public boolean done(){ return data.layouts.get(1) != placed; } });
		Object ext = ((MyRoomData.Layout)data.layouts.get(1)).ext;
		assertTrue(ext instanceof int[]);
		assertEquals(1, ((int[])ext)[0]);
	}

	/** drags furniture fid's icon onto the floor at x, y with the console's pointer, as the owner does */
	static void place(final MyRoomStagePanel room, int fid, final int index, int x, int y) throws Exception {
		final ItemIconBoard2 board = (ItemIconBoard2)MyRoomTest.get(MyRoomTest.get(room, "layout"), "iconboard");
		int i = 0;
		while(board.itemAt(i) == null || board.itemAt(i).id != fid) i++;
		final Vector2D v = board.getGlobalPosition(25+40*i, 25);
		Console cons = Console.getConsole();
		Field buttons = cons.getClass().getDeclaredField("buttons");
		buttons.setAccessible(true);
		cons.setMousePos((int)v.x, (int)v.y);
		// the layout panel slides in under the pointer
		loop(new Until(){ public boolean done(){ return client.getKWTManager().getMouseTarget() == board; } });
		buttons.setInt(cons, InputEvent.BUTTON1_MASK);
		for(int s = 0; s <= 10; s++) {
			cons.setMousePos((int)(v.x+(x-v.x)*s/10), (int)(v.y+(y-v.y)*s/10));
			for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
		}
		buttons.setInt(cons, 0);
		loop(new Until(){ public boolean done(){ return room.getItemView(index) != null; } });
	}

	/** clicks the piece where the stage shows it */
	static void clickPiece(MyRoomStagePanel room, int index) throws Exception {
		Vector3D p = client.getStageConnector().getStageCanvas().project(room.getItemView(index), new Vector3D());
		client.click((int)p.x, (int)p.y);
	}
}
