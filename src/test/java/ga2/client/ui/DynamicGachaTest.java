package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.TreasureGetPanel2;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The dynamic gacha 2 (shop/dynamicgacha), opened by its machine in the market (lounge 2), takes
 * one gacha ticket a play; its buy confirmation lists the play, and the drawn item lands in the
 * player's items on the server.
 */
public class DynamicGachaTest extends LoungeTestBase {
	@Test
	public void aPlayTakesOneTicket() throws Exception {
		UserData ud = UserData.getTest("dyntester");
		ud.items.addItem(new UserItems.Item((byte)15, 51, 2));
		store(ud);
		enterLounge("dyntester", 2);

		// its machine in the market opens it
		final DynamicGachaDialog gacha = (DynamicGachaDialog)GachaTest.machine(2, DynamicGachaDialog.class);
		assertEquals(1, gacha.num.val);
		assertEquals("1", gacha.totalnum.getText());
		// the play button lights up once the server has told the gacha's state
		loop(new Until(){ public boolean done(){ return gacha.ok.isEnabled(); } });
		click(gacha.ok);
		answer(ConfirmBuyPopup.class, "ok");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		assertEquals(1, client.getUserData().items.hasItems(15, 51));
		assertEquals(1, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		click(find((Container)find(TreasureGetPanel2.class), AmpedButton2.class));
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) == null; } });
		click(gacha.previewclose);
		click(gacha.exit);
		GachaTest.closed(gacha);
	}
}
