package ga2.stage;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.StageConstants;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.util.ArrayList;
import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Vector3D;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.scp.RaldelinScript;


public class PlayerModel extends AmpedModel implements StageConstants{


    int time;

    int npcid=-1;
    StagePlayerData psd;
    PlayerScriptInfo info	= GameSetting.getSetting().scpinfo[0];
    public WeaponData wp;
    public int[] wpstock = new int[10];
    public int wpreloadstart;
    public int wpreloadtime = 1000;

    VehicleContext vehicle;
    PlayerAction action;

    public int stresstime;
    public int state;
    public float dir;
    float todir;
    public final Vector3D v=new Vector3D();
    public int actlock;
    public int atklock;
    public int colmask=-1;
    StagePartsModel groundparts;
    final Vector3D groundlocalpos=new Vector3D();

    StageConnector con;
    StageServerPlayerEntry entry;

    public boolean ringoutcheck=true;
    public boolean ringouton;
    public float ringoutgauge=1;

    ArrayList seqs=new ArrayList();

    RaldelinScript[] basescp;
    int tecscpnum;
    RaldelinScript[] tecscp;
    String landscp;
    boolean landstop;
    String wallscp;
    String hitscp_ok,hitscp_guarded,hitscp_air,hitscp_emptyMP;
    String atkoffscp,moveoffscp;
    boolean scplocked;
    int hitlv,hitstop;
    public float dspd=7;
    public float scpG=1;
    public boolean disableactG;
    public float movtune=1;
    public boolean slipenabled = false;
    boolean vanish,controllable;
    public int gutsnum;
    public int abrevivenum;
    public AmpedModel recentAttacker;

    public final Vector3D av=new Vector3D();
    public boolean aback;
    int guardtype,lastguard;
    boolean flowflag,downflag;
    int damagerate=-1,damageratetype,lastdamagerate=-1,lastdamageratetype;
    int hittype,hitkind;
    int lasthittype,lasthitkind;
    String fixedhitscp;
    PlayerModel holder,holding;
    int holdtarget;
    final Vector3D holdreleasepos =new Vector3D();
    String holdreleasescp;
    int blowdir;

    public Controller ctr;
    boolean comboinput,guardinput,spininput,wakeinput;
    int combobutton=0;
    public int comboidx=0;
    public int combomode;
    public String combokey;
    boolean lockactioninterrupt;

    public int parentid=-1;
    public int starttime;
    public int alivetime;



    /**
     * Order matters. Local guts always count, NPCs never do, and dungeon rules decide by rule
     * alone. Otherwise only accessory ability 39 with a positive value grants guts in
     * versus-monster mode.
     */
    private boolean hasGuts(){
        if(gutsnum>0) return true;
        if(npcid>=0) return false;
        if(stage.isVersusMonsterMode()){
            if(stage.rule instanceof DungeonRule || stage.rule instanceof DungeonTimeAttackRule){
                return stage.rule.hasGutsSkill();
            }
            ItemAdditionalData iadata = entry.useritems.getItemAdditionalData();
            if(iadata!=null){
                ItemAdditionalData.Info info = iadata.getSkillInfo_Ability(psd.accs, 39);
                if(info!=null && info.getValue()>0) return true;
                else return false;
            }
        }
        return false;
    }

    /**
     * Local guts are used up before the guardian rule's count.
     */
    private void decGuts(){
        if(gutsnum>0) gutsnum--;
        else if(stage.rule instanceof GuardianRule){
            GuardianRule rule = (GuardianRule)stage.rule;
            rule.decGuts(getEntryID());
        }
    }

    private boolean abilityReviveEnabled(){
        if(abrevivenum>0) return true;
        return false;
    }

    
    public int getKMethodID(String s){
        return getKMethodID(s,false);
    }

    /**
     * Builds a packed id of 256*script slot | method index, so method indexes must stay below 256.
     * Technique scripts take slots after the base ones: with info.basescp.length 4, method 5 of
     * tecscp[1] gives 256*5|5 = 1285. When tecscp_last is true the last technique script defining
     * the name wins. Otherwise the first one wins.
     */
    public int getKMethodID(String s,boolean tecscp_last){
        KMethod km=null;
        int tecscp_no=0;
        for(int l=0;l<tecscpnum;l++){
            KMethod tkm=tecscp[l].getKClass().getKMethod(s);
            if(tkm!=null){
                km=tkm;
                tecscp_no=l;
                if(!tecscp_last) break;
            }
        }
        // Not found in any script falls back to the first weapon technique, which returns the
        // negated method index. 0 means not found anywhere.
        if(km!=null) return (256*(tecscp_no+info.basescp.length) | km.idx);
        for(int l=0;l<basescp.length;l++){
            km=basescp[l].getKClass().getKMethod(s);
            if(km!=null) return (256*l | km.idx);
        }
        RaldelinScript ks=wp.tec[0].getScriptModelData().getScript();
        setupScript(ks);
        km=ks.getKClass().getKMethod(s);
        if(km!=null) return -km.idx;
        return 0;
    }

    public boolean startScriptID(int id){
        // 32768 is always rejected.
        if(id==32768) return false;
        // A negative id names a stage action method "scp<n>". For example, -3 looks up "scp3".
        if(isStageScript(id)){
            int _id=-id;
            if(stage.stageaction==null) return false;
            KMethod km=stage.stageaction.getKMethod("scp"+_id);
            if(km==null) return false;
            AmpedScript s=(AmpedScript)stage.stageaction.newInstance();
            setupScript(s);
            return startScript(s,km,0);
        }
        if(isHitScript(id)) return startScript(
            basescp[id/256],basescp[id/256].getKClass().methods[id&0xff],0
        );
        RaldelinScript s=tecscp[id/256-info.basescp.length];
        if(s!=null && s.getKClass().methods.length>(id&0xff))
            return startScript(s,s.getKClass().methods[id&0xff],0);
        return false;
    }

    public boolean isStageScript(int id){
        if(id<0) return true;
        return false;
    }

    public boolean isHitScript(int id){
        // Hit-script ids are those below 256*info.basescp.length, which fall in the base script
        // slots.
        if(id>=0 && id<256*info.basescp.length) return true;
        return false;
    }

    public boolean startWeaponScript(String scp){
        RaldelinScript ks=wp.tec[0].getScriptModelData().getScript();
        setupScript(ks);
        KMethod km=ks.getKClass().getKMethod(scp);
        return startScript(ks,km,0);
    }

    public KMethod getKMethod(String s){
        for(int l=0;l<basescp.length;l++){
            KMethod km=basescp[l].getKClass().getKMethod(s);
            if(km!=null) return km;
        }
        return script==null?null:script.getKClass().getKMethod(s);
    }
    
    public boolean startScript(String s,int dt){
        if(kframe!=null && _ss(kframe.getKScript(),s,dt)) return true;
        for(int l=0;l<basescp.length;l++)if(_ss(basescp[l],s,dt)) return true;
        for(int l=0;l<tecscpnum;l++)if(_ss(tecscp[l],s,dt)) return true;
        return false;
    }

    private boolean _ss(KScript ks,String s,int dt){
        if(ks==null) return false;
        KMethod km=ks.getKClass().getKMethod(s);
        if(km!=null) return startScript(ks,km,dt);
        return false;
    }
    
    public boolean startScript(KScript ks,KMethod km,int dt){
        if(km==null) return false;
        boolean resetval=false;
        // Read before stopScript, because scriptStopped clears atkoffscp and moveoffscp.
        if(atkoffscp!=null || moveoffscp!=null) resetval=true;

        stopScript();

        if(resetval) {hittype=lasthittype;hitkind=lasthitkind;}
        landscp=null;
        landstop=false;
        wallscp=null;
        hitscp_ok=null;
        hitscp_guarded=null;
        hitscp_air=null;
        hitscp_emptyMP=null;
        hitlv=10;
        hitstop=0;
        comboinput=false;
        guardinput=false;
        spininput=false;
        wakeinput=false;
        scpG=1;
        disableactG=false;
        scplocked=false;
        combobutton=0;
        lockactioninterrupt=false;

        if(ks instanceof AmpedScript){
            AmpedScript as=(AmpedScript)ks;
            // A zero attack vector defaults to the model's forward axis. The result is written
            // back into av.
            if(av.equals(0,0,0)) rot.transform(av.set(0,0,-1));
            as.vx=av.x;
            as.vy=av.y;
            as.vz=av.z;
            as.backhit=aback;
            as.poffs=null;
            as.qoffs=null;
            as.combo=comboidx;
        }

        super.startScript(ks,km,dt);


        return true;
    }

    public boolean callScript(String s){
        if(kframe!=null){
            KScript ks=kframe.getKScript();
            if(ks!=null){
                KMethod km=ks.getKClass().getKMethod(s);
                if(km!=null) return callScript(ks,km,0);
            }
        }
        return callScriptID(getKMethodID(s), 0);
    }

    public boolean callScriptID(int id){
        return callScriptID(id,0);
    }

    public boolean callScriptID(int id, int dt){
        // Negative ids are refused here. Ids below 1024 index basescp by their high bits and
        // always start with dt 0.
        if(id<0) return false;
        if(id<1024){
            return callScript(basescp[id/256],basescp[id/256].getKClass().methods[id&0xff],0);
        }
        RaldelinScript s=tecscp[id/256-info.basescp.length];
        if(s.getKClass().methods.length<=(id&0xff)){
            System.out.println("callScriptID ArrayIndexOutOfBounds id:"+id+", style:"+psd.style+
                    ", accs:"+psd.accs+", skill:"+psd.skill1+","+psd.skill2+","+psd.skill3+
                    ", npc:"+psd.npc);
            return false;
        }
        return callScript(s,s.getKClass().methods[id&0xff],dt);
    }

    /**
     * A running frame gets the new one as a nested call and stays kframe. With no running frame
     * the new frame becomes kframe, or null when it stopped at once.
     */
    public boolean callScript(KScript ks,KMethod km,int dt){
        if(km==null) return false;
        KFrame cf=kframe;
        scpG=1;
        disableactG=false;
        KFrame kf=KFrame.start(ks,km);
        kf.setTime(getClock().getTime());
        kf.addDt(dt);
        if(cf!=null){
            cf.callFrame(kf);
            kf=cf;
        }
        kframe=kf==KFrame.STOPPED?null:kf;
        return true;
    }

    private KScript findKScript(KClass kc){
        for(int l=0;l<basescp.length;l++) if(basescp[l].getKClass()==kc) return basescp[l];
        for(int l=0;l<tecscpnum;l++) if(tecscp[l].getKClass()==kc) return tecscp[l];
        return null;
    }

    private KScript findKScript(KMethod m){
        return findKScript(m.getKClass());
    }

    protected void scriptStopped(KScript ks,KMethod km,int mode){
        colmask=psd.defColMask;
        ringoutcheck=true;
        holdtarget=-1;
        holding=null;
        holdreleasescp=null;
        guardtype=0;
        atkoffscp=null;
        moveoffscp=null;
        lockactioninterrupt=false;
        damagerate=-1;
        hittype=0;
        hitkind=0;
        blowdir=0;
        fixedhitscp=null;
        if(attacks!=null)for(int l=0;l<attacks.size();l++){
            Attack a=(Attack)attacks.get(l);
            if(a.ap.autokill){
                a.kill();
                // Step back after removing so the next attack is not skipped.
                attacks.remove(l--);
            }
        }
        combomode=0;
        combokey=null;
        resetBattleState();
    }


    public boolean isEmotionRunning(){
        return kframe!=null && kframe.getKScript() instanceof AmpedScript
        && ((AmpedScript)kframe.getKScript()).isemotion;
    }


    public boolean isGeneratedNPC(){ return isNPC() && parentid>-1; }

    public boolean update(){
        if(vanish){
            time=stage.getTime();
            return alive;
        }
        int dt=stage.getTime()-time;

        float px = pos.x, py = pos.y, pz = pos.z;
        StagePartsModel pg=groundparts;

        updateItemContext(dt);

        updateAction();
        updateControl();
        updateVoltage(dt, false);
        updateStatusModifier();
        updateGenerateNPC();

        if(groundparts!=null && groundparts.movingfloor){
            // Carries the player with a moving floor only while standing on the same parts as last
            // update and with no 0x710 state bits set. The velocity is the stored floor-local
            // point's displacement divided by the step.
            if(groundparts==pg && (state&0x710)==0){
                float fdt=dt*0.001f;
                v3_1.set(groundlocalpos).transform(groundparts.mat).sub(px,py,pz).scale(1/fdt);
                v3_1.y=0;
                // The NaN and magnitude limits drop jumps and tiny drifts. With dt 0 the division
                // gives NaN or infinity, and both fail these tests.
                if(!Float.isNaN(v3_1.x)&&!Float.isNaN(v3_1.z)&&v3_1.lengthSq()*fdt<2&&v3_1.lengthSq()>=0.0001f){
                    float oldvx=v.x,oldvy=v.y,oldvz=v.z;
                    Polygon[] p=getStage().getStagePolygons(envbox,v3_1,fdt,getID());
                    move(v3_1,fdt,p,true);
                    // The floor carry must not change the player's own velocity.
                    v.set(oldvx,oldvy,oldvz);
                }
            }
            // Store the position in floor-local space so the next update can measure how far the
            // floor moved.
            groundparts.mat.invert(m_1);
            groundlocalpos.set(pos).transform(m_1);
        }

        checkAlive();

        return alive;
    }

    void updateGenerateNPC(){
        // parentid: -1 means not generated, 0 or above means a live generated NPC. -2 means its
        // time ran out and -3 means event 71 was sent. Each transition happens once because the
        // new value fails its own test.
        if(parentid==-1 || !stage.isServer()) return;
        if(parentid>=-2 && isDead() &&
                holder==null &&
                (getRunningKFrame()==null || !stage.ringContains(pos)) &&
                (attacks==null || attacks.size()==0)){
            stage.sendEvent(BasicAmpedEvent.create(getID(),71));
            parentid=-3;
        } else if(  parentid>=0 &&
                !isDead() &&
                getRunningKFrame()==null &&
                alivetime!=0 &&
                stage.getTime()-starttime>=alivetime){
            avoidAttack(200);
            Vector3D v0=new Vector3D(0,0,0);
            PlayerAttackedEvent e=PlayerAttackedEvent.create(this,42,0,-1,getKMethodID("hit_bc2"),v0,v0,-1,2,0);
            sendEvent(e);
            parentid=-2;
        }
    }

    protected int updateItemContext(int dt){
        // Returns the vehicle countdown, or -1 with no active vehicle. Reaching 0 on the server
        // ends the vehicle once, since life is set to 0.
        if(vehicle!=null && vehicle.life!=0){
            int i=vehicle.countDown(dt,getRunningKFrame()==null);
            if(i==0 && stage.isServer()){
                vehicle.life=0;
                sendLock();
                sendEvent(PlayerScriptEvent.create(this,getKMethodID("carrytimeup"),0,null));
            }
            return i;
        }
        return -1;
    }

    /**
     * Catches up in fixed steps. A gap over 10 s collapses to 20 ms. A backlog still over 1000 ms
     * after a step is dropped. Example, outside lounge mode with a 700 ms gap: four 60 ms steps
     * bring it to 460, twenty-two 20 ms steps bring it to 20, and one final 20 ms step finishes.
     */
    void updateAction(){
        int t=stage.getTime();
        if(t-time<=0) return;
        if(t-time>10000) time=t-20;

        if(stage.isLoungeMode()){
            while(t-time>500){
                updateAction(100);
                time+=100;
                if(t-time>1000) time=t;
            }
            while(t-time>50){
                updateAction(40);
                time+=40;
                if(t-time>1000) time=t;
            }
        }else{
            while(t-time>500){
                updateAction(60);
                time+=60;
                if(t-time>1000) time=t;
            }
            while(t-time>30){
                updateAction(20);
                time+=20;
                if(t-time>1000) time=t;
            }
        }
        if(t-time>=1){
            updateAction(t-time);
        }
        time=t;
    }

    protected void updateAction(int dt){
        float fdt=dt*0.001f;

        updateEventVolume();

        if(!seqs.isEmpty()){
            PlayerEvent e=(PlayerEvent)seqs.get(0);
            if(time>=e.time){
                e.x=pos.x;
                e.y=pos.y;
                e.z=pos.z;
                e.dir=dir;
                processAmpedEvent(e,false,false);
                // Processing an event can clear the sequence list, so check it before removing the
                // head. Only one queued event is handled per step.
                if(seqs==null||seqs.isEmpty()) {System.err.println("WARNING : interrupted processing the sequence events.");Thread.dumpStack();}
                else seqs.remove(0);
            }
        }

        updateKFrame(dt);

        // While held, position follows the holder's release point in the holder's frame, and the
        // rest of the step is skipped.
        if(holder!=null){
            if(holder.holding==this){
                pos.set(holder.holdreleasepos).transform(holder.mat);
                dir=holder.dir;
                todir=holder.dir;
                updateMatrix();
                updateBounds();
                updateGlideCombo(dt);
                return;
            }else{
                PlayerModel holderTmp = holder;
                holdRecovered();
                holder=null;
                if(isDead()){
                    startScript("hit_ba");
                }else{
                    stopScript();
                    recoverPlayer();
                    // A team attack of kind 1 is not recorded as the attacker.
                    recentAttacker = (getTeamAttack(holderTmp)==1) ? null : holderTmp;
                }
            }
        }

        updateDir(fdt);
        if(action!=null) action.update(fdt);
        if(!isDead()){
            // The gauge drains at 0.22/s while ringout is on and refills at 0.18/s, clamped to
            // 0..1. Full to empty takes about 4.5 s and the refill about 5.6 s.
            if(ringouton) ringoutgauge=Math.max(0,ringoutgauge-fdt*0.22f);
            else ringoutgauge=Math.min(1,ringoutgauge+fdt*0.18f);
        }
        updateMatrix();
        updateBounds();
        ringoutCheck();
        updateAttacks(dt);
        updateGroggy(dt);
        updateGlideCombo(dt);

    }

    void updateKFrame(int dt){
        if(kframe!=null){
            KScript ks=kframe.getKScript();
            KMethod km=kframe.getKMethod();
            KFrame old=kframe,kf=kframe;
            kf.addDt(dt);
            scprunningtime+=dt;
            kf=KFrame.exec(kf);
            if(kf!=KFrame.STOPPED) kframe=kf;
            else{
                scriptStopped(ks,km,0);
                // scriptStopped resets guard and damage-rate state. A follow-up xcguard_cnt frame
                // gets its last values back.
                if(kframe!=null && kframe.getKMethod()!=null
                        && "xcguard_cnt".equals(kframe.getKMethod().name)){
                    guardtype=lastguard;
                    damagerate=lastdamagerate;
                    damageratetype=lastdamageratetype;
                }
                // scriptStopped may have started another script. Only clear kframe if it is still
                // the frame that stopped.
                if(kframe==old){
                    kframe=null;
                    recoverPlayer();
                }
            }
            if(kf==null){
                scriptStopped(ks,km,0);
                recoverPlayer();
            }
        }
    }


    public void setAccsVisible(){
    }
    public void setAccsVisibleTime(int t){
    }
    void accsVisibleMode(int v){
    }



    public void updateEventVolume(){
        movtune=1;
        slipenabled=false;
        stage.updateEventVolume(this);
        stage.updateUserEventVolume(this);
    }

    public float getToDir(){
        return todir;
    }

    public void setToDir(float d){
        todir=d;
    }

    void updateDir(float fdt){
        if(todir!=dir){
            boolean b = (time<stresstime);
            float spd = b?6:12, k = b?3:6;
            float d = KMath.unitdir(dir), td = KMath.unitdir(todir);
            float sd=KMath.getSubDir(d,td),dlen=Math.abs(sd);
            // Turn rate grows with the remaining angle and halves during stress. Example: spd 12,
            // k 6, 1 rad left, turnspeed 1, 20 ms step gives (12+6*1)*0.02 = 0.36 rad. The target
            // is snapped to once the step covers the gap.
            float dspd=(spd+k*dlen)*psd.turnspeed*fdt;
            if(dspd<dlen) dir=d+dspd*(sd<0?-1:1);
            else dir=td;
        }
    }

    void checkAlive(){
        if(!alive) return;
        if(isDead()){
            GuardianData.Episode ep=GameSetting.getSetting().getGuardian().getEpisode(stage.currentepisode);
            boolean kept=ep==null||!ep.isLimitlessEpisode();

            if( ep!=null && (
                    ep==null||stage==null||
                            stage.currentepkind==6 || ep.isDungeonTimeAttack() ||stage.currentepkind==2 ||
                            !kept ) ){

                // In these episode kinds only group 5 leaves play. Outside the ring that happens
                // at once. Inside it waits until the model is not held, has no attacks and runs no
                // script.
                if(getGroup()!=5) return;
                if(holder!=null) return;
                if(!stage.ringContains(pos)){ alive=false;return; }
                if(getAttackSize()!=0) return;
                if(getRunningKFrame()!=null) return;
                alive=false;
            }
        }
    }

    public boolean isControllable(){
        return stage.isControllable(controllable);
    }
    public boolean isControllableNPC(){
        return stage.controllablenpc;
    }

    private void updateControl(){
        // Dead models keep receiving input only through an AiController.
        if(ctr!=null && (isControllable() || isControllableNPC()) && (!isDead() || ctr instanceof AiController)){
            if(isControllable() || isControllableNPC()&&isNPC()){
                boolean seqoff=seqs.isEmpty();
                ctr.update();
                // Actions and attacks are accepted only after their lock times and with no queued
                // sequence events.
                Controller.Event e=ctr.nextControl(time>actlock&&seqoff,time>atklock&&seqoff);
                if(e!=null) action.controll(e);
            }
            if(!stage.isLoungeMode() && !(ctr instanceof AiController)){
                if(con!=null){
                    if(wpstock[0]==0 && time>=wpreloadstart+wpreloadtime){
                        // Pushes the reload start far ahead so event 37 is sent once per empty
                        // stock. The extra -1 keeps wpreloadstart+wpreloadtime at 0x7fffffff-1, so
                        // the sum cannot overflow.
                        wpreloadstart=0x7fffffff-wpreloadtime-1;
                        sendEvent(BasicAmpedEvent.create(getID(),37));
                    }
                }
            }
        }
    }

    public Vector3D getAimKGLPos(){
        return null;
    }

    public void recoverSetting(){
        comboidx=0;
        flowflag=false;
        downflag=false;
    }

}
