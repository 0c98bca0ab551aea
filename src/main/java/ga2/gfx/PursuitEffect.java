/*
 * Moves an effect's model from where it starts toward a fixed point or a moving player over a set
 * time, bending the path sideways by a sine of progress, and can turn the model to face its
 * motion. init resets time, rotation type and target model, so setters must follow it. finish runs
 * the model's "effect_end" script.
 */
package ga2.gfx;

import ga2.stage.PlayerModel;

import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;

public class PursuitEffect extends KGLScriptModel.EffectExtension {
	public static final int ROTTYPE_0=0;
	public static final int ROTTYPE_1=1;
	
	private final Vector3D start=new Vector3D();
	private final Vector3D target=new Vector3D();
	private final Vector3D v0=new Vector3D();
	private final Vector3D lastpos=new Vector3D();
	
	private PlayerModel tarmodel;
	private final Vector3D tm_offset=new Vector3D();
	private final Quaternion baserot=new Quaternion();
	
	private int time;
	private float w;
	private int rottype;
	private boolean end;
	
	private final Vector3D v3_1=new Vector3D();
	private final Vector3D v3_2=new Vector3D();
	private final Quaternion q_1=new Quaternion();
	
	/**
	 * The start position and rotation come from the model as it stands when init runs.
	 */
	public void init(){
		start.set(m.pos);
		baserot.set(m.rot);
		time=1000;
		w=0;
		rottype=ROTTYPE_0;
		tarmodel=null;
	}
	
	public void setTime(int t){
		if(t<=0)return;
		time=t;
	}
	public void setTarget(Vector3D v){
		if(v==null)return;
		target.set(v);
	}
	public void setTargetModel(PlayerModel pm){
		tarmodel=pm;
	}
	public void setTargetModelOffset(Vector3D v){
		if(v==null)return;
		tm_offset.set(v);
	}
	public void setInitialVelocity(Vector3D v){
		if(v==null)return;
		v0.set(v);
	}
	public void setRotateType(int t){
		rottype=t;
	}
	public void end(){
		end=true;
	}
	public int updateEffect() {
		// Progress w grows by accuracyTime/time per update; with time 1000 and accuracyTime 16 it
		// reaches 1 after 63 updates.
		w+=1f*accuracyTime/time;
		if(tarmodel!=null){
			// The offset turns with the target's facing, and the path from start is scaled by
			// min(1,w).
			v3_2.set(tm_offset).slopeY(KMath.R2D(tarmodel.getToDir()));
			v3_1.set(tarmodel.pos).add(v3_2).sub(start).scale(Math.min(1,w));
		}else v3_1.set(target).sub(start).scale(Math.min(1,w));
		float dir=KMath.getDir(v3_1);
		// v0 is turned to the travel direction and scaled by sin(w*180 degrees): zero at start and
		// at w=1, full at w=0.5.
		v3_2.set(v0).slopeY(KMath.R2D(dir))
		.scale((float)Math.sin(KMath.D2R(w*180)));
		v3_1.add(start).add(v3_2);
		m.pos.set(v3_1);
		// ROTTYPE_1 aims the model along the negated, normalised step since the last update.
		if(rottype==ROTTYPE_1){
			v3_2.set(m.pos).sub(lastpos);
			KMath.aimQuaternion(v3_2.normalize().scale(-1),q_1);
			m.rot.set(q_1);
		}
		lastpos.set(m.pos);
		// 0 ends the effect once w reaches 1 or end() was called; -1 keeps it running.
		return w>=1||end?0:-1;
	}
	public void finish() {
		m.startScript("effect_end");
	}
}
