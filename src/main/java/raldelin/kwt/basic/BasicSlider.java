/*
 * Builds a Slider with a plain BasicButton knob and a bar drawn as a rounded trough with a
 * two-line groove. The bar's look comes from one static Motion shared by every bar, with a default
 * frame and a disabled frame. setParam ids 1111, 1112 and 1113 copy that frame's strokes and fill
 * into the bar's own objects, which paint then uses.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Component;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.Motion;
import raldelin.kwt.Slider;
import raldelin.kwt.Stroke;

//All parameters are same as Slider.

public class BasicSlider extends Slider{
	public BasicSlider(){this(1,0,100,50);}
	public BasicSlider(int orientation){this(orientation,0,100,50);}
	/**
	 * The two-argument forms use orientation 1 and, when no value is given, start at the midpoint;
	 * for example, 0 and 100 give 50.
	 */
	public BasicSlider(int min, int max){this(1,min,max,(min+max)/2);}
	public BasicSlider(int min, int max, int value){this(1,min,max,value);}
	public BasicSlider(int orientation, int min, int max, int value){
		super(orientation,min,max,value);
	}
	protected Component createKnob(int ori){
		return new BasicButton("");
	}
	protected Component createBar(int ori){
		Bar b = new Bar();
		return b;
	}
	/**
	 * The bar has a fixed thickness of 14, and the shortest knob length is 10.
	 */
	public int getBarWidth(){return 14;}
	public int getMinKnobLength(){return 10;}
	
	static class Bar extends KeyFrameEventContainer{
		static Motion motion;
		static int FRAME_DEFAULT = 0;
		static int FRAME_DISABLED = 1;
		Fill backfill;
		Stroke istroke;
		Stroke ostroke;
		static{
			// The Motion is built once in a static block; the disabled frame swaps the border for
			// a stroke of type 0 and a fainter bevel, and keeps the same fill.
			motion = new Motion();
			Fill fill = CosmicStyle.gray1fill;
			Stroke border = new Stroke(CosmicStyle.border,1);
			Stroke nborder = new Stroke();
			nborder.setStrokeType(0);
			
			Stroke bevel = CosmicStyle.createBevel(CosmicStyle.gray2, 96, 1, false);
			Stroke bevel2 = CosmicStyle.createBevel(CosmicStyle.gray2, 32, 1, false);
			
			motion.setFrame(FRAME_DEFAULT);
			motion.setParam(1111, border);
			motion.setParam(1112, bevel);
			motion.setParam(1113, fill);
			
			motion.setFrame(FRAME_DISABLED);
			motion.setParam(1111, nborder);
			motion.setParam(1112, bevel2);
			motion.setParam(1113, fill);
		}
		Bar(){
			addMotion(motion, this);
			// Each bar gets its own Fill and Strokes, which setParam fills with set instead of
			// keeping the motion's objects.
			backfill = new Fill();
			istroke = new Stroke();
			ostroke = new Stroke();
			
			// Method slots 0 and 2 jump to the default frame and the disabled frame.
			setMethod(0, new KWTMethod().skipTo(FRAME_DEFAULT));
			setMethod(2, new KWTMethod().skipTo(FRAME_DISABLED));
			
			// Starts on the default frame, so the fields hold frame values from construction on.
			skipFrameTo(0);
		}
		public void setParam(int id, Object value){
			super.setParam(id, value);
			switch(id){
			case 1111:
				istroke.set((Stroke)value);
				break;
			case 1112:
				ostroke.set((Stroke)value);
				break;
			case 1113:
				backfill.set((Fill)value);
				break;
			}
			// Repaints after every id, including ids that only the superclass uses.
			repaint();
		}
		public void paint(KWTGraphics g){
			g.setFill(backfill);
			g.fillRect(1,1,bnd.w-2,bnd.h-2,2);
			// hh is half the height, cut to a whole pixel; for height 14 the black line is at y 6
			// and the gray line at y 7.
			float hh = (int)(bnd.h*0.5f);
			g.setFill(CosmicStyle.blackfill);
			g.fillRect(1,hh-1,bnd.w-2,1,0);
			g.setFill(CosmicStyle.gray2fill);
			g.fillRect(1,hh,bnd.w-2,1,0);
			g.setStroke(istroke,ostroke);
			g.drawRect(1, 1, bnd.w-2, bnd.h-2, 2);
			super.paint(g);
		}
	}
}
