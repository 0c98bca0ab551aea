/*
 * Checkbox drawn as a flat button: a TextFigure label and a Rectangle body are sized to the
 * control in setRect and drawn by paint. The fill, bevel stroke and label color depend on the
 * selected state. The text, font layout and alignment setters forward to the label, recompute its
 * layout and repaint.
 */
package tool;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public class ButtonCheckbox extends Checkbox{
	TextFigure labelFigure;
	Rectangle bodyrect;
	boolean flicker = false;

	KWTColor	forec = KWTColor.red2,
				backc = KWTColor.bgray3;
	KWTColor	fontc = KWTColor.bgray2;
	
	GLFont font1,font2;
	
	Stroke	selstroke = CosmicStyle.createBevel( CosmicStyle.gray3,128,1,true );
	
	public ButtonCheckbox(String s){
		this(s,null);
	}
	public ButtonCheckbox( String s,CheckboxGroup g ){
		super(g);
		labelFigure = new TextFigure( s );
		labelFigure.setFont( KWTManager.getLibrary().getFont("C21wide") );
		labelFigure.setAlignment( 3 );
		// The body rectangle starts empty and takes its size from setRect.
		bodyrect = new Rectangle( 0,0,0,0,2 );
		
		addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				isSelected();
				
				repaint();
			}
		} );
	}
	public boolean isFlicker(){ return flicker; }
	public void setFlicker(boolean b){ flicker=b; }

	
	public void setText( String text ){
		super.setText(text);
		labelFigure.setText( text );
		labelFigure.updateLayout();
		repaint();
	}
	public void setFontLayout( GLFontLayout l ){
		labelFigure.setFontLayout( l );
		labelFigure.updateLayout();
		repaint();
	}
	public void setAlignment( int a ){
		super.setAlignment( a );
		labelFigure.setAlignment( a );
		labelFigure.updateLayout();
		repaint();
	}


	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		super.setRect( x,y,w,h,pivx,pivy );
		// Label and body use local coordinates from 0,0 and span the full width and height given.
		labelFigure.setRect( 0,0,w,h );
		bodyrect.setRect( 0,0,w,h );
	}


	public void paint( KWTGraphics g ){
// Selected: gray3 fill, bevel stroke and white label. Otherwise: gray2 fill, no stroke and gray3
// label.
if( isSelected() ){
		g.setFill( CosmicStyle.gray3fill );
		g.setStroke( selstroke,null );
		labelFigure.setColor( CosmicStyle.white );
}else{
		g.setFill( CosmicStyle.gray2fill );
		g.setStroke(null,null);
		labelFigure.setColor( CosmicStyle.gray3 );
}

// The body is filled, then outlined, before the label is drawn, so the text sits on top, and the
// base Checkbox paints last.
bodyrect.fill( g );
bodyrect.draw( g );

		labelFigure.paint(g);
		super.paint(g);

	}


	public void setFont( GLFont f1,GLFont f2 ){
		font1 = f1;
		font2 = f2;
	}

	protected void updateViewState(int i){
		repaint();
	}


	public Vector2D getPreferredSize(){
		// Width is the label's text width plus 12 pixels of padding; height stays the current
		// bounds height.
		return new Vector2D( labelFigure.strwidth()+12, bnd.h );
	}
	
}
