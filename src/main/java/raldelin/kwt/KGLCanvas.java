/*
 * Draws a 3D scene inside a container component. paint maps the component bounds through the
 * current GL modelview to a viewport, loads the canvas's own projection and model matrices, and
 * updates and draws the scene. It then restores the ortho setup for the container's own painting.
 * The scene always carries one script model, scm; setKGL and setScriptModelData give it a model,
 * queue its GL registration, fit its bounds to the view and rebuild both matrices. pos, fitscale,
 * scale, rot and proj feed those matrices, so any change to them needs updateMatrix before the
 * next paint.
 */
package raldelin.kwt;

import raldelin.data.ScriptModelData;
import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.util.ResourceManager;

public class KGLCanvas extends Container
{
	public final Matrix mdlmat = new Matrix(), prjmat = new Matrix();
	final Matrix m_1=new Matrix(), m_2=new Matrix();
	/**
	 * Scratch objects reused to avoid allocating on each call; paint and fit overwrite m_1, so it
	 * never carries data from one call to the next.
	 */
	final Vector3D v3_1=new Vector3D(), v3_2=new Vector3D(), v3_3=new Vector3D();
	final Rect2D r_1=new Rect2D();
	
	protected Scene scene;
	KGLScriptModel scm = new KGLScriptModel();
	String kglpath="";
	float animeframe=0;
	public boolean proj = false;
	public float fovy = 40;
	public float znear, zfar;
	public float cameraoffs=3.8f;
	public float fitscale=1;
	/**
	 * scmpos is the model position set through param 0x15; pos is the offset that fit computes for
	 * mdlmat.
	 */
	public final Vector3D pos=new Vector3D(), scmpos=new Vector3D();
	public final Quaternion rot=new Quaternion();
	public float scale=1;
	public float roth, rotp, rotb;
	
	boolean lastpaint;
	Animation animation = new Animation();
	
	
	public KGLCanvas ()
	{
		this(new Scene(5, 5));
	}
	
	public KGLCanvas (Scene s)
	{
		addMotion(defmotion,this);
		setScene(s);
	}
	
	public void setScene (Scene s)
	{
		scene = s;
		scene.add(scm);
		scm.setClock(KGLModel.getDefaultClock());
	}
	
	public void paint (KWTGraphics g)
	{
		g.clearDepth(0,0, bnd.w, bnd.h);
		KWTManager m = getKWTManager();
		if(m == null)
		{
			System.out.println("KGLCanvas.paint KWTManager:null ARE?");
			return;
		}
		
		// 2982 = GL_MODELVIEW_MATRIX
		g.kglGetMatrix(2982, m_1.e);
		r_1.set(0,0, bnd.w, bnd.h).transform(m_1);
		// A modelview that flips y gives a negative height; this makes the height positive and
		// shifts y so the rect still covers the same area.
		if(r_1.h < 0)
		{
			r_1.h *= -1; r_1.y -= r_1.h;
		}
		
		g.pushViewPort();
		// GL viewports count y from the bottom: for example kwth 600, y 100 and h 200 give 600 -
		// 300 = 300.
		g.kglViewport((int)(r_1.x), (int)g.kwth - (int)(r_1.y + r_1.h), (int)(r_1.w), (int)(r_1.h));
		
		// 5889 = GL_PROJECTION
		g.kglMatrixMode(5889);
		g.kglLoadMatrix(prjmat.e);
		
		// 5888 = GL_MODELVIEW
		g.kglMatrixMode(5888);
		g.kglPushMatrix();
		g.kglLoadMatrix(mdlmat.e);
		// Restores the position set through param 0x15 before the scene updates, so each frame
		// starts from that position.
		scm.pos.set(scmpos);
		scene.update();
		scene.draw(g);
		g.kglColor4f(1,1,1,1);
		g.kglPopMatrix();

		setOrtho(g);
		super.paint(g);
	}
	
	public void updateMatrix ()
	{
		super.updateMatrix();
		updatePrjMatrix(); updateMdlMatrix();
	}
	
	public boolean needsRepaint (Component[] buf, int[] bc)
	{
		boolean last = lastpaint;
		// super.needsRepaint runs before the animation test, so it is never skipped. Returning
		// true when either this result or the previous one was true adds one repaint after
		// activity ends: results true, false, false report true, true, false.
		boolean b = super.needsRepaint(buf,bc);
		lastpaint = b = scm.isAnimating() || b;
		if(!b && !last) return false;
		return true;
	}
	
	public KGLScriptModel getKGL ()
	{
		return scm;
	}
	
	public void setKGL (String s)
	{
		kglpath=s;
		
		// ScriptModelData content takes the script path, and anything else is loaded as a
		// KGLModel. kglpath is set first, so param 0xe reports the path whatever the load gives.
		Object o = ResourceManager.getContent(s);
		if(o instanceof ScriptModelData)
		{
			setScriptModelData((ScriptModelData)o);
		}
		else
		{
			KGLModel m = KGLModel.fromResource(ResourceManager.getResource(s));
			setKGL(m);
		}
	}
	
	public void setScriptModelData (ScriptModelData smd)
	{
		synchronized(KWTManager.PAINT_LOCK) {
			scm.setData(smd);
			// Registration needs a GLGraphics, so it is queued through GLRegistry instead of being
			// run here.
			GLRegistry.registerProc(new GLRunnable() {
				public void run (GLGraphics g)
				{
					scm.register(g);
				}
			});
			Rect3D r = scm.getModelBounds(new Rect3D(), rot.toMatrix());
			fit(r);
			updateMatrix();
			repaint();
		}
	}
	
	public void setKGL (final KGLModel m)
	{
		setKGL(m,true);
	}
	
	public void setKGL (final KGLModel m, boolean fit)
	{
		synchronized(KWTManager.PAINT_LOCK) {
			if(m != null) GLRegistry.registerProc(new GLRunnable() {
				public void run (GLGraphics g)
				{
					m.register(g);
				}
			});
			scm.setModel(m);	
			if(fit)
			{
				Rect3D r = scm.getModelBounds(new Rect3D(), rot.toMatrix());
				fit(r);
			}
			updateMatrix();
			repaint();
		}
	}
	
	public void setParam (int id, Object o)
	{
		super.setParam(id,o);
		switch(id)
		{
		case 0xb:
		case 0xc:
			{
				float[] f = (float[])o;
				// Both params store f[0] and start the animation with that value as both the start
				// and the end frame.
				float end = animeframe=f[0];
				scm.startAnimation(animeframe, end, 0, false);
				repaint();
			}
			break;
		case 0xd:
			scale=((float[])o)[0];
			updateMdlMatrix();
			repaint();
			break;
		case 0xe:
			setKGL((String)o);
			break;
		case 0x15:
			{
				float[] f=(float[])o;
				scm.pos.set(f[0],f[1],f[2]);
				scmpos.set(scm.pos);
				scm.updateMatrix();
				repaint();
			}
			break;
		case 0x16:
			{
				float[] f = (float[]) o;
				roth=f[0]; rotp=f[1]; rotb=f[2];
				// Degrees become radians (0.017453292 is pi/180); the raw degrees are kept for
				// getParam.
				Quaternion.getHPBQuaternion(f[0]*0.017453292f, f[1]*0.017453292f, f[2]*0.017453292f, scm.rot);
				scm.updateMatrix();
				repaint();
			}
			break;
		}
	}
	
	public Object getParam (int id)
	{
		switch(id)
		{
		case 0xc:
			return new float[]{animeframe};
		case 0xd:
			return new float[]{scale};
		case 0xe:
			return kglpath;
		case 0x15: return new float[]{scm.pos.x,scm.pos.y,scm.pos.z};
		case 0x16: return new float[]{roth,rotp,rotb};
		}
		return super.getParam(id);	
	}
	
	public int getParamDescList (ParamDesc[] buf)
	{
		int c = super.getParamDescList(buf);
		// Appends five descriptors after the parent's, so buf needs room for all of them.
		buf[c++] = animedesc;
		buf[c++]=kgldesc;
		buf[c++]=posdesc;
		buf[c++]=rotdesc;
		buf[c++]=scaledesc;
		return c;
	}
	
	public void updatePrjMatrix ()
	{
		// Without a size there is no aspect ratio, so the old matrix is kept.
		if(bnd.w == 0 || bnd.h == 0) return;
	
		float[] e=prjmat.e;
		prjmat.init();
		if(!proj)
		{
			// Ortho view over x of ±aspect, y of ±1 and z of ±100; an aspect of 2 gives e[0]=0.5,
			// e[10]=-0.01 and e[14]=0.
			float aspect = bnd.w / bnd.h, right = aspect, top = 1,
				znear = -100, zfar = 100;
			e[0x0] = 2 / (2 * right);
			e[0x5] = 2 / (2 * top);
			e[0xa] = -2 / (zfar - znear);
			e[0xc] = 0;
			e[0xd] = 0;
			e[0xe] = -(zfar + znear) / (zfar - znear);
		}
		else
		{
			// fv = 1/tan(fovy/2); fovy 40 gives tan 20° ≈ 0.364 and fv ≈ 2.75. This branch uses
			// the znear and zfar fields.
			float fv = (float) (1 / Math.tan(fovy * 0.5 / 180 * Math.PI)), 
				aspect = bnd.w / bnd.h, znear = this.znear, zfar = this.zfar;
			e[0x0] = fv / aspect;
			e[0x5] = fv;
			e[0xa] = (zfar + znear) / (znear - zfar);
			e[0xb] = -1;
			e[0xe] = 2 * zfar * znear / (znear - zfar);
			e[0xf] = 0;
		}
	}

	public void updateMdlMatrix ()
	{
		// Applied in this order: mirror z, move by cameraoffs, add the fit offset pos, rotate by
		// rot, then scale by fitscale*scale. For example, fitscale 0.5 and scale 2 give a net
		// factor of 1.
		mdlmat.init();
		mdlmat.scale(1,1,-1);
		mdlmat.translate(0,0,cameraoffs);
		mdlmat.translate(pos);
		mdlmat.rotate(rot);
		float s = fitscale * scale;
		mdlmat.scale(s,s,s);
	}
	
	public void fit (float w, float h)
	{
		fit(new Rect3D(0,0,0, w,h,1));
	}
	
	public void fit (final Rect3D r)
	{
		// As in updatePrjMatrix, empty bounds have no aspect ratio, so the fit is left unchanged
		// rather than turning scale and offset into NaN.
		if(bnd.w == 0 || bnd.h == 0) return;
		if(!proj)
		{
			float aspect = bnd.w / bnd.h;
			// The smaller ratio keeps the model within both the aspect width and the height of 1;
			// aspect 2, r.r 4 and r.s 1 give ws 0.5, hs 1 and s 0.5.
			float ws = aspect / r.r, hs = 1 / r.s, s = Math.min(ws,hs);
			final Matrix m=m_1;
			m.init();
			m.scale(s,s,s);
			m.translate(-r.x,-r.y,-r.z);
			// pos takes the translation entries, and the length of the first column recovers s as
			// fitscale.
			pos.set(m.e[12],m.e[13],m.e[14]);
			fitscale=(float) Math.sqrt(m.e[0]*m.e[0] + m.e[1]*m.e[1] + m.e[2]*m.e[2]);
		}
		else
		{
			// scale so that the model extent fits within the camera frustum
			Camera c = new Camera();
			// The camera sits at -cameraoffs on z looking along +z; s is the smaller intersect
			// time from the origin toward the corner (r.r, r.s, -r.t).
			c.set(znear,zfar,fovy,bnd.w/bnd.h);
			c.set(new Vector3D(0,0,-cameraoffs), new Vector3D(0,0,1));
			Vector3D q = new Vector3D(0,0,0);
			Vector3D w = new Vector3D(r.r,r.s,-r.t);
			float hs = c.getHIntersectTime(q,w)/1, vs = c.getVIntersectTime(q, w)/1;
			float s = Math.min(hs, vs);
			final Matrix m=m_1;
			m.init();
			m.scale(s,s,s);
			m.translate(-r.x,-r.y,-r.z);
			pos.set(m.e[12],m.e[13],m.e[14]);
			fitscale=(float) Math.sqrt(m.e[0]*m.e[0] + m.e[1]*m.e[1] + m.e[2]*m.e[2]);
		}
		updateMatrix();
	}
	

	public void startScript (String s)
	{
		synchronized(KWTManager.PAINT_LOCK) {
			scm.startScript(s);
		}
	}
	
	public boolean isScriptRunning ()
	{
		synchronized(KWTManager.PAINT_LOCK) { 
			return scm.getRunningKFrame() != null;
		}
	}
	
	public void stopScript ()
	{
		synchronized(KWTManager.PAINT_LOCK) {
			scm.stopScript();
		}
	}

	
	static ParamDesc animedesc = new ParamDesc("ANIMATION FRAME", 0xc, 5, false, true);
	static ParamDesc scaledesc = new ParamDesc("SCALE", 0xd, 5, false, true, new float[]{0.005f,100,0,1000});
	static ParamDesc kgldesc = new ParamDesc("KGL", 0xe, 24, true, true);
	static ParamDesc posdesc = new ParamDesc("POSITION", 0x15, 25, false, true, new Object[]{new String[]{"X","Y","Z"},
					new float[]{0.02f,20,-10,10}});
	static ParamDesc rotdesc = new ParamDesc("ROTATION", 0x16, 25, false, true, new Object[]{new String[]{"H","P","B"},
					new float[]{-1800f,1800f,-1800f,1800f,-1800f,1800f}});
	
	static Motion defmotion;
	static {
		// Two tweened keyframes set param 0xb to 0 at frame 0 and to 1 at frame 1.
		defmotion = new Motion();
		defmotion.setFrame(0);
		defmotion.setTween(true);
		defmotion.setPower(0.1f);
		defmotion.setParam(0xb, new float[]{0f});
		defmotion.setFrame(1f);
		defmotion.setParam(0xb,new float[]{1f});
	}
}
