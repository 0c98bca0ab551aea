package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;

/**
 * From lounge 0 the player makes a normal room in the room making dialog, enters it on the
 * channel server's stage server, finds it in the room's room list and leaves it back to the
 * lounge. The channel server is started from server/server.conf on free ports with file
 * databases in a temp folder.
 */
public class GameRoomTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		port = LocalChannelServer.port;

		client = new LobbyClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		LocalChannelServer.stop(server, "roomtester");
	}

	interface Until {
		boolean done();
	}

	/** runs the window loop until the condition holds, for at most 20 s */
	static void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while(!u.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			Thread.sleep(10);
		}
	}

	static TournamentMakeDialog find(Container c) {
		if(c instanceof TournamentMakeDialog) return (TournamentMakeDialog)c;
		for(int i = 0; i < c.getComponentCount(); i++) {
			if(!(c.componentAt(i) instanceof Container)) continue;
			TournamentMakeDialog d = find((Container)c.componentAt(i));
			if(d != null) return d;
		}
		return null;
	}

	@Test
	public void aRoomMadeInTheLoungeIsEntered() throws Exception {
		client.setUserID("roomtester", "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		final WorldMapScene.Link lounge = map.link[0];
		Thread press = new Thread(){ public void run(){ lounge.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		press.join(20000);
		// the game ready opens the shutter, which takes every window away: a player acts after it
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2; } });

		StageConnector loungecon = client.getStageConnector();
		// the room list's create button opens the making dialog; its create button makes the room
		Thread make = new Thread(){ public void run(){ client.showTourMakeDialog(false); } };
		make.start();
		loop(new Until(){ public boolean done(){ return find(client.getRootPanel()) != null; } });
		final TournamentMakeDialog dlg = find(client.getRootPanel());
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("room");
		final ActionEvent create = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		create.setSource(Container.findNamedComponent("create", dlg));
		new Thread(){ public void run(){ dlg.actionPerformed(create); } }.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing()
				&& client.getStageConnector().getPlayer() != null;
		} });
		make.join(20000);
		StageConnector roomcon = client.getStageConnector();
		final MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();
		assertEquals("room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);

		// the room list menu lists the room from the channel's room list
		final ActionEvent rooms = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		rooms.setSource(Container.findNamedComponent("gatmenu", room));
		Thread list = new Thread(){ public void run(){ room.actionPerformed(rooms); } };
		list.start();
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", room) != null; } });
		list.join(20000);
		Container row = (Container)Container.findNamedComponent("room0", room);
		assertEquals("room", ((TextFigure)Container.findNamedFigure("roomname", row)).getText());
		assertSame(room, client.getStageConnector().getStagePanel());

		// the room's leave button takes the player back to the lounge
		final ActionEvent leave = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		leave.setSource(Container.findNamedComponent("exit", room));
		Thread exit = new Thread(){ public void run(){ room.actionPerformed(leave); } };
		exit.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		exit.join(20000);
		assertEquals(0, client.getLoungeID());
		// the stages left were closed by their servers' logout answers, not lost
		assertNull(loungecon.getErrobj());
		assertNull(roomcon.getErrobj());
	}
}
