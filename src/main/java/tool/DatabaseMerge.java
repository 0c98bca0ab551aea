/*
 * Merges one game database and its skin file store into another, run once from the console after
 * the operator confirms four connection and path settings. perform drives the steps in a fixed
 * order. First it records source accounts whose id hash already exists in the destination. It then
 * copies skins past the destination's last skin slot, and copies guilds with duplicate names
 * suffixed and ids shifted. Avatars follow, with skin and guild references shifted, then rooms and
 * mailboxes. State passes between steps through fields: dupids filters every account-related copy,
 * and skinoffs and guildoffs must be set before the guild and avatar steps read them.
 */
package tool;

import ga2.data.AmpedExternalizer;
import ga2.data.GuildData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserShortcuts;
import ga2.server.db.FileDatabase;
import ga2.server.db.JDBCConnector;
import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

public class DatabaseMerge {

	static {
		try {
			// Registers the MySQL JDBC driver when the class loads; if that fails the tool stops
			// with status 1 before any prompt is shown.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("JDBC Class Loading error. aborted....");
			System.exit(1);
		}
	}
	
	/**
	 * Default connection URLs for destination and source; main replaces each one with any
	 * non-empty line the operator types.
	 */
	String dstdbid = "jdbc:mysql://127.0.0.1:3306/gamedb?user=gameserver&password=gameserver&zeroDateTimeBehavior=convertToNull";
	String srcdbid = "jdbc:mysql://127.0.0.1:3306/gamedb_src?user=gameserver&password=gameserver&zeroDateTimeBehavior=convertToNull";

	/**
	 * Default skin store roots for destination and source, replaceable the same way in main.
	 */
	String dstskinpath = "/usr/local/cs/ga2/server/skindb";
	String srcskinpath = "/usr/local/cs/ga2_hg/server/skindb";
	
	/**
	 * Message text mailed to each user renamed by moveAllUsers, with dupnamepresent passed as the
	 * presents argument of the same mail call.
	 */
	String dupnamemail = "ゲットアンプド2サービスチームです。この度のデータベース統合により、ユーザー様のお名前が重複してしまいました。大変お手数ですが名前の変更をお願いいたします。";
	String dupnamepresent = "(RM,100)";
	
	/**
	 * Message text mailed to the master of each guild renamed by moveAllGuilds; those mails carry
	 * an empty presents string.
	 */
	String dupguildnamemail = "ゲットアンプド2サービスチームです。この度のデータベース統合により、ユーザー様のギルド名。が重複してしまいました。大変お手数ですが、お近くのGMにお問い合わせください。";
	
	/**
	 * Created in perform; each step takes its own connection from these and releases it in a
	 * finally block.
	 */
	JDBCConnector dstjdbc;
	JDBCConnector srcjdbc;

	FileDatabase dstskindir;
	FileDatabase srcskindir;
	
	/**
	 * Source id hashes that already exist in the destination, filled by duplicateCheck; the
	 * avatar, room and mailbox copies skip every row whose hash is in here.
	 */
	HashSet dupids = new HashSet();
	/**
	 * Id hashes of users whose name got dots appended in moveAllUsers; each one is sent the rename
	 * mail.
	 */
	ArrayList dupnames = new ArrayList();
	
	/**
	 * Master values of guilds renamed in moveAllGuilds, mailed later in moveAllUsers; a master of
	 * 0 is never recorded.
	 */
	ArrayList dupgnames = new ArrayList();
	
	/**
	 * Added to every source skin number; set in perform to the destination's skin record 0 minus
	 * one.
	 */
	int skinoffs;
	/**
	 * Added to every source guild id, both in guild blobs and in avatar guildid columns.
	 */
	int guildoffs;
	
	
	public static void main(String args[]) throws Exception {
		
		// Serialization and game settings are set up before any database work starts.
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("bin/gs.kxr"));
		
		DatabaseMerge m = new DatabaseMerge();
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		System.out.println("Database Merge Tool 2009/03/03 21:24");
		
		
		

		// Each of the four prompts keeps the default on an empty line and exits on end of input,
		// before anything is touched.
		System.out.println("input source(HAN GAME) DB address. default:"+m.srcdbid);
		String srcdbid = in.readLine();
		if ( srcdbid==null )
			System.exit(0);
		if ( srcdbid.length()>0 )
			m.srcdbid = srcdbid;
		
		System.out.println("input destination(CS) DB address. default:"+m.dstdbid);
		String dstdbid = in.readLine();
		if ( dstdbid==null )
			System.exit(0);
		if ( dstdbid.length()>0 )
			m.dstdbid = dstdbid;
		
		System.out.println("input source(HAN GAME) skin path. default:"+m.srcskinpath);
		String srcskinpath = in.readLine();
		if ( srcskinpath==null )
			System.exit(0);
		if ( srcskinpath.length()>0 )
			m.srcskinpath = srcskinpath;
		
		System.out.println("input destination(CS) skin path. default:"+m.dstskinpath);
		String dstskinpath = in.readLine();
		if ( dstskinpath==null )
			System.exit(0);
		if ( dstskinpath.length()>0 )
			m.dstskinpath = dstskinpath;
		
		System.out.println("source(HAN GAME) DB address : "+m.srcdbid);
		System.out.println("destination(CS)  DB address : "+m.dstdbid);
		System.out.println("source(HAN GAME) skin path  : "+m.srcskinpath);
		System.out.println("destination(CS)  skin path  : "+m.dstskinpath);
		
		// Only yes or no, in any letter case, leaves the loop; any other answer repeats the
		// question.
		boolean yes = false;
		for ( ; ; ) {
			System.out.println("are you sure?(yes/no)");
			String s = in.readLine();
			if ( s==null )
				System.exit(0);
			s = s.toLowerCase();
			if ( s.equals("yes") ) {
				yes = true;
				break;
			}
			
			if ( s.equals("no") )
				break;
		}
		
		// An exception from perform is printed and the process still exits with status 0.
		if ( yes ) {
			// perform!!!
			try {
				m.perform();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.exit(0);
	}
	
	
	/**
	 * Order matters: dupids must be filled before any copy, skinoffs before the guild and avatar
	 * steps, and guildoffs before the avatar step. An exception from any step skips all later
	 * steps.
	 */
	void perform() throws Exception {
		System.out.println("prepareing");
		dstjdbc = new JDBCConnector(dstdbid);
		srcjdbc = new JDBCConnector(srcdbid);
		
		dstskindir = new FileDatabase(dstskinpath, null, ".s", 20, false);
		srcskindir = new FileDatabase(srcskinpath, null, ".s", 20, false);
		
		System.out.println("step 1/5 : duplicate check");
		duplicateCheck();
		
		// Collection is requested between steps so objects from the finished step can be reclaimed
		// before the next one loads more rows.
		System.gc();
		System.gc();
		
		System.out.println("step 2/5 : move skins");
		// The copy treats record 0 as one past the last used slot. For example, a destination
		// value of 50 gives skinoffs 49, so source skin 1 lands in slot 50.
		skinoffs = ((Number)dstskindir.readData(0)).intValue()-1;
		System.out.println("           skin offset = "+skinoffs);
		moveAllSkins();
		
		System.gc();
		System.gc();
		
		System.out.println("step 3/5 : move guilds");
		// Uses the destination's highest guild id as the guild id offset, which is 0 when the
		// destination has no guilds.
		guildoffs = getGuildIDOffset();
		System.out.println("           guild offset = "+guildoffs);
		moveAllGuilds();
		
		System.gc();
		System.gc();

		System.out.println("step 4/5 : move avatars");
		moveAllUsers();
		
		System.gc();
		System.gc();
		
		// This step covers both rooms and mailboxes.
		System.out.println("step 5/5 : move remainings");
		moveMyRooms();
		
		System.gc();
		System.gc();
		
		moveMailboxes();
		System.gc();
		System.gc();
		
		System.out.println("done");
		
	}
	
	/**
	 * Builds the mail procedure statement, prints it and ends the process.
	 */
	void sometest() throws Exception {
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			
			dc = dstjdbc.getConnection();
			CallableStatement cs = dc.getCallableStatement("CALL proc_sendmail(?,?,now(),?,?)", 765);
			
			System.out.println("CallableStatement "+cs);
			System.exit(0);
		}
		finally {
			if ( dc!=null )
				dc.release();
		}
	}

	/**
	 * Runs one destination lookup per source avatar, matching only on useridhash. Any hit is
	 * printed and added to dupids, so that account's rows stay out of the merge.
	 */
	void duplicateCheck() throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			c = srcjdbc.getConnection();
			dc = dstjdbc.getConnection();
			
			PreparedStatement pdupchk = dc.getPreparedStatement("SELECT useridhash from avatars where useridhash=?", 4111);
			
			int num = 0;
			
			ResultSet rs = c.executeQuery("SELECT useridhash,userid from avatars"); // from src db
			while ( rs.next() ) {
				
				num++;
				
				int useridhash = rs.getInt(1);
				String userid = rs.getString(2);
				
				pdupchk.setInt(1, useridhash);
				ResultSet d = dc.executeQuery(pdupchk);
				if ( d.next() ) {
					System.out.println("duplicate userid : "+userid+"("+useridhash+")");
					dupids.add(new Integer(useridhash));
				}
				d.close();
			}
			System.out.println("           total "+num+" users. no useid duplication.");
			
			rs.close();
		}
		finally {
			if ( c!=null )
				c.release();
			if ( dc!=null )
				dc.release();
		}

	}

	
	/**
	 * Copies source slots 1 through count minus 1, each moved up by skinoffs, then writes the new
	 * count to destination record 0. Slot 0 is skipped because it holds the count. Example:
	 * destination 50 (skinoffs 49) and source 10 move slots 1..9 to 50..58 and set record 0 to 59.
	 */
	void moveAllSkins() throws Exception {
		int srcskinoffs = ((Number)srcskindir.readData(0)).intValue();

		System.out.println("           source skins : "+srcskinoffs);
		System.out.println("           moving all skins...");
		for ( int l = 1;l < srcskinoffs;l++ ) {
			byte[] b = srcskindir.readBytes(l);
			dstskindir.writeBytes(l+skinoffs, b);
		}
		dstskindir.writeData(0, new Integer(srcskinoffs+skinoffs));
		
		System.out.println("           total "+(srcskinoffs+skinoffs)+" skins");
	}
	
	
	/**
	 * Returns the highest guild id in the destination, or 0 if there are no guilds.
	 */
	int getGuildIDOffset() throws Exception {
		int num = 0;
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = dstjdbc.getConnection();
			ResultSet rs = c.executeQuery("SELECT max(guildid) from guilds");
			if ( rs.next() ) {
				num = rs.getInt(1);
			}
			rs.close();
		}
		finally {
			if ( c!=null )
				c.release();
		}

		return num;
	}
	
	void moveAllGuilds() throws Exception {

		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			c = srcjdbc.getConnection();
			dc = dstjdbc.getConnection();
			
			// Name lookup on the destination, used to find a guild name that is not yet taken.
			PreparedStatement pname = dc.getPreparedStatement("SELECT guildid from guilds where guildname=? limit 1", 3766);

			// guildid is NULL, so the destination assigns the new row id.
			PreparedStatement p = dc.getPreparedStatement("INSERT into guilds "+
					"(guildid, guildname, score, starpt, grade, master, maker, guilddata, created, last_updated) values "+
					"(NULL,?,?,?,?,?,?,?,?,?)",
					10293);
			
			int num = 0;
			ResultSet rs = c.executeQuery("SELECT * from guilds order by guildid asc");
			while ( rs.next() ) {
				
				num++;
				
				int gid = rs.getInt("guildid");
				String name = rs.getString("guildname");
				long score = rs.getLong("score");
				int starpt = rs.getInt("starpt");
				int grade = rs.getInt("grade");
				int master = rs.getInt("master");
				int maker = rs.getInt("maker");
				byte data[] = rs.getBytes("guilddata");
				Timestamp created = rs.getTimestamp("created");
				Timestamp last_updated = rs.getTimestamp("last_updated");
				
				
				// checking name duplication
				int nameoffs = 0;
				// Each retry appends one more dot: if Alpha is taken, Alpha. is tried next, then
				// Alpha.., until the lookup finds no guild with that name.
				String dots = "...........................................";
				for ( ;; ) {
					String n = name + dots.substring(0,nameoffs);
					
					try {
						pname.setString(1, n);
						ResultSet nrs = dc.executeQuery(pname);
						if ( nrs.next() ) {
							System.err.println("           duplicate guild name : "+n+"   ("+master+")");
							nrs.close();
						}
						else {
							name = n;
							nrs.close();
							break;
						}
						
					}
					catch (Exception ex) {
						System.err.println("           duplicate guild name : "+n+"   ("+master+") ?? "+ex);
					}
					
					nameoffs++;
				}
				
				// Only renamed guilds with a nonzero master queue a mail.
				if ( nameoffs>0 && master!=0 )
					dupgnames.add(new Integer(master));
				
				
				
				// get real GuildData
				GuildData gd = (GuildData)RaldelinUtil.fromByteArray(data);
				gd.id = gid + guildoffs;
				if ( gd.iconid>0 )
					gd.iconid += skinoffs;
				data = RaldelinUtil.toByteArray(gd);

				
				
				p.setString(1, name);
				p.setLong(2, score);
				p.setInt(3, starpt);
				p.setInt(4, grade);
				p.setInt(5, master);
				p.setInt(6, maker);
				p.setBytes(7, data);
				p.setTimestamp(8, created);
				p.setTimestamp(9, last_updated);
				
				
				c.executeUpdate(p);
			}
			
			
			rs.close();
		}
		finally {
			if ( c!=null )
				c.release();
			if ( dc!=null )
				dc.release();
		}
	}
	
	
	/**
	 * Copies every source avatar except those in dupids, reserving a unique name and shifting
	 * guild and skin references. It then mails renamed users and the guild masters queued by
	 * moveAllGuilds.
	 */
	void moveAllUsers() throws Exception {

		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			c = srcjdbc.getConnection();
			dc = dstjdbc.getConnection();
			
			// A name is claimed by inserting it into usernames; a rejected insert means the name
			// is already taken.
			PreparedStatement pname = dc.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
					3142);

			PreparedStatement pinsert = dc.getPreparedStatement("INSERT into avatars ("+
					"useridhash, userid, password, username, sex,"+
					" guildid, score, ranking, duelrating, duelclass,"+
					" duelranking, realmoney, gamemoney, realmoneygain, vippointgain,"+
					" vippoint, viplevel, userinfo, userdata, admin_flag,"+
					" restricted, last_mailseq, last_pmailseq, login_flag, login_times,"+
					" login_seconds, last_login_time, last_login_ip, last_updated, first_login_time) values "+
					"(?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)",
					120293);
			
			ResultSet rs = c.executeQuery("SELECT * from avatars"); // from src db
			while ( rs.next() ) {
				
				int useridhash = rs.getInt("useridhash");
				String userid = rs.getString("userid");
				String password = rs.getString("password");
				String username = rs.getString("username");
				int sex = rs.getInt("sex");
				int guildid = rs.getInt("guildid");
				long score = rs.getLong("score");
				int ranking = rs.getInt("ranking");
				int duelrating = rs.getInt("duelrating");
				int duelclass = rs.getInt("duelclass");
				int duelranking = rs.getInt("duelranking");
				int realmoney = rs.getInt("realmoney");
				int gamemoney = rs.getInt("gamemoney");
				int realmoneygain = rs.getInt("realmoneygain");
				int vippointgain = rs.getInt("vippointgain");
				int vippoint = rs.getInt("vippoint");
				int viplevel = rs.getInt("viplevel");
				byte[] userinfo = rs.getBytes("userinfo");
				byte[] userdata = rs.getBytes("userdata");
				int admin_flag = rs.getInt("admin_flag");
				int restricted = rs.getInt("restricted");
				int last_mailseq = rs.getInt("last_mailseq");
				int last_pmailseq = rs.getInt("last_pmailseq");
				int login_flag = rs.getInt("login_flag");
				int login_times = rs.getInt("login_times");
				int login_seconds = rs.getInt("login_seconds");
				Timestamp last_login_time = rs.getTimestamp("last_login_time");
				String last_login_ip = rs.getString("last_login_ip");
				Timestamp last_updated = rs.getTimestamp("last_updated");
				Timestamp first_login_time = rs.getTimestamp("first_login_time");
				
				if ( dupids.contains(new Integer(useridhash)) ) // conflict with existing one
					continue;
				
				// A guildid of 0 is left as is, so only positive ids are shifted.
				if ( guildid>0 )
					guildid += guildoffs;
				
				
				// checking username duplication
				int nameoffs = 0;
				// Same dot scheme as guilds, but the name is claimed by the insert itself, so the
				// chosen name is already reserved when the loop ends. An insert that affects no
				// row also moves on to the next name. An empty username skips the loop and keeps
				// nameoffs at 0.
				String dots = "...........................................";
				if ( username.length()>0 )
					for ( ;; ) {
						String n = username + dots.substring(0,nameoffs);
						
						try {
							pname.setString(1, n);
							pname.setInt(2, useridhash);
							int cnt = dc.executeUpdate(pname);
							if ( cnt>0 ) {
								username = n;
								break;
							}
							
						}
						catch (Exception ex) {
							System.err.println("           duplicate name : "+n+"   ("+userid+")");
						}
						
						nameoffs++;
					}
				
				if ( nameoffs>0 )
					dupnames.add(new Integer(useridhash));
				
				// get real UserData
				
				UserData ud = (UserData)RaldelinUtil.fromByteArray(userdata);
				if ( ud!=null ) {
					
					boolean udchanged = false;
					
					// The new name must also go into the blob. userinfo is re-serialized here only
					// when the skin block below will not do it.
					if ( nameoffs>0 ) {
						ud.info.name = username;
						udchanged = true;
						if ( ud.info.skin==0 )
							userinfo = RaldelinUtil.toByteArray(ud.info);
					}
					
					if ( ud.info.skin>0 ) {
						ud.info.skin += skinoffs;
						udchanged = true;
						userinfo = RaldelinUtil.toByteArray(ud.info);
					}
					
					// Items of kind 9 with a positive id are shifted by skinoffs, like the
					// avatar's own skin.
					for ( int idx = 0;idx<ud.items.size();idx++ ) {
						UserItems.Item item = ud.items.get(idx);
						if ( item.kind==9 && item.id>0 ) {
							item.id += skinoffs;
							udchanged = true;
						}
					}
					
					// shortcuts
					if ( ud.shortcuts.avatorsc!=null )
						for ( int idx = 0;idx<ud.shortcuts.avatorsc.length;idx++ ) {
							UserShortcuts.AvatorShortcut sc = ud.shortcuts.avatorsc[idx];
							if ( sc!=null && sc.skin>0 ) {
								sc.skin += skinoffs;
								udchanged = true;
							}
						}
					
					// userdata is serialized once, after all the edits above, and only if any of
					// them applied.
					if ( udchanged )
						userdata = RaldelinUtil.toByteArray(ud);
					
					// This runs after the skin shift, so the size test sees the final bytes.
					// userdata is already serialized above, so clearing the comment changes only
					// the userinfo column.
					if ( userinfo.length>=200 ) { // too large: store the info without its comment
						UserInfo ui = ud.info.clone();
						ui.comment = "";
						userinfo = RaldelinUtil.toByteArray(ui);
					}
				}
				else {
					System.out.println("invalid UserData : "+userid+"("+useridhash+")");
				}
				
				pinsert.setInt(1, useridhash);
				pinsert.setString(2, userid);
				pinsert.setString(3, password);
				pinsert.setString(4, username);
				pinsert.setInt(5, sex);
				pinsert.setInt(6, guildid);
				pinsert.setLong(7, score);
				pinsert.setInt(8, ranking);
				pinsert.setInt(9, duelrating);
				pinsert.setInt(10, duelclass);
				pinsert.setInt(11, duelranking);
				pinsert.setInt(12, realmoney);
				pinsert.setInt(13, gamemoney);
				pinsert.setInt(14, realmoneygain);
				pinsert.setInt(15, vippointgain);
				pinsert.setInt(16, vippoint);
				pinsert.setInt(17, viplevel);
				pinsert.setBytes(18, userinfo);
				pinsert.setBytes(19, userdata);
				pinsert.setInt(20, admin_flag);
				pinsert.setInt(21, restricted);
				pinsert.setInt(22, last_mailseq);
				pinsert.setInt(23, last_pmailseq);
				pinsert.setInt(24, login_flag);
				pinsert.setInt(25, login_times);
				pinsert.setInt(26, login_seconds);
				pinsert.setTimestamp(27, last_login_time);
				pinsert.setString(28, last_login_ip);
				pinsert.setTimestamp(29, last_updated);
				pinsert.setTimestamp(30, first_login_time);
				
				
				dc.execute(pinsert);
			}
			rs.close();
			
			
			System.out.println("           sending mail for name-duplicated users...");
			// The procedure takes the recipient id hash, 0, the message and the presents string;
			// the send time is now() on the database.
			CallableStatement cs = dc.getCallableStatement("CALL proc_sendmail(?,?,now(),?,?)", 765);

			for ( int idx = 0;idx<dupnames.size();idx++ ) {
				cs.setInt(1, ((Integer)dupnames.get(idx)).intValue());
				cs.setInt(2, 0);
				cs.setString(3, dupnamemail);
				cs.setString(4, dupnamepresent);
				
				dc.executeUpdate(cs);
			}
			
			System.out.println("           sending mail for name-duplicated guild master...");
			// Guild masters queued by moveAllGuilds are mailed here with the same statement and an
			// empty presents string.
			for ( int idx = 0;idx<dupgnames.size();idx++ ) {
				cs.setInt(1, ((Integer)dupgnames.get(idx)).intValue());
				cs.setInt(2, 0);
				cs.setString(3, dupguildnamemail);
				cs.setString(4, "");
				
				dc.executeUpdate(cs);
			}
			
		}
		finally {
			if ( c!=null )
				c.release();
			if ( dc!=null )
				dc.release();
		}
	}
	
	
	/**
	 * Copies room rows for every account not in dupids. A failed insert is printed and the loop
	 * goes on to the next row.
	 */
	void moveMyRooms() throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			c = srcjdbc.getConnection();
			dc = dstjdbc.getConnection();
			
			PreparedStatement pinsert = dc.getPreparedStatement(
					"INSERT into myrooms (useridhash, myroomdata, admin_flag, last_visit_time, last_updated) "+
					"values (?,?,?,?,?)",
					34582);
			
			ResultSet rs = c.executeQuery("SELECT * from myrooms");
			while ( rs.next() ) {
				
				int useridhash = rs.getInt("useridhash");
				byte[] myroomdata = rs.getBytes("myroomdata");
				int admin_flag = rs.getInt("admin_flag");
				Timestamp last_visit_time = rs.getTimestamp("last_visit_time");
				Timestamp last_updated = rs.getTimestamp("last_updated");
				
				if ( dupids.contains(new Integer(useridhash)) ) // conflict with existing one
					continue;
				
				
				pinsert.setInt(1, useridhash);
				pinsert.setBytes(2, myroomdata);
				pinsert.setInt(3, admin_flag);
				pinsert.setTimestamp(4, last_visit_time);
				pinsert.setTimestamp(5, last_updated);
				
				try {
					dc.execute(pinsert);
				}
				catch (Exception ex) {
					System.out.println("myroom insert err : "+ex);
				}
			}
			rs.close();
			
		}
		finally {
			if ( c!=null )
				c.release();
			if ( dc!=null )
				dc.release();
		}
		
	}
	
	/**
	 * Copies mail rows for every account not in dupids, keeping each row's seq as it is. A failed
	 * insert is printed and the copy continues.
	 */
	void moveMailboxes() throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper dc = null;
		try {
			c = srcjdbc.getConnection();
			dc = dstjdbc.getConnection();
			
			PreparedStatement pinsert = dc.getPreparedStatement(
					"INSERT into usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened) values (?,?,?,?,?,?,?)",
					46142);
			
			
			ResultSet rs = c.executeQuery("SELECT * from usermailbox"); // from src db
			while ( rs.next() ) {
				
				int useridhash = rs.getInt("useridhash");
				int seq = rs.getInt("seq"); 
				int sentfrom = rs.getInt("sentfrom");
				Timestamp time = rs.getTimestamp("time");
				String message = rs.getString("message");
				String presents = rs.getString("presents");
				int present_opened = rs.getInt("present_opened");
				
				if ( dupids.contains(new Integer(useridhash)) ) // conflict with existing one
					continue;
				
				
				pinsert.setInt(1, useridhash);
				pinsert.setInt(2, seq);
				pinsert.setInt(3, sentfrom);
				pinsert.setTimestamp(4, time);
				pinsert.setString(5, message);
				pinsert.setString(6, presents);
				pinsert.setInt(7, present_opened);
				
				try {
					dc.execute(pinsert);
				}
				catch (Exception ex) {
					System.out.println("mail insert err : "+ex);
				}
			}
			rs.close();
		}
		finally {
			if ( c!=null )
				c.release();
			if ( dc!=null )
				dc.release();
		}
	}
	
}
