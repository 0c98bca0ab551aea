/*
 * Moves element 0 of src toward dst's by (b-a)*w, truncated, into a reused one-slot array; 0 to 5
 * at w=0.5 gives 2.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Transitor;

public class IntTransitor extends Transitor {
    final int[] i = new int[1];

    public final Object transit(Object src, Object dst, float w) {
        int a = ((int[]) src)[0];
        i[0] = a + (int) ((((int[]) dst)[0] - a) * w);
        return i;
    }

}
