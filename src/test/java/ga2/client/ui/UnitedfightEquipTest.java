package ga2.client.ui;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.stage.ui.UnitedfightStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * In united fight 5's room the entry panel's equip button opens the united fight's equipment
 * dialog (dlg/ufequippanel2); the weapon picked there and its OK, then Enter, put the player on the
 * stage with that weapon, which the channel server keeps.
 */
public class UnitedfightEquipTest extends LoungeTestBase {
	@Test
	public void theEquipButtonChangesTheWeaponTheFightIsEnteredWith() throws Exception {
		UserData ud = UserData.getTest("ufequipper");
		ud.items.addItem(new UserItems.Item((byte)7, 1, 1));
		store(ud);
		WorldMapScene map = worldMap("ufequipper");
		click(map.link[5].cnt);
		loop(new Until(){ public boolean done(){
			return find(WorldMapScene.UnitedfightEnter.class) != null && StreetfightTest.field(find(WorldMapScene.UnitedfightEnter.class), "sf") != null;
		} });
		click(((Container[])StreetfightTest.field(find(WorldMapScene.UnitedfightEnter.class), "r"))[0]);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof UnitedfightStagePanel
				&& find(AmpedDialog.class) != null && Container.findNamedComponent("equip", (Container)find(AmpedDialog.class)) != null;
		} });
		final Container entry = (Container)find(AmpedDialog.class);

		click(Container.findNamedComponent("equip", entry));
		loop(new Until(){ public boolean done(){ return find(EquipDialog.class) != null && find(EquipDialog.class).isVisible(); } });
		final Container dialog = (Container)find(EquipDialog.class);
		NPCServiceTest.pick(Container.findNamedComponent("weapon", dialog), 7, 1);
		click(Container.findNamedComponent("ok", dialog));
		loop(new Until(){ public boolean done(){ return find(EquipDialog.class) == null; } });

		click(Container.findNamedComponent("enter", entry));
		loop(new Until(){ public boolean done(){
			return server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().info.weapon == 1;
		} });
	}
}
