/*
 * Defines a settings-database server whose handleCommand turns numeric command codes into calls on
 * abstract operations for shop lineups, gacha lineups, global shops, email, user ids and ping
 * info. The static factory picks a concrete backend from the database setting's type. Command
 * arguments arrive packed in one object and are read by position with RaldelinUtil.argi and argv.
 * Any result goes back to the caller through ret[0].
 */
package ga2.server.db;

import ga2.data.GachaLineupData;
import ga2.data.GlobalShopData;
import ga2.data.ShopLineupData;
import ga2.data.net.AmpedException;
import ga2.data.net.RotenInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class SettingDatabase extends DatabaseServer {
	public static final int CMD_GET_SHOPLINEUP		= 1;
	public static final int CMD_GET_GACHALINEUP		= 2;
	public static final int CMD_GET_GACHAITEMS		= 139;
	public static final int CMD_GLSHOPLOAD			= 4;
	public static final int CMD_GLSHOPCREATE		= 5;
	public static final int CMD_GLSHOPOPEN			= 6;
	public static final int CMD_GLSHOPCLOSE			= 7;
	public static final int CMD_GLSHOPBUY			= 8;
	public static final int CMD_GLSHOPNEXTID		= 9;
	public static final int CMD_SET_EMAIL			= 10;
	public static final int CMD_GET_USERID			= 11;
	public static final int CMD_SET_PING_INFO		= 16;

	/**
	 * Returns null when dbs is null, when its type is 0, and for any type other than 1, so callers
	 * must handle a null backend; only type 1 builds the MySQL implementation.
	 */
	public static SettingDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
		if (dbs == null) return null;
		switch (dbs.type) {
			case 0: return null;
			case 1: return new SettingDatabaseMySQL(sset, dbs, p, bind);
		}
		return null;
	}

	/**
	 * Returns -1 for command 0 and 0 for a positive command on the immediate pass, so nothing runs
	 * there. Otherwise it returns 1, even for an unknown code, which leaves ret[0] null.
	 */
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception {
		if (cmd == 0) return -1;
		if (cmd > 0 && immediate) return 0;
		// Clearing ret[0] first makes the commands that produce nothing (create, open, close, buy,
		// email) report null rather than a stale value.
		ret[0] = null;
		switch (cmd) {
			case CMD_GET_SHOPLINEUP: //arg==null
				ret[0] = getShopLineup();
				break;
			case CMD_GET_GACHALINEUP: //arg==null
				ret[0] = getGachaLineup();
				break;
			case CMD_GET_GACHAITEMS: //arg==null
				ret[0] = getGachaItems();
				break;
			case CMD_GLSHOPLOAD: //arg==null
				ret[0] = loadGlobalShopInfo();
				break;
			case CMD_GLSHOPCREATE: //arg = shopid,(Status)status
				// Argument 0 is the shop id and argument 1 must be a GlobalShopData.Status, or the
				// cast throws ClassCastException.
				createGlobalShopStatus(RaldelinUtil.argi(arg,0), (GlobalShopData.Status)RaldelinUtil.argv(arg,1));
				break;
			case CMD_GLSHOPOPEN: //arg = shopid,openid,roten
				// The open id may arrive as any Number, such as an Integer or a Long, and is
				// widened with longValue. A null in that slot throws NullPointerException.
				openGlobalShop(RaldelinUtil.argi(arg,0), ((Number)RaldelinUtil.argv(arg,1)).longValue(), (RotenInfo.Global)RaldelinUtil.argv(arg,2));
				break;
			case CMD_GLSHOPCLOSE: //arg = shopid,openid
				closeGlobalShop(RaldelinUtil.argi(arg,0), ((Number)RaldelinUtil.argv(arg,1)).longValue());
				break;
			case CMD_GLSHOPBUY: //arg = (SoldInfo)info
				// The whole purchase is carried as a single SoldInfo in argument 0.
				buyGlobalShopItem((GlobalShopData.SoldInfo)RaldelinUtil.argv(arg,0));
				break;
			case CMD_GLSHOPNEXTID: //arg = shopid
				ret[0] = getNextGlobalShopOpenID(RaldelinUtil.argi(arg,0));
				break;
			case CMD_SET_EMAIL:
				setEmail(arg);
				break;
			case CMD_GET_USERID:
				ret[0] = getUserID(arg);
				break;
			case CMD_SET_PING_INFO:
				ret[0] = setPingInfo(arg);
				break;
		}
		return 1;
	}

	public abstract void loadFluidSetting(Object settings);

	public abstract void enableShopLineup() throws Exception;
	public abstract void disableShopLineup() throws Exception;
	public abstract void setShopLineup(int id, int itemType, int itemID, int level, int expire, int quantity, int price) throws Exception;
	public abstract void deleteShopLineup(int itemID, int itemType, int id, int level) throws Exception;
	public abstract ShopLineupData getShopLineup() throws Exception;
	public abstract void updateShopLIneupUpdatedTime() throws Exception;
	public abstract long getShopLineupUpdatedTime() throws Exception;
	public abstract void clearShopLineup(int lineupid) throws Exception;
	public abstract void enableGachaLineup() throws Exception;
	public abstract void disableGachaLineup() throws Exception;
	public abstract void setGacha(int gachaid, boolean op) throws Exception;
	public abstract void deleteGacha(int gachaid) throws Exception;
	public abstract GachaLineupData getGachaLineup() throws Exception;
	public abstract Object getGachaItems() throws Exception;
	public abstract void updateGachaLIneupUpdatedTime() throws Exception;
	public abstract long getGachaLineupUpdatedTime() throws Exception;
	public abstract void clearGachaLineup() throws Exception;
	public abstract Object loadGlobalShopInfo() throws AmpedException;
	public abstract void createGlobalShopStatus(int shopid, GlobalShopData.Status status) throws Exception;
	public abstract void openGlobalShop(int shopid, long openid, RotenInfo.Global roten) throws Exception;
	public abstract void closeGlobalShop(int shopid, long openid) throws Exception;
	public abstract void buyGlobalShopItem(GlobalShopData.SoldInfo info) throws Exception;
	public abstract Number getNextGlobalShopOpenID(int shopid) throws Exception;
	public abstract void setEmail(Object arg) throws Exception;
	public abstract String getEmail(String userid) throws Exception;
	/**
	 * By default the argument is returned unchanged as the user id; subclasses may override this.
	 */
	public Object getUserID(Object arg) throws Exception { return arg; }
	public abstract void changePassword(String userid, String password) throws Exception;

	public abstract Object setPingInfo(Object payload) throws Exception;
}
