package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.ShopData;
import ga2.setting.FluidSetting;
import ga2.stage.ui.GuildRoomStagePanel;
import ga2.stage.ui.StagePanel;

import raldelin.geom.Vector2D;
import ga2.stage.AmpedModel;
import raldelin.kwt.Container;
import raldelin.kwt.event.MouseEvent;

import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.PlayerViewModel;
import ga2.stage.StagePartsViewModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A guild's master goes from the world map's guild room link to the guild room; its keeper takes a
 * donation and sells the guild goods for star points, and the layout menu lists the room's layout
 * place of conf/game.conf with the goods bought to choose for it; the goods chosen is placed there.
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

	static PlayerViewModel npc(int id) {
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			if(((PlayerViewModel)am[i]).getNPCID() == id) return (PlayerViewModel)am[i];
		}
		return null;
	}

	@Test
	public void theGuildRoomKeeperAndLayoutMenu() throws Exception {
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

		// the room's keeper (NPC 120) takes a donation of 100 game money (one star point), then
		// lists the goods; the mat is bought for 10 star points
		final PlayerViewModel keeper = npc(120);
		assertNotNull(keeper);
		final int starpt = client.getGuildData().starpt;
		Thread talk = run(new Runnable(){ public void run(){ room.charaClick(keeper, new Vector2D(), false); } }, false);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, GuildGoodsListPanel.class) != null; } });
		assertEquals(100, client.getUserData().items.getGameMoney());
		assertEquals(starpt+1, client.getGuildData().starpt);
		GuildGoodsListPanel goods = (GuildGoodsListPanel)find(root, GuildGoodsListPanel.class);
		assertEquals(1, goods.goodslist.getComponentCount());
		final Container item = (Container)goods.goodslist.componentAt(0);
		Thread buy = run(new Runnable(){ public void run(){ item.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, false);
		final AmpedPopupWindow[] cp = new AmpedPopupWindow[1];
		loop(new Until(){ public boolean done(){
			cp[0] = (AmpedPopupWindow)find(root, AmpedPopupWindow.class);
			return cp[0] != null && cp[0].isVisible();
		} });
		cp[0].postEvent(click(Container.findNamedComponent("yes", cp[0])));
		final Thread b = buy, t = talk;
		loop(new Until(){ public boolean done(){ return !b.isAlive() && !t.isAlive(); } });
		assertTrue(client.getGuildData().hasGoods(0));
		assertEquals(starpt+1-10, client.getGuildData().starpt);

		// the layout menu lists the room's one place, where the mat can now go
		run(new Runnable(){ public void run(){ room.selectMenu(StagePanel.MENU_GUILDLAYOUT); } }, true);
		GuildRoomLayoutPanel layout = (GuildRoomLayoutPanel)room.getStageMenuHandler().getContent();
		assertEquals(1, layout.layoutlist.getComponentCount());
		final GuildRoomLayoutPanel.LayoutItem place = (GuildRoomLayoutPanel.LayoutItem)layout.layoutlist.componentAt(0);
		assertEquals(client.getGuildData().getOwnGoods(new int[]{0x1E})[0], place.choice.getItemAt(1));

		// the mat chosen for it lies on the room's ground part, and closing the menu keeps it
		run(new Runnable(){ public void run(){
			place.choice.setSelectedIndex(1);
			place.actionPerformed(click(place.choice));
		} }, true);
		final StagePartsViewModel ground = (StagePartsViewModel)client.getStageConnector().getStage().getStageParts("guildroom0");
		loop(new Until(){ public boolean done(){ return ground.getScriptModel().dstconnnum == 1; } });
		run(new Runnable(){ public void run(){ room.selectMenu(-1); } }, true);
		loop(new Until(){ public boolean done(){ return client.getGuildData().getRoomLayoutGoods(0) == 0; } });
	}
}
