package ga2.server.db;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.TotalRanking;
import ga2.setting.GameSetting;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

/**
 * MySQL store. Avatar rows are reached per user through getAvatarConnection, and the other tables
 * through etcjdbc. Every method releases its connection in finally.
 */
public class UserDatabaseMySQL extends UserDatabase {
	final JDBCConnector etcjdbc;
	/**
	 * @return new realmoney
	 */
	@Override
	int[] useRM(Terminal t, int uidhash, int rm, Object[] list)
			throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			s = "SELECT realmoney from avatars where useridhash=" + uidhash;
			ResultSet rs = c.executeQuery(s);
			if (!rs.next())
				return null;
			int oldrm = rs.getInt(1);
			// A negative rm credits the account. The SQL adjusts relative to the stored value,
			// while the result is computed from the value read here.
			if (oldrm < rm)
				throw new AmpedException(97);
			if (rm < 0)
				s = "UPDATE avatars set realmoney=realmoney+" + (-rm)
						+ ", last_login_time=last_login_time"
						+ ", last_updated=now() where useridhash=" + uidhash;
			else
				s = "UPDATE avatars set realmoney=realmoney-" + rm
						+ ", last_login_time=last_login_time"
						+ ", last_updated=now() where useridhash=" + uidhash;
			c.executeUpdate(s);
			return new int[] { oldrm - rm };
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * @return null if no charge
	 */
	@Override
	RMChargeInfo chargeRM(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return null;
			int realmoney = rs.getInt(1);
			int realmoneygain = rs.getInt(2);
			int vippointgain = rs.getInt(3);
			int vippoint=rs.getInt(4);
			int viplevel=rs.getByte(5);
			// The query also matches negative gains. Those are rejected here without touching the
			// row.
			if (realmoneygain <= 0 && vippointgain <= 0)
				return null;
			ud.items.setRealMoney(realmoney + realmoneygain, true);
			ud.items.setVIPPoint(vippoint+vippointgain);
			ud.items.setVIPLevel(viplevel);
			
			// With a setting of 0 this is still true for any gain of 0 or more. The check below
			// then skips the flag, but the value is returned as is. Example: setting 1000 and gain
			// 1200 set param 17.
			boolean restrictiongachaprice=GameSetting.getSetting().restrictiongacharmchargeprice<=realmoneygain;
			if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && restrictiongachaprice){
				ud.items.putParam(17, true);
			}
			rs.close();
			// The SQL adds the stored gain columns, not the values read above, and zeroes them, so
			// the pending gains are applied once.
			PreparedStatement p1 = c
					.getPreparedStatement(
							"UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?",
							18);
			p1.setInt(1, uidhash);
			c.executeUpdate(p1);
			
			purchaseTracking(uidhash,realmoneygain);
			return new RMChargeInfo(realmoneygain, realmoney + realmoneygain,vippointgain,vippoint+vippointgain,viplevel,0,0,restrictiongachaprice);
		} finally {
			if (c != null)
				c.release();
		}
	}
	@Override
	Boolean checkRMCharge(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		// null when the user is not logged in, otherwise true when a row with a pending gain
		// exists.
		Boolean isrmcharge=false;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()){
				int realmoneygain = rs.getInt(2);
				int vippointgain = rs.getInt(3);
				if (realmoneygain <= 0 && vippointgain <= 0)
					isrmcharge=false; 
				isrmcharge=true;
			}
			else
			isrmcharge=false; 
		} finally {
			if (c != null)
				c.release();
		}
		return isrmcharge;
	}
	/**
	 * @return null if no charge
	 */
	@Override
	RMChargeInfo chargeRMCharge(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return null;
			int realmoney = rs.getInt(1);
			int realmoneygain = rs.getInt(2);
			int vippointgain = rs.getInt(3);
			int vippoint=rs.getInt(4);
			int viplevel=rs.getByte(5);
			if (realmoneygain <= 0 && vippointgain <= 0)
				return null;
			ud.items.setRealMoney(realmoney + realmoneygain, true);
			ud.items.setVIPPoint(vippoint+vippointgain);
			ud.items.setVIPLevel(viplevel);
			
			boolean restrictiongachaprice=GameSetting.getSetting().restrictiongacharmchargeprice<=realmoneygain;
			if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && restrictiongachaprice){
				ud.items.putParam(17, true);
			}
			rs.close();
			// Unlike chargeRM, tracking runs before the avatar row is updated, so it is recorded
			// even if that UPDATE then fails.
			purchaseTracking(uidhash,realmoneygain);
			PreparedStatement p1 = c
					.getPreparedStatement(
							"UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?",
							18);
			p1.setInt(1, uidhash);
			c.executeUpdate(p1);
			
			return new RMChargeInfo(realmoneygain, realmoney + realmoneygain,vippointgain,vippoint+vippointgain,viplevel,0,0,restrictiongachaprice);
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	int getRM(Object o) throws Exception {
		if (o instanceof Integer) {
			Integer it = (Integer) o;
			return getRM(it.intValue());
		} else
			if (o instanceof Object[]) {
			Object[] os = (Object[]) o;
			int uidhash = RaldelinUtil.argi(os, 0);
			LoginUserInfo lui = getLoginUser(uidhash);
			if (lui == null)
				return -1;
			JDBCConnector.ConnectionWrapper c = null;
			UserData ud=lui.ud;
			try {
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c
						.getPreparedStatement(
								"SELECT realmoney from avatars where useridhash=?",
								142);
				p.setInt(1, uidhash);
				ResultSet rs = c.executeQuery(p);
				if (!rs.next())
					return -1;
				int realmoney = rs.getInt(1);
				ud.items.setRealMoney(realmoney, true);
				return realmoney;
			} finally {
				if (c != null)
					c.release();
			}
		}
		return -1;
	}

	int getRM(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return -1;
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			// The query matches only rows with a nonzero pending gain, so this returns -1 when
			// nothing is pending. The value returned excludes that gain.
			if (!rs.next())
				return -1;
			int realmoney = rs.getInt(1);
			ud.items.setRealMoney(realmoney, true);
			return realmoney;
		} finally {
			if (c != null)
				c.release();
		}
	}
	@Override
	void setRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			// Overwrites the whole mask, unlike addRestrict and liftRestrict.
			s = "UPDATE avatars set restricted=" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	@Override
	public void addRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			// OR adds bits without clearing any that are already set.
			s = "UPDATE avatars set restricted=restricted|" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	@Override
	public void liftRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			// restricted is a bit mask. Example: restricted 0b0110 with r 0b0010 becomes 0b0100.
			s = "UPDATE avatars set restricted=restricted&~" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	
	@Override
	public void setFirstlogin(int uidhash, boolean b)throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		ud.firstlogin = b;
		writeUserDataToDisk(uidhash, ud, true);
	}
	
	@Override
	public boolean getGachaFlag(int uidhash) throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		boolean f=false;
		// Param 17 is the same flag chargeRM sets after a large enough charge. Absent means false.
		Object o=ud.items.getParam(17);
		if(o!=null)f=(Boolean)o;
		return f;
	}
	@Override
	public void setGachaFlag(int uidhash,boolean b)throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		ud.items.putParam(17,b);
		writeUserDataToDisk(uidhash, ud, true);
	}

	/**
	 * @return Prize or Exception
	 */
	@Override
	Object checkSerialCode(int uidhash, String serialcode) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from serialcodes where serialcode=? limit 0, 1",
							50);
			p.setString(1, serialcode);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				throw new AmpedException(101);
			if (rs.getByte("consumed") != 0)
				throw new AmpedException(102);
			Date today = new java.sql.Date(System.currentTimeMillis());
			Date d = rs.getDate("expire_date");
			// today keeps the time of day while d is a date, so a code counts as expired once its
			// expire_date has begun.
			if (today.after(d))
				throw new AmpedException(102);
			String presents = rs.getString("presents");
			Present prs = MailMessage.getPresents(presents, System.currentTimeMillis());
			// Codes with the same presents and expiry date share both hashes. The two
			// concatenation orders give two independent hashes.
			int grouphash1 = (presents + d.toString()).hashCode();
			int grouphash2 = (d.toString() + presents).hashCode();
			int type=rs.getInt("type");
			return new Object[] { prs, new Integer(type),new int[]{grouphash1,grouphash2} };
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	Object useSerialCode(int uidhash, String serialcode, int type)
			throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p;
			// Type 2 codes are shared: each use adds a row per user and the code itself is never
			// marked consumed.
			if(type==2){
				p = c
						.getPreparedStatement(
								"INSERT into sharedserial (useridhash, serialcode, consumed_time) values (?,?,now())",
								62);
			}else{
				p = c
						.getPreparedStatement(
								"UPDATE serialcodes set consumed=1, generated_time=generated_time, consumed_time=now(), useridhash=? where serialcode=?",
								51);
			}
			p.setInt(1, uidhash);
			p.setString(2, serialcode);
			int i = c.executeUpdate(p);
			// Affected-row count. For the UPDATE, 0 means no code matched.
			return new Integer(i);
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	int[] getSpecialRanks(int[] uid) throws Exception {
		StringBuffer sb;
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();

			// Return early because an empty list would produce "in ()", which is invalid SQL.
			if (uid.length <= 0)
				return new int[] {};
			sb = new StringBuffer(40 + uid.length * 10);
			sb
					.append("SELECT useridhash,rankid from specialranks where useridhash in (");
			sb.append(uid[0]);
			for (int l = 1; l < uid.length; l++) {
				sb.append(',');
				sb.append(uid[l]);
			}
			sb.append(") && expire_date > now()");
			ResultSet rs = c.executeQuery(sb.toString());
			// last() and first() need a scrollable result set. The result is flat pairs, so 3
			// matching rows give 6 ints: user ID, rank ID, and so on.
			rs.last();
			int[] ret = new int[rs.getRow() * 2];
			int i = 0;
			if (rs.first())
				do {
					ret[i++] = rs.getInt(1);
					ret[i++] = rs.getInt(2);
				} while (rs.next());
			return ret;
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	void updateCollaboQuest(int useridhash, int questKey, int questID, int num,
			int addnum) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"UPDATE collaboquesttotal set num=num+? where questkey=?",
					71);
			p.setInt(1, addnum);
			p.setInt(2, questKey);
			int res = c.executeUpdate(p);
			// Upsert in steps: add to an existing total, and insert only when no row matched.
			if(res==0){
				p = c.getPreparedStatement(
					"INSERT into collaboquesttotal (questkey,questid,num) values (?,?,?)",
					70);
				p.setInt(1, questKey);
				p.setInt(2, questID);
				p.setInt(3, addnum);
				try{
					c.executeUpdate(p);
				}catch(SQLException ex){
					// Error 1062 is MySQL's duplicate-key error: another writer inserted the row
					// between the UPDATE and this INSERT, so the increment is retried as an
					// UPDATE. Other SQL errors from the INSERT are not rethrown.
					if(ex.getErrorCode()==1062){
						p = c.getPreparedStatement(
								"UPDATE collaboquesttotal set num=num+? where questkey=?",
								71);
							p.setInt(1, addnum);
							p.setInt(2, questKey);
							c.executeUpdate(p);
					}
				}
			}
			// -1 updates only the shared total and skips the per-user ranking.
			if (useridhash == -1)
				return;
			UserData ud=getUserData(useridhash);
			if(ud!=null&&ud.info!=null){
				// GM and GM assistant users add to the total but never enter the ranking.
				if(ud.info.isGM()||ud.info.isGMAssistant())return;
			}
			GameSetting set=GameSetting.getSetting();
			PreparedStatement p1 = c.getPreparedStatement("CALL proc_updatecollaboquestranking(?,?,?,?)", 73);
			p1.setInt(1, questKey);
			p1.setInt(2, useridhash);
			p1.setInt(3, num);
			p1.setInt(4, set.getQuest(questID).dbrankernum);
			c.executeUpdate(p1);
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	Object getCollaboQuestValue(int questKey) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		int value=-1;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT num from collaboquesttotal where questkey=?",
					72);
			p.setInt(1, questKey);
			ResultSet rs = c.executeQuery(p);
			if(rs.next())value=rs.getInt(1);
			rs.close();
			return new Integer(value);
		}finally {
			if (c != null)
				c.release();
		}
	}
	@Override
	Object getQuestRanking(int questKey)throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT * from collaboquestranking where questkey=? order by num desc",
					74);
			p.setInt(1, questKey);
			ResultSet rs = c.executeQuery(p);
			ArrayList ranks=new ArrayList();
			String key=questKey+"";
			// The quest ID is the key without its last six digits. Example: key 42123456 gives
			// quest 42. A key of six digits or fewer leaves an empty string, and parseInt throws.
			int questid=Integer.parseInt(key.substring(0, key.length()-6));
			int ranker=GameSetting.getSetting().getQuest(questid).uirankernum;
			// Ranks are zero-based and capped at the quest's uirankernum. Column 2 is the user ID
			// and column 3 the score, in descending score order.
			for(int i=0;rs.next()&&i<ranker;i++){
				TotalRanking rank=new TotalRanking();
				rank.rank=i;
				rank.userid=rs.getInt(2);
				rank.score=rs.getInt(3);
				ranks.add(rank);
			}
			rs.close();
			return ranks.toArray();
		} finally {
			if (c != null)
				c.release();
		}
	}
	
	@Override
	Object getCollaboQuestKey(int questID)throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		int value=-1;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal where questid=? order by questkey asc",
					116);
			p.setInt(1, questID);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()) {
				//到達するたびに value値更新
				if(value < rs.getInt(1)) {
					value = rs.getInt(1);
				}
			}
			rs.close();
			return new Integer(value);
		}finally {
			if (c != null)
				c.release();
		}
	}
	
	//コラボクエスト終了日のデータを取得
	@Override
	Object getCollaboQuestEndDay(int questkey)throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal",
					117);
			ResultSet rs = c.executeQuery(p);
			// only the last six digits of each quest key are compared
			String s=questkey+"";
			// Only the last six digits of each key are compared. Every key must have at least six
			// digits or substring throws.
			int key=Integer.parseInt(s.substring(s.length()-6));

			int min=key;
			while(rs.next()) {
				s=rs.getInt(1)+"";
				int i=Integer.parseInt(s.substring(s.length()-6));
				// min==key means no larger suffix has been found yet. The result is the smallest
				// suffix above the given one, or the given suffix itself if none is larger.
				// Example: given 42123456 and stored suffixes 123500 and 130000, the result is
				// 123500.
				if(key<i&&(min==key||i<min))
				{
					min=i;
				}
			}
			rs.close();
			return new Integer(min);
		}finally {
			if (c != null)
				c.release();
		}
	}
	
	@Override
	int[] getCollaboQuestKeyList(int questID) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList a=new ArrayList();
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal where questid=? order by questkey asc",
					116);
			p.setInt(1, questID);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()) a.add(rs.getInt(1));
			rs.close();
			int[] value=new int[a.size()];
			for(int i=0;i<value.length;i++) value[i]=(Integer)a.get(i);
			return value;
		}finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	void updateGachaPrizeCount(int machineid, int rank, int num)
			throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?",
					75);
			p.setInt(1, num);
			p.setInt(2, machineid);
			p.setInt(3, rank);
			int res = c.executeUpdate(p);
			if(res==0){
				p = c.getPreparedStatement(
					"INSERT into gachaprizecount (machineid,itemrank,totalcount) values (?,?,?)",
					77);
				p.setInt(1, machineid);
				p.setInt(2, rank);
				p.setInt(3, num);
				try{
					c.executeUpdate(p);
				}catch(SQLException ex){
					// Duplicate-key race on the INSERT: fall back to adding to the row another
					// writer created.
					if(ex.getErrorCode()==1062){
						p = c.getPreparedStatement(
								"UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?",
								75);
							p.setInt(1, num);
							p.setInt(2, machineid);
							p.setInt(3, rank);
							c.executeUpdate(p);
					}
				}
			}
		} finally {
			if (c != null)
				c.release();
		}
	}
	
}
