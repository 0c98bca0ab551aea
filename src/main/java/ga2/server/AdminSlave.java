/*
 * Receives numbered admin commands over a TCP connection and carries each one out against the
 * channel server process. That means its channels and lounges, its user and ranking database
 * connectors, or the global game and server settings. handleCommand is the single entry point and
 * writes any result into ret[0]. The lounge-log helpers check channel and lounge indexes and
 * return null when they are out of range; the stress-test helpers throw instead. Shop and gacha
 * lineups are replaced under two separate static locks, so the version check and the swap happen
 * as one step.
 */
package ga2.server;

import ga2.data.GachaLineupData;
import ga2.data.ShopLineupData;
import ga2.data.net.AmpedException;
import ga2.data.net.BroadcastMessage;
import ga2.server.data.ServerSetting;
import ga2.server.db.DatabaseServer;
import ga2.server.db.UserDatabase;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageServer;
import ga2.stage.event.AmpedEventLog;

import java.io.IOException;
import java.net.ServerSocket;

import raldelin.net.TCPConnectionServer;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

/**
 * Extends DatabaseServer, whose threadpool and serverport fields the constructor fills from the
 * channel process and the server setting before bind() is called.
 */
public class AdminSlave extends DatabaseServer{
  /**
   *  ADMININTERFACEからの接続を受けてコマンドを受信する。
   *  結果はArrayで戻される。<br>
   *  List of commands.
   *  CMD_ELOG_RESET (reset AmpedEventLog for a lounge connection of the channel.)<br>
   *  CMD_ELOG_RESET_ALL (reset all AmpedEventLog for all lounge connection.)<br>
   *  CMD_ELOG_PACKETS (get AmpedEventLog for a lounge connection of the channel.)<br>
   *  CMD_ELOG_PACKETS_ALL (get AmpedEventLog for all lounge connection.)
   */
  public static final int CMD_GET=2;
  public static final int CMD_WRITE=3;
  public static final int CMD_LOGIN=4;

  public static final int CMD_ELOG_RESET = 0xA;
  public static final int CMD_ELOG_RESET_ALL = 0xB;
  public static final int CMD_ELOG_PACKETS = 0xC;
  public static final int CMD_ELOG_PACKETS_ALL = 0xD;
  public static final int CMD_ELOG_DETAIL = 0xE;
  public static final int CMD_GC = 0xF;
  public static final int CMD_NOTICEALL=0x12;
  public static final int CMD_NOTICECH=0x13;
  public static final int CMD_BUILD_TOTALRANKING=20;
  public static final int CMD_BUILD_GUILDRANKING=21;
  public static final int CMD_STRESSTEST_START=30;
  public static final int CMD_STRESSTEST_END=31;
  public static final int CMD_GETPLAYERS=32;
  public static final int CMD_WRITEBACK_USERDATA=33;
  public static final int CMD_CHENABLE=34;
  public static final int CMD_CHDISABLE=35;
  public static final int CMD_LOAD_FLUID_SETTING = 37;
  public static final int CMD_SERVER_SETTING = 38;
  public static final int CMD_INVASION = 40;
  public static final int CMD_SET_CALENDAR_ADMINMESSAGE = 41;
  public static final int CMD_APPLY_SHOPLINEUP = 50;
  public static final int CMD_APPLY_GACHALINEUP = 51;
  public static final int CMD_RELOAD_IPNETMASK = 60;
  public static final int CMD_TSF_ENTERROOM = 101;
  public static final int CMD_TSF_CREATE = 102;
  public static final int CMD_LOGOUT = 0xB0;
  /**
   * Ping is answered even though it is not in the documented list; it gives a fixed "OK" string.
   */
  public static final int ICMD_PING=300;

  public static final int CMD_GETDBCACHEGUILDDATA=151;

  TCPConnectionServer server;
  /**
   * Shared ServerSetting; CMD_SERVER_SETTING changes its logging flags in place, so every holder
   * of the same object sees the change.
   */
  ServerSetting sset;
  ChannelServerProcess proc;
  ServerSocket ss;
  Thread ssthread;
  /**
   * Static, so one lock covers every AdminSlave instance in the process; gachaLineupLock guards
   * the gacha lineup the same way.
   */
  private static final Object shopLineupLock = new Object();
  private static final Object gachaLineupLock = new Object();

  /**
   * Listening port comes from sset.adminslaveport and the thread pool from proc; both are assigned
   * before bind() runs.
   */
  public AdminSlave(ServerSetting sset,ChannelServerProcess proc)throws java.io.IOException{
    this.proc=proc;
    this.sset=sset;
    this.threadpool=proc.pool;
    serverport=sset.adminslaveport;
    bind();
  }

  /**
   * Returns -1 for command 0 to drop the connection and 0 for a positive one-way command, since no
   * reply can be read; every other command returns 1. ret needs at least one slot: ret[0] is
   * cleared first, so commands with no result and unknown command numbers reply null.
   */
  public int handleCommand(Terminal term,boolean oneway,int cmd,Object arg,Object[]ret)throws Exception{
    if(cmd==0)return -1;//disconnect
    else if(cmd>0&&oneway)return 0; //cannot read response to an oneway command!
    ret[0]=null;
    switch(cmd){
    case CMD_LOGOUT:
      // kick the player from all channels, then force logout at the user database
      BroadcastMessage msg=new BroadcastMessage(13,-1,new Object[]{arg,0});
      proc.sendBroadcast(msg);

      Thread.sleep(2000);

      try{
        DatabaseConnector uc=proc.getUserDatabaseConnector();
        // arg must be a String, because the database is addressed by the name's hash from
        // getNameHash rather than by the name.
        uc.command("logout",new Object[]{new Integer(RaldelinUtil.getNameHash((String)arg)),null,new Integer(0)});
      }catch(AmpedException ex){
        // Error 66 means the player is already logged out and is swallowed; any other
        // AmpedException leaves handleCommand.
        if(ex.getErrorID()==66)
          break; //already logout
        throw ex;
      }

      break;
    case ICMD_PING://always return "OK" for checking process with the manager daemon
      ret[0]="OK";
      break;
    case CMD_GETPLAYERS:
      // The clone is taken while holding the list's monitor, so code that also synchronizes on
      // userlist cannot change it during the copy.
      synchronized(proc.userlist){
        ret[0]=proc.userlist.clone();

      }
      break;
    case CMD_NOTICEALL:
      proc.sendNoticeAll(arg);
      break;
    case CMD_NOTICECH:
      proc.sendNoticeChannel(RaldelinUtil.argi(arg,0),String.valueOf(RaldelinUtil.argv(arg,1)));
      break;
    case CMD_STRESSTEST_START:
      ret[0]=startStressTest(arg);
      break;
    case CMD_STRESSTEST_END:
      ret[0]=endStressTest(arg);
      break;

    case CMD_ELOG_RESET:
      ret[0]=resetAmpedEventLog(arg);
      break;
    case CMD_ELOG_RESET_ALL:
      ret[0]=resetAmpedEventLogAll(arg);
      break;
    case CMD_ELOG_PACKETS:
      ret[0]=getAmpedEventLog(arg);
      break;
    case CMD_ELOG_PACKETS_ALL:
      ret[0]=getAmpedEventLogAll(arg);
      break;
    case CMD_ELOG_DETAIL:
      ret[0]=getAmpedEventLogDetail(arg);
      break;
    case CMD_GC:
      ret[0]=gc();
      break;
    case CMD_BUILD_TOTALRANKING:
      buildTotalRanking();
      break;
    case CMD_BUILD_GUILDRANKING:
      buildGuildRanking();
      break;
    case CMD_GETDBCACHEGUILDDATA:
      {
    	  // Only an Integer guild id is looked up; any other argument leaves ret[0] null.
    	  if(arg instanceof Integer){
    		  ret[0]=proc.getGuildDataStorage().getGuildData(((Integer)arg).intValue(),true);
    	  }
      }
      break;

    case CMD_CHENABLE:
    case CMD_CHDISABLE:
    	// Both commands share one call; the boolean comes from which of the two arrived.
    	proc.sendChannelEnable(RaldelinUtil.argi(arg, 0), (cmd==CMD_CHENABLE)?true:false);
    	break;
    case CMD_WRITEBACK_USERDATA:
      proc.getUserDatabaseConnector().command("flush", arg);
      break;
    case CMD_LOAD_FLUID_SETTING:
      // The reload result is returned to the caller, and the process is told to apply the reloaded
      // setting afterwards.
      ret[0] = FluidSetting.reloadSetting(arg);
      proc.processReloadFluidSetting();
      break;
    case CMD_SERVER_SETTING:
      {
        // arg[0] picks the setting and arg[1] (plus arg[2] for cases 3 and 4) carries the value;
        // the unboxing casts throw on a wrong type or null. An index outside 0..5 changes nothing.
        int index = (Integer)RaldelinUtil.argv(arg,0);
        switch(index){
        case 0:
          sset.enablelog_client = (Boolean)RaldelinUtil.argv(arg,1);
          break;
        case 1:
          sset.enablelog_kpi = (Boolean)RaldelinUtil.argv(arg,1);
          // Turning KPI logging on calls init and turning it off calls finish, so the flag and the
          // logger change together.
          if(sset.enablelog_kpi){
            ga2.server.LogKPI.init();
          }else{
            ga2.server.LogKPI.finish();
          }
          break;
        case 2:
          {
            float rate = (Float)RaldelinUtil.argv(arg,1);
            proc.pickDelayRate = rate;
          }
          break;
        case 3:
        case 4:
          {
            int chid = (Integer)RaldelinUtil.argv(arg,1);
            boolean enable = (Boolean)RaldelinUtil.argv(arg,2);
            // Channels are matched by their chid field, not by array position; only the first
            // match is changed, and no match is a no-op.
            for(int j=0;j<proc.ch.length;j++){
              ChannelServer cs=proc.ch[j];
              if(cs.chid == chid){
                // Keeps the rule that guild battle on implies automatch on. For example, enabling
                // guild battle (index 4, true) also enables automatch, and disabling automatch
                // (index 3, false) also disables guild battle.
                if(index == 3){
                  cs.automatch_enable = enable;
                  if(!enable)
                    cs.guildbattle_enable = enable;
                }else if(index == 4){
                  cs.guildbattle_enable = enable;
                  if(enable)
                    cs.automatch_enable = enable;
                  }
                break;
              }
            }
          }
          break;
        case 5:
          // arg[1] becomes the process value, which is also printed through the game setting.
          proc.process = RaldelinUtil.argi(arg,1);
          GameSetting.getSetting().println("process "+proc.process);
          break;
        }
      }
      break;
    case CMD_INVASION:
      invasion(arg);
      break;
    case CMD_SET_CALENDAR_ADMINMESSAGE:
      proc.setCalendarAdminMessage(RaldelinUtil.argv(arg,0));
    	break;
    case CMD_APPLY_SHOPLINEUP:
      ret[0]=applyShopLineup(RaldelinUtil.argv(arg,0));
    	break;
    case CMD_APPLY_GACHALINEUP:
      ret[0]=applyGachaLineup(RaldelinUtil.argv(arg,0));
    	break;
    case CMD_RELOAD_IPNETMASK:
    {
      UserDatabase[] udb = proc.userdb;
      
      // A null user database array is skipped; otherwise getIPNetmask is called on each entry in
      // order.
      if(udb != null){
        for(int l=0;l<udb.length;l++){
          udb[l].getIPNetmask();
        }
      }
    }
    	break;
    case CMD_TSF_ENTERROOM:
    	TSFEnterRoom(arg);
    	break;
    case CMD_TSF_CREATE:
    	TSFCreateRoom(arg);
    	break;
    }
    return 1;
  }

  /**
   * Refreshes ranking 0, clears the user cache, then sends broadcast type 10 with value 0 to every
   * channel (target -1). buildGuildRanking does the same with value 1 but does not clear the user
   * cache.
   */
  void buildTotalRanking()throws Exception{
    DatabaseConnector c=proc.getRankingDatabaseConnector();
    c.command("refleshranking",new Integer(0));

    c=proc.getUserDatabaseConnector();
    c.command("clear_usercache",null);
    //send broadcast command to all of channels
    BroadcastMessage m=new BroadcastMessage(10,-1,new Integer(0));
    proc.sendBroadcast(m);
  }

  void buildGuildRanking()throws Exception{
    DatabaseConnector c=proc.getRankingDatabaseConnector();
    c.command("refleshranking",new Integer(1));

    //send broadcast command to all of channels
    BroadcastMessage m=new BroadcastMessage(10,-1,new Integer(1));
    proc.sendBroadcast(m);
  }

  /**
   * Prints and collects the maintenance profile before and after System.gc, with the time the
   * collection call took in milliseconds; both blocks are returned as one string.
   */
  String gc(){
    StringBuffer sb = new StringBuffer();
    long total=Runtime.getRuntime().totalMemory();
    long free=Runtime.getRuntime().freeMemory();
    String s=String.format("Befor GC:\n");
    s+=proc.maintain.getProfile();
    System.out.println(s);
    sb.append(s).append("\n");

    long t=System.currentTimeMillis();
    System.gc();
    int dt=(int)(System.currentTimeMillis()-t);

    total=Runtime.getRuntime().totalMemory();
    free=Runtime.getRuntime().freeMemory();
    s = String.format("After GC : in %dmsec\n", dt);
    s+=proc.maintain.getProfile();
    System.out.println(s);
    sb.append(s).append("\n");
    return sb.toString();
  }

  /**
   * Clears both logs of every lounge on the channel and reports which ones were cleared as a bit
   * mask. For example, with 3 lounges where lounge 1 has no server, the bits are 0b101 and the
   * result is {3, 5}.
   */
  private Object resetAmpedEventLogAll(Object arg) {
    int chIndex = (Integer)RaldelinUtil.argv(arg,0);
    AmpedEventLog sentLog;
    AmpedEventLog recvLog;
    // The index is checked against proc.csi.ch.length before it is passed to getChannel.
    if(chIndex < 0||chIndex >= proc.csi.ch.length){
      return null;
    }
    ChannelServer cs = proc.getChannel(chIndex);
    if(cs.lounges == null)
      return null;
    int ret = 0;
    for(int l=0;l<cs.lounges.length;l++){
      if(cs.lounges[l].server == null)
        continue;
      sentLog = cs.lounges[l].server.getSentAmpedEventLog();
      recvLog = cs.lounges[l].server.getRecvAmpedEventLog();
      if((sentLog == null)||(recvLog == null))
        continue;
      // Each log is locked on its own while it is cleared, so a writer that synchronizes on the
      // log never sees it half-cleared.
      synchronized(sentLog){
        sentLog.clear();
      }
      synchronized(recvLog){
        recvLog.clear();
      }
      ret |= 1 << l;
    }
    return new Object[]{new Integer(cs.lounges.length),new Integer(ret)};
  }

  /**
   * arg holds {channel index, lounge index}. Returns {0} once the indexes are valid, even if a log
   * is missing and nothing is cleared.
   */
  private Object resetAmpedEventLog(Object arg) {
    AmpedEventLog sentLog, recvLog;
    int loungeIndex,chIndex;
    chIndex = (Integer)RaldelinUtil.argv(arg,0);
    ChannelServer cs;
    if(chIndex < 0||chIndex >= proc.csi.ch.length){
      return null;
    }
    cs = proc.getChannel(chIndex);
    loungeIndex = (Integer)RaldelinUtil.argv(arg,1);
    if(cs.lounges == null||loungeIndex < 0||loungeIndex >= cs.lounges.length){
      return null;
    }
    if(cs.lounges[loungeIndex].server == null)
      return null;
    sentLog = cs.lounges[loungeIndex].server.getSentAmpedEventLog();
    recvLog = cs.lounges[loungeIndex].server.getRecvAmpedEventLog();
    if((sentLog != null)&&(recvLog != null)){
      synchronized(sentLog){
        sentLog.clear();
      }
      synchronized(recvLog){
        recvLog.clear();
      }
    }
    return new Object[]{new Integer(0)};
  }
  /**
   * Puts 8 floats per lounge in this order: sent average packets, max packets, average bps, max
   * bps, then the same four for received. Skipped lounges take no slots, so with 3 lounges and one
   * skipped, 24 slots are allocated and the array is cut to 16. Position then no longer maps
   * directly to lounge index.
   */
  private Object getAmpedEventLogAll(Object arg) {
    int chIndex = (Integer)RaldelinUtil.argv(arg,0);
    AmpedEventLog sentLog;
    AmpedEventLog recvLog;
    if(chIndex < 0||chIndex >= proc.csi.ch.length){
      return null;
    }
    ChannelServer cs = proc.getChannel(chIndex);
    if(cs.lounges == null)
      return null;
    Float[] ret = new Float[cs.lounges.length * 8],tmp;
    int index = 0;
    for(int l=0;l<cs.lounges.length;l++){
      if(cs.lounges[l].server == null)
        continue;
      sentLog = cs.lounges[l].server.getSentAmpedEventLog();
      recvLog = cs.lounges[l].server.getRecvAmpedEventLog();
      if((sentLog == null)||(recvLog == null))
        continue;
      ret[index ++] = new Float(sentLog.getAvePackets());
      ret[index ++] = new Float(sentLog.getMaxPackets());
      ret[index ++] = new Float(sentLog.getAveBps());
      ret[index ++] = new Float(sentLog.getMaxBps());
      ret[index ++] = new Float(recvLog.getAvePackets());
      ret[index ++] = new Float(recvLog.getMaxPackets());
      ret[index ++] = new Float(recvLog.getAveBps());
      ret[index ++] = new Float(recvLog.getMaxBps());
    }
    if(index < cs.lounges.length * 8){
      tmp = ret;
      ret = new Float[index];
      System.arraycopy(tmp, 0, ret, 0, index);
    }
    return ret;
  }
  /**
   * Gives the same eight values as the all-lounge form for one lounge, or null if either log is
   * missing.
   */
  private Object getAmpedEventLog(Object arg) {
    AmpedEventLog sentLog, recvLog;
    int loungeIndex,chIndex;
    chIndex = (Integer)RaldelinUtil.argv(arg,0);
    ChannelServer cs;
    if(chIndex < 0||chIndex >= proc.csi.ch.length){
      return null;
    }
    cs = proc.getChannel(chIndex);
    loungeIndex = (Integer)RaldelinUtil.argv(arg,1);
    if(cs.lounges == null||loungeIndex < 0||loungeIndex >= cs.lounges.length){
      return null;
    }
    if(cs.lounges[loungeIndex].server == null)
      return null;
    Float[] ret = new Float[8];
    sentLog = cs.lounges[loungeIndex].server.getSentAmpedEventLog();
    recvLog = cs.lounges[loungeIndex].server.getRecvAmpedEventLog();
    if((sentLog != null)&&(recvLog != null)){
      ret[0] = new Float(sentLog.getAvePackets());
      ret[1] = new Float(sentLog.getMaxPackets());
      ret[2] = new Float(sentLog.getAveBps());
      ret[3] = new Float(sentLog.getMaxBps());
      ret[4] = new Float(recvLog.getAvePackets());
      ret[5] = new Float(recvLog.getMaxPackets());
      ret[6] = new Float(recvLog.getAveBps());
      ret[7] = new Float(recvLog.getMaxBps());
      return ret;
    }else
      return null;
  }

  /**
   * Returns the two log objects themselves, in the order [sent, received], rather than summary
   * numbers.
   */
  private Object getAmpedEventLogDetail(Object arg) {
    AmpedEventLog[] log = new AmpedEventLog[2];
    int loungeIndex,chIndex;
    chIndex = (Integer)RaldelinUtil.argv(arg,0);
    ChannelServer cs;
    if(chIndex < 0||chIndex >= proc.csi.ch.length){
      return null;
    }
    cs = proc.getChannel(chIndex);
    loungeIndex = (Integer)RaldelinUtil.argv(arg,1);
    if(cs.lounges == null||loungeIndex < 0||loungeIndex >= cs.lounges.length){
      return null;
    }
    if(cs.lounges[loungeIndex].server == null)
      return null;
    log[0] = cs.lounges[loungeIndex].server.getSentAmpedEventLog();
    log[1] = cs.lounges[loungeIndex].server.getRecvAmpedEventLog();
    if((log[0] != null)&&(log[1] != null))
      return log;
    else
      return null;
  }
  /**
   * arg[0] is an int[]: [0] channel index, [1] and [2] passed through, [3] a percentage divided by
   * 100 (25 becomes 0.25f), [4] room members 1..8, and [5] change members 0..8 and no more than
   * [4]. For example, 4 members with 6 changes is rejected.
   */
  private Object startStressTest(Object arg)throws Exception{
    int[] param=(int[])((Object[])arg)[0];

    if(param[0]<0||param[0]>=proc.csi.ch.length)
      throw new Exception("Incorrect channel index");
    if(param[4]<1||param[4]>8)
      throw new Exception("Incorrect number of room members");
    if(param[5]<0||param[5]>8||param[4]<param[5])
      throw new Exception("Incorrect number of change members");

    ChannelServer cs=proc.getChannel(param[0]);
    cs.startTournamentStressTest(param[1],param[2],(float)(param[3]/100f),(int)param[4],(int)param[5]);
    return null;
  }
  /**
   * Unlike the log helpers, a bad channel index throws here instead of returning null.
   */
  private Object endStressTest(Object arg)throws Exception{
    int chIndex=(Integer)RaldelinUtil.argv(arg,0);

    if(chIndex<0||chIndex>=proc.csi.ch.length)
      throw new Exception("Incorrect channel index");
    ChannelServer cs=proc.getChannel(chIndex);
    cs.endTournamentStressTest();
    return null;
  }

  /**
   * arg[0] is used as the channel index for getChannel. param[0] must be -1 or equal that
   * channel's chid, otherwise the request is dropped after the debug print.
   */
  private void invasion(Object arg){
    int chid = RaldelinUtil.argi(arg,0);
    int[] param = (int[])RaldelinUtil.argv(arg,1);
    ChannelServer cs = proc.getChannel(chid);
    System.out.println("AdminSlave invasion chid = "+chid+", cs.chid = "+cs.chid+", param[0] = "+param[0]);
    if(param[0] != -1 && cs.chid != param[0])
      return;
    cs.invasion(param);
  }
  /**
   * Returns 0 when applied, 1 for a wrong argument type, 2 when the incoming version is older than
   * the current one, and 3 when it is the same. With current version 5, incoming 4 gives 2, 5
   * gives 3, and 6 gives 0 and becomes current. The compare and the swap share one lock, so two
   * concurrent applies cannot both pass against the same old lineup.
   */
  private int applyShopLineup(Object arg){
    if(!(arg instanceof ShopLineupData)) //データ型が違う
      return 1;
    ShopLineupData lineup = (ShopLineupData)arg;
    GameSetting set = GameSetting.getSetting();
    synchronized(shopLineupLock){
      if(lineup.getVersion() < set.shoplineup.getVersion())
        return 2; //新しいバージョンがすでに存在
      else if(lineup.getVersion() == set.shoplineup.getVersion())
        return 3; //適用済みバージョンと同じ
      set.shoplineup = lineup;
      return 0;
    }
  }
  /**
   * Same version rules and return codes as applyShopLineup, applied to the gacha lineup under its
   * own lock.
   */
  private int applyGachaLineup(Object arg){
    if(!(arg instanceof GachaLineupData)) //データ型が違う
      return 1;
    GachaLineupData lineup = (GachaLineupData)arg;
    GameSetting set = GameSetting.getSetting();
    synchronized(gachaLineupLock){
      if(lineup.getVersion() < set.gachalineup.getVersion())
        return 2; //新しいバージョンがすでに存在
      else if(lineup.getVersion() == set.gachalineup.getVersion())
        return 3; //適用済みバージョンと同じ
      set.gachalineup = lineup;
      return 0;
    }
  }

  /**
   * Always works on channel 0. arg[0] picks the stage and arg[1] is how many stress-test NPCs to
   * log in, each with a random value from 0 to 18. A missing stage does nothing.
   */
  private void TSFEnterRoom(Object arg) throws Exception {
	    ChannelServer cs=proc.getChannel(0);
	    StageServer ss=cs.gamerunner.getStageServer(RaldelinUtil.argi(arg, 0));
	    if(ss==null)return;
	    for(int i=0;i<RaldelinUtil.argi(arg, 1);i++){
	    	ss.loginStressTestNPC((int)(Math.random()*19));
	    }
  }

  /**
   * Creates the room on channel 0 with arg[0] as its parameter.
   */
  private void TSFCreateRoom(Object arg) throws Exception {
	    ChannelServer cs=proc.getChannel(0);
	    cs.createTeamStreetFightRoom(RaldelinUtil.argi(arg, 0));
  }

}
