/*
 * Interpolates two Strokes at weight w via Stroke.interpolate into one reused Stroke that each
 * call overwrites.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Stroke;
import raldelin.kwt.Transitor;

public class StrokeTransitor extends Transitor {
    private final Stroke s = new Stroke();

    public final Object transit(Object src, Object dst, float w) {
        Stroke.interpolate((Stroke) src, (Stroke) dst, w, s);
        return s;
    }

}
