package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.MailMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.TextEvent;
import raldelin.util.RaldelinUtil;

/**
 * A mail from the other player shows in the lounge's mail list with its sender; a click on its row
 * opens the player menu, whose mail entry answers it, and the answer reaches the other player's mail.
 */
public class MailBetweenPlayersTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("mailtester", "mailother");
	}

	@Test
	public void aMailIsReadAndAnsweredByClicks() throws Exception {
		// as the other player's send panel does
		MailMessage mm = new MailMessage();
		mm.from = other.getUserInfo().useridhash;
		mm.to = client.getUserInfo().useridhash;
		mm.message = "hello from the other";
		other.command("sendmail", mm);

		final Container root = client.getKWTManager().getRootContainer();
		client.click(Container.findNamedComponent("mailmenu", lobby.toppanel));
		final MailPanel.Message[] row = new MailPanel.Message[1];
		loop(new Until(){ public boolean done(){
			MailPanel mp = (MailPanel)find(root, MailPanel.class);
			if(mp == null || mp.msglist.getComponentCount() != 1) return false;
			row[0] = (MailPanel.Message)mp.msglist.componentAt(0);
			return row[0].ui != null;
		} });
		assertEquals("hello from the other", row[0].text.getText());
		assertEquals(other.getUserInfo().name, row[0].name.getText());

		// the row takes the click and opens the player menu; its mail entry, then the submenu's mail
		press(row[0]);
		press(menu(root, "Popup", "i1"));
		press(menu(root, "SubMenuList", "m0"));
		loop(new Until(){ public boolean done(){ return find(root, SendMailPanel.class) != null; } });
		final SendMailPanel smp = (SendMailPanel)find(root, SendMailPanel.class);
		smp.msg.setText("thanks");
		smp.textValueChanged(new TextEvent(TextEvent.TEXT_VALUE_CHANGED, smp.msg));
		press(smp.send);
		loop(new Until(){ public boolean done(){ return smp.sent; } });

		byte[][] b = (byte[][])other.command("getmail", new Integer(0));
		MailMessage answer = (MailMessage)RaldelinUtil.fromByteArray(b[b.length-1]);
		assertEquals("thanks", answer.message);
		assertEquals(client.getUserInfo().useridhash, answer.from);
	}

	/** clicks c until a click reaches it (a popup still sliding into place takes the first ones) */
	static void press(Component c) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while(client.click(c) != c) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			other.step();
		}
	}

	/** the named entry of the player menu's window of that kind, once it shows */
	static Component menu(final Container root, final String kind, String name) throws Exception {
		final Container[] w = new Container[1];
		loop(new Until(){ public boolean done(){
			for(int i = 0; i < root.getComponentCount(); i++) {
				if(root.componentAt(i) != null && root.componentAt(i).getClass().getName().equals("ga2.laf.amped2.PlayerPopupMenu$"+kind)) w[0] = (Container)root.componentAt(i);
			}
			return w[0] != null;
		} });
		return Container.findNamedComponent(name, w[0]);
	}
}
