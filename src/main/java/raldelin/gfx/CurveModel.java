/*
 * Animates a ribbon- or tube-shaped curve along a CurveData.Motion and draws it. update advances
 * the motion by elapsed clock time in the owning script model's global matrix. draw places the top
 * model at parameter 0 and the end model at mot.endpoint, then fills the span from beginpoint to
 * endpoint in one of two ways: generated strip or quad geometry, or repeated copies of the middle
 * model. Every position and matrix passes through the scene's Displacer. The scratch vectors, cbuf
 * and camMat are fields overwritten on each draw.
 */
package raldelin.gfx;

import raldelin.data.CurveData;
import raldelin.data.CurvePoint;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;
import raldelin.util.RaldelinUtil;

/**
 * 板ポリで出来たリボン形状をアニメートさせるモデルです
 */
public class CurveModel extends KGLModel implements GLConstants
{
	/**
	 * Owning script model; when set, it supplies the parent matrix for the motion and receives the
	 * bounds from updateBounds.
	 */
	KGLScriptModel scm;
	CurveData data;
	CurveData.Motion mot;
	
	long prevtime;
	/**
	 * Per-profile-point buffers of data.ptnum entries each; the camera-facing strip reuses slots
	 * 0..3 of both as temporaries, so it needs ptnum of at least 4.
	 */
	Vector3D[] pts1, pts2;

	final float[] cbuf = new float[4];
	KGLModel topview,endview;
	KGLModel midview;
	/**
	 * True when the middle model is a BillboardModel, whose texture the generated geometry then
	 * binds.
	 */
	boolean istexview;
	/**
	 * Ensures the end view's "start" script is launched only on the first update.
	 */
	boolean viewinit = false;
	@SuppressWarnings("unused")
	boolean trnsmode;
	boolean autoupdate = true, autokill = false;//updateの自動更新フラグ
	final Matrix camMat = new Matrix();
	final Vector3D tmpVec1 = new Vector3D();
	final Vector3D tmpVec2 = new Vector3D();
	final Vector3D v3_1 = new Vector3D(), v3_2 = new Vector3D();
	
	public CurveModel(CurveData cd)
	{
		this(cd,cd.getMotion());
	}

	public CurveModel(CurveData cd, CurveData.Motion m)
	{
		data = cd;
		mot = m;
		initAttrib();
		setBlend(cd.blend);
		topview = cd.getTopView();
		endview = cd.getEndView();
		midview = cd.getMidView();
		setRenderType(0);
		istexview = midview instanceof BillboardModel;
		updatePoints();
	}

	public void setMotion(CurveData.Motion m)
	{
		mot = m;
	}
	
	/**
	 * Allocates fresh buffers sized to data.ptnum; call again whenever ptnum changes.
	 */
	public void updatePoints()
	{
		pts1 = new Vector3D[data.ptnum];
		pts2 = new Vector3D[data.ptnum];
		for( int l=0; l<data.ptnum; l++ )
		{
			pts1[l] = new Vector3D();
			pts2[l] = new Vector3D();
		}
	}
	
	public void autoKill(boolean b)
	{
		autokill = b;
	}
	
	public void setScriptModel(KGLScriptModel m)
	{
		scm = m;
		scm.needstrans = false;
	}
	
	public void autoUpdate(boolean b)
	{
		autoupdate = b;
	}
	
	public boolean register(GLGraphics g)
	{
		if( topview!=null ) topview.register(g);
		if( endview!=null ) endview.register(g);
		if( midview!=null ) midview.register(g);
		return true;
	}	

	public void unregister(GLGraphics g)
	{
		if( topview!=null ) topview.unregister(g);
		if( endview!=null ) endview.unregister(g);
		if( midview!=null ) midview.unregister(g);
	}
	
	/**
	 * Fixed at three, matching the indices used by elementAt and startScript: 0 top, 1 middle, 2
	 * end.
	 */
	public int numElement()
	{
		return 3;
	}
	
	public KGLModel elementAt(int i)
	{
		switch(i)
		{
			case 0: return topview;
			case 1: return midview;
			case 2: return endview;
		}
		return null;
	}
	
	public boolean isAnimating()
	{
		// Motion states 1 and 2 count as running; any other state defers to the base class.
		if( mot.state != 1 && 
			mot.state != 2 && !super.isAnimating() )
			return false;
		return true;
	}
	
	/**
	 * Steps the motion by (t - prevtime) * 0.001 seconds, e.g. 16 clock units give 0.016. The
	 * first call sets prevtime to t, so that step is zero. Returns false once the motion reaches
	 * state 3 with autokill set.
	 */
	public boolean update()
	{
		final long t = getClock().getTime();
		Matrix mat = parentMat();
		if( prevtime == 0 ) prevtime = t; 
		if( prevtime != 0 )
		{
			if( autoupdate ) mot.update( mat, (t-prevtime)*0.001F );
			prevtime = t;
			updateBounds();
		}
		if( !viewinit )
		{
			// The end view's extmat is bound to the motion matrix before its start script runs, so
			// it follows the curve's end.
			if( endview instanceof KGLScriptModel )
			{
				((KGLScriptModel)endview).extmat = mot.getMatrix();
				((KGLScriptModel)endview).startScript("start");
			}
			viewinit = true;
		}
		if( topview!=null ) topview.update();
		if( midview!=null ) midview.update();
		if( endview!=null ) endview.update();
		return !(mot.state == 3 && autokill);
	}

	final Matrix scmmat = new Matrix();
	/**
	 * Returns the script model's global matrix, written into scmmat, or the identity Matrix.E when
	 * there is no script model.
	 */
	Matrix parentMat()
	{
		if( scm!=null ) 
		{
			scm.updateMatrix();
			return scm.getGlobalMatrix(scmmat);
		}
		return Matrix.E;
	}
	
	public void startMotion()
	{
		// Resets prevtime so the first update after starting measures time from here.
		if( autoupdate )
		{
			mot.start(parentMat());
			prevtime = getClock().getTime();
		}
	}

	public void endMotion()
	{
		mot.end();
	}
	
	public void updateBounds()
	{
		if( scm!=null ) mot.getBounds(scm.bounds);
	}
	
	public void draw(Scene s, GLGraphics g)
	{
		float midrate = data.midrate;
		// Falls back to SimpleDisplacer.obj when there is no script model or no scene.
		Displacer d = scm==null ? SimpleDisplacer.obj : 
			scm.scene==null ? SimpleDisplacer.obj : scm.scene.getDisplacer();
		
		// Level of detail 4 or more hides both caps; the end view is also hidden once the motion
		// reaches state 3 or the span inverts.
		if( attr.lod<4 && topview!=null && topview.attr.visible )
			drawModel(topview,0,data.billtop,d,s,g);
		if( attr.lod<4 && endview!=null && endview.attr.visible && 
			mot.endpoint>=mot.beginpoint && mot.state < 3 )
			drawModel(endview,mot.endpoint,data.billend,d,s,g);

		if( mot.state==0 || mot.state==3 || mot.endpoint<=mot.beginpoint )
			return;

		// By operator precedence this is (midtype != 0 && istexview) || midview == null. Generated
		// geometry is used in that case; otherwise midview is repeated along the curve.
		if( data.midtype != 0 && istexview || midview==null )
		{
			final Attribute a;
			final float ar, ag, ab, aa;	
			boolean ha = false;
			if( midview!=null )
			{
				// The cast holds because istexview is true whenever midview is non-null here.
				final Texture tex = ((BillboardModel)midview).tex;
				if( tex!=null )
				{
					tex.bind(g);
					ha = tex.hasAlphaBits();
					if( ha ) g.kglSetEnable(GLGraphics.GL_ALPHA_TEST, true);
				}
				a = attr;
				ar = a.R;
				ag = a.G;
				ab = a.B;
				aa = a.A;
			}
			else
			{
				a = attr;
				ar = a.R;
				ag = a.G;
				ab = a.B;
				aa = a.A;
				g.kglBindTexture(0);
			}
			if( data.reverse) g.kglCullFace(GL_FRONT);

			// Texture V at beginpoint, shifted by texpoint so the texture slides with it. For
			// example, beginpoint 2, texpoint 1 and midrate 4 give 0.25.
			float	v0=(mot.beginpoint-mot.texpoint)/midrate, v1=0;
			float	t = mot.beginpoint;
			float	dt = mot.endpoint-mot.beginpoint,dc;

			int  div  = mot.getDivide(attr.lod), l;
			// Turns midrate into the V step per segment and dt into the curve-parameter step. For
			// example, a span of 6, data.midrate 3 and div 4 give 0.5 and 1.5.
			midrate = dt / midrate / Math.max(1,div);
			dt = 		   dt          / Math.max(1,div);

			if(data.doubleside) g.kglSetEnable(GLGraphics.GL_CULL_FACE,false);

			// With one division or fewer, no middle geometry is emitted.
			if( div>1 )
			{
				if( data.midtype==1 )
				{
					// The strip uses half as many extra segments, so 4 becomes 6, and both steps
					// are recomputed for the new count.
					div += div/2;
					dt = mot.endpoint-mot.beginpoint;
					midrate = dt / data.midrate / div;
					dt = dt  / Math.max(1,div);
					g.kglShadeModel(GLGraphics.GL_SMOOTH);
					dc = 0;
					Vector3D p0,p1,p2;
					Vector3D n0,n1,nr0,nr1,zn,xn,yn;
					p0 = pts1[0];
					p1 = pts1[1];
					p2 = pts1[2];
					n0 = pts2[0];
					n1 = pts2[1];
					nr0 = pts2[2];
					nr1 = pts2[3];
					zn = pts1[3];
					xn = tmpVec1;
					yn = tmpVec2;
					
					getCameraFoward(g,xn,yn,zn);
					
					mot.getColor(t,ar,ag,ab,aa,cbuf);						// t
					g.kglColor4f(cbuf[0],cbuf[1],cbuf[2],cbuf[3]);
					d.displaceVec(mot.getPos(t,p0));						// p0
					float f1 = mot.getSize(t);
					t += dt;
					mot.getColor(t,ar,ag,ab,aa,cbuf);						// t+dt
					d.displaceVec(mot.getPos(t,p1));						// p1
					float f0 = mot.getSize(t);
					t += dt;
					// The first side vector is perpendicular to segment p0→p1 and to the camera z
					// axis, oriented toward xn, then scaled by the size at the first point.
					crossVec(nr0.set( p1).sub(p0), yn,zn,xn);			// n0
					n0.set(nr0).scale(f1);
					
					v1=v0;
					
					g.kglBegin(GLGraphics.GL_TRIANGLE_STRIP);
					g.kglTexCoord2f( 0,v1);
					g.kglVertex3f( p0.x-n0.x,p0.y-n0.y,p0.z-n0.z );
					g.kglTexCoord2f( 1,v1);
					g.kglVertex3f( p0.x+n0.x,p0.y+n0.y,p0.z+n0.z );
					dc = 1-dc;
					for(l=1; l<div; l++)
					{
						v1 += midrate;
						d.displaceVec(mot.getPos(t,p2));					// p2
						// nr1 is the next segment's side vector flipped to agree with nr0 and
						// averaged with it. n1 then takes the unit bisector of nr1 and nr0,
						// lengthened by 1/sqrt(max(0.1,(1+dot)/2)) so the strip keeps its width at
						// bends. The 0.1 floor caps that stretch at about 3.16 times.
						crossVec(nr1.set( p2).sub(p1), yn,zn,nr0).add(nr0).normalize();	// n1
						float _nx=nr1.x+nr0.x;
						float _ny=nr1.y+nr0.y;
						float _nz=nr1.z+nr0.z;
						float dot = nr1.dot(nr0);
						float _n = (float)(1/Math.sqrt((_nx*_nx+_ny*_ny+_nz*_nz)*
							Math.max(0.1,((float)1+dot)*0.5)));
						n1.set(_nx*_n,_ny*_n,_nz*_n).scale(f0);
						// f0 and cbuf lag one step behind, so the pair emitted at p1 uses p1's
						// size and colour, not those of the newly sampled p2.
						f0 = mot.getSize(t);
						g.kglColor4f(cbuf[0],cbuf[1],cbuf[2],cbuf[3]);
						g.kglTexCoord2f( 0,v1);
						g.kglVertex3f( p1.x-n1.x,p1.y-n1.y,p1.z-n1.z );
						g.kglTexCoord2f( 1,v1);
						g.kglVertex3f( p1.x+n1.x,p1.y+n1.y,p1.z+n1.z );
						dc = 1-dc;
						mot.getColor(t,ar,ag,ab,aa,cbuf);					// t
						Vector3D _t;
						// Rotating references lets the next step reuse the buffers without
						// allocating.
						_t=p1;p1=p2;p2=_t;
						_t=n0;n0=n1;n1=_t;
						_t=nr0;nr0=nr1;nr1=_t;
						t += dt;
					}
					
					// The closing pair at the last point uses the last segment's side vector
					// scaled by its size.
					v1 += midrate;
					nr0.scale(f0);
					g.kglColor4f(cbuf[0],cbuf[1],cbuf[2],cbuf[3]);
					g.kglTexCoord2f(0,v1);
					g.kglVertex3f(p1.x-nr0.x,p1.y-nr0.y,p1.z-nr0.z);
					g.kglTexCoord2f(1,v1);
					g.kglVertex3f(p1.x+nr0.x,p1.y+nr0.y,p1.z+nr0.z);
					
					g.kglEnd();
				}
				else
				{
					// Extrudes the profile. pts2 holds the previous ring after displacement, each
					// new ring is filled into pts1, and one quad per profile edge joins the two
					// rings with colours interpolated between them.
					mot.setTime(t);
					mot.fill(pts2);
					mot.getColor(ar,ag,ab,aa,cbuf);
					float r1 = cbuf[0];
					float g1 = cbuf[1];
					float b1 = cbuf[2];
					float a1 = cbuf[3];
					int i;
					Vector3D[] v;
					v = d.displaceAll(pts2,data.ptnum);
					for( i=0; i<data.ptnum; i++ ) { pts2[i].set(v[i]); }
					float r2,g2,b2,a2;
					t += dt;

					g.kglShadeModel(GLGraphics.GL_SMOOTH);
					g.kglBegin(GLGraphics.GL_QUADS);

					if( data.tcap )
					{
						mot.getSize(tmpVec1);
						// The start cap extends V backwards by tcaplen times the z size over
						// midspace.
						v1 = v0 - data.tcaplen*tmpVec1.z / data.midspace;
						mot.fill(pts1,data.tcapw,data.tcaph,data.tcaplen);
						v = d.displaceAll(pts1,data.ptnum);
						drawPts(data.pts,pts2,v,v1,v0,
							r1,g1,b1,a1,
							r1,g1,b1,a1,g);
					}

					for( l=1; l<=div; l++ )
					{
						v1 = v0 + midrate;
						mot.setTime( t );
						mot.fill(pts1);
						v = d.displaceAll(pts1,data.ptnum);
						mot.getColor(ar,ag,ab,aa,cbuf);
						r2 = cbuf[0];
						g2 = cbuf[1];
						b2 = cbuf[2];
						a2 = cbuf[3];
						drawPts( data.pts, v, pts2, v0, v1,
							r1,g1,b1,a1,
							r2,g2,b2,a2,g);
						// Copies the new ring into pts2 so it becomes the previous ring for the
						// next segment.
						for( i=0; i<data.ptnum; i++ ) { pts2[i].set(v[i]); r1=r2;g1=g2;b1=b2;a1=a2; }
						v0 = v1;
						t += dt;
					}

					if( data.ecap )
					{
						mot.getSize(tmpVec1);
						v1 = v0 + data.ecaplen*tmpVec1.z / data.midspace;
						// The negative length places the end cap beyond the last ring.
						mot.fill(pts1,data.ecapw,data.ecaph,-data.ecaplen);
						v = d.displaceAll(pts1,data.ptnum);
						drawPts(data.pts,v,pts2,v0,v1,
							r1,g1,b1,a1,
							r1,g1,b1,a1,g);
					}

					g.kglEnd();
				}
			}
			// Restores the alpha test, culling and face state changed above, in the same
			// conditions that set them.
			if( ha ) g.kglSetEnable(GLGraphics.GL_ALPHA_TEST, false);
			if( data.doubleside)g.kglSetEnable(GLGraphics.GL_CULL_FACE,true);
			if( data.reverse) g.kglCullFace(GL_BACK);
		}
		else if( midview!=null )
		{
			switch(attr.lod)
			{
				case 2: midrate *= 2; break;
				case 3: midrate *= 3; break;
			}
			// Starts on the grid of midrate steps offset by texpoint. For example, texpoint 1,
			// midrate 4 and beginpoint 9 give t = 9, 13, … up to endpoint.
			for( float t=(mot.texpoint%midrate) + (int)(mot.beginpoint/midrate)*midrate;
				t<=mot.endpoint; t+=midrate )
				drawMiddle(midview,t,data.billtop,d,s,g);
		}
	}

	/**
	 * Must run inside a GL_QUADS block. It emits one quad per adjacent profile pair, skipping
	 * points flagged edge, then a closing quad from the last point back to point 0. Ring p1 gets V
	 * v1 and the second colour; ring p2 gets v0 and the first colour.
	 */
	final void drawPts(CurvePoint[] p, Vector3D[] p1, Vector3D[] p2, float v0, float v1,
		float r1,float g1,float b1,float a1,
		float r2,float g2,float b2,float a2,
		GLGraphics g )
	{
		int i;
		for( i=0; i<data.ptnum-1; i ++ )
		{
			if( data.pts[i].edge ) continue;
			g.kglColor4f(r2,g2,b2,a2);
			g.kglTexCoord2f( p[i].u, v1 );
			g.kglVertex3f( p1[i].x,p1[i].y,p1[i].z );
			g.kglTexCoord2f( p[i+1].u, v1 );
			g.kglVertex3f( p1[i+1].x,p1[i+1].y,p1[i+1].z );
			g.kglColor4f(r1,g1,b1,a1);
			g.kglTexCoord2f( p[i+1].u, v0 );
			g.kglVertex3f( p2[i+1].x,p2[i+1].y,p2[i+1].z );
			g.kglTexCoord2f( p[i].u, v0 );
			g.kglVertex3f( p2[i].x,p2[i].y,p2[i].z );
		}
		// After the loop, i is ptnum-1, the last point that opens the closing quad.
		if( data.pts[i].edge ) return;
		g.kglColor4f(r2,g2,b2,a2);
		g.kglTexCoord2f( p[i].u, v1 );
		g.kglVertex3f( p1[i].x,p1[i].y,p1[i].z );
		g.kglTexCoord2f( p[0].u, v1 );
		g.kglVertex3f( p1[0].x,p1[0].y,p1[0].z );
		g.kglColor4f(r1,g1,b1,a1);
		g.kglTexCoord2f( p[0].u, v0 );
		g.kglVertex3f( p2[0].x, p2[0].y, p2[0].z );
		g.kglTexCoord2f( p[i].u, v0 );
		g.kglVertex3f( p2[i].x, p2[i].y, p2[i].z );
	}
	

	/**
	 * Reads the camera axes from the rows of the modelview matrix into model space, each divided
	 * by its squared length.
	 */
	final void getCameraFoward( GLGraphics g, Vector3D xn, Vector3D yn, Vector3D zn )
	{
		float xs,ys,zs;
		Matrix m = camMat;
		g.kglGetMatrix(GLGraphics.GL_MODELVIEW_MATRIX,m.e);

		xs = m.e[0]*m.e[0]+m.e[4]*m.e[4]+m.e[8]*m.e[8];
		xn.set(m.e[0],m.e[4],m.e[8]).scale(1/xs);
		ys = m.e[1]*m.e[1]+m.e[5]*m.e[5]+m.e[9]*m.e[9];
		yn.set(m.e[1],m.e[5],m.e[9]).scale(1/ys);
		zs = m.e[2]*m.e[2]+m.e[6]*m.e[6]+m.e[10]*m.e[10];
		zn.set(m.e[2],m.e[6],m.e[10]).scale(1/zs);
	}
	
	/**
	 * Replaces v with the unit cross product v×zn. If that is zero, as when v is parallel to zn,
	 * it falls back to v×yn. The result is flipped when it points away from def.
	 */
	final Vector3D crossVec( Vector3D v, Vector3D yn, Vector3D zn, Vector3D def )
	{
		v3_1.set(v);
		Vector3D.cross(v, zn, v);
		float len = v.length();
		if( len==0 ) Vector3D.cross(v3_1,yn,v).normalize();
		else v.scale(1/len);
		if( def.dot(v)<0 ) v.scale(-1);
		return v;
	}
	
	/**
	 * Replaces the rotation part of the current modelview with a uniform scale, the square root of
	 * the smallest axis scale, keeping its translation, so later geometry faces the camera.
	 */
	final void billMatrix( GLGraphics g )
	{
		float xs,ys,zs;
		Matrix m = camMat;
		float[] e; 
	    g.kglGetMatrix(GLGraphics.GL_MODELVIEW_MATRIX,m.e);

	    xs = m.e[0]*m.e[0]+m.e[4]*m.e[4]+m.e[8]*m.e[8];
	    ys = m.e[1]*m.e[1]+m.e[5]*m.e[5]+m.e[9]*m.e[9];
	    zs = m.e[2]*m.e[2]+m.e[6]*m.e[6]+m.e[10]*m.e[10];
    
        float mscale = (float)Math.sqrt(Math.min(xs,Math.min(ys,zs)));
        m.e[0] = mscale;
        m.e[5] = mscale;
        m.e[10] = 1;
        m.e[15] = 1;
        e = m.e; m.e[3] = m.e[2] = m.e[1] = 0;
        e = m.e; m.e[7] = m.e[6] = m.e[4] = 0;
        e = m.e; m.e[11] = m.e[9] = m.e[8] = 0;
        g.kglLoadMatrix(m.e);
	}
	
	/**
	 * Sets the motion time to t as a side effect. It positions the model by the script model's own
	 * matrix or else the motion matrix, then draws each visible connected destination model under
	 * its own matrix.
	 */
	void drawModel(KGLModel mdl, float t, boolean bill, 
		Displacer d, Scene s, GLGraphics g )
	{
		mot.setTime( t );
		g.kglPushMatrix();
		if( mdl instanceof KGLScriptModel ) 
		{
			g.kglMultMatrix(d.displaceMat(camMat.set(((KGLScriptModel)mdl).getMatrix())).e);
		}
		else
		{
			g.kglMultMatrix(d.displaceMat(camMat.set(mot.getMatrix())).e);
		}
		if( bill && !(mdl instanceof BillboardModel) ) billMatrix(g);
		mdl.draw(s,g);
		if( mdl instanceof KGLScriptModel )
		{
			KGLScriptModel m = (KGLScriptModel)mdl;
			int l;
			for( l = 0; l < m.dstconnnum; l ++ )
			{
				KGLConnection c = m.dstconns[l];
				if( c!=null && c.dst!=null && c.dst.attr.visible )
				{
					g.kglPushMatrix();
					g.kglMultMatrix(d.displaceMat(camMat.set(c.dst.getMatrix())).e);
					c.dst.draw(s,g);
					g.kglPopMatrix();
				}
			}
		}
		g.kglPopMatrix();
	}

	void drawMiddle(KGLModel mdl, float t, boolean bill, 
		Displacer d, Scene s, GLGraphics g )
	{
		Attribute a = mdl.attr;
		mot.setTime(t);
		// Tints the model by the motion colour at t, starting from the model's own attribute
		// colour.
		mot.getColor(a.R,a.G,a.B,a.A,cbuf);
		mdl.setColor(cbuf[0],cbuf[1],cbuf[2],cbuf[3],false);
		g.kglPushMatrix();
		// Scaling by (-1,1,-1) turns each copy 180° about its Y axis.
		g.kglMultMatrix(d.displaceMat(camMat.set(mot.getMatrix())).scale(-1,1,-1).e);
		if( bill && !(mdl instanceof BillboardModel) ) billMatrix(g);
		mdl.draw(s,g);
		g.kglPopMatrix();
	}
	
	/**
	 * Last script started per element, so a repeated name is ignored unless interrupting.
	 */
	String[] prev = new String[3];
	
	public boolean startScript( int i, String scp )
	{
		return startScript(i,scp,false);
	}
	
	/**
	 * Returns false for an index outside 0..2, an element that isn't a KGLScriptModel, an empty
	 * name, or an uninterrupted repeat.
	 */
	public boolean startScript( int i, String scp, boolean interrupt )
	{
		final KGLModel m = elementAt(i);
		if( m instanceof KGLScriptModel && RaldelinUtil.isNotEmpty( scp ) )
		{
			if( interrupt || !scp.equals(prev[i]) )
			{
				prev[i] = scp;
				return ((KGLScriptModel)m).startScript(scp);
			}
		}
		return false;
	}
}
