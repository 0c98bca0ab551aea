package raldelin.kwt.net;

/**
 * Objects whose repeats KWTCache sends as an id instead of the full value.
 */
public interface Cacheable {
    /**
     * return cloned object of the class. if it return null, byte[] cloning will
     * be applied.
     */
    public Object cloneCache();
}
