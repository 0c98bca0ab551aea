package ga2.server.db;

import static org.junit.Assume.assumeNoException;

import ga2.server.data.ServerSetting;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import raldelin.tool.scp.ObjectReader;

/**
 * The MariaDB database of server/server_mysql.conf, set up with server/mysql/. Tests that need it
 * are skipped when it does not answer.
 */
public class LocalMariaDB {
	public static ServerSetting serverSetting() throws Exception {
		ObjectReader or = new ObjectReader();
		or.readFile(null, new File("server/server_mysql.conf"));
		return (ServerSetting)or.getReadObject();
	}

	/** The JDBC URL of the user database in server/server_mysql.conf. */
	public static String url() throws Exception {
		return serverSetting().userdb[0].path;
	}

	/** A connection to the database with the schema loaded; skips the test when there is none. */
	public static Connection connect() throws Exception {
		String url = url();
		try {
			Connection c = DriverManager.getConnection(url);
			c.createStatement().executeQuery("SELECT useridhash from avatars limit 0").close();
			return c;
		} catch (SQLException e) {
			assumeNoException("no MariaDB with server/mysql's schema at " + url, e);
			return null;
		}
	}

	/** Removes a user's rows from every table keyed by useridhash. */
	public static void deleteUser(Connection c, int uidhash) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SELECT table_name from information_schema.columns"
			+ " where table_schema=DATABASE() && column_name='useridhash'");
		ArrayList tables = new ArrayList();
		while (rs.next()) tables.add(rs.getString(1));
		rs.close();
		for (int i = 0; i < tables.size(); i++) {
			PreparedStatement p = c.prepareStatement("DELETE from " + tables.get(i) + " where useridhash=?");
			p.setInt(1, uidhash);
			p.executeUpdate();
			p.close();
		}
	}
}
