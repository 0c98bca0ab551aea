package raldelin.gfx.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.io.RaldelinExternalizer;
import raldelin.util.RaldelinUtil;

/**
 * A vector image written and read back the way VectorMaker writes its .kvi.
 */
public class VectorImageTest {
	static VectorImage.ShapeList list(VectorImage.VectorShape s) {
		VectorImage.ShapeList l = new VectorImage.ShapeList();
		l.num = 1;
		l.shapes = new VectorImage.VectorShape[] { s };
		return l;
	}

	static VectorImage.ShapeList image(BufferedImage bi) {
		VectorImage.VectorShape s = new VectorImage.VectorShape();
		s.type = VectorImage.Action.TAG_DELIMAGE;
		s.img = bi;
		return list(s);
	}

	static VectorImage.ShapeList outline(float width) {
		VectorImage.VectorShape s = new VectorImage.VectorShape();
		s.type = 1;
		s.stroke = new BasicStroke(width);
		s.paint = Color.RED;
		s.shape = new Rectangle(1, 1, 10, 10);
		return list(s);
	}

	static VectorImage readBack(VectorImage.ShapeList... lists) {
		Externalizer.setDefault(RaldelinExternalizer.getExternalizer());
		VectorImage vi = new VectorImage();
		vi.width = 20;
		vi.height = 20;
		vi.lists = lists;
		vi.frames = new VectorImage.Frame[0];
		return (VectorImage)RaldelinUtil.byteClone(vi);
	}

	@Test
	public void imagesOfNeitherStoredFormLeaveTheShapesAfterThemReadable() {
		// a full colour bitmap, and one that VectorMaker leaves without an image
		VectorImage vi = readBack(image(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)), image(null), outline(2));

		assertNull(vi.lists[0].shapes[0].img);
		assertNull(vi.lists[1].shapes[0].img);
		assertEquals(2, ((BasicStroke)vi.lists[2].shapes[0].stroke).getLineWidth(), 0);
		assertEquals(Color.RED, vi.lists[2].shapes[0].paint);
	}

	@Test
	public void aStrokeWiderThanTheFormatHoldsReadsBackAtItsWidest() {
		VectorImage vi = readBack(outline(7), outline(13));

		assertEquals(7, ((BasicStroke)vi.lists[0].shapes[0].stroke).getLineWidth(), 0);
		assertEquals(12.75f, ((BasicStroke)vi.lists[1].shapes[0].stroke).getLineWidth(), 0);
	}
}
