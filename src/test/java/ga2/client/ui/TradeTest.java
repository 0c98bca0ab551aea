package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ga2.data.UserItems;
import ga2.data.net.TradeContext;
import ga2.laf.amped2.ItemIconBoard;
import ga2.setting.FluidSetting;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;

/**
 * In lounge 0 the player menu's trade entry invites the other player; once they accept, the trade
 * window opens, an item dragged into one's own slots and the other's offer show on both sides,
 * and when both agree the items change hands on the channel server.
 */
public class TradeTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("tradetester", "tradeother");
		otherInLounge();
	}

	@Test
	public void itemsChangeHandsWhenBothAgree() throws Exception {
		// a weapon from the shop of conf/fluid.conf to trade
		client.updateUserData(client.command("buy", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop), new int[]{FluidSetting.getSetting().shop.item[0].getID(false, false), 1}}));
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		// the chat log button shows the player list; the other player's name opens the player
		// menu, whose invite entry offers trade
		assertSame(lobby.toppanel.chat.showlog, client.click(lobby.toppanel.chat.showlog));
		invite("m1");
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.onewayCommand(null, "accept_trade", new Object[]{new Integer(client.getUserInfo().entryid)});

		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, TradeWindow.class) != null; } });
		final TradeWindow tw = (TradeWindow)find(root, TradeWindow.class);
		assertEquals(other.getUserInfo().name, tw.partnerpanel.name.getText());

		// the weapon tab shows the weapon, which is dragged into the first slot
		client.clickAtRest(tw.itempanel.kind[7]);
		final UserItems.Item mine = tw.itempanel.items.itemAt(0);
		assertEquals(1, mine.id);
		drag(tw.itempanel.items, tw.mypanel.tradeitems);
		loop(new Until(){ public boolean done(){ return tw.mypanel.ctx.item[0] == mine; } });
		// the drop also opens the slot's erase popup at the pointer; a click beside it closes it
		loop(new Until(){ public boolean done(){ return LoungeTestBase.exact(root, PopupWindow.class) != null; } });
		final Component erase = LoungeTestBase.exact(root, PopupWindow.class);
		client.click(10, 10);
		loop(new Until(){ public boolean done(){ return erase.getParent() == null; } });
		assertEquals(mine, tw.mypanel.ctx.item[0]);

		// the other player offers game money
		TradeContext offer = new TradeContext();
		offer.gm = 50;
		other.command("trade_update", offer);
		final long until = System.currentTimeMillis()+500;
		loop(new Until(){ public boolean done(){ return System.currentTimeMillis() > until; } });

		// both agree
		assertSame(tw.mypanel.tradeok, client.click(tw.mypanel.tradeok));
		other.command("trade_update", Boolean.TRUE);
		loop(new Until(){ public boolean done(){ return find(root, TradeWindow.class) == null; } });
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == 0; } });
		assertEquals(450, client.getUserData().items.getGameMoney());
		UserItems items = server.getChannel(0).getEntry(other.getUserInfo().entryid).getUserData().items;
		assertEquals(1, items.hasItems(7, 1));
		assertEquals(450, items.getGameMoney());
	}

	/** drags the first icon of from to the first slot of to with the console's pointer */
	static void drag(ItemIconBoard from, ItemIconBoard to) throws Exception {
		Vector2D a = from.getGlobalPosition(from.iconw/2, from.iconh/2), b = to.getGlobalPosition(to.iconw/2, to.iconh/2);
		Console cons = Console.getConsole();
		Field buttons = cons.getClass().getDeclaredField("buttons");
		buttons.setAccessible(true);
		cons.setMousePos((int)a.x, (int)a.y);
		for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
		buttons.setInt(cons, 0x40);
		for(int s = 0; s <= 10; s++) {
			cons.setMousePos((int)(a.x+(b.x-a.x)*s/10), (int)(a.y+(b.y-a.y)*s/10));
			for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
		}
		buttons.setInt(cons, 0);
		for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
	}
}
