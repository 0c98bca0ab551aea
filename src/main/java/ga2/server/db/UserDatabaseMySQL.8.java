package ga2.server.db;

import ga2.data.CalendarData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * MySQL-backed UserDatabase. Calendar and gacha tables go through etcjdbc, and avatars through the
 * connection chosen by user id hash.
 */
public class UserDatabaseMySQL extends UserDatabase {
	final JDBCConnector etcjdbc;
	JDBCConnector.ConnectionWrapper mergeetcjdbcw;

	@Override
	int[] getGachaPrizeCount(int machineid) throws Exception {
		int[] rank = new int[5];
		//例外処理は上位へ
		JDBCConnector.ConnectionWrapper c=null;
		try{
			ResultSet rs=null;
			c=etcjdbc.getConnection();
			// Each SQL text in this class is always passed with the same second argument. Keep
			// them paired when reusing a query.
			PreparedStatement p=c.getPreparedStatement("SELECT totalcount from gachaprizecount where machineid=? && itemrank=?",0x4c);
			p.setInt(1, machineid);
			// One query per rank 0 to 4. Ranks without a row stay 0.
			for(int i=0;i<rank.length;i++){
				p.setInt(2, i);
				rs = c.executeQuery(p);
				if(rs.next()){
					rank[i]=rs.getInt(1);
				}
			}
			if(rs!=null){
				rs.close();
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return rank;
	}

	@Override
	public void clearGachaPrizeCount() throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("TRUNCATE TABLE gachaprizecount",0x4e);
			ResultSet rs=c.executeQuery(p);
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}

	private boolean isCalendarUser(int uidhash) throws Exception{
		boolean b=false;
		//例外処理は上位へ
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			// True when a calendar row exists for this hash.
			b=rs.next();
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return b;
	}
	//カレンダーの設定更新
	//初回起動のときアップデートの日と４条件ポイントの読み出し
	private void updateCalendar(int uidhash,ResultSet rs,JDBCConnector.ConnectionWrapper c,Date lastupdated,Date today,UserData ud) throws Exception{
		//カレンダーへのデータ登録
		GameSetting set = GameSetting.getSetting();
		int updatedays = set.calendar.updatedays;

		PreparedStatement p = c.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)",0x51);
		p.setInt(1, uidhash);
		p.setInt(2, rs.getInt("login_seconds"));
		p.setInt(3, 0);
		p.setInt(4, updatedays);
		PreparedStatement p2 = c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
		p2.setInt(1, uidhash);
		ResultSet rs1 = c.executeQuery(p2);
		// Inserts the calendar row only if none exists. start_time is taken from login_seconds in
		// the caller's row.
		if(!rs1.next()){
			c.executeUpdate(p);
		}
		rs1.close();
		//カレンダーアクションポイントの更新と情報取得
		CalendarData calendar=set.calendar;
		CalendarData.CalendarInfo[] ci = CalendarData.getCalendarInfo(2);
		if(ci!=null){
			int diffdate=0;
			if(lastupdated!=null){
				Calendar old = ServerTime.getCalendarInstance();
				old.setTime(lastupdated);
				String s = ServerTime.stringDate(old.get(Calendar.YEAR),old.get(Calendar.MONTH),old.get(Calendar.DATE));
				if(ci[0].isTerm(s)){
					Calendar now = ServerTime.getCalendarInstance();
					now.setTime(today);
					long diff = now.getTimeInMillis()-old.getTimeInMillis();
					// Whole days, truncated. For example, 3 days and 5 hours gives 3. Stays 0
					// unless lastupdated falls within the term of ci[0].
					diffdate=(int) (diff/1000/60/60/24);
				}
			}
			//ログインフラグはDBにいれたりしないので毎回設定する必要ある
			if(ud.talkflags.getValue(19)<diffdate){
				ud.talkflags.setValue(19, diffdate);
			}
		}else{
			if(ud.talkflags.getValue(19)!=0){
				ud.talkflags.setValue(19, 0);
			}
		}
	}
	//アイテムを取得した時間に更新する
	private void updateLoginItemTime(int uidhash,int sec) throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=null;
			PreparedStatement p2=null;
			p=c.getPreparedStatement("UPDATE calendar set loginitem_time=? where useridhash=?",0x53);
			p2=c.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			if(p==null || p2== null){
				//不正データなのでなにもしない
				return;
			}
			p2.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p2);
			// Only updates an existing calendar row and never inserts one.
			if(rs.next()){
				p.setInt(1, sec);
				p.setInt(2, uidhash);
				c.executeUpdate(p);
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//プレゼントを取得した時間を更新する
	private void updateLoginPresentTime(int uidhash,Date date,boolean getPresent) throws Exception{
		ResultSet rs = null;
		JDBCConnector.ConnectionWrapper c=null;
		GameSetting set = GameSetting.getSetting();
		CalendarData.CalendarInfo[] info=set.calendar.infolist[3];
		// Returns without touching the database when no type 3 calendar info is configured.
		if(info==null){
			return;
		}
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			p.setDate(2, date);
			rs = c.executeQuery(p);
			// Creates the row for that date so the UPDATE below has something to change.
			if(!rs.next()){
				PreparedStatement p2 = c.getPreparedStatement("INSERT into calendardays (useridhash,time) values (?,?)",0x5a);
				p2.setInt(1, uidhash);
				p2.setDate(2, date);
				c.executeUpdate(p2);
			}
			if(!rs.next() || rs.getBoolean(1)!=getPresent){
				PreparedStatement p3=c.getPreparedStatement("UPDATE calendardays set login_present=? where useridhash=? && time=?",0x5b);
				p3.setBoolean(1, getPresent);
				p3.setInt(2, uidhash);
				p3.setDate(3, date);
				c.executeUpdate(p3);
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}


	//ログイン時間報酬の判定に使う開始時間・取得時間・現在のログイン時間を返す
	@Override
	public int[] getLoginTimeRewardTimes(int uidhash,int nowloginsec) throws Exception{
		int[] times=(int[])null;
		// now is this session's seconds plus the stored login_seconds. For example, 600 plus 3000
		// gives 3600.
		int now=nowloginsec;
		JDBCConnector.ConnectionWrapper avc=null;
		try{
			// login_seconds is read through the avatar connection for this hash. Calendar columns
			// come from etcjdbc.
			avc=getAvatarConnection(uidhash);
			PreparedStatement p=avc.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
			p.setInt(1, uidhash);
			ResultSet rs = avc.executeQuery(p);
			if(rs.next()){
				now=now+rs.getInt(1);
			}
		}finally{
			if(avc!=null){
				avc.release();
			}
		}
		JDBCConnector.ConnectionWrapper etc=null;
		try{
			etc=etcjdbc.getConnection();
			PreparedStatement pStart=etc.getPreparedStatement("SELECT start_time from calendar where useridhash=?",0x52);
			pStart.setInt(1, uidhash);
			PreparedStatement pItem=etc.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			pItem.setInt(1, uidhash);
			ResultSet rsStart=etc.executeQuery(pStart);
			ResultSet rsItem=etc.executeQuery(pItem);
			if(rsStart.next() && rsItem.next()){
				int startsec=rsStart.getInt(1);
				int getitemsec=rsItem.getInt(1);
				times=new int[]{startsec,getitemsec,now};
			}
		}finally{
			if(etc!=null){
				etc.release();
			}
		}
		// Holds {start_time, loginitem_time, now}, or null when the user has no calendar row.
		return times;
	}
	//特定のログイン時間到達で公開するアイテムを出力
	@Override
	public UserItems.TerminableItem[] getLoginTimeReward(int uidhash,int nowloginsec) throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		int[] infoindex;
		int[] presentindex;
		UserItems.TerminableItem[] presentlist=(UserItems.TerminableItem[])null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT start_time from calendar where useridhash=?",0x52);
			PreparedStatement p2=c.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			PreparedStatement p3=c.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
			p3.setInt(1, uidhash);
			ResultSet rs3=c.executeQuery(p3);
			if(rs3.next()){
				nowloginsec += rs3.getInt(1);
			}
			p.setInt(1, uidhash);
			p2.setInt(1, uidhash);
			ResultSet rs=c.executeQuery(p);
			ResultSet rs2=c.executeQuery(p2);
			if(rs.next() && rs2.next()){
				int startsec=rs.getInt(1);
				int getitemsec=rs2.getInt(1);
				//検索する配列を作る
				boolean setdata=false;
				// Kinds 0 and 1 are checked together. Null is returned when neither yields a
				// present index.
				int[] kind=new int[]{0,1};
				infoindex= new int[kind.length];
				presentindex= new int[kind.length];
				for(int i=0;i<kind.length;i++){
					infoindex[i]=CalendarData.getLoginTimeReward(kind[i], startsec, getitemsec, nowloginsec,false);
					presentindex[i]=CalendarData.getRandIndex(CalendarData.getPresent(kind[i],infoindex[i]));
					if(presentindex[i]!=-1){
						setdata=true;
					}
				}
				if(!setdata){
					return null;
				}
				presentlist=CalendarData.getReward(kind, infoindex,presentindex);
				int maxordertime=CalendarData.getLoginTimeMaxOrder(startsec, getitemsec, nowloginsec);
				// -1 means no time threshold was reached, so loginitem_time is left unchanged.
				if(maxordertime!=-1){
					updateLoginItemTime(uidhash,maxordertime);
				}
			}
			rs.close();
			rs2.close();
			rs3.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return presentlist;
	}
	//連続ログイン時間の報酬
	//今日分を返す．nullなら報酬が当日分受け取った後ということ
	//今日分がnullならば報酬が取得されていない日を検索して返す
	@Override
	public Calendar getLoginPresent(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		Calendar presentday = null;
		long time = System.currentTimeMillis();
		//今日
		Calendar today=ServerTime.getCalendarInstance();
		today.setTimeInMillis(time);
		//二重化防止のため別インスタンス化しとく
		Calendar day=ServerTime.getCalendarInstance();
		day.setTimeInMillis(time);
		//検索日時は今月１日からの二ヶ月前
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.MONTH, -2);

		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			//カレンダーアイテム提供の日の場合は今日分をチェック
			if(CalendarData.getRewardIndex(today)!=-1){
				p.setDate(2, new Date(today.getTimeInMillis()));
				rs = c.executeQuery(p);
				// Today counts only if its row exists and login_present is still false. A missing
				// row for today is not treated as an unclaimed present.
				if(rs.next() && !rs.getBoolean(1)){
					presentday=ServerTime.getCalendarInstance();
					presentday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				}
			}
			//なかったら検索開始日から１日ずつ検索する
			if(presentday==null){
				// Scans from the first day of the month two months back, one day at a time,
				// stopping before today. For example, today 15 April scans 1 February to 14 April.
				// Days without a calendardays row are skipped, so only rows already created count
				// as unclaimed.
				while(day.compareTo(today)<0){
					if(CalendarData.getRewardIndex(day)!=-1){
						p.setDate(2, new Date(day.getTimeInMillis()));
						rs = c.executeQuery(p);
						if(rs.next()){
							if(!rs.getBoolean(1)){
								presentday=ServerTime.getCalendarInstance();
								presentday.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
								break;
							}
						}
					}
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			if(rs!=null){
				rs.close();
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return presentday;
	}
	//連続ログイン時間の報酬を出力する
	@Override
	public int getLoginPresentReward(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int infoidx=-1;
		// getLoginPresent takes and releases its own connection while c is already held.
		Calendar calday = getLoginPresent(uidhash);
		//受け取れる報酬がない
		if(calday==null){
			if(c!=null){
				c.release();
			}
			return infoidx;
		}
		Date day = new Date(calday.getTimeInMillis());
		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			p.setDate(2, day);
			rs = c.executeQuery(p);
			// Rechecks the row before granting. The reward index is -1 when the day gives nothing,
			// and only a real index marks the present as taken.
			if(!rs.next() || !rs.getBoolean(1)){
				infoidx=CalendarData.getRewardIndex(calday);
				if(infoidx!=-1){
					updateLoginPresentTime(uidhash,day,true);
				}
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return infoidx;
	}
	//カレンダーアクションのフラグ設定
	@Override
	public void updateCalendarFlag(int uidhash,int action) throws Exception{
		long time = System.currentTimeMillis();
		Date today = new Date(time);
		//MysqlではTIMEがdtにはないので特定の日のみのデータが必要
		boolean flag = getCalendarFlag(uidhash, action);
		//すでに追加済みであるなら何もしない
		if(!flag){
			JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
			try{
				// action is a bit mask. OR-ing keeps the bits already set today.
				PreparedStatement p=c.getPreparedStatement("UPDATE calendardays set action=action|? where useridhash=? && time=?",0x5e);
				p.setInt(1, action);
				p.setInt(2, uidhash);
				p.setDate(3, today);
				c.executeUpdate(p);
			}finally{
				if(c!=null){
					c.release();
				}
			}
			//カレンダーのポイントも設定する
			GameSetting set = GameSetting.getSetting();
			int point = set.calendar.getActionPoint(action);
			updateCalendarPoint(uidhash,point);
		}
	}
	//指定月の１日から31日分のアクションを返す
	@Override
	public int[] getCalendarAction(int uidhash,int year,int month)throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int[] action = new int[31];
		Calendar calendar = ServerTime.getCalendarInstance();
		calendar.set(Calendar.YEAR, year);
		// month goes straight into Calendar.MONTH, so it is zero-based.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		try{
			// Always fills 31 entries from day 1. In shorter months the tail runs into the next
			// month: in a 28-day February, indices 28 to 30 are 1 to 3 March.
			for(int i=0;i<31;i++){
				Date day = new Date(calendar.getTimeInMillis());
				PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
				ResultSet rs=null;
				p.setInt(1, uidhash);
				p.setDate(2, day);
				rs = c.executeQuery(p);
				action[i]=rs.next()?rs.getInt(1):0;
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			return action;
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//連続アクション日数を返す
	//動作指定もできるが今は気にしない
	@Override
	public int getContinuousLoginday(int uidhash)throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int days=1;
		long time = System.currentTimeMillis();
		Date _today = new Date(time);
		Calendar today=ServerTime.getCalendarInstance();
		today.setTime(_today);
		today.add(Calendar.DAY_OF_MONTH, -1);
		Calendar calendar = ServerTime.getCalendarInstance();
		calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		try{
			int action=-1;
			// Walks back from yesterday until a day has no row or action 0. days starts at 1 for
			// today, which is never read. If yesterday and the day before have actions but the day
			// before that has none, the result is 3.
			while(action!=0){
				Date day = new Date(calendar.getTimeInMillis());
				PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
				ResultSet rs=null;
				p.setInt(1, uidhash);
				p.setDate(2, day);
				rs = c.executeQuery(p);
				action=rs.next()?rs.getInt(1):0;
				if(action!=0){
					days++;
				}
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}
			return days;
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//本日の項目フラグ取得用
	private boolean getCalendarFlag(int uidhash,int flag)throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int action=0;
		long time = System.currentTimeMillis();
		Date today = new Date(time);
		try{
			PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
			ResultSet rs=null;
			p.setInt(1, uidhash);
			p.setDate(2, today);
			rs = c.executeQuery(p);
			if(rs.next()){
				action=rs.getInt(1);
			}else{
				PreparedStatement p2 = c.getPreparedStatement("INSERT into calendardays (useridhash,time) values (?,?)",0x5a);
				p2.setInt(1, uidhash);
				p2.setDate(2, today);
				c.executeUpdate(p2);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		if((action & flag)!=0){
			return true;
		}
		return false;
	}
	//ポイントの更新
	private void updateCalendarPoint(int uidhash,int point)throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		try{

			PreparedStatement p2 = c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
			p2.setInt(1, uidhash);
			ResultSet rs=c.executeQuery(p2);
			// Creates the calendar row first if missing, starting from the avatar's login_seconds.
			// If no avatar row is found, the UPDATE below changes nothing.
			if(!rs.next()){
				PreparedStatement p3 = c.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
				p3.setInt(1, uidhash);
				ResultSet rs2 = c.executeQuery(p3);
				if(rs2.next()){
					PreparedStatement p4 = c.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)",0x51);
					p4.setInt(1, uidhash);
					p4.setInt(2, rs2.getInt(1));
					p4.setInt(3, 0);
					p4.setInt(4, GameSetting.getSetting().calendar.updatedays);
					c.executeUpdate(p4);
				}
			}
			// point may be negative. getCalendarPointReward passes -order to spend points.
			PreparedStatement p = c.getPreparedStatement("UPDATE calendar set point=point+? where useridhash=?",0x59);
			p.setInt(1, point);
			p.setInt(2, uidhash);
			c.executeUpdate(p);
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//クライアント側でポイントを取得する
	@Override
	public int getCalendarPoint(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int point=0;
		try{
			PreparedStatement p=c.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
			ResultSet rs=null;
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			if(rs.next()){
				point=rs.getInt(1);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return point;
	}
	//統合元DBのカレンダーポイントを取得
	@Override
	public int getMergeCalendarPoint(int uidhash) throws Exception {
		// Returns 0 when no merge source is set. The shared merge connection is used as is and not
		// released here.
		if(mergeetcjdbcw==null){
			return 0;
		}
		int point=0;
		PreparedStatement p=mergeetcjdbcw.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
		ResultSet rs=null;
		p.setInt(1, uidhash);
		rs = mergeetcjdbcw.executeQuery(p);
		if(rs.next()){
			point=rs.getInt(1);
		}
		return point;
	}
	@Override
	public boolean getCalendarPointReward(int uidhash,int infoindex) throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		boolean usepoint=false;
		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			int order=CalendarData.getActionPointOrder(infoindex);
			// Points are spent only when the stored total reaches the order for infoindex and a
			// kind 4 reward exists. The result tells the caller whether points were spent.
			if(rs.next() && order!=-1 && rs.getInt(1)>=order){
				int presentindex=CalendarData.getRandIndex(CalendarData.getPresent(4,infoindex));
				UserItems.TerminableItem[] item=CalendarData.getReward(4, infoindex, presentindex);
				if(item!=null){
					updateCalendarPoint(uidhash,-order);
					usepoint=true;
				}
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return usepoint;
	}
	@Override
	public String getConnectAddr(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c=null;
		String ip=null;
		try{
			c=getAvatarConnection(uidhash);
			PreparedStatement p=c.getPreparedStatement("SELECT last_login_ip from avatars where useridhash=?",0x7e);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			// Null when the avatar row is missing.
			if(rs.next()){
				ip=rs.getString(1);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return ip;
	}
	@Override
	public Object accountRegistration(Object arg) throws Exception {
		String userid=(String) RaldelinUtil.argv(arg,0);
		int uidhash=RaldelinUtil.getNameHash(userid);
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=getAvatarConnection(uidhash);
			PreparedStatement p=c.getPreparedStatement("SELECT area from avatars where useridhash=?",0x63);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			// An existing avatar row for this name hash means the account is taken (AmpedException
			// 57).
			if(rs.next()){
				throw new AmpedException(57,"accountRegistration:"+userid);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		// The avatar connection is released before newUser runs. arg[0] is the user id and arg[1]
		// the password, which is returned without being stored here.
		newUser(userid,"", 0,"");
		String password=(String) RaldelinUtil.argv(arg,1);
		return new Object[]{userid,password};
	}
}
