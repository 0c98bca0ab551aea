package ga2.server.db;

import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.ganl.GA2Tracker;
import ga2.server.data.IPNetmaskData;
import ga2.setting.GameSetting;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;

public class UserDatabaseMySQL extends UserDatabase{

	final JDBCConnector avatarjdbc[];
	final JDBCConnector etcjdbc;
	/**
	 * Held between isMergeConnection and releaseMergeConnection.
	 */
	JDBCConnector.ConnectionWrapper mergeavatarjdbcw[],mergeetcjdbcw;//マージ用


	// ***************************************************
	// HWID
	// ***************************************************
	public Object[] getHWID(String uid) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList hwids = new ArrayList();
		ArrayList locks = new ArrayList();
		ArrayList uids = new ArrayList();
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);
			// usermachines get
			c = etcjdbc.getConnection();
			// SELECT * is read by position: column 1 is the hwid, 4 the lock value, 3 the user id.
			ResultSet rs = c.executeQuery(new StringBuilder().append("SELECT * from usermachines where useridhash=").append(uidhash).toString());
			while(rs.next()){
				hwids.add(rs.getString(1));
				locks.add(new Integer(rs.getInt(4)));
			}
			// With no machines the second query is skipped and all three arrays come back empty.
			if(hwids.size() > 0){
				StringBuffer sb = new StringBuffer("SELECT * from usermachines where hwid in (");
				for(int l = 0 ; l < hwids.size() ; l++){
					if(l > 0){
						sb.append(',');
					}
					appendQuoted(sb, hwids.get(l));
				}
				sb.append(')');
				rs = c.executeQuery(sb.toString());
				while(rs.next()){
					// The list includes this user's own id and may hold an id more than once.
					uids.add(rs.getString(3));
				}
				rs.close();
			}
		}finally{
			if(c != null){
				c.release();
			}
		}
		return new Object[]{
					hwids.toArray(new String[hwids.size()]),
					locks.toArray(new Integer[locks.size()]),
					uids.toArray(new String[uids.size()])
					};
	}
	public void lockHW(String hwid[],int locked) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try{
			StringBuffer sb = new StringBuffer("UPDATE usermachines set locked=").append(locked).append(" where hwid in (");
			for(int l = 0 ; l < hwid.length ; l++){
				if(l > 0){
					sb.append(',');
				}
				appendQuoted(sb, hwid[l]);
			}
			sb.append(')');
			c = etcjdbc.getConnection();
			c.executeUpdate(sb.toString());
			c.release();
		}finally{
			if(c != null){
				c.release();
			}
		}
	}

	/**
	 * Wraps the value in single quotes and doubles each quote and backslash, e.g. O'x becomes
	 * 'O''x'.
	 */
	private static void appendQuoted(StringBuffer sb, Object value){
		String s = String.valueOf(value);
		sb.append('\'');
		for(int i = 0 ; i < s.length() ; i++){
			char ch = s.charAt(i);
			if(ch == '\'' || ch == '\\'){
				sb.append(ch);
			}
			sb.append(ch);
		}
		sb.append('\'');
	}

	/**
	 * Opens one connection per avatar connector plus one etc connection for the merge methods to
	 * use; returns false if any open fails, and releaseMergeConnection frees them.
	 */
	public boolean isMergeConnection(){
		boolean connect = false;
		mergeavatarjdbcw = new JDBCConnector.ConnectionWrapper[avatarjdbc.length];
		try{
			for(int i = 0 ;i < avatarjdbc.length;i++){
				mergeavatarjdbcw[i] =avatarjdbc[i].getConnection();
			}
			mergeetcjdbcw = etcjdbc.getConnection();
			connect = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return connect;
	}
	public void releaseMergeConnection(){
		try{
			if(mergeavatarjdbcw != null){
				for(int i = 0 ;i < mergeavatarjdbcw.length;i++){
					mergeavatarjdbcw[i].release();
				}
			}
			if(mergeetcjdbcw != null){
				mergeetcjdbcw.release();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The _ud layout is the one getMergeUserData returns: [0] UserData, [1] realmoneygain, [2]
	 * login_times, [3] login_seconds, [6]-[9] timestamps and ip, [10] UserInfo. The avatars step
	 * dereferences _ud[0] without a check, so it must not be null here.
	 */
	public void mergeTable(int uidhash,int rank[],int cp,MyRoomData mrd,Object _ud[]) throws Exception{
		GameSetting set = GameSetting.getSetting();
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		c = getMergeAvatarConnection(uidhash);
		// When the etc connector is the same object as the first avatar connector, the merge
		// avatar connection is used instead of the held etc connection.
		etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p;
		ResultSet rs;
		UserData _userdata = (UserData)_ud[0];
		UserInfo _userinfo = (UserInfo)_ud[10];
		// Skin and guild are reset before either object is written to the target.
		if(_userdata != null){
			_userdata.info.skin = 0;
			_userdata.info.guild = 0;
		}
		if(_userinfo != null){
			_userinfo.skin = 0;
			_userinfo.guild = 0;
		}

		// rank
		if(rank != null){
			p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?", 26);
			p.setInt(1,uidhash);
			rs = etcc.executeQuery(p);
			if(rs.next()){
				p = etcc.getPreparedStatement("UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?",14);
				p.setLong(1, rs.getInt("score") + rank[0]);
				p.setInt(2, rs.getInt("duelrating") + rank[1]);
				// Score and rating are summed, but weekly duel games takes the larger side, e.g. 5
				// stored and 3 incoming stays 5.
				p.setInt(3, rs.getInt("weeklyduelgames") > rank[2]?rs.getInt("weeklyduelgames"):rank[2]);
				p.setInt(4, uidhash);
				etcc.executeUpdate(p);
			}else{
				// A new rank row gets only the score; the other rank columns keep their table
				// defaults.
				p = etcc.getPreparedStatement("INSERT into userranks (useridhash,score) values (?,?)", 1);
				p.setInt(1, uidhash);
				p.setLong(2, rank[0]);
				etcc.executeUpdate(p);
			}
		}
		// calendar
		if(cp != 0){
			p = etcc.getPreparedStatement("SELECT point from calendar where useridhash=?", 88);
			p.setInt(1, uidhash);
			rs = etcc.executeQuery(p);
			if(rs.next()){
				int point = rs.getInt(1);
				etcc.executeUpdate(new StringBuilder().append("UPDATE calendar set point=").append(point+cp).append(" where useridhash=").append(uidhash).toString());
			}else{
				p = etcc.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)", 81);
				p.setInt(1, uidhash);
				p.setInt(2, 0);
				p.setInt(3, cp);
				p.setInt(4, 0);
				etcc.executeUpdate(p);
			}
		}
		// myroom
		if(mrd != null){
			MyRoomData data = getMyRoomDataFromDisk(uidhash);
			data.todayvisitor += mrd.todayvisitor;
			data.totalvisitor += mrd.totalvisitor;
			p = etcc.getPreparedStatement("UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?",
						42);
			p.setBytes(1, RaldelinUtil.toByteArray( data) );
			p.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()) );
			p.setInt(3, uidhash);
			etcc.executeUpdate(p);
		}
		// avatars
		p = etcc.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?", 20);
		p.setInt(1, uidhash);
		rs = etcc.executeQuery(p);
		if(rs.next()){
			PreparedStatement p2 = etcc.getPreparedStatement("UPDATE avatars set duelrating=?, duelclass=?, realmoneygain=?, login_times=?, login_seconds=?, realmoney=?, gamemoney=?, userinfo=?, userdata=? where useridhash=?",
				44);
			// Rating and class come together from whichever side has the higher class; on a tie
			// (>=) the incoming values win.
			boolean largesub = _userdata.duel.cls >= rs.getInt("duelclass");
			p2.setInt(1, largesub?_userdata.duel.rating:rs.getInt("duelrating"));
			p2.setInt(2, largesub?_userdata.duel.cls:rs.getInt("duelclass"));
			p2.setInt(3, ((Integer)_ud[1]).intValue() + rs.getInt("realmoneygain"));
			p2.setInt(4, ((Integer)_ud[2]).intValue() + rs.getInt("login_times"));
			p2.setInt(5, ((Integer)_ud[3]).intValue() + rs.getInt("login_seconds"));
			p2.setInt(6, _userdata.items.getRealMoney() + rs.getInt("realmoney"));
			p2.setInt(7, _userdata.items.getGameMoney() + rs.getInt("gamemoney"));

			byte b[] = rs.getBytes("userinfo");
			UserInfo info = (UserInfo)RaldelinUtil.fromByteArray(b);
			// The stored info gains the score held in the incoming UserData, not the one in
			// _ud[10].
			info.score += _userdata.info.score;
			p2.setBytes(8, RaldelinUtil.toByteArray( info) );

			b = (byte[])rs.getBytes("userdata");
			UserData ud = ((UserData)RaldelinUtil.fromByteArray(b));
			ud = MergeDatabase.mergeUserData(ud, _userdata);

			p2.setBytes(9, RaldelinUtil.toByteArray( ud ));
			p2.setInt(10, uidhash);

			etcc.executeUpdate(p2);
		}else{
			PreparedStatement p2 = etcc.getPreparedStatement("INSERT into avatars (useridhash, userid, password, username,"
				+"\tsex, area, guildid, duelrating, duelclass, duelranking, realmoney, gamemoney, realmoneygain, userinfo,"
				+" userdata, admin_flag, restricted, last_mailseq, last_pmailseq, login_flag, login_times, login_seconds,"
				+" last_login_time, last_login_ip, last_updated, first_login_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				45);

			p2.setInt(1, uidhash);
			p2.setString(2, _userdata.userid);
			p2.setString(3, _userdata.password);

			p2.setString(4, _userdata.info.name);

			p2.setByte(5, (byte)_userdata.sex);
			String area = set.getFlag(_userdata.areahash);
			p2.setString(6 , area != null?area:"");

			p2.setInt(7, 0);

			p2.setInt(8, _userdata.duel.rating);
			p2.setInt(9, _userdata.duel.cls);
			p2.setInt(10, _userdata.duel.ranking);

			p2.setInt(11, _userdata.items.getRealMoney());
			p2.setInt(12, _userdata.items.getGameMoney());
			p2.setInt(13, (Integer)_ud[1]);
			// On a name clash the name is not registered again and talk flag 37 is set instead;
			// the flag is set before userdata is serialized below, so it is saved with it.
			if(checkName(_userdata.info.name,uidhash)){
				System.out.println("overlap name : "+_userdata.info.name);
				_userdata.talkflags.setFlag(37,true);
			}else{
				addName(_userdata.info.name,uidhash);
			}
			p2.setBytes(14, RaldelinUtil.toByteArray(_userinfo ));
			p2.setBytes(15, RaldelinUtil.toByteArray(_userdata) );

			p2.setByte(16, _userdata.info.adminflag);
			p2.setShort(17, _userdata.restrict);
			p2.setInt(18, 0);
			p2.setInt(19, 0);
			p2.setInt(20, 0);
			p2.setInt(21, (Integer)_ud[2]);
			p2.setInt(22, (Integer)_ud[3]);
			p2.setTimestamp(23,(java.sql.Timestamp)_ud[6]);
			p2.setString(24,((String)_ud[7]));
			p2.setTimestamp(25,(java.sql.Timestamp)_ud[8]);
			p2.setTimestamp(26, (java.sql.Timestamp)_ud[9]);

			etcc.executeUpdate(p2);
		}
	}
	/**
	 * Returns {score, duelrating, weeklyduelgames} in the same order mergeTable reads from rank[],
	 * or null when there is no row.
	 */
	public int[] getMergeRankData(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c = getMergeAvatarConnection(uidhash);
		JDBCConnector.ConnectionWrapper etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?",26);
		p.setInt(1,uidhash);
		ResultSet rs = etcc.executeQuery(p);
		if(rs.next()){
			return new int[]{
				rs.getInt("score"), rs.getInt("duelrating"), rs.getInt("weeklyduelgames")
			};
		}
		return null;
	}
	/**
	 * Returns null when the avatar row is missing; [4] and [5] hold the mail sequence numbers.
	 */
	public Object[] getMergeUserData(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c = getMergeAvatarConnection(uidhash);
		PreparedStatement p;
		ResultSet rs;
		UserData ud;
		UserInfo ui;
		byte b[] ;

		p = c.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?", 20);
		p.setInt(1, uidhash);
		rs = c.executeQuery(p);
		if(rs.next()){
			b = rs.getBytes("userdata");
			ud = ((UserData)RaldelinUtil.fromByteArray(b));

			b = rs.getBytes("userinfo");
			ui = (UserInfo)RaldelinUtil.fromByteArray(b);
			return new Object[]{
				ud,
				rs.getInt("realmoneygain"),
				rs.getInt("login_times"),
				rs.getInt("login_seconds"),
				rs.getInt("last_mailseq"),
				rs.getInt("last_pmailseq"),
				getTimestamp("last_login_time",rs),
				rs.getString("last_login_ip"),
				getTimestamp("last_updated",rs),
				getTimestamp("first_login_time",rs),
				ui
			};
		}
		return null;
	}


	public void mergeSkin(int uidhash,ArrayList skinid,ArrayList removeskinid) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		c = getMergeAvatarConnection(uidhash);
		etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p = etcc.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?",20);
		p.setInt(1, uidhash);
		ResultSet rs = etcc.executeQuery(p);
		if(rs.next()){
			PreparedStatement p2 = etcc.getPreparedStatement("UPDATE avatars set userdata=? where useridhash=?",49);
			byte b[] = (byte[])rs.getBytes("userdata");
			UserData ud = ((UserData)RaldelinUtil.fromByteArray(b));
			// Removals run first so that the count used to size the stock excludes them.
			for(int i = 0 ; i < removeskinid.size() ; ++i){
				UserItems.Item item = new UserItems.Item((byte)9,((Integer)removeskinid.get(i)).intValue());
				ud.items.removeItem( item );
			}
			int skinnum = ud.items.getKindNum(9);

			int sum = skinnum + skinid.size();
			// When the stock is below held plus incoming, parameter 2 is set to that sum, e.g. 3
			// held + 2 incoming = 5.
			if( ud.items.getSkinStock() < sum ){
				ud.items.putParam( 2, sum );
			}

			for(int i=0;i< skinid.size();i++){
				UserItems.Item item = new UserItems.Item( (byte)9, ((Integer)skinid.get(i)).intValue() );
				ud.items.addItem( item );
				// Adding stops as soon as the kind 9 count reaches the stock, so later incoming
				// ids are dropped.
				if( ud.items.getKindNum(9)==ud.items.getSkinStock() ){
					break;
				}
			}
			p2.setBytes(1, RaldelinUtil.toByteArray( ud ) );
			p2.setInt(2, uidhash);
			etcc.executeUpdate(p2);
		}
	}

	/**
	 * A read failure gives null instead of aborting the merge.
	 */
	private java.sql.Timestamp getTimestamp(String columnLabel,ResultSet rs){
		try{
			return rs.getTimestamp(columnLabel);
		}catch(SQLException e){
			return null;
		}
	}

	// ***************************************************
	// IPNetMask
	// ***************************************************

	public IPNetmaskData[] getIPNetmask() throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		ResultSet res = null;
		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT ipnum,mask,flag from ipnetmask",128  );
			res = c.executeQuery( p );
			boolean registrationipcheck = GameSetting.getSetting().registrationipcheck;
			ArrayList<IPNetmaskData> netmasks = new ArrayList<IPNetmaskData>();
			while(res.next()){
				long ip = res.getLong(1);
				int mask = res.getInt(2);
				// With registration checks on, the raw flag byte is kept; otherwise only whether
				// it equals 2.
				if(registrationipcheck){
					byte byteflag = res.getByte(3);
					netmasks.add( new IPNetmaskData( ip , mask , byteflag) );
				}else{
					boolean flag = (res.getByte(3)==2)?true:false;// フラグ値が２だと遮断対象
					netmasks.add( new IPNetmaskData( ip , mask , flag) );
				}
			}
			// An empty table and a read error both leave the cache null and return null.
			if(netmasks.isEmpty()){
				ipnetmask = null;
			}else{
				ipnetmask = netmasks.toArray(new IPNetmaskData[0]);
			}
            return ipnetmask;
		}catch(Exception e){
			System.out.println("IPNetmask ERROR!!!");
			e.printStackTrace();
            ipnetmask = null;
		}finally{
			if(c!=null) c.release();
		}
        return null;
	}

	public void setIPNetmask(String ipaddr,int mask,int flag)throws Exception{
		//1が登録、2が遮断
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		ResultSet res = null;
		boolean update = false;
		long ipnum = IPNetmaskData.convert( ipaddr );
		int preflag = 0;//DBに入っていたフラグ
		int premask = 0;//DBに入っていたマスク
		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT flag,mask from ipnetmask where ipnum=?",129);
			p.setLong(1 , ipnum );

			res = p.executeQuery();
			if(res.next()){
				preflag = res.getInt(1);
				premask = res.getInt(2);
				// Same flag and mask already stored means nothing to write.
				if(preflag == flag && premask == mask){
					return;
				}
			}
			p = null;
			// Flag 0 deletes the row; a stored flag of 0 (or no row) leads to an insert.
			if(flag == 0){
				// DELETE
				p = c.getPreparedStatement("DELETE from ipnetmask where ipnum=?",130 );
				p.setLong(1, ipnum);
			}else if(preflag ==0){
				// INSERT
				p = c.getPreparedStatement("INSERT into ipnetmask (ipnum,beginip,mask,flag) values (?,?,?,?)",131 );
				p.setLong(1, ipnum);
				p.setString(2, ipaddr);
				p.setInt(3, mask);
				p.setInt(4,flag);
			}else{
				// UPDATE
				p = c.getPreparedStatement("UPDATE ipnetmask set mask=?,flag=? where ipnum=?",132 );
				p.setInt(1, mask);
				p.setInt(2,flag);
				p.setLong(3, ipnum);
			}
			p.executeUpdate();
			c.getPreparedStatement("SELECT ipnum,mask,flag from ipnetmask",128  );
			update = true;
		}finally{
			if(c!=null) c.release();
			if(!update){
				// An early return for an unchanged row also leaves update false, so the cached
				// netmask list is cleared then as well as on failure.
				ipnetmask = null;
			}
		}

	}

	public GA2Tracker.TrackingData getTrackingData(int uidhash){
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		ResultSet rs = null;

		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT total_purchase,purchase_num,total_playtime,playscore from trackingdata where useridhash=?",
				133);
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			GA2Tracker.TrackingData td = new GA2Tracker.TrackingData();
			// A missing row yields zeroed tracking data; null is returned only on error.
			if(rs.next()){
				td.tortal_purchase = rs.getInt(1);
				td.purchese_num = rs.getInt(2);
				td.tortal_playtime = rs.getInt(3);
				td.playscore = rs.getInt(4);
			}
			rs.close();
			return td;
		}catch(Exception e){
			System.out.println("getTrackingData ERROR!!!");
			e.printStackTrace();
		}finally{
			if(c!=null) c.release();
		}
		return null;
	}
	public void setTrackingData(int uidhash,GA2Tracker.TrackingData data){
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		try{
			c = etcjdbc.getConnection();
			// REPLACE overwrites any row with a clashing key instead of failing.
			p = c.getPreparedStatement("REPLACE into trackingdata (useridhash,total_purchase,purchase_num,total_playtime,playscore) values (?,?,?,?,?)",
				134);
			p.setInt(1, uidhash);
			p.setInt(2, data.tortal_purchase);
			p.setInt(3, data.purchese_num);
			p.setLong(4, data.tortal_playtime);
			p.setLong(5, data.playscore);
			c.executeUpdate(p);
		}catch(Exception e){
			System.out.println("setTrackingData ERROR!!!");
			e.printStackTrace();
		}finally{
			if(c!=null) c.release();
		}
	}

	void purchaseTracking(int uidhash,int rmgain){
		if(!GA2Tracker.isEnabled()){
			return;
		}
		GA2Tracker.TrackingData td = getTrackingData(uidhash);
		// Nothing is reported when tracking is off or the read failed; the count rises by one per
		// purchase.
		if(td != null){
			td.tortal_purchase += rmgain;
			td.purchese_num ++;
			GA2Tracker.purchaseTracking(uidhash,rmgain,td.tortal_purchase,td.purchese_num);

			setTrackingData(uidhash,td);
		}
	}

	void logoutTracking( int uidhash ,long score ){
		if(!GA2Tracker.isEnabled()){
			return;
		}
		GA2Tracker.TrackingData td = getTrackingData(uidhash);
		if(td != null){
			JDBCConnector.ConnectionWrapper c = null;
			PreparedStatement p = null;
			try{
				c = getAvatarConnection(uidhash);
				p = c.getPreparedStatement("SELECT last_login_time from avatars where useridhash=?",
				135);
				p.setInt(1, uidhash);
				ResultSet rs= p.executeQuery();
				long playtime = 0;
				if(rs.next()){
					java.sql.Timestamp last =rs.getTimestamp("last_login_time");
					java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
					// Play time is milliseconds since the last login, added as whole seconds, e.g.
					// 90500 ms adds 90; a null last_login_time throws and is logged, skipping the
					// save.
					playtime = (now.getTime() - last.getTime());
				}
				rs.close();

				if(playtime > 0 ){
					td.tortal_playtime += (int)(playtime/(long)1000);
				}
				// The score is capped at 999999999 so it fits the int field.
				td.playscore = (int)Math.min(999999999,score);

				setTrackingData(uidhash,td);
				GA2Tracker.logoutTracking(uidhash,td);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(c != null) c.release();
			}
		}
	}
}
