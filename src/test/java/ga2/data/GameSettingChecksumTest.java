package ga2.data;

import static org.junit.Assert.*;

import ga2.setting.GameSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Externalizer;

/**
 * The client's cheat checks compare against checksums that only GameSetting's load takes.
 */
public class GameSettingChecksumTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		GameSetting.initSetting(new File("conf/game.conf"));
	}

	@Test
	public void loadTakesTheRewardChecksums() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		File f = new File(tmp.getRoot(), "game.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write("[ga2.setting.GameSetting]\n"
			+ "import ga2.data.*;\n"
			+ "challenge[0] = #ChallengeData(){\n"
			+ "\tpresent[0] = #UserItems$Item(){ kind = 12; id = 3; num = 2; };\n"
			+ "};\n"
			+ "npctrade[0] = #NPCTradeList(){\n"
			+ "\titem[0] = #NPCTradeList$TradeItem(){\n"
			+ "\t\titem = #UserItems$TerminableItem(){ kind = 15; id = 4; num = 1; };\n"
			+ "\t};\n"
			+ "};\n");
		w.close();
		GameSetting.initSetting(f);
		GameSetting set = GameSetting.getSetting();

		UserItems.Item p = set.getChallenge(0).present[0];
		assertEquals(12, p.kind);
		assertNotEquals(0, p.checksum());
		assertEquals(p.checksum(), set.getChallenge(0).checksum);
		assertEquals(set.npctrade[0].item[0].item.checksum(), set.npctrade[0].checksum);
	}
}
