/*
 * Holds the recipe for placing a child model: a resource name, a joint index, a position, a
 * per-axis scale, heading/pitch/bank angles in degrees, and display flags. The getModel overloads
 * load the resource, wrap it in a KGLScriptModel and apply the transform. The four-argument form
 * then either links the child to a source model through a KGLConnection or bakes the source's
 * global matrix into it once. toMatrix computes the same placement as a matrix without building a
 * model. writeExternal and readExternal share a compact byte layout whose field order must match
 * exactly.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLConnection;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.ParticleModel;
import raldelin.io.Resource;
import raldelin.util.Clock;
import raldelin.util.QuantizedClock;
import raldelin.util.ResourceManager;

public class KGLGenerationData implements Externalizable {
	public static final long serialVersionUID = 1465980843528996105L;

	public String view = "";
	public int parts = -1;
	public float sx = 1f, sy = 1f, sz = 1f;
	public float x, y, z;
	public float h, p, b;
	public boolean connect = true;
	public boolean connectvisible;
	public boolean rotfree;
	public boolean lock;
	public boolean edge;
	public int shadow;
	public boolean reference;

	public Vector3D sv;

	/**
	 * Scratch objects shared by every instance; getModel overwrites m_1 and q_1 on each call.
	 */
	static final Vector3D v3_1 = new Vector3D();
	static final Quaternion q_1 = new Quaternion();
	static final Matrix m_1 = new Matrix();


	public void pos(float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public void pos(Vector3D pos) {
		x = pos.x;
		y = pos.y;
		z = pos.z;
	}

	public void add(float _x, float _y, float _z) {
		x += _x;
		y += _y;
		z += _z;
	}


	public void setPosition(Vector3D p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	public void scale(float s) { sz = sy = sx = s; }

	public void hpb(float _hD, float _pD, float _bD) {
		h = _hD;
		p = _pD;
		b = _bD;
	}

	public void sv(float _x, float _y, float _z) {
		if (sv == null) { sv = new Vector3D(); }
		sv.set(_x, _y, _z);
	}

	public KGLScriptModel getModel(KGLScriptModel src, Vector3D poffs, Quaternion qoffs) {
		return getModel(src, poffs, qoffs, null);
	}

	public KGLScriptModel getModel(KGLScriptModel src, Vector3D poffs, Quaternion qoffs, Object subdata) {
		JointModelBase.Joint j = src.getJoint(parts);
		Resource r = ResourceManager.getResource(view);
		if (r == null) { return null; }
		Clock clock = src.getClock();
		// A QuantizedClock is unwrapped to its parent clock before it is handed to the new model.
		if (clock instanceof QuantizedClock) { clock = ((QuantizedClock)clock).getParentClock(); }

		KGLScriptModel sm = null;
		if (r.getContent() instanceof ScriptModelData) {
			sm = new KGLScriptModel();
			sm.setData((ScriptModelData)r.getContent(), subdata);
			sm.setClock(clock);
		}

		// Used when the resource content is not ScriptModelData; a resource that
		// KGLModel.fromResource cannot turn into a model yields null.
		if (sm == null) {
			KGLModel m = KGLModel.fromResource(r);
			if (m == null) { return null; }
			sm = new KGLScriptModel();
			sm.setModel(m);
			sm.setClock(clock);
			if (m instanceof ParticleModel) { ((ParticleModel)m).start(); }
		}

		sm.pos.set(x, y, z);
		if (poffs != null) { sm.pos.add(poffs); }
		sm.scale.set(sx, sy, sz);
		// Degrees are converted to radians (180 becomes pi), and qoffs is then combined into the
		// same rotation.
		Quaternion.getHPBQuaternion(h/180f*3.1415927f, p/180f*3.1415927f, b/180f*3.1415927f, sm.rot);
		if (qoffs != null) { qoffs.synthesize(sm.rot, sm.rot); }

		// With a connection, the child follows src at joint j. Otherwise the parent's global
		// transform, with the joint matrix when one exists, is applied once here.
		if (connect) {
			KGLConnection c = src.createConnection();
			c.src = src;
			c.dst = sm;
			c.srcj = j;
			sm.srcconn = c;
			sm.setConnectVisible(connectvisible);
		} else {
			Matrix m = src.getGlobalMatrix(m_1);
			if (j != null) { m.mult34(j.matrix); }
			// With rotfree, only the translation elements e[12..14] are added, so the parent's
			// rotation and scale do not move the position.
			if (rotfree) {
				sm.pos.add(m.e[12], m.e[13], m.e[14]);
			} else {
				sm.pos.transform(m);
			}
			// Each axis scale is the length of a basis column; columns of length 2, 1, 1 multiply
			// sm.scale by (2, 1, 1).
			float sx = (float)Math.sqrt(m.e[0]*m.e[0] + m.e[1]*m.e[1] + m.e[2]*m.e[2]);
			float sy = (float)Math.sqrt(m.e[4]*m.e[4] + m.e[5]*m.e[5] + m.e[6]*m.e[6]);
			float sz = (float)Math.sqrt(m.e[8]*m.e[8] + m.e[9]*m.e[9] + m.e[10]*m.e[10]);
			m_1.set(m).scale(1f/sx, 1f/sy, 1f/sz);
			sm.scale.mult(sx, sy, sz);
			// The scale is divided out of the copy in m_1 before the rotation is extracted, and
			// q_1 is normalized afterwards.
			Quaternion.fromMatrix(m, q_1); q_1.normalize();
			if (!rotfree) { q_1.synthesize(sm.rot, sm.rot); }
			if (reference) { sm.reference = src; }
		}
		sm.lock = lock;
		sm.setEdge(edge);
		sm.setShadowState(shadow);
		sm.updateMatrix();
		sm.updateBounds();
		return sm;
	}

	/**
	 * Builds a standalone model from the fields alone, with no joint, offset, clock or connection.
	 */
	public KGLScriptModel getModel() {
		return getModel(view);
	}

	public KGLScriptModel getModel(String _view) {
		Resource r = ResourceManager.getResource(_view);
		if (r == null) { return null; }

		KGLScriptModel sm = null;
		if (r.getContent() instanceof ScriptModelData) {
			sm = new KGLScriptModel();
			sm.setData((ScriptModelData)r.getContent());
		}

		if (sm == null) {
			KGLModel m = KGLModel.fromResource(r);
			if (m == null) { return null; }
			sm = new KGLScriptModel();
			sm.setModel(m);
			if (m instanceof ParticleModel) { ((ParticleModel)m).start(); }
		}

		sm.pos.set(x, y, z);
		sm.scale.set(sx, sy, sz);
		Quaternion.getHPBQuaternion(h/180f*3.1415927f, p/180f*3.1415927f, b/180f*3.1415927f, sm.rot);

		sm.srcconn = null;
		sm.updateMatrix();
		sm.updateBounds();
		return sm;
	}

	/**
	 * Takes the position from the translation elements and a single uniform scale from the length
	 * of e[0], e[4], e[8].
	 */
	void set(KGLScriptModel sm, Matrix m) {
		sm.pos.set(m.e[12], m.e[13], m.e[14]);
		Quaternion.fromMatrix(m, sm.rot);
		float s = (float)Math.sqrt(m.e[0]*m.e[0] + m.e[4]*m.e[4] + m.e[8]*m.e[8]);
		sm.scale.set(s, s, s);
	}

	/**
	 * The order is: source matrix, then joint matrix, then minus the joint pivot, then local
	 * translate, rotate and scale. The result is written into m and returned.
	 */
	public Matrix toMatrix(KGLScriptModel src, Matrix m) {
		JointModelBase.Joint j = src.getJoint(parts);
		if (j != null) {
			m.set(src.mat);
			m.mult34(j.matrix);
			m.translate(-j.parts.pivot.x, -j.parts.pivot.y, -j.parts.pivot.z);
		} else {
			m.set(src.mat);
		}
		m.translate(x, y, z);
		m.rotate(Quaternion.getHPBQuaternion(h/180f*3.1415927f, p/180f*3.1415927f, b/180f*3.1415927f, new Quaternion()));
		m.scale(sx, sy, sz);
		return m;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(view);
		// Written as one byte, so only -128..127 survive; readByte restores the sign, so the
		// default -1 round-trips.
		out.writeByte(parts);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		out.writeFloat(sx);
		out.writeFloat(sy);
		out.writeFloat(sz);
		out.writeFloat(h);
		out.writeFloat(p);
		out.writeFloat(b);
		// In the flag byte, bits 0-3 are connect, rotfree, lock and edge, bits 4-5 are shadow,
		// 0x40 is connectvisible, and 0x80 marks that sv follows. Shadow field 3 is an escape: a
		// short follows with shadow & 3 and the reference bit 0x4000. For example, shadow 1
		// without reference stores 1 and writes no short.
		int f = ( (shadow < 3) && !reference ) ? shadow : 3;
		out.writeByte((
				(connect?1:0) |
				(rotfree?2:0) |
				(lock?4:0) |
				(edge?8:0) |
				(f & 0x03) << 4 |
				(connectvisible?0x40:0) |
				(sv != null?0x80:0)
		));
		if (sv!=null) { out.writeObject(sv); }
		if ( f == 3 ) {
			out.writeShort(
					shadow & 0x3 |
					(reference ? 0x4000 : 0)
			);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		view = in.readUTF();
		parts = in.readByte();
		x = in.readFloat();
		y = in.readFloat();
		z = in.readFloat();
		sx = in.readFloat();
		sy = in.readFloat();
		sz = in.readFloat();
		h = in.readFloat();
		p = in.readFloat();
		b = in.readFloat();
		int flags = in.readByte() & 0xff;
		connect = ( ( flags & 1 ) != 0 );
		rotfree = ( ( flags & 2 ) != 0 );
		lock = ( ( flags & 4 ) != 0 );
		edge = ( ( flags & 8 ) != 0 );
		shadow = ( flags >>> 4 ) & 0x3;
		connectvisible = ( ( flags & 0x40 ) != 0 );
		if ( ( flags & 0x80 ) != 0 ) { sv = (Vector3D)in.readObject(); }
		// reference is assigned only on this path; otherwise it keeps its previous value.
		if ( shadow == 3 ) {
			int shadowBits = in.readShort();
			shadow = (shadowBits & 0x3);
			reference = ( ( (shadowBits & 0x4000) != 0) );
		}
	}
}
