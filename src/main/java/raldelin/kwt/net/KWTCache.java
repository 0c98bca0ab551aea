/*
 * Replaces repeated objects in a stream with small CacheData tokens when sending, and turns the
 * tokens back into objects when receiving. encode looks up each Cacheable in encodecache by
 * hashCode, including the elements of an array whose component type declares Cacheable or
 * DiffCacheable. It then emits an id-only reference, a difference against the cached copy, or a
 * fresh value under a new id. decode keeps decodecache keyed by those ids, so it must see the
 * tokens in the order they were sent for references and diffs to resolve. getMustVanish gathers
 * the ids of encoder entries that have been idle longest.
 */
package raldelin.kwt.net;

import java.lang.reflect.Array;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * KWTCache is helper for KWT Net I/O.<BR>
 * automaticaly exclude duplicated same object from data stream transfer.<BR>
 */
public class KWTCache {

    /**
     * Incremented once for each new encoder entry; clearCache does not reset it.
     */
    int nextid = 0;
    /**
     * encodecache maps an object's hashCode to one CacheContent, so only one entry per hash value
     * is kept; decodecache maps the sender's ids to CacheContent.
     */
    Inttable encodecache, decodecache;
    /**
     * Compared with cacheDataSize in getMustVanish; with the default Integer.MAX_VALUE the excess
     * is never positive, so nothing is evicted.
     */
    int cacheSize = Integer.MAX_VALUE;
    int contentSize = 0;
    /**
     * Whole seconds at construction (milliseconds times 0.001f, truncated); getMustVanish measures
     * elapsed time from here.
     */
    int startTick;

    public KWTCache() {
        encodecache = new Inttable();
        decodecache = new Inttable();
        startTick = (int) (System.currentTimeMillis() * 0.001f);
    }

    public KWTCache(int size) {
        this();
        cacheSize = size;
    }

    /**
     * nextid is kept, so ids issued after clearing do not reuse earlier ones.
     */
    public void clearCache() {
        encodecache.clear();
        decodecache.clear();
    }

    public int nextCacheID() {
        return nextid++;
    }

    /**
     * Returns null for null and a CacheData for a Cacheable. For a suitable array it returns an
     * Object[] holding tokens once any element was encoded. Anything else comes back unchanged.
     */
    public Object encode(Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof Cacheable) {
            CacheData cd = encodeCacheData((Cacheable) obj);
            if (cd != null)
                obj = cd;
        } else if (obj.getClass().isArray()) {
            Class type = obj.getClass().getComponentType();
            // getInterfaces lists only the interfaces the component type declares directly, so an
            // element class that inherits Cacheable through a superclass is passed through
            // untouched.
            Class[] interfs = type.getInterfaces();
            boolean arrayCached = false;
            boolean doCache = false;
            for (int ii = 0; ii < interfs.length; ii++) {
                if (interfs[ii].equals(Cacheable.class)) {
                    doCache = true;
                    break;
                }
                if (interfs[ii].equals(DiffCacheable.class)) {
                    doCache = true;
                    break;
                }
            }
            if (doCache) {// go deeper step
                int sz = Array.getLength(obj);
                // An Object[] is needed so that CacheData tokens can sit beside elements of the
                // original type; it replaces obj only if some element became a token.
                Object[] result = new Object[sz];
                for (int k = 0; k < sz; k++) {
                    Object o = Array.get(obj, k);

                    if (o instanceof Cacheable) {
                        CacheData cd = encodeCacheData((Cacheable) o);
                        if (cd != null) {
                            o = cd;
                            arrayCached = true;
                        }
                    }
                    result[k] = o;
                }
                if (arrayCached)
                    obj = result;
            }
        }
        return obj;
    }

    /**
     * Chooses by the entry under obj's hashCode. An equal cached object gives an id-only token. An
     * unequal cached copy that is DiffCacheable gives a diff token, and that copy is replaced by a
     * clone of obj. Otherwise a new id is issued and the clone is sent as a value. Example:
     * sending A, A, then B, where A.hashCode()==B.hashCode() and A's cached copy is DiffCacheable,
     * gives id 0 VALUE, id 0 CACHE, id 0 DIFF.
     */
    CacheData encodeCacheData(Cacheable obj) {
        CacheData cd = null;
        int hashcode = obj.hashCode();
        CacheContent co = (CacheContent) encodecache.get(hashcode);
        if (co != null) {
            if (obj.equals(co.o)) { // same data cached
                cd = new CacheData(co.id);
                co.countupReffer();
            } else { // other data cached with same hashcode
                if (co.o instanceof DiffCacheable) {
                    // The old cached copy builds the difference, matching decode, where the
                    // receiver's copy of the old value applies it with setDifference.
                    Object diff = ((DiffCacheable) co.o).makeDifference(obj);
                    cd = new CacheData(co.id, CacheData.MODE_DIFF, diff);
                    // A clone is stored rather than obj, so later changes to the caller's object
                    // still compare unequal and get sent.
                    co.o = cloneCache(obj);
                    co.countupReffer();
                }
            }
        }
        if (cd == null) {
            CacheContent cont = new CacheContent(nextCacheID(),
                    cloneCache(obj));
            // put replaces any entry with the same hash, so the encoder stops referring to the
            // older id.
            encodecache.put(hashcode, cont);
            cd = new CacheData(cont.id, CacheData.MODE_VALUE, cont.o);
        }
        return cd;
    }

    int dataCount = 0;

    /**
     * Starts an empty list of evicted ids with room for 100.
     */
    private void clearPocket() {
        pocketSize = 100;
        pocket = new int[pocketSize];
        dataCount = 0;
    }

    /**
     * Grows by half before storing once the count reaches capacity: with capacity 100, the 100th
     * add (idx 99) first moves to a 150-slot array.
     */
    private void addPocket(int value) {
        int idx = dataCount++;
        if (dataCount == pocketSize) {
            pocketSize += pocketSize >> 1;
            int[] newPocket = new int[pocketSize];
            System.arraycopy(pocket, 0, newPocket, 0, idx);
            pocket = newPocket;
        }
        pocket[idx] = value;
    }

    private int doVanish(int decrease, int forgetTick, int accCount) {
        // Keys are copied into an array first so that entries can be removed during the loop.
        int[] keys = new int[encodecache.size()];
        encodecache.keys(keys);
        for (int l = 0; l < keys.length; l++) {
            CacheContent cont = (CacheContent) encodecache.get(keys[l]);
            // An entry is dropped only when both its last reference is before forgetTick and its
            // access count is below accCount.
            if (cont.lastReferredTime < forgetTick
                    && cont.accessCounter < accCount) {
                encodecache.remove(keys[l]);
                addPocket(cont.id);
                System.out.println("  removed from encodecache: " + keys[l]);
            }
        }
        return decrease;
    }

    static final int threshold = 64;
    int[] pocket;
    int pocketSize;

    /**
     * get identifier value of must vanish data .
     */
    private int[] getMustVanish() {
        // Returns null when cacheDataSize does not exceed cacheSize. Otherwise it sweeps with
        // cutoffs of 70%, 50% and 30% of the time since construction, and then with a 20-second
        // idle limit and access counts below 10, 8, 6, 4, 2 and 0. Example: after 100 s the first
        // cutoffs drop entries idle over 70 s, then over 50 s, then over 30 s.
        int currTick = (int) (System.currentTimeMillis() * 0.001f);
        int decrease = cacheDataSize() - cacheSize;
        if (decrease <= 0)
            return null;

        int forgetTick;
        int accCnt;

        int elapsed = currTick - startTick;

        forgetTick = currTick - (int) (elapsed * 0.7f); // forget 7/10 period.
        clearPocket();
        decrease = doVanish(decrease, forgetTick, Integer.MAX_VALUE);
        if (decrease > 0) {
            forgetTick = currTick - (int) (elapsed * 0.5f); // forget 5/10 period.
            decrease = doVanish(decrease, forgetTick, Integer.MAX_VALUE);
            if (decrease > 0) {
                forgetTick = currTick - (int) (elapsed * 0.3f); // forget 3/10 period.
                decrease = doVanish(decrease, forgetTick, Integer.MAX_VALUE);

                accCnt = 10;
                forgetTick = currTick - 20;
                while ((decrease > 0) && (accCnt >= 0)) {
                    decrease = doVanish(decrease, forgetTick, accCnt);
                    accCnt -= 2;
                }
            }
        }
        int[] result = new int[dataCount];
        System.arraycopy(pocket, 0, result, 0, dataCount);
        return result;
    }

    int cacheDataSize() {
        return contentSize;
    }

    /**
     * A cached object plus eviction bookkeeping: the second of its last reference and a reference
     * count, both updated by countupReffer.
     */
    static class CacheContent {
        int id;
        Object o;
        int lastReferredTime = 0;
        int accessCounter = 0;
        int len;

        public CacheContent(int id, Object o) {
            this.lastReferredTime = (int) (System.currentTimeMillis() * 0.001f);
            this.id = id;
            this.o = o;
        }

        void countupReffer() {
            this.lastReferredTime = (int) (System.currentTimeMillis() * 0.001f);
            this.accessCounter++;
        }
    }

    /**
     * Decodes a single token, or each token inside an Object[]; the input array itself is
     * overwritten with the decoded elements.
     */
    public Object decode(Object obj) {
        if (obj instanceof CacheData) {
            obj = decode((CacheData) obj);
        } else if (obj instanceof Object[]) {
            // type tracks the narrowest class that every non-null element seen so far fits.
            // Example: Sub then Base gives Base. Sub then Sibling climbs Sibling's superclasses
            // until one accepts Sub, such as Base.
            boolean cached = false;
            Class type = null;
            Class wtype = null;
            int sz = Array.getLength(obj);
            Object[] result = (Object[]) obj;
            for (int k = 0; k < sz; k++) {
                Object o = result[k];
                if (o instanceof CacheData) {
                    cached = true;
                    o = decode((CacheData) o);
                }
                // A null element leaves wtype at the previous class, so nulls do not change the
                // chosen type.
                if (o != null)
                    wtype = o.getClass();
                if (wtype != null && !wtype.equals(type)) {
                    if (type == null) {
                        type = wtype;
                    } else if (wtype.isAssignableFrom(type)) {
                        type = wtype; // down cast <- SubClass.Arrays
                    } else if (!type.isAssignableFrom(wtype)) {
                        // look for a common superclass
                        Class ytype = wtype.getSuperclass();
                        while (!ytype.isAssignableFrom(type))
                            ytype = ytype.getSuperclass();
                        type = ytype;
                    }
                }
                result[k] = o;
            }
            // A typed array is built only when some element was a token; if every element is null,
            // type stays null and the Object[] is returned.
            if (cached) {
                if (type != null) {
                    // Array.newInstance gives the result a concrete component type, so it can be
                    // cast back to an array of that element class.
                    obj = Array.newInstance(type, sz);
                    for (int k = 0; k < sz; k++) {
                        Array.set(obj, k, result[k]);
                    }
                } else {
                    obj = result;
                }
            }
        }
        return obj;
    }

    /**
     * can return null
     */
    Object decode(CacheData cd) {
        CacheContent co = (CacheContent) decodecache.get(cd.id); // currently
                                                                    // not checks
                                                                    // hashcode.
        Object obj = null;
        // VANISH drops the id and returns null. VALUE stores the payload under its id. DIFF
        // applies the payload to the stored object. CACHE returns the stored object, or null for
        // an unknown id.
        switch (cd.mode) {
        case CacheData.MODE_VANISH:
            decodecache.remove(cd.id);
            break;
        case CacheData.MODE_VALUE:
            // decode the cached object.
            co = new CacheContent(cd.id, cd.o);
            decodecache.put(cd.id, co);
            obj = co.o;
            break;
        case CacheData.MODE_DIFF:
            if (co != null && co.o instanceof DiffCacheable) {
                // setDifference's result replaces the stored object, so the next diff for this id
                // builds on it, just as the encoder's copy does.
                co.o = ((DiffCacheable) co.o).setDifference(cd.o);
                obj = co.o;
            } else {
                // no cached base for the difference: store the data as value
                co = new CacheContent(cd.id, cd.o);
                decodecache.put(cd.id, co);
                obj = co.o;
            }
            break;
        case CacheData.MODE_CACHE:
        default:
            if (co != null) {
                obj = co.o;
            }
            break;
        }
        return obj;
    }
    
    /**
     * Tries the object's own cloneCache, falls back to RaldelinUtil.byteClone when that gives
     * null, and throws if both give null, so encoder entries never hold null.
     */
    private static Object cloneCache(Cacheable c) {
        Object o = c.cloneCache();
        if (o == null)  o = RaldelinUtil.byteClone(c);
        if (o == null)  throw new RuntimeException("cloneCahce() failed: " + c);
        return o;
    }
}
