package ga2.client.ui;

import ga2.server.data.ServerSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * The entrance's charashot (conf/game.conf): a player whose look changed in the channel (the
 * equipment tab's body taken off) sends a character snapshot at logout, which the channel server
 * writes under its snapshot path (server/charashot/).
 */
public class CharaShotTest extends LoungeTestBase {
	@Test
	public void aChangedLookSendsASnapshotAtLogout() throws Exception {
		final LoungeStagePanel lobby = enterLounge("shottester");
		click(Container.findNamedComponent("playermenu", lobby));
		loop(new Until(){ public boolean done(){ return lobby.getStageMenuHandler().getContent() instanceof PlayerEquipPanel; } });
		NPCServiceTest.pick(Container.findNamedComponent("body", (Container)lobby.getStageMenuHandler().getContent()), 3, 0);
		// back closes the menu, which writes the new look
		click(Container.findNamedComponent("back", lobby));
		loop(new Until(){ public boolean done(){ return lobby.getStageMenuHandler().getContent() == null && client.getUserInfo().body == 0; } });

		click(Container.findNamedComponent("exit", lobby));
		// the world map the exit opens, once its opening is done: its logout button
		loop(new Until(){ public boolean done(){ return map() != null && map().autoexecdone; } });
		click(map().logout);
		final File shot = new File(ServerSetting.getSetting().snapshot.getPath("shottester", ".jpg"));
		loop(new Until(){ public boolean done(){ return shot.length() > 0; } });
	}

	/** the scene of the map on the screen, which listens to its container */
	static WorldMapScene map() {
		try {
			Field f = Component.class.getDeclaredField("actionlistener");
			f.setAccessible(true);
			Object o = f.get(client.getRootPanel().layerAt(1).getComponent());
			return o instanceof WorldMapScene ? (WorldMapScene)o : null;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
