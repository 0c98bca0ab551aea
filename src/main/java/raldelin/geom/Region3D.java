/*
 * Models an oriented box: the inherited x, y, z is its center, and three half-axis vectors r, s, t
 * run from the center to the middle of each pair of opposite faces. Constructors and set methods
 * fill these vectors, may rotate them by a heading through transform, and then call prepare.
 * prepare caches the face-plane offsets and axis lengths that contains and setHead read. Both
 * contains methods reject first on axis-aligned bounding slabs, then on the six face planes.
 */
package raldelin.geom;

public class Region3D extends Vector3D {
    public static final int serialVersionUID = 1;

    // 方向1
    public float rx, ry, rz;
    // 方向2
    public float sx, sy, sz;
    // 方向3
    public float tx, ty, tz;
    //大きさ
    public float r, s, t;
    // 方向　&向き
    public float head;
    //サイズ
    
    float rlen, rd1, rd2, slen, sd1, sd2, tlen, td1, td2;

    public Region3D() {
        super();
    }

    /**
     * Builds half-axes along x, y, z with lengths _r, _s, _t and rotates them by head with an hpb
     * matrix. The center is set only afterwards because transform also rotates x, y, z.
     */
    public Region3D(float _x, float _y, float _z, float _r, float _s, float _t, float _head) {
        rx = _r;
        sy = _s;
        tz = _t;
        r = _r;
        s = _s;
        t = _t;
        head = _head;

        Matrix m = new Matrix();
        m.hpb(head, 0, 0);
        transform(m, this);

        set(_x, _y, _z);

        prepare();

    }

    /**
     * Fills only the axis-aligned half-axis vectors, so the fields r, s, t and head keep their
     * default of zero.
     */
    public Region3D(float _x, float _y, float _z, float r, float s, float t) {
        super(_x, _y, _z);
        rx = r;
        sy = s;
        tz = t;
        prepare();
    }

    /**
     * Copies an axis-aligned Rect3D: its r, s, t become half-axis lengths along x, y, z, every
     * off-axis component is zeroed, and head is left unchanged.
     */
    public Region3D set(Rect3D rec) {
        super.set(rec.x, rec.y, rec.z);
        rx = rec.r;
        rz = 0;
        ry = 0;
        sy = rec.s;
        sz = 0;
        sx = 0;
        tz = rec.t;
        ty = 0;
        tx = 0;
        r = rec.r;
        s = rec.s;
        t = rec.t;
        prepare();
        return this;
    }

    public Region3D set(Region3D rg) {
        super.set(rg.x, rg.y, rg.z);
        rx = rg.rx;
        ry = rg.ry;
        rz = rg.rz;
        sx = rg.sx;
        sy = rg.sy;
        sz = rg.sz;
        tx = rg.tx;
        ty = rg.ty;
        tz = rg.tz;
        r = rg.r;
        s = rg.s;
        t = rg.t;
        head = rg.head;
        // The cache is recomputed rather than copied, so it always matches the copied vectors.
        prepare();
        return this;
    }

    /**
     * The heading is absolute: the axes restart axis-aligned with the lengths cached by the last
     * prepare, so any earlier rotation is dropped.
     */
    public Region3D setHead(float head_) {
        head = head_;
        // transform rotates the center as well, so the center is saved here and restored before
        // prepare.
        final float cx = x, cy = y, cz = z;
        rx = rlen;
        ry = 0;
        rz = 0;
        sx = 0;
        sy = slen;
        sz = 0;
        tx = 0;
        ty = 0;
        tz = tlen;
        Matrix m = new Matrix();
        m.hpb(head, 0, 0);
        transform(m, this);
        set(cx, cy, cz);
        prepare();
        return this;
    }

    /**
     * Writes the center and the half-extents of the axis-aligned bounding box into the given rect.
     * For example, rx=3, sx=-1, tx=0 gives r.r = 4.
     */
    public Rect3D toRect3D(Rect3D r) {
        r.x = x;
        r.y = y;
        r.z = z;
        r.r = (float) (Math.abs(rx) + Math.abs(sx) + Math.abs(tx));
        r.s = (float) (Math.abs(ry) + Math.abs(sy) + Math.abs(ty));
        r.t = (float) (Math.abs(rz) + Math.abs(sz) + Math.abs(tz));
        // Refreshes this region's own cache; the rect passed in is not read.
        prepare();
        return r;
    }

    // plane offsets of the two opposite faces along each axis, plus axis lengths
    public void prepare() {
        // Each d1 equals axis·(center - axis) and each d2 equals -axis·(center + axis). For
        // example, rx=2 with the other components and the center at 0 gives rd1 = rd2 = -4.
        rd1 = -(-rx * (x - rx) + -ry * (y - ry) + -rz * (z - rz));
        rd2 = -(+rx * (x + rx) + +ry * (y + ry) + +rz * (z + rz));
        sd1 = -(-sx * (x - sx) + -sy * (y - sy) + -sz * (z - sz));
        sd2 = -(+sx * (x + sx) + +sy * (y + sy) + +sz * (z + sz));
        td1 = -(-tx * (x - tx) + -ty * (y - ty) + -tz * (z - tz));
        td2 = -(+tx * (x + tx) + +ty * (y + ty) + +tz * (z + tz));
        // These lengths are read by setHead when it rebuilds the axes.
        rlen = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        slen = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        tlen = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
    }

    /**
     * Treats m.e as column-major, with translation in elements 12 to 14, and applies that
     * translation only to the center, since the axes are directions. r, s, t, head and the cache
     * are not written, so callers must call prepare on dst afterwards.
     */
    public Region3D transform(Matrix m, Region3D dst) {
        float[] f = m.e;
        final float newx = f[0] * x + f[4] * y + f[8] * z + f[12];
        final float newy = f[1] * x + f[5] * y + f[9] * z + f[13];
        final float newz = f[2] * x + f[6] * y + f[10] * z + f[14];
        final float newrx = f[0] * rx + f[4] * ry + f[8] * rz;
        final float newry = f[1] * rx + f[5] * ry + f[9] * rz;
        final float newrz = f[2] * rx + f[6] * ry + f[10] * rz;
        final float newsx = f[0] * sx + f[4] * sy + f[8] * sz;
        final float newsy = f[1] * sx + f[5] * sy + f[9] * sz;
        final float newsz = f[2] * sx + f[6] * sy + f[10] * sz;
        final float newtx = f[0] * tx + f[4] * ty + f[8] * tz;
        final float newty = f[1] * tx + f[5] * ty + f[9] * tz;
        final float newtz = f[2] * tx + f[6] * ty + f[10] * tz;
        // Every result is held in a local before any write, so dst may be this.
        dst.x = newx;
        dst.y = newy;
        dst.z = newz;
        dst.rx = newrx;
        dst.ry = newry;
        dst.rz = newrz;
        dst.sx = newsx;
        dst.sy = newsy;
        dst.sz = newsz;
        dst.tx = newtx;
        dst.ty = newty;
        dst.tz = newtz;
        return dst;
    }
    
    /**
     * Runs the cheap bounding-box slab rejection on x, y, z first, then the six face planes. A
     * face fails when its value is greater than zero.
     */
    public final boolean contains(Vector3D a) {
        // For example, center x=0 and reff=3 with a.x=4 fails the second test, because 0-4 < -3,
        // and returns false.
        float reff = (float) (Math.abs(rx) + Math.abs(sx) + Math.abs(tx));
        if (!(-x + a.x < -reff)) {
            if (!(x - a.x < -reff)) {
                reff = (float) (Math.abs(ry) + Math.abs(sy) + Math.abs(ty));
                if (!(-y + a.y < -reff)) {
                    if (!(y - a.y < -reff)) {
                        reff = (float) (Math.abs(rz) + Math.abs(sz) + Math.abs(tz));
                        if (!(-z + a.z < -reff)) {
                            // Each plane value is a projection scaled by the axis length, and it
                            // is positive only beyond that face. With rx=2 at center 0, a.x=3
                            // gives 2*3-4=2 and fails, while a.x=1 gives -2 and passes. A point
                            // lying exactly on a face gives zero and counts as inside.
                            if (!(z - a.z < -reff)) {
                                // r
                                if (!(-rx * a.x - ry * a.y - rz * a.z + rd1 > 0)) {
                                    if (!(+rx * a.x + ry * a.y + rz * a.z + rd2 > 0)) {
                                        // s
                                        if (!(-sx * a.x - sy * a.y - sz * a.z + sd1 > 0)) {
                                            if (!(+sx * a.x + sy * a.y + sz * a.z + sd2 > 0)) {
                                                // t
                                                if (!(-tx * a.x - ty * a.y - tz * a.z + td1 > 0)) {
                                                    if (!(+tx * a.x + ty * a.y + tz * a.z + td2 > 0)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // Reached when any slab or face test fails.
        return false;
    }

    /**
     * Returns true when no gap separates the rect from the region. On each world axis, the center
     * distance must be at most the region's extent plus the rect's extent. On each of r, s, t, the
     * rect's projection must reach inside both faces.
     */
    public final boolean contains(Rect3D a) {
        float ex = (float) (Math.abs(rx) + Math.abs(sx) + Math.abs(tx));
        // For example, x=0, ex=3 and a.r=1 reject a.x=4.5, because 0-4.5 < -4, but pass a.x=3.5.
        if (!(-x + a.x < -ex - a.r)) {
            if (!(x - a.x < -ex - a.r)) {
                ex = (float) (Math.abs(ry) + Math.abs(sy) + Math.abs(ty));
                if (!(-y + a.y < -ex - a.s)) {
                    if (!(y - a.y < -ex - a.s)) {
                        ex = (float) (Math.abs(rz) + Math.abs(sz) + Math.abs(tz));
                        if (!(-z + a.z < -ex - a.t)) {
                            if (!(z - a.z < -ex - a.t)) {
                                // r
                                ex = (float) (Math.abs(a.r * rx) + Math.abs(a.s * ry) + Math.abs(a.t * rz));
                                if (!(-rx * a.x - ry * a.y - rz * a.z + rd1 > ex)) {
                                    if (!(+rx * a.x + ry * a.y + rz * a.z + rd2 > ex)) {
                                        // s
                                        ex = (float) (Math.abs(a.r * sx) + Math.abs(a.s * sy) + Math.abs(a.t * sz));
                                        if (!(-sx * a.x - sy * a.y - sz * a.z + sd1 > ex)) {
                                            if (!(+sx * a.x + sy * a.y + sz * a.z + sd2 > ex)) {
                                                // t
                                                ex = (float) (Math.abs(a.r * tx) + Math.abs(a.s * ty) + Math.abs(a.t * tz));
                                                if (!(-tx * a.x - ty * a.y - tz * a.z + td1 > ex)) {
                                                    if (!(+tx * a.x + ty * a.y + tz * a.z + td2 > ex)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The order here must match readExternal. The cached offsets and lengths are not written.
     */
    @Override
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException {
        super.writeExternal(out);
        out.writeFloat(rx);
        out.writeFloat(ry);
        out.writeFloat(rz);
        out.writeFloat(sx);
        out.writeFloat(sy);
        out.writeFloat(sz);
        out.writeFloat(tx);
        out.writeFloat(ty);
        out.writeFloat(tz);
        out.writeFloat(r);
        out.writeFloat(s);
        out.writeFloat(t);
        out.writeFloat(head);
    }

    @Override
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException {
        super.readExternal(in);
        rx = in.readFloat();
        ry = in.readFloat();
        rz = in.readFloat();
        sx = in.readFloat();
        sy = in.readFloat();
        sz = in.readFloat();
        tx = in.readFloat();
        ty = in.readFloat();
        tz = in.readFloat();
        r = in.readFloat();
        s = in.readFloat();
        t = in.readFloat();
        head = in.readFloat();
        // Rebuilds the cache that contains and setHead rely on.
        prepare();
    }

    @Override
    public String toString() {
        // head and the sizes r, s, t are not printed.
        return super.toString() + " r[" + rx + "," + ry + "," + rz + "] s[" + sx + "," + sy + "," + sz + "] t[" + tx + "," + ty + "," + tz + "] ";
    }
}
