/*
 * Supplies the concrete widgets for ArchiveDialog: each protected factory method returns a Basic
 * or Flat implementation, so subclasses can restyle the dialog by overriding one method. The
 * constructor also builds a rounded, filled, double-stroked background figure. setRect resizes it
 * and paint draws it before the superclass content.
 */
package raldelin.kwt.basic;

import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Button;
import raldelin.kwt.ComboBox;
import raldelin.kwt.ConfirmDialog;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ListPanel;
import raldelin.kwt.MessageWindow;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextInput;
import raldelin.kwt.TextStyle;

/**
 * デフォルト実装の ArchiveDialog のための Basic デフォルト実装です。
 */
public class BasicArchiveDialog extends ArchiveDialog {
	/**
	 * Built once in the constructor. The null checks in setRect and paint cover any call that
	 * arrives before this assignment, such as one made from the superclass constructor.
	 */
	Figure backgroundFigure;

	public BasicArchiveDialog ( final String target, final Resource root, final int typemask ) {
		super ( target, root, typemask );
		
		backgroundFigure = createBackgroundFigure();
	}

	public void setRect ( float x, float y, float w, float h, float pivx, float pivy ) {
		// The background sits at the local origin with the dialog's own size, because it is
		// painted in the dialog's coordinate space. The pivot is not used for it.
		if ( backgroundFigure != null ) { backgroundFigure.setRect ( 0, 0, w, h ); }
		super.setRect ( x, y, w, h, pivx, pivy );
	}
	
	public void paint ( KWTGraphics g ) {
		// Painting the background before super.paint keeps it underneath the dialog's children.
		if ( backgroundFigure != null ) { backgroundFigure.paint ( g ); }
		super.paint ( g );
	}

	/**
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected Button createButton ( final String text ) { return new FlatButton ( text ); }

	/**
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected Button createUpFolderButton () {
		// A single-character label whose glyph comes from the "C21wide" text style set on the next
		// line.
		BasicButton bb = new BasicButton ( String.valueOf ( (char)4 ) );
		bb.setTextStyle ( new TextStyle ( "C21wide" ) );
		return bb;
	}

	/**
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected TextInput createTextField ( final String pathname ) { return new BasicTextField ( pathname ); }

	/**
	 * ListPanel の作成。<p>
	 * 
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected ListPanel createListPanel () {
		// The panel is keyed by the fully qualified name of Resource.
		ListPanel listPanel = new BasicListPanel ( Resource.class.getName() );
		return listPanel;
	}

	/**
	 * ComboBox の作成。<p>
	 * 
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected ComboBox createPopupMenu () {
		BasicComboBox popup = new BasicComboBox();
		// The popup's rows are drawn by the resource cell renderer instead of the panel's default
		// one.
		popup.getListPanel().setListCellRenderer ( new BasicListPanel.ResourceListCellRenderer() );
		return popup;
	}

	/**
	 * ScrollPane の作成。<p>
	 * 
	 * このヘルパーメソッドは ArchiveDialog サブクラスの UI のカスタマイズのために用意されています。
	 */
	protected ScrollPane createScrollPane ( final boolean vsb, final boolean hsb ) { return new BasicScrollPane ( vsb, hsb ); }

	/**
	 * デフォルトの Window Figure の作成。
	 */
	private Figure createBackgroundFigure () {
		final DrawingFigure figure = new DrawingFigure();
		// The rectangle starts at zero size with corner value 2; setRect later gives it the
		// dialog's width and height.
		figure.setDrawingObject( new Rectangle ( 0, 0, 0, 0, 2 ) );
		figure.setFill( new Fill ( 147, 141, 124, 255 ) );
		// The inner stroke uses the fill's hue at alpha 102, and the outer stroke is opaque black,
		// 1 wide.
		figure.setInnerStroke( new Stroke ( 2, new KWTColor ( 147, 141, 124, 102 ), 1, 0.785f ) );
		figure.setOuterStroke( new Stroke ( 1, new KWTColor ( 0, 0, 0, 255 ), 1, 0.0f ) );

		return figure;
	}
	
	protected ConfirmDialog createConfirmDialog ( final String message ) {
		return new BasicConfirmDialog ( message );
	}

	protected MessageWindow createMessageWindow ( final String message ) {
		return new BasicMessageWindow ( message );
	}
}
