/*
 * A scrollbar skin. Factory methods supply the knob, track and arrow buttons, and fixed sizes give
 * an 18-pixel bar, 14-pixel arrows and a 24-pixel minimum knob. paint fills a blended dark
 * background behind everything, then lets the superclass paint the parts. The track and both
 * arrows auto-repeat while held, and the knob does not.
 */
package ga2.laf.amped2;

import raldelin.gfx.Attribute;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Button;
import raldelin.kwt.Container;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Scrollbar;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;

public class AmpedScrollbar extends Scrollbar
{
	public AmpedScrollbar() { this(1); }
	public AmpedScrollbar(int ori) { super(ori); }

	/**
	 * The choice uses getOrientation(), not the ori argument.
	 */
	protected Container createKnob(int ori)
	{
		Button b;
		if(getOrientation() == 0)
			 b = new Knob(0);
		else b = new Knob(1);
		return b;
	}
	protected Container createBar(int ori)
	{
		Bar b = new Bar(ori);
		b.setRepeatState(true);
		return b;
	}
	protected Container createInc(int ori)
	{
		Button b;
		// Horizontal orientation 0 gives arrow images 1 (inc) and 0 (dec); every other orientation
		// gives 3 and 2.
		if(getOrientation() == 0)
			 b = new Pull(1);
		else b = new Pull(3);
		b.setRepeatState(true);
		return b;
	}
	protected Container createDec(int ori)
	{
		Button b;
		if(getOrientation() == 0)
			 b = new Pull(0);
		else b = new Pull(2);
		b.setRepeatState(true);
		return b;
	}
	public int getBarWidth() { return 18; }
	public int getButtonLength() { return 14; }
	public int getMinKnobLength() { return 24; }
	
	public void paint(KWTGraphics g)
	{
		g.kglSetEnable(3042, true);
		Attribute.setBlend(3, g);
		g.setFill(0x333333ff);
		// The fill reaches one pixel past each edge.
		g.fillRect(-1, -1, bnd.w+2, bnd.h+2, 0);
		g.kglSetEnable(3042, false);
		
		super.paint(g);
	}
	
	//シェブロンボタン
	class Pull extends Button
	{
		Stroke stroke = new Stroke(CosmicStyle.border, 1);
		Texture c12;
		ImageFigure tri;
		int ori;
		public Pull(int orientation) {
			super();
			ori = orientation;
			c12 = KWTManager.getLibrary().getImage("c12");
			// Orientations 0 and 1 share the tri2 image, and 0 is then mirrored through setRev so
			// its arrow points the other way.
			if(ori == 0 || ori == 1)
				tri = new ImageFigure(KWTManager.getLibrary().getImage("tri2"));
			else if(ori == 2) tri = new ImageFigure(KWTManager.getLibrary().getImage("tri1"));
			else tri = new ImageFigure(KWTManager.getLibrary().getImage("tri1rev"));
			// The arrow image is always 8x4 at (5,5), whatever the button size.
			tri.x = 5; tri.y = 5;
			tri. w = 8; tri. h = 4;
			tri.setColor(new KWTColor(0x000000ff));
			if(ori == 0) tri.setRev(false, true);
		}
		public void setRect(float x, float y, float w, float h, float pivx, float pivy)
		{
			super.setRect(x, y, w, h, pivx, pivy);
		}
		public void paint(KWTGraphics g)
		{
			g.kglSetEnable(3042, true); g.kglSetBlend(1);
			switch(ori) { default: break;
			// Only orientation 0 gets the dark shadow strip across the bottom edge.
			case 0:	g.setFill(0x00000080); g.fillRect(0, bnd.h-2,
							bnd.w, 4, 0); break;
			}
			g.kglColor1ui(0xccccccff);
			// Both branches choose the same values, so c12 is drawn at (3,1) for every
			// orientation.
			c12.draw(ori == 0 ? 3 : 3, ori == 0 ? 1 : 1, g);
			tri.paint(g);
			g.kglSetEnable(3042, false);
			
			super.paint(g);
		}
	}
	
	class Knob extends Button
	{
		Stroke stroke = new Stroke(CosmicStyle.border, 1);
		int ori;
		Texture c12;
		public Knob(int orientation) {
			super();
			ori = orientation;
			c12 = KWTManager.getLibrary().getImage("c08");
		}
		public void setRect(float x, float y, float w, float h, float pivx, float pivy)
		{
			super.setRect(x, y, w, h, pivx, pivy);
		}
		public void paint(KWTGraphics g)
		{
			// A disabled knob draws nothing, and super.paint is not called either.
			if(!isEnabled()) return;
			g.kglSetEnable(3042, true); g.kglSetBlend(1);
			if(ori == 0) {
			g.setFill(0x00000080); g.fillRect(0, bnd.h-2,
							bnd.w, 3, 0); }
			
			g.kglColor1ui(0xffffffff);
			// The knob texture is inset by 5 pixels on every side.
			c12.draw(5, 5, bnd.w-10, bnd.h-10, g);
			g.kglSetEnable(3042, false);
			
			super.paint(g);
		}
		/**
		 * The knob is left out of controller targeting.
		 */
		public boolean isControllerTarget() { return false; }
	}
	
	class Bar extends Button
	{
		Bar(int ori) { super(); orient = ori; }
		int orient = 0;
		Fill fill0 = new Fill(47, 48, 45, 255);
		Fill fill1 = new Fill(69, 71, 66, 255);
		Fill fill1b = new Fill(83, 84, 81, 255);
		Fill fill1d = new Fill(30, 31, 28, 255);
		Stroke stroke = new Stroke(CosmicStyle.border, 1);
		/**
		 * The track draws nothing of its own, so the scrollbar's dark background shows through.
		 */
		public void paint(KWTGraphics g) {}
		public boolean isControllerTarget() { return false; }
	}
}
