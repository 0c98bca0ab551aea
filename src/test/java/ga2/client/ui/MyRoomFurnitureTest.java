package ga2.client.ui;

import static org.junit.Assert.assertTrue;

import ga2.data.MyRoomData;
import ga2.stage.ItemViewModel;
import ga2.stage.ui.MannequinPopup;
import ga2.stage.ui.MyRoomStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;

/**
 * Furniture placed in the player's room opens its function on a click: the synth (furniture 3)
 * opens the music tracker, whose song the room's stage server keeps when it closes; the mannequin
 * (furniture 4) opens the owner's dressing popup, whose choice the stage server sends back as the
 * piece's layout.
 */
public class MyRoomFurnitureTest extends LoungeTestBase {
	@Test
	public void theSynthKeepsItsSongAndTheMannequinItsDress() throws Exception {
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("furntester");
		Field f = MyRoomStagePanel.class.getDeclaredField("data");
		f.setAccessible(true);
		final MyRoomData data = (MyRoomData)f.get(room);

		// the layout mode drops the synth into the room; a click opens the tracker
		final ItemViewModel synth = place(room, 3, 0);
		Thread opener = open(new Runnable(){ public void run(){ room.itemClick(click(synth)); } }, SynthPanel.class);
		SynthPanel panel = (SynthPanel)find(SynthPanel.class);
		click(panel.close);
		join(opener);
		loop(new Until(){ public boolean done(){ return data.getUCC(3) != null; } });

		// the mannequin: no accessory is chosen, which the stage server sends back as its layout
		final ItemViewModel mannequin = place(room, 4, 1);
		final MyRoomData.Layout placed = mannequin.getMyRoomLayout();
		run(new Runnable(){ public void run(){ room.itemClick(click(mannequin)); } });
		loop(new Until(){ public boolean done(){ return find(MannequinPopup.class) != null; } });
		MannequinPopup popup = (MannequinPopup)find(MannequinPopup.class);
		final ActionEvent none = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0, "select");
		none.setSource(Container.findNamedComponent("accs", popup));
		none.setArgument(new ga2.data.UserItems.Item((byte)5, 0));
		run(new Runnable(){ public void run(){ ((MannequinPopup)find(MannequinPopup.class)).actionPerformed(none); } });
		loop(new Until(){ public boolean done(){ return data.layouts.get(1) != placed; } });
		assertTrue(((MyRoomData.Layout)data.layouts.get(1)).ext instanceof int[]);
	}

	/** drops furniture fid as the layout mode does and waits for the piece the stage server adds */
	static ItemViewModel place(final MyRoomStagePanel room, int fid, final int index) throws Exception {
		final MyRoomData.Layout lo = new MyRoomData.Layout();
		lo.fid = fid;
		lo.x = index;
		run(new Runnable(){ public void run(){ room.sendAddLayout(lo); } });
		loop(new Until(){ public boolean done(){ return room.getItemView(index) != null; } });
		return room.getItemView(index);
	}

	static ActionEvent click(ItemViewModel m) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setArgument(m);
		return e;
	}
}
