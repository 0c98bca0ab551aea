/*
 * Interpolates two StrokeSets at weight w via StrokeSet.interpolate into one reused StrokeSet,
 * overwritten on each call.
 */
package raldelin.kwt.transit;

import raldelin.kwt.StrokeSet;
import raldelin.kwt.Transitor;

public class StrokeSetTransitor extends Transitor {
    private final StrokeSet result = new StrokeSet();

    public final Object transit(Object a, Object b, float w) {
        StrokeSet.interpolate((StrokeSet) a, (StrokeSet) b, w, result);
        return result;
    }
}
