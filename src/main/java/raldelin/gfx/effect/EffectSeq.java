/*
 * Runs a list of child effects one after another on the same model. Each child that ends hands
 * over its overshoot so the next child starts at the exact time the previous one ended.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

public class EffectSeq extends KGLScriptModel.Effect implements KGLConstants{
	private static final KGLScriptModel.Effect[] nullefx = new KGLScriptModel.Effect[0]; 
	
	int curs = 0;
	KGLScriptModel.Effect[] efx = nullefx;
	
	public void init(){
		curs = 0;
		
		if(efx.length > 0)
			efx[0].setModel(m, starttime);
	}
	
	public int giveEffect(long t){
		// With no children the sequence ends at once and returns the time elapsed since it
		// started.
		if(efx.length == 0) return (int)(t - starttime);
		
		// A -1 from a child means it is still running. Otherwise dt is how many ms past its end
		// the child ran, so several children can finish within one call.
		while(true){
			int dt = efx[curs].giveEffect(t);
			if(dt < 0) return -1; //continue
			
			efx[curs].finish();
			efx[curs].m = null;
			
			//next event
			curs ++;
			if(curs >= efx.length) return dt;
			efx[curs].setModel(m, t - dt);
			t -= dt;
		}
	}
	
	public void finish(){
		if(curs < efx.length && efx[curs].m != null){
			efx[curs].finish();
			efx[curs].m = null;
		}
		curs = 0;
	}
	
	
}
