/*
 * Parameters for a projectile that steers toward a target, with a compact versioned binary form
 * and a Context that flies it. Floats are stored as shorts in thousandths. A lead byte holds the
 * homing type in its low 7 bits, and its high bit announces a version byte; flag bits then gate
 * the optional fields. Context.start aims the projectile from the launch matrix and fixes a target
 * or target point. updateAttack then picks or drops targets by homing type, turns toward targetPos
 * at a limited rate, and handles approach and the target's effect script.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

public class HomingAttack extends AttackParam{

	/**
	 * OR'd into the lead byte so readers know a VERSION byte follows; data without this bit is
	 * read as version 0.
	 */
	public static final int WRITEVERSION = 128;
	public static final int VERSION = 2;
	public static int TYPE_0 = 0;
	public static int TYPE_1 = 1;
	public static int TYPE_2 = 2;
	public static int TYPE_3 = 3;
	public static int TYPE_4 = 4;
	public static int TYPE_5 = 5;
	
	public int targetId;
	
	public float vx;
	public float vy;
	public float vz;
	/**
	 * Maximum turn rate in degrees per second used by updateAttack.
	 */
	public int performance;
	public int homingType;
	/**
	 * In start, the spread of the random offset around the launch point; in updateAttack, the
	 * largest heading difference at which an enemy can be chosen or kept as target.
	 */
	public float range;
	/**
	 * 255 selects nearest-enemy mode; any other value picks the enemy at that 0-based rank by
	 * distance.
	 */
	public int distanceNo = 255;
	public String script;
	public int interval;
	public boolean checkapproach;
	public boolean checkimparent;
	public boolean settargetpos;
	public float tx;
	public float ty;
	public float tz;
	
	public HomingAttack(){
	}
	
	public HomingAttack(float _size, float _time, float _vx, float _vy, float _vz) {
		
		size = _size;
		time = _time;
		vx = _vx;
		vy = _vy;
		vz = _vz;
		performance = 30;
		range = 5f;
		constraint = false;
		piercemap = false;
		pierceobj = false;
		autokill = false;
	}

	@Override
	public AttackContext getContext() {
		return new Context();		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final Externalizer ext = Externalizer.getDefault();
		super.writeExternal(out);
		out.writeByte(WRITEVERSION | homingType & 0x7f);
		out.writeInt(targetId);
		// Thousandths in a signed short, so size 0.25 is written as 250 and values must stay
		// within ±32.767 to round-trip.
		out.writeShort((int)(size * 1000));
		out.writeShort((int)time);
		out.writeShort((int)(vx * 1000));
		out.writeShort((int)(vy * 1000));
		out.writeShort((int)(vz * 1000));
		out.writeShort(performance);
		out.writeShort((int)(range * 1000));
		
		out.writeByte(VERSION);
		out.writeByte(distanceNo);
		// Bit 1 script, 2 interval, 4 checkapproach, 8 checkimparent, 16 target offset; the
		// optional fields that follow must keep the order readExternal reads them in.
		final int flags = 0
		| (RaldelinUtil.isNotEmpty(script) ? 1 : 0)
		| (interval != 0 ? 2 : 0)
		| (checkapproach ? 4 : 0) 
		| (checkimparent ? 8 : 0) 
		| (settargetpos ? 16 : 0) 
		;
		out.writeByte(flags);
		if((flags & 1) != 0)
			ext.writeObjectRef(script, out);
		if((flags & 2) != 0)
			out.writeShort(interval);
		if((flags & 16) != 0){
			out.writeShort((int)(tx * 1000));
			out.writeShort((int)(ty * 1000));
			out.writeShort((int)(tz * 1000));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		final Externalizer ext = Externalizer.getDefault();
		super.readExternal(in);
		final int b = in.readByte() & 0xff;
		homingType = b & 0x7f;
		targetId = in.readInt();
		size = in.readShort() * 0.001f;
		// time is read unsigned (0 to 65535), while performance on the next lines is read signed.
		time = in.readShort() & 0xffff;
		vx = in.readShort() * 0.001f;
		vy = in.readShort() * 0.001f;
		vz = in.readShort() * 0.001f;
		performance = in.readShort();
		range = (in.readShort()) * 0.001f;
		
		// the high bit of the first byte marks that a version byte follows
		int version = (b & 0x80) != 0 ? in.readByte() & 0xff : 0; 
		// Version 1 adds distanceNo and version 2 adds the flags byte; fields absent from older
		// data keep their current values.
		if(version >= 1)
			distanceNo = in.readByte() & 0xff;
		if(version >= 2){
			final int flags = in.readByte() & 0xff;
			if((flags & 1) != 0)
				script = (String)ext.readObject(in);
			if((flags & 2) != 0)
				interval = in.readShort() & 0xffff;
			checkapproach = (flags & 4) != 0;
			checkimparent = (flags & 8) != 0;
			settargetpos = (flags & 16) != 0;
			if(settargetpos){
				tx = in.readShort() * 0.001f;
				ty = in.readShort() * 0.001f;
				tz = in.readShort() * 0.001f;
			}
		}
	}
	
	public class Context extends AttackContext{
		
		AmpedModel target;
		AmpedModel imparent;
		Vector3D targetPos = new Vector3D();
		Quaternion rot = new Quaternion();
		Quaternion qua1 = new Quaternion();
		Vector3D v1 = new Vector3D();
		Vector3D v2 = new Vector3D();
		Vector3D v3 = new Vector3D();
		Vector3D v4 = new Vector3D();
		/**
		 * Stage time before which the script effect is not refreshed; this is separate from the
		 * outer time parameter.
		 */
		int time;
		int efxcount;
	
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			
			// rot is aimed along the reversed world-space velocity, and vec ends as the
			// world-space unit direction.
			vec.set(-vx, -vy, -vz).transform0(mat);
			KMath.aimQuaternion(vec.normalize(), rot);
			
			vec.set(vx, vy, vz);
			speed = vec.length() * (1.0f / (float)Math.sqrt(mat.abs()));
			vec.normalize().transform0(mat);
			pos.set(lpos).transform(mat);
			
			// Types 0, 3, 4 and 5 lock onto targetId at start. If it is not a player, types 0 and
			// 3 aim at a fixed point: the launch point plus (tx, ty, tz), or a random x/z offset
			// scaled by range. Types 4 and 5 search again during updates.
			if(homingType == TYPE_0 || homingType == TYPE_3 || homingType == TYPE_4 || homingType == TYPE_5){
				target = parent.getStage().getModel(targetId);
	    		if(!(target instanceof PlayerModel)){
	    			target = null;
	    			if(homingType != TYPE_4 && homingType != TYPE_5){
	    				if(settargetpos){
	    					targetPos.set(lpos).add(tx,ty,tz).transform(mat);
	    				}
	    				else{
	    					targetPos.set(lpos).transform(mat);
					        final float homingrange = range;
		    		        targetPos.add(KMath.rndc(homingrange), 0, KMath.rndc(homingrange));
	    				}
	    			}
	    		}
			}
            if(HomingAttack.this.checkimparent){
    			if(parent instanceof ItemModel){
    				if(((ItemModel)parent).parentid != -1){
    					// The player owning the item parent becomes the side used for the enemy
    					// search in nearest mode.
    					imparent = (AmpedModel) parent.getStage().getPlayerForModelID(((ItemModel)parent).parentid);
    				}
    			}
            }
		}

		@Override
		public int updateAttack(int dt) {
			final float fdt = updateAttackOpen(dt);
			
			// Types 1, 2, 4 and 5 choose, check or drop the target on every update.
			if(homingType == TYPE_1 || homingType == TYPE_2 || homingType == TYPE_4 || homingType == TYPE_5){
				final float dir = KMath.getDir(vec);
				if(distanceNo != 255){
					if(target == null){
						// Keeps the distanceNo+1 nearest in-range players sorted by insertion.
						// With distanceNo 1 and enemies at 5, 3 and 8, the array goes [5,MAX],
						// then [3,5], and 8 is skipped, so the one at 5 is chosen.
						float[] playersdst = new float[distanceNo + 1];
						AmpedModel[] playermodels = new AmpedModel[distanceNo + 1]; 
						final AmpedModel[] am = parent.getStage().getEnemys(parent,null);
						for(int i = 0; i < playersdst.length; i++){
							playersdst[i] = Float.MAX_VALUE;
						}
						if(am != null)
						for(int i = 0; i < am.length && am[i] != null; i++){
							if(am[i] instanceof PlayerModel){
								
								final float subdir = Math.abs(KMath.getSubDir(dir, KMath.getDir(v3.set(am[i].pos).sub(pos))));
								if(subdir <= range){
									final float distance = v3.set(pos).sub(am[i].pos).length();
									for(int j = 0;j < playersdst.length; j++){
										if(distance <= playersdst[j]){
											for(int m = playersdst.length - 1;m > j;m--){
												playersdst[m] = playersdst[m-1];
												playermodels[m] = playermodels[m-1];
											}
											playersdst[j] = distance;
											playermodels[j] = am[i];
											break;
										}
									}
								}
							}
						}
						// With fewer ranked candidates the nearest is used, and target stays null
						// if nobody qualified.
						if(playermodels[distanceNo] != null) target = playermodels[distanceNo];
						else target = playermodels[0];
					}
					else{
						
						// A ranked target is kept only while its player still exists and is not
						// dead.
						PlayerModel pm = (PlayerModel)parent.getStage().getPlayerForModelID(
								((PlayerModel)target).getID());
						if(pm == null) target = null;
						else if(pm.isDead()) target = null;
					}
				}
				else if(target == null){
				    float mindist = Float.MAX_VALUE;
					AmpedModel t;
					if(checkimparent && imparent != null){
						t = imparent;
					}
					else{
						t = parent;
					}
					final AmpedModel[] am = parent.getStage().getEnemys(t,null);
					
					if(am != null)
						for(int i = 0; i < am.length && am[i] != null; i++){
							if(am[i] instanceof PlayerModel){
								
								final float subdir = Math.abs(KMath.getSubDir(dir, KMath.getDir(v3.set(am[i].pos).sub(pos))));

								if(subdir <= range){
					        		final float distance = v3.set(pos).sub(am[i].pos).length();
					        		// Because of <=, a later enemy at equal distance replaces the
					        		// earlier one.
					        		if(distance <= mindist){
					        			mindist = distance;
					        			target = am[i];
					        		}
								}
							}
						}
				}
			    else{
			    	// In nearest mode the target is dropped once it leaves the heading range and
			    	// is searched for again next update.
			    	float subdir = Math.abs(KMath.getSubDir(dir, KMath.getDir(v3.set(target.pos).sub(pos))));
					if(subdir > range) target = null;
			    }
			}
			if(target != null){
				// The aim point sits size plus half of envbox.s above the target's position.
				targetPos.set(target.pos).add(0, size + target.envbox.s / 2, 0);
			}
			
			// Types 0 and 3 always steer, toward the fixed point if there is no target; the other
			// types steer only while they have one.
			if(homingType == TYPE_0 || homingType == TYPE_3 || 
					(homingType == TYPE_1 || homingType == TYPE_2 || homingType == TYPE_4 || homingType == TYPE_5)
					&& target != null){

				// turn toward the target by at most the performance angle per second
				float angle = KMath.D2R(performance) * fdt * 0.001f;
				v1.set(targetPos).sub(pos).normalize();
				// Types 2 and 3 ignore the target's vertical offset, so they turn only in the
				// horizontal plane.
				if(homingType == TYPE_2 || homingType == TYPE_3) v1.y = 0f;
				Vector3D.cross(vec, v1, v2);
				// A zero cross product means vec is already parallel to the target direction, so
				// no rotation is applied.
				if(v2.x != 0 || v2.y != 0 || v2.z != 0){
					// vec and v1 are unit vectors, so the cross length is the sine of the angle
					// between them and turning slows as they line up. Performance 30 with dt 16
					// allows at most 0.48° per update.
					angle *= v2.length();
					Quaternion.getRotateQuaternion(angle, v2, qua1);
					qua1.transform(vec);
				}
				v4.set(vec);
				// rottype 3 keeps the model level while steering; rottype 5 below does the same on
				// every update, even without steering.
				if(rottype == 3) v4.y = 0f;
				KMath.aimQuaternion(v4.normalize().scale(-1f), rot);
			}
			if(rottype == 5){
				v4.set(vec);
				v4.y = 0f;
				KMath.aimQuaternion(v4.normalize().scale(-1f), rot);
			}
			if(checkapproach){
				if(target != null){
					float len;

					v4.set(target.pos);
					len = (v4.sub(pos)).length();
					
					// Approach is reached within 1 unit of a live target, or within 0.6 of the
					// fixed point for type 0.
					if(len < 1f){

						approach = true;
					}
					
				}
				else if(target == null && homingType == TYPE_0){
					float len;
					v4.set(targetPos);
					len = (v4.sub(pos)).length();
					
					if(len < 0.6f){
						approach = true;
					}
				}
			}
			// At most once per interval of stage time, the target's script effect is set if
			// missing, and efxcount advances when the next numbered script exists.
			if(RaldelinUtil.isNotEmpty(script) && (target != null) && target.getStage() != null && (target.getStage().getTime() >= time) ){
				if(target instanceof PlayerViewModel){
					final PlayerViewModel pvm = (PlayerViewModel)target;
					
					if(!pvm.existHomingKGLDstModel()) pvm.setHomingKGL(script + efxcount);
					if(pvm.checkScript(script + (efxcount + 1)) != null)
						efxcount++;
				}
				time = target.getStage().getTime() + interval ;
			}

			return updateAttackClose();
		}

		@Override
		public AttackParam getAttackParam() {
			return HomingAttack.this;
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
		@Override
		public Matrix getMatrix(Matrix mat) {
			return mat.init().translate(pos).rotate(rot);
		}
		
		
		
	}
	
	
	
}
