/*
 * Changes the model's scale linearly, over time ms, from its value at init to the target. It
 * returns -1 until the target is reached, then the overshoot in ms.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLScriptModel;

public class Scaler extends KGLScriptModel.Effect{
	
	float sx0, sy0, sz0;
	float sx1, sy1, sz1;
	float time;
	
	public Scaler(float _sx1, float _sy1, float _sz1, int _time){
		sx1 = _sx1; sy1 = _sy1; sz1 = _sz1;
		time = _time;
	}
	
	public void init(){
		sx0 = m.scale.x;
		sy0 = m.scale.y;
		sz0 = m.scale.z;		
	}
	
	public int giveEffect(long t){
		float dt = t - starttime;
		
		// Example: time 200 and dt 50 give w 0.25, so each axis is a quarter of the way; w is
		// capped at 1.
		float w = Math.min(1.f, dt / time);
		
		float x = (sx0 + (sx1 - sx0) * w);
		float y = (sy0 + (sy1 - sy0) * w);
		float z = (sz0 + (sz1 - sz0) * w);
		
		m.scale.set(x, y, z);
		
		return w < 1.f ? -1 : (int)(dt - time);
	}
	
	public void finish(){
	}
	
	
}
