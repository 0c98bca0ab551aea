/*
 * Describes one light, directional or point, with diffuse color, a hemispheric ambient split into
 * upper and lower colors, a parts color and a packed shadow color. setup derives fvec, the
 * averaged ambient, RR and a Proc strategy for the current type. Every containment, lighting,
 * attenuation and glLight call forwards to that Proc. setup must therefore run again after type,
 * R, lightvec or the ambient colors change; set and readExternal do this themselves.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Displacer;
import raldelin.gfx.GLGraphics;
import raldelin.kwt.KWTColor;

public class LightData implements Externalizable {
	public static final int serialVersionUID = 1;
	
	/**
	 * M and K are attenuation constants used by PointProc.
	 */
	public static final float M = 50.f;
	
	public static final float CUTOFF = 500.f;
	
	public static final float K = 60.f;
	
	public static final int TYPE_DISTANT = 0;
	
	public static final int TYPE_POINT = 1;
	
	public static final int TYPE_SPOT = 2;
	
	public int type = TYPE_DISTANT;
	
	public float R;
	
	public float RR;
	
	/**
	 * Directional lights read this as a normalized direction; point lights read it as the light's
	 * position.
	 */
	public final Vector3D lightvec = new Vector3D(0.1f, -0.7f, 0.5f).normalize();
	
	/**
	 * Light vector in homogeneous form: w is 0 for directional lights and 1 for positional ones.
	 */
	public float[] fvec = new float[4];
	
	public float[] dif = new float[] { 0f, 0f, 0f, 1f };

	public float[] amb = new float[] { 1f, 1f, 1f, 1f };
	
	public float[] amb_up = new float[] { 1f, 1f, 1f, 1f };
	
	public float[] amb_down = new float[] { 1f, 1f, 1f, 1f };
	
	public float fo, fo2;
	
	public int shadowcolor = 0xC1C1C1FF;
	
	public float pr = 1f, pg = 1f, pb = 1f;
	
	Proc proc;

	private final Vector3D v3_1 = new Vector3D();
	
	public LightData() {
		setup();
	}
	
	public LightData(Vector3D v) {
		lightvec.set(v).normalize();
		setup();
	}
	
	/**
	 * ambient() copies d.amb into both the upper and lower colors, so the source's split between
	 * them is not kept; shadowcolor is not copied.
	 */
	public void set(LightData d) {
		type = d.type;
		R = d.R;
		RR = d.RR;
		lightvec.set(d.lightvec);
		diffuse(d.dif[0], d.dif[1], d.dif[2]);
		ambient(d.amb[0], d.amb[1], d.amb[2]);
		partscolor(d.pr, d.pg, d.pb);
		setup();
	}
	
	public void setup() {
		// A directional light stores the negated direction, pointing toward the light.
		if (type == TYPE_DISTANT) {
			fvec[0] = -lightvec.x;
			fvec[1] = -lightvec.y;
			fvec[2] = -lightvec.z;
			fvec[3] = 0f;
		} else {
			fvec[0] = lightvec.x;
			fvec[1] = lightvec.y;
			fvec[2] = lightvec.z;
			fvec[3] = 1f;
		}

		for (int l = 0; l < 3; l++) {
			// Plain ambient is the mean of the upper and lower colors, floored at 0; upper 1 and
			// lower 0.2 give 0.6.
			amb[l] = Math.max(0f, (amb_up[l] + amb_down[l]) * 0.5f);
		}

		RR = R * R;

		// A new Proc is built on every call. TYPE_SPOT and unknown types fall to DirectionProc.
		// PointProc reads R in its constructor, so R must be set before this runs.
		switch (type) {
		case TYPE_DISTANT:
			proc = new DirectionProc();
			break;
		case TYPE_POINT:
			proc = new PointProc();
			break;
		default:
			proc = new DirectionProc();
		}
	}

	public void diffuse(float r, float g, float b) {
		dif[0] = r;
		dif[1] = g;
		dif[2] = b;
	}

	public void ambient(float r, float g, float b) {
		amb_up[0] = amb_down[0] = r;
		amb_up[1] = amb_down[1] = g;
		amb_up[2] = amb_down[2] = b;
	}

	public void partscolor(float r, float g, float b) {
		pr = r;
		pg = g;
		pb = b;
	}

	/**
	 * Only xyz of fvec are replaced, keeping w, and unlike setup the components are not negated.
	 */
	public void displace(Displacer d) {
		d.displaceVec(v3_1.set(lightvec));
		fvec[0] = v3_1.x;
		fvec[1] = v3_1.y;
		fvec[2] = v3_1.z;
	}

	public Vector3D ambLighting(Vector3D n, Vector3D out) {
		// The weight comes from the normal's y: n.y = -1 gives all upper ambient, n.y = 1 gives
		// all lower ambient, and 0 gives half of each.
		float w = Math.max(0, Math.min(1, -n.y * 0.5f + 0.5f));
		float iw = 1f - w;
		out.x = Math.min(1f, amb_up[0] * w + amb_down[0] * iw);
		out.y = Math.min(1f, amb_up[1] * w + amb_down[1] * iw);
		out.z = Math.min(1f, amb_up[2] * w + amb_down[2] * iw);
		return out;
	}

	public boolean contains(Vector3D v) {
		return contains(v.x, v.y, v.z);
	}

	public boolean contains(float x, float y, float z) {
		return proc.contains(x, y, z);
	}

	public boolean contains(Rect3D r) {
		return proc.contains(r);
	}

	public float lighting0(Vector3D p, Vector3D n, float scope, float diff, float lumi, Vector3D out) {
		return proc.lighting0(p, n, scope, diff, lumi, out);
	}

	public float lighting(Vector3D p, Vector3D n, float diff, float lumi, Vector3D out) {
		return proc.lighting(p, n, diff, lumi, out);
	}

	public float getAttenuated(Rect3D r) {
		return proc.getAttenuated(r);
	}

	public void glLight(int id, GLGraphics g) {
		proc.glLight(id, g);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		lightvec.writeExternal(out);
		out.writeByte(type);
		for (int l = 0; l < 3; l++) {
			out.writeFloat(dif[l]);
			out.writeFloat(amb_up[l]);
			out.writeFloat(amb_down[l]);
		}
		out.writeFloat(R);
		// Parts color is packed into an int and read back as bytes divided by 255, so it keeps
		// only 1/255 steps.
		out.writeInt(new KWTColor(pr, pg, pb).getInt());
		out.writeInt(shadowcolor);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		lightvec.readExternal(in);
		type = in.readByte();
		for (int l = 0; l < 3; l++) {
			dif[l] = in.readFloat();
			amb_up[l] = in.readFloat();
			amb_down[l] = in.readFloat();
		}
		R = in.readFloat();
		KWTColor c = new KWTColor(in.readInt());
		pr = (c.r & 0xff) / 255.f;
		pg = (c.g & 0xff) / 255.f;
		pb = (c.b & 0xff) / 255.f;
		shadowcolor = in.readInt();
		// Rebuilds the derived fields that are not serialized.
		setup();
	}
	
	/**
	 * Per-type lighting strategy; it reads the enclosing light's fields directly.
	 */
	abstract class Proc {
		abstract boolean contains(float x, float y, float z);

		abstract boolean contains(Rect3D r);

		abstract float lighting0
			(Vector3D p, Vector3D n, float scope, float diff, float lumi, Vector3D out);

		abstract float lighting(Vector3D p, Vector3D n, float diff, float lumi, Vector3D out);
		
		abstract void glLight(int id, GLGraphics g);
		
		abstract float getAttenuated(Rect3D r);
	}
	
	class DirectionProc extends Proc {
		@Override
		boolean contains(float x, float y, float z) {
			return true;
		}

		@Override
		boolean contains(Rect3D r) {
			return true;
		}

		@Override
		float lighting0
		(Vector3D p, Vector3D n, float scope, float diff, float lumi, Vector3D out)
		{
			// Softens the diffuse term by averaging the cosine at cost, cost + scope and cost -
			// scope, each floored at 0 and folded above 1 (1.2 becomes 0.8). With cost 0.5 and
			// scope 0.3 this gives (0.5 + 0.8 + 0.2) * 0.33334, about 0.5. Each output channel is
			// clamped to 1.
			float dot = -lightvec.dot(n);
			float cost = dot * diff;
			float c2 = Math.max(0, cost + scope);
			if (c2 > 1f) { c2 = 2f - c2; }
			float c3 = Math.max(0, cost - scope);
			if (c3 > 1f) { c3 = 2f - c3; }
			cost = (Math.max(0, cost) + c2 + c3) * 0.33334f;
			out.x = Math.min(1f, out.x + (cost * dif[0] + amb[0] + lumi));
			out.y = Math.min(1f, out.y + (cost * dif[1] + amb[1] + lumi));
			out.z = Math.min(1f, out.z + (cost * dif[2] + amb[2] + lumi));
			return dot;
		}

		@Override
		float lighting(Vector3D p, Vector3D n, float diff, float lumi, Vector3D out) {
			float dot = -lightvec.dot(n);
			// Unlike lighting0, neither the weight nor out is clamped, and diffuse is added only
			// when the surface faces the light (dot > 0).
			float w = -n.y * 0.5f + 0.5f;
			float iw = 1f - w;
			if (dot > 0) {
				float cost = dot * diff;
				out.x += cost * dif[0] + amb_up[0] * w + amb_down[0] * iw + lumi;
				out.y += cost * dif[1] + amb_up[1] * w + amb_down[1] * iw + lumi;
				out.z += cost * dif[2] + amb_up[2] * w + amb_down[2] * iw + lumi;
			} else {
				out.x += amb_up[0] * w + amb_down[0] * iw + lumi;
				out.y += amb_up[1] * w + amb_down[1] * iw + lumi;
				out.z += amb_up[2] * w + amb_down[2] * iw + lumi;
			}
			return dot;
		}

		@Override
		void glLight(int id, GLGraphics g) {
		}

		@Override
		float getAttenuated(Rect3D r) {
			return 1f;
		}
	}
    
	class PointProc extends Proc {
		PointProc() {
			// attenuation coefficients derived from the light radius
			fo = 440f / (M * R * R + R);
			// With R = 10: fo = 440 / 5010 ≈ 0.0878 and fo2 ≈ 4.39.
			fo2 = M * fo;
		}

		@Override
		boolean contains(float x, float y, float z) {
			if (Vector3D.hypotSq(lightvec.x, lightvec.y, lightvec.z, x, y, z) < RR) { return true; }
			return false;
		}

		@Override
		boolean contains(Rect3D r) {
			// Uses fvec as the position, so this test follows displace while the point test uses
			// lightvec.
			if (r.getFrontMostDistance(fvec[0], fvec[1], fvec[2]) < R) { return true; }
			return false;
		}

		@Override
		float lighting0
		(Vector3D p, Vector3D n, float scope, float diff, float lumi, Vector3D out)
		{
			return lighting(p, n, diff, lumi, out);
		}

		@Override
		float lighting(Vector3D p, Vector3D n, float diff, float lumi, Vector3D out) {
			Vector3D.velocity(lightvec, p, v3_1);
			float dot = -v3_1.dot(n);
			// v3_1 is not normalized; dot is divided by the distance d1 inside cost.
			float d1 = v3_1.lengthSq();
			if (dot > 0 && d1 < RR) {
				// Squared lengths under 0.1 become a distance of 0.1, which bounds 1/d1 at 10.
				d1 = d1 < 0.1f ? 0.1f : (float)Math.sqrt(d1);
				// The attenuation 1/(K + d*fo + d*d*fo2) is reduced by 0.002 and floored at 0, so
				// far points add nothing.
				float cost = dot * (1f / d1) * diff * Math.max(0.f,
						(1.f / (K + d1*fo + d1*d1*fo2)) - 0.002f);
				out.x += cost * dif[0];
				out.y += cost * dif[1];
				out.z += cost * dif[2];
				return dot;
			}
			// Within the radius, dot is returned even when the surface faces away; outside the
			// radius the result is 0.
			return d1 < RR ? dot : 0;
		}

		@Override
		void glLight(int id, GLGraphics g) {
		}

		@Override
		float getAttenuated(Rect3D r) {
			// Attenuation is measured to the rectangle's x, y, z, with the distance floored at
			// 0.1.
			float d = Math.max(0.1f,
					v3_1.set(lightvec.x - r.x, lightvec.y - r.y, lightvec.z - r.z).length());
			return Math.max(0.f,
					(1.f / (K + d*fo + d*d*fo2)) - 0.002f);
		}

	}
}
