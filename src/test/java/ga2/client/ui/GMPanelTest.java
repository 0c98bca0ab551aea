package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.server.db.FileDatabase;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

/**
 * A GM account's player menu in lounge 0: the restriction panel sets a player's restrictions and
 * the skill panel sets an accessory's skills, both on the channel server. The channel server is
 * started from server/server.conf on free ports with file databases in a temp folder.
 */
public class GMPanelTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static LoungeStagePanel lobby;
	static int port;
	// a restricted player's chat shows the restriction, which the client logs in chatlog.txt
	static File chatlog = new File("chatlog.txt");
	static boolean chatlogexisted = chatlog.exists();

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		port = LocalChannelServer.port;

		// a GM with a ring (accessory 1) worn
		UserData ud = UserData.getTest("gmtester");
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		ud.password = "";
		ud.info.adminflag = UserInfo.ADMIN_GM;
		ud.items.addItem(new UserItems.Item((byte)5, 1, 1));
		ud.info.accs = 1;
		new FileDatabase(new File(tmp.getRoot(), "db/user").getPath(), "u", ".ud", 10, true).writeData(ud.info.useridhash, ud);

		client = new LobbyClient();
		client.setUserID("gmtester", "pw");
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
				&& client.getStageConnector().getPlayer() != null;
		} });
		press.join(20000);
		lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		LocalChannelServer.stop(server, "gmtester");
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

	/** runs r as the event thread would while the window loop goes on */
	static void run(Runnable r) throws Exception {
		final Thread t = new Thread(r);
		t.start();
		loop(new Until(){ public boolean done(){ return !t.isAlive(); } });
	}

	static void press(final Container c, final Component src) throws Exception {
		final ActionEvent ae = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ae.setSource(src);
		run(new Runnable(){ public void run(){ c.actionPerformed(ae); } });
	}

	@Test
	public void theRestrictionPanelRestrictsMail() throws Exception {
		final UserInfo me = client.getUserInfo();
		final Thread menu = new Thread(){ public void run(){ lobby.toppanel.processPlayerMenu(me, 42); } };
		menu.start();
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, GMRestrictPanel.class) != null; } });
		final GMRestrictPanel panel = (GMRestrictPanel)find(root, GMRestrictPanel.class);
		assertEquals(me.name, ((TextFigure)panel.findNamedFigure("name", panel)).getText());

		// check 10 is the mail restriction (0x400); OK sends it to the server
		run(new Runnable(){ public void run(){ ((Selectable)panel.check[10]).setSelected(true); } });
		press(panel, panel.ok);
		loop(new Until(){ public boolean done(){ return !menu.isAlive(); } });
		loop(new Until(){ public boolean done(){
			try {
				return ((Short)client.command("gm_get_restrict", new Integer(me.entryid))).shortValue() == 0x400;
			} catch(Exception ex) {
				return false;
			}
		} });
	}

	@Test
	public void theSkillPanelSetsTheRingsSkills() throws Exception {
		final UserInfo me = client.getUserInfo();
		final Thread menu = new Thread(){ public void run(){ lobby.toppanel.processPlayerMenu(me, 44); } };
		menu.start();
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, GMSetSkillPanel.class) != null; } });
		final GMSetSkillPanel panel = (GMSetSkillPanel)find(root, GMSetSkillPanel.class);

		// the worn ring is chosen; skill 12 goes into its first slot and OK sets it on the server
		final ActionEvent skill = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0, "select");
		skill.setSource(panel.skill[0].btn);
		skill.setArgument(new UserItems.Item((byte)6, 12));
		run(new Runnable(){ public void run(){ panel.skill[0].actionPerformed(skill); } });
		press(panel, panel.ok);
		assertEquals(12, client.getUserData().items.getItem(5, 1).getTuneUp(0));
		press(panel, panel.cancel);
		loop(new Until(){ public boolean done(){ return !menu.isAlive(); } });

		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertEquals(12, client.getUserData().items.getItem(5, 1).getTuneUp(0));
	}

	static Component find(Container c, String name) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o != null && o.getEntry() != null && name.equals(o.getEntry().getName()) && o.isVisible()) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, name);
				if(f != null) return f;
			}
		}
		return null;
	}

	static Component find(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(cls.isInstance(o)) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}
}
