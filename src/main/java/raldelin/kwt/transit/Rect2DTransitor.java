/*
 * Interpolates two Rect2D boxes into a reused instance. x and y are truncated, while w and h add
 * 0.5 first so that positive sizes round to nearest: width 10 to 13 at w=0.5 gives 12.
 */
package raldelin.kwt.transit;

import raldelin.geom.Rect2D;
import raldelin.kwt.Transitor;

public class Rect2DTransitor extends Transitor {
    private final Rect2D r = new Rect2D();

    final public Object transit(Object src, Object dst, float w) {
        Rect2D a = (Rect2D) src;
        Rect2D b = (Rect2D) dst;

        r.x = (int) (a.x + (b.x - a.x) * w);
        r.y = (int) (a.y + (b.y - a.y) * w);
        r.w = (int) (a.w + (b.w - a.w) * w + 0.5f);
        r.h = (int) (a.h + (b.h - a.h) * w + 0.5f);

        return r;
    }

}
