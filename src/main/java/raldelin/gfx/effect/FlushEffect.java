/*
 * Makes the model blink for time ms. Within each wlen ms period it shows the flash color and
 * render type, then restores its own attributes for the rest of the period. finish restores the
 * attributes, so the model is not left in its flash state.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

public class FlushEffect extends KGLScriptModel.Effect implements KGLConstants{
	
	float R, G, B, A;
	int wlen, w;
	
	int time;
	
	
	public FlushEffect(){
		
	}
	public FlushEffect(float r, float g, float b, float a, int _wlen, int _w, int _time){
		set(r, g, b, a, _wlen, _w, _time);
	}
	public void init(){
	}

	public void set(float r, float g, float b, float a, int _wlen, int _w, int _time){
		R = r; G = g; B = b; A = a;
		wlen = _wlen;
		w = _w;
		time = _time;
	}
	
	public boolean isFinished(long t){
		if(t - starttime >= time) return true;
		return false;
	}
	public void extendTime(long nt){
		// Moves the end to the absolute time nt by measuring it from starttime.
		time = (int)(nt - starttime);
	}
	
	public int giveEffect(long t){
		int dt = (int)(t - starttime);
		if(dt >= time){
			// Returns the overshoot past the end, so a sequence can chain the next effect.
			return dt - time;
		}
		
		// wlen must be nonzero. Example with wlen 100 and w 30: dt 220 gives 20, which flashes,
		// and dt 250 gives 50, which restores.
		dt %= wlen;
		if(dt > w){
			m.restoreAttrib();
		}else{
			m.setColor(R, G, B, A, false);
			m.setRenderType(131135, false);
		}
		
		return -1;
	}
	
	public void finish(){
		m.restoreAttrib();
	}
	
	
}
