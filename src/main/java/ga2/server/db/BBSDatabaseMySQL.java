/*
 * Stores a board in two tables through JDBCConnector: bbsboard holds one row per board with its
 * serialized index, and bbsthread holds one row per thread with its serialized text. Each
 * operation takes a connection, runs one prepared statement passed along with a numeric id, and
 * releases the connection afterwards. Thread ids come from the database when a row is inserted
 * with a NULL threadid.
 */
package ga2.server.db;

import ga2.data.BBSData;
import ga2.data.BBSSetting;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BBSDatabaseMySQL extends BBSDatabase {
	int boardid;
	JDBCConnector jdbc;
	/**
	 * Set when the constructor could not read the board row; saveIndex then throws instead of
	 * writing, so a board whose index failed to load is never overwritten with the in-memory copy.
	 */
	private boolean indexLoadFailed;
	static final String SQL_LOADINDEX = "SELECT * from bbsboard where boardid=?";
	static final int SQL_LOADINDEX_ID = 170;

	static final String SQL_NEWTHREAD = "INSERT into bbsthread (threadid, boardid, txt, last_updated) values (NULL,?,?,now())";
	static final int SQL_NEWTHREAD_ID = 171;
	static final String SQL_GETTHREAD = "SELECT * from bbsthread where threadid=?";
	static final int SQL_GETTHREAD_ID = 172;

	static final String SQL_SAVEINDEX = "REPLACE into bbsboard (boardid, txt, last_updated) values (?,?,now())";
	static final int SQL_SAVEINDEX_ID = 173;
	static final String SQL_WRITEGUILD = "UPDATE bbsthread set txt=?, last_updated=now() where threadid=?";
	static final int SQL_WRITEGUILD_ID = 174;

	/**
	 * The index text is read from column 2 of the board row. When no row exists, the board starts
	 * empty, and the first saveIndex creates the row because REPLACE inserts when no row with that
	 * key exists.
	 */
	public BBSDatabaseMySQL(int bid, BBSSetting bs,JDBCConnector j) {
		boardid	= bid;
		bset	= bs;
		jdbc	= j;

		bbs		= new BBSData();
		JDBCConnector.ConnectionWrapper conn = null;
		try {
			conn = jdbc.getConnection();
			PreparedStatement ps = conn.getPreparedStatement(SQL_LOADINDEX, SQL_LOADINDEX_ID);
			ps.setInt(1, bid);
			ResultSet rs = conn.executeQuery(ps);
			if (rs.next()) {
				bbs.readIndexList(new StringReader(rs.getString(2)));
			}
			rs.close();
		} catch (Exception ex) {
			indexLoadFailed = true;
			ex.printStackTrace();
		}
		if (conn != null) {
			conn.release();
		}
	}

	@Override
	int createThread(BBSData.Thread t) throws Exception {
		t.comments[0].time = System.currentTimeMillis();
		
		//新規スレッド書き込み
		JDBCConnector.ConnectionWrapper conn = null;
		StringWriter writer = new StringWriter();
		t.writeThread(writer);
		String text = writer.toString();
		try {
			conn = jdbc.getConnection();
			PreparedStatement ps = conn.getPreparedStatement(SQL_NEWTHREAD,SQL_NEWTHREAD_ID);
			ps.setInt(1,boardid);
			ps.setString(2,text);
			ResultSet rs = conn.executeUpdateAndGetLastInsertID(ps);
			if (rs.next()) {
				int tid = rs.getInt(1);
				t.tid = tid;
				System.out.println("AUTO INC ID ===== " + t.tid);
				rs.close();
				return t.tid;
			} else {
				rs.close();
			}
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
		return -1;
	}

	@Override
	BBSData.Thread loadThread(int tid) throws Exception {
		JDBCConnector.ConnectionWrapper conn = null;
		try {
			conn = jdbc.getConnection();
			PreparedStatement ps = conn.getPreparedStatement(SQL_GETTHREAD, SQL_GETTHREAD_ID);
			ps.setInt(1, tid);
			ResultSet rs = conn.executeQuery(ps);
			if (rs.next()) {
				BBSData.Thread t = new BBSData.Thread();
				t.readThread(new StringReader(rs.getString("txt")));
				t.tid	= tid;
				rs.close();
				return t;
			} else {
				rs.close();
			}
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
		return null;
	}

	@Override
	void saveIndex(BBSData bbs) throws Exception {
		if (indexLoadFailed) {
			throw new Exception("board index " + boardid + " was not loaded; not saving");
		}
		JDBCConnector.ConnectionWrapper conn = null;
		StringWriter writer = new StringWriter();
		bbs.writeIndexList(writer);
		String text = writer.toString();
		try {
			conn = jdbc.getConnection();
			PreparedStatement ps = conn.getPreparedStatement(SQL_SAVEINDEX, SQL_SAVEINDEX_ID);
			ps.setInt(1, boardid);
			ps.setString(2, text);
			conn.executeUpdate(ps);
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
	}
	@Override
	void saveThread(BBSData.Thread t) throws Exception {
		JDBCConnector.ConnectionWrapper conn = null;
		StringWriter writer = new StringWriter();
		t.writeThread(writer);
		String text = writer.toString();
		try {
			conn = jdbc.getConnection();
			PreparedStatement ps = conn.getPreparedStatement(SQL_WRITEGUILD, SQL_WRITEGUILD_ID);
			ps.setString(1, text);
			ps.setInt(2, t.tid);
			conn.executeUpdate(ps);
		} finally {
			if (conn != null) {
				conn.release();
			}
		}
	}

}
