/*
 * Serves ranking queries and tracks weekly progress for a game server, with subclasses supplying
 * the storage behind the abstract load and write methods. handleCommand maps numbered commands
 * onto page readers and progress keepers. Total rankings are read in cached pages of 1000 per
 * type, weekly lists are cached per type and week, and live scores go into one WeeklyList per type
 * in wprg. User progress must be activated before scores count, while guild progress is loaded on
 * demand. Deactivation writes progress and parks it in the _gabage tables, so later use takes it
 * back without a load.
 */
package ga2.server.db;

import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class RankingDatabase extends DatabaseServer{
	DatabaseSetting setting;
	public static final int ICMD_GETWEEKID = -1;
	public static final int CMD_GETTOTALLIST = 2;			//int type, int offset, int len
	public static final int CMD_GETGUILDLIST = 3;
	public static final int CMD_GETWEEKLYLIST = 10;			//int week, int type, int offset, int len
	public static final int ICMD_GETUSERPROGRESS = -11;
	public static final int ICMD_ACCUMPROGRESS = -12;
	public static final int CMD_ACTIVATEUSER = 13;			//int uid, int gid
	public static final int CMD_DEACTIVATEUSER = 14;		//int uid, int gid
	
	public static final int CMD_UPDATE_GUILDBATTLEPERIOD = 15;
	public static final int CMD_GET_GUILDBATTLEPROGRESS = 134;

	public static final int CMD_REFLESHRANKING = 20;

	/**
	 * Current week index into wrank; activateUser returns null while it is negative.
	 */
	int weekid = -1;
	Inttable totaltable = new Inttable();
	Inttable guildtable = new Inttable();
	Inttable dueltable = new Inttable();
	/**
	 * Weekly lists cached by type, then week: 15 types with 600 week slots each, matching the
	 * bounds check in getWeeklyList.
	 */
	WeeklyList[][] wrank = new WeeklyList[15][];
	/**
	 * Live list per type that accumProgress scores into and activateUser reads positions from.
	 */
	WeeklyList[] wprg = new WeeklyList[15];
	/**
	 * Active progress: a user id maps to an array indexed by type, while the guild tables map a
	 * guild id to one entry.
	 */
	Inttable userprg = new Inttable();
	/**
	 * Progress of deactivated ids, kept after writing so it can be taken back without reloading.
	 */
	Inttable userprg_gabage = new Inttable();
	Inttable guildprg = new Inttable();
	Inttable guildprg_gabage = new Inttable();
	// guild battle progress
	Inttable guildbattleprg = new Inttable();
	Inttable guildbattleprg_gabage = new Inttable();
	/**
	 * Creates the RankingDatabase for the configured database type.
	 * @param sset
	 * @param dbs
	 * @param p
	 * @param bind
	 * @return null for an unknown database type
	 */
	public static RankingDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception{
		// Type 0 builds the FS variant, 1 the MySQL variant.
		switch(dbs.type){
			case 0: return new RankingDatabaseFS(sset, dbs, p, bind);
			case 1: return new RankingDatabaseMySQL(sset, dbs, p, bind);
		}
		return null;
	}
	RankingDatabase(){
		// Every per-week slot array is allocated up front, so wrank[type][wid] needs only the
		// index check before use.
		for(int l = 0; l < 15; l++){
			wrank[l] = new WeeklyList[600];
			wprg[l] = new WeeklyList();
		}
	}

	@Override public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception{
		switch(cmd){
		case 0:
			return -1;
		}
		// On the immediate pass positive commands are refused with 0 and only the negative
		// internal ones run. Whatever reaches the switch returns 1, and an unmatched command
		// leaves ret[0] null.
		if(cmd > 0 && immediate) return 0;
		
		ret[0] = null;
		switch(cmd){
		case ICMD_GETWEEKID: ret[0] = new Integer(weekid); break;
		case CMD_GETTOTALLIST:
			ret[0] = getTotalList(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), RaldelinUtil.argi(arg, 2));
			break;
		case CMD_GETWEEKLYLIST:
			ret[0] = getWeeklyList(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2), RaldelinUtil.argi(arg, 3));
			break;
		case ICMD_GETUSERPROGRESS:
			ret[0] = getUserProgress(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ACCUMPROGRESS:
			accumProgress((WeeklyRanking[])arg);
			break;
		case CMD_ACTIVATEUSER:
			ret[0] = activateUser(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_DEACTIVATEUSER:
			deactivateUser(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_UPDATE_GUILDBATTLEPERIOD:
			ret[0] = updateGuildBattlePeriod(arg);
			break;
		case CMD_REFLESHRANKING:
			refleshTotalRanking(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_GUILDBATTLEPROGRESS:
			ret[0] = getGuildBattleProgress(arg);
			break;
		}

		return 1;
	}
	TotalRanking[] getTotalList(int type, int s, int len) throws Exception{
		// Works on pages of 1000 entries, reading at most two.
		if(s < 0 || len <= 0) return new TotalRanking[0];
		int si = s % 1000;
		// Capping len at 2000 - si keeps si + len within two pages, so page1 is page0 or page0 +
		// 1.
		len = Math.min(len, 2000 - si);
		int page0 = s / 1000;
		int page1 = page0 + (si+len-1) / 1000;
		TotalRanking[] cr = getRankingPage(type, page0);
		// A short first page ends the list: return its tail from si, or an empty array when si is
		// past its end.
		if(cr.length < 1000 && si + len > cr.length){
			if(si >= cr.length) return new TotalRanking[0];
			TotalRanking[] r = new TotalRanking[cr.length - si];
			System.arraycopy(cr, si, r, 0, r.length);
			return r;
		}else if(page1 > page0){
			TotalRanking[] cr2 = getRankingPage(type, page1);
			// E.g. s=1500, len=700: si=500, pages 1 and 2. If page 2 holds only 150 entries, 200
			// are wanted from it, so the result is 500+150=650 long instead of 700.
			if(cr2.length < 1000 && len - (1000-si) > cr2.length){
				TotalRanking r[] = new TotalRanking[1000 - si + cr2.length];
				System.arraycopy(cr, si, r, 0, 1000 - si);
				System.arraycopy(cr2, 0, r, 1000 - si, cr2.length);
				return r;
			}else{
				TotalRanking r[] = new TotalRanking[len];
				System.arraycopy(cr, si, r, 0, 1000-si);
				System.arraycopy(cr2, 0, r, 1000-si, len - (1000-si));
				return r;
			}
		}else{
			TotalRanking r[] = new TotalRanking[len];
			System.arraycopy(cr, si, r, 0, len);
			return r;
		}
	}
	TotalRanking[] getRankingPage(int type, int p) throws Exception{
		// Type 0 uses the total cache, 1 the guild cache, any other value the duel cache.
		Inttable t = type == 0 ? totaltable : type == 1 ? guildtable : dueltable;
		synchronized(t){
			TotalRanking[] tr = (TotalRanking[])t.get(p);
			if(tr != null) return tr;
		}
		// The load runs outside the lock so other readers of the cache are not held; two
		// concurrent misses both load and the later put is kept.
		TotalRanking tr[] = loadRankingPage(type, p);
		System.out.println("loadRankingPage... " + p);
		synchronized(t){ t.put(p, tr); }
		return tr;
	}
	abstract TotalRanking[] loadRankingPage(int type, int page) throws Exception;
	void refleshTotalRanking(int type){
		// Types 0 and 2 both clear the total and duel caches, type 1 clears the guild cache, other
		// types only log.
		switch(type){
		case 0:
		case 2:
			synchronized(totaltable){ totaltable.clear(); }
			synchronized(dueltable){ dueltable.clear(); }
			break;
		case 1:
			synchronized(guildtable){ guildtable.clear(); }
			break;
		}
		System.out.println("RANKING REFLESH... " + type);
	}

	synchronized void accumProgress(WeeklyRanking r[]){
		for(int l = 0; l < r.length; l++){
			try{
				WeeklyRanking r2[] = null;
				// For type 5 the userid carries a guild id. The entry is found active, then
				// parked, then loaded, then created from the incoming one, and is made active; the
				// parked copy stays in its table.
				if(r[l].type == 5){
					WeeklyRanking wr = (WeeklyRanking)guildprg.get(r[l].userid);
					if(wr == null){
						wr = (WeeklyRanking)guildprg_gabage.get(r[l].userid);
						if(wr == null) wr = loadGuildProgress(r[l].userid);
						if(wr == null) wr = new WeeklyRanking(r[l]);
						guildprg.put(r[l].userid, wr);
					}
					wprg[r[l].type].addScore(wr, r[l].score);
				}else if(r[l].type == 13){
					WeeklyRanking wr = (WeeklyRanking)guildbattleprg.get(r[l].userid);
					if(wr == null){
						wr = (WeeklyRanking)guildbattleprg_gabage.get(r[l].userid);
						if(wr == null) wr = loadGuildProgress(r[l].userid, (byte)13);
						if(wr == null) wr = new WeeklyRanking(r[l]);
						guildbattleprg.put(r[l].userid, wr);
					}
					wprg[r[l].type].addScore(wr, r[l].score);
				}else{
					// Scores for users that are not active are dropped. Episode rankings keep the
					// best single score, lowest for time rankings; other types add.
					r2 = (WeeklyRanking[])userprg.get(r[l].userid);
					if(r2 != null){
						if(WeeklyRanking.isEpisodeRanking(r[l].type))
							wprg[r[l].type].setScore(r2[r[l].type], r[l].score, r[l].isTimeRanking());
						else
							wprg[r[l].type].addScore(r2[r[l].type], r[l].score);
					}
				}
			}catch(Exception ex){}
		}
	}
	synchronized WeeklyRanking[] getUserProgress(int uid, int gid){
		WeeklyRanking wr[] = (WeeklyRanking[])userprg.get(uid);
		// guild and guild battle progress are appended after the user's entries
		if(gid == 0 || wr == null) return wr;
		WeeklyRanking gr = (WeeklyRanking)guildprg.get(gid);
		if(gr == null) return wr;
		ArrayList list = new ArrayList();
		for(int l = 0; l < wr.length; l++) list.add(wr[l]);
		list.add(gr);
		gr=(WeeklyRanking)guildbattleprg.get(gid);
		list.add(gr);
		return (WeeklyRanking[])list.toArray(new WeeklyRanking[list.size()]);
	}
	
	WeeklyRanking[] getWeeklyList(int wid, int type, int idx, int num) throws Exception{
		// An out-of-range week or type gives null.
		if(wid < 0 || type < 0 || type >= wrank.length || wid >= wrank[type].length) return null;
		WeeklyList r = _getWeeklyList(wid, type);
		// Loading happens outside the monitor; two concurrent misses both load and the later store
		// wins.
		if(r == null){
			r = loadWeeklyList(wid ,type);
			_putWeeklyList(wid, type, r);
		}
		synchronized(this){
			// A negative idx reads from 0; num is then cut to what the list holds, and null comes
			// back when nothing is left.
			if(idx >= r.num) return null;
			else  if(idx < 0){
				num -= idx;
				idx = 0;
			}
			num = Math.min(num, r.num - idx);
			if(num <= 0) return null;
			WeeklyRanking wr[] = new WeeklyRanking[num];
			System.arraycopy(r.rank, idx, wr, 0, num);
			return wr;
		}
	}
	private synchronized WeeklyList _getWeeklyList(int wid, int type){
		return wrank[type][wid];
	}
	private synchronized void _putWeeklyList(int wid, int type, WeeklyList r){
		wrank[type][wid] = r;
	}
	abstract WeeklyList loadWeeklyList(int wid, int type) throws Exception;

	WeeklyRanking[] activateUser(int uid, int gid) throws Exception{
		WeeklyRanking[] r;
		synchronized(this){
			r = (WeeklyRanking[])userprg.get(uid);
			if(r == null){
				// A parked entry leaves the garbage table and becomes active again.
				r = (WeeklyRanking[])userprg_gabage.remove(uid);
				if(r != null) userprg.put(uid, r);
			}
		}
		if(r == null){
			r = loadProgress(uid);
			synchronized(this){
				// Freshly loaded entries take their rank from their position in the live list of
				// the same type, -1 when absent.
				for(int l = 0; l < r.length; l++) r[l].rank = wprg[l].indexOf(uid);
				userprg.put(uid, r);
			}
		}
		GameSetting.getSetting().println("activateUser... " + uid + " " + r);

		if(gid != 0){
			WeeklyRanking gr;
			synchronized(this){
				gr = (WeeklyRanking)guildprg.get(gid);
				if(gr == null){
					gr = (WeeklyRanking)guildprg_gabage.remove(gid);
					if(gr != null) guildprg.put(gid, gr);
				}
			}
			if(gr == null){
				gr = loadGuildProgress(gid);
				synchronized(this){
					gr.rank = wprg[5].indexOf(gid);
					guildprg.put(gid, gr);
				}
			}
			GameSetting.getSetting().println("activateGuildUser... " + gid + " " + gr);
			
			// guild battle progress
			synchronized(this){
				gr = (WeeklyRanking)guildbattleprg.get(gid);
				if(gr == null){
					gr = (WeeklyRanking)guildbattleprg_gabage.remove(gid);
					if(gr != null) guildbattleprg.put(gid, gr);
				}
			}
			if(gr == null){
				gr = loadGuildProgress(gid ,(byte)13);
				synchronized(this){
					gr.rank = wprg[13].indexOf(gid);
					guildbattleprg.put(gid, gr);
				}
			}
		}
		synchronized(this){
			// Slots 0..13 get the user's entries from this week's lists, slot 5 the guild's when
			// gid is nonzero; slot 14 stays null.
			if(weekid < 0) return null;
			WeeklyRanking[] wr = new WeeklyRanking[15];
			for(int l = 0; l < 14; l++) wr[l] = wrank[l][weekid].getRank(uid);
			if(gid != 0) wr[5] = wrank[5][weekid].getRank(gid);
			return wr;
		}
	}
	abstract WeeklyRanking[] loadProgress(int uid) throws Exception;

	abstract WeeklyRanking loadGuildProgress(int gid, byte type) throws Exception;
	WeeklyRanking loadGuildProgress(int gid) throws Exception{
		return loadGuildProgress(gid, (byte)5);
	}
	void deactivateUser(int uid, int gid) throws Exception{
		// Each write returns early when nothing is active for that id.
		writeProgress(uid);
		writeGuildProgress(gid);
		writeGuildBattleProgress(gid);
	}
	void writeProgress(int uid) throws Exception{
		WeeklyRanking r[];
		// Removal and parking happen under the lock and the write after it, so the parked object
		// is what a later activation restores.
		synchronized(this){
			r = (WeeklyRanking[])userprg.remove(uid);
			if(r == null) return;
			userprg_gabage.put(uid, r);
		}
		writeProgress(r);
	}
	void writeGuildProgress(int gid) throws Exception{
		WeeklyRanking r;
		synchronized(this){
			r = (WeeklyRanking)guildprg.remove(gid);
			if(r == null) return;
			guildprg_gabage.put(gid, r);
		}
		writeProgress(new WeeklyRanking[]{r}, 5);
	}
	void writeGuildBattleProgress(int gid) throws Exception{
		WeeklyRanking r;
		synchronized(this){
			r = (WeeklyRanking)guildbattleprg.remove(gid);
			if(r == null) return;
			guildbattleprg_gabage.put(gid, r);
		}
		writeProgress(new WeeklyRanking[]{ r }, 13);
	}
	void writeProgress(WeeklyRanking r[]) throws Exception{
		writeProgress(r, -1);
	}
	abstract void writeProgress(WeeklyRanking r[], int type) throws Exception;
	
	public abstract Object updateGuildBattlePeriod(Object arg) throws Exception;
	public abstract Object getGuildBattleProgress(Object arg) throws Exception;
	
	
	static class WeeklyList{
		/**
		 * Entries rank[0..num-1] are kept in order, best first; updateRank keeps each entry's rank
		 * field equal to its index.
		 */
		int num;
		WeeklyRanking rank[] = new WeeklyRanking[100];
		WeeklyRanking getRank(int uid){
			int i = indexOf(uid);
			return i >= 0 ? rank[i] : null;
		}
		int indexOf(int uid){
			for(int l = 0; l < num; l++) if(rank[l].userid == uid) return l;
			return -1;
		}
		/**
		 * Adds s to r.score and updates the rank.
		 * @param r
		 * @param s
		 */
		void addScore(WeeklyRanking r, int s){
			r.score += s;
			updateRank(r, false);
		}
		/**
		 * Sets r.score to s and updates the rank, unless the current nonzero score is already
		 * lower (setmin) or higher (!setmin) or equal.
		 * @param r
		 * @param s
		 * @param setmin
		 */
		void setScore(WeeklyRanking r, int s, boolean setmin){
			// A zero score counts as unset, so the first score is always taken.
			if(setmin && r.score != 0 && r.score <= s) return;
			if(!setmin && r.score != 0 && r.score >= s) return;
			r.score = s;
			updateRank(r, setmin);
		}
		void updateRank(WeeklyRanking r, boolean setmin){
			// An entry not yet listed starts from position num.
			int i = indexOf(r.userid);
			if(i < 0) i = num;
			int newrank = i;
			for(int l = i - 1; l >= 0; l--){
				// r climbs past every entry that does not strictly beat it, so on ties it goes
				// above. E.g. scores 90,70,50 and a new 70: i=3, it passes 50 and 70, stops under
				// 90, newrank=1.
				if(rank[l] != null && ((setmin && rank[l].score < r.score) || (!setmin && rank[l].score > r.score))) break;
				newrank = l;
			}
			r.rank = newrank;
			if(i == num){
				if(newrank != num){
					// When the list is full num stays at 100 and the shift pushes the last entry
					// out.
					if(num < rank.length) num++;
					for(int l = num-1; l > newrank; l--){
						rank[l] = rank[l-1];
						rank[l].rank = l;
					}
					rank[newrank] = r;
				}else{
					// A full list with r ranking last leaves r unstored though its rank reads 100.
					if(num < rank.length){
						num++;
						rank[newrank] = r;
					}
				}
			}else if(newrank < i){
				for(int l = i; l > newrank; l--){
					rank[l] = rank[l-1];
					rank[l].rank = l;
				}
				rank[newrank] = r;
			}
		}
	}

	/**
	 * The build and delete defaults only log, and deleteWeeklyProgress reports 0.
	 */
	public void buildTotalRanking() throws Exception{
		System.out.println("This RankingDatabase doesn't support total ranking... " + this);
	}
	public void buildGuildRanking() throws Exception{
		System.out.println("This RankingDatabase doesn't support guild ranking... " + this);
	}
	public void buildWeeklyRanking() throws Exception{
		System.out.println("This RankingDatabase doesn't support weekly ranking... " + this);
	}
	public void buildSpecialRanking() throws Exception{
		System.out.println("This RankingDatabase doesn't support special ranking... " + this);
	}
	public int deleteWeeklyProgress() throws Exception{
		System.out.println("This RankingDatabase doesn't support delete weekly progress... " + this);
		return 0;
	}
	public void updateGuildBattlePeriod(int rest) throws Exception{
		System.out.println("This RankingDatabase doesn't support updateGuildBattlePeriod... " + this);
		
	}
}
