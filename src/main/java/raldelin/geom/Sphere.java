/*
 * Stores a sphere as a Vector3D center plus radius r, with constructors and set overloads that
 * fill both, and externalization that appends r after the center's data.
 */
package raldelin.geom;

public class Sphere extends Vector3D {
     
    public Sphere() {}
    
    /**
     * Center-only constructors leave the radius at zero.
     */
    public Sphere(Vector3D v) {
        super(v); r = 0;
    }
    
    public Sphere(float X, float Y, float Z) {
        super(X, Y, Z); r = 0;
    }
    
    public Sphere(float x, float y, float z, float r_) {
        set(x, y, z, r_);
    }
    
    public Sphere(Vector3D v, float r_) {
        set(v, r_);
    }

    public final Sphere set(float x, float y, float z, float r_) {
        super.set(x, y, z);
        r = r_;
        return this;
    }
    
    public final Sphere set(Vector3D v, float r_) {
        super.set(v);
        r = r_;
        return this;
    }
    
    public final Sphere set(Sphere v) {
        set(v, v.r);
        return this;
    }
    
    public float r;
    
    @Override
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException {
        super.writeExternal(out);
        // The radius is written last, matching the read order in readExternal.
        out.writeFloat(r);
    }

    @Override
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException {
        super.readExternal(in);
        r = in.readFloat();
    }

    @Override
    public String toString() {
        return super.toString() + ", r = " + r;
    }
}
