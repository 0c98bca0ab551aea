package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stroke settings: type, color, width and corner break direction.
 * Types: TYPE_OFF, TYPE_BASIC, TYPE_BEVEL, TYPE_SMOOTH_BEVEL,
 * TYPE_BLEND_BEVEL and TYPE_SMOOTH_BLEND_BEVEL.
 */
public class Stroke implements Externalizable {
 
    static final public int serialVersionUID = 1;
    static final public int num_type = 6;
    static final public int TYPE_OFF = 0;
    static final public int TYPE_BASIC = 1;
    static final public int TYPE_BEVEL = 2;
    static final public int TYPE_SMOOTH_BEVEL = 3;
    static final public int TYPE_BLEND_BEVEL = 4;
    static final public int TYPE_SMOOTH_BLEND_BEVEL = 5;
    /**
     * Indexed by type, so toString only works for types 0 to num_type - 1.
     */
    static final public String[] type_string = new String[]{
        "OFF ",
        "BASIC",
        "BEVEL",
        "SMOOTH_BEVEL",
        "BLEND_BEVEL",
        "SMOOTH_BLEND_BEVEL"
    };

    int type = TYPE_BASIC;
    /**
     * Final and filled by copying, so a Stroke never keeps the caller's KWTColor. getColor returns
     * this instance, so changing it changes the stroke.
     */
    final KWTColor color = new KWTColor(0, 0, 0);
    float w = 1;
    /**
     * About 3/4 of pi, the default corner break angle.
     */
    float dir = 2.3561249F;

    public Stroke() {
    }

    /**
     * Construct a Stroke with a copy of the given KWTColor and the stroke
     * width _w. The type is TYPE_BASIC.
     *
     * @param _c color for the stroke
     * @param _w width of the stroke
     */
    public Stroke(KWTColor _c, float _w) {
        // Uses a direction of 0, not the default corner angle of the no-argument constructor.
        this(TYPE_BASIC, _c, _w, 0);
    }

    /**
     * Construct a Stroke with a copy of the given KWTColor and the stroke
     * width _w.
     *
     * @param _t type of the stroke to make.see stroke type TYPE_XXX.
     * @param _c color for the stroke
     * @param _w width of the stroke
     * @param _d direction
     */
    public Stroke(int _t, KWTColor _c, float _w, float _d) {
        this.type = _t;
        this.color.set(_c);
        this.w = _w;
        this.dir = _d;
    }

    // instance methods(setter)
    public Stroke set(Stroke s) {
        if (s == null) {
            // A null source only switches the stroke off. Color, width and direction keep their
            // old values.
            type = Stroke.TYPE_OFF;
        } else {
            this.type = s.type;
            color.set(s.color);
            w = s.w;
            dir = s.dir;
        }
        return this;
    }

    public void setStrokeType(int type) {
        this.type = type;
    }

    public void setColor(KWTColor c) {
        color.set(c);
    }

    public void setWidth(float width) {
        w = width;
    }

    /**
     * set angle to break corner on painting. default is about 3/4*Math.PI.
     *
     * @param dir
     */
    public void setDir(float dir) {
        this.dir = dir;
    }

    // instance methods(getter)
    public int getStrokeType() {
        return type;
    }

    public KWTColor getColor() {
        return color;
    }

    public float getWidth() {
        return w;
    }

    /**
     * get angle to break corner on painting.
     *
     * @return
     */
    public float getDir() {
        return dir;
    }

    // Serializable
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The type is written as a single byte, which holds every TYPE_ value.
        out.writeByte(type);
        color.writeExternal(out);
        out.writeFloat(w);
        out.writeFloat(dir);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        type = in.readByte();
        color.readExternal(in);
        w = in.readFloat();
        dir = in.readFloat();
    }

    // other
    @Override
    public String toString() {
        String s = "Stroke[";
        s += type_string[type] + " ";
        s += "[" + color.r + "," + color.g + "," + color.b + "," + color.a + "]";
        s += " w:" + (int) w + "]";
        return s;
    }

    // static methods
    /**
     * interpolate
     *
     * @param a
     * @param b
     * @param w
     * @param dst
     * @return
     */
    static final public Stroke interpolate(Stroke a, Stroke b, float w, Stroke dst) {
        dst.type = a.type;
        KWTColor.interpolate(a.color, b.color, w, dst.color);
        // The type is taken from a and is not blended. Width is truncated to a whole number:
        // a.w=1, b.w=4, w=0.5 gives 2.5, stored as 2.
        dst.w = (int) (a.w + (b.w - a.w) * w);
        dst.dir = a.dir + ((b.dir - a.dir) * w);
        return dst;
    }
}
