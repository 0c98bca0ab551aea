package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.ShopData;
import ga2.setting.FluidSetting;
import ga2.stage.ui.GuildRoomStagePanel;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import ga2.stage.AmpedModel;
import raldelin.kwt.Container;
import raldelin.kwt.ListPanel;

import ga2.laf.amped2.AmpedComboBox2;
import ga2.stage.PlayerController;
import ga2.stage.PlayerViewModel;
import ga2.stage.StagePartsViewModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A guild's master goes from the world map's guild room link to the guild room; its keeper takes a
 * donation and sells the guild goods for star points, and the layout menu lists the room's layout
 * place of conf/game.conf with the goods bought to choose for it: a click on the choice and one on
 * the goods place it there, the menu's back stores it, and the room shows it again when entered anew.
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
		press.join(LobbyClient.WAIT);
		final GuildRoomStagePanel room = (GuildRoomStagePanel)client.getStageConnector().getStagePanel();
		// the chat input, clear of the room's menu bar, takes a click
		client.clickAtRest(room.toppanel.chat.input);

		// the room's keeper (NPC 120) takes a donation of 100 game money (one star point), then
		// lists the goods; the mat is bought for 10 star points
		final PlayerViewModel keeper = npc(120);
		assertNotNull(keeper);
		final int starpt = client.getGuildData().starpt;
		clickModel(keeper);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, GuildGoodsListPanel.class) != null; } });
		assertEquals(100, client.getUserData().items.getGameMoney());
		assertEquals(starpt+1, client.getGuildData().starpt);
		GuildGoodsListPanel goods = (GuildGoodsListPanel)find(root, GuildGoodsListPanel.class);
		assertEquals(1, goods.goodslist.getComponentCount());
		client.clickAtRest(goods.goodslist.componentAt(0));
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return client.getGuildData().hasGoods(0) && find(root, GuildGoodsListPanel.class) == null; } });
		assertEquals(starpt+1-10, client.getGuildData().starpt);

		// the layout menu lists the room's one place, where the mat can now go
		client.clickAtRest(Container.findNamedComponent("layoutmenu", room));
		loop(new Until(){ public boolean done(){ return room.getStageMenuHandler().getContent() instanceof GuildRoomLayoutPanel; } });
		GuildRoomLayoutPanel layout = (GuildRoomLayoutPanel)room.getStageMenuHandler().getContent();
		assertEquals(1, layout.layoutlist.getComponentCount());
		final GuildRoomLayoutPanel.LayoutItem place = (GuildRoomLayoutPanel.LayoutItem)layout.layoutlist.componentAt(0);
		assertEquals(client.getGuildData().getOwnGoods(new int[]{0x1E})[0], place.choice.getItemAt(1));

		// a click on the choice shows its list, a click on the mat's row picks it. The mat lies on
		// the room's ground part, and the menu's back stores it with the guild
		client.clickAtRest(place.choice);
		final ListPanel list = ((AmpedComboBox2)place.choice).getListPanel();
		loop(new Until(){ public boolean done(){ return list.getKWTManager() != null; } });
		client.atRest(list);
		Rect2D r = list.getItemRect(1);
		Vector2D to = list.getGlobalPosition(r.x+r.w/2, r.y+r.h/2);
		client.click((int)to.x, (int)to.y);
		final StagePartsViewModel ground = (StagePartsViewModel)client.getStageConnector().getStage().getStageParts("guildroom0");
		loop(new Until(){ public boolean done(){ return ground.getScriptModel().dstconnnum == 1; } });
		client.clickAtRest(Container.findNamedComponent("back", room));
		loop(new Until(){ public boolean done(){ return client.getGuildData().getRoomLayoutGoods(0) == 0; } });

		// the room's world map button, then the map's guild room link: the mat lies there again
		viaWorldMap(Container.findNamedComponent("exit", room), "guildroom");
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof GuildRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		final StagePartsViewModel groundagain = (StagePartsViewModel)client.getStageConnector().getStage().getStageParts("guildroom0");
		loop(new Until(){ public boolean done(){ return groundagain.getScriptModel().dstconnnum == 1; } });
	}

	/** a click on the model where the room's stage shows it, once the camera rests behind the player */
	static void clickModel(AmpedModel m) throws Exception {
		Vector3D p = new Vector3D();
		for(int still = 0; still < 25;) {
			p.set(client.getStageConnector().getCamera().eye);
			client.step();
			Thread.sleep(20);
			still = p.equals(client.getStageConnector().getCamera().eye) ? still+1 : 0;
		}
		for(float h = .3f; h < 1.8f; h += .2f) {
			client.getStageConnector().getStageCanvas().project(m, p.set(0, h, 0));
			Console.getConsole().setMousePos((int)p.x, (int)p.y);
			for(int i = 0; i < 3; i++) { client.step(); Thread.sleep(20); }
			if(((PlayerController)client.getStageConnector().getController()).mousemodel == m) {
				client.click((int)p.x, (int)p.y);
				return;
			}
		}
		throw new AssertionError("the model is nowhere to click");
	}
}
