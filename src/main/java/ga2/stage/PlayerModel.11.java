package ga2.stage;
import ga2.data.AbilityData;
import ga2.data.AccessoryData;
import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.ai.CtrManager;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.DropStageItemEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackHitEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.PlayerSequenceEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.scp.RaldelinScript;

/*------------------------------------------------------------

  Player

------------------------------------------------------------*/

public class PlayerModel extends AmpedModel implements StageConstants{

    int time;
    public int guardmode;
    UserInfo userinfo;
    StagePlayerData psd;
    
    public int wpid;
    public int wpnum;
    public int[] wpstock = new int[10];
    public int wpreloadstart;

    public int attackingwpid;

    VehicleContext vehicle;
    PlayerAction action;

    public int state;

    public float dir;
    float todir;
    public final Vector3D v = new Vector3D();

    StagePartsModel groundparts;
    final Vector3D groundlocalpos = new Vector3D();

    public boolean ringouton;
    public float ringoutgauge = 1.0f;

    public int duellead;


    ArrayList seqs = new ArrayList();

    /*------------------------------------------------------------
      Status
    ------------------------------------------------------------*/

    public int HP = 1000;
    public int MP = 100;

    public PlayerRecord rec = new PlayerRecord();
    
    /*------------------------------------------------------------
      攻撃関連
    ------------------------------------------------------------*/

    StagePlayerData.Tech currenttech;
    int currenttechstate;

    int attackddir;

    int finishoktime;

    //ゲームサーバーに送る
    int lastattackflags;

    boolean atkvolup;

    /** 防御フレーム */
    int guardbutton;
    int guardtime;

    /** 攻撃が開始された時刻 */
    int attacktime;

    public AmpedModel attackedModel;

    int guardduration = 1000;

    int voltagelv;

    public Controller ctr;
    
    int cursorinput;
    boolean lockactioninterrupt;

    StageServerPlayerEntry entry;
    public boolean continuedemo;

    Hashtable<String,Long> skilltimelimits;
    Hashtable<String,Byte> skillusablenum;

/*------------------------------------------------------------
  イベント関連
------------------------------------------------------------*/
    
    public boolean processAmpedEvent(AmpedEvent e, boolean clearseq, boolean setEventRandom){
        if(GameSetting.getSetting().npcprocesseventlog){
            if(isNPC() && stage!=null && stage.isServer() && stage.isMoveEnabledLoungeMode()){
                String tlog = new String("PlayerModel processAmpedEvent");
                tlog+=" npcid:"+getNPCID();
                tlog+=" e.id:"+e.id;
                tlog+=" srcid:"+e.srcid;
                tlog+=" smode:"+stage.getStageMode();
                if(e.entry!=null){
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    PlayerModel tpm = stage.getPlayerForEntryID(e.entry.entryid);
                    if(tpm!=null && tpm.userinfo!=null){
                        tlog+=" epih:"+tpm.userinfo.useridhash;
                    }
                }
                tlog+=" event:"+e.getClass();
                System.out.println(tlog);
            }
        }
        // The base class handles the event before any filtering here, so even events rejected
        // below for NPCs or dead players have already gone through it.
        super.processAmpedEvent(e, setEventRandom);

        // Every event clears the queued sequences unless its id is listed in isSequenceClearEvent,
        // so marks, chat marks, sequence and medal events leave them intact.
        if(clearseq){
            if(isSequenceClearEvent(e.id)){
                seqs.clear();
            }
        }

        // In move-enabled lounge mode an NPC accepts only event 49, and on the server only when it
        // carries no entry. Every other id returns false here, before the player handling below
        // runs.
        if(isNPC() && stage!=null && stage.isMoveEnabledLoungeMode()){
            switch(e.id){
            //NPCに許可するイベントIDをここに記述
            case 49: //processFlags
                //クライアントから送られたものは不正
                if( stage.isServer() && e.entry!=null ){
                    String tlog = new String("PlayerModel processAmpedEvent Illegal Command");
                    tlog+=" npcid:"+getNPCID();
                    tlog+=" e.id:"+e.id;
                    tlog+=" srcid:"+e.srcid;
                    tlog+=" smode:"+stage.getStageMode();
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    PlayerModel tpm = stage.getPlayerForEntryID(e.entry.entryid);
                    if(tpm!=null && tpm.userinfo!=null){
                        tlog+=" epih:"+tpm.userinfo.useridhash;
                    }
                    tlog+=" event:"+e.getClass();
                    System.out.println(tlog);
                    return false;
                }
                break;
            default:
                return false;
            }
        }

        // Taken before processPlayerEvent overwrites time, so processAttackHit sees the time from
        // before this event.
        int oldtime = time;

        // A move request with option1 2 whose target lies inside the ring is dropped before it can
        // update time or position.
        if(e.id==24 && e instanceof PlayerActionEvent){
            PlayerActionEvent pae = (PlayerActionEvent)e;
            if(pae.option1==2 && stage.ringContains(pae.x, pae.y, pae.z)){
                return false;
            }
        }

        if(e instanceof PlayerEvent){
            processPlayerEvent((PlayerEvent)e);
        }
        // Position and time were already applied above, so this direction-only update (option1 1)
        // still works while dead or locked.
        if(e instanceof PlayerActionEvent){
            if(e.id==24 && ((PlayerActionEvent)e).option1==1){
                //向きのみ更新
                action.player.setToDir(((PlayerActionEvent)e).dir);
                return false;
            }
            if(isDead()){
                return false;
            }
            // While lockactioninterrupt is set, actions are refused only as long as a keyframe
            // animation is running.
            if(lockactioninterrupt && kframe!=null){
                return false;
            }
            // A new action ends any running demo or script and makes the player visible before the
            // action itself is handled.
            continuedemo = false;
            stopScript();
            setVisible(true);
            return processPlayerActionEvent((PlayerActionEvent)e);
        }
        switch(e.id){

        case 34: //processParamHP
            processParamHP(((BasicAmpedEvent)e).argi, ((BasicAmpedEvent)e).args);
            break;
        case 35: //processChangeMP
            return processChangeMP((BasicAmpedEvent)e);
        case 36: //processWeaponCharge
            return processWeaponCharge((BasicAmpedEvent)e);
        case 37: //processWeaponReload
            return processWeaponReload((BasicAmpedEvent)e);
        case 39: //processXCGuard
            return processXCGuard((PlayerScriptEvent)e);
        case 40:
        case 41:
        case 128:
        case 176:
            return processPlayerAttackEvent((PlayerAttackEvent)e);
        case 42:
        case 43:
        case 166:
            return processPlayerAttackedEvent((PlayerAttackedEvent)e);
        case 44: //processGuardEvent
            return processGuardEvent((BasicAmpedEvent)e);
        case 45:
        case 46:
            return processAttackHit(oldtime, (PlayerAttackHitEvent)e);
        case 48: //processEmotion
            if(stage.isLoungeMode()){
                if(isNPC()){
                    return false;
                }
            }
            return processEmotion((PlayerEmotionEvent)e);

        case 49: //processFlags
            return processFlags((BasicAmpedEvent)e);
        case 50: //rideVehicle
            rideVehicle(((BasicAmpedEvent)e).args[0]);
            return false;
        case 51: //processHoldDamage
            return processHoldDamage((BasicAmpedEvent)e);
        case 52: //rideOffVehicle
            if(vehicle!=null && !stage.isLoungeMode()){
                rideOffVehicle(false);
            }

            return false;
        case 53: //rideOffVehicle
            if(vehicle!=null && !stage.isLoungeMode()){
                rideOffVehicle(true);
            }

            return false;
        case 54: //processItemClick
            processItemClick((BasicAmpedEvent)e);
            break;
        case 55: //processRevive
            return processRevive((PlayerScriptEvent)e);
        case 56: //processPlayerScript
            return processPlayerScript((PlayerScriptEvent)e);
        case 57: //processSequence
            return processSequence((PlayerSequenceEvent)e);
        case 71: //processRemoveModel
            processRemoveModel((BasicAmpedEvent)e);
            break;
        case 72: //processDropStageItem
            return processDropStageItem((DropStageItemEvent)e);
        case 74: //processStageCamera
            processStageCamera((BasicAmpedEvent)e);
            break;
        case 75: //processChangeVoltage
            return processChangeVoltage((BasicAmpedEvent)e);
        case 76: //processRingout
            return processRingout((PlayerRingoutEvent)e);
        case 77: //processPlayerMark
            return processPlayerMark((BasicAmpedEvent)e);
        case 79: //setGuardMode
            guardmode = ((BasicAmpedEvent)e).argi;
            break;
        case 80: //processPlayerChatMark
            return processPlayerChatMark((BasicAmpedEvent)e);
        case 111: //processUpdateUserInfo
            return processUpdateUserInfo((BasicAmpedEvent)e);
        case 113: //processTryonUserInfo
            return processTryonUserInfo((BasicAmpedEvent)e);
        case 114: //processModifyStatus
            if(!isNPC() && stage!=null && stage.isLoungeMode()){
                String tlog = new String("PlayerModel processAmpedEvent Illegal Command");
                PlayerModel tpm = null;
                tlog+=" e.id:"+e.id;
                tlog+=" srcid:"+e.srcid;
                tlog+=" smode:"+stage.getStageMode();
                if(e.entry!=null){
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    tpm = stage.getPlayerForEntryID(e.entry.entryid);
                }
                tlog+=" event:"+e.getClass();
                if(tpm!=null && tpm.userinfo!=null){
                    tlog+=" epih:"+tpm.userinfo.useridhash;
                }
                System.out.println(tlog);
                return false;
            }
            return processModifyStatus((StatusModifierEvent)e);

        case 115: //processModifyStatusEnd
            return processModifyStatusEnd((BasicAmpedEvent)e);
        case 116: //processSetProperties
            return processSetProperties((BasicAmpedEvent)e);
        case 117: //processResetRecord
            return processResetRecord((BasicAmpedEvent)e);
        case 122: //processRingoutOn
        case 123: //processRingoutOff
            // Event 122 turns ring-out on and 123 turns it off. Both carry the gauge in
            // thousandths, so argi 750 gives 0.75.
            ringouton = (e.id==122);
            ringoutgauge = ((BasicAmpedEvent)e).argi*0.001f;
            break;
        case 125: //setDuelLead
            duellead = ((BasicAmpedEvent)e).argi;
            break;

        case 127:
            stopScript();
            break;

        case 140: //setCursorInput
            cursorinput = ((BasicAmpedEvent)e).argi;
            break;
        case 141: //メダルアイテム取得
            {
                // The medal id selects a group of ten, and the last digit is passed on as a
                // parameter. Ids of 100 and above change nothing.
                int i = ((BasicAmpedEvent)e).argi;
                if(i >= 30){
                    boolean isGuardian = stage.rule instanceof GuardianRule;
                }
                if(i < 10){
                    //ボーナス
                    rec.bonus += 3 + i*3;
                    break;
                }
                if(i < 20){
                    //ゲームマネー
                    i -= 10;
                    // Ids 10 to 19 give 5, 15, then 20 for all the rest, because of the clamp.
                    rec.gamemoney += KMath.clamp(5 + i*10, 5, 20);
                    break;
                }
                if(i < 30){
                    i -= 20;
                    if(stage.rule instanceof GuardianRule){
                        GuardianRule rule = (GuardianRule)stage.rule;
                        // Ids 20 to 29 pass key index 0 to 9 to the guardian rule. The medal does
                        // nothing under any other rule.
                        rule.pickedKey(i);
                    }
                    break;
                }
                if(i < 40){
                    i -= 30;
                    if(stage.rule instanceof MassBusterRule){
                        MassBusterRule rule = (MassBusterRule)stage.rule;
                        rule.pickedKey(i);
                    }
                    break;
                }
                if(i < 50){
                    i -= 40;
                    // Ids 40 to 89 grant a timed ability whose second argument is ten times the
                    // last digit, so id 43 gives 30.
                    AbilityData ability = new AbilityData(30, 10*i);
                    ability.iflags = 12;
                    ability.script = "str_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 60){
                    i -= 50;
                    AbilityData ability = new AbilityData(31, 10*i);
                    ability.iflags = 12;
                    ability.script = "tec_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 70){
                    i -= 60;
                    AbilityData ability = new AbilityData(32, 10*i);
                    ability.iflags = 12;
                    ability.script = "spd_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 80){
                    i -= 70;
                    AbilityData ability = new AbilityData(33, 10*i);
                    ability.iflags = 12;
                    ability.script = "jmp_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 90){
                    i -= 80;
                    AbilityData ability = new AbilityData(34, 10*i);
                    ability.iflags = 12;
                    ability.script = "def_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 100){
                    i -= 90;
                    // Id 90 sends event 115 on the server only. Clients ignore it and wait for the
                    // server to send the event.
                    if(i == 0){
                        if(getStage().isServer()){
                            Object[] o = new Object[3];
                            o[0] = 49;
                            o[1] = "greed";
                            o[2] = 17000;
                            sendEvent(BasicAmpedEvent.create(getID(), 115, o));
                        }
                        break;
                    }
                    if(i == 1){
                        //自分自身への攻撃
                        Vector3D w = rot.transform(new Vector3D(0.0f, 0.0f, -1.0f));
                        BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);
                        ap.damage = 1.0f;
                        ap.groggydamage = 0.0f;
                        ap.ignoredefence = true;
                        ap.ignoreguard = true;
                        ap.teamattack = true;
                        ap.selfhit = true;
                        ap.hitscp = "hit_greedmedal2";
                        ap.hitefx = -1;
                        ap.attr = 9;
                        giveDamage(ap, new Vector3D(w).scale(-0.05f).add(pos), w, this);
                        break;
                    }
                    if(i == 2 && getStage().isServer()){
                        Object[] o = new Object[3];
                        o[0] = 49;
                        o[1] = "hamster";
                        o[2] = 0;
                        sendEvent(BasicAmpedEvent.create(getID(), 115, o));
                    }
                }
                break;
            }

        case 150: //processMaximizeVoltageRequest
            return processMaximizeVoltageRequest();
        }
        return false;
    }
    
    /**
     * Returns false only for the ids whose events must not clear the queued sequences.
     */
    static boolean isSequenceClearEvent(int id){
        switch(id){
        case 77: //processPlayerMark
        case 57: //processSequence
        case 80: //processPlayerChatMark
        case 90:
        case 91:
        case 92:
        case 141:
            return false;
        }
        return true;
    }

    public void processPlayerEvent(PlayerEvent e){
        // Keyframes advance only when the event is newer. time is still set to e.time when the
        // event is older, so time can move backwards.
        if(time < e.time){
            //時間が経過している場合には自動アップデートできる処理をしておく
            updateKFrame(e.time - time);
        }
        time = e.time;

        if(!e.hasPosition()){
            return;
        }


        if(getStage().isServer()){

        }
        pos.set(e.x, e.y, e.z);
        dir = e.dir;
        v.y = e.vvy;

        // On a moving floor, the position is stored again in the floor's local frame, so later
        // floor motion carries the player with it.
        if(groundparts!=null && groundparts.movingfloor){
            groundparts.mat.invert(m_1);
            groundlocalpos.set(pos).transform(m_1);
        }

        updateMatrix();
        updateBounds();
    }

    public boolean processPlayerActionEvent(PlayerActionEvent e){
        if(ctr instanceof CtrManager){
            //アクションイベントの頻度計測
            ((CtrManager)ctr).checkActionTime();
        }
        action.processPlayerActionEvent(e);
        return false;
    }

    public boolean processXCGuard(PlayerScriptEvent e){
        StagePlayerData.Tech t = new StagePlayerData.Tech();
        currenttech = t;

        //xcguard
        AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
        // With no accessory data for userinfo.accs, the xcguard method is looked up with true, the
        // same as when the accessory disables its guard.
        startScriptID(getKMethodID("xcguard", accs!=null ? !accs.useaccsguard : true));
        
        attacktime = e.time;
        guardOn(1);
        return false;
    }

    /**
     * A tech with an HP cost needs more than 10 HP. The deduction in processPlayerAttackEvent
     * never takes HP below 10.
     */
    private boolean checkHP(StagePlayerData.Tech tec){
        if(tec.data.hp==0){
        }else{
            //HPが10以下の場合は使えない
            if(HP > 10){
            }else{
                return false;
            }
        }
        return true;
    }
    /**
     * The MP check uses the unrounded cost, while the deduction rounds it and floors MP at 0.
     */
    private boolean checkMP(StagePlayerData.Tech tec){
        if(tec.data.mp==0){
        }else{
            if(MP >= tec.data.mp * getMPRate()){
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Records the attack state, direction and target first. The tech is then resolved and its
     * script started, HP, MP and voltage costs are applied, and log flags and usage limits are
     * recorded.
     */
    public boolean processPlayerAttackEvent(PlayerAttackEvent e){
        currenttechstate = state;
        attackddir = e.ddir;
        attackingwpid = 0;

        if(ctr instanceof CtrManager){
            //攻撃回数の計測
            ((CtrManager)ctr).countAttack();
        }
        // attackedModel is only replaced when the attacker id resolves to a model. Otherwise the
        // previous target is kept.
        if(e.attacker>=0){
            AmpedModel m = stage.getModel(e.attacker);
            if(m!=null){
                attackedModel = m;
            }
        }

        StagePlayerData.Tech t;
        if(e.id==128){
            scpargi = e.targetid;
        }

        if(e.id == 41){//武器攻撃
            // atkid packs the weapon id above the low 8 bits and the tech index in them, so 0x1A03
            // gives weapon 26, tech 3.
            int wid = e.atkid>>>8;
            int i = (e.atkid&0xff);

            //武器IDから
            int stock = wpstock[0];
            // The front round is consumed before the weapon id is compared, so a mismatched event
            // still uses up a stock slot. Combo index 15 and NPCs consume nothing.
            if( !isNPC() && e.comboidx!=15 ){
                System.arraycopy(wpstock, 1, wpstock, 0, wpstock.length-1);
                wpstock[wpstock.length-1] = 0;
                // wpnum and the usage record only drop when the consumed round belongs to the
                // weapon currently held.
                if(stock == wpid){
                    wpnum--;

                    //レコード
                    rec.wpused++;
                }
            }
            if(wid != stock){
                //弾がなくて使えるわけがないので、ここにくるのは処理落ちの場合
                return false;
            }

            //スキルが使えるか確認
            GameSetting set = GameSetting.getSetting();
            WeaponData wd = set.getWeapon(wid);
            if(wd!=null && wd.tec!=null && i<wd.tec.length && wd.tec[i]!=null){
            }else{
                return false;
            }

            //特権を持たない場合は限定武器の攻撃を禁止
            if(set.version >= 0 && !userinfo.isPrivilege() && (wid==141 || wd.isPrivately())){
                return false;
            }
            t = new StagePlayerData.Tech();
            t.src = wd;
            t.data = wd.tec[i];

            if(checkHP(t)&&checkMP(t)){}else{
                return false;
            }

            RaldelinScript ks = t.data.getScriptModelData().getScript();
            setupScript(ks);
            startScript(ks, ks.getKClass().getKMethod(t.data.scp[0]), 0);

            attackingwpid = wid;
            // After the shift, an empty front slot means the stock has run out, so the reload
            // timer starts from this attack.
            if(wpstock[0]==0){
                //空砲なので弾切れまでの時間開始
                wpreloadstart = time;
            }
        }else{
            // Tech index must lie in 0 to tecnum-1. Combo index wraps over the tech's methods, so
            // comboidx 5 with 3 methods runs method 2.
            if(e.atkid < 0 || e.atkid >= psd.tecnum){
                //技が存在しない
                return false;
            }
            t = psd.tec[e.atkid];
            if(e.comboidx < 0){
                return false;
            }

            if(checkHP(t)&&checkMP(t)){}else{
                return false;
            }
            startScriptID(t.kmid[e.comboidx%t.kmid.length]);
        }

        currenttech = t;
        if(currenttech!=null && currenttech.data!=null){
            // Passes the complement of accsvanish, so the bits listed there are the ones hidden.
            accsVisibleMode(~currenttech.data.accsvanish);
        }

        if(e.rdir!=0){
            // Absolute mode splits a turn into 32 steps with rdir 1 meaning angle 0. So rdir 9
            // faces a quarter turn (π/2). The local todir hides the field of the same name.
            if(t.data.requires==524288){
                //方向指定の場合
                float todir = (e.rdir-1)*(float)Math.PI*2/32;
                dir = KMath.unitdir(todir);
                setToDir(todir);
            }else{
                //リクエストされた方向だけ曲がる
                setToDir(todir + e.rdir/255f*(float)Math.PI*2);
            }
        }
        
        guardbutton = t.data.button;
        // Guard input stays open for guardduration after the attack starts (1000 by default).
        guardtime = time + guardduration;
        attacktime = time;

        //電圧消費
        addVoltage(-t.data.usevoltage * ((voltagelv >= 3)?2:1));
        if(t.data.usevoltage>0){
            //スクリプトに電圧変化反映
            updateVoltage(20, true);
        }

/*------------------------------------------------------------
  rec
------------------------------------------------------------*/

        //ゲームサーバーに送る
        lastattackflags = getPlayerLogFlags(t.data);
        // These flags go into the attack log entry. The log is written only on the server, but the
        // flags are computed on every side.
        if(HP <= 250){
            lastattackflags |= 0x8000;
        }
        if( psd.isPinchAbility(HP) ){
            //ピンチブースト発生時
            lastattackflags |= 0x800000;
        }
        if(voltagelv >= 3){
        	lastattackflags |= 0x20000;
        }
        if(isGroggy()){
            lastattackflags |= 0x20;
        }

        if(stage.isServer()){
            addPlayerLog(10, 0.0f, lastattackflags);
        }

        if(currenttech!=null && currenttech.data!=null && currenttech.data.timelimit > 0){
            if(skilltimelimits==null){
                skilltimelimits = new Hashtable<String,Long>();
            }
            TechData td = currenttech.data;
            // Keyed by tech set plus first script name. The expiry is stage time plus timelimit
            // seconds in milliseconds, so 30 gives 30000.
            skilltimelimits.put(td.techset + td.scp[0], (long)stage.getTime() + Math.abs(td.timelimit)*1000);
        }
        if(currenttech!=null && currenttech.data!=null && currenttech.data.usablenum > 0){
            if(skillusablenum==null){
                skillusablenum = new Hashtable<String,Byte>();
            }
            // Counts uses per tech key, starting at 1 on first use.
            int num = 1;
            TechData td = currenttech.data;
            Object o = skillusablenum.get(td.techset + td.scp[0]);
            if(o instanceof Byte){
                num += (Byte)o;
            }
            skillusablenum.put(td.techset + td.scp[0], (byte)num);
        }

        finishoktime = time;


        // Costs are taken only after the script has started. HP stops at 10 and MP at 0.
        if(t.data.hp != 0){
            HP = Math.max(10, HP - t.data.hp);
        }
        MP = Math.max(0, MP - Math.round(t.data.mp * getMPRate()));

        atkvolup = true;
        return false;
    }

}
