package ga2.server;
import ga2.data.GuildData;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserRank;
import ga2.data.UserRelations;
import ga2.data.net.AmpedException;
import ga2.data.net.BroadcastMessage;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.TradeContext;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import java.io.IOException;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class ChannelServerEntry {
  ChannelServer ch;
  Terminal term;
  
  private int entryid;
  private UserData userdata;
  private int uidhash;
  
  ChannelServerEntry tradinguser;
  TradeContext tradectx;
  
  public Object chargeRMCharge(Object arg) throws Exception{
    
    int oldrm, oldfrm;
    
    synchronized(this){
      oldrm = userdata.items.getRealMoney();
      oldfrm = userdata.items.getFreeRealMoney();
    }
    
    RMChargeInfo ret = null;
    
    if(RaldelinUtil.argc(arg) < 1 || RaldelinUtil.argi(arg, 0) == 0)
    try{
      ret = (RMChargeInfo)ch.proc.getUserDatabaseConnector().command("rmcharge_charge", new Integer(getUserIDHash()), 300000);
      if(ret != null){
        int rm, vippt;
        synchronized(this){
          UserItems items = userdata.items;
          items.setRealMoney(ret.rm, true);
          items.setVIPPoint(ret.vippoint);
          items.setVIPLevel(ret.viplv);
          
          if(GameSetting.getSetting().restrictiongacharmchargeprice != 0 && ret.restrictiongachaprice)
            items.putParam(17, true);
          
          rm = userdata.items.getRealMoney();
          vippt = userdata.items.getVIPPoint();
        }
        
        ch.proc.getLogStorage().writeUserLog(
          new UserLog(ch.chid, userdata.userid, "rmgain", rm + "," + vippt).setRecord(userdata,0,0,rm - oldrm,oldfrm)
        );
      }
    }catch(Exception ex){
      System.out.println("RM Charge Check failed ... (uid:" + userdata.userid + ", eid:" + entryid + ", name:" +userdata.info.name+ ")");
      ex.printStackTrace();
      throw ex;
    }
    
    GameSetting set = GameSetting.getSetting();
    
    // Convert VIP points and old medals into new medals
    if(set.new_medal && !set.disablegetnewmedal)
    synchronized(this){
      UserItems items = userdata.items;
      UserItems.Item oldmedal = items.getItem(15, 1);
      int vippt = items.getVIPPoint();
      if(vippt >= 20 || oldmedal != null && oldmedal.num > 0){
        UserItems.Item newmedal = items.getItem(15, 42);
        if(newmedal == null){
          UserItems.Item i = new UserItems.Item((byte)15, 42);
          i.gettype = 1;
          i.num = 0;
          items.addItem(i);
          newmedal = items.getItem(15, 42);
        }
        int limit = 999 - newmedal.num;
        int getnum = 0;
        // 20 VIP points make one new medal
        if(limit > 0 && vippt >= 20){
          int num = Math.min(limit, vippt / 20);
          newmedal.num += num;
          limit -= num;
          getnum += num;
          vippt -= num * 20;
          userdata.items.setVIPPoint(vippt);
        }
        // One old medal makes five new medals
        if(limit > 4 && oldmedal != null && oldmedal.num > 0){
          int num = Math.min(limit/5, oldmedal.num) * 5;
          newmedal.num += num;
          limit -= num;
          getnum += num;
          oldmedal.num -= num/5;
          if(oldmedal.num <= 0)
            items.removeItemFromList(oldmedal);
        }
        if(ret == null){
          ret = new RMChargeInfo(0, items.getRealMoney(), 0, vippt, items.getVIPLevel(), 0, 0, false);
        }
        ret.coinget = getnum;
        ret.coinstock = (oldmedal==null?0:oldmedal.num*5) + vippt/20;
        ch.writeUserData_Oneway(userdata, true);
        try{term.onewayCommand(null, "update_userdata", new Object[]{items});}catch(IOException ioe){ioe.printStackTrace();}
        
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "coinget", ret.coinstock + "").setRecord(userdata, 0, 0, 0, 0);
        ulog.setItems(new UserItems.Item[]{new UserItems.Item((byte)15, 42, ret.coinget, 0, 0L, 0)}, 0, 1, false, userdata);
        ch.proc.getLogStorage().writeUserLog(ulog);
      }
    }
    
    return ret;
  }
  
  public Object getRM() throws Exception{
    
    int oldrm;
    
    synchronized(this){
      oldrm = userdata.items.getRealMoney();
    }
    
    Object ret = null;
    
    try{
      ret = (Integer)ch.proc.getUserDatabaseConnector().command("getrm", new Integer(getUserIDHash()), 300000);
      
      if(ret instanceof Integer){
        int rm = ((Integer)ret).intValue();
        
        if(rm != -1 && rm != oldrm){
          synchronized(this){
            UserItems items = userdata.items;
            items.setRealMoney(rm, true);
            rm = userdata.items.getRealMoney();
          }
          
          ch.proc.getLogStorage().writeUserLog(
            new UserLog(ch.chid, userdata.userid, "getrm", rm + "," + oldrm)
          );
        }
      }
      
      return ret;
    }catch(Exception ex){
      System.out.println("RM Get failed ... (uid:" + userdata.userid + ", eid:" + entryid + ", name:" +userdata.info.name+ ")");
      ex.printStackTrace();
      throw ex;
    }
  }
  
  public void processChangeCondition(byte c){
    synchronized(this){
      if(userdata.info.condition == c)
        return;
      userdata.info.condition = c;
    }
    ch.userConditionChanged(this, getEntryID(), c);
  }
  
  public Object processChat(Object a){
    synchronized(this){
      if(userdata.items.hasItems(15, 32) <= 0)
        return userdata.items;
    }
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 5;
    msg.msg = (String)a;
    
    ch.broadcastChatMessage(msg);
    
    synchronized(this){
      userdata.items.removeItem(15, 32, 1);
    }
    return userdata.items;
  }
  
  public void processTell(int eid, String s){
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 10;
    msg.msg = s;
    ch.proc.sendToPlayer(eid, getUserInfo().useridhash, msg);
  }
  
  public void processPartyTell(String s){
    PartyInfo pi = ch.partymanager.getPartyInfo(userdata.info.partyid);
    if(pi == null) return;
    
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 4;
    msg.msg = s;
    
    for(int i = 0; i < pi.num; i++){
      int eid = pi.memberAt(i);
      if(eid == 0 || eid == entryid) continue;
      ChannelServerEntry e = ch.getEntry(eid);
      if(e != null) try{
        e.term.onewayCommand(null, "partytell", msg);
      }catch(Exception e2){}
    }
  }
  
  public void processGuildTell(int uid[], String s) throws Exception{
    GuildData gd = (GuildData)getGuildData();
    if(gd == null) return;
    int mem[] = gd.toGuildInfo().members;
    int memsize = mem.length;
    int i;
    for(i = 0; i < memsize; i++)
      if(mem[i] == uidhash) break;
    if(i >= memsize) return;
    
    ChatMessage mychmsg = new ChatMessage();
    mychmsg.speaker = entryid;
    mychmsg.type = 2;
    mychmsg.msg = s;
    
    int c = 0;
    fo:for(int l = 0; l < uid.length; l++){
      for(i = 0; i < memsize; i++)
        if(mem[i] == uid[l]) break;
      if(i >= memsize) continue fo;
      ChannelServerEntry e = ch.getEntryByUserID(uid[l]);
      if(e != null){
        c++;
        try{
          ch.proc.sendToPlayer(e.getEntryID(), userdata.info.useridhash, mychmsg);
        }catch(Exception e2){}
      }
    }
    
    // Members not found on this channel are reached through the other channels
    if(c < uid.length){
      ChatMessage othchmsg = new ChatMessage();
      othchmsg.speaker = -1;
      othchmsg.type = 2;
      othchmsg.msg = s;
      othchmsg.guild = userdata.info.guild;
      othchmsg.uidhash = uidhash;
      othchmsg.name = userdata.info.name;
      ch.proc.processAllChChat(ch.chid, null, othchmsg);
      ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, othchmsg));
    }
  }
  
  public Object processAllChChat(Object a){
    synchronized(this){
      if(userdata.items.hasItems(15, 33) <= 0)
        return userdata.items;
    }
    
    ChatMessage myChMsg = new ChatMessage();
    myChMsg.speaker = entryid;
    myChMsg.type = 6;
    myChMsg.msg = (String)a;
    
    ChatMessage otherChMsg = new ChatMessage();
    otherChMsg.speaker = -1;
    otherChMsg.type = 6;
    otherChMsg.msg = (String)a;
    otherChMsg.uidhash = userdata.info.useridhash;
    otherChMsg.name = userdata.info.name;
    
    ch.proc.processAllChChat(ch.chid, myChMsg, otherChMsg);
    ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, otherChMsg));
    
    synchronized(this){
      userdata.items.removeItem(15, 33, 1);
    }
    return userdata.items;
  }
  
  public Object processGMAllChChat(Object a){
    if(!userdata.info.isGM() && !userdata.info.isGMAssistant()) return userdata.items;
    
    ChatMessage myChMsg = new ChatMessage();
    myChMsg.speaker = entryid;
    myChMsg.type = 7;
    myChMsg.msg = (String)a;
    
    ChatMessage otherChMsg = new ChatMessage();
    otherChMsg.speaker = -1;
    otherChMsg.type = 7;
    otherChMsg.msg = (String)a;
    otherChMsg.uidhash = userdata.info.useridhash;
    otherChMsg.name = userdata.info.name;
    
    ch.proc.processAllChChat(ch.chid, myChMsg, otherChMsg);
    ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, otherChMsg));
    
    return userdata.items;
  }
  
  public void processNotReplyable(Object arg){
    int eid = RaldelinUtil.argi(arg, 0);
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe != null){
      try{fe.term.onewayCommand(null, "non_replyable", new int[]{entryid, RaldelinUtil.argi(arg, 1)});}catch(IOException e){}
    }
  }
  
  public boolean startDuel(int self, int opponent, int bet, int[] rematchid, int type, int[] randequip) throws AmpedException{
    try{
      ChannelServerEntry op = ch.getEntry(opponent);
      ChannelServerEntry se = ch.getEntry(self);
      if(se == null || op == null) return false;
      
      GameRoomInfo gri = ch.createDuelGame(bet, self, rematchid, type, randequip);
      if(gri == null) return false;
      
      gri.members = new int[]{op.getEntryID(), se.getEntryID()};
      
      synchronized(se){
        se.term.onewayCommand(null, "duel_start", new Object[]{gri, opponent, bet});
        if(bet > 0) se.getUserData().items.addGameMoney(-bet/2);
      }
      synchronized(op){
        op.term.onewayCommand(null, "duel_start", new Object[]{gri, self, bet});
        if(bet > 0) op.getUserData().items.addGameMoney(bet/2);
      }
      
      ch.duelmanager.battleStarted(gri);
      return true;
    }catch(IOException e){return false;}
  }
  
  public void requestChallenge(int opponent){
    synchronized(this){
      try{term.onewayCommand(null, "duel_accept", opponent);}catch(IOException e){e.printStackTrace();}
    }
  }
  
  public Object progressMyRoomRank(){
    GameSetting.getSetting().enabledChallengeRank();
    return null;
  }
  
  public synchronized Object getMyRoomSetting(){
    MyRoomData mrd = ch.proc.getMyRoomStorage().getMyRoomDataWithoutUserData(userdata).myroomdata;
    return mrd.setting;
  }
  
  public void updateUserData(Object o){
    synchronized(this){
      try{
        term.onewayCommand(null, "update_userdata", o);
      }catch(IOException ioe){ioe.printStackTrace();}
    }
  }
  
  public Object inviteFriend(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
      return new Integer(2);
    }
    int uidhash = fe.getUserInfo().useridhash;
    UserRelations.Friend f = null;
    
    synchronized(this){
      UserRelations r = userdata.relations;
      int i = r.friendIndexOf(uidhash);
      if(i >= 0){
        f = r.friendAt(i);
        if(f.enabled) return new Integer(1);
      }
    }
    
    // The other side already lists us as a friend: accept right away
    if(f != null && fe.getUserData().relations.isFriend(userdata.info.useridhash))
    try{
      synchronized(this){
        term.onewayCommand(null, "friend_accepted", new Integer(uidhash));
        userdata.relations.addFriend(uidhash);
        
        UserRank ur = userdata.items.getUserRank(false);
        if(ur != null)
          ur.progress(2, userdata.relations.getFriendsNum());
      }
      return new Integer(0);
    }catch(IOException e){}
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "friend_invited", new Integer(entryid));}catch(IOException e){}
    }
    return new Integer(0);
  }
  
  public Object acceptFriend(int eid){
    int myuidhash = getUserInfo().useridhash;
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
    	return new AmpedException();
    }
    int fruidhash;
    synchronized(fe){
      fruidhash = fe.getUserInfo().useridhash;
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      
      UserData fud = fe.getUserData();
      fud.relations.addFriend(myuidhash);
      
      try{fe.term.onewayCommand(null, "friend_accepted", fud.relations);}catch(IOException e){}
    }
    
    synchronized(this){
      UserData ud = getUserData();
      ud.relations.addFriend(fruidhash);
      try{ch.proc.getUserDatabaseConnector().onewayCommand(null, "add_friend", new int[]{userdata.info.useridhash, fruidhash});}catch(Exception e){e.printStackTrace();}
      return ud.relations;
    }
  }
  
  public Object rejectFriend(int eid){
    int fruidhash = -1;
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
      return new Integer(2);
    }
    synchronized(fe){
      fruidhash = fe.getEntryID();
      if((fe.getEntryID()&0xFFFFFF) == 0)
        return new Integer(1);
      
      try{fe.term.onewayCommand(null, "friend_rejected", new Integer(getUserInfo().entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  public Object removeFriend(int f_uidhash, boolean master) throws Exception{
    boolean removed;
    
    synchronized(this){
      UserRelations r = getUserData().relations;
      removed = r.removeFriend(f_uidhash);
    }
    
    if(master){
      System.out.println("removeFriend:" +removed+ ",  f_uidhash = " +f_uidhash);
      
      MailMessage mm = new MailMessage();
      mm.from = uidhash;
      mm.to = f_uidhash;
      mm.time = System.currentTimeMillis();
      mm.message = "remove_friend";
      mm.presents = "command remove_friend";
      try{
        ch.proc.getUserDatabaseConnector().command("sendmail", mm);
      }catch(Exception ex){ex.printStackTrace();}
    }
    
    return null;
  }
  
  public Object addIgnore(int uidhash){
    UserRelations r;
    synchronized(this){
      r = getUserData().relations;
      r.addBlackList(uidhash);
      
      ch.setMyRoomOwnerRelations(userdata.info.useridhash, (UserRelations)r.clone());
    }
    
    return r;
  }
  
  public Object removeIgnore(int uidhash){
    UserRelations r;
    synchronized(this){
      r = getUserData().relations;
      r.removeBlackList(uidhash);
      
      ch.setMyRoomOwnerRelations(userdata.info.useridhash, (UserRelations)r.clone());
    }
    
    return r;
  }
  
  public Object inviteTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new Integer(2);
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "trade_invited", new Integer(entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  public Object acceptTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new AmpedException();
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      
      try{fe.term.onewayCommand(null, "trade_start", new Object[]{getUserData().info, getUserData().items});}catch(IOException e){}
      fe.startTrade(this);
    }
    synchronized(this){
      startTrade(fe);
      return new Object[]{fe.getUserData().info, fe.getUserData().items};
    }
  }
  
  public Object rejectTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new Integer(2);
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0)
        return new Integer(1);
      
      try{fe.term.onewayCommand(null, "trade_rejected", new Integer(getUserInfo().entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  void startTrade(ChannelServerEntry e){
    tradinguser = e;
    tradectx = new TradeContext();
  }
  
  public Object cancelTrade(){
    ChannelServerEntry fe = null;
    synchronized(this){
      fe = tradinguser;
      tradinguser = null;
      tradectx = null;
      if(fe == null) return null;
    }
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      try{fe.term.onewayCommand(null, "trade_canceled", null);}catch(IOException e){}
      fe.startTrade(null);
      return null;
    }
  }
  
  public Object updateTrade(Object o){
    ChannelServerEntry fe;
    TradeContext ftradectx;
    
    synchronized(this){
      if(tradinguser == null) return new AmpedException();
      fe = tradinguser;
      ftradectx = fe.tradectx;
    }
    
    if(o instanceof String){
      
    }else if(o instanceof Boolean){
      tradectx.finish = ((Boolean)o).booleanValue();
      if(checkFinishTrading()){
        finishTrading();
        return null;
      }
    }else if(o instanceof TradeContext){
      TradeContext t = (TradeContext)o;
      for(int i = 0; i < tradectx.item.length; i++)
        tradectx.item[i] = t.item[i];
      tradectx.gm = t.gm;
      tradectx.rm = t.rm;
      tradectx.finish = false;
      ftradectx.finish = false;
    }
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "trade_update", o);}catch(IOException e){}
    }
    
    return o;
  }
  
  public boolean checkFinishTrading(){
    TradeContext c1, c2;
    ChannelServerEntry fe;
    synchronized(this){
      c1 = tradectx;
      if(tradinguser == null) return false;
      fe = tradinguser;
    }
    UserItems i2;
    synchronized(fe){
      c2 = fe.tradectx;
      i2 = fe.getUserData().items;
    }
    if(c1.finish && c2.finish){
      // Both sides agreed: exchange the items on copies, then swap them in
      try{
        UserItems i1 = (UserItems)getUserData().items.clone();
        i2 = (UserItems)fe.getUserData().items.clone();
        
        _removeTradingItems(i1, c1);
        _removeTradingItems(i2, c2);
        _addTradingItems(i1, c2);
        _addTradingItems(i2, c1);
        
        synchronized(this){
          getUserData().items = i1;
        }
        synchronized(fe){
          fe.getUserData().items = i2;
        }
      }catch(Exception e){
        System.out.println("trade finish failed...");
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }
  
  private Object finishTrading(){
    ChannelServerEntry fe;
    synchronized(this){
      if(tradinguser == null) return new AmpedException();
      fe = tradinguser;
    }
    synchronized(this){
      try{
        tradinguser = null;
        term.onewayCommand(null, "trade_finished", null);
        term.onewayCommand(null, "update_userdata", userdata.items);
      }catch(IOException e){}
    }
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      try{
        fe.tradinguser = null;
        fe.term.onewayCommand(null, "trade_finished", null);
        fe.term.onewayCommand(null, "update_userdata", fe.userdata.items);
      }catch(IOException e){}
      return null;
    }
  }
  
  private void _removeTradingItems(UserItems i, TradeContext c){
    if(c.gm < 0)
      throw new RuntimeException("INVALID GAMEMONEY " + c.gm);
    if(i.getGameMoney() < c.gm)
      throw new RuntimeException("NOT ENOUGH GAMEMONEY " + i.getGameMoney() + " < " + c.gm);
    for(int l = 0; l < c.item.length; l++)
      if(c.item[l] != null)
        if(!i.removeItem(c.item[l]))
          throw new RuntimeException("TRADING ITEM NOT FOUND " + l);
    try{
      i.addGameMoney(-c.gm);
    }catch(Exception e){
      throw new RuntimeException(e.toString());
    }
  }
  
  private void _addTradingItems(UserItems i, TradeContext c) throws AmpedException{
    i.addGameMoney(c.gm);
    for(int l = 0; l < c.item.length; l++)
      if(c.item[l] != null)
        i.addItem(c.item[l]);
  }
}
