/*
 * Moves the model's position in a straight line, over time ms, from where it was at init to the
 * target. It returns -1 until it arrives, then the overshoot in ms.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLScriptModel;

public class Mover extends KGLScriptModel.Effect{
	
	float mx0, my0, mz0;
	float mx1, my1, mz1;
	float time;
	
	public Mover(float _mx1, float _my1, float _mz1, int _time){
		mx1 = _mx1; my1 = _my1; mz1 = _mz1;
		time = _time;
	}
	
	public void init(){
		mx0 = m.pos.x;
		my0 = m.pos.y;
		mz0 = m.pos.z;
	}
	
	public int giveEffect(long t){
		float dt = t - starttime;
		
		// Example: time 400 and dt 100 give w 0.25, a quarter of the way; w is capped at 1.
		float w = Math.min(1.f, dt / time);
		
		float x = (mx0 + (mx1 - mx0) * w);
		float y = (my0 + (my1 - my0) * w);
		float z = (mz0 + (mz1 - mz0) * w);
		
		m.pos.set(x,y,z);
		
		return w < 1.f ? -1 : (int)(dt - time);
	}
	
	public void finish(){
	}
	
	
}
