/*
 * Checkbox drawn as a filled, outlined rectangle whose colors and strokes come from a Motion
 * through setParam. It keeps a separate text color and back fill for the selected and unselected
 * states, and picks between them at each paint using isSelected. When selected it also draws an
 * inset inner stroke. Every instance attaches the same static defaultMotion, built once by
 * installBasicButtonFrames with frames 0, 1 and 3, and setMethod maps state numbers to those
 * frames.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;

public
class ToggleButton extends Checkbox{

	public static final boolean[] TRUE = new boolean[]{true};
	/**
	 * An unfilled boolean array, so its single element is false.
	 */
	public static final boolean[] FALSE = new boolean[1];
	
	//	basic-frames
	public static
	final int
		FRAME_DEFAULT	= 0,
		FRAME_DISABLED	= 1,
		FRAME_MOUSEIN	= 3;
		
	//	basic-param-keys
	public static
	final int	
		PARAM_TEXT_COLOR			= 1000,
		PARAM_SELECTED_TEXT_COLOR	= 1001,
		PARAM_BACK_FILL				= 1002,
		PARAM_SELECTED_BACK_FILL	= 1003,
		PARAM_BACK_STROKE			= 1004,
		PARAM_IN_STROKE				= 1005;

	Rectangle backrect;
	Stroke backstroke, instroke;
	Fill backfill, backfillsel;
	KWTColor fontcolor, fontcolorsel;

	public
	ToggleButton(){
		this("", null);	
	}

	public 
	ToggleButton(String label){
		this(label, null);
	}

	public
	ToggleButton(String label, CheckboxGroup g){
		super(g);
		setText(label);

		setMethod(FRAME_DEFAULT, new KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(2, new KWTMethod().skipTo(FRAME_DISABLED));
		setMethod(5, new KWTMethod().skipTo(FRAME_MOUSEIN));

		// setParam writes into these objects, so they are created before the motion is attached
		// and frame 0 is applied.
		backrect = new Rectangle(0f, 0f, 0f, 0f, 2f);
		backstroke = new Stroke();
		instroke = new Stroke();
		backfill = new Fill();
		backfillsel = new Fill();
		fontcolor = new KWTColor();
		fontcolorsel = new KWTColor();

		addMotion(defaultMotion, this);

		skipFrameTo(0);
	}


	@Override
	public void setRect(float x, float y, float w, float h, float pivx, float pivy){
		super.setRect(x, y, w, h, pivx, pivy);
		// Keeps the back rectangle and the text area equal to the new size in local coordinates,
		// so paint needs no separate layout pass.
		backrect.setRect(0f, 0f, w, h);
		setTextRect(0f, 0f, w, h);
	}

	@Override
	public void paint(KWTGraphics g){
		if(isSelected()){
			setTextColor(fontcolorsel);
			g.setFill(backfillsel);
		}else{
			setTextColor(fontcolor);
			g.setFill(backfill);
		}
		// Fill and outline share backrect; the outline uses only backstroke.
		g.setStroke(backstroke, null);
		backrect.fill(g);
		backrect.draw(g);

		if(isSelected()){
			g.setStroke(instroke, null);
			// The inner stroke is inset by 1 unit, so a 60x20 button gets (1,1,58,18).
			g.drawRect(1f, 1f, bnd.w-2f, bnd.h-2f, 2f);
		}

		super.paint(g);
	}

	@Override
	public void setParam(int id, Object o){
		// Every id goes to the superclass first; ids 1000 to 1005 are then passed to set on this
		// class's own fields.
		super.setParam(id, o);
		switch(id){
		case PARAM_TEXT_COLOR:
			fontcolor.set((KWTColor)o);
			break;
		case PARAM_SELECTED_TEXT_COLOR:
			fontcolorsel.set((KWTColor)o);
			break;
		case PARAM_BACK_FILL:
			backfill.set((Fill)o);
			break;
		case PARAM_SELECTED_BACK_FILL:
			backfillsel.set((Fill)o);
			break;
		case PARAM_BACK_STROKE:
			backstroke.set((Stroke)o);
			break;
		case PARAM_IN_STROKE:
			instroke.set((Stroke)o);
			break;
		}
		repaint();
	}


	@Override
	public boolean isControllerTarget(){return true;}

	/**
	 * This declaration must stay above the static block, because static initializers run in text
	 * order.
	 */
	private static final Motion defaultMotion = new Motion();

	static{
		installBasicButtonFrames(defaultMotion);
	}
	/**
	 * Public so other motions can get the same three frames. Frame 1 uses dimmer gray2 text and
	 * the weaker bevel2, and frame 3 switches the outline to white.
	 */
	public static void installBasicButtonFrames(Motion motion){
		Stroke 	graystroke 		= new Stroke(CosmicStyle.gray0, 1f),
				graystroke2		= new Stroke(CosmicStyle.gray2, 1f),
				whitestroke		= new Stroke(CosmicStyle.white, 1f),
				bevel1			= CosmicStyle.createBevel(CosmicStyle.orange, 80, 1, true),
				bevel2			= CosmicStyle.createBevel(CosmicStyle.orange, 40, 1, true);

		motion.setFrame(0f);
		motion.setParam(PARAM_TEXT_COLOR, CosmicStyle.gray4);
		motion.setParam(PARAM_SELECTED_TEXT_COLOR, CosmicStyle.white);
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray2fill);
		motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, graystroke);
		motion.setParam(PARAM_IN_STROKE, bevel1);

		motion.setFrame(1f);
		motion.setParam(PARAM_TEXT_COLOR, CosmicStyle.gray2);
		motion.setParam(PARAM_SELECTED_TEXT_COLOR, CosmicStyle.gray4);
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray3fill);
		motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, graystroke2);
		motion.setParam(PARAM_IN_STROKE, bevel2);

		motion.setFrame(3f);
		motion.setParam(PARAM_TEXT_COLOR, CosmicStyle.gray1);
		motion.setParam(PARAM_SELECTED_TEXT_COLOR, CosmicStyle.white);
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray3fill);
		motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, whitestroke);
		motion.setParam(PARAM_IN_STROKE, bevel1);
	}
}
