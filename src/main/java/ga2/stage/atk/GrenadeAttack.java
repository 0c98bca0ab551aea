/*
 * Simulates a thrown grenade that falls under gravity, bounces off stage polygons and explodes
 * when its fuse runs out. Each updateAttack call limits the step so it does not pass through
 * walls, moves, pushes the grenade out of any overlap, then runs a mode machine. Mode 0 switches
 * to 1. Mode 1 applies gravity and either bounces or comes to rest in mode 2. When the fuse
 * expires, mode 3 calls explode and returns 3. rect and normal are scratch objects shared by
 * updateAttack and explode.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class GrenadeAttack extends DropAttack{
	
	public class GreanadeContext extends DropAttack.Context{
		
		/**
		 * Displacement for the current step, rebuilt from mv each update; the bounce code also
		 * reuses it as scratch for the horizontal direction.
		 */
		private Vector3D vel = new Vector3D();
		
		/**
		 * Remaining fuse in milliseconds: start sets it to 1400, each update subtracts dt, and the
		 * first touch in mode 1 with negative pitch cuts it to 800.
		 */
		private int time;
		
		final Rect3D rect = new Rect3D();
		final Vector3D normal = new Vector3D();
		
		public GreanadeContext(){
			super();
		}
		
		@Override
		public GrenadeAttack getAttackParam() {
			return GrenadeAttack.this;
		}

		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			
			size = 0.1f;
			pierceobj = true;
			
			time = 1400;
		}
		
		@Override
		public int updateAttack(int dt) {
			final float fdt = dt;
			// mv is per second and dt is in milliseconds, so mv.x = 5 with dt = 16 gives vel.x =
			// 0.08.
			vel.set(mv).scale(fdt * 0.001f);
			
			float t = 1e5f;
			
			// The id of source wins over parent's; item models report their owner's id through
			// getParentID, and the value stays -1 if both are null.
			int attacker = -1;
			if(source != null){
				if(source instanceof ItemModel){
					attacker = ((ItemModel)source).getParentID();
				} else
					attacker = source.getID();
			} else if(parent != null){
				if(parent instanceof ItemModel){
					attacker = ((ItemModel)parent).getParentID();
				} else
					attacker = parent.getID();
			}
			// The polygon array ends at its first null entry, which is what stops both loops
			// below.
			final Polygon[] p = parent.getStage().getStagePolygons(rect.set(pos.x, pos.y, pos.z, size, size, size), vel, true, attacker);
			
			// shorten the move so it stops just before any wall it would pass through
			for(int l = 0; p[l] != null; l++){
				final float r;
				// Only polygons facing against the move count, and the check result scales vel to
				// 98% of itself, leaving a small gap before the surface.
				if((r = p[l].check(pos, vel, normal)) >= 0 && normal.dot(vel) < 0)
					vel.scale(r * 0.98f);
			}
			pos.add(vel);
			
			float px = 0, py = 0, pz = 0;
			
			// push out of overlapping polygons and remember the contact normal
			for(int l = 0; p[l] != null; l++){
				final float r;
				// t keeps the smallest contact result, the grenade is pushed 1.01 normals out, and
				// px, py, pz keep the last contact normal for the bounce.
				if((r = p[l].check(pos, size, false, normal)) >= 0 && normal.dot(vel) < 0){
					t = Math.min(t, r);
					pos.add(normal.scale(1.01f));
					px = normal.x;
					py = normal.y;
					pz = normal.z;
				}
			}
			
			// 1e5 is the no-contact marker; it becomes -1 so the mode 1 test t >= 0 means
			// touching.
			t = t == 1e5f ? -1 : t;
			
			time -= (int)fdt;
			// An expired fuse forces mode 3 from any earlier mode, including the resting mode 2.
			if(mode() < 3 && time <= 0)
				mode(3);
			
			switch(mode()){
			case 0:
				mode(1);
				break;
				
			case 1:
		
					mv.y -= 20 * fdt * 0.001f;
				if(t >= 0){
					if(pitch < 0 && time > 800)
						time = 800;
					
					normal.set(px, py, pz).normalize();
					// normal.y below cos 40° (about 0.766) means the surface is tilted more than
					// 40° from flat, so it counts as a wall.
					final boolean hit_h = (normal.y < Math.cos(KMath.D2R(40)));
					if(hit_h || mv.y < -1.5f){
						float len = vel.set(mv.x, 0, mv.z).normalizef();
						len *= 0.6f + getEvRandom(0.2f);
						
						float d3 = KMath.getDir(vel.x, vel.z);
						d3 += KMath.D2R(45f) * getEvRandom(1f);
						KMath.getVec(d3, 0, vel);
						
						// On hard landings (mv.y below -10) the horizontal speed is raised by half
						// and the vertical speed is cut by a quarter before it is reflected.
						if(mv.y < -10){
							len *= 1.5f;
							mv.y *= 0.75f;
						}
						
						vel.scale(len);
						
						mv.x = vel.x;
						mv.z = vel.z;
						
						if(hit_h){
							// Off a wall, twice the horizontal speed magnitude is added along the
							// wall normal, which sends the grenade away from it.
							mv.x += Math.abs(mv.x * 2.0) * normal.x;
							mv.z += Math.abs(mv.z * 2.0) * normal.z;
						}
						
						mv.y = -mv.y * (0.6f + getEvRandom(0.2f));
						
						
						attack.startScript("bound");
					} else {
						
						attack.startScript("wait");
						mv.set(0, 0, 0);
						mode(2);
					}
					
				}
				
				break;
			
				
			case 2:
				break;
				
				
			case 3:
				switch(type){
				default:
					explode(1);
					break;
				case 1: explode(1); break;
				}
				
				attack.startScript("exp");
				
				damage = 20;
				selfhit = true;
				
				return 3;
			}
			
			return 0;
		}
		
		/**
		 * Collects the models inside a box built from pos and s, and damages each one that check
		 * reports as overlapping, in the direction from pos to its envbox centre. For type 0, a
		 * hit first tries downattack false and, if that does not land, retries with downattack
		 * true. A landed hit ends the loop unless pierceobj is set on the attack.
		 */
		void explode(float s){
			AmpedModel[] m = parent.getStage().getModels(rect.set(pos.x, pos.y, pos.z, s, s, s));
			for(int i = 0; i < m.length && m[i] != null; i++){
				AmpedModel am = m[i];
				float r = am.check(rect, normal, 2);
				if(r >= 0){
					AttackParam ap = getAttackParam();
					if(type == 0){
						ap.downattack = false;
						if(!giveDamage(am, ap, pos, normal.set(am.envbox.x, am.envbox.y, am.envbox.z).sub(pos).normalize(), getAttacker())){
							ap.downattack = true;
							if(giveDamage(am, ap, pos, normal.set(am.envbox.x, am.envbox.y, am.envbox.z).sub(pos).normalize(), getAttacker()))
								if(!ap.pierceobj) break;
						} else if(!ap.pierceobj) break;
					} else if(type == 1){
						if(giveDamage(am, ap, pos, normal.set(am.envbox.x, am.envbox.y, am.envbox.z).sub(pos).normalize(), getAttacker()))
							if(!ap.pierceobj) break;
					}
				}
			}
		}
	}
	
	public GrenadeAttack(){
	}
	
	public GrenadeAttack(float head_, float pitch_, float speed_) {
		super(head_, pitch_, speed_);
	}
	
	@Override
	public AttackContext getContext() {
		return new GreanadeContext();
	}
	
}
