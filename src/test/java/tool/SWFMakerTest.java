package tool;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place3;
import com.flagstone.transform.PlaceType;

/**
 * `tool.SWFMaker dir` turns the frames aNN, bNN, cNN.png of a folder into dir/out.swf.
 */
public class SWFMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void frame(File dir, int n, boolean content) throws Exception {
		BufferedImage a = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		BufferedImage b = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		BufferedImage c = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		if(content) {
			Graphics2D g = c.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(2, 2, 4, 4);
			g.dispose();
		}
		ImageIO.write(a, "png", new File(dir, String.format("a%02d.png", n)));
		ImageIO.write(b, "png", new File(dir, String.format("b%02d.png", n)));
		ImageIO.write(c, "png", new File(dir, String.format("c%02d.png", n)));
	}

	@Test
	public void layerEmptyForOneFrameIsShownAgainAfter() throws Exception {
		File dir = tmp.getRoot();
		frame(dir, 0, true);
		frame(dir, 1, false);
		frame(dir, 2, true);

		SWFMaker.main(new String[] { dir.getPath() });

		Movie mov = new Movie();
		mov.decodeFromFile(new File(dir, "out.swf"));
		List<PlaceType> types = new ArrayList<PlaceType>();
		for(MovieTag t : mov.getObjects()) {
			if(t instanceof Place3 && ((Place3)t).getLayer() == 1)
				types.add(((Place3)t).getType());
		}
		// The remove on frame 1 empties depth 1, so frame 2 must place a new object there.
		assertEquals(2, types.size());
		assertEquals(PlaceType.NEW, types.get(0));
		assertEquals(PlaceType.NEW, types.get(1));
	}
}
