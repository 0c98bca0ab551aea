/*
 * Base for the log stores: create returns a MySQL implementation when dbs.type is 1 and null for
 * any other type, and handleCommand dispatches queued log commands to the abstract writers.
 */
package ga2.server.db;

import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import raldelin.net.Terminal;
import raldelin.util.ThreadPool;

public abstract class LogDatabase extends DatabaseServer{
	public static final int CMD_USERLOG = 1;
	public static final int CMD_PURCHASELOG = 2;
	public static final int CMD_MONEYCHARGELOG = 3;
	
	public static LogDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool threadPool, boolean bind) throws Exception{
		if(dbs==null) return null;
		switch(dbs.type){
		case 0:
			return null;
		case 1:
			return new LogDatabaseMySQL(sset,dbs,threadPool,bind);
		default:
			return null;
		}
	}
	
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception{
		if(cmd==0) return -1;
		// Command 0 returns -1, and positive commands in immediate mode return 0 without writing,
		// so the writes happen only on the deferred call.
		if(cmd>0&&immediate) return 0;
		ret[0] = null;
		switch(cmd){
		case CMD_USERLOG:
			writeUserLog((UserLog[])arg);
			break;
		case CMD_PURCHASELOG:
			writePurchaseLog((PurchaseLog[])arg);
			break;
		}
		// Returns 1 for any other code as well, including CMD_MONEYCHARGELOG, which has no case
		// here.
		return 1;
	}
	
	public abstract void writeUserLog(UserLog[] log) throws Exception;
	public abstract void writePurchaseLog(PurchaseLog[] log) throws Exception;
}
