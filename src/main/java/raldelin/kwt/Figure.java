package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;

public abstract class Figure extends ContainerChild implements Cloneable, Externalizable{
	public static final int serialVersionUID=1;
	public final static int PARAM_BOUNDS = 0;
	static ParamDesc bnddesc = new ParamDesc("BOUNDS", PARAM_BOUNDS, 8, false, true);

	public abstract boolean contains(float x, float y);

	public abstract void translate(float x, float y);

	public abstract void paint(KWTGraphics g);

	public abstract void setRect(float x, float y, float width, float height);

	public abstract Rect2D getRect(Rect2D r);

	/**
	 * Shallow copy whose entry is cleared, so the clone does not share the original's.
	 */
	public Object clone() {
		try {
			Figure fig = (Figure) super.clone();
			fig.setEntry(null);
			return fig;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}

	public abstract void setup(Library lib);

	/**
	 * Sets the param attribute of the Figure object
	 *
	 * @param id
	 *            The param id
	 * @param o
	 *            The new param value
	 */
	public void setParam(int id, Object o) {
		// Null leaves the current value in place.
		if (o == null) {
			return;
		}
		switch (id) {
			case PARAM_BOUNDS:
				// PARAM_BOUNDS values must be Rect2D.
				Rect2D r = (Rect2D) o;
				setRect(r.x, r.y, r.w, r.h);
				break;
			default:
				super.setParam(id, o);
		}
	}

	/**
	 * Gets the param attribute of the Figure object
	 *
	 * @return The param value
	 */
	public Object getParam(int id) {
		switch (id) {
			case PARAM_BOUNDS:
				return getRect(new Rect2D());
			default:
				return super.getParam(id);
		}
	}

	/**
	 * Gets the paramDescList attribute of the Figure object
	 *
	 * @return The paramDescList value
	 */
	public int getParamDescList(ParamDesc[] buf) {
		// buf must have room for the superclass entries plus one.
		int c = super.getParamDescList(buf);
		buf[c++] = bnddesc;
		return c;
	}

	/**
	 * Nothing is written or read here; subclasses that store state override both.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}
}
