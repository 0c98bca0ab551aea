package raldelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.RaldelinExternalizer;

/**
 * Images converted to .agi the way `TextureMaker -d dir files...` does, read back as the game
 * reads a texture and turned into pixels again the way PNGExporter does.
 */
public class TextureMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	GLImage convertAndRead(File image, String... options) throws Exception {
		File out = tmp.newFolder();
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "-d";
		args[options.length + 1] = out.getPath();
		args[options.length + 2] = image.getPath();
		TextureMaker.convert(args);
		String name = image.getName();
		File agi = new File(out, name.substring(0, name.lastIndexOf('.')) + ".agi");
		assertTrue(agi.exists());
		Externalizer.setDefault(RaldelinExternalizer.getExternalizer());
		ExternalizerInputStream in = new ExternalizerInputStream(new FileInputStream(agi));
		try {
			return (GLImage)in.readObject();
		} finally {
			in.close();
		}
	}

	@Test
	public void pngBecomesTextureWithItsPixelsAndAlpha() throws Exception {
		BufferedImage src = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 16, 8);
		g.setColor(new Color(0, 0, 255, 128));
		g.fillRect(0, 0, 8, 4);
		g.dispose();
		File png = tmp.newFile("a.png");
		ImageIO.write(src, "png", png);

		GLImage gi = convertAndRead(png, "-rgba");
		assertEquals(16, gi.getWidth());
		assertEquals(8, gi.getHeight());
		BufferedImage back = PNGExporter.toBufferedImage(gi);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 16; x++)
				assertEquals("pixel " + x + "," + y, Integer.toHexString(src.getRGB(x, y)), Integer.toHexString(back.getRGB(x, y)));
	}

	@Test
	public void indexedGifKeepsItsPalette() throws Exception {
		IndexColorModel cm = new IndexColorModel(8, 4, new byte[] { 0, (byte)255, 0, 0 }, new byte[] { 0, 0, (byte)255, 0 }, new byte[] { 0, 0, 0, (byte)255 });
		BufferedImage src = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED, cm);
		src.getRaster().setSample(1, 0, 0, 1);
		src.getRaster().setSample(5, 6, 0, 2);
		File gif = tmp.newFile("b.gif");
		ImageIO.write(src, "gif", gif);

		GLImage gi = convertAndRead(gif);
		assertTrue(gi instanceof CLUGLImage);
		BufferedImage back = PNGExporter.toBufferedImage(gi);
		assertEquals(0xff000000, back.getRGB(0, 0));
		assertEquals(0xffff0000, back.getRGB(1, 0));
		assertEquals(0xff00ff00, back.getRGB(5, 6));
	}

	@Test
	public void fourColourGifOfOddWidthKeepsItsPixels() throws Exception {
		IndexColorModel cm = new IndexColorModel(8, 4, new byte[] { 0, (byte)255, 0, 0 }, new byte[] { 0, 0, (byte)255, 0 }, new byte[] { 0, 0, 0, (byte)255 });
		BufferedImage src = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_INDEXED, cm);
		src.getRaster().setSample(1, 0, 0, 1);
		src.getRaster().setSample(5, 3, 0, 2);
		File gif = tmp.newFile("c.gif");
		ImageIO.write(src, "gif", gif);

		// compared with the gif as ImageIO reads it back, which need not place every row as src
		BufferedImage read = ImageIO.read(gif);
		BufferedImage back = PNGExporter.toBufferedImage(convertAndRead(gif));
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 6; x++)
				assertEquals("pixel " + x + "," + y, read.getRGB(x, y), back.getRGB(x, y));
	}

	@Test
	public void exportIntoAMissingFolderFails() throws Exception {
		File png = tmp.newFile("d.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		GLImage gi = convertAndRead(png, "-rgba");

		try {
			PNGExporter.export(gi, new File(tmp.getRoot(), "missing/d.png"));
			fail("the write failed, so export must throw");
		} catch (IOException e) {
		}
	}
}
