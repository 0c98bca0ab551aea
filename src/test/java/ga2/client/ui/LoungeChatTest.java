package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.client.GetAmped2;
import ga2.data.UserData;
import ga2.data.net.ChatMessage;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.ChatLog;
import ga2.server.ChannelServer;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.LoungeStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.event.KeyEvent;

/**
 * A line typed in lounge 0's chat goes out with Enter through the lounge's stage server, which
 * hands it to every player there, the typist too; a line another player there says shows in the
 * chat log.
 */
public class LoungeChatTest extends LoungeTestBase {
	@Test
	public void chatLinesGoThroughTheLoungesStageServer() throws Exception {
		store(UserData.getTest("chattester"));
		LoungeStagePanel lobby = enterLounge("chattester");
		final ChatLog log = lobby.toppanel.chat.chatlog;

		lobby.toppanel.chat.input.setText("hello lounge");
		lobby.toppanel.chat.input.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
		loop(new Until(){ public boolean done(){ return logged(log, "hello lounge") != null; } });
		assertEquals(client.getUserInfo().entryid, logged(log, "hello lounge").speaker);

		// another player on the lounge's stage server says a line
		Field runner = ChannelServer.class.getDeclaredField("loungerunner");
		runner.setAccessible(true);
		Field lounge = GetAmped2.class.getDeclaredField("lounge");
		lounge.setAccessible(true);
		final StageServer ss = ((StageServerRunner)runner.get(server.getChannel(0))).getStageServer(((LoungeInfo)lounge.get(client)).ssid);
		final int n = ss.getPlayerEntryNum();
		ss.loginNPC(GameSetting.getSetting().npc[0].getID());
		loop(new Until(){ public boolean done(){ return ss.getPlayerEntryNum() == n+1; } });
		StageServerPlayerEntry npc = ss.playerEntryAt(n);
		npc.processAmpedEvent(BasicAmpedEvent.create(npc.getPlayerModel().getID(), AmpedEvent.CHAT_SAY, new ChatMessage(ChatMessage.MSG_SAY, npc.getEntryID(), "hello back")));
		loop(new Until(){ public boolean done(){ return logged(log, "hello back") != null; } });
	}

	/** the chat log's message with that text */
	static ChatMessage logged(ChatLog log, String text) {
		for(int i = 0; i < 200 && log.getMessage(i) != null; i++) {
			if(text.equals(log.getMessage(i).getMessage().msg)) return log.getMessage(i).getMessage();
		}
		return null;
	}
}
