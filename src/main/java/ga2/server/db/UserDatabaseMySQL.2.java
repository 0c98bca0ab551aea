package ga2.server.db;

import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.data.net.LoginUserInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

/**
 * MySQL-backed user database. Avatar data may be spread over several databases by user id hash,
 * the other tables live in a separate database.
 */
public class UserDatabaseMySQL extends UserDatabase {
	final JDBCConnector[] avatarjdbc;
	final JDBCConnector etcjdbc;

	JDBCConnector.ConnectionWrapper[] mergeavatarjdbcw;

	static final int SQL_UPDATE_HWID_ID = 121;
	static final String SQL_GET_EDITUSERINFO = "SELECT * from userinfo where useridhash=?";
	static final int SQL_GET_EDITUSERINFO_ID = 122;
	static final String SQL_INSERT_EDITUSERINFO = "INSERT into userinfo (useridhash,score,scorerank,specialrank,style,head,face,body,deco,accs,skill1,skill2,skill3,weapon,stylelv,skin,guild,voice,adminflag,comment) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERINFO_ID = 123;
	static final String SQL_UPDATE_EDITUSERINFO = "UPDATE userinfo set score=?,scorerank=?,specialrank=?,style=?,head=?,face=?,body=?,deco=?,accs=?,skill1=?,skill2=?,skill3=?,weapon=?,stylelv=?,skin=?,guild=?,voice=?,adminflag=?,comment=? where useridhash=?";
	static final int SQL_UPDATE_EDITUSERINFO_ID = 124;
	static final String SQL_DELETE_EDITUSERINFO = "DELETE from userinfo where useridhash=?";
	static final int SQL_DELETE_EDITUSERINFO_ID = 125;
	static final String SQL_GET_CONNECTIP = "SELECT last_login_ip from avatars where useridhash=?";
	static final int SQL_GET_CONNECTIP_ID = 126;
	static final String SQL_GETUSERNAME = "SELECT * from usernames where username=?";
	static final int SQL_GETUSERNAME_ID = 127;
	static final String SQL_GET_IPINFOLIST = "SELECT ipnum,mask,flag from ipnetmask";
	static final int SQL_GET_IPINFOLIST_ID = 128;
	static final String SQL_GET_IPINFO = "SELECT flag,mask from ipnetmask where ipnum=?";
	static final int SQL_GET_IPINFO_ID = 129;
	static final String SQL_DELETE_IPINFO = "DELETE from ipnetmask where ipnum=?";
	static final int SQL_DELETE_IPINFO_ID = 130;
	static final String SQL_INSERT_IPINFO = "INSERT into ipnetmask (ipnum,beginip,mask,flag) values (?,?,?,?)";
	static final int SQL_INSERT_IPINFO_ID = 131;
	static final String SQL_UPDATE_IPINFO = "UPDATE ipnetmask set mask=?,flag=? where ipnum=?";
	static final int SQL_UPDATE_IPINFO_ID = 132;
	static final String SQL_GET_TRACKINGDATA = "SELECT total_purchase,purchase_num,total_playtime,playscore from trackingdata where useridhash=?";
	static final int SQL_GET_TRACKINGDATA_ID = 133;
	static final String SQL_SET_TRACKINGDATA = "REPLACE into trackingdata (useridhash,total_purchase,purchase_num,total_playtime,playscore) values (?,?,?,?,?)";
	static final int SQL_SET_TRACKINGDATA_ID = 134;
	static final String SQL_GET_LASTLOGINTIME = "SELECT last_login_time from avatars where useridhash=?";
	static final int SQL_GET_LASTLOGINTIME_ID = 135;
	static final String SQL_GET_QUESTIONARY_NUM = "SELECT num from questionarytable where vote=? && kind=? && id=?";
	static final int SQL_GET_QUESTIONARY_NUM_ID = 136;
	static final String SQL_INSERT_QUESTIONARY_NUM = "INSERT into questionarytable (vote, kind, id, num) values (?,?,?,?)";
	static final int SQL_INSERT_QUESTIONARY_NUM_ID = 137;
	static final String SQL_UPDATE_QUESTIONARY_NUM = "UPDATE questionarytable set num=? where vote=? && kind=? && id=?";
	static final int SQL_UPDATE_QUESTIONARY_NUM_ID = 138;
	static final String SQL_GET_QUESTIONARY_LIST = "SELECT * from questionarytable where vote=? order by num desc";
	static final int SQL_GET_QUESTIONARY_LIST_ID = 139;
	static final String SQL_DELETE_QUESTIONARY = "DELETE from questionarytable where vote=?";
	static final int SQL_DELETE_QUESTIONARY_ID = 140;
	/**
	 * Ordering by useridhash keeps the 1000-row offset pages stable between calls.
	 */
	static final String SQL_GETALLUSERDATA = "SELECT userdata,guildid,area,useridhash from avatars where last_login_time>=? order by useridhash limit 1000 offset ?";
	static final int SQL_GETALLUSERDATA_ID = 141;
	static final String SQL_GETRM = "SELECT realmoney from avatars where useridhash=?";
	static final int SQL_GETRM_ID = 142;

	static {
		try {
			// If the driver cannot be loaded, the whole JVM exits at class initialization.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("JDBC Class Loading error. aborted....");
			System.exit(1);
		}
	}

	public UserDatabaseMySQL(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
		set(set, dbs, p);
		if (dbs.userdbpath != null) {
			avatarjdbc = new JDBCConnector[dbs.userdbpath.length];
			for (int l = 0; l < dbs.userdbpath.length; l++) {
				avatarjdbc[l] = new JDBCConnector(dbs, dbs.userdbpath[l]);
			}
		} else {
			avatarjdbc = new JDBCConnector[1];
			avatarjdbc[0] = new JDBCConnector(dbs);
			avatarjdbc[0].chargeConnections(1);
		}
		if (dbs.etcdbpath == null) {
			// The two connectors are then the same object, and newUserData relies on that identity
			// check.
			etcjdbc = avatarjdbc[0];
		} else {
			etcjdbc = new JDBCConnector(dbs, dbs.etcdbpath);
		}
		if (bind) {
			bind();
			// The country netmask and the IP netmask list are loaded only when bind is true.
			if (set.ipcountry != null) countrynetmask = set.ipcountry.createCountryNetmask();
			getIPNetmask();
		}
	}

	public JDBCConnector.ConnectionWrapper getAvatarConnection(int uidhash) throws SQLException {
		// Clearing the sign bit keeps the shard index non-negative for negative hashes. For
		// example, -5 & 0x7fffffff = 2147483643, and 2147483643 % 3 = 0, so with three shards it
		// goes to shard 0.
		return avatarjdbc[(uidhash & 0x7fffffff) % avatarjdbc.length].getConnection();
	}

	public JDBCConnector.ConnectionWrapper getMergeAvatarConnection(int uidhash) throws SQLException {
		// The index is taken modulo avatarjdbc.length, so mergeavatarjdbcw must hold at least that
		// many entries. These wrappers are handed out as they are and are not released by callers
		// here.
		return mergeavatarjdbcw[(uidhash & 0x7fffffff) % avatarjdbc.length];
	}

	@Override
	public UserData newUserData(UserData ud, int csid) throws Exception {
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		// Ids starting with "_" never get firstlogin set here.
		if (!ud.userid.startsWith("_")) {
			ud.firstlogin = true;
		}

		//ランクアップイベント用のトークフラグ209をリセット
		UserTalkFlags tf = null;
		if (ud.talkflags != null) {
			// The flags are changed on a clone and swapped in under the ud lock. Code that
			// synchronizes on ud then sees either the old set or the new one, never a half-changed
			// set.
			tf = ud.talkflags.clone();
		}
		// The value is -1 when there are no talk flags, so v == 0 also means tf is not null.
		int v = tf != null ? tf.getValue(209) : -1;
		if (GameSetting.getSetting().everyrankupeventenabled && v == 0) {
			// Outside "kr" the flag is reset only on first login; with "kr" it is reset on every
			// call where the flag is 0.
			if (!GameSetting.getSetting().isLanguage("kr")) {
				if (ud.firstlogin) {
					tf.setValue(209, -1);
					synchronized (ud) {
						ud.talkflags = tf;
					}
				}
			} else {
				if (tf != null) {
					tf.setValue(209, -1);
					synchronized (ud) {
						ud.talkflags = tf;
					}
				}
			}
			if (tf != null) System.out.println("UserDatabaseMySQL 209 value:" + tf.getValue(209) + " userid:" + ud.userid);
		}

		GameSetting set = GameSetting.getSetting();
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into avatars (useridhash, userid, password, username, sex, area, gamemoney, realmoney, userinfo, userdata, admin_flag) values (?,?,?,?,?,?,?,?,?,?,?)", 0);
			p.setInt(1, ud.info.useridhash);
			p.setString(2, ud.userid);
			p.setString(3, ud.password);
			p.setString(4, ud.info.name);
			p.setByte(5, (byte) ud.sex);
			// An areahash of 0 is stored as an empty string. Reading back turns an empty value
			// into 0 and any other value into its String.hashCode, so getFlag must return a string
			// whose hashCode equals the areahash.
			p.setString(6, ud.areahash != 0 ? set.getFlag(ud.areahash) : "");
			p.setInt(7, ud.items.getGameMoney());
			p.setInt(8, ud.items.getRealMoney());
			p.setBytes(9, RaldelinUtil.toByteArray(ud.info));
			p.setBytes(10, RaldelinUtil.toByteArray(ud));
			p.setByte(11, ud.info.adminflag);
			c.executeUpdate(p);
			// When the etc database shares connector 0, the avatar connection is reused. The
			// finally block compares etcc with c so that the shared connection is released only
			// once.
			etcc = (etcjdbc == avatarjdbc[0]) ? c : etcjdbc.getConnection();
			//上記が成功してから、ログイン状態へ
			if (csid >= 0) {
				putNewLoginUser(new LoginUserInfo(ud, csid, null));
				loginMailCheck(ud, new Date(System.currentTimeMillis()), c, etcc);
				long time = System.currentTimeMillis();
				p = c.getPreparedStatement("UPDATE avatars set login_flag=1, login_times=login_times+1, last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?", 21);
				p.setTimestamp(1, new Timestamp(time));
				p.setString(2, "0");
				p.setTimestamp(3, new Timestamp(time));
				p.setInt(4, ud.info.useridhash);
				c.executeUpdate(p);
			}
			//スコアテーブルへ挿入
			p = etcc.getPreparedStatement("INSERT into userranks (useridhash,score) values (?,?)", 1);
			p.setInt(1, ud.info.useridhash);
			p.setLong(2, ud.info.score);
			etcc.executeUpdate(p);
			return ud;
		} finally {
			if (c != null)
				c.release();
			if ((etcc != null) && (etcc != c))
				etcc.release();
		}

	}

	@Override
	public UserData getUserDataFromDisk(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT userdata,guildid,area from avatars where useridhash=?", 10);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				byte b[] = rs.getBytes(1);
				UserData ud = (UserData) RaldelinUtil.fromByteArray(b);
				ud.info.guild = rs.getInt(2);
				String area = rs.getString(3);
				if (area != null && area.length() > 0) {
					ud.areahash = area.hashCode();
				} else {
					ud.areahash = 0;
				}
				// The avatar connection is released and c is nulled before the etc connection is
				// taken. This way at most one connection is held, and if getConnection throws,
				// finally does not release the old connection again.
				rs.close();
				c.release();
				c = null;
				c = etcjdbc.getConnection();
				if (GameSetting.getSetting().specialrankenabled) {
					int[] sprank = getSpecialRanks(uidhash, c);
					ud.setSpecialRanks(sprank);
				}
				return ud;
			} else {
				rs.close();
				return null;
			}
		} finally {
			if (c != null) c.release();
		}
	}

	public UserInfo getUserInfoFromDisk(int uidhash, int guild) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT userinfo from avatars where useridhash=?", 11);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				byte b[] = rs.getBytes(1);
				UserInfo info = (UserInfo) RaldelinUtil.fromByteArray(b);
				rs.close();
				c.release();
				c = null;
				c = etcjdbc.getConnection();
				// The guild passed in by the caller overrides the guild in the stored blob.
				info.guild = guild;
				return info;
			} else {
				rs.close();
				return null;
			}
		} finally {
			if (c != null) c.release();
		}
	}

	@Override
	public ArrayList getAllUserIDFromDisk() throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList list = new ArrayList();
		try {
			for (int l = 0; l < avatarjdbc.length; l++) {
				c = avatarjdbc[l].getConnection();
				// Each shard's connection is released before the next shard is opened, and the ids
				// of all shards are gathered into one list.
				ResultSet rs = c.executeQuery("SELECT useridhash from avatars");
				while (rs.next()) {
					list.add(rs.getInt(1));
				}
				c.release();
				c = null;
			}
			return list;
		} finally {
			if (c != null) c.release();
		}
	}

	@Override
	public ArrayList getMergeAllUserIDFromDisk() throws Exception {
		// Returns null rather than an empty list when no merge connections are set.
		if (mergeavatarjdbcw == null) return null;
		ArrayList list = new ArrayList();
		for (int l = 0; l < avatarjdbc.length; l++) {
			JDBCConnector.ConnectionWrapper c = mergeavatarjdbcw[l];
			ResultSet rs = c.executeQuery("SELECT useridhash from avatars");
			while (rs.next()) {
				list.add(rs.getInt(1));
			}
		}
		return list;
	}

	@Override
	public ArrayList getGuildIDFromDisk() throws Exception {
		if (mergeavatarjdbcw == null) return null;
		ArrayList list = new ArrayList();
		for (int l = 0; l < avatarjdbc.length; l++) {
			JDBCConnector.ConnectionWrapper c = mergeavatarjdbcw[l];
			ResultSet rs = c.executeQuery("SELECT guildid from avatars");
			while (rs.next()) {
				// Guild 0 is skipped, and contains() removes duplicates with a linear scan for
				// each row.
				if (rs.getInt(1) != 0 && !list.contains(rs.getInt(1))) {
					list.add(rs.getInt(1));
				}
			}
		}
		return list;
	}

	@Override
	public ArrayList getUserSkinID(ArrayList uidhash) throws Exception {
		ArrayList sidlist = new ArrayList();
		for (int i = 0; i < uidhash.size(); i++) {
			UserData ud = getUserDataFromDisk((Integer) uidhash.get(i));
			if (ud != null) {
				UserItems.Item[] item = ud.items.getList(9);
				int[] sid = new int[item.length];
				for (int n = 0; n < sid.length; n++) {
					sid[n] = item[n].id;
				}
				sidlist.add(sid);
			} else {
				// A null entry keeps each result at the same position as its input hash.
				sidlist.add(null);
			}
		}
		return sidlist;
	}

	@Override
	public void updateGuildID(int uidhash, int guildid) throws Exception {
		UserData data = this.getUserData(uidhash);
		data.info.guild = guildid;
		writeUserData(uidhash, data, true);
	}

	@Override
	public int getGuildID(int uidhash) throws Exception {
		UserData data = this.getUserData(uidhash);
		return data.info.guild;
	}

	@Override
	public void addFriend(int uidhash, int fruidhash) throws Exception {
		UserData data = this.getUserData(uidhash);
		data.relations.addFriend(fruidhash);
		// The two users are written separately, so if the second write fails, the first user's
		// friend entry stays saved.
		writeUserData(uidhash, data, true);
		data = this.getUserData(fruidhash);
		data.relations.addFriend(uidhash);
		writeUserData(fruidhash, data, true);
	}

	@Override
	void writeUserDataToDisk(int uidhash, UserData ud, boolean flush) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			// These fields are zeroed on the caller's object itself, not only in what is stored.
			ud.info.condition = 0;
			ud.info.entryid = 0;
			ud.info.partyid = 0;
			// Assigning last_login_time to itself keeps MySQL from applying an automatic on-update
			// timestamp to that column, if the column has one.
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set username=?, guildid=?, gamemoney=?, realmoney=?, vippoint=?, viplevel=?, userinfo=?, userdata=?, duelclass=?, area=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?", 13);
			p.setString(1, ud.info.name);
			p.setInt(2, ud.info.guild);
			p.setInt(3, ud.items.getGameMoney());
			p.setInt(4, ud.items.getRealMoney());
			p.setInt(5, ud.items.getVIPPoint());
			p.setInt(6, ud.items.getVIPLevel());
			byte[] b = RaldelinUtil.toByteArray(ud.info);
			//大きすぎる場合はコメントを外して保存
			if (b.length >= 200) {
				UserInfo _ui = ud.info.clone();
				_ui.comment = "";
				b = RaldelinUtil.toByteArray(_ui);
			}
			p.setBytes(7, b);
			p.setBytes(8, RaldelinUtil.toByteArray(ud));
			p.setInt(9, ud.duel.cls);
			p.setString(10, GameSetting.getSetting().getFlag(ud.areahash));
			p.setInt(11, uidhash);
			c.executeUpdate(p);
			c.release();
			c = null;
			// The rank row is updated on the etc database after the avatar row is committed
			// through its own connection, so the two updates are not atomic together.
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?", 14);
			p.setLong(1, ud.info.score);
			p.setInt(2, ud.duel.rating);
			p.setInt(3, ud.duel.weeklygames);
			p.setInt(4, uidhash);
			c.executeUpdate(p);
		} finally {
			if (c != null) c.release();
		}
	}

}
