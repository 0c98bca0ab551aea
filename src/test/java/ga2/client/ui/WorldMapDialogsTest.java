package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.net.ChannelInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;

/**
 * What the world map opens besides its links: the event popup (on arrival and from the banner,
 * with the entrance's event list pointed at resource/event), the help popup and its page, and the notices the
 * channel server sends to everyone.
 */
public class WorldMapDialogsTest extends LoungeTestBase {
	static WorldMapScene map;

	/** the player on the world map; the event popup that opens on arrival is closed */
	static WorldMapScene map() throws Exception {
		if(map != null) return map;
		client.entrance.eventinfo = "file:resource/event/index.txt";
		store(UserData.getTest("wmdtester"));
		user = "wmdtester";
		client.setUserID(user, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		// the banner's texture waits for the window loop
		new Thread(){ public void run(){ map = client.showWorldMap(); } }.start();
		loop(new Until(){ public boolean done(){ return map != null && find(WorldMapScene.EventPopup.class) != null; } });
		click(Container.findNamedComponent("close", (Container)find(WorldMapScene.EventPopup.class)));
		loop(new Until(){ public boolean done(){ return map.autoexecdone && find(WorldMapScene.EventPopup.class) == null; } });
		return map;
	}

	@Test
	public void theEventBannerOpensTheEventPopup() throws Exception {
		final WorldMapScene m = map();
		click(m.eventlink.cnt);
		loop(new Until(){ public boolean done(){ return find(WorldMapScene.EventPopup.class) != null; } });
		Container p = (Container)find(WorldMapScene.EventPopup.class);
		assertTrue(!Container.findNamedComponent("next", p).isEnabled());
		click(Container.findNamedComponent("close", p));
		loop(new Until(){ public boolean done(){ return find(WorldMapScene.EventPopup.class) == null; } });
	}

	@Test
	public void theHelpButtonOpensTheHelpPages() throws Exception {
		final WorldMapScene m = map();
		click(m.helpmenu);
		loop(new Until(){ public boolean done(){ return find(HelpPanel.HelpPopup.class) != null; } });
		final Container p = (Container)find(HelpPanel.HelpPopup.class);
		assertEquals("Help: World map", ((TextFigure)Container.findNamedFigure("menutitle", p)).getText());
		// the world map's page list: its one page
		Container list = (Container)((ScrollPane)Container.findNamedComponent("scroll", p)).getContent();
		Component page = null;
		for(int i = 0; i < list.getComponentCount(); i++) {
			Component row = list.componentAt(i);
			if(row instanceof Container && Container.findNamedFigure("name", (Container)row) != null
				&& "Moving around".equals(((TextFigure)Container.findNamedFigure("name", (Container)row)).getText())) page = row;
		}
		assertTrue(page != null);
		// its row opens the page (resource/help/move.html) in the window's browser, over which
		// the system cursor shows (cursor mode 1)
		click(page);
		final Field mode = KWTManager.class.getDeclaredField("cursormode");
		mode.setAccessible(true);
		loop(new Until(){ public boolean done(){
			try { return mode.getInt(client.getKWTManager()) == 1; } catch(Exception e) { return false; }
		} });
		click(Container.findNamedComponent("close", p));
		loop(new Until(){ public boolean done(){ return p.getParent() == null; } });
	}

	@Test
	public void aNoticeToEveryoneShowsInTheNoticeBanner() throws Exception {
		map();
		server.sendNoticeAll("server restarts at noon");
		loop(new Until(){ public boolean done(){ return client.getRootPanel().layerAt(6).getComponent() != null; } });
		Component banner = client.getRootPanel().layerAt(6).getComponent();
		assertEquals("server restarts at noon", ((TextFigure)Container.findNamedFigure("msg", (Container)banner)).getText());
	}
}
