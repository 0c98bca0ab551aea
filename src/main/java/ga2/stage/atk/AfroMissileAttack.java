/*
 * Defines a homing missile attack: its settings, a fixed-point serialized form, and a per-launch
 * Context that getContext creates. start aims the missile along (vx,vy,vz) in the launcher's frame
 * and picks either a player target by targetId or a random point near the launch spot. In mode 0
 * updateAttack turns the heading toward that target each step. checkObj latches the missile onto
 * the first player it hits, unless another missile from the same attacker already holds that
 * player. A latched missile follows the player's head joint, pulses in size after expTime, and
 * 3000 ms later deals 40 damage.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLScriptModel;
import raldelin.scp.KGLScript;
import raldelin.scp.RaldelinScript;

public class AfroMissileAttack extends AttackParam{
	public int targetId; // homes in on this model if it is a player, otherwise aims at a random point
	public float vx,vy,vz;
	public int performance; // [deg/sec]
	public int homingType;
	public float range;
	public int expTime; // [msec]
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public AfroMissileAttack(){
		super();
	}

	public AfroMissileAttack(float _size,float _time,float _vx,float _vy,float _vz){
		size=_size;time=_time;
		vx=_vx;vy=_vy;vz=_vz;
		performance=30; // [deg/s]
		range=5f;
		expTime=11000; // [ms]
		
		constraint=false;
		piercemap=false;
		pierceobj=false;
		autokill=false;
		ignoreguard=true;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		out.writeInt(targetId);
		// Floats are written as shorts in thousandths, so 1.5 becomes 1500, and scaled values must
		// stay within about ±32.767.
		out.writeShort((int)(size*1000));
		out.writeShort((int)time);

		out.writeShort((int)(vx*1000));
		out.writeShort((int)(vy*1000));
		out.writeShort((int)(vz*1000));
		out.writeShort(performance);
		out.writeShort((int)(range*1000));
		out.writeShort(expTime);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		super.readExternal(in);
		targetId=in.readInt();
		size=(float)in.readShort()*0.001f;
		// The 0xffff mask reads time back as unsigned, 0 to 65535; expTime below gets the same
		// treatment, so the default 11000 fits.
		time=(in.readShort()&0xffff);
		vx=(float)in.readShort()*0.001f;
		vy=(float)in.readShort()*0.001f;
		vz=(float)in.readShort()*0.001f;
		performance=in.readShort();
		range=(float)in.readShort()*0.001f;
		expTime=((int)in.readShort()&0xffff);
	}
	
	public class Context extends AttackContext{
		@Override
		public AttackParam getAttackParam(){
			return AfroMissileAttack.this;
		}
		@Override
		public void start(Attack attack,AmpedModel model,Matrix mat,Vector3D lpos){
			super.start(attack,model,mat,lpos);
			// rot only turns about the vertical axis, aiming +Z along the horizontal part of the
			// negated launch vector.
			Quaternion.getAimQuaternion(0f, 0f, 1f, -vx, 0f, -vz, rot);
			
			vec.set(vx,vy,vz);
			// Speed is the launch vector's length divided by the square root of mat.abs(): for
			// (0,0,3) and abs 4 it is 1.5.
			speed=vec.length()*(1/(float)Math.sqrt(mat.abs()));
			vec.normalize().transform0(mat);
			pos.set(lpos).transform(mat);
			target=parent.getStage().getModel(targetId);
			// A null model fails instanceof too, so the missile then aims at the launch point
			// offset by KMath.rndc(range) on x and z.
			if(!(target instanceof PlayerModel)){
				target=null;
				targetPos.set(lpos).transform(mat);
				targetPos.add(KMath.rndc(range),0f,KMath.rndc(range));
			}
		}

		AmpedModel target;
		Vector3D targetPos=new Vector3D();
		Quaternion rot=new Quaternion();
		Quaternion qua1=new Quaternion();
		Vector3D v1=new Vector3D();
		Vector3D v2=new Vector3D();
		Matrix mat1=new Matrix();
		
		@Override
		public int updateAttack(int dt){
			int ret=0;float angle;
			switch(mode()){
			case 0:
				float fdt=updateAttackOpen(dt);
				if(target!=null){
					// A live target is re-read each step, aiming half a unit above its position.
					targetPos.set(target.pos).add(0,0.5f,0);
				}
				// Turn budget for this step in radians: 30 deg/s over 16 ms gives about 0.0084
				// rad.
				angle=KMath.D2R(performance)*fdt*0.001f;
				v1.set(targetPos).sub(pos);
				Vector3D.cross(vec,v1,v2);
				// When vec and the target direction are parallel, the cross product is zero and
				// gives no axis, so the heading is kept.
				if(v2.x!=0||v2.y!=0||v2.z!=0){
				Quaternion.getRotateQuaternion(angle,v2,qua1);
				qua1.transform(vec);
				}
				Quaternion.getAimQuaternion(0f, 0f, 1f, -vec.x, 0f, -vec.z, rot);
				ret=updateAttackClose();
				// A return of 2, or of 4 without a map hit, is passed on as 1.
				if((ret==4&&!maphit)||ret==2){
					ret=1;
				}
				break;
			case 1:
				// Mode 1 is set when the hit player already carries a missile, and it finishes
				// this one.
				ret=3;
				break;
			case 2:
				if(hitPlayer.isDead()){
					ret=3;
					break;
				}
				attachToHead();
				// Here time is the context's own counter declared below, which shadows the param's
				// lifetime field.
				time+=dt;
				if(time>=expTime){
					// Resetting to 0 makes mode 3 count its 500 ms pulses and its 3000 ms fuse
					// from zero.
					time=0;
					mode(3);
				}
				break;
			case 3:
				// Each 500 ms cycle grows afroScale by 0.001 per ms in the first half and shrinks
				// it in the second. Crossing into the second half pins it at 1.15, and crossing
				// into a new cycle pins it at 1.
				if((time%500)<250){
					time+=dt;
					if((time%500)<250){
						afroScale+=0.001f*(float)dt;
					}else{
						afroScale=1.15f;
					}
				}else{
					time+=dt;
					if((time%500)>=250){
						afroScale-=0.001f*(float)dt;
					}else{
						afroScale=1f;
					}
				}
				attachToHead();
				mat1.scale(afroScale);
				if(time>=3000){
					attack.startScript("exp");
					// These writes change the enclosing AfroMissileAttack, so every context built
					// from it sees damage 40 and hit_bb from now on.
					getAttackParam().damage=40f;
					getAttackParam().hitscp="hit_bb";
					hitPlayer.giveDamage(getAttackParam(), pos, vec, getAttacker());
					ret=3;
				}
				break;
			}
			return ret;
		}
		
		private void attachToHead(){
			KGLScriptModel pkgl=hitPlayer.getPlayerViewKGL();
			RaldelinScript atkscp=attack.getScript();
			// Without a view model or a KGLScript, mat1 keeps its previous value.
			if(pkgl!=null&&atkscp instanceof KGLScript){
				JointModelBase.Joint j=pkgl.getJoint(4);
				mat1.init();
				mat1.rotate(KMath.D2R(-90),1,0,0);
				mat1.rotate(KMath.D2R(-90),0,0,1);
				// The model is rotated -90 degrees about X and then about Z, and shifted to joint
				// 4's pivot plus 0.5 on x. It is then carried through the joint and model
				// matrices.
				mat1.ltranslate(-j.parts.pivot.x+0.5f,-j.parts.pivot.y,-j.parts.pivot.z);
				j.matrix.mult34(mat1, mat1);
				pkgl.getMatrix().mult34(mat1, mat1);
			}
		}
		
		PlayerViewModel hitPlayer;
		float afroScale=1;
		int time;
		
		@Override
		protected float checkObj(Vector3D point,Vector3D v){
			float tobj=hitLen;
			AmpedModel models[]=parent.getStage().getModels(hitRect,v);
			for(int i=0;i<models.length&&models[i]!=null;i++){
				if(getAttackParam().selfhit==false&&models[i]==parent) continue;
				if(isPierced(models[i].getID())) continue;
				float r=models[i].check(hitRect,v,hitResult,2);
				if(r<0||r>hitLen) continue;
				if(giveDamage(models[i],getAttackParam(),pos,vec,getAttacker())==false) continue;
				if(r<tobj){tobj=r;}
				if(models[i] instanceof PlayerViewModel){
					AmpedModel attacker=getAttacker();
					boolean alreadyHit=false;
					// another missile of the same attacker already sits on this player
					for(int j=0;j<getAttacker().getAttackSize();j++){
						Attack atk=attacker.attackAt(j);
						AttackContext atkcon=atk.getAttackContext();
						// Other contexts of this class from the same attacker are compared by hit
						// player, excluding this one.
						if(atkcon!=this &&atkcon instanceof Context&&((Context)atkcon).getHitPlayer()==models[i]){
							alreadyHit=true;
							break;
						}
					}
					if(alreadyHit==false){
						// On latching, the missile stops and plays hit, and mode 2 then rides the
						// player's head.
						hitPlayer=(PlayerViewModel)models[i];
						speed=0;
						vec.set(0,0,0);
						getAttackParam().noattack=true;
						attack.startScript("hit");
						mode(2);
						break;
					}
					mode(1);
					break;
				}
				// Only the first model that accepts damage is handled.
				break;
			}
			return tobj;
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hs, int hsflag){}

		@Override
		public void attackHit(AmpedModel model, int damage, String hs, int hsflag){}

		@Override
		public Matrix getMatrix(Matrix mat){
			// In modes 2 and 3 the pose is the head-attached mat1 instead of pos and rot.
			if(mode()>=2){
				return mat.set(mat1);
			}
			return mat.init().translate(pos).rotate(rot);
		}
		
		public PlayerViewModel getHitPlayer(){
			return hitPlayer;
		}
	}

	
}
