package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StrokeSet implements Externalizable {

    public static final int serialVersionUID = 1;
    /**
     * The Stroke settings for inner stroke painting.
     */
    public final Stroke i = new Stroke();
    /**
     * The Stroke settings for outer stroke painting.
     */
    public final Stroke o = new Stroke();

    public StrokeSet() {
        // Stroke defaults to TYPE_BASIC, so an empty set must turn both strokes off explicitly.
        i.type = Stroke.TYPE_OFF;
        o.type = Stroke.TYPE_OFF;
    }

    public StrokeSet(Stroke _i, Stroke _o) {
        set(_i, _o);
    }

    /**
     * set value of the given StrokeSet to this.
     *
     * @param ss
     * @return
     */
    public StrokeSet set(StrokeSet ss) {
        // A null set turns both strokes off and leaves their other settings as they were.
        if (ss == null) {
            i.type = Stroke.TYPE_OFF;
            o.type = Stroke.TYPE_OFF;
        } else {
            set(ss.i, ss.o);
        }
        return this;
    }

    /**
     * set value of the given Strokes to this.
     *
     * @param _i
     * @param _o
     * @return
     */
    public StrokeSet set(Stroke _i, Stroke _o) {
        // Values are copied into the final i and o. A null argument switches that stroke off.
        i.set(_i);
        o.set(_o);
        return this;
    }

    /**
     * test if there is/are stroke(s) to draw.
     *
     * @return returns true if the inner or the outer stroke is not off.
     */
    public boolean hasStroke() {
        if (i.type == Stroke.TYPE_OFF && o.type == Stroke.TYPE_OFF) {
            return false;
        }
        return true;
    }

    // Serializable
    /**
     * <pre>
     * field structure is former part:i, latter part:o</pre>
     *
     * @param out
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        i.writeExternal(out);
        o.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Must read in the same i-then-o order that writeExternal uses.
        i.readExternal(in);
        o.readExternal(in);
    }

    static final public StrokeSet interpolate(StrokeSet a, StrokeSet b, float w, StrokeSet dst) {
        // Inner and outer strokes are interpolated independently with the same weight.
        Stroke.interpolate(a.i, b.i, w, dst.i);
        Stroke.interpolate(a.o, b.o, w, dst.o);
        return dst;
    }

}
