package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * An account the server holds whose character is not made (talk flag 10 unset) goes from the
 * channel list through character making (event 0) into the channel: the world map's lounge link
 * then leads to lounge 0.
 */
public class CharaMakingPanelTest extends LoungeTestBase {

	@Test
	public void anAccountWithoutAMadeCharacterMakesItAndReachesTheLounge() throws Exception {
		store(UserData.getTest("unmade"));
		user = "unmade";
		client.setUserID(user, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		client.setChannels((ChannelInfo[])client.command("get_channels", null));
		ChannelSelectScene css = new ChannelSelectScene();
		css.start(client);
		// channel 1's slot, then Enter in its popup
		press(css.ch[0].cnt);
		loop(new Until(){ public boolean done(){ Component p = find(ChannelSelectScene.EnterPopup.class); return p != null && p.isVisible(); } });
		Component yes = Container.findNamedComponent("yes", (Container)find(ChannelSelectScene.EnterPopup.class));
		press(yes);
		loop(new Until(){ public boolean done(){ return find(CharaMakingPanel.class) != null; } });
		Container cmp = (Container)find(CharaMakingPanel.class);
		press(Container.findNamedComponent("sel1", cmp));
		press(Container.findNamedComponent("ok", cmp));
		answer(AmpedPopupWindow.class, "yes");
		// the world map's lounge link; the map takes clicks once its opening talk has run
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ Component l = Container.findNamedComponent("lounge0", root); return l != null && l.isVisible(); } });
		final ShutterManager shutter = ShutterManager.getManager();
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!shutter.isClosing() && !shutter.isClosed()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			press(Container.findNamedComponent("lounge0", root));
			for(int i = 0; i < 100 && !shutter.isClosing() && !shutter.isClosed(); i++) { client.step(); Thread.sleep(10); }
		}
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals(0, client.getLoungeID());
		assertTrue(client.getUserData().talkflags.getFlag(10));
	}

	/** clicks c once it has stopped moving (an opening screen or popup slides in) */
	static void press(final Component c) throws Exception {
		final Vector2D last = new Vector2D(-1, -1);
		final int[] still = { 0 };
		loop(new Until(){ public boolean done(){
			Vector2D v = c.getGlobalPosition(0, 0);
			still[0] = v.x == last.x && v.y == last.y ? still[0]+1 : 0;
			last.set(v.x, v.y);
			return still[0] > 50;
		} });
		assertSame(c, client.click(c));
	}
}
