/*
 * Decides a two-entry duel from death, ring-out or timeout. checkGameset runs on every rule event
 * and names the survivor as the winner, while a timeout compares attack points. updateRingout
 * watches each player's height, reports ring-out gauge changes, and sends a lethal self-hit once
 * the gauge is empty, so the death check then ends the match. Entries 0 and 1 are always treated
 * as the two duelists.
 */
package ga2.stage;

import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;

import raldelin.geom.Vector3D;

public class DuelRule extends StageRule {
	
	public boolean	gameset;
	public int		gamesettype;
	public int		winner;
	/**
	 * Cleared when a ring-out kill starts, which stops the lead notices for the rest of the match.
	 */
	public boolean	updatelead				= true;
	
	public DuelRule() {
	}
	
	public void setGameSet(boolean b) {
		gameset = b;
	}
	
	public void setGameResult(int result) {
	}
	
	public void showGameover(boolean show) {
	}
	
	public int getGameResult() {
		return 0;
	}
	
	public void stageClear(int result) {
	}
	
	public int getAddAttackPoint(AmpedModel am, PlayerModel pm, int damage) {
		return damage;
	}
	
	public void processRuleEvent(int id, Object src, Object dst) {
		if(gameset)		//すでにゲームは終了している
			return;
		
		checkGameset();
		
		switch(id) {
		case 1: {
			if(server.getPlayerEntryNum() >= 2 && updatelead) {
				PlayerModel p1 = server.playerEntryAt(0).getPlayerModel();
				PlayerModel p2 = server.playerEntryAt(1).getPlayerModel();
				
				if(p1.HP <= 500 || p2.HP <= 500) {
					// The same difference is sent with opposite signs. For example, atkpt 400
					// against 250 sends 150 to p1 and -150 to p2.
					int lead = p1.rec.atkpt - p2.rec.atkpt;
					
					BasicAmpedEvent e = BasicAmpedEvent.create(p1.getID(), 125, lead);
					p1.sendEvent(e);
					
					e = BasicAmpedEvent.create(p2.getID(), 125, -lead);
					p2.sendEvent(e);
				}
			}
			break;
		}
		case 15:
			timeout = true;
			gameset = true;
			gamesettype = 2;
			if(server.getPlayerEntryNum() >= 2) {
				PlayerModel p1 = server.playerEntryAt(0).getPlayerModel();
				PlayerModel p2 = server.playerEntryAt(1).getPlayerModel();
				// Attack points only decide the timeout when at least one player is at or below
				// 500 HP. A lead must also exceed 100: for example, 450 against 300 gives p1 the
				// win, while 350 against 300 is a draw (-1).
				if(p1.HP > 500 && p2.HP > 500) {
					winner = -1;
				}
				else if(p1.rec.atkpt > p2.rec.atkpt + 100) {
					winner = p1.getEntryID();
				}
				else if(p1.rec.atkpt < p2.rec.atkpt - 100) {
					winner = p2.getEntryID();
				}
				else {
					winner = -1;
				}
			}
			else {
				// A lone entry wins the timeout by default.
				winner = server.playerEntryAt(0).getEntryID();
			}
			server.gameset();
			break;
		}
	}
	
	public void updateRule() {
		updateSpeach();
		updateRingout();
	}
	
	public void checkGameset() {
		//終了していないか
		if(server.getPlayerEntryNum() < 2)
			return;
		PlayerModel p1 = server.playerEntryAt(0).getPlayerModel();
		PlayerModel p2 = server.playerEntryAt(1).getPlayerModel();
		if(!p1.isDead() && !p2.isDead()) {
			return;
		}
		
		if(p1.isDead()) {
			winner = p2.getEntryID();
			// gamesettype is 1 when the loser's ring-out gauge is empty, 0 for a plain knockout,
			// and 2 for a timeout.
			gamesettype = p1.getRingoutGauge() <= 0 ? 1 : 0;
		}
		else {
			winner = p1.getEntryID();
			gamesettype = p2.getRingoutGauge() <= 0 ? 1 : 0;
		}
		server.gameset();
		gameset = true;
	}
	
	void updateRingout() {
		// Without a positive time limit, ring-out is never checked.
		if(stage.getTimeLimit() <= 0)
			return;
		for(int i = 0; i < server.getPlayerEntryNum(); i++) {
			PlayerModel p = server.playerEntryAt(i).getPlayerModel();
			// 死亡中・特定の状態中は判定しない
			if(p.isDead() || ((p.state & 0x710) != 0))
				continue;
			
			// Falling to a height of -0.8 or below counts as out of the ring.
			boolean ringoutNow = p.pos.y <= -0.8f;
			// Events fire only on a change between inside and outside, and they carry the gauge
			// scaled by 1000.
			if(ringoutNow != p.ringouton) {
				if(ringoutNow) {
					BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(), 122,
							(int) (p.getRingoutGauge() * 1000));
					p.sendEvent(e);
				}
				else {
					BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(), 123,
							(int) (p.getRingoutGauge() * 1000));
					p.sendEvent(e);
				}
			}
			else if(ringoutNow && !gameset && p.getRingoutGauge() <= 0) {
				// リングアウトゲージ０＝負け
				updatelead = false;
				Vector3D w = p.rot.transform(new Vector3D(0, 0, -1));
				// Damage 1000 with defence and guard ignored and selfhit set, so the hit lands on
				// the player itself.
				BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);
				ap.damage = 1000;
				ap.groggydamage = 1000;
				ap.ignoredefence = true;
				ap.ignoreguard = true;
				ap.selfhit = true;
				ap.hitscp = "hit_ba";
				ap.hitefx = -1;		// これにするとエフェクトは出ない
					// The hit point sits 0.05 opposite w from the player. The attacker is the next
					// entry modulo the count, so with two entries 0 maps to 1 and 1 maps to 0.
					p.giveDamage(
							ap,                                    // ap
							new Vector3D(w).scale(-0.05f).add(p.pos),  // Vector3D point
							w,                                          // Vector3D mov
							(server.playerEntryAt((i + 1) % server.getPlayerEntryNum())).getPlayerModel());	// AmpedModel attacker
			}
		}
	}
}
