/*
 * Caches compressed skin byte arrays in an integer-keyed table, reading misses from the skin
 * database connector and writing new skins through it. Each cache hit and each insertion records
 * the id in a 400-slot ring of recent ids. Once the cached bytes reach the limit, maintain evicts
 * up to half the entries whose ids are not in that ring. All reads and writes of the table and the
 * ring happen while holding the table's monitor.
 */
package ga2.server;

import ga2.data.PlayerSkinCipherData;

import java.util.ArrayList;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * similar to uinfostrage, pool the skin binary data
 */
public class SkinStorage {
    /**
     * Byte ceiling checked by maintain: 30,000,000 bytes, counted in the same decimal units as the
     * kb figures printed here.
     */
    public static final int SKINSIZE_LIMIT = 30 * 1000 * 1000;//30M

    ChannelServerProcess proc;
    Inttable skintable;

    /**
     * Ring of the most recently hit or stored ids, with tcurs as the next slot to overwrite, so
     * after 400 further touches an id is no longer remembered.
     */
    int[] touched = new int[400];
    int tcurs;

    public SkinStorage(ChannelServerProcess proc) {
        this.proc = proc;
        skintable = new Inttable();
    }

    public String getCacheInfo() {
        try {
            String s;
            synchronized (skintable) {
                s = "num:" + skintable.size() + ",size:" + (getTotalSkinSize() / 1000) + "kb";
            }
            return s;
        } catch (Exception e) {
            return "---" + e + "---";
        }
    }

    /**
     * Sums the lengths of every cached value, so each value must be a byte array; for example,
     * entries of 1000 and 2500 bytes give 3500.
     */
    public int getTotalSkinSize() {
        synchronized (skintable) {
            int size = 0;
            Inttable.Iterator it = skintable.iterator();
            while (it.next()) {
                size = size + ((byte[]) it.value()).length;
            }
            return size;
        }
    }

    /**
     * The database is written first because it assigns the id, and the data is then cached under
     * that id.
     */
    public int newSkin(byte[] skindata) throws Exception {
        int sid = ((Number) proc.getSkinDatabaseConnector().command("new", skindata)).intValue();
        putSkin(sid, skindata);
        return sid;
    }

    /**
     * Results are not in request order: cache hits come first in request order, then fetched skins
     * in miss order. Ids with no data are dropped, so the array may be shorter than sid. With
     * cacheonly set, no database call is made.
     */
    public byte[][] getSkin(int[] sid, boolean cacheonly) {
        ArrayList skins = new ArrayList(sid.length);
        int[] miss = new int[sid.length];
        int missnum = 0;

        synchronized (skintable) {
            for (int idx = 0; idx < sid.length; idx++) {
                Object s = skintable.get(sid[idx]);
                if (s == null) {
                    miss[missnum++] = sid[idx];
                } else {
                    skins.add(s);
                    touch(sid[idx]);
                }
            }
        }

        if (cacheonly) {
            return (byte[][]) skins.toArray(new byte[skins.size()][]);
        }

        try {
            int[] old = miss;
            miss = new int[missnum];
            System.arraycopy(old, 0, miss, 0, missnum);
            // The reply is read as parallel to miss, so data[idx] is cached under miss[idx]; a
            // failure here leaves only the cache hits in the result.
            Object[] data = (Object[]) proc.getSkinDatabaseConnector().command("get", miss);
            for (int idx = 0; idx < data.length; idx++) {
                if (data[idx] != null) {
                    Object uncompress = RaldelinUtil.uncompress((byte[]) data[idx]);
                    // private skins are handed out but never cached
                    if (uncompress instanceof PlayerSkinCipherData) {
                        PlayerSkinCipherData psd = (PlayerSkinCipherData) uncompress;
                        skins.add(data[idx]);
                        if (!psd.isPrivately()) {
                            putSkin(miss[idx], data[idx]);
                        }
                    } else {
                        skins.add(data[idx]);
                        putSkin(miss[idx], data[idx]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (byte[][]) skins.toArray(new byte[skins.size()][]);
    }

    public void putSkin(int sid, Object skin) {
        synchronized (skintable) {
            skintable.put(sid, skin);
            touch(sid);
        }
    }

    void touch(int sid) {
        touched[tcurs] = sid;
        tcurs = (tcurs + 1) % touched.length;
    }

    boolean touched(int sid) {
        for (int idx = 0; idx < touched.length; idx++) {
            if (touched[idx] == sid) return true;
        }
        return false;
    }

    public void maintain() {
        int size = getTotalSkinSize();
        if (size < SKINSIZE_LIMIT) return;
        System.out.println("SkinSize shaping up. Before " + (size / 1000) + "kb");

        try {
            synchronized (skintable) {
                // Removes at most half the entry count, skipping recently touched ids. With 10
                // entries num becomes 5; with 1 entry num becomes 0, but the check after the first
                // removal still ends the loop.
                int num = skintable.size();
                int[] keys = new int[num];
                num = (num / 2);
                skintable.keys(keys);
                for (int idx = 0; idx < keys.length; idx++) {
                    if (touched(keys[idx])) continue;
                    skintable.remove(keys[idx]);
                    if (--num <= 0) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("After " + (getTotalSkinSize() / 1000) + "kb");
    }

}
