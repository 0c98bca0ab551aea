/*
 * Blends two float arrays element by element as a*(1-w)+b*w into a reused buffer sized to the
 * longest src seen; slots past src's length keep older values.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Transitor;

public class FloatArrayTransitor extends Transitor {
    float[] f = new float[100];

    public final Object transit(Object src, Object dst, float w) {
        float[] a = (float[]) src;
        float[] b = (float[]) dst;
        if (f.length < a.length)
            f = new float[a.length];
        float iw = 1 - w;
        for (int l = 0; l < a.length; l++) {
            f[l] = a[l] * iw + b[l] * w;
        }
        return f;
    }

}
