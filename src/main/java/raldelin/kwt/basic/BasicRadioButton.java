/*
 * Draws a radio button as a small rounded box beside its label, with a dot when selected, over a
 * background fill that changes with the mouse state. The constructor loads a Motion with per-state
 * values for param 1001 and param 13. The mouse handlers jump to the matching frame, and values
 * for id 1001 come back through setParam into backgroundFill, which paint draws. Layout is lazy:
 * updateLayout only raises a flag, and paint runs _updateLayout before drawing, which places the
 * box and the text rectangle from the alignment code and bnd.
 */
package raldelin.kwt.basic;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Motion;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;

public class BasicRadioButton extends Checkbox{
	public final static int FNO_DEFAULT = 0;
	public final static int FNO_DISABLED = 1;
	public final static int FNO_FOCUSED = 2;
	public final static int FNO_MOUSEIN = 3;
	public final static int FNO_FOCUSED_AND_MOUSEIN = 4;
	public final static int FNO_BUTTON_DOWN = 5;
	public final static int FNO_SELECTED = 6;
	public final static int FNO_HILIGHT = 7;
	
	/**
	 * Param id caught in setParam to set backgroundFill; the motion frames below assign values to
	 * it.
	 */
	final static int PARAM_BACKGROUND_FILL = 1001;
	Fill backgroundFill;
	KWTColor boxc = CosmicStyle.clear;
	/**
	 * Left edge of the box, a whole-pixel copy of lx made by _updateLayout.
	 */
	float boxx = 0;
	
	int alignment;
	float lx,ly;
	protected Vector2D spacing = new Vector2D();
	Motion motion;
	GLFont font1;
	GLFont font2;
	private boolean needsUpdateLayout;
	public BasicRadioButton(){this("");}
	public BasicRadioButton(String text){this(text, null);}
	public BasicRadioButton(String text, CheckboxGroup group){
		super(group);
		setText(text);
		setTextAlignment(3);
		
		//アニメーション
		motion = new Motion();
		// Only frames 0, 1, 3 and 5 receive values here; each setFrame picks the frame that the
		// following setParam calls fill.
		motion.setFrame(FNO_DEFAULT);
		motion.setParam(PARAM_BACKGROUND_FILL, CosmicStyle.gray2fill);
		motion.setParam(13, CosmicStyle.gray1);
		motion.setFrame(FNO_DISABLED);
		motion.setParam(PARAM_BACKGROUND_FILL, CosmicStyle.gray2fill);
		motion.setParam(13, CosmicStyle.gray1);
		motion.setFrame(FNO_MOUSEIN);
		motion.setParam(PARAM_BACKGROUND_FILL, CosmicStyle.yellowfill);
		motion.setParam(13, CosmicStyle.white);
		motion.setFrame(FNO_BUTTON_DOWN);
		motion.setParam(PARAM_BACKGROUND_FILL, CosmicStyle.orangefill);
		motion.setParam(13, CosmicStyle.white);
		addMotion(motion, this);
	}
	public final void setAlignment(int align){alignment = align;}
	
	public void updateLayout(){needsUpdateLayout = true;}
	/**
	 * Alignment 0 to 8 reads as a 3x3 grid: the value mod 3 picks left, centre or right, and the
	 * row picks top, middle or bottom. The 12 pixels subtracted stand for the 10-pixel box and two
	 * 1-pixel margins. For example, bnd.w 100 and text width 40, centred, gives lx =
	 * (100-40-12)*0.5 = 24.
	 */
	public void _updateLayout(){
		GLFont font = getFont();
		TextStyle style = getTextStyle();
		switch(alignment){
		case 0:
		case 3:	
		case 6:
			lx = spacing.x;
			break;
		case 1:
		case 4:
		case 7:
			lx = (int)((bnd.w - getTextWidth() - 10 - 1 - 1) * 0.5f);
			break;
		case 2:
		case 5:
		case 8:
			lx = (int)(bnd.w - spacing.x - getTextWidth() - 10 - 1 - 1);
			break;
		}
		switch(alignment){
		case 0:
		case 1:
		case 2:
			ly = spacing.y;
			break;
		case 3:
		case 4:
		case 5:
			// The middle row puts the baseline half the ascent below the centre; for example, h 20
			// and ascent 10 give ly = 15.
			ly = (int)((bnd.h + font.getAscent(style.layout)) * 0.5f);
			break;
		case 6:
		case 7:
		case 8:
			ly = bnd.h - spacing.y - font.getDescent(style.layout);
			break;
		}
		boxx = (int)lx;
		// Text starts 11 pixels right of boxx, which clears the 9-pixel box drawn at boxx+1.
		setTextRect(boxx+11, ly, bnd.w-11, bnd.h);
	}
	static Stroke raisedBevelStroke = CosmicStyle.createBevel(CosmicStyle.gray1, 128, 1, true);
	static Stroke loweredBevelStroke = CosmicStyle.createBevel(CosmicStyle.gray3, 128, 1, false);
	@Override
	public void paint(KWTGraphics g){
		// Layout requested through updateLayout takes effect here, before anything is drawn.
		if(needsUpdateLayout){
			_updateLayout();
		}
		if(backgroundFill != null){
			g.setFill(backgroundFill);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
		}
		g.setFill(new Fill(0,0,51,255));
		// The 9x9 box is centred vertically with its top at h/2-4; for h 20 it spans y 6 to 15.
		g.fillRect(boxx+1f,bnd.h*0.5f-4f,9f,9f,3f);
		g.setStroke(loweredBevelStroke,null);
		g.drawRect(boxx+1f,bnd.h*0.5f-4f,9f,9f,3f);
		if(isSelected()){
			g.setFill(CosmicStyle.orangefill);
			// The 3x3 dot sits 3 pixels in from the box corner, in the middle of the 9x9 box.
			g.fillRect(boxx+1f+3f,bnd.h*0.5f-4f+3f,3f,3f,0f);
		}
		super.paint(g);
	}
	public void mousePressed(MouseEvent e){
		super.mousePressed(e);
		// Pressing shows the button-down frame at once.
		skipFrameTo(FNO_BUTTON_DOWN);
		repaint();
	}
	public void mouseReleased(MouseEvent e){
		super.mouseReleased(e);
		// On release the mouse-in frame is kept only if the pointer is still over the button.
		if(isRollover()){
			skipFrameTo(FNO_MOUSEIN);
		}
		else{
			skipFrameTo(FNO_DEFAULT);
		}
	}
	public void mouseEntered(MouseEvent e){
		super.mouseEntered(e);
		skipFrameTo(FNO_MOUSEIN);
		repaint();
	}
	public void mouseExited(MouseEvent e){
		// Leaving a disabled button shows the disabled frame instead of the default one.
		if(isEnabled()){
			skipFrameTo(FNO_DEFAULT);
		}
		else{
			skipFrameTo(FNO_DISABLED);
		}
		repaint();
	}

	public void setParam(int id, Object value){
		super.setParam(id, value);
		switch(id){
		// Values for id 1001, such as those the motion frames hold, are stored here for paint to
		// use.
		case PARAM_BACKGROUND_FILL:
			backgroundFill = (Fill)value;
			break;
		}
	}

}
