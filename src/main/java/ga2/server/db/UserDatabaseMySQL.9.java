package ga2.server.db;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.server.AdminMasterProcess;
import ga2.server.db.JDBCConnector.ConnectionWrapper;
import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Random;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class UserDatabaseMySQL extends UserDatabase {

	final JDBCConnector avatarjdbc[];
	final JDBCConnector etcjdbc;

	@Override
	public boolean accountRegistrationCheck(Object arg) throws Exception{
		Long addr = (Long)RaldelinUtil.argv(arg, 0);
		if(checkRegistrationIP(addr)!=4){
			return true;
		}
		return false;
	}

	@Override
	public UserData	getInitUserdata(String userid) throws Exception{
		ConnectionWrapper c = null;
		String uid = userid;
		String pw = "";
		String params = "";
		byte sex = 0;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			PreparedStatement p = c.getPreparedStatement("SELECT password,sex,username,admin_flag,area from avatars where useridhash=?",98);
			p.setInt(1, RaldelinUtil.getNameHash(uid));
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				pw = rs.getString(1);
				sex = rs.getByte(2);
				params += "name="+rs.getString(3);
				byte flag = rs.getByte(4);
				if(flag==1 || flag==4){
					params += ",admin="+((flag==1) ? "GM" : "DEV");
				}else
				if(flag==5){
					params += ",admin=checker";
				}else
				if(flag==7){
					params += ",admin=gmassistant";
				}
				String area = rs.getString(5);
				if(area!=null && area.length()>0){
					params += ",area="+area;
				}
				rs.close();
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		UserData ud = UserData.getInitial(uid, pw, sex, params);
		return ud;
	}

	@Override
	public void		writeInitUserdata(UserData data) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(data.info.useridhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?",12);
			p.setBytes(1, RaldelinUtil.toByteArray(data.info));
			p.setBytes(2, RaldelinUtil.toByteArray(data));
			p.setInt(3, data.info.useridhash);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		changePassword(String uid, String pw) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set password=?, last_login_time=last_login_time where useridhash=?",60);
			p.setString(1, pw);
			p.setInt(2, RaldelinUtil.getNameHash(uid));
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public AdminMasterProcess.UserDataPlus[] searchUser(String cond, int max) throws Exception{
		ConnectionWrapper c = null;
		try{
			ArrayList a = new ArrayList(1000);
			String s = "SELECT userdata, last_login_ip from avatars where ("+cond+")";
			for(int l=0; l<avatarjdbc.length; l++){
				c = avatarjdbc[l].getConnection();
				ResultSet rs = c.executeQuery(s);

				while(rs.next()){
					byte[] b = rs.getBytes(1);
					UserData ud = (UserData)RaldelinUtil.fromByteArray(b);
					String llip = rs.getString(2);
					if(ud==null){ continue; }
					AdminMasterProcess.UserDataPlus udp = AdminMasterProcess.UserDataPlus.create();
					udp.set(ud);
					udp.last_login_ip = llip;

					if(a.size()>=max){ break; }
					a.add(udp);
				}
				rs.close();
				c.release(); c = null;
			}
			return (AdminMasterProcess.UserDataPlus[])a.toArray(new AdminMasterProcess.UserDataPlus[a.size()]);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		setLoginMail(String time, String msg, String presents) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			if(msg!=null){
				PreparedStatement p = c.getPreparedStatement("REPLACE into loginmailbox (time, message, presents) values (?,?,?)",35);
				p.setString(1, time);
				p.setString(2, msg);
				p.setString(3, presents);
				c.executeUpdate(p);
			}else{
				PreparedStatement p = c.getPreparedStatement("DELETE from loginmailbox where time=?",36);
				p.setString(1, time);
				c.executeUpdate(p);
			}
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public String[] getLoginMailList(int num) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			String s = "SELECT * from loginmailbox order by time desc";
			ResultSet rs = c.executeQuery(s);
			if(rs.next()){
				String[] list = new String[num];
				for(int i=0; i<num; i++){
					list[i] = rs.getString(1)+", "+rs.getString(2)+", "+rs.getString(3);
					if(!rs.next()){ break; }
				}
				return list;
			}
			return null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		setAdminFlag(String uid, String flag) throws Exception{
		ConnectionWrapper c = null;
		int fid = UserInfo.getAdminFlagID(flag);
		int uidhash = RaldelinUtil.getNameHash(uid);
		try{
			c = getAvatarConnection(uidhash);
			String s = "UPDATE avatars set admin_flag="+fid+", last_login_time=last_login_time where useridhash="+uidhash;
			c.executeUpdate(s);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		generateSerialCode(int num, String expire, String presents) throws Exception{
		generateSerialCode(0, num, expire, presents);
	}

	@Override
	public void		generateSerialCode(int type, int num, String expire, String presents) throws Exception{
		ConnectionWrapper c = null;
		int gc =0;
		int gennum = (type==2) ? 1 : num;
		try{
			Random r = new SecureRandom();
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("INSERT into serialcodes (serialcode, type, expire_date, presents, generated_time) values (?,?,?,?,now())",52);
			outer:
			for(int l=0; l<gennum; l++){
				try{
					String s = _generateSerialCode(r, presents);
					p.setString(1, s);
					p.setInt(2, type);
					p.setString(3, expire);
					p.setString(4, presents);
					int i = c.executeUpdate(p);
					if(i>0){
						System.out.println("code : #GA"+s.substring(0,4)+"-"+s.substring(4));
						gc++;
					}

				}catch (Exception e){
					continue outer;
				}
			}
		}finally{
			System.out.println("total "+gc+" generated.");
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		chargeRM(String uid, String info, int pay, int rm, int vippt, int viplv) throws Exception{
		ConnectionWrapper c = null;
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);

			c = getAvatarConnection(uidhash);
			String s = "UPDATE avatars set realmoneygain=realmoneygain+"+rm+",vippointgain=vippointgain+"+vippt;
			if(viplv>=0){ s += ",viplevel="+viplv; }
			s += ", last_login_time=last_login_time where useridhash="+uidhash;
			c.executeUpdate(s);

			PreparedStatement p = c.getPreparedStatement("INSERT into rmchargelog (time, useridhash, userid, info, payment, chargerm, vippoint, viplevel) values (now(),?,?,?,?,?,?,?)",62);
			p.setInt(1, uidhash);
			p.setString(2, String.valueOf(uid));
			p.setString(3, String.valueOf(info));
			p.setInt(4, pay);
			p.setInt(5, rm);
			p.setInt(6, vippt);
			p.setInt(7, viplv);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void		checkMoney(String uid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			String s = "SELECT gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash="+RaldelinUtil.getNameHash(uid);
			ResultSet rs = c.executeQuery(s);

			if(!rs.next()){ throw new Exception("user not found : "+uid); }

			int gm = rs.getInt(1);
			int rm = rs.getInt(2);
			int rmgain = rs.getInt(3);
			int vipptgain = rs.getInt(4);
			int vippt = rs.getInt(5);
			int viplv = rs.getInt(6);
			System.out.println("GM:"+gm + " RM:"+(rm+rmgain) + " VIPPOINT:"+(vippt+vipptgain) + " VIPLEVEL:"+viplv);

			rs.close();
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//--------skin
	@Override
	SkinBBSData[]	getSkinBBS() throws Exception{
		ArrayList data = new ArrayList();
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins order by id desc limit 0, 3000",53);
			ResultSet rs = c.executeQuery(p);
			SkinBBSData d;
			if(!rs.next()){
				return null;
			}
			do{
				d = new SkinBBSData();
				BufferedReader br = new BufferedReader(new StringReader(rs.getString(5)));
				String str, comment = "";
				while((str = br.readLine())!=null){
					comment += str+"\n";
				}
				d.setDBData(rs.getInt(1), rs.getInt(3), rs.getInt(4), comment, rs.getByte(6), rs.getInt(7), rs.getInt(2));
				data.add(d);
			}while(rs.next());
			if(data.size()>0){
				SkinBBSData[] bbsdata = (SkinBBSData[])data.toArray(new SkinBBSData[data.size()]);
				return bbsdata;
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return null;
	}

	@Override
	Object		writeSkinBBS(SkinBBSData d) throws Exception{
		ConnectionWrapper c = null;
		try{
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			bw.write(d.comment);
			bw.close();
			String comment = sw.toString();
			int id = -1;

			c = etcjdbc.getConnection();
			if(GameSetting.getSetting().skinbbs_maxregister_one!=-1){
				PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where useridhash=?",63);
				p.setInt(1, d.useridhash);
				ResultSet rs = c.executeQuery(p);
				int cnt = 0;
				while(rs.next()){ cnt++; }
				if(cnt>=GameSetting.getSetting().skinbbs_maxregister_one){
					throw new AmpedException(111, "skinbbs maxregister useridhash:"+d.useridhash+" num:"+cnt);
				}
			}
			String s = "SELECT * from bbsskins order by id desc limit 0, 1;";
			ResultSet rs = c.executeQuery(s);
			id = 0;
			if(rs.next()){
				id = rs.getInt(1);
			}
			id++;

			PreparedStatement p = c.getPreparedStatement("INSERT into bbsskins (id, time, popularity, comment, category, skinid, useridhash) values (?,?,?,?,?,?,?)",54);
			if(id>0){ p.setInt(1, id); }else{ p.setInt(1, d.index); }
			p.setInt(2, d.time);
			p.setInt(3, d.popularity);
			p.setString(4, comment);
			p.setByte(5, d.categorybyte);
			p.setInt(6, d.skinID);
			p.setInt(7, d.useridhash);
			c.executeUpdate(p);

			return id;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//per-user registration limit check
	@Override
	boolean isSkinBBSMaxRegister(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			if(GameSetting.getSetting().skinbbs_maxregister_one!=-1){
				PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where useridhash=?",63);
				p.setInt(1, uidhash);
				ResultSet rs = c.executeQuery(p);
				int cnt = 0;
				while(rs.next()){ cnt++; }
				return (cnt>=GameSetting.getSetting().skinbbs_maxregister_one);
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return false;
	}

	//評価値とコメントをUPDATEする
	@Override
	void		updateSkinBBS(Object o) throws Exception{
		ConnectionWrapper c = null;
		SkinBBSData d = (SkinBBSData)o;
		try{
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			bw.write(d.comment);
			bw.close();
			String comment = sw.toString();

			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("UPDATE bbsskins set popularity=?, comment=? where id=?",55);
			p.setInt(1, d.popularity);
			p.setString(2, comment);
			p.setInt(3, d.index);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	void		soldSkinBBS(Object o, int buyhash, boolean moneyback) throws Exception{
		ConnectionWrapper c = null;
		SkinBBSData d = (SkinBBSData)o;
		try{
			c = etcjdbc.getConnection();

			int paid = (moneyback) ? 0 : 1;
			PreparedStatement p = c.getPreparedStatement("INSERT into bbsskinsold (makeruseridhash,buyuseridhash,skinid,paid)  values (?,?,?,?)",56);
			p.setInt(1, d.useridhash);
			p.setInt(2, buyhash);
			p.setInt(3, d.skinID);
			p.setInt(4, paid);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	void		deleteSkinBBS(int skinid,int bbsid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("DELETE from bbsskins where skinid=? && id=?",58);
			p.setInt(1, skinid);
			p.setInt(2, bbsid);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//指定分数より古い投稿を削除
	@Override
	public void		deleteSkinBBSSkins(int minute) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("DELETE from bbsskins where ?>time+?",61);
			int sec = minute*60;
			p.setInt(1, (int)(ServerTime.getTime()/1000));
			p.setInt(2, sec);
			c.executeUpdate(p);
			c.release(); c=null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//購入対象がまだ存在するかチェック
	@Override
	boolean		checkbuySkinBBS(int skinid, int bbsid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where skinid=? && id=?",59);
			p.setInt(1, skinid);
			p.setInt(2, bbsid);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				return true;
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return false;
	}

	//paid=0 の販売を作者ごとに集計する
	@Override
	public int[][] searchSkinRoyaltyUser() throws Exception{
		ConnectionWrapper c = null;
		try{
			String s = "SELECT makeruseridhash from bbsskinsold where paid=0 order by makeruseridhash";
			c = etcjdbc.getConnection();
			ResultSet rs = c.executeQuery(s);
			int thid = 0;
			boolean first = true;
			int[][] it = new int[0][2];
			int pcount = 0;
			while(rs.next()){
				int hid = rs.getInt(1);
				if(hid==0){ continue; }
				if(first || hid!=thid){
					pcount++;
					if(first){ first = false; pcount=0; }
					int[][] tit = it;
					it = new int[pcount+1][2];
					for(int i=0; i<tit.length; i++){
						System.arraycopy(tit[i], 0, it[i], 0, tit[i].length);
					}
					it[pcount][0] = hid;
					it[pcount][1] = 0;
					thid = hid;
				}
				it[pcount][1] ++;
			}
			rs.close();
			c.release(); c=null;
			return it;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	@Override
	public void setSkinRoyaltyPaid(int userid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("UPDATE bbsskinsold set paid = 1 where makeruseridhash = ?",57);
			p.setInt(1, userid);
			c.executeUpdate(p);
			c.release(); c=null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//HWID check
	@Override
	public int checkHWID(String uid, String hwid) throws Exception{
		ConnectionWrapper c = null;
		int locked = 0;
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);

			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from usermachines where hwid=?",120);
			p.setString(1, hwid);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()){
				int u = rs.getInt(2);
				int lck = rs.getInt(4);
				if(uidhash==u){ return lck; }
				if(lck!=0){ locked = lck; }
			}
			c.release(); c=null;

			c = etcjdbc.getConnection();
			PreparedStatement p1 = c.getPreparedStatement("REPLACE into usermachines (useridhash, userid, hwid, locked) values (?,?,?,?)",121);
			p1.setInt(1, uidhash);
			p1.setString(2, uid);
			p1.setString(3, hwid);
			p1.setInt(4, locked);
			c.executeUpdate(p1);
		}finally{
			if(c!=null){ c.release(); }
		}
		return locked;
	}

}
