/*
 * Bundles the width and height scale, extra per-glyph advance, italic slant and line spacing that
 * a font applies when measuring or drawing text; the width helpers just hand this layout to the
 * given GLFont. It serializes as five floats, so writeExternal and readExternal must keep the same
 * field order.
 */
package raldelin.gfx.font;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GLFontLayout implements Externalizable, Cloneable {
	public static final long serialVersionUID = 1;
	
	public float widthscale;
	public float heightscale;
	public float advance;
	public float italicangle;
	public float linespace;
	
	public GLFontLayout() {
		this(1.0f, 1.0f, 0, 0, 0);
	}
	
	/**
	 * Takes the italic angle before the advance, unlike the field order, so callers must pass them
	 * in that order.
	 */
	public GLFontLayout(float _widthscale, float _heightscale, float _italicangle, float _advance, float _linespace) {
		widthscale = _widthscale;
		heightscale = _heightscale;
		advance = _advance;
		italicangle = _italicangle;
		linespace = _linespace;
	}
	
	public float getStringWidth(String text, GLFont font) {
		return font.getStringWidth(text, 0, text.length(), this);
	}
	
	public float getStringWidth(String text, int start, int end, GLFont font) {
		return font.getStringWidth(text, start, end, this);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(widthscale);
		out.writeFloat(heightscale);
		out.writeFloat(italicangle);
		out.writeFloat(advance);
		out.writeFloat(linespace);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		widthscale = in.readFloat();
		heightscale = in.readFloat();
		italicangle = in.readFloat();
		advance = in.readFloat();
		linespace = in.readFloat();
	}
	
	public Object clone() {
		try {
			return super.clone();
		}
		catch(Exception e) {
			return null;
		}
	}
}
