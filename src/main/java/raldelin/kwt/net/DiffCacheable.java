package raldelin.kwt.net;

/**
 * Lets KWTCache send only a difference when another object shares a cached hash code.
 */
public interface DiffCacheable extends Cacheable {
    /**
     * make difference from a cached data and this object.
     */
    public Object makeDifference(Object a);

    /**
     * set difference to myself and make result.
     */
    public Object setDifference(Object diff);
}
