/*
 * Writes error events to a daily KPI log file through java.util.logging. A static table maps error
 * ids to message templates with the placeholders #userid, #password and #name, which the exception
 * form of log fills from a channel entry or an argument array before passing the text to
 * log(String). Each write calls open, which rebuilds the file name from the current month and day
 * and swaps the FileHandler when the name changes. init must run first to get the logger; finish
 * removes the handler and clears the logger.
 */
package ga2.server;

import ga2.data.net.AmpedException;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Matcher;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public
class LogKPI
{
	/**
	 * Error id to template; an entry holding the literal "" makes log return without writing, and
	 * an id with no entry logs with an empty template.
	 */
	private static Inttable reg = new Inttable();
	private static java.util.logging.Logger logger;
	/**
	 * Name of the file the handler writes to; empty until the first successful open.
	 */
	private static String pattern;
	private static java.util.logging.FileHandler fh;

	static
	{
		// Placeholders are replaced in the text by log; the text after them is written as stored.
		reg.put( 16, "#userid,\u901a\u4fe1\u6642\u306b\u4e0d\u660e\u306aIOException\u304c\u8d77\u304d\u305f" );
		reg.put( 32, "#userid,#password,\u63a5\u7d9a\u304c\u62d2\u5426\u3055\u308c\u305f" );
		reg.put( 33, "#userid,\u307e\u3060\u63a5\u7d9a\u3057\u3066\u3044\u306a\u3044" );
		reg.put( 34, "#userid,\u63a5\u7d9a\u304c\u5207\u308c\u3066\u3044\u308b\u3002\u307e\u305f\u306f\u5207\u308c\u305f" );
		reg.put( 35, "#userid,#password,\u65e2\u306b\u63a5\u7d9a\u304c\u3055\u308c\u3066\u3044\u308b" );
		reg.put( 36, "#userid,\u30e6\u30fc\u30b6\u30fc\u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044" );
		reg.put( 37, "#userid,\u30b9\u30c6\u30fc\u30b8\u30b5\u30fc\u30d0\u30fc\u304c\u63a5\u7d9a\u3092\u62d2\u5426\u3057\u305f\u3002StageServerRunner.loginacceptable" );
		reg.put( 38, "#userid,#name,\u540d\u524d\u91cd\u8907\u30a8\u30e9\u30fc" );
		reg.put( 39, "#userid,\u30d1\u30c3\u30b1\u30fc\u30b8\u30d0\u30fc\u30b8\u30e7\u30f3\u30a8\u30e9\u30fc" );
		reg.put( 40, "#userid,\u30d7\u30ec\u30a4\u6642\u9593\u5236\u9650\u8d85\u904e" );
		reg.put( 41, "" );

		reg.put( 48, "#userid,\u8a8d\u8a3c\u30a8\u30e9\u30fc\u3002\u30e6\u30fc\u30b6\u30fcID\u304b\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u9593\u9055\u3063\u3066\u3044\u308b" );
		reg.put( 49, "#userid,#password,\u91cd\u8907\u30ed\u30b0\u30a4\u30f3\u30a8\u30e9\u30fc" );
		reg.put( 55, "#userid,\u524d\u56de\u7570\u5e38\u30ed\u30b0\u30a2\u30a6\u30c8" );
		reg.put( 50, "#userid,\u672a\u8a8d\u8a3c\u6642\u306b\u8a8d\u8a3c\u304c\u5fc5\u8981\u306a\u64cd\u4f5c\u3092\u8981\u6c42\u3057\u305f\u308a\u3001\u64cd\u4f5c\u306e\u6a29\u9650\u304c\u7121\u3044" );
		reg.put( 51, "#userid,\u63a5\u7d9a\u6642\u3001\u901a\u4fe1\u6642\u306b\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8" );
		reg.put( 52, "#userid,UserData\u306eI/O\u3067\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u305f" );
		reg.put( 53, "\u30b5\u30fc\u30d0\u30fc\u5074\u306e\u51e6\u7406\u904e\u591a" );
		reg.put( 54, "#userid,\u5b9f\u540d\u8a8d\u8a3c\u30a8\u30e9\u30fc" );

		reg.put( 65, "#userid,ERR_USER_NOTFOUND" );
		reg.put( 66, "#userid,ERR_USER_NOTLOGINED" );
		reg.put( 67, "#userid,\u6307\u5b9a\u3057\u305f\u30de\u30a4\u30eb\u30fc\u30e0\u306f\u73fe\u5728\u4f7f\u7528\u3067\u304d\u306a\u3044\u3002\u30eb\u30fc\u30e0\u3092\u8d77\u52d5\u3059\u308b\u305f\u3081\u306e\u30c1\u30e3\u30f3\u30cd\u30eb\u304c\u7acb\u3061\u4e0a\u304c\u3063\u3066\u3044\u306a\u3044\u3053\u3068\u304c\u539f\u56e0" );
		reg.put( 68, "" );

		reg.put( 81, "" );
		// Only the user id is filled in for this id.
		reg.put( 82, "#userid," );
		reg.put( 83, "#userid," );
		reg.put( 84, "" );
		reg.put( 85, "" );
		reg.put( 86, "" );

		reg.put( 97, "" );
		reg.put( 98, "#userid,\u8cfc\u5165\u6642\u306b\u65e2\u306b\u30a2\u30a4\u30c6\u30e0\u3092\u6240\u6301\u3057\u3066\u3044\u305f" );
		reg.put( 99, "#userid,\u6240\u6301\u3057\u3066\u3044\u306a\u3044\u30a2\u30a4\u30c6\u30e0\u3092\u58f2\u5374\u7b49\u3057\u3088\u3046\u3068\u3057\u305f" );
		reg.put( 100, "#userid,ETCItem\u3092\u30ab\u30fc\u30c8\u304b\u3089\u8cfc\u5165\u3057\u3088\u3046\u3068\u3057\u305f" );
		reg.put( 101, "#userid,\u30b7\u30ea\u30a2\u30eb\u30b3\u30fc\u30c9\u304c\u7121\u52b9" );
		reg.put( 102, "#userid,\u30b7\u30ea\u30a2\u30eb\u30b3\u30fc\u30c9\u304c\u65e2\u306b\u4f7f\u7528\u3055\u308c\u3066\u3044\u308b" );
		reg.put( 102, "#userid,\u30b7\u30ea\u30a2\u30eb\u30b3\u30fc\u30c9\u304c\u6709\u52b9\u671f\u9650\u5207\u308c" );
		reg.put( 103, "" );
		reg.put( 104, "" );
		reg.put( 105, "" );
		reg.put( 106, "" );
		reg.put( 107, "" );
		reg.put( 108, "#userid,\u8cfc\u5165\u6642\u306b\u30b5\u30fc\u30d0\u505c\u6b62\u3057\u3066\u3044\u305f" );
		reg.put( 111, "#userid,\u305d\u306e\u4ed6\u30b7\u30e7\u30c3\u30d7\u7cfb\u30a8\u30e9\u30fc" );
		reg.put( 113, "" );

		reg.put( 114, "#userid,\u30b2\u30fc\u30e0\u53c2\u52a0\u4e0d\u8a31\u53ef" );
		reg.put( 115, "" );
		reg.put( 116, "" );
		reg.put( 117, "#userid,\u30de\u30a4\u30eb\u30fc\u30e0\u5165\u5ba4\u4e0d\u8a31\u53ef" );
		reg.put( 118, "" );
		reg.put( 119, "" );
		reg.put( 120, "#userid,\u30b2\u30fc\u30e0\u30eb\u30fc\u30e0\u306e\u60c5\u5831\u53d6\u5f97\u306b\u5931\u6557" );

		reg.put( 129, "#userid,\u9732\u5e97\u7528\u3002\u9732\u5e97\u958b\u8a2d\u5931\u6557" );
		reg.put( 130, "" );
		reg.put( 131, "" );
		reg.put( 132, "" );
		reg.put( 133, "#userid,\u9732\u5e97\u7528\u3002\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165\u5931\u6557" );
		reg.put( 134, "#userid,\u9732\u5e97\u7528\u3002\u9732\u5e97\u30c1\u30b1\u30c3\u30c8\u671f\u9650\u5207\u308c" );
		reg.put( 135, "#userid,\u9732\u5e97\u7528\u3002\u9732\u5e97\u30c1\u30b1\u30c3\u30c8\u3092\u6240\u6301\u3057\u3066\u3044\u306a\u3044" );
		reg.put( 136, "" );
		reg.put( 137, "#userid,\u9732\u5e97\u7528\u3002\u671f\u9650\u4ed8\u304d\u306e\u30a2\u30a4\u30c6\u30e0\u304c\u542b\u307e\u308c\u3066\u3044\u308b" );
		reg.put( 138, "#userid,\u9732\u5e97\u7528\u3002\u6240\u6301\u3057\u3066\u3044\u306a\u3044\u30a2\u30a4\u30c6\u30e0\u304c\u542b\u307e\u308c\u3066\u3044\u308b" );
		reg.put( 139, "#userid,\u9732\u5e97\u7528\u3002\u51fa\u54c1\u6570\u304c\u6240\u6301\u6570\u3092\u8d85\u3048\u3066\u3044\u308b" );
		reg.put( 140, "#userid,\u9732\u5e97\u7528\u3002\u88c5\u5099\u4e2d\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u51fa\u54c1\u3057\u3066\u3044\u308b" );
		reg.put( 141, "" );
		reg.put( 142, "#userid,\u9732\u5e97\u7528\u3002\u8ca9\u58f2\u4e0d\u53ef\u80fd\u306a\u30a2\u30a4\u30c6\u30e0\u304c\u542b\u307e\u308c\u3066\u3044\u308b" );
		reg.put( 143, "" );
		//
		// Error Table from Gamania
		reg.put( 192, "#userid,Gamania\u5bfe\u5fdc1" );
		reg.put( 193, "#userid,Gamania\u5bfe\u5fdc2" );
		//
		// Error Table from Windy
		reg.put( 208, "#userid,Windy\u5bfe\u5fdc arg:WAG\u30b3\u30de\u30f3\u30c9" );
		reg.put( 209, "#userid,Windy\u5bfe\u5fdc \u30d1\u30b9\u30ef\u30fc\u30c93\u56de\u5165\u529b\u30df\u30b9" );
		reg.put( 210, "#userid,Windy\u5bfe\u5fdc \u305d\u306e\u4ed6\u8a8d\u8a3c\u30a8\u30e9\u30fc" );
		//
		reg.put( 240, "#userid,\u5347\u5bfe\u5fdc" );
		//
		// the others
		reg.put( 255, "#userid,\u30a8\u30e9\u30fc\u7d30\u5206\u5316\u884c\u3046\u3088\u3046\u306b" );
		pattern="";
	}

/**
 * Initialize Log Storage.
 */
	protected static
	void init()
	{
		ServerSetting ss = ServerSetting.getSetting();
		System.out.println("LogKPI.init rep:"+ss.logbase+ss.kpilogdir);
		// Without kpilogdir the logger stays null, so later writes are only echoed through
		// GameSetting.
		if (ss.kpilogdir == null)
			return;
		// Adds the separator so logbase+kpilogdir is a path, e.g. "logs" becomes "logs/".
		if (ss.logbase != null && !ss.logbase.endsWith("/"))
			ss.logbase = ss.logbase.concat("/");
		// The "global" logger is shared by name, so the handler added in open also receives other
		// records sent to it.
		logger = java.util.logging.Logger.getLogger("global");
	}

	private static
	void open()
	{
		ServerSetting ss = ServerSetting.getSetting();
		// When KPI logging is disabled no handler is attached or rotated.
		if( !ss.enablelog_kpi )
			return;

		if (null == logger)
			return;

		String kpilogdir = ss.kpilogdir;
		File dir = new File(ss.logbase + kpilogdir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Calendar cal = ServerTime.getCalendarInstance();
		// Month and day, two digits each, e.g. 7 March gives "kpi0307.log"; the year is not in the
		// name, and the handler opens in append mode.
		String fname = ss.logbase + kpilogdir + "/" + String.format(
				"%s%tm%td.log", "kpi", cal, cal, cal, cal);
		synchronized (pattern) {
			// The handler is replaced only when the date changes, and the old one is closed first.
			if (!fname.equals(pattern)) {
				System.out.println("fh:"+fh);
				if (null != fh) {
					logger.removeHandler(fh);
					fh.close();
				}

				try {
					fh = new java.util.logging.FileHandler(fname, true);
					logger.addHandler(fh);
					pattern = fname;
				} catch (Exception e) {
					// pattern keeps its old value, so the next write tries to open the file again.
					fh = null;
					System.out.println("LogKPI.open failed:"+fname+" "+e);
				}
			}
		}
	}

	protected static
	void maintain() {
	}

	protected static
	void finish() {
	    LogKPI.maintain();
		// Once the logger is null, open returns at once and log(String) writes nothing to file
		// until init runs again.
		if (null != fh) {
			logger.removeHandler(fh);
			fh.close();
		}
		logger = null;
	}

/**
 * Log error.
 *
 */
	public static
	void log( AmpedException ae )
	{ log(ae, null, null); }

/**
 * Log error, with server entry.
 *
 */
	public static
	void log( AmpedException ae, ChannelServerEntry entry, Object arg )
	{
		String log = (String)reg.get( ae.getErrorID() );
		// Reference comparison with the "" literal, which matches the empty entries stored above.
		if( log == "" )
			return;
		if( log == null )
			log = "";

		GameSetting.getSetting().println( "log:"+log );

		// Entry data takes precedence over arg; e.g. chid 3, user "abc" and template "#userid,x"
		// give "ch3userid:abc,x".
		if( entry != null && entry.getUserData() != null ){
			log = "ch"+entry.ch.chid+log;
			// quoteReplacement keeps $ or \ in user data from being read as group references.
			log = log.replaceFirst( "#userid", Matcher.quoteReplacement( "userid:"+entry.getUserID() ) );
			log = log.replaceFirst( "#useridhash", Matcher.quoteReplacement( "useridhash:"+entry.getUserIDHash() ) );
			log = log.replaceFirst( "#name", Matcher.quoteReplacement( "name:"+entry.getUserInfo().name ) );
		} else if( arg instanceof Object[] ){
			// arg[0] is the user id; when a second element exists the #password slot gets the
			// fixed text "pw:***".
			int length = ((Object[])arg).length;
			if( length > 0 )
				log = log.replaceFirst( "#userid", Matcher.quoteReplacement( "userid:"+RaldelinUtil.argv(arg,0) ) );
			// the password itself is never written to the log
			if( length > 1 )
				log = log.replaceFirst( "#password", "pw:\\*\\*\\*" );
		}
		// The exception message comes first, followed by the filled template.
		log( ae.getMessage()+log );
	}

/**
 * Log error.
 *
 */
	public static
	void log( String log )
	{
		// Always echoed through GameSetting, even when no file logger exists.
		GameSetting.getSetting().println( log );
		open();

		Calendar cal = ServerTime.getCalendarInstance();
		// E.g. "--[03/07 14:05:09]-- text" followed by a newline.
		String _log = String.format(
				"--[%tm/%td %tH:%tM:%tS]-- %s\n", cal, cal, cal, cal, cal, log);

		if( logger != null )
			logger.info(_log);
	}
}
