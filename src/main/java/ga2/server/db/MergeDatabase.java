/*
 * Merges one user's data from a sub server into the same user's data on a master server, and sets
 * up and tears down the database handles that such a merge uses. mergeUserData mutates the master
 * UserData field by field. Counters are summed, best values take the maximum, maps and lists
 * become unions, and the master wins on ties. connectMergeDatabase opens one MergeDatabase per
 * configured merge source, with index 0 as master and index 1 as sub. releaseMergeDatabase closes
 * those handles and should be called once afterwards, because it nulls the array elements it
 * walks. makeMergeLogFolder derives a per-sub-database log path from the sub server's user
 * database path.
 */
package ga2.server.db;

import ga2.data.ItemAdditionalData;
import ga2.data.UserData;
import ga2.data.UserPracticeData;
import ga2.data.UserRecords.Record;
import ga2.server.data.ServerSetting;

import java.io.File;
import java.io.PrintStream;

import raldelin.util.Inttable;
import raldelin.util.Inttable.Iterator;
import raldelin.util.ThreadPool;

/**
 * Holds the user, guild and skin database handles for one merge source; any of them may be left
 * null when its connection fails.
 */
public class MergeDatabase {
	public UserDatabase userdb;
	public GuildDatabase guildb;
	public SkinDatabase[] skindb;
	
	/**
	 * Writes the merged values into masterud and returns that same object. Several sub-side
	 * objects (the param 9 table, the param 12 practice data, the additional data and Record
	 * values) are placed into the master without a new object being built here.
	 */
	public static UserData mergeUserData(UserData masterud, UserData subud) throws Exception{
		// Computed before the scores are summed, because afterwards the master score would no
		// longer be comparable. For example, master 100 and sub 250 give true, so the sub's skill
		// data may overwrite the master's.
		boolean overwriteskill = (masterud.info.score<subud.info.score);
		
		// 點數
		masterud.info.score += subud.info.score;
		// 位置
		if(subud.items.getParam(2) != null){
			if(masterud.items.getParam(2) != null){
				// Param 2 is summed: 4 and 7 become 11.
				long value = ((Integer)masterud.items.getParam(2)).intValue() + ((Integer)subud.items.getParam(2)).intValue();
				masterud.items.putParam(2, new Integer((int)value));
			}else{
				long value = ((Integer)subud.items.getParam(2)).intValue();
				masterud.items.putParam(2, new Integer((int)value));
			}
		}
		// 最佳連續擊殺
		if(subud.items.getParam(3) != null){
			if(masterud.items.getParam(3) != null){
				// Param 3 keeps the larger value: 12 and 9 keep 12.
				long value = (((Integer)masterud.items.getParam(3)).intValue()>((Integer)subud.items.getParam(3)).intValue()) ? 
					((Integer)masterud.items.getParam(3)).intValue() : ((Integer)subud.items.getParam(3)).intValue();
				masterud.items.putParam(3, new Integer((int)value));
			}else{
				long value = ((Integer)subud.items.getParam(3)).intValue();
				masterud.items.putParam(3, new Integer((int)value));
			}
		}
		
		// 偵查戰技能數據
		if(subud.items.getParam(8) != null){
			if(masterud.items.getParam(8) != null){
				// Elements 0 and 1 are summed and element 2 takes the maximum, with ties going to
				// the master. For example, [3,5,7] and [1,2,9] give [4,7,9].
				int[] merged = new int[]{
					((int[])masterud.items.getParam(8))[0] + ((int[])subud.items.getParam(8))[0],
					((int[])masterud.items.getParam(8))[1] + ((int[])subud.items.getParam(8))[1],
					(((int[])masterud.items.getParam(8))[2]>=((int[])subud.items.getParam(8))[2]) ? 
						((int[])masterud.items.getParam(8))[2] : ((int[])subud.items.getParam(8))[2]
				};
				masterud.items.putParam(8, new int[]{merged[0], merged[1], merged[2]});
			}else{
				int[] merged = new int[]{
					((int[])subud.items.getParam(8))[0],
					((int[])subud.items.getParam(8))[1],
					((int[])subud.items.getParam(8))[2]
				};
				masterud.items.putParam(8, new int[]{merged[0], merged[1], merged[2]});
			}
		}
		
		// 別隊最後定點
		if(subud.items.getParam(2000) != null){
			if(masterud.items.getParam(2000) != null){
				// Param 2000 keeps the larger value, like param 3.
				long value = (((Integer)masterud.items.getParam(2000)).intValue()>((Integer)subud.items.getParam(2000)).intValue()) ? 
					((Integer)masterud.items.getParam(2000)).intValue() : ((Integer)subud.items.getParam(2000)).intValue();
				masterud.items.putParam(2000, new Integer((int)value));
			}else{
				long value = ((Integer)subud.items.getParam(2000)).intValue();
				masterud.items.putParam(2000, new Integer((int)value));
			}
		}
		// 近戰統計
		if(subud.items.getParam(9) != null){
			if(masterud.items.getParam(9) != null){
				// This builds a per-key maximum of both tables, counting a null value as 0 and
				// dropping keys whose result is 0. For example, master {1:4, 2:0} and sub {1:6,
				// 3:0} give {1:6}.
				Inttable t = (Inttable)subud.items.getParam(9);
				Inttable t2 = (Inttable)masterud.items.getParam(9);
				Inttable m = new Inttable();
				Iterator itr = t.iterator();
				while(itr.next()){
					long v1 = itr.value() == null ? 0 : ((Number)itr.value()).longValue();
					long v2 = t2.get(itr.key()) == null ? 0 : ((Number)t2.get(itr.key())).longValue(); 
					long value = v1 > v2 ? v1 : v2;
					if(value != 0)
						m.put(itr.key(), value);
				}
				// The second pass adds keys that exist only in the master, since the first loop
				// walked only the sub's keys.
				itr = t2.iterator();
				while(itr.next()){
					long v2 = itr.value() == null ? 0 : ((Number)itr.value()).longValue();
					if(t.get(itr.key()) == null && v2 != 0)
						m.put(itr.key(), v2);
				}
				masterud.items.putParam(9, m);
			}else{
				masterud.items.putParam(9, (Inttable)subud.items.getParam(9));
			}
		}
		// NPC使用纪录
		if(subud.items.getParam(12) != null){
			if(masterud.items.getParam(12) != null){
				UserPracticeData upd = (UserPracticeData)subud.items.getParam(12);
				UserPracticeData upd2 = (UserPracticeData)masterud.items.getParam(12);
				// When the sub has no npcid list, the master's param 12 is left unchanged.
				if(upd.npcid != null){
					Iterator itr = upd.npcid.iterator();
					while(itr.next()){
						long value;
						// For an id that both sides know, -1 from either side takes precedence,
						// checking the sub first; otherwise the larger time wins. An id only the
						// sub knows takes the sub's time.
						if(upd2.getNpcidIndex(((Integer)itr.value()).intValue()) != -1){
							if(upd.getNpcUsableTime(((Integer)itr.value()).intValue()) == -1L){
								value = upd.getNpcUsableTime((Integer)itr.value());
							}else if(upd2.getNpcUsableTime(((Integer)itr.value()).intValue()) == -1L){
								value = upd2.getNpcUsableTime((Integer)itr.value());
							}else{
								value = (upd.getNpcUsableTime(((Integer)itr.value()).intValue())>=upd2.getNpcUsableTime(((Integer)itr.value()).intValue())) ? 
										upd.getNpcUsableTime(((Integer)itr.value()).intValue()) : upd2.getNpcUsableTime(((Integer)itr.value()).intValue());
							}
						}else{
							value = upd.getNpcUsableTime((Integer)itr.value());
						}
						upd2.setNpcUsableTime((Integer)itr.value(), value);
					}
					
					masterud.items.putParam(12, upd2);
				}
			}else{
				UserPracticeData upd = (UserPracticeData)subud.items.getParam(12);
				masterud.items.putParam(12, upd);
			}
		}
		
		// 技能
		ItemAdditionalData subiad = subud.items.getItemAdditionalData();
		if(subiad != null){
			ItemAdditionalData masteriad = masterud.items.getItemAdditionalData();
			if(masteriad == null){
				masterud.items.setItemAdditionalData(subiad);
			}else{
				// Skill data is merged by ItemAdditionalData itself, using overwriteskill to
				// decide which side's values prevail.
				masteriad.merge(subiad, overwriteskill, masterud.items, subud.items);
				masterud.items.setItemAdditionalData(masteriad);
			}
		}
		
		// 金錢物品等項目
		// 金錢
		long value = masterud.items.getGameMoney() + subud.items.getGameMoney();
		masterud.items.setGameMoney((int)value);
		// 元寶
		value = masterud.items.getRealMoney() + subud.items.getRealMoney();
		masterud.items.setRealMoney((int)value);
		// 物品
		if(subud.items.size() != 0){
			for(int i = 0 ; i < subud.items.size() ; i++){
				// Each sub item is merged into the master's item list, again guided by
				// overwriteskill.
				masterud.items.mergeItem(subud.items.get(i), overwriteskill);
			}
		}
		
		// 紀錄
		masterud.rec.totalrec.add(subud.rec.totalrec.gamecount, subud.rec.totalrec.exp, subud.rec.totalrec.winpt, 
				subud.rec.totalrec.score, subud.rec.totalrec.killpt, subud.rec.totalrec.diept, subud.rec.totalrec.atkpt, 
				subud.rec.totalrec.dmgpt);
		// Style records that exist on both sides get the sub's counts added into the master's
		// Record. The next loop then copies over records whose key only the sub has.
		Iterator itr = masterud.rec.stylerec.iterator();
		while(itr.next()){
			if(subud.rec.stylerec.get(itr.key()) != null){
				Record rec = (Record)itr.value();
				Record _rec = (Record)subud.rec.stylerec.get(itr.key());

				rec.add(_rec.gamecount, _rec.exp, _rec.winpt, 
						_rec.score, _rec.killpt, _rec.diept, _rec.atkpt, 
						_rec.dmgpt);
				masterud.rec.stylerec.put(itr.key(), rec);
			}
		}
		itr = subud.rec.stylerec.iterator();
		while(itr.next()){
			if(masterud.rec.stylerec.get(itr.key()) == null){
				masterud.rec.stylerec.put(itr.key(), (Record)itr.value());
			}
		}
		// Game records are merged the same way as style records: counts are added for shared keys
		// and sub-only keys are copied.
		itr = masterud.rec.gamerec.iterator();
		while(itr.next()){
			if(subud.rec.gamerec.get(itr.key()) != null){
				Record rec = (Record)itr.value();
				Record _rec = (Record)subud.rec.gamerec.get(itr.key());

				rec.add(_rec.gamecount, _rec.exp, _rec.winpt, 
						_rec.score, _rec.killpt, _rec.diept, _rec.atkpt, 
						_rec.dmgpt);
				masterud.rec.gamerec.put(itr.key(), rec);
			}
		}
		itr = subud.rec.gamerec.iterator();
		while(itr.next()){
			if(masterud.rec.gamerec.get(itr.key()) == null){
				masterud.rec.gamerec.put(itr.key(), (Record)itr.value());
			}
		}
		
		// duel data
		value = (masterud.duel.cls>=subud.duel.cls) ? masterud.duel.rating : subud.duel.rating;
		masterud.duel.rating = (int)value;
		value = (masterud.duel.cls>=subud.duel.cls) ? masterud.duel.ranking : subud.duel.ranking;
		masterud.duel.ranking = (int)value;
		value = (masterud.duel.cls>=subud.duel.cls) ? masterud.duel.cls : subud.duel.cls;
		masterud.duel.cls = (int)value;
		// Weekly games are summed; the win streak keeps the larger value.
		value = (masterud.duel.weeklygames)+(subud.duel.weeklygames);
		masterud.duel.weeklygames = (int)value;
		value = (masterud.duel.winstreak>=subud.duel.winstreak) ? masterud.duel.winstreak : subud.duel.winstreak;
		masterud.duel.winstreak = (int)value;
		// UserRelation
		for(int i = 0 ; i < subud.relations.getFriendsSize() ; i++){
			if(masterud.relations.friendIndexOf(subud.relations.friendAt(i).uidhash) == -1){
				masterud.relations.addFriend(subud.relations.friendAt(i).uidhash);
			}
		}
		for(int i = 0 ; i < subud.relations.getBlackListSize() ; i++){
			if(masterud.relations.blackListIndexOf(subud.relations.blacklistAt(i).uidhash) == -1){
				masterud.relations.addBlackList(subud.relations.blacklistAt(i).uidhash);
			}
		}
		
		return masterud;
	}
	
	public static String makeMergeLogFolder(String logname) throws Exception{
		String logfolder = ServerSetting.getSetting().mergedb[0].logfolder;
		
		File f = new File(logfolder);
		if(!f.exists()){
			f.mkdirs();
		}
		
		String ip = ServerSetting.getSetting().mergedb[1].userdb[0].path;
		ip = ip.substring(ip.indexOf("//")+2, ip.indexOf("?"));
		String dbname = ip.substring(ip.indexOf("/") + 1);
		ip = ip.substring(0, ip.indexOf("/"));
		
		ip = ip.replace(".", "_");
		ip = ip.replace(":", "_");
		
		logfolder = logfolder + "/" + ip + "_" + dbname;
		
		f = new File(logfolder);
		if(!f.exists()){
			f.mkdirs();
		}
		
		File successuserfile = new File(logfolder + "/" + logname);
		// The log file is created empty if it is missing; an existing file is left as it is.
		if(!successuserfile.exists())
			successuserfile.createNewFile();
		
		return logfolder + "/" + logname;
	}
	
	/**
	 * Requests a collection and then prints used and max heap memory in thousands of bytes, with
	 * the percentage used.
	 */
	public static void SystemGC(){
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		double max = runtime.maxMemory()/1000;
		double used = (runtime.totalMemory()-runtime.freeMemory())/1000;
		System.out.println("gc use memory:"+used+"/"+max+", "+(used/max*100)+"%");
	}
	
	/**
	 * Connection failures are only printed. The affected handle stays null, so callers must check
	 * each field before use. Handles are created with bind set to false.
	 */
	public static MergeDatabase[] connectMergeDatabase(PrintStream out, ThreadPool p){
		ServerSetting sset = ServerSetting.getSetting();
		MergeDatabase[] mergedb = new MergeDatabase[2];
		for(int i = 0 ; i < sset.mergedb.length ; i++){
			mergedb[i] = new MergeDatabase();
			
			System.out.println((i == 0) ? "[Master Server]" : "[Sub Server]");
			
			try{
				mergedb[i].userdb = UserDatabase.create(sset, sset.mergedb[i].userdb[0], p, false);
				if(mergedb[i].userdb.isMergeConnection())
					System.out.println("userdb connect ok : "+sset.mergedb[i].userdb[0].path);
				else
					System.out.println("userdb connect fault : "+sset.mergedb[i].userdb[0].path);
			}catch(Exception e){
				System.out.println("userdb connect fault : "+sset.mergedb[i].userdb[0].path);
				e.printStackTrace();
			}
			
			try{
				mergedb[i].guildb = GuildDatabase.create(sset, sset.mergedb[i].guilddb, p, false);
				if(mergedb[i].guildb.isMergeConnection())
					System.out.println("guilddb connect ok : "+sset.mergedb[i].guilddb.path);
				else
					System.out.println("guilddb connect fault : "+sset.mergedb[i].guilddb.path);
			}catch(Exception e){
				System.out.println("guilddb connect fault : "+sset.mergedb[i].guilddb.path);
				e.printStackTrace();
			}

			mergedb[i].skindb =new SkinDatabase[sset.mergedb[i].skindb.length];
			for(int n = 0 ; n < sset.mergedb[i].skindb.length ; n++){
				try{
					File file = new File(sset.mergedb[i].skindb[n].path);
					// A skin database is opened only when its configured path exists on disk;
					// otherwise that slot stays null.
					if(file.exists()){
						mergedb[i].skindb[n] = SkinDatabase.create(sset, sset.mergedb[i].skindb[n], p, false);
						System.out.println("skindb["+n+"] connect ok : "+sset.mergedb[i].skindb[n].path);
					}else{
						System.out.println("skindb["+n+"] connect fault : "+sset.mergedb[i].skindb[n].path);
					}
				}catch(Exception e){
					System.out.println("skindb["+n+"] connect fault : "+sset.mergedb[i].skindb[n].path);
					e.printStackTrace();
				}
			}
		}
		
		return mergedb;
	}
	
	/**
	 * Expects every array element to be non-null, so a second call on the same array throws.
	 */
	public static void releaseMergeDatabase(MergeDatabase[] mergedb){
		for(int i = 0 ; i < mergedb.length ; i++){
			if(mergedb[i].userdb != null)
				mergedb[i].userdb.releaseMergeConnection();
			mergedb[i].userdb = null;
			
			if(mergedb[i].guildb != null)
				mergedb[i].guildb.releaseMergeConnection();
			mergedb[i].guildb = null;
			
			if(mergedb[i].skindb != null){
				for(int n = 0 ; n < mergedb[i].skindb.length ; n++){
					if(mergedb[i].skindb[n] != null)
						mergedb[i].skindb[n].releaseMergeConnection();
					mergedb[i].skindb[n] = null;
				}
			}
			mergedb[i] = null;
		}
	}
}
