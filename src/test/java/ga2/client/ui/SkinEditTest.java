package ga2.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserInfo;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.MyRoomStagePanel;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * My room's skin edit menu asks once (dlg/skineditconfirm2), then opens the skin editor
 * (skinedit2) over the room; its exit button closes it again.
 */
public class SkinEditTest extends LoungeTestBase {
	/** logs a new player in, makes the character and goes through the world map's my room link */
	static MyRoomStagePanel enterMyRoom(String id) throws Exception {
		user = id;
		client.setUserID(id, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		UserInfo ui = (UserInfo)client.getUserData().info.clone();
		ui.name = id;
		client.command("charamake", ui);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		assertSame(map.myroom.cnt, client.click(map.myroom.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof MyRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		return (MyRoomStagePanel)client.getStageConnector().getStagePanel();
	}

	@Test
	public void theSkinEditMenuOpensTheEditorAfterItsConfirmation() throws Exception {
		final MyRoomStagePanel room = enterMyRoom("sktester");
		Component menu = Container.findNamedComponent("skintryonmenu", room);
		assertTrue(menu.isVisible());
		click(menu);
		answer(Class.forName(MyRoomStagePanel.class.getName()+"$SkinEditConfirmPopup"), "yes");
		loop(new Until(){ public boolean done(){ return find(ImageCanvas.class) != null; } });
		SkinEditScene edit = room.getSkinEdit();
		assertNotNull(edit.getContainer().getParent());

		click(Container.findNamedComponent("exit", edit.getContainer()));
		loop(new Until(){ public boolean done(){ return !room.isSkinEdit(); } });
		assertNull(find(ImageCanvas.class));
	}
}
