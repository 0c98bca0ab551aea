package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

/**
 * A GM account's player menu in lounge 0: the restriction panel sets a player's restrictions and
 * the skill panel sets an accessory's skills, both on the channel server. The channel server is
 * started from server/server.conf on free ports with file databases in a temp folder.
 */
public class GMPanelTest extends LoungeTestBase {
	static LoungeStagePanel lobby;
	// a restricted player's chat shows the restriction, which the client logs in chatlog.txt
	static File chatlog = new File("chatlog.txt");
	static boolean chatlogexisted = chatlog.exists();

	@BeforeClass
	public static void enter() throws Exception {
		// a GM with a ring (accessory 1) worn
		UserData ud = UserData.getTest("gmtester");
		ud.info.adminflag = UserInfo.ADMIN_GM;
		ud.items.addItem(new UserItems.Item((byte)5, 1, 1));
		ud.info.accs = 1;
		store(ud);
		lobby = enterLounge("gmtester");
	}

	@AfterClass
	public static void removeChatLog() {
		if(!chatlogexisted) chatlog.delete();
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
}
