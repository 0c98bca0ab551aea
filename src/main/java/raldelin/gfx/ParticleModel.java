/*
 * Draws a time-driven particle effect as camera-facing textured quads, built from a ParticleData
 * set of elements and a shared material track. The model's own Animation turns clock time into a
 * frame. startAnimation maps the caller's end frame of 10 onto data.allend. isAlive, update and
 * draw all read that frame to decide whether anything is shown. Registration is passed to the
 * wrapped view model, and when that view is a BillboardModel its texture supplies the sprite
 * strip.
 */
package raldelin.gfx;

import raldelin.data.ParticleData;

///////////////////////////////////////////////////////////////////////////////////////////////////
//
// 「粒子(花吹雪、枯葉、降雨、etc...)描画」モデル
//
public class ParticleModel extends KGLModel{
//---- コンストラクタ(領域確保専用) --------------------------------------------------------------------------
	ParticleData data;
	KGLModel view;
	boolean istexview;
	Animation anime = new Animation();
	public ParticleModel(ParticleData pd){
		data = pd;
		view = pd.getModel();
		// draw produces geometry only for a BillboardModel view or for no view at all; any other
		// view type draws nothing.
		istexview = view instanceof BillboardModel;
		initAttrib();
		setBlend(pd.blend);
	}
//---- 使用方法(共通) ----------------------------------------------------------------------------------------
	public void setClock(raldelin.util.Clock c){
		super.setClock(c);
		// Restarts the default run once a clock is set, because startAnimation reads the clock's
		// time.
		startAnimation(0, 10, 1, false);
	}
	public void start(){
		startAnimation(0, 10, 1, false);
	}
	public boolean update(){ return isAlive(); }
	public Animation getAnimation(){ return anime; }
	public boolean isAnimating(){ return anime.isAnimating(getClock().getTime()); }
	public void setAnimation(Animation anim){ anime.set(anim, 1, getClock().getTime()); }
	public void startAnimation(float sf, float ef, float sp, boolean loop){
		// The end frame is scaled so that 10 corresponds to data.allend, and the speed is
		// multiplied by 1000, so start() runs from 0 to allend. The parent receives the unscaled
		// values.
		anime.set(sf, ef*0.1f*data.allend, sp*1000f, loop, getClock().getTime());
		super.startAnimation(sf, ef, sp, loop);
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop, long time){
		anime.set(sf, ef*0.1f*data.allend, sp*1000f, loop, time);
		super.startAnimation(sf, ef, sp, loop, time);
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft){ 
		startAnimation(sf, ef, sp, loop, getClock().getTime());
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time){
		startAnimation(sf, ef, sp, loop, time);
	}
	/**
	 * The effect stays alive while its frame is inside 0..allend, and outside that range only
	 * while the animation still runs; update returns this result.
	 */
	public boolean isAlive(){
		float t = anime.getFrame(getClock().getTime());
		if (t<0||t>=data.allend){
			if (!anime.isAnimating(getClock().getTime())) return false;
		}
		return true;
	}
	public boolean register(GLGraphics g){
		if (view!=null) return view.register(g);
		return true;
	}
	public void unregister(GLGraphics g){
		if (view!=null) view.unregister(g);
	}
//---- 使用方法(共通) ----------------------------------------------------------------------------------------
	static final raldelin.geom.Matrix tmpMatrix = new raldelin.geom.Matrix();
	static final raldelin.geom.Vector3D tmpVec1 = new raldelin.geom.Vector3D();
	static final raldelin.geom.Vector3D tmpVec2 = new raldelin.geom.Vector3D();
	static final raldelin.geom.Vector3D tmpVec3 = new raldelin.geom.Vector3D();
	static final raldelin.geom.Vector3D tmpVec4 = new raldelin.geom.Vector3D();
	static final raldelin.geom.Quaternion tmpQuat = new raldelin.geom.Quaternion();
	static final ParticleData.Material tmpMaterial = new ParticleData.Material();
	public final void draw(Scene s, GLGraphics g){
		float dt = anime.getFrame(getClock().getTime());
		if (dt<0||dt>=data.allend) return;
		raldelin.geom.Matrix m = tmpMatrix;
		ParticleData.Material mr = tmpMaterial;
		raldelin.geom.Quaternion q = tmpQuat;
		raldelin.geom.Vector3D x = tmpVec1;
		raldelin.geom.Vector3D y = tmpVec2;
		raldelin.geom.Vector3D pt = tmpVec3;
		raldelin.geom.Vector3D lcol = s.getLighting(0, 0, 0, 1, 0);
		float ar = attr.R, ag = attr.G, ab = attr.B, aa = attr.A;
		if (istexview||view==null){
			int anum = 1;
			float us = 1;
			if (view!=null){
				raldelin.gfx.img.Texture t = ((BillboardModel)view).tex;
				t.bind(g);
				// A wide texture is read as a horizontal strip of square frames: 256x64 gives anum
				// 4 and a frame width us of 0.25.
				if (t.getWidth()>t.getHeight()){ anum = Math.max(1, t.getWidth()/t.getHeight()); us = 1f/anum; }
			} else { g.kglBindTexture(0); }
			g.kglSetEnable(2884, false); // GL_CULL_FACE
			g.kglGetMatrix(2982, m.e); // GL_MODELVIEW_MATRIX
			// Rows 0-2 of the modelview rotation, normalized to remove scale, give the camera's
			// right, up and view axes in model space, so each quad faces the viewer.
			float xs = (float)(1/Math.sqrt(m.e[0]*m.e[0]+m.e[4]*m.e[4]+m.e[8]*m.e[8]));
			float ys = (float)(1/Math.sqrt(m.e[1]*m.e[1]+m.e[5]*m.e[5]+m.e[9]*m.e[9]));
			float zs = (float)(1/Math.sqrt(m.e[2]*m.e[2]+m.e[6]*m.e[6]+m.e[10]*m.e[10]));
			float xx = m.e[0]*xs, xy = m.e[4]*xs, xz = m.e[8]*xs;
			float yx = m.e[1]*ys, yy = m.e[5]*ys, yz = m.e[9]*ys;
			float zx = m.e[2]*zs, zy = m.e[6]*zs, zz = m.e[10]*zs;
			g.kglBegin(7); // GL_QUADS
			// Elements run last to first, and each is drawn only while dt lies in its start..end
			// window. Its local time (dt-start)*iw drives both its motion and the interpolated
			// material.
			for (int l=data.elmnum-1; l>=0; l--){
				ParticleData.Element e = data.elms[l];
				if (dt>=e.start&&dt<e.end){
					float dtf = (dt-e.start)*e.iw;
					e.getMotion(dtf, pt);
					float ptx = pt.x, pty = pt.y, ptz = pt.z;
					data.matlist.interpolate(dtf, mr);
					// Spins the quad about the view axis by the material rotation times the
					// element's rotscale, multiplied by radscale.
					q.getRotateQuaternion(mr.rot*e.rotscale*radscale, zx, zy, zz, q);
					q.transform(x.set(xx, xy, xz)).scale(mr.size);
					float rx = x.x, ry = x.y, rz = x.z;
					q.transform(y.set(yx, yy, yz)).scale(mr.size);
					float ux = y.x, uy = y.y, uz = y.z;
					// The cast applies to texfrm before the multiply: texfrm 5 with us 0.25 gives
					// 1.25, and %1 leaves u 0.25, the second frame.
					float u = ((int)mr.texfrm*us)%1f;
					mr.lighting(lcol.x, lcol.y, lcol.z);
					g.kglColor4f(mr.R*ar, mr.G*ag, mr.B*ab, mr.A*aa);
					g.kglTexCoord2f(u, 0);
					// Corners are pt plus or minus the right and up vectors, both already scaled
					// by mr.size, so the quad spans twice size on each side.
					g.kglVertex3f(-rx-ux+ptx, -ry-uy+pty, -rz-uz+ptz);
					g.kglTexCoord2f(u+us, 0);
					g.kglVertex3f(rx-ux+ptx, ry-uy+pty, rz-uz+ptz);
					g.kglTexCoord2f(u+us, 1);
					g.kglVertex3f(rx+ux+ptx, ry+uy+pty, rz+uz+ptz);
					g.kglTexCoord2f(u, 1);
					g.kglVertex3f(-rx+ux+ptx, -ry+uy+pty, -rz+uz+ptz);
				}
			}
			g.kglEnd();
			// Culling is switched back on unconditionally after the quads are drawn.
			g.kglSetEnable(2884, true); // GL_CULL_FACE
		}
	}
	private static final float radscale = 0.017453294f;
}
