package ga2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.setting.GameSetting;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class BingoDataTest {
	@BeforeClass
	public static void load() {
		GameSetting.initSetting(new File("conf/game.conf"));
	}

	/**
	 * A card with a free centre drawn for the shipped bingo's first prize (a bingo by the 10th
	 * ball): ten balls are drawn, and a line of the card is complete only with the last.
	 */
	@Test
	public void theDrawCompletesALineOnItsLastBall() {
		int[] numbers = new int[25];
		for(int l = 0; l < numbers.length; l++) numbers[l] = l/5*15+l%5+1;
		numbers[12] = 0;
		BingoData.BingoCardData card = new BingoData.BingoCardData(numbers, 0, 0);
		int[] drawn = card.getElectData();
		assertEquals(10, drawn.length);
		assertEquals(-1, firstLine(numbers, drawn, drawn.length-1));
		assertTrue(firstLine(numbers, drawn, drawn.length) >= 0);
	}

	/** the first complete line (rows, columns, diagonals) after n balls, or -1 */
	static int firstLine(int[] numbers, int[] drawn, int n) {
		boolean[] marked = new boolean[25];
		for(int l = 0; l < 25; l++) {
			marked[l] = numbers[l] == 0;
			for(int k = 0; k < n; k++) if(drawn[k] == numbers[l]) marked[l] = true;
		}
		for(int line = 0; line < 12; line++) {
			int c = 0;
			for(int l = 0; l < 5; l++) {
				int p = line < 5 ? line*5+l : line < 10 ? l*5+line-5 : line == 10 ? l*6 : 4+l*4;
				if(marked[p]) c++;
			}
			if(c == 5) return line;
		}
		return -1;
	}
}
