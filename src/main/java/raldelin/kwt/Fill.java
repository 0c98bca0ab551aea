/*
 * Describes how a shape is filled: off, a solid color, a gradient between color and gradcolor, or
 * a texture resolved by name from a Library. The matrix positions the gradient, and interpolate
 * blends two fills for animation. Serialization writes the type, texture name, both colors and the
 * matrix, but not the resolved texture, so setup must run again to restore bg.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.img.Texture;
import raldelin.io.RaldelinExternalizer;

public class Fill implements Externalizable{
	public static final int serialVersionUID=1;
	public static final int num_type = 4;
	public static final int TYPE_OFF = 0;
	public static final int TYPE_COLOR = 1;
	public static final int TYPE_GRADIENT = 2;
	public static final int TYPE_TEXTURE = 3;
	public static final String[] type_string = {
			"OFF ",
			"COLOR",
			"GRADIENT",
			"TEXTURE"};

	/**
	 * Indexes type_string; num_type gives how many types there are.
	 */
	int type = TYPE_COLOR;
	KWTColor color;
	KWTColor gradcolor;
	String bgname;
	// Texture for bg texture
	Texture bg;
	public KWTMatrix mat;

	/**
	 * Constructor for the Fill object
	 */
	public Fill() {
		color = new KWTColor(1.0f, 1.0f, 1.0f, 1.0f);
		gradcolor = new KWTColor(1.0f, 1.0f, 1.0f, 1.0f);
		mat = new KWTMatrix();
	}

	/**
	 * Unlike the int version below, this leaves gradcolor white rather than copying the fill
	 * color.
	 */
	public Fill(float r, float g, float b, float a) {
		type = TYPE_COLOR;
		color = new KWTColor(r, g, b, a);
		gradcolor = new KWTColor(1.0f, 1.0f, 1.0f, 1.0f);
		mat = new KWTMatrix();
	}

	public Fill(int r, int g, int b, int a) {
		type = TYPE_COLOR;
		color = new KWTColor(r, g, b, a);
		gradcolor = new KWTColor(r, g, b, a);
		mat = new KWTMatrix();
	}

	public Fill(KWTColor c) {
		type = TYPE_COLOR;
		color = new KWTColor(c);
		gradcolor = new KWTColor(c);
		mat = new KWTMatrix();
	}

	/**
	 * Resolves the texture at once through the global library.
	 */
	public Fill(String bg) {
		type = TYPE_TEXTURE;
		color = new KWTColor(255, 255, 255, 255);
		gradcolor = new KWTColor(255, 255, 255, 255);
		mat = new KWTMatrix();
		setBGName(bg);
	}

	/**
	 * A null source only switches the type off and keeps the other values; otherwise it copies
	 * into the existing color and matrix objects and shares the texture reference.
	 */
	public Fill set(Fill f) {
		if (f == null) {
			type = TYPE_OFF;
		} else {
			type = f.type;
			color.set(f.color);
			gradcolor.set(f.gradcolor);
			bgname = f.bgname;
			bg = f.bg;
			mat.set(f.mat);
		}
		return this;
	}

	/**
	 * Sets the color attribute of the Fill object
	 *
	 * @param r
	 *            The new color value
	 * @param g
	 *            The new color value
	 * @param b
	 *            The new color value
	 * @param a
	 *            The new color value
	 */
	public void setColor(float r, float g, float b, float a) {
		color.set(r, g, b, a);
	}

	public void setColor(KWTColor c) {
		color.set(c);
	}

	public void setColor(float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2) {
		color.set(r1, g1, b1, a1);
		gradcolor.set(r2, g2, b2, a2);
	}

	/**
	 * Returns the live color object, so changing it changes this fill.
	 */
	public KWTColor getColor() {
		return color;
	}

	/**
	 * Sets the gradColor attribute of the Fill object
	 *
	 * @param c
	 *            The new gradColor value
	 */
	public void setGraColor(KWTColor c) {
		gradcolor.set(c);
	}

	public KWTColor getGraColor() {
		return gradcolor;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBGName() {
		return bgname;
	}

	public void setBGName(String s) {
		bgname = s;
		setup(KWTManager.getLibrary());
	}

	public String toString() {
		return getClass().getName() + "[type=" + type + ",color=" + color + ",gradcolor=" + gradcolor + "]";
	}

	/**
	 * A null or empty name leaves bg as it is.
	 */
	public void setup(Library lib) {
		if (bgname != null && bgname.length() > 0) {
			bg = lib.getImage(bgname);
		}
	}

	/**
	 * Puts the direction (dx, dy), its perpendicular (-dy, dx) and the start point into the
	 * matrix, then inverts it in place. Example: (0,0) to (10,0) sets e1=10, e2=0, e3=0, e4=10,
	 * e5=0, e6=0 before the inversion.
	 */
	public void setGradation(float x1, float y1, float x2, float y2) {
		mat.e1 = (x2 - x1);
		mat.e2 = (y2 - y1);
		mat.e3 = (y1 - y2);
		mat.e4 = (x2 - x1);
		mat.e5 = (x1);
		mat.e6 = (y1);
		mat.invert();
	}

	/**
	 * Swaps the first and second pairs of the current matrix and inverts it again.
	 */
	public void setVertical() {
		float e1 = mat.e1;
		float e2 = mat.e2;
		mat.e1 = mat.e3;
		mat.e2 = mat.e4;
		mat.e3 = e1;
		mat.e4 = e2;
		mat.invert();
	}

	/**
	 * Takes the type and texture from start alone and blends only the colors and matrix by w into
	 * dst's existing objects.
	 */
	public static final Fill interpolate(Fill start, Fill end, float w, Fill dst) {
		dst.type = start.type;
		dst.bgname = start.bgname;
		dst.bg = start.bg;
		KWTColor.interpolate(start.color, end.color, w, dst.color);
		KWTColor.interpolate(start.gradcolor, end.gradcolor, w, dst.gradcolor);
		KWTMatrix.interpolate(start.mat, end.mat, w, dst.mat);
		return dst;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(type);
		out.writeObject(bgname);
		color.writeExternal(out);
		gradcolor.writeExternal(out);
		RaldelinExternalizer.getExternalizer().writeObject(mat, out);
	}

	/**
	 * The matrix is replaced by a newly read object, and bg is not resolved here.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		type=in.readByte();
		bgname= (String) in.readObject();
		color.readExternal(in);
		gradcolor.readExternal(in);
		mat=(KWTMatrix) RaldelinExternalizer.getExternalizer().readObject(in);
	}
}
