/*
 * Draws a button as a rounded rectangle with a fill and inner and outer strokes, behind the icon
 * and text that the superclass paints. Its look comes from a Motion holding one parameter set per
 * frame, and the constructor maps method ids to those frames. setParam writes values for the
 * PARAM_ ids into the button's own fill, stroke and offset objects and repaints. Layout is
 * deferred: updateLayout only raises a flag, and the next paint recomputes the rectangle and
 * centres the icon and text.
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
import raldelin.kwt.Stroke;

public class BasicButton extends Button {
	/**
	 * Frame indices used both by the Motion built in createMotion and by the skipTo targets in the
	 * constructor.
	 */
	public static final int FRAME_DEFAULT = 0;
	public static final int FRAME_HILIGHT = 1;
	public static final int FRAME_DISABLED = 2;
	public static final int FRAME_MOUSEIN = 3;
	public static final int FRAME_BUTTON_DOWN = 4;
	/**
	 * Parameter ids from 1001 up are handled in setParam; any other id, such as 13 in
	 * createMotion, goes to the superclass.
	 */
	public static final int PARAM_BODY_FILL = 1001;
	public static final int PARAM_BODY_BORDER_STROKE = 1002;
	public static final int PARAM_BACKGROUND_STROKE = 1003;
	public static final int PARAM_TEXT_LOCATION_OFFSET = 1004;
	/**
	 * These objects are final and are changed in place through set, so paint always reads the same
	 * instances.
	 */
	protected final CRectangle backrect;
	protected final Fill backfill;
	protected final Stroke backistroke, backostroke;
	protected final Vector2D offset;
	/**
	 * Starts true so the first paint lays out the rectangle, icon and text before drawing.
	 */
	private boolean needsUpdateLayout = true;
	
	public BasicButton () {
		this ( "" );
	}
	
	public BasicButton ( String s ) {
		this ( s, true, true, true, true );
	}
	
	public BasicButton ( String s, boolean tlrounded, boolean trrounded, boolean blrounded, boolean brrounded ) {
		super ( s );
		
		// The four flags choose which corners are rounded, each with corner value 2.
		backrect = new CRectangle ( 0, 0, 0, 0, 2, tlrounded, trrounded, blrounded, brrounded );
		backfill = new Fill();
		backistroke = new Stroke();
		backostroke = new Stroke();
		offset = new Vector2D();
		
		// Method ids map to frames: 3 plays "click" and then shows FRAME_BUTTON_DOWN (4), 5 shows
		// FRAME_MOUSEIN (3), and 2 shows FRAME_DISABLED.
		setMethod ( FRAME_DEFAULT, new KWTMethod().skipTo ( 0 ) );
		setMethod ( FRAME_DISABLED, new KWTMethod().skipTo ( 2.0f ) );
		setMethod ( FRAME_HILIGHT, new KWTMethod().skipTo ( 0 ) );
		setMethod ( 5, new KWTMethod().skipTo ( 3 ) );
		setMethod ( 3, new KWTMethod().playSound ( "click", 1, 1 ).skipTo ( 4 ) );
		
		addMotion ( createMotion(), this );

		// Runs after the motion is attached, so frame 0's parameters are the ones in effect at
		// start.
		skipFrameTo ( 0 );
		Hashtable methods = new Hashtable();
		// The named method "blink" plays from frame 0 to frame 2 with the arguments 20, 5, true,
		// then returns to frame 0.
		methods.put ( "blink", new KWTMethod().play ( FRAME_DEFAULT, FRAME_DISABLED, 20, 5, true ).skipTo ( 0 ) );
		setMethods ( methods );
	}

	protected Motion createMotion () {
		Motion motion = new Motion();
		// A single stroke instance is used as the outer stroke in all five frames.
		Stroke backgroundStroke = new Stroke ( CosmicStyle.border, 1.0f );
		Vector2D origin = new Vector2D ( 0, 0 );

		motion.setFrame ( FRAME_DEFAULT );
		motion.setTween ( false );
		motion.setParam ( 13, CosmicStyle.white );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, origin );
		motion.setParam ( PARAM_BODY_FILL, CosmicStyle.gray3fill );
		motion.setParam ( PARAM_BODY_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.gray3, 0x70, 1, true ) );
		motion.setParam ( PARAM_BACKGROUND_STROKE, backgroundStroke );
		
		motion.setFrame ( FRAME_HILIGHT );
		motion.setTween ( false );
		motion.setParam ( 13, CosmicStyle.white );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, origin );
		motion.setParam ( PARAM_BODY_FILL, CosmicStyle.orangefill );
		motion.setParam ( PARAM_BODY_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.orange, 0x70, 1, true ) );
		motion.setParam ( PARAM_BACKGROUND_STROKE, backgroundStroke );

		motion.setFrame ( FRAME_DISABLED );
		motion.setTween ( false );
		motion.setParam ( 13, CosmicStyle.gray2 );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, origin );
		motion.setParam ( PARAM_BODY_FILL, CosmicStyle.gray3fill );
		motion.setParam ( PARAM_BODY_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.gray3, 0x20, 1, true ) );
		motion.setParam ( PARAM_BACKGROUND_STROKE, backgroundStroke );
		
		motion.setFrame ( FRAME_MOUSEIN );
		motion.setTween ( false );
		motion.setParam ( 13, CosmicStyle.white );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, origin );
		motion.setParam ( PARAM_BODY_FILL, CosmicStyle.orangefill );
		motion.setParam ( PARAM_BODY_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.orange, 0x70, 1, true ) );
		motion.setParam ( PARAM_BACKGROUND_STROKE, backgroundStroke );

		motion.setFrame ( FRAME_BUTTON_DOWN );
		motion.setTween ( false );
		motion.setParam ( 13, CosmicStyle.white );
		// Only the pressed frame shifts the text 1 down and uses a bevel with its last argument
		// false, which gives a sunken look against the others.
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, new Vector2D ( 0, 1.0f ) );
		motion.setParam ( PARAM_BODY_FILL, CosmicStyle.orangefill );
		motion.setParam ( PARAM_BODY_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.orange, 0x70, 1, false ) );
		motion.setParam ( PARAM_BACKGROUND_STROKE, backgroundStroke );

		return motion;
	}

	public void paint ( KWTGraphics g ) {
		if ( needsUpdateLayout ) {
			_updateLayout();
			needsUpdateLayout = false;
		}
		
		g.setFill ( backfill );
		backrect.fill ( g );
		// The rectangle is filled first and then stroked, so the border draws over the fill's
		// edge.
		g.setStroke ( backistroke, backostroke );
		backrect.draw ( g );
		super.paint ( g );
	}
	
	public void updateLayout() {
		needsUpdateLayout = true;
	}
	
	protected void _updateLayout() {
		// The body is inset 1 on every side.
		backrect.setRect ( 1, 1, bnd.w - 2, bnd.h - 2 );
		Vector2D tvec = new Vector2D();
		textFigure.getTextBounds ( tvec );
		Rect2D trect = new Rect2D();
		icon.getRect( trect );

		// The combined width of icon, gap and text is centred; e.g. w 100, text 40, icon 16, gap 4
		// gives cw 60, so the icon sits at x 20 and the text at 20+16+4 = 40.
		final float cw = tvec.x + trect.w + getIconTextGap();
		// The cast drops the fraction so positions land on whole units before the offset is added.
		float x = ( int )( ( bnd.w - cw ) * 0.5f ); x += offset.x;
		float y = ( int )( ( bnd.h - trect.h ) * 0.5f ); y += offset.y;
		icon.setRect ( x, y, trect.w, trect.h );
		x+= ( trect.w + getIconTextGap() );
		// The text rect spans the inner height and moves down with offset.y only, since its x
		// already includes offset.x.
		setTextRect ( x, 1 + offset.y, tvec.x, bnd.h - 2 );
	}
	
	public void setParam ( int id, Object value ) {
		switch ( id ) {
			case PARAM_BODY_FILL:
				backfill.set ( ( Fill )value );
				break;
				
			case PARAM_BODY_BORDER_STROKE:
				backistroke.set ( ( Stroke )value );
				break;

			case PARAM_BACKGROUND_STROKE:
				backostroke.set ( ( Stroke )value );
				break;

			case PARAM_TEXT_LOCATION_OFFSET:
				offset.set ( ( Vector2D )value );
				// A new offset moves the icon and text, so the layout is marked stale.
				updateLayout();
				break;

			default:
				super.setParam ( id, value );
				break;
		}
		
		// Repaints for every id, including those passed to the superclass.
		repaint();
	}
}
