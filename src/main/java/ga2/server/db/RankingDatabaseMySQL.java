/*
 * Reads and rebuilds game rankings in a MySQL database through a pooled JDBC connector. The
 * constructor loads the current week id, then caches that week's weekly lists and the top progress
 * rows for each of the 15 types, and only then optionally binds. Every query method borrows a
 * connection and releases it in a finally block, so it goes back to the pool even when a query
 * throws. The build methods call stored procedures. Guild battle periods live in a table with an
 * open flag and start and end times counted in minutes since the epoch, and type 13 is handled as
 * guild battle throughout.
 */
package ga2.server.db;

import ga2.data.GuildBattleSetting;
import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;

import raldelin.util.ThreadPool;

public class RankingDatabaseMySQL extends RankingDatabase{

 DatabaseSetting setting;
 JDBCConnector jdbc;
 static {
  try{Class.forName("com.mysql.jdbc.Driver").newInstance();}
  catch(Exception e){
   e.printStackTrace();
   System.out.println("JDBC Class Loading error. aborted....");
   System.exit(1);
  }
 }
 /**
  * Each ranking query takes a half-open range [from, to) of ranks plus a row limit. Each SQL text
  * is paired with a numeric id that goes to getPreparedStatement with it, and all ids in this
  * class differ.
  */
 static final String SQL_GETTOTAL = "SELECT ranking,useridhash,score,updown from totalranking where ranking>=? && ranking<? limit ?";
 static final int SQL_GETTOTAL_ID = 200;
 static final String SQL_GETGUILD = "SELECT ranking,guildid,score,updown from guildranking where ranking>=? && ranking<? limit ?";
 static final int SQL_GETGUILD_ID = 201;
 static final String SQL_GETDUEL = "SELECT ranking,useridhash,rating,updown from duelranking where ranking>=? && ranking<? limit ?";
 static final int SQL_GETDUEL_ID = 202;
  
 static final String SQL_GETWEEK = "SELECT ranking,useridhash,score from weeklyranking where weekid=? && type=?";
 static final int SQL_GETWEEK_ID = 210;
  
 /**
  * Skips two types per user; loadProgress binds them to 5 and 13.
  */
 static final String SQL_GETPROGRESS = "SELECT type,score from weeklyprogress where useridhash=? && type<>? && type<>?";
 static final int SQL_GETPROGRESS_ID = 221;
  static final String SQL_NEW_PERIOD_GUILDBATTLE = "INSERT into guildbattleperiod (start, end) values (?, ?)";
  static final int SQL_NEW_PERIOD_GUILDBATTLE_ID = 230;
 static final String SQL_GET_PERIOD_GETGUILDBATTLE = "SELECT * from guildbattleperiod where open=true";
 static final int SQL_GET_PERIOD_GETGUILDBATTLE_ID = 231;
 static final String SQL_FINISH_PERIOD_GUILDBATTLE = "UPDATE guildbattleperiod set open=false where open=true";
 static final int SQL_FINISH_PERIOD_GUILDBATTLE_ID = 232;
 static final String SQL_UPDATE_PERIOD_GUILDBATTLE = "UPDATE guildbattleperiod set end=? where open=true";
 static final int SQL_UPDATE_PERIOD_GUILDBATTLE_ID = 233;
 static final String SQL_CALCGUILDBATTLERANKING = "CALL proc_calcguildbattleranking(?, ?)";
 static final int SQL_CALCGUILDBATTLERANKING_ID = 234;
 /**
  * Counts the guilds scoring at least 1000 in a period; updateGuildBattlePeriod passes that count
  * to getPrizeRankingNum.
  */
 static final String SQL_COUNT_RANKING_GETGUILDBATTLE = "SELECT count(*) from guildbattleranking where periodid=? and score>=1000";
 static final int SQL_COUNT_RANKING_GETGUILDBATTLE_ID = 235;
 static final String SQL_GET_RANKING_GETGUILDBATTLE = "SELECT ranking, guildid, score from guildbattleranking where periodid=? order by ranking asc limit ?";
 static final int SQL_GET_RANKING_GETGUILDBATTLE_ID = 236;
 static final String SQL_GETGUILDBATTLEPROGRESS = "SELECT useridhash, score from weeklyprogress where type=? order by score desc limit ?";
 static final int SQL_GETGUILDBATTLEPROGRESS_ID = 237;
  
  
 static final String SQL_GETGUILDPROGRESS = "SELECT score from weeklyprogress where useridhash=? && type=?";
 static final int SQL_GETGUILDPROGRESS_ID = 223;
  
 /**
  * Order matters: the connector must exist before loadWeekID, and preloadWeeklyList depends on the
  * weekid that loadWeekID sets.
  */
 public RankingDatabaseMySQL(ServerSetting serverSetting, DatabaseSetting dbs,ThreadPool pool,boolean bind) throws Exception {
  set(serverSetting,dbs,pool);
  jdbc = new JDBCConnector(dbs);
  jdbc.chargeConnections(2);
  loadWeekID();
  preloadWeeklyList();
  preloadProgressList();
  if(bind)bind();
 }
 private void loadWeekID()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   ResultSet rs=conn.executeQuery("SELECT weekid from rankingstatics");
   // If rankingstatics has no row, weekid keeps the value it already had.
   if(rs.next())weekid=rs.getInt(1);
   rs.close();
  }finally{
   if(conn!=null)conn.release();
  }
 }
 private void preloadWeeklyList()throws Exception{
  // A negative week id means no week is known, so nothing is cached.
  if(weekid<0)return;
  for(int type=0;type<15;type++){
   // Grows the array so index weekid fits, for example length 3 and weekid 5 gives length 6; the
   // new array replaces the old one, so earlier cached weeks for that type are dropped.
   if(wrank[type].length<=weekid)wrank[type] = new WeeklyList[weekid+1];
   wrank[type][weekid] = loadWeeklyList(weekid,type);
  }
 }
 private void preloadProgressList()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   for(int type=0;type<15;type++){
    int limit=100;
    // Takes the top 100 rows per type by score. Column 1 is read as the user id and column 3 as
    // the score, matching the (useridhash, type, score) layout that writeProgress writes.
    ResultSet rs = conn.executeQuery("SELECT * from weeklyprogress where type="+type+" order by score desc limit "+limit);
    ArrayList list = new ArrayList();
    while(rs.next()){
     WeeklyRanking wr = new WeeklyRanking((byte)type,rs.getInt(1));
     wr.score = rs.getInt(3);
     list.add(wr);
    }
    rs.close();
    // Sorts by WeeklyRanking's natural order, copies into the existing rank array, then sets each
    // rank to its 0-based position.
    Collections.sort(list);
    wprg[type].num = list.size();
    list.toArray(wprg[type].rank);
    for(int j=0;j<wprg[type].num;j++){
     wprg[type].rank[j].rank=j;
    }
   }
  }finally{
   if(conn!=null)conn.release();
  }
 }
 
 @Override
 TotalRanking[] loadRankingPage(int type,int page)throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   PreparedStatement ps;
   switch(type){
   case 0:ps = conn.getPreparedStatement(SQL_GETTOTAL,SQL_GETTOTAL_ID);break;
   case 1:ps = conn.getPreparedStatement(SQL_GETGUILD,SQL_GETGUILD_ID);break;
   default:ps = conn.getPreparedStatement(SQL_GETDUEL,SQL_GETDUEL_ID);break;
   }
   // Page p covers ranks 1000p up to but not including 1000p+1000, for example page 2 gives ranks
   // 2000 to 2999 and at most 1000 rows.
   ps.setInt(1,page*1000);
   ps.setInt(2,page*1000+1000);
   ps.setInt(3,1000);
   ResultSet rs=conn.executeQuery(ps);
   ArrayList list = new ArrayList();
   while(rs.next()){
    TotalRanking tr = new TotalRanking();
    tr.rank = rs.getInt(1);
    tr.userid = rs.getInt(2);
    tr.score = rs.getInt(3);
    tr.updown = rs.getInt(4);
    list.add(tr);
   }
   rs.close();
   // The SQL has no ORDER BY, so rows are sorted in memory.
   Collections.sort(list);
   return (TotalRanking[]) list.toArray(new TotalRanking[list.size()]);
  }finally{
   if(conn!=null)conn.release();
  }
 }
 
 @Override
 WeeklyList loadWeeklyList(int wid,int type)throws Exception{
  WeeklyList r = new WeeklyList();
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   PreparedStatement ps;
   // For type 13, wid is used as a guild battle period id rather than a week id. When guild battle
   // is disabled, the list comes back unfilled and no query runs.
   if( type==13 ){
   if(!GuildBattleSetting.enable())return r;
    ps = conn.getPreparedStatement(SQL_GET_RANKING_GETGUILDBATTLE,SQL_GET_RANKING_GETGUILDBATTLE_ID);
    ps.setInt(1,wid);
    ps.setInt(2,1000);
   }else {
    ps=conn.getPreparedStatement(SQL_GETWEEK,SQL_GETWEEK_ID);
    ps.setInt(1,wid);
    ps.setInt(2,type);
   }
   ResultSet rs=conn.executeQuery(ps);
   ArrayList list = new ArrayList();
   while(rs.next()){
    // Both queries return rank, id and score in columns 1 to 3.
    WeeklyRanking wr = new WeeklyRanking((byte)type,rs.getInt(1),rs.getInt(2));
    wr.score = rs.getInt(3);
    list.add(wr);
   }
   rs.close();
   Collections.sort(list);
   r.num = list.size();
   r.rank = (WeeklyRanking[]) list.toArray(new WeeklyRanking[list.size()]);
   return r;
  }finally{
   if(conn!=null)conn.release();
  }
 }
  
 @Override
 WeeklyRanking[] loadProgress(int uid)throws Exception {
  // All 15 types get an entry even with no database row, so callers can index the result by type.
  WeeklyRanking[] progress = new WeeklyRanking[15];
  for(int type=0;type<progress.length;type++){
   progress[type]=new WeeklyRanking((byte)type,uid);
  }
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   PreparedStatement ps = conn.getPreparedStatement(SQL_GETPROGRESS,SQL_GETPROGRESS_ID);
   ps.setInt   (1,uid);
   ps.setInt   (2,5);
   ps.setInt   (3,13);
   ResultSet rs=conn.executeQuery(ps);
   while(rs.next()){
    int type = (int)rs.getByte(1);
    // Types outside 0 to 14 are ignored, not treated as an error.
    if(type<0||type>=progress.length)continue;
    progress[type].score = rs.getInt(2);
   }
   rs.close();
   return progress;
  }finally{
   if(conn!=null)conn.release();
  }
 }
  
 @Override
 WeeklyRanking loadGuildProgress(int gid,byte type)throws Exception {
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   PreparedStatement ps = conn.getPreparedStatement(SQL_GETGUILDPROGRESS,SQL_GETGUILDPROGRESS_ID);
   ps.setInt(1,gid);
   ps.setByte(2,type);
   ResultSet rs=conn.executeQuery(ps);
   // If no row matches, the entry keeps its default score.
   WeeklyRanking r = new WeeklyRanking(type,gid);
   if(rs.next())r.score = rs.getInt(1);
   rs.close();
   return r;
  }finally{
   if(conn!=null)conn.release();
  }
 }
  
 @Override
 void writeProgress(WeeklyRanking[] progress,int writeType)throws Exception {
  // Builds one multi-row REPLACE from entries with a positive score. num counts rows so a comma
  // goes before each row but the first; scores 0, 7, 3 give two tuples. With no such entries, no
  // database call is made.
  int num=0;
  StringBuffer sb = new StringBuffer(100);
  sb.append("REPLACE into weeklyprogress (useridhash,type,score) values ");
  for(int type=0;type<progress.length;type++){
   WeeklyRanking r = progress[type];
   if(r.score>0){
    if(num++>0)sb.append(',');
    int rType = r.type;
    sb.append('(').append(r.userid).append(',').append(rType).append(',').append(r.score).append(')');
   }
  }
  if(num==0)return;
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   conn.executeUpdate(sb.toString());
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public Object getGuildBattleProgress(Object arg)throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  int res = 0;
  Object ret = null;
  GameSetting gameSetting = GameSetting.getSetting();
  try{
   conn = jdbc.getConnection();
   
   PreparedStatement ps = conn.getPreparedStatement(SQL_GETGUILDBATTLEPROGRESS,SQL_GETGUILDBATTLEPROGRESS_ID);
   ps.setInt(1,13);
   ps.setInt(2,GuildBattleSetting.data.bulletintext.length);  //リアルタイムランキングの上位
   ResultSet rs=conn.executeQuery(ps);
   ArrayList list = new ArrayList();
   int ranking = 0;
   while(rs.next()){
    int guildid = rs.getInt("useridhash");
    int score = rs.getInt("score");
    list.add(new int[]{ranking,guildid,score});
    ranking++;
   }
   gameSetting.println("期間中。途中経過集計 :"+ranking);
   ret = list.toArray(new int[list.size()][]);
   res = 2;
  }catch(Exception ex){ex.printStackTrace();}
  finally{
   if(conn!=null)conn.release();
  }
  return new Object[]{new Integer(res),ret};
 }
 @Override
 public Object updateGuildBattlePeriod(Object arg)throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  int res = 0;
  Object ret = null;
  int periodid = -1;
  try{
   GameSetting gameSetting = GameSetting.getSetting();
   boolean new_period = true;
   // Current time in whole minutes since the epoch, the same unit as the start and end columns.
   int now = (int) (System.currentTimeMillis()/(60*1000));
   conn = jdbc.getConnection();
   PreparedStatement ps = conn.getPreparedStatement(SQL_GET_PERIOD_GETGUILDBATTLE,SQL_GET_PERIOD_GETGUILDBATTLE_ID);
   ResultSet rs=conn.executeQuery(ps);
   if(rs.next()){//開催中チェック
       
    periodid = rs.getInt("periodid");
    int start = rs.getInt("start");
    int end = rs.getInt("end");
    // The period closes once now reaches end, or at once when the feature is turned off.
    if((now>=end)||!GuildBattleSetting.enable()){
     // END
        gameSetting.println("期間終了。集計 period:"+periodid);
     ps = conn.getPreparedStatement(SQL_CALCGUILDBATTLERANKING,SQL_CALCGUILDBATTLERANKING_ID);
     ps.setInt(1,periodid);
     ps.setInt(2,13);
     // The procedure computes the period's guild battle ranking before it is counted and read.
     conn.executeUpdate(ps);
     rs.close();
     ps = conn.getPreparedStatement(SQL_COUNT_RANKING_GETGUILDBATTLE,SQL_COUNT_RANKING_GETGUILDBATTLE_ID);
     ps.setInt(1,periodid);
     rs=conn.executeQuery(ps);
     // Falls back to 100 prize ranks if the count query returns no row.
     int getnum = 100;
     if(rs.next()){
      int rankinnum = rs.getInt(1);
      gameSetting.println("updateGuildBattlePeriod.rankinnum:"+rankinnum);
      getnum = gameSetting.guildbattlesettingdata.getPrizeRankingNum(rankinnum);
     }
     rs.close();
     gameSetting.println("updateGuildBattlePeriod.getnum:"+getnum);
     ps = conn.getPreparedStatement(SQL_GET_RANKING_GETGUILDBATTLE,SQL_GET_RANKING_GETGUILDBATTLE_ID);
     ps.setInt(1,periodid);
     ps.setInt(2,getnum);
     rs=conn.executeQuery(ps);
     ArrayList list = new ArrayList();
     while(rs.next()){
      // Here the rank comes from the stored ranking column, unlike the running branch, which
      // numbers rows itself.
      int ranking = rs.getShort("ranking");
      int guildid = rs.getInt("guildid");
      int score = (int)rs.getLong("score");
      list.add(new int[]{ranking,guildid,score});
     }
     ret = list.toArray(new int[list.size()][]);
     res = 1;
        gameSetting.println("現ピリオド終了");
     // Clearing the open flag ends the period, so the next call sees no open period.
     ps = conn.getPreparedStatement(SQL_FINISH_PERIOD_GUILDBATTLE,SQL_FINISH_PERIOD_GUILDBATTLE_ID);
     conn.executeUpdate(ps);
    }else{
     int ranking = 0;
     ArrayList list = new ArrayList();
     if(ranking == 0){
      //1件もランクは得られていないのでもう一つ前のランキング
         gameSetting.println("途中経過無し　前回順位取得("+(periodid-1)+")");
      rs.close();
      ps = conn.getPreparedStatement(SQL_GET_RANKING_GETGUILDBATTLE,SQL_GET_RANKING_GETGUILDBATTLE_ID);
      // Reads the previous period (periodid-1) up to the bulletintext_befor length and numbers
      // rows from 0 in query order.
      ps.setInt(1,periodid-1);
      ps.setInt(2,GuildBattleSetting.data.bulletintext_befor.length);
      rs=conn.executeQuery(ps);
      while(rs.next()){
       int guildid = rs.getInt("guildid");
       int score = (int)rs.getLong("score");
       list.add(new int[]{ranking,guildid,score});
       ranking++;
      }
      res = 3;
     }
     ret = list.toArray(new int[list.size()][]);
     // A running period blocks the creation of a new one below.
     new_period = false;
    }
   }
   rs.close();
   // PERIOD
   if(new_period&&GuildBattleSetting.enable()){
    // With no open period, periodid is -1 here and becomes 0.
    periodid++;
    gameSetting.println("新ピリオド開始 period:"+periodid);
    ps = conn.getPreparedStatement(SQL_NEW_PERIOD_GUILDBATTLE,SQL_NEW_PERIOD_GUILDBATTLE_ID);
    ps.setInt(1, now);
    // The length is period days minus 12 hours in minutes; period 7 gives (168-12)*60 = 9360
    // minutes.
    ps.setInt(2, now + (gameSetting.guildbattlesettingdata.period*24 - 12) * 60);
    conn.executeUpdate(ps);
   }
  }catch(Exception ex){ex.printStackTrace();}
  finally{
   if(conn!=null)conn.release();
  }
  return new Object[]{new Integer(res),new Integer(periodid),ret};
 }
 @Override
 public void buildTotalRanking()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   conn.executeUpdate("CALL proc_calctotalranking()");
   if(GameSetting.getSetting().specialrankenabled)
    conn.executeUpdate("CALL proc_total_specialrank()");
   if(GameSetting.getSetting().duelenabled){
    conn.executeUpdate("CALL proc_calcduelranking()");
    if(GameSetting.getSetting().specialrankenabled)
     conn.executeUpdate("CALL proc_duel_specialrank()");
   }
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public void buildGuildRanking()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   conn.executeUpdate("CALL proc_calcguildranking()");
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public int deleteWeeklyProgress()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   return conn.executeUpdate("DELETE from weeklyprogress");
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public void buildWeeklyRanking()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   ResultSet rs = conn.executeQuery("SELECT * from weeklyprogress limit 1");
   if(!rs.next())throw new Exception("no weeklyprogress.");
   rs.close();
   StringBuffer sb = new StringBuffer(100);
   sb.append("CALL proc_calcweeklyranking(");
   sb.append(15);
   sb.append(',');
   sb.append(1000);
   sb.append(',');
   sb.append(5);
   sb.append(')');
   conn.executeUpdate(sb.toString());
   if(GameSetting.getSetting().specialrankenabled)
    conn.executeUpdate("CALL proc_weekly_specialrank()");
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public void buildSpecialRanking()throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   if(GameSetting.getSetting().specialrankenabled){
    conn = jdbc.getConnection();
    conn.executeUpdate("CALL proc_total_specialrank()");
    conn.executeUpdate("CALL proc_weekly_specialrank()");
    conn.executeUpdate("CALL proc_duel_specialrank()");
    if(GameSetting.getSetting().duelenabled){
     conn.executeUpdate("CALL proc_calcduelranking()");
    }
   }
  }finally{
   if(conn!=null)conn.release();
  }
 }
 @Override
 public void updateGuildBattlePeriod(int rest)throws Exception{
  JDBCConnector.ConnectionWrapper conn=null;
  try{
   conn = jdbc.getConnection();
   PreparedStatement ps = conn.getPreparedStatement(SQL_UPDATE_PERIOD_GUILDBATTLE,SQL_UPDATE_PERIOD_GUILDBATTLE_ID);
   int now = (int) (System.currentTimeMillis()/(60*1000));
   ps.setInt(1, now + rest * 24 * 60);
   conn.executeUpdate(ps);
  }finally{
   if(conn!=null)conn.release();
  }
 }
}
