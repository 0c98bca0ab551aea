/*
 * Describes a marker that stays in place and does no damage. Its hit size is the model's body
 * radius. On the first update it marks itself pierced and moves to mode 1. checkObj checks players
 * inside hitRect and sets objhit when one overlaps and the parent is an ItemModel. It returns
 * hitLen unchanged either way.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class MarkerAttack extends AttackParam{
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException ,ClassNotFoundException{
		super.readExternal(in);
	}
	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public class Context extends AttackContext{
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0f;
			time = 0f;
			size = m.envboxbody.r;
			damage = 0;
			maphitout = false;
			hitefx = -1;
		}

		@Override
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			if(mode() == 0){
				setPierced();
				mode(1);
			}
			return updateAttackClose();
		}
		
		private Vector3D hvec = new Vector3D();
		/**
		 * Players are skipped as the parent unless selfhit is set. A hit must lie within hitLen.
		 * If the parent is not an ItemModel, the method returns at the first overlapping player
		 * without setting objhit.
		 */
		protected float checkObj(Vector3D point,Vector3D v){
			//物体にあったている時の演算
			float tobj = hitLen;
			//全員当たり判定とるポイ
			AmpedModel[] m = parent.getStage().getModels(hitRect,v);
			for(int i = 0;i < m.length && m[i] != null;i++){
				if(m[i] instanceof PlayerModel){
					PlayerModel pm = (PlayerModel)m[i];
					if(!getAttackParam().selfhit && pm==parent) continue;
					//特定マーカーと重なっているか判定
					//む、しかし・・・魔法陣は登録制破綻するんじゃ・・・
					//魔法陣の基本処理でいけるか？
					//ネットワークに乗っけるときまた考えればいいか
					//ま、それでいいけど
					float r = pm.check(hitRect,v,hitResult,2);
					if(r >= 0 && r <= hitLen){
						//かばうとかそういうのはどうするか考えなきゃなー
						//魔法陣の場合、十分な人数がそろってるかどうかを読み取って
						//そろっていたら、updateAttackOpen内でparamを0以外に設定する
						//paramが１以上の時の初回に、
						hvec.set(pm.pos).sub(pos);
						//最小が重なるときは１つだけ返すことにする
						if(parent instanceof ItemModel == false){
							System.out.println("あっちゃいかんやろ parent = " + parent.getClass());
							return tobj;
						}
						objhit = true;
					}
				}
				//この処理でいいならAttackParam#giveDamageの処理でいいよな
			}
			return tobj;
		}
		@Override
		public AttackParam getAttackParam() {
			return MarkerAttack.this;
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
}
