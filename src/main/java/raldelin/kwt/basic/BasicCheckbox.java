/*
 * A radio-style checkbox that draws a round bevelled check mark, a yellow dot and tint when
 * selected, and a highlighted backdrop. Text and outline colours come from one static Motion
 * shared by all instances and are set through setParam. The text colour is chosen at paint time
 * from the selected state.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.Stroke;
import raldelin.kwt.StrokeSet;
import raldelin.kwt.TextStyle;

public class BasicCheckbox extends Checkbox {
	StrokeSet backstroke;
	Stroke checkis, checkos;
	Fill backfill, checkfill;
	KWTColor nrmcolor = new KWTColor();
	KWTColor selcolor = new KWTColor();
	
	/**
	 * Starts false, so the text rect is placed only after updateLayout has been called.
	 */
	private boolean needsUpdateLayout = false;

	private static final int FRAME_DEFAULT = 0;
	private static final int FRAME_DISABLED = 1;
	private static final int FRAME_MOUSEIN = 2;

	private static final int PARAM_BACKSTROKE = 1001;
	private static final int PARAM_TEXT_COLOR = 1002;
	private static final int PARAM_TEXT_SELECTED_COLOR = 1003;

	/**
	 * Built once at class load and attached to every instance, so each checkbox receives the same
	 * parameter objects.
	 */
	private static Motion defaultMotion;
	static {
		Motion motion = new Motion();

		motion.setFrame ( FRAME_DEFAULT );
		motion.setParam ( PARAM_BACKSTROKE, null );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.gray4 );
		motion.setParam ( PARAM_TEXT_SELECTED_COLOR, CosmicStyle.gray5 );

		motion.setFrame ( FRAME_DISABLED );
		motion.setParam ( PARAM_BACKSTROKE, null );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.gray3 );
		motion.setParam ( PARAM_TEXT_SELECTED_COLOR, CosmicStyle.gray3 );

		motion.setFrame ( FRAME_MOUSEIN );
		// Only the hover frame gives a 1-wide yellow outline; the other frames pass null.
		motion.setParam ( PARAM_BACKSTROKE, new StrokeSet ( new Stroke ( CosmicStyle.yellow, 1 ), null ) );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.gray5 );
		motion.setParam ( PARAM_TEXT_SELECTED_COLOR, CosmicStyle.white );
		defaultMotion = motion;
	}
	
	public BasicCheckbox () {
		this ( "", null );
	}

	public BasicCheckbox ( String s ) {
		this ( s, null );
	}

	public BasicCheckbox ( String s, CheckboxGroup g ) {
		super ( g );
		
		setText ( s );
		setTextAlignment ( 3 );
		textFigure.setTextStyle ( new TextStyle( "C21small" ), null );
		textFigure.setAlignment( 3 );
		backstroke = new StrokeSet();
		backfill = CosmicStyle.gray4fill;
		checkfill = new Fill ( CosmicStyle.gray0 );
		checkis = CosmicStyle.createBevel ( CosmicStyle.gray3, 0x50, 3, false );
		checkos = CosmicStyle.createBevel ( CosmicStyle.gray2, 0x50, 1, true );
		
		setIconTextGap ( 5 );
		// Method id 0 shows the default frame, 2 shows the disabled frame and 5 shows the hover
		// frame.
		setMethod ( 0, new KWTMethod().skipTo ( FRAME_DEFAULT ) );
		setMethod ( 2, new KWTMethod().skipTo ( FRAME_DISABLED ) );
		setMethod ( 5, new KWTMethod().skipTo ( FRAME_MOUSEIN ) );
		addMotion ( defaultMotion, this );
		
		skipFrameTo ( FRAME_DEFAULT );
	}
	
	public void updateLayout() {
		needsUpdateLayout = true;
	}
	
	protected void _updateLayout() {
		// Text starts 18 in, clear of the 12-wide circle drawn at x 2.
		setTextRect ( 18, 0, bnd.w, bnd.h );
		needsUpdateLayout = false;
	}

	public void paint ( KWTGraphics g ) {
		if ( needsUpdateLayout ) { _updateLayout(); }
		
		// 3042: blending
		g.kglSetEnable ( 3042, true );

		if ( isSelected() ) {
			g.kglSetBlend ( 3 );
			g.setFill ( backfill );
			g.fillRect ( 0, 0, bnd.w, bnd.h, 2 );
		}

		// Centres the 12-high circle; e.g. bnd.h 20 gives 10 - 6 = 4, so the circle spans 4 to 16.
		float _y = ( int )( ( bnd.h ) * 0.5f ) - 6;
		g.kglSetBlend ( 1 );
		g.setFill ( checkfill );
		g.setStroke ( checkis, checkos );

		g.fillCircle ( 2, _y, 12, 12 );
		g.drawCircle ( 2, _y, 12, 12 );

		if ( isSelected() ) {
			g.kglSetBlend ( 2 );
			g.setFill ( CosmicStyle.yellowfill );
			// The 4×4 dot at offset 4 sits in the middle of the 12×12 circle (2+4 = 6 to 10,
			// centre 8 = 2+6).
			g.fillCircle ( 6, _y + 4, 4, 4 );
			// A second fill over the whole circle using blend mode 2, which tints it along with
			// the dot.
			g.setFill ( 0.5f, 0.4f, 0.0f, 1 );
			g.fillCircle ( 2, _y, 12, 12 );
		}

		g.kglSetEnable ( 3042, false );
		g.setStroke ( backstroke.i, backstroke.o );
		g.drawRect ( 0, 0, bnd.w, bnd.h, 2 );

		// Picked on every paint, so toggling the selection needs no setParam call.
		textFigure.setColor ( isSelected() ? selcolor : nrmcolor );
		super.paint ( g );
	}

	public void setParam ( int id, Object value ) {
		// Every id goes to the superclass first; the three local ids are then applied here as
		// well.
		super.setParam ( id, value );
		switch ( id ) {
			case PARAM_BACKSTROKE:
				backstroke.set ( ( StrokeSet )value );
				repaint();
				break;

			case PARAM_TEXT_COLOR:
				nrmcolor.set ( ( KWTColor )value );
				repaint();
				break;
				
			case PARAM_TEXT_SELECTED_COLOR:
				selcolor.set ( ( KWTColor )value );
				repaint();
				break;
		}
	}
}
