/*
 * Holds a shared table of 144 RGBA colors, loaded once when the class initializes from
 * properties/palette.conf in the console's common directory; if reading throws, the table is
 * filled from CosmicStyle and written back to that file.
 */
package tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import raldelin.app.Console;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.util.PropertyReader;

public class Palette {
	private static final int SIZE = 256-112;

	public static int palette[]; // rgba

	static {
		File file = new File(Console.getConsole().getCommonDirectory(), "properties/palette.conf");

		try {
			palette = loadFrom(file);
		} catch(IOException e) {
			System.err.println("Palette load failed : "+e);
		}
		// palette is still null only when loadFrom threw.
		if(palette == null) {
			palette = new int[SIZE];
			CosmicStyle.getPalette(palette);

			try {
				saveTo(file, palette);
			} catch(IOException e) {
				System.err.println("Palette save failed : "+e);
			}
		}
	}

	static int[] loadFrom(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			PropertyReader pr = new PropertyReader(in);
			int p[] = new int[SIZE];

			for(int l=0; l<SIZE; l++) {
				String v = pr.get(Integer.toString(l));
				if(v != null) {
					// Values are hex RGB. Shifting left 8 and adding 0xFF gives opaque RGBA, so
					// "336699" becomes 0x336699FF; missing keys stay 0.
					p[l] = (Integer.parseInt(v, 16) << 8) | 0xFF;
				}
			}
			return p;
		} finally {
			in.close();
		}
	}

	static void saveTo(File file, int[] pallette) throws IOException {
		PrintStream out = new PrintStream(new FileOutputStream(file));
		try {
			for(int l=0; l<SIZE; l++) {
				// Shifting right by 8 drops alpha, writing the hex RGB form that loadFrom reads.
				out.println(l+"="+Integer.toHexString(pallette[l]>>>8).toUpperCase());
			}
		} finally {
			out.close();
		}
	}
}
