/*
 * Draws one list row as a background rectangle plus text, with a look chosen by the row's view
 * state. Five slot arrays hold the text style, text colour, background fill, border stroke,
 * alignment and spacing, and every getter and setter maps the view state to a slot with the same
 * switch. getListCellRendererFigure copies the state's settings onto the shared background and
 * text figures and returns this same object for every cell. The caller then positions it with
 * setRect and draws it with paint. Four text figures are kept, but only the first is drawn here.
 */
package tool.agiview;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Library;
import raldelin.kwt.ListCellRenderer;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.CosmicStyle;

public abstract class AGIDefaultListCellRenderer extends Figure implements ListCellRenderer{
	/**
	 * A single static zero vector is the starting spacing of every slot in every instance.
	 */
	static final Vector2D zerospace=new Vector2D();
	public static final KWTColor DEFAULT_FONT_COLOR=CosmicStyle.gray4;
	public static final KWTColor DEFAULT_DISABLED_FONT_COLOR=CosmicStyle.gray3;
	public static final KWTColor DEFAULT_SELECTED_FONT_COLOR=CosmicStyle.white;
	public static final KWTColor DEFAULT_MOUSEIN_FONT_COLOR=CosmicStyle.white;
	public static final KWTColor DEFAULT_SELECTED_MOUSEIN_FONT_COLOR=CosmicStyle.white;
	protected DrawingFigure drawingFigure=new DrawingFigure();
	protected TextFigure textFigure;
	protected TextFigure textFigure2;
	protected TextFigure textFigure3;
	protected TextFigure textFigure4;
	protected float x,y,w,h;
	/**
	 * Each of these arrays is indexed by slot, not by view state: the accessors send state 1 to
	 * slot 4, 2 to slot 2, 3 to slot 1, 4 to slot 3, and any other value, including negatives, to
	 * slot 0.
	 */
	final TextStyle[] textstyle;
	final KWTColor[] textColor;
	final Fill[] backgroundFill;
	final Stroke[] borderStroke;
	final int[] textAlignment;
	final Vector2D[] spacing;
	public AGIDefaultListCellRenderer(){
		// The rectangle starts at zero size and gets its real bounds from setRect.
		drawingFigure.setDrawingObject(new Rectangle(0,0,0,0,2));
		textFigure=new TextFigure();
		textFigure2=new TextFigure();
		textFigure3=new TextFigure();
		textFigure4=new TextFigure();
		// Style and stroke slots start null and alignment slots start at 0, so until they are set
		// the text figure keeps its own style.
		textstyle=new TextStyle[5];
		textColor         =new KWTColor         [5];
		backgroundFill    =new Fill    [5];
		borderStroke      =new Stroke      [5];
		textAlignment     =new int              [5];
		spacing           =new Vector2D           []{zerospace,zerospace,zerospace,zerospace,zerospace};
		// These calls pass view states, not slots, so state 1's colour lands in slot 4 and is read
		// back by getTextColor(1).
		setTextColor(0,DEFAULT_FONT_COLOR);
		setTextColor(1,DEFAULT_DISABLED_FONT_COLOR);
		setTextColor(2,DEFAULT_SELECTED_FONT_COLOR);
		setTextColor(3,DEFAULT_MOUSEIN_FONT_COLOR);
		setTextColor(4,DEFAULT_SELECTED_MOUSEIN_FONT_COLOR);
		// States 0 and 1 start with no background fill, so unselected rows show nothing behind the
		// text unless a fill is set.
		setBackgroundFill(0,null);
		setBackgroundFill(1,null);
		setBackgroundFill(2,CosmicStyle.orangefill);
		setBackgroundFill(3,CosmicStyle.gray2fill);
		setBackgroundFill(4,CosmicStyle.orangefill);
	}
	
	/**
	 * Because one figure serves every cell, each call overwrites the previous cell's settings. A
	 * null style or colour for this state leaves whatever the last cell used.
	 */
	public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
		drawingFigure.setFill(getBackgroundFill(viewstate));
		drawingFigure.setInnerStroke(getBorderStroke(viewstate));
		TextStyle s=getTextStyle(viewstate);
		if(s!=null)
			textFigure.setTextStyle(s,null);
		KWTColor c=getTextColor(viewstate);
		if(c!=null)
			textFigure.setColor(c);
		textFigure.setAlignment(getTextAlignment(viewstate));
		textFigure.setSpacing(getIntercellSpacing(viewstate));
		// String.valueOf turns a null val into the text "null" instead of failing.
		textFigure.setText(String.valueOf(val));
		
		// The other three text figures get the same alignment, spacing and text, but no style or
		// colour, and paint here never draws them.
		textFigure2.setAlignment(getTextAlignment(viewstate));
		textFigure2.setSpacing(getIntercellSpacing(viewstate));
		textFigure2.setText(String.valueOf(val));
		
		textFigure3.setAlignment(getTextAlignment(viewstate));
		textFigure3.setSpacing(getIntercellSpacing(viewstate));
		textFigure3.setText(String.valueOf(val));
		
		textFigure4.setAlignment(getTextAlignment(viewstate));
		textFigure4.setSpacing(getIntercellSpacing(viewstate));
		textFigure4.setText(String.valueOf(val));
		
		return this;
	}
	public void setup(Library lib){
	}
	/**
	 * The background is painted first so the text lies on top of it.
	 */
	public void paint(KWTGraphics g){
		drawingFigure.paint(g);
		textFigure.paint(g);
	}
	/**
	 * A point counts as inside if it falls in either the background or the text figure.
	 */
	public boolean contains(float x,float y){
		boolean b=false;
		b|=drawingFigure.contains(x,y);
		b|=textFigure.contains(x,y);
		return b;
	}
	public void setRect(float _x,float _y,float width,float height){
		// The background is inset one unit on each side, so (10,20,100,30) becomes (11,21,98,28),
		// while the text figures take the full rectangle.
		drawingFigure.setRect(_x+1,_y+1,width-2,height-2);
		textFigure.setRect(_x,_y,width,height);
		textFigure2.setRect(_x,_y,width,height);
		textFigure3.setRect(_x,_y,width,height);
		textFigure4.setRect(_x,_y,width,height);
		x=_x;y=_y;w=width;h=height;
	}
	/**
	 * This reports the text figure's rectangle, i.e. the full cell rather than the inset
	 * background.
	 */
	public Rect2D getRect(Rect2D r){
		return textFigure.getRect(r);
	}
	/**
	 * All five figures move together so they stay aligned with the rectangle last given to
	 * setRect.
	 */
	public void translate(float x,float y){
		drawingFigure.translate(x,y);
		textFigure.translate(x,y);
		textFigure2.translate(x,y);
		textFigure3.translate(x,y);
		textFigure4.translate(x,y);
	}
	public void setStyle(Object o,Library lib){
		
	}
	/**
	 * States 0 to 4 map to five distinct slots, so this loop fills every slot; a null style throws
	 * on the first call and changes nothing.
	 */
	public void setTextStyle(TextStyle s){
		for(int l=0;l<5;l++)
			setTextStyle(l,s);
	}
	/**
	 * A null style throws before any slot changes.
	 */
	public void setTextStyle(int state,TextStyle s){
		if(s==null)
			throw new NullPointerException();
		switch(state){
		case 1:
			textstyle[4]=s;
			return;
		case 2:
			textstyle[2]=s;
			return;
		case 3:
			textstyle[1]=s;
			return;
		case 4:
			textstyle[3]=s;
			return;
		default:
			textstyle[0]=s;
			return;
		}
	}
	public TextStyle getTextStyle(int state){
		switch(state){
		case 1:
			return textstyle[4];
		case 2:
			return textstyle[2];
		case 3:
			return textstyle[1];
		case 4:
			return textstyle[3];
		default:
			return textstyle[0];
		}
	}
	/**
	 * This writes the slots directly; since every slot gets the same value, the state mapping does
	 * not matter here.
	 */
	public void setTextAlignment(int alignment){
		for(int l=0;l<5;l++)
			textAlignment[l]=alignment;
	}
	public void setTextAlignment(int state,int alignment){
		switch(state){
		case 1:
			textAlignment[4]=alignment;
			return;
		case 2:
			textAlignment[2]=alignment;
			return;
		case 3:
			textAlignment[1]=alignment;
			return;
		case 4:
			textAlignment[3]=alignment;
			return;
		default:
			textAlignment[0]=alignment;
			return;
		}
	}
	
	public int getTextAlignment(int state){
		switch(state){
		case 1:
			return textAlignment[4];
		case 2:
			return textAlignment[2];
		case 3:
			return textAlignment[1];
		case 4:
			return textAlignment[3];
		default:
			return textAlignment[0];
		}
	}
	
	/**
	 * The constructor fills every colour slot, so this returns null only after a caller stores
	 * null.
	 */
	public KWTColor getTextColor(int state){
		switch(state){
		case 1:
			return textColor[4];
		case 2:
			return textColor[2];
		case 3:
			return textColor[1];
		case 4:
			return textColor[3];
		default:
			return textColor[0];
		}
	}
	public void setTextColor(int state,KWTColor c){
		switch(state){
		case 1:
			textColor[4]=c;
			return;
		case 2:
			textColor[2]=c;
			return;
		case 3:
			textColor[1]=c;
			return;
		case 4:
			textColor[3]=c;
			return;
		default:
			textColor[0]=c;
			return;
		}
	}
	public void setBackgroundFill(int state,Fill background){
		switch(state){
		case 1:
			backgroundFill[4]=background;
			return;
		case 2:
			backgroundFill[2]=background;
			return;
		case 3:
			backgroundFill[1]=background;
			return;
		case 4:
			backgroundFill[3]=background;
			return;
		default:
			backgroundFill[0]=background;
			return;
		}
	}
	/**
	 * States 0 and 1 return null by default, which leaves the background unfilled.
	 */
	public Fill getBackgroundFill(int state){
		switch(state){
		case 1:
			return backgroundFill[4];
		case 2:
			return backgroundFill[2];
		case 3:
			return backgroundFill[1];
		case 4:
			return backgroundFill[3];
		default:
			return backgroundFill[0];
		}
	}
	/**
	 * The same stroke, null included, goes into all five slots.
	 */
	public void setBorderStroke(Stroke stroke){
		for(int l=0;l<5;l++)
			borderStroke[l]=stroke;
	}
	
	
	public void setBorderStroke(int state,Stroke stroke){
		switch(state){
		case 1:
			borderStroke[4]=stroke;
			return;
		case 2:
			borderStroke[2]=stroke;
			return;
		case 3:
			borderStroke[1]=stroke;
			return;
		case 4:
			borderStroke[3]=stroke;
			return;
		default:
			borderStroke[0]=stroke;
			return;
		}
	}
	/**
	 * Stroke slots stay null until one of the setters is called.
	 */
	public Stroke getBorderStroke(int state){
		switch(state){
		case 1:
			return borderStroke[4];
		case 2:
			return borderStroke[2];
		case 3:
			return borderStroke[1];
		case 4:
			return borderStroke[3];
		default:
			return borderStroke[0];
		}
	}
	
	/**
	 * This writes all five slots directly, without going through the per-state setter.
	 */
	public void setIntercellSpacing(Vector2D v){
		for(int l=0;l<5;l++)
			spacing[l]=v;
	}
	/**
	 * A null vector throws before any slot changes.
	 */
	public void setIntercellSpacing(int state,Vector2D v){
		if(v==null)
			throw new NullPointerException();
		switch(state){
		case 1:
			spacing[4]=v;
			return;
		case 2:
			spacing[2]=v;
			return;
		case 3:
			spacing[1]=v;
			return;
		case 4:
			spacing[3]=v;
			return;
		default:
			spacing[0]=v;
			return;
		}
	}
	public Vector2D getIntercellSpacing(int state){
		switch(state){
		case 1:
			return spacing[4];
		case 2:
			return spacing[2];
		case 3:
			return spacing[1];
		case 4:
			return spacing[3];
		default:
			return spacing[0];
		}
	}
}
