/*
 * Blends two Fill values at weight w via Fill.interpolate into a single reused Fill, overwritten
 * on every call.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Fill;
import raldelin.kwt.Transitor;

public class FillTransitor extends Transitor {
    private final Fill f = new Fill();

    public final Object transit(Object src, Object dst, float w) {
        Fill.interpolate((Fill) src, (Fill) dst, w, f);
        return f;
    }

}
