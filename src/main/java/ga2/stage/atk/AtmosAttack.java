/*
 * Creates a stationary area attack: start zeroes speed and time, sets size 7 and damage 10, and
 * turns maphitout off. updateAttack calls setPierced in mode 0 and then, while pierced, again
 * after each 1000 ms in mode 1. checkObj replaces the swept test with a scan of every stage model
 * and returns hitLen unchanged, so no object hit distance is shortened.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class AtmosAttack extends AttackParam{
	public class Context extends AttackContext{
		@Override
		public void start(Attack attack,AmpedModel model,Matrix mat,Vector3D lpos){
			super.start(attack,model,mat,lpos);
			speed=0;time=0;size=7;damage=10;maphitout=false;
		}
		@Override
		public int updateAttack(int dt){
			updateAttackOpen(dt);
			switch(mode()){
			case 0:
				// The interval starts at zero so the first repeat comes a full second after
				// setPierced.
				hitInterval=0;
				setPierced();
				mode(1);
				break;
			case 1:
				if(isPierced()){
					hitInterval+=dt;
					if(hitInterval>=1000){
						setPierced();
						hitInterval=0;
					}
				}
				break;
			}
			return updateAttackClose();
		}
		@Override
		public void attacked(AmpedModel model,int damage,String hs,int hsflag){};
		@Override
		public void attackHit(AmpedModel model,int damage,String hs,int hsflag){};
		
		private int hitInterval;
		private Vector3D hvec=new Vector3D();
		// damages every model outside the horizontal radius, pushing it upwards
		@Override
		protected float checkObj(Vector3D point,Vector3D v){
			float tobj=hitLen;
			// Squared lengths avoid a square root: size 7 gives 49, so a model 5 units off on both
			// x and z (50) is damaged.
			float rsq=size*size;
			AmpedModel models[]=parent.getStage().getModels();
			for(int i=0;i<models.length&&models[i]!=null;i++){
				if(getAttackParam().selfhit==false&&models[i]==parent) continue;
				if(isPierced(models[i].getID())) continue;
				if(models[i].check(2)==false) continue;
				// y is zeroed so only horizontal distance counts.
				hvec.set(pos).sub(models[i].pos);hvec.y=0;
				float lensq=hvec.lengthSq();
				if(!(lensq<rsq)){
					// hvec is reused as the fixed (0,20,0) vector passed to giveDamage.
					hvec.x=0;
					hvec.y=20;
					hvec.z=0;
					// The result of giveDamage is ignored and the scan goes on through every
					// model.
					giveDamage(models[i],getAttackParam(),pos,hvec,parent);
				}
			}
			return tobj;
		}
		@Override
		public AtmosAttack getAttackParam(){
			return AtmosAttack.this;
		}
	}
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}

	/**
	 * Writes nothing beyond the base record, since all other settings are fixed in start.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		super.readExternal(in);
	}
}
