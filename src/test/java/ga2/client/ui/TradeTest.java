package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.TradeContext;
import ga2.setting.FluidSetting;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.Selectable;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * In lounge 0 the player menu's trade entry invites the other player; once they accept, the trade
 * window opens, an item dragged into one's own slots and the other's offer show on both sides,
 * and when both agree the items change hands on the channel server.
 */
public class TradeTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("tradetester", "tradeother");
	}

	@Test
	public void itemsChangeHandsWhenBothAgree() throws Exception {
		// a weapon from the shop of conf/fluid.conf to trade
		client.updateUserData(client.command("buy", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop), new int[]{FluidSetting.getSetting().shop.item[0].getID(false, false), 1}}));
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		final UserInfo target = client.getPlayerList().getByEntryID(other.getUserInfo().entryid);
		run(new Runnable(){ public void run(){ lobby.toppanel.processPlayerMenu(target, 3); } }, true);
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.onewayCommand(null, "accept_trade", new Object[]{new Integer(client.getUserInfo().entryid)});

		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, TradeWindow.class) != null; } });
		final TradeWindow tw = (TradeWindow)find(root, TradeWindow.class);
		assertEquals(other.getUserInfo().name, tw.partnerpanel.name.getText());

		// the weapon tab shows the weapon, which is dragged into the first slot
		run(new Runnable(){ public void run(){
			MouseEvent press = new MouseEvent(501, 0, 0, 0, 1, false, 0);
			press.setSource(tw.itempanel.kind[7]);
			tw.itempanel.mousePressed(press);
		} }, true);
		final UserItems.Item mine = tw.itempanel.items.itemAt(0);
		assertEquals(1, mine.id);
		run(new Runnable(){ public void run(){
			tw.itempanel.items.setSelected(mine);
			tw.mypanel.tradeitems.postEvent(new DropTargetEvent(DropTargetEvent.DROP, DropTargetEvent.ACTION_MOVE, 10, 10, tw.itempanel.items));
		} }, true);
		assertEquals(mine, tw.mypanel.ctx.item[0]);

		// the other player offers game money
		TradeContext offer = new TradeContext();
		offer.gm = 50;
		other.command("trade_update", offer);
		final long until = System.currentTimeMillis()+500;
		loop(new Until(){ public boolean done(){ return System.currentTimeMillis() > until; } });

		// both agree
		run(new Runnable(){ public void run(){
			((Selectable)tw.mypanel.tradeok).setSelected(true);
			tw.mypanel.actionPerformed(click(tw.mypanel.tradeok));
		} }, true);
		other.command("trade_update", Boolean.TRUE);
		loop(new Until(){ public boolean done(){ return find(root, TradeWindow.class) == null; } });
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == 0; } });
		assertEquals(450, client.getUserData().items.getGameMoney());
		UserItems items = server.getChannel(0).getEntry(other.getUserInfo().entryid).getUserData().items;
		assertEquals(1, items.hasItems(7, 1));
		assertEquals(450, items.getGameMoney());
	}
}
