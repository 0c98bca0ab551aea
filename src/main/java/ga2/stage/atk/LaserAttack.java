/*
 * Describes a laser whose reach, len, eases toward `length`: each tick adds 1.5% of the remaining
 * gap, counted per tick rather than per millisecond. For example, with length 10 the first ticks
 * give 0.15, then 0.298. checkObj probes 32 points around pos, damages models that have not yet
 * been pierced, and returns the nearest hit distance.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

/**
 * レーザー攻撃
 *
 */
public class LaserAttack extends AttackParam{
	public float length;
	public class Context extends AttackContext{
		@Override
		public LaserAttack getAttackParam() {
			return LaserAttack.this;
		}
		@Override
		public void start(Attack a,AmpedModel m,Matrix mat,Vector3D lpos){
			super.start(a,m,mat,lpos);
			this.mat.set(mat);
			time = 1500f;
			size = 0.25f;
			len = 0f;
			piercemap = false;
			maphitout = false;
		}

		private Quaternion q = new Quaternion();
		private Vector3D p = new Vector3D();
		private Vector3D v = new Vector3D();
		private Rect3D rec = new Rect3D();
		private Matrix mat = new Matrix();
		private float len;

		/**
		 * Point l is the up vector slopeZ(11*l), scaled to len and turned by the heading, then
		 * offset from pos, with a box of side `size` around it. After one model takes damage,
		 * pierceobj decides whether the inner scan goes on or stops. If nothing is hit, the result
		 * is 100000.
		 */
		protected float checkObj(Vector3D point,Vector3D v_){
			//longifyだと座標変換して毎回ヒットチェックしなくてはいけないらしい
			//物体を無制限にヒットさせるため、基本的にここは使わない
			float tobj = hitLen;
			//もとのアルゴリズムをそのまま変形しないとずれる
			tobj = 100000f;
			//注意必要だね。setTransformとかしたらやり直さなきゃ（と思ったけどしてない）
			mat.getHPB(v);
			float head = KMath.R2D(-v.x);
			int l;
			for(l=0;l<32;l++){
				v.set(0,1,0).slopeZ(11*l).scale(len);
				v.slopeY(head);
				//演算量節約のためマトリックススケールは1と扱う
				p.set(v).add(pos);
				//scaleはlength
				v.normalize().scale(3);
				//p->point,v->normalでやる
				rec.set(p.x,p.y,p.z,size,size,size);
				int i;					
				for(i=0;i<parent.getStage().getModelNum();i++){
					AmpedModel m = parent.getStage().modelAt(i);
					if(!getAttackParam().selfhit && m == parent) continue;
					//一定時間経ってるか
					if(!isPierced(m.getID())){
						float r = m.check(rec,v,hitResult,2);
						if(r >= 0){
							if(r <= hitLen){
								if(giveDamage(m,getAttackParam(),p,v,parent)){
									if(r < tobj) tobj = r;
									if(getAttackParam().pierceobj) continue;
									else break;
								}
							}
						}
					}
				}
				//レーザー、複数人とあたった時の処理探さないとね
			}
			return tobj;
		}
		
		@Override
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			
			switch(mode()){
			case 0:
				mode(1);
				break;
			case 1:
				len += (length-len)*0.015f;
				break;
			}
			
			
			return updateAttackClose();
		}
		@Override
		public void attackHit(AmpedModel m, int damage, String hitchar,
				int hitmode) {
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hitchar,
				int hitmode) {
		}
		
	}
	public LaserAttack(){
	}
	public LaserAttack(float length_){
		length = length_;
		System.out.println("！！！未完成！！！");
	}
	/**
	 * readExternal must read the same three shorts and two reserve bytes in this order. Size keeps
	 * three decimals.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort((int)(length*100)); //max = 655.35
		out.writeShort((int)(length*100)); //max = 655.35
		out.writeShort((int)(size*1000)); //max = 65.535
		//reserve
		out.writeByte(0);
		out.writeByte(0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		super.readExternal(in);
		length = in.readShort()*0.01f;
		length = in.readShort()*0.01f;
		size = in.readShort()*0.001f;
		//reserve
		int dummy = in.readByte();
		dummy= in.readByte();
	}

	@Override
	public AttackContext getContext() {
		return new Context();
	}

}
