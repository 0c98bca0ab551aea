/*
 * Base class for guild storage: it keeps loaded GuildData objects in an id-keyed cache, routes
 * numbered commands from handleCommand to guild and BBS operations, and leaves disk access, BBS
 * lookup and naming queries to the subclass that create picks. Reads go through getGuildData,
 * which fills the cache from disk on a miss. Operations change cached objects in place; saveAll
 * later writes those whose checkTouched() is true, while CMD_OPERATE_AND_GET writes its guild at
 * once. saveAll also saves every BBSDatabase held in bbscache.
 */
package ga2.server.db;

import ga2.data.BBSData;
import ga2.data.GuildData;
import ga2.data.net.AmpedException;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.util.ArrayList;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class GuildDatabase extends DatabaseServer{
    public static final int CMD_NEW             = 1;
    public static final int CMD_GET             = 2;
    public static final int CMD_OPERATES        = 3;
    public static final int CMD_OPERATE_AND_GET = 4;
    
    public static final int CMD_GET_BBSLIST     = 110;
    public static final int CMD_GET_BBSTHREAD   = 111;
    public static final int CMD_WRITE_BBS       = 112;
    public static final int CMD_NEW_BBSTHREAD   = 113;
    public static final int CMD_DELETE_BBSTHREAD   = 114;
    public static final int CMD_DELETE_BBSCOMMENT   = 115;
    
    //merge
    public static final int CMD_CHANGE_NAME			= 11;
    public static final int CMD_CHECK_DUPLICATE_NAME	= 12;
    
    /**
     * Cache of GuildData keyed by guild id; every access synchronizes on the table itself.
     */
    Inttable gdcache = new Inttable();
    Inttable bbscache = new Inttable();

    public static GuildDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool p) throws Exception{
        return create(sset, dbs, p, true);
    }
    public static GuildDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception{
        // dbs.type 0 selects the file-system store and 1 the MySQL store; any other value returns
        // null rather than throwing.
        switch(dbs.type){
        case 0: return new GuildDatabaseFS(sset, dbs, p, bind);
        case 1: return new GuildDatabaseMySQL(sset, dbs, p, bind);
        default: return null;
        }
    }

    /**
     * Returns -1 for command 0 and 0 for a positive command in immediate mode without running it;
     * otherwise the result goes into ret[0] and 1 is returned. Negative commands match no case and
     * just return 1 with ret[0] cleared.
     */
    public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object ret[]) throws Exception{
        if(cmd == 0) return -1;
        if(cmd > 0 && immediate) return 0;
        // Cleared first so commands that produce nothing, and the name checks that fail, leave
        // null in ret[0].
        ret[0] = null;

        switch(cmd){
        case CMD_NEW:{
            GuildData gd;
            ret[0] = (gd = newGuildData((GuildData)RaldelinUtil.argv(arg, 0)));
            if(gd != null){
                // A newly created guild is cached at once, so a following getGuildData finds it
                // without a disk read.
                synchronized(gdcache){ gdcache.put(gd.id, gd); }
            }
        } break;
        case CMD_GET:
            ret[0] = getGuildDataList((int[])RaldelinUtil.argv(arg, 0));
            break;
        case CMD_OPERATES:{
            // Each argument is one operation; one whose guild throws AmpedException is skipped and
            // the rest still run.
            int num = RaldelinUtil.argc(arg);
            Inttable t = new Inttable();
            for(int l = 0; l < num; l++){
                try{
                    GuildData.Operation op = (GuildData.Operation)(RaldelinUtil.argv(arg, l));
                    GuildData d = getGuildData(op.gid).operate(op);
                    d.touch();
                    // Keyed by guild id, so a guild changed by several operations appears once in
                    // the result array, which has one entry per distinct guild.
                    t.put(d.id, d);
                }catch(AmpedException e){}
            }
            t.values((GuildData[])(ret[0] = new GuildData[t.size()]));
        } break;
        case CMD_OPERATE_AND_GET:{
            GuildData.Operation op = (GuildData.Operation)(RaldelinUtil.argv(arg, 0));
            // Unlike CMD_OPERATES, the changed guild is written to disk straight away instead of
            // waiting for saveAll.
            GuildData d = (getGuildData(op.gid)).operate(op);
            ret[0] = d;
            d.checkTouched();
            writeGuildDataToDisk(d.id, d);
        } break;
        case CMD_CHANGE_NAME:
        	// ret[0] is true only when the rename succeeds, otherwise it stays null.
        	if (changeGuildName(arg)) ret[0] = true;
        	break;
        case CMD_CHECK_DUPLICATE_NAME:
        	if (checkDuplicateName(arg)) ret[0] = true;
        	break;
        case CMD_GET_BBSLIST:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            ret[0] = bbs.getSubList(RaldelinUtil.argi(arg,1),RaldelinUtil.argi(arg,2));
        } break;
        case CMD_GET_BBSTHREAD:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            BBSData.Thread th = bbs.getThread(RaldelinUtil.argi(arg,1));
            // Argument 2 is compared with the thread's sid: with a value of 7 a thread whose sid
            // is 7 gives null and one whose sid is 9 gives the thread.
            ret[0] = (th.sid <= RaldelinUtil.argi(arg,2))?null:th;
        } break;
        case CMD_WRITE_BBS:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            ret[0] = bbs.writeComment(RaldelinUtil.argi(arg,1),(BBSData.Comment)RaldelinUtil.argv(arg,2));
        } break;
        case CMD_NEW_BBSTHREAD:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            ret[0] = bbs.newThread((BBSData.Thread)RaldelinUtil.argv(arg,1));
        } break;
        case CMD_DELETE_BBSTHREAD:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            bbs.removeThreadFromIndexList(RaldelinUtil.argi(arg,1));
        } break;
        case CMD_DELETE_BBSCOMMENT:{
            BBSDatabase bbs = getBBS(RaldelinUtil.argi(arg, 0));
            bbs.removeThreadComment(RaldelinUtil.argi(arg,1),RaldelinUtil.argi(arg,2));
        } break;
        }
        return 1;
    }

    abstract GuildData newGuildData(GuildData gd) throws Exception;
    GuildData[] getGuildDataList(int[] gid) throws Exception{
        GuildData gd[] = new GuildData[gid.length];
        // One lookup per id, in order; ids not found leave null entries.
        for(int l = 0; l < gid.length; l++) gd[l] = getGuildData(gid[l]);
        return gd;
    }
    public GuildData getGuildData(int gid) throws Exception{ return getGuildData(gid, false, false); }
    /**
     * Looks in the cache first unless diskonly is set; with cacheonly the cached result, even
     * null, is final. When diskonly is set cacheonly has no effect, and a guild read from disk
     * replaces any cached copy.
     */
    public GuildData getGuildData(int gid, boolean cacheonly, boolean diskonly) throws Exception{
        if(!diskonly){
            GuildData d;
            synchronized(gdcache){ d = (GuildData)(gdcache.get(gid)); }
            if(d != null || cacheonly) return d;
        }
        GuildData d;
        if((d = getGuildDataFromDisk(gid)) != null){
            synchronized(gdcache){ gdcache.put(gid, d); }
        }
        return d;
    }

    /**
     * Replaces the cached object for that id, so later reads and saveAll use the new object.
     */
    public void updateGuildCache(GuildData update) throws Exception{
        synchronized(gdcache) {
            gdcache.put(update.id, update);
        }
        System.out.println("guild cache update success.");
    }

    abstract GuildData getGuildDataFromDisk(int gid) throws Exception;
    abstract void writeGuildDataToDisk(int gid, GuildData gd) throws Exception;

    GuildData operate(int gid, int uid, int op, Object arg) throws Exception{
        GuildData d = getGuildData(gid);
        // Returns null for an unknown guild instead of throwing; otherwise the cached object is
        // changed in place.
        if(d == null) return null;
        d.operate(uid, op, arg);
        return d;
    }

    abstract BBSDatabase getBBS(int bbsId);

    public void saveAll(){
        
    	long t = System.currentTimeMillis();
        ArrayList a;
        // Only the list of guilds to write is built under the lock; the disk writes below run
        // outside it so other threads can still use the cache.
        synchronized(gdcache){
            a = new ArrayList(Math.max(10, gdcache.size()));
            Inttable.Iterator i = gdcache.iterator();
            while(i.next()){
                GuildData d = (GuildData)(i.value());
                if(d.checkTouched()) a.add(d);
            }
        }
        if(a.size() > 0){
            System.out.println("GUILD DATABASE WRITING...");
            for(int l = 0; l < a.size(); l++){
                GuildData d = (GuildData)a.get(l);
                try{
                    // A failed write is logged and the remaining guilds are still written.
                    writeGuildDataToDisk(d.id, d);
                } catch(Exception ioe){
                    System.err.println("GuildDatabase.saveAll() failed... guild[" + d.id + "] : " + ioe);
                }
            }
            System.out.println("GUILD DATABASE WRITING...done : " +
                               (System.currentTimeMillis() - t) + " msec for " +
                               a.size() + " guilds.");
        }
        t = System.currentTimeMillis();
        a.clear();
        // The same list is reused for the BBS stores, which are all saved, since nothing here
        // checks whether they changed.
        synchronized(bbscache){
            Inttable.Iterator i = bbscache.iterator();
            while(i.next()){
                BBSDatabase d = (BBSDatabase)(i.value());
                a.add(d);
            }
        }

        if(a.size() > 0){
            for(int l = 0; l < a.size(); l++){
                BBSDatabase bbs = (BBSDatabase)a.get(l);
                bbs.saveAll();
            }
        }
    }

	/**
	 * handleCommand treats only a true result as success for this and changeGuildName.
	 */
	public abstract boolean checkDuplicateName(Object argv) throws Exception;
	public abstract boolean changeGuildName(Object argv) throws Exception;
	public abstract int[][] getGuildIconID(int itemid) throws Exception;
	public abstract int[][] getGuildIconID() throws Exception;
	public abstract Object[][] getGuildsData() throws Exception;

	public abstract boolean isMergeConnection();
	public abstract void releaseMergeConnection();

	abstract GuildData getMergeGuildDataFromDisk(int gid) throws Exception;

}
