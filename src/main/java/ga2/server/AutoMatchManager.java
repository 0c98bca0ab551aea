/*
 * Queues players who ask for automatic matching and, on a timer driven by updateManager, groups
 * waiting players into game rooms. entry and reject create or change AutoMatchInfo records in
 * entrylist and push back the next run time. updateManager filters those records into waitlist,
 * applies several waiting gates, then repeatedly calls matchMake, which picks members, and
 * makeRoom, which works out grade, game id, stage and teams before asking the ChannelServer for a
 * room. waitlist, members, likehero, likebeginer and the likestage tally are scratch state reused
 * across calls, and the rule and type fields carry the game choice from one room to the next.
 */
package ga2.server;

import ga2.data.RankData;
import ga2.data.TournamentData;
import ga2.data.UserInfo;
import ga2.data.net.AutoMatchInfo;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import raldelin.geom.KMath;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class AutoMatchManager {
	ChannelServer server;
	ArrayList entrylist = new ArrayList();//AutoMatchInfo
	/**
	 * Tally of liked stages per banner id for the room being built, sized so indexes
	 * 0..getBanneridMax() are valid; getLikestageCount overwrites it on every room.
	 */
	int[] likestage;
	/** エントリー数が3になった時刻
	 */
	long entry3time;
	
	public AutoMatchManager(){}
	public AutoMatchManager(ChannelServer server_){
		server = server_;
		likestage = new int[GameSetting.getSetting().getBanneridMax() + 1];
	}
	boolean enabled(){
		return server.automatch_enable;
	}
	public boolean entry(ChannelServerEntry entry, Object arg){
		if(!enabled())return false;
		int eid = entry.getEntryID();
		
		int gid = 0;
		// An Object[] argument is split by RaldelinUtil into a game id and the value handed to
		// setup; any other argument goes to setup as is with game id 0.
		if(arg instanceof Object[]){
			gid = RaldelinUtil.argi(arg, 1);
			arg = RaldelinUtil.argv(arg, 0);
		}
		synchronized(this){
			AutoMatchInfo ami = getAutoMatchInfo(eid);
			if(ami == null){
				int nums = entrylist.size();
				//500件以上なら終了済みのエントリーを削除する
				for(Iterator i=entrylist.iterator();nums >= 500 && i.hasNext();){
					ami = (AutoMatchInfo)i.next();
					if(ami.isCondition(127)){
						i.remove();
						nums --;
					}
				}
				ami = new AutoMatchInfo(eid, gid);
				entrylist.add(ami);
			}
			// An existing record for the same entry id is reused and set up again, so an entry id
			// never appears twice in entrylist.
			ami.setup(arg);
			updateTime();
		}
		return true;
	}
	
	/**
	 * Pushes back the next matching run: with up to 8 records the delay is 7 s, above 8 it is 4 s,
	 * so larger queues are matched sooner.
	 */
	protected void updateTime(){
		updateTime = ServerTime.getTime();
		int nums = entrylist.size();
		if(nums <= 8){
			// entry3time is only stamped when the list size is exactly 3 at this call, including a
			// repeated entry while the size is 3; updateManager waits 30 s from it before the
			// first room.
			if(nums==3){
				entry3time = updateTime;
			}
			updateTime += 7*1000;
		}else{
			updateTime += 4*1000;
		}
	}
	public synchronized boolean reject(ChannelServerEntry entry){
		int eid = entry.getEntryID();
		AutoMatchInfo ami = getAutoMatchInfo(eid);
		if(ami != null){
			ami.reject();
			return true;
		}
		return false;
	}
	/**
	 * Returns {records not in condition 127, records in condition 2}, or null when matching is
	 * disabled on this server.
	 */
	public synchronized Object getEntryInfo(){
		if(!enabled())return null;
		int tcount = entrylist.size();
		int entrycount=0;
		int matchingcount=0;
		for(int i=0;i<tcount;i++){
			AutoMatchInfo ati = (AutoMatchInfo)entrylist.get(i);
			if(!ati.isCondition(127)){
				entrycount++;
			}
			if(ati.isCondition(2)){
				matchingcount++;
			}
		}
		return new int[]{entrycount, matchingcount};
	}
	private AutoMatchInfo getAutoMatchInfo(int eid){
		for(int i=0;i<entrylist.size();i++){
			AutoMatchInfo ati = (AutoMatchInfo)entrylist.get(i);
			if(ati.eid == eid){
				return ati;
			}
		}
		return null;
	}
	
	ArrayList waitlist = new ArrayList();
	ArrayList likehero = new ArrayList();
	ArrayList likebeginer = new ArrayList();
	boolean makeRoomType;
	public static final boolean MRT_INDIVIDUAL=false, MRT_TEAM=true;
	int makeRoomRule;
	public static final int MRR_DEATHMATCH=0, MRR_DOGFIGHT=1;
	long updateTime;
	boolean wait_onetime;
	/**
	 * updateTimeを過ぎていれば待機者からルームを作成する．
	 * 待機者が3人未満なら10秒後に再実行する．
	 */
	public synchronized void updateManager(){
		GameSetting set = GameSetting.getSetting();
		if(!set.automatchenabled){
			return;
		}
		long nowTime = ServerTime.getTime();
		if(updateTime >= nowTime){//時間まで待機
			return;
		}
		// waitlist holds only records that are not condition 127, not already matched (condition
		// 2) and still logged in; records whose server entry is gone are dropped from entrylist.
		waitlist.clear();
		for(Iterator i=entrylist.iterator();i.hasNext();){
			AutoMatchInfo ami = (AutoMatchInfo)i.next();
			if(ami.isCondition(127)){
				continue;
			}
			ChannelServerEntry entry = server.getEntry(ami.eid);
			if(entry == null){//ログアウトしている場合
				i.remove();
				continue;
			}
			if(ami.isCondition(2)){
				continue;
			}
			waitlist.add(ami);
		}
		if(waitlist.size() < 3){
			updateTime = nowTime + 10*1000;
			return;
		}
		int wait=0;//待機中のルーム数
		int oset=0;//状態1の乱闘以外のルーム数
		int sset=0;//状態2のルーム数
		int fset=0;//乱闘ルームと状態3のルーム数
		int num=0;//自動マッチルームにいるプレイヤー数
		// Counts auto-match rooms in the tournament list by state: oset and sset are rooms still
		// in play, fset are dogfight-type rooms in state 1 or rooms in state 3, and num totals
		// their members.
		ArrayList rooms = server.getGameRoomList(GameRoomList.LISTID_TOURNAMENT).rooms;
		for(int ri=0;ri<rooms.size();ri++){
			GameRoomInfo gri = (GameRoomInfo)rooms.get(ri);
			if(gri.isAutoMatchRoom()){
				num += gri.members.length;
				switch(gri.state){
				case 0:
					wait++;
					break;
				case 1:
					if(gri.isDogfightRoom() || gri.isTeamDogfightRoom()){
						fset++;
					}else{
						oset++;
					}
					break;
				case 2:
					sset++;
					break;
				case 3:
					fset++;
					break;
				}
			}
		}
		// One-time gate: num becomes the records not seated in auto-match rooms; if that is fewer
		// than waiting players the run is delayed 15 s once, and wait_onetime stops the same gate
		// from firing on the next run.
		if(!wait_onetime){
			num = entrylist.size() - num;
			if(num < waitlist.size()){
				//一旦15秒待機
				updateTime = nowTime += 15*1000;
				wait_onetime=true;
				return;
			}
		}
		set.println("oset:"+oset+", sset:"+sset+", fset:"+fset);
		// With no auto-match room in play, the first room waits for 30 s after the third entry;
		// otherwise a one-time 30 s wait applies when only fset rooms exist, and any fset room
		// makes the next room a dogfight.
		if(oset+sset+fset==0){
			/** 3人目のエントリーから30秒待つ */
			if(nowTime < (entry3time + 30*1000)){
				updateTime = entry3time + 30*1000;
				return;
			}
		}else{
			if(!wait_onetime && (oset+sset)==0 ){
				updateTime = nowTime += 30*1000;
				wait_onetime=true;
				return;
			}else if(fset > 0){
				makeRoomRule = MRR_DOGFIGHT;
			}
		}
		// Passing all gates re-arms the one-time waits for the next round.
		wait_onetime=false;
		likehero.clear();
		likebeginer.clear();
		// A player can be in both preference lists; matchMake removes picked players from both.
		for(Iterator i=waitlist.iterator();i.hasNext();){
			AutoMatchInfo ati = (AutoMatchInfo)i.next();
			if(ati.like.hero){
				likehero.add(ati);
			}
			if(ati.like.beginer){
				likebeginer.add(ati);
			}
		}
		int last = -1;
		// Group sizes: 3..8 players form one room, 9 or 10 give 6, 11..15 give half rounded up (13
		// gives 7) and 16 or more give 8. The loop ends when fewer than 3 remain or a round leaves
		// the size unchanged, as when makeRoom fails and the members are returned to waitlist.
		while((num=waitlist.size()) >= 3 && num != last){
			last = num;
			if(num <= 8){
				matchMake(num);
				continue;
			}
			if(num >= 16){
				matchMake(8);
				continue;
			}
			if(num <= 10){
				matchMake(6);
				continue;
			}
			matchMake(num/2+(num&1));
		}
	}
	/**
	 * Scratch list of players chosen for the room being built; filled by matchMake and pickMembers
	 * and read by makeRoom and its helpers.
	 */
	ArrayList members = new ArrayList();
	void matchMake(int member_nums){
		//初心者希望, ヒーロー希望の順に優先して選び, 残りをwaitlistから選ぶ.
		GameSetting.getSetting().println("matchMake :"+member_nums);
		members.clear();
		if(waitlist.size() < member_nums){
			GameSetting.getSetting().println("ない！");
			return;
		}else if(waitlist.size() == member_nums){
			members.addAll(waitlist);
			waitlist.clear();
		}else{
			// At least two players wanting beginner rooms seeds the room from them, else at least
			// two wanting hero rooms; the rest is filled at random from waitlist after the seeded
			// players are removed from it.
			if(likebeginer.size() >= 2){
				pickMembers(likebeginer, member_nums);
			}else if(likehero.size() >= 2){
				pickMembers(likehero, member_nums);
			}
			waitlist.removeAll(members);
			pickMembers(waitlist, member_nums);
			likebeginer.removeAll(members);
			likehero.removeAll(members);
		}
		// On failure the members go back to waitlist so the outer loop sees the old size and
		// stops; a member dropped inside getRoomGrade is not returned.
		if(makeRoom() == null){
			waitlist.addAll(members);
		}
	}
	/**
	 * Tops members up to member_nums by removing random entries from memberlist; it stops early if
	 * memberlist runs out, so members may end up short.
	 */
	void pickMembers(ArrayList memberlist, int member_nums){
		member_nums -= members.size();
		for(int i=0;i<member_nums && memberlist.size() != 0;i++){
			int r = KMath.rndi(memberlist.size());
			members.add(memberlist.remove(r));
		}
	}
	/** マップサブIDを生成し, 返す
	 */
	int getSubid(int[] likestage, int likestage_count, int gameid){
		int subid = 0;
		GameSetting set = GameSetting.getSetting();
		TournamentData tour = set.tour[gameid];
		if(likestage!=null && likestage_count > 0){
			int bannerid=-1;
			// Weighted pick: r counts down through the tallies until it goes negative. With
			// likestage [0,2,1] and count 3, r=0 or 1 lands on banner 1 and r=2 on banner 2, so
			// banner 1 wins two times in three.
			int r = KMath.rndi(likestage_count);
			for(int i=0;i<likestage.length;i++){
				r -= likestage[i];
				if(r < 0){
					bannerid = i;
					break;
				}
			}
			set.println("choice bannerid:"+bannerid+", tourid:"+gameid);
			// Takes the first public stage of the tournament with the chosen banner whose stage
			// index is not negative.
			for(int i=0;i<tour.stage.length;i++){
				TournamentData.Stage stage = tour.stage[i];
				if(stage != null && 
						!stage.isPrivately() && 
						stage.bannerid == bannerid){
					int _subid = tour.getStageIndex(i);
					if(_subid >= 0){
						subid = _subid;
						set.println("likestage subid:"+subid+
								", bannerid:"+bannerid);
						break;
					}
				}
			}
		}
		// Without likes, without a matching stage, or when the matched index is 0, the
		// tournament's own stage choice is used.
		if(subid == 0){
			subid = tour.getPlayStageSubid(subid);
		}
		return subid;
	}
	/**
	 * gameidを生成し，カウンタを進めて返す．
	 */
	int getGameID(){
		int gameid;
		int member_num = members.size();
		// An odd member count cannot be split into two equal teams, so the individual format is
		// forced.
		if((member_num & 1) != 0){//奇数人数
			makeRoomType = MRT_INDIVIDUAL;
		}
		// The rule alternates between rooms: a deathmatch room (game id 0 individual, 1 team) sets
		// the next to dogfight with a random format, and a dogfight room (8 individual, 9 team)
		// sets the next back to deathmatch in team format. For example, 5 members under deathmatch
		// give game id 0.
		switch(makeRoomRule){
		default:
			if(makeRoomType == MRT_INDIVIDUAL){
				gameid = 8;
			}else{
				gameid = 9;
			}
			makeRoomRule = MRR_DEATHMATCH;
			makeRoomType = true;
			break;
		case MRR_DEATHMATCH:
			if(makeRoomType == MRT_INDIVIDUAL){
				gameid = 0;
			}else{
				gameid = 1;
			}
			makeRoomRule = MRR_DOGFIGHT;
			makeRoomType = KMath.rndi(2) != 0;//not team format on 50%
			break;
		}
		return gameid;
	}
	/**
	 * The name is the same localized text for every game id.
	 */
	String getRoomName(int gameid){
		GameSetting set = GameSetting.getSetting();
		String name = set.getLocalText("$menu.tourlist.automatch.name");
		return name;
	}
	/**
	 * Rebuilds the likestage tally from the members' liked stage ids and returns the total number
	 * of likes; every liked id must be below likestage.length. Two members liking [3] and [3,5]
	 * give likestage[3]=2, likestage[5]=1 and a total of 3.
	 */
	int getLikestageCount(){
		for(int j=0;j<likestage.length;j++){
			likestage[j] = 0;
		}
		int likestage_count=0;
		for(int i=0;i<members.size();i++){
			AutoMatchInfo ati = (AutoMatchInfo)members.get(i);
			for(int j=0;j<ati.like.stage.length;j++){
				int id = ati.like.stage[j];
				likestage[id] ++;
				likestage_count++;
			}
		}
		return likestage_count;
	}
	/**
	 * 最大のスコアレートを持つメンバーのランクを参照する．
	 */
	int getRoomGrade(){
		int grade = 0,
			scorerate = 0;
		for(int i=0;i<members.size();i++){
			AutoMatchInfo ati = (AutoMatchInfo)members.get(i);
			ChannelServerEntry entry = server.getEntry(ati.eid);
			if(entry == null){
				members.remove(ati);
				ati.reject();
				return -1;
			}
			UserInfo ui = entry.getUserInfo();
			if(ui == null){
				return -1;
			}
			RankData.Rank r = ui.isGM() ? 
					GameSetting.getSetting().getFormulaRank() :
					ui.getRank();
			int _scorerate = r.getScoreRate(ui);
			if(_scorerate > scorerate){
				scorerate = _scorerate;
				grade = r.idx;
			}
		}
		return (int)grade;
	}
	GameRoomInfo makeRoom(){
		GameSetting set = GameSetting.getSetting();
		set.println("makeRoom:"+members.size());
		//create gameroom
		int grade = getRoomGrade();
		if(grade < 0)return null;
		int gameid = getGameID();
		String name = getRoomName(gameid);
		int likestage_count = getLikestageCount();
		int subid = getSubid(likestage, likestage_count, gameid);
		Inttable teaminfo = null;
		int[] teamInfo = null;
		// Team games give team 1 to half the members: each pass may skip one member, then marks
		// the next. With 4 members, n moves 0 or 1 then up by 0 or 1 again, so team 1 is at
		// indexes {0,1}, {0,2}, {1,2} or {1,3}, and n never passes the last index. The remaining
		// members get team 2.
		if(gameid == 1 || gameid == 9){//チーム編成
			teamInfo = new int[members.size()];
			teaminfo = new Inttable();
			// The comparator ranks every pair equal, and Collections.sort is stable, so the member
			// order is kept.
			Collections.sort(members, new MemberComparator());
			int n=0;
			for(int i=0;i<teamInfo.length/2;i++){
				n += KMath.rndi(2);
				teaminfo.put(((AutoMatchInfo)members.get(n)).eid, 1);
				teamInfo[n++] = 1;
			}
			for(int i=0;i<teamInfo.length;i++){
				if(teamInfo[i] != 1){
					teamInfo[i] = 2;
					teaminfo.put(((AutoMatchInfo)members.get(i)).eid, 2);
				}
			}
		}
		// An existing empty auto-match room is reused unless the server reports one must be
		// created; creation is the fallback either way.
		boolean emptyautomatch = server.emptyAutomatchRoom();
		GameRoomInfo gri=null;
		if(!emptyautomatch){
			gri = server.getAutomatchEmptyRoom(
					gameid, subid, grade, name, members, teaminfo);
		}
		if(gri == null){
			gri = server.createAutoMatchGame(
					gameid, subid, grade, name, members, teaminfo, emptyautomatch);
		}
		if(gri == null)return gri;
		// If notifying the members throws, the room is reported as null to matchMake, and the
		// members then go back to waitlist.
		try{
			startAutoMatch(members, gri);
		}catch(Exception ex){
			gri=null;
			ex.printStackTrace();
		}
		collection_info(gri);
		return gri;
	}
	/**
	 * Adds the room to the per-game, per-member-count statistics (room sizes 0..20) and adds this
	 * room's stage tallies to the running totals.
	 */
	void collection_info(GameRoomInfo gri){
		if(gri == null)return;
		if(play_count == null){
			play_count = new int[GameSetting.getSetting().tour.length+1][];
		}
		if(play_count[gri.gameid] == null){
			play_count[gri.gameid] = new int[21];
		}
		play_count[gri.gameid][gri.members.length] ++;
		if(total_likestage == null){
			total_likestage = new int[GameSetting.getSetting().getBanneridMax()+1];
		}
		for(int i=0;likestage!=null&&i<likestage.length;i++){
			total_likestage[i] += likestage[i];
		}
	}
	/**
	 * Prints the collected statistics; member count 0 is skipped, and play_count and
	 * total_likestage are static, so the figures are shared by every manager.
	 */
	public void stop(){
		System.out.println("AutoMatch play info");
		System.out.println("play count");
		for(int i=0;i<play_count.length;i++){
			if(play_count[i] == null)continue;
			System.out.println("  gameid:"+i);
			for(int j=1;j<play_count[i].length;j++){
				System.out.println("    "+j+"s:"+play_count[i][j]+"count");
			}
		}
		System.out.println("select stage");
		for(int i=0;total_likestage!=null&&i<total_likestage.length;i++){
			if(total_likestage[i] > 0){
				System.out.println("bannerid:"+i+", num:"+total_likestage[i]);
			}
		}
	}
	private static int[][] play_count = new int[10][];
	private static int[] total_likestage;
	class MemberComparator implements Comparator{
		public int compare(Object o1, Object o2) {
			return 0;
		}
	}
	/**
	 * Marks each member as matched (condition 2, which updateManager skips and getEntryInfo
	 * counts) and sends connected players a stage_match command with the room and a start time 10
	 * s from now.
	 */
	public void startAutoMatch(List members, GameRoomInfo gri)throws Exception{
		for(int i=0;i<members.size();i++){
			AutoMatchInfo ati = (AutoMatchInfo)members.get(i);
			ati.gri = gri;
			ati.setCondition(2);
			ati.addLog();
			ChannelServerEntry entry = server.getEntry(ati.eid);
			if(entry != null){
				entry.term.onewayCommand(null, "stage_match", 
						new Object[]{gri, Long.valueOf(ServerTime.getTime() + 10*1000)});
			}
		}
	}
}
