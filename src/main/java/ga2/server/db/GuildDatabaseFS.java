/*
 * Keeps guild records as files through a FileDatabase, one record per guild id, with record 0
 * holding the counter that hands out new ids. The constructor restores that counter before any
 * guild is created. Loads and saves go straight to the file store, and newGuildData numbers a
 * guild, saves counter and guild, and puts it in the inherited gdcache. getBBS builds and caches
 * one file-backed board per guild. The name, icon, listing and merge-connection methods return
 * fixed false or null results.
 */
package ga2.server.db;

import ga2.data.BBSSetting;
import ga2.data.GuildData;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import raldelin.util.ThreadPool;

public class GuildDatabaseFS extends GuildDatabase {
    DatabaseSetting setting;
    FileDatabase gdb;
    int nextid = 1;

    public GuildDatabaseFS(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws IOException{
        set(set, dbs, p);
        gdb = new FileDatabase(dbs.path, null, ".gd", 1, true);
        try{
            // Record 0 is written as an Integer by newGuildData and read back as a Number; ids
            // start at 1, so no guild takes slot 0.
            nextid = ((Number)gdb.readData(0)).intValue();
        }catch(FileNotFoundException fe){
            nextid = 1;
        }catch(ClassNotFoundException ve){
        	// Wraps the class-load failure so the constructor only has to declare IOException.
        	throw new IOException("ARIEN "+ve);
        }
        if(bind) bind();
    }

    GuildData getGuildDataFromDisk(int gid) throws Exception{
	return (GuildData)gdb.readData(gid);
    }
    void writeGuildDataToDisk(int gid, GuildData d) throws Exception{
	gdb.writeData(gid, d);
    }
    GuildData newGuildData(GuildData d) throws Exception{
	synchronized(this){
	    // Only the id handout and the record 0 update need the lock, so concurrent creators never
	    // get the same id. The guild record write runs outside the lock.
	    d.id = nextid++ ;
	    // record 0 holds the next free guild id
	    gdb.writeData(0, new Integer(nextid));
	}
	gdb.writeData(d.id, d);
	synchronized(gdcache){
	    gdcache.put(d.id, d);
	}
	return d;
    }

    /**
     * The lookup and the insert each take the bbscache lock, and the board is built between them,
     * rooted at the guild's ".bbs" directory.
     */
    BBSDatabase getBBS(int gid){
	synchronized(bbscache){
	    BBSDatabase bbs = (BBSDatabase)bbscache.get(gid);
	    if(bbs != null){
		return bbs;
	    }
	}
	File bbsroot = gdb.getDir(gid, ".bbs");
	BBSDatabase bbs = new BBSDatabaseFS(bbsroot, new BBSSetting());
	synchronized(bbscache){
	    bbscache.put(gid, bbs);
	}
	return bbs;
    }
    public boolean checkDuplicateName(Object arg)throws Exception{
    	return false;
    }
    public boolean changeGuildName(Object arg)throws Exception{
    	return false;
    }
    public int[][] getGuildIconID()throws Exception{
		return null;
    }
	public int[][] getGuildIconID(int guildid) throws Exception {
		return null;
	}
	public Object[][] getGuildsData() throws Exception {
		return null;
	}
	public boolean isMergeConnection() {
		return false;
	}
	public void releaseMergeConnection() {
	}
	GuildData getMergeGuildDataFromDisk(int id) throws Exception{
		return (GuildData)gdb.readData(id);
	}
}
