package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.util.TextureMaker;

/**
 * `tool.EmbeddedImageExporter file.kwt` pulls the images embedded in a layout out beside it.
 */
public class EmbeddedImageExporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void embeddedImagesAreWrittenAsAgiAndPng() throws Exception {
		BufferedImage src = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 2);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 1, 1);
		g.dispose();
		File png = tmp.newFile("src.png");
		ImageIO.write(src, "png", png);

		KWTStruct s = new KWTStruct();
		s.addImage("btn:red", new TextureMaker(png.getPath()).getGLImage());
		File kwt = new File(tmp.getRoot(), "panel.kwt");
		KWTStruct.writeKWTStruct(kwt.getPath(), s, KWTStructHolder.FORMAT_GZIP);

		EmbeddedImageExporter.main(new String[] { kwt.getPath() });

		File out = new File(tmp.getRoot(), "panel_kwt");
		assertTrue(new File(out, "btn_red.agi").exists());
		BufferedImage back = ImageIO.read(new File(out, "btn_red.png"));
		assertEquals(4, back.getWidth());
		assertEquals(0xff0000ff, back.getRGB(0, 0));
		assertEquals(0xffff0000, back.getRGB(3, 1));
	}
}
