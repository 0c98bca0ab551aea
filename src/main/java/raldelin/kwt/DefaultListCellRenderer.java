/*
 * Renders list cells by reusing one figure: for each cell, getListCellRendererFigure loads that
 * state's fill, border stroke, text style, colour, alignment and spacing into a background
 * DrawingFigure and a TextFigure, sets the text, and returns this object for the list to place and
 * paint. Each per-state setting lives in a five-slot array, and every getter and setter maps a
 * view state to a slot the same way: states 1, 2, 3 and 4 use slots 4, 2, 1 and 3, and any other
 * state uses slot 0. Because one instance serves every cell, each returned figure must be painted
 * before the next call overwrites it.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;

public abstract class DefaultListCellRenderer extends Figure implements ListCellRenderer
{
	/**
	 * Background and border of the cell, laid out by setRect.
	 */
	protected DrawingFigure drawingFigure = new DrawingFigure();
	protected TextFigure textFigure;
	protected float x, y;
	protected float w, h;
	protected int state;

	/**
	 * One shared zero vector is the starting spacing for all five slots of every instance until a
	 * setter replaces it.
	 */
	final static Vector2D zerospace = new Vector2D();
	/**
	 * Per-state slots reached through the state mapping; the object slots start null and alignment
	 * slots start at 0, except spacing, which starts at the shared zero vector.
	 */
	final TextStyle textstyle[];
	final KWTColor textColor[];
	final Fill backgroundFill[];
	final Stroke borderStroke[];
	final int textAlignment[];
	final Vector2D spacing[];

	public DefaultListCellRenderer()
	{
		drawingFigure.setDrawingObject(new Rectangle(0, 0, 0, 0, 2));
		textFigure = new TextFigure();
		textstyle = new TextStyle[5];
		textColor = new KWTColor[5];
		backgroundFill = new Fill[5];
		borderStroke = new Stroke[5];
		textAlignment = new int[5];
		spacing = new Vector2D[]{ zerospace, zerospace, zerospace, zerospace, zerospace };
	}

	public Figure getListCellRendererFigure(ListPanel list, Object val,
											int index, int viewstate)
	{
		state = viewstate;

		drawingFigure.setFill(getBackgroundFill(viewstate));
		drawingFigure.setInnerStroke(getBorderStroke(viewstate));

		// A null style or colour leaves the TextFigure's previous value in place, so a state with
		// none set keeps whatever the last rendered cell used.
		TextStyle s = getTextStyle(viewstate);
		if(s != null)
		{
			textFigure.setTextStyle(s, null);
		}

		KWTColor c = getTextColor(viewstate);
		if(c != null)
		{
			textFigure.setColor(c);
		}
		textFigure.setAlignment(getTextAlignment(viewstate));
		textFigure.setSpacing(getIntercellSpacing(viewstate));
		
		// String.valueOf turns a null value into the text "null" rather than failing.
		textFigure.setText(String.valueOf(val));

		return this;
	}

	public void setup(Library lib) { }

	public void paint(KWTGraphics g)
	{
		drawingFigure.paint(g);
		textFigure.paint(g);
	}

	public boolean contains(float x, float y)
	{
		// Both parts are tested with a non-short-circuit OR; a point inside either the inset
		// background or the text rectangle counts as a hit.
		boolean b = false;
		b |= drawingFigure.contains(x, y);
		b |= textFigure.contains(x, y);
		return b;
	}

	public void setRect(float _x, float _y, float width, float height)
	{
		// background is inset by one unit on each side
		drawingFigure.setRect(_x+1, _y+1, width-2, height-2);
		textFigure.setRect(_x, _y, width, height);
		x = _x; y = _y; w = width; h = height;
	}

	/**
	 * Bounds come from the text figure, which covers the full cell rather than the inset
	 * background.
	 */
	public Rect2D getRect(Rect2D r)
	{
		return textFigure.getRect(r);
	}

	public void translate(float x, float y)
	{
		drawingFigure.translate(x, y);
		textFigure.translate(x, y);
	}

	public void setStyle(Object o, Library lib) { }

	public void setTextStyle(TextStyle s)
	{
		// States 0 to 4 reach every slot once (0→0, 1→4, 2→2, 3→1, 4→3); a null style fails on the
		// first call, before any slot changes.
		for(int index=0; index<5; index++)
		{
			setTextStyle(index, s);
		}
	}

	public void setTextStyle(int state, TextStyle s)
	{
		if(s == null) throw new NullPointerException();
		switch(state)
		{
			case 1:
				textstyle[4] = s;
				break;
			case 2:
				textstyle[2] = s;
				break;
			case 3:
				textstyle[1] = s;
				break;
			case 4:
				textstyle[3] = s;
				break;
			default:
				textstyle[0] = s;
				break;
		}
	}

	/**
	 * Example: getTextStyle(3) reads slot 1, the slot that setTextStyle(3, s) wrote; states such
	 * as 0, 5 or -1 all share slot 0.
	 */
	public TextStyle getTextStyle(int state)
	{
		switch(state)
		{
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
	 * Writes every slot directly, which gives the same result as calling the per-state setter for
	 * states 0 to 4.
	 */
	public void setTextAlignment(int alignment)
	{
		for(int index=0; index<5; index++)
			textAlignment[index] = alignment;
	}
	public void setTextAlignment(int state, int alignment)
	{
		switch(state)
		{
			case 1:
				textAlignment[4] = alignment;
				break;
			case 2:
				textAlignment[2] = alignment;
				break;
			case 3:
				textAlignment[1] = alignment;
				break;
			case 4:
				textAlignment[3] = alignment;
				break;
			default:
				textAlignment[0] = alignment;
				break;
		}
	}

	public int getTextAlignment(int state)
	{
		switch(state)
		{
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

	public KWTColor getTextColor(int state)
	{
		switch(state)
		{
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
	public void setTextColor(int state, KWTColor c)
	{
		switch(state)
		{
			case 1:
				textColor[4] = c;
				break;
			case 2:
				textColor[2] = c;
				break;
			case 3:
				textColor[1] = c;
				break;
			case 4:
				textColor[3] = c;
				break;
			default:
				textColor[0] = c;
				break;
		}
	}

	public void setBackgroundFill(int state, Fill background)
	{
		switch(state)
		{
			case 1:
				backgroundFill[4] = background;
				break;
			case 2:
				backgroundFill[2] = background;
				break;
			case 3:
				backgroundFill[1] = background;
				break;
			case 4:
				backgroundFill[3] = background;
				break;
			default:
				backgroundFill[0] = background;
				break;
		}
	}

	public Fill getBackgroundFill(int state)
	{
		switch(state)
		{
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
	 * Writes all five slots directly; a null stroke is stored as given.
	 */
	public void setBorderStroke(Stroke stroke)
	{
		for(int index=0; index<5; index++)
			borderStroke[index] = stroke;
	}
	public void setBorderStroke(int state, Stroke stroke)
	{
		switch(state)
		{
			case 1:
				borderStroke[4] = stroke;
				break;
			case 2:
				borderStroke[2] = stroke;
				break;
			case 3:
				borderStroke[1] = stroke;
				break;
			case 4:
				borderStroke[3] = stroke;
				break;
			default:
				borderStroke[0] = stroke;
				break;
		}
	}
	public Stroke getBorderStroke(int state)
	{
		switch(state)
		{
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
	 * Stores the same vector in all five slots, including null as given.
	 */
	public void setIntercellSpacing(Vector2D v)
	{
		for(int index=0; index<5; index++)
			spacing[index] = v;
	}

	public void setIntercellSpacing(int state, Vector2D v)
	{
		if(v == null) throw new NullPointerException();
		switch(state)
		{
			case 1:
				spacing[4] = v;
				break;
			case 2:
				spacing[2] = v;
				break;
			case 3:
				spacing[1] = v;
				break;
			case 4:
				spacing[3] = v;
				break;
			default:
				spacing[0] = v;
				break;
		}
	}
	public Vector2D getIntercellSpacing(int state)
	{
		switch(state)
		{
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
