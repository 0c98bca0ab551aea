/*
 * Describes a projectile that crawls along the ground and can steer toward a player, and saves its
 * settings as fixed-point numbers. Each shot gets a Context from getContext. Context.start sets
 * the heading, the speed, the vertical velocity and the first target. Each call to updateAttack
 * then picks or drops a target according to homingType and turns the heading toward targetPos at
 * `performance` degrees per second. It then checks the map ahead, applies vertical velocity and
 * gravity, and snaps to the ground, reporting landings through its return code.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.StatusModifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class HomingCrawlAttack extends AttackParam{
	public static final int WRITEVERSION = 128;
	public static final int VERSION = 2;

	public static int TYPE_0 = 0;
	public static int TYPE_1 = 1;
	public static int TYPE_2 = 2;
	public static int TYPE_3 = 3;
	public static int TYPE_4 = 4;
	public static int TYPE_5 = 5;
	
	public int targetId;
	public float vx,vy,vz; //攻撃方向（デフォルトはコンストラクタから指定するかrotx,rotyから算出
	public int performance;
	public int homingType;
	/**
	 * searchTarget compares this angle with the absolute heading difference from the projectile to
	 * a candidate player.
	 */
	public float range; //誘導できる範囲（ラジアン）角度指定
	public boolean checkapproach;
	public boolean checkimparent;
	public float fscale=1f;//地面までの誤差。これ以下まで接近させたい場合はこの誤差をスケールする
	/**
	 * Gravity, applied as 0.5*g*t*t, where t is the time since the last landing.
	 */
	public float g;

	
	public HomingCrawlAttack(){
	}


	public HomingCrawlAttack(float _size,float _time,float _vx,float _vy,float _vz){
		size = _size;
		time = _time;
		vx = _vx;
		vy = _vy;
		vz = _vz;
		performance = 30; //30deg/s
		range = 5f; //一応ラジアン
		constraint = false;
		piercemap = false;
		pierceobj = false;
		autokill = false;
	}
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	/**
	 * The field order here must match readExternal byte for byte. Floats are multiplied by 1000
	 * and cut to a short, so they keep three decimals and must lie within about ±32.767; for
	 * example, vx = 1.5 is stored as 1500. The byte and short and int of zeros after g keep seven
	 * reserved bytes.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeByte(VERSION);
		out.writeByte(homingType);
		out.writeInt(targetId);
		out.writeShort((int)(size*1000));
		out.writeShort((int)time);
		out.writeShort((int)(vx*1000));
		out.writeShort((int)(vy*1000));
		out.writeShort((int)(vz*1000));
		out.writeShort(performance);
		out.writeShort((int)(range*1000));
		int flags = ((checkapproach?1:0)|(checkimparent?2:0));
		out.writeByte(flags);
		out.writeShort((int)(fscale*1000));
		out.writeShort((int)(g*1000));
		//Reserve
		out.writeByte(0);
		out.writeShort(0);
		out.writeInt(0);
	}
	
	/**
	 * Time is read back as an unsigned short, so it can be 0 to 65535, while the other shorts come
	 * back signed. In the flags byte, bit 0 holds checkapproach and bit 1 holds checkimparent.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException ,ClassNotFoundException{
		super.readExternal(in);
		
		int version = in.readByte()&0xff;
		homingType = in.readByte()&0xff;
		targetId = in.readInt();
		size = in.readShort()*0.001f;
		time = in.readShort()&0xffff;
		vx = in.readShort()*0.001f;
		vy = in.readShort()*0.001f;
		vz = in.readShort()*0.001f;
		performance = in.readShort();
		range = in.readShort()*0.001f;
		int flags = in.readByte();
		checkapproach = (flags & 1) !=0?true:false;
		checkimparent = (flags & 2) !=0?true:false;
		fscale = in.readShort()*0.001f;
		g = in.readShort()*0.001f;

		in.readByte();
		in.readShort();
		in.readInt();
	}

	/**
	 * Holds the state of one shot. The Vector3D and Quaternion fields are reused as scratch space
	 * on every tick, so their contents have no meaning between steps. gdt counts milliseconds
	 * since the last landing, gtl holds the previous squared time in seconds, and gcount counts
	 * landings.
	 */
	public class Context extends AttackContext{
		AmpedModel target,imparent;
		Vector3D targetPos = new Vector3D();
		Quaternion rot = new Quaternion();
		Quaternion qua1 = new Quaternion();
		final Vector3D old = new Vector3D();
		Vector3D v1 = new Vector3D(), v2 = new Vector3D(), v3 = new Vector3D();
		Vector3D v4 = new Vector3D();
		final Rect3D r_1 = new Rect3D();
		int time,efxcount;
				
		Vector3D v_y = new Vector3D();
		float gdt,gtl;
		int gcount; //何回目の着地か
		boolean ground;
		
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			// The model faces the opposite way to its motion, so rot is aimed along the negated
			// horizontal velocity.
			vec.set(-vx,0,-vz).transform0(mat);
			KMath.aimQuaternion(vec.normalize(),rot);
			//検出のためモデルに対する速度の計算
			vec.set(vx,0,vz);
			speed = vec.length()*(1/(float)Math.sqrt(mat.abs()));
			//攻撃における速度の計算
			vec.normalize().transform0(mat);
			// vec becomes the unit heading in world space. v_y is the world vertical velocity,
			// divided by the same sqrt(mat.abs()) factor as speed.
			v_y.set(0,vy,0).transform0(mat).scale(1f/(float)Math.sqrt(mat.abs()));
			pos.set(lpos).transform(mat);
			if(homingType == TYPE_0 || homingType == TYPE_3){
				// For types 0 and 3, the target comes only from targetId and is kept only if it is
				// a PlayerModel. Otherwise the goal is the start position shifted by the random
				// offsets KMath.rndc(range) on x and z.
				target = parent.getStage().getModel(targetId);
				//プレイヤー以外の場合と存在しなくなった場合は自由方向に
				if(target instanceof PlayerModel == false)
					target = null; //プレイヤー以外のターゲットは設定しない
				if(homingType != TYPE_4 && target == null){
					targetPos.set(lpos).transform(mat); //別に初期位置自体を目標地点にしなくてもよい
					targetPos.add(KMath.rndc(range),0,KMath.rndc(range));
				}
			}
			if(checkimparent && parent instanceof ItemModel && ((ItemModel)parent).parentid != -1){
				imparent = parent.getStage().getPlayerForModelID(((ItemModel)parent).parentid);
			}
			gdt = 0f;
			ground = false;
		}
		/**
		 * With no target, picks the nearest enemy PlayerModel whose direction lies within `range`
		 * of the heading; the scan stops at the first null entry. With a target, drops it once it
		 * leaves that cone.
		 */
		void searchTarget(){
			float dir = KMath.getDir(vec);
			if(target == null){
				float mindist = Float.MAX_VALUE;
				//まず自機を探す
				AmpedModel t;
				//呼び出し（使用）者が触れるキャラの判定ができるように
				if(checkimparent && imparent != null) t = imparent;
				else t = parent;
				// Enemies are looked up relative to imparent when checkimparent found one, so the
				// player who triggered the item decides who counts as an enemy.
				AmpedModel[] am = parent.getStage().getEnemys(t,null);
				//魔法陣ばりばりの場合まだ生成されていないので無視してOKだよｗ
				if(am != null)for(int i=0;i<am.length && am[i] != null;i++){
					if(am[i] instanceof PlayerModel){
						float subdir = Math.abs(KMath.getSubDir(dir,KMath.getDir(v3.set(am[i].pos).sub(pos))));
						if(subdir <= range){
							float distance = v3.set(this.pos).sub(am[i].pos).length();
							if(distance <= mindist){
								mindist = distance;
								target = am[i];
							}
						}
					}
				}
			}else{
				//見逃さない
				float subdir = Math.abs(KMath.getSubDir(dir,KMath.getDir(v3.set(target.pos).sub(pos))));
				if(subdir > range){
					target = null;
					// TODO:代案を見つける必要性
				}
			}
		}
		/**
		 * Order per tick: reset the hit state, choose the target, steer, check the map and
		 * approach, close the step, then move vertically. The ground step uses `old`, the position
		 * before updateAttackClose moved the projectile.
		 */
		@Override
		public int updateAttack(int dt) {
			float fdt = updateAttackOpen(dt);
			float s = size;
			gdt += fdt;
			old.set(pos);
			r_1.set(pos.x,pos.y,pos.z,s,s,s);
			if(homingType==TYPE_1 || homingType==TYPE_2 || homingType == TYPE_4 || homingType==TYPE_5){
				if(homingType == TYPE_5){
					AmpedModel t;
					//水晶の場合例外
					if(checkimparent && imparent != null) t = imparent;
					else t = parent;
					AmpedModel[] am = parent.getStage().getEnemys(t,null);
					if(am != null){
						boolean targetable = false;
						for(int i=0;i<am.length && am[i] != null;i++){
							if(am[i] instanceof PlayerModel){
								//使用者と対象者が同じかどうかを判定しないといけない
								StatusModifier[] mods = ((PlayerModel)am[i]).getStatusModifiers(160);
								//あり得ないがnon-problemでおｋ
								if(mods != null){
									// A player is targeted directly if any of its status modifiers
									// of kind 160 has a val equal to the user's ID. If no player
									// matches, searchTarget runs instead.
									for(int j = 0;j<mods.length;j++){
										//本来は一致しなくていけないね
										if(mods[j].getAbilityData().val==t.getID()){
											//このターゲットに直接攻撃
											target = am[i];
											targetable = true;
										}
									}
								}
							}
						}
						if(!targetable) searchTarget();
					}
				}else{
					searchTarget();
				}
			}
			if(target != null)
				targetPos.set(target.pos).add(0,size + target.envbox.s/2,0);
			if(homingType == TYPE_0 || homingType == TYPE_3 || 
			   (homingType==TYPE_1 || homingType==TYPE_2 || homingType == TYPE_4 || homingType ==TYPE_5) && target != null){
				// For example, performance 30 and fdt 16 ms give 0.5236 rad/s * 0.016 = about
				// 0.0084 rad. This is then multiplied by the length of the cross product, so
				// turning slows as the heading lines up with the goal. When the two are parallel
				// the cross product is zero and no rotation happens.
				float angle = KMath.D2R(performance)*fdt*0.001f;
				v1.set(targetPos).sub(pos).normalize();
				// Types 2, 3 and 5 flatten the goal direction, so they steer only in the
				// horizontal plane.
				if(homingType == TYPE_2 || homingType == TYPE_3 || homingType == 5) v1.y = 0;
				Vector3D.cross(vec,v1,v2);
				if(!(v2.x == 0 && v2.y == 0 && v2.z == 0)){
					angle *= v2.length();
					Quaternion.getRotateQuaternion(angle,v2,qua1);
					qua1.transform(vec);
				}
				v4.set(vec);
				if(rottype == 3) v4.y = 0f;
				KMath.aimQuaternion(v4.normalize().scale(-1),rot);
			}
			if(!piercemap){
				v1.set(pos).add(0,s,0);
				// Casts forward from size above pos along the horizontal heading for 1.25*size.
				// Any hit shorter than 100000 counts as a map hit.
				v2.set(vec.x,0,vec.z).normalize().scale(size*1.25f);
				hitLen = checkStage(r_1,v1,v2,v3,100000f);
				if(hitLen < 100000f) maphit = true;
			}
			if(checkapproach && target != null){
				v4.set(target.pos);
				float len = v4.sub(pos).length();
				if(len < 1f){
					approach = true;
				}
			}
			int ret = updateAttackClose();
			boolean _ground = false;
			// v1 is this tick's whole motion, including the vertical step. The ground search
			// starts size above the old height and reaches down through the step plus
			// size*(1+fscale).
			v2.set(v_y).scale(dt*0.001f);
			v1.set(pos).sub(old).add(v2);
			Polygon gp = groundCheck(r_1,v1,pos.x,old.y + size,pos.z,
			                         v1.y - size - size*fscale,v2);
			if(gp != null){
				//気持ちの問題
				pos.y = v2.y + s*fscale;
				gdt = 0f;
				gtl = 0f;
				if(ground == false){
					gcount++;
					ground = true;
					_ground = true;
				}
			}else{
				v1.set(v_y).scale(dt*0.001f);
				pos.add(v1);
				float t1 = gdt*0.001f;
				// Drops by the growth of 0.5*g*t*t since the last tick. For example, with g = 9.8
				// and gdt going from 100 to 116 ms: 0.5*9.8*(0.013456-0.01) = about 0.0169.
				pos.y -= 0.5f*g*(t1*t1 - gtl);
				gtl = t1*t1;
				ground = false;
			}
			if(ret == 0){
				if(rottype == 2){
					v1.set(pos).sub(old);
					KMath.aimQuaternion(v1.normalize().scale(-1),rot);
				}
			}
			// Only when updateAttackClose returned 0 does a landing tick return 9 for the first
			// landing and 8 for later ones.
			if(ret == 0 && _ground){
				if(gcount == 1){
					//初回だけ別の処理
					ret = 9;
				}else{
					ret = 8;
				}
				
			}
			return ret;
		}

		@Override
		protected float updateAttackOpen(int dt) {
			float fdt = super.updateAttackOpen(dt);
			// Clears the hit distance and maphit at the start of each tick, so checkStage results
			// never carry over.
			hitLen = 100000f;
			maphit = false;
			return fdt;
		}
		
		/**
		 * ステージにヒットしているかどうかをチェックする
		 */
		float checkStage(Rect3D reg,Vector3D q,Vector3D w,Vector3D ret,float t){
			// The attacker is the owner of an item source or parent, otherwise that model's own
			// ID. The polygon array is read up to its first null. The result is the nearest hit
			// distance below t, with its point written into ret; if nothing is hit, ret is zeroed
			// and t comes back unchanged.
			int attacker = -1;
			if(source != null){
				if(source instanceof ItemModel)
					attacker = ((ItemModel)source).getParentID();
				else
					attacker = source.getID();
			}else if(parent != null){
				if(parent instanceof ItemModel)
					attacker = ((ItemModel)parent).getParentID();
				else
					attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons(reg,w,true,attacker);
			float rx,ry,rz,r;
			rx = ry = rz = 0;
			int l = 0;
			while(p[l] != null){
				//ポリゴンチェック
				if((r=p[l].check(q,w,ret)) >= 0 && r < t){
					t = r;
					rx = ret.x;
					ry = ret.y;
					rz = ret.z;
				}
				l++;
			}
			ret.set(rx,ry,rz);
			return t;
		}
		
		/**
		 * todo:とりあえずヒットしない状態のみの実装
		 */
		public Polygon groundCheck(Rect3D reg,Vector3D w,float x,float y,float z,float vy,Vector3D out){
			// Only polygons whose vy is at least 0.62 count as ground. Among their heights at (x,
			// z) that lie between y and y+vy, the highest wins and is written to out.y. Heights
			// below -1000 are never taken, and null means no ground was found.
			int attacker = -1;
			if(source != null){
				if(source instanceof ItemModel)
					attacker = ((ItemModel)source).getParentID();
				else
					attacker = source.getID();
			}else if(parent != null){
				if(parent instanceof ItemModel)
					attacker = ((ItemModel)parent).getParentID();
				else
					attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons(reg,w,true,attacker);
			Polygon ret = null;
			float gy = -1000f; //VOIDまで落ちるかもしれないね
			float miny = y,maxy = y+vy;
			if(miny > maxy){ float tmp = miny; miny = maxy; maxy = tmp; }
			int l = 0;
			float ry;
			while(p[l] != null){
				if(p[l].vy >= 0.62f){
					ry = p[l].getHeight(x,z);
					if(ry >= miny && ry <= maxy && ry>gy){
						out.y = ry;
						gy = ry;
						ret = p[l];
					}
				}
				l++;
			}
			return ret;
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hitchar,
				int hitmode) {
		}
		@Override
		public void attacked(AmpedModel m, int damage, String hitchar,
				int hitmode) {
		}
		@Override
		public AttackParam getAttackParam() {
			return HomingCrawlAttack.this;
		}
		@Override
		public Matrix getMatrix(Matrix m) {
			// Translates before rotating, so rot turns the model about its own position.
			return m.init().translate(pos).rotate(rot);
		}
	}
}
