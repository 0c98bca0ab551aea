/*
 * Caches UserDuelData per user id hash, loading misses in one batch from the user database
 * connector and storing clones of what it loads.
 */
package ga2.server;

import ga2.data.UserDuelData;

import raldelin.util.Inttable;

public class UserDuelDataStorage {

    /*
     *	this class is used as the storage of UserDuelData instances.
     */

    ChannelServerProcess proc;

    Inttable dueldataTable;


    UserDuelDataStorage(ChannelServerProcess proc) {
        this.proc = proc;
        dueldataTable = new Inttable();
    }


    /**
     * Stores a clone rather than the caller's instance, so the cache does not share that object
     * with the caller.
     */
    public void putUserDuelData(int uidhash, UserDuelData dueldata) {
        dueldata = (UserDuelData) dueldata.clone();
        synchronized (dueldataTable) {
            dueldataTable.put(uidhash, dueldata);
        }
    }


    /**
     * The result stays aligned with uidhash: slot idx holds the data for uidhash[idx], or null.
     * missindex remembers each miss's slot so fetched rows can be placed back. With cacheonly set,
     * or with no misses, the database is not asked.
     */
    public UserDuelData[] getUserDuelDataListByUserID(int[] uidhash, boolean cacheonly) {
        UserDuelData[] list = new UserDuelData[uidhash.length];
        int[] missindex = new int[uidhash.length];
        int[] missuid = new int[uidhash.length];
        int missnum = 0;

        synchronized (dueldataTable) {
            for (int idx = 0; idx < uidhash.length; idx++) {
                list[idx] = (UserDuelData) dueldataTable.get(uidhash[idx]);
                if (list[idx] == null) {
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

            UserDuelData[] dbdueldata = (UserDuelData[]) proc.getUserDatabaseConnector().command("get_userdueldatalist", missuid);
            // A null reply, or one whose length differs from the miss count, cannot be matched to
            // the misses, so the list is returned with those slots still null.
            if (dbdueldata == null || dbdueldata.length != missnum) return list;

            for (int idx = 0; idx < dbdueldata.length; idx++) {
                list[missindex[idx]] = dbdueldata[idx];
                if (dbdueldata[idx] != null) putUserDuelData(missuid[idx], dbdueldata[idx]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


}
