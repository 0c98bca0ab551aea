/*
 * Reusable record for one guard check: init binds player, bk and attack and resets dmgrate to 1
 * and stat to 0.
 */
package ga2.stage.atk;

import ga2.stage.PlayerModel;

public class GuardParam{
	public PlayerModel player;
	public int bk;
	public AttackParam ap;
	
	public float dmgrate;
	
	public int stat;
	
	public GuardParam init(PlayerModel p, int b, AttackParam a){
		player = p;
		bk = b;
		ap = a;
		
		dmgrate = 1;
		stat = 0;
		return this;
	}
}
