/*
 * Loads IP ranges and their country codes from a JDBC database and turns each row into an
 * IPNetmaskData entry marked allowed or denied by a country list. checkCountry gives the verdict:
 * defenable is the answer for countries not in the list, and listed countries get the opposite.
 * createCountryNetmask connects to the database named by path, runs SQL and closes the result set,
 * statement and connection in reverse order even when a step fails.
 */
package ga2.server.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class IPCountryInfo {
	public String path;
	public boolean defenable = false; //default enable (black or white)
	public String[] country;
	public static final String SQL = "SELECT beginIpNum, netMask, countryCode FROM ipcountry";
	
	public IPCountryInfo(){}
	public IPCountryInfo(String dbpath, String[] countrylist, boolean defaultenable){
		path = dbpath;
		country = countrylist;
		defenable = defaultenable;
	}
	
	/**
	 * Example with defenable false and country {"JP"}: ret is true, so "JP" returns true and "US"
	 * falls through to return false.
	 */
	public boolean checkCountry(String code){
		boolean ret = !defenable;
		
		// Without a list every country is allowed, whatever defenable says.
		if (country == null) return true;
		
		for(int i=0;i<country.length;i++){
			if (code.equals(country[i])) return ret;
		}
		
		return !ret;
	}
	
	public IPNetmaskData[] createCountryNetmask()throws SQLException{
		System.out.println("createCountryNetmask start.");
		ArrayList<IPNetmaskData> countries = new ArrayList<IPNetmaskData>();
		Connection c = DriverManager.getConnection(path);
		try {
		PreparedStatement ps = c.prepareStatement(IPCountryInfo.SQL);
		try {
		ResultSet res = ps.executeQuery();
		try {
		
		while(res.next()){
			long  beginIp = res.getLong(1);
			int netMask = res.getInt(2);
			String countryCode = res.getString(3);
			boolean allowed = checkCountry(countryCode);
			IPNetmaskData data = new ga2.server.data.IPNetmaskData(beginIp, netMask, allowed);
			countries.add(data);
		}
		} finally {
		res.close();
		}
		} finally {
		ps.close();
		}
		} finally {
		c.close();
		}
		
		IPNetmaskData ret[] = countries.toArray(new IPNetmaskData[0]);
		countries.clear();
		System.out.println("createCountryNetmask ok. size:"+ret.length);
		// An empty table yields null rather than an empty array, so callers must handle null.
		return (ret.length == 0)? null : ret;
	}
}
