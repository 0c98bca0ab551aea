package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.ChannelInfo;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.TextEvent;

/**
 * In lounge 0 a mail written to oneself through the player menu's send panel is stored on the
 * channel server and shows in the list the lounge's mail button opens. The channel server is started
 * from server/server.conf on free ports with file databases in a temp folder.
 */
public class MailPanelTest extends LoungeTestBase {
	@BeforeClass
	public static void enter() throws Exception {
		client.setUserID("mailtester", "pw");
		user = "mailtester";
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
	}

	@Test
	public void aMailWrittenInTheLoungeShowsInTheMailList() throws Exception {
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		Thread press = new Thread(){ public void run(){ map.link[0].move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel;
		} });
		press.join(LobbyClient.WAIT);
		final LoungeStagePanel lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		// the game ready opens the shutter, which takes every window away: a player clicks after it
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2; } });

		// the player menu's mail entry, addressed to oneself; the text is typed, then sent
		final Container root = client.getKWTManager().getRootContainer();
		Thread write = new Thread(){ public void run(){ lobby.toppanel.showSendMail(client.getUserInfo()); } };
		write.start();
		loop(new Until(){ public boolean done(){ return find(root, SendMailPanel.class) != null; } });
		final SendMailPanel smp = (SendMailPanel)find(root, SendMailPanel.class);
		smp.msg.setText("hello mail");
		smp.textValueChanged(new TextEvent(TextEvent.TEXT_VALUE_CHANGED, smp.msg));
		assertTrue(smp.send.isEnabled());
		client.clickAtRest(smp.send);
		loop(new Until(){ public boolean done(){ return !write.isAlive(); } });
		assertTrue(smp.sent);

		// the mail button lists it with the addressee fetched from the server
		client.clickAtRest(Container.findNamedComponent("mailmenu", lobby.toppanel));
		final MailPanel[] mp = new MailPanel[1];
		loop(new Until(){ public boolean done(){
			mp[0] = (MailPanel)find(root, MailPanel.class);
			if(mp[0] == null || mp[0].msglist.getComponentCount() != 2) return false;
			return ((MailPanel.Message)mp[0].msglist.componentAt(1)).ui != null;
		} });
		// the sent copy and the received one
		for(int i = 0; i < 2; i++) {
			MailPanel.Message m = (MailPanel.Message)mp[0].msglist.componentAt(i);
			assertEquals("hello mail", m.text.getText());
			assertEquals(client.getUserInfo().useridhash, m.ui.useridhash);
			// a mail to oneself without presents reads as guild mail
			assertTrue(m.name.getText().startsWith("TO>> "));
		}

		// a press outside the list closes it
		client.click(2, 2);
		loop(new Until(){ public boolean done(){ return find(root, MailPanel.class) == null; } });
	}
}
