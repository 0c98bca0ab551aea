package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ga2.laf.amped2.AmpedDialog;
import ga2.stage.PlayerModel;
import ga2.stage.ui.StreetfightStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The world map's street fight link: the room popup lists street fight 4's room from the channel
 * server, the room's stage opens with its entry panel, and entering shows the player on the
 * street fight's stage.
 */
public class StreetfightTest extends LoungeTestBase {
	@Test
	public void theStreetFightLinkLeadsIntoTheStreetFight() throws Exception {
		final WorldMapScene map = worldMap("sftester");

		// the map's street fight link (conf/game.conf's world map link 4)
		final WorldMapScene.Link link = map.link[4];
		Thread press = new Thread(){ public void run(){ link.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			WorldMapScene.StreetfightEnter p = (WorldMapScene.StreetfightEnter)find(WorldMapScene.StreetfightEnter.class);
			return p != null && p.sf != null;
		} });
		WorldMapScene.StreetfightEnter rooms = (WorldMapScene.StreetfightEnter)find(WorldMapScene.StreetfightEnter.class);
		assertEquals(1, rooms.sf.length);
		click(rooms.r[0]);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof StreetfightStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(20000);
		assertEquals(4, client.getLoungeID());

		// the server's first records open the entry panel, its first row the player's; Enter shows
		// the player on the stage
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

		// the operators' invasion sends in the street's computer player, which comes at the
		// player and hits it
		final int hp = me.HP;
		server.getChannel(0).invasion(new int[]{-1, -1, -1, 0});
		loop(new Until(){ public boolean done(){ return me.HP < hp; } });
	}

	static String text(Container c, String name) {
		return ((TextFigure)Container.findNamedFigure(name, c)).getText();
	}
}
