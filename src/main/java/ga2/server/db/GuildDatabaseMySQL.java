/*
 * Keeps guilds in a SQL guilds table, where each row holds the whole GuildData serialized into
 * guilddata beside columns for name, master, score and other values. Each method borrows a
 * connection from a JDBCConnector, prepares a statement by its text and numeric key, and releases
 * the connection in a finally block. New guilds take the id the database generates and go into the
 * inherited gdcache, while loads deserialize the bytes and then take name and id from the columns.
 * A separate connection held in jdbcw is opened by isMergeConnection, used by
 * getMergeGuildDataFromDisk and given back by releaseMergeConnection, so those calls must come in
 * that order.
 */
package ga2.server.db;

import ga2.data.BBSSetting;
import ga2.data.GuildData;
import ga2.data.net.AmpedException;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class GuildDatabaseMySQL extends GuildDatabase {

    DatabaseSetting setting;
    JDBCConnector jdbc;
    JDBCConnector.ConnectionWrapper jdbcw;


    /**
     * Passing NULL for guildid lets the database assign the id, which newGuildData reads back as
     * the last insert id.
     */
    static final String SQL_NEWGUILD = "INSERT into guilds (guildid, guildname, master, maker, guilddata, created, last_updated) values (NULL,?,?,?,?,now(),now())";
    /**
     * Each statement text goes to getPreparedStatement together with its own numeric key, one
     * distinct value per statement.
     */
    static final int SQL_NEWGUILD_ID = 100;
    static final String SQL_GETGUILD = "SELECT * from guilds where guildid=?";
    static final int SQL_GETGUILD_ID = 110;

    /**
     * created is assigned to itself so it keeps its value while last_updated takes the current
     * time; guildid is bound from the caller's gid.
     */
    static final String SQL_WRITEGUILD = "UPDATE guilds set score=?, starpt=?, guildname=?, grade=?, master=?, guilddata=?, created=created, last_updated=now() where guildid=?";
    static final int SQL_WRITEGUILD_ID = 111;
    
    /**
     * Shared by the name check in newGuildData, checkDuplicateName and changeGuildName; any
     * returned row means the name is taken.
     */
    static final String SQL_GETGUILDID = "SELECT guildid from guilds where guildname=?";
    static final int SQL_GETGUILDID_NAME = 112;
    
    static final String SQL_GETALLGUILD = "SELECT guildid,guilddata from guilds";
    static final int SQL_GETALLGUILD_ID = 113;
    
    static final String SQL_CHANGE_NAME = "UPDATE guilds set guildname=?, starpt=?, created=created, last_updated=now() where guildid=?";
    static final int SQL_CHANGE_NAME_ID = 114;
    

    public GuildDatabaseMySQL(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception{
        set(set, dbs, p);
        jdbc = new JDBCConnector(dbs);
        jdbc.chargeConnections(1);
        if(bind) bind();
    }
    GuildData newGuildData(GuildData d) throws Exception{
	JDBCConnector.ConnectionWrapper c = null;
	try{
	    c = jdbc.getConnection();
	    // The name check runs only when the game setting checkguildname is on; a match aborts
	    // creation with AmpedException 38 carrying "guildmake".
	    if(GameSetting.getSetting().checkguildname){
		PreparedStatement p = c.getPreparedStatement(SQL_GETGUILDID, SQL_GETGUILDID_NAME);
		p.setString(1, d.name);
		ResultSet rs = c.executeQuery(p);
		if(rs.next()){
			rs.close();
			AmpedException ae = new AmpedException(38);
		    ae.setArgument("guildmake");
		    throw ae;
		}
	    rs.close();	
	    }
	    PreparedStatement p = c.getPreparedStatement(SQL_NEWGUILD, SQL_NEWGUILD_ID);
	    {
		p.setString(1, d.name);
		// The master's uid fills both the master and the maker columns.
		p.setInt(2, d.getMaster().uid);
		p.setInt(3, d.getMaster().uid);
		// The blob is serialized before the generated id is assigned, so it carries the old id;
		// loads overwrite d.id from the row id.
		p.setBytes(4, RaldelinUtil.toByteArray(d));
		ResultSet rs = c.executeUpdateAndGetLastInsertID(p);
		if(rs.next()){
		    d.id = rs.getInt(1);
		}else{
		    rs.close();
		    return null;
		}
	    rs.close();
	    synchronized(gdcache){
		gdcache.put(d.id, d);
	    }
        return d;
	    }
	}finally{
	    if(c != null){
		c.release();
	    }
	}
    }
    /**
     * Returns null when no row matches or when the bytes fail to deserialize; the failure case
     * logs the gid and byte count.
     */
    GuildData getGuildDataFromDisk(int gid) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try{
		    c = jdbc.getConnection();
		    PreparedStatement p = c.getPreparedStatement(SQL_GETGUILD, SQL_GETGUILD_ID);
		    p.setInt(1, gid);
		    ResultSet rs = c.executeQuery(p);
		    if(rs.next()){
		    	byte[] b = rs.getBytes("guilddata");
		    	GuildData d = (GuildData) RaldelinUtil.fromByteArray(b);
		    	if(d == null){
		    	    System.out.println("GuildData Loading Error.... gid:"+gid+"  bytes:"+(b == null ? 0 : b.length));
		    	    rs.close();
			    return null;
		    	}
		    	// The name column wins over the serialized name because changeGuildName updates
		    	// only the column, not the blob.
		    	d.name = rs.getString("guildname");
		    	d.id = gid;
		    	// Any failure reading ranking is ignored, leaving scorerank as it came from the
		    	// blob.
		    	try {
		    		d.scorerank = rs.getInt("ranking");
		    	} catch (Exception e) {}
		    	rs.close();
		    	return d;
		    }else{
		    	rs.close();
			return null;
		    }
		}finally{
		    if(c != null){
			c.release();
		    }
		}
    }
    void writeGuildDataToDisk(int gid, GuildData d) throws Exception{
    	// Cloning under d's own lock gives a snapshot, so the blob and the bound column values all
    	// come from one state even if other threads change d.
    	synchronized(d){
    	    d = (GuildData) d.clone();
    	}
    	JDBCConnector.ConnectionWrapper c = null;
    	try{
    	    c = jdbc.getConnection();
    	    PreparedStatement p = c.getPreparedStatement(SQL_WRITEGUILD, SQL_WRITEGUILD_ID);
    	    {
    		byte[] b = RaldelinUtil.toByteArray(d);
    		p.setLong(1, d.score);
    		p.setInt(2, d.starpt);
    		p.setString(3, d.name);
    		p.setInt(4, d.grade);
    		// A guild without a master is stored with master 0.
    		p.setInt(5, d.getMaster()==null?0:d.getMaster().uid);
    		p.setBytes(6, b);
    		p.setInt(7, gid);
			c.executeUpdate(p);
    	    }
    	}finally{
    	    if(c != null){
    		c.release();
    	    }
    	}
    }

    BBSDatabase getBBS(int gid){
	synchronized(bbscache){
	    BBSDatabase bbs = (BBSDatabase)bbscache.get(gid);
	    if(bbs != null){
		return bbs;
	    }
	}
	// Each board shares this class's JDBCConnector.
	BBSDatabase bbs = new BBSDatabaseMySQL(gid, new BBSSetting(), jdbc);
	synchronized(bbscache){
	    bbscache.put(gid, bbs);
	}
	return bbs;
    }
    /**
     * Reads the name from argument 0 and throws AmpedException 38 when a guild already has it, so
     * it only ever returns true.
     */
    public boolean checkDuplicateName(Object arg)throws Exception{
		String name = (String) RaldelinUtil.argv(arg, 0);
		JDBCConnector.ConnectionWrapper c = null;
		try{
	    c = jdbc.getConnection();
	    {
		PreparedStatement p = c.getPreparedStatement(SQL_GETGUILDID, SQL_GETGUILDID_NAME);
		p.setString(1, name);
		ResultSet rs = c.executeQuery(p);
		if(rs.next()){
			rs.close();
			AmpedException ae = new AmpedException(38);
		    ae.setArgument("changeGuildName fault:"+name);
		    throw ae;
		}
	    }
		}finally{
		    if(c != null){
		    	c.release();
		    }
		}
	return true;
    }
    /**
     * Arguments are id, new name and star points in that order; only the guildname and starpt
     * columns change, and the blob keeps its old name until the next writeGuildDataToDisk.
     */
    public boolean changeGuildName(Object arg)throws Exception{
	int id = RaldelinUtil.argi(arg, 0);
	String name = (String)RaldelinUtil.argv(arg, 1);
	int starpoint = RaldelinUtil.argi(arg, 2);
	JDBCConnector.ConnectionWrapper c = null;
	try{
	    c = jdbc.getConnection();
	    PreparedStatement p = c.getPreparedStatement(SQL_GETGUILDID, SQL_GETGUILDID_NAME);
		p.setString(1, name);
		ResultSet rs = c.executeQuery(p);
		if(rs.next()){
			rs.close();
			AmpedException ae = new AmpedException(38);
		    ae.setArgument("changeGuildName fault:"+name);
		    throw ae;
		}
	    rs.close();	
		p = c.getPreparedStatement(SQL_CHANGE_NAME, SQL_CHANGE_NAME_ID);
		p.setString(1, name);
		p.setInt(2, starpoint);
		p.setInt(3, id);
		c.executeUpdate(p);
	}finally{
	    if(c != null){
	    	c.release();
	    }
	}
	return true;
    }
    /**
     * Returns pairs {guildid, iconid}, skipping rows whose bytes do not deserialize; e.g. rows 5
     * (icon 3), 7 (unreadable) and 9 (icon 1) give {{5,3},{9,1}}. With no usable rows it returns
     * null, not an empty array.
     */
    public int[][] getGuildIconID()throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
    	ArrayList guildidlist = new ArrayList();
		ArrayList iconidlist = new ArrayList();
		try{
			c = jdbc.getConnection();
		    PreparedStatement p = c.getPreparedStatement(SQL_GETALLGUILD, SQL_GETALLGUILD_ID);
		    ResultSet rs = c.executeQuery(p);
		    while(rs.next()){
		    	int guildid = rs.getInt("guildid");
		    	byte[] b = rs.getBytes("guilddata");
		    	GuildData d = (GuildData) RaldelinUtil.fromByteArray(b);
		    	if(d == null){
			    continue;
		    	}
				guildidlist.add(guildid);
				iconidlist.add(d.iconid);
		    }
		    rs.close();
		}finally{
		    if(c != null){
		    	c.release();
		    }
		}
		if(guildidlist.size() == 0 || guildidlist.isEmpty()) return null;
		int[][] list = new int[guildidlist.size()][2];
		for(int i=0; i<guildidlist.size();i++){
			list[i][0] = ((Integer)guildidlist.get(i)).intValue();
			list[i][1] = ((Integer)iconidlist.get(i)).intValue();
		}
		return list;
    }
	/**
	 * Same result shape as the no-argument form, but only for rows matching guildid, and null when
	 * none match or the match fails to deserialize.
	 */
	public int[][] getGuildIconID(int guildid) throws Exception {
        JDBCConnector.ConnectionWrapper c = null;
    	ArrayList guildidlist = new ArrayList();
		ArrayList iconidlist = new ArrayList();
		try{
			c = jdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(SQL_GETGUILD, SQL_GETGUILD_ID);
			p.setInt(1, guildid);
		    ResultSet rs = c.executeQuery(p);
		    while(rs.next()){
		    	int gid = rs.getInt("guildid");
		    	byte[] b = rs.getBytes("guilddata");
		    	GuildData d = (GuildData) RaldelinUtil.fromByteArray(b);
		    	if(d == null){
			    continue;
		    	}
				guildidlist.add(gid);
				iconidlist.add(d.iconid);
		    }
		    rs.close();
		}finally{
		    if(c != null){
		    	c.release();
		    }
		}
		if(guildidlist.size() == 0 || guildidlist.isEmpty()) return null;
		int[][] list = new int[guildidlist.size()][2];
		for(int i=0; i<guildidlist.size();i++){
			list[i][0] = ((Integer)guildidlist.get(i)).intValue();
			list[i][1] = ((Integer)iconidlist.get(i)).intValue();
		}
		return list;
	}
	/**
	 * Each entry is {Integer id, GuildData}; unlike getGuildDataFromDisk, name and id stay as they
	 * were serialized and are not replaced from the columns.
	 */
	public Object[][] getGuildsData() throws Exception {
        JDBCConnector.ConnectionWrapper c = null;
    	ArrayList guildidlist = new ArrayList();
		ArrayList guildlist = new ArrayList();
		try{
			c = jdbc.getConnection();
		    PreparedStatement p = c.getPreparedStatement(SQL_GETALLGUILD, SQL_GETALLGUILD_ID);
		    ResultSet rs = c.executeQuery(p);
		    while(rs.next()){
		    	int guildid = rs.getInt("guildid");
		    	byte[] b = rs.getBytes("guilddata");
		    	GuildData d = (GuildData) RaldelinUtil.fromByteArray(b);
		    	if(d == null){
			    continue;
		    	}
		    	guildidlist.add(guildid);
				guildlist.add(d);
		    }
		    rs.close();
		}finally{
		    if(c != null){
		    	c.release();
		    }
		}
		if(guildlist.size() == 0 || guildlist.isEmpty()) return null;
		Object[][] list = new Object[guildlist.size()][2];
		for(int i=0; i<guildlist.size();i++){
			list[i][0] = guildidlist.get(i);
			list[i][1] = guildlist.get(i);
		}
		return list;
	}
	/**
	 * Takes a connection into jdbcw and holds it until releaseMergeConnection; on failure it
	 * prints the stack trace and returns false.
	 */
	public boolean isMergeConnection() {
		boolean connect = false;
		try{
			jdbcw = jdbc.getConnection();
			connect = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return connect;
	}
	/**
	 * Errors while releasing are printed, not thrown.
	 */
	public void releaseMergeConnection() {
		try{
		    if(jdbcw != null){
		    	jdbcw.release();
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the held merge connection without releasing it, so isMergeConnection must have returned
	 * true first; the row mapping matches getGuildDataFromDisk.
	 */
	GuildData getMergeGuildDataFromDisk(int gid) throws Exception{
        PreparedStatement p = jdbcw.getPreparedStatement(SQL_GETGUILD, SQL_GETGUILD_ID);
        p.setInt(1, gid);
        ResultSet rs = jdbcw.executeQuery(p);
        if(rs.next()){
	    	byte[] b = rs.getBytes("guilddata");
	    	GuildData d = (GuildData) RaldelinUtil.fromByteArray(b);
	    	if(d == null){
	    	    System.out.println("GuildData Loading Error.... gid:"+gid+"  bytes:"+(b == null ? 0 : b.length));
	    	    rs.close();
		    return null;
	    	}
	    	d.name = rs.getString("guildname");
	    	d.id = gid;
	    	try {
	    		d.scorerank = rs.getInt("ranking");
	    	} catch (Exception e) {}
	    	rs.close();
	    	return d;
        }else{
        	rs.close();
        	return null;
        }
	}
}
