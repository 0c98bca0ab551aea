package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.GlobalShopData;
import ga2.data.UserItems;
import ga2.server.ChannelServerProcess;
import ga2.server.db.LocalMariaDB;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.util.RaldelinUtil;

/**
 * The global shop of conf/game.conf (vender 0, NPC 111 of lounge 0), turned on, on the channel
 * server started from server/server_mysql.conf: the server's global shop manager opens it with
 * weapon 1 priced from its stock (5 of 10: 200 game money), a click on the NPC opens its list, and
 * buying one in roten_sell_gls moves the money and the weapon on the server and lowers the stock.
 * Skipped when no MariaDB with server/mysql's schema answers.
 */
public class GlobalShopTest extends LoungeTestBase {
	static String oldconf = conf;
	static Field myaddr;
	static Object oldaddr;
	static final String ID = "glshop" + Long.toString(System.nanoTime() % 1000000000L, 36);

	@BeforeClass
	public static void start() throws Exception {
		conf = "server/server_mysql.conf";
		clear();
		// the address main takes for this machine, where the shop's manager runs
		myaddr = ChannelServerProcess.class.getDeclaredField("myaddr");
		myaddr.setAccessible(true);
		oldaddr = myaddr.get(null);
		myaddr.set(null, InetAddress.getLocalHost());
		settings = new Runnable(){ public void run(){ GameSetting.getSetting().globalshopenabled = true; } };
		LoungeTestBase.start();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		myaddr.set(null, oldaddr);
		conf = oldconf;
		settings = null;
		GameSetting.getSetting().globalshopenabled = false;
		clear();
	}

	/** a fresh shop: no status and no listing of vender 0, and no test player */
	static void clear() throws Exception {
		Connection db = LocalMariaDB.connect();
		db.createStatement().executeUpdate("DELETE from glshopstatus where venderid=0");
		db.createStatement().executeUpdate("DELETE from glshopitems where venderid=0");
		LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(ID));
		db.close();
	}

	@Test
	public void theMerchantSellsAtThePriceOfItsStock() throws Exception {
		enterLounge(ID);
		// the channel server's manager opens the shop within a few of its passes
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getStage().isGlobalShopOpened(0); } });
		int money = client.getUserData().items.getGameMoney();

		final PlayerViewModel merchant = npc(111);
		assertNotNull(merchant);
		NPCServiceTest.clickModel(merchant);
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.Global.class) != null; } });
		final RotenBuyPanel.Global shop = (RotenBuyPanel.Global)find(RotenBuyPanel.Global.class);
		UserItems.Item item = shop.rinfo.getItem(0);
		assertEquals(7, item.kind);
		assertEquals(200, item.price);
		assertEquals(5, ((GlobalShopData.ItemProp)shop.rinfo.getInfo(0)).currentStock());

		final RotenBuyPanel.ListItem row = shop.list.listitems[0];
		click(row);
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.Global.ItemPopup.class) != null; } });
		final RotenBuyPanel.Global.ItemPopup popup = (RotenBuyPanel.Global.ItemPopup)find(RotenBuyPanel.Global.ItemPopup.class);
		assertEquals(1, popup.counter.val);
		assertTrue(popup.ok.isEnabled());
		click(popup.ok);
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.Global.ItemPopup.class) == null && client.getUserData().items.hasItems(7, 1) == 1; } });

		assertEquals(money - 200, client.getUserData().items.getGameMoney());
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		assertEquals(4, ((GlobalShopData.ItemProp)shop.rinfo.getInfo(0)).currentStock());
		Connection db = LocalMariaDB.connect();
		ResultSet rs = db.createStatement().executeQuery("SELECT price, openstock, soldnum from glshopitems where venderid=0");
		assertTrue(rs.next());
		assertEquals(200, rs.getInt(1));
		assertEquals(5, rs.getInt(2));
		assertEquals(1, rs.getInt(3));
		db.close();
		click(shop.exit);
	}

	static PlayerViewModel npc(int id) {
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			if(((PlayerViewModel)am[i]).getNPCID() == id) return (PlayerViewModel)am[i];
		}
		return null;
	}
}
