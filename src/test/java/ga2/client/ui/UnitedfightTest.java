package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ga2.laf.amped2.AmpedDialog;
import ga2.stage.PlayerModel;
import ga2.stage.ui.UnitedfightStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The world map's united fight link: the room popup lists united fight 5's room from the channel
 * server, the room's stage opens with its entry panel, and the entered player is fought by the
 * computer player the room sends in.
 */
public class UnitedfightTest extends LoungeTestBase {
	@Test
	public void theUnitedFightLinkLeadsIntoAFightWithTheRoomsComputerPlayers() throws Exception {
		final WorldMapScene map = worldMap("uftester");

		// the map's united fight link (conf/game.conf's world map link 5)
		final WorldMapScene.Link link = map.link[5];
		Thread press = new Thread(){ public void run(){ link.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			WorldMapScene.UnitedfightEnter p = (WorldMapScene.UnitedfightEnter)find(WorldMapScene.UnitedfightEnter.class);
			return p != null && p.sf != null;
		} });
		WorldMapScene.UnitedfightEnter rooms = (WorldMapScene.UnitedfightEnter)find(WorldMapScene.UnitedfightEnter.class);
		assertEquals(1, rooms.sf.length);
		click(rooms.r[0]);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof UnitedfightStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(20000);
		assertEquals(5, client.getLoungeID());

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

		// the room's computer player comes at the player and hits it
		final int hp = me.HP;
		loop(new Until(){ public boolean done(){ return me.HP < hp; } });
	}

	static String text(Container c, String name) {
		return ((TextFigure)Container.findNamedFigure(name, c)).getText();
	}
}
