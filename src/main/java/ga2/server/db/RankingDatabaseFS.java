/*
 * Storage-free ranking variant: total pages come from TotalRanking.loadRankingPage, while weekly
 * lists, user progress and guild progress start empty each time and are never written. The guild
 * battle commands return null.
 */
package ga2.server.db;

import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import raldelin.util.ThreadPool;

public class RankingDatabaseFS extends RankingDatabase{
	public RankingDatabaseFS(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind)
	throws Exception{
		set(set, dbs, p);
		// Binding happens only when the caller requests it.
		if(bind) bind();
	}
	TotalRanking[] loadRankingPage(int type, int p){
		return TotalRanking.loadRankingPage(type, p);
	}
	WeeklyList loadWeeklyList(int wid, int type) throws Exception{
		return new WeeklyList();
	}
	WeeklyRanking[] loadProgress(int uid) throws Exception{
		// Fourteen entries, types 0..13, whose indices match wprg for activateUser's rank lookup.
		WeeklyRanking[] wr = new WeeklyRanking[14];
		for(int l = 0; l < wr.length; l++) wr[l] = new WeeklyRanking((byte)l, uid);
		return wr;
	}
	WeeklyRanking loadGuildProgress(int gid, byte type) throws Exception{
		WeeklyRanking r = new WeeklyRanking(type, gid);
		return r;
	}
	void writeProgress(WeeklyRanking r[], int type) throws Exception{
	}
	void writeGuildBattleProgress(WeeklyRanking r) throws Exception{
	}
	public Object updateGuildBattlePeriod(Object arg)throws Exception{
		return null;
	}
	public Object getGuildBattleProgress(Object arg) throws Exception{
		return null;
	}

}
