/*
 * Scores a mass-buster stage on top of GuardianRule. Each bustered NPC adds its bonus to the score
 * and to the bustered and busteruid arrays. It also updates the buster's slot in senddata with MP
 * and power, and broadcasts a copy as event 95. Event 0x04 clears the modifier granted at full
 * power. Picked keys extend the time limit through addtime, which is broadcast as event 144.
 */
package ga2.stage;

import ga2.data.GuardianData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.StagePanelEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;

public class MassBusterRule extends GuardianRule{
  //制限時間への加算時間
  int addtime;
  
  //マトリクス毎のドロップアイテム
  ItemInfo[] dropitem;
  
  /**
   * One progress slot per player entry. The first bustered call creates the array, and indexSearch
   * claims slots by uid, so indexSearch needs the array to exist first.
   */
  BusteredSendData[] senddata;
  
  
  /**
   * Buster progress for one player. uid and busterid are written as signed packed ints and the
   * other four as unsigned ones, so readExternal must read the same six fields in the same order.
   */
  public static class BusteredSendData implements Externalizable{
    public int uid;
    public int mp;
    public int busterid;
    public int buster;
    public int fid;
    public int power;
    public BusteredSendData clone(){
      BusteredSendData c = new BusteredSendData();
      c.uid = this.uid;
      c.mp = this.mp;
      c.busterid = this.busterid;
      c.buster = this.buster;
      c.fid= this.fid;
      c.power = this.power;
      return c;
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      StreamTool.writeSignedPackedInt(uid, out);
      StreamTool.writePackedInt(mp, out);
      StreamTool.writeSignedPackedInt(busterid, out);
      StreamTool.writePackedInt(buster, out);
      StreamTool.writePackedInt(fid, out);
      StreamTool.writePackedInt(power, out);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      uid = StreamTool.readSignedPackedInt(in);
      mp = StreamTool.readPackedInt(in);
      busterid = StreamTool.readSignedPackedInt(in);
      buster = StreamTool.readPackedInt(in);
      fid = StreamTool.readPackedInt(in);
      power = StreamTool.readPackedInt(in);
    }
  }
  public MassBusterRule(int epid, GuardianData.Episode episode) {
    super(epid, episode);
    
    maxenemygauge = 1000;
    bustered = new int[50000];
    busteruid = new int[50000];
  }

  @Override
  public void bustered(Object src, PlayerModel dst, int uid, int npcid) {
    if(senddata == null){
      senddata = new BusteredSendData[server.getPlayerEntryNum()];
      for(int i = 0;i < senddata.length;i++){
        senddata[i] = new BusteredSendData();
      }
    }
    // A zero uid means no player: nothing is logged or scored, but the table above is still
    // created.
    if(uid == 0)return;
    NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
    busteruid[busterednum] = uid;
    bustered[busterednum++] = npcid;
    score += ni.bonus;
    Object[] o = new Object[2];
    o[0] = ni.bonus;
    o[1] = getSendData(uid, dst.getID());
    stage.sendEvent(BasicAmpedEvent.create(-1, 95, o));
  }
  private BusteredSendData getSendData(int uid, int busterid){
    int i = indexSearch(uid);
    if(i != -1){
      stateUpdate(i, busterid);
      // A copy is sent, so later updates to the slot do not change the event's data.
      return senddata[i].clone();
    }else{
      return null;
    }
  }
  
  /**
   * MP below MAXMP gains ep.busteredmp clamped to [0, MAXMP], and MP at or above the cap is
   * reported as is. Power that reached 100 drops to 0 on the next bust. While fid holds a modifier
   * id, power does not grow.
   */
  private void stateUpdate(int i, int busterid){
    BusteredSendData s = senddata[i];
    s.busterid = busterid;
    s.buster ++;
    for(int l = 0;l < senddata.length;l++){
      PlayerModel pm = server.playerEntryAt(l).player;
      if(!pm.isDead() && s.uid == pm.getUserInfo().useridhash){
        if(pm.MP >= pm.getStagePlayData().MAXMP)s.mp = pm.MP;
        else s.mp = KMath.clamp(pm.MP + ep.busteredmp , 0, pm.getStagePlayData().MAXMP);
        if(s.power == 100){
          s.power = 0;
        }
        if(s.fid == 0){
          // Integer step: with powermax 3, busts give 33, 66, 99, then 132 clamped to 100, and
          // that bust takes a new modifier id from the player.
          s.power += 100/ep.powermax;
          if(s.power >= 100){
            s.power = 100;
            s.fid = pm.nextModifierID();
          }
        }
        break;
      }
    }
  }
  @Override
  public void processRuleEvent(int id, Object src, Object dst) {
    int[] buf;
    int i;
    switch(id){
      // src is {uid, modifier id}. fid is cleared only when it matches, so an id that no longer
      // matches changes nothing.
      case 0x04:
        buf = (int[])src;
        i = indexSearch(buf[0]);
        if(i == -1 || buf.length < 2 || senddata[i].fid != buf[1])break;
        senddata[i].fid = 0;
        break;
      default:
        super.processRuleEvent(id, src, dst);
    }
  }
  /**
   * Returns uid's slot, or else claims the first empty slot (uid 0), or else -1. For slots [A, 0,
   * B, 0], B gives 2 and C claims 1.
   */
  private int indexSearch(int uid) {
    int next = -1;
    if(uid == 0)return -1;
    for(int i = 0;i < senddata.length;i++){
      if(senddata[i].uid == uid){
        return i;
      }else if(senddata[i].uid == 0){
        if(next == -1){
          next = i;
        }
      }
    }
    if(next != -1){
      senddata[next].uid = uid;
      return next;
    }else{
      return -1;
    }
  }
  
  /**
   * Entry 0 rebuilds and shuffles the list, and other entries read the list from the last entry-0
   * call. For busterednum 7, five enemies and cpmax 3, the cursors are 2, 3 and 4.
   */
  public ItemInfo getDropItemInfo(int entry, int breakdown) {
    if(ep.ruletype == 1){
      return null;
    }
    if(breakdown < 0 || breakdown >= ep.cpMaxCount.length)return null;
    int cpmax;
    if(breakdown < ep.cpMaxCount.length){
      cpmax = ep.cpMaxCount[breakdown];
    }else{
      cpmax = ep.cpMaxCount[0];
    }
    if(entry < 0 || entry >= cpmax)return null;
    if(entry == 0){
      if(ep.cpMaxCount.length > breakdown){
        cpmax = ep.cpMaxCount[breakdown];
      }else{
        cpmax = ep.cpMaxCount[0];
      }
      dropitem = new ItemInfo[cpmax];
      int itemcurs = busterednum % this.getEnemyNum();
      for(int i = 0;i < dropitem.length;i++){
        dropitem[i] = getDropItemInfo(itemcurs);
        itemcurs++;
      }
      for(int i = 0;i < cpmax;i++){
        ItemInfo wk = dropitem[i];
        int r = KMath.rndi(dropitem.length - 1);
        dropitem[i] = dropitem[r];
        dropitem[r] = wk;
      }
    }
    return dropitem[entry];
  }
  @Override
  public void pickedKey(int count) {
    // Small parties get more per key, truncated back to int: one player turns 3 into 4, and two
    // players keep 3 (3.6).
    switch(this.senddata == null ? server.getPlayerEntryNum() : this.senddata.length){
    case 1:
      count *= 1.4f;
      break;
    case 2:
      count *= 1.2f;
      break;
    default:
    }
    super.pickedKey(count);
    // Time is only added while the countdown is still running: 1000 per count. If the countdown
    // then exceeds the limit, addtime is lowered by the excess.
    if(stage.getCountDown(addtime) > 0){
      addtime += (count * 1000);
      if(stage.getCountDown(addtime) > stage.getTimeLimit()){
        addtime += (stage.getTimeLimit() - stage.getCountDown(addtime));
      }
      server.stage.sendEvent(BasicAmpedEvent.create(-1, 144, addtime));
    }
  }
  public int getAddTime() {
    return addtime;
  }
  /**
   * With all players dead, mode 1 with a continue ticket waits 15000 for a continue and shows
   * masterid the ticket count. Any other mode below 10, except 2 and 3, ends at mode 10.
   */
  protected void checkGameover() {
    if(mode == 2 || mode == 3 || mode >= 10)return;
    if(!isAllPlayerDead())return;
    if(mode == 1 && continueTicket > 0){
      mode = 2;
      continueInputWaitTime = time + 1000 * 15;
      server.stage.sendEvent(StagePanelEvent.create_2(masterid, 6, continueTicket));
      return;
    }else{
      mode = 10;
      return;
    }
  }
  @Override
  public int getVictoryHealingHP(int hp) {
    return hp * 5 / 100;
  }
}
