/*
 * Runs a defense-style stage rule: a shared energy pool starts at 50000, drains while group-5
 * players stay in contact, and drops by 5000 whenever one of them warps out after lingering three
 * seconds inside the goal radius. Each battle-phase tick of updateRule calls floorManager,
 * energyManager and goalManager in that order, so the drain uses the NPC count just measured.
 * goalManager resizes the goal radius from the nearest conducting player's distance, and bustered
 * uses that radius to weight kill scores. Remaining energy decides continues in checkGameover and
 * sets the time bonus at the end.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.data.GuardianData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemScriptEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class DefenseRule extends GuardianRule{

  GameSetting gs=GameSetting.getSetting();
  
  int energy;
  int timer;
  
  /**
   * Per-kill score multiplier in percent, filled by bustered at index busterednum, in step with
   * busteruid and bustered, and copied into the record in modes 10 and 21.
   */
  public short buster_rate[]=new short[100];

  public DefenseRule(int epid,GuardianData.Episode ep_) {
    super(epid,ep_);
  }
    
  void adjust_bustered_array() {
    super.adjust_bustered_array();
    // Keeps buster_rate at least as long as busteruid, so bustered can write
    // buster_rate[busterednum] without running past the end.
    if(busteruid.length>buster_rate.length) {
      buster_rate=RaldelinUtil.extendArray(buster_rate,busteruid.length);
    }
  }
  
  public void processRuleEvent(int id,Object src,Object dst) {
    super.processRuleEvent(id,src,dst);
    switch(id) {
    case 16:
      // Only in mode 3 is the current energy pushed to panel slot 13.
      if(mode==3)
        stage.sendEvent(StagePanelEvent.create_4
          (-1,13,energy));
      break;
    }
  }
  
  /**
   * 戦闘フェース進行プロシージャ.
   * ルール操作による戦闘フェース進行を制御する.
   */
  public void updateRule() {
    switch(mode) {
    case 0: /* ステージ準備中 */
      
      // 初期設定
      energy=50000;
      // Starts the drain clock at stage time, so energyManager counts 20 ms steps from here.
      updateTime=stage.getTime();
      break;
    case 1:
      // setGoal runs once, on the first battle tick while the stage is still in phase 0.
      if(stage.getPhase()==0) {
        setGoal();
        stage.setPhase(1); // ステージ開始を宣言
      }
      

      // Order matters: floorManager recounts npc_count before energyManager drains by it.
      floorManager();
      energyManager();
      goalManager();

      break; /* 戦闘フェース */
    case 10: //モデルから拾っていっても良いが
    
      // 敵撃破数の集計
      
      rec.enemy=bustered;
      rec.busteruid=busteruid;
      rec.buster_rate=buster_rate;
      
      break;    
    case 21:
      // Scales energy to 0..100000 and then divides by 100, giving 0..1000; e.g. 25000 energy
      // gives 50000, then 500.
      timebonus=(int)(energy/50000.0f*100000);
      timebonus/=100;
      System.out.println("timebonus:"+timebonus);
      ItemModel goal=(ItemModel)stage.getModel("goal");
      ItemScriptEvent ise=ItemScriptEvent.create(goal,"close",0,null);
      if(ise!=null)
        goal.sendEvent(ise);
      rec.buster_rate=buster_rate;
      break;
    }
    super.updateRule();
  }
  
  protected void checkGameover() {

    // 既にゲームオーバーは済んでいるので
    // モードを見て何もしない
    if(mode==2 || mode==3) {
      return;
    }
    
    // 既にゲーム終了しているので
    // ここから先は起動されない.
    if(mode>=10) {
      return;
    }
    
    // プレイヤー全員が死んでいない、かつ
    // エネルギーが残っている場合は
    // そもそも処理を抜ける.
    if(!isAllPlayerDead() && energy>0) {
      return;
    }
    // Energy as a fraction of the 50000 start; the 0.05 limit means at least 2500 energy is needed
    // to offer a continue.
    float rate=(float)energy;
    rate/=50000.0f;
    boolean canContinue=rate>=0.05f;
    
    // エネルギーが5%以上残っていればコンティニュー待ちへ移行
    if(canContinue && mode==1 && continueTicket>0) {
      // ゲームオーバー扱い

      // モードを２にして
      // コンティニュー待ち受け時間を設定
      // そしてコンティニューカウントを表示
      mode=2; //コンティニュー待ち受け
      // The continue input window closes 15000 ms after the current rule time.
      continueInputWaitTime=time+15000;
      server.stage.sendEvent
      (StagePanelEvent.create_2(masterid,6,continueTicket));
    }else {
      // ゲーム失敗扱いならリザルトモードに
      mode=10;
    }
  }

  /**
   * メガフォースメンバーにMFSが居なければ
   * ランダムな枠をMFSに置き換える.
   */
  public void changeMegaForceMembers(int sup[]) {
    // A negative index means the MFS id is absent; one slot chosen at random is then overwritten,
    // so sup must not be empty.
    if(RaldelinUtil.indexOf(sup,NPCInfo.id("MFS",0))<0) {
      sup[(int)(Math.random()*sup.length)]=NPCInfo.id("MFS",0);      
    }
  }

  // 守るべき物体の半径
  // (最小半径と最大半径、ゴール半径(インベーダー高さ)から
  // 時間経過とともに増えてく半径。)
  float goal_r=1.0f;
  
  // 直近のゴール半径ポインタ
  float tuch_goal_r;
  
  // 直近のゴール半径を更新した時刻
  int tuch_goal_time=0;
  
  // 次回のゴール範囲制御機能を起動する時間の指定
  int nexttime_goalmanager;

  // 最小半径
  private static final float MIN_GOAL_R=1.0f;

  // 最大半径
  private static final float MAX_GOAL_R=5.5f;
  
  // 半径拡大を許可する時間
  // (ミリ秒)
  private static final int WAIT_EXPANTION_TIME=5000;
  
  // ゴールアイテム
  ItemModel goal=null;
  
  /**
   * ゴール範囲の設定・管理を行う.
   * ※ゴール範囲内にプレイヤーが間を置かず入っている場合、
   * 半径は拡大されない.
   * ※ゴール範囲内のプレイヤーを押し返すような挙動が
   * 起こった場合、半径は縮小される.
   */
  private void goalManager() {
    
    // 設定時間以上非接触の場合は半径を大きくさせる
    float dt=time-tuch_goal_time-WAIT_EXPANTION_TIME;
    // Expansion starts only after WAIT_EXPANTION_TIME has passed since the last touch and grows
    // 0.5 per second from the last sent radius; e.g. 3000 ms past the wait gives tuch_goal_r+1.5,
    // capped at MAX_GOAL_R.
    if(dt>0) {
      // 最大半径を越えないように半径を設定
      goal_r=Math.min(MAX_GOAL_R,tuch_goal_r+0.5f*(dt/1000));
    }
    
    // ゴール範囲に管理機能を返す時間でなければ
    // 機能を休眠
    if(nexttime_goalmanager>time) return;
    
    // 次回検査時間をインターバルだけ延長
    nexttime_goalmanager=time+100;
    
    // ゴールに向かう最も近いプレイヤーとの距離の間に範囲を設定
    float min_rsq=100000f; // 近いところを検出するので最大値を入れておく
    // With no conducting player min_rsq stays at 100000, so min_r comes out near 316 and the
    // widening branch below is taken.
    AmpedModel ams[]=stage.getMFPlayers();
    // Stops at the first null slot, so the player array is read as packed at the front.
    for(int i=0;i<ams.length && ams[i]!=null;i++) {
      PlayerModel pm=(PlayerModel)ams[i];
      boolean check=pm.checkConduct();
      if(check==true) {
        // Zeroing y measures horizontal distance only; v is reused on every call.
        Vector3D.velocity(pm.pos,goal.pos,v).y=0;
        float rsq=v.lengthSq();
        if(rsq<min_rsq) {
          min_rsq=rsq;
        }
      }
    }
    
    // 設定範囲値の計算
    // 現在のゴール半径と最小半径をチェックを行う
    float min_r=(float)Math.sqrt(min_rsq);
    // Keeps the radius 0.2 inside the nearest player, but never below MIN_GOAL_R.
    min_r=Math.max(MIN_GOAL_R,min_r-0.2f);
    
    // 設定内容に応じて設定するかしないかを決める
    if(min_r<goal_r) { // 現在のゴール半径から狭める
    }else if(min_r==goal_r) {
      // 現在のゴール半径と等しい場合
      // 3秒以上経過していれば更新しても良いこととする
      if((time-tuch_goal_time)>=3000) {
      }else {
        // 設定しない場合無条件に抜ける
        return;
      }
    }else {
      // 現在のゴール半径が最小半径の場合は
      // 少しずつ広げる (1秒待機)
      if(goal_r==MIN_GOAL_R) {
        // At the minimum radius, with the nearest player farther out, goal_r creeps up by 0.05 per
        // check but is sent only once 1000 ms have passed since the last touch.
        goal_r+=0.05f;
        if((time-tuch_goal_time)<1000) {
          return;
        }
        // そのまま設定する
        min_r=goal_r;
      }else {
        // 上記命令以外はすべて無条件に抜ける
        return;
      }
    }
    
    // 半径設定
    goal_r=min_r;
    ItemScriptEvent ise=ItemScriptEvent.create
      (goal, // アイテムモデル
        "tuchPlayer", // スクリプト名
        (int)(min_r*1000), // int2値 (半径を1000倍)
        null
        );
    // スクリプトイベントを毎回生成可能とは限らないので
    // 判断してから処理させる.
    if(ise!=null) {
      goal.sendEvent(ise);
      // The touch is recorded only when the event was sent, and the next check then waits 500 ms
      // instead of 100.
      nexttime_goalmanager=time+500;
      tuch_goal_r=min_r;
      tuch_goal_time=time;
    }    
  }
  
  // エネルギー更新時刻
  int updateTime;
  
  // エネルギー量の設定＆管理
  int old_energy;
  private void energyManager() {
    if(mode==22) { // タイムアップ済み
      return;
    }
    
    // エネルギーの千の位が変わったらログ出力
    if(old_energy/1000%10!=energy/1000%10) {
      System.out.println("energy:"+energy+", npc_count:"+npc_count);
    }

    // エネルギー更新 (20ミリ秒ごとに接触中NPC数だけ減少)
    old_energy=energy;
    int diff=stage.getTime()-updateTime;
    // Drains in whole 20 ms steps and advances updateTime only by the steps used, so leftover
    // milliseconds carry over; e.g. diff 65 with 3 NPCs removes 9 energy and keeps 5 ms.
    int fc=diff/20;
    if(fc>0) {
      if(npc_count>0) energy=Math.max(0,energy-fc*npc_count);
      updateTime+=20*fc;
    }
  }

  // ゴール範囲内に入った時刻のテーブル
  private Inttable onInfo=new Inttable();
  
  // 敵キャラの制御.
  // -> ゴール範囲に触れて一定時間経過するとワープアウトする処理
  private int npc_count; // NPCの数
  private void floorManager() {
    
    if(mode==22) {
      return;
    }
    
    // Reset every tick, so it counts only group-5 players in contact now; it stays 0 when the goal
    // is missing or not judging.
    npc_count=0;
    ItemModel goal=(ItemModel)stage.getModel("goal");
    if(goal!=null && goal.isJudgment(0)) {
      
      int num=stage.getModelNum();
      int time=stage.getTime();
      // The inside test uses a radius 0.5 smaller than goal_r, squared to compare with lengthSq.
      float sqr_goal=goal_r-0.5f;
      sqr_goal=sqr_goal*sqr_goal;
      for(int i=0;i<num;i++) {
        AmpedModel m=stage.modelAt(i);
        if(m instanceof PlayerModel) {
          PlayerModel pm=(PlayerModel)m;
          if(pm.getGroup()==5) {
            
            // 現在接触しているか否かの判定
            boolean check=pm.checkConduct();
            if(check) npc_count++;
            
            // プレイヤーとゴールのｙをそろえて範囲内かどうかを判定
            Vector3D.velocity(pm.pos,goal.pos,v).y=0;
            // Leaving the range clears the entry time, so the three-second count restarts on
            // re-entry.
            if(v.lengthSq()>sqr_goal) {
              
              // 範囲外の場合
              onInfo.remove(pm.getID());
              
            }else {
              // 範囲内の場合

              // 範囲内に入った時刻を取得
              Integer in_time=(Integer)onInfo.get(pm.getID());
              // The first tick inside only records the time; warp-out also needs state bit 1,
              // contact, and 3000 ms since entry.
              if(in_time==null) {
                // 値が無ければ無条件に登録
                onInfo.put(pm.getID(),time);
              }else if(
                (pm.state&1)!=0
                  && check==true // 接触中の場合カウントを開始
                  && (time-in_time)>=3000 // ３秒たってもそのまま
                ) {
                // ワープアウト処理実施
                gs.println("ワープアウト id:"+pm.getID()+", "+pm.getName());
                // Turns off collisions, ends the AI and fires script event -111 on the NPC before
                // charging energy.
                pm.collisionMask(0);
                ((AiController)pm.ctr).isEnd();
                PlayerEvent pe=PlayerScriptEvent.create
                  (pm,-111,0,null);
                pm.sendEvent(pe);
                int rare=getRare(pm.npcid);
                // Every list index, including -1 for an unknown npcid, costs 5000 energy, floored
                // at zero.
                switch(rare) {
                case 2:
                  energy=Math.max(0,energy-5000);
                  break;
                case 3:
                  energy=Math.max(0,energy-5000);
                  break;
                default:
                  energy=Math.max(0,energy-5000);
                  break;
                }
                stage.sendEvent(StagePanelEvent.create_4
                  (-1,13,energy));
              }
            }
          }
        }
      }
    }
  }
   
  /** 敵キャラ情報の戻り値用バッファ */
  private int enemy_info[]=new int[2];
  private int ext_info[]=new int[4];
  private static final int nextCount[]=new int[] {2,6,12};
  
  /**
   * 次の敵キャラを設定するためのルールを記述する.
   * nullを返した場合のみ設定が一時とまる.
   * @return 敵キャラコード
   */
  public int[] nextEnemyInfo() {
    
    // 残り時間が10秒以下の場合は何も起動させない
    int rest=stage.getCountDown();
    // No spawns in the last 10000 ms of the countdown.
    if(rest<=10000) return null;
    
    // One roll picks the list: under 0.02 tries list 3, under 0.1 list 2, under 0.17 list 1,
    // otherwise list 0; if a condition fails, the same roll falls through to the next test.
    // ext_info counts spawns per list, and lists 2 and 3 are walked in order by that count.
    float r=KMath.rndf();
    int sel=0;
    int idx=0;
    // ESRはかなり居なくなってから出る
    if(r<0.02f && ext_info[3]<ep.enemylist[3].npc.length && (ext_info[0]+ext_info[1])>=15) {
      sel=3; /* ESR固定 */
      idx=ext_info[sel];
    }else if(r<0.1f
      && ext_info[2]<ep.enemylist[2].npc.length
      && (ext_info[0]+ext_info[1])>=nextCount[ext_info[2]]) {
      // List 2 opens after 2, 6 and 12 spawns from lists 0 and 1 combined, as set in nextCount.
      sel=2; /* EN */
      idx=ext_info[sel];
      if(idx>0) {
        int npc=ep.enemylist[sel].npc[idx-1];
        AmpedModel m=stage.getNPCModel(npc);
        // If the previous list-2 NPC is still on stage, a normal enemy is chosen at random and
        // counted under list 0.
        if(m!=null) sel=0; /* 前回発生タイプが居残っていた場合はノーマルに */
      }
    }else if(r<0.17f) {
      sel=1; /* MF固定 */
    }
    
    if(sel<=1) {
      // ノーマルは完全ランダム.
      idx=KMath.rndi(ep.enemylist[sel].npc.length);
    }
    
    // 戻り内容
    ext_info[sel]++;
    enemy_info[0]=ep.enemylist[sel].npc[idx];
    // Returns the same buffer on every call with only slot 0 set, so callers must read it before
    // the next call.
    return enemy_info;
  }

  public ItemInfo getDropItemInfo() {
    // Only the first drop item is offered, and none while enemycurs is 0.
    if(dropItemlist!=null && enemycurs!=0) return dropItemlist[0];
    return null;
  }
  
  public void escaped(int npcid) {
    super.escaped(npcid);
  }

  public void bustered(Object src,PlayerModel dst,int uid,int npcid) {
    adjust_bustered_array();
    busteruid[busterednum]=uid;
    bustered[busterednum]=npcid;
    
    float rate=1.0f;
    if(src instanceof PlayerModel && dst instanceof PlayerModel) {
      PlayerModel pm=(PlayerModel)src;
      PlayerModel dpm=(PlayerModel)dst;

      // 攻撃者との距離を計算
      float len=pm.pos.length(dpm.pos);
      // 距離から倍率を算出
      len=KMath.clamp(len,1,6);
      // Attacker distance clamped to 1..6 gives a rate of 0.5..3.0; e.g. 2 units gives 1.5.
      rate=3.0f/len;
      
      // 要塞(ゴールアイテムを要塞に見立てる)との距離も計算する
      len=goal.pos.length(dpm.pos);
      float rate1=rate;
      // 範囲との距離を算出 (3～6までにまるめ、遠い方が倍率は大きくなる)
      len=KMath.clamp(len-goal_r,3,6);
      // 倍率は1.0～1.5
      rate*=1+0.5f*(len-3)/3;
    }
    // Target distance from the goal edge, clamped to 3..6, scales the rate by 1.0..1.5; e.g. 1.5
    // times 1.5 gives 2.25, stored as 225. Non-player sources keep 100.
    int srate=(int)(100*rate);
    buster_rate[busterednum]=(short)srate;
    busterednum++;

    // デフォルト撃破スコアを計算
    NPCInfo ni=GameSetting.getSetting().getNPCInfo(npcid);
    // Integer math: a base bonus of 200 at rate 225 adds 450.
    int bonus=ni.bonus*srate/100;
    score+=bonus;
    Object o[]=new Object[] {dst.getID(),ni.bonus,srate};
    // Event 95 carries the target id, the base bonus and the rate in percent.
    stage.sendEvent(BasicAmpedEvent.create(-1,95,o));
  }

  public int calc_getscore(GuardianRecord rec,int useridhash) {
    if(rec.type!=0) {
      // Records with a non-zero type earn 66 percent of the stored score, truncated.
      return rec.score*66/100;
    }else {
      int score=0;
      for(int l=0;l<rec.enemynum;l++) {
        // Negative entries are skipped; each kill's bonus is scaled by its own stored rate.
        if(rec.enemy[l]>=0) {
          int bonus=GameSetting.getSetting().getNPCInfo(rec.enemy[l]).bonus;
          // バスターレートを反映 (撃破ごとに計算する)
          bonus*=rec.buster_rate[l];
          bonus/=100;
          score+=bonus;
        }
      }
      score+=rec.timebonus;
      // Each continue removes 10 percent; e.g. 2 continues keep 80 percent.
      score=(int)(score*(1-0.1f*rec.continueCount));
      return score;
    }    
  }
  
  
  /**
   * NPCが属する敵リストの番号を返す.
   * @param npcid NPCのID
   * @return 敵リストの番号 (見つからなければ-1)
   */
  private int getRare(int npcid) {
    // Returns the first list that holds npcid, scanning lists in order.
    for(int i=0;i<ep.enemylist.length;i++) {
      for(int j=0;j<ep.enemylist[i].npc.length;j++) {
        int nid=ep.enemylist[i].npc[j];
        if(nid==npcid) return i;
      }
    }
    return -1;
  }
  
  private void setGoal() {
    AmpedStageData.Entry entry=stage.data.getEntry("goal");

    String option="scp=-1001;";
    ItemModel im=stage.addItem(entry.loc.x,entry.loc.y,entry.loc.z,
      entry.dir,"/stage/guardian/data/megaforce.scm",option,0, 0.0f,0.0f,0.0f);
    // The name "goal" is the key that getModel and itemScript use to find this item elsewhere in
    // the rule.
    im.name="goal";
    stage.itemScript("goal","open");

    nexttime_goalmanager=time+500;
    tuch_goal_r=1.0f;
    // Putting the touch time 5000 ms ahead, on top of goalManager's 5000 ms wait, delays radius
    // growth until about 10000 ms after setup.
    tuch_goal_time=time+5000;
    goal=im;
  }  
}
