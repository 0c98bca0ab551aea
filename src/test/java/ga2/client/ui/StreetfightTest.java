package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.laf.amped2.AmpedDialog;
import ga2.stage.PlayerModel;
import ga2.stage.ui.StreetfightStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The world map's street fight link: the room popup lists street fight 4's room from the channel
 * server, the room's stage opens with its entry panel, and entering shows the player on the
 * street fight's stage, where the operators' invasion sends in a computer player that fights.
 */
public class StreetfightTest extends LoungeTestBase {
	@Test
	public void theStreetFightLinkLeadsIntoTheStreetFight() throws Exception {
		final PlayerModel me = enterFight("sftester", 4, WorldMapScene.StreetfightEnter.class, StreetfightStagePanel.class);

		// the operators' invasion sends in the street's computer player, which comes at the
		// player and hits it
		final int hp = me.HP;
		server.getChannel(0).invasion(new int[]{-1, -1, -1, 0});
		loop(new Until(){ public boolean done(){ return me.HP < hp; } });
	}

	/**
	 * From the world map's link to fight lounge id (conf/game.conf's world map link of that index),
	 * the room popup lists the fight's one room from the channel server; its room opens the
	 * fight's stage, where the server's first records open the entry panel, its first row the
	 * player's, and Enter shows the player on the stage.
	 */
	static PlayerModel enterFight(String user, final int id, final Class<?> popup, final Class<?> panel) throws Exception {
		final WorldMapScene.Link link = worldMap(user).link[id];
		Thread press = new Thread(){ public void run(){ link.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){ return find(popup) != null && field(find(popup), "sf") != null; } });
		assertEquals(1, ((Object[])field(find(popup), "sf")).length);
		click(((Container[])field(find(popup), "r"))[0]);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& panel.isInstance(client.getStageConnector().getStagePanel())
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(LobbyClient.WAIT);
		assertEquals(id, client.getLoungeID());

		loop(new Until(){ public boolean done(){ return find(AmpedDialog.class) != null; } });
		Container entry = (Container)find(AmpedDialog.class);
		final Container row = (Container)Container.findNamedComponent("p0", entry);
		loop(new Until(){ public boolean done(){ return client.getUserInfo().name.equals(text(row, "name")); } });
		assertEquals("0", text(row, "kill"));
		final PlayerModel me = client.getStageConnector().getPlayer();
		assertTrue(me.isVanished());
		click(Container.findNamedComponent("enter", entry));
		loop(new Until(){ public boolean done(){ return find(AmpedDialog.class) == null && !me.isVanished(); } });
		assertFalse(me.isDead());
		return me;
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String text(Container c, String name) {
		return ((TextFigure)Container.findNamedFigure(name, c)).getText();
	}
}
