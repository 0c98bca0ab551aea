/*
 * Rotates the model in one of two modes. In roll mode it spins about the axis of a vector whose
 * length is degrees per second, easing from the old vector to the new one over acceltime ms, and
 * it never ends. In rotate mode it slerps between two orientations over acceltime and then ends.
 * With neither mode set it returns the elapsed time at once.
 */
package raldelin.gfx.effect;

import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

public class Rotator extends KGLScriptModel.Effect implements KGLConstants{
	public static final int MODE_ROLL = 1;
	public static final int MODE_ROTATE = 2;
	
	final Quaternion q0 = new Quaternion();
	final Quaternion q1 = new Quaternion();
	
	final Vector3D roll = new Vector3D();
	final Vector3D r0 = new Vector3D();
	final Vector3D r1 = new Vector3D();
	
	int mode = 0;
	int acceltime = 0;
	
	long prevtime;
	
	final Vector3D v3_1 = new Vector3D();
	final Quaternion q_1 = new Quaternion();
	
	
	public Rotator(){
		
	}
	
	public void roll(Vector3D toq, int dt){
		// Starts from the current roll vector, so a second roll call eases from the present spin.
		r0.set(roll);
		r1.set(toq);
		acceltime = dt;
		mode = MODE_ROLL;
	}
	
	public void rotate(Quaternion fq, Quaternion toq, int dt){
		q0.set(fq);
		q1.set(toq);
		// Clears the spin, so a later roll call eases up from rest.
		roll.set(0,0,0);
		acceltime = dt;
		mode = MODE_ROTATE;
	}
	
	public void init(){
		prevtime = starttime;
	}
	
	public final int giveEffect(long t){
		int dt = (int)(t - starttime);
		// pdt is the time since the previous call, so each frame turns by an amount in proportion
		// to that frame's time.
		int pdt = (int)(t - prevtime); //time delta
		prevtime = t;
		
		switch(mode){
			case MODE_ROLL:
				
				if(dt < acceltime && acceltime > 0){
					Vector3D.interpolate(r0, r1, (float)dt / acceltime, roll);
				}else{
					roll.set(r1);
				}
				
				final float len = roll.length();
				if(len < 0.0001f) return -1;
				
				//roll: deg/sec, axis = roll / len
				v3_1.set(roll).scale(1.f / len);
				// Example: a length of 90 deg/s and pdt 16 turn by 90 * 0.017453292 * 0.001 * 16 ≈
				// 0.0251 rad.
				Quaternion.getRotateQuaternion(len * 0.017453292f * 0.001f * pdt, v3_1, q_1);
				// Composing onto m.rot makes the spin add up over time; normalizing keeps rounding
				// from building up.
				q_1.synthesize(m.rot, m.rot);
				
				m.rot.normalize();	
				
				
				return -1;
			case MODE_ROTATE:
				
				// An acceltime of 0 jumps straight to q1 and ends.
				if(dt < acceltime && acceltime != 0){
					Quaternion.slerp(q0, q1, (float)dt / acceltime, m.rot);
					
					return -1;
				}
				
				m.rot.set(q1);
				
				return dt - acceltime;
			default: break;
		}
		
		return dt;
	}
	
	public void finish(){
	}
	
	
}
