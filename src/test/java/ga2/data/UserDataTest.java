package ga2.data;

import static org.junit.Assert.*;

import ga2.setting.GameSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;

public class UserDataTest {
	@BeforeClass
	public static void load() {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
	}

	private static byte[] write(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ExternalizerOutputStream out = new ExternalizerOutputStream(b);
		out.writeObject(o);
		out.close();
		return b.toByteArray();
	}

	private static Object read(byte[] b) throws Exception {
		return new ExternalizerInputStream(new ByteArrayInputStream(b)).readObject();
	}

	@Test
	public void userDataWithItemsAndShortcutsSurvivesTheWire() throws Exception {
		UserData ud = UserData.getInitial("player1", "pw", 1, "name=Player One,area=jp");
		ud.items.addItem(new UserItems.Item((byte)12, 3, 7));
		ud.items.addItem(new UserItems.TerminableItem((byte)5, 2, (short)0, 3));
		UserItems.Item accs = ud.items.getItem(5, 2);
		accs.setTuneUp(0, 11);
		accs.setTuneUp(2, 13);
		accs.setPotential(9, 4);
		ud.items.putParam(2, Integer.valueOf(3));
		ud.items.setRealMoney(55);
		UserShortcuts.AvatorShortcut a = new UserShortcuts.AvatorShortcut();
		a.style = 0;
		a.body = 20;
		a.accs = 2;
		a.skin = 77;
		ud.shortcuts.setAvatorShortcut(2, a);
		ud.shortcuts.getDefaultChatShortcut(3, ud.items);
		ud.shortcuts.chatsc[1].msg = "hello";
		ud.shortcuts.chatsc[1].setEmotion(new UserItems.Item((byte)18, 4));
		ud.restrict = (short)UserData.getRestrictFlag("chat");

		byte[] b = write(ud);
		UserData r = (UserData)read(b);

		assertArrayEquals(b, write(r));
		assertEquals("player1", r.userid);
		assertEquals("Player One", r.info.name);
		assertEquals(ud.info.useridhash, r.info.useridhash);
		assertEquals(1000, r.items.getGameMoney());
		assertEquals(55, r.items.getRealMoney());
		assertEquals(7, r.items.hasItems(12, 3));
		UserItems.Item ra = r.items.getItem(5, 2);
		assertEquals(11, ra.getTuneUp(0));
		assertEquals(0, ra.getTuneUp(1));
		assertEquals(13, ra.getTuneUp(2));
		assertEquals(9, ra.getPotentialSkill());
		assertEquals(4, ra.getPotentialSkillPow());
		assertTrue(r.items.getItemAdditionalData().hasExpireTime(5, 2));
		assertEquals(3, ((Number)r.items.getParam(2)).intValue());
		assertEquals(a, r.shortcuts.getAvatorShortcut(2));
		assertNull(r.shortcuts.getAvatorShortcut(0));
		assertEquals("hello", r.shortcuts.chatsc[1].msg);
		assertEquals(18, r.shortcuts.chatsc[1].getEmoKind());
		assertEquals(4, r.shortcuts.chatsc[1].getEmoID());
		assertTrue(r.isChatRestrict(null));
		assertFalse(r.isVoiceChatRestrict());
	}

	@Test
	public void aFailedQuestStaysFailedOverTheWire() throws Exception {
		UserData ud = UserData.getInitial("player1", "pw", 1, "name=Player One,area=jp");
		ud.quest.addChallenging(2);
		ud.quest.getChallenging(2).progress = -1;
		UserData r = (UserData)read(write(ud));
		assertEquals(-1, r.quest.getChallenging(2).progress);
	}
}
