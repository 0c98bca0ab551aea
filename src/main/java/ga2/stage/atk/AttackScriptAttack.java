/*
 * A TrapScriptAttack whose contexts report this outer object as their parameters and keep its
 * damage unchanged across the inherited start.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class AttackScriptAttack extends TrapScriptAttack {

	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public class Context extends TrapScriptAttack.Context {
		
		@Override
		public void start( Attack a, AmpedModel m, Matrix mat, Vector3D lpos ) {
			
			// Damage is saved before super.start and restored after it, which undoes any change
			// the inherited start makes.
			float tdamage = AttackScriptAttack.this.damage;
			
			super.start( a, m, mat, lpos );
			
			AttackScriptAttack.this.damage = tdamage;
			System.out.println( "AttackScriptAttack damage:" + AttackScriptAttack.this.damage );
		}

		@Override
		public AttackParam getAttackParam() {
			return AttackScriptAttack.this;
		}
	}

}
