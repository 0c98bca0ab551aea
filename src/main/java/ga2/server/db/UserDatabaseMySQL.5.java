package ga2.server.db;
import ga2.data.PlayTimeLimit;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.ganl.GA2Tracker;
import ga2.server.data.IPNetmaskData;
import ga2.setting.GameSetting;
import java.net.InetSocketAddress;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class UserDatabaseMySQL extends UserDatabase {

	final JDBCConnector[] avatarjdbc;
	final JDBCConnector etcjdbc;

	@Override
	LoginUserInfo loginUserData(String uid, String pw, String pwsalt,InetSocketAddress addr,int csid,String dbpw) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		int uidhash = RaldelinUtil.getNameHash(uid);
		LoginUserInfo lui = getLoginUser(uidhash);

		if (lui != null)
			return lui;

		try {
			GameSetting gs = GameSetting.getSetting();
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?",
				20);
			p.setInt(1, uidhash);

			ResultSet rs = c.executeQuery(p);
			if (!rs.next()) {
				rs.close();
				throw new AmpedException(65);
			}
			boolean portal_password = true;

			boolean idcuser = GameSetting.isIDCUid(uid);

			String avatars_pw = rs.getString("password");
			gs.println("UserDatabaseMySQL loginUserData userid:"+uid);

			if (RaldelinUtil.isEmpty(dbpw)) {
				dbpw = avatars_pw;
				portal_password = false;
			}
			if (dbpw.length() > 0) {
				String dbpwfinal = getPassWord(dbpw, pwsalt, idcuser);
				String check_pw = idcuser ? pw : makePassWord(pw, dbpw, pwsalt);
				gs.println("1st check ppf:"+portal_password);
 				if (!check_pw.equals(dbpwfinal)) {
					if (portal_password == false || RaldelinUtil.isEmpty(avatars_pw)) {
						throw new AmpedException(48);
					}
					dbpwfinal = avatars_pw;
					check_pw = RaldelinUtil.getMD5(pw);
					gs.println("2nd check");
					if (!check_pw.equals(dbpwfinal)) {
						throw new AmpedException(48);
					}
				}
			}

			int checkip = checkIP(addr.getAddress().getHostAddress());

			if (checkip == 1) {
				System.out.println("not allowed ipaddress! ip:" + addr.getAddress().getHostAddress()+" uid:"+uid);
				throw new AmpedException(36);
			} else if (checkip == 2) {
				System.out.println("not allowed country! ip:" + addr.getAddress().getHostAddress()+" uid:"+uid);
				throw new AmpedException(56);
			}

			byte[] b = rs.getBytes("userdata");
			UserData ud = (UserData) RaldelinUtil.fromByteArray(b);

			if (!uid.equals(ud.userid)) {
				System.out.println("incorrect userid!!! uid=" + uid + " ud.userid=" + ud.userid);
				throw new AmpedException(48);
			}

			ud.relations.checkListMax(uid);

			ud.password = avatars_pw;
			ud.info.name = rs.getString("username");
			ud.info.adminflag = rs.getByte("admin_flag");
			ud.restrict = rs.getShort("restricted");
			ud.logintimes = rs.getInt("login_times");
			ud.items.setGameMoney(rs.getInt("gamemoney"));
			ud.items.setRealMoney(rs.getInt("realmoney"), true);
			ud.items.setVIPPoint(rs.getInt("vippoint"));
			ud.items.setVIPLevel(rs.getInt("viplevel"));
			ud.info.guild = rs.getInt("guildid");
			String area = rs.getString("area");
			ud.areahash = (area != null && area.length() > 0) ? area.hashCode() : 0;

			if (gs.duelenabled) {
				ud.duel.cls = rs.getInt("duelclass");
			}

			etcc = (etcjdbc == avatarjdbc[0]) ? c : etcjdbc.getConnection();

			long time = System.currentTimeMillis();
			Date today = new Date(time);
			Date last = rs.getDate("last_login_time");
			Date lastupdated = null;
			if (ud.firstlogin && rs.getInt("login_times") == 0) {
				loginMailCheck(ud, today, c, etcc);
			} else {
				lastupdated = rs.getDate("last_updated");
				if (today.getYear() != last.getYear() ||
					today.getMonth() != last.getMonth() ||
					today.getDate() != last.getDate()) {
					loginMailCheck(ud, last, lastupdated, today, c, etcc);
					if (gs.playtimelimitenabled) {
						if (!gs.sdoa) {
							PlayTimeLimit.updatePlayTime(ud.talkflags, -1);
						}
					}
				}
			}

			//calendar
			if (gs.calendarenabled) {
				updateCalendar(uidhash, rs, c, lastupdated, today, ud);
			}

			p = c.getPreparedStatement("UPDATE avatars set login_flag=1, login_times=login_times+1, " +
				"last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?", 21);
			p.setTimestamp(1, new Timestamp(time));
			p.setString(2, addr.getAddress().getHostAddress());
			p.setTimestamp(3, new Timestamp(time));
			p.setInt(4, uidhash);
			c.executeUpdate(p);

			rs.close();
			if (etcc != c) {
				c.release();
				c = null;
			}

			p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?", 26);
			p.setInt(1, uidhash);
			rs = etcc.executeQuery(p);

			if (rs.next()) {
				ud.info.scorerank = rs.getInt(3);
				int newrating = rs.getInt(4);
				if (ud.duel.rating > newrating) {
					ud.duel.cls = gs.rank.updateDuelClass(ud.duel.cls, newrating);
				}
				ud.duel.rating = newrating;
				ud.duel.ranking = rs.getInt(5);
				ud.duel.weeklygames = rs.getInt(6);
			}

			//特殊ランクをとってくる
			if(gs.specialrankenabled){
				int[] sprank = getSpecialRanks(uidhash, etcc);
				ud.setSpecialRanks(sprank);
			}

			GA2Tracker.loginTracking(uidhash);

			lui = new LoginUserInfo(ud, csid, addr);
			putNewLoginUser(lui);
			return lui;
		} finally {
			if (c != null)
				c.release();
			if (etcc != null && etcc != c)
				etcc.release();
		}
	}

	private int checkRegistrationIP(long addr) {
		long ipnum = addr;
		if (ipnetmask != null) {
			int rs = ga2.server.data.IPNetmaskData.checkList(ipnetmask, ipnum);
			if (rs != 0) {
				if (rs == 4 || rs == 1) {
					return 4;
				} else {
					return 0;
				}
			}
		}
		return 3;
	}
	private int checkIP(String addr) {
		long ipnum = IPNetmaskData.convert(addr);
		if (ipnetmask != null) {
			int rs = IPNetmaskData.checkList(ipnetmask, ipnum);
			if (rs != 0) {
				if (rs == 2 || rs == 1) {
					return (rs == 2) ? 0 : 1;
				}
			}
		}
		if (countrynetmask != null) {
			int rs = IPNetmaskData.checkList(countrynetmask, ipnum);
			if (rs != 0) {
				if (rs == 2 || rs == 1) {
					return (rs == 2) ? 0 : 2;
				}
			}
		}
		return 3;
	}

	private void loginMailCheck(UserData ud, Date prevlogindate, Date prevlogoutdate, Date logindate, JDBCConnector.ConnectionWrapper c, JDBCConnector.ConnectionWrapper etcc) throws Exception {
		Date date = new Date(0);
		Calendar calendar = ServerTime.getCalendarInstance();
		Calendar callogout = ServerTime.getCalendarInstance();
		Calendar callogin = ServerTime.getCalendarInstance();
		calendar.setTime(prevlogindate);
		callogout.setTime(prevlogoutdate);
		callogin.setTime(logindate);

		if (prevlogindate.before(prevlogoutdate)) {
			for (int i = 0; i < 31; i++) {
				if (calendar.get(Calendar.YEAR) == callogout.get(Calendar.YEAR) &&
					calendar.get(Calendar.MONTH) == callogout.get(Calendar.MONTH) &&
					calendar.get(Calendar.DATE) == callogout.get(Calendar.DATE)) break;

				calendar.add(Calendar.DATE, 1);
				date.setTime(calendar.getTimeInMillis());
				loginMailCheck(ud, date, c, etcc);
			}
		}

		if (calendar.get(Calendar.YEAR) != callogin.get(Calendar.YEAR) ||
			calendar.get(Calendar.MONTH) != callogin.get(Calendar.MONTH) ||
			calendar.get(Calendar.DATE) != callogin.get(Calendar.DATE)) {
			date.setTime(callogin.getTimeInMillis());
			loginMailCheck(ud, date, c, etcc);
		}
	}

	private void loginMailCheck(UserData ud, Date date,JDBCConnector.ConnectionWrapper c, JDBCConnector.ConnectionWrapper etcc) throws Exception {
		PreparedStatement p;
		ResultSet rs;

		p = etcc.getPreparedStatement("SELECT * from loginmailbox where time = ?", 24);
		p.setDate(1, date);
		rs = etcc.executeQuery(p);

		if (rs.next()) {
			//mailbox()に追加
			p = c.getPreparedStatement("CALL proc_sendmail(?,?,now(),?,?)", 31);

			p.setInt(1, ud.info.useridhash);
			p.setInt(2, 0);
			p.setString(3, rs.getString("message"));
			p.setString(4, rs.getString("presents"));

			c.executeUpdate(p);
		}
		rs.close();
	}

	private int[] getSpecialRanks(int uidhash, JDBCConnector.ConnectionWrapper c) throws Exception {
		int[] i = null;
		int num = 0;

		PreparedStatement p = c.getPreparedStatement(
		"SELECT rankid from specialranks where useridhash = ? && expire_date > now()",25);
		p.setInt(1, uidhash);
		ResultSet rs = c.executeQuery(p);
		while(rs.next()){
			if(i==null) i = new int[20];
			i[num++] = rs.getInt(1);
		}
		rs.close();
		if(i!=null){
			int[] _i = i;
			i = new int[num];
			System.arraycopy(_i, 0, i, 0, num);
		}
		return i;
	}
	public int getLoginFlag(int uidhash, JDBCConnector.ConnectionWrapper c) throws Exception {
		boolean ic = (c != null);
		try {
			if (ic == false) {
				c = getAvatarConnection(uidhash);
			}
			PreparedStatement p = c.getPreparedStatement("SELECT login_flag from avatars where useridhash=?",
				28);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} finally {
			if (c != null && ic == false)
				c.release();
		}
	}

	@Override
	public int getLoginFlag(int uidhash) throws Exception {
		return getLoginFlag(uidhash, null);
	}

	@Override
	void logoutUserData(int uidhash, UserData ud, int sec, String pwsalt) throws Exception {
		LoginUserInfo u = getLoginUser(uidhash);

		if (u == null)
			throw new AmpedException(66);

		int loginflag = getLoginFlag(uidhash);

		if (loginflag == 0) {
			removeLoginUser(uidhash);
			throw new AmpedException(66, "removeLoginUser(" + uidhash + ")");
		}

		if (ud == null) {
			if (u.ud != null && u.ud.savereq) {
				u.ud.savereq = false;
				writeUserDataToDisk(uidhash, u.ud, true);
			}
			removeLoginUser(uidhash);
			return;
		}

		ud.info.partyid = 0;

		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0, " +
				"username=?, guildid=?, gamemoney=?, userinfo=?, userdata=?, " +
				"last_login_time=last_login_time, last_updated=now() " +
				"where useridhash=?", 22);
			p.setString(1, ud.info.name);
			p.setInt(2, ud.info.guild);
			p.setInt(3, ud.items.getGameMoney());
			byte[] b = RaldelinUtil.toByteArray(ud.info);
			if (b.length >= 200) {
				UserInfo _ui = ud.info.clone();
				_ui.comment = "";
				b = RaldelinUtil.toByteArray(_ui);
			}
			p.setBytes(4, b);
			p.setBytes(5, RaldelinUtil.toByteArray(ud));
			p.setInt(6, uidhash);

			c.executeUpdate(p);
			logoutTracking(uidhash, ud.info.score);
		} finally {
			removeLoginUser(uidhash);
			if (c != null)
				c.release();
		}
	}

	@Override
	void loginCancel(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		System.out.println("loginCancal userdata:" + getLoginUser(uidhash));
		if (getLoginUser(uidhash) == null) {
			try {
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0 where useridhash=?",
					29);
				p.setInt(1, uidhash);

				c.executeUpdate(p);
			} finally {
				if (c != null)
					c.release();
			}
			return;
		}

		removeLoginUser(uidhash);

		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0, " +
				"last_login_time=last_login_time where useridhash=?",
				23);
			p.setInt(1, uidhash);

			c.executeUpdate(p);
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	int checkName(String name, int uidhash, String oldname) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		int ret = -1;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i > 0) {
				ret = 0;
				if (oldname != null && oldname.length() > 0) {
					p = c.getPreparedStatement("DELETE from usernames where username=?",
						16);
					p.setString(1, oldname);
					c.executeUpdate(p);
				}
			} else {
				System.out.println("checkName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("checkName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return ret;
	}

	@Override
	int mergeName(String name, int uidhash, String oldname) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		int ret = -1;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i > 0) {
				ret = 0;
			} else {
				System.out.println("mergeName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("mergeName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return ret;
	}

	void addName(String name, int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i <= 0) {
				System.out.println("addName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("addName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
	}

	boolean checkName(String name, int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT * from usernames where username=?",
				127);

			p.setString(1, name);
			ResultSet rs = c.executeQuery(p);
			return rs.next();
		} catch (SQLException ex) {
			System.out.println("checkName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return false;
	}

	@Override
	public String[] getUserNames(int[] useridhashs) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		Inttable list = new Inttable();
		try {
			c = getAvatarConnection(useridhashs[0]);
			StringBuffer sb = new StringBuffer("SELECT username, useridhash from usernames where useridhash " +
				"in ");
			sb.append("(");
			for (int i=0;i<useridhashs.length;i++) {
				int useridhash = useridhashs[i];
				if (useridhash != 0) {
					if (i > 0) sb.append(',');
					sb.append('\'');
					sb.append(String.valueOf(useridhash));
					sb.append('\'');
				}
			}
			sb.append(')');

			ResultSet rs = c.executeQuery(sb.toString());
			while (rs.next()) {
				list.put(rs.getInt(2), rs.getString(1));
			}
		} finally {
			if (c != null)
				c.release();
		}
		String[] names = new String[useridhashs.length];
		for (int i=0;i<useridhashs.length;i++) {
			names[i] = (String)list.get(useridhashs[i]);
			GameSetting.getSetting().println("member name:"+names[i]);
		}
		return names;
	}

	@Override
	public void voteQuestionary(int uidhash, int vote, ArrayList list) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			for (int i=0;i<list.size();i++) {
				int num = 0;
				int[] a = (int[])list.get(i);
				int kind = a[0];
				int id = a[1];
				PreparedStatement p = c.getPreparedStatement("SELECT num from questionarytable where vote=? && kind=? && id=?",
					136);
				p.setInt(1, vote);
				p.setInt(2, kind);
				p.setInt(3, id);
				ResultSet rs = c.executeQuery(p);

				if (rs.next()) {
					num = rs.getInt("num");
					p = c.getPreparedStatement("UPDATE questionarytable set num=? where vote=? && kind=? && id=?",
						138);
					p.setInt(1, num+1);
					p.setInt(2, vote);
					p.setInt(3, kind);
					p.setInt(4, id);
					c.executeUpdate(p);
				} else {
					p = c.getPreparedStatement("INSERT into questionarytable (vote, kind, id, num) values (?,?,?,?)",
						137);
					p.setInt(1, vote);
					p.setInt(2, kind);
					p.setInt(3, id);
					p.setInt(4, num+1);
					c.executeUpdate(p);
				}
				if(kind == 5) GA2Tracker.questionTracking(uidhash, "accsvote_"+vote, "ID:"+id);
			}
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	public ArrayList getQueryRanking(int vote, int[] rank) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList list = new ArrayList();
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from questionarytable where vote=? order by num desc",
				139);
			p.setInt(1, vote);
			ResultSet rs = c.executeQuery(p);
			for (int r=1;rs.next() && r<=rank[1];r++) {
				if (r >= rank[0]) {
					int a[] = {r, rs.getInt("kind"), rs.getInt("id"), rs.getInt("num")};
					list.add(a);
				}
			}
			rs.close();
		} finally {
			if (c != null)
				c.release();
		}
		return (list.size() == 0) ? null : list;
	}

}
