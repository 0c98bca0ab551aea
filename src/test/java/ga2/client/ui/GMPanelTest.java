package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.client.SkinManager;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerPopupMenu;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;

/**
 * A GM account's player menu in lounge 0, opened by a click on a name in the player list: on
 * another player's name its GM entry opens the restriction panel, which sets that player's
 * restrictions, and on the GM's own name the skill panel, which sets an accessory's skills, both
 * on the channel server. The channel server is started from server/server.conf on free ports with
 * file databases in a temp folder; the other player only talks to the channel server.
 */
public class GMPanelTest extends LoungeTestBase {
	static LoungeStagePanel lobby;
	static LobbyClient other;
	// a restricted player's chat shows the restriction, which the client logs in chatlog.txt
	static File chatlog = new File("chatlog.txt");
	static boolean chatlogexisted = chatlog.exists();

	@BeforeClass
	public static void enter() throws Exception {
		// a GM with a ring (accessory 1) worn, and a player
		UserData ud = UserData.getTest("gmtester");
		ud.info.adminflag = UserInfo.ADMIN_GM;
		ud.items.addItem(new UserItems.Item((byte)5, 1, 1));
		ud.info.accs = 1;
		store(ud);
		store(UserData.getTest("gmtarget"));
		// made first, so that MAIN's static client is the GM's
		other = new LobbyClient();
		client = new LobbyClient();
		SkinManager.getManager().setGetAmped2(client);
		TwoPlayerLounge.enterChannel(other, "gmtarget");
		lobby = enterLounge("gmtester");
	}

	@AfterClass
	public static void leave() throws Exception {
		other.logout();
		if(!chatlogexisted) chatlog.delete();
	}

	static Object get(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while(true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch(NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** the player menu's window of that kind (Popup, SubMenuList), once it shows */
	static Container menu(final String kind) throws Exception {
		final Container[] m = {null};
		loop(new Until(){ public boolean done(){
			Container root = client.getKWTManager().getRootContainer();
			for(int i = 0; i < root.getComponentCount(); i++) {
				Component o = root.componentAt(i);
				if(o != null && o.isVisible() && o.getClass().getName().equals("ga2.laf.amped2.PlayerPopupMenu$"+kind)) m[0] = (Container)o;
			}
			return m[0] != null;
		} });
		return m[0];
	}

	/** clicks the player list's row of that player, then the menu's GM entry and its entry id */
	static void gmMenu(int entryid, int id) throws Exception {
		final PlayerNameList list = lobby.toppanel.playerlist.players;
		loop(new Until(){ public boolean done(){ return list.getListSize() > 0; } });
		Object[] rows = (Object[])get(list, "players");
		int row = 0;
		while(((UserInfo)get(rows[row], "ui")).entryid != entryid) row++;
		float ih = PlayerNameList.ITEM_HEIGHT+((Float)get(list, "margin")).floatValue();
		Vector2D v = list.getGlobalPosition(list.bnd.w/4, PlayerNameList.TOP_MARGIN+row*ih+PlayerNameList.ITEM_HEIGHT/2);
		client.click((int)v.x, (int)v.y);
		Container popup = menu("Popup");
		int[] items = (int[])get(popup, "items");
		int n = 0;
		while(items[n] != PlayerPopupMenu.ID_GM) n++;
		ChallengeTest.clickOn(Container.findNamedComponent("i"+n, popup));
		Container sub = menu("SubMenuList");
		Object[] m = (Object[])get(sub, "m");
		int k = 0;
		while(((Integer)get(m[k], "id")).intValue() != id) k++;
		ChallengeTest.clickOn(Container.findNamedComponent("m"+k, sub));
	}

	@Test
	public void theRestrictionPanelRestrictsMail() throws Exception {
		// the all-players tab lists the other player
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		final int eid = other.getUserInfo().entryid;
		client.invokeChannelUpdate(1, true);
		ChallengeTest.clickOn((Component)((Object[])get(pl.tab, "items"))[2]);
		loop(new Until(){ public boolean done(){ return pl.players.getPlayer(eid) != null; } });
		gmMenu(eid, PlayerPopupMenu.ID_GM_RESTRICT);
		loop(new Until(){ public boolean done(){ return find(GMRestrictPanel.class) != null && find(GMRestrictPanel.class).isVisible(); } });
		final GMRestrictPanel panel = (GMRestrictPanel)find(GMRestrictPanel.class);
		assertEquals(other.getUserInfo().name, ((TextFigure)panel.findNamedFigure("name", panel)).getText());

		// check 10 is the mail restriction (0x400); OK sends it to the server
		ChallengeTest.clickOn(panel.check[10]);
		assertTrue(((Selectable)panel.check[10]).isSelected());
		ChallengeTest.clickOn(panel.ok);
		loop(new Until(){ public boolean done(){
			try {
				return ((Short)client.command("gm_get_restrict", new Integer(eid))).shortValue() == 0x400;
			} catch(Exception ex) {
				return false;
			}
		} });
	}

	@Test
	public void theSkillPanelSetsTheRingsSkills() throws Exception {
		// the lounge tab lists the GM on the stage
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		ChallengeTest.clickOn((Component)((Object[])get(pl.tab, "items"))[0]);
		loop(new Until(){ public boolean done(){ return pl.players.getPlayer(client.getUserInfo().entryid) != null; } });
		gmMenu(client.getUserInfo().entryid, PlayerPopupMenu.ID_GM_SETSKILL);
		loop(new Until(){ public boolean done(){ return find(GMSetSkillPanel.class) != null && find(GMSetSkillPanel.class).isVisible(); } });
		final GMSetSkillPanel panel = (GMSetSkillPanel)find(GMSetSkillPanel.class);

		// the worn ring is chosen; the first slot's button lists the skills, skill 12 goes in, and
		// OK sets it on the server
		ChallengeTest.clickOn(panel.skill[0].btn);
		loop(new Until(){ public boolean done(){ return find(ItemListPopup.class) != null && find(ItemListPopup.class).isVisible(); } });
		ItemIconBoard2 board = (ItemIconBoard2)get(panel.skill[0].btn, "popboard");
		ChallengeTest.rest(board);
		int i = 0;
		while(((UserItems.Item)get(board.iconAt(i), "item")).id != 12) i++;
		int cols = ((Integer)get(board, "h")).intValue();
		Vector2D v = board.getGlobalPosition(3+(i%cols+0.5f)*board.iconw, 3+(i/cols+0.5f)*board.iconh);
		client.click((int)v.x, (int)v.y);
		loop(new Until(){ public boolean done(){ return panel.skill[0].get() == 12; } });
		ChallengeTest.clickOn(panel.ok);
		loop(new Until(){ public boolean done(){ return client.getUserData().items.getItem(5, 1).getTuneUp(0) == 12; } });
		ChallengeTest.clickOn(panel.cancel);

		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertEquals(12, client.getUserData().items.getItem(5, 1).getTuneUp(0));
	}
}
