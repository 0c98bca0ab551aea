/*
 * Jumps rather than blends: every call returns src unchanged, whatever dst and w are.
 */
package raldelin.kwt.transit;

import raldelin.kwt.Transitor;

public class StepTransitor extends Transitor {

    /**
     * @see raldelin.kwt.Transitor#transit(Object, Object, float)
     */
    public final Object transit(Object src, Object dst, float w) {
        return src;
    }

}
