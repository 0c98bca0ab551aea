/*
 * Static float helpers for geometry, angles, rounding, a shaped power curve, min/max/clamp and
 * random numbers. Most methods stand alone. quantize and asInt rest on fround; kpow(float,int)
 * reads the powt table that the static initializer fills once at class load; aimQuaternion chains
 * two Quaternion calls through one output object. The only state that changes after loading is the
 * Random that rndi creates on its first call.
 */
package raldelin.geom;

import java.util.Random;

/**
 * 各種数学運算.
 */
public class KMath {
    /**
     * Float forms of π, 2π and π/2, then the degree-to-radian factor (π/180) and its inverse.
     */
    public static final float fPI = 3.1415927f;
    public static final float fPI2 = 6.2831855f;
    public static final float fPIh = 1.5707964f;
    public static final float DTOR = 0.017453292f;
    public static final float RTOD = 57.295776f;

    /** PIをいくつか */
    public static final float PI(float v) {
        return v * fPI;
    }

    public static final float PI2(float v) {
        return v * fPI2;
    }

    public static final float PI2_(float v) {
        return v * fPIh;
    }

    public static final float D2R(float v) {
        return v * DTOR;
    }

    public static final float R2D(float v) {
        return v * RTOD;
    }

    /**
     * Cosine of an angle given in degrees, e.g. 60 gives 0.5.
     */
    public static final float D2IP(float v) {
        return (float) Math.cos(D2R(v));
    }

    /**
     * 原点中心・半径rの円と直線 x*X + y*Y + z = 0 の交点を求める. 交点がない場合はfalseを返す
     */
    public final static boolean getCrossPoint(float r, float x, float y,
            float z, Vector2D p0, Vector2D p1) {
        // Substitutes the line into X²+Y²=r² and solves the quadratic in one coordinate, with d as
        // its quarter discriminant; d<0 means no crossing. For r=1 and line Y=0 (x=0,y=1,z=0),
        // d=1, so p0=(1,0) and p1=(-1,0). For a tangent, d=0 and p0 equals p1.
        float x2 = x * x;
        float y2 = y * y;
        float z2 = z * z;
        float r2 = r * r;
        if (Math.abs(y) > 0) {
            float d = x2 * z2 - (x2 + y2) * (z2 - y2 * r2);
            if (d < 0) {
                return false;
            }
            d = (float) Math.sqrt(d);
            float ia = 1.0f / (x2 + y2);
            p0.x = (-x * z + d) * ia;
            p0.y = -(x * p0.x + z) / y;
            p1.x = (-x * z - d) * ia;
            p1.y = -(x * p1.x + z) / y;
        } else {
            float d = y2 * z2 - (x2 + y2) * (z2 - x2 * r2);
            if (d < 0) {
                return false;
            }
            d = (float) Math.sqrt(d);
            float ia = 1.0f / (x2 + y2);
            p0.y = (-y * z + d) * ia;
            p0.x = -(y * p0.y + z) / x;
            p1.y = (-y * z - d) * ia;
            p1.x = -(y * p1.y + z) / x;
        }
        return true;
    }

    /**
     * 1000 rows for t=l/1000 by 11 exponent columns, indexed l*11+i.
     */
    static final float[] powt = new float[1000 * 11];

    static {
        for (int l = 0; l < 1000; l++) {
            for (int i = 0; i <= 10; i++) {
                // Exponent curve over i: i=0 gives 0.2, i=5 gives 1.0 (linear), i=10 gives 5.0.
                double cpow = 0.2 + 0.064 * i * i - 0.16 * i;
                powt[l * 11 + i] = (float) Math.pow(l * 0.001, cpow);
            }
        }
    }

    /**
     * pを1/vの刻みに丸める.
     */
    public static float quantize(float p, float v) {
        // Rounds to the nearest multiple of 1/v, e.g. p=0.37, v=10 gives fround(3.7)=4, then 0.4.
        return fround(p * v) / v;
    }

    public static int asInt(float p, float v) {
        return fround(p * v);
    }

    public static float asFloat(int p, float v) {
        return p / v;
    }

    public static int fround(float d) {
        // Adds ±0.5 and truncates toward zero, so halves round away from zero: 2.4 gives 2, -2.5
        // gives -3.
        return (int) (d + (d >= 0 ? 0.5f : -0.5f));
    }

    /**
     * AB線分とCD線分が交差しているか.
     */
    public static boolean crossLine(float ax, float ay, float bx, float by,
            float cx, float cy, float dx, float dy) {
        // Solves A+s(B-A)=C+u(D-C) as a 2x2 system whose columns are B-A and C-D, with right side
        // C-A.
        float m00 = bx - ax, m01 = cx - dx, m10 = by - ay, m11 = cy - dy;
        float v0 = cx - ax, v1 = cy - ay;
        float i = m00 * m11 - m01 * m10;
        // A zero determinant means parallel or collinear segments, which count as not crossing
        // even when they overlap.
        if (i == 0) {
            return false;
        }
        i = 1 / i;
        float r00 = m11 * i, r11 = m00 * i, r01 = -m01 * i, r10 = -m10 * i;
        float rv0 = r00 * v0 + r01 * v1;
        float rv1 = r10 * v0 + r11 * v1;
        // Both parameters must lie in [0,1]; endpoints count, so segments that only touch return
        // true.
        return !(rv0 < 0 || rv0 > 1) && !(rv1 < 0 || rv1 > 1);
    }

    /**
     * 線分AB(qx, qy)-(wx, wy)から別の点P(px, py)のあった方向が左側かを判定する.
     */
    public static boolean isLeftSide(float qx, float qy, float wx, float wy,
            float px, float py) {
        float vx = wx - qx, vy = wy - qy;
        float tx = px - qx, ty = py - qy;
        // Sign of the 2D cross product. With q=(0,0), w=(1,0): p=(0,-1) gives true, p=(0,1) gives
        // false, and a collinear p gives false.
        return -vx * ty + vy * tx > 0;
    }

    /**
     * 直線Q+tWへPから垂線を下ろしたときのtを返す. outには垂線の足からPへのベクトルが入る.
     */
    public static float getCrossVec(Vector3D q, Vector3D w, Vector3D p, Vector3D out) {
        float px = p.x - q.x, py = p.y - q.y, pz = p.z - q.z;
        float dot = w.x * px + w.y * py + w.z * pz;
        // t is the projection (P-Q)·W/|W|². The chain below puts P-(Q+tW) into out.
        float t = dot / w.lengthSq();
        if(out != null)
        out.set(w).scale(t).add(q).scale(-1f).add(p);
        return t;
    }

    /**
     * 点Pから直線Q+tWまでの距離.
     */
    public static float getDistance(Vector3D q, Vector3D w, Vector3D p) {
        float px = p.x - q.x, py = p.y - q.y, pz = p.z - q.z;
        float dot = w.x * px + w.y * py + w.z * pz;
        // Same projection as getCrossVec, but t is not clamped, so this is the distance to the
        // infinite line.
        float t = dot / w.lengthSq();
        px -= w.x * t;
        py -= w.y * t;
        pz -= w.z * t;
        return (float) Math.sqrt(px * px + py * py + pz * pz);
    }

    /**
     * 点Pから線分Q-(Q+W)までの距離.
     */
    public static float getDistance(Vector2D q, Vector2D w, Vector2D p) {
        float px = p.x - q.x, py = p.y - q.y;
        float lensq = w.lengthSq();
        // t<0 means Q is the nearest point, and t>1 means Q+W is. E.g. q=(0,0), w=(2,0), p=(3,1)
        // gives t=1.5, a remainder of (1,1) and √2.
        float t = (w.x * px + w.y * py) / lensq;
        if (t < 0) {
            return (float) Math.sqrt(px * px + py * py);
        }
        if (t > 1) {
            px -= w.x;
            py -= w.y;
            return (float) Math.sqrt(px * px + py * py);
        }
        px -= w.x * t;
        py -= w.y * t;
        return (float) Math.sqrt(px * px + py * py);
    }

    /**
     * h turns from +Z toward +X and p lifts toward +Y. The result is unit length; h=0,p=0 gives
     * (0,0,1) and h=π/2 gives (1,0,0).
     */
    public static Vector3D getVec(float h, float p, Vector3D vec) {
        return vec.set((float) (Math.sin(h) * Math.cos(p)), (float) Math
                .sin(p), (float) (Math.cos(p) * Math.cos(h)));
    }

    /** ベクトルの向きを左右角と俯仰角(各16bit)にまとめて返す */
    public static int getHP(float x, float y, float z) {
        // Heading comes from acos on the horizontal part, scaled so π maps to 32768 and negated
        // for x<0. Pitch uses asin(y), so y must lie in [-1,1]. Upward y gives a negative pitch.
        // Each is masked to 16 bits, heading high and pitch low. E.g. (1,0,0) gives h=16384 and
        // p=0, so 0x40000000.
        int h = fround((float) (Math.acos(z / Math.sqrt(x * x + z * z)) / Math.PI
                * 32768.0) * (x < 0 ? -1 : 1));
        int p = fround((float) (Math.asin(y) / Math.PI * -32768.0));
        return (h & 0xffff) << 16 | (p & 0xffff);
    }

    /**
     * Adds 2π until the value is not negative, then % trims values of 2π or more, giving [0,2π).
     */
    public static float unitdir(float dir) {
        while (dir < 0) {
            dir += fPI2;
        }
        return dir % fPI2;
    }

    /**
     * Signed turn from dir1 to dir2 in [-π,π), with one wrap only. E.g. 0.1 to 6.2 gives 6.1-2π ≈
     * -0.18.
     */
    public static float getSubDir(float dir1, float dir2) {
        float d = dir2 - dir1;
        if (d > 0) {
            return d < fPI ? d : d - fPI2;
        } else {
            return d >= -fPI ? d : d + fPI2;
        }
    }

    public final static float getDir(Vector3D vel) {
        return getDir(vel.x, vel.z);
    }

    public final static float getDir(float x, float z) {
        float d = (float) Math.sqrt(x * x + z * z);
        if (d == 0) {
            return 0;
        }
        // min(1, …) keeps float rounding from pushing acos out of range. E.g. (x=-1,z=0) gives
        // -π/2, which becomes 3π/2, and (0,-1) gives π.
        d = (float) Math.acos(Math.min(1, z / d)) * (x > 0 ? 1 : -1);
        if (d < 0) d += fPI2;
        return d;
    }

    public final static Quaternion aimQuaternion(Vector3D vel, Quaternion dest) {
        // y starts equal to x, so it is 0. A purely vertical vel uses +Z as its horizontal
        // reference.
        float x = 0, y = x, z;
        if (vel.x == 0 && vel.z == 0) {
            z = 1;
        } else {
            x = vel.x;
            z = vel.z;
            float ir = 1 / (float) Math.sqrt(x * x + z * z);
            x *= ir;
            z *= ir;
        }
        Quaternion.getAimQuaternion(x, y, z, vel.x, vel.y, vel.z, dest);
        if (vel.x == 0 && vel.z == 0) {
            return dest;
        }
        // dest is saved here because the second call overwrites it. That call pairs +Z with the
        // horizontal unit (x,0,z), and synthesize then merges the two results into dest.
        float qw = dest.w, qx = dest.x, qy = dest.y, qz = dest.z;
        Quaternion.getAimQuaternion(0, 0, 1, x, y, z, dest);
        return Quaternion.synthesize(qw, qx, qy, qz, dest.w, dest.x, dest.y,
                dest.z, dest);
    }

    public final static float kpow(float t, int i) {
        // t<0 gives 0 and t≥1 gives 1. Otherwise t is truncated to thousandths (0.4567 reads row
        // 456). i must be 0..10.
        return t < 0 ? 0 : t >= 1 ? 1 : powt[((int) (t * 1000)) * 11 + i];
    }

    public final static float kpow(float t, float i) {
        // Same exponent formula computed directly, with neither table nor clamping.
        double cpow = 0.2 + 0.064 * i * i - 0.16 * i;
        return (float) Math.pow(t, cpow);
    }

    public final static float min(float a, float b, float c) {
        // On ties the earliest argument wins. The other min/max overloads follow the same rule.
        return a <= b && a <= c ? a : b <= c ? b : c;
    }

    public final static float max(float a, float b, float c) {
        return a >= b && a >= c ? a : b >= c ? b : c;
    }

    public final static float min(float a, float b, float c, float d) {
        return a <= b && a <= c && a <= d ? a : b <= c && b <= d ? b
                : c <= d ? c : d;
    }

    public final static float max(float a, float b, float c, float d) {
        return a >= b && a >= c && a >= d ? a : b >= c && b >= d ? b
                : c >= d ? c : d;
    }

    public final static float min(float a, float b, float c, float d, float e) {
        return a <= b && a <= c && a <= d && a <= e ? a : b <= c && b <= d
                && b <= e ? b : c <= d && c <= e ? c : d <= e ? d : e;
    }

    public final static float max(float a, float b, float c, float d, float e) {
        return a >= b && a >= c && a >= d && a >= e ? a : b >= c && b >= d
                && b >= e ? b : c >= d && c >= e ? c : d >= e ? d : e;
    }

    public final static float clamp(float t, float min, float max) {
        return t < min ? min : t > max ? max : t;
    }

    public final static int clamp(int t, int min, int max) {
        return t < min ? min : t > max ? max : t;
    }

    public static void main(String[] args) {
        // Takes two integer degree arguments, heading then pitch, and prints the vector and the
        // degrees recovered from it. The heading sign here is the reverse of getHP's.
        Vector3D v = getVec(Integer.parseInt(args[0]) * DTOR, Integer
                .parseInt(args[1])
                * DTOR, new Vector3D()).normalize();
        System.out.println(v);
        int h = fround((float) (Math.acos(v.z / Math.sqrt(v.x * v.x + v.z
                * v.z)) * RTOD)
                * (v.x < 0 ? 1 : -1));
        int p = fround((float) (Math.asin(v.y) * -RTOD));
        System.out.println(h + " " + p);
    }

    public static float rndf() {
        // Uniform in [0,1); rndc below maps this to [-cof, cof).
        return (float) Math.random();
    }

    public static float rndf(float cof) {
        return rndf() * cof;
    }

    public static float rndc() {
        return rndc(1f);
    }

    public static float rndc(float cof) {
        return (rndf() * 2 - 1) * cof;
    }

    /**
     * Created on the first rndi call.
     */
    private static Random KrandomNumberGenerator = null;

    public static int rndi() {
        if (KrandomNumberGenerator == null) {
            KrandomNumberGenerator = new Random();
        }
        // The mask clears the sign bit, giving 0..2³¹-1.
        return KrandomNumberGenerator.nextInt() & 0x7fffffff;
    }

    public static int rndi(int range) {
        // A range of 1 or less gives 0. Otherwise the modulo gives 0..range-1.
        if (range <= 1) {
            return 0;
        }
        return rndi() % range;
    }

    public static float log(float f) {
        return (float) Math.log(f);
    }

    public static float log10(float f) {
        return (float) Math.log10(f);
    }
}
