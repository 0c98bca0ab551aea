/*
 * Same slider as the other finger-cursor variant, except for the bar's outermost layer. Here it is
 * a DrawingFigure rectangle with a vertical gradient fill instead of one solid rectangle. The
 * knob, the sizes and the controller-target rule are the same.
 */
package ga2.laf.amped2;

import raldelin.kwt.Component;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Slider;
import raldelin.kwt.basic.CRectangle;

public class AmpedSlider2 extends Slider{
	public AmpedSlider2() {this(1,0,100,50);}

	public AmpedSlider2(int orientation) {this(orientation,0,100,50);}
	public AmpedSlider2(int min, int max) {this(1,min,max,(min+max)/2);}
	public AmpedSlider2(int min, int max, int value) {this(1,min,max,value);}
	public AmpedSlider2(int orientation, int min, int max, int value) {
		super(orientation,min,max,value);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}

	protected Component createKnob(int orientation) {
		return new Knob();
	}

	protected Component createBar(int orientation) {
		return new Bar();
	}

	public int getBarWidth() {
		return 20;
	}

	public int getMinKnobLength() {
		return 10;
	}

	class Knob extends Component {
		public void paint(KWTGraphics g) {
			g.setFill(0xFF9300FF);
			g.fillRect(0,3,bnd.w,bnd.h-6,0);
			g.setFill(0xFF3900FF);
			g.fillRect(2,5,bnd.w-4,bnd.h-10,0);
		}
	}

	
	
	class Bar extends Component {
		/**
		 * Built once for each bar and reused by every paint.
		 */
		DrawingFigure bg = new DrawingFigure(new CRectangle());
		public Bar() {
			// This rectangle uses the bounds at construction time. paint sets it again, so the
			// background follows the bar's current size.
			bg.setRect(-3,0,bnd.w + 7,bnd.h);
			Fill fill = new Fill();
			fill.setColor(130f, 134f, 141f, 0f, 1f, 1f, 1f, 0f);
			fill.setType(2);
			fill.setVertical();
			bg.setFill(fill);
			bg.setStrokeSet(null);
		}
		public void paint(KWTGraphics g) {
			bg.setRect(-3,0,bnd.w + 7,bnd.h);
			// The gradient is drawn first, so the solid rectangles below paint over its inner
			// part.
			bg.paint(g);
			g.setFill(0x333333FF);
			g.fillRect(-1,2,bnd.w + 2,bnd.h-4,0);
			g.setFill(0x000000FF);
			g.fillRect(3,6,bnd.w - 6,bnd.h-12,0);
			g.setFill(0x333333FF);
			g.fillRect((int)(bnd.w*.5f),2,2,bnd.h-4,0);
		}
		public boolean isControllerTarget() {
			// The bar is a controller target only while the owning slider is both enabled and
			// visible.
			if(AmpedSlider2.this.isEnabled()&&AmpedSlider2.this.isVisible())return true;
			return false;
		}
	}
}
