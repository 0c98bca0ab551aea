/*
 * Carries one cache entry over an object stream: an id, a mode and, for the value and diff modes,
 * a payload. An instance built from an id alone is a reference to an entry the receiver already
 * holds. writeExternal and readExternal must keep the same order: id, then mode byte, then
 * payload.
 */
package raldelin.kwt.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;

public class CacheData implements Externalizable {

    public static final int serialVersionUID = 1;
    public static final int MODE_VANISH = -1;
    public static final int MODE_CACHE = 0;
    public static final int MODE_VALUE = 1;
    public static final int MODE_DIFF = 2;

    public int id;
    public int mode = MODE_CACHE;
    public Object o = null;

    public CacheData() {
    }
    
    public CacheData(int id) {
        this.id = id;
    }

    public CacheData(int id, int mode, Object o) {
        this.id = id;
        this.mode = mode;
        this.o = o;
    }
    
    public boolean hasValue() {
        // Only the value and diff modes count, and only with a payload; cache and vanish entries
        // carry none.
        return (mode > 0 && o != null);
    }
    
    public boolean vanish() {
        return (mode == MODE_VANISH);
    }
    
    public int getID() {
        return id;
    }
    
    public String toString() {
        return "{CacheData: id=" + id + ", mode=" + mode + ", obj=" + o;
    }

    // implement Externalizable

    public void writeExternal(ObjectOutput out) throws IOException {
        Externalizer ex = Externalizer.getDefault();
        out.writeInt(id);
        out.writeByte((byte) mode);
        // Only modes above MODE_CACHE carry a payload, so a reference token costs five bytes: an
        // int id and a mode byte.
        if (mode > MODE_CACHE) {
            ex.writeObject(o, out);
        }
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        Externalizer ex = Externalizer.getDefault();
        id = in.readInt();
        // readByte sign-extends, so MODE_VANISH written as a byte comes back as -1.
        mode = in.readByte();
        if (mode > MODE_CACHE) {
            o = ex.readObject(in);
        }
    }
}
