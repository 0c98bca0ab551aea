package ga2.stage;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.StageItem;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackHitEvent;
import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;
import raldelin.util.RaldelinUtil;

public class PlayerModel extends AmpedModel implements StageConstants {

  /** 現在時刻 */
  int time;
  /** NPC ID (NPCでない場合-1) */
  int npcid = -1;

  /** コネクション情報 */
  StageConnector con;

  /** コントローラ */
  public Controller ctr;
  /** スクリプト情報 */
  PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0];
  /** 使用中の武器ID */
  public int attackingwpid;
  /** 技スクリプト */
  RaldelinScript[] tecscp;
  /** 通常ヒット時のスクリプト */
  String hitscp_ok;
  /** ガードされた時のスクリプト */
  String hitscp_guarded;
  /** 空中の敵にヒットした時のスクリプト */
  String hitscp_air;
  /** MP0の敵にヒットした時のスクリプト */
  String hitscp_emptyMP;
  /** ヒットしてスクリプトロック中かどうか */
  boolean scplocked;
  /** ヒットレベル */
  int hitlv;
  /** ヒットストップ値 */
  int hitstop;

  /** ステータス関連 */
  public int HP = 1000, MP = 100;
  /** 戦績 */
  public PlayerRecord rec = new PlayerRecord();
  /** 戦闘対象外フラグ */
  boolean battleoff;
  /** MP使用率(%) */
  public int mpusingrate = 100;
  /** 使用しているテクニックの情報 */
  StagePlayerData.Tech currenttech;
  /** 攻撃ボルテージアップフラグ */
  boolean atkvolup;
  /** 現在の状態 */
  public int state;
  /** グライドコンボ計算 */
  GlideCombo glide = new GlideCombo();
  /** 攻撃回避の終了時刻と種類 */
  public int avoidattacktime, avoidattacktype;
  /** ダウン値 */
  public float accumdmg;
  /** グロッギー残り時間 */
  int groggytime;
  /** フローかどうか */
  boolean flowflag;
  /** ダウンしているかどうか */
  boolean downflag;
  /** 最後にくらった攻撃のヒットレート */
  int lastdamagerate = -1;
  /** 最後にくらった攻撃のヒットタイプ */
  int hittype;
  /** 最後にくらった攻撃のヒット種別 */
  int hitkind;
  /** ホールドスルーかどうか */
  boolean holdthroughenabled;
  /** 自分をつかんでいるプレイヤー */
  PlayerModel holder;
  /** つかんでいる相手 */
  PlayerModel holding;
  /** つかむ対象のid */
  int holdtarget;
  /** つかみリリース時の位置 */
  final Vector3D holdreleasepos = new Vector3D();
  /** つかみリリース後のスクリプト */
  String holdreleasescp;
  /** ぶっとばしヒットの方向 */
  int blowdir;

  /** ボルテージレベル */
  int voltagelv;
  /** ボルテージ内部値 */
  int voltageval = 100;
  /** ボルテージ維持時間 */
  int voltagetime;
  /** ボルテージ上昇率(%) */
  int voltagerate = 100;

  /** コンボ番号 */
  public int comboidx = 0;
  /** ボルテージ更新を再開する時刻 */
  int voltiming;


  /** 技が攻撃がヒットした
   * @param m モデル
   * @param ap 攻撃パラム
   * @param damage ダメージ
   * @param hs ヒットスクリプト名
   * @param hsflag ヒットスクリプトフラグ
   * @param scorewarranty スコアを加算するかどうか
   * @param diffHP 与えたダメージ */
  @Override
  public void attackHit(AmpedModel m, AttackParam ap,
                        int damage, String hs, int hsflag, boolean scorewarranty, int diffHP) {
    // A dead model takes nothing from the hit, not even the damage decay.
    if (isDead())
      return;
    if (damage > 0) {
      // 自分にダメージを与えたモデルとしてセット
      addAttacked(m);
      if (stage.rule != null) {
        // スコア・点数
        rec.score += stage.rule.getAddScore(
          con, m, this, damage,
          glide.hits, getGroup(), scorewarranty, diffHP);
        rec.atkpt += stage.rule.getAddAttackPoint(m, this, damage);
      }
      // 撃墜点 計算
      if (hsflag == 3) {
        int pt = 1;
        // Without a rule, each kill is worth 1 point.
        if (stage.rule != null) {
          pt = stage.rule.getAttackHitPoint(this, (PlayerModel) m);
        }
        rec.killpt += pt;
        if (pt > 0 && stage.rule != null) {
          double[] d = stage.rule.getAttackPoint(
            this, (PlayerModel)m, stage.rule.getKillBonus(), true, false);
          if (d != null) {
            rec.score += d[1] * d[2];
            // ドッグファイトイベント
            stage.sendDogfightEvent(new Object[] {
              (int)d[0], (float)d[1], (float)d[2], (int)d[3]});
          }
        }
        // 狂戦士
        skillBerserker();
        // キルによるステータス変化
        applyStatusModifier(122, 0, m);
      }
      // グライドコンボ更新
      if (m != this && m instanceof PlayerModel) {
        if (getStage().rule != null) {
            getStage().rule.addAttackedExp(this, (PlayerModel) m, damage);
        }
        // Glide points count only when there is no rule or the rule allows them. atkvolup is
        // consumed once per hit either way.
        if (getStage().rule == null || getStage().rule.addGlidePoint(this, (PlayerModel) m)) {
          if (currenttech != null && ap.tech == currenttech) {
            // コマンド攻撃ヒット
            int nlv = glide.addGlidePoint(currenttech.data, hsflag);
            if (nlv > 0) {
              // グライドレベルアップ
              BasicAmpedEvent e = BasicAmpedEvent.create(
                getID(), 87, nlv);
              sendEvent(e);
            }
            if (atkvolup) {
              // 攻撃ボルテージ増加
              addVoltage(5);
            }
          } else if(atkvolup) {
            // A technique hit adds 5 (50 internal) and any other hit adds 2 (20 internal), at a
            // 100% rate.
            addVoltage(2);
          }
          atkvolup = false;
        }
      }

      // AI更新
      if (ctr instanceof AiController && m instanceof PlayerModel) {
    	  AiController aictr = (AiController)ctr;
    	  // A value of 2 marks a same-team hit for the AI controller.
    	  int info = ((PlayerModel)m).getTeamAttack(this);
    	  if (info == 2) {
    		  aictr.hitTeamAttack = true;
    	  }
      }
    }
    // 撃墜時の回復スキル
    if (hsflag == 3 && m instanceof PlayerModel) {
      PlayerModel pm = (PlayerModel) m;
      skillVictoryHealing(pm);
    }
    // Hits that are not from a technique pick one hit script, in this order: guarded, target
    // airborne, target MP 0, normal. Returning after a script is sent also skips the 0.7 damage
    // decay at the end.
    if (ap.tech == null && ap.hitscp_ok != null
        && !scplocked && !isHoldThrough(m, ap, hsflag)) {
      // ヒットスクリプトロックされてない場合のみ発動する
      // テクニック以外の攻撃
      // 防御してるかどうか
      if (isDefent(hsflag)) {
        // ガードされた
        if (sendAttackHit(ap, ap.hitscp_guarded)) {
          return;
        }
      } else if (RaldelinUtil.isNotEmpty(ap.hitscp_air) && m instanceof PlayerModel &&
                 (((PlayerModel) m).state & 0x710) != 0) {
        // 相手が空中だ
        if (sendAttackHit(ap, ap.hitscp_air)) {
          return;
        }
      } else if (RaldelinUtil.isNotEmpty(ap.hitscp_emptyMP) && m instanceof PlayerModel &&
                 ((PlayerModel) m).MP == 0) {
        // 相手はMP0だ
        if (sendAttackHit(ap, ap.hitscp_emptyMP)) {
          return;
        }
      } else {
        // ヒット
        if (sendAttackHit(ap, ap.hitscp_ok)) {
          return;
        }
      }
    }
    if (currenttech != null && ap.tech == currenttech) {
      if (!scplocked) {
        // ヒットスクリプトロックされてない場合のみ発動する
        if (!isHoldThrough(m, ap, hsflag)) {
          // ホールドスルーの場合はヒットしないことにする
          if (isDefent(hsflag)) {
            // ガードされた
            if (sendAttackHit(ap, ap.hitscp_guarded)) {
              return;
            }
          } else if (RaldelinUtil.isNotEmpty(ap.hitscp_air) && m instanceof PlayerModel &&
                     (((PlayerModel) m).state & 0x710) != 0) {
            // 相手が空中だ
            if (sendAttackHit(ap, ap.hitscp_air)) {
              return;
            }
          } else if (RaldelinUtil.isNotEmpty(ap.hitscp_emptyMP) && m instanceof PlayerModel &&
                     ((PlayerModel) m).MP == 0) {
            // 相手はMP0だ
            if (sendAttackHit(ap, ap.hitscp_emptyMP)) {
              return;
            }
          } else {
            // ヒット
            if (sendAttackHit(ap, ap.hitscp_ok)) {
              return;
            }
          }
        }
        if (ap.hitstop > 0) {
          // ヒットストップ
          // ロック
          scplocked = true;
          float prs = 0;
          // The pressure comes from the hitstop. For example, hitstop 20 gives 0.1, or 0.28 when
          // guarded.
          prs = ap.hitstop * .005f;
          if (isDefent(hsflag)) {
            prs += .18f; // ガード時は圧力を加算
          }
          int sid;
          if ((sid = getKMethodID("hitstop")) != 0) {
            PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
              this, 45, sid,
              ap.hitstop, glide.hits, glide.time, prs);
            // The lock is sent before the event. The hit fields of ap are then cleared so later
            // hits of the same attack do not start the scripts again.
            sendLock();
            sendEvent(e);
            ap.hitlv = 0;
            ap.hitstop = 0;
            ap.hitscp_emptyMP = null;
            ap.hitscp_air = null;
            ap.hitscp_guarded = null;
            ap.hitscp_ok = null;
          }
        } else if (ap.hitlv >= 10) {
          // ヒットレベル10以上
          // ロック
          scplocked = true;
          float prs = 0;
          prs = ap.hitlv * .005f;
          if (isDefent(hsflag)) {
            prs += .18f; // ガード時は圧力を加算
          }
          int sid;
          // Method name examples: hitlv 15 gives "hit0", and 25 or higher gives "hit1". hitlv % 10
          // passes the ones digit, so 15 sends 5.
          if ((sid = getKMethodID("hit" + Math.min(1, ap.hitlv / 10 - 1))) != 0) {
            PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
              this, 45, sid,
              ap.hitlv % 10, glide.hits, glide.time, prs);
            sendLock();
            sendEvent(e);
            ap.hitlv = 0;
            ap.hitscp_emptyMP = null;
            ap.hitscp_air = null;
            ap.hitscp_guarded = null;
            ap.hitscp_ok = null;
          }
        } else {
          float prs = 0;
          // Pressure is nonzero only for constraint attacks or guarded hits. For example, hitlv 4
          // with constraint gives 0.05, or 0.19 when guarded. nopressure sends 0.
          if (ap.constraint) {
            // 拘束属性
            prs = 0.03f + ap.hitlv * .005f;
          }
          if (isDefent(hsflag)) {
            prs += .14f; // ガード時は圧力を加算
          }
          // ヒットレベル
          PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
            this, 45, 0,
            ap.hitlv % 10, glide.hits, glide.time, ap.nopressure ? 0 : prs);
          sendEvent(e);
        }
      }
    }
    // 以降のヒットはダメージを70パーセントにする
    ap.damage *= 0.7f;
    // Each later hit of the same attack decays again. For example, 100 becomes 70, then 49.
    ap.groggydamage *= 0.7f;
  }

  /** ヒットスクリプトを呼び出せる場合、ロックしてヒットイベントを送信する
   * @param ap パラム
   * @param s 呼び出し対象スクリプト名
   * @return 呼び出した場合true */
  private boolean sendAttackHit(AttackParam ap, String s) {
    if (s == null)
      return false;
    int eid, sid; // 送信値
    if (attackingwpid != 0) {
      // 武器の攻撃
      eid = 46;
      KMethod km = GameSetting.getSetting().getWeapon(attackingwpid).tec[0].getScriptModelData().kclass
          .getKMethod(s);
      if (km == null) {
        return false;
      }
      // The weapon id goes in the upper 16 bits and the method index in the lower bits. For
      // example, weapon 2 with idx 7 gives 0x20007.
      sid = (attackingwpid << 16) | km.idx;
    } else {
      eid = 45;
      int ti = 0;
      KMethod km = null;
      if (currenttech != null) {
        // テクニックのスクリプトから検索
        ti = (currenttech.kmid[0] >>> 8) - info.basescp.length;
        // The technique script index is the upper bits of kmid[0] minus the number of base
        // scripts. For example, kmid[0] = 0x0503 with 3 base scripts gives ti = 2, and line 350
        // rebuilds sid as idx | (5 * 256).
        km = tecscp[ti].getKClass().getKMethod(s);
      }
      if(km != null) {
        sid = km.idx | ((ti + info.basescp.length) * 256);
      } else {
        // 基本スクリプト名指定
        sid = getKMethodID(s);
      }
      // A negative id means the base script has no method of that name.
      if (sid < 0) {
        return false;
      }
    }
    PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
      this, eid, sid, 0, glide.hits, glide.time, 0);
    sendLock(); // ロックが必須
    sendEvent(e);
    ap.hitlv = 0;
    ap.hitstop = 0;
    ap.hitscp_emptyMP = null;
    ap.hitscp_air = null;
    ap.hitscp_guarded = null;
    ap.hitscp_ok = null;
    return true;
  }

  /** 現在使用しているテクニックを取得する
   * @return テクニックがない場合はnull */
  public StagePlayerData.Tech getCurrentTech() {
    return currenttech;
  }

  /** 攻撃を一定時間回避する
   * @param dt 回避する時間 */
  public void avoidAttack(int dt) {
    avoidAttack(dt, 0);
  }

  /** 攻撃を一定時間回避する
   * @param dt 回避する時間
   * @param type 回避種別 */
  public void avoidAttack(int dt, int type) {
    avoidattacktime = time + dt;
    avoidattacktype = type;
  }

  /** フローフラグをセットする
   * @param b フロー化したらtrue */
  public void setFlow(boolean b) {
    flowflag = b;
    // Flow and down exclude each other. setDown also clears groggy even when b is false.
    if (b) {
      // フロー化したらダウンを取り消す
      downflag = false;
    }
  }

  /** フローかどうか
   * @return フローならtrue */
  public boolean isFlowing() {
    return flowflag;
  }

  /** ダウンフラグをセットする
   * @param b ダウンしたらtrue */
  public void setDown(boolean b) {
    downflag = b;
    // グロッギーを解除
    setGroggy(false);
    if (b) {
      // ダウンしたらフローを取り消す
      flowflag = false;
      // ダウンでリセットするステータス変化
      resetArgiStatusModifier(49, "downreset");
    }
  }

  /** ダウンしているかどうか
   * @return 倒れているならtrue */
  public boolean isDown() {
    return downflag;
  }

  /** 一攻目かどうか
   * @return 一攻目ならtrue */
  public boolean isFirstAttack() {
    // This is true only while a technique is active and comboidx is 0 or 1.
    if (currenttech != null && comboidx <= 1) {
      return true;
    }
    return false;
  }

  /** チーム戦闘時同士の攻撃可否を求める
   * @param m 比較対象
   * @return チーム比較結果 */
  public int getTeamAttack(AmpedModel m) {
    // Group -1 always returns 3. Otherwise, outside tournament training mode, a same-group hit
    // with an AI or non-player returns 3. All other same-group hits take the value from the rule,
    // or from the stage mode.
    if(getGroup() == -1) {
      return 3;
    }
    if(getGroup() == 0) {
      // チームなし
      if(getGroup() == 4 && m.getGroup() == 0) {
        return 3;
      }
      return 0;
    }
    if (getGroup() == m.getGroup()) {
      // グループが同じ
      if(!stage.isTournamentTrainingMode()) {
        boolean self_npc = ctr instanceof AiController;
        boolean target_npc = !(m instanceof PlayerModel) || ((PlayerModel)m).ctr instanceof AiController;
        if(self_npc || target_npc) {
          // NPCが絡む場合
          return 3;
        } else if (target_npc) {
        	return 2;
        }
      }
      return stage.rule != null ? stage.rule.getTeamAttack() : 
    	  (   stage.getStageMode() == 7
          || (stage.getStageMode() == 20
          || (stage.getStageMode() == 26
          || (stage.roominfo != null && stage.roominfo.gameid == 5)) )) ?
          3 : 1;
    }
    return 0;
  }

  /** グロッギー状態をセットする */
  void setGroggy(boolean b) {
    if (b) {
      if (groggytime == 0) {
        groggyStateChanged(true);
      }
      // Setting groggy again while already groggy resets the timer to 2000 without firing the
      // change event a second time.
      groggytime = 2000;
    } else {
      if (groggytime > 0) {
        groggyStateChanged(false);
      }
      groggytime = 0;
    }
  }

  /** グロッギー状態更新
   * @param dt 経過時間 */
  void updateGroggy(int dt) {
    if (groggytime > 0) {
      groggytime = Math.max(0, groggytime - dt);
      if (groggytime == 0) {
        // タイムアップでグロッギー状態を解除
        if (getRunningKFrame() == null) {
          accumdmg = 0;  // ダウン値リセット
          groggyStateChanged(false);
        } else {
          // アニメ中の場合は解除を遅らせる
          groggytime = 1;
        }
      }
    }
  }

  /** グロッギー状態かどうかを取得
   * @return グロッギーならtrue */
  public boolean isGroggy() {
    if(groggytime > 0) {
      return true;
    } else {
      return false;
    }
  }

  /** グロッギー状態変化時のイベント */
  void groggyStateChanged(boolean b) {

  }

  /** ボルテージを増加する
   * @param v 増加値(0未満の場合は減少) */
  public void addVoltage(int v) {
    if (ctr instanceof AiController) {
      return;
    }
    if (v > 0) {
      // The value is scaled by 10 and by the rate, using integer division. For example, 5 at 150%
      // gives 75. Decreases ignore the rate, and AI models never change voltage.
      addVoltageAbs(v * 10 * voltagerate / 100);
    } else {
      addVoltageAbs(v * 10);
    }
  }

  /** ボルテージを増加する(ボルテージ値そのままを変化させる)
   * @param v 増加値(0未満の場合は減少) */
  public void addVoltageAbs(int v) {
    if(!stage.isServer()) {
      return;
    }
    // The value stays within 0 to 1000, so level 3 needs exactly 1000.
    voltageval = KMath.clamp(voltageval + v, 0, 1000);
  }

  /** ボルテージの更新をして表示値への同期を行う
   * @param dt 経過時間 */
  void updateVoltage(int dt, boolean force) {
    if(!stage.isServer()) {
      // サーバだけ更新する
      return;
    }
    if(!force) {
      if(isDead()) {
        return;
      }
      // While a keyframe animation runs, voltage updates pause until 150 after it ends.
      if (kframe != null) {
        voltiming = time + 150;
        return;
      }
      if (voltiming > time) {
        return;
      }
    }
    voltagetime -= dt;
    // When the hold time runs out at level 3 or higher, the value drops to 400, which is level 1.
    if (voltagetime <= 0) {
      if (voltagelv >= 3) {
        voltageval = 400;
      }
    }
    int newlv; // 次のボルテージレベル
    if(voltageval == 1000) {
      newlv = 3;
    } else if(voltageval >= 600) {
      newlv = 2;
    } else if(voltageval >= 300) {
      newlv = 1;
    } else {
      newlv = 0;
    }
    if(newlv != voltagelv) {
      // ボルテージ状態が変化した
      sendEvent(BasicAmpedEvent.create(
        getID(), 75, newlv));
      // A level change restarts the hold time at 60 * 200 = 12000.
      voltagetime = 60 * 200;
    }
  }

  /** ボルテージ状態変化
   * @param oldvol 前値
   * @param voltage 後値 */
  void voltageStateChanged(int oldvol, int voltage) {
    boolean update = false;
    int[] arg = new int[] {oldvol, voltage};
    // Each modifier is applied with a non-short-circuit |=, so all five run and the status is
    // recalculated once.
    update |= applyStatusModifier(30, 131072, arg);
    update |= applyStatusModifier(31, 131072, arg);
    update |= applyStatusModifier(32, 131072, arg);
    update |= applyStatusModifier(33, 131072, arg);
    update |= applyStatusModifier(34, 131072, arg);
    if(update) {
      updateStatus();
    }
  }

  /** ボルテージのレベルを取得する
   * @return ボルテージレベルを表す数値(0-3) */
  public int getVoltageLevel() {
    return voltagelv;
  }

  /** グライドコンボの更新
   * @param dt 経過時間 */
  void updateGlideCombo(int dt) {
    // The glide timer runs only on the server, and the combo finishes exactly once, when the timer
    // reaches 0.
    if(stage.isServer() && glide.time > 0) {
      glide.time = Math.max(0, glide.time - dt);
      if(glide.time == 0) {
        glide.finishGlideCombo(this);
      }
    }
  }

  /** MP使用率を取得
   * @return MP使用の倍率(1.0基準) */
  float getMPRate() {
    // The result is (rate + modifier 85) / 100, with 0 as the floor. For example, 100 and -20 give
    // 0.8.
    return Math.max(0, 1f * (mpusingrate + getStatusModifierValue(85)) / 100f);
  }

  /** ステージアイテムを取得する
   * @param ctx コンテキスト
   * @return ステージアイテムを取得して反映させる場合はtrue */
  public boolean getStageItem(StageItem.Context ctx) {
    if(stage.rule instanceof ArcadeScene.ArcadeTaskChain.ArcadeRule) {
      // アーケードルールではNPC以外が拾える
      if (ctr instanceof AiController) {
        return false;
      }
    } else {
      // それ以外はNPCは拾わない
      if(npcid >= 0) {
        return false;
      }
    }
    // 同一プレイヤーかどうかチェック
    int ctoffset = 0;
    // Item types 38 and 39 from another player's attack need the avoid window to have passed and
    // check(2) to hold. Such a pickup then raises subid by 1 at line 704.
    if(ctx.type == 38 || ctx.type == 39) {
      AmpedModel am = ctx.getAttackSource();
      if(am instanceof PlayerModel || am instanceof ItemModel) {
        // any
      } else {
        return false;
      }
      if(am instanceof ItemModel) {
        // アイテムモデルは親モデルを対象とする
        am = ((ItemModel)am).getParent();
        if(am == null) {
          return false;
        }
      }
      // 所有プレイヤー以外の場合
      if(((PlayerModel)am).getID() != getID()) {
        if(time < avoidattacktime || !check(2)) {
          return false;
        }
        ctoffset++;
      }
    }

    // Without a controller the item is accepted and no event is sent.
    if(ctr == null) {
      return true;
    }

    switch(ctx.type) {
    case 4:
      // 回復エフェクト後、アイテムカウンタも送信する
      sendEvent(BasicAmpedEvent.create(
        getID(), 34, HP + 100));
    // Case 4 falls through on purpose, so it also sends the item counter event.
    case 0:
    case 1:
    case 30:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
      // コントローラへ情報送信
      sendEvent(BasicAmpedEvent.create(
        getID(), 141, ctx.subid));
      break;
    case 2:
      sendEvent(BasicAmpedEvent.create(
        getID(), 36, ctx.subid));
      break;
    case 31:
      if(ctx.subid != 0) {
        sendEvent(BasicAmpedEvent.create(
          getID(), 34, Math.max(10, HP + 10 * ctx.subid)));
      }
      break;
    case 32:
      if(ctx.subid != 0) {
        sendEvent(BasicAmpedEvent.create(
          getID(), 35, Math.max(0, MP + ctx.subid)));
      }
      break;
    case 38:
    case 39:
      ctx.subid += ctoffset;
      sendEvent(BasicAmpedEvent.create(
        getID(), 141, ctx.subid));
      break;
    default:
        return false;
    }
    return true;
  }

  /** ホールド対象をセットする
   * @param b ホールドするならtrue */
  public void holdTarget(boolean b) {
    holdTarget(b, 0);
  }

  /** ホールド対象をセットする
   * @param b ホールドするならtrue
   * @param avoidtime リリース時回避時間 */
  public void holdTarget(boolean b, int avoidtime){
    if (b) {
      if (battleoff) return;
      AmpedModel m = stage.getModel(holdtarget);
      if (m instanceof PlayerModel) {
        PlayerModel pm = (PlayerModel) m;
        if (pm.battleoff) return;
        
        // The flags are held in a one-element array so a status modifier can rewrite them in
        // place. Bit 0 is holdcancel and bit 1 is holdthrough.
        int[] flag = new int[] {
          // bit0:holdcancel, bit1:holdthrough(つかみ無視)
          (pm.info.holdcancel ? 1 : 0) |
          (pm.info.holdthrough ? 2 : 0)
        };
        // A plain break leaves the switch and lets the system table at line 756 override the
        // flags. A break check skips that table. Hit type 1, or type 2 with blowdir 1 to 3, uses
        // the table. Every other hit type uses status modifier 47, and modifier 135 only when 47
        // did not apply.
        check: if (true) {
          switch(pm.hittype) {
          case 2:
            if(pm.blowdir != 0 && pm.blowdir < 4) {
              break;
            }
            break check;
          case 1:
            break;
          default:
            // ステータス変化による設定
            if(!pm.applyStatusModifier(
              47, 1, flag)) {
                pm.applyStatusModifier(
                  135, 1, flag);
            }
            break check;
          }
          // システムテーブル
          GameSetting set = GameSetting.getSetting();
          if(pm.hitkind < set.scpinfo.length && set.scpinfo[pm.hitkind] != null) {
            flag[0] = (set.scpinfo[pm.hitkind].holdcancel ? 1 : 0) |
                      (set.scpinfo[pm.hitkind].holdthrough ? 2 : 0);
          }
        }
        boolean _targetholdcancel = (flag[0] & 1) != 0;
        boolean _targetthrough = (flag[0] & 2) != 0;
  
        // A lastdamagerate of -2 or an active hold-through also refuses the hold.
        if(_targetholdcancel || _targetthrough ||
           pm.lastdamagerate == -2 || pm.holdthroughenabled) {
          // ホールド不可状態なら持たせない
          return;
        }

        // ホールド状態開始
        pm.holder = this;
        // Roles are set on both sides, so neither model is holder and held at once.
        pm.holding = null;
        this.holding = pm;
        this.holder = null;
        // 持っているアイテムを落とす
        pm.releaseCarryItem(1, 2, "dummy");
      }
    } else {
      // ホールド解除
      if(this.holding != null) {
        if(this.holding.holder == this)  {
          if(holdreleasescp != null) {
            boolean changed = false, changed_gravity = false;
            PlayerScriptInfo i = holding.info;
            // Modifiers may swap in a replacement script info through retval. Modifier 135 is
            // tried only if 47 did not apply, and 46 is always applied. When 46 applies, the
            // release script is read straight from hitscps slot 2.
            PlayerScriptInfo[] retval = new PlayerScriptInfo[] {i};
            changed |= holding.applyStatusModifier(
              47, 0, retval);
            if(!changed) {
              changed |= holding.applyStatusModifier(
                135, 0, retval);
            }
            changed_gravity = holding.applyStatusModifier(
              46, 0, retval);
            changed |= changed_gravity;
            i = retval[0];
            if(changed) {
              // 差し替えたスクリプト情報からリリース時のスクリプトを取得する
              if(changed_gravity) {
                PlayerScriptInfo.HitInfo hi = (PlayerScriptInfo.HitInfo)i.hitscps.get(holdreleasescp);
                if(hi != null && RaldelinUtil.isNotEmpty(hi.scp[2])) {
                  holdReleaseScript(hi.scp[2]);
                }
              } else {
                String hs = i.getHitScript(holdreleasescp, 2);
                if(RaldelinUtil.isNotEmpty(hs)) {
                  holdReleaseScript(hs);
                }
              }
            }
          }
          // This must run while holding.holder is still set, because holdRecovered reads
          // holder.pos, holder.mat and holder.holdreleasepos. The holder link is cleared only
          // after it.
          holding.holdRecovered();
          // ホールド状態を終了
          holding.holder = null;
          if(holdreleasescp != null) {
            if(info.isDownHit(holdreleasescp, 0)) {
              setGroggy(false); // ダウンヒットならグロッギー解除
            }
            holding.startScript(holdreleasescp);
            holdreleasescp = null;
            if(avoidtime > 0) {
              holding.avoidAttack(avoidtime);
            }
          } else {
            holding.recoverPlayer(); // 回復のみ
          }
        }
        this.holding = null;
      }
    }
  }

  /** ホールドされていたモデルをステージ上に復帰させる */
  public void holdRecovered() {
    pos.set(holder.pos);
    // The release point is in the holder's local coordinates. It is transformed by the holder's
    // matrix, and the offset from the current position is kept.
    Vector3D vv = new Vector3D()
        .set(holder.holdreleasepos)
        .transform(holder.mat)
        .sub(pos);
    updateMatrix();
    updateBounds();
    Polygon[] p = stage.getStagePolygons(envbox, vv, getID());
    // The move is split into two halves with a bounds update between them, so each step is pushed
    // back against the stage polygons.
    vv.scale(.5f);
    move(vv, 1, p); // 押し戻し
    updateBounds();
    move(vv, 1, p);
    updateMatrix();
    updateBounds(); // あたり判定リセット
  }

  /** ホールドリリース位置をセットする
   * @param v ローカル座標 */
  public void holdReleasePos(Vector3D v) {
    holdreleasepos.set(v);
  }

  /** ホールド状態のモデルの位置を更新する
   * @param parts パーツ定数
   * @param v 位置座標
   * @param q 更新パーツの方向
   * @param setrot 回転を加えるときはtrue */
  public void holdPosition(int parts, Vector3D v, Quaternion q, boolean setrot) {
  }

  /** ホールド状態のモデルにスクリプトを開始させる
   * @param s スクリプト名 */
  public void holdStartScript(String s) {
    if(this.holding != null) {
      if(this.holding.holder == this)  {
        // A stale reference to a model now held by someone else is dropped instead of being used.
        this.holding.startScript(s);
      } else {
        this.holding = null;
      }
    }
  }

  /** ホールド状態のモデルのscriptmodelにスクリプトコールをかける
   * @param s KGLスクリプト */
  public void holdStartKGLScript(String s) {
    if (this.holding != null && this.holding instanceof PlayerViewModel) {
      if (this.holding.holder == this) {
        ((PlayerViewModel) this.holding).getScriptModel().startScript(s);
      } else {
        this.holding = null;
      }
    }
  }

  /** ホールドリリース時に実行するスクリプトをセットする
   * @param s スクリプト名 */
  public void holdReleaseScript(String s) {
    this.holdreleasescp = s;
  }

  /** ホールド状態のモデルにモーションセットを伝える
   * @param s モーションセットキー */
  public void holdSetMotion(String s) {
  }

  /** ホールド状態のモデルにアニメ再生を伝える
   * @param position 再生位置
   * @param speed 再生速度 */
  public void holdAnime(float position, float speed) {
  }

}
