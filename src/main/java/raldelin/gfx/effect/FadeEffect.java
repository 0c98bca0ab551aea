/*
 * Fades the model's RGBA linearly, over time ms, from the color it had at init to the target
 * color.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

public class FadeEffect extends KGLScriptModel.Effect implements KGLConstants{
	float r0, g0, b0, a0;
	float r1, g1, b1, a1;
	
	int wlen, w;
	
	float time;
	
	public FadeEffect(float r, float g, float b, float a, int _time){
		r1 = r; g1 = g; b1 = b; a1 = a;
		time = _time;
	}
	
	public void init(){
		r0 = m.attr.R;
		g0 = m.attr.G;
		b0 = m.attr.B;
		a0 = m.attr.A;
	}
	
	public int giveEffect(long t){
		float dt = t - starttime;
		
		// Example: with time 500, dt 250 gives w 0.5, halfway between the colors; w is capped at
		// 1.
		float w = Math.min(1.f, dt / time);
		m.setColor(
			r0 + (r1 - r0) * w,
			g0 + (g1 - g0) * w,
			b0 + (b1 - b0) * w,
			a0 + (a1 - a0) * w
		);
		
		// After the end, returns the overshoot, e.g. dt 620 with time 500 returns 120.
		return w < 1.f ? -1 : (int)(dt - time);
	}
	
	public void finish(){
	}
	
	
}
