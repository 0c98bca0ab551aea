package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.EventItem;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.setting.GameSetting;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;

/**
 * Stalls with the stall setting of conf/fluid.conf and conf/fs.conf, in the market (lounge 2): the
 * player opens a stall from the stall menu with the ticket the shop sells (roten_choose2, roten_register2), another player in the channel
 * buys its weapon, and closing it shows the result (roten_result2); then the player buys at the
 * other player's stall, opened by a click on its owner (roten_buy2, roten_sell2). Money and the
 * weapon change hands on the server.
 */
public class StallTest extends LoungeTestBase {
	static LobbyClient other;

	@BeforeClass
	public static void makeOther() throws Exception {
		// the other player's client is made first, so that MAIN's static client is the one on the screen
		other = new LobbyClient();
		client = new LobbyClient();
	}

	@AfterClass
	public static void logoutOther() throws Exception {
		other.logout();
	}

	@Test
	public void aWeaponIsSoldAndBoughtAtStalls() throws Exception {
		UserData ud = UserData.getTest("stalltester");
		ud.items.addItem(new UserItems.Item((byte)7, 1, 2));
		ud.items.addItem(ticket());
		store(ud);
		UserData otherdata = UserData.getTest("stallother");
		otherdata.items.setGameMoney(500);
		otherdata.items.addItem(new UserItems.Item((byte)7, 1, 1));
		otherdata.items.addItem(ticket());
		store(otherdata);
		final LoungeStagePanel lobby = enterLounge("stalltester", 2);
		final int money = client.getUserData().items.getGameMoney();
		TwoPlayerLounge.enterChannel(other, "stallother");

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
		other.command("enter_roten", Integer.valueOf(host));
		other.command("buyitem_roten", new Object[]{ Integer.valueOf(host), Integer.valueOf(0) });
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

		// the other player walks into the market and opens a stall there, selling its own weapon for
		// 30, as its stall's start does (the ticket's emotion tells the lounge); the player clicks
		// the stall's owner and buys the weapon there
		final Thread walk = new Thread(){ public void run(){
			try {
				other.connectLounge(other.getLounge(2), 2);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} };
		walk.start();
		loop(new Until(){ public boolean done(){ other.step(); return !walk.isAlive() && seller() != null && other.getStageConnector().getGameState() == 2; } });
		other.command("setup_roten", new Object[]{ Integer.valueOf(23), new UserItems.Item[]{ price(new UserItems.Item((byte)7, 1, 1), 30) } });
		((PlayerController)other.getStageConnector().getController()).setEmotion(((EventItem.RotenTicketData)GameSetting.getSetting().getEventItem(23).arg).emotion, new Object[]{"roten"});
		loop(new Until(){ public boolean done(){ other.step(); return seller().rotenopen; } });
		NPCServiceTest.clickModel(seller());
		loop(new Until(){ public boolean done(){ return find(RotenBuyPanel.class) != null; } });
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
		other.command("close_roten", null);
	}

	/** the other player's model on the player's stage */
	static PlayerModel seller() {
		return client.getStageConnector().getStage().getPlayerForEntryID(other.getUserInfo().entryid);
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
}
