/*
 * Blends element 0 of two float arrays as a+(b-a)*w into a reused one-slot array; 2 to 6 at w=0.25
 * gives 3.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Transitor;

public class FloatTransitor extends Transitor {
    final float[] f = new float[1];

    public final Object transit(Object src, Object dst, float w) {
        float a = ((float[]) src)[0];
        f[0] = a + (((float[]) dst)[0] - a) * w;
        return f;
    }

}
