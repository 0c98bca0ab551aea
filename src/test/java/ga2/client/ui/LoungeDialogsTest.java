package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserRecords;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;
import raldelin.kwt.KWTManager;

/**
 * The dialogs lounge 0 opens: the settings dialog (F8), which saves the settings, NPC 110's
 * lounge select, which moves the player to the lounge chosen, a player's records, a room's
 * password popup, a talk's item select, the equipment dialog and the lounge's help.
 */
public class LoungeDialogsTest extends LoungeTestBase {

	static int lounge() throws Exception {
		Field f = GetAmped2.class.getDeclaredField("lounge");
		f.setAccessible(true);
		return ((LoungeInfo)f.get(client)).loungeid;
	}

	/** the player in lounge 0, entered by whichever test runs first */
	static LoungeStagePanel lobby() throws Exception {
		if(user == null) {
			store(UserData.getTest("dlgtester"));
			enterLounge("dlgtester");
		}
		return (LoungeStagePanel)client.getStageConnector().getStagePanel();
	}

	@Test
	public void theSettingsDialogSavesTheSettings() throws Exception {
		final LoungeStagePanel lobby = lobby();
		File saved = new File("bin/cache/clientsetting");
		File kept = new File("bin/cache/clientsetting.dlgtester");
		assertTrue(!saved.exists() || saved.renameTo(kept));
		try {
			click(Container.findNamedComponent("settingmenu", lobby));
			loop(new Until(){ public boolean done(){ return find(AmpedDialog.class) != null; } });
			final Container dialog = (Container)Container.findNamedComponent("dialog", client.getKWTManager().getRootContainer());
			assertNotNull(dialog);
			click(Container.findNamedComponent("close", dialog));
			loop(new Until(){ public boolean done(){ return find(AmpedDialog.class) == null; } });
			assertTrue(saved.isFile());
		} finally {
			saved.delete();
			kept.renameTo(saved);
		}
	}

	@Test
	public void theLoungeSelectMovesToTheLoungeChosen() throws Exception {
		lobby();
		// NPC 110 stands on lounge 0's stage; selecting it (walked up to and Enter, or clicked) starts its talk
		PlayerViewModel found = null;
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			if(((PlayerViewModel)am[i]).getNPCID() == 110) found = (PlayerViewModel)am[i];
		}
		assertNotNull(found);
		NPCServiceTest.clickModel(found);
		loop(new Until(){ public boolean done(){ return find(LoungeSelectPanel.class) != null; } });
		LoungeSelectPanel ls = (LoungeSelectPanel)find(LoungeSelectPanel.class);
		click(Container.findNamedComponent("btn_gat", ls));
		loop(new Until(){ public boolean done(){
			try {
				return lounge() == 6 && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
					&& client.getStageConnector().getPlayer() != null
					// the game ready opens the shutter the move closed
					&& client.getStageConnector().getGameState() == 2;
			} catch(Exception e) { return false; }
		} });
		assertEquals(6, lounge());
	}

	@Test
	public void aPlayersRecordsComeFromTheServer() throws Exception {
		lobby();
		// as a profile's records button does for another player
		final UserRecords rec = (UserRecords)client.command("get_userrec", new Integer(client.getUserInfo().useridhash));
		Thread t = open(new Runnable(){ public void run(){
			UserRecordsDialog.show(rec, client.getKWTManager());
		} }, UserRecordsDialog.class);
		UserRecordsDialog d = (UserRecordsDialog)find(UserRecordsDialog.class);
		// the game header, the total and the four modes' rows
		assertTrue(((Container)d.scroll.getContent()).getComponentCount() >= 6);
		click(Container.findNamedComponent("close", d));
		join(t);
	}

	@Test
	public void theLoungesHelpListsItsPages() throws Exception {
		final LoungeStagePanel lobby = lobby();
		click(Container.findNamedComponent("helpmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(HelpPanel.HelpPopup.class) != null; } });
		final Container p = (Container)find(HelpPanel.HelpPopup.class);
		// lounge 0's help (its stage mode's area, SPINSQUARE of resource/help/index.txt) and its page
		assertEquals("Help: Lounge", ((TextFigure)Container.findNamedFigure("menutitle", p)).getText());
		Container list = (Container)((ScrollPane)Container.findNamedComponent("scroll", p)).getContent();
		assertEquals("Moving around", ((TextFigure)Container.findNamedFigure("name", (Container)list.componentAt(0))).getText());
		// back climbs the trail the help opens with: the world map's help, then the top page
		final Component back = Container.findNamedComponent("back", p);
		click(back);
		assertEquals("Help: World map", ((TextFigure)Container.findNamedFigure("menutitle", p)).getText());
		click(back);
		assertEquals("Help: Top page", ((TextFigure)Container.findNamedFigure("menutitle", p)).getText());
		assertTrue(!back.isEnabled());
		click(Container.findNamedComponent("close", p));
		loop(new Until(){ public boolean done(){ return p.getParent() == null; } });
	}

	/** the password popup as the room enter popup's OK opens it for a room with a password */
	static boolean password(final String typed) throws Exception {
		final LoungeStagePanel lobby = lobby();
		final boolean[] ok = new boolean[1];
		Thread t = open(new Runnable(){ public void run(){
			ok[0] = RoomEnterPopup.passwordinput(client.getKWTManager(), lobby, RaldelinUtil.getNameHash("secret"));
		} }, PopupWindow.class);
		PopupWindow p = (PopupWindow)find(PopupWindow.class);
		TextInput in = (TextInput)Container.findNamedComponent("password", p);
		in.setText(typed);
		// Enter in the field
		in.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
		if(!typed.equals("secret")) {
			// the wrong password's notice
			loop(new Until(){ public boolean done(){
				Component w = find(PopupWindow.class);
				return w != null && Container.findNamedComponent("password", (Container)w) == null;
			} });
			click(find(PopupWindow.class));
		}
		join(t);
		return ok[0];
	}

	@Test
	public void aRoomPasswordIsCheckedInThePasswordPopup() throws Exception {
		assertTrue(password("secret"));
		assertTrue(!password("wrong"));
	}

	@Test
	public void aTalksItemSelectGivesTheItemDecided() throws Exception {
		final LoungeStagePanel lobby = lobby();
		final TalkPanel tp = new TalkPanel(client.getStageConnector());
		synchronized(KWTManager.PAINT_LOCK) {
			lobby.add(tp);
		}
		// what a talk's script does to offer two weapons
		final int[] event = new int[1];
		Thread t = open(new Runnable(){ public void run(){
			tp.startItemSelect(new UserItems.Item[]{ new UserItems.Item((byte)7, 1, 1), new UserItems.Item((byte)7, 1, 2) });
			while((event[0] = tp.getItemSelectEvent()) != 2);
			tp.endItemSelect();
		} }, ItemSelectPanel.class);
		ItemSelectPanel p = (ItemSelectPanel)find(ItemSelectPanel.class);
		// a press on the second tab, then yes in its confirm popup
		click(p.componentAt(p.getComponentCount()-1));
		answer(AmpedPopupWindow.class, "yes");
		join(t);
		// the talk ends: its panel leaves the lounge's stage
		synchronized(KWTManager.PAINT_LOCK) {
			lobby.remove(tp);
		}
		assertEquals(2, event[0]);
		assertEquals(1, p.getSelected());
	}

	@Test
	public void theEquipmentDialogShowsThePlayersEquipment() throws Exception {
		final LoungeStagePanel lobby = lobby();
		// as the challenge list opens it before a challenge
		final EquipDialog d = new EquipDialog(client.getStageConnector(), client.getUserData(), false, false);
		Thread t = open(new Runnable(){ public void run(){ d.show(lobby); } }, EquipDialog.class);
		assertTrue(Container.findNamedComponent("equip", d) instanceof PlayerEquipPanel);
		assertTrue(!Container.findNamedComponent("timer", d).isVisible());
		click(Container.findNamedComponent("ok", d));
		join(t);
		assertEquals(null, d.getNewUserInfo());
	}
}
