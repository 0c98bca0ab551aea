/*
 * Fetches ranking lists from the server through GetAmped2.command and keeps some of them. Total
 * and duel rankings, both full and around a number, are held in memory per instance. Quest
 * rankings are stored in a CacheFile under bin/cache. Guild and weekly rankings are fetched on
 * every call.
 */
package ga2.client;

import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.setting.GameSetting;

import java.io.File;

import raldelin.io.CacheFile;
import raldelin.util.RaldelinUtil;

public class RankingCache{

	GetAmped2 amped;
	CacheFile cache;
	
	TotalRanking[] totals;
	TotalRanking[] totalsa;
	TotalRanking[] duels;
	TotalRanking[] duelsa;

	public RankingCache(GetAmped2 g){
		amped = g;
		String entranceid = "";
		if(GameSetting.getSetting().isLanguage("cn")) entranceid = "_ent"+amped.entranceid;
		
		try{
			// If the open fails while bin/cache is not a directory, the directory is created and
			// the open retried once. Otherwise cache stays null, and quest rankings are then never
			// stored.
			cache = CacheFile.open("bin/cache/rankingcache"+entranceid);
		}catch(Exception e){
			File current = new File("bin/cache");
			if(current.isDirectory()){
				e.printStackTrace();
				cache = null;
			}else{
				current.mkdir();
				try{
					cache = CacheFile.open("bin/cache/rankingcache"+entranceid);
				}catch(Exception ee){
					e.printStackTrace();
					cache = null;
				}
			}
		}
		
	}
	
	public TotalRanking[] getTotalRanking() throws Exception{
		// Only a non-null result is reused, so a null answer is requested again next time.
		if(totals!=null) return totals;
		TotalRanking[] result = (TotalRanking[])amped.command("get_totalranking", new int[]{ 0, 0, 1000 });
		totals = result;
		return result;
	}
	public TotalRanking[] getTotalRankingAround(int num) throws Exception{
		if(totalsa!=null) return totalsa;
		// The first answer is cached whatever num was given, and later calls with another num
		// return it unchanged. For num=120 the request carries 0, 71, 100.
		TotalRanking[] result =(TotalRanking[])amped.command("get_totalranking", new int[]{ 0, num-49, 100 });
		totalsa = result;
		return result;
	}
	public TotalRanking[] getGuildRanking() throws Exception{
		TotalRanking[] result =(TotalRanking[])amped.command("get_totalranking", new int[]{ 1, 0, 1000 });
		return result;
	}
	
	public TotalRanking[] getGuildRankingAAA(){
		return null;
	}
	
	public TotalRanking[] getDuelRanking() throws Exception{
		if(duels!=null) return duels;
		TotalRanking[] result =(TotalRanking[])amped.command("get_totalranking", new int[]{ 2, 0, 1000 });
		duels = result;
		return result;
	}
	public TotalRanking[] getDuelRankingAround(int num) throws Exception{
		if(duelsa!=null) return duelsa;
		TotalRanking[] result =(TotalRanking[])amped.command("get_totalranking", new int[]{ 2, num-49, 100 });
		duelsa = result;
		return result;
	}

	public WeeklyRanking[] getWeeklyRanking(int wid, int type) throws Exception{
		WeeklyRanking[] wr = (WeeklyRanking[])amped.command("get_weeklyranking", new int[]{ wid, type, 0, 1000 });
		// A null answer becomes an empty array, so callers never get null here.
		if(wr==null) wr = new WeeklyRanking[0];
		return wr;
	}
	
	
	
	public Object[] getQuestRanking(int questKey) throws Exception{
		String ename = "q"+questKey;
		// Entries are keyed by q plus the quest key, for example q7 for 7, and a hit is
		// deserialized without asking the server.
		CacheFile.Entry e = cache==null ? null : cache.getEntry(ename);
		if(e!=null){
			byte[] b = e.getData();
			return (Object[])RaldelinUtil.fromByteArray(b);
		}
		
		Object[] qr = (Object[])amped.command("get_questranking", new Object[] { new Integer(questKey) });
		if(qr!=null){
			// Null answers are not stored, so they are asked for again on the next call.
			if(cache!=null) cache.create(ename, RaldelinUtil.toByteArray(qr), 0, true);
			return qr;
		}
		
		return null;
	}
	
}
