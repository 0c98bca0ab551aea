/*
 * Runs an arcade run as a chain of talk events and guardian stage battles on a local stage server.
 * setArcadeScene builds an ArcadeTaskChain, which resets stageid, the character roster and the
 * ArcadeRecord, and then starts the first event. Each event ends, through the finish handler and
 * the event task's shutter wait, in startStage, and each stage's nextStage starts either the next
 * event or the next stage. The playerinfo array and selectPlayeridx decide which NPC character the
 * single local entry plays, and ArcadeRule swaps characters on death and handles continues and
 * game over. Scores, clear times, defeat rates and combo levels go into the chain's ArcadeRecord.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TitleScene;
import ga2.data.AmpedStageData;
import ga2.data.ArcadeData;
import ga2.data.EventSceneData;
import ga2.data.GuardianData;
import ga2.data.Speach;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.task.GameServerTask;
import ga2.stage.task.StageServerTask;

import raldelin.gfx.GLRegistry;
import raldelin.kwt.Container;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.TimerEvent;
import raldelin.scp.KClass;
import raldelin.util.AdjustableClock;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class ArcadeScene extends StageConnector.Local {

  /**
   * Last challenge record received in a stage panel event with subid 15, 16 or 19; static and
   * volatile, so all instances share one value and writes are visible across threads.
   */
  public static volatile ChallengeRecord challengerec;

  GameSetting set = GameSetting.getSetting();

  ArcadeTaskChain chain;
  /**
   * Arcade mode index passed to GameSetting.getArcade; mode 0 holds the last character back for
   * the final stage. Inside ArcadeRule the name mode means the rule's own field instead.
   */
  int mode;
  /**
   * Index of the current step, used for both adata.stage and adata.event; the ArcadeTaskChain
   * constructor resets it to 0.
   */
  int stageid;
  ArcadeData adata;
  EventSceneData evdata;
  GuardianData.Episode epdata;
  /**
   * Set by processStageSetup and cleared by updateStage once it has opened the talk panel, so the
   * talk starts once per setup; ArcadeEventTask.startTask clears it too.
   */
  boolean init;
  /**
   * One slot per adata.playerid: 0 is selectable, -1 is a lost character, and a larger value holds
   * the character back until stageid reaches it.
   */
  int[] playerinfo;
  int selectPlayeridx;

  /**
   * Run when the current event ends; eventFinished and processAmpedEvent clear it before running
   * it.
   */
  Runnable finishhandler;

  /**
   * Talk script of the pending event, consumed by updateStage.
   */
  KClass talk;
  TalkPanel talkPanel;
  TalkPanel talkPanel2;

  /**
   * Order matters: mode and adata must be set before the ArcadeTaskChain constructor, which reads
   * both, and entryid 10000 is the entry every login, user data lookup and model search in this
   * class uses.
   */
  public void setArcadeScene(int mode) {
    this.mode = mode;
    adata = set.getArcade(mode);

    entryid = 10000;

    chain = new ArcadeTaskChain();
    chain.startEvent(adata.event[stageid]);
  }

  /**
   * The array keeps its first size on later calls. In mode 0 the last slot gets
   * adata.stage.length, so checkPlayerData skips it on earlier stages and its special case picks
   * it on the final one.
   */
  void makePlayerInfo() {
    if (playerinfo == null) playerinfo = new int[adata.playerid.length];
    for (int i = 0; i < playerinfo.length; i++) playerinfo[i] = 0;
    if (mode == 0) {
      //最後のキャラは最終ステージ用に取っておく
      playerinfo[playerinfo.length-1] = adata.stage.length;
    }
  }

  /**
   * Moves selectPlayeridx to the next selectable character, scanning once around the roster from
   * the current index, and returns false when none is left. Example: playerinfo {-1, 0, 0},
   * selectPlayeridx 0, stageid 1: slot 0 is skipped and slot 1 holds 0, so the scan stops there
   * and returns true.
   */
  boolean checkPlayerData() {
    // Final stage of mode 0 with the held-back character unused: it is chosen directly and its
    // slot set to 0, so this branch runs only once.
    if (mode == 0 && stageid == adata.stage.length-1 && playerinfo[playerinfo.length-1] == adata.stage.length) {
      //イージーモードの最終ステージはラストキャラのみ
      selectPlayeridx = playerinfo.length-1;
      playerinfo[selectPlayeridx] = 0;

      GameSetting.getSetting().println("イージーモードの最終ステージはパンパースを選択");
      return true;
    }

    //終了済みのキャラはスキップ
    boolean alive = false;
    int i = 0;
    for (; i < playerinfo.length; i++,selectPlayeridx++) {
      if (selectPlayeridx >= playerinfo.length) selectPlayeridx = 0;
      GameSetting.getSetting().println("playerinfo["+selectPlayeridx+"]:"+playerinfo[selectPlayeridx]);
      // Values from 0 up to stageid count as alive, but only 0 stops the scan; other alive values
      // wait for the reset below.
      if (playerinfo[selectPlayeridx] >= 0 && playerinfo[selectPlayeridx] <= stageid) {
        alive = true;
        if (playerinfo[selectPlayeridx] == 0) break;
      }
    }
    // After a full pass the loop's last increment can leave the index one past the end.
    if(selectPlayeridx >= playerinfo.length) selectPlayeridx = 0;
    if (!alive) {
      GameSetting.getSetting().println("checkPlayerData GameOver:"+selectPlayeridx);
      return false;
    }

    // A full pass found living characters but none at 0: they are all reset to 0 and the scan is
    // repeated, which now stops on one of them.
    if (i == playerinfo.length) {
      GameSetting.getSetting().println("一巡したので使用済みキャラリセット");
      for (i = 0; i < playerinfo.length; i++,selectPlayeridx++) {
        if(selectPlayeridx >= playerinfo.length) selectPlayeridx = 0;
        if (playerinfo[selectPlayeridx] >= 0 && playerinfo[selectPlayeridx] <= stageid) {
          playerinfo[selectPlayeridx] = 0;
        }
        GameSetting.getSetting().println("checkPlayerData playerinfo["+selectPlayeridx+"]:"+playerinfo[selectPlayeridx]);
      }
      return checkPlayerData();
    }
    return true;
  }

  public void setPlayerindex(int idx) {
    selectPlayeridx = idx;
  }
  public int getPlayerindex() {
    return selectPlayeridx;
  }
  public int[] getPlayerList() {
    return playerinfo;
  }
  public int getMode() {
    return mode;
  }

  /**
   * Returns null on game over; otherwise builds login data for the selected character's NPC id and
   * passes it through updateUserData.
   */
  UserData setPlayerData() {
    if (!checkPlayerData()) {
      //ゲームオーバー
      return null;
    }
    int npcid = adata.playerid[selectPlayeridx];
    UserData userData = getUserData(npcid);
    updateUserData(userData);
    return userData;
  }

  @Override
  public void setEventScene(int eid) {
    chain.startEvent(eid);
    login();
  }

  //ログイン時に渡すユーザーデータ作成
  UserData getUserData(int npcid) {
    // Starts from test user data and replaces its info with the NPC's info, a hash of the NPC name
    // as user id hash and the shared entryid.
    UserData ud = UserData.getTest("arcade");
    ud.info = GameSetting.getSetting().getNPCInfo(npcid);
    ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);
    ud.info.entryid = entryid;
    return ud;
  }

  public ArcadeRecord getRecord() {
    return chain.getRecord();
  }

  /***
   *アーケードモードタスクチェイン
   ***/
  public class ArcadeTaskChain {
    /**
     * Created once per chain, so one record covers the whole run.
     */
    ArcadeRecord record;
    /**
     * Continues left for the whole run; each ArcadeRule reads it when built and a confirmed
     * continue decrements it.
     */
    int continueTicket = 3;
    /**
     * Event task state: 0 waits for the finish handler, 1 asks clients to close the shutter, 2
     * waits for it, -1 done.
     */
    int eventMode;

    /**
     * Resets stageid and the roster before the record and a new local StageServer are built; the
     * server gets one repop slot per character.
     */
    public ArcadeTaskChain() {
      stageid = 0;
      makePlayerInfo();
      record = new ArcadeRecord(mode, adata.stage.length);
      StageClient sc = new StageClient();
      StageServer ss = new StageServer(sc);
      ss.initRepopPlayerInfo(adata.playerid.length);
      setStageServer(ss);

    }

    // -----------------------------------------------------------------
    //    PUBLIC
    // -----------------------------------------------------------------

    public ArcadeRecord getRecord() {
      return record;
    }

    /**
     * Suspends the stage and swaps in an event task under PAINT_LOCK. User data is stored only
     * while a character is left, so a game-over event still runs. The handler installed here sets
     * eventMode to 1 when eventFinished or a matching event runs it.
     */
    public void startEvent(int eventid) {
      server.getStage().setSuspend(true);

      setGameState(0);
      evdata = set.getEventScene(eventid);
      UserData userData = setPlayerData();
      if (userData != null) server.putUserData(entryid, userData);

      eventMode = 0;
      synchronized (KWTManager.PAINT_LOCK) {
        server.setTask(new ArcadeEventTask(evdata.stage));
      }
      stage.bgmid = evdata.bgmid;

      int nextmode = 1;
      if (adata.stage.length <= stageid) nextmode = 2;//終了
      setEventFinishHandler(new EventFinishedHandler(this, nextmode));

    }

    /**
     * Reads the properties while holding the server lock and sends them after releasing it, as
     * event 116 from the model's own id.
     */
    public void sendProperty(PlayerModel pm) {
      AmpedProperty.Player property;
      synchronized (server) {
        property = (AmpedProperty.Player)pm.getProperties();
      }
      pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 116, property));
    }

    /**
     * Picks the next character, loads guardian episode adata.stage[stageid], installs an
     * ArcadeStageTask and logs in; repopPlayer then takes the chosen index, pairing with
     * saveRepopPlayerInfo in gameset, and entry 0's properties go to the clients.
     */
    public void startStage() {
      server.getStage().setSuspend(true);

      setGameState(0);
      UserData userData = setPlayerData();
      server.putUserData(entryid, userData);

      epdata = set.getGuardian().episode[adata.stage[stageid]];
      server.setTask(new ArcadeStageTask(epdata.stage));
      stage.bgmid = epdata.bgm1;
      login();
      //次のステージのプレイヤー情報送信
      server.repopPlayer(selectPlayeridx);
      sendProperty(server.playerEntryAt(0).player);
    }

    // -----------------------------------------------------------------
    //    STAGE EVENT TASK
    // -----------------------------------------------------------------

    class ArcadeEventTask extends StageServerTask {

      Object stagedata;

      ArcadeEventTask(Object data) {
        stagedata = data;
        server.getStage().unlimitedweapon = true;
      }

      @Override
      public void startTask() {
        server.resetStage();
        server.getStage().setStageMode(9);
        server.setData(stagedata);
        server.getStage().setTimeLimit(0);
        server.getStage().setControllable(true);
        init = false;
        talk = evdata.talk;
        eventMode = 0;
      }

      @Override
      public void endTask() {
      }

      @Override
      public void playerGameReady(StageServerPlayerEntry e) {
        e.sendBasicToClient(104);
      }

      @Override
      public void processMatchingEvent(StageServerPlayerEntry e,
                                       MatchingEvent me) {
        // Subid 0 is broadcast back with its entry cleared; processAmpedEvent reacts to it by
        // queueing the finish handler.
        switch (me.subid) {
          case 0:
            me.entry = null;
            server.sendEventToAll(me);
            break;
          default:
            break;
        }
      }

      @Override
      public void playerLogined(StageServerPlayerEntry e) {
        //データが空のプレイヤーエントリがあればそのグループに入れる
        AmpedStageData sd = server.getStage().getStageData();
        if (sd != null) {
          for (int i = 0; i < sd.players.size(); i++) {
            AmpedStageData.Entry entry = (AmpedStageData.Entry)sd.players.get(i);
            if (entry.data.length() == 0) {
              int g = server.getStage().getGroupIndex(entry.group);
              if (g != -1) {
                e.group = g;
                break;
              }
            }
          }
        }
        e.getPlayerModel().setGroup(e.group);
        server.getStage().placePlayer(e.getPlayerModel());
      }

      @Override
      public void updateTask() {
        switch (eventMode) {
          case 1:
            server.sendEventToAll(StagePanelEvent.create_3(-1, 22));
            eventMode = 2;
            break;
          case 2:
            if (ShutterManager.getManager().isClosed()) {
              int nextmode = 1;
              if (adata.stage.length <= stageid) nextmode = 2;//終了
              switch (nextmode) {
                case 1:
                  startStage();
                  eventMode = 3;
                  break;
                case 2:
                  server.sendEventToAll(StagePanelEvent.create_3(-1, 23));
                  TitleScene ts = new TitleScene(true, false);
                  ts.start(GetAmped2.getAmped2(), false);
                  System.out.println("ending TitleScene.start");
                  break;
              }
              eventMode = -1;
            }
            break;
        }
      }
      @Override
      public void playerLoginTest(int uid) throws AmpedException {
      }

      @Override
      public void playerLogoutTest(StageServerPlayerEntry e) {
      }

      @Override
      public void playerLogouted(StageServerPlayerEntry e) {
      }
      @Override
      public void playerDown(StageServerPlayerEntry e) {
        server.getStage().removeModel(e.getPlayerModel());
        server.notifyModelRemoved(e.getPlayerModel());
        server.removePlayerEntry(e);
      }
      @Override
      public void gameset() {
        System.out.println("GAMESET!!!!!!! ArcadeEventTask");
      }
    }

    // -----------------------------------------------------------------
    //    STAGE TASK
    // -----------------------------------------------------------------

    public class ArcadeStageTask extends GameServerTask {

      Object stagedata;
      ArcadeRule rule;

      /**
       * The rule is built here, so it reads the stageid and epdata that startStage set before
       * creating this task.
       */
      ArcadeStageTask(Object data) {
        super(data, 1);
        stagedata = data;
        rule = new ArcadeRule();
      }

      @Override
      public void startTask() {
        server.resetStage();
        server.setData(stagedata);
        getStage().setStageMode(5);
        getStage().bgmid = bgmid;
        setNextTime(1500);

        rule.updataStartTime();
        getStage().setStageRule(rule);

        getStage().episodelist = adata.stage;
        getStage().setCurrentEpisode(adata.stage[stageid]);
      }

      @Override
      public void playerLogined(StageServerPlayerEntry e) {
        // Group 4 is the player side: ArcadeRule treats groups 0 and 4 as players and every other
        // group as enemies.
        e.group = 4;
        PlayerModel p = e.getPlayerModel();
        p.setGroup(e.group);
        p.sendVanish(true);
        server.getStage().placePlayer(p);
        super.playerLogined(e);
      }

      @Override
      public void gameset() {
        super.gameset();
        System.out.println("GAMESET!!!!!!! ArcadeStageTask play time:"+(stage.lasttime-rule.starttime));

        server.saveRepopPlayerInfo(selectPlayeridx);

        if (rule.rec.type == 0) {//GameOver以外
          record.stageClearTime[stageid] = rule.rec.playtime;
          setNextTime(10000);
        } else {
          setNextTime(7000);
        }
        record.continueCount = rule.rec.continueCount;

        StageServerPlayerEntry e = server.playerEntryAt(0);
        record.stageScore[stageid] = rule.rec.score+e.player.rec.score;
        record.defeatRate[stageid] = 100*rule.rec.enemynum/set.getGuardian().episode[adata.stage[stageid]].getTotalEnemyNum();
        set.println("clearTime:"+record.stageClearTime[stageid]
                    +", score:"+record.stageScore[stageid]
                    +", playerScore:"+e.player.rec.score
                    +", rate:"+record.defeatRate[stageid]
                    );
      }

      /**
       * Ends the stage as an exit: mode becomes 10, but clear time and score are not written and
       * the clock is not slowed.
       */
      public void gameover() {
        rule.gameover(true);
      }

      @Override
      public void nextStage() {
        super.nextStage();
        stageid++;
        if(rule.mode == 11) {
          stageid = adata.event.length-1;//ExitEvent
          set.println("Game Over Event start");
        }
        if (adata.event[stageid] >= 0) {
          setEventScene(adata.event[stageid]);
          phase = 0;
        } else {
          if (stageid >= adata.stage.length) {
            TitleScene ts = new TitleScene(true,false);
            ts.start(GetAmped2.getAmped2(), true);
            System.out.println("ending TitleScene.start（イベントなしで戻ることはないからここには来ないはず）");
          } else {
            startStage();
          }
        }
      }

      // -----------------------------------------------------------------
      //    STAGE TASK UPDATE
      // -----------------------------------------------------------------

      @Override
      public void updateTask() {
        boolean timeout = Clock.time() >= nexttime;
        switch (phase) {
          case 0:
            if (timeout) {
              server.getStage().startStage();
              phase = 1;
              setNextTime(3000);
            }
            break;
          case 1:
            if (timeout) {
              if (server.getStage().autoreadyfight) {
                server.getStage().setControllable(true);
              }

              server.makeNPCController();
              server.getStage().setTimeLimit(180000);
              phase = 2;
            }
            break;
          case 3:
            if (timeout)wipeIn();
            break;
          case 4:
            if (timeout)nextStage();
            break;
        }
      }
    }//ArcadeStageTask

    /**
     * Guardian rule for one arcade stage that brings in the next character on death and runs
     * continues. Inside this class mode is the rule's own inherited field, not ArcadeScene.mode.
     */
    public class ArcadeRule extends GuardianRule {
      int game_result;//ゲーム結果
      /**
       * Script id for the next speech only; -1 when none is pending.
       */
      int scrid = -1;

      // -----------------------------------------------------------------
      //    CONSTRUCTOR
      // -----------------------------------------------------------------

      ArcadeRule() {
        super(ArcadeScene.this.adata.stage[stageid], ArcadeScene.this.epdata);
        continueTicket = ArcadeTaskChain.this.continueTicket;
        changePlayerTime = 0;
      }

      @Override
      protected void setSpeachScriptID(int scriptId) {
        scrid = scriptId;
      }

      @Override
      protected void sendEventSpc(Speach spc, int id, int group) {
        spc.sendEvent(id,group,stage, scrid);
        scrid = -1;
      }

      public boolean retryChallenge;
      int changePlayerTime;
      public void setRetryChallenge(boolean retry) {
        retryChallenge = retry;
      }

      // -----------------------------------------------------------------
      //    RULE UPDATE
      // -----------------------------------------------------------------

      @Override
      public void updateRule() {
        switch (mode) {
          case 1:
            // checkGameover sets this 3000 ms after a death; 0 means no change is pending.
            if (changePlayerTime != 0 && changePlayerTime <= getStage().getTime()) {
              changePlayerTime = 0;
              int num = server.getPlayerEntryNum();
              PlayerModel mm = null;
              for (int i = 0; i < num; i++) {
                PlayerModel m = server.playerEntryAt(i).player;
                if (m.getEntryID() == entryid) {
                  mm = m;
                  break;
                }
              }

              //キャラ交代後にプレイヤーと敵を再開させる
              for (int i = 0; i < stage.getModelNum(); i++) {
                AmpedModel am = stage.modelAt(i);
                if (am instanceof PlayerModel) {
                  PlayerModel pm = (PlayerModel)am;
                  if (pm.getGroup() != 0 && pm.getGroup() != 4) {//敵キャラ
                    if (!pm.isDead() && ((AiController)pm.ctr).isStart()) {
                      continueEnemyDamage(pm, mm);
                    }
                  } else {
                    continuePlayer(pm);
                  }
                }
              }
            }
            updateSpeach();
            time = stage.getTime();
            break;

          case 3:
            //コンティニュー
            int num = server.getPlayerEntryNum();
            for (int i = 0; i < num; i++) {
              PlayerModel m = server.playerEntryAt(i).player;
              if (m.getEntryID() != entryid) continue;
              if (!m.isDead()) {
                rec.continueCount++;
                ArcadeTaskChain.this.continueTicket--;
                mode = 1;
                break;
              }
            }
            break;
          default:
            super.updateRule();
            break;
        }
      }

      @Override
      protected void continuePlayer(PlayerModel pm) {
        sendProperty(pm);
        super.continuePlayer(pm);
      }

      public void setGameResult(int result) {
        game_result = result;
      }

      public int getGameResult() {
        return game_result;
      }

      /**
       * selectPlayeridx must already point at the new character: its user data is stored for
       * entryid and its NPC id set on the existing model.
       */
      private void setNextPlayer() {
        UserData userData = setPlayerData();
        server.putUserData(entryid, userData);
        int num = server.getPlayerEntryNum();
        PlayerModel mm = null;
        for (int i = 0; i < num; i++) {
          PlayerModel m = server.playerEntryAt(i).player;
          if (m.getEntryID() == entryid) {
            mm = m;
            mm.npcid = adata.playerid[selectPlayeridx];
            break;
          }
        }
      }

      @Override
      protected void checkGameover() {
        if (stage.enemygauge+stage.secretEnemygauge <= 0) return;
        //コンティニュー処理
        //一回死ねば次のキャラが出る
        if (mode == 2 || mode == 3) return;
        if (mode >= 10) return;
        //全員死んでますか？
        if (isAllPlayerDead()) {
          // A change is already pending, so this death is not counted again.
          if (changePlayerTime != 0) return;
          playerinfo[selectPlayeridx] = -1;
          selectPlayeridx++;
          if (checkPlayerData()) {
            ArcadeTaskChain.this.record.missCount++;
            setNextPlayer();
            changePlayerTime = getStage().getTime()+3000;
          } else if (mode == 1 && continueTicket > 0) {
            //コンティニュー可
            ArcadeScene.this.makePlayerInfo();
            ArcadeScene.this.checkPlayerData();
            setNextPlayer();
            mode = 2;
            continueInputWaitTime = time + 15000;
            server.stage.sendEvent(StagePanelEvent.create_2(entryid, 6, continueTicket));
          } else {
            gameover(false);
          }
        }
      }

      /**
       * exit false is a real loss: play time and entry 0's score are stored and the clock slows to
       * 0.3 of its speed. Both paths set mode 10, which checkGameover skips.
       */
      public void gameover(boolean exit) {
        set.println("GAME OVER............play time:"+(stage.lasttime-starttime));
        if (!exit) {
          ArcadeTaskChain.this.record.stageClearTime[stageid] = stage.lasttime-starttime;
          ArcadeTaskChain.this.record.stageScore[stageid] = server.playerEntryAt(0).player.rec.score;
          KWTClock clock = (KWTClock)getStage().getClock();
          ((AdjustableClock)clock.getOriginal()).setTimeScale(0.3f);
        }
        mode = 10;
      }
    }

    /**
     * Stores into the scene's finishhandler, which eventFinished and processAmpedEvent also use.
     */
    public void setEventFinishHandler(Runnable r) {
      finishhandler = r;
    }

  }//ArcadeTaskChain

  @Override
  public void processStageSetup(StageSetupEvent e) {
    PlayerViewModel p = (PlayerViewModel)stage.getPlayerForEntryID(entryid);

    setPlayer(p);
    if (stage.isLoungeMode() && ctr != null) {
      ctr.setEnabled(false);
    }
    GLRegistry.registerProc(new StageConnector.SceneRegister());

    if (stage.getStageMode() == 10) {
      stage.setControllable(true);
    }

    processGameReady(null);
    init = true;
  }

  @Override
  void processLogout(BasicAmpedEvent e) {
  }
  @Override
  public void updateStage() {
    if (stage == null) return;
    if (init) {
      if (talk != null) {
        Container root = (Container)cnt.getRootContainer();
        if (talkPanel != null) {
          root.remove(talkPanel);
          talkPanel = null;
        }
        talkPanel = new TalkPanel(this);
        root.add(talkPanel);
        talkPanel.startTalk(talk, adata.event[stageid]);
        talkPanel.exitRoom();
      }
      talk = null;
      init = false;
    }
    super.updateStage();
  }

  /**
   * Only sets the chain's eventMode to 1; ArcadeEventTask.updateTask does the rest.
   */
  static class EventFinishedHandler implements Runnable {
    ArcadeTaskChain chain;
    int nextmode;
    EventFinishedHandler(ArcadeTaskChain chain_, int nextmode_) {
      chain = chain_;
      nextmode = nextmode_;
    }
    public void run() {
      chain.eventMode = 1;
    }
  }

  @Override
  public boolean eventFinished() {
    if (stage.rule instanceof ArcadeTaskChain.ArcadeRule) {
      ((ArcadeTaskChain.ArcadeRule)stage.rule).setGameResult(-1);
    }

    Container root = (Container)cnt.getRootContainer();
    if (talkPanel2 != null) {
      root.remove(talkPanel2);
      talkPanel2 = null;
    }

    if (talkPanel != null) {//talkPanelイベント中
      int nextevent = talkPanel.nextevent;
      root.remove(talkPanel);
      talkPanel = null;
      if (nextevent >= 0) {
        setEventScene(nextevent);
        return true;
      }
    }
    if (finishhandler != null) {
      Runnable r = finishhandler;
      finishhandler = null;
      r.run();
      return true;
    }
    return false;
  }

  @Override
  public void processAmpedEvent(AmpedEvent e) {
    switch (e.id) {
      // Matching subid 0 ends the event: the handler is queued as a timer event instead of run
      // here, and the base handler is skipped.
      case 85:
        MatchingEvent me = (MatchingEvent)e;
        if (me.subid == 0) {
          if (finishhandler != null) {
            Runnable r = finishhandler;
            finishhandler = null;
            KWTManager.getEventQueue().postEvent(new FinishTimerEvent(r));
          }
          return;
        }
        break;
      case 86:
        {
        StagePanelEvent spe = (StagePanelEvent)e;
        if (spe.subid == 15 || spe.subid == 16 || spe.subid == 19) {
          challengerec = (ChallengeRecord)spe.args[0];
        } else if (spe.subid == 17 && epdata != null) {
          Container root = (Container)cnt.getRootContainer();
          if (talkPanel2 != null) {
            root.remove(talkPanel2);
            talkPanel2 = null;
          }
          talkPanel2 = new TalkPanel(this);
          root.add(talkPanel2);
          talkPanel2.setMethod((String)spe.args[0]);
          talkPanel2.setFinishHandler(new FinishHandler());
        }
        }
        break;
      case 87:
        {
        // Level-up for a non-AI player: glideHits keeps a tally per level. When the level rises
        // above the stored one, the tally moves up: stored 1 with glideHits[1] = 1, then level 2
        // gives glideHits[1] = 0 and glideHits[2] = 1. Levels must stay below 10, the array size.
        BasicAmpedEvent be = (BasicAmpedEvent)e;
        set.println("processRuleEvent COMBO_LEVELUP lv:"+be.argi);
        AmpedModel m = getStage().getModel(e.srcid);
        if(m instanceof PlayerModel) {
          PlayerModel pm = (PlayerModel)m;
          if(!(pm.ctr instanceof AiController)) {
            int hits = pm.glide.hits;
            set.println("save glide.level:"+pm.glide.level+", hits:"+hits);
            if(pm.glide.level > chain.record.glideLevel) {
              chain.record.glideHits[chain.record.glideLevel]--;
            }
            chain.record.glideLevel = pm.glide.level;
            chain.record.glideHits[pm.glide.level]++;
            set.print("glide hits:");
            for(int i = 0; i < chain.record.glideHits.length; i++) {
              set.print(chain.record.glideHits[i]+", ");
            }
            set.println("");
          }
        }//end.instanceof PlayerModel
        }//end.case
        break;
    }//end.switch
    super.processAmpedEvent(e);
  }

  /**
   * Results of one run; the per-stage arrays are indexed by stageid, and glideLevel is the last
   * combo level seen, used to move glideHits tallies.
   */
  public class ArcadeRecord {
    public int mode;
    public int[] stageScore;
    public int[] defeatRate;//撃破数/全体の敵数*100
    public int[] stageClearTime;
    public int[] glideHits;
    public int missCount;
    public int continueCount;
    int glideLevel;

    public ArcadeRecord(int mode, int stageCount) {
      this.mode = mode;
      stageScore = new int[stageCount];
      defeatRate = new int[stageCount];
      stageClearTime= new int[stageCount];
      glideHits = new int[10];
      missCount = 0;
      continueCount = 0;
      glideLevel = 0;
    }
  };

  /**
   * Runs the given handler when the KWT event queue delivers it, outside processAmpedEvent.
   */
  class FinishTimerEvent extends TimerEvent {
    Runnable r;
    FinishTimerEvent(Runnable runnable) {
      super(0, null);
      r = runnable;
    }
    @Override
    public void timerInvoked(TimerEvent e) {
      r.run();
    }
  }

  /**
   * Under PAINT_LOCK, gives the controller back, clears the script's running-event flag and takes
   * focus.
   */
  class FinishHandler implements Runnable {
    public void run() {
      synchronized (KWTManager.PAINT_LOCK) {
        player.ctr.setEnabled(true);
        stage.script.runningEvent = false;
        requestFocus();
      }
    }
  }
}
