/*
 * Interpolates two Places via Place.interpolate into a reused Place, then truncates x and y so
 * positions land on whole units.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Place;
import raldelin.kwt.Transitor;

public class PlaceTransitor extends Transitor {
    private final Place p = new Place();

    final public Object transit(Object src, Object dst, float w) {
        Place.interpolate((Place) src, (Place) dst, w, p);
        p.x = (int) p.x;
        p.y = (int) p.y;
        return p;
    }

}
