package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.MailMessage;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.TreasureGetPanel2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * On the MySQL databases, a system present of weapon 1 reaches a player who holds as many of it as
 * can be held: its box in the mail list shows that it can't be taken, then offers it for sale; the
 * sale gives the shop's sell price in game money and closes the present.
 */
public class PresentSellTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("presentseller", "presentsellother", true);
	}

	@Test
	public void aPresentThatCannotBeTakenIsSold() throws Exception {
		UserItems[] items = {server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().items, client.getUserData().items};
		for(int i = 0; i < 2; i++) items[i].addItem(new UserItems.Item((byte)7, 1, 999), false, true);
		MailMessage mm = new MailMessage();
		mm.to = client.getUserInfo().useridhash;
		mm.message = "a present";
		mm.time = System.currentTimeMillis();
		mm.setItemPresent(7, 1, 1, 0, 0);
		server.getUserDatabaseConnector().command("sendmail", new Object[]{mm});

		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("mailmenu", lobby.toppanel));
		final MailPanel.PresentBox[] pb = new MailPanel.PresentBox[1];
		loop(new Until(){ public boolean done(){
			MailPanel mp = (MailPanel)find(root, MailPanel.class);
			if(mp != null && mp.msglist.getComponentCount() == 1) pb[0] = (MailPanel.PresentBox)find(mp.msglist, MailPanel.PresentBox.class);
			return pb[0] != null;
		} });
		client.clickAtRest(pb[0]);

		// it can't be opened; closing that popup offers the sale
		loop(new Until(){ public boolean done(){ Component c = find(root, MailGetSomePresentPopup.class); return c != null && c.isVisible(); } });
		MailGetSomePresentPopup notget = (MailGetSomePresentPopup)find(root, MailGetSomePresentPopup.class);
		client.clickAtRest(notget.cancel);
		loop(new Until(){ public boolean done(){ Component c = find(root, MailSellSomePresentPopup.class); return c != null && c.isVisible(); } });
		final MailSellSomePresentPopup sell = (MailSellSomePresentPopup)find(root, MailSellSomePresentPopup.class);
		assertEquals(1, sell.indexlist.getComponentCount());
		final Container row = (Container)sell.indexlist.componentAt(0);
		// the row is clicked once the popup has opened to its full size
		loop(new Until(){ public boolean done(){ return sell.p.sx == 1 && row.getFrame() == 0; } });
		assertEquals(row, client.click(row));
		loop(new Until(){ public boolean done(){ return sell.ok.isEnabled(); } });
		client.clickAtRest(sell.ok);
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return find(root, TreasureGetPanel2.class) != null; } });
		client.clickAtRest(find((Container)find(root, TreasureGetPanel2.class), AmpedButton2.class));
		movingOn(new Until(){ public boolean done(){
			return find(root, TreasureGetPanel2.class) == null && find(root, MailSellSomePresentPopup.class) == null;
		} });

		// weapon 1 sells for 10
		assertEquals(510, client.getUserData().items.getGameMoney());
		assertEquals(510, server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().items.getGameMoney());
		PreparedStatement p = db.prepareStatement("SELECT present_opened from usermailbox where useridhash=? && sentfrom=0");
		p.setInt(1, client.getUserInfo().useridhash);
		ResultSet rs = p.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		p.close();
		// a click beside the mail list closes it
		client.click(10, 10);
		loop(new Until(){ public boolean done(){ return find(root, MailPanel.class) == null; } });
	}
}
