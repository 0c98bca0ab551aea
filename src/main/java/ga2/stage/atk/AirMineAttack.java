/*
 * Drives a bouncing mine launched along (vx,vy,vz) in the launcher's frame. In mode 0 it falls
 * under gravity g until spiketime seconds pass and the spikes come out. It then hovers with a
 * vertical speed that follows a sine of amplitude amp and rate freq: mode 1 uses the attack clock,
 * and mode 2 uses its own timer once it has hit ground. The overridden updateAttackOpen and
 * updateAttackClose sweep a probe ahead of the mine, and updateAttack reflects it off map surfaces
 * and, before the spikes are out, off models.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class AirMineAttack extends AttackParam{
	public float vx,vy,vz,g,freq,amp;
	public float spiketime;
	public boolean nonop;

	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public AirMineAttack(){
		super();
		autokill=false;
		pierceobj=false;
		piercemap=false;
		constraint=false;
	}
	
	public AirMineAttack(float s,float t,float _vx,float _vy,float _vz){
		this();
		size=s;
		time=t;
		vx=_vx;vy=_vy;vz=_vz;
	}
	
	public void writeExternal(ObjectOutput out)throws IOException{
		super.writeExternal(out);		
		out.writeShort((int)(size*1000));
		out.writeShort((int)(vx*1000));
		out.writeShort((int)(vy*1000));
		out.writeShort((int)(vz*1000));
		out.writeShort((int)time);
		out.writeShort((int)(spiketime*1000));
		out.writeShort((int)(g*1000));
		out.writeShort((int)(freq*1000));
		out.writeShort((int)(amp*1000));
		// nonop is packed into bit 0 of an int, followed by a zero int that readExternal skips.
		int i=(nonop?1:0);
		out.writeInt(i);
		out.writeInt(0);
	}
	
	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException{
		super.readExternal(in);
		size=(float)in.readShort()*0.001f;
		vx=(float)in.readShort()*0.001f;
		vy=(float)in.readShort()*0.001f;
		vz=(float)in.readShort()*0.001f;
		time=(in.readShort()&0xffff);
		spiketime=(float)in.readShort()*0.001f;
		g=(float)in.readShort()*0.001f;
		freq=(float)in.readShort()*0.001f;
		amp=(float)in.readShort()*0.001f;
		int i=in.readInt();
		nonop=(i&1)!=0;
		in.readInt();
	}
	
	public class Context extends AttackContext{
		Quaternion rot=new Quaternion();
		float x0,y0,z0,ty;
		@Override
		public void start(Attack attack,AmpedModel model,Matrix mat,Vector3D lpos){
			super.start(attack,model,mat,lpos);
			x0=pos.x;y0=pos.y;z0=pos.z;ty=vy;
			vec.set(vx,vy,vz).transform0(mat).scale(1/(float)Math.sqrt(mat.abs()));
			// v_1 names the same object as vec, not a copy, so vec.set(v_1) later leaves vec
			// unchanged before scaling.
			v_1=vec;
		}
		Vector3D v_1=new Vector3D();
		final Vector3D v_2=new Vector3D();
		Vector3D checkPoint=new Vector3D();
		Vector3D v = new Vector3D();
		@Override
		public int updateAttack(int dt) {
			float fdt=updateAttackOpen(dt);
			v.set(vec).scale(speed*fdt*0.001f); 
			switch(mode()){
			case 0:
				vec.add(0,-g*fdt*0.001f,0);
				// cdt is in ms and spiketime in seconds. A timer other than -1 means a ground
				// bounce already happened, so hovering uses mode 2.
				if(cdt*0.001f>spiketime){
					if(timer!=-1f){mode(2); }
					else		  {mode(1); }
					spikesOut=true;
					if(!nonop) hitscp="hit_nop";
				}
				speed=1f;
				break;
			case 1:
				// With amp 1 and freq 3.14, at cdt 500 ty is about -1.
				ty=-amp * (float)Math.sin(cdt*0.001f*freq);
				setUpMovement(fdt);
				break;
			case 2:
				timer+=dt;
				ty=amp * (float)Math.sin(timer*0.001f*freq);
				setUpMovement(fdt);
				break;
			}
 
			int i=updateAttackClose();
			
			if(i==4){
				// bounce off the map surface
				float spd=v.length()/(fdt*0.001f);	
				vec.set(v).normalize();

				// An upward-facing normal counts as ground: a mode 1 mine switches to mode 2, and
				// the timer restarts at 400.
				if(hitResult.y>0.001f){
					if(mode()==1) mode(2);
					timer=400f;
				}
				// This mirrors vec about the surface. v_2 is the unit normal times -2(vec·n), so
				// (0,-1,0) hitting a floor with normal (0,1,0) becomes (0,1,0).
				v_2.set(hitResult.x, hitResult.y, hitResult.z).normalize().scale(-2*vec.dot(v_2));
				vec.add(v_2).scale(spd);
				
				if(vec.y>0 &&
				   hitResult.x==0&&
				   hitResult.z==0){
					// On level ground a rising bounce leaves with a vertical speed of exactly 3.
					vec.y+=3-vec.y;
				}
				// Cleared so the bounce does not end the attack.
				i=0;
			}
			if(i==2 && !spikesOut){
				// bounce off the hit model while the spikes are still in
				float spd=v.length()/(fdt*0.001f)/3f;
				vec.set(v).normalize();
				if(hitModel!=null){
					// Horizontal components that point toward the model's envbox centre are
					// flipped.
					if(pos.x<hitModel.envbox.x&&vec.x<0){vec.x*=-1;}
					else if(pos.x>hitModel.envbox.x&&vec.x>0){vec.x*=-1;}
					if(pos.z<hitModel.envbox.z&&vec.z<0){vec.z*=-1;}
					else if(pos.z>hitModel.envbox.z&&vec.z>0){vec.z*=-1;}
				}
				// vec is a unit vector here, so v_2 is -2vec and the sum reverses it, then scales
				// it to a third of the step speed.
				v_2.set(vec.x,vec. y,vec.z).normalize().scale(-2*vec.dot(v_2));
				vec.add(v_2).scale(spd);
				i=0;
			}
			return i;
		}
		
		void setUpMovement(float fdt){
			// Horizontal speed above 0.3 is damped: with fdt 16, vec is scaled by 0.96.
			if(Math.sqrt(vec.lengthSq()-vec.y*vec.y)>0.3f){
				vec.set(v_1).scale(1.0f-fdt*0.0025f);
 			}
			// In the last 500 ms of the lifetime the mine slows by 5% per update instead of
			// following ty.
			if(time-cdt<500f){
				vec.scale(0.95f);
			}else{
				vec.y=ty;
			}
			speed=1f;
		}
		
		boolean spikesOut;
		float timer=-1;
		float hitInterval=0f; 
		@Override
		protected float updateAttackOpen(int dt) {
			float fdt=dt;
			if(time!=0){
				// Clamps the step so cdt never passes time: time 3000, cdt 2990 and dt 16 give fdt
				// 10. A time of 0 means no clamp.
				fdt=Math.min(dt,time-cdt);
				cdt+=fdt;
			}
			objhit=maphit=false;
			hitLen=100000;
			updateHitRect();
			v.set(vec).scale(speed*fdt*0.001f);
			if(noattack==false)if(!piercemap){
				// The probe starts at the box corner facing the travel direction, size/2.3 out on
				// each axis. It reaches size+0.05 plus this step's travel.
				checkPoint.x=vec.x<=0?-size/2.3f:size/2.3f;
				checkPoint.y=vec.y<=0?-size/2.3f:size/2.3f;
				checkPoint.z=vec.z<=0?-size/2.3f:size/2.3f;
				checkPoint.add(pos);
				v.normalize().scale(size+0.05f+speed*fdt*0.001f);
				float r=checkPoly(checkPoint,v);
				if(r<100000f){hitLen=r;maphit=true;}
			}
			if(noattack==false){
				float r=checkObj(checkPoint,v);
				if(isPierced()){
					hitInterval+=fdt;
					// While pierced, setPierced is called again after each 1000 ms of accumulated
					// time.
					if(hitInterval>=1000){
						setPierced();
						hitInterval=0f;
					}
				}
				if(r<hitLen){hitLen=r;objhit=true;}
			}
			return fdt;
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hs, int hsflag) {}

		@Override
		public void attackHit(AmpedModel model, int damage, String hs, int hsflag) {}

		@Override
		public AttackParam getAttackParam() {
			return AirMineAttack.this;
		}

		@Override
		public Matrix getMatrix(Matrix mat) {
			return mat.init().translate(pos).rotate(rot);
		}
		
		@Override
		protected int updateAttackClose(){
			if(objhit){
				return getAttackParam().pierceobj?1:2;
			}
			if(hitLen<100000){
				if(maphit&&maphitout){
					parent.attackHit(null,getAttackParam(),0,"hit_b0",0);
				}
				// v.scale changes v itself, so v now holds the clipped step.
				pos.add(v.scale(hitLen));
				if(!maphit||maphitout) return 4;
			}else{
				pos.add(v);
			}
			// 3 is returned once cdt reaches a positive lifetime.
			if(getAttackParam().time>0&&cdt>=getAttackParam().time) return 3;
			return 0;
		}
	}

}
