/*
 * Client-side stage that mirrors its models into an AmpedScene for drawing, spawns hit and step
 * effect models on the stage clock, and draws debug outlines. Each override calls the Stage method
 * first and then updates scene, so scene holds the script model of each added view model except
 * those whose stage entry has a "ref" option. The create methods return view subclasses already
 * bound to this stage, and update advances scene once per frame after the stage.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AmpedStageData;
import ga2.data.HitEffectData;
import ga2.gfx.AmpedScene;
import ga2.gfx.AmpedStageView;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ai.RootInfo;
import ga2.stage.atk.AttackContext;
import ga2.stage.atk.BasicAttack;
import ga2.stage.atk.DiskAttack;
import ga2.stage.atk.Explode2Attack;
import ga2.stage.atk.ExplodeAttack;
import ga2.stage.atk.ShootAttack;
import ga2.stage.atk.TrapScriptAttack;

import java.util.ArrayList;

import raldelin.data.ScriptModelData;
import raldelin.geom.Cylinder;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLScriptModel;
import raldelin.util.Clock;
import raldelin.util.KGLUtil;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class StageClient extends Stage {
    public AmpedScene scene;

    public StageClient(){
        scene = new AmpedScene();
    }
    
    public StageClient(int maxmod, int maxeff, int skeletons){
        scene = new AmpedScene(maxmod, maxeff, skeletons);
    }
    
    public StageClient(Clock clock){
        super(clock);
        scene = new AmpedScene();
    }

    public boolean isClient(){
        return true;
    }

    public void clear(){
        super.clear();
        scene.clear();
    }

    public void setAmpedStageData(AmpedStageData d){
        // super runs first because it sets data, which the stage view and the shadow lookup read.
        super.setAmpedStageData(d);

        AmpedStageView sv = new AmpedStageView();
        sv.setStageData(data);
        scene.setStage(sv);

        // The "shadowstate" parameter holds two comma-separated numbers, such as "0.5,0.3", passed
        // as the two shadow values.
        String param = data.getParam("shadowstate");
        if(RaldelinUtil.isNotEmpty(param)){
            String[] token = param.split(",");
            scene.setShadowParam(Float.valueOf(token[0]).floatValue(),
                                 Float.valueOf(token[1]).floatValue());
        }
    }
    
    /**
        毎フレームの処理更新を行う。
    */
    public boolean update(){
        boolean b = super.update();
        
        scene.update();
        
        return b;
    }

    /**
     * Counts calls to addModel and drives both the dead-NPC sweep and the periodic openMem call.
     */
    private int openMemTimer;

    /**
       ステージにモデルを登録する。

       @param m 登録するモデル
       @param pid ID
    */
    public void addModel(AmpedModel m, int pid){
        super.addModel(m, pid);

        // The count is tested before the increment, so in stage mode 26 removeDeadNPC(false) runs
        // when a player view model is added while the count is 0, 50, 100 and so on.
        if(getStageMode() == 26 && m instanceof PlayerViewModel && openMemTimer % 50 == 0){
            removeDeadNPC(false);
        }

        // Models whose stage entry has a "ref" option param stay in the stage but are not added to
        // scene.
        boolean ref = false;
        if(m.stageEntry != null){
            ref = m.stageEntry.getOptionParam("ref") != null;
        }
        
        if(m instanceof ViewModel && !ref){
            KGLScriptModel sm = ((ViewModel)m).getScriptModel();
            scene.add(sm);
        }
        
        openMemTimer++;
        // Tested after the increment: the 30th, 60th and each further 30th addition calls
        // openMem(false) on the global client object, if one exists.
        if(openMemTimer % 30 == 0 && GetAmped2.getAmped2() != null){
            GetAmped2.getAmped2().openMem(false);
        }
    }

    /**
       ステージからモデルを排除する。

       @param m 対象モデル
     */
    public void removeModel(AmpedModel m){
        // Stage removal happens first; the script model leaves scene only for view models.
        super.removeModel(m);
        
        if(m instanceof ViewModel){
            scene.remove(((ViewModel)m).getScriptModel());
        }
        
        if(m instanceof PlayerViewModel){
            PlayerViewModel pvm = (PlayerViewModel)m;
            // Player view models also dispose their avatar skin when the model is a
            // PlayerAvatorView.
            if(pvm.pvkgl.getModel() instanceof PlayerAvatorView){
                ((PlayerAvatorView)pvm.pvkgl.getModel()).disposeSkin();
            }
        }
    }

    /**
       ステージから指定byEntityIDのモデルを排除する。

       @param id Entity-ID
     */
    protected void removeModel(int id){
        // Unknown ids are ignored.
        AmpedModel m = getModel(id);
        if(m != null){
            removeModel(m);
        }
    }

    /**
       プレイヤーの当たり判定と、他プレイヤーとの当たり判定を行う。

       @param player プレイヤー
       @param colsize サイズ

       @return true:hit, false:no-hit
     */
    public boolean checkPlayerCollision(PlayerModel player, float colsize){
        // Works on a copy so the player's own colbnd stays unscaled; with colsize 1.5, r, s and t
        // each grow by half.
        Rect3D check = new Rect3D(player.colbnd);
        check.r *= colsize;
        check.s *= colsize;
        check.t *= colsize;

        AmpedModel[] am = getPlayers();
        // getPlayers may hold trailing nulls; the loop stops at the first one.
        for(int i = 0; i < am.length && am[i] != null; i++){
            PlayerModel pm = (PlayerModel)am[i];
            if(pm == player) continue;
            // Hidden or vanished players are skipped unless they carry feature flag 16.
            if((!pm.isVisible() || pm.isVanished()) && !pm.isFeatureFlag(16)) continue;
            
            // Returns at the first other player whose bounds pass the scaled box's contains test.
            if(check.contains(pm.colbnd)) return true;
        }

        return false;
    }

    public PlayerModel createPlayer(){
        PlayerViewModel m = new PlayerViewModel(getStageMode());
        m.setStage(this);
        return m;
    }

    public StagePartsModel createStageParts(){
        StagePartsViewModel m = new StagePartsViewModel();
        m.setStage(this);
        return m;
    }
    
    public ItemModel createItem(){
        ItemViewModel m = new ItemViewModel();
        m.setStage(this);
        return m;
    }
    
    /**
     * Unlike the other factories, the attack is returned without a stage binding.
     */
    public Attack createAttack(){
        return new AttackView();
    }

    public Rect3D getCameraBoundsAt(int lyr, Vector3D pos, Rect3D out){
        // Copies the stage data's camera bounds for the layer into the caller's out and returns
        // out, so no new rectangle is created.
        return out.set(data.getCameraBoundsAt(lyr, pos));
    }

    public HitEffectData hitEffect(KGLScriptModel body, int hitefx, int hsflag, float hx, float hy, float hz, float vx, float vy, float vz){
        // Returns null without spawning anything for a negative effect index or one with no effect
        // data; otherwise the effect data is returned.
        if(hitefx < 0) return null;
        
        HitEffectData d = GameSetting.getSetting().getHitEffect(hitefx);
        if(d == null) return null;
        
        ScriptModelData sd = null, bsd = null;
        // Guarding hit flags pick the guard models and all others the hit models; either model may
        // be missing and is then skipped.
        if(PlayerModel.isDefent(hsflag)){
            sd = d.getGuardScriptModelData();
            bsd = d.getBodyGuardScriptModelData();
        }else{
            sd = d.getHitScriptModelData();
            bsd = d.getBodyModelData();
        }
        
        if(sd != null){
            KGLScriptModel m = new KGLScriptModel();
            m.setData(sd);
            m.setClock(clock);
            // The spark sits at the hit point moved 0.2 along -z and faces against the velocity;
            // matrix and bounds are updated before scene.add so both are current when it joins the
            // scene.
            m.pos.set(hx, hy, hz-0.2f);
            KMath.aimQuaternion(v3_1.set(-vx, -vy, -vz), m.rot);    
            m.updateMatrix();
            m.updateBounds();
            scene.add(m);
            
            m.startScript(d.script == null ? "start" : d.script);
        }
        
        if(!(body == null || bsd == null)){
            KGLScriptModel m = new KGLScriptModel();
            m.setData(bsd);
            m.setClock(clock);
            // The body effect sits at the body's bound height in its local frame, moved into world
            // space by body.mat.
            m.pos.set(0, body.getBoundBody().y, 0).transform(body.mat);
            // Uniform scale is the length of the body's transformed x axis; a body drawn at twice
            // size gives s = 2.
            float s = v3_1.set(1,0,0).transform0(body.mat).length();
            m.scale.set(s,s,s);
            KMath.aimQuaternion(v3_1.set(-vx, -vy, -vz), m.rot);
            m.updateMatrix();
            m.updateBounds();
            scene.add(m);

            m.startScript(d.bodyscript == null ? "start" : d.bodyscript);
        }

        return d;
    }
    
    String stageName = "zinja";

    /**
       steping-effect. ステップによるエフェクト。
    */
    public void stepEffect(String res, int type, Vector3D q, Vector3D w, ViewModel v){
        // Skipped when a camera exists and the point lies outside it, or when the draft effect
        // display setting is on.
        if(scene.camera != null && !scene.camera.inside(q)) return;
        if(ClientSetting.getSetting().disp.draftefx) return;
        
        boolean connect = false;
        ScriptModelData sd = null;

        // Type 0 loads the step effect, 2 the landing one and 3 the break one; type 1 and any
        // other value leave sd null and return below.
        switch(type){
        case 0:
            sd = (ScriptModelData)ResourceManager.getContent("/efx/step/stepa.scm");
            break;

        case 1: break;

        case 2:
            sd = (ScriptModelData)ResourceManager.getContent("/efx/step/landa.scm");
            break;

        case 3:
            sd = (ScriptModelData)ResourceManager.getContent("/efx/step/breaka.scm");
            connect = true;
            break;
        }

        if(sd == null) return;

        
        KGLScriptModel m = new KGLScriptModel();
        m.setData(sd);
        m.setClock(clock);
        m.pos.set(q);
        KMath.aimQuaternion(v3_1.set(-w.x, -w.y, -w.z), m.rot);
        m.updateMatrix();
        m.updateBounds();
        // Break effects attach to the walker's script model, so v must be non-null for type 3; the
        // others join scene on their own.
        if(connect){
            v.getScriptModel().addConnection(m);
        }else{
            scene.add(m);
        }
        m.startScript("start");
    }

    /**
     * Draws wire bounds of every model and its attacks, rootInfo areas, and event volumes, with
     * depth test and blend switched on and both switched off at the end.
     */
    public void drawDebugInfo(GLGraphics g){
        g.kglBindTexture(0);
        g.kglSetEnable(2929, true); // GL_DEPTH_TEST
        g.kglSetEnable(3042, true); // GL_BLEND
        g.kglSetBlend(1);
        
        for(int l = 0, num = getModelNum(); l < num; l++){
            AmpedModel m = modelAt(l);
            drawModel(m, g);
            ArrayList a = m.attacks;
            if(a != null){
                for(int j = 0; j < a.size(); j++){
                    drawAttack((Attack)a.get(j), g);
                }
            }
        }

        if(rootInfo != null){
            // Only area indices 0 to 29 are checked; slots that return null are skipped.
            for(int i = 0; i < 30; i ++){
                RootInfo.AreaInfo info = rootInfo.area(i);
                if(info != null){
                    drawArea(info, g);
                }
            }
        }

        if(eventVolume != null){
            for(int i = 0; i < eventVolume.size(); i++){
                EventVolume ev = (EventVolume)eventVolume.get(i);
                if(ev != null){
                    drawEventVolume(ev, g);
                }
            }
        }

        if(userEventVolume != null){
            for(int i = 0; i < userEventVolume.size(); i++){
                Object o = userEventVolume.get(i);
                // Entries of other types in userEventVolume are skipped.
                if(o instanceof UserEventVolume){
                    UserEventVolume uev = (UserEventVolume)o;
                    drawUserEventVolume(uev, g);
                }
            }
        }
        
        g.kglSetEnable(2929, false);
        g.kglSetEnable(3042, false);
    }

    /**
     * Players show their collision box and items their envbox; other models draw nothing.
     */
    void drawModel(AmpedModel m, GLGraphics g){
        if(m instanceof PlayerModel){
            PlayerModel pm = (PlayerModel)m;
            g.kglColor1ui(0xff0070);
            KGLUtil.drawBounds(pm.colbnd, g);
        }

        if(m instanceof ItemModel){
            ItemModel im = (ItemModel)m;
            g.kglColor1ui(0xff0070);
            KGLUtil.drawBounds(im.envbox, g);
        }
    }

    /**
     * Each known attack context draws a box set from 0,0,0 and p.size on all three axes,
     * transformed by the context's matrix; a disk uses r, h, r instead. Other contexts draw
     * ctx.hitRect.
     */
    void drawAttack(Attack atk, GLGraphics g){
        AttackContext ctx = atk.ctx;
        Matrix m = new Matrix();
        Rect3D r = new Rect3D();
        g.kglColor1ui(0xff000070);
        
        if(ctx instanceof BasicAttack.Context){
            BasicAttack.Context bc = (BasicAttack.Context)ctx;
            BasicAttack p = (BasicAttack)ctx.getAttackParam();
            bc.getMatrix(m);
            r.set(0,0,0,p.size,p.size,p.size).transform(m);
            KGLUtil.drawBounds(r, g);
        }else
        if(ctx instanceof ExplodeAttack.Context){
            ExplodeAttack.Context bc = (ExplodeAttack.Context)ctx;
            ExplodeAttack p = (ExplodeAttack)ctx.getAttackParam();
            bc.getMatrix(m);
            r.set(0,0,0,p.size,p.size,p.size).transform(m);
            KGLUtil.drawBounds(r, g);
        }else
        if(ctx instanceof Explode2Attack.Context){
            Explode2Attack.Context bc = (Explode2Attack.Context)ctx;
            Explode2Attack p = (Explode2Attack)ctx.getAttackParam();
            bc.getMatrix(m);
            r.set(0,0,0,p.size,p.size,p.size).transform(m);
            KGLUtil.drawBounds(r, g);
        }else
        if(ctx instanceof ShootAttack.Context){
            ShootAttack.Context bc = (ShootAttack.Context)ctx;
            ShootAttack p = (ShootAttack)ctx.getAttackParam();
            bc.getMatrix(m);
            r.set(0,0,0,p.size,p.size,p.size).transform(m);
            KGLUtil.drawBounds(r, g);
        }else
        if(ctx instanceof DiskAttack.Context){
            DiskAttack.Context bc = (DiskAttack.Context)ctx;
            DiskAttack p = (DiskAttack)ctx.getAttackParam();
            bc.getMatrix(m);
            r.set(0,0,0,p.r,p.h,p.r).transform(m);
            KGLUtil.drawBounds(r, g);
        }else{
            ctx.getMatrix(m);
            r.set(ctx.hitRect);
            KGLUtil.drawBounds(r, g);
            
            if(ctx instanceof TrapScriptAttack.Context){
                TrapScriptAttack.Context bc = (TrapScriptAttack.Context)ctx;
                bc.getMatrix(m);
                r.set(ctx.hitRect);
                KGLUtil.drawBounds(r, g);
            }
        }
        
    }

    void drawArea(RootInfo.AreaInfo info, GLGraphics g){
        g.kglColor1ui(0xFFFFFF70);
        // The colour and draw call follow the shape of areaLimits: box, cylinder or region; other
        // shapes draw nothing.
        if(info.areaLimits instanceof Rect3D){
            g.kglColor1ui(0x7F7F7F70);
            Rect3D rec = (Rect3D)info.areaLimits;
            KGLUtil.drawBounds(rec, g);
        }else if(info.areaLimits instanceof Cylinder){
            g.kglColor1ui(0x7F7F0070);
            Cylinder cy = (Cylinder)info.areaLimits;
            KGLUtil.drawCylinder(cy, g);
        }else if(info.areaLimits instanceof Region3D){
            g.kglColor1ui(0xFF7F7F70);
            Region3D rg = (Region3D)info.areaLimits;
            KGLUtil.drawRegion3D(rg, g);
        }
    }

    void drawEventVolume(EventVolume ev, GLGraphics g){
        g.kglColor1ui(0xff00ff70);
        // Only SlowMove volumes have a drawable box here.
        if(ev instanceof EventVolume.SlowMove){
            Rect3D r = ((EventVolume.SlowMove)ev).r;
            KGLUtil.drawBounds(r, g);
        }
    }

    void drawUserEventVolume(UserEventVolume uev, GLGraphics g){
        g.kglColor1ui(0xff00ff70);
        if(uev != null && uev.ev instanceof EventVolume.SlowMove){
            // Without a live model for uev.mid the matrix is null, and getLocalRect3D receives
            // null.
            AmpedModel model = getModel(uev.mid);
            Matrix mat = model != null ? model.mat : null;
            Rect3D r = uev.getLocalRect3D(mat);
            KGLUtil.drawBounds(r, g);
        }
    }
}
