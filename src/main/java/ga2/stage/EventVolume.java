/*
 * Defines volumes that act on a player model while the model's box contains the volume's
 * rectangle, and report UPDATE_FAILED, UPDATE_INTERVAL or UPDATE_OK. Every updateEvent, when given
 * a UserEventVolume, takes the rectangle from it in the frame of the matrix of the model named by
 * its mid, and otherwise uses the volume's own rectangle. The subclasses slow movement, enable
 * slipping, deal timed damage, or heal MP or HP on the server, keeping per-player times in
 * Inttables keyed by player ID. Serialization writes eid as a short, then each subclass appends
 * its own fields in read order.
 */
package ga2.stage;

import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.io.Externalizer;
import raldelin.io.StreamTool;
import raldelin.util.Inttable;

public abstract class EventVolume implements Externalizable,Cloneable{
	public static final int
		UPDATE_FAILED=-1, UPDATE_INTERVAL=0, UPDATE_OK=1,
		NO_VOLUME=-1, SLOW_MOVE=0, WALLOW=1, MP_HEAL=2, HP_HEAL=3, SLIP=4;
	
	protected int eid;
	
	/**
	 * The single-argument form uses the volume's own rectangle; the two-argument form lets a
	 * UserEventVolume supply it.
	 */
	public abstract int updateEvent(AmpedModel m);
	public abstract int updateEvent(AmpedModel m,UserEventVolume uev);
	
	public boolean checkOverlap(){
		return overlap;
	}
	public int getId(){return eid;}

	protected boolean overlap=false;

	public EventVolume(){}
	/**
	 * eid is the volume kind, such as SLOW_MOVE or SLIP, and is what getId returns.
	 */
	public EventVolume(int eid_){
		eid=eid_;
	}
	/**
	 * Shallow copy via Object.clone; subclasses that own mutable fields replace them afterwards.
	 * Returns null if cloning fails.
	 */
	public EventVolume clone(){
		try{
			EventVolume ev=(EventVolume)super.clone();
			return ev;
		}catch(Exception e){return null;}
	}
	public void writeExternal(ObjectOutput out) throws IOException{
		// writeShort keeps only the low 16 bits and readShort sign-extends, so eid round-trips
		// only within the short range.
		out.writeShort(eid);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		eid=in.readShort();
	}
	
	public static class SlowMove extends EventVolume{
		protected Rect3D r=new Rect3D();
		public SlowMove(){super();}
		public SlowMove(Rect3D r_){
			super(EventVolume.SLOW_MOVE);
			r.set(r_);
		}
		protected SlowMove(int eid_,Rect3D r_){
			super(eid_);
			r.set(r_);
		}
		public int updateEvent(AmpedModel m){return updateEvent(m,null);}
		public int updateEvent(AmpedModel m,UserEventVolume uev){
			if(m instanceof PlayerModel){
				Matrix mat=null;
				if(uev!=null){
					AmpedModel model=(AmpedModel)m.getStage().getModel(uev.mid);
					if(model!=null) mat=model.mat;
				}
				if(m.envbox.contains(uev!=null?uev.getLocalRect3D(mat):r)){
					PlayerModel pm=(PlayerModel)m;
					// Sets the player's movement tuning to 0.3 on each update the volume overlaps.
					pm.movtune=0.3f;
					return UPDATE_OK;
				}
			}
			return UPDATE_FAILED;
		}
		public SlowMove clone(){
			SlowMove sm=(SlowMove)super.clone();
			// Gives the clone its own rectangle so changing one copy's r does not change the
			// other's.
			sm.r=new Rect3D(r);
			return sm;
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			Externalizer ext=Externalizer.getDefault();
			// The rectangle goes through the default Externalizer as an object reference, after
			// the eid.
			ext.writeObjectRef(r,out);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			super.readExternal(in);
			Externalizer ext=Externalizer.getDefault();
			r=(Rect3D)ext.readObject(in);
		}
	}
	public static class Slip extends SlowMove{
		public Slip(){super();}
		public Slip(Rect3D r_){
			super(EventVolume.SLIP,r_);
		}
		public int updateEvent(AmpedModel m){return updateEvent(m,null);}
		public int updateEvent(AmpedModel m,UserEventVolume uev){
			if(m instanceof PlayerModel){
				Matrix mat=null;
				if(uev!=null){
					AmpedModel model=(AmpedModel)m.getStage().getModel(uev.mid);
					if(model!=null) mat=model.mat;
				}
				// Tested against colbnd, not envbox as the other volumes are.
				if(((PlayerModel)m).colbnd.contains(uev!=null?uev.getLocalRect3D(mat):r)){
					PlayerModel pm=(PlayerModel)m;
					// A player never slips on a volume whose pid is that player's own ID.
					if(uev!=null&&pm.getID()==uev.pid) return UPDATE_FAILED;
					// Slipping is enabled only when none of the state bits 0x710 is set; the
					// update still reports UPDATE_OK otherwise.
					if((pm.state&0x710)==0) pm.slipenabled=true;
					return UPDATE_OK;
				}
			}
			return UPDATE_FAILED;
		}
	}
	
	public static class Wallow extends SlowMove{
		public float damageTime;
		public float damage=1;
		public float interval=300;
		
		/**
		 * Player ID to the time of that player's last hit, shared with clones because super.clone
		 * copies the reference.
		 */
		private Inttable wallowInfo;

		public Wallow(){}
		public Wallow(Rect3D r){
			super(EventVolume.WALLOW,r);
		}
		public int updateEvent(AmpedModel m){return updateEvent(m,null);}
		public int updateEvent(AmpedModel m,UserEventVolume uev){
			if(m instanceof PlayerModel){
				Matrix mat=null;
				if(uev!=null){
					AmpedModel model=(AmpedModel)m.getStage().getModel(uev.mid);
					if(model!=null) mat=model.mat;
				}
				if(m.envbox.contains(uev!=null?uev.getLocalRect3D(mat):r)){
					PlayerModel pm=(PlayerModel)m;
					if(wallowInfo==null) wallowInfo=new Inttable();
					Integer time=(Integer)wallowInfo.get(pm.getID());
					// Example: with interval 300 and a last hit at 1000, a hit is dealt again from
					// time 1300; between those times UPDATE_INTERVAL is returned.
					if(time==null||pm.getTime()>=time.intValue()+interval){
						wallowInfo.put(pm.getID(),new Integer(pm.getTime()));
						// w is the player's facing, the rotation applied to (0,0,-1); the hit
						// lands 0.05 units behind the position along w.
						Vector3D w=pm.rot.transform(new Vector3D(0,0,-1));
						BasicAttack ap=new BasicAttack(0.3f,100,0.01f);
						ap.damage=damage;
						// Groggy damage is added only once HP is 30 or less.
						ap.groggydamage=pm.HP<=30?1:0;
						ap.ignoredefence=true;
						ap.ignoreguard=true;
						ap.teamattack=true;
						ap.selfhit=true;
						ap.hitscp="hit_nop";
						ap.hitefx=-1;
						ap.attr=9;
						pm.giveDamage(ap,new Vector3D(w).scale(-0.05f).add(pm.pos),w,pm);
					}else return UPDATE_INTERVAL;
					return UPDATE_OK;
				}
			}
			return UPDATE_FAILED;
		}
		public Wallow clone(){
			try{
				Wallow w=(Wallow)super.clone();
				return w;
			}catch(Exception e){return null;}
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			out.writeFloat(damageTime);
			out.writeFloat(damage);
			out.writeFloat(interval);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			super.readExternal(in);
			damageTime=in.readFloat();
			damage=in.readFloat();
			interval=in.readFloat();
		}
	}
	
	public static class MPHeal extends SlowMove{
		public int interval=1000;
		public int value=1;
		
		/**
		 * healtime holds each player's last heal tick and healval the heal kept back while a
		 * keyframe runs; MPHeal inherits SlowMove.clone, so clones share both tables.
		 */
		Inttable healtime,healval;

		public MPHeal(){}
		public MPHeal(Rect3D r){
			super(EventVolume.MP_HEAL,r);
		}
		public MPHeal(int id,Rect3D r){super(id,r);}
		public MPHeal(Rect3D r,int v,int i){
			super(EventVolume.MP_HEAL,r);
			value=v; interval=i;
		}
		public MPHeal(int id,Rect3D r,int v,int i){
			super(id,r);
			value=v; interval=i;
		}
		public int updateEvent(AmpedModel m){return updateEvent(m,null);}
		public int updateEvent(AmpedModel m,UserEventVolume uev){
			if(m instanceof PlayerModel){
				Matrix mat=null;
				if(uev!=null){
					AmpedModel model=(AmpedModel)m.getStage().getModel(uev.mid);
					if(model!=null) mat=model.mat;
				}
				if(m.envbox.contains(uev!=null?uev.getLocalRect3D(mat):r)){
					PlayerModel pm=(PlayerModel)m;
					// Only the server heals, so the change reaches clients through the sent event.
					if(!pm.stage.isServer()) return UPDATE_FAILED;
					if(pm.isDead()) return UPDATE_FAILED;
					if(healtime==null) healtime=new Inttable();
					Integer time=(Integer)healtime.get(pm.getID());
					if(time==null||pm.getTime()>=time.intValue()+interval){
						healtime.put(pm.getID(),new Integer(pm.getTime()));
						if(pm.getRunningKFrame()==null){
							// At full MP any kept-back heal is dropped and the tick fails.
							if(pm.MP>=pm.psd.MAXMP){
								if(healval!=null) healval.remove(pm.getID());
								return UPDATE_FAILED;
							}
							int add=value;
							if(healval!=null){
								Integer val=(Integer)healval.remove(pm.getID());
								if(val!=null) add+=val.intValue();
							}
							// Example: MP 95, MAXMP 100, value 1 and 7 kept back give add 8, so
							// the event carries 100.
							pm.sendEvent(BasicAmpedEvent.create(pm.getID(),35,KMath.clamp(pm.MP+add,0,pm.psd.MAXMP)));
						}else{
							// heal is kept back while a keyframe runs and added on the next tick
							if(healval==null) healval=new Inttable();
							int add=value;
							Integer val=(Integer)healval.remove(pm.getID());
							if(val!=null) add+=val.intValue();
							// The kept-back amount is capped at the room left: MP 98 of 100 with
							// value 1 and 3 kept back gives 4, stored as 2.
							if(pm.psd.MAXMP-pm.MP<add) add=Math.max(0,pm.psd.MAXMP-pm.MP);
							healval.put(pm.getID(),new Integer(add));
						}
					}else return UPDATE_INTERVAL;
					return UPDATE_OK;
				}
			}
			return UPDATE_FAILED;
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			// value is written signed and interval unsigned, both packed, after the eid and
			// rectangle.
			StreamTool.writeSignedPackedInt(value,out);
			StreamTool.writePackedInt(interval,out);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			super.readExternal(in);
			value=StreamTool.readSignedPackedInt(in);
			interval=StreamTool.readPackedInt(in);
		}
	}
	
	/**
	 * Reuses MPHeal's fields, timing and serialization but raises HP with event 34, with no dead
	 * check and no upper cap; HP only floors at 0.
	 */
	public static class HPHeal extends MPHeal{
		public HPHeal(){}
		public HPHeal(Rect3D r){
			super(EventVolume.HP_HEAL,r);
		}
		public HPHeal(Rect3D r,int v,int i){
			super(EventVolume.HP_HEAL,r,v,i);
		}
		public int updateEvent(AmpedModel m){return updateEvent(m,null);}
		public int updateEvent(AmpedModel m,UserEventVolume uev){
			if(m instanceof PlayerModel){
				Matrix mat=null;
				if(uev!=null){
					AmpedModel model=(AmpedModel)m.getStage().getModel(uev.mid);
					if(model!=null) mat=model.mat;
				}
				if(m.envbox.contains(uev!=null?uev.getLocalRect3D(mat):r)){
					PlayerModel pm=(PlayerModel)m;
					if(!pm.stage.isServer()) return UPDATE_FAILED;
					if(healtime==null) healtime=new Inttable();
					Integer time=(Integer)healtime.get(pm.getID());
					if(time==null||pm.getTime()>=time.intValue()+interval){
						healtime.put(pm.getID(),new Integer(pm.getTime()));
						if(pm.getRunningKFrame()==null){
							int add=value;
							if(healval!=null){
								Integer val=(Integer)healval.remove(pm.getID());
								if(val!=null) add+=val.intValue();
							}
							pm.sendEvent(BasicAmpedEvent.create(pm.getID(),34,Math.max(0,pm.HP+add)));
						}else{
							if(healval==null) healval=new Inttable();
							int add=value;
							Integer val=(Integer)healval.remove(pm.getID());
							if(val!=null) add+=val.intValue();
							// Unlike MPHeal, the kept-back HP heal is not capped and keeps growing
							// on each tick a keyframe runs.
							healval.put(pm.getID(),new Integer(add));
						}
					}else return UPDATE_INTERVAL;
					return UPDATE_OK;
				}
			}
			return UPDATE_FAILED;
		}
		public void writeExternal(ObjectOutput out) throws IOException{super.writeExternal(out);}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{super.readExternal(in);}
	}
	
}
