package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.MyRoomData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.MyRoomStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;

/**
 * My room's comments menu (menu_myroomcomments2) writes a comment that the room's stage server
 * keeps and lists back; its settings menu (menu_myroomsetting2) sends the owner's comment, which
 * comes back as the room's setting.
 */
public class MyRoomCommentsTest extends LoungeTestBase {
	@Test
	public void aCommentIsListedAndTheOwnersCommentIsSet() throws Exception {
		final MyRoomStagePanel room = SkinEditTest.enterMyRoom("mrctester");
		click(Container.findNamedComponent("commentsmenu", room));
		loop(new Until(){ public boolean done(){ return find(MyRoomCommentsPanel.class) != null; } });
		MyRoomCommentsPanel comments = (MyRoomCommentsPanel)find(MyRoomCommentsPanel.class);
		comments.commentinput.setText("hello room");
		click(comments.writecomment);
		answer(AmpedPopupWindow.class, "yes");
		final TextFigure first = (TextFigure)Container.findNamedFigure("comment", (Container)Container.findNamedComponent("c0", comments));
		loop(new Until(){ public boolean done(){ return "hello room".equals(first.getText()); } });

		click(Container.findNamedComponent("myroomsettingmenu", room));
		loop(new Until(){ public boolean done(){ return find(MyRoomSettingPanel.class) != null; } });
		((TextInput)Container.findNamedComponent("ownercomment", (Container)find(MyRoomSettingPanel.class))).setText("my new room");
		click(Container.findNamedComponent("myroomsettingmenu", room));
		Field f = MyRoomStagePanel.class.getDeclaredField("data");
		f.setAccessible(true);
		final MyRoomData data = (MyRoomData)f.get(room);
		loop(new Until(){ public boolean done(){ return "my new room".equals(data.setting.mycomment); } });
		assertEquals(null, find(MyRoomSettingPanel.class));
	}
}
