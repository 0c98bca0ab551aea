/*
 * Moves an attack box sized by size along a velocity, sweeping it against stage polygons and
 * models on each update. getContext creates a per-shot Context, and start places it through the
 * launcher's matrix. updateAttack is then called repeatedly with elapsed milliseconds, and its int
 * result tells the caller what happened: 0 still flying, 2 model hit, 3 time up, 4 stage hit. In
 * constraint mode the path is recomputed from the parent's matrix each step so it follows the
 * parent; otherwise the world velocity is fixed at start.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class BasicAttack extends AttackParam {

	public float vx,vy,vz;
	public float time;

	public BasicAttack(){}
	/**
	 * Converts a travel distance r over t milliseconds into units per second along z; for r=5 and
	 * t=500, vz is 10. t is raised to at least 1 to avoid dividing by zero, and r is pushed to at
	 * least 0.001 in magnitude so the aimed direction is never zero.
	 */
	public BasicAttack(float s, int t, float r){
		size = s;
		time = Math.max(t, 1);
		if( Math.abs(r) < 0.001f ) r = r<0?-0.001f:0.001f;
		vz = r / time * 1000;
	}
	/**
	 * Same conversion per axis but without the minimum-distance clamp, so all-zero input gives
	 * zero velocity.
	 */
	public BasicAttack(float s, int t, float rx, float ry, float rz){
		size = s;
		time = Math.max(t, 1);
		vx = rx/ time * 1000;
		vy = ry/ time * 1000;
		vz = rz/ time * 1000;
	}

	@Override
	public AttackContext getContext(){
		return new Context();
	}

	public class Context extends AttackContext{
		Matrix pmat;
		Quaternion rot = new Quaternion();
		/**
		 * cdt is elapsed milliseconds, capped at time; lx, ly, lz keep the local launch point for
		 * constraint mode.
		 */
		float cdt,lx,ly,lz;
		final Vector3D vec = new Vector3D();
		final Vector3D tmp1 = new Vector3D(), tmp2 = new Vector3D();
		final Rect3D tmpRect = new Rect3D();

		@Override
		public void start(Attack atk, AmpedModel model, Matrix mat, Vector3D lpos) {
			attack = atk;
			parent = model;
			pos.set(lpos);
			// The parent's matrix is kept by reference so later updates track the parent's
			// movement.
			if( constraint ){
				pmat = mat;
				pos.transform(mat);
				lx = lpos.x;
				ly = lpos.y;
				lz = lpos.z;
			}else{
				// rot aims along the reversed world velocity; vec then holds the world velocity in
				// units per second.
				vec.set(-vx, -vy, -vz).transform0(mat);
				pos.transform(mat);
				KMath.aimQuaternion(vec.normalize(tmp1), rot);
				vec.set(vx, vy, vz).transform0(mat);
			}
			cdt = 0;
		}

		@Override
		public int updateAttack(int dt) {
			// The step is clipped so cdt stops exactly at time: with time 300, cdt 250 and dt 100,
			// only 50 ms are simulated.
			float fdt = Math.min(dt, time-cdt);
			cdt += fdt;
			Vector3D v = tmp1;
			float s = size;
			if( constraint ){
				vec.set(vx, vy, vz).transform0(pmat);
				// v becomes the displacement from pos to the launch point advanced by cdt seconds
				// of local velocity, taken to world space, and the box scales with the parent's x
				// scale.
				v.set(vx, vy, vz).scale(cdt * 0.001f).add(lx,ly,lz).transform(pmat).sub(pos);
				s *= parent.scale.x;
			}else{
				v.set(vec).scale(fdt * 0.001f);
			}
			tmpRect.set(pos.x, pos.y, pos.z, s, s, s);
			// 100000 means no hit; the checks return multipliers of v, which finishUpdate applies
			// as pos += v*t.
			float t = 100000.0f;
			if( !piercemap ) t = checkStage(tmpRect, pos, v, tmp2, 100000.0f);
			boolean hitobj = false;
			float hit;
			// A model hit counts only if it is no later than the stage hit, so a wall blocks
			// damage behind it.
			if( (hit = checkModels(tmpRect, v, tmp2, t)) >= 0 ){
				t = hit;
				hitobj = true;
			}
			return finishUpdate(t, hitobj, v, tmp2);
		}

		float checkStage(Rect3D reg, Vector3D origin, Vector3D vel, Vector3D ret, float t) {
			int attacker = -1;
			if( source!=null ){
				if( source instanceof ItemModel ) attacker = ((ItemModel)source).getParentID();
				else attacker = source.getID();
			}else if( parent != null ){
				if( parent instanceof ItemModel ) attacker = ((ItemModel)parent).getParentID();
				else attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons(reg, vel, true, attacker);
			float hit, rx=0, ry=0, rz=0;
			// The polygon array is null-terminated; the loop keeps the earliest hit and its
			// returned vector.
			for( int i=0; p[i]!=null; i++ ){
				if( (hit = p[i].check(origin, vel, ret)) >= 0.0f && hit < t ){
					t = hit;
					rx=ret.x; ry=ret.y; rz=ret.z;
				}
			}
			ret.set(rx, ry, rz);
			return t;
		}

		float checkModels(Rect3D box, Vector3D vel, Vector3D ret, float t0){
			if( noattack ) return -1.0f;
			AmpedModel[] models = parent.getStage().getModels(box, vel);
			float t = t0;
			for( int i=0; i<models.length&&models[i]!=null; i++ ){
				if( !isAttacker(models[i])
						&& !isSource(models[i])
						&& !isPierced(models[i].getID()) ){
					float hit;
					if( (hit = models[i].check(box, vel, ret, 2)) >= 0
							&& hit <= t ){
						refineAttackVec(models[i], vel, ret);
						if( giveDamage(models[i], getAttackParam(), pos, ret, getAttackSource())
								&& !pierceobj){
							t = hit;
							break;
						}
					}
				}
			}
			// Returns -1 unless a damaging, non-piercing hit ends the scan; with pierceobj every
			// overlapped model is damaged and the shot keeps flying.
			return t < t0 ? t : -1.0f;
		}

		void refineAttackVec(AmpedModel target, Vector3D vel, Vector3D out){
			if( noadjustdir ){
				out.set(vec).normalize();
				return;
			}
			// Bends the flight direction toward the target's envbox centre in the horizontal plane
			// by a fixed 0.2: with vec along +z and the target 3 units along +x, f is 15 and the
			// result is (0.2,0,1) normalized, about (0.196,0,0.981). The result is built in tmp2,
			// which is the same vector checkModels passes as out.
			float f = tmp2.set(target.envbox.x, 0, target.envbox.z)
				.sub(pos.x, 0 ,pos.z).length() * 5.0f;
			if( f!= 0 ){
				tmp2.set(vec).normalize()
					.add((target.envbox.x - pos.x) / f, 0 , (target.envbox.z - pos.z) / f)
					.normalize();
			}else{
				tmp2.set(vec).normalize();
			}
		}

		int finishUpdate(float t, boolean hitobj, Vector3D v, Vector3D ref){
			if( t < 100000.0f ){
				if( !hitobj ){ parent.attackHit(null, getAttackParam(), 0, "hit_b0", 0);
					pos.add(v.scale(t));
					return 4;  // when hit the stage
				}else{
					pos.add(v.scale(t));
					return 2;    // when hit object 
				}
			}else{
				pos.add(v);
				if( cdt >= time ) return 3; // time is up
				else if( hitobj ) return 1;
				else return 0;
			}
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hs, int hsflag){
		}

		@Override
		public void attackHit(AmpedModel model, int damage, String hs, int hsflag) {
		}

		@Override
		public AttackParam getAttackParam() {
			return BasicAttack.this;
		}

		@Override
		public Matrix getMatrix(final Matrix m) {
			return constraint ?
					m.init().translate(pos) :
					m.init().translate(pos).rotate(rot);
		}

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Each value is stored as a short of value times 1000, keeping three decimals within about
		// ±32.767; time is read back unsigned, from 0 to 65535.
		out.writeShort((int)(size*1000));
		out.writeShort((int)(vx*1000));
		out.writeShort((int)(vy*1000));
		out.writeShort((int)(vz*1000));
		out.writeShort((int)time);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		size = in.readShort() * 0.001f;
		vx = in.readShort() * 0.001f;
		vy = in.readShort() * 0.001f;
		vz = in.readShort() * 0.001f;
		time = in.readShort() & 0xffff;
	}
}
