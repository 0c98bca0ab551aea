package ga2.setting;

import static org.junit.Assert.*;

import ga2.data.AmpedExternalizer;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.LoungeData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Externalizer;

public class GameSettingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void load() {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("conf/game.conf"));
	}

	@Test
	public void shippedConfAnswersTextsFlagsAndCatalogues() {
		GameSetting set = GameSetting.getSetting();
		assertEquals(-1, set.version);
		assertTrue(set.isLanguage("kr", "ja"));
		assertFalse(set.isLanguage("jp"));
		assertFalse(set.fluidsetting_enabled);
		assertEquals("127.0.0.1", set.entrance[0].entranceip[0]);

		assertEquals("Rookie", set.getLocalText("$rank.0.name"));
		assertEquals("1 days 2 hours 3 minutes left", set.getLocalText("$useritem.desc.usabletime", 1, 2, 3));
		String missing = "$no.such.key";
		assertSame(missing, set.getLocalText(missing));
		assertNull(set.getLocalTextOrNull(missing));
		assertEquals("plain text", set.getLocalText("plain text"));

		assertEquals(0, set.getRank(0).idx);
		assertEquals("$style.0.name", set.getStyle(0).name);
		assertNotNull(set.getBody(20));
		assertNull(set.getBody(21));
		assertNull(set.getStyle(-1));
		assertTrue(set.getLounge(0) instanceof LoungeData);
		assertSame(set.getStyle(0), set.getAmpedItem(0, 0));
		assertEquals(1000, set.getInitialItems().getGameMoney());
	}

	@Test
	public void packageReadsBackWhatTheConfSet() throws Exception {
		GameSetting set = GameSetting.getSetting();
		File kxr = new File(tmp.getRoot(), "gs.kxr");
		set.writeKxr(kxr.getPath());
		try {
			GameSetting.initSetting(kxr);
			GameSetting p = GameSetting.getSetting();
			assertNotSame(set, p);
			assertEquals(set.language, p.language);
			assertEquals(set.dicts, p.dicts);
			assertEquals("127.0.0.1", p.entrance[0].entranceip[0]);
			assertEquals(0, p.getRank(0).idx);
			assertEquals(20, p.getStyle(0).defbody);
			assertTrue(p.getLounge(0) instanceof LoungeData);
		} finally {
			GameSetting.initSetting(new File("conf/game.conf"));
		}
	}

	@Test
	public void packageKeepsUnlocksAndPrivateFlags() throws Exception {
		File conf = new File(tmp.getRoot(), "game.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(conf), "UTF-8");
		w.write("[ga2.setting.GameSetting]\n"
			+ "import ga2.data.*;\n"
			+ "challenge[1] = #ChallengeData(){ reqchallenge = 0; reqday = 20080401; };\n"
			+ "etc[2] = #ETCItem(){ privately = true; };\n");
		w.close();
		File kxr = new File(tmp.getRoot(), "gs.kxr");
		try {
			GameSetting.initSetting(conf);
			GameSetting.getSetting().writeKxr(kxr.getPath());
			GameSetting.initSetting(kxr);
			GameSetting p = GameSetting.getSetting();
			assertEquals(0, p.getChallenge(1).reqchallenge);
			assertEquals(20080401, p.getChallenge(1).reqday);
			assertTrue(p.getETCItem(2).isPrivately());
		} finally {
			GameSetting.initSetting(new File("conf/game.conf"));
		}
	}

	@Test
	public void gachaDiffRemovesAMachineAndAddsAPrizeRow() {
		FluidSetting.initSetting(new File("conf/fs.conf"));
		FluidSetting src = FluidSetting.getSetting_initial();
		// the reloaded conf drops the last machine and gives machine 0 one more prize row
		FluidSetting dest = src.clone();
		dest.gacha = Arrays.copyOf(dest.gacha, dest.gacha.length - 1);
		GachaData g0 = (GachaData)dest.gacha[0].clone();
		g0.price1++;
		g0.items = Arrays.copyOf(g0.items, g0.items.length + 1);
		g0.items[g0.items.length - 1] = g0.items[0];
		dest.gacha[0] = g0;

		FluidSetting got = src.clone();
		FluidSetting.GachaDiff.makeDiff(dest, src).marge(got);
		assertEquals(dest.gacha.length, got.gacha.length);
		assertEquals(g0.items.length, got.gacha[0].items.length);
		assertEquals(g0.price1, got.gacha[0].price1);
	}

	@Test
	public void gachaPresentDiffDropsTheTrailingEntries() {
		FluidSetting.initSetting(new File("conf/fs.conf"));
		FluidSetting src = FluidSetting.getSetting_initial().clone();
		// the running setting has two present entries; the reloaded conf keeps the first as it is
		GachaPresentData p = src.gacha_present[0];
		src.gacha_present = new GachaPresentData[] { p, (GachaPresentData)p.clone() };
		FluidSetting dest = src.clone();
		dest.gacha_present = new GachaPresentData[] { p };

		FluidSetting got = src.clone();
		FluidSetting.DiffData diff = GachaPresentData.GachaPresentDiff.makeDiff(dest, src);
		assertNotNull(diff);
		diff.marge(got);
		assertEquals(1, got.gacha_present.length);
	}
}
