/*
 * Holds the settings for a curve effect: motion type, top, end and middle model paths, sizes,
 * colors and caps, plus a cross-section outline taken from the static table st_pts. Fields are
 * streamed in a fixed order by writeExternal and readExternal, and reading ends with updateParams,
 * which rebuilds the derived midrate, cpow and outline. The inner Motion classes read the outer
 * fields directly. Each frame a caller runs update(matrix, dt), then setTime(t) for each sample
 * along the curve, then getMatrix, fill or getColor. These build a frame on a quadratic Bezier
 * running from sp through control point ep to pp.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Plane;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;
import raldelin.util.ResourceManager;

/**
 * 線データ
 */
public class CurveData implements Externalizable, ResourceContent, Cloneable {
	public static final int serialVersionUID=1;
	public static final int TYPE_OBJECT=0;
	public static final int TYPE_CROSS=1;
	public static final int TYPE_DIAMOND=2;
	public static final int TYPE_DIAMOND2=3;
	public static final int TYPE_BURNER=4;
	public static int TYPENUM=4;

	public static final String[] types={
		"OBJECT",
		"CROSS",
		"DIAMOND",
		"DIAMOND2",
	};

	/**
	 * Ten slots, of which only indices 0 to 3 are filled below. updateParams reads
	 * st_pts[midtype-1], so midtype 1 to 4 selects an outline, while 5 to 10 hit a null slot.
	 */
	public static CurvePoint[][] st_pts=new CurvePoint[10][];
	static {
		new CurveData();
		//TYPE_OBJECT
		CurvePoint[] p=new CurvePoint[4];
		// Two separate two-point strokes form a horizontal and a vertical line through the origin.
		// The third argument runs 0 to 1 within each stroke, and each stroke's last point carries
		// true.
		p[0]=new CurvePoint(-1f, 0, 0);
		p[1]=new CurvePoint(+1f, 0, 1, true);
		p[2]=new CurvePoint(0, -1, 0);
		p[3]=new CurvePoint(0,  1, 1, true);
		st_pts[0]=p;
		//TYPE_CROSS
		p=new CurvePoint[5];
		// Four points on the unit circle at 90 degree steps, with the first repeated as a fifth so
		// the loop closes. The third argument climbs 0, 0.25, 0.5, 0.75, 1 around it.
		p[0]=new CurvePoint(0,  +1, 0);
		p[1]=new CurvePoint(+1, 0, 0.25f);
		p[2]=new CurvePoint(0, -1, 0.5f);
		p[3]=new CurvePoint(-1, 0, 0.75f);
		p[4]=new CurvePoint(0,  +1, 1, true);
		st_pts[1]=p;
		//TYPE_DIAMOND
		p=new CurvePoint[7];
		// Six points roughly on the unit circle at 60 degree steps (0.86² + 0.5² ≈ 1), plus the
		// repeated start point that closes the loop.
		p[0]=new CurvePoint( 0,   +1,  0);
		p[1]=new CurvePoint(+0.86f, 0.5f,  0.166666f);
		p[2]=new CurvePoint(+0.86f, -0.5f, 0.333333f);
		p[3]=new CurvePoint( 0,  -1, 0.5f);
		p[4]=new CurvePoint(-0.86f, -0.5f, 0.666666f);
		p[5]=new CurvePoint(-0.86f, 0.5f,  0.83f);
		p[6]=new CurvePoint( 0,   +1,  1, true);
		st_pts[2]=p;
		//TYPE_DIAMOND2
		p=new CurvePoint[7];
		// The same hexagon with the top vertex raised to 1.5 and the upper side vertices to 0.6,
		// so the shape is taller above the centre than below.
		p[0]=new CurvePoint( 0,   +1.5f,  0);
		p[1]=new CurvePoint(+0.86f, 0.6f,  0.166666f);
		p[2]=new CurvePoint(+0.86f, -0.5f, 0.333333f);
		p[3]=new CurvePoint( 0,  -1, 0.5f);
		p[4]=new CurvePoint(-0.86f, -0.5f, 0.666666f);
		p[5]=new CurvePoint(-0.86f, 0.6f,  0.83f);
		p[6]=new CurvePoint( 0,   +1.5f,  1, true);
		st_pts[3]=p;
	}

	//motion
	public int motiontype=0;
	public int blend;
	public float length;
	public int div;//横分割数
	public float spd0;
	public float spd1;
	public float growspd;
	public float tension;

	//top object
	public String topview;
	public float topw;
	public float toph;
	public boolean billtop;
	/**
	 * Resolved from topview by updateResource and never streamed; endres and midres work the same
	 * way.
	 */
	transient Resource topres;
	//end object
	public String endview;
	public float endw;
	public float endh;
	public boolean billend;
	transient Resource endres;

	//middle
	public String midview;
	public int midtype;
	public float midspace;
	public boolean billmid;
	transient Resource midres;
	/**
	 * Derived as midspace/length in updateParams and not streamed, so it is valid only after
	 * updateParams has run.
	 */
	public transient float midrate;

	public boolean doubleside;
	public boolean reverse;

	//color & alpha
	public float topr;
	public float topg;
	public float topb;
	public float topa;
	public float endr;
	public float endg;
	public float endb;
	public float enda;
	/**
	 * Streamed, and used as the exponent for the color blend in getColor. cpow is recomputed from
	 * it rather than being stored.
	 */
	public int ipow;
	public float cpow;
	public boolean topc;
	public boolean endc;

	//end cap
	public boolean tcap;
	public float tcapw;
	public float tcaph;
	public float tcaplen;
	public boolean ecap;
	public float ecapw;
	public float ecaph;
	public float ecaplen;



	/**
	 * ptnum and pts are replaced from st_pts by updateParams whenever midtype > 0. pts then refers
	 * to the shared static array, so writing to its points changes the outline for every instance.
	 */
	public int ptnum;
	public boolean[] drawflag;
	public CurvePoint[] pts;
	/**
	 * Base resource that view paths are resolved against. It is set by contentUpdate event 1 and
	 * must be non-null before updateResource runs with any view path set.
	 */
	transient Resource ref;
	@Override
	public void contentUpdate(int event, Resource r) {
		switch(event) {
			case 1://参照関係の更新が必要
				ref=r;
				updateResource();
				break;
		}
	}
	/**
	 * Builds a sample instance against the root resource. Because midtype is 1, updateParams
	 * assigns st_pts[0] again, and it recomputes cpow as 0.5 (ipow is 0) and midrate as 0.5/5 =
	 * 0.1, overwriting the values set just above.
	 */
	public static CurveData getTest() {
		CurveData cd=new CurveData();
		cd.length=5;
		cd.div=8;
		cd.spd0=0.5f;
		cd.spd1=2f;
		cd.growspd=4;
		cd.topview="";
		cd.toph=cd.topw=0.1f;
		cd.endview="";
		cd.endh=cd.endw=0.1f;
		cd.topr=cd.topg=cd.topb=cd.topa=1;
		cd.endr=cd.endg=cd.endb=cd.enda=1;
		cd.cpow=1;
		cd.ecaplen=cd.tcaplen=1;
 		cd.midview="/efx/test/guntest.agi";
		cd.midtype=1;
		cd.midspace=0.5f;
		cd.midrate=0.1f;
		cd.ptnum=st_pts[0].length;
		cd.pts=st_pts[0];
		cd.ref=ResourceManager.getRoot();
		cd.doubleside=true;
		cd.topres=cd.topview!=null?cd.ref.getResource(cd.topview):null;
		cd.endres=cd.endview!=null?cd.ref.getResource(cd.endview):null;
		cd.midres=cd.midview!=null?cd.ref.getResource(cd.midview):null;
		cd.updateParams();
		return cd;
	}
	@Override
	public CurveData clone() {
		try {
			return (CurveData)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new UnsupportedOperationException(ex);
		}
	}
	public void updateResource() {
		topres=topview!=null?ref.getResource(topview):null;
		endres=endview!=null?ref.getResource(endview):null;
		midres=midview!=null?ref.getResource(midview):null;
	}
	/**
	 * Example: ipow = 2 gives cpow = 0.5 + 0.04 + 0.1 = 0.64. With length 0 the float division
	 * gives Infinity, or NaN when midspace is also 0. When midtype is 0, pts and ptnum are left as
	 * they were.
	 */
	public void updateParams() {
		midrate=midspace/length;
		//  0.5+0.01x^2+0.05x
		cpow=0.5f+0.01f*ipow*ipow+0.05f*ipow;
		if (midtype>0) {
			ptnum=st_pts[midtype-1].length;
			pts=st_pts[midtype-1];
		}
	}
	public Motion getMotion() {return getMotion(motiontype);}
	/**
	 * Type 1 gives Motion2, 2 gives Motion3, 3 gives Motion4, and any other value gives Motion1.
	 * Each call returns a new instance bound to this CurveData.
	 */
	public Motion getMotion(int type) {
		switch(type) {
			case 1:  return new Motion2();
			case 2:  return new Motion3();
			case 3:  return new Motion4();
			default: return new Motion1();
		}
	}
	public KGLModel getTopView() {return topres!=null?KGLModel.fromResource(topres):null;}
	public KGLModel getMidView() {return midres!=null?KGLModel.fromResource(midres):null;}
	public KGLModel getEndView() {return endres!=null?KGLModel.fromResource(endres):null;}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// blend takes the low 16 bits and motiontype the high 16. Example: blend 3 with motiontype
		// 2 is written as 0x00020003. A blend above 0xffff would spill into the motiontype bits.
		out.writeInt(blend|(motiontype<<16));
		out.writeFloat(length);
		// Written as a single byte and read back signed, so only values from -128 to 127 survive.
		// midtype is stored the same way.
		out.writeByte(div);
		out.writeFloat(spd0);
		out.writeFloat(spd1);
		out.writeFloat(growspd);
		out.writeFloat(tension);
		out.writeObject(topview);
		out.writeFloat(topw);
		out.writeFloat(toph);
		out.writeObject(endview);
		out.writeFloat(endw);
		out.writeFloat(endh);
		out.writeObject(midview);
		out.writeByte(midtype);
		out.writeFloat(midspace);
		out.writeBoolean(tcap);
		out.writeFloat(tcapw);
		out.writeFloat(tcaph);
		out.writeFloat(tcaplen);
		out.writeBoolean(ecap);
		out.writeFloat(ecapw);
		out.writeFloat(ecaph);
		out.writeFloat(ecaplen);

		// The five booleans are packed into bits 1, 2, 4, 8 and 16 of one byte. readExternal
		// unpacks them with the same masks.
		byte b=(byte)((doubleside?1:0)|(billtop?2:0)|(billmid?4:0)|(billend?8:0)|(reverse?16:0));
		out.writeByte(b);
		//color
		out.writeFloat(topr);
		out.writeFloat(topg);
		out.writeFloat(topb);
		out.writeFloat(topa);
		out.writeFloat(endr);
		out.writeFloat(endg);
		out.writeFloat(endb);
		out.writeFloat(enda);
		out.writeInt(ipow);
		out.writeBoolean(topc);
		out.writeBoolean(endc);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read in exactly the order writeExternal wrote. The unsigned shift yields motiontype
		// from the high half without sign extension.
		int i=in.readInt();
		blend=i & 0xffff;
		motiontype=i>>>16;
		length=in.readFloat();
		div=in.readByte();
		spd0=in.readFloat();
		spd1=in.readFloat();
		growspd=in.readFloat();
		tension=in.readFloat();
		topview=(String)in.readObject();
		topw=in.readFloat();
		toph=in.readFloat();
		endview=(String)in.readObject();
		endw=in.readFloat();
		endh=in.readFloat();
		midview=(String)in.readObject();
		midtype=in.readByte();
		midspace=in.readFloat();
		tcap=in.readBoolean();
		tcapw=in.readFloat();
		tcaph=in.readFloat();
		tcaplen=in.readFloat();
		ecap=in.readBoolean();
		ecapw=in.readFloat();
		ecaph=in.readFloat();
		ecaplen=in.readFloat();

		int b=in.readByte();
		doubleside=(b & 1)!=0;
		billtop=(b & 2)!=0;
		billmid=(b & 4)!=0;
		billend=(b & 8)!=0;
		reverse=(b & 16)!=0;
		//color
		topr=in.readFloat();
		topg=in.readFloat();
		topb=in.readFloat();
		topa=in.readFloat();
		endr=in.readFloat();
		endg=in.readFloat();
		endb=in.readFloat();
		enda=in.readFloat();
		ipow=in.readInt();
		topc=in.readBoolean();
		endc=in.readBoolean();
		// Rebuilds the derived fields but does not resolve the views. Those stay null until
		// contentUpdate or updateResource runs with ref set.
		updateParams();
	}
	/**
	 * Per-emission state. state is 0 before start, 1 while growing, 2 after end, and 3 once the
	 * shrink completes. time is -1 while no sample time is cached. getMatrix always returns the
	 * same tmpm1, so a caller must copy it before the next setTime.
	 */
	public abstract class Motion {
		final Matrix tmpm1=new Matrix();
		public float beginpoint;
		public float endpoint;
		public int state=0;
		public float texpoint;
		float time=-1;

		/**
		 * updateState rebuilds tmpm1 for t, and time is stored so that the no-time getColor and
		 * getSize(Vector3D) use the same t.
		 */
		public void setTime(float t) {//描画ごとに使う(全mesh同一)
			updateState(t);
			time=t;
		}
		public abstract void updateState(float t);
		public Matrix getMatrix() {
			return tmpm1;
		}
		public void getColor(float r, float g, float b, float a, float[] out) {
			getColor(time, r, g, b, a, out);
		}
		/**
		 * When neither topc nor endc is set, the input color is returned unchanged. Otherwise the
		 * start and end tints are mixed with weight w = KMath.kpow(t, ipow). Example: r = 1, topr
		 * = 0.2, endc false, w = 0.25 gives 0.2·0.75 + 1·0.25 = 0.4.
		 */
		public void getColor(float t, float r, float g, float b, float a, float[] out) {
			if (!topc&&!endc) {
				out[0]=r;
				out[1]=g;
				out[2]=b;
				out[3]=a;
				return;
			}
			float sr, sg, sb, sa;
			if (topc) {
				sr=r*topr;
				sg=g*topg;
				sb=b*topb;
				sa=a*topa;
			} else {
				sr=r;
				sg=g;
				sb=b;
				sa=a;
			}
			float er, eg, eb, ea;
			if (endc) {
				er=r*endr;
				eg=g*endg;
				eb=b*endb;
				ea=a*enda;
			} else {
				er=r;
				eg=g;
				eb=b;
				ea=a;
			}
			float w=KMath.kpow(t, ipow), iw=1-w;
			out[0]=sr*iw+er*w;
			out[1]=sg*iw+eg*w;
			out[2]=sb*iw+eb*w;
			out[3]=sa*iw+ea*w;
		}
		public abstract Vector3D getPos(float t, Vector3D v);
		public abstract Vector3D interpolateVec(Vector3D t1, Vector3D t2, float t, Vector3D v);
		public abstract float getSize(float t);
		public abstract Vector3D getSize(Vector3D v);
		/**
		 * Maps each 2D outline point through the matrix's X column (e[0..2]), Y column (e[4..6])
		 * and translation (e[12..14]). p must already hold at least ptnum vectors, which are
		 * overwritten in place.
		 */
		public void fill(Vector3D[] p) {//meshCurve用
			Matrix m=getMatrix();
			for (int l=0, s=ptnum; l<s; l++) {
				p[l].set(
				pts[l].x*m.e[0]+pts[l].y*m.e[4]+m.e[12],
				pts[l].x*m.e[1]+pts[l].y*m.e[5]+m.e[13],
				pts[l].x*m.e[2]+pts[l].y*m.e[6]+m.e[14]);
			}
		}
		/**
		 * Same as above, but x is scaled by w, y by h, and the point is pushed len along the Z
		 * column (e[8..10]).
		 */
		public void fill(Vector3D[] p, float w, float h, float len) {//meshCurve用
			Matrix m=getMatrix();
			for (int l=0, s=ptnum; l<s; l++) {
				p[l].set(
				pts[l].x*m.e[0]*w+pts[l].y*m.e[4]*h+m.e[8]*len+m.e[12],
				pts[l].x*m.e[1]*w+pts[l].y*m.e[5]*h+m.e[9]*len+m.e[13],
				pts[l].x*m.e[2]*w+pts[l].y*m.e[6]*h+m.e[10]*len+m.e[14]);
			}
		}
		/**
		 * The translation of the current frame, which is the curve position at the time last
		 * passed to setTime.
		 */
		public Vector3D getPoint(Vector3D v) {
			Matrix m=getMatrix();
			return v.set(m.e[12], m.e[13], m.e[14]);//m->t
		}
		public abstract int getDivide(int lod);
		public abstract void start(Matrix m);
		public abstract void end();
		public abstract void update(Matrix m, float dt);
		public abstract Rect3D getBounds(Rect3D r);
	}

	/**
	 * Spring-driven curve. mvpp lags behind the ideal tip and becomes the end point pp, and ep is
	 * rebuilt each update as the middle Bezier control point.
	 */
	public class Motion1 extends Motion {
		public final Vector3D mvpp=new Vector3D();
		public final Vector3D sp=new Vector3D();
		public final Vector3D ep=new Vector3D();
		public final Vector3D pp=new Vector3D();
		final Vector3D tmpv1=new Vector3D();
		final Vector3D tmpv2=new Vector3D();
		final Vector3D tmpv3=new Vector3D();
		final Vector3D upvec=new Vector3D();
		final Plane p_1=new Plane();
		/**
		 * Lengths of the driving matrix's three axes, that is, its scale, taken fresh on each
		 * update.
		 */
		float sx, sy, sz;
		public boolean endreverse;
		float llen=0;
		public Motion1() {}
		@Override
		public int getDivide(int lod) {
			switch(lod) {
				case 4:
				case 3:
					return Math.max(2, (int)((2+llen*0.4f)*(endpoint-beginpoint) ));
				case 2:
					return Math.max(3, (int)((2+llen*0.4f)*(endpoint-beginpoint) ));
				default:
					int dot= (int)(2+Math.sqrt(1.0f-tmpv1.set(ep).sub(sp).normalize().dot(tmpv2.set(pp).sub(sp).normalize()))*8);
					return Math.max(6, (int)((2+llen*0.7f)*(endpoint-beginpoint) ));
			}
		}
		@Override
		public void start(Matrix m) {
			ep.set(0,0,length).transform(m);
			mvpp.set(ep);
			beginpoint=endpoint=texpoint=0;
			state=1;
			llen=length;
		}
		@Override
		public void end() {
			state=2;
		}
		@Override
		public void update(Matrix m, float dt) {
			//処理の遅延
			final float gsp=dt*growspd/length;
			switch(state) {
				case 2:
					if (endreverse) {
						endpoint=Math.max(endpoint-gsp, beginpoint);
						if (beginpoint==endpoint) {
							state=3;
						}
						break;
					} else {
						beginpoint=Math.min(endpoint, beginpoint+gsp);
						if (beginpoint==endpoint) {
							state=3;
						}
					}
				case 1:
					endpoint=Math.min(1, endpoint+gsp);
				break;
			}
			texpoint+=gsp;
			//本幹を近似する楕円を作る
			upvec.set(m.e[4], m.e[5], m.e[6]);
			sx=(float)Math.sqrt(m.e[0]*m.e[0]+m.e[1]*m.e[1]+m.e[2]*m.e[2]);
			sy=(float)Math.sqrt(m.e[4]*m.e[4]+m.e[5]*m.e[5]+m.e[6]*m.e[6]);
			sz=(float)Math.sqrt(m.e[8]*m.e[8]+m.e[9]*m.e[9]+m.e[10]*m.e[10]);
			sp.set(m.e[12],m.e[13],m.e[14]);
			ep.set(0,0,length).transform(m);
			final Vector3D dv=tmpv1.set(ep).sub(mvpp);
			final float len=dv.length();//スプリングの伸び
			// Spring step: dt 0.1, spd0 0.5, spd1 2 and a stretch of 1 give spd 0.25, so mvpp
			// moves 0.25 units toward the tip. It snaps to the tip once the gap is within one
			// step.
			float spd=dt*(spd0+spd1*len);//CurveSpeed
			//伸ばす
			if (len<=spd) {
				mvpp.set(ep);
			} else {
				mvpp.add(dv.scale(spd/len));
			}
			llen=len;
			pp.set(mvpp);
			//回転する
			tmpv1.set( (pp.x+sp.x)*0.5f, (pp.y+sp.y)*0.5f, (pp.z+sp.z)*0.5f );
			// Plane perpendicular to sp→pp through their midpoint. Where it meets the sp–ep line,
			// relative to the midpoint, becomes the bend offset, capped at length/2.
			p_1.setParam(pp.x-sp.x,pp.y-sp.y,pp.z-sp.z,tmpv1.x,tmpv1.y,tmpv1.z);
			p_1.getIntersection(sp, ep, tmpv2);//0.5からのベクトル
			tmpv2.sub(tmpv1);
			//長さの補正
			float alen=tmpv2.length();
			if (alen>length*0.5f) {
				tmpv2.scale(length*0.5f/alen);
			}
			// A tension of 0 puts the control point on the midpoint, which makes the Bezier a
			// straight line.
			tmpv2.scale(tension*2);//テンション補正
			ep.set(tmpv2).add(tmpv1);//最終補間点を設定する
			time=-1;//時間のキャッシュをリセット
		}
		@Override
		public void updateState(float t) {
			final Matrix m=tmpm1.init();
			final float sw=(topw+(endw-topw)*t);
			final float sh=(toph+(endh-toph)*t);
			final float _sx=sw*sx;
			final float _sy=sh*sy;
			final float _sz=(sw+sh)*0.5f*sz;
			//2次ベジエ
			float t2=t*t;
			float B1= 1f-2f*t+t2;
			float B2=      2f*(t-t2);
			float B3=               t2;
			m.e[12]=B1*sp.x+B2*ep.x+B3*pp.x;
			m.e[13]=B1*sp.y+B2*ep.y+B3*pp.y;
			m.e[14]=B1*sp.z+B2*ep.z+B3*pp.z;
			//微分
			B1=-2f+2f*t;
			B2= 2f-4f*t;
			B3= 2f*t  ;
			Vector3D zv=tmpv1.set(             B1*sp.x+B2*ep.x+B3*pp.x,
																B1*sp.y+B2*ep.y+B3*pp.y,
																B1*sp.z+B2*ep.z+B3*pp.z).normalize();
			Vector3D.cross(zv, upvec, tmpv2).normalize();
			Vector3D.cross(tmpv2, zv, upvec);
			m.e[0]=tmpv2.x*_sx;
			m.e[1]=tmpv2.y*_sx;
			m.e[2]=tmpv2.z*_sx;
			m.e[4]=upvec.x*_sy;
			m.e[5]=upvec.y*_sy;
			m.e[6]=upvec.z*_sy;
			// The Z axis points against the tangent and is scaled by the mean of width and height
			// times sz.
			m.e[8]=-zv.x*_sz;
		m.e[9]=-zv.y*_sz;
		m.e[10]=-zv.z*_sz;
		}
		@Override
		public Vector3D getPos(float t, Vector3D v) {
			final float t2=t*t;
			final float B1= 1f-2f*t+t2;
			final float B2=      2f*(t-t2);
			final float B3=               t2;
			v.x=B1*sp.x+B2*ep.x+B3*pp.x;
			v.y=B1*sp.y+B2*ep.y+B3*pp.y;
			v.z=B1*sp.z+B2*ep.z+B3*pp.z;
			return v;
		}
		@Override
		public Vector3D interpolateVec(Vector3D t1, Vector3D t2, float t, Vector3D v) {
			float it=1f-t;
			v.x=it*t1.x+t*t2.x;
			v.y=it*t1.y+t*t2.y;
			v.z=it*t1.z+t*t2.z;
			return v;
		}
		@Override
		public float getSize(float t) {//small diameter
			return (topw+(endw-topw)*t)*Math.min(sx, sy);
		}

		@Override
		public Vector3D getSize(Vector3D v) {
			final float sw=(topw+(endw-topw)*time);
			final float sh=(toph+(endh-toph)*time);
			return v.set(sx*sw,sy*sh,(sw+sh)*0.5f*sz);
		}
		@Override
		public Rect3D getBounds(Rect3D r) {
			r.x=Math.min(sp.x, Math.min(ep.x, pp.x));
			r.y=Math.min(sp.y, Math.min(ep.y, pp.y));
			r.z=Math.min(sp.z, Math.min(ep.z, pp.z));
			r.r=(Math.max(sp.x, Math.max(ep.x, pp.x))-r.x)*0.5f;
			r.s=(Math.max(sp.y, Math.max(ep.y, pp.y))-r.y)*0.5f;
			r.t=(Math.max(sp.z, Math.max(ep.z, pp.z))-r.z)*0.5f;
			r.x+=r.r;
			r.y+=r.s;
			r.z+=r.t;
			float s=KMath.min(topw, toph, endw, endh);
			r.r+=s;
			r.s+=s;
			r.t+=s;
			return r;
		}
	}
	/**
	 * A recorded path position together with its unit Z direction and its distance to the
	 * following sample.
	 */
	static class Sample extends Vector3D {
		float vx, vy, vz;
		float tonext;
	}
	//自前でベジエ曲線を生成する方式
	public class Motion2 extends Motion1 {
		/**
		 * Keeps the emitter's recent path: at most 30 samples, taken every sampling time units. pp
		 * is placed length back along that path.
		 */
		final Sample[] sam=new Sample[30];
		int snum=0;
		float sampling=0.025f;
		float next=0;
		float stime=0;
		Plane pl=new Plane();
		public Motion2() {}
		@Override
		public void start(Matrix m) {
			super.start(m);
			snum=0;
			next=0;
			stime=0;
			sampling(m, stime);
		}
		@Override
		public int getDivide(int lod) {
			// Gives 0 segments when no path exists or the live length is under 0.1, and a fixed 12
			// otherwise.
			return snum<1||llen<0.1f?0:12;
		}

		final Vector3D fup=new Vector3D();
		boolean firsttime;
		@Override
		public void setTime(float t) {
			super.setTime(t);
			if (firsttime) {
				//次のフレームでtime==-1になるため
				fup.set(upvec);
				firsttime=false;
			}
		}
		/**
		 * A position within √0.005 (about 0.07) of the newest sample replaces it instead of being
		 * appended. When all 30 slots are used, the oldest Sample object is rotated to the end and
		 * reused.
		 */
		void sampling(Matrix m, float t0) {
			if (snum>0&&Vector3D.lengthSq(sam[snum-1].x-m.e[12], sam[snum-1].y-m.e[13], sam[snum-1].z-m.e[14])<0.005f) {
				snum--;
			} else if (snum>=sam.length) {//リングバッファのつもり
				final Sample tmp=sam[0];
				System.arraycopy(sam, 1, sam, 0, sam.length-1);
				sam[sam.length-1]=tmp;
				snum=sam.length-1;
			}
			if (sam[snum]==null) sam[snum]=new Sample();
			sam[snum].set(m.e[12], m.e[13], m.e[14]);
			tmpv1.set(m.e[8],m.e[9],m.e[10]).normalize();
			sam[snum].vx=tmpv1.x;
			sam[snum].vy=tmpv1.y;
			sam[snum].vz=tmpv1.z;
			next=t0+sampling;
			if (snum>0) sam[snum-1].tonext=Vector3D.hypot(sam[snum],sam[snum-1]);
			snum++;
		}

		@Override
		public void update(Matrix m, float dt) {
			//処理の遅延
			firsttime=false;
			final float gsp=dt*growspd/length;
			switch(state) {
				case 0: return;
				case 2:
					endpoint=Math.max(endpoint-gsp, beginpoint);
					if (beginpoint>=endpoint) {
						state=3;
					}
					upvec.set(fup);
					return;
				case 3: return;
				case 1: endpoint=1;break;
			}

			texpoint+=gsp;
			//本幹を近似する楕円を作る
			upvec.set(m.e[4], m.e[5], m.e[6]);
			sx=(float)Math.sqrt(m.e[0]*m.e[0]+m.e[1]*m.e[1]+m.e[2]*m.e[2]);
			sy=(float)Math.sqrt(m.e[4]*m.e[4]+m.e[5]*m.e[5]+m.e[6]*m.e[6]);
			sz=(float)Math.sqrt(m.e[8]*m.e[8]+m.e[9]*m.e[9]+m.e[10]*m.e[10]);
			sp.set(m.e[12],m.e[13],m.e[14]);
			ep.set(0,0,length).transform(m);//本来の先端位置
			stime+=dt;
			if (stime>=next) {
				sampling(m, stime);
			}
			//samplingした点を前提に円を作る
			llen=getPointFromEnd(length, pp, tmpv1);//近似円上で中心線の末端点

			tmpv2.set(pp).add(sp).scale(0.5f);//円上の点と原点の中点
			tmpv3.set(pp).sub(sp);//90度上の接線
			p_1.setParam(tmpv3, tmpv2);
			// The ray from sp along the unscaled Z column meets the plane through the midpoint of
			// sp and pp, perpendicular to them. The parameter is clamped to ±3 Z-column lengths
			// before placing the control point ep.
			float t=p_1.getIntersectTime(sp, tmpv2.set(m.e[8],m.e[9],m.e[10]));
			t=KMath.clamp(t, -3f, 3f);
			ep.set(tmpv2.scale(t).add(sp));
			time=-1;//時間のキャッシュをリセット
			firsttime=true;
		}
		float totalLength() {
			float len=0;
			for (int l=0, s=snum; l<s; l++) len+=sam[l].tonext;
			return len;
		}
		/**
		 * Walks from the newest sample toward the oldest, summing gaps. Example with gaps of 0.4
		 * and p = 1: the sums run 0.4, 0.8, then 1.2, so the point lies with weight w = (1 -
		 * 0.8)/0.4 = 0.5 between sam[snum-3] and sam[snum-4]. A path shorter than p yields the
		 * oldest sample and the summed length. At least one sample must exist.
		 */
		float getPointFromEnd(float p, Vector3D x, Vector3D v) {
			float len=0;
			if (p<=0) {
				Sample s=sam[snum-1];
				x.set(s);
				v.set(s.vx,s.vy,s.vz);
				return 0;
			}
			for (int l=snum-2; l>=0; l--) {
				Sample s=sam[l];
				if (len+s.tonext>=p) {
					float w=(p-len)/s.tonext;
					Vector3D.interpolate(sam[l+1], s, w, x);
					Vector3D.interpolate(sam[l+1].vx,sam[l+1].vy,sam[l+1].vz,s.vx,s.vy,s.vz,w,v);
					return p;
				}
				len+=s.tonext;
			}
			x.set(sam[0]);
			v.set(sam[0].vx,sam[0].vy,sam[0].vz);
			return len;
		}
	}
	//自前でベジエ曲線を生成する方式
	public class Motion3 extends Motion1 {
		public Motion3() {}
		@Override
		public void end() {
			state=2;
		}
		@Override
		public void update(Matrix m, float dt) {
			//処理の遅延
			final float gsp=dt*growspd/length;
			switch(state) {
				case 1:
					endpoint=Math.min(1, endpoint+gsp);
					break;
				case 2:
					endpoint=Math.max(endpoint-gsp, beginpoint);
					if (beginpoint==endpoint) {
						state=3;
					}
			break;
			}
			texpoint+=gsp;

			//本幹を近似する楕円を作る
			upvec.set(m.e[4], m.e[5], m.e[6]);
			sx=(float)Math.sqrt(m.e[0]*m.e[0]+m.e[1]*m.e[1]+m.e[2]*m.e[2]);
			sy=(float)Math.sqrt(m.e[4]*m.e[4]+m.e[5]*m.e[5]+m.e[6]*m.e[6]);
			sz=(float)Math.sqrt(m.e[8]*m.e[8]+m.e[9]*m.e[9]+m.e[10]*m.e[10]);

			sp.set(m.e[12],m.e[13],m.e[14]);
			ep.set(0,0,-length).transform(m);
			final Vector3D dv=tmpv1.set(ep).sub(mvpp);
			final float len=dv.length();//スプリングの伸び
			float spd=dt*(spd0+spd1*len);//CurveSpeed
			//伸ばす
			if (len<=spd) {
				mvpp.set(ep);
			} else {
				mvpp.add(dv.scale(spd/len));
			}
			llen=len;
			pp.set(mvpp);
			//回転する
			tmpv1.set( (pp.x+sp.x)*0.5f, (pp.y+sp.y)*0.5f, (pp.z+sp.z)*0.5f );
			p_1.setParam(pp.x-sp.x,pp.y-sp.y,pp.z-sp.z,tmpv1.x,tmpv1.y,tmpv1.z);
			p_1.getIntersection(sp, ep, tmpv2);//0.5からのベクトル
			tmpv2.sub(tmpv1);
			//長さの補正
			float alen=tmpv2.length();
			if (alen>length*0.5f) {
				tmpv2.scale(length*0.5f/alen);
			}
			tmpv2.scale(tension*2);//テンション補正

			ep.set(tmpv2).add(tmpv1);//最終補間点を設定する
			time=-1;//時間のキャッシュをリセット
		}
	}
	/**
	 * Keeps the full span visible and grows or shrinks the whole curve by scaling sx, sy and sz
	 * with wwscale.
	 */
	public class Motion4 extends Motion1 {
		float wwscale=1;
		public Motion4() {}
		@Override
		public void start(Matrix m) {
			super.start(m);
			wwscale=0;
			endpoint=1;//終点は依存しない
		}
		@Override
		public void update(Matrix m, float dt) {
			//処理の遅延 先端依存の処理
			final float gsp=dt*growspd/length;
			switch(state) {
				case 1:
					// The clamp lifts wwscale to at least 0.01 on the first grow step. At 0.0128
					// per frame it reaches 1 after about 78 frames, and in state 2 it falls to 0
					// and then sets state 3.
					wwscale=KMath.clamp(wwscale+gsp, 1e-2f, 1);
					break;
				case 2:
					wwscale=Math.max(0, wwscale-gsp);
					if (wwscale==0) state=3;
					break;
			}
			texpoint+=gsp;
			endpoint=1;
			//本幹を近似する楕円を作る
			upvec.set(m.e[4], m.e[5], m.e[6]);
			//wwscaleで全体を修正しているので、ベクトルの修正も
			sx=(float)Math.sqrt(m.e[0]*m.e[0]+m.e[1]*m.e[1]+m.e[2]*m.e[2])*wwscale;
			sy=(float)Math.sqrt(m.e[4]*m.e[4]+m.e[5]*m.e[5]+m.e[6]*m.e[6])*wwscale;
			sz=(float)Math.sqrt(m.e[8]*m.e[8]+m.e[9]*m.e[9]+m.e[10]*m.e[10])*wwscale;

			sp.set(m.e[12],m.e[13],m.e[14]);
			ep.set(0,0,length).transform(m);
			final Vector3D dv=tmpv1.set(ep).sub(mvpp);
			final float len=dv.length();//スプリングの伸び
			float spd=dt*(spd0+spd1*len);//CurveSpeed
			//伸ばす
			if (len<=spd) {
				mvpp.set(ep);
			} else {
				mvpp.add(dv.scale(spd/len));
			}
			llen=len;
			pp.set(mvpp);
			//回転する
			tmpv1.set( (pp.x+sp.x)*0.5f, (pp.y+sp.y)*0.5f, (pp.z+sp.z)*0.5f );
			p_1.setParam(pp.x-sp.x, pp.y-sp.y, pp.z-sp.z,
										tmpv1.x, tmpv1.y, tmpv1.z);
			p_1.getIntersection(sp, ep, tmpv2);//0.5からのベクトル
			tmpv2.sub(tmpv1);
			//長さの補正
			float alen=tmpv2.length();
			if (alen>length*0.5f) {
				tmpv2.scale(length*0.5f/alen);
			}
			tmpv2.scale(tension*2);//テンション補正
			ep.set(tmpv2).add(tmpv1);//最終補間点を設定する
			time=-1;//時間のキャッシュをリセット
		}
	}
}
