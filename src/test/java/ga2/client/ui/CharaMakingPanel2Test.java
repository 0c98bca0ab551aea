package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedPopupWindow;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextInput;
import raldelin.util.RaldelinUtil;

/**
 * Character remaking (event 1 of conf/game.conf): the remaking screen shows style 0's candidate;
 * chosen, named and confirmed, the channel server stores the remade character.
 */
public class CharaMakingPanel2Test extends LoungeTestBase {

	@Test
	public void aRemadeCharacterIsStoredOnTheServer() throws Exception {
		UserData ud = UserData.getTest("remaketester");
		ud.info.name = "Oldname";
		store(ud);
		user = "remaketester";
		client.setUserID(user, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);

		// the event scene, as an event link of the world map starts it
		Thread t = open(new Runnable(){ public void run(){ client.connectEvent(1); } }, CharaMakingPanel2.class);
		final CharaMakingPanel2 cmp = (CharaMakingPanel2)find(CharaMakingPanel2.class);
		// a click on the candidate
		run(new Runnable(){ public void run(){ cmp.selectChara(5000); } });
		// the name is typed into its field, clicked first as a user does
		Component name = Container.findNamedComponent("name", cmp);
		client.click(name);
		((TextInput)name).setText("Remade");
		final Component ok = Container.findNamedComponent("ok", cmp);
		click(ok);
		// the skin select (presentskinenabled): its one official skin is picked with a click, then OK
		loop(new Until(){ public boolean done(){ return cmp.skin.isVisible() && cmp.skin.panel.getComponentCount() == 1; } });
		final Component pick = cmp.skin.panel.componentAt(0);
		long end = System.currentTimeMillis()+20000;
		while(!cmp.skin.fullSelected()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(pick);
		}
		loop(new Until(){ public boolean done(){ return ok.isVisible(); } });
		click(ok);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return cmp.getParent() == null; } });
		join(t);
		Object[] arg = (Object[])RaldelinUtil.argv(client.command("get_mydata", new int[]{13}), 0);
		assertEquals("Remade", arg[1]);
		// the server gave the picked skin as an item and put it on
		UserData stored = server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData();
		assertEquals(-1, stored.info.skin);
		assertTrue(stored.items.hasItem(9, 1));
	}
}
