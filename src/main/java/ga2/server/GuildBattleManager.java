/*
 * Groups auto-match entries by guild and pairs guilds into team battles of equal size. Each
 * periodic updateManager pass rebuilds guildlist from entrylist, then runs makeSameGroup, makeEven
 * and matchMake in that order. The three share same_group (team size to list of member lists),
 * noLess and rates as scratch state, each clearing what it reuses. makeSameGroup files guilds by
 * member count, makeEven splits guilds of more than ten into smaller teams that even out odd-sized
 * groups, and matchMake pairs equal-sized lists by mean getFreshRate before pairing the leftovers
 * by size. Each pairing fills the inherited members list and calls makeRoom, which splits teams by
 * guild and reuses or creates a room through the server.
 */
package ga2.server;

import ga2.data.AmpedExternalizer;
import ga2.data.TournamentData;
import ga2.data.net.AutoMatchInfo;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import raldelin.geom.KMath;
import raldelin.io.Externalizer;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

/**
ギルドのメンバーを基準にマッチングする、ギルドバトルマッチングクラス
*/
public class GuildBattleManager extends AutoMatchManager {
  /**
   * Settings object, also used as the debug log through println.
   */
  GameSetting gs = GameSetting.getSetting();
  public GuildBattleManager(){}
  public GuildBattleManager(ChannelServer server_){ super(server_); }

  boolean enabled(){ return server.guildbattle_enable; }
  /**
ギルドIDをキーにマッチング待ちメンバーを登録する
  */
  private Inttable guildlist = new Inttable();
  /**
同じ数のメンバーのギルドをグループ集計する
  */
  private Inttable same_group = new Inttable(); 
  private static final int group_min = 6;

  /**
   * Rejects entries with guild id 0, since every later step groups and splits teams by guild id.
   */
  public boolean entry(ChannelServerEntry entry,Object arg) {
    int gid = entry.getGuildID();
    if(gid == 0){
      System.out.println("Exception safty GuildBattleManager.entry guildid:"+gid+", userid:"+entry.getUserID());
      return false;
    }
    // super.entry receives this two-element array in place of arg, so the guild id travels with
    // the entry.
    Object[] o = {arg, gid};
    return super.entry(entry, o);
  }

  /**
   * Schedules the next pass: with 3 entries it runs 30000 ms after now, with 4 or more 5000 ms
   * after now.
   */
  protected void updateTime(){
    updateTime = ServerTime.getTime();
//マッチングの最小タイミング。４人未満の時は待ちを３０秒入れる
    int nums = entrylist.size();
    if(nums < 4){ updateTime = updateTime + 30000; }
    else{ updateTime = updateTime + 5000; }
  }

  // サーバーの定期更新処理
  public synchronized void updateManager() {
    long nowTime = ServerTime.getTime();
    // A pass runs only once the clock has passed updateTime, which this method or updateTime()
    // sets.
    if(updateTime >= nowTime){ return; }
    // Lists are emptied but their keys are kept, so a guild with nobody waiting keeps an empty
    // list, which makeSameGroup skips.
    for(Inttable.Iterator i = guildlist.iterator();i.next();){
      ArrayList amis = (ArrayList)i.value();
      amis.clear();
    }

    int count = 0;

//マッチング条件に合わないユーザーを削除したEntryListの再構築も兼ねる
    for(Iterator entryIt = entrylist.iterator();entryIt.hasNext();){
      AutoMatchInfo ami = (AutoMatchInfo)entryIt.next();
      ChannelServerEntry entry = server.getEntry(ami.eid);
      // Entries whose server entry is gone or has left its guild are dropped from entrylist for
      // good, not just skipped.
      if(entry == null || entry.getGuildID() == 0){
        entryIt.remove();
        continue;
      }
      // Entries with condition 2 or 127 stay in entrylist but are not grouped; dummyMatch sets
      // condition 2 on matched entries.
      if(ami.isCondition(127) || ami.isCondition(2)){
        continue;
      }
      ArrayList amis = (ArrayList) guildlist.get(ami.guildid);
      if (amis == null) {
				amis = new ArrayList();
        guildlist.put(ami.guildid, amis);
      }
      amis.add(ami);
      // count rises once per guild, when its list reaches exactly two, so it counts guilds with at
      // least two waiting members.
      if (amis.size() == 2) {
				count++;
      }
    }

    // Example: one guild with 5 waiting and one with 1 gives count 1, so the pass retries 10000 ms
    // later without matching.
    if(count < 2){
      //マッチング条件の成立したギルドが一組以下だったらもう１０秒待つ
      updateTime = nowTime + 10000;
      return;
    }

    gs.println("updateManager() guild_count:"+count);
    updateTime = nowTime + 30000;

    // The order matters: makeEven reads the groups makeSameGroup built, and matchMake consumes
    // both.
    makeSameGroup();
    makeEven();
    matchMake();
  }

  /**
guildlistから等間隔待ちで参加できるようになったギルド情報だけを
同じ人数ごとのグループにする
  */
  private void makeSameGroup(){
    // Rebuilds same_group from guildlist, keyed by member count, keeping only guilds that pass
    // ajustInterval.
    gs.println("makeSameGroup");
    // Lists are cleared rather than removed, so a size with no guilds may remain as an empty list.
    for(Inttable.Iterator i = same_group.iterator();i.next();){
      ArrayList guilds = (ArrayList)i.value();
      guilds.clear();
    }
    for(Inttable.Iterator i = guildlist.iterator();i.next();){
      ArrayList amis = (ArrayList)i.value();
      int num = amis.size();
      gs.println("guildid:"+i.key()+", member num:"+num);
      if(num == 0){ continue; }
      // Guilds of 11 or more share key 0; makeEven later splits them into teams of at most ten.
      if(num > 10){ num = 0; }//１１人以上のチームはまとめてグループ0に
      ArrayList guilds = (ArrayList)same_group.get(num);
      if(guilds == null){
	guilds = new ArrayList();
	same_group.put(num,guilds);
      }
      //ギルドメンバー全員が等間隔待ちＯＫな時だけグループに追加
      if(ajustInterval(amis)){ guilds.add(amis); }
    }
  }

  /**
   * Accepts a member list when its shortest wait clears a bar that drops by 4 per member, or when
   * the mean wait is at least 30.
   */
  private boolean ajustInterval(ArrayList amis){
    int num = (int)amis.size();
    int wtime = 0;
    // Starting min at 60 caps it, so a list passes the first test whenever every wait is at least
    // the bar.
    int min = 60;
    for(int i=0;i<num;i++){
      AutoMatchInfo ami = (AutoMatchInfo)amis.get(i);
      int wt = ami.waitTime();
      if(wt < min){ min = wt; }
      wtime += wt;
    }
    // The list must not be empty, because the sum is divided by its size.
    wtime /= num;
    // Example: 6 members need a shortest wait of 26; from 13 members on the bar is negative.
    if(min >= 50 - (num*4)){ return true; }
    gs.println("ajustInterval wtime:"+wtime+", num:"+num);
    if(wtime >= 30){ return true; }//平均待ち時間で判定
    return false;
  }
  /**
グループの中で人数が奇数のグループを11人以上ギルドの対応。
さらに裾分けして出来る限りグループごとにマッチングさせる
   */
  private int[][] noLess = new int[11][2];//グループごとのチーム数[0]と裾分け結果のチーム数[1]
  /**
   * Splits each guild of 11 or more into teams of at most ten and files each team in same_group
   * under its size.
   */
  private void makeEven(){
    gs.println("makeEven same_groupで奇数グループ、11人以上ギルドの対応。分解してマッチングさせる");
    // noLess[i][0] is the number of teams of size i; index 0 counts guilds of 11 or more.
    for(int i=0;i<noLess.length;i++){
      ArrayList guilds = (ArrayList)same_group.get(i);
      noLess[i][0] = (guilds != null)?guilds.size():0;
    }
    if(noLess[0][0] > 0){
      gs.println("11人以上のチームを割り振る");
      // Removing key 0 leaves it free for matchMake to reuse for leftovers.
      ArrayList guilds = (ArrayList)same_group.remove(0);
      int count = guilds.size();
      // Guilds are split in random order, so the last two guilds, which follow looser rules, vary
      // between passes.
      int[] ga = RaldelinUtil.getRandomArray(count);
      for(int i=0;i<count;i++){
	//まず奇数チームのメンバーマッチング用のグループから作成し、あまったメンバーをまとめる。
	for(int j=0;j<noLess.length;j++){ noLess[j][1] = 0; }
	int index = ga[i];
	ArrayList amis = (ArrayList) guilds.get(index);
	// Random member order, so which members land in which team varies.
	int[] ma = RaldelinUtil.getRandomArray(amis.size());
	int ad = 0;
	gs.println("奇数チームの人数マッチングを埋める");
	//奇数グループにギルド内メンバーを割り振る
	for(int j=10;j>=2;j--){
	  int k = noLess[j][0];
	  // Only a size with an odd team count is topped up; one more team of that size makes its
	  // count even so every team can find a partner.
	  if((k & 1) == 0){continue;}//偶数ならスキップ
	  int rest = ma.length - ad;
	  // Taking exactly the remaining members is always allowed; otherwise the split must leave at
	  // least 6 members, or at least 2 for the last two guilds.
	  if(rest != j){
	    if(count-i < 3){//最後の２ギルドの人数分割だけは別枠
	      if(rest-j < 2){continue;}//残りが１人以下になるなら分割しない
	      gs.println("j:"+j+", rest:"+rest+", なるべく多い人数のグループのマッチング待機を減らす");
	    }
	    else{
	      if(rest-j < 6){continue;}//残りが６人未満になっちゃう
	      gs.println("j:"+j+", rest:"+rest+", 分割した結果"+6+"人以下になるのを防ぐ");
	    }
	  }
	  // putSame_group raises noLess[j][0], so a later guild sees this size as even and skips it.
	  ad = putSame_group(j,amis,ma,ad);
	}
	gs.println("残りメンバーを大雑把に割り振り");
	int g = 10;
	int rest;
	while((int)(rest = ma.length - ad) > 0){
	  // Remaining members go out in tens while 16 or more remain; 11 to 15 split into rest/2+1 and
	  // the remainder; 10 or fewer form one team. Example: 25 gives 10, 8, 7.
	  if(rest <16){ g = (rest<=10)?rest:(rest/2)+1; }
	  ad = putSame_group(g,amis,ma,ad);
	}
	//11人以上のギルドを除外する
	noLess[0][0]--;
	noLess[0][1]--;
      }
    }
    for(int l=0;l<noLess.length;l++){
    }
  }

  /**
   * Moves the next g members in ma order, from position ad, into a new list under key g and
   * returns the advanced position; g must be 10 or less and ad+g no more than ma.length.
   */
  private int putSame_group(int g,ArrayList amis,int[] ma,int ad){
    ArrayList examis = new ArrayList();
    for(int l=0;l<g;l++){
      AutoMatchInfo ami = (AutoMatchInfo) amis.get(ma[ad]);
      examis.add(ami);
      ad++;
    }
    ArrayList guilds_t = (ArrayList)same_group.get(g);
    if (guilds_t == null) {
      guilds_t = new ArrayList();
      same_group.put(g, guilds_t);
    }
    guilds_t.add(examis);
    // Raising the count makes it even again, which the odd check in makeEven relies on.
    noLess[g][0]++;
    noLess[g][1]++;
    gs.println(ad+"/"+ma.length);
    return ad;
  }

  //各ギルド同士の対戦相手選択処理
  private float[] rates = null;
  /**
   * Fills rates as a gsize by gsize row-major table for the lists of size i: entry (j,k) with j<k
   * scores that pair, and the diagonal marks whether list j is still free.
   */
  private void checkRate(int i){
    ArrayList guilds = (ArrayList)same_group.get(i);
    if(RaldelinUtil.isEmpty(guilds)){return;}

    int gsize = guilds.size();
    gs.println("checkRate num:"+i+", guilds size:"+gsize);
    // The array only grows, so cells outside the upper triangle may hold values from an earlier
    // call; matchMake reads only the diagonal and cells right of it.
    if(rates == null || rates.length < gsize*gsize){
      rates = new float[gsize*gsize];
    }

    // A diagonal of 0 means unmatched; this and the reset at (j+1,j+1) clear every diagonal cell.
    rates[0] = 0;
    //各ギルド同士のマッチポイント計算
    for(int j=0;j<gsize-1;j++){
      ArrayList samis = (ArrayList)guilds.get(j);
      rates[((j+1)*gsize)+(j+1)] = 0;
      for(int k=j+1;k<gsize;k++){
	ArrayList damis = (ArrayList)guilds.get(k);
	//各ギルドのメンバーの対戦相手選択処理
	rates[(j*gsize)+k] = 0;
	// Each source member's mean getFreshRate against the target list, averaged over source
	// members, gives the mean over all member pairs.
	for(int l=0;l<samis.size();l++){
	  AutoMatchInfo sami = (AutoMatchInfo) samis.get(l);
	  float rate = 0;
	  for(int m=0;m<damis.size();m++){
	    float r = sami.getFreshRate((AutoMatchInfo)damis.get(m));
	    rate += r;
	  }
	  rate = (rate / damis.size()); //平均値
	  rates[(j*gsize)+k] += rate / samis.size();
	}
      }
    }
    ratesPrint(gsize);
  }
  private void ratesPrint(int gsize){
    for(int j=0;j<gsize*gsize;j++){
      if(j%gsize==0){ gs.print("rates:["); }
      gs.print(rates[j]);
      if(j%gsize==gsize-1){ gs.println("]"); }
      else{ gs.print(", ");  }
    }
  }

  /**
   * Pairs equal-sized lists from size 10 down to 2, then pairs leftovers of unequal size by
   * splitting the larger one.
   */
  void matchMake() {
    ArrayList guilds;
    gs.println("matchMake same_group.size():"+same_group.size());
    for(int i=10;i>=2;i--){
      guilds = (ArrayList) same_group.get(i);
      if(RaldelinUtil.isEmpty(guilds)){ continue; }
      checkRate(i);

      int gsize = guilds.size();
      for(int s=0;s<gsize-1;s++){
	// -1 on the diagonal means list s was already taken as a partner.
	if(rates[(s*gsize)+s] == -1){ continue; }

	int select = 0;
	float max = -1;
	// Cells set to -1 never beat max, so only free partners are chosen; on a tie the lowest index
	// wins.
	for(int k=s+1;k<gsize;k++){
	  if(rates[(s*gsize)+k] > max){
	    max = rates[(s*gsize)+k];
	    select = k;
	  }
	}
	// select starts at 0 and k is always at least 1, so 0 means no free partner was found.
	if(select > 0){
	  // Clearing row s and column select marks both diagonals as taken and stops any later row
	  // from choosing select.
	  for(int k=0;k<gsize;k++){
	    rates[(s*gsize)+k] = -1;
	    rates[(k*gsize)+select] = -1;
	  }

	  ArrayList amis_s = (ArrayList)guilds.get(s);
	  ArrayList amis_d = (ArrayList)guilds.get(select);
	  gs.println("matchMake s.id:"+
		     ((AutoMatchInfo)amis_s.get(0)).guildid+"("+s+") size:"+amis_s.size()+
		     " vs d.id:"+((AutoMatchInfo)amis_d.get(0)).guildid+"("+select+") size:"+amis_d.size());
	  // The two lists form the two teams in members; makeRoom splits them by guild.
	  if(amis_s.size() == amis_d.size()){
	    members.clear();
	    members.addAll(amis_s);
	    members.addAll(amis_d);
	    makeRoom();
	  }
	}
	
	ratesPrint(gsize);
      }
      //マッチングが成立したギルドを除外
      for(int s=gsize-1;s>=0;s--){
	// Walking backward keeps the remaining indexes valid while removing matched lists.
	if(rates[(s*gsize)+s] == -1){ guilds.remove(s); }
      }
      
      //マッチングにあぶれたギルドを余りグループに転向させる
      if(guilds.size() > 0){
	// Unmatched lists of every size go to key 0 for the uneven pairing below.
	ArrayList guilds_rest = (ArrayList)same_group.get(0);
	if(guilds_rest == null){
	  guilds_rest = new ArrayList();
	  same_group.put(0,guilds_rest);
	}
	gs.println("guilds_rest:"+guilds_rest.size()+", add:"+guilds.size());
	guilds_rest.addAll(guilds);
      }
    }

    guilds = (ArrayList)same_group.get(0);
    if(guilds == null || guilds.size() < 2){ return; }
    gs.println("same_group.get(0) size:"+guilds.size());
    // Sorted largest first, so each source is paired with smaller lists, and a list under 2 ends
    // the inner loop.
    Collections.sort(guilds, new ArraySizeComparator());
    while(guilds.size() > 1){
      ArrayList amis_s = (ArrayList)guilds.remove(0);
      int size_s = amis_s.size();
      gs.println("size_s:"+size_s);
      if(size_s < 2){ continue; }
      // Sources failing the wait test are dropped for this pass; their members stay in entrylist.
      if(!ajustInterval(amis_s)){ continue; }//待ち時間が許可できないんで

      int gid_s = ((AutoMatchInfo)amis_s.get(0)).guildid;
      // The source's members are handed out from the tail of this random order, so each opponent
      // gets a different slice.
      int[] ma = RaldelinUtil.getRandomArray(amis_s.size());
      for(int d=0;d<guilds.size();d++){
	ArrayList amis_d = (ArrayList)guilds.get(d);
	int size_d = amis_d.size();
	gs.println("size_d:"+size_d);
	if(size_d < 2){break;}
	// Lists equal to the source's full size are skipped here.
	if(size_d == amis_s.size()){ continue; }

	int gid_d = ((AutoMatchInfo)amis_d.get(0)).guildid;
	gs.println("gid_s:"+gid_s+", gid_d:"+gid_d+", size_s:"+size_s+", size_d:"+size_d);
	// The same guild id can appear twice because makeEven splits one guild into several lists.
	if(gid_d == gid_s || size_d > size_s){ continue; }

	members.clear();
	members.addAll(amis_d);
	guilds.remove(amis_d);
	// amis_d was removed from guilds, so stepping d back keeps the next list from being skipped.
	d--;
	//全員待ち時間分の人数合わせ。ちょっとキタネー方法だなオイ
	if(ajustInterval(amis_d)){
	  for(int i=0;i<size_d;i++){
	    // Example: a 14-member source meets a 9 then a 5: the 9 takes positions 13 to 5, leaving
	    // 5, and the 5 takes positions 4 to 0.
	    members.add((AutoMatchInfo)amis_s.get(ma[size_s-1-i]));
	  }
	  makeRoom();
	}
	// size_s shrinks even when amis_d fails the wait test and no room is made.
	size_s -= size_d;
	if(size_s < 2){ break; }
      }
    }
  }
  /**
   * Orders member lists by descending size.
   */
  public class ArraySizeComparator implements Comparator {
    public int compare(Object o1,Object o2){
      return Integer.compare(((ArrayList)o2).size(), ((ArrayList)o1).size());
    }
  }

  public static final int  MRR_GUILDBATTLE=2;
  /**
   * Sets the inherited room rule and type as a side effect before returning the game id.
   */
  int getGameID(){
    makeRoomRule = MRR_GUILDBATTLE;
    makeRoomType = true;
    return 5;
  }
  private int select_stage_index;
  /**
   * With 8 or more members and several candidate stages, hands out negative stage picks in turn;
   * otherwise defers to the base class.
   */
  int getSubid(int likestage[],int likestage_count,int gameid){
    //ステージ候補が複数ある場合は順番に選ぶ
    if(members.size() >= 8){
      TournamentData tour = gs.tour[gameid];
      TournamentData.Stage base_stage = tour.getStage(0);
      if(base_stage.option instanceof TournamentData.Stage){ return -1; }
      else if(base_stage.option instanceof Object[]){
	Object[] os = (Object[])base_stage.option;
	if(os[0] instanceof TournamentData.Stage){
	  select_stage_index ++;
	  int subid = -select_stage_index;
	  // Example: with 3 candidates it returns -1, -2, -3, then -1 again.
	  if(select_stage_index >= os.length){ select_stage_index = 0; }
	  return subid;
	}
      }
    }
    return super.getSubid(likestage, likestage_count,gameid);
  }
  String getRoomName(int gameid){ return gs.getLocalText("$menu.tourlist.guildbattle.name"); }

  /**
   * Maps each entry id to team 1 or 2 by guild, first guild seen being team 1; returns null if a
   * third guild appears or the teams differ in size.
   */
  private Inttable makeTeamInfo(ArrayList _members){
//マッチングしたメンバーをギルドごとにチーム分けする
    Inttable teaminfo = new Inttable();
    int team1_guildid = -1;
    int team2_guildid = -1;
    int team1 = 0;
    int team2 = 0;
    for(int i=0;i<_members.size();i++){
      int team;
      AutoMatchInfo ami = (AutoMatchInfo)_members.get(i);
      if(team1_guildid == -1){ team1_guildid = ami.guildid; }
      if(ami.guildid == team1_guildid){ team = 1;team1++; }
      else {
	if(team2_guildid == -1){ team2_guildid = ami.guildid; }
	if(ami.guildid == team2_guildid){ team = 2;team2++; }
	else{
	  System.out.println("Exception makeTeamInfo 3guild over in member size:"+_members.size()+", team1 gid:"+team1_guildid+", team2 gid:"+team2_guildid+", team3 gid:"+ami.guildid);
	  return null;
	}
      }
      teaminfo.put(ami.eid,team);
    }
    // Equal, non-empty teams are required, so a one-guild list or a 5-versus-4 split is refused.
    if(team1 == 0 || team1 != team2){
      System.out.println("Exception makeTeamInfo member size:"+_members.size()+", team1 gid:"+team1_guildid+", num:"+team1+", team2 gid:"+team2_guildid+", num:"+team2);
      gs.println("teaminfo");
      for(Inttable.Iterator i=teaminfo.iterator();i.next();){ gs.println(" entryid:"+i.key()+", info:"+i.value()); }
      return null;
    }
    return teaminfo;
  }

  /**
   * Returns the first two distinct guild ids in members; the second stays 0 if only one guild is
   * present.
   */
  private int[] getGuilds() {
    int[] guilds = new int[2];
    for (int i = 0; i < members.size(); i++) {
      AutoMatchInfo ami = (AutoMatchInfo)members.get(i);
      // 0 works as unset because entries with guild id 0 are rejected in entry and updateManager.
      if (guilds[0] == 0) {
        guilds[0] = ami.guildid;
      } else if (guilds[0] != ami.guildid) {
        guilds[1] = ami.guildid;
        break;
      }
    }
    gs.println(guilds[0] + " vs " + guilds[1] + (guilds[0] == guilds[1]? " あかーん" : " OK"));
    return guilds;
  }

  /**
   * Builds the room for the current members and notifies them; returns null if teams or grade are
   * invalid, or if notifying fails.
   */
  GameRoomInfo makeRoom(){
    gs.println("makeRoom members:"+members.size());
    Inttable teaminfo = makeTeamInfo(members);
    if(teaminfo == null){ return null; }

    int gameid = getGameID();
    String name = getRoomName(gameid);
    // In test mode no server is used; dummyMatch logs the result and returns null.
    if(test){ return dummyMatch(gameid, 0, 100, name, members, teaminfo); }

    int grade = getRoomGrade();
    if(grade < 0){ return null; }

    int likestage_count = getLikestageCount();
    int subid = getSubid(likestage, likestage_count,gameid);
    boolean emptyautomatch = server.emptyAutomatchRoom();
    GameRoomInfo gri = null;
    gs.println("emptyautomatch:"+emptyautomatch+", gameid:"+gameid+", subid:"+subid+", grade:"+grade+", name:"+name+", members:"+members.size()+", teaminfo:"+teaminfo.size());
    // Looks for an empty auto-match room only when the server does not report one, creating a room
    // if none is found.
    if(!emptyautomatch){ //オートマッチ用の空き部屋を検索
      gri = server.getAutomatchEmptyRoom(gameid, subid, grade, name, members, teaminfo);
    }
    if(gri == null) {//新規作成
      gri = server.createAutoMatchGame(gameid, subid, grade, name, members, teaminfo,emptyautomatch);
    }
    gri.guilds = getGuilds();
    //参加者にマッチング終了通知
    try {
      startAutoMatch(members,gri);
    } catch (Exception ex) {gri = null;
      ex.printStackTrace();
    }
    collection_info(gri);
    return gri;
  }

  public void stop(){}


  /**
   * Offline harness: loads settings, builds random guilds and times 100 runs of the grouping and
   * matching steps over the same guildlist.
   */
  public static void main(String[] args) throws Exception {
    Externalizer.setDefault(AmpedExternalizer.getExternalizer());
    ResourceManager.addPath("resource");
    File f = new File("bin/gs.kxr");
    GameSetting.initSetting(f);
    GameSetting.getSetting();

    GuildBattleManager gbm = new GuildBattleManager();
    gbm.makeTestData();

    for(int i=0;i<100;i++){
    long start_time = System.currentTimeMillis();
    gbm.makeSameGroup();
    gbm.makeEven();
    gbm.matchMake();
    System.out.println("gamerunner.updateAllStage time:"+(System.currentTimeMillis()-start_time));
    }
  }

  /**
   * Fills guildlist with guilds of 1 to 15 members each; sizes up to 5 draw counts from
   * KMath.rndi(10), larger ones from KMath.rndi(3), and every member and guild gets a new id.
   */
  private void makeTestData(){
     gs.printoff= true;
    test = true;
    int eid = 1;
    int gid = 1;
    for(int i=1;i<=15;i++){
      int guildnum;
      int r = 10;
      if(i>5){r=3;}
      guildnum = KMath.rndi(r);
      for(int l=guildnum;l>0;l--){
      ArrayList amis = new ArrayList();
      // ギルドメンバーのテストデータ
      for(int j=0;j<i;j++){
	AutoMatchInfo ami = new AutoMatchInfo(eid++, gid);
	amis.add(ami);
      }
      guildlist.put(gid,amis);
      gid++;
      }
    }
  }

  private boolean test;
  /**
   * Fills a GameRoomInfo locally instead of asking the server and ties each member to it.
   */
  private GameRoomInfo dummyMatch(int gameid, int subid, int grade, 
      String name, 
      ArrayList members,
      Inttable teaminfo){
    // The subid argument is replaced by a fresh stage pick.
    subid = getSubid(null, 0,gameid);
    GameRoomInfo gri = new GameRoomInfo();
    gri.flags |= 4;
    gri.flags |= 0x10;
    gri.gametype = 0;
    gri.gameid = gameid;
    gri.subid = subid;
    gri.state = 0;
    gri.maxnum = members.size();
    gri.grade = grade;
    gri.name = name;
    gri.teaminfo = teaminfo;
    gri.members = new int[gri.maxnum];
      gri.guilds = getGuilds();
    for(int i=0;i<gri.members.length;i++){
      gri.members[i] = ((AutoMatchInfo)members.get(i)).eid;
    }
    for(int i=0;i<members.size();i++){
      AutoMatchInfo ati = (AutoMatchInfo)members.get(i);
      ati.gri = gri;
      // Condition 2 makes updateManager skip these entries on later passes.
      ati.setCondition(2);
      ati.addLog();
    }
    gs.printoff = false;
    TournamentData data = GameSetting.getSetting().getTournament(5);
    TournamentData.Stage stage = data.getStage(subid);
    // Printing is switched on only to report rooms with fewer than 8 members on the stage named
    // ギルドバトルアリーナ.
    if(stage.name.equals("ギルドバトルアリーナ") && members.size() < 8){
      System.out.println("Matching num:"+members.size()+",  stage:"+stage.getID()+", name:"+stage.name);
    }
     gs.printoff = true;
    return null;
  }
}
