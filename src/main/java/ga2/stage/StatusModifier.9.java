package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.StageConstants;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.ItemScriptEvent;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * 必殺技で使うプレイヤーステータスに与える効果.
 * 
 */
public abstract class StatusModifier implements StageConstants,Externalizable {
    /**
     * 効果の元となるアーツに対する参照、直接そのステータス効力に必要な値は
     * valとしてある.
     */
    AbilityData a;
    /** 効果を受けるプレイヤー. */
    PlayerModel p;
    
    /**
     * 攻撃をそらす.
     * 種別127で、フラグがvalと一致すれば有効とする.
     */
    public static class DeviateAttack extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	
    	public void start(PlayerModel _p) {
    		super.start(_p);
    	}
    	
    	public boolean modify(int mod,int flags,Object arg){
            if(mod==127){
                // The flags must equal val exactly.
                if(flags==a.val)
                    return true;
            }
            return false;
    	}
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	// Returning here leaves nexttime unchanged, so the effect is retried on every
                	// view update.
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	// The script has to exist in at least one of the two views.
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                // The timer advances even for non-view models, which play nothing.
                int _interval = DEFAULT_INTERVAL;
                // An interval of 0 means the 1000 ms default.
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    }
    
    /**
     * 挑発状態.
     * 種別125の問い合わせに常に有効を返し、scriptの演出を一定間隔で再生する.
     */
    public static class Provoke extends StatusModifier{
    	public static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	@Override
    	public boolean modify(int mod,int flags,Object arg){
            // Type 125 is reported active whatever the flags.
            if(mod==125)
                return true;
            return false;
    	}
    	
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    }
    /**
     * 時限ダメージ.
     * recoverytimeごとにval回、自分にダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キー、
     * 接続モデル、開始スクリプト、アイテムキー、開始演出の順.
     */
    public static class LagDamage extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	boolean gfxdisable;
    	boolean firstexec;
    	AmpedModel attacker;

        KGLScriptModel scm;
		String startscp;
		String startefx;
		String itemkey;

    	@Override
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    		if(startscp!=null&&p.getKMethod(startscp)!=null){
    			p.startScript(startscp);
    		}
    	}
    	@Override
    	public void reset() {
    		init();
    		attacker = p.attackedModel;
    	}
    	void init(){
            // The first hit comes one recoverytime after start or reset, and the hit count is not
            // cleared here.
            nexttime = p.getTime() + a.recoverytime;
            phase = 0;
            endcount = a.val;
            
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
                if(s.length>3){
                	ScriptModelData smd = (ScriptModelData) ResourceManager.getContent(s[3]);
                	if(smd!=null&&p instanceof PlayerViewModel){
                    	PlayerViewModel pv = (PlayerViewModel)p;
                    	if(pv.kgl!=null){
                            // init runs on every reset, so any previous connected model is killed
                            // before it is replaced.
                            if(scm!=null) scm.kill();
                            scm = new KGLScriptModel();
                            scm.extmat = new Matrix();
                            scm.setData(smd);
                            scm.lock = true;
                            scm.setConnectVisible(true);
                            pv.kgl.addConnection(scm);
                            // The mark variant is used only when a mark view exists and the model
                            // defines start_mark.
                            if(pv.markkgl!=null&&scm.getKMethod("start_mark")!=null)
                                scm.startScript("start_mark");
                            else
                                scm.startScript("start");
                    	}
                	}
                }
                if(s.length>4) startscp=s[4];
                // The player ID is appended, so "bomb" on player 7 gives "bomb7";
                // processItemBroken matches limitkey against this.
                if(s.length>5) itemkey=s[5]+p.getID();
                if(s.length>6) startefx=s[6];
            }
            
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		if(p.getTime()<nexttime) return true;
    		// While kframe is set with no currenttech, the damage is postponed in RECHECK_TIME
    		// steps.
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		boolean bp;
    		switch(phase){
    		case 0:
                AmpedModel am = (attacker!=null)?attacker:p;
                Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                
                BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                ap.damage = a.maxhealval;
                ap.groggydamage = 0;
                ap.ignoredefence = true;
                ap.ignoreguard = true;
                ap.teamattack = true;
                ap.selfhit = true;
                ap.nopressure = true;
                ap.hitscp = dmgscp;
                ap.hitefx = -1;
    			// The hit point lies 0.05 behind the player's facing, so facing (0,0,-1) hits at
    			// pos+(0,0,0.05).
    			bp = p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
    					w, am,a.flags == 1);
    			// A rejected hit is retried after RECHECK_TIME and is not counted toward endcount.
    			if(!bp) {
        			nexttime = p.getTime() + RECHECK_TIME;
    				return true;
    			}
    			p.avoidAttack(200);

    			// After val hits, phase 1 makes the next due update return false, so the modifier
    			// ends one RECHECK_TIME later.
    			if(++count>=endcount){
                    nexttime = p.getTime() + RECHECK_TIME;
    				phase = 1;
    			}else{
                    nexttime = p.getTime() + a.recoverytime;
    			}
    			return true;
    		default:
    			return false;
    		}
    	}
    	public void updateView() {
            // Once hidden by key, effects stop after the client has seen endcount damage hits.
            if(gfxdisable&&clientcnt>=endcount) return;
            String tmpscp;
            // startefx plays once, in place of the first regular effect.
            if(!firstexec&&RaldelinUtil.isNotEmpty(startefx)){
            	tmpscp = startefx;
            	firstexec = true;
            }else
            	tmpscp = efxscp;
            if(RaldelinUtil.isEmpty(tmpscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(tmpscp)==null&&pv.pvkgl.getKMethod(tmpscp)==null&&
                			pv.checkScript(tmpscp)==null)
                		return;
                	pv.kglScript(tmpscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==126){
    			if(arg instanceof String){
    				String k = (String)arg;
    				if(k.equals(key)){
    					gfxdisable = flags==1;
    		            if(scm!=null&&scm.getKMethod("fadeout")!=null)
    		            	scm.startScript("fadeout");
    				}
    			}else if(arg instanceof Integer){
    				// An Integer argument is a script method ID, and a match with dmgscp counts
    				// one damage hit seen by the client.
    				if(RaldelinUtil.isNotEmpty(dmgscp)&&((Integer)arg).intValue() == p.getKMethodID(dmgscp))
    					clientcnt++;
    			}
    		}
    		// Always false, so type 126 notifications never report the modifier as active.
    		return false;
    	}
    	public void finish() {
    		finish(false);
    	}
        public void finish(boolean interrupt) {
        	if(scm!=null)
        		scm.kill();
            // The linked item is broken on both normal and interrupted finish.
            processItemBroken(itemkey);
        }
        @Override
		public void resetPlayer() {
        	finish(true);
		}
        
        /**
         * 指定したキーのアイテムを破裂させる.
         */
        protected void processItemBroken(String itemkey){
            if(itemkey==null||itemkey.length()==0) return;
            // サーバ側のみ
            if(p.getStage()==null||!p.getStage().isServer()) return;
            
            // アイテムをlimitkeyで検索
            AmpedModel[] am = p.getStage().getItemModels();
            if(am==null) return;
            for(int i=0;i<am.length;i++){
            	// The item array ends at its first null entry.
            	if(am[i]==null)
            		break;
            	if(am[i] instanceof ItemModel){
            		ItemModel im = (ItemModel)am[i];
                    if(itemkey.equals(((ItemModel)am[i]).limitkey)){
                        // "broken"を実行
                        if(im.getKMethod("broken")!=null&&!im.lockscript){
                            ItemScriptEvent e = ItemScriptEvent.create(im,im.getKMethod("broken").idx,0,null);
                            p.getStage().sendEvent(e);
                        }
                        // Only the first item with a matching limitkey is handled, even when it
                        // has no broken script or its script is locked.
                        break;
                    }
            	}
            }
        }
    }
    /**
     * 伝染ダメージ.
     * 種別175で通知された攻撃元ごとに数え、その数に応じたダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キー、
     * 演出の段階数の順.
     */
    public static class LagDamage2 extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	int gfxnum;
    	boolean gfxdisable;
    	int attackid,totalattackcount;
    	boolean firstexec;
    	AmpedModel attacker;
    	HashMap attackcount;

        KGLScriptModel scm;
		String startscp;
		String startefx;

    	@Override
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}
    	@Override
    	public void reset() {
    		init();
    		attacker = p.attackedModel;
    	}
    	void init(){
            nexttime = p.getTime() + a.recoverytime;
            phase = 0;
            endcount = 1;
            attackid=0;
            gfxnum=0;
            totalattackcount=0;
            attackcount = new HashMap();
            // The initial source a.flags is seeded with a count of 1, matching endcount 1.
            attackcount.put(new Integer(a.flags), new Integer(1));
            
            
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
                // A non-numeric fourth field throws NumberFormatException.
                if(s.length>3) gfxnum=Integer.parseInt(s[3]);
            }
            
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		// A pending source from a type 175 notification skips the timer, so its damage lands
    		// on the next update.
    		if(attackid==0&&p.getTime()<nexttime) return true;
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		// With no source pending, the first key of the HashMap is taken, whose order is
    		// unspecified, and it counts once; a key of zero or less counts a step but deals no
    		// damage.
    		if(attackid==0){
    			Set kset = attackcount.keySet();
    			if(kset.size()==0) return true;
    			Iterator itr = kset.iterator();
    			if(!itr.hasNext()) return true;
    			attackid = ((Integer)itr.next()).intValue();
    			totalattackcount = 1;
    		}
    		boolean bp;
    		switch(phase){
    		case 0:
    			if(attackid>0){
                    attackid=0;
                    AmpedModel am = (attacker!=null)?attacker:p;
                    Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                    
                    BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                    // Damage scales with the multiplier, so maxhealval 50 with totalattackcount 3
                    // deals 150.
                    ap.damage = a.maxhealval*totalattackcount;
                    ap.ignoredefence = true;
                    ap.ignoreguard = true;
                    ap.teamattack = true;
                    ap.selfhit = true;
                    ap.nopressure = true;
                    ap.hitscp = dmgscp;
                    ap.hitefx = -1;
        			bp = p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
        					w, am,a.flags == 1);
        			if(!bp) {
            			nexttime = p.getTime() + RECHECK_TIME;
        				return true;
        			}
        			p.avoidAttack(200);
    			}

    			if(++count>=endcount){
                    nexttime = p.getTime() + RECHECK_TIME;
    				phase = 1;
    			}else{
                    nexttime = p.getTime() + a.recoverytime;
    			}
    			return true;
    		default:
    			return false;
    		}
    	}
    	public void updateView() {
            if(gfxdisable&&clientcnt>=endcount) return;
            String tmpscp;
            if(!firstexec&&RaldelinUtil.isNotEmpty(startefx)){
            	tmpscp = startefx;
            	firstexec = true;
            }else
            	tmpscp = efxscp+(gfxnum==0?"":(""+((totalattackcount>gfxnum)?gfxnum:totalattackcount)));
            if(RaldelinUtil.isEmpty(tmpscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(tmpscp)==null&&pv.pvkgl.getKMethod(tmpscp)==null&&
                			pv.checkScript(tmpscp)==null)
                		return;
                	pv.kglScript(tmpscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==175){
    			if(arg instanceof String){
    				String k = (String)arg;
    				String k2[]=k.split(",");
    				if(k2[0].equals(key)){
    	                // Every notification with a matching key raises the multiplier, whether it
    	                // registers a source or requests damage.
    	                totalattackcount++;
			            if(scm!=null&&scm.getKMethod("fadeout")!=null)
			            	scm.startScript("fadeout");
                        // A negative flags value is a damage request for source -flags, and it
                        // only applies if that source was registered; a positive value registers
                        // or increments that source.
                        if(flags<0){    // 登録済みの攻撃元ならダメージを発生させる
                			// This is the absolute value, so flags -4 gives pid 4.
                			int pid = flags*(flags<0?-1:1);
                            Object o = attackcount.get(new Integer(pid));
                			if(o!=null)
                				attackid=flags*-1;
                        }else{    // 追加
                			int pid = flags*(flags<0?-1:1);
                    		Object o = attackcount.get(new Integer(pid));
                    		// endcount follows the number of distinct sources, so the modifier
                    		// ends after that many damage steps.
                    		attackcount.put(new Integer(pid), new Integer((o==null)?1:(((Integer)o).intValue()+1)));
                    		endcount = attackcount.size();
                        }
    				}
    			}
    		}
    		return false;
    	}
    	public void finish() {
    		finish(false);
    	}
        public void finish(boolean interrupt) {
        	if(scm!=null)
        		scm.kill();
        }
        @Override
		public void resetPlayer() {
        	finish(true);
		}
    }
    /**
     * グロッキー時のダメージ.
     * グロッキーになってから一定間隔でval回ダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キーの順.
     */
    public static class GroggyAttacked extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 100;
    	private static final int LAST_WAIT_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	boolean gfxdisable;
    	int attackerid;
    	
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}

    	public void reset() {
    		init();
    		// An item attacker is credited to its parent, a player to itself, anything else to -1;
    		// type 163 queries read it back.
    		if(p.attackedModel instanceof ItemModel){
    			attackerid=((ItemModel)p.attackedModel).getParentID();
    		}else if(p.attackedModel instanceof PlayerModel){
    			attackerid=p.attackedModel.getID();
    		}else
    			attackerid=-1;
    	}
    	void init(){
            nexttime = p.getTime() + RECHECK_TIME;
            phase = 1;
            endcount = a.val;
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
            }
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		// Phase 1 waits for groggy; the first hit then comes after half the recheck time, 50
    		// ms.
    		if(phase==1&&p.isGroggy()){
    			nexttime=p.getTime() + RECHECK_TIME/2;
    			phase=0;
    		}
    		if(nexttime>p.getTime()) return true;
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		switch(phase){
    		case 0:
                Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                
                BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                ap.damage = a.maxhealval;
                ap.groggydamage = 0;
                ap.ignoredefence = true;
                ap.ignoreguard = true;
                ap.teamattack = true;
                ap.selfhit = true;
                ap.nopressure = true;
                ap.hitscp = dmgscp;
                ap.hitefx = -1;
    			if(!p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
    					w,p.attackedModel,a.flags==1)){
        			nexttime = p.getTime() + RECHECK_TIME;
    				return true;
    			}
    			p.avoidAttack(200);
    			
    			if(++count>=endcount){
                    // After the last hit it waits one second, and phase 2 then ends the modifier.
                    nexttime = p.getTime() + LAST_WAIT_TIME;
    				phase = 2;
    			}else{
                    nexttime = p.getTime() + RECHECK_TIME;
    			}
    			return true;
    		case 2:
    			return false;
    		default:
    			return super.update();
    		}
    	}
    	public void updateView() {
            if(gfxdisable&&clientcnt>=endcount) return;
            if(RaldelinUtil.isEmpty(efxscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(efxscp)==null&&pv.pvkgl.getKMethod(efxscp)==null
                			&&pv.checkScript(efxscp)==null)
                		return;
                	pv.kglScript(efxscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		return false;
    	}
    	public int getArgi(int mod,String k){
    		if(mod==163&&k.equals("attackerid"))
    			return attackerid;
    		return -1;
    	}
    }
    /**
     * ジャンプ回数の増加.
     * 状態が変わるたびにプレイヤーのステータスを更新する.
     */
    public static class JumpCountUp extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;

    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}
    	/**
    	 * Player status is recomputed on start, reset, player reset and finish, so the jump count
    	 * follows the modifier's lifetime.
    	 */
    	public void reset() {
    		p.updateStatus();
    	}
    	public void resetAfterProcess() {
    		reset();
    	}
    	public void resetPlayer() {
    		reset();
    	}
    	public void finish(){
    		reset();
    	}
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		return false;
    	}
    }
    /**
     * 特定の攻撃元からのダメージ倍率を上げる.
     * 種別129でflagsが一致すれば、倍率を1+val%にする.
     */
    public static class DamageUpFromAttacker extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==129){
    			// Only damage whose flags match a.flags is scaled.
    			if(a.flags != flags)
    				return false;
    			if(arg!=null&&arg instanceof float[]){
    				((float[])arg)[0] = (1f + 0.01f * a.val);
    				return true;
    			}else{
    				return false;
    			}
    		}
    		return false;
    	}
    }

}
