package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ga2.data.UserInfo;
import ga2.laf.amped2.PlayerPopupMenu;
import ga2.laf.amped2.PlayerProfile;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * In lounge 0 the player menu's profile entry shows the other player's profile: their name and
 * equipment, with no guild.
 */
public class PlayerProfileTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("profiletester", "profileother");
	}

	@Test
	public void theOtherPlayersProfileShows() throws Exception {
		final UserInfo target = client.getPlayerList().getByEntryID(other.getUserInfo().entryid);
		final Thread show = run(new Runnable(){ public void run(){ lobby.toppanel.processPlayerMenu(target, PlayerPopupMenu.ID_INFO); } }, false);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, PlayerProfile.class) != null; } });
		PlayerProfile p = (PlayerProfile)find(root, PlayerProfile.class);
		assertEquals(other.getUserInfo().name, ((TextFigure)Container.findNamedFigure("name", p)).getText());
		assertFalse(Container.findNamedComponent("guild", p).isVisible());

		p.end();
		loop(new Until(){ public boolean done(){ return !show.isAlive(); } });
	}
}
