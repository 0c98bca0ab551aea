/*
 * Blends two KWTColor values at weight w via KWTColor.interpolate into one reused instance, which
 * each call overwrites.
 */
package raldelin.kwt.transit;

import raldelin.kwt.KWTColor;
import raldelin.kwt.Transitor;

public class ColorTransitor extends Transitor {
    private final KWTColor c = new KWTColor();

    public final Object transit(Object src, Object dst, float w) {
        KWTColor.interpolate((KWTColor) src, (KWTColor) dst, w, c);
        return c;
    }

}
