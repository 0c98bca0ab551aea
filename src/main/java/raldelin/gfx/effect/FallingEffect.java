/*
 * Stores velocity components and g, and records its start time at init. giveEffect returns -1 on
 * every call, so this effect never reports an end and never changes the model.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLScriptModel;

public class FallingEffect extends KGLScriptModel.Effect{
	
	long prevtime;
	float vx, vy, vz, g;
	
	
	public FallingEffect(){
	}
	public FallingEffect(float _vx, float _vy, float _vz, float _g){
		vx = _vx; vy = _vy; vz = _vz; g = _g;
	}
	
	public void init(){
		prevtime = starttime;
	}
	
	public int giveEffect(long t){
		return -1;
	}
	
	public void finish(){
		
	}
	
	
}
