/*
 * Runs one attack. set wires an AttackParam's context to the owning model and transform, then
 * loads an optional script whose methods react to the attack's progress. Each update advances the
 * current script frame, asks the context for a state code, and starts the matching script method,
 * marking the attack ended for terminal codes. update keeps returning true while the attack is
 * live or its last script frame still runs. The attack, setItem and shootCarryItem helpers derive
 * a spawn transform from the context matrix and hand off to the parent model or its stage.
 */
package ga2.stage;

import ga2.data.VehicleData;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackContext;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.ItemActionEvent;

import raldelin.data.KGLGenerationData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.scp.KFrame;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;
import raldelin.util.ResourceManager;

public class Attack {
	AmpedModel parent;
	public AmpedModel attacker;
	AttackParam ap;
	AttackParam expap;
	AttackContext ctx;
	RaldelinScript script;
	KFrame kframe;
	/**
	 * Last code returned by ctx.updateAttack, or 5 once the attack has ended.
	 */
	int state;
	/**
	 * Set by terminal state codes; after that the context is no longer updated, only the script
	 * frame.
	 */
	boolean end;
	public boolean guard = false;
	
	public void set(AmpedModel m,Matrix mat,Vector3D lpos,AttackParam a,AttackParam e){
		set(m,mat,lpos,a,e,null);
	}
	
	/**
	 * ctx is started before setScriptModel because AttackView's override reads the context matrix
	 * there.
	 */
	public void set(AmpedModel m,Matrix mat,Vector3D lpos,AttackParam a,AttackParam e,AmpedModel source){
		ap = a;
		expap = e;
		parent = m;
				
		ctx = a.getContext();
		ctx.start(this,m,mat,lpos);
		ctx.setAttackSource(source);
		
		setScriptModel(a.scm);		
	}
	
	/**
	 * Takes generation data (its view string is used) or a resource key optionally followed by a
	 * comma and a start method; for example "x,fire" loads resource "x" and starts "fire", while
	 * plain "x" starts "start". Only an AmpedScript is attached, otherwise script stays null and
	 * startScript does nothing.
	 */
	void setScriptModel(Object o){
		if(o instanceof KGLGenerationData){
			o = ((KGLGenerationData)o).view;
		}		
		if(o instanceof String){
			String view = (String)o;
			String start = "start";
			int ofs = view.indexOf(',');
			if(ofs >= 0){
				start = view.substring(ofs+1);
				view = view.substring(0, ofs);
			}
			o = ResourceManager.getContent(view);
			if(o instanceof ScriptModelData){
				ScriptModelData sd = (ScriptModelData)o;
				RaldelinScript scp = sd.getScript();
				if(scp instanceof AmpedScript){
					((AmpedScript)scp).setAttack(this);
					script = scp;
					startScript(start);
				}
			}
		}				
	}

	public boolean update(int dt){
		// Returns false when set was never called.
		if(ctx == null) return false;

		// The running frame advances first; a method started in the switch below has already been
		// run once at dt 0 inside startScript.
		updateKFrame(dt);
		
		if(!end){
			state = ctx.updateAttack(dt);
			// Codes 2, 3, 4 and 7 end the attack, while 6, 8 and 9 start a script method but let
			// the attack go on. Any other code only updates state.
			switch(state){
			case 2:	startScript("hit");
											// The guard result is copied from the context only on
											// a hit.
											guard = ctx.guard;
											end = true;
											break;
			case 4:	
											startScript("hitstage");
											end = true;
											break;
			case 3:
											startScript("timeout");
											end = true;
											break;
			case 7:	
											startScript("approach");
											end = true;
											break;
			case 6:	
											startScript("reflect");
											break;
			case 8:	
											// Passing false means the current script keeps running
											// if the script has no such method.
											startScript("ground",false);
											break;		
			case 9:	
											startScript("ground_first",false);
											break;		

			}
		}
		else{
			state = 5;
		}
			
		// For example, after a hit end is true, so the attack stays alive until the hit script's
		// frame finishes and kframe becomes null.
		return !end || kframe != null;
	}
	
	/**
	 * exec yields the frame to keep, or null or STOPPED to end it. On STOPPED, kframe is cleared
	 * only if it is still the frame that ran, so a new frame started during exec is kept.
	 */
	void updateKFrame(int dt){
		if(kframe != null){
			KFrame kf = kframe;
			KFrame old = kf;
			kf.addDt(dt);				
			kf = KFrame.exec(kf);
			if(kf == KFrame.STOPPED){
				if(old == kframe) kframe = null;
			}
			else if(kf == null){
				kframe = null;
			}
			else{
				kframe = kf;
			}
		}
	}
	
	public int getState(){
		return state;
	}

	public boolean getGuard(){
		return guard;
	}
	
	public void kill(){		
	}
	
	public void attacked(AmpedModel m,int damage,String hs,int hsflag){
		// Hits are forwarded to the context only after set has created it.
		if(ctx != null){
			ctx.attacked(m, damage, hs, hsflag);
		}
	}	
	
	public void attackHit(AmpedModel m,int damage,String hs,int hsflag){
		if(ctx != null){
			ctx.attackHit(m, damage, hs, hsflag);
		}
	}	

	public AttackContext getAttackContext(){
		return ctx;
	}
	
	public boolean startScript(String s){
		return startScript(s,true);
	}
	
	/**
	 * With stopprecheck true the current frame stops even when the method is missing; with false
	 * it stops only once the method is found. The new frame's time is aligned to the parent
	 * model's clock and run at once with dt 0. It returns true only if the frame is still running
	 * after that first step.
	 */
	public boolean startScript(String s,boolean stopprecheck){
		if(script == null) return false;
		if(stopprecheck) stopScript();
		KMethod km = script.getKClass().getKMethod(s);
		if(km == null) return false;
		if(!stopprecheck) stopScript();
		KFrame kf = KFrame.start(script,km);
		kf.setTime(parent.getClock().getTime());
		kf.addDt(0);
		kframe = kf;
		updateKFrame(0);
		if(kframe != null) return true;
		return false;
	}

	public boolean stopScript(){
		if(kframe != null){
			kframe.stopAll();
			kframe = null;
		}
		return true;
	}
		
	public RaldelinScript getScript(){
		return script;
	}
	
	/**
	 * Only AttackView holds a KGL model, so on a plain Attack this does nothing.
	 */
	public void putKGLParam(String key,Object o){
		if(!(this instanceof AttackView)) return;
		if(((AttackView)this).kgl != null){
			((AttackView)this).kgl.putParam(key,o);
		}
	}
	
	/**
	 * Returns null without a parent. It keeps the context matrix translation and rebuilds its
	 * rotation from the heading and bank of getHPB with pitch set to zero, then applies
	 * scale(-1,1,-1). The child attack gets this matrix as pmat and inherits this attack's tech.
	 */
	public Attack attack(Vector3D lpos,AttackParam ap,AttackParam expap,int flags){
		if(parent == null) return null;
		
		Matrix m = ctx.getMatrix(new Matrix());
		float mx = m.e[12];
		float my = m.e[13];
		float mz = m.e[14];
	
		Vector3D v = m.getHPB(new Vector3D());
		Quaternion q = Quaternion.getHPBQuaternion(v.x,0,v.z,new Quaternion());
		q.conjugate().normalize();
		m.init().translate(mx,my,mz).rotate(q).scale(-1,1,-1);
		ap.pmat = m;
		ap.tech = this.ap.tech;
		
		return parent.attack(lpos,ap,expap,flags);
	}

	/**
	 * Runs only on a server stage. It creates a vehicle item at the context matrix origin, facing
	 * the matrix's local +Z, with HP set to ten times the vehicle data value. It registers the
	 * item on the stage and with clients, then sends action event 6 carrying a clone of ap.
	 */
	public void shootCarryItem(int cid,Vector3D lpos,AttackParam ap){
		if(parent == null || parent.getStage() == null || !parent.getStage().isServer()) return;
		
		Matrix m = this.ctx.getMatrix(new Matrix());

		VehicleData d = GameSetting.getSetting().getVehicle(cid);
		
		VehicleContext ctx = new VehicleContext();
		ctx.lastowner = parent.getID();
		ctx.vehicleid = cid;

		ctx.life = d.life;
		ctx.HP = d.HP*10;
		
		ItemModel im = parent.getStage().createItem();		
		im.setVehicleContext(ctx);
		im.pos.set(0,0,0).transform(m);
		im.dir = KMath.getDir(new Vector3D().set(0,0,1).transform0(m));
		
		parent.getStage().addModel(im,parent.getStage().nextID());
		parent.getStage().server.notifyModelAdded(im);
		
		ap = (AttackParam)ap.clone();
		ItemActionEvent e = ItemActionEvent.create(im, 6, lpos.x, lpos.y, lpos.z, ap);
		parent.getStage().sendEvent(e);
		
	}
	
	/**
	 * The overload chain fills defaults: startcol true, limitnum -1, limitkey null, time 0, flags
	 * 0 (score true becomes 1) and parentid -1.
	 */
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm){
		return setItem(id,action_id,lpos,scm,true);
	}
	
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol){
		return setItem(id,action_id,lpos,scm,startcol,-1,null);
	}	
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol,int limitnum,String limitkey){
		return setItem(id,action_id,lpos,scm,startcol,limitnum,limitkey,0);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol,int limitnum,String limitkey,int time){
		return setItem(id,action_id,lpos,scm,startcol,limitnum,limitkey,time,false);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol,int limitnum,String limitkey,int time,boolean score){
		return setItem(id,action_id,lpos,scm,startcol,limitnum,limitkey,time,score?1:0);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol,int limitnum,String limitkey,int time,int flags){
		return setItem(id,action_id,lpos,scm,startcol,limitnum,limitkey,time,flags,-1);
	}
	/**
	 * Uses the same pitch-free, mirrored transform as attack() and returns null without a parent.
	 */
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm,boolean startcol,int limitnum,String limitkey,int time,int flags, int parentid){
		if(parent == null) return null;
		Matrix m = ctx.getMatrix(new Matrix());
		float mx = m.e[12];
		float my = m.e[13];
		float mz = m.e[14];
	
		Vector3D v = m.getHPB(new Vector3D());
		Quaternion q = Quaternion.getHPBQuaternion(v.x,0,v.z,new Quaternion());
		q.conjugate().normalize();
		m.init().translate(mx,my,mz).rotate(q).scale(-1,1,-1);
		
		return parent.setItem(id,action_id,lpos,scm,m,startcol,limitnum,limitkey,time,flags, parentid);
	}
}
