package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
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
		start("mailreader", "mailwriter");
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
		Component mailmenu = Container.findNamedComponent("mailmenu", lobby.toppanel);
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(find(root, MailPanel.class) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(mailmenu);
			for(int i = 0; i < 20; i++) { client.step(); other.step(); Thread.sleep(10); }
		}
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
		press(row[0], root, "Popup");
		press(Container.findNamedComponent("i1", menu(root, "Popup")), root, "SubMenuList");
		press(Container.findNamedComponent("m0", menu(root, "SubMenuList")), root, null);
		final SendMailPanel smp = (SendMailPanel)find(root, SendMailPanel.class);
		smp.msg.setText("thanks");
		smp.textValueChanged(new TextEvent(TextEvent.TEXT_VALUE_CHANGED, smp.msg));
		end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!smp.sent) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(smp.send);
			for(int i = 0; i < 100 && !smp.sent; i++) { client.step(); other.step(); Thread.sleep(10); }
		}

		byte[][] b = (byte[][])other.command("getmail", new Integer(0));
		MailMessage answer = (MailMessage)RaldelinUtil.fromByteArray(b[b.length-1]);
		assertEquals("thanks", answer.message);
		assertEquals(client.getUserInfo().useridhash, answer.from);
	}

	/**
	 * clicks c until what it opens shows: the player menu's window of that kind, or (null) the send
	 * panel; a panel still sliding into place, or a help balloon, takes the first clicks
	 */
	static void press(Component c, Container root, String kind) throws Exception {
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(kind == null ? find(root, SendMailPanel.class) == null : menu(root, kind) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(c);
			for(int i = 0; i < 20; i++) { client.step(); other.step(); Thread.sleep(10); }
		}
	}

	/** the player menu's window of that kind, if it shows */
	static Container menu(Container root, String kind) {
		for(int i = 0; i < root.getComponentCount(); i++) {
			Component o = root.componentAt(i);
			if(o != null && o.getClass().getName().equals("ga2.laf.amped2.PlayerPopupMenu$"+kind)) return (Container)o;
		}
		return null;
	}
}
