package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ga2.client.LookAndFeel;
import ga2.data.UserItems;
import ga2.data.net.TradeContext;
import ga2.laf.amped2.ItemIconBoard;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.event.InputEvent;

/**
 * In lounge 0 the player buys the shop's 7-day stall ticket; the other player offers trade, which
 * the accept menu's invitation and yes take up: the trade window opens, the ticket dragged into
 * one's own slots and the other's offer show on both sides, and when both agree they change hands
 * on the channel server, the ticket with its days, and both players stay connected.
 */
public class TradeTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("tradetester", "tradeother");
		otherInLounge();
	}

	@Test
	public void itemsChangeHandsWhenBothAgree() throws Exception {
		// the 7-day stall ticket to trade: the lounge menu's buy button, the ETC page, the
		// ticket's tab, whose popup's OK buys it; the shop's close
		client.clickAtRest(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		client.clickAtRest(panel.itemlist.category[6].cnt);
		final Container[] tickettab = new Container[1];
		loop(new Until(){ public boolean done(){
			for(ShopBuyPanelBase.ItemList.PageBase.ItemListTabBase t : ((ShopBuyPanelBase.ItemList)panel.itemlist).page.tab) {
				if(t.show != null && t.show.kind == 10 && t.show.id == 14) tickettab[0] = t.cnt;
			}
			return tickettab[0] != null;
		} });
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(tickettab[0]);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) != null; } });
		client.clickAtRest(((ShopItemPopup)find(root, ShopItemPopup.class)).ok);
		movingOn(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(15, 23) == 1 && find(root, ShopItemPopup.class) == null; } });
		assertEquals(7, client.getUserData().items.getTerminableItem(15, 23).usableDays);
		client.clickAtRest(panel.menu_close);
		loop(new Until(){ public boolean done(){ return !panel.isVisible(); } });

		// the other player offers trade; the accept menu's invitation and yes open the trade window.
		// Both players' windows are made at once in this one program, so its layout is read first
		LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/trade2.kwt");
		other.onewayCommand(null, "invite_trade", new Integer(client.getUserInfo().entryid));
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		client.clickAtRest(find(root, AcceptMenuPanel.UserMenu.class));
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return find(root, TradeWindow.class) != null; } });
		final TradeWindow tw = (TradeWindow)find(root, TradeWindow.class);
		assertEquals(other.getUserInfo().name, tw.partnerpanel.name.getText());

		// the event item tab shows the ticket, which is dragged into the first slot
		client.clickAtRest(tw.itempanel.kind[15]);
		final UserItems.Item mine = tw.itempanel.items.itemAt(0);
		assertEquals(23, mine.id);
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

		// both agree; the ticket, with its days, changes hands and both stay connected
		assertSame(tw.mypanel.tradeok, client.click(tw.mypanel.tradeok));
		other.command("trade_update", Boolean.TRUE);
		loop(new Until(){ public boolean done(){ return find(root, TradeWindow.class) == null; } });
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(15, 23) == 0; } });
		assertEquals(530, client.getUserData().items.getGameMoney());
		UserItems items = server.getChannel(0).getEntry(other.getUserInfo().entryid).getUserData().items;
		assertEquals(1, items.hasItems(15, 23));
		assertEquals(7, items.getTerminableItem(15, 23).usableDays);
		assertEquals(450, items.getGameMoney());
		assertNotNull(server.getChannel(0).getEntry(client.getUserInfo().entryid));
		assertNotNull(client.command("get_channels", null));
	}

	/** drags the first icon of from to the first slot of to with the console's pointer */
	static void drag(ItemIconBoard from, ItemIconBoard to) throws Exception {
		Vector2D a = from.getGlobalPosition(from.iconw/2, from.iconh/2), b = to.getGlobalPosition(to.iconw/2, to.iconh/2);
		Console cons = Console.getConsole();
		Field buttons = cons.getClass().getDeclaredField("buttons");
		buttons.setAccessible(true);
		cons.setMousePos((int)a.x, (int)a.y);
		for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
		buttons.setInt(cons, InputEvent.BUTTON1_MASK);
		for(int s = 0; s <= 10; s++) {
			cons.setMousePos((int)(a.x+(b.x-a.x)*s/10), (int)(a.y+(b.y-a.y)*s/10));
			for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
		}
		buttons.setInt(cons, 0);
		for(int k = 0; k < 3; k++) { client.step(); Thread.sleep(20); }
	}
}
