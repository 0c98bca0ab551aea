/*
 * Writes batches of user and purchase logs into MySQL through a JDBCConnector, one insert per
 * entry, using prepared statements cached by id. GameSetting.freermenabled decides whether the
 * longer column lists with the free-RM fields are used. Entries that fail to insert are collected
 * in failedulog or failedplog rather than retried. For user logs, the first call also checks the
 * addgm column type to decide how addgm and addrm are bound.
 */
package ga2.server.db;

import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class LogDatabaseMySQL extends LogDatabase{
	final static String SQL_INSERTUSERLOG = "INSERT into userlog (channel, time, useridhash, userid, action, subinfo, score, gm, rm, addscore, addgm, addrm, items) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The statement cache is keyed by id alone, so ids 130 to 135 must stay distinct from any
	 * other id used on this connector's connections.
	 */
	final static int SQL_INSERTUSERLOG_ID = 130;
	final static String SQL_INSERTPURCHASELOG = "INSERT into purchaselog (channel, time, useridhash, userid, command, itemkind, itemid, itempieces, itemname, gmprice, rmprice, gm, rm, vipprice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	final static int SQL_INSERTPURCHASELOG_ID = 131;
	final static String SQL_INSERTRMCHARGELOG = "INSERT into rmchargelog (time, useridhash, userid, info, payment, chargerm, vippoint, viplevel) values (?,?,?,?,?,?,?,?)";
	final static int SQL_INSERTRMCHARGELOG_ID = 132;
	final static String SQL_INSERTUSERLOG2 = "INSERT into userlog (channel, time, useridhash, userid, action, subinfo, score, gm, rm, addscore, addgm, addrm, items, freerm, addfreerm) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	final static int SQL_INSERTUSERLOG2_ID = 133;
	final static String SQL_INSERTPURCHASELOG2 = "INSERT into purchaselog (channel, time, useridhash, userid, command, itemkind, itemid, itempieces, itemname, gmprice, rmprice, gm, rm, vipprice, freerm, freermprice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	final static int SQL_INSERTPURCHASELOG2_ID = 134;
	final static String SQL_GETADDGMCLUMSIZE = "DESC userlog addgm";
	final static int SQL_GETADDGMCLUMSIZE_ID = 135;
	
	DatabaseSetting setting;
	JDBCConnector jdbc;
	Vector failedulog = new Vector();
	Vector failedplog = new Vector();
	/**
	 * -1 means not yet decided, 1 binds addgm and addrm as int, and 0 binds them as short.
	 */
	int shortcast = -1;
	
	public LogDatabaseMySQL(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception{
		set(set,dbs,p);
		jdbc = new JDBCConnector(dbs);
		jdbc.chargeConnections(1);
		if(bind)
			bind();
	}
	
	public void writeUserLog(UserLog[] log) throws Exception{
		if(log==null) return;
		// notwritten starts with every entry and each successful insert removes one, so whatever
		// is left in finally counts as failed, including entries never reached because
		// getConnection threw.
		ArrayList notwritten = new ArrayList();
		for(int l=0;l<log.length;l++) notwritten.add(log[l]);
		JDBCConnector.ConnectionWrapper c = null;
		Exception wrerr = null;
		try{
			c = jdbc.getConnection();
			PreparedStatement p;
			GameSetting set = GameSetting.getSetting();
			// For the "kr" language int binding is assumed; otherwise DESC returns the column type
			// in its second field, and "smallint(6)" selects short binding. If DESC returns no
			// row, shortcast stays -1, short binding is used, and the check runs again on the next
			// call.
			if(shortcast==-1){
				if(set.isLanguage("kr")){
					shortcast = 1;
				}else{
					PreparedStatement pssc = c.getPreparedStatement(SQL_GETADDGMCLUMSIZE, SQL_GETADDGMCLUMSIZE_ID);
					ResultSet rs = c.executeQuery(pssc);
					if(rs.next()){
						shortcast = rs.getString(2).equals("smallint(6)") ? 0 : 1 ;
					}
				}
			}
			// The freerm variant adds parameters 14 and 15, which are bound further down under the
			// same flag.
			if(set.freermenabled)
				p = c.getPreparedStatement(SQL_INSERTUSERLOG2, SQL_INSERTUSERLOG2_ID);
			else
				p = c.getPreparedStatement(SQL_INSERTUSERLOG, SQL_INSERTUSERLOG_ID);
			for(int l=0;l<log.length;l++){
				try{
					p.setShort(1,(short)log[l].chid);
					p.setTimestamp(2,new Timestamp(log[l].time));
					p.setInt(3,RaldelinUtil.getNameHash(log[l].userid));
					p.setString(4,log[l].userid);
					p.setString(5,log[l].action);
					p.setString(6,log[l].subinfo);
					p.setLong(7,log[l].score);
					p.setInt(8,log[l].gm);
					p.setInt(9,log[l].rm);
					p.setInt(10,log[l].addscore);
					if(shortcast==1){
						p.setInt(11,log[l].addgm);
						p.setInt(12,log[l].addrm);
					}else{
						// Narrowed to 16 bits to fit a smallint column, so only values from -32768
						// to 32767 keep their value.
						p.setShort(11,(short)log[l].addgm);
						p.setShort(12,(short)log[l].addrm);
					}
					p.setString(13,log[l].items);
					if(set.freermenabled){
						p.setInt(14,log[l].freerm);
						p.setInt(15,log[l].addfreerm);
					}
					c.executeUpdate(p);
					notwritten.remove(log[l]);
				}catch(Exception ex){
					// After a failed insert the connection is swapped for a new one and the error
					// is kept for the summary, and the loop goes on with the next entry; if
					// getConnection throws here, the finally block still records what remains.
					c.release();
					c = jdbc.getConnection();
					wrerr = ex;
				}
			}
		}finally{
			// Failed entries are only stored here; nothing in this class writes them again.
			if(notwritten.size()>0){
				failedulog.addAll(notwritten);
				System.err.println("LogDatabaseMySQL.writeUserLog() couldn't write "+notwritten.size()+" logs. Exception:"+wrerr);
			}
			// c is null when the first getConnection threw.
			if(c!=null) c.release();
		}
	}
	
	public void writePurchaseLog(PurchaseLog[] log) throws Exception{
		if(log==null) return;
		ArrayList notwritten = new ArrayList();
		for(int l=0;l<log.length;l++) notwritten.add(log[l]);
		JDBCConnector.ConnectionWrapper c = null;
		Exception wrerr = null;
		try{
			c = jdbc.getConnection();
			PreparedStatement p;
			GameSetting set = GameSetting.getSetting();
			if(set.freermenabled)
				p = c.getPreparedStatement(SQL_INSERTPURCHASELOG2, SQL_INSERTPURCHASELOG2_ID);
			else
				p = c.getPreparedStatement(SQL_INSERTPURCHASELOG, SQL_INSERTPURCHASELOG_ID);
			for(int l=0;l<log.length;l++){
				try{
					p.setShort(1,(short)log[l].chid);
					p.setTimestamp(2,new Timestamp(log[l].time));
					p.setInt(3,RaldelinUtil.getNameHash(log[l].userid));
					p.setString(4,log[l].userid);
					// command and itemkind are narrowed to a single byte each.
					p.setByte(5,(byte)log[l].command);
					p.setByte(6,(byte)log[l].itemkind);
					p.setInt(7,log[l].itemid);
					p.setInt(8,log[l].itempieces);
					p.setString(9,log[l].itemname);
					p.setInt(10,log[l].gmprice);
					p.setInt(11,log[l].rmprice);
					p.setInt(12,log[l].gm);
					p.setInt(13,log[l].rm);
					p.setInt(14,log[l].vipprice);
					if(set.freermenabled){
						p.setInt(15,log[l].freerm);
						p.setInt(16,log[l].freermprice);
					}
					// An entry counts as written only when at least one row changed; a zero-row
					// result leaves it in notwritten without raising an error, so wrerr can still
					// be null in the message.
					int i = c.executeUpdate(p);
					if(i>0) notwritten.remove(log[l]);
				}catch(Exception ex){
					ex.printStackTrace();
					c.release();
					c = jdbc.getConnection();
					wrerr = ex;
				}
			}
		}finally{
			if(notwritten.size()>0){
				failedplog.addAll(notwritten);
				System.err.println("LogDatabaseMySQL.writePurchaseLog() couldn't write "+notwritten.size()+" logs. Exception:"+wrerr);
			}
			if(c!=null) c.release();
		}
	}
}
