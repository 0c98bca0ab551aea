package ga2.data;

import static org.junit.Assert.*;

import ga2.data.UserItems.TerminableItem;
import ga2.setting.GameSetting;

import java.io.File;

import org.junit.Test;

public class RandomTreasureTest {
	@Test
	public void mergingTwoMoneyDropsLeavesTheTableAsItIs() {
		GameSetting.initSetting(new File("conf/game.conf"));
		GameSetting set = GameSetting.getSetting();
		RandomTreasure rt = new RandomTreasure();
		rt.getmaxnum = -1;
		rt.dropdata = new RandomTreasure.DropData[] { rt.dropdata() };
		rt.dropdata[0].dropnum = new RandomTreasure.DropNum[] { rt.dropdata[0].dropnum(-1, new int[] { 1, 1 }) };
		rt.dropitem = new TerminableItem[] { new TerminableItem((byte)22, 100) };
		set.randomtreasure = new RandomTreasure[] { rt, rt };
		try {
			// both tables dropped their first item: result 1, drop count 1, rank 0, no random set
			int[][] info = { { 1, 1, 0, 0, 0, -1 }, { 1, 1, 0, 0, 0, -1 } };
			assertEquals(200, RandomTreasure.getRandomTreasureItems(info)[0].id);
			assertEquals(200, RandomTreasure.getRandomTreasureItems(info)[0].id);
			assertEquals(100, rt.dropitem[0].id);
		} finally {
			GameSetting.initSetting(new File("conf/game.conf"));
		}
	}
}
