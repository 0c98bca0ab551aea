/*
 * Blends two int arrays element by element as a*(1-w)+b*w, truncated, into a reused buffer sized
 * to the longest src seen; extra slots keep older values.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Transitor;

public class IntArrayTransitor extends Transitor {
    int[] f = new int[100];

    public final Object transit(Object src, Object dst, float w) {
        int[] a = (int[]) src;
        int[] b = (int[]) dst;
        if (f.length < a.length)
            f = new int[a.length];
        float iw = 1 - w;
        for (int l = 0; l < a.length; l++) {
            f[l] = (int) (a[l] * iw + b[l] * w);
        }
        return f;
    }

}
