/*
 * Hands out JDBC connections from a small pool and caps how many can be out at once. getConnection
 * reuses a pooled connection or opens a new one from the configured path, and wraps it in a
 * ConnectionWrapper. The wrapper's release returns the connection through restoreConnection, and
 * its discard closes it. getcount and pool are guarded by the connector's own monitor, and waiting
 * callers are woken with notify. Each physical connection caches prepared and callable statements
 * by an integer id, so a given id must always be paired with the same SQL.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import raldelin.util.Inttable;

public class JDBCConnector{
	DatabaseSetting setting;
	ArrayList pool = new ArrayList();
	/**
	 * Count of connections handed out or being opened; every take increments it and every restore
	 * or discard decrements it.
	 */
	int getcount;
	String path;

	public JDBCConnector(DatabaseSetting dbSetting){
		this(dbSetting,null);
	}
	
	public JDBCConnector(DatabaseSetting dbSetting, String dbPath){
		setting = dbSetting;
		// A null path falls back to the path stored in the setting.
		path = dbPath == null ? dbSetting.path : dbPath;
	}
	
	/**
	 * The connection limits come from a freshly constructed DatabaseSetting, not from the caller.
	 */
	public JDBCConnector(String dbPath){
		DatabaseSetting dbSetting = new DatabaseSetting();
		dbSetting.path = dbPath;
		setting = dbSetting;
		path = dbPath;
	}
	
	public void chargeConnections(int count) throws SQLException{
	}
	
	public ConnectionWrapper getConnection() throws SQLException{
		PooledConnection pc;
		synchronized(this){
			if(pool.size()>0){
				pc = (PooledConnection)pool.remove(0);
				getcount++;
				return new ConnectionWrapper(pc);
			}else{
				// At the cap, waits in 800 ms slices until about 3 seconds have passed, even after
				// an earlier notify, then checks the count once more and fails if it is still at
				// the cap.
				if(getcount>=setting.maxconnections){
					long timeout = System.currentTimeMillis()+3000;
					do{
						try{
							wait(800);									
						}catch(InterruptedException e){
							throw new SQLException("Connecting wait interrupted..");
						}
					}while(System.currentTimeMillis()<timeout);
					if(getcount>=setting.maxconnections) throw new SQLException("JDBC CONECTION BUSY : "+getcount);
					getcount++;
					// If another caller returned a connection during the wait, it is reused;
					// otherwise control falls through to open a new one with the slot already
					// reserved.
					if(pool.size()>0){
						pc = (PooledConnection)pool.remove(0);
						return new ConnectionWrapper(pc);
					}
				}else{
					getcount++;
				}
			}
		}
		// The connection is opened outside the lock so a slow connect does not block other
		// callers; on failure discardConnection(null) gives the reserved slot back.
		try{
			pc = newConnection();
		}catch(SQLException e){
			discardConnection(null);
			throw e;
		}
		return new ConnectionWrapper(pc);
	}
	
	PooledConnection newConnection() throws SQLException{
		Connection c = DriverManager.getConnection(path);
		PooledConnection pc = new PooledConnection(c);
		return pc;
	}
	
	void restoreConnection(PooledConnection pc){
		if(pc==null) return;
		synchronized(this){
			// A connection is pooled again only while the pool holds fewer than keepconnections
			// and at most 5000 ms have passed since it was created; for example, one opened 6 s
			// ago is always closed.
			if(pool.size()<setting.keepconnections&&System.currentTimeMillis()<=pc.borntime+5000){
				getcount--;
				pool.add(pc);
				notify();
				return;
			}
		}
		pc.close();
		synchronized(this){
			getcount--;
			notify();
		}
	}
	
	synchronized void discardConnection(PooledConnection c){
		getcount--;
		notify();
	}
	
	class PooledConnection{
		final Connection con;
		/**
		 * Statement cache for this physical connection, keyed by the caller's id.
		 */
		final Inttable statements = new Inttable();
		long borntime;
		
		PooledConnection(Connection c){
			con = c;
			borntime = System.currentTimeMillis();
		}
		
		void close(){
			try{ con.close(); }catch(Exception e){}
		}
	}
	
	public class ConnectionWrapper{
		PooledConnection pc;
		
		ConnectionWrapper(PooledConnection c){
			pc = c;
		}

		public PreparedStatement getPreparedStatement(String sql,int id) throws SQLException{
			PreparedStatement ps;
			// Only the id selects the cached statement; sql is used only the first time that id is
			// seen on this connection.
			if((ps=(PreparedStatement)pc.statements.get(id))==null){
				ps = pc.con.prepareStatement(sql);
				pc.statements.put(id,ps);
			}
			return ps;
		}
		public CallableStatement getCallableStatement(String sql,int id) throws SQLException{
			CallableStatement cs;
			if((cs=(CallableStatement)pc.statements.get(id))==null){
				cs = pc.con.prepareCall(sql);
				pc.statements.put(id,cs);
			}
			return cs;
		}
		public boolean execute(PreparedStatement statement) throws SQLException{
			return statement.execute();
		}
		public int executeUpdate(PreparedStatement statement) throws SQLException{
			return statement.executeUpdate();
		}
		public ResultSet executeQuery(PreparedStatement statement) throws SQLException{
			return statement.executeQuery();
		}
		
		public boolean execute(CallableStatement statement) throws SQLException{
			return statement.execute();
		}
		public int executeUpdate(CallableStatement statement) throws SQLException{
			return statement.executeUpdate();
		}
		public ResultSet executeQuery(CallableStatement statement) throws SQLException{
			return statement.executeQuery();
		}
		
		public boolean execute(String sql) throws SQLException{
			Statement stmt = pc.con.createStatement();
			try{
				return stmt.execute(sql);
			}finally{
				stmt.close();
			}
		}
		public int executeUpdate(String sql) throws SQLException{
			Statement stmt = pc.con.createStatement();
			try{
				return stmt.executeUpdate(sql);
			}finally{
				stmt.close();
			}
		}
		public ResultSet executeQuery(String sql) throws SQLException{
			Statement stmt = pc.con.createStatement();
			return stmt.executeQuery(sql);
		}
		
		/**
		 * Returns null when no row changed; otherwise it runs MySQL's LAST_INSERT_ID on the same
		 * connection, where that value is tracked per connection.
		 */
		public ResultSet executeUpdateAndGetLastInsertID(PreparedStatement statement) throws SQLException{
			int updated = statement.executeUpdate();
			if(updated==0) return null;
			return executeQuery("SELECT LAST_INSERT_ID()");
		}
		
		public int recoverConnection(){
			return 0;
		}
		
		/**
		 * pc is cleared afterwards, so any later call on this wrapper throws NullPointerException.
		 */
		public void release(){
			restoreConnection(pc);
			pc = null;
		}
		
		public void discard(){
			System.out.println("JDCB CONNECTION DISCARD.....");
			pc.close();
			discardConnection(pc);
			pc = null;
		}
		
		/**
		 * A wrapper that was never released is discarded when it is collected, which frees its
		 * slot in getcount.
		 */
		protected void finalize(){
			if(pc!=null) discard();
		}
	}
}
