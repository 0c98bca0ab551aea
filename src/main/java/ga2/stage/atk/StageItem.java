/*
 * Simulates a stage item under gravity that bounces off stage polygons until a player picks it up
 * or its time runs out. start copies position, velocity, type and subid from the enclosing
 * parameters into the context. Each updateAttack moves the item, resolves polygon contacts, then
 * after 800 ms tests overlapping players. It returns 2 when a player takes the item, 3 when time
 * expires, and 0 otherwise.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class StageItem extends AttackParam {
	public int type, subid;
	public float x, y, z, vx, vy, vz, time, size;
	public StageItem() {
		super();
	}
	public class Context extends AttackContext {
		Matrix pmat;
		float cdt;
		public int type, subid;
		final Vector3D vec = new Vector3D();
		final Vector3D v_1 = new Vector3D();
		final Vector3D v_2 = new Vector3D();
		final Rect3D r_1 = new Rect3D();
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			attack = a;
			parent = m;
			pos.set(x, y, z);
			vec.set(vx, vy, vz);
			cdt = 0;
			type = StageItem.this.type;
			subid = StageItem.this.subid;
		}
		public int updateAttack(int dt) {
			float fdt = Math.min(dt, time - cdt);
			cdt += fdt;
			Vector3D v = v_1;
			// The displacement uses the velocity from before this tick's damping and gravity.
			v.set(vec).scale(fdt * 0.001f);
			r_1.set(pos.x, pos.y, pos.z, size, size, size);
			// Damps only while rising faster than 5; for example, (0,6,0) becomes (0,5.7,0).
			if(vec.y > 0 && vec.length() > 5) vec.scale(0.95f);//TODO:水平方向の空気抵抗が大きいかも？
			// Gravity is 10 per second, and falling speed is capped at 12.
			vec.y = Math.max(-12, vec.y - 10*fdt*0.001f);
			float prevy = pos.y;
			r_1.set(pos.x, pos.y, pos.z, size, size, size);
			int attacker = -1;
			if(source != null) {
				if(source instanceof ItemModel) {
					attacker = ((ItemModel)source).getParentID();
				} else {
					attacker = source.getID();
				}
			} else if(parent != null) {
				if(parent instanceof ItemModel) {
					attacker = ((ItemModel)parent).getParentID();
				} else {
					attacker = parent.getID();
				}
			}
			Polygon[] p = parent.getStage().getStagePolygons(r_1, v, true, attacker);
			pos.add(v);
			for(int l=0; p[l] != null; l++) {
				if(0 <= p[l].check(pos, r_1.r, false, v_2)) {
					pos.add(v_2);
					// A normal with vy above 0.7 counts as floor: the horizontal speed halves and
					// a downward vy of -4 rebounds to 3.4, kept within 2 to 5. Any steeper surface
					// reverses the horizontal speed at 0.8 of its size.
					if(p[l].vy > 0.7f) {
						if(vec.y < 0) {
							vec.mult(0.5f, 1, 0.5f);
							vec.y = KMath.clamp(vec.y * -0.85f, 2, 5);
						}
					} else {
						vec.mult(-0.8f, 1, -0.8f);
					}
				}
			}
//TODO:ここの制限時間
			if(cdt >= 800) {
				r_1.set(pos.x, pos.y, pos.z, size, size, size);
				AmpedModel[] a = parent.getStage().getModels(r_1);
				for(int l=0; l<a.length && a[l] != null; l++) {
					if(a[l] instanceof PlayerModel) {
						PlayerModel m = (PlayerModel) a[l];
						//自身との当たり判定には猶予時間（2000msec）を設ける
						if(!m.isDead() && (m != parent || !(cdt < 2000)) && m.colbnd.contains(r_1)) {
							//回復アイテムの場合は使用した場合のみ消えるようにする
							if(m.getStageItem(this)) {
								// The item disappears only if getStageItem accepts it; otherwise
								// it stays for later checks.
								return 2;
							}
						}
					}
				}
			}
			if(cdt >= time) return 3;
			return 0;
		}
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) { }
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) { }
		public AttackParam getAttackParam() { return StageItem.this; }
		public Matrix getMatrix(Matrix m) {
			return m.init().translate(pos);
		}
	}
	public AttackContext getContext() { return new Context(); }
}
