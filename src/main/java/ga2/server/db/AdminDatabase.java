/*
 * Runs administrative database work against lazily opened user, log, setting, guild, ranking and
 * skin databases, which all share one two-thread pool. Its other main job is a resumable merge
 * from a source database set (index 1 of the merge array) into a target set (index 0). The merge
 * moves user data, mail and skin files, and records guilds. The expected order is
 * connectMergeDatabase, then getMergeUserID, then each list from that result passed to its
 * matching merge method. Each merge method appends finished IDs to its own log, so the next
 * getMergeUserID leaves out that work.
 */
package ga2.server.db;

import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.server.data.ServerSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.gfx.img.GLImage;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ThreadPool;

public class AdminDatabase {
	
	/**
	 * Read once in the constructor; every lazy check method builds its database from the matching
	 * entry in these settings.
	 */
	ServerSetting sset;
	public UserDatabase userdb;
	public GuildDatabase guildb;
	public RankingDatabase rankingdb;
	public LogDatabase logdb;
	public SettingDatabase settingdb;
	/**
	 * Holds one store per entry in the server's skin settings, in the same order; null until
	 * checkSkinDatabase runs.
	 */
	public SkinDatabase[] skindb;
	ThreadPool threadPool;
	
	public AdminDatabase() {
		sset = ServerSetting.getSetting();
		threadPool = new ThreadPool("AdminDAtabase", 2);
	}
	
	/**
	 * cmd[0] is never read. cmd[1] is the user id, cmd[2] the plain password, cmd[3] the sex
	 * parsed as int, cmd[4] optional params, cmd[5] an optional ready-made password value and
	 * cmd[6] an optional email.
	 */
	public void newUser(String[] cmd) throws Exception {
		final String uid = cmd[1];
		// The password is MD5-hashed first, but with six or more fields cmd[5] replaces the hash
		// unchanged.
		String pw = RaldelinUtil.getMD5(cmd[2]);
		if(cmd.length > 5)
			pw = cmd[5];
		int sex = Integer.parseInt(cmd[3]);
		String params = cmd.length > 4 ? cmd[4] : "";
		
		checkUserDatabase();
		// With an email present (seven or more fields), the user record gets an empty password and
		// the password goes to the setting database with the email instead.
		userdb.newUser(uid, cmd.length > 6 ? "" : pw, sex, params);
		
		if(cmd.length > 6){
			String email = cmd[6];
			checkSettingDatabase();
			settingdb.setEmail(new Object[]{ uid, email, pw });
		}
	}
	
	public void changeEmail(String uid, String email) throws Exception {
		checkSettingDatabase();
		// Passes a two-element array, whereas newUser passes uid, email and password.
		settingdb.setEmail(new Object[]{ uid, email });
	}

	public void changePassword(String uid, String db_password) throws Exception {
		// This also opens the user database, which is needed by the final call below.
		checkSettingDatabase();
		
		// When the first user-database setting marks ids as portal ids, the password is stored in
		// the setting database and the user table gets an empty string.
		final boolean uid4portal = sset.userdb[0].isUserID4Portal();
		if(uid4portal ) {
			settingdb.changePassword(uid, db_password);
			db_password = "";
		}
		userdb.changePassword(uid, db_password);
	}	
	
	public void checkUserDatabase() throws Exception {
		// The log database is opened only together with the user database, so both are created on
		// the first call and never again.
		if(userdb == null){
			userdb = UserDatabase.create(sset, sset.userdb[0], threadPool, false);
			logdb = LogDatabase.create(sset, sset.logdb, threadPool, false);
		}
	}
	
	public UserData getInitUserdata(String userid) throws Exception {
		checkUserDatabase();
		return userdb.getInitUserdata(userid);
	}
	
	public void writeInitUserdata(UserData data) throws Exception {
		checkUserDatabase();
		userdb.writeInitUserdata(data);
	}
	
	public void checkRankingDatabase() throws Exception {
		if(rankingdb == null)
			rankingdb = RankingDatabase.create(sset, sset.rankingdb, threadPool, false);
	}

	public void checkSettingDatabase() throws Exception {
		// Runs first so that callers such as changePassword can use userdb after only this check.
		checkUserDatabase();
		if(settingdb == null)
			settingdb = SettingDatabase.create(sset, sset.settingdb, threadPool, false);
	}
	
	public void checkGuildDatabase() throws Exception {
		if(guildb == null)
			guildb = GuildDatabase.create(sset, sset.guilddb, threadPool, false);
	}
	
	public void checkSkinDatabase() throws Exception {
		if(skindb == null){
			skindb = new SkinDatabase[ sset.skindb.length ];
			for(int i=0; i<skindb.length; i++)
				skindb[i] = SkinDatabase.create(sset, sset.skindb[i], threadPool, false);
		}
	}
	/**
	 * Any earlier merge connection is released and a collection is requested before reconnecting,
	 * so only one merge set is held at a time.
	 */
	public MergeDatabase[] connectMergeDatabase(PrintStream out , MergeDatabase[] mergedb) {
		if(mergedb != null){
			MergeDatabase.releaseMergeDatabase(mergedb);
			mergedb = null;
			MergeDatabase.SystemGC();
		}		

		mergedb = MergeDatabase.connectMergeDatabase(out , threadPool);
		return mergedb;
	}
	
	/**
	 * Returns {user-data ids, mail ids, skin ids, guild ids}, or null on any failure, including a
	 * missing log file or a log line that is not an integer. Example: if source 0 lists [5,7],
	 * source 1 lists [7,9] and the user-data log holds 9, the user-data list is [5,7].
	 */
	public Object[] getMergeUserID(PrintStream out , MergeDatabase[] mergedb , ArrayList mergeuserdatauidhash , ArrayList mergemailuidhash , ArrayList mergeskinuidhash , ArrayList mergeguildid) {
		BufferedReader b = null;
	
		try {
			if(mergedb == null) {
				out.println("# mergeuserdata fault : Not connected to the database");
				return null;
			}
			
			if(mergeuserdatauidhash != null) {
				mergeuserdatauidhash = null;
			}
			
			if(mergemailuidhash != null) {
				mergemailuidhash = null;
			}
			
			if(mergeskinuidhash != null) {
				mergeskinuidhash = null;
			}
			
			if(mergeguildid != null) {
				mergeguildid = null;
			}
			
			MergeDatabase.SystemGC();
			
			ArrayList[] mergeuserid = new ArrayList[mergedb.length];
			
			for(int i = 0 ; i < mergedb.length ; i++) {
				// User ids come from every connected database, in array order, so the same id can
				// appear more than once across them.
				mergeuserid[i] = mergedb[i].userdb.getMergeAllUserIDFromDisk();
			}
			
			// Guild ids are read only from index 1, the source set, so at least two merge
			// databases must be connected.
			ArrayList mergegid = mergedb[1].userdb.getGuildIDFromDisk();

			String logpath = MergeDatabase.makeMergeLogFolder("mergeuserdata_successuser.log");
			FileReader fr = new FileReader(logpath);
			b = new BufferedReader(fr);
			String s;
			ArrayList successuidhash = new ArrayList();
			
			// Each success log holds one integer id per line, as written by the matching merge
			// method.
			while((s = b.readLine()) != null){
				successuidhash.add( Integer.parseInt(s) );
			}
			
			b.close();
			mergeuserdatauidhash = new ArrayList();
			
			for(int i = 0 ; i < mergedb.length ; i++) {
				if(mergeuserid[i] != null) {
					for(int n = 0 ; n < mergeuserid[i].size() ; n++) {
						// An id is kept only if it is not already collected and not yet logged as
						// merged; ArrayList.indexOf compares Integer values with equals.
						if (mergeuserdatauidhash.indexOf( mergeuserid[i].get(n) ) == -1 && successuidhash.indexOf( mergeuserid[i].get(n) ) == -1) {
							mergeuserdatauidhash.add(mergeuserid[i].get(n));
						}
					}
				}
			}
			
			out.println("# getmergeuserid ok : userdata merge user num = " + mergeuserdatauidhash.size());
			
			logpath = MergeDatabase.makeMergeLogFolder("mergemail_successuser.log");
			fr = new FileReader(logpath);
			b = new BufferedReader(fr);
			successuidhash = new ArrayList();
			
			while((s = b.readLine()) != null){
				successuidhash.add( Integer.parseInt(s) );
			}
			
			b.close();
			mergemailuidhash = new ArrayList();
			
			// Same filtering as the user-data list, but against the mail log, so each stage
			// resumes on its own.
			for(int i = 0 ; i < mergedb.length ; i++) {
				if(mergeuserid[i] == null)
					continue;
				for(int n = 0 ; n < mergeuserid[i].size() ; n++) {
					if (mergemailuidhash.indexOf( mergeuserid[i].get(n) ) == -1 && successuidhash.indexOf( mergeuserid[i].get(n) ) == -1) {
						mergemailuidhash.add(mergeuserid[i].get(n));
					}
				}
			}
			
			out.println("# getmergeuserid ok : mail merge user num = " + mergemailuidhash.size());
			
			logpath = MergeDatabase.makeMergeLogFolder("mergeskinfile_successuser.log");
			fr = new FileReader(logpath);
			b = new BufferedReader(fr);
			successuidhash = new ArrayList();
			
			while((s = b.readLine()) != null){
				successuidhash.add( Integer.parseInt(s) );
			}
			
			b.close();
			mergeskinuidhash = new ArrayList();
			
			for(int i = 0 ; i < mergedb.length ; i++) {
				if(mergeuserid[i] != null) {
					for(int n = 0 ; n < mergeuserid[i].size() ; n++) {
						if (mergeskinuidhash.indexOf( mergeuserid[i].get(n) ) == -1 && successuidhash.indexOf( mergeuserid[i].get(n) ) == -1) {
							mergeskinuidhash.add(mergeuserid[i].get(n));
						}
					}
				}
			}
			
			out.println("# getmergeuserid ok : skin merge user num = " + mergeskinuidhash.size());
			
			logpath = MergeDatabase.makeMergeLogFolder("removeguild.log");
			fr = new FileReader(logpath);
			b = new BufferedReader(fr);
			ArrayList successgid = new ArrayList();
			
			while((s = b.readLine()) != null){
				// each removeguild.log line starts with the guild id followed by ':'
				successgid.add( Integer.parseInt( s.substring(0 , s.indexOf(":")) ) );
			}
			
			b.close();
			mergeguildid = new ArrayList();
			
			// Guilds already written to removeguild.log by mergeGuildUserDataDatabase are left
			// out.
			for(int n = 0 ; n < mergegid.size() ; n++) {
				if (mergeguildid.indexOf( mergegid.get(n) ) == -1 && successgid.indexOf( mergegid.get(n) ) == -1) {
					mergeguildid.add(mergegid.get(n));
				}
			}
			
			out.println("# getmergeuserid ok : guild merge num = " + mergeguildid.size());
			
			return new Object[]{mergeuserdatauidhash , mergemailuidhash , mergeskinuidhash , mergeguildid};
			
		}
		catch(Exception e) {
			out.println("# getmergeuserid fault : " + e);
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				if( b != null ) {
					b.close();
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Returns null on an early check; otherwise it returns {mergedb, null}, because the finally
	 * block clears the list before the return.
	 */
	public Object[] mergeUserDataDatabase(PrintStream out , MergeDatabase[] mergedb , ArrayList mergeuserdatauidhash) {
		
		FileWriter filewriter = null;
		
		try {
			if(mergedb == null) {
				out.println("# mergeuserdata fault : Not connected to the database");
				return null;
			}
			
			if(mergeuserdatauidhash == null) {
				out.println("# mergeuserdata fault : NO GET USER ID");
				return null;
			}
			
			String logpath = MergeDatabase.makeMergeLogFolder("mergeuserdata_successuser.log");
			
			// Opened in append mode so ids from earlier runs stay and are skipped by the next
			// getMergeUserID.
			filewriter = new FileWriter(new File(logpath) , true);
			
			for(int i = 0 ; i < mergeuserdatauidhash.size() ; i++) {
				try {
					// A failing user is printed and left out of the log, and the loop moves on, so
					// that user is retried on the next run.
					mergedb = mergeUserDataDatabase((Integer)mergeuserdatauidhash.get(i) , mergedb);
					
					filewriter.write((Integer)mergeuserdatauidhash.get(i) + "\n");
					out.println("# mergeuserdata ok : uidhash = " + (Integer)mergeuserdatauidhash.get(i));
				}
				catch(Exception e) {
					out.println("# mergeuserdata fault : uidhash = " + (Integer)mergeuserdatauidhash.get(i));
					e.printStackTrace();
				}
				// Requests a collection every 300 users, starting with the first, to limit memory
				// during long merges.
				if(i % 300 == 0) {
					MergeDatabase.SystemGC();
				}
			}
		}
		catch(Exception e) {
			out.println("# mergeuserdata fault : "  + e);
			e.printStackTrace();
		}
		finally {
			try {
				if( filewriter != null ) {
					filewriter.close();
				}
			}
			catch(Exception e) {
			}
			
			mergeuserdatauidhash = null;
			
			MergeDatabase.SystemGC();
		}
		
		return new Object[]{mergedb , mergeuserdatauidhash};
	}

	/**
	 * Reads rank, calendar points, room data and user data for one user from the source, and
	 * writes all of them into the target table only when the user data and its first element are
	 * non-null.
	 */
	private MergeDatabase[] mergeUserDataDatabase(int uidhash , MergeDatabase[] mergedb) throws Exception {
		
		int[] rank = mergedb[1].userdb.getMergeRankData(uidhash);
		
		int cp = mergedb[1].userdb.getMergeCalendarPoint(uidhash);
		
		MyRoomData mrd = mergedb[1].userdb.getMyRoomMergeDataFromDisk(uidhash);
		
		Object[] ud = mergedb[1].userdb.getMergeUserData(uidhash);
		
		if(ud != null && ud[0] != null)
			mergedb[0].userdb.mergeTable(uidhash , rank , cp , mrd , ud);
		
		return mergedb;
	}
	
	/**
	 * Unlike the user-data merge, there is no per-user catch here: one exception ends the loop,
	 * and only the ids written before it count as done.
	 */
	public Object[] mergeMailDatabase(PrintStream out , MergeDatabase[] mergedb , ArrayList mergemailuidhash) {
		
		FileWriter filewriter = null;
		
		try {
			if(mergedb == null) {
				out.println("# mergemail fault : Not connected to the database");
				return null;
			}
			
			if(mergemailuidhash == null) {
				out.println("# mergemail fault : NO GET USER ID");
				return null;
			}
			
			String logpath = MergeDatabase.makeMergeLogFolder("mergemail_successuser.log");
			
			filewriter = new FileWriter(new File(logpath) , true);
			
			for(int i = 0 ; i < mergemailuidhash.size() ; i++) {
				mergedb = mergeMailDatabase((Integer)mergemailuidhash.get(i) , out , mergedb);
				
				// The id is logged even when the user had no messages, so it is not checked again.
				filewriter.write((Integer)mergemailuidhash.get(i) + "\n");
				
				if(i % 300 == 0) {
					MergeDatabase.SystemGC();
				}
			}
		}
		catch(Exception e) {
			out.println("# mergemail fault : " + e);
			e.printStackTrace();
		}
		finally {
			try {
				if( filewriter != null ) {
					filewriter.close();
				}
			}
			catch(Exception e) {
			}
			
			mergemailuidhash = null;
			
			MergeDatabase.SystemGC();
		}
		
		return new Object[]{mergedb , mergemailuidhash};
	}
	
	private MergeDatabase[] mergeMailDatabase(int uidhash , PrintStream out , MergeDatabase[] mergedb) throws Exception {
		
		// Each element of the result is itself an Object[] record that is passed unchanged to the
		// target.
		Object[] o = mergedb[1].userdb.getMergeMessages(uidhash);

		if(o == null || o.length == 0)
			return mergedb;
		
		for(int i = 0 ; i < o.length ; i++)
			mergedb[0].userdb.mergeMessage( (Object[])o[i] );
		
		out.println("# mergemail ok : uidhash = " + uidhash);
		
		return mergedb;
	}
	
	/**
	 * Skin ids are first looked up in bulk; sidlist is indexed in parallel with mergeskinuidhash,
	 * so entry i belongs to user i.
	 */
	public Object[] mergeSkinFileDatabase(PrintStream out , MergeDatabase[] mergedb , ArrayList mergeskinuidhash) {
		
		FileWriter filewriter = null;
		
		try {
			if(mergedb == null) {
				out.println("# mergeskinfile fault : Not connected to the database");
				return null;
			}
			
			if(mergeskinuidhash == null) {
				out.println("# mergeskinfile fault : NO GET USER ID");
				return null;
			}
			
			String logpath = MergeDatabase.makeMergeLogFolder("mergeskinfile_successuser.log");
			
			ArrayList sidlist = mergedb[1].userdb.getUserSkinID(mergeskinuidhash);
			
			// Maps source skin id to the new target id across all users in this run, so a skin
			// shared by several users is copied only once.
			HashMap mergesidlist = new HashMap();
			
			filewriter = new FileWriter(new File(logpath) , true);
			
			for(int i = 0 ; i < mergeskinuidhash.size() ; i++) {
				// A user with no skin entry is logged as done without any copying.
				if(sidlist.get(i) == null) {
					if(mergeskinuidhash.get(i) != null) {
						filewriter.write((Integer)mergeskinuidhash.get(i) + "\n");
					}
					continue;
				}
				
				Object[] o = mergeSkinFileDatabase((Integer)mergeskinuidhash.get(i) , (int[])sidlist.get(i) , mergesidlist , out , mergedb);
				
				// The helper returns the updated map and merge array, which are unpacked here for
				// the next user.
				mergesidlist = (HashMap)o[0];
				mergedb = (MergeDatabase[])o[1];
				
				filewriter.write((Integer)mergeskinuidhash.get(i) + "\n");
				
				if(i % 300 == 0) {
					MergeDatabase.SystemGC();
				}
			}
		}
		catch(Exception e) {
			out.println("# mergeskinfile fault : " + e);
			e.printStackTrace();
		}
		finally {
			try {
				if( filewriter != null ) {
					filewriter.close();
				}
			}
			catch(Exception e) {
			}
			
			mergeskinuidhash = null;
			
			MergeDatabase.SystemGC();
		}
		
		return new Object[]{mergedb , mergeskinuidhash};
	}
	
	/**
	 * Copies one source skin for one user outside the batch merge; errors are printed rather than
	 * thrown.
	 */
	public void addSkinFileDatabase(PrintStream out , MergeDatabase[] mergedb , int skinid , int useridhash) {
		
		try {
			if(mergedb == null) {
				out.println("# addskinfile fault : Not connected to the database");
				return;
			}
			
			addSkinFileDatabase(useridhash , skinid , out , mergedb);
		}
		catch(Exception e) {
			out.println("# addskinfile fault : " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: for sid {12, -1, 30} with 30 already mapped to 88, -1 is skipped, 12 is copied (say
	 * addSkinData returns 101), and mergeSkin receives new ids [101, 88] and old ids [12, 30].
	 */
	private Object[] mergeSkinFileDatabase(int uidhash , int[] sid , HashMap mergesidlist , PrintStream out , MergeDatabase[] mergedb) throws Exception {
		
		ArrayList newskinid = new ArrayList();
		ArrayList removeskinid = new ArrayList();
		
		for(int j = 0 ; j < sid.length ; j++) {
			if(sid[j] < 0)
				continue;
			
			if( mergesidlist.isEmpty() || ! mergesidlist.containsKey(sid[j]) ) {
				out.println("# mergeskinfile : sid[" + j + "] = " + sid[j]);
				// Source skin stores are searched in order, and the first one holding data is
				// copied into the target store at the same index.
				for(int n = 0 ; n < mergedb[1].skindb.length ; n++) {
					byte[] b = mergedb[1].skindb[n].getMergeSkinData(sid[j]);
					
					if( b == null )
						continue;
					
					int newsid = mergedb[0].skindb[n].addSkinData(b);
					
					newskinid.add( newsid );
					removeskinid.add( sid[j] );
					
					// Recorded only after a successful copy; a skin found in no store is left out
					// of both lists and the map.
					mergesidlist.put(sid[j] , newsid);
					out.println("# mergeskinfile change sid : " + sid[j] + "-->" + newsid);
					b = null;
					break;
				}
			}
			else {
				newskinid.add( mergesidlist.get( sid[j] ) );
				removeskinid.add( sid[j] );
			}
		}
		
		// The target user is updated only when at least one skin id was mapped.
		if( newskinid.size() == 0 || newskinid.isEmpty() ) {
		}
		else {
			mergedb[0].userdb.mergeSkin(uidhash , newskinid , removeskinid);
		}
		
		newskinid = null;
		
		out.println("# mergeskinfile ok : uidhash = " + uidhash);
		
		return new Object[]{mergesidlist , mergedb};
	}
	
	/**
	 * Copies a single skin from the first source store that has it, then passes an empty old-id
	 * list to mergeSkin, so no existing id is named for replacement.
	 */
	private void addSkinFileDatabase(int uidhash , int sid , PrintStream out , MergeDatabase[] mergedb) throws Exception {

		if(sid < 0)
			return;
		
		ArrayList newsid = new ArrayList();
		
		boolean newskin = false;
		
		for(int n = 0 ; n < mergedb[1].skindb.length ; n++) {
			byte[] b = mergedb[1].skindb[n].getMergeSkinData(sid);
			
			if( b == null ) {
			}
			else {
				newsid.add( mergedb[0].skindb[n].addSkinData(b) );
				
				newskin = true;
				
				out.println("# addskinfile change SkinID : " + sid + "-->" + (Integer)newsid.get(0));
				
				break;
			}
		}
		
		if(newskin) {
			mergedb[0].userdb.mergeSkin(uidhash , newsid , new ArrayList());
		}
		
		out.println("# addskinfile ok : uidhash = " + uidhash);
	}
	
	/**
	 * Guilds are only read from the source and recorded here, not written to the target. The log
	 * line format "id: NAME[..], Master=uid" is what getMergeUserID parses.
	 */
	public Object[] mergeGuildUserDataDatabase(PrintStream out , MergeDatabase[] mergedb , ArrayList mergeguildid) {
		
		FileWriter filewriter = null;
		
		try {
			if(mergedb == null) {
				out.println("# mergeguild fault : Not connected to the database");
				return null;
			}
			
			if(mergeguildid == null){
				out.println("# mergeguild fault : NO GET GUILD ID");
				return null;
			}
			
			String logpath = MergeDatabase.makeMergeLogFolder("removeguild.log");
			
			filewriter = new FileWriter(new File(logpath) , true);
			
			for(int i = 0 ; i < mergeguildid.size() ; i++) {
				try {
					GuildData gd = mergedb[1].guildb.getMergeGuildDataFromDisk((Integer)mergeguildid.get(i));
					
					// A missing guild is skipped without logging, so it is listed again on the
					// next run.
					if(gd == null)
						continue;
					
					if(gd.getMaster() != null) {
						filewriter.write(gd.id + ": NAME[" + gd.name + "], Master=" + gd.getMaster().uid + "\n");
						
						out.println("# mergeguild ok : ID[" + gd.id + "], NAME[" + gd.name + "]");
					}
					else {
						out.println("# mergeguild no guild members : ID[" + gd.id + "], NAME[" + gd.name + "]");
					}
				}
				catch(Exception e) {
					out.println("# mergeguild fault : Guild ID[" + (Integer)mergeguildid.get(i) + "]");
					e.printStackTrace();
				}
			}
		}
		catch(Exception e) {
			out.println("# mergeguild fault : " + e);
			e.printStackTrace();
		}
		finally {
			try {
				if( filewriter != null ) {
					filewriter.close();
				}
			}
			catch(Exception e) {
			}
			
			mergeguildid = null;
			
			MergeDatabase.SystemGC();
		}
		
		return new Object[]{mergedb , mergeguildid};
	}
	
	/**
	 * Uses skindb and guildb directly without the lazy checks, so checkSkinDatabase and
	 * checkGuildDatabase must have run before this call.
	 */
	public void addAllGuildIcon(PrintStream out) throws Exception {
		
		int i;
		SkinDatabase sdb = null;
		
		// Picks the first skin store whose setting is not a slave; if the loop finishes without a
		// break, i equals the length and the method stops.
		for(i=0; i<skindb.length; i++){
			sdb = skindb[i];
			if(sdb != null && sdb.setting != null && !sdb.setting.slave)
				break;
		}
		
		if(i == skindb.length) {
			out.println("# writeallguildicon fault : not exist master skindb");
			return;
		}
		
		// A result of -1 means the refresh failed, and nothing is written.
		int nextid = sdb.refreshNextID();
		
		if(nextid == -1) {
			out.println("# writeallguildicon fault : nextid refresh fault");
			return;
		}
		
		out.println("# writeallguildicon refreshNextID..." + nextid);
		
		Object[][] list = guildb.getGuildsData();
		
		if(list == null) {
			out.println("# writeallguildicon fault : get guildlist failure");
			return;
		}
		
		for(i = 0 ; i < list.length ; i++) {
			
			// Each row is expected to be {Integer guild id, GuildData}; rows of any other shape
			// are skipped.
			if( !(list[i][0] instanceof Integer) || !(list[i][1] instanceof GuildData) )
				continue;
			
			int gid = (Integer)list[i][0];
			GuildData gd = (GuildData)list[i][1];
			int iconid = gd.iconid;
			
			// Only negative icon ids are converted; they name a preset image, so iconid -3 loads
			// "/chara/presetskin/3.p". Guilds with non-negative ids are left as they are.
			if(iconid < 0) {
				String name = "/chara/presetskin/" + (-iconid) + ".p";
				byte[] b = null;
				
				// The archive is loaded only when the resource is not already registered.
				if( ResourceManager.getResource(name) == null )
					ResourceManager.addResource( new KxrResource( KxrFile.open( "bin/2.kxr", "aoao", "r") .getRoot() ) );
				
				Object o = ResourceManager.getContent(name);
				
				if( o instanceof GLImage ) {
					b = RaldelinUtil.compress(o);
					
					if(b != null) {
						int skinid = sdb.addSkinData(b);
						// The guild now points to the newly stored skin and is saved to disk right
						// away, one guild at a time.
						gd.iconid = skinid;
						guildb.writeGuildDataToDisk(gid, gd);
					}
					else
						out.println("# writeallguildicon fault : GLImage compress fault");
				}
				else
					out.println("# writeallguildicon fault : NO ICON guildid=" + gid + ",iconid=" + iconid);
			}
		}
	}
	
	/**
	 * Returns null when the guild is not found. Otherwise the new master is set, the cache is
	 * updated and the data is then written to disk, so readers of the cache see the change too.
	 */
	public GuildData changeMaster(int uid, int gid) throws Exception {
		GuildData gdata = guildb.getGuildData(gid, false, true);
		if(gdata != null){
			gdata.changeMaster(uid, true);
			guildb.updateGuildCache(gdata);
			guildb.writeGuildDataToDisk(gid, gdata);
		}

		return gdata;
	}
}
