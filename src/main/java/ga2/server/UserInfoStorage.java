/*
 * Caches per-user info, records and items in three integer-keyed tables, filling misses from the
 * user database connector. Storing into any table clones the value and records the user id hash in
 * one shared ring of recent ids. Batch lookups also cache what they fetch, while single record and
 * item lookups return database results without caching them. maintain snapshots and sorts that
 * ring, then trims each table that has reached its limit by removing up to half of the entries not
 * found in the snapshot.
 */
package ga2.server;

import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRecords;

import java.util.ArrayList;
import java.util.Arrays;

import raldelin.util.Inttable;

public class UserInfoStorage {

    /**
     * Entry counts at which maintain trims the info, record and item tables.
     */
    public static final int INFONUM_LIMIT = 3000;
    public static final int RECNUM_LIMIT = 1500;
    public static final int ITEMNUM_LIMIT = 1000;

    /*
     *	this class is used as the storage of UserInfo instances.
     */

    ChannelServerProcess proc;

    Inttable uidtable;
    Inttable urtable;
    Inttable uitemstable;

    /**
     * Ring of recent id hashes shared by all three tables, sized to 1000 slots by ITEMNUM_LIMIT.
     * tcurs is the next slot to overwrite, and both are guarded by the array's own monitor.
     */
    int[] touched = new int[ITEMNUM_LIMIT];
    int tcurs;

    UserInfoStorage(ChannelServerProcess proc) {
        this.proc = proc;
        uidtable = new Inttable();
        urtable = new Inttable();
        uitemstable = new Inttable();
    }

    /**
     * Each table is locked separately, so the three counts may come from slightly different
     * moments.
     */
    public String getCacheInfo() {
        String s;

        synchronized (uidtable) {
            s = "ui:" + uidtable.size();
        }
        synchronized (urtable) {
            s += ",rec:" + urtable.size();
        }
        synchronized (uitemstable) {
            s += ",items:" + uitemstable.size();
        }
        return s;
    }


    /**
     * Only the info table is emptied; records and items stay cached.
     */
    public void clearUserInfo() {
        synchronized (uidtable) {
            uidtable.clear();
        }
    }


    public void putUserRecords(int uidhash, UserRecords rec) {
        rec = (UserRecords) rec.clone();
        synchronized (urtable) {
            urtable.put(uidhash, rec);
        }
        // touch runs outside the table lock because it takes its own lock on the ring.
        touch(uidhash);
    }

    public UserRecords getUserRecords(int uidhash) {
        UserRecords rec;
        synchronized (urtable) {
            rec = (UserRecords) urtable.get(uidhash);
        }
        if (rec != null) return rec;

        try {
            // The database result is returned but not put in the cache; on failure the exception
            // is printed and null is returned.
            rec = (UserRecords) proc.getUserDatabaseConnector().command("get_userrec", new Integer(uidhash));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rec;
    }

    /**
     * Result slot idx matches uidhash[idx], with null where nothing was found. Fetched records are
     * cached, and a null or wrong-length reply leaves the misses null.
     */
    public UserRecords[] getUserRecListByUserID(int[] uidhash, boolean cacheonly) {
        UserRecords rec;
        UserRecords[] list = new UserRecords[uidhash.length];
        int[] missindex = new int[uidhash.length];
        int[] missuid = new int[uidhash.length];
        int missnum = 0;

        synchronized (urtable) {
            for (int idx = 0; idx < uidhash.length; idx++) {
                rec = (UserRecords) urtable.get(uidhash[idx]);
                list[idx] = rec;
                if (rec == null) {
                    missindex[missnum] = idx;
                    missuid[missnum] = uidhash[idx];
                    missnum++;
                }
            }
        }

        if (missnum == 0 || cacheonly) return list;

        try {
            int[] old = missuid;
            missuid = new int[missnum];
            System.arraycopy(old, 0, missuid, 0, missnum);

            UserRecords[] dbrec = (UserRecords[]) proc.getUserDatabaseConnector().command("get_userreclist", missuid);
            if (dbrec == null || dbrec.length != missnum) return list;

            for (int idx = 0; idx < dbrec.length; idx++) {
                list[missindex[idx]] = dbrec[idx];
                if (dbrec[idx] != null) putUserRecords(missuid[idx], dbrec[idx]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


    public void putUserItems(int uidhash, UserItems items) {
        items = items.clone();
        synchronized (uitemstable) {
            uitemstable.put(uidhash, items);
        }
        touch(uidhash);
    }

    public UserItems getUserItems(int uidhash) {
        UserItems items;
        synchronized (uitemstable) {
            items = (UserItems) uitemstable.get(uidhash);
        }
        if (items != null) return items;

        try {
            items = (UserItems) proc.getUserDatabaseConnector().command("get_useritems", new Integer(uidhash));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Looks up one item by type and id. Index 0 returns its maker name; any other index, a missing
     * user or a missing item gives null.
     */
    public Object getUserItemsInfo(int uidhash, int type, int id, int index) {
        Object ret = null;
        UserItems items = getUserItems(uidhash);

        if (items != null) {
            UserItems.Item item = items.getItem(type, id);
            if (item != null) {
                switch (index) {
                    case 0:
                        ret = item.makername;
                        break;
                }
            }
        }

        return ret;
    }


    public void putUserInfo(UserInfo ui) {
        ui = ui.clone();
        synchronized (uidtable) {
            uidtable.put(ui.useridhash, ui);
        }
        touch(ui.useridhash);
    }


    /**
     * The result is not aligned with the input: cached entries come first in request order, then
     * fetched ones, and ids found nowhere are dropped. Any exception during the fetch is printed,
     * and the entries gathered so far are returned.
     */
    public UserInfo[] getUserInfoListByUserID(int[] uidhash, boolean cacheonly) {
        ArrayList list = new ArrayList(uidhash.length);
        int[] miss = new int[uidhash.length];
        int missnum = 0;

        synchronized (uidtable) {
            for (int idx = 0; idx < uidhash.length; idx++) {
                UserInfo ui = (UserInfo) uidtable.get(uidhash[idx]);
                if (ui == null)
                    miss[missnum++] = uidhash[idx];
                else
                    list.add(ui);
            }
        }

        if (missnum == 0 || cacheonly) return (UserInfo[]) list.toArray(new UserInfo[list.size()]);

        try {
            int[] old = miss;
            miss = new int[missnum];
            System.arraycopy(old, 0, miss, 0, missnum);

            UserInfo[] dbui = (UserInfo[]) proc.getUserDatabaseConnector().command("get_userinfos", miss);

            for (int idx = 0; idx < dbui.length; idx++) {
                if (dbui[idx] != null) {
                    list.add(dbui[idx]);
                    // putUserInfo keys the cache by the fetched object's own useridhash, not by
                    // the requested id.
                    putUserInfo(dbui[idx]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (UserInfo[]) list.toArray(new UserInfo[list.size()]);
    }


    void touch(int sid) {
        synchronized (touched) {
            touched[tcurs] = sid;
            tcurs = (tcurs + 1) % touched.length;
        }
    }

    public void maintain() {
        int[] sortedTouched;

        synchronized (touched) {
            // Copying under the ring's lock lets sorting and trimming go ahead while other threads
            // keep touching ids.
            sortedTouched = (int[]) touched.clone();
        }

        // sorted so shapeup can binary-search recently touched ids
        Arrays.sort(sortedTouched);

        synchronized (uidtable) {
            shapeup(uidtable, INFONUM_LIMIT, "UserInfoTable", sortedTouched);
        }
        synchronized (urtable) {
            shapeup(urtable, RECNUM_LIMIT, "UserRecordTable", sortedTouched);
        }
        synchronized (uitemstable) {
            shapeup(uitemstable, ITEMNUM_LIMIT, "UserItemsTable", sortedTouched);
        }
    }

    /**
     * maintain calls this while holding the table's monitor, with to sorted ascending as
     * binarySearch requires. At or above maxnum entries it removes up to half of them, skipping
     * any id in to. For example, a 1500-entry record table gives num 750, so at most 750 untouched
     * keys are removed.
     */
    public void shapeup(Inttable table, int maxnum, String tablename, int[] to) {
        int num = table.size();
        if (num < maxnum) return;

        System.out.println(tablename + " shaping up. Before " + num);

        try {
            int[] keys = new int[num];
            num = (num / 2);
            table.keys(keys);

            for (int idx = 0; idx < keys.length; idx++) {
                if (Arrays.binarySearch(to, keys[idx]) >= 0) continue;
                table.remove(keys[idx]);
                if (--num <= 0) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("After " + table.size());
    }


}
