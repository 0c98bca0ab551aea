package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ga2.data.net.ChannelInfo;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Component;

/**
 * After the channel entry the world map opens; its lounge link takes the player to lounge 0 on
 * the channel server's stage server, where the lobby's top panel sends a line that comes back
 * into the chat log. The channel server is started from server/server.conf on free ports with
 * file databases in a temp folder.
 */
public class WorldMapSceneTest extends LoungeTestBase {
	@Test
	public void theLoungeLinkLeadsToTheLoungeWhereTheChatIsHeard() throws Exception {
		client.setUserID("wmtester", "pw");
		user = "wmtester";
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		// MAIN.enter with a made character
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		assertSame(map.cnt, client.getRootPanel().layerAt(1).getComponent());

		// the map's opening enables the links; a click on lounge 0's link closes the shutter, and
		// the lounge's stage opens it again once ready
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		WorldMapScene.Link lounge = map.link[0];
		assertEquals("lounge0", lounge.wl.linkname);
		assertSame(lounge.cnt, client.click(lounge.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		assertEquals(0, client.getLoungeID());
		final LoungeStagePanel lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		assertNotNull(lobby.toppanel.chat.emotion.getShortcuts());

		// the chat input takes a click; a line said as a command (/a) is run, and its text heard
		Component input = lobby.toppanel.chat.input;
		assertSame(input, client.click(input));
		lobby.toppanel.chat.say(ChatMessage.MSG_SAY, "/a hello lobby");
		loop(new Until(){ public boolean done(){ return lobby.toppanel.chat.chatlog.getMessage(0) != null; } });
		ChatMessage m = lobby.toppanel.chat.chatlog.getMessage(0).getMessage();
		assertEquals("hello lobby", m.msg);
		assertEquals(client.getUserInfo().entryid, m.speaker);
	}
}
