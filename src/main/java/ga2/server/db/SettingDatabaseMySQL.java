/*
 * Stores server settings in MySQL: shop and gacha lineups, per-day gacha item assignments, global
 * vendor shop state, user email and password records, and ping statistics. The lineup tables share
 * a settingstate row per data name whose flag enables the feature and whose updatedtime serves as
 * the lineup version, so the lineup mutators also touch that timestamp. Global shop data is read
 * into an in-memory cache under glscachelock by loadGlobalShopInfo. The create, open, close and
 * buy calls find a vendor in that cache and return without writing if it is absent, so the cache
 * must be loaded first. Database access takes a connection from jdbc and releases it in a finally
 * block.
 */
package ga2.server.db;

import ga2.data.GachaLineupData;
import ga2.data.GlobalShopData;
import ga2.data.ShopLineupData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.GlobalShopInfo;
import ga2.data.net.RotenInfo;
import ga2.server.ChannelServerEntry;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

/**
 * MySQLと接続して情報を取り出します。
 */
public class SettingDatabaseMySQL extends SettingDatabase{
	/**
	 * Each SQL string is paired with a numeric id passed along with it to getPreparedStatement;
	 * all ids in this class are distinct, so a new statement should take an unused one.
	 */
	static final String SQL_SETTING_UPDATED = "UPDATE settingstate set updatedtime=now() where dataname=?";
	static final int SQL_SETTING_UPDATED_ID = 300;
	static final String SQL_SET_SETTING_FLAG = "UPDATE settingstate set flag=?, updatedtime=now() where dataname=?";
	static final int SQL_SET_SETTING_FLAG_ID = 301;
	static final String SQL_GET_SETTING_STATE = "SELECT * from settingstate where dataname=?";
	static final int SQL_GET_SETTING_STATE_ID = 302;
	static final String SQL_INSERT_SHOPLINEUP = "INSERT into shoplineup (shopkind, kind, id, num, pricetype, price, flag) values (?,?,?,?,?,?,?)";
	static final int SQL_INSERT_SHOPLINEUP_ID = 310;
	static final String SQL_DELETE_SHOPLINEUP = "DELETE from shoplineup where shopkind=? and kind=? and id=? and num=?";
	static final int SQL_DELETE_SHOPLINEUP_ID = 311;
	static final String SQL_SET_SHOPLINEUP = "UPDATE shoplineup set pricetype=?, price=?, flag=? where shopkind=? and kind=? and id=? and num=?";
	static final int SQL_SET_SHOPLINEUP_ID = 312;
	static final String SQL_GET_SHOPLINEUP = "SELECT * from shoplineup";
	static final int SQL_GET_SHOPLINEUP_ID = 313;
	static final String SQL_GET_SHOPLINEUP_ITEM = "SELECT * from shoplineup where shopkind=? and kind=? and id=? and num=?";
	static final int SQL_GET_SHOPLINEUP_ITEM_ID = 314;
	static final String SQL_CLEAR_SHOPLINEUP = "DELETE from shoplineup where shopkind=?";
	static final int SQL_CLEAR_SHOPLINEUP_ID = 315;
	static final String SQL_INSERT_GACHA = "INSERT into gachalineup (id, place) value (?,?)";
	static final int SQL_INSERT_GACHA_ID = 320;
	static final String SQL_SET_GACHA = "UPDATE gachalineup set place=? where id=?";
	static final int SQL_SET_GACHA_ID = 321;
	static final String SQL_DELETE_GACHA = "DELETE from gachalineup where id=?";
	static final int SQL_DELETE_GACHA_ID = 322;
	static final String SQL_GET_GACHALIST = "SELECT * from gachalineup";
	static final int SQL_GET_GACHALIST_ID = 323;
	static final String SQL_GET_GACHA = "SELECT * from gachalineup where id=?";
	static final int SQL_GET_GACHA_ID = 324;
	static final String SQL_CLEAR_GACHALINEUP = "DELETE from gachalineup";
	static final int SQL_CLEAR_GACHALINEUP_ID = 325;
	static final String SQL_INSERT_GACHAITEM = "INSERT into gachaitems (update_time, updateDay_hash, kind, id, no) values (?,?,?,?,?)";
	static final int SQL_INSERT_GACHAITEM_ID = 330;
	static final String SQL_GET_GACHAITEMS = "SELECT * from gachaitems where update_time=? and updateDay_hash=? and kind=?";
	static final int SQL_GET_GACHAITEMS_ID = 331;

	private static final String SQL_GLSHOPSTATUS = "SELECT openid,createid,statusid,lasttime FROM glshopstatus WHERE venderid=?";
	private static final int SQL_GLSHOPSTATUS_ID = 340;
	private static final String SQL_GLSHOPCREATE = "INSERT INTO glshopstatus (venderid,openid,createid,statusid,lasttime) VALUES (?,?,?,?,now()) ON DUPLICATE KEY UPDATE openid=VALUES(openid),createid=VALUES(createid),statusid=VALUES(statusid)";
	private static final int SQL_GLSHOPCREATE_ID = 341;
	private static final String SQL_GLSHOPUPDATE = "UPDATE glshopstatus SET statusid=?,lasttime=? WHERE venderid=?";
	private static final int SQL_GLSHOPUPDATE_ID = 342;
	private static final String SQL_GLSHOPITEMS = "SELECT itemidx,price,openstock,soldnum FROM glshopitems WHERE venderid=? AND openid=?";
	private static final int SQL_GLSHOPITEMS_ID = 343;
	private static final String SQL_GLSHOPSOLD = "UPDATE glshopitems SET soldnum=soldnum+? WHERE venderid=? AND openid=? AND itemidx=?";
	private static final int SQL_GLSHOPSOLD_ID = 344;
	private static final String SQL_GLSHOPLATESTID = "SELECT openid FROM glshopitems WHERE venderid=? AND itemidx=0 ORDER BY openid DESC LIMIT 0,1";
	private static final int SQL_GLSHOPLATESTID_ID = 345;

	static final String SQL_SET_EMAIL = "REPLACE into useremail (userid, email, password) values (?,?,?)";
	static final int SQL_SET_EMAIL_ID = 350;
	static final String SQL_UPDATE_EMAIL = "INSERT into useremail (userid, email) values (?,?) ON DUPLICATE KEY UPDATE email=VALUES(email)";
	static final int SQL_UPDATE_EMAIL_ID = 351;
	static final String SQL_UPDATE_PASSWORD = "UPDATE useremail set password=? where userid=?";
	static final int SQL_UPDATE_PASSWORD_ID = 352;
	static final String SQL_GET_USERID = "SELECT userid, password from useremail where email=?";
	static final int SQL_GET_USERID_ID = 353;
	static final String SQL_EXIST_USERID = "SELECT userid, password from useremail where userid=?";
	static final int SQL_EXIST_USERID_ID = 354;
	static final String SQL_GET_EMAIL = "SELECT email from useremail where userid=?";
	static final int SQL_GET_EMAIL_ID = 355;
	
	static final String SQL_SET_PING_INFO = "INSERT into comint (chid, gameid, player_num, userid, ping_ave, ping_max, ping_min, hwid) values (?,?,?,?,?,?,?,?)";
	static final int SQL_SET_PING_INFO_ID = 356;
	
	/**
	 * Source of every connection used here; built in the constructor from the DatabaseSetting.
	 */
	JDBCConnector jdbc;

	/**
	 * Guards glscache and glsloadfailed; the global shop methods mutate cached objects only while
	 * holding it.
	 */
	private final Object glscachelock=new Object();
	/**
	 * Set only when loading from the database throws SQLException; nothing in this class clears
	 * it, so later loadGlobalShopInfo calls throw at once.
	 */
	private boolean glsloadfailed;
	/**
	 * Null until the first successful loadGlobalShopInfo; afterwards the same array is returned
	 * and its elements are mutated in place.
	 */
	private GlobalShopInfo[] glscache;

	/**
	 * Hands the settings and pool to the superclass first, then opens the connector, and binds
	 * only when asked.
	 */
	public SettingDatabaseMySQL(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws SQLException,IOException{
		set(set, dbs, p);
		jdbc=new JDBCConnector(dbs);
		jdbc.chargeConnections(1);
		if(bind) bind();
	}

	/**
	 * 設定ファイルの再読込
	 */
	@Override
	public void loadFluidSetting(Object o){
		System.out.println("loadFuidSetting SettingDatabaseMySQL");
		// The reload is delegated entirely to FluidSetting with the argument as received; no
		// database access happens here.
		FluidSetting.reloadSetting(o);
	}

	/**
	 * ショップラインアップ機能を有効にします。
	 */
	@Override
	public void enableShopLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// The SQL also sets updatedtime, so enabling changes the version getShopLineup
			// reports; if no settingstate row named shoplineup exists, nothing is updated and no
			// error is raised because the count is ignored.
			PreparedStatement p=c.getPreparedStatement(SQL_SET_SETTING_FLAG,SQL_SET_SETTING_FLAG_ID);
			p.setInt(1, 1);
			p.setString(2, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ショップラインアップ機能を無効にします。
	 */
	@Override
	public void disableShopLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_SET_SETTING_FLAG,SQL_SET_SETTING_FLAG_ID);
			// Same statement as enableShopLineup with flag 0; getShopLineup maps any nonzero flag
			// to enabled.
			p.setInt(1, 0);
			p.setString(2, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ショップラインアップを設定します。
	 */
	@Override
	public void setShopLineup(int shopKind,int kind,int id,int num,int priceType,int price,int flag)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Upsert by lookup: the four key columns select an existing row, which decides between
			// UPDATE and INSERT. For example, a row (0,2,5,1) already present makes a second call
			// with those keys overwrite its price fields.
			PreparedStatement p=c.getPreparedStatement(SQL_GET_SHOPLINEUP_ITEM,SQL_GET_SHOPLINEUP_ITEM_ID);
			p.setInt(1, shopKind);
			p.setInt(2, kind);
			p.setInt(3, id);
			p.setInt(4, num);
			ResultSet rs=c.executeQuery(p);
			int res;
			if(rs.next()){
				// The result set is closed before p is reassigned to the write statement on the
				// same connection.
				rs.close();
				p=c.getPreparedStatement(SQL_SET_SHOPLINEUP,SQL_SET_SHOPLINEUP_ID);
				p.setInt(1, priceType);
				p.setInt(2, price);
				p.setInt(3, flag);
				p.setInt(4, shopKind);
				p.setInt(5, kind);
				p.setInt(6, id);
				p.setInt(7, num);

				res=c.executeUpdate(p);
			}else{
				rs.close();
				p=c.getPreparedStatement(SQL_INSERT_SHOPLINEUP,SQL_INSERT_SHOPLINEUP_ID);
				p.setInt(1, shopKind);
				p.setInt(2, kind);
				p.setInt(3, id);
				p.setInt(4, num);
				p.setInt(5, priceType);
				p.setInt(6, price);
				p.setInt(7, flag);

				res=c.executeUpdate(p);				
			}

			// A write that affects no row is logged and raised as a bare Exception, and then the
			// settingstate timestamp is not touched.
			if(res<=0){
				System.out.println("setShopLineup fault : "+shopKind+","+kind+","+id+","+priceType+","+price+","+flag+" executeUpdate:"+res);
				throw new Exception();
			}

			// Bumping updatedtime after a successful write changes the version readers compare.
			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ショップラインアップを削除します。
	 */
	@Override
	public void deleteShopLineup(int shopKind,int kind,int id,int num)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Runs whether or not the row exists; the affected count is ignored, and the timestamp
			// below is bumped either way.
			PreparedStatement p=c.getPreparedStatement(SQL_DELETE_SHOPLINEUP,SQL_DELETE_SHOPLINEUP_ID);
			p.setInt(1, shopKind);
			p.setInt(2, kind);
			p.setInt(3, id);
			p.setInt(4, num);
			c.executeUpdate(p);

			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ショップラインアップを取得します。
	 */
	@Override
	public ShopLineupData getShopLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		ShopLineupData lineups=new ShopLineupData();
		try{
			c=jdbc.getConnection();
			// The settingstate row must exist: without it the method returns null rather than an
			// empty lineup, and the lineup table is not read.
			PreparedStatement p=c.getPreparedStatement(SQL_GET_SETTING_STATE,SQL_GET_SETTING_STATE_ID);
			p.setString(1, "shoplineup");
			ResultSet rs=c.executeQuery(p);
			if(rs.next()){
				// Version is the updatedtime in epoch milliseconds, the same value
				// getShopLineupUpdatedTime returns.
				lineups.setVersion(rs.getTimestamp("updatedtime").getTime());
				int flag=rs.getInt("flag");
				lineups.setEnabled(flag!=0);
			}else{
				rs.close();
				return null;
			}
			rs.close();

			// The first connection is released and a fresh one taken for the second query; c is
			// nulled in between so the finally block never releases the released wrapper.
			c.release();
			c=null;
			c=jdbc.getConnection();
			PreparedStatement p1=c.getPreparedStatement(SQL_GET_SHOPLINEUP,SQL_GET_SHOPLINEUP_ID);
			rs=c.executeQuery(p1);
			while(rs.next()){
				int shopKind=rs.getInt("shopkind");
				// Rows with shopkind 0 go to setShopLineup and rows with 1 to
				// setPresentShopLineup; any other shopkind is read but dropped.
				switch(shopKind){
				case 0:
					lineups.setShopLineup(rs.getInt("kind"),rs.getInt("id"),rs.getInt("num"),
							rs.getInt("pricetype"),rs.getInt("price"),rs.getInt("flag"));
					break;
				case 1:
					lineups.setPresentShopLineup(rs.getInt("kind"),rs.getInt("id"),rs.getInt("num"),
							rs.getInt("pricetype"),rs.getInt("price"),rs.getInt("flag"));
					break;
				default:
					break;
				}
			}
			rs.close();
		}finally{
			if(c!=null) c.release();
		}

		return lineups;
	}

	@Override
	public void updateShopLIneupUpdatedTime()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();

			PreparedStatement p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}
	@Override
	public long getShopLineupUpdatedTime()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			// Stays 0 when there is no settingstate row, which callers see as the absence of a
			// version.
			long updatedTime=0;
			c=jdbc.getConnection();

			PreparedStatement p=c.getPreparedStatement(SQL_GET_SETTING_STATE,SQL_GET_SETTING_STATE_ID);
			p.setString(1, "shoplineup");
			ResultSet rs=c.executeQuery(p);
			if(rs.next()) updatedTime=rs.getTimestamp("updatedtime").getTime();
			rs.close();
			return updatedTime;
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public void clearShopLineup(int shopKind)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Removes every row of one shopkind only; the other shop kinds are untouched.
			PreparedStatement p=c.getPreparedStatement(SQL_CLEAR_SHOPLINEUP,SQL_CLEAR_SHOPLINEUP_ID);
			p.setInt(1, shopKind);
			c.executeUpdate(p);

			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "shoplineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ガチャラインアップ機能を有効にします。
	 */
	@Override
	public void enableGachaLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_SET_SETTING_FLAG,SQL_SET_SETTING_FLAG_ID);
			p.setInt(1, 1);
			p.setString(2, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ガチャラインアップ機能を無効にします。
	 */
	@Override
	public void disableGachaLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_SET_SETTING_FLAG,SQL_SET_SETTING_FLAG_ID);
			p.setInt(1, 0);
			p.setString(2, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}
	/**
	 * Not an override; inserts a new gacha row and bumps the gachalineup timestamp.
	 */
	public void addGacha(int id)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_INSERT_GACHA,SQL_INSERT_GACHA_ID);
			p.setInt(1,id);
			// A gacha added here has place true, and getGachaLineup lists only place false, so it
			// stays out of the list until setGacha(id,false).
			p.setBoolean(2, true);
			c.executeUpdate(p);

			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}
	/**
	 * ガチャラインアップを設定します。
	 */
	@Override
	public void setGacha(int id,boolean place)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Same lookup-then-UPDATE-or-INSERT pattern as setShopLineup, keyed by id alone.
			PreparedStatement p=c.getPreparedStatement(SQL_GET_GACHA,SQL_GET_GACHA_ID);
			p.setInt(1, id);
			ResultSet rs=c.executeQuery(p);
			int res;
			if(rs.next()){
				rs.close();
				p=c.getPreparedStatement(SQL_SET_GACHA,SQL_SET_GACHA_ID);
				p.setBoolean(1, place);
				p.setInt(2,id);
				res=c.executeUpdate(p);
			}else{
				rs.close();
				p=c.getPreparedStatement(SQL_INSERT_GACHA,SQL_INSERT_GACHA_ID);
				p.setInt(1,id);
				p.setBoolean(2, place);
				res=c.executeUpdate(p);
			}
			
			// A write with no affected row is logged and thrown before the timestamp bump.
			if(res<=0){
				System.out.println("setGacha fault : "+id+","+place+" executeUpdate:"+res);
				throw new Exception();
			}
			
			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ガチャラインアップを削除します。
	 */
	@Override
	public void deleteGacha(int id)throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Affected count ignored; the timestamp is bumped even if no row matched id.
			PreparedStatement p=c.getPreparedStatement(SQL_DELETE_GACHA,SQL_DELETE_GACHA_ID);
			p.setInt(1,id);
			c.executeUpdate(p);

			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * ガチャラインアップを取得します。
	 */
	@Override
	public GachaLineupData getGachaLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		GachaLineupData lineup=new GachaLineupData();
		try{
			c=jdbc.getConnection();
			// A missing gachalineup settingstate row yields null, as in getShopLineup.
			PreparedStatement p=c.getPreparedStatement(SQL_GET_SETTING_STATE,SQL_GET_SETTING_STATE_ID);
			p.setString(1, "gachalineup");
			ResultSet rs=c.executeQuery(p);
			if(rs.next()){
				lineup.setVersion(rs.getTimestamp("updatedtime").getTime());
				int flag=rs.getInt("flag");
				lineup.setEnabled(flag!=0);
			}else{
				rs.close();
				return null;
			}
			rs.close();

			// Releases and reacquires a connection between the two queries, nulling c so the
			// finally block never releases twice.
			c.release();
			c=null;
			c=jdbc.getConnection();
			PreparedStatement p1=c.getPreparedStatement(SQL_GET_GACHALIST,SQL_GET_GACHALIST_ID);
			rs=c.executeQuery(p1);
			ArrayList gachaList=new ArrayList();
			while(rs.next()){
				// Only ids whose place is false are listed. For example, rows (3,false), (7,true),
				// (9,false) give the list [3,9].
				if(rs.getBoolean("place")==false){
					gachaList.add(new Integer(rs.getInt("id")));
				}
			}
			rs.close();
			// An empty selection is stored as a null list, not a zero-length array.
			if(gachaList.size()>0){
				int[] _gachaList=new int[gachaList.size()];
				for(int i=0;i<gachaList.size();i++){
					_gachaList[i]=((Integer)gachaList.get(i)).intValue();
				}
				lineup.setGachaList(_gachaList);
			}else{
				lineup.setGachaList(null);
			}
		}finally{
			if(c!=null) c.release();
		}

		return lineup;
	}

	@Override
	public void updateGachaLIneupUpdatedTime()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();

			PreparedStatement p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public long getGachaLineupUpdatedTime()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			long updatedTime=0;
			c=jdbc.getConnection();

			PreparedStatement p=c.getPreparedStatement(SQL_GET_SETTING_STATE,SQL_GET_SETTING_STATE_ID);
			p.setString(1, "gachalineup");
			ResultSet rs=c.executeQuery(p);
			if(rs.next()) updatedTime=rs.getTimestamp("updatedtime").getTime();
			rs.close();
			return updatedTime;
		}finally{
			if(c!=null) c.release();
		}
	}
	@Override
	public void clearGachaLineup()throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Deletes every gacha row, regardless of place.
			PreparedStatement p=c.getPreparedStatement(SQL_CLEAR_GACHALINEUP,SQL_CLEAR_GACHALINEUP_ID);
			c.executeUpdate(p);

			p=c.getPreparedStatement(SQL_SETTING_UPDATED,SQL_SETTING_UPDATED_ID);
			p.setString(1, "gachalineup");
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public Object getGachaItems()throws Exception{
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		// Day index from getTimeZoneTime's millisecond value divided by one day in milliseconds;
		// for example 172800000 gives day 2. It is both a lookup key and the first element of the
		// returned pair.
		int update_time = (int)(set.getTimeZoneTime() / 86400000L);
		JDBCConnector.ConnectionWrapper c=null;
		// One slot per configured gacha kind; slots for kinds skipped by the test below stay null.
		int[][] gd=new int[fs.gacha.length][];
		for(int kind=0; kind<fs.gacha.length; kind++)
		{
			// Only kinds that have items and whose variation() is true get stored assignments.
			if( fs.gacha[kind]!=null && fs.gacha[kind].items != null && fs.gacha[kind].variation() )
			{
				// The hash of updateDay is part of the key, so rows stored under a different
				// updateDay value are not matched for the same day.
				int updateDay_hash = fs.gacha[kind].updateDay.hashCode();
				// count starts at the number of items and is decremented once per stored row; 0
				// means the stored rows account for every item and they are reused as read.
				int count = fs.gacha[kind].items.length;
				set.println("がちゃ kind:"+kind+", アイテム数:"+count);
				try{
					c=jdbc.getConnection();
					PreparedStatement p=c.getPreparedStatement(SQL_GET_GACHAITEMS,SQL_GET_GACHAITEMS_ID);
					p.setInt(1, update_time);
					p.setInt(2, updateDay_hash);
					p.setInt(3, kind);
					ResultSet rs=c.executeQuery(p);
					int id=0, no=0;
					// 保存済みデータと不整合なら件数を-1にして作り直す
					try{
						gd[kind] = new int[fs.gacha[kind].items.length];
						while(rs.next()){
							kind=rs.getInt("kind");
							id=rs.getInt("id");
							no=rs.getInt("no");
							// Stored ids beyond the item array are skipped but still decrement
							// count.
							if(id < gd[kind].length) {
								gd[kind][id]=no;
							}
							count--;
						}
					}catch(Exception ex){
						System.err.println("がちゃデータとの不整合。updateDayを変更忘れの可能性大 "+"kind:"+kind+", id:"+id+", no:"+no+", count:"+count+", ex:"+ex);
						// Any failure while reading marks the stored data as unusable, forcing
						// regeneration below.
						count=-1;
					}
					rs.close();
					set.println("がちゃアイテム取りこぼし:"+count);
					// For example, 4 items and 4 stored rows give count 0 and the kind is kept as
					// read; 3 rows give count 1 and a new list is generated and inserted. The
					// continue still passes through the finally block, so the connection is
					// released.
					if(count==0) continue;
					// makeGachaItemList supplies one value per item index; each index and value is
					// stored as a byte and also copied into gd.
					int[] gachaItemList =fs.gacha[kind].makeGachaItemList();
					try{
						// アイテムをDBに保存
						PreparedStatement p1=c.getPreparedStatement(SQL_INSERT_GACHAITEM,SQL_INSERT_GACHAITEM_ID);
						p1.setInt(1, update_time);
						p1.setInt(2, updateDay_hash);
						p1.setByte(3, (byte)kind);
						for(id=0; id<gachaItemList.length; id++)
						{
							p1.setByte(4, new Byte((byte)id));
							no = gachaItemList[id];
							p1.setByte(5, new Byte((byte)no));
							set.println("insert gachaitem kind:"+kind+", id:"+id+", no:"+no
									+", size:"+fs.gacha[kind].items[id].length);
							c.executeUpdate(p1);
							gd[kind][id]=no;
						}
					}catch(Exception ex){
						System.err.println("insert gachaitem kind:"+kind+", id:"+id+", no:"+no+", e:"+ex);
						// An insert failure discards the whole result: the method then returns
						// null instead of the pair.
						gd=null;
					}
				}finally{
					if(c!=null) c.release();
				}
			}
		}
		if(gd==null) return null;
		// Returns {Integer day index, int[][] per-kind values}; kinds without stored assignments
		// are null inside the array.
		return new Object[]{new Integer(update_time),gd};
	}

	/**
	 * Linear search of the cache by venderid; returns null when the cache is not loaded or the
	 * vendor is absent. Java monitors are reentrant, so callers already holding glscachelock can
	 * call it.
	 */
	private GlobalShopInfo getGlobalShopInfo(int venderid){
		synchronized(glscachelock){
			if(glscache!=null){
				for(int l=0;l<glscache.length;l++){
					if(venderid==glscache[l].venderid) return glscache[l];
				}
				return null;
			}else return null;
		}
	}

	@Override
	public GlobalShopInfo[] loadGlobalShopInfo()throws AmpedException{
		synchronized(glscachelock){
			// Later calls return the cached array as it is, including changes made by the open,
			// close and buy methods.
			if(glscache!=null) return glscache;
			// 一度読み込みに失敗したら再読込はしない
			if(glsloadfailed) throw new AmpedException(129);
			try{
				// Only SQLException marks the load as failed; an AmpedException from the loader
				// propagates and a later call will try again.
				glscache=loadGlobalShopInfoFromDisk();
			}catch(SQLException ex){
				ex.printStackTrace();
				glsloadfailed=true;
				throw new AmpedException(129,ex);
			}
			return glscache;
		}
	}

	private GlobalShopInfo[] loadGlobalShopInfoFromDisk() throws AmpedException,SQLException{
		GlobalShopData d=GameSetting.getSetting().globalshop;
		ArrayList<GlobalShopInfo> a=new ArrayList<GlobalShopInfo>();
		// The vendor index doubles as venderid; null vendor entries are skipped, so the array may
		// be shorter than the vendor table.
		for(int i=0;i<d.vender.length;i++){
			GlobalShopData.GlobalVender v=d.getVender(i);
			if(v!=null){
				GlobalShopData.Status stat=loadGlobalShopStatus(i);
				RotenInfo.Global info;
				// Stored items are used only if the stored createid equals the configured vendor's
				// createid; for example stored 4 against configured 5 keeps the status but leaves
				// info null.
				if(stat!=null && stat.createid==v.createid)
					info=loadGlobalShopRotenInfo(v,i,stat.openid);
				else info=null;
				a.add(new GlobalShopInfo(i,stat,info));
			}
		}
		return a.toArray(new GlobalShopInfo[a.size()]);
	}

	private GlobalShopData.Status loadGlobalShopStatus(int venderid) throws SQLException{
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		GlobalShopData.Status stat=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPSTATUS,SQL_GLSHOPSTATUS_ID);
			p.setInt(1, venderid);
			rs=c.executeQuery(p);
			// Only the first row is read; with no row the result is null.
			if(rs.next()){
				stat=new GlobalShopData.Status();
				stat.openid=rs.getInt(1);
				stat.createid=rs.getInt(2);
				stat.statusid=rs.getByte(3);
				stat.lasttime=rs.getTimestamp(4).getTime();
			}
		}finally{
			if(rs!=null) rs.close();
			if(c!=null) c.release();
		}
		return stat;
	}

	private RotenInfo.Global loadGlobalShopRotenInfo(GlobalShopData.GlobalVender vender, int venderid, int openid) throws AmpedException,SQLException{
		// Arrays are indexed by itemidx, so item positions match the vendor definition; indexes
		// with no stored row remain null.
		int vnum=vender.getItemsNum();
		UserItems.Item items[]=new UserItems.Item[vnum];
		GlobalShopData.ItemProp prop[]=new GlobalShopData.ItemProp[vnum];
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPITEMS,SQL_GLSHOPITEMS_ID);
			p.setInt(1, venderid);
			p.setInt(2, openid);
			rs=c.executeQuery(p);
			while(rs.next()){
				short idx=rs.getShort(1);
				GlobalShopData.GlobalVender.Item vi=vender.getItem(idx);
				// A stored itemidx unknown to the vendor aborts the load with AmpedException(129).
				if(vi==null) throw new AmpedException(129);
				int price=rs.getInt(2);
				int openstock=rs.getInt(3);
				int soldnum=rs.getInt(4);
				int gettype;
				// Money type 0 maps to gettype 6 and 1 to 7; any other type aborts the load.
				switch(vi.getMoneyType()){
				case 0:
					gettype=6;
					break;
				case 1:
					gettype=7;
					break;
				default:throw new AmpedException(129);
				}
				items[idx]=new UserItems.Item(
						vi.kind,vi.id,vi.num,
						gettype,0L,price);
				prop[idx]=new GlobalShopData.ItemProp(
						openstock,soldnum);
			}
		}finally{
			if(rs!=null) rs.close();
			if(c!=null) c.release();
		}

		RotenInfo.Global info=new RotenInfo.Global();
		info.setup(venderid,vender.ticketid,items,prop);
		info.openid=openid;
		return info;
	}

	@Override
	public Integer getNextGlobalShopOpenID(int venderid)throws SQLException{
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		Integer ret;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPLATESTID,SQL_GLSHOPLATESTID_ID);
			p.setInt(1, venderid);
			rs=c.executeQuery(p);
			// Next id is one above the highest openid among item rows with itemidx 0; for example
			// a latest openid of 5 gives 6, and no rows give 1.
			if(rs.next()) ret=(rs.getInt(1)+1);
			else ret=1;
		}finally{
			if(rs!=null) rs.close();
			if(c!=null) c.release();
		}
		return ret;
	}

	@Override
	public void createGlobalShopStatus(int venderid, GlobalShopData.Status status)throws SQLException{
		synchronized(glscachelock){
			// The cache is updated under the lock, while the database write happens after the lock
			// is released; without a cached vendor nothing is written.
			GlobalShopInfo gsinfo=getGlobalShopInfo(venderid);
			if(gsinfo==null) return;
			gsinfo.status=status.clone();
		}
		writeGlobalShopStatus(venderid,status);
	}
	private void writeGlobalShopStatus(int venderid,GlobalShopData.Status status)throws SQLException{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// Upsert keyed by venderid; statusid is written as 0 whatever status holds, and
			// lasttime is set to now() only when a new row is inserted.
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPCREATE,SQL_GLSHOPCREATE_ID);
			p.setInt(1, venderid);
			p.setInt(2, status.openid);
			p.setInt(3, status.createid);
			p.setByte(4, (byte)0);
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public void openGlobalShop(int venderid, long opentime, RotenInfo.Global ri)throws SQLException{
		int openid;
		synchronized(glscachelock){
			GlobalShopInfo gsinfo=getGlobalShopInfo(venderid);
			if(gsinfo==null) return;
			// The cached status is changed first, and openid is read from it inside the lock so
			// the item rows below are stored under that openid.
			gsinfo.status.open(opentime);
			gsinfo.info=ri.clone();
			openid=gsinfo.status.openid;
		}
		// Status byte 10 with the open time goes to glshopstatus, then every item row is inserted.
		writeGlobalShopUpdate(venderid, (byte)10, opentime);
		writeGlobalShopItems(venderid,openid,ri);
	}

	@Override
	public void closeGlobalShop(int venderid, long closetime)throws SQLException{
		synchronized(glscachelock){
			GlobalShopInfo gsinfo=getGlobalShopInfo(venderid);
			if(gsinfo==null) return;
			// Cache first, then status byte 20 with the close time is written to the database.
			gsinfo.status.close(closetime);
		}
		writeGlobalShopUpdate(venderid, (byte)20, closetime);
	}

	private void writeGlobalShopUpdate(int venderid,byte statusid,long time)throws SQLException{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPUPDATE,SQL_GLSHOPUPDATE_ID);
			p.setByte(1, statusid);
			// The millisecond time becomes a JDBC Timestamp for lasttime.
			p.setTimestamp(2, new Timestamp(time));
			p.setInt(3, venderid);
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	private void writeGlobalShopItems(int venderid,int openid,RotenInfo.Global ri)throws SQLException{
		int num=ri.getItemsNum();
		// Capacity is only an estimate of 110 characters plus 30 per row; the builder grows if
		// needed.
		StringBuilder b=new StringBuilder(110+30*num);
		// A single multi-row INSERT is built as text because the number of rows depends on the
		// item count.
		b.append("INSERT INTO glshopitems (venderid,openid,itemidx,price,openstock,soldnum) VALUES ");
		for(int l=0;l<num;l++){
			UserItems.Item i=ri.getItem(l);
			GlobalShopData.ItemProp p=ri.getInfo(l);
			// Each row uses its position l as itemidx, matching the indexing
			// loadGlobalShopRotenInfo reads back.
			b.append('(')
			.append(venderid).append(',')
			.append(openid).append(',')
			.append(l).append(',')
			.append(i.price).append(',')
			.append(p.openstock).append(',')
			.append(p.soldnum)
			.append(')');
			// Commas separate rows; none follows the last row.
			if(l<num-1) b.append(',');
		}

		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			c.executeUpdate(b.toString());
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public void buyGlobalShopItem(GlobalShopData.SoldInfo si)throws SQLException{
		UserItems.Item item;
		JDBCConnector.ConnectionWrapper c;
		synchronized(glscachelock){
			GlobalShopInfo gsinfo=getGlobalShopInfo(si.venderid);
			if(gsinfo==null) return;
			// The cached sale is recorded and the item is read under the lock; the database update
			// runs after the lock is released.
			gsinfo.info.soldout(si.uidhash,si.idx,si.num);
			item=gsinfo.info.getItem(si.idx);
			c=null;
		}
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GLSHOPSOLD,SQL_GLSHOPSOLD_ID);
			// soldnum grows by the item's unit count times the number bought; for example item.num
			// 3 and si.num 2 add 6.
			p.setInt(1, item.num*si.num);
			p.setInt(2, si.venderid);
			p.setInt(3, si.openid);
			p.setInt(4, si.idx);
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public void setEmail(Object arg) throws SQLException {
		// Arguments are positional: user id, email, and an optional password at index 2.
		String uid=(String)RaldelinUtil.argv(arg,0);
		String email=(String)RaldelinUtil.argv(arg,1);
		String password=null;
		if(RaldelinUtil.argc(arg)>2){
			password=(String)RaldelinUtil.argv(arg,2);//null許可
		}
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p;
			// The password column is written only when a third argument is present and non-empty.
			// Otherwise only the email is set, and a stored password is kept.
			if(RaldelinUtil.isNotEmpty(password)){
				// REPLACE writes all three columns for the user, substituting any row that
				// conflicts on a key.
				p=c.getPreparedStatement(SQL_SET_EMAIL,SQL_SET_EMAIL_ID);
				p.setString(1, uid);
				p.setString(2, email);
				p.setString(3, password);
			}else{
				p=c.getPreparedStatement(SQL_UPDATE_EMAIL,SQL_UPDATE_EMAIL_ID);
				p.setString(1, uid);
				p.setString(2, email);
			}
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public void changePassword(String uid, String password) throws SQLException {
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=jdbc.getConnection();
			// UPDATE only: if the user has no useremail row, nothing changes and no error is
			// raised.
			PreparedStatement p=c.getPreparedStatement(SQL_UPDATE_PASSWORD,SQL_UPDATE_PASSWORD_ID);
			p.setString(1, password);//new_password
			p.setString(2, uid);
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
	}

	@Override
	public String getEmail(String uid) throws SQLException {
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		String email=null;
		try{
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_GET_EMAIL,SQL_GET_EMAIL_ID);
			p.setString(1, uid);
			rs=c.executeQuery(p);
			// Returns null when the user has no row.
			if(rs.next()){
				email=rs.getString(1);
			}
			rs.close();
		}finally{
			if(c!=null) c.release();
		}
		return email;
	}

	/**
	 * emailからuseridとpasswordを取得する。
	 */
	@Override
	public Object getUserID(Object arg)throws SQLException{
		// A non-String argument yields null rather than the two-element array.
		if(! (arg instanceof String)) return null;
		String email=(String)arg; //MAILなら。useridは同一の可能性あり 
		String userid=null;
		String password=null;
		JDBCConnector.ConnectionWrapper c=null;
		ResultSet rs=null;
		try{
			c=jdbc.getConnection();
			// An email-shaped argument is looked up by email; anything else is treated as a
			// userid.
			if(GameSetting.isEmail(email)){
				PreparedStatement p=c.getPreparedStatement(SQL_GET_USERID,SQL_GET_USERID_ID);
				p.setString(1,email);
				rs=c.executeQuery(p);
				if(rs.next()){
					userid=rs.getString("userid");
					password=rs.getString("password");
				}
			}else{ //userからpasswordを取得
				PreparedStatement p=c.getPreparedStatement(SQL_EXIST_USERID,SQL_EXIST_USERID_ID);
				p.setString(1,email);
				rs=c.executeQuery(p);
				if(rs.next()){
					String _userid=rs.getString("userid");
					// The userid returned by the database is compared again with String.equals,
					// and both fields stay null unless they match exactly.
					if(email.equals(_userid)){
						userid=_userid;
						password=rs.getString("password");
					}
				}
			}			
		}finally{
			if(rs!=null) rs.close();
			if(c!=null) c.release();
		}
		// Not-found cases still return {null,null}, so callers test the elements rather than the
		// array.
		return new Object[]{userid,password};
	}
	
	@Override
	public Object setPingInfo(Object arg) throws SQLException {
		JDBCConnector.ConnectionWrapper c = null;
		// Six positional arguments: channel id, game id, player count, user id, a DelayData and a
		// hardware id string.
		int chid = ((Integer)RaldelinUtil.argv(arg,0)).intValue();
		int gameid = ((Integer)RaldelinUtil.argv(arg,1)).intValue();
		int player_num = ((Integer)RaldelinUtil.argv(arg,2)).intValue();
		String userid = (String)RaldelinUtil.argv(arg,3);
		ChannelServerEntry.DelayData dd = (ChannelServerEntry.DelayData)RaldelinUtil.argv(arg, 4);
		String HWID = (String)RaldelinUtil.argv(arg, 5);
		try{
			
			c=jdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement(SQL_SET_PING_INFO,SQL_SET_PING_INFO_ID);
			p.setInt(1,chid);
			p.setInt(2,gameid);
			p.setInt(3,player_num);
			p.setString(4,userid);
			// The average comes from getDelayAVE while max and min are read directly from the
			// DelayData fields.
			p.setInt(5,dd.getDelayAVE());
			p.setInt(6,dd.delay_max);
			p.setInt(7,dd.delay_min);
			p.setString(8, HWID);
			c.executeUpdate(p);
		}finally{
			if(c!=null) c.release();
		}
		// Returns null on every path that does not throw; only the inserted row matters.
		return null;
	}

}
