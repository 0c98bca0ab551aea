/*
 * Draws a DrawingObject shape with an optional blend mode, fill and inner/outer stroke set, and
 * exposes those settings as numbered parameters described by ParamDesc entries. Geometry calls and
 * paint go straight to the drawing object, which is used without a null check, so one must be set
 * first. The fill is prepared against a Library through setup, and once a library is stored,
 * setFill prepares each new fill again. Instances write and read themselves in a fixed order
 * through Externalizable.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;
import raldelin.gfx.Attribute;
import raldelin.io.RaldelinExternalizer;
import raldelin.kwt.basic.CRectangle;

public class DrawingFigure extends Figure
	implements Externalizable
{
	public static final int serialVersionUID = 1;
	static final int PARAM_BLEND = 21;
	static final int PARAM_FILL = 22;
	static final int PARAM_STROKE = 25;
	static final int PARAM_ROUND = 29;
	static final int PARAM_ROUNDEDCORNER = 30;

	int blend;
	DrawingObject obj;
	Fill fill;
	StrokeSet strokes;
	Library mylib;

	static ParamDesc paramDescs[] =
		new ParamDesc[]
		{
			new ParamDesc("BLEND", PARAM_BLEND, 21, true, true),
			new ParamDesc("FILL", PARAM_FILL, 10, false, true),
			new ParamDesc("STROKE", PARAM_STROKE, 20, false, true),
			new ParamDesc("ROUND", PARAM_ROUND, 5, false, true),
			new ParamDesc("ROUNDED CORNER", PARAM_ROUNDEDCORNER, 19, true, true, new String[] { "1", "2", "3", "4" }),
		};

	public DrawingFigure()
	{
		this(null);
	}

	public DrawingFigure(DrawingObject obj)
	{
		setDrawingObject(obj);
	}

	/**
	 * Fill and strokes are rebuilt as new objects and the shape is cloned, so the copy does not
	 * hold the original's instances; a null shape stays null.
	 */
	public Object clone()
	{
		DrawingFigure f = (DrawingFigure)super.clone();

		if(obj != null)
			f.obj = (DrawingObject)obj.clone();

		f.fill = (new Fill()).set(fill);
		f.strokes = (new StrokeSet()).set(getInnerStroke(), getOuterStroke());
		return f;
	}

	public void setParam(int id, Object o)
	{
		switch(id)
		{
			case PARAM_BLEND: blend = ((int[])o)[0]; break;
			case PARAM_FILL: setFill((Fill)o); break;
			case PARAM_STROKE: setStrokeSet((StrokeSet)o); break;
			case PARAM_ROUND: setRound(((float[])o)[0]); break;
			// Expects four flags in the order top-left, top-right, bottom-left, bottom-right;
			// updateFunc runs once all four are set, and any other shape ignores the value.
			case PARAM_ROUNDEDCORNER:
				if(obj == null) break;
				if(obj instanceof CRectangle)
				{
					CRectangle crect = (CRectangle)obj;
					crect.setTopLeftRounded(((boolean[])o)[0]);
					crect.setTopRightRounded(((boolean[])o)[1]);
					crect.setBottomLeftRounded(((boolean[])o)[2]);
					crect.setBottomRightRounded(((boolean[])o)[3]);
					crect.updateFunc();
				}
				break;
			default: super.setParam(id, o); break;  
		}
	}

	public Object getParam(int id)
	{
		switch(id)
		{
			case PARAM_BLEND: return new int[] { blend };
			case PARAM_FILL: return getFill();
			case PARAM_STROKE: return getStrokeSet();
			case PARAM_ROUND: return new float[] { getRound() };
			// A null or non-CRectangle shape falls through to the superclass lookup.
			case PARAM_ROUNDEDCORNER:
				if(obj == null) break;
				if(obj instanceof CRectangle)
				{
					CRectangle crect = (CRectangle)obj;
					boolean rounded[] = new boolean[4];
					rounded[0] = crect.topLeftRounded;
					rounded[1] = crect.topRightRounded;
					rounded[2] = crect.bottomLeftRounded;
					rounded[3] = crect.bottomRightRounded;
					return rounded;
				}
				break;
		}
		return super.getParam(id);
	}

	/**
	 * Appends after the superclass entries and returns the new count, so buf must hold up to five
	 * more entries; Round is offered only for Rectangle and CRectangle, and Rounded Corner only
	 * for CRectangle, matching what setParam handles.
	 */
	public int getParamDescList(ParamDesc buf[])
	{
		int c = super.getParamDescList(buf);
		buf[c++] = paramDescs[0];	// Blend
		buf[c++] = paramDescs[1];	// Fill Style
		buf[c++] = paramDescs[2];	// Stroke Style

		if(obj != null)
			if(obj instanceof Rectangle
			|| obj instanceof CRectangle)
				buf[c++] = paramDescs[3];	// Round
		if(obj != null)
			if(obj instanceof CRectangle)
				buf[c++] = paramDescs[4];	// RoundedCorner
		return c;
	}

	/**
	 * A null stroke set or fill in the style leaves the current one as it is; a new fill is set up
	 * with the given library, which then becomes the stored one.
	 */
	public void setStyle(Object o, Library lib)
	{
		if(o instanceof KWTStyle)
		{
			KWTStyle s = (KWTStyle)o;
			if(s.getStrokeSet() != null)
				setStrokeSet(s.getStrokeSet());
			if(s.getFill() != null)
			{
				setFill(s.getFill());
				setup(lib);
			}
		}
	}
	public boolean contains(float _x, float _y)
	{
		return obj.contains(_x, _y);
	}

	public void translate(float _x, float _y)
	{
		obj.translate(_x, _y);
	}

	public void setRect(float x, float y, float width, float height)
	{
		obj.setRect(x, y, width, height);
	}

	public Rect2D getRect(Rect2D r)
	{
		return obj.getRect(r);
	}

	public void paint(KWTGraphics g)
	{
		// The blend state is turned on only for a non-zero blend and turned off again at the end;
		// Attribute.setBlend runs either way.
		boolean b = blend != 0;
		obj.getRect(new Rect2D());
		if(b) g.kglSetEnable(0xbe2 /*GL10.GL_BLEND*/, true);
		Attribute.setBlend(blend, g);
		// A fill of type 0 is skipped, as is a stroke set that has no stroke.
		if(fill != null
		&& fill.type != 0)
		{
			g.setFill(fill);
			obj.fill(g);
		}
		if(strokes != null && strokes.hasStroke())
		{
			g.setStroke(strokes.i, strokes.o);
			obj.draw(g);
		}
		if(b) g.kglSetEnable(0xbe2 /*GL10.GL_BLEND*/, false);
	}

	public void setup(Library lib)
	{
		mylib = lib;
		if(fill != null)
			fill.setup(lib);
	}

	public DrawingObject getDrawingObject() { return obj; }
	public void setDrawingObject(DrawingObject object) { obj = object; }

	public int getBlend() { return blend; }
	public void setBlend(int i) { blend = i; }

	public Fill getFill() { return fill; }
	public void setFill(Fill f){
		// The Fill is created on first use and then updated in place.
		if(fill == null) fill = new Fill();
		fill.set(f);
		if(mylib != null) setup(mylib);
	}

	public Stroke getInnerStroke() { return strokes != null ? strokes.i : null; }
	public void setInnerStroke(Stroke stroke)
	{
		if(strokes == null) strokes  = new StrokeSet();
		strokes.i.set(stroke);
	}

	public Stroke getOuterStroke() { return strokes != null ? strokes.o : null; }
	public void setOuterStroke(Stroke stroke)
	{
		if(strokes == null) strokes  = new StrokeSet();
		strokes.o.set(stroke);
	}

	public StrokeSet getStrokeSet() { return strokes; }

	public void setStrokeSet(StrokeSet ss)
	{
		if(strokes == null) strokes = new StrokeSet();
		strokes.set(ss);
	}

	public float getRound()
	{
		if(obj != null)
		{
			if(obj instanceof Rectangle)
				return ((Rectangle)obj).round;
			else if(obj instanceof CRectangle)
				return ((CRectangle)obj).round;
		}
		return 0;
	}

	/**
	 * The current bounds are read first because set takes the whole rectangle along with the
	 * radius; other shape types ignore the call.
	 */
	public void setRound(float round)
	{
		if(obj != null)
		{
			Rect2D rr = new Rect2D();
			getRect(rr);
			if(obj instanceof Rectangle)
				((Rectangle)obj).set(rr.x, rr.y, rr.w, rr.h, round);
			else if(obj instanceof CRectangle)
				((CRectangle)obj).set(rr.x, rr.y, rr.w, rr.h, round);
		}
	}

	/**
	 * Layout: the blend int, the shape through RaldelinExternalizer, then a presence flag before
	 * each of fill and strokes; readExternal reads in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(blend);
		RaldelinExternalizer.getExternalizer().writeObject(obj, out);

		if(fill != null)
		{
			out.writeBoolean(true);
			fill.writeExternal(out);
		}
		else
		{
			out.writeBoolean(false);
		}

		if(strokes != null)
		{
			out.writeBoolean(true);
			strokes.writeExternal(out);
		}
		else
		{
			out.writeBoolean(false);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		blend = in.readInt();
		obj = (DrawingObject)RaldelinExternalizer.getExternalizer().readObject(in);

		// Reset first so that a false flag yields null. No setup runs here, so the fill is not
		// prepared against a library until setup is called.
		fill = null;
		if(in.readBoolean())
		{
			Fill f = new Fill();
			f.readExternal(in);
			fill = f;
		}

		strokes = null;
		if(in.readBoolean())
		{
			strokes = new StrokeSet();
			strokes.readExternal(in);
		}
	}
}
