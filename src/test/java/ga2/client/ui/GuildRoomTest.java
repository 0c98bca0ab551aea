package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.ShopData;
import ga2.setting.FluidSetting;
import ga2.stage.ui.GuildRoomStagePanel;
import ga2.stage.ui.StagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A guild's master goes from the world map's guild room link to the guild room, whose layout menu
 * lists the room's layout places of conf/game.conf.
 */
public class GuildRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("guildroomtester", "guildroomother");
		// a guild of one, made as the shop's guild popup makes it
		ShopData.Item[] items = FluidSetting.getSetting().shop.item;
		int sid = -1;
		for(int i = 0; i < items.length; i++) if(items[i].kind == 10 && items[i].id == 1) sid = items[i].getID();
		client.updateUserData(client.command("buy_special", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop), new Object[]{new Integer(sid), "Room1", new Integer(-1)}}));
		assertTrue(client.getUserInfo().guild != 0);
	}

	@Test
	public void theGuildRoomAndItsLayoutMenuOpen() throws Exception {
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		Thread press = run(new Runnable(){ public void run(){ map.guildroom.move(); } }, false);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof GuildRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(20000);
		final GuildRoomStagePanel room = (GuildRoomStagePanel)client.getStageConnector().getStagePanel();

		run(new Runnable(){ public void run(){ room.selectMenu(StagePanel.MENU_GUILDLAYOUT); } }, true);
		GuildRoomLayoutPanel layout = (GuildRoomLayoutPanel)room.getStageMenuHandler().getContent();
		assertEquals(1, layout.layoutlist.getComponentCount());
		run(new Runnable(){ public void run(){ room.selectMenu(-1); } }, true);
	}
}
