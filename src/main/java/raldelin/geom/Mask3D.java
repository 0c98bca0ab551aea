/*
 * Maps where a box lies inside a larger bounding box to bit masks of the cells it touches along x,
 * y and z, so that two boxes can be tested for overlap with bitwise AND. getMask fills the three
 * int fields with 32 cells per axis, and contains compares two such results. The getMask32
 * overloads pack all three axes into one int (11, 10 and 11 cells) for boxes, segments, spheres or
 * cylinders, and checkMask32 tests such a packed value. Rect3D values are read as a centre with
 * half extents (x±r, y±s, z±t), and cells beyond the bound are clamped to the edge cells.
 */
package raldelin.geom;

/**
 * Rect3DのBound内における交差判定マスクを生成します。
 */
public class Mask3D {

    /**
     * One bit per cell along each axis, with bit 0 being the cell at the bound's low edge; getMask
     * writes them.
     */
    public int xmask, ymask, zmask;

    /**
     * True only when the two masks share at least one set bit on all three axes, meaning their
     * cell ranges overlap along x, y and z; an all-zero axis in either mask makes it false.
     */
    public boolean contains(Mask3D m) {
        if (0 != (xmask & m.xmask) && 0 != (ymask & m.ymask) && 0 != (zmask & m.zmask)) {
            return true;
        }
        return false;
    }

    /**
     * Allocates a fresh result; the three-argument form lets callers reuse one Mask3D.
     */
    public final static Mask3D getMask(Rect3D bound, Rect3D rect) {
        return getMask(bound, rect, new Mask3D());
    }

    /**
     * 指定された矩形が所管の矩形ブロックと接触するセルを取得します。
     * @param bound 衝突管理対象とブロック
     * @param rect 衝突判定にかける矩形
     * @return マスク値
     */
    public final static Mask3D getMask(Rect3D bound, Rect3D rect, Mask3D m) {
        // Clearing is needed because the loops below only OR bits in, so a reused m would
        // otherwise keep cells from its previous call.
        m.xmask = m.ymask = m.zmask = 0;
        // The bound spans bound.x - bound.r to bound.x + bound.r, so scaling its 2r width by 16/r
        // yields 32 cells. For example, bound x=0, r=10 gives 1.6 per unit, and rect x=2, r=1 maps
        // (2-1+10)*1.6=17.6 to cell 17 and (3+10)*1.6=20.8 to cell 20, setting bits 17..20.
        float isize = 16.0f / (bound.r);
        //閉区間とする
        int min = Math.max(0, (int) ((rect.x - rect.r - bound.x + bound.r) * isize)),
        max;
        // Clamping min to 31 and max to 0 keeps the shifts in range, so a rect wholly beyond the
        // high edge still marks cell 31 and one wholly below marks cell 0; the (int) cast
        // truncates toward zero.
        min = Math.min(min, 31);
        max = Math.min(31, (int) ((rect.x + rect.r - bound.x + bound.r) * isize));
        max = Math.max(max, 0);
        for (int l=min; l <= max; l++) {
            m.xmask |= 1 << l;
        }

        // Same mapping for y, with bound.s and rect.s as the half extents.
        isize = 16.0f / (bound.s);
        min = Math.max(0, (int) ((rect.y - rect.s - bound.y + bound.s) * isize));
        min = Math.min(min, 31);
        max = Math.min(31, (int) ((rect.y + rect.s - bound.y + bound.s) * isize));
        max = Math.max(max, 0);
        for (int l=min; l <= max; l++) {
            m.ymask |= 1 << l;
        }

        // Same mapping for z with the t extents; 1 << 31 sets the sign bit, which is still an
        // ordinary cell here.
        isize = 16.0f / (bound.t);
        min = Math.max(0, (int) ((rect.z - rect.t - bound.z + bound.t) * isize));
        min = Math.min(min, 31);
        max = Math.min(31, (int) ((rect.z + rect.t - bound.z + bound.t) * isize));
        max = Math.max(max, 0);
        for (int l=min; l <= max; l++) {
            m.zmask |= 1 << l;
        }
        return m;
    }

    /**
     * Renders each axis as 32 characters, '*' for a set cell and '_' otherwise, lowest bit first,
     * one line per axis.
     */
    public String toString() {
        String s = "X[";
        for (int l=0; l < 32; l++) {
            if (0 != ((1 << l) & xmask)) {
                s += "*";
            } else {
                s += "_";
            }
        }
        s += "]\n";
        s += "Y[";
        for (int l=0; l < 32; l++) {
            if (0 != ((1 << l) & ymask)) {
                s += "*";
            } else {
                s += "_";
            }
        }
        s += "]\n";
        s += "Z[";
        for (int l=0; l < 32; l++) {
            if (0 != ((1 << l) & zmask)) {
                s += "*";
            } else {
                s += "_";
            }
        }
        s += "]\n";
        return s;
    }

    /**
     * Packs x into bits 0-10, y into 11-20 and z into 21-31, scaling the bound's full width to 11,
     * 10 and 11 cells (5.5/r times 2r is 11). If the bound has no positive extent on an axis, that
     * whole field is set, so every cell on that axis counts as touched.
     */
    public static int getMask32(final Rect3D b,  final Rect3D r) {
        int mask;
        //x: 0-10bit, y: 11-20bit, z: 21-31bit
        if (0 < b.r) {
            float isize = 5.5f / (b.r);
            int min = KMath.clamp((int) ((r.x - r.r - b.x + b.r) * isize), 0, 10);
            int max = KMath.clamp((int) ((r.x + r.r - b.x + b.r) * isize), 0, 10);
            // 0x7ff << min sets bits from min upward and 0x7ff >> (10-max) sets bits 0..max, so
            // their AND is exactly min..max and never spills past bit 10; for example, min=2,
            // max=4 gives 0x1c.
            mask = (0x7ff << min) & (0x7ff >> (10-max));
        } else {
            mask = 0x7ff;
        }

        if (0 < b.s) {
            float isize = 5.0f / (b.s);
            int min = KMath.clamp((int) ((r.y - r.s - b.y + b.s) * isize), 0, 9);
            int max = KMath.clamp((int) ((r.y + r.s - b.y + b.s) * isize), 0, 9);
            // The y field has 10 cells (0x3ff, clamp 0..9) and is shifted up by 11 after masking,
            // so it cannot overlap the x bits.
            mask |= (((0x3ff << min) & (0x3ff >> (9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (0 < b.t) {
            float isize = 5.5f / (b.t);
            int min = KMath.clamp((int) ((r.z - r.t - b.z + b.t) * isize), 0, 10);
            int max = KMath.clamp((int) ((r.z + r.t - b.z + b.t) * isize), 0, 10);
            // Shifting 11 bits up by 21 fills bits 21..31, including the sign bit, so the packed
            // value may be negative.
            mask |= (((0x7ff << min) & (0x7ff >> (10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * Same packing as the Rect3D form, with the tested box passed as centre rx, ry, rz and half
     * extents rr, rs, rt.
     */
    public static int getMask32(final Rect3D b, float rx, float ry, float rz, float rr, float rs, float rt) {
        int mask;
        if (0 < b.r) {
            float isize = 5.5f / (b.r);
            int min = KMath.clamp((int) ((rx - rr - b.x + b.r) * isize), 0, 10);
            int max = KMath.clamp((int) ((rx + rr - b.x + b.r) * isize), 0, 10);
            mask = (0x7ff << min) & (0x7ff >> (10-max));
        } else {
            mask = 0x7ff;
        }

        if (0 < b.s) {
            float isize = 5.0f / (b.s);
            int min = KMath.clamp((int) ((ry - rs - b.y + b.s) * isize), 0, 9);
            int max = KMath.clamp((int) ((ry + rs - b.y + b.s) * isize), 0, 9);
            mask |= (((0x3ff << min) & (0x3ff >> (9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (0 < b.t) {
            float isize = 5.5f / (b.t);
            int min = KMath.clamp((int) ((rz - rt - b.z + b.t) * isize), 0, 10);
            int max = KMath.clamp((int) ((rz + rt - b.z + b.t) * isize), 0, 10);
            mask |= (((0x7ff << min) & (0x7ff >> (10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * Here the bound is its low corner (bx, by, bz) and high corner (bw, bh, bd), as the widths
     * bw-bx and so on show; the tested Rect3D is still centre plus half extents, and an axis whose
     * high end is not above its low end gets its full field.
     */
    public static int getMask32(float bx, float by, float bz, float bw, float bh, float bd,  final Rect3D r) {
        int mask;
        if (bx < bw) {
            // 11 cells over bw-bx: for example, bx=0, bw=22 gives 0.5 per unit, so r.x=6, r.r=2
            // covers cells (4*0.5)=2 to (8*0.5)=4.
            float isize = 11.0f / (bw-bx);
            int min = KMath.clamp((int) ((r.x - r.r - bx) * isize), 0, 10);
            int max = KMath.clamp((int) ((r.x + r.r - bx) * isize), 0, 10);
            mask = (0x7ff << min) & (0x7ff >> (10-max));
        } else {
            mask = 0x7ff;
        }

        if (by < bh) {
            float isize = 10.0f / (bh-by);
            int min = KMath.clamp((int) ((r.y - r.s - by) * isize), 0, 9);
            int max = KMath.clamp((int) ((r.y + r.s - by) * isize), 0, 9);
            mask |= (((0x3ff << min) & (0x3ff >> (9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (bz < bd) {
            float isize = 11.0f / (bd-bz);
            int min = KMath.clamp((int) ((r.z - r.t - bz) * isize), 0, 10);
            int max = KMath.clamp((int) ((r.z + r.t - bz) * isize), 0, 10);
            mask |= (((0x7ff << min) & (0x7ff >> (10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * Marks the cells covered by the box spanned from point q to q + w, the bounding box of that
     * segment.
     */
    public static int getMask32(Rect3D b,  Vector3D q, Vector3D w) {
        int mask;

        if (0 < b.r) {
            float isize = 5.5f / (b.r);
            int min = KMath.clamp((int) ((q.x - b.x + b.r) * isize), 0, 10);
            int max = KMath.clamp((int) ((q.x + w.x - b.x + b.r) * isize), 0, 10);
            // w may be negative on any axis, so the ends are swapped to keep min <= max; otherwise
            // the AND would be empty and the axis would mark no cell.
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask = (0x7ff << min) & (0x7ff >> (10-max));
        } else {
            mask = 0x7ff;
        }

        if (0 < b.s) {
            float isize = 5.0f / Math.max(b.s,1E-5f);
            int min = KMath.clamp((int) ((q.y - b.y + b.s) * isize), 0, 9);
            int max = KMath.clamp((int) ((q.y + w.y - b.y + b.s) * isize), 0, 9);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask |= (((0x3ff << min) & (0x3ff >> (9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (0 < b.t) {
            float isize = 5.5f / (b.t);
            int min = KMath.clamp((int) ((q.z - b.z + b.t) * isize), 0, 10);
            int max = KMath.clamp((int) ((q.z + w.z - b.z + b.t) * isize), 0, 10);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask |= (((0x7ff << min) & (0x7ff >> (10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * Marks the cells of the axis-aligned box around a sphere of radius r centred at q; with hemi
     * set, that box starts at the centre height.
     */
    public static int getMask32(Rect3D b,  Vector3D q, float r, boolean hemi) {
        int mask;
        if (0 < b.r) {
            float isize = 5.5f / (b.r);
            int min = KMath.clamp((int) ((q.x - r - b.x + b.r) * isize), 0, 10);
            int max = KMath.clamp((int) ((q.x + r - b.x + b.r) * isize), 0, 10);
            mask = (0x7ff << min) & (0x7ff >> (10-max));
        } else {
            mask = 0x7ff;
        }

        if (0 < b.s) {
            float isize = 5.0f / Math.max(b.s,1E-5f);
            //半球の場合は下端を中心の高さとする
            int min = KMath.clamp((int) ((q.y - (hemi ? 0 : r) - b.y + b.s) * isize), 0, 9);
            int max = KMath.clamp((int) ((q.y + r - b.y + b.s) * isize), 0, 9);
            mask |= (((0x3ff << min) & (0x3ff >> (9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (0 < b.t) {
            float isize = 5.5f / (b.t);
            int min = KMath.clamp((int) ((q.z - r - b.z + b.t) * isize), 0, 10);
            int max = KMath.clamp((int) ((q.z + r - b.z + b.t) * isize), 0, 10);
            mask |= (((0x7ff << min) & (0x7ff >> (10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * Box around a shape of radius r in x and z and half height h in y, centred at q; the swaps
     * keep each field non-empty when r or h is negative.
     */
    public static int getMask32(Rect3D b,  Vector3D q, float r, float h) {
        int mask;
        if (0 < b.r) {
            float isize =  5.5f / (b.r);
            int min = KMath.clamp((int) ( (q.x - r - b.x + b.r) * isize ), 0, 10);
            int max = KMath.clamp((int) ( (q.x + r - b.x + b.r) * isize ), 0, 10);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask = (0x7ff<<min) & (0x7ff>>(10-max));
        } else {
            mask = 0x7ff;
        }

        if (0 < b.s) {
            float isize =  5.0f / (b.s);
            int min = KMath.clamp((int) ( (q.y - h - b.y + b.s) * isize ), 0, 9);
            int max = KMath.clamp((int) ( (q.y + h - b.y + b.s) * isize ), 0, 9);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask |= (((0x3ff<<min) & (0x3ff>>(9-max))) << 11);
        } else {
            mask |= (0x3ff << 11);
        }

        if (0 < b.t) {
            float isize =  5.5f / (b.t);
            int min = KMath.clamp((int) ( (q.z - r - b.z + b.t) * isize ), 0, 10);
            int max = KMath.clamp((int) ( (q.z + r - b.z + b.t) * isize ), 0, 10);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            mask |= (((0x7ff<<min) & (0x7ff>>(10-max))) << 21);
        } else {
            mask |= (0x7ff << 21);
        }
        return mask;
    }

    /**
     * True only when each of the three packed fields has a set bit; applied to a & b of two
     * getMask32 results, it tells whether they share a cell on every axis.
     */
    public final static boolean checkMask32(int m) {
        return ( (m & 0x7ff) != 0 ) &&
                        ( (m & 0x1ff800) != 0 ) &&
                        ( (m & 0xffe00000) != 0 );
    }

    /**
     * Prints two regions and the 32-cell mask of the second within the first to standard error.
     */
    public static void main(String[] args) {
        Rect3D r1 = new Rect3D().setRegion( new Vector3D(0,0,0), new Vector3D(20,20,20) );
        Rect3D r2 = new Rect3D().setRegion( new Vector3D(5,0,10), new Vector3D(10,5,20) );
        java.lang.System.err.println( r1+"" );
        java.lang.System.err.println( r2+"" );
        java.lang.System.err.println( Mask3D.getMask(r1,r2)+"" );
    }

}
