package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import ga2.data.MyRoomData;
import ga2.data.MyRoomStage;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.MyRoomStagePanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The world map's my room link takes a new player into room 0 on the channel server's stage
 * server; the layout menu there opens the layout mode with the furniture icons, its back button
 * closes it again, and its room change list holds the current room.
 */
public class MyRoomTest extends LoungeTestBase {
	/** a field of the room screen's package */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void myRoomLinkEntersTheRoomWhoseLayoutModeOpensAndCloses() throws Exception {
		final WorldMapScene map = worldMap("mrtester");

		// the link's click closes the shutter; the room's stage opens it when ready
		assertSame(map.myroom.cnt, client.click(map.myroom.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof MyRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		final MyRoomStagePanel room = (MyRoomStagePanel)client.getStageConnector().getStagePanel();
		MyRoomData data = (MyRoomData)get(room, "data");
		assertEquals(client.getUserInfo().useridhash, data.owneruid);
		Container layoutmenu = (Container)get(room, "layoutmenu");
		final Container menu = (Container)get(room, "menucnt");

		assertSame(layoutmenu, client.click(layoutmenu));
		loop(new Until(){ public boolean done(){ return room.isLayouting(); } });
		assertFalse(menu.isVisible());
		Container back = (Container)get(get(room, "layout"), "back");
		assertSame(back, client.click(back));
		loop(new Until(){ public boolean done(){ return !room.isLayouting() && menu.isVisible(); } });

		// the layout's room change list offers room 0, selected as the current room
		Constructor<?> c = Class.forName(MyRoomStagePanel.class.getName()+"$RoomChangePanel").getDeclaredConstructor(MyRoomStagePanel.class);
		c.setAccessible(true);
		Object list = get(c.newInstance(room), "list");
		Method sel = list.getClass().getDeclaredMethod("getSelected");
		sel.setAccessible(true);
		assertEquals(data.myroomid, ((MyRoomStage)sel.invoke(list)).getID());
	}
}
