package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.server.db.FileDatabase;
import ga2.setting.FluidSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

/**
 * In lounge 0 the menu's sell button opens the shop's sell page; an owned item's row opens the
 * sell popup, whose OK sells it on the channel server for game money. The channel server is
 * started from server/server.conf on free ports with file databases in a temp folder.
 */
public class ShopSellPanelTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		port = LocalChannelServer.port;

		client = new LobbyClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		LocalChannelServer.stop(server, "shoptester");
	}

	interface Until {
		boolean done();
	}

	/** runs the window loop until the condition holds, for at most 20 s */
	static void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while(!u.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			Thread.sleep(10);
		}
	}

	@Test
	public void anOwnedItemIsSoldForGameMoney() throws Exception {
		// an existing player who owns three of weapon 1, which the shop buys back at 10 each
		UserData ud = UserData.getTest("shoptester");
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		ud.password = "";
		ud.items.addItem(new UserItems.Item((byte)7, 1, 3));
		new FileDatabase(new File(tmp.getRoot(), "db/user").getPath(), "u", ".ud", 10, true).writeData(ud.info.useridhash, ud);
		ShopData.Item si = new ShopData.Item();
		si.category = 3;
		si.kind = 7;
		si.id = 1;
		si.num = 1;
		si.gmprice = 100;
		si.sellprice = 10;
		ShopData shop = new ShopData();
		shop.item = new ShopData.Item[]{si};
		shop.finish();
		FluidSetting.getSetting().shop = shop;

		client.setUserID("shoptester", "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		final WorldMapScene.Link lounge = map.link[0];
		Thread press = new Thread(){ public void run(){ lounge.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(20000);
		final LoungeStagePanel lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();

		// the lounge menu's sell button opens the sell page on its default tab (8), where nothing is sold
		final Container sellmenu = (Container)Container.findNamedComponent("sellmenu", lobby);
		final ActionEvent ae = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ae.setSource(sellmenu);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(ae); } });
		final ShopSellPanel panel = (ShopSellPanel)find(lobby, ShopSellPanel.class);
		assertNotNull(panel);
		Container rows = ((ShopSellPanel.ItemList)panel.itemlist).listpanel;
		assertEquals(0, rows.getComponentCount());
		// the weapon tab
		run(new Runnable(){ public void run(){ panel.changeCategory(3); } });
		assertEquals(1, rows.getComponentCount());
		final ShopSellPanel.ItemList.ItemListPanel.ListItem row = (ShopSellPanel.ItemList.ItemListPanel.ListItem)rows.componentAt(0);
		assertEquals(3, row.data.uii.num);

		// pressing the row opens the modal sell popup; two of three are sold
		final Thread pressrow = new Thread(){ public void run(){ row.processMouseEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } };
		pressrow.start();
		final Container root = client.getKWTManager().getRootContainer();
		final Class<?> pc = ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup.class;
		loop(new Until(){ public boolean done(){ return find(root, pc) != null; } });
		final ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup popup = (ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup)find(root, pc);
		assertEquals(1, popup.num.val);
		final ActionEvent inc = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		inc.setSource(popup.num.inc);
		final ActionEvent ok = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ok.setSource(popup.ok);
		run(new Runnable(){ public void run(){ popup.actionPerformed(inc); popup.actionPerformed(ok); } });
		loop(new Until(){ public boolean done(){ return !pressrow.isAlive(); } });

		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		// the 1000 of a new account's initial items, and 2 sold at 10
		assertEquals(1020, client.getUserData().items.getGameMoney());
		assertEquals(1, ((ShopSellPanel.ItemList.ItemListPanel.ListItem)rows.componentAt(0)).data.uii.num);
	}

	/** runs r as the event thread would while the window loop goes on */
	static void run(Runnable r) throws Exception {
		final Thread t = new Thread(r);
		t.start();
		loop(new Until(){ public boolean done(){ return !t.isAlive(); } });
	}

	static Component find(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(cls.isInstance(o)) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}
}
