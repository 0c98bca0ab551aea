/*
 * Checkbox that paints a filled and stroked background rectangle, then either a Figure or a
 * texture icon, then its text. Per-frame looks come from a shared Motion whose frames set the
 * background fill, selected fill and stroke through setParam. setScene registers methods on frames
 * 0, 2 and 5 that skip to frames 0, 1 and 3. When a right-button handler is set, it receives mouse
 * events with ID 501 and modifier bit 0x80 before Checkbox handling runs.
 */
package tool.builder;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

public class IconToggleButton extends Checkbox {

	/**
	 * These shared one-element arrays are the values for PARAM_ENABLED, read as bool[0] in
	 * setParam.
	 */
	public static final boolean[] TRUE = {true};
	public static final boolean[] FALSE = new boolean[1];

	public static final int FRAME_DEFAULT = 0;
	public static final int FRAME_DISABLED = 1;
	public static final int FRAME_MOUSEIN = 3;
	
	/**
	 * These are the ids handled in setParam; PARAM_TEXT_COLOR and PARAM_SELECTED_TEXT_COLOR are
	 * only passed on to super.
	 */
	public static final int
	PARAM_TEXT_COLOR = 1000,
	PARAM_SELECTED_TEXT_COLOR = 1001,
	PARAM_BACK_FILL = 1002,
	PARAM_SELECTED_BACK_FILL = 1003,
	PARAM_BACK_STROKE = 1004,
	PARAM_ENABLED = 1005;

	Figure figure;
	Texture tex;
	KWTColor color = null;
	/**
	 * Offset of the texture icon inside the button; it is not used when a figure is painted.
	 */
	float ox, oy;
	
	Rectangle backrect;
	Stroke backstroke;
	Fill backfill, backfillsel;
	
	public IconToggleButton() {
		// The cast selects the Figure-and-CheckboxGroup constructor.
		this(null, (CheckboxGroup)null);
	}

	public IconToggleButton(Figure fig) {
		this(fig, (CheckboxGroup)null);
	}

	public IconToggleButton(Texture texture, KWTColor tint, float x, float y, CheckboxGroup g) {
		super(g);
		this.tex = texture;
		this.color = tint;
		this.ox = x;
		this.oy = y;
		setScene();
	}
	
	public IconToggleButton(Figure fig, CheckboxGroup g) {
		super(g);
		this.figure = fig;
		setScene();
	}
	
	/**
	 * Called by both main constructors after their fields are set; it finishes by moving to
	 * FRAME_DEFAULT.
	 */
	private void setScene() {
		super.setMethod(FRAME_DEFAULT, new KWTMethod().skipTo(0));
		super.setMethod(2, new KWTMethod().skipTo(1));
		super.setMethod(5, new KWTMethod().skipTo(3));
		this.backrect = new Rectangle(0, 0, 0, 0, 2);
		this.backstroke = new Stroke();
		this.backfill = new Fill();
		this.backfill.set(CosmicStyle.gray4fill);
		this.backfillsel = new Fill();
		this.backfillsel.set(CosmicStyle.orangefill);
		addMotion(defaultMotion, this);
		skipFrameTo(FRAME_DEFAULT);
	}
	
	public void setFigure(Figure fig) {
		this.figure = fig;
		repaint();
	}

	

	@Override
	public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
		super.setRect(x, y, w, h, pivx, pivy);
		// Keeps the background rectangle at the local origin and the full size of the button.
		backrect.setRect(0, 0, w, h);
	}

	@Override
	public void paint(KWTGraphics g) {
		// The fill is chosen at paint time from the selection state, so both fills must be kept
		// current.
		if(isSelected()) {
			g.setFill(backfillsel);
		}else {
			g.setFill(backfill);
		}
		g.setStroke(backstroke, null);
		backrect.fill(g);
		backrect.draw(g);
		// A figure takes precedence; the texture is drawn only when figure is null.
		if(figure != null) {
			figure.paint(g);
		}else if(tex != null) {
			if(color != null) {
				g.setColor(color);
			}
			// Blending is switched on only around drawing a texture with alpha bits and switched
			// off again afterwards, so later drawing is not blended.
			if(tex.hasAlphaBits()) {
				g.kglSetEnable(3042, true);//GL_BLEND
				g.kglSetBlend(1);
			}
			tex.draw(ox, oy, tex.getWidth(), tex.getHeight(), g);
			if(tex.hasAlphaBits()) {
				g.kglSetEnable(3042, false);
			}
		}
		drawText(g);
		super.paint(g);
	}

	@Override
	public void setParam(int id, Object value) {
		// super receives every id first; the switch then applies only the ids this class stores,
		// and repaint runs for every id.
		super.setParam(id, value);
		switch(id) {
		case PARAM_BACK_STROKE:
			backstroke.set((Stroke)value);
			break;
		case PARAM_BACK_FILL:
			backfill.set((Fill)value);
			break;
		case PARAM_SELECTED_BACK_FILL:
			backfillsel.set((Fill)value);
			break;
		case PARAM_ENABLED:
			// value must be a boolean array such as TRUE or FALSE, or the cast fails.
			boolean[] bool = ((boolean[])value);
			this.enabled = bool[0];
			break;
		}
		repaint();
	}

	private static final Motion defaultMotion = new Motion();
	static {
		installBasicButtonFrames(defaultMotion);
	}
    /**
     * Frame 0 uses gray2 fill with gray0 stroke, frame 1 uses gray3 with gray2, and FRAME_MOUSEIN
     * uses gray3 with white; the selected fill is orange in all three.
     */
    public static void installBasicButtonFrames(Motion motion) {
    	Stroke graystroke = new Stroke(CosmicStyle.gray0, 1),
    		   graystroke2= new Stroke(CosmicStyle.gray2, 1),
    		   whitestroke = new Stroke(CosmicStyle.white, 1);
    	motion.setFrame(0);
    	motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray2fill);
    	motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, graystroke);
		motion.setFrame(1);
    	motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray3fill);
    	motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, graystroke2);
		motion.setFrame(FRAME_MOUSEIN);
    	motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray3fill);
    	motion.setParam(PARAM_SELECTED_BACK_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_STROKE, whitestroke);
    }
    
    RightButtonHandler rightButtonHandler = null;
    
    public void setRightButtonHandler(RightButtonHandler handler) {
    	this.rightButtonHandler = handler;
    }
    
    @Override
	protected boolean processMouseEvent(MouseEvent e) {
    	// When a handler is set, events with ID 501 and modifier bit 0x80 go only to the handler
    	// and are consumed; all other events go to Checkbox handling.
    	if(rightButtonHandler != null &&
    	   e.getID() == 501 &&
    	   (e.getModifiers() & 0x80) != 0) {
    		rightButtonHandler.doProc(e);
    		e.consume();
    		return true;
    	}else {
        	return super.processMouseEvent(e);
    	}
    }
    
}
