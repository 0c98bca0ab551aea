/*
 * Slider look with a finger cursor whose knob and bar are inner components painted from filled
 * rectangles. The base Slider gets them through createKnob and createBar, and sizes them with
 * getBarWidth and getMinKnobLength.
 */
package ga2.laf.amped2;

import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Slider;

public class AmpedSlider extends Slider{
	public AmpedSlider() {this(1,0,100,50);}

	public AmpedSlider(int orientation) {this(orientation,0,100,50);}
	/**
	 * The start value is the midpoint by integer division, so min 0 and max 9 give 4.
	 */
	public AmpedSlider(int min, int max) {this(1,min,max,(min+max)/2);}
	public AmpedSlider(int min, int max, int value) {this(1,min,max,value);}
	public AmpedSlider(int orientation, int min, int max, int value) {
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
			// The outer rectangle leaves 3 px at top and bottom, and the inner one is inset
			// another 2 px on every side, which leaves a border.
			g.fillRect(0,3,bnd.w,bnd.h-6,0);
			g.setFill(0xFF3900FF);
			g.fillRect(2,5,bnd.w-4,bnd.h-10,0);
		}
	}

	class Bar extends Component {
		public void paint(KWTGraphics g) {
			g.setFill(0xFF3900FF);
			// Starts 3 px left of the bar and is 6 px wider, so this layer reaches past the bar's
			// bounds on both sides.
			g.fillRect(-3,0,bnd.w + 6,bnd.h,0);
			g.setFill(0x333333FF);
			g.fillRect(-1,2,bnd.w + 2,bnd.h-4,0);
			g.setFill(0x000000FF);
			g.fillRect(3,6,bnd.w - 6,bnd.h-12,0);
			g.setFill(0x333333FF);
			// A 2 px line starting at half the bar width, truncated to an int.
			g.fillRect((int)(bnd.w*.5f),2,2,bnd.h-4,0);
		}
		public boolean isControllerTarget() {
			if(AmpedSlider.this.isEnabled()&&AmpedSlider.this.isVisible())return true;
			return false;
		}
	}
}
