/*
 * Drives one AI-controlled model through a conduct-based state machine and turns each conduct's
 * numeric codes into strategy objects. controller() runs on each update. It initialises, steps
 * through the waiting phases and detects death. A running conduct operation then takes priority;
 * otherwise it dispatches between mode 9 and the MOVE and ATTACK modes and ends with setWait.
 * setConductStep and setConductNo pick a ConductDefine by the pair (conductStep, conductNo), cache
 * it in co_ behind the coUpdate flag, start its operation and hand it to changeConduct.
 * changeConduct installs Search, Move, Attack and Guard objects that the mode switch, target
 * search and getDamageAction then consult.
 */
package ga2.stage.ai;

import ga2.data.ConductDefine;
import ga2.data.NPCInfo;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.atk.AttackParam;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.util.ServerTime;

/**
 * The fields used below but not declared here (mode, phase, sequential, exclusionModel,
 * targetModel, probGuard, probPGuard, probCounter, counter, v and others) are inherited from the
 * AiController hierarchy, so changes to their meaning there affect every branch of this class.
 */
public class CtrManager extends AiController {

    /**
     * Counts calls to countAttack; it is reset to 0 by resetAttack and whenever it reaches 15.
     */
    private int attacknum;

    /**
     * Time of the previous checkActionTime call; -1 means that method has not run yet, so the
     * first call cannot trigger a step change.
     */
    private long actiontime = -1;
    /**
     * Mode numbers for the dispatcher, used alongside the literal modes 0, 1, 2, 4, 5 and 9
     * handled in controller(); MAIN has no case of its own in the switch.
     */
    private static final int MAIN = 10;
    private static final int MOVE = 11;
    private static final int ATTACK = 12;
    /**
     * Together with conductNo this is the key passed to NPCInfo.conduct; changing it through
     * setConductStep resets conductNo to 0 or to an entry or escape emotion number.
     */
    private int conductStep;
    private int conductNo;
    /**
     * Dirty flag for the co_ cache: while true, the next conduct(NPCInfo) call reloads the
     * definition; it is cleared after each reload and when a script-end conduct is cached
     * directly.
     */
    boolean coUpdate;

    /**
     * Passes the fixed value 5 and the controlled model to the AiController constructor.
     */
    public CtrManager(AmpedModel _am){
        super(5,_am);
    }

    /**
     * True only while the dispatcher is in ATTACK mode (12).
     */
    public boolean isAttacked(){
        if(mode() == ATTACK){
            return(true);
        }else{
            return(false);
        }
    }

    /**
     * True only while the dispatcher is in MOVE mode (11).
     */
    public boolean isMoved(){
        if(mode() == MOVE){
            return(true);
        }else{
            return(false);
        }
    }

    /**
     * Reports the counter flag; within this class only getDamageAction sets it, and only to true.
     */
    public boolean isCounter(){
        return(counter);
    }

    /**
     * Runs one controller tick. Early returns (script-end death, a starting or running operation,
     * the update-time gate) skip the final setWait, so next only takes effect when the method
     * reaches its end.
     */
    @Override
    public void controller(){
        // Seconds until the next tick, passed to setWait at the end; branches that must react at
        // once set it to 0.
        float next = 1.0f;
        //初期化
        if(mode() == 0){
            // Mode 0 is first use: the start and current time are recorded and conduct step 0 is
            // loaded before anything else reads the conduct.
            startTime = getTime();
            time = startTime;
            mode(1);
            next = 0.0f;
            setConductStep(0);
        }
        //待機
        if(mode() == 2){
            // The waiting mode re-thinks roughly once per second via getThinktime(1.0f) while it
            // waits for operations to finish.
            next = getThinktime(1.0f);
            // Phase 0 waits for step 0's operation to end and loads step 1; phase 1 waits again,
            // loads step 2, and moves to mode 9 so the dispatcher chooses MOVE, ATTACK or MAIN.
            switch(phase){
                case 0:
                    if(!runningOperation()){
                        //次のステップへ
                        setConductStep(1);
                        phase = 1;
                    }
                    break;
                case 1:
                    if(!runningOperation()){
                        //次のステップへ
                        setConductStep(2);
                        startTime = getTime();
                        // A fresh startTime marks when the step 2 behaviour began.
                        mode(9);
                        next = 0.0f;
                    }
                    break;
                default:
                    break;
            } 
        }
        //死亡状態
        if(mode() != 4){
            //死亡状態へ
            isObstacle();
            // Death is checked on every tick outside mode 4, before the operation gate, so a
            // running operation cannot delay the switch into the death step.
            if(attachModel.isDead()){
                //エモートがある場合は処理
                mode(4);
                next = 0;
                // Step 4 holds the death conduct; if the NPC data has none, the model goes
                // straight to mode 5 and returns without setting a wait.
                if(setConductStep(4) == false){
                    mode(5);
                    next = 0.0f;
                    return;
                }
            }
        }
        // Obstacle state is refreshed on each tick, including ticks that later return early
        // because an operation is running.
        obstacleUpdate();
        //オペレーション実行中は以降の処理を飛ばす
        ConductDefine co = conduct();
        // While a conduct exists the tick is re-evaluated with no delay, since branch checks and
        // operations need to react at once.
        if(co != null){
            next = 0.0f;
            // On a branch the pending wait is cleared; outside an entry or escape emotion the
            // conduct is refetched and reapplied, so a branch that changed conductNo or step takes
            // effect on move, attack, guard and search.
            if(co.checkBranch()){
                clearWait();
                if (isExchange() == false) {
                    co = conduct();
                    changeConduct(co);
                }
            }
            // When the conduct reports that an operation is starting, or one is still running, the
            // mode switch is skipped entirely and nextControlUpdate executes the operation instead
            // of the sequence.
            if(co.checkOperationStart()){
                return;
            }
            if(runningOperation()){
                return;
            }
        }

        //定間隔更新処理
        if(getTime() < controllUpdateTime){
            // Ticks arriving before controllUpdateTime do nothing further and leave the previous
            // wait in place.
            return;
        }
        switch(mode()){
            // Mode 4 becomes the fade-out mode 5 with a ten second wait.
            case 4: //フェードアウト処理へ
                mode(5);
                next = 10.0f;
                break;
            // Mode 9 is the re-dispatch point: with neither a move nor an attack code it goes to
            // MAIN, a move code wins over an attack code, and an attack code alone goes to ATTACK.
            case 9:
                if((moveID == 0) && (attackID == 0)){
                    mode(MAIN);
                    next = 0.0f;
                    break;
                }else if(moveID != 0){
                    //MOVEへ
                    mode(MOVE);
                    next = 0.0f;
                    break;
                }else{
                    //ATTACKへ
                    mode(ATTACK);
                    next = 0.0f;
                    break;
                }
            // MOVE runs the move sequence and watches the target, switching to ATTACK when the
            // move strategy allows an attack.
            case MOVE:
                // Re-thinks between 0.25 and 0.5 seconds later, as ATTACK does.
                next = getThinktime(0.25f,0.5f);
                if(phase == 0){
                    // The move sequence is only installed when it differs from the running one, so
                    // a re-entry into MOVE with the same sequence does not restart it.
                    if(!sequential.equals(moveInfo.aiseq)){
                        setAiSequential(moveInfo.aiseq);
                    }
                    phase = 1;
                }
                //動いてる途中
                if(target() != null){
                    //相手に向かって移動
                    if(target().isDown()){
                        //目の前の敵がこけたら中断しちゃう
                        exclusionModel = target();
                        // A downed target becomes exclusionModel, which the search classes then
                        // rank last or near-last, and the sequence is reset to mode 0; the break
                        // skips the attack check for this tick.
                        sequential.mode(0);
                        break;
                    }
                    exclusionModel = null;
                    //状況に応じてアタックが可能ならアタック
                    if(attackID != 0){
                        // An attack is taken only when there is an attack code and the move
                        // strategy's isAttackControll agrees, for example MoveApproach with length
                        // 3.0 when the target is under 3.0 away.
                        if(moveInfo.isAttackControll()){
                            exclusionModel = null;
                            mode(ATTACK);
                            next = 0.0f;
                            break;
                        }
                    }
                }
                //終了したら無条件でスタンドへ戻る
                if(sequential.mode() == 98){
                    // Sequence mode 98 marks a finished sequence; it is reset to 0 and the
                    // exclusion is cleared.
                    exclusionModel = null;
                    sequential.mode(0);
                }
                break;
            // ATTACK installs the attack sequence on entry and, once that sequence reports 98,
            // drops back to mode 9 so the next tick re-dispatches.
            case ATTACK:
                next = getThinktime(0.25f,0.5f);
                // Unlike MOVE, the attack sequence is always reinstalled when phase is 0.
                if(phase == 0){
                    setAiSequential(attack.aiseq);
                    phase = 1;
                }
                if(sequential.mode() == 98){
                    //何度も繰り返すぞ
                    if(moveID != 0){
                        mode(MOVE);
                        next = 0.0f;
                    }else{
                        sequential.mode(0);
                    }
                    // Mode 9 is set last in this branch, so the next tick passes through the mode
                    // 9 dispatch again.
                    mode(9);
                    next = 0.0f;
                }
                break;
            default:
                break;
        }
        // Records when this tick completed before scheduling the next one.
        time = getTime();
        setWait(next);
    }

    /**
     * While a conduct operation runs it is executed on each control update in place of the AI
     * sequence; the two never update on the same call.
     */
    @Override
    protected void nextControlUpdate(){
        if(runningOperation() == true) {
            ConductDefine co = conduct();
            co.execute();
        }else{
            sequential.update();
        }
    }

    /**
     * True only when a conduct is cached or loadable and it has an operation; a null conduct or
     * null operation both give false.
     */
    public boolean runningOperation(){
        ConductDefine co = conduct();
        if(co == null){
            return(false);
        }else if(co.operation() == null){
            return false;
        }else{
            return(true);
        }
    }

    /**
     * Both emotion getters read stageEntry without a null check; isExchange checks stageEntry
     * first, and setConductStep calls them only after isExchange returned true.
     */
    private int getEntryMotion(){
        return(attachModel.stageEntry.entryEmotion);
    }

    private int getEscapeMotion(){
        return(attachModel.stageEntry.escapeEmotion);
    }

    /**
     * An exchange happens only when a stage entry exists and the current step is 0 with a non-zero
     * entry emotion or step 3 with a non-zero escape emotion; every other step uses the NPC's own
     * conduct table.
     */
    private boolean isExchange(){
        boolean exchange = false;
        if (attachModel.stageEntry != null) {
            if (conductStep == 0) {
                if (getEntryMotion() != 0) {
                    exchange = true;
                }
            }else if (conductStep == 3) {
                if (getEscapeMotion() != 0) {
                    exchange = true;
                }
            }
        }
        return(exchange);
    }


    /**
     * Current conduct step, the first half of the key used by conduct(NPCInfo).
     */
    public int conductStep(){
        return(conductStep);
    }

    public int conductNo(){
        return(conductNo);
    }

    /**
     * Switches to a step and returns whether a conduct was found and started. For an exchange step
     * a negative emotion number builds a script-end conduct in place, and a positive one selects
     * that entry, one-based, from the shared "BASE" NPC info. Otherwise the NPC's own table is
     * used with conductNo 0.
     */
    public boolean setConductStep(int step){
        // Marks the cache dirty so the following conduct lookup reloads for the new step instead
        // of returning the previous definition.
        coUpdate = true;
        conductStep = step;
        conductNo = 0;
        ConductDefine co;
        if (isExchange()) {
            switch (conductStep) {
                case 0:
                    conductNo = getEntryMotion();
                    break;
                case 3:
                    conductNo = getEscapeMotion();
                    break;
                default:
                    break;
            }
            // A negative emotion number becomes a PlayerScriptSetEnd conduct stored straight into
            // co_; clearing coUpdate keeps later conduct() calls from replacing it with a table
            // lookup.
            if (conductNo < 0) {
                co = new ConductDefine();
                co.set(new ConductDefine.PlayerScriptSetEnd(conductNo));
                co.ai = this;
                co_ = co;
                coUpdate = false;
            }else {
                // Emotion numbers are one-based while the table index is zero-based, so an entry
                // emotion of 3 reads conduct number 2.
                conductNo--;
                GameSetting set = GameSetting.getSetting();
                // The loaded definition stays in co_ with coUpdate cleared, so later conduct()
                // calls with the NPC's own info return this BASE conduct until the step or number
                // changes again.
                co = conduct(set.getNPCInfo(NPCInfo.id("BASE", 0)));
            }
        }else {
            co = conduct();
        }
        // A found conduct has its operation started before changeConduct applies its settings.
        if(co != null){
            co.startOperation(this);
            changeConduct(co);
            return(true);
        }else{
            return(false);
        }
    }

    /**
     * Jumps to another conduct number within the current step; unlike setConductStep it
     * dereferences the result without a null check, so the number must exist in the table.
     */
    public void setConductNo(int no){
        coUpdate = true;
        conductNo = no;
        ConductDefine co = conduct();
        co.startOperation(this);
        changeConduct(co);
    }

    /**
     * Cached ConductDefine shared by both conduct overloads, regardless of which NPCInfo produced
     * it.
     */
    private ConductDefine co_;
    /**
     * Returns the cached conduct, reloading it from the given info only when coUpdate is set; a
     * null info gives null without touching the cache or the flag.
     */
    public ConductDefine conduct(NPCInfo ni){
        if(ni == null){
            return(null);
        }
        if(coUpdate == true){
            ConductDefine oco = ni.conduct(conductStep(),conductNo());
            // The cache holds a clone of the table entry, or null if the table has none for this
            // key.
            co_ = (oco != null) ? oco.clone() : null;
            coUpdate = false;
        }
        return(co_);
    }

    /**
     * Looks up with this controller's own npcInfo, which only matters when coUpdate forces a
     * reload.
     */
    public ConductDefine conduct(){
        return(conduct(npcInfo));
    }

    /**
     * Set the first time a conduct with last_half applies, so the voltage bonus is granted at most
     * once per controller.
     */
    private boolean last_half_mode = false;
    /**
     * Applies a conduct's settings to the strategy objects. Each part (search, move, attack,
     * guard) is rebuilt only when its code changes, so repeated calls with the same conduct keep
     * the existing objects and their state. Any mode of 9 or more is first sent back to 9 so the
     * next tick re-dispatches with the new settings.
     */
    private void changeConduct(ConductDefine co){
        if(mode() >= 9){
            mode(9);
        }
        if(co == null){
            return;
        }

        // Search codes map to strategies: 1 nearest, 2 highest HP, 3 lowest HP, 4 by name, 5
        // random, 6 farthest, 7 nearest group member. An instance of the right type is kept rather
        // than rebuilt.
        if(searchID != co.search){
            switch(co.search){
                case 1:
                    if(!(search instanceof SearchNear)){
                        search = new SearchNear();
                    }  
                    break;
                case 2:
                    if(!(search instanceof SearchHpMany)){
                        search = new SearchHpMany();
                    }  
                    break;
                case 3:
                    if(!(search instanceof SearchHpLow)){
                        search = new SearchHpLow();
                    }   
                    break;
                case 4:
                    if(!(search instanceof SearchName)){
                        search = new SearchName((String)co.searchArg);
                    }  
                    break;
                case 5:
                    if(!(search instanceof SearchSome)){
                        search = new SearchSome();
                    }  
                    break;
                case 6:
                    if(!(search instanceof SearchLeave)){
                        search = new SearchLeave();
                    }  
                    break;
                case 7:
                    if(!(search instanceof SearchGroupMember)){
                        search = new SearchGroupMember();
                    }    
                    break; 
                default:
                    // Unlisted codes, including 0, keep any current strategy and create SearchNear
                    // only when there is none, so search is non-null after the first call.
                    if(search == null){
                        search = new SearchNear();
                    }
                    break;
            }
            // A new non-zero search code also picks a new target at once; code 0 keeps the
            // previous target.
            searchID = co.search;
            if(searchID != 0){
                targetModel = getTargetModel();
            }
        }else{
            // With an unchanged search code, code 4 retargets only when the wanted name differs.
            switch(searchID){
                case 0:
                    break;
                case 4:
                    if(!((SearchName)search).name.equals(co.searchArg)){
                        ((SearchName)search).setName((String)co.searchArg);
                        targetModel = getTargetModel();
                    }
                    break;
                // Other codes keep the current target while it is alive and still has a player
                // entry on the stage server, and re-search otherwise.
                default:
                    if(co.ai.target() != null){
                        if(!co.ai.target().isDead()){
                            if(existPlayerEntry(co.ai.target())){
                                break;
                            }
                        }
                    }
                    targetModel = getTargetModel();
                    break;
            }
        }
        // Identical references, including both null, count as unchanged; exactly one null counts
        // as changed; otherwise equals() decides.
        boolean argChange;
        if (tempArg == co.moveArg) {
            argChange = false;
        }else if (tempArg == null || co.moveArg == null) {
            argChange = true;
        }else {
            argChange = !tempArg.equals(co.moveArg);
        }
        // The move strategy is rebuilt when either the move code or its argument changes. Codes
        // come in families sharing one Move class, with variants that set dash, jump or
        // withoutjump: for example 21 builds MoveApproach with dash and withoutjump, while 11
        // builds MoveApproach with jump only.
        if(moveID != co.move || argChange){
            // Codes 25 and 26 use the argument-taking MoveApproach constructor, and 13 treats
            // moveArg as a Position offset.
            switch(co.move){
                case 9:
                case 10:
                case 11:
                case 16:
                case 21:
                    moveInfo = new MoveApproach();
                    if(co.move == 10
                        || co.move == 21){
                        moveInfo.dash = true;
                    }
                    if(co.move == 11){
                        moveInfo.jump = true;
                    }
                    if(co.move == 16
                        || co.move == 21){
                        moveInfo.withoutjump = true;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 20:
                case 24:
                    moveInfo = new MoveLeave();
                    if(co.move == 7
                        || co.move == 24){
                        moveInfo.dash = true;
                    }
                    if(co.move == 8){
                        moveInfo.jump = true;
                    }
                    if(co.move == 20
                        || co.move == 24){
                        moveInfo.withoutjump = true;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 17:
                case 22:
                    moveInfo = new MoveAbout();
                    if(co.move == 2
                        || co.move == 22){
                        moveInfo.dash = true;
                    }
                    if(co.move == 3){
                        moveInfo.jump = true;
                    }
                    if(co.move == 17
                        || co.move == 22){
                        moveInfo.withoutjump = true;
                    }
                    break;
                case 18:
                case 4:
                case 19:
                case 5:
                case 23:
                    moveInfo = new MoveAround();
                    if(co.move == 4
                        || co.move == 23){
                        moveInfo.dash = true;
                    }
                    if(co.move == 5){
                        moveInfo.jump = true;
                    }
                    if(co.move == 19
                        || co.move == 23){
                        moveInfo.withoutjump = true;
                    }
                    break;
                case 12:
                    moveInfo = new MoveZigzag();
                    break;
                case 13:
                    moveInfo = new MoveTargetOfs((Position)co.moveArg);
                    break;
                case 14:
                    moveInfo = new MoveAmbush();
                    break;
                case 15:
                    moveInfo = new MoveAmbushArea();
                    moveInfo.withoutjump = true;                    
                    break;
                case 25:
                case 26:
                    moveInfo = new MoveApproach(co.moveArg);
                    if(co.move == 26){
                        moveInfo.withoutjump = true;
                    }
                    break;
                default:
                    if(co.move != 0){
                        System.out.println("ここ来ちゃ駄目changeConduct moveがnullになる。confチェックするように。");
                    }
                    break;
            }

            // A Float argument overrides the strategy's default attack length, for example 4.0f
            // turns MoveApproach's 3.0 into 4.0; code 13 is excluded because its argument is the
            // Position offset.
            if(co.moveArg instanceof Float){
                if(co.move != 13){
                    moveInfo.length = ((Float)co.moveArg).floatValue();
                }
            }
            // Stored after the rebuild so the next call compares against this conduct.
            moveID = co.move;
            tempArg = co.moveArg;
        }

        // Attack codes 1 and 2 build AttackSpot, 3 AttackOnSite, 4 AttackOnSiteRush, 5 and 6
        // AttackFit; the even codes 2 and 6 also set select. An unlisted code still updates
        // attackID but leaves the previous attack object in place.
        if(attackID != co.attack){
            switch(co.attack){
                case 1:
                case 2:
                    attack = new AttackSpot();
                    if(co.attack == 2){
                        attack.select = true;
                    }
                    break;
                case 3:
                    attack = new AttackOnSite(); 
                    break;
                case 4:
                    attack = new AttackOnSiteRush();
                    break;
                case 5:
                case 6:
                    attack = new AttackFit(); 
                    if(co.attack == 6){
                        attack.select = true;
                    }
                    break;
            }
            attackID = co.attack;
        }
        // The attack argument is refreshed on every call, even when the attack strategy is kept.
        if(attack != null){
            attack.arg = co.attackArg;
        }

        // Guard code 1 builds GuardAllround, and both 2 and 3 build GuardFront; unlisted codes
        // keep the previous guard object.
        if(guardID != co.guard){
            switch(co.guard){
                case 1:
                    guard = new GuardAllround(); 
                    break;
                case 2:
                    guard = new GuardFront();
                    break;
                case 3:
                    guard = new GuardFront();
                    break;
            }
            guardID = co.guard;
        }
        // guardArg, when present, must be a Float; it sets the base guard chance that each Guard
        // multiplies by its direction ratio.
        if(co.guardArg != null){
            probGuard = ((Float)co.guardArg).floatValue();
        }
        //パリ・カウンター発動率
        switch(co.guard_sp){
            case 0://通常　ガード
                probPGuard = 0;
                probCounter = 0.2f;
                break;
            case 1://パリ率　最大
                probPGuard = 1;
                probCounter = 0.1f;
                break;
            case 2://カウンター率　最大
                probPGuard = 0;
                probCounter = 1;
                break;
            case 3://パリー率　中
                probPGuard = 0.5f;
                probCounter = 0;
                break;
            case 4://カウンター率　中
                probPGuard = 0;
                probCounter = 0.5f;
                break;
            case 5://パリ＝カウンター　中
                probPGuard = 0.5f;
                probCounter = 0.5f;
                break;
            case 6://通常：パリ率＝カウンター
                probPGuard = 0.25f;
                probCounter = 0.25f;
                break;
        }
        // Non-zero explicit values from the conduct override the table above, so a gdr_pg of 0.3
        // replaces the parry chance set by guard_sp; zero values leave the table in effect.
        if(co.gdr_pg != 0){
            probPGuard = co.gdr_pg;
        }
        if(co.gdr_counter != 0){
            probCounter = co.gdr_counter;
        }
        // Entering the last-half behaviour adds 100 voltage once; the flag is not cleared in this
        // class, so later last_half conducts add nothing.
        if(co.last_half){
            if(!last_half_mode){
                attach().addVoltageAbs(100);
                last_half_mode = true;
            }
        }
    }

    /**
     * Returns true when the target still has a player entry, and also whenever the check cannot be
     * made (the controlled model is not a PlayerModel, or it has no stage or stage server); only a
     * null target or a missing entry gives false.
     */
    private boolean existPlayerEntry(PlayerModel tm){
        if(tm == null){
            return(false);
        }
        if(!(attachModel instanceof PlayerModel)){
            return(true);
        }
        PlayerModel pm = (PlayerModel)attachModel;
        if(pm.getStage() == null){
            return(true);
        }
        if(pm.getStage().getStageServer() == null){
            return(true);
        }
        if(pm.getStage().getStageServer().getPlayerEntry(tm) != null){
            return(true);
        }
        return(false);
    }

    /**
     * Prefers a provoking enemy, but if it stands in another area that is not reachable from the
     * current one, the non-provoking search over all enemies is used instead; with no provoking
     * enemy that same fallback applies.
     */
    AmpedModel getTargetModel(){
        AmpedModel am = search.provoking();
        if(am != null){
            // areaNo is passed as the starting area for the lookup of the candidate's area.
            int targetArea = getRootInfo().getAreaNo(am.envbox,areaNo);
            if(areaNo != targetArea
                && !getRootInfo().isReachable(targetArea,areaNo)){//別エリアです
                am = search.all();
            }
        }else{
            am = search.all();
        }
        return(am);
    }

    /**
     * Area-limited counterpart of getTargetModel: a provoking enemy inside the current area first,
     * otherwise any enemy inside it, with no reachability check.
     */
    AmpedModel getAreaTargetModel(){
        AmpedModel am = search.provokingArea();
        if(am == null){
            am = search.area();
        }
        return(am);
    }



    ////////////////////////////////////////////

    private int searchID,moveID,attackID,guardID;
    /**
     * Last applied moveArg, compared in changeConduct to detect argument changes.
     */
    private Object tempArg;

    /**
     * Strategy objects installed by changeConduct; each is replaced only when its code changes.
     */
    Search search;
    Move moveInfo;
    Attack attack;

    /**
     * Target selection strategy. area() and provokingArea() only consider candidates inside the
     * current area's limits, while all() and provoking() look at every candidate; the provoking
     * variants only accept PlayerModels that report isProvoking().
     */
    protected abstract class Search{

        public abstract AmpedModel area();
        public abstract AmpedModel all();
        public abstract AmpedModel provokingArea();
        public abstract AmpedModel provoking();
    }

    /**
     * Retargets with the unrestricted search, or clears the target when no strategy has been
     * installed yet.
     */
    public void search(){
        if(search != null){
            targetModel = search.all();
        }else{
            targetModel = null;
        }
    }

    /**
     * Every 15th counted attack forces conduct step 2 and starts the count again from 0.
     */
    public void countAttack() {
        attacknum++;
        if (attacknum >= 15) {
            setConductStep(2);
            resetAttack();
        }
    }


    public void resetAttack() {
        attacknum = 0;
    }

    /**
     * Records the call time and, when more than 20000 server-time units passed since the previous
     * call, forces conduct step 2.
     */
    public void checkActionTime()
    {
        if (actiontime != -1) {
            if (ServerTime.getTime() - actiontime >= 20000) {
                setConductStep(2);
            }
        }
        // Updated on every call, so the 20000 gap is measured between consecutive calls, not from
        // the first one.
        actiontime = ServerTime.getTime();
    }

    /**
     * Picks the nearest candidate by squared distance. The exclusion model is given 10000, the
     * squared form of a distance of 100, so any other candidate closer than 100 beats it; it can
     * still win when it is the only candidate or every other one is farther.
     */
    protected class SearchNear extends Search{
        public SearchNear(){
            super();
        }
        @Override
        public AmpedModel area(){
            // A negative area number means the model is in no known area, and the area-limited
            // searches then return null.
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;
            AmpedModel[] m = sequential.getEnemys();

            // t starts at -1 so the first candidate is always taken, whatever its distance, and
            // later ones replace it only when strictly nearer.
            int t = -1;
            float length = 10000;
            // Enemy arrays are read up to the first null entry or the end, whichever comes first.
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                // A negative result from the collision judge means the candidate lies outside the
                // area limits and is skipped.
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                float length_ = (a_ == exclusionModel) ? 10000 : Vector3D.lengthSq(a_.pos,attach().pos);
                if((t == -1)||(length_ < length)){
                    t = i;
                    length = length_;
                }
            }
            return((t >= 0) ? m[t] : null );
        }

        /**
         * Same nearest-by-squared-distance rule as area() without the area limit; a null enemy
         * array gives null.
         */
        public AmpedModel all(){
            AmpedModel[] m = sequential.getEnemys();
            if(m==null){
                return((null));
            }
            int t = -1;
            float length = 10000;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                float length_ = (a_ == exclusionModel) ? 10000 : Vector3D.lengthSq(a_.pos,attach().pos);
                if((t == -1)||(length_ < length)){
                    t = i;
                    length = length_;
                }
            }
            return((t >= 0 ) ? m[t] : null );
        }
        /**
         * Nearest provoking player inside the area.
         */
        public AmpedModel provokingArea(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;            
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            float length = 10000;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                if(a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking()){
                    // With move codes 14 and 15 (MoveAmbush and MoveAmbushArea) a provoking player
                    // farther than the move strategy's length, for example 2.5, is ignored, so
                    // those strategies react only to provokers already close.
                    if(moveID == 14
                        || moveID == 15){
                        if((move()!=null)&&(move().length < Vector3D.length(a_.pos,attach().pos))){
                            continue;
                        }
                    }
                    float length_ = (a_ == exclusionModel) ? 10000 : Vector3D.lengthSq(a_.pos,attach().pos);

                    if((t == -1)||(length_ < length)){
                        t = i;
                        length = length_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        /**
         * Same as provokingArea() without the area limit.
         */
        public AmpedModel provoking(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            float length = 10000;

            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking()){
                    if(moveID == 14
                        || moveID == 15){
                        if((move()!=null)&&(move().length < Vector3D.length(a_.pos,attach().pos))){
                            continue;
                        }
                    }
                    float length_ = (a_ == exclusionModel) ? 10000 : Vector3D.lengthSq(a_.pos,attach().pos);
                    if((t == -1)||(length_ < length)){
                        t = i;
                        length = length_;
                    }
                }
            }
            return((t >= 0 ) ? m[t] : null );
        }
    }

    /**
     * Picks the farthest candidate by squared distance; the exclusion model gets -1, so any other
     * candidate beats it and it is chosen only when it is the only one.
     */
    protected class SearchLeave extends Search{
        public SearchLeave(){
            super();
        }
        public AmpedModel area(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;            
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            // Starts from 0, and with t at -1 the first candidate is taken regardless; later ones
            // replace it only when strictly farther.
            float length = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                float length_ = (a_ == exclusionModel) ? -1 : Vector3D.lengthSq(a_.pos,attach().pos);
                if((t == -1)||(length_ > length)){
                    t = i;
                    length = length_;
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        public AmpedModel all(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            float length = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                float length_ = (a_ == exclusionModel) ? -1 : Vector3D.lengthSq(a_.pos,attach().pos);
                if((t == -1)||(length_ > length)){
                    t = i;
                    length = length_;
                }
            }
            return((t >= 0 ) ? m[t] : null);
        }
        public AmpedModel provokingArea(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            float length = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                if(a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking()){
                    float length_ = (a_ == exclusionModel) ? -1 : Vector3D.lengthSq(a_.pos,attach().pos);
                    if((t == -1)||(length_ > length)){
                        t = i;
                        length = length_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        public AmpedModel provoking(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            float length = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking()){
                    float length_ = (a_ == exclusionModel) ? -1 : Vector3D.lengthSq(a_.pos,attach().pos);
                    if((t == -1)||(length_ > length)){
                        t = i;
                        length = length_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
    }

    /**
     * Picks the PlayerModel with the highest HP; non-player enemies are skipped, and the exclusion
     * model counts as HP -1, so any other player with HP above -1 replaces it.
     */
    protected class SearchHpMany extends Search{
        public SearchHpMany(){
            super();
        }

        public AmpedModel area(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            int hp = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                        continue;
                    }
                    // Ties keep the earlier entry because only a strictly higher HP replaces the
                    // pick.
                    int hp_ = (a_ == exclusionModel) ? -1 : pm.HP;
                    if((t == -1)||(hp_ > hp)){
                        t = i;
                        hp = hp_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }

        public AmpedModel all(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            int hp = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    int hp_ = (a_ == exclusionModel) ? -1 : pm.HP;
                    if((t == -1)||(hp_ > hp)){
                        t = i;
                        hp = hp_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        public AmpedModel provokingArea(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            int hp = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                        continue;
                    } 
                    if(pm.isProvoking()){
                        int hp_ = (a_ == exclusionModel) ? -1 : pm.HP;
                        if((t == -1)||(hp_ > hp)){
                            t = i;
                            hp = hp_;
                        }
                    }
                }
            }
            return((t >= 0) ? m[t] : null );            
        }
        public AmpedModel provoking(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            int hp = 0;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(pm.isProvoking()){
                        int hp_ = (a_ == exclusionModel) ? -1 : pm.HP;
                        if((t == -1)||(hp_ > hp)){
                            t = i;
                            hp = hp_;
                        }
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
    }

    /**
     * Picks the PlayerModel with the lowest HP; the exclusion model counts as Integer.MAX_VALUE,
     * so any other player with lower HP wins over it.
     */
    protected class SearchHpLow extends Search{
        public SearchHpLow(){
            super();
        }
        public AmpedModel area(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            // Starting from Integer.MAX_VALUE, together with the t == -1 test, makes the first
            // player the initial pick.
            int hp = Integer.MAX_VALUE;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                        continue;
                    }
                    int hp_ = (a_ == exclusionModel) ? Integer.MAX_VALUE : pm.HP;
                    if((t == -1)||(hp_ < hp)){
                        t = i;
                        hp = hp_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        public AmpedModel all(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            int hp = Integer.MAX_VALUE;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    int hp_ = (a_ == exclusionModel) ? Integer.MAX_VALUE : pm.HP;
                    if((t == -1)||(hp_ < hp)){
                        t = i;
                        hp = hp_;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        public AmpedModel provokingArea(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;   
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            int hp = Integer.MAX_VALUE;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                        continue;
                    } 
                    if(pm.isProvoking()){
                        int hp_ = (a_ == exclusionModel) ? Integer.MAX_VALUE : pm.HP;
                        if((t == -1)||(hp_ < hp)){
                            t = i;
                            hp = hp_;
                        }
                    }
                }
            }
            return((t >= 0) ? m[t] : null );            
        }
        public AmpedModel provoking(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t = -1;
            int hp = Integer.MAX_VALUE;
            for(int i = 0 ; (i < m.length) && (m[i] != null) ; i++){
                AmpedModel a_ = m[i];
                if(a_ instanceof PlayerModel){
                    PlayerModel pm = (PlayerModel)a_;
                    if(pm.isProvoking()){
                        int hp_ = (a_ == exclusionModel) ? Integer.MAX_VALUE : pm.HP;
                        if((t == -1)||(hp_ < hp)){
                            t = i;
                            hp = hp_;
                        }
                    }
                }
            }
            return((t >= 0) ? m[t] : null );        
        }
    }

    /**
     * Finds one named model rather than ranking candidates; the area limit is not applied, and
     * both provoking searches always return null.
     */
    protected class SearchName extends Search{

        private String name;

        public SearchName(String name_){
            super();
            setName(name_);
        }
        public void setName(String name_){
            name = name_;
        }
        public AmpedModel area(){
            // A name containing "PLAYER" selects a player by the number after it: "PLAYER2" gives
            // index 2. "PLAYER" alone or "PLAYERx" fails to parse and yields null, as does a
            // negative number.
            if(name.indexOf("PLAYER")>=0){
                int v;
                try{
                    v = Integer.parseInt(name.split("PLAYER")[1]);   
                }catch(NumberFormatException e){
                    v = -1;
                }catch(ArrayIndexOutOfBoundsException e){
                    v = -1;
                }
                return((v < 0) ? null : sequential.getStage().getMFPlayer(v));
            }else{
                // Any other name is looked up as a stage entry by name.
                return(sequential.getStage().getEntryAmpedModel(name));
            }
        }
        /**
         * Falls back to the sequence's single enemy when the name finds nothing.
         */
        public AmpedModel all(){
            AmpedModel m = area();
            if(m == null){
                m = sequential.getEnemy();
            }
            return(m);
        }

        public AmpedModel provokingArea(){
            return(null);
        }
        public AmpedModel provoking(){
            return(null);
        }
    }

    /**
     * Picks among candidates at random instead of by distance or HP.
     */
    protected class SearchSome extends Search{
        public SearchSome(){
            super();
        }
        public AmpedModel area(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            for(int i = 0 ; (i < m.length) && (m[i]!=null) ; i++){
                AmpedModel a_ = m[i];
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                // The first in-area candidate is taken, and each later one replaces it when
                // KMath.rndf() is below 0.5.
                if((t == -1)||(KMath.rndf() < 0.5f)){
                    t = i;
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        /**
         * Counts the leading non-null entries and picks one of them by KMath.rndi; an empty or
         * null array gives null.
         */
        public AmpedModel all(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }
            int t;
            for(t = 0 ; (t < m.length) && (m[t] != null) ; t++){}
            return((t > 0) ? m[KMath.rndi(t)] : null);
        }
        public AmpedModel provokingArea(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits;  
            AmpedModel[] m = sequential.getEnemys();
            int t = -1;
            for(int i = 0 ; (i < m.length) && (m[i]!=null) ; i++){
                AmpedModel a_ = m[i];
                if(RootInfo.Collision.judge(limits,a_.envbox,v)<0){//預からない
                    continue;
                }
                if(a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking()){
                    if((t == -1)||(KMath.rndf() < 0.5f)){
                        t = i;
                    }
                }
            }
            return((t >= 0) ? m[t] : null );
        }
        /**
         * Collects every provoking player and picks one of them with KMath.rndi; none gives null.
         */
        public AmpedModel provoking(){
            AmpedModel[] m = sequential.getEnemys();
            if(m == null){
                return(null);
            }       
            ArrayList a = new ArrayList();
            int t;
            for(t = 0 ; (t < m.length) && (m[t] != null) ; t++){
                if(m[t] instanceof PlayerModel && ((PlayerModel)m[t]).isProvoking()){
                     a.add(m[t]);
                }
            }
            return((a.size() > 0) ? (AmpedModel)a.get(KMath.rndi(a.size())) : null);
        }
    }

    /**
     * Targets allies instead of enemies: the nearest other PlayerModel in the same group as the
     * controlled model, taken from the stage's player list. Its provoking searches always return
     * null.
     */
    protected class SearchGroupMember extends Search{
        public SearchGroupMember(){
            super();
        }
        public AmpedModel area(){
            int areaNo_ = getRootInfo().getAreaNo(attachModel.envbox,areaNo);
            if(areaNo_ < 0){
                return(null);
            }
            Object limits = getRootInfo().area(areaNo_).areaLimits; 
            int target = -1;
            float length = 10000;
            // Unlike all(), this does not check the player array for null before reading it.
            AmpedModel[] am = sequential.getStage().getPlayers();
            for(int i = 0 ; i < am.length && am[i] != null ; i++){
                if(! (am[i] instanceof PlayerModel)){
                    continue;
                }
                // The controlled model is skipped by ID comparison, and members of other groups
                // are skipped.
                if(am[i].getID() == attach().getID()){
                    continue;
                }
                if(am[i].getGroup() != attach().getGroup()){
                    continue;
                }
                if(RootInfo.Collision.judge(limits,am[i].envbox,v)<0){//預からない
                    continue;
                }
                float l = (am[i] == exclusionModel) ? 10000 : Vector3D.lengthSq(am[i].pos,attach().pos);
                if(target == -1 || l < length){
                    target = i;
                    length = l;
                }
            }
            return(target >= 0 ? am[target] : null);
        }
        public AmpedModel all(){
            int target = -1;
            float length = 10000;
            AmpedModel[] am = sequential.getStage().getPlayers();
            if(am == null){
                return(null);
            }
            for(int i = 0 ; i < am.length&&am[i]!=null ; i++){
                if(! (am[i] instanceof PlayerModel)){
                    continue;
                }
                if(am[i].getID() == attach().getID()){
                    continue;
                }
                if(am[i].getGroup() != attach().getGroup()){
                    continue;
                }
                float l = (am[i] == exclusionModel) ? 10000 : Vector3D.lengthSq(am[i].pos,attach().pos);
                if(target == -1 || l < length){
                    target = i;
                    length = l;
                }
            }    
            return(target >= 0 ? am[target] : null);
        }
        public AmpedModel provokingArea(){
            return(null);
        }
        public AmpedModel provoking(){
            return(null);
        }
    }

    ////////////////////////////////////////////


    protected abstract class Move{
        /**
         * Movement variant flags set by changeConduct from the move code; aiseq is the sequence
         * MOVE mode installs.
         */
        protected boolean dash,jump,withoutjump;
        AiManagerSequential aiseq;

        /**
         * Distance under which an attack is allowed; subclasses raise it, and a Float moveArg in
         * changeConduct overrides it.
         */
        protected float length = 1.5f;

        /**
         * Entry point used by MOVE mode; a null target never allows an attack, which also keeps
         * isAttack from reading a missing target.
         */
        public boolean isAttackControll(){
            if(target() == null){
                return(false);
            }
            return(isAttack());
        }

        /**
         * Allows an attack when the target is strictly closer than length, or once the sequence
         * reports mode 98.
         */
        public boolean isAttack(){
            if(Vector3D.length(attach().pos,target().pos) < length){
                return(true);
            }
            if(sequential.mode() == 98){
                return(true);
            }
            return(false);
        }

    }

    /**
     * Current move strategy, or null before any move code has been applied.
     */
    public Move move(){
        return(moveInfo);
    }

    /**
     * Wandering move with length 3.0; in sequence mode 80 it allows an attack within that
     * distance, then falls back to the base rule.
     */
    protected class MoveAbout extends Move{
        public MoveAbout(){
            super();
            aiseq = new AiMoveAbout();
            length = 3.0f;
        }
        @Override
        public boolean isAttack(){
            if(sequential.mode()==80){
                if(Vector3D.length(attach().pos,target().pos) < length){
                    return(true);
                }
            }
            return(super.isAttack());
        }
    }
    /**
     * Circling move that keeps the default length of 1.5 and the base attack rule.
     */
    protected class MoveAround extends Move{
        public MoveAround(){
            super();
            aiseq = new AiMoveAround();
        }
    }
    /**
     * Retreating move with length 2.0 and its own attack rule based on distance, facing and
     * getParam.
     */
    protected class MoveLeave extends Move{
        public MoveLeave(){
            super();
            aiseq = new AiMoveLeave();
            length = 2.0f;
        }
        @Override
        public boolean isAttack(){
            // The shared vector v receives the offset from this model to the target, and its
            // length is the current distance.
            Vector3D.velocity(attach().pos,target().pos,v);
            float _length = v.length();
            // In sequence mode 80 an attack comes either from getParam(1.0f) above 0.95 or from
            // being closer than length.
            if(sequential.mode() == 80){
                if(getParam(1.0f) > 0.95f){
                    return(true);
                }
                if(_length < length){
                    return(true);
                }
                return(false);
            }else{
                // Outside mode 80 no attack is considered beyond 1.5, whatever length is set to.
                if(_length > 1.5f){
                    return(false);
                }
                // The angle between the facing direction and the direction to the target is
                // converted to degrees and shifted down by 360 when 180 or more.
                float dofs = KMath.getSubDir(attach().dir,KMath.getDir(v.x,v.z));
                dofs = KMath.R2D(dofs);
                if(dofs >= 180){
                    dofs -= 360;
                }
                if(Math.abs(dofs) < 220){
                    return(false);
                }
                // A close target passing the angle test then needs getParam(1.0f) above 0.75.
                if(getParam(1.0f) > 0.75f){
                    return(true);
                }
            }
            return(false);
        }
    }

    /**
     * Approach move with length 3.0; its attack rule only checks distance and ignores sequence
     * mode 98.
     */
    protected class MoveApproach extends Move{
        public MoveApproach(){
            super();
            aiseq = new AiMoveApproach();
            length = 3.0f;
        }
        /**
         * Variant for move codes 25 and 26 that passes the conduct argument to a position-based
         * approach sequence.
         */
        public MoveApproach(Object _moveArg){
            super();
            aiseq = new AiMoveApproachPosition(_moveArg);
            length = 3.0f;
        }
        @Override
        public boolean isAttack(){
            if(Vector3D.length(attach().pos,target().pos) < length){
                return(true);
            }
            return(false);
        }

    }

    /**
     * Zigzag move with length 3.0 and the same distance-only attack rule as MoveApproach.
     */
    protected class MoveZigzag extends Move{
        public MoveZigzag(){
            super();
            aiseq = new AiMoveZigzag();
            length = 3.0f;
        }
        @Override
        public boolean isAttack(){
            if(Vector3D.length(attach().pos,target().pos) < length){
                return(true);
            }
            return(false);
        }
    }

    /**
     * Move toward the target with a Position offset taken from moveArg by move code 13; it keeps
     * length 1.5 and the base attack rule.
     */
    protected class MoveTargetOfs extends Move{
        private Position ofs;

        public MoveTargetOfs(Position ofs_){
            super();
            aiseq = new AiMoveTargetOfs();
            ofs = ofs_;
        }
        public Position getOfs(){
            return(ofs);
        }
    }

    /**
     * Ambush move with length 2.5; the same length also limits which provoking players SearchNear
     * accepts.
     */
    protected class MoveAmbush extends Move{
        public MoveAmbush(){
            super();
            aiseq = new AiMoveAmbush();
            length = 2.5f;
        }

        @Override
        public boolean isAttack(){
            if(Vector3D.length(attach().pos,target().pos) < length){
                return(true);
            }
            return(false);
        }
    }

    /**
     * Area-based ambush with length 2.5; changeConduct always sets withoutjump for it.
     */
    protected class MoveAmbushArea extends Move{
        public MoveAmbushArea(){
            super();
            aiseq = new AiMoveAmbushArea();
            length = 2.5f;
        }

        @Override
        public boolean isAttack(){
            if(Vector3D.length(attach().pos,target().pos) < length){
                return(true);
            }
            return(false);
        }
    }


    ////////////////////////////////////////////


    protected abstract class Attack{

        /**
         * aiseq is the sequence ATTACK mode installs; arg is refreshed from the conduct by each
         * changeConduct call.
         */
        AiManagerSequential aiseq;
        boolean select;//重複選択フラグ
        Object arg;

        public abstract void execute();
    }

    /**
     * Each Attack subclass differs only in the AI sequence it supplies to ATTACK mode.
     */
    protected class AttackSpot extends Attack{
        public AttackSpot(){
            super();
            aiseq = new AiAttackSpot();
        }

        public void execute(){

        }
    }

    protected class AttackOnSite extends Attack{
        public AttackOnSite(){
            super();
            aiseq = new AiAttackOnSite();
        }
        public void execute(){

        }
    }

    protected class AttackOnSiteRush extends Attack{
        public AttackOnSiteRush(){
            super();
            aiseq = new AiAttackOnSiteRush();
        }
        public void execute(){

        }
    }

    protected class AttackFit extends Attack{
        public AttackFit(){
            super();
            aiseq = new AiAttackFit();
        }
        public void execute(){

        }
    }


    ////////////////////////////////////////////


    
    private int noguardTime = 0;
    /**
     * Blocks guarding until time seconds from now; 0.5 sets the limit to getTime() plus 500.
     */
    protected void setNoGuardTime(float time){
        noguardTime = getTime() + (int)(time * 1000);
    }
    /**
     * damagetime marks the current hit window and guardcount counts guards inside it, feeding the
     * counter and parry chances.
     */
    private int damagetime,guardcount;
    

    /**
     * Decides how an incoming hit is handled: 0 means it was not guarded and becomes plain damage,
     * 5 a guard and 7 a parry. The guard roll needs a guard strategy, an unignored guard flag and
     * an expired cool-down; a success then raises the counter and parry chances with each guard in
     * a combo.
     */
    @Override
    //数値から直接確率的にガード出来るか判定してしまう
    public int getDamageAction(AmpedModel attacker, AttackParam ap ,Vector3D w){
        int ag = 0;
        if(ap.ignoreguard == false){
            if(guardID != 0){//ガードがなければ処理しない
                if(noguardTime <= getTime()){//ガードクールタイム
                    // A roll is only made when a guard is ready, or when no flush is pending.
                    if(standbyGuard() || !standbyFlush()){
                        // w is the hit direction; its angle relative to the facing is turned by
                        // 180 degrees and expressed in degrees so 0 means a hit from the front,
                        // with values of 180 or more shifted down by 360.
                        float dofs = KMath.getSubDir(attach().dir,KMath.getDir(w.x,w.z));
                        dofs = KMath.unitdir(dofs + KMath.D2R(180));//向きを変換して
                        dofs = KMath.R2D(dofs);

                        if(dofs >= 180){
                            dofs -= 360;
                        }
                        // A failed roll gets a second roll only while standbyGuard() is true.
                        ag = guard.execute(attacker,ap,dofs);
                        if(ag == 0){
                            if(standbyGuard()){
                                ag = guard.execute(attacker,ap,dofs);
                            }
                        }
                    }
                }
            }
        }
        // Hits more than 2000 time units after damagetime start a new window and reset guardcount;
        // otherwise the window end moves 500 later, so a steady stream of hits keeps the combo
        // alive.
        int t = attach().getTime();
        if(t > damagetime + 2000){
            damagetime = t;
            guardcount = 0;
        }else{
            damagetime += 500;
        }
        // An unguarded hit sets the damage flush and, unless the model hit itself, remembers the
        // direction of the attacker.
        if(ag == 0){
            //パリ・ガード出来なかったので直ダメージ処理になります。
            setStandbyFlushDamage();
            if(attacker != attach()){
                attackerDir = getDir(attacker.pos);
            }
        }else{
            //カウンターコンボを考慮
            float gcrate = (guardcount+1) * 0.333f;
            gcrate = gcrate * gcrate;

            // One getParam value is reduced first by the counter chance and then by the parry
            // chance, both scaled by the combo factor. For example getParam 0.3, probCounter 0.5,
            // probPGuard 0.5 and factor 0.998 gives 0.3-0.499, below 0, so both a counter and a
            // parry occur.
            float para = getParam(1.0f);
            para -= (probCounter * gcrate);
            // From the fifth guard in a window onward, a separate getParam above 0.2 also sets
            // counter.
            if((para < 0)||((guardcount >= 5)&&(getParam(1.0f) > 0.2f))){
                counter = true;
            }
            para -= (probPGuard * gcrate);
            if((para < 0)){
                //パリイング
                ag = 7;
            }else{
                // A negative remainder after the parry chance gives the parry result 7; otherwise
                // the hit counts as a plain guard, 5.
                ag = 5;
            }        
            // The guard counts toward the next hit's combo factor, and the guard flush is set.
            guardcount++;      
            setStandbyFlushGuard();     
        }
        return(ag);
    }

    ////////////////////////////////////////////

    Guard guard;

    /**
     * Returns 1 when the guard roll succeeds and 0 otherwise; dofs is the signed hit angle in
     * degrees with 0 meaning from the front.
     */
    protected abstract class Guard{
        public abstract int execute(AmpedModel attacker, AttackParam ap,float dofs);
    }

    /**
     * Guards from most directions; the chance is probGuard times a ratio chosen by angle and
     * state.
     */
    protected class GuardAllround extends Guard{
        public GuardAllround(){
            super();
        }
        public int execute(AmpedModel attacker, AttackParam ap,float dofs){
            int ag = 0;
            // No guard is possible unless one of the two lowest state bits is set.
            if((attach().state & 3) != 0){
                float ratio = 0;
                dofs = Math.abs(dofs);
                // With state bit 2 clear the ratio is 0.5 under 70 degrees, 0.4 under 110 and 0.2
                // under 137.5; with it set only 0.3 and 0.2 apply under 70 and 110. Anything wider
                // gets 0.
                if((attach().state & 2) == 0){
                    if(dofs < 70){
                        //正面
                        ratio = 0.5f;
                    }else if(dofs < 110){
                        //横方向
                        ratio = 0.4f;
                    }else if(dofs < 137.5f){
                        //斜め後ろ
                        ratio = 0.2f;
                    }
                }else{
                    if(dofs < 70){
                        //正面
                        ratio = 0.3f;
                    }else if(dofs < 110){
                        //横方向
                        ratio = 0.2f;
                    }
                }
                // For example probGuard 0.8 and a hit from 90 degrees with bit 2 clear gives a
                // threshold of 0.32 for getParam(1.0f).
                if(getParam(1.0f) < (probGuard * ratio)){
                    ag = 1;
                }
            }
            return(ag);
        }
    }

    /**
     * Front-weighted guard used for guard codes 2 and 3.
     */
    protected class GuardFront extends Guard{
        public GuardFront(){
            super();
        }
        public int execute(AmpedModel attacker, AttackParam ap,float dofs){
            int ag = 0;
            // Requires at least one of the state bits in 0xb.
            if((attach().state & 0xb) != 0){
                float ratio = 0;
                dofs = Math.abs(dofs);

                //ガードの向きでの発動比率
                if((attach().state & 0xa) == 0){
                    // With bits 0xa clear a hit under 60 degrees, or any attack flagged
                    // checkdirdisable, gets ratio 1; under 90 degrees 0.75 and under 137.5 0.2.
                    if((dofs < 60) || ap.checkdirdisable){
                        //正面
                        ratio = 1f;
                    }else if(dofs < 90){

                        //横方向
                        ratio = 0.75f;
                    }else if(dofs < 137.5f){
                        //斜め後ろ
                        ratio = 0.2f;
                    }
                }else{ 
                    // With bits 0xa set the cone narrows to 0.8 under 22.5 degrees and 0.6 under
                    // 45, and anything wider gets 0.
                    if(dofs < 22.5f){
                        //正面
                        ratio = 0.8f;
                    }else if(dofs < 45){
                        //横方向
                        ratio = 0.6f;
                    } 
                    // State bit 8 halves the ratio, so a front hit drops from 0.8 to 0.4.
                    if((attach().state & 8)!=0){
                        ratio = ratio * 0.5f;
                    }  
                }
                                    
                // Same roll as GuardAllround: success when getParam(1.0f) is below probGuard times
                // the ratio.
                if(getParam(1.0f) < (probGuard * ratio)){
                    ag = 1;
                }
            }
            return(ag);
        }
    }

    /**
     * Guard whose ratio depends on state alone: bits in 0x110 give 1.0 under 90 degrees, otherwise
     * bits in 0xa give 0.3 under 45 degrees, and otherwise 0.2 under 30 degrees.
     */
    protected class GuardAir extends Guard{
        public GuardAir(){
            super();
        }
        public int execute(AmpedModel attacker, AttackParam ap,float dofs){
            int ag = 0;
            float ratio = 0;
            dofs = Math.abs(dofs);
            // The branches are tested in this order, so a state with bits from both 0x110 and 0xa
            // uses the 90-degree rule.
            if((attach().state & 0x110)!= 0){
                if(dofs < 90){
                    ratio = 1.0f;
                }
            }else if((attach().state & 0xa)!= 0){
                if(dofs < 45){
                    ratio = 0.3f;
                }
            }else{
                if(dofs < 30){
                    ratio = 0.2f;
                }
            }
            if(getParam(1.0f) < (probGuard * ratio)){
                ag = 1;
            }
            return(ag);
        }
    }


}
