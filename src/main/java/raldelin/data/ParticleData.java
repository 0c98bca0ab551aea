/*
 * Holds one particle effect: a model name, a table of nine material keyframes, a blend value and a
 * list of elements, each with a route, a time span and a placement. updateParams derives the data
 * that is not stored: interpolation tables, element matrices, the latest end time and a cubic
 * bounding box. readExternal calls it at the end, and code that edits fields directly must call it
 * again before using motion, bounds or materials. The stream holds the model name, the material
 * list, blend, the element count with its high bit set, each element, and then four zero ints.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;

public class ParticleData implements Externalizable, ResourceContent {
	/**
	 * Number of material keyframes, placed evenly at frames 0, 1/8, 2/8 … 1.
	 */
	public static final int MATNUM = 9;
	public static final int serialVersionUID = 1;

	private static final float PI = (float) Math.PI;

	public String view = "";
	public MaterialList matlist = new MaterialList();
	public int blend;
	public int elmnum = 0;
	public Element[] elms = new Element[0];
	/**
	 * Largest element end time, truncated to int; rebuilt by updateParams.
	 */
	public int allend ;
	/**
	 * Cube around all element paths, rebuilt by updateParams and returned by getBounds.
	 */
	Rect3D bounds = new Rect3D();

	/**
	 * Set by contentUpdate event 1 or by setResource; getModel returns null while it is unset.
	 */
	Resource ref;

	/**
	 * Copies into a new array one slot longer on each call, so elms.length equals elmnum after an
	 * add.
	 */
	public void addElement(Element e) {
		Element[] old = elms;
		elms = new Element[elmnum + 1];
		for (int i = 0; i < elmnum; i++) {
			elms[i] = old[i];
		}
		elms[elmnum++] = e;
	}

	/**
	 * Matches by identity and removes only the first match by shifting later elements left; the
	 * array keeps its length, so loops must stop at elmnum.
	 */
	public void deleteElement(Element e) {
		int index = -1;
		for (int i = 0; i < elmnum; i++) {
			if (elms[i] == e) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			for (int i = index; i < elmnum - 1; i++) {
				elms[i] = elms[i + 1];
			}
			elmnum--;
		}
	}

	@Override
	public void contentUpdate(int event, Resource r) {
		switch(event){
		case 1:
			ref = r;
			break;
		}
	}
	
	public void setResource(Resource r){
		ref = r;
	}

	public void updateParams() {
		allend = 0;
		Vector3D v = new Vector3D();
		// Starts from a fixed box that each element's expandBounds then grows.
		bounds.set(0, 0, 0, -1000,-1000,-1000);
		matlist.updateParams();
		for (int i = 0; i < elmnum; i++) {
			elms[i].updateParams();
			elms[i].expandBounds(bounds,v);
			allend = (int) Math.max(elms[i].end, allend);
		}
		bounds.centering();
		// The largest of the three extents is applied to all of them, so the box becomes a cube
		// around its centre.
		float w = Math.max(bounds.r,Math.max(bounds.s,bounds.t));
		bounds.t = bounds.s = bounds.r = w;
	}

	public KGLModel getModel() {
		return ref != null ? KGLModel.fromResource(ref.getResource(view)) : null;
	}
	
	public Rect3D getBounds() {
		return bounds;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(view);
		matlist.writeExternal(out);
		out.writeInt(blend);
		// The high bit flags the count; three elements are written as 0x80000003 and readExternal
		// masks the flag off.
		out.writeInt(elmnum | 0x80000000);
		for (int i = 0; i < elmnum; i++) {
			elms[i].writeExternal(out);
		}
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		view = in.readUTF();
		matlist.readExternal(in);
		blend = in.readInt();
		// After masking, the count cannot be negative, so only counts above 5000 are rejected
		// here.
		elmnum = in.readInt() & 0x7fffffff;
		if (elmnum < 0 || elmnum > 5000) {
			throw new IOException("tabun version different");
		}
		elms = new Element[elmnum];
		for (int i = 0; i < elmnum; i++) {
			elms[i] = new Element();
			elms[i].readExternal(in);
		}
		// Reads the four padding ints that writeExternal appends, keeping the stream aligned.
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();

		// Rebuilds routes, matrices, interpolation tables and bounds, none of which are stored.
		updateParams();
	}

	
	public static class MaterialList {

		/**
		 * For each channel group, marks which keyframes are active; the constructor turns on the
		 * first and last.
		 */
		public final boolean[] hascol = new boolean[MATNUM];
		public final boolean[] hasrot = new boolean[MATNUM];
		public final boolean[] hassize = new boolean[MATNUM];
		public final boolean[] hastexfrm = new boolean[MATNUM];
		public final Material[] ma = new Material[MATNUM];

		/**
		 * Per-segment lookup tables, one triple for each channel group: previous active key, next
		 * active key and the reciprocal of their distance in t.
		 */
		final Material[] c1 = new Material[MATNUM];
		final Material[] c2 = new Material[MATNUM];
		final float[] ciw = new float[MATNUM];
		final Material[] r1 = new Material[MATNUM];
		final Material[] r2 = new Material[MATNUM];
		final float[] riw = new float[MATNUM];
		final Material[] s1 = new Material[MATNUM];
		final Material[] s2 = new Material[MATNUM];
		final float[] siw = new float[MATNUM];
		final Material[] t1 = new Material[MATNUM];
		final Material[] t2 = new Material[MATNUM];
		final float[] tiw = new float[MATNUM];

		public MaterialList() {
			for (int i = 0; i < MATNUM; i++) {
				ma[i] = new Material();
				ma[i].frame = i / (float) (MATNUM - 1);
			}
			hascol[MATNUM - 1] = hascol[0] = true;
			hasrot[MATNUM - 1] = hasrot[0] = true;
			hassize[MATNUM - 1] = hassize[0] = true;
			hastexfrm[MATNUM - 1] = hastexfrm[0] = true;
			ma[MATNUM-1].R = ma[MATNUM-1].G = ma[MATNUM-1].B = 0;
			updateParams();
		}

		public void updateParams() {
			updatePreArea(hascol, c1, c2, ciw);
			updatePreArea(hasrot, r1, r2, riw);
			updatePreArea(hassize, s1, s2, siw);
			updatePreArea(hastexfrm, t1, t2, tiw);
		}

		/**
		 * Walks the keyframes and, at each active one, fills every segment since the previous
		 * active key. Example: active at 0, 4 and 8 gives w = 1/(4/8) = 2 for segments 0–3 (ma[0]
		 * to ma[4]) and for segments 4–7 (ma[4] to ma[8]).
		 */
		void updatePreArea(boolean[] has, Material[] m1, Material[] m2, float[] iw) {
			int c = 0;
			for (int i = 1; i < MATNUM; i++) {
				if (has[i]) {
					float w = 1 / ((i - c) / (float) (MATNUM - 1));
					for (int j = c; j < i; j++) {
						m1[j] = ma[c];
						m2[j] = ma[i];
						iw[j] = w;
					}
					c = i;
				}
			}
			m1[MATNUM - 1] = ma[MATNUM - 1];
			m2[MATNUM - 1] = ma[MATNUM - 1]; // never used
			iw[MATNUM - 1] = 1f;
		}

		/**
		 * Out-of-range t copies an end keyframe. Otherwise segment i = floor(t·8) and w = (t −
		 * frame of previous key)·iw. Example: keys 0 and 4 with t = 0.3 gives i = 2, w = 0.3·2 =
		 * 0.6, so R = R0 + 0.6·(R4 − R0). Each channel group uses its own tables, so colour and
		 * size can follow different keyframes.
		 */
		public Material interpolate(final float t, final Material m) {
			if (t <= 0) {
				return m.set(ma[0]); // tekitou
			} else if (t >= 1) {
				return m.set(ma[MATNUM - 1]);
			}

			final int i = (int) (t * (MATNUM - 1));
			Material m1, m2;
			{
				m1 = c1[i];
				m2 = c2[i];
				final float w = (t - m1.frame) * ciw[i];
				m.R = m1.R + (m2.R - m1.R) * w;
				m.G = m1.G + (m2.G - m1.G) * w;
				m.B = m1.B + (m2.B - m1.B) * w;
				m.A = m1.A + (m2.A - m1.A) * w;
				m.L = m1.L + (m2.L - m1.L) * w;
			}
			{
				m1 = r1[i];
				m2 = r2[i];
				final float w = (t - m1.frame) * riw[i];
				m.rot = m1.rot + (m2.rot - m1.rot) * w;
			}
			{
				m1 = s1[i];
				m2 = s2[i];
				final float w = (t - m1.frame) * siw[i];
				m.size = m1.size + (m2.size - m1.size) * w;
			}
			{
				m1 = t1[i];
				m2 = t2[i];
				final float w = (t - m1.frame) * tiw[i];
				m.texfrm = m1.texfrm + (m2.texfrm - m1.texfrm) * w;
			}

			return m;
		}

		/**
		 * Writes each keyframe followed by its four flags; the table is rebuilt only when the
		 * owner calls updateParams.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			for (int i = 0; i < MATNUM; i++) {
				ma[i].writeExternal(out);

				out.writeBoolean(hascol[i]);
				out.writeBoolean(hasrot[i]);
				out.writeBoolean(hassize[i]);
				out.writeBoolean(hastexfrm[i]);
			}
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			for (int i = 0; i < MATNUM; i++) {
				ma[i].readExternal(in);
				hascol[i] = in.readBoolean();
				hasrot[i] = in.readBoolean();
				hassize[i] = in.readBoolean();
				hastexfrm[i] = in.readBoolean();
			}
		}
	}

	public static class Material {
		public float R = 1; // RGB
		public float G = 1;
		public float B = 1;
		public float A = 1; // alpha
		/**
		 * L mixes the light factor toward 1 in lighting.
		 */
		public float L = 0; // kasenkei
		public float rot = 0; // radian rotate
		public float size = 0.02f; 
		public float texfrm = 0;
		
		/**
		 * Keyframe position in 0..1, set by the MaterialList constructor; it is neither copied by
		 * set nor serialized.
		 */
		float frame;
		
		public Material set(Material m) {
			R = m.R;
			G = m.G;
			B = m.B;
			A = m.A;
			L = m.L;
			rot = m.rot;
			size = m.size;
			texfrm = m.texfrm;
			return this;
		}
		
		/**
		 * Each channel is multiplied by c + (1 − c)·L, so L = 0 applies the light fully and L = 1
		 * leaves the colour unchanged. Example: r = 0.5, L = 0.5 multiplies R by 0.75.
		 */
		public void lighting(float r, float g, float b) {
			R *= r+(1-r)*L;
			G *= g+(1-g)*L;
			B *= b+(1-b)*L;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			// Channels are quantized to 0..255. A value of 1.0 becomes byte −1, which readExternal
			// masks back to 255.
			out.writeByte((byte) (R * 255f));
			out.writeByte((byte) (G * 255f));
			out.writeByte((byte) (B * 255f));
			out.writeByte((byte) (A * 255f));
			out.writeByte((byte) (L * 255f));
			out.writeShort(0);
			out.writeFloat(rot);
			out.writeFloat(size);
			// texfrm keeps one decimal digit: 2.37 is stored as 23 and read back as 2.3.
			out.writeShort((short)(texfrm*10));
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			R = (0xff & in.readByte()) / 255f;
			G = (0xff & in.readByte()) / 255f;
			B = (0xff & in.readByte()) / 255f;
			A = (0xff & in.readByte()) / 255f;
			L = (0xff & in.readByte()) / 255f;
			in.readShort();
			rot = in.readFloat();
			size = in.readFloat();
			texfrm = in.readShort()*0.1f;
		}

	}

	public static class Element {
		public byte routeid;
		public float width;
		public float height;
		public byte pow;
		public float start;
		public float end;
		public float x, y, z; 
		public float h, p, b;
		public float rotscale;

		public ParticleRoute route;
		public final Matrix mat = new Matrix();
		public float iw;

		/**
		 * Builds the element's placement as a translation to (x,y,z), a fixed −90° pitch, then
		 * heading/pitch/bank from degrees with pitch shifted by +90°, and finally a scale that
		 * maps route y through −height and route z through width. Must run before getMotion or
		 * expandBounds, which use route and mat.
		 */
		public void updateParams() {
			route = ParticleRoute.routeAt(routeid);
			iw = 1f / (end - start);
			mat.init();
			mat.translate(x,y,z);
			Quaternion q0 = Quaternion.getHPBQuaternion(0,-PI/2,0,new Quaternion());
			q0.rotate(mat, mat); // どっちでも１８０度間違っているから補正
			Quaternion q = Quaternion.getHPBQuaternion(h/180f*PI,(p/180f+0.5f)*PI,b/180f*PI,new Quaternion());
			q.rotate(mat,mat);
			mat.scale(-height, -height, width);
		}

		/**
		 * Same rotation as in updateParams, without the translation or scale.
		 */
		public Matrix rotmat(final Matrix m) {
			m.init();
			Quaternion q0 = Quaternion.getHPBQuaternion(0,-PI/2,0,new Quaternion());
			q0.rotate(m, m); // どっちでも１８０度間違っているから補正
			Quaternion q = Quaternion.getHPBQuaternion(h/180f*PI,(p/180f+0.5f)*PI,b/180f*PI,new Quaternion());
			q.rotate(m,m);
			return m;
		}
		
		/**
		 * Eases t with pow, takes the route's local point and moves it into effect space with the
		 * element matrix.
		 */
		public Vector3D getMotion(float t, final Vector3D v) {
			return route.getMotion(KMath.kpow(t,pow), v).transform(mat);
		}

		public Vector3D getMotion(float t, final Matrix m, final Vector3D v) {
			return route.getMotion(KMath.kpow(t,pow), v).transform(m);
		}

		/**
		 * Covers the element origin and its path at t = 0.5 and t = 1.
		 */
		void expandBounds(final Rect3D r,final Vector3D tmp) {
			r.expand(x, y, z);
			r.expand(getMotion(.5f,tmp));
			r.expand(getMotion(1f,tmp));
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(routeid);
			out.writeFloat(width);
			out.writeFloat(height);
			out.writeByte(pow);
			// Times are truncated to whole numbers and stored in 16 bits; readExternal masks them
			// as unsigned, so 40000 survives the round trip.
			out.writeShort((int) start);
			out.writeShort((int) end);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(z);
			out.writeFloat(h);
			out.writeFloat(p);
			out.writeFloat(b);
			out.writeFloat(rotscale);
		}
		

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			routeid = in.readByte();
			width = in.readFloat();
			height = in.readFloat();
			pow = in.readByte();
			start = 0xffff & in.readShort();
			end = 0xffff & in.readShort();
			x = in.readFloat();
			y = in.readFloat();
			z = in.readFloat();
			h = in.readFloat();
			p = in.readFloat();
			b = in.readFloat();
			rotscale = in.readFloat();
		}
	}


}
