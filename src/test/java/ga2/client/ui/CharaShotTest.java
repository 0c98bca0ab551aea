package ga2.client.ui;

import ga2.server.data.ServerSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;

import org.junit.Test;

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
		// the world map's logout button
		loop(new Until(){ public boolean done(){
			Object map = client.getRootPanel().layerAt(1).getComponent();
			return map instanceof Container && Container.findNamedComponent("unitedfight", (Container)map) != null;
		} });
		click(Container.findNamedComponent("logout", (Container)client.getRootPanel().layerAt(1).getComponent()));
		final File shot = new File(ServerSetting.getSetting().snapshot.getPath("shottester", ".jpg"));
		loop(new Until(){ public boolean done(){ return shot.length() > 0; } });
	}
}
