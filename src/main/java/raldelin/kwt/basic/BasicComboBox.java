/*
 * Draws a closed combo box as a bordered rectangle showing the selected item, next to a drop-down
 * button with a triangle, and shows its items in a list inside a popup pane. One list panel is
 * created in the constructor and reused. createPopupMenu refills it from items on each open,
 * places the popup over the box, and registers the shared PopupMouseHandler. That handler commits
 * a changed selection when the list is released and closes the popup; a modal press or release on
 * the popup also closes it. Per-frame colours and offsets come from a static Motion through
 * setParam.
 */
package raldelin.kwt.basic;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Motion;
import raldelin.kwt.PopupPane;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class BasicComboBox extends ComboBox {
	Rectangle backrect;
	Fill backfill;
	Stroke backistroke, backostroke;

	Rectangle buttonrect;
	Fill buttonfill;
	Stroke buttonstroke;
	Fill trifill;

	TextFigure textFigure;
	KWTColor textcolor = new KWTColor();
	/**
	 * Initialised before the constructor body runs, so it already exists when the constructor adds
	 * it to the list.
	 */
	PopupMouseHandler pmh = createPopupMouseHandler();
	/**
	 * Used by setRect, paint and drawButton to divide the box between the text area and the
	 * button.
	 */
	float buttonWidth = 20;
	
	/**
	 * popup is replaced on each open and set to null when a modal press or release closes it.
	 */
	PopupPane popup; ListPanel list;

	public BasicComboBox() {
		textFigure = new TextFigure();
		textFigure.setAlignment ( 3 );

		backrect = new Rectangle ( 0, 0, 0, 0, 2 );
		backfill = new Fill ( CosmicStyle.gray0 );
		backistroke = new Stroke ( 1, CosmicStyle.gray2, 1, 0 );
		backostroke = new Stroke ( 0, CosmicStyle.white, 1, 0 );

		buttonrect = new Rectangle ( 0, 0, 0, 0, 2 );
		buttonfill = new Fill ( CosmicStyle.gray3 );
		buttonstroke = new Stroke ( 2, new KWTColor ( 103, 98, 82, 102 ), 1, 0.785f );
		trifill = new Fill ( 255, 255, 255, 255 );
		list = createListPanel();
		list.addMouseListener ( pmh );

		// Method id 0 maps to FRAME_DEFAULT, 2 to FRAME_DISABLED, 3 to FRAME_MOUSE_DOWN and 5 to
		// FRAME_MOUSE_IN.
		setMethod ( 0, new KWTMethod().skipTo ( 0 ) );
		setMethod ( 2, new KWTMethod().skipTo ( 1 ) );
		setMethod ( 3, new KWTMethod().skipTo ( 2 ) );
		setMethod ( 5, new KWTMethod().skipTo ( 3 ) );

		// The static initializer has finished before any constructor runs, so defaultMotion is set
		// here.
		addMotion ( defaultMotion, this );
	}

	public void setRect ( float x, float y, float w, float h, float px, float py ) {
		backrect.setRect ( 0, 0, w, h );
		// E.g. w 120 and h 24 put the button at x 99, y 1, 20 by 22, and the text area at 1 to 98,
		// 22 high.
		buttonrect.setRect ( w - buttonWidth - 1, 1, buttonWidth, h - 2 );
		textFigure.setRect ( 1, 1, w - buttonWidth - 2, h - 2 );
		textFigure.updateLayout();

		super.setRect ( x, y, w, h, px, py );
	}

	public void paint ( KWTGraphics g ) {
		g.setFill ( backfill );
		g.setStroke ( backistroke, backostroke );
		backrect.fill ( g );
		backrect.draw ( g );

		final Object item = getSelectedItem();

		if ( item != null ) {
			// The selected item is drawn with the list's own cell renderer so the closed box
			// matches the popup rows; its rect is the text area, moved by the text offset.
			final Figure c = list.getListCellRenderer().getListCellRendererFigure ( list, item, getSelectedIndex(), 0 );
			c.setRect ( 1 + textOffset.x, 1 + textOffset.y, bnd.w - ( buttonWidth + 2 ), bnd.h - 2 );
			c.paint ( g );
		}

		// The button is drawn after the item, so it covers any text that runs into it.
		drawButton ( g );
		super.paint ( g );
	}

	/**
	 * ドロップダウンボタンと下向きの三角形を描画します。
	 */
	protected void drawButton ( KWTGraphics g ) {
		g.setFill ( buttonfill );
		g.setStroke ( buttonstroke, null );
		buttonrect.fill ( g );
		buttonrect.draw ( g );
		g.setFill ( trifill );
		// E.g. w 120, h 24 gives cx 109, cy 12. The triangle then spans 105 to 113 across at y 11
		// and points down to (109, 15).
		final int cx = ( int )( bnd.w - buttonWidth * 0.5f ) - 1, cy = ( int )( bnd.h * 0.5f );
		g.beginFill();
		g.processFill ( cx + 4, cy - 1 );
		g.processFill ( cx - 4, cy - 1 );
		g.processFill ( cx, cy + 3 );
		g.endFill();
	}

	public ListPanel getListPanel() { return list; }

	public void setParam ( int id, Object value ) {
		// The superclass sees every id first; the local ids below then update this box's drawing
		// objects.
		super.setParam ( id, value );
		switch ( id ) {
			case PARAM_TEXT_COLOR:
				// The text colour also tints the triangle, so both dim together in the disabled
				// frame.
				textFigure.setColor ( textcolor.set ( ( KWTColor )value ) );
				trifill.setColor ( ( KWTColor )value );
				repaint();
				break;
				
			case PARAM_BUTTON_FILL:
				buttonfill.set ( ( Fill )value );
				repaint();
				break;

			case PARAM_BUTTON_BORDER_STROKE:
				buttonstroke.set ( ( Stroke )value );
				repaint();
				break;
				
			case PARAM_TEXT_LOCATION_OFFSET:
				// Frames that pass null reset the offset to tpv; only the mouse-down frame sets
				// (0, 1).
				textOffset = ( value instanceof Vector2D ? ( Vector2D )value : tpv );
				repaint();
				break;

			case PARAM_BACKGROUND_OUTER_STROKE:
				backostroke.set ( ( Stroke )value );
				repaint();
				break;
		}
	}

	/**
	 * tpv is the fallback offset object and is never changed here, so textOffset always returns to
	 * the same vector.
	 */
	Vector2D tpv = new Vector2D();
	Vector2D textOffset = tpv;

	private static final int FRAME_DEFAULT = 0;
	private static final int FRAME_DISABLED = 1;
	private static final int FRAME_MOUSE_DOWN = 2;
	private static final int FRAME_MOUSE_IN = 3;
	private static final int PARAM_TEXT_COLOR = 1000;
	private static final int PARAM_BUTTON_FILL = 1001;
	private static final int PARAM_BUTTON_BORDER_STROKE = 1002;
	private static final int PARAM_TEXT_LOCATION_OFFSET = 1003;
	private static final int PARAM_BACKGROUND_OUTER_STROKE = 1004;

	private static final Motion defaultMotion;
	static {
		Motion motion = new Motion();

		motion.setFrame ( FRAME_DEFAULT );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.white );
		motion.setParam ( PARAM_BUTTON_FILL, CosmicStyle.gray3fill );
		motion.setParam ( PARAM_BUTTON_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.gray3, 0x80, 1, true ) );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, null );
		motion.setParam ( PARAM_BACKGROUND_OUTER_STROKE, null );

		motion.setFrame ( FRAME_DISABLED );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.gray2 );
		motion.setParam ( PARAM_BUTTON_FILL, CosmicStyle.gray3fill );
		motion.setParam ( PARAM_BUTTON_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.gray3, 0x20, 1, true ) );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, null );
		motion.setParam ( PARAM_BACKGROUND_OUTER_STROKE, null );

		motion.setFrame ( FRAME_MOUSE_DOWN );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.white );
		motion.setParam ( PARAM_BUTTON_FILL, CosmicStyle.orangefill );
		motion.setParam ( PARAM_BUTTON_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.orange, 0x80, 1, false ) );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, new Vector2D ( 0, 1 ) );
		motion.setParam ( PARAM_BACKGROUND_OUTER_STROKE, null );

		motion.setFrame ( FRAME_MOUSE_IN );
		motion.setParam ( PARAM_TEXT_COLOR, CosmicStyle.white );
		motion.setParam ( PARAM_BUTTON_FILL, CosmicStyle.orangefill );
		motion.setParam ( PARAM_BUTTON_BORDER_STROKE, CosmicStyle.createBevel ( CosmicStyle.orange, 0x80, 1, true ) );
		motion.setParam ( PARAM_TEXT_LOCATION_OFFSET, null );
		motion.setParam ( PARAM_BACKGROUND_OUTER_STROKE, new Stroke ( CosmicStyle.white, 1 ) );

		defaultMotion = motion;
	}

	protected Container createPopupMenu ( Container rc ) {
		// With no items no popup is built and null is returned.
		if ( getItemSize() > 0 ) {
			list.removeAllItems();
			list.addAllItems ( items );
			// currentindex may be -1 for no selection; Math.max on the next line keeps the row
			// lookup at index 0 or above.
			list.setSelectedIndex ( currentindex );
			list.setScrollSelectable ( false );
			final Rect2D r = list.getItemRect ( Math.max ( 0, currentindex ) );
			// The rect takes the full box width. The row's y is kept in cy and r.y is set to 0
			// before the rect is transformed to global coordinates, so setLayout gets both the box
			// position and the row offset.
			r.w = bnd.w;
			float cy = r.y;
			r.y = 0;
			getGlobalMatrix ( new KWTMatrix() ).transform ( r );
			popup = createPopupPane();
			popup.setContent ( list );
			popup.setLayout ( r, cy, rc );
			// The same handler is registered on every open, both as an ordinary and as a modal
			// listener.
			popup.addMouseListener ( pmh );
			popup.addModalMouseListener ( pmh );
			return popup;
		}

		return null;
	}

	protected PopupPane createPopupPane() { return new BasicPopupPane(); }

	protected ListPanel createListPanel() { return new BasicListPanel(); }
	
	protected class PopupMouseHandler extends MouseAdaptor {
		public void mouseEntered ( MouseEvent e ) { if ( e.getSource() == list ) { list.requestDrag(); } }

		public void mouseReleased ( MouseEvent e ) {
			if ( e.getSource() == list ) {
				final Object item = list.getSelectedItem();
				final int index = list.getSelectedIndex();
	
				if ( item != null ) {
					// An event is posted only when the chosen row differs from the current one;
					// releasing on the same row just closes the popup.
					if ( index != currentindex ) {
						currentindex = index;
						postItemEvent ( item, 1 );
					}
				}
	
				// Closes the popup even when no item is selected.
				hidePopup();
			}
		}

		public void mousePressedModal ( MouseEvent e ) {
			if ( e.getSource() == popup ) {
				hidePopup();
				popup = null;
			}
		}

		public void mouseReleasedModal ( MouseEvent e ) {
			if ( e.getSource() == popup ) {
				hidePopup();
				popup = null;
			}
		}
	}
	/**
	 * Called from a field initializer, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	protected PopupMouseHandler createPopupMouseHandler() { return new PopupMouseHandler(); } 
}
