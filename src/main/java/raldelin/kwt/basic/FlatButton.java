/*
 * Draws a button as a back rectangle with an inner and an outer outline and an inset body
 * rectangle, with the label and icon centered inside the body. Its look comes from a Motion whose
 * frames 0 to 4 feed fills, strokes and the body offset into setParam. setMethod links button
 * states to those frames. Layout is lazy: updateLayout only raises a flag, and paint recomputes
 * the back rect, body rect, icon and text positions before drawing.
 */
package raldelin.kwt.basic;

import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Button;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;

public
class FlatButton extends Button{

	public static
	final int	
		FRAME_DEFAULT	= 0,
		FRMAE_HIGHLIGHT	= 1,
		FRAME_DISABLED	= 2,
		FRAME_MOUSEIN	= 3,
		FRAME_BUTTON_DOWN	= 4;
		
	public static
	final int
		PARAM_BODY_FILL				= 1001,
		PARAM_BACK_ISTROKE			= 1002,
		PARAM_BACK_OSTROKE			= 1003,
		PARAM_BACK_FILL				= 1004,
		PARAM_BODY_RECT_OFFSET		= 1005;	

	/**
	 * Offset applied to the component bounds to get the body: x and y are the body origin, and w
	 * and h are added to the width and height, so (2,2,-4,-4) on a 50x20 button gives a body of
	 * (2,2,46,16).
	 */
	protected final Rect2D bodyRectOffset;	
	protected final Rectangle backrect;
	protected final Fill backfill;
	protected final Stroke backostroke, backistroke;
	protected final Rectangle bodyrect;
	protected final Fill bodyfill;

	/**
	 * Starts true so the first paint computes the layout; updateLayout only sets it, and paint
	 * clears it after _updateLayout has run.
	 */
	private boolean needsUpdateLayout = true;

	public FlatButton(){
		this("");
	}

	public FlatButton(String label){
		super(label);	

		bodyRectOffset = new Rect2D();

		backrect = new Rectangle(0f, 0f, 0f, 0f, 1f);
		backfill = new Fill();

		bodyrect = new Rectangle(0f, 0f, 0f, 0f, 1f);
		bodyfill = new Fill();

		backostroke = new Stroke();
		backostroke.setStrokeType(0);

		backistroke = new Stroke();
		backistroke.setStrokeType(0);

		// Each state method jumps straight to a frame: FRMAE_HIGHLIGHT reuses the frame 0 look,
		// and the method mapped to 3 plays the "click" sound before jumping to the pressed frame.
		setMethod(FRAME_DEFAULT, new KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(FRAME_DISABLED, new KWTMethod().skipTo(FRAME_DISABLED));
		setMethod(FRMAE_HIGHLIGHT, new KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(5, new KWTMethod().skipTo(FRAME_MOUSEIN));
		setMethod(3, new KWTMethod().playSound("click", 1f, 1f).skipTo(FRAME_BUTTON_DOWN));

		// createMotion is called from this constructor, so an override runs before a subclass's
		// own field initializers.
		addMotion(createMotion(), this);

		skipFrameTo(FRAME_DEFAULT);

		
		Hashtable<String, KWTMethod> m = new Hashtable<String, KWTMethod>();

		// The "blink" method plays and then skips back to frame 0.
		m.put("blink", new KWTMethod().play(0, 2, 20, 5, true).skipTo(0f));
		setMethods(m);
		
	}

	protected Motion createMotion(){
		Motion motion = new Motion();
		
		Rect2D r0 = new Rect2D(2f, 2f, -4f, -4f);

		motion.setFrame(0f);
		motion.setTween(false);
		motion.setParam(13, CosmicStyle.gray1);
		motion.setParam(PARAM_BODY_RECT_OFFSET, r0);
		motion.setParam(PARAM_BODY_FILL, CosmicStyle.gray4fill);
		motion.setParam(PARAM_BACK_ISTROKE, null);
		motion.setParam(PARAM_BACK_OSTROKE, new Stroke(CosmicStyle.gray0, 2f));
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray4fill);

		motion.setFrame(1f);
		motion.setTween(false);
		motion.setParam(PARAM_BODY_RECT_OFFSET, r0);
		motion.setParam(PARAM_BODY_FILL, CosmicStyle.orangefill);
		motion.setParam(PARAM_BACK_ISTROKE, null);
		motion.setParam(PARAM_BACK_OSTROKE, new Stroke(CosmicStyle.white, 2f));
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray4fill);

		motion.setFrame(2f);
		motion.setTween(false);
		motion.setParam(PARAM_BODY_RECT_OFFSET, r0);
		motion.setParam(PARAM_BODY_FILL, CosmicStyle.gray3fill);
		motion.setParam(PARAM_BACK_ISTROKE, null);
		motion.setParam(PARAM_BACK_OSTROKE, new Stroke(CosmicStyle.gray0, 2f));
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray3fill);

		motion.setFrame(3f);
		motion.setTween(false);
		motion.setParam(PARAM_BODY_RECT_OFFSET, r0);
		motion.setParam(PARAM_BODY_FILL, CosmicStyle.gray4fill);
		motion.setParam(PARAM_BACK_ISTROKE, new Stroke(CosmicStyle.white, 1f));
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray4fill);

		// Frame 4 uses the offset (2,4,-4,-6), so on a 50x20 button the body becomes (2,4,46,14).
		// That is 2 units lower and shorter than in the other frames, and the gray0 back fill
		// shows above it.
		motion.setFrame(4f);
		motion.setTween(false);
		motion.setParam(PARAM_BODY_RECT_OFFSET, new Rect2D(2f, 4f, -4f, -6f));
		motion.setParam(PARAM_BODY_FILL, CosmicStyle.gray3fill);
		motion.setParam(PARAM_BACK_ISTROKE, null);
		motion.setParam(PARAM_BACK_FILL, CosmicStyle.gray0fill);

		return motion;
	}

	@Override
	public void updateLayout(){
		needsUpdateLayout = true;
	}

	protected void _updateLayout(){
		// The back rect is inset 2 on every side, whatever the body offset is.
		backrect.setRect(2f, 2f, bnd.w-4f, bnd.h-4f);

		float bx, by, bw, bh;
		bx = bodyRectOffset.x;
		by = bodyRectOffset.y;
		bw = bnd.w + bodyRectOffset.w;
		bh = bnd.h + bodyRectOffset.h;
		bodyrect.setRect(bx, by, bw, bh);	

		Vector2D tvec = new Vector2D();
		textFigure.getTextBounds(tvec);

		Rect2D trect = new Rect2D();
		icon.getRect(trect);

		// Content width is text width plus icon width plus gap. With cw 30 in a body 46 wide at bx
		// 2, x = (int)(16*0.5) + 2 = 10; the int cast snaps the centering offset to whole units.
		float cw = tvec.x + trect.w + getIconTextGap();
		float x;
		// center icon and text inside the body
		x = (int)((bw-cw)*0.5f); x += bx;
		float y = (int)((bh-trect.h)*0.5f); y += by;

		// icon
		icon.setRect(x, y, trect.w, trect.h);
		// text
		x += trect.w + getIconTextGap();
		// The text rect spans the full body height from by, so only the icon is centered
		// vertically here.
		setTextRect(x, by, tvec.x, bh);

	}

	@Override
	public void paint(KWTGraphics g){
		if(needsUpdateLayout){
			_updateLayout();
			needsUpdateLayout = false;
		}

		// Back fill goes first, then the body fill over it, then the back outline so it stays
		// above the body; super.paint then draws the label and icon on top.
		g.setFill(backfill);
		backrect.fill(g);

		g.setFill(bodyfill);
		bodyrect.fill(g);

		g.setStroke(backistroke, backostroke);
		backrect.draw(g);

		super.paint(g);
	}




	@Override
	public void setParam(int id, Object o){
		switch(id){
		// Style values go into the existing final objects through set. Any other id, such as the
		// 13 set in frame 0, falls through to the superclass.
		case PARAM_BODY_FILL:
			bodyfill.set((Fill)o);
			break;

		case PARAM_BACK_ISTROKE:
			backistroke.set((Stroke)o);
			break;

		case PARAM_BACK_OSTROKE:
			backostroke.set((Stroke)o);
			break;

		case PARAM_BACK_FILL:
			backfill.set((Fill)o);
			break;
		case PARAM_BODY_RECT_OFFSET:
			// A new body offset changes the geometry, so layout is marked dirty for the next
			// paint.
			bodyRectOffset.set((Rect2D)o);
			updateLayout();
			break;

		default:				
			super.setParam(id, o);
			break;
		}
		repaint();
	}


}
