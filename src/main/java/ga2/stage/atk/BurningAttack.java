/*
 * Repeatedly damages models inside a fixed box around the attack position, without moving. start
 * zeroes speed and time and sets size and damage. updateAttack wraps a two-mode state in the base
 * open and close steps, and checkObj damages each overlapping model not yet marked pierced.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class BurningAttack extends AttackParam{

	@Override
	public AttackContext getContext(){ return new Context(); }
	public class Context extends AttackContext{
		private int hitInterval;

		@Override
		public BurningAttack getAttackParam(){ return BurningAttack.this; }

		@Override
		public void start( Attack a , AmpedModel m , Matrix mat , Vector3D lpos ){
			super.start( a , m , mat , lpos );
			speed = 0.0f;
			time = 0.0f;
			// size follows the target's envboxbody radius plus 0.5.
			size = m.envboxbody.r + 0.5f;
			damage = 10.0f;
			maphitout = false;
		}
		@Override
		protected void updateHitRect(){
			// The box is a fixed 1.25 by 1.0 by 1.25, whatever the size.
			this.hitRect.set( pos.x , pos.y , pos.z , 1.25f , 1.0f , 1.25f );
		}
		@Override
		public int updateAttack( int dt ){

			updateAttackOpen( dt );

			switch( mode() ){
				case 0:
					hitInterval = 0;
					setPierced();
					mode( 1 );
					break;
				case 1:
					// 一定間隔で貫通済みリストをリセットし、継続ダメージを与える
					if( isPierced() ){
						// hitInterval adds up dt; at 1000 it calls setPierced again, so a target
						// can be hit about once per 1000 units of dt.
						hitInterval+= dt;
						if( hitInterval >= 1000 ){
							setPierced();
							hitInterval = 0;
						}
					}
					break;
				default:
					break;
			}

			return updateAttackClose();
		}
		private Vector3D hvec = new Vector3D();
		@Override
		protected float checkObj( Vector3D point , Vector3D v ){
			// Returns hitLen in every case, so a model hit never shortens the attack. Each model
			// in range takes damage, not only the nearest.
			float tobj = this.hitLen;

			AmpedModel[] m = parent.getStage().getModels( this.hitRect , v );
			for( int i = 0 ; i < m.length && m[i] != null ; i++ ){
				if( (getAttackParam().selfhit || m[i] != parent) && !isPierced( m[i].getID() ) ){
					float r = m[i].check( this.hitRect , v , this.hitResult , 2 );
					if( r >= 0.0f && r <= this.hitLen ){
						// The hit direction points from the attack to the model's position and is
						// not normalized.
						hvec.set( m[i].pos ).sub( pos );
						giveDamage( m[i] , getAttackParam() , pos , hvec , parent );
					}
				}
			}

			return tobj;
		}
		@Override
		public void attacked( final AmpedModel m , final int damage , final String anim , final int atkframe ){
		}
		@Override
		public void attackHit( final AmpedModel m,final int damage,final String anim, final int atkframe ){
		}
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException{
		super.writeExternal( out );
	}
	@Override
	public void readExternal( ObjectInput in ) throws IOException,ClassNotFoundException{
		super.readExternal( in );
	}
}
