/*
 * Keeps the color, texture and generated matrix of a layer tied to a KGLScriptModel and animates
 * them against the owner's clock. The inner Motion classes write straight into the outer R, G, B,
 * A and offs fields. setParam and setMotion install or cancel motions, and do nothing until
 * setOwner has set an owner. Each frame updateMotion advances the motions and rebuilds mat, then
 * setup hands mat to kglTexGen and bind pushes attribute state that unbind pops; a mode of 0 makes
 * setup and bind do nothing.
 */
package raldelin.gfx;

import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;

public class Mixture implements KGLConstants
{
	public abstract class Motion
	{
		long starttime;
		
		public void start(long t)
		{
			starttime = t;
		}
		public abstract boolean update(long t);
	}
	
	public class ColorFader extends Motion
	{
		float upt, topt, downt;
		float r0, g0, b0, a0, r1, g1, b1, a1;
		
		public ColorFader(float r, float g, float b, float a, float up, float top, float down){
			r1 = r; g1 = g; b1 = b; a1 = a;
			upt = up;
			topt = top;
			downt = down;
		}
		@Override
		public void start(long t){
			super.start(t);
			r0 = R; g0 = G; b0 = B; a0 = A;
		}
		@Override
		public boolean update(long t){
			// Times are in clock ticks. With upt 100, topt 50 and downt 100, dt 50 is half-way to
			// the target, dt 100 to 150 holds it, dt 200 gives w (200-150)/100 = 0.5 on the way
			// back, and dt 250 restores the start color and ends. A negative topt ends on the
			// target, and a negative downt ends after the hold.
			float dt = t - starttime;
			if(dt < upt){
				float w = dt / upt, iw = 1-w;
				R = iw * r0 + w * r1;
				G = iw * g0 + w * g1;
				B = iw * b0 + w * b1;
				A = iw * a0 + w * a1;
			}
			else if(topt < 0){
				R = r1; G = g1; B = b1; A = a1;
				return false;
			}
			else if(dt < upt + topt){
				R = r1; G = g1; B = b1; A = a1;
			}
			else if(downt < 0){
				return false;
			}
			else if(downt == 0){
				R = r0; G = g0; B = b0; A = a0;
				return false;
			}
			else{
				float w = Math.min(1, (dt - upt - topt) / downt), iw = 1-w;
				R = iw * r1 + w * r0;
				G = iw * g1 + w * g0;
				B = iw * b1 + w * b0;
				A = iw * a1 + w * a0;
				if(w < 1)
					return true;
				return false;
			}
			return true;
		}
	}
	
	public class ColorWave extends Motion
	{
		int id;
		float r0, g0, b0, a0, r1, g1, b1, a1;
		/**
		 * time and beat are in clock ticks, compared before the 0.001 scaling; beat is the wave
		 * period, and accel adds a quadratic phase term that shortens the period over time.
		 */
		float time, beat, accel;
		
		public ColorWave(int _id, float r, float g, float b, float a, float dt, float bt, float ac){
			id = _id;
			r1 = r; g1 = g; b1 = b; a1 = a;
			time = dt;
			beat = (bt < 0) ? 200 : bt;
			accel = (ac < 0) ? 0 : ac;
		}
		public void setColor(float r, float g, float b, float a){
		}
		@Override
		public void start(long t){
			super.start(t);
			r0 = R; g0 = G; b0 = B; a0 = A;
		}
		public void setTime(int t){
			time = t;
		}
		public void extendTime(long t){
			time = t - starttime;
		}
		@Override
		public boolean update(long t){
			float dt = t - starttime;
			if(dt >= time){
				R = r0; G = g0; B = b0; A = a0;
				return false;
			}
			dt *= 0.001f;
			float w = 0;
			switch(id){
			case 0x0A:
				// With beat 200 and no accel, dt 0.05 gives sin(π(10·0.05 − 0.5)) = 0, so w is
				// 0.5; 0x0A starts at w 0 and 0x0B at w 1.
				w = (float)Math.sin(Math.PI * ((2000f/beat) * dt + 0.5 * accel * dt * dt - 0.5)) * 0.5f + 0.5f;
				break;
			case 0x0B:
				w = (float)Math.sin(Math.PI * ((2000f/beat) * dt + 0.5 * accel * dt * dt + 0.5)) * 0.5f + 0.5f;
				break;
			case 0x0E:
				// Square wave: the target color for the first half of each period and the start
				// color for the second; any other id keeps w at 0.
				w = ((1000f/beat) * dt + 0.5 * accel * dt * dt) % 1.0 < 0.5 ? 1 : 0;
				break;
			}
			float iw = 1-w;
			R = iw * r0 + w * r1;
			G = iw * g0 + w * g1;
			B = iw * b0 + w * b1;
			A = iw * a0 + w * a1;
			return true;
		}
	}
	public class Mover extends Motion
	{
		float x0, y0, z0, vx, vy, vz;
		
		public Mover(float _vx, float _vy, float _vz){
			vx = _vx; vy = _vy; vz = _vz;
		}
		@Override
		public void start(long t){
			x0 = offs.x;
			y0 = offs.y;
			z0 = offs.z;
			super.start(t);
		}
		@Override
		public boolean update(long t){
			// Velocity is per 1000 ticks, so vx 2 moves x by 1 after 500 ticks; update never
			// returns false, so only a new Mover, setParam type 1 or init ends it.
			float dt = (t - starttime) * 0.001f;
			offs.set(x0 + vx * dt, y0 + vy * dt, z0 + vz * dt);
			return true;
		}
	}
	
	/**
	 * Halves each axis and adds 0.5, so -1..1 maps onto 0..1 when it is applied last in
	 * updateMotion.
	 */
	static final Matrix fixmat = new Matrix();
	static{
		fixmat.e[0] = fixmat.e[5] = fixmat.e[10] = 0.5f;
		fixmat.e[12] = fixmat.e[13] = fixmat.e[14] = 0.5f;
	}
	
	/**
	 * 0 disables the layer; 1 starts mat from the camera matrix; other values start from the scale
	 * alone and are passed on to kglTexGen.
	 */
	public int mode = 1;
	public int blend = 1;
	public Texture tex;
	public float R = 1, G = 1, B = 1, A = 1;
	public int prio = 3;
	public boolean autokill = false;
	int texframe;
	Animation texanime = new Animation();
	
	KGLScriptModel owner;
	Motion cmot, pmot, smot, rmot;
	final Matrix mat = new Matrix();
	public final Vector3D offs = new Vector3D(), scale = new Vector3D(1,1,1);
	public final Quaternion rot = new Quaternion();
	
	public Mixture(){ }
	
	public void init(){
		tex = null;
		R = G = B = A = 1;
		mode = 1;
		blend = 1;
		autokill = false;
		texframe = 0;
		rmot = smot = pmot = cmot = null;
		offs.set(0,0,0);
		scale.set(1,1,1);
		rot.set(1,0,0,0);
	}
	
	/**
	 * Reads c as 0xRRGGBBAA; >>> keeps red unsigned, so 0xFF8000FF gives R 1, G 128/255, B 0, A 1.
	 */
	public void setColor(int c){
		R = (c>>>24) / 255.0f;
		G = ((c>>>16) & 0xFF) / 255.0f;
		B = ((c>>>8) & 0xFF) / 255.0f;
		A = (c & 0xFF) / 255.0f;
	}
	public void setOwner(KGLScriptModel m){
		owner = m;
	}
	public KGLScriptModel getOwner(){
		return owner;
	}
	public void updateMotion(Camera c, Matrix cmat){
		if(owner == null){
			mode = 0;
			return;
		}
		long t = owner.getClock().getTime();
		
		// Only the end of the color motion can switch the layer off, and only after finish has set
		// autokill.
		if(cmot != null && !cmot.update(t)){
			cmot = null; 
			if(autokill) mode = 0;
		}
		if(pmot != null && !pmot.update(t)) pmot = null;
		if(smot != null && !smot.update(t)) smot = null;
		if(rmot != null && !rmot.update(t)) rmot = null;
		
		mat.init();
		mat.lscale(scale);
		
		if(mode == 0) return;
		else if(mode == 1 && c != null){ // 視点座標系
			mat.set(c.getMatrix());
			mat.lscale(scale);
			mat.translate(-cmat.e[12], -cmat.e[13], -cmat.e[14]);
		}
		else{
			mat.translate(-cmat.e[12], -cmat.e[13], -cmat.e[14]);
		}
		
		if(!rot.isInit()) rot.lrotate(mat, mat);
		mat.ltranslate(offs);
		fixmat.mult34(mat, mat);
		
		if(tex != null){
			int f = (int)texanime.getFrame(t);
			tex.setFrame(f);
		}
	}
	
	public void setup(GLGraphics g){
		if(mode != 0 && tex != null){
			g.kglTexGen(mode, mat);
		}
	}
	
	/**
	 * Attributes are pushed only past the mode check, so unbind belongs only after a bind that got
	 * that far.
	 */
	public void bind(Scene s, GLGraphics g){
		if(mode == 0) return;
		
		g.kglPushAttrib(278528);
		if(Attribute.setBlend(blend, g))
			g.kglSetEnable(3042, true);
		g.kglColor4f(R, G, B, A);
		g.kglLightingColor(R, G, B, A);
		
		if(tex == null){
			g.kglBindTexture(0);
		}
		else{
			if(mode != 0)
				g.kglRenderMode(131167);
			tex.bind(g);
		}
	}
	public static void unbind(GLGraphics g){
		g.kglPopAttrib();
		g.kglRenderMode(0);
		g.kglBindTexture(0);
	}
	
	public void setParam(int type, float x, float y, float z, float w){
		if(owner == null) return;
		switch(type){
		case 0: R = x; G = y; B = z; A = w; cmot = null; break;
		case 1: offs.set(x, y, z); pmot = null; break;
		case 2: scale.set(1/x,1/y,1/z); smot = null; break;
		case 3: Quaternion.getHPBQuaternion(x, y, z, rot); rmot = null; break;
		case 4: mode = (int)x; break;
		case 8: texanime.set(x,x,0,false, owner.getClock().getTime()); break;
		}
	}
	/**
	 * For the color types, x, y, z and w are the target color; a, b and c are the up, hold and
	 * down times for 0x06, or the run length, period and acceleration for the waves.
	 */
	public void setMotion(int type, float x, float y, float z, float w, float a, float b, float c){
		if(owner == null) return;
		switch(type){
		case 0x01:
			pmot = new Mover(x,y,z); pmot.start(owner.getClock().getTime());
			break;
		case 0x03: 
			Quaternion.getHPBQuaternion(x, y, z, rot); rmot = null;
			break;
		case 0x06: 
			cmot = new ColorFader(x,y,z,w,a,b,c); cmot.start(owner.getClock().getTime());
			break;
		case 0x08:
			texanime.set(x,y,z,w != 0,owner.getClock().getTime()); break;
		case 0x0A:
		case 0x0B:
		case 0x0E:
			cmot = new ColorWave(type,x,y,z,w,a,b,c); cmot.start(owner.getClock().getTime());
		}
	}
	public void setColorMotion(Motion m){
		if(cmot != m){
			cmot = m;
			cmot.start(owner.getClock().getTime());
		}
	}
	
	/**
	 * The layer switches off when the current color motion ends, or at once if none is running.
	 */
	public void finish(){
		autokill = true;
		if(cmot == null) mode = 0;
	}
	public void finishNow(){
		mode = 0;
	}
}
