package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.laf.amped2.AmpedPopupWindow;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector3D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextInput;
import raldelin.util.RaldelinUtil;

/**
 * Character remaking (event 1 of conf/game.conf, from NPC 116's talk in lounge 0): the remaking
 * screen shows style 0's candidate; chosen, named and confirmed, the channel server stores the
 * remade character. The window is 1024x768, the size a ja client starts with.
 */
public class CharaMakingPanel2Test extends LoungeTestBase {
	@BeforeClass
	public static void start() throws Exception {
		// as the client's first setting (disp.reso 1) sets it
		settings = new Runnable(){ public void run(){
			GetAmped2.screensize = 1;
			GetAmped2.screenw = 1024;
			GetAmped2.screenh = 768;
			GetAmped2.initLAF();
		} };
		LoungeTestBase.start();
	}

	@Test
	public void aRemadeCharacterIsStoredOnTheServer() throws Exception {
		UserData ud = UserData.getTest("remaketester");
		ud.info.name = "Oldname";
		store(ud);
		enterLounge("remaketester");

		// a click on NPC 116 in lounge 0, whose talk takes the player to the remaking event
		loop(new Until(){ public boolean done(){ return NPCServiceTest.npc(116) != null; } });
		NPCServiceTest.clickModel(NPCServiceTest.npc(116));
		loop(new Until(){ public boolean done(){ return find(CharaMakingPanel2.class) != null; } });
		final CharaMakingPanel2 cmp = (CharaMakingPanel2)find(CharaMakingPanel2.class);
		// a click on the candidate where the stage shows it, once the camera the talk's first() sets is on
		final Vector3D at = new Vector3D();
		loop(new Until(){ public boolean done(){ return !Float.isNaN(client.getStageConnector().getStageCanvas().project(cmp.sel[0].p, at.set(0, 1, 0)).x); } });
		client.click((int)at.x, (int)at.y);
		loop(new Until(){ public boolean done(){ return cmp.clicknpcid == 5000; } });
		// the name is typed into its field, clicked first as a user does
		Component name = Container.findNamedComponent("name", cmp);
		client.click(name);
		((TextInput)name).setText("Remade");
		final Component ok = Container.findNamedComponent("ok", cmp);
		assertSame(ok, client.click(ok));
		// the skin select (presentskinenabled): its one official skin is picked with a click, then OK
		loop(new Until(){ public boolean done(){ return cmp.skin.isVisible() && cmp.skin.panel.getComponentCount() == 1; } });
		final Component pick = cmp.skin.panel.componentAt(0);
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!cmp.skin.fullSelected()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(pick);
		}
		loop(new Until(){ public boolean done(){ return ok.isVisible(); } });
		assertSame(ok, client.click(ok));
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return cmp.getParent() == null; } });
		Object[] arg = (Object[])RaldelinUtil.argv(client.command("get_mydata", new int[]{13}), 0);
		assertEquals("Remade", arg[1]);
		// the server gave the picked skin as an item and put it on
		UserData stored = server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData();
		assertEquals(-1, stored.info.skin);
		assertTrue(stored.items.hasItem(9, 1));
	}
}
