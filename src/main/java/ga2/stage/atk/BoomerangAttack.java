/*
 * Runs a thrown attack that flies out, hovers, then homes back to its thrower, checking the stage
 * and models along the way. Context.updateAttack advances the elapsed time cdt and changes phase
 * at peak_time (from 0, outbound and slowing, to 1, hover) and at peak_time+stop_time (to 2,
 * return). getPos turns the phase into this step's displacement, and finishUpdate applies it and
 * chooses the result code. Stage collisions are tested only while outbound. The first one either
 * stops the shot or, with stageclimb, turns it upward.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class BoomerangAttack extends AttackParam {

	public float vx,vy,vz;
	public float time;
	/**
	 * peak_time, stop_time and return_time are milliseconds; return_spd is units per second.
	 */
	public float peak_time = 1000;
	public float stop_time = 0;
	public float return_time = 1000;
	public float return_spd = 30;
	public boolean stageclimb;
	public boolean disable_hitscp_wall;
	public int playerid = -1;

	{
		autokill = false;
		piercemap = false;
		constraint = false;
	}

	public BoomerangAttack(){}
	/**
	 * Velocities are units per second and time is milliseconds, both used as given.
	 */
	public BoomerangAttack(float _size, float _time, float _vx, float _vy, float _vz){
		this();
		size = _size;
		time = _time;
		vx = _vx;
		vy = _vy;
		vz = _vz;
	}

	@Override
	public AttackContext getContext(){
		return new Context();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort((int)(size*1000));
		out.writeShort((int)(vx*1000));
		out.writeShort((int)(vy*1000));
		out.writeShort((int)(vz*1000));
		out.writeShort((int)time);
		out.writeShort((int)peak_time);
		out.writeShort((int)stop_time);
		out.writeShort((int)return_time);
		out.writeShort((int)(return_spd*1000));
		// The flag byte holds bit 0 for disable_hitscp_wall and bit 1 for stageclimb. The reserved
		// byte and int keep the layout fixed, and playerid is read back signed so -1 survives the
		// round trip.
		int b =	(disable_hitscp_wall  ? 0x1 : 0x0) |
				(stageclimb ? 0x2 : 0x0) ;
		out.writeByte(b);
		out.writeByte(0); // reserved.
		out.writeShort((short)playerid);
		out.writeInt(0); // reserved.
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
		peak_time = in.readShort() & 0xffff;
		stop_time = in.readShort() & 0xffff;
		return_time = in.readShort() & 0xffff;
		return_spd = in.readShort() * 0.001f;
		int i;
		i = in.readByte();
		disable_hitscp_wall = (i&0x1) != 0;
		stageclimb = (i&0x2) != 0;
		in.readByte();
		playerid = in.readShort();
		in.readInt();
	}

	public class Context extends AttackContext{
		Quaternion rot = new Quaternion();
		float cdt;
		final Vector3D startPos = new Vector3D();
		final Vector3D startVel = new Vector3D();
		final Vector3D vec = new Vector3D();
		final Vector3D tmp1 = new Vector3D(), tmp2 = new Vector3D();
		final Vector3D tmp3 = new Vector3D(), tmp4 = new Vector3D();
		final Rect3D tmpRect = new Rect3D();
		boolean first;
		boolean hitstage;
		AmpedModel hitmdl;
		int phase;

		@Override
		public void start(Attack atk, AmpedModel model, Matrix mat, Vector3D lpos) {
			// A zero velocity would leave no direction to aim along, so a tiny +z velocity is used
			// instead; this writes the shared field, so the change persists for later shots.
			if( vx == 0 && vy == 0 && vz == 0 ) vz = 0.0001f; // workaround for zero velocity
			attack = atk;
			// With playerid set, the shot belongs to that player if the stage holds it as a
			// PlayerModel; otherwise the launching model stays the parent.
			if( playerid!= -1 ){
				AmpedModel am = model.getStage().getModel(playerid);
				if( am != null && am instanceof PlayerModel ) parent = (PlayerModel)am;
				else parent = model;
			}else{
				parent = model;
			}
			pos.set(lpos).transform(mat);
			startPos.set(pos);
			vec.set(-vx, -vy, -vz).transform0(mat);
			// rottype 2 keeps the facing horizontal.
			if( rottype == 2 ) vec.y = 0;
			KMath.aimQuaternion(vec.normalize(), rot);
			// The world velocity is divided by the square root of mat.abs(); startVel keeps it for
			// the climb offset.
			vec.set(vx, vy, vz).transform0(mat).scale(1.0f/(float)Math.sqrt(mat.abs()));
			startVel.set(vec);
			cdt = 0;
			phase = 0;
			first = true;
			hitstage = false;
		}

		public Vector3D getPos(float t, float dt, Vector3D out){
			switch( phase ){
			case 0:
				// Outbound speed falls linearly to zero at peak_time: with peak_time 1000 and cdt
				// 250 the step is 0.75 of vec times t seconds. Here dt carries cdt, and the local
				// time shadows the field.
				float time = Math.max(0, (peak_time - dt)/peak_time);
				out.set(vec).scale(t).scale(time);
				break;
			case 1:
				// Hovering moves only 0.001 units along vec's direction, which keeps v non-zero
				// for the checks and facing.
				out.set(vec).normalize().scale(0.001f);
				break;
			case 2:
				// Return speed ramps up to return_spd over return_time: with the defaults, 500 ms
				// into the return it is 15 units per second, aimed at the attacker's current
				// point.
				time = Math.min(1.0f, (dt - (peak_time + stop_time))/return_time);
				out.set(getAttackerPos()).sub(pos).normalize().scale(return_spd).scale(t).scale(time);
				break;
			}
			return out;
		}

		Vector3D getAttackerPos(){
			if( getAttacker() instanceof PlayerModel ){
				// For a player the point is at colbnd.y height above its position. It is returned
				// in tmp3, which updateAttack reuses only for phase 0 stage checks, so the two
				// uses never overlap.
				tmp3.set(getAttacker().pos).add(0, getHeight(), 0);
				return tmp3;
			}
			return startPos;
		}

		float getHeight(){
			if( getAttacker() instanceof PlayerModel ){
				return ((PlayerModel)getAttacker()).colbnd.y - getAttacker().pos.y;
			}
			return 0;
		}

		boolean approachCheck(){
			if( phase < 2 ) return false;
			tmp2.set(getAttackerPos()).sub(pos);
			// Catching happens within 0.3 units of that point, and only in the return phase.
			if( tmp2.length() < 0.3f ) return true;
			return false;
		}

		@Override
		public int updateAttack(int dt) {
			Vector3D v = tmp1;
			float s = size;
			float fdt = dt;
			cdt += fdt;
			// With stop_time 0 both transitions fire in one update, going straight from outbound
			// to return.
			if( cdt >= peak_time && phase==0) phase = 1;
			if( cdt >= peak_time + stop_time && phase==1) phase = 2;
			getPos(fdt * 0.001f, cdt, v);
			tmpRect.set(pos.x, pos.y, pos.z, s, s, s);
			float t = 100000.0f;
			// Only the outbound phase checks the stage. The ray starts half a size above pos or,
			// after a climbing wall hit, is offset by s rotated to the horizontal launch
			// direction.
			if( !piercemap && phase==0 ){
				tmp3.set(this.pos);
				if( hitstage && stageclimb ){
					float dir = KMath.getDir(tmp4.set(startVel.x,0,startVel.z).normalize());
					tmp4.set(0,0,-s).slopeY(KMath.R2D(dir));
					tmp3.add(tmp4);
				}else{
					tmp3.add(0, 0.5f*s, 0);
				}
				t = checkStage(tmpRect, tmp3, v, tmp2, 100000.0f);
			}
			boolean hitobj = false;
			float hit;
			// Models are skipped on the update right after launch; a model hit also records
			// whether the target was guarding.
			if( !first && (hit = checkModels(tmpRect, v, tmp2, t)) >= 0 ){
				t = hit;
				hitobj = true;
				guard = checkGuard();
			}
			int i = finishUpdate(t, hitobj, v, tmp2);
			// first stage hit while flying out stops or climbs; later ones are ignored
			if( i == 4 && phase < 2 ){
				if( !hitstage ){
					// Climbing keeps the current speed but points it straight up, and code 6
					// reports the first wall contact.
					if( stageclimb ) vec.set(0,vec.length(),0);
					else vec.set(0,0,0);
					i = 6;
					hitstage = true;
				}else{
					i = 0;
				}
			}
			// rottype 1 faces against this step's displacement.
			if( rottype == 1 ) KMath.aimQuaternion(v.normalize().scale(-1), rot);
			first = false;
			return i;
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
			float hit;
			float wsize = vel.lengthSq();
			float rx=0, ry=0, rz=0;
			// If this step moves farther than size, the path is swept and the earliest hit is
			// kept. Otherwise a check of size at origin is used, and any surface whose returned
			// vector opposes vel counts as an immediate hit with t 0.
			if( size*size < wsize  ){
				for( int i=0; p[i]!=null; i++ ){
					if( (hit = p[i].check(origin, vel, ret)) >= 0.0f && hit < t ){
						t = hit;
						rx=ret.x; ry=ret.y; rz=ret.z;
					}
				}
			}else{
				for( int i=0; p[i]!=null; i++ ){
					if( (hit = p[i].check(origin, size, false,
							ret)) >= 0.0f && ret.dot(vel)<0 ){
						t = 0;
						rx=ret.x; ry=ret.y; rz=ret.z;
					}
				}
			}
			ret.set(rx, ry, rz);
			return t;
		}

		float checkModels(Rect3D box, Vector3D vel, Vector3D ret, float t0){
			if( noattack ) return -1.0f;
			hitmdl = null;
			AmpedModel[] models = parent.getStage().getModels(box, vel);
			float t = t0;
			for( int i=0; i<models.length&&models[i]!=null; i++ ){
				// No pierced-model list is consulted here.
				if( !isAttacker(models[i]) && !isSource(models[i]) ){
					float hit;
					if( (hit = models[i].check(box, vel, ret, 2)) >= 0 && hit <= t ){
						refineAttackVec(models[i], vel, ret);
						if( giveDamage(models[i], getAttackParam(), pos, ret, getAttackSource())
								&& !pierceobj ){
							t = hit;
							// hitmdl keeps the stopping model for checkGuard.
							hitmdl = models[i];
							break;
						}
					}
				}
			}
			return t < t0 ? t : -1.0f;
		}

		boolean checkGuard(){
			if( hitmdl==null ) return false;
			if( hitmdl.getRunningKFrame() == null ) return false;
			if( hitmdl.getRunningKFrame().getKMethod() == null ) return false;
			String name = hitmdl.getRunningKFrame().getKMethod().name;
			if( name == null ) return false;
			// Guarding is recognized only by these three running key-frame method names.
			if( name.equals("guard0")
					|| name.equals("guard1")
					|| name.equals("xcguard") ) return true;
			return false;
		}

		void refineAttackVec(AmpedModel target, Vector3D vel, Vector3D out){
			if( noadjustdir ){
				out.set(vel).normalize();
				return;
			}
			// Applies the same 0.2 horizontal bias toward the target's envbox centre, but built
			// from vel and written straight to out.
			float f = tmp2.set(target.envbox.x, 0, target.envbox.z)
				.sub(pos.x, 0 ,pos.z).length() * 5.0f;
			if( f!= 0 ){
				out.set(vel).normalize()
					.add((target.envbox.x - pos.x) / f, 0 , (target.envbox.z - pos.z) / f)
					.normalize();
			}else{
				out.set(vel).normalize();
			}
		}

		int finishUpdate(float t, boolean hitobj, Vector3D v, Vector3D ref){
			if( t < 100000.0f ){
				if( hitobj == false ){
					// With disable_hitscp_wall, a stage hit neither calls attackHit nor moves the
					// shot, yet still returns 4.
					if( !((BoomerangAttack)getAttackParam()).disable_hitscp_wall ){
						parent.attackHit(null, getAttackParam(), 0, "hit_b0", 0);
						pos.add(v.x*t, v.y*t, v.z*t);
					}
					return 4;  // when hit the stage
				}else{
					pos.add(v.x*t, v.y*t, v.z*t);
					return 2;    // when hit object 
				}
			}else{
				pos.add(v);
				// Reaching the attacker takes priority over running out of time.
				if( approachCheck() ) return 7; // came back to the attacker
				else if( cdt >= time ) return 3; // time is up
				else if( hitobj ) return 1;
				else return 0;
			}
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hs, int hsflag) {
		}

		@Override
		public void attackHit(AmpedModel model, int damage, String hs, int hsflag) {
		}

		@Override
		public AttackParam getAttackParam() {
			return BoomerangAttack.this;
		}

		@Override
		public Matrix getMatrix(final Matrix m) {
			// Always rotates by rot, which rottype 1 updates on each step.
			return m.init().translate(pos).rotate(rot);
		}
	}

}
