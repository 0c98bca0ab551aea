package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.PackageManager;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.RotenInfo;
import ga2.server.data.ServerSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

/**
 * Stalls with the stall setting of conf/fluid.conf and conf/fs.conf, in the market (lounge 2): the
 * player opens a stall from the stall menu with the ticket the shop sells (roten_choose2, roten_register2), another player in the channel
 * buys its weapon, and closing it shows the result (roten_result2); then the player buys at the
 * other player's stall (roten_buy2, roten_sell2). Money and the weapon change hands on the server.
 */
public class StallTest extends LoungeTestBase {
	@Test
	public void aWeaponIsSoldAndBoughtAtStalls() throws Exception {
		UserData ud = UserData.getTest("stalltester");
		ud.items.addItem(new UserItems.Item((byte)7, 1, 2));
		ud.items.addItem(ticket());
		store(ud);
		UserData other = UserData.getTest("stallother");
		other.items.setGameMoney(500);
		other.items.addItem(new UserItems.Item((byte)7, 1, 1));
		other.items.addItem(ticket());
		store(other);
		final LoungeStagePanel lobby = enterLounge("stalltester", 2);
		final int money = client.getUserData().items.getGameMoney();
		Terminal t = enter("stallother");

		// the stall menu lists the stall tickets; the one chosen opens the choose screen
		final Container rotenmenu = (Container)Container.findNamedComponent("rotenmenu", lobby);
		assertTrue(rotenmenu.isVisible());
		NPCServiceTest.pick(rotenmenu, 15, 23);
		loop(new Until(){ public boolean done(){ return find(RotenChoosePanel.class) != null; } });
		final RotenChoosePanel choose = (RotenChoosePanel)find(RotenChoosePanel.class);
		// the weapon is listed for 50
		client.atRest(choose);
		NPCServiceTest.pick(choose.weapon, 7, 1);
		loop(new Until(){ public boolean done(){ return find(RotenChoosePanel.ItemRegister.class) != null; } });
		final RotenChoosePanel.ItemRegister register = (RotenChoosePanel.ItemRegister)find(RotenChoosePanel.ItemRegister.class);
		register.price.setText("50");
		click(register.register);
		loop(new Until(){ public boolean done(){ return find(RotenChoosePanel.ItemRegister.class) == null; } });
		assertEquals(1, choose.itemlist.listpanel.listitems.size());
		click(choose.start);
		loop(new Until(){ public boolean done(){ return lobby.rsp != null; } });
		assertNotNull(lobby.rsp);

		// the other player enters the stall and buys the weapon
		int host = client.getUserInfo().entryid;
		t.command("enter_roten", Integer.valueOf(host), 30000);
		t.command("buyitem_roten", new Object[]{ Integer.valueOf(host), Integer.valueOf(0) }, 30000);
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == 1; } });
		assertEquals(money+47, client.getUserData().items.getGameMoney());

		// closing the stall shows the result
		final RotenStatusPanel status = lobby.rsp;
		click(status.close);
		loop(new Until(){ public boolean done(){ return find(RotenResultPopup.class) != null; } });
		final RotenResultPopup result = (RotenResultPopup)find(RotenResultPopup.class);
		assertEquals("50", result.sales.getText());
		click(result.finish);
		loop(new Until(){ public boolean done(){ return find(RotenResultPopup.class) == null; } });

		// the other player's stall sells its own weapon for 30; the player buys it there
		RotenInfo ri = (RotenInfo)t.command("setup_roten", new Object[]{ Integer.valueOf(23), new UserItems.Item[]{ price(new UserItems.Item((byte)7, 1, 1), 30) } }, 30000);
		final int otherhost = ri.host;
		final UserInfo otherinfo = ((UserInfo)((Object[])t.command("get_mydata", Integer.valueOf(0)))[0]);
		final RotenInfo entered = (RotenInfo)client.command("enter_roten", Integer.valueOf(otherhost));
		run(new Runnable(){ public void run(){ lobby.showRotenBuy(otherinfo, entered); } });
		final RotenBuyPanel buy = (RotenBuyPanel)find(RotenBuyPanel.class);
		final RotenBuyPanel.ListItem row = buy.list.listitems[0];
		click(row);
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.ItemPopup.class) != null; } });
		final RotenBuyPanel.ItemPopup popup = (RotenBuyPanel.ItemPopup)find(RotenBuyPanel.ItemPopup.class);
		assertTrue(popup.ok.isEnabled());
		click(popup.ok);
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.ItemPopup.class) == null && client.getUserData().items.hasItems(7, 1) == 2; } });
		assertEquals(2, client.getUserData().items.hasItems(7, 1));
		assertEquals(money+47-30, client.getUserData().items.getGameMoney());
		t.command("close_roten", null, 30000);
	}

	static UserItems.Item price(UserItems.Item i, int p) {
		i.price = p;
		i.gettype = 6;
		return i;
	}

	/** the stall ticket as the shop's ETC item gives it: 7 days from now */
	static UserItems.Item ticket() {
		UserItems.TerminableItem i = new UserItems.TerminableItem((byte)15, 23);
		i.startTime = System.currentTimeMillis();
		i.usableDays = 7;
		return i;
	}

	/** the other player, logged in and in the channel as MAIN logs in */
	static Terminal enter(String uid) throws Exception {
		TCPConnection con = TCPConnection.openNewConnection(new InetSocketAddress("127.0.0.1", ServerSetting.getSetting().portbase), new ConnectionEngine("other"));
		con.connect();
		Terminal t = new Terminal();
		t.setCommandHandlerThreadPool(new ThreadPool("other", 1));
		t.addCommandHandler(new Terminal.CommandHandler() {
			public int handleCommand(Terminal term, boolean onReceiveThread, int cmd, Object arg, Object[] ret) {
				return 1;
			}
		});
		t.setConnection(con);
		String salt = "s1";
		String md5pw = RaldelinUtil.getMD5(RaldelinUtil.getMD5("pw") + salt + "~");
		t.command("login", new Object[] { uid, md5pw.getBytes(), salt, Integer.valueOf(PackageManager.getVersion()),
			Integer.valueOf(0), Byte.valueOf((byte)0), "0" }, 30000);
		t.command("enter", new Object[] { uid, md5pw.getBytes(), salt, Integer.valueOf(PackageManager.getVersion()),
			Boolean.FALSE }, 30000);
		return t;
	}
}
