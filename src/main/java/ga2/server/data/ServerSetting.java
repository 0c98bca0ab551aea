/*
 * Holds the whole server configuration and keeps one process-wide instance in a static field.
 * initSetting reads the configuration file through ObjectReader and exits the process if that
 * fails. After that, or after setSetting, getSetting returns the instance, and it is null before
 * either call. On the instance, lookups find a channel server by local address, the master skin
 * database, and the channel servers that have channels, which are computed once and cached.
 */
package ga2.server.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.tool.scp.CompileError;
import raldelin.tool.scp.ObjectReader;

public class ServerSetting{
	public ChannelServerInfo[] ch;
	public DatabaseSetting[] userdb, skindb;
	public DatabaseSetting guilddb, rankingdb, logdb, settingdb, myroompicdb;
	public MergeDatabaseSetting[] mergedb;
	public int portbase, udpport;
	public boolean disable_broadcast;
	public int weeklystart, adminmasterport, adminslaveport;
	public AdminUser[] adminuser;
	public int maxplayers = 600;
	public boolean userautomake, tcpstageserver, lanserver;
	
	public String logbase = "server/", 
	kpilogdir = "kpi";
	public String stresschecklogdir;
	public boolean enablelog_kpi, enablelog_client, enablelog_stresschecklog;
	/**
	 * getAPIParam returns null for a key that was never added.
	 */
	public HashMap apiParam = new HashMap();
	public void addAPIParam(String key, String val){
		apiParam.put(key,val);
	}
	public String getAPIParam(String key){ return (String)apiParam.get(key); }
	public String ganlaccount;
	
	public int checknum = -1;
	public StunServerSetting stunserver;
	
	public CharacterSnapshotSetting snapshot;
	
	private volatile ChannelServerInfo[] chae;
	
	/**
	 * The first result is cached in chae and returned on later calls, so later changes to ch are
	 * not reflected. Threads racing on the first call may each build the list.
	 */
	public ChannelServerInfo[] getChannelServerInfoAvoidEmpty(){
		if(chae != null) return chae;
		ArrayList list = new ArrayList();
		for(int i=0;i<ch.length;i++){
			// Servers with no channel array or zero channels are left out.
			if(ch[i] == null || ch[i].ch == null || ch[i].ch.length <= 0)
				continue;
			list.add(ch[i]);
		}
		chae = (ChannelServerInfo[])list.toArray(new ChannelServerInfo[list.size()]);
		return chae;
	}
	
	public IPCountryInfo ipcountry;
	
	/**
	 * Returns the first entry whose slave flag is false; if there is none, it throws
	 * NullPointerException with a hint to check server.conf.
	 */
	public DatabaseSetting getMasterSkinDatabase(){
		for(int i=0;i<skindb.length;i++){
			if(!skindb[i].slave) return skindb[i];
		}
		throw new NullPointerException("NO MASTER SkinDatabase... Please check server.conf");
	}
	
	/**
	 * Matches localaddr by exact string equality and skips entries without one; a null host or no
	 * match gives null, and DatabaseSetting.getSocketAddress relies on this lookup.
	 */
	public ChannelServerInfo getChannelServerInfo(String host){
		if(host == null) return null;
		for(int i=0;i<ch.length;i++){
			if(ch[i]==null || ch[i].localaddr == null) continue;
			if(ch[i].localaddr.equals(host)){
				return ch[i];
			}
		}
		return null;
	}
	
	private static ServerSetting sset;
	
	private static String settingoption = "";
	
	/**
	 * Must be called before initSetting to take effect on the file name.
	 */
	public static void setOption(String s){
		settingoption = s;
	}
	
	public static String getOption(){
		return settingoption;
	}
	
	public static ServerSetting getSetting(){
		return sset;
	}
	
	public static void setSetting(ServerSetting ss){
		sset = ss;
	}
	
	public static void initSetting(){
		try{
			// An empty option reads server/server.conf; option "test" reads
			// server/server_test.conf.
			File f = new File("server/server"+((settingoption.equals(""))? "" : "_"+settingoption)+".conf");
			ObjectReader r = new ObjectReader();
			r.readFile(null,f);
			sset = (ServerSetting)r.getReadObject();
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("ServerSetting reading failed...");
			System.exit(1);
		}catch(CompileError ce){
			ce.printStackTrace();
			System.err.println("ServerSetting reading failed...");
			System.exit(1);
		}
		System.out.println("init ServerSetting finish");
	}
}
