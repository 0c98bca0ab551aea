/*
 * Fires an arrow straight from the launcher along pitch and head at the param's speed, and halts
 * it on its first hit. A map hit, counted only when maphitout is set, plays hit_map and sets the
 * lifetime to 1000 ms. An object hit plays hit_obj and sets it to 100 ms.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class ArrowAttack extends AttackParam{
	public float pitch,head;
	public float speed;
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public class Context extends AttackContext{
		@Override
		public ArrowAttack getAttackParam(){
			return ArrowAttack.this;
		}
		@Override
		public void start(Attack attack,AmpedModel model,Matrix mat,Vector3D lpos){
			super.start(attack,model,mat,lpos);	
			// The direction comes from pitch and head and is transformed by mat into the
			// launcher's frame.
			vec.getVec(pitch, head).transform0(mat);
			speed=getAttackParam().speed;
		}
		@Override
		public int updateAttack(int dt){
			updateAttackOpen(dt);
			if(maphitout&&maphit){
				piercemap=false;clearPierced();
				attack.startScript("hit_map");
				// This writes the shared ArrowAttack, so any later context made from it starts
				// with time 1000.
				speed=0;getAttackParam().time=1000;
			}
			if(objhit){
				clearPierced();
				attack.startScript("hit_obj");
				// A same-step object hit overrides the map hit's lifetime with 100.
				speed=0;getAttackParam().time=100;
			}
			return updateAttackClose();
		}
		@Override
		public void attacked(AmpedModel model,int damage,String hs,int hsflag){};
		@Override
		public void attackHit(AmpedModel model,int damage,String hs,int hsflag){};
	}
	
	public ArrowAttack(){
		super();
	}

	public ArrowAttack(float size_,float time_,float pitch_,float head_,float speed_){
		super();
		size=size_;time=time_;
		pitch=pitch_;head=head_;speed=speed_;
	}
	
	public void writeExternal(ObjectOutput out)throws IOException{
		super.writeExternal(out);
		out.writeShort((int)(size*1000));
		out.writeShort((int)time);
		out.writeShort((int)(pitch*1000));
		out.writeShort((int)(head*1000));
		out.writeShort((int)(speed*1000));
		// Two zero padding bytes follow, which readExternal reads and discards.
		out.writeByte(0);
		out.writeByte(0);
	}
	
	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException{
		super.readExternal(in);
		size=(float)in.readShort()*0.001f;
		// Masked so time comes back unsigned, 0 to 65535.
		time=(in.readShort()&0xffff);
		pitch=(float)in.readShort()*0.001f;
		head=(float)in.readShort()*0.001f;
		speed=(float)in.readShort()*0.001f;
		int dummy=in.readByte();
		dummy=in.readByte();
	}

}
