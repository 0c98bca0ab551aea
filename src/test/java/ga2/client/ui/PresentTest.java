package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ga2.data.MailMessage;
import ga2.data.ShopData;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.FluidSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.event.TextEvent;
import raldelin.util.RaldelinUtil;

/**
 * On the MySQL databases, the lounge's present button opens the present shop; a friend picked in
 * its list gets weapon 1, paid for with real money and sent with a message from the send panel;
 * the friend finds it in their mail and takes it. A present the friend sends back shows in MAIN's
 * mail list, whose present box gives it.
 */
public class PresentTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("presenttester", "presentother", true);
		// friends, as the friends test makes them
		client.onewayCommand(null, "invite_friend", new Integer(other.getUserInfo().entryid));
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.command("accept_friend", new Object[]{new Integer(client.getUserInfo().entryid)});
		loop(new Until(){ public boolean done(){ return client.getFriendListSize() == 1; } });
	}

	@Test
	public void aPresentIsBoughtSentAndTaken() throws Exception {
		final Container presentmenu = (Container)Container.findNamedComponent("presentmenu", lobby);
		client.clickAtRest(presentmenu);
		loop(new Until(){ public boolean done(){ return find(lobby, ShopPresentPanel.class) != null; } });
		final ShopPresentPanel panel = (ShopPresentPanel)find(lobby, ShopPresentPanel.class);

		// the friend is picked from the list, then the weapon page
		final PlayerNameList players = panel.players;
		assertEquals(1, players.getListSize());
		client.atRest(players);
		Vector2D v = players.getGlobalPosition(players.bnd.w/4, PlayerNameList.TOP_MARGIN+PlayerNameList.ITEM_HEIGHT/2);
		client.click((int)v.x, (int)v.y);
		assertEquals(other.getUserInfo().useridhash, players.getSelectedUserInfo().useridhash);
		client.clickAtRest(panel.itemlist.category[3].cnt);
		final Container tab = (Container)Container.findNamedComponent("i0", panel);
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(tab);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) != null; } });
		client.clickAtRest(((ShopItemPopup)find(root, ShopItemPopup.class)).ok);

		// the send panel: a message, then send
		loop(new Until(){ public boolean done(){ return find(root, SendPresentPanel.class) != null; } });
		final SendPresentPanel spp = (SendPresentPanel)find(root, SendPresentPanel.class);
		// no message, no sending
		assertFalse(spp.send.isEnabled());
		spp.msg.setText("for you");
		spp.textValueChanged(new TextEvent(TextEvent.TEXT_VALUE_CHANGED, spp.msg));
		// the user database pays presents from its own real money balance
		PreparedStatement p = db.prepareStatement("UPDATE avatars set realmoney=500 where useridhash=?");
		p.setInt(1, client.getUserInfo().useridhash);
		p.executeUpdate();
		p.close();
		client.clickAtRest(spp.send);
		movingOn(new Until(){ public boolean done(){ return spp.sent && find(root, ShopItemPopup.class) == null; } });
		assertEquals(400, client.getUserData().items.getRealMoney());
		// the shop, which covers the lounge, is left
		client.clickAtRest(panel.menu_close);
		loop(new Until(){ public boolean done(){ return !panel.isVisible(); } });

		// the friend's mail holds it; opening it gives the weapon
		byte[][] b = (byte[][])other.command("getmail", new Integer(0));
		assertEquals(1, b.length);
		MailMessage mm = (MailMessage)RaldelinUtil.fromByteArray(b[0]);
		assertEquals("for you", mm.message);
		assertEquals(client.getUserInfo().useridhash, mm.from);
		other.updateUserData(((Object[])other.command("openpresent", new Integer(mm.seq)))[2]);
		assertEquals(1, other.getUserData().items.hasItems(7, 1));

		// the friend sends one back (as their send panel does); it shows in the mail list, and its
		// box, once confirmed, gives the weapon
		p = db.prepareStatement("UPDATE avatars set realmoney=500 where useridhash=?");
		p.setInt(1, other.getUserInfo().useridhash);
		p.executeUpdate();
		p.close();
		MailMessage back = new MailMessage();
		back.from = other.getUserInfo().useridhash;
		back.to = client.getUserInfo().useridhash;
		back.message = "thanks";
		back.time = System.currentTimeMillis();
		ShopData.Item si = FluidSetting.getSetting().presentshop.item[0];
		other.command("buy_present", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop), new Object[]{back, new Integer(si.getID(true)), new Integer(1)}});
		client.clickAtRest(Container.findNamedComponent("mailmenu", lobby.toppanel));
		final MailPanel.PresentBox[] pb = new MailPanel.PresentBox[1];
		loop(new Until(){ public boolean done(){
			MailPanel mp = (MailPanel)find(root, MailPanel.class);
			for(int i = 0; mp != null && i < mp.msglist.getComponentCount(); i++) {
				MailPanel.Message m = (MailPanel.Message)mp.msglist.componentAt(i);
				if(m.mm.from == other.getUserInfo().useridhash) pb[0] = (MailPanel.PresentBox)find(m, MailPanel.PresentBox.class);
			}
			return pb[0] != null;
		} });
		// its box asks to confirm, beside the mail panel; the prize shows what it gave
		client.clickAtRest(pb[0]);
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return find(root, TreasureGetPanel2.class) != null; } });
		client.clickAtRest(find((Container)find(root, TreasureGetPanel2.class), AmpedButton2.class));
		movingOn(new Until(){ public boolean done(){ return find(root, TreasureGetPanel2.class) == null; } });
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		p = db.prepareStatement("SELECT present_opened from usermailbox where useridhash=? && sentfrom=?");
		p.setInt(1, client.getUserInfo().useridhash);
		p.setInt(2, other.getUserInfo().useridhash);
		ResultSet rs = p.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		p.close();
		// a click beside the mail list closes it
		client.click(10, 10);
		loop(new Until(){ public boolean done(){ return find(root, MailPanel.class) == null; } });
	}
}
