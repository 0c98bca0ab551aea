package ga2.data;

import static org.junit.Assert.*;

import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.util.ServerTime;

public class UserItemsTest {
	@BeforeClass
	public static void load() {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
	}

	private static int refused(UserItems items, UserItems.Item i) {
		try {
			items.addItem(i);
		} catch(AmpedException e) {
			return e.getErrorID();
		}
		return 0;
	}

	private static ShopData.Item shopItem(int kind, int id, int num, int gm, int rm) {
		ShopData.Item si = new ShopData.Item();
		si.kind = (byte)kind;
		si.id = id;
		si.num = (short)num;
		si.gmprice = gm;
		si.rmprice = rm;
		return si;
	}

	@Test
	public void addsCountsRemovesExpiresAndPays() throws Exception {
		UserItems items = new UserItems();
		items.setGameMoney(1000);
		items.setRealMoney(100);

		items.addItem(new UserItems.Item((byte)12, 3, 5));
		items.addItem(new UserItems.Item((byte)12, 3, 5));
		items.addItem(new UserItems.Item((byte)1, 2));
		assertEquals(10, items.hasItems(12, 3));
		assertEquals(1, items.hasItems(1, 2));
		assertEquals(989, items.getMargin(12, 3));

		assertTrue(items.removeItem(12, 3, 4));
		assertEquals(6, items.hasItems(12, 3));
		assertTrue(items.removeItem(1, 2, 0));
		assertFalse(items.hasItem(1, 2));

		items.addItem(new UserItems.TerminableItem((byte)0, 0, (short)0, 1));
		assertFalse(items.isExpired(0, 0));

		items.addShopItem(shopItem(12, 3, 2, 300, 0), 2, false, null, 1f);
		items.addShopItem(shopItem(1, 4, 0, 0, 60), 0, false, null, 1f);
		assertEquals(700, items.getGameMoney());
		assertEquals(40, items.getRealMoney());
		assertEquals(8, items.hasItems(12, 3));
		assertTrue(items.hasItem(1, 4));

		try {
			ServerTime.setOffset(System.currentTimeMillis() + 2 * ServerTime.DAY);
			assertTrue(items.isExpired(0, 0));
		} finally {
			ServerTime.setOffset(System.currentTimeMillis());
		}
	}

	@Test
	public void refusesWhatItsRulesRefuse() throws Exception {
		UserItems items = new UserItems();
		items.setGameMoney(100);
		items.setRealMoney(10);
		items.addItem(new UserItems.Item((byte)1, 2));
		items.addItem(new UserItems.Item((byte)12, 3, 990));

		assertEquals(AmpedException.ERR_SHOP_ALREAYOWN, refused(items, new UserItems.Item((byte)1, 2)));
		assertEquals(AmpedException.ERR_SHOP_FULLITEMS, refused(items, new UserItems.Item((byte)12, 3, 10)));
		assertEquals(990, items.hasItems(12, 3));
		assertFalse(items.removeItem(12, 3, 991));
		assertFalse(items.removeItem(4, 1, 0));

		UserItems before = items.clone();
		try {
			items.addShopItem(shopItem(1, 5, 0, 0, 50), 0, false, null, 1f);
			fail("real money short");
		} catch(AmpedException e) {
			assertEquals(AmpedException.ERR_SHOP_LESSMONEY, e.getErrorID());
		}
		try {
			items.addShopItem(shopItem(1, 5, 0, 500, 0), 0, false, null, 1f);
			fail("game money short");
		} catch(AmpedException e) {
			assertEquals(AmpedException.ERR_SHOP_LESSMONEY, e.getErrorID());
		}
		assertEquals(before.getGameMoney(), items.getGameMoney());
		assertEquals(before.getRealMoney(), items.getRealMoney());
		assertFalse(items.hasItem(1, 5));

		// a present is paid by the sender
		items.addShopItem(shopItem(1, 5, 0, 500, 0), 0, true, null, 1f);
		assertTrue(items.hasItem(1, 5));
		assertEquals(100, items.getGameMoney());

		items.addItem(new UserItems.Item((byte)12, 3, 20), false, true);
		assertEquals(UserItems.getMaxItemNum(12, 3), items.hasItems(12, 3));
	}

	@Test
	public void timedItemIsLengthenedNotRefused() throws Exception {
		UserItems items = new UserItems();
		items.addItem(new UserItems.TerminableItem((byte)5, 1, (short)0, 1));
		items.addItem(new UserItems.TerminableItem((byte)5, 1, (short)0, 2));
		assertEquals(1, items.getKindNum(5));
		try {
			ServerTime.setOffset(System.currentTimeMillis() + 2 * ServerTime.DAY + ServerTime.HOU);
			assertFalse(items.isExpired(5, 1));
			ServerTime.setOffset(System.currentTimeMillis() + 3 * ServerTime.DAY + ServerTime.HOU);
			assertTrue(items.isExpired(5, 1));
		} finally {
			ServerTime.setOffset(System.currentTimeMillis());
		}
		// a lasting copy makes it lasting
		items.addItem(new UserItems.Item((byte)5, 1));
		assertFalse(items.getItemAdditionalData().hasExpireTime(5, 1));
	}
}
