/*
 * Moves an NPC into reach of its target and attacks, one tick per sequenceManager call. Mode 81
 * searches, mode 82 attacks at once within 1.5 or changes areas, and mode 84 picks an attack,
 * walks to a point at its reach around the target and launches it. Mode 50 waits for the attack,
 * then faces the target and pauses. pos, tdir, selSeq and the inherited phase carry the attack and
 * destination across ticks.
 */
package ga2.stage.ai;

import ga2.data.NPCInfo;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class AiAttackFit extends AiManagerSequential
{
	public AiAttackFit()
	{
		super(AiConstants.AI_FIT);
	}

	/**
	 * Current move destination; a new move is issued only when the recomputed spot drifts more
	 * than 1 from it.
	 */
	private Vector3D pos = new Vector3D();
	private float tdir;

	float attackRange = 1.5f;
	SeqAttack selSeq;

	@Override
	protected void sequenceManager()
	{
		float next = ai.getThinktime(1.0f);

		// Without a target every tick ends in mode 98 before the switch runs.
		if ( ai.target() == null ) {
			mode(98);
			return;
		}

		switch( mode() )
		{
		case 0:
			next = 0;
			mode(81);
			break;
		case 81:
			next = sequenceSearch(next);
			if ( mode() == 81 && ai.targetModel != null ) {
				mode(84);
			}
			break;
		// Falls through into case 84 on the same tick once sequenceMoveArea returns the mode to
		// 81.
		case 82: {
			Vector3D.velocity(ai.target().pos, ai.attach().pos, v);
			v.y = 0.0f;
			float length = v.normalizef();
			// ターゲットが近ければその場で攻撃
			if ( length < 1.5f ) {
				selSeq = getAttack(length);
				if ( selSeq == null ) {
					mode(98);
					break;
				}
				if ( selSeq != null ) {
					if ( ai.attach().applyStatusModifier(83, 0, selSeq) ) {
						mode(98);
						break;
					}
				}
				setSequence(selSeq);
				if ( selSeq.isState(272) ) {
					ai.setEventTime(200 + (KMath.rndi(100)));
				}
				mode(50);
				break;
			}	
			next = sequenceMoveArea(next);
			// エリア移動が済んだら、そのまま交戦処理へ
			if ( mode() == 81 ) {
				mode(84);
			}
			else {
				break;
			}
			}
		case 84:
			// ターゲットが倒れていたら終了
			if ( ai.targetModel.isDead() ) {
				mode(98);
				break;
			}
			next = ai.getThinktime(0.25f, 0.25f);
			if ( !ai.target().isDown() ) {
				// 座標チェック
				Vector3D.velocity(ai.target().pos, ai.attach().pos, v);
				v.y = 0.0f;
				float length = v.normalizef();
				// 攻撃中
				if ( phase == 0 ) {
					// 攻撃選択
					if ( ((CtrManager)ai).attack.select ) {
						selSeq = getAttack(length);
					}
					else {
						selSeq = setAttack();
					}
					if ( selSeq != null ) {
						// A true result from applyStatusModifier with 83 drops the attack and ends
						// in mode 98.
						if ( ai.attach().applyStatusModifier(83, 0, selSeq) ) {
							mode(98);
							break;
						}
					}
					// 攻撃方向を決定
					tdir = KMath.rndc(30);
					phase = 1;

					if ( selSeq == null ) {
						mode(98);
						break;
					}
				}
				// Phase, the approach tick count, only grows while the attached model is not down
				// and has no 0x110 bit set.
				if ( !ai.attach().isDown()
						&& (ai.attach().state & 0x110) == 0 ) {
					phase += 1;
				}
				// Example: a reach of 2.5 fires once the distance is at most 3.0, and phase above
				// 8 fires regardless of distance.
				if ( selSeq.length >= length-0.5f || phase > 8 ) {
					// 攻撃！
					setSequence(selSeq);
					if ( selSeq.isState(272) ) {
						ai.setEventTime(200 + (KMath.rndi(100)));
					}
					mode(50);
				}
				// 移動開始
				else {
					// Candidate spot: the horizontal unit vector v rotated by tdir about Y, scaled
					// to the reach minus 0.5 and placed relative to the target.
					vt.set(v).slopeY(tdir).scale(selSeq.length-0.5f).add(ai.target().pos);
					length = Vector3D.length(pos, vt);
					if ( isEnd() || length > 1.0f ) {
						tdir = KMath.rndc(30);
						pos.set(v).slopeY(tdir).scale(selSeq.length-0.5f).add(ai.target().pos);
						setSequence(ai.move);
						ai.move.setPosi(pos);
						if ( selSeq.isState(8) ) {
							ai.move.dash = true;
						}
					}
				}
			}
			break;
		case 50:
			if ( isEnd() ) {
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.target().pos);
				ai.setWait(ai.getThinktime(0.75f));
				mode(98);
			}
			break;
		case 80:// シーケンス終了待ち
			if ( isEnd() ) {
				mode(98);
			}
			break;
		}
		setWait(next);
	}

	/**
	 * Picks an attack under a random TecFilter from attack.arg. It uses the weapon's item tech
	 * when the filter asks for button 10 or, with no filter, on a 10% roll; otherwise the first
	 * entry matching the filter, else a getParam-chosen index. Reach 1.5 becomes 2.5 for state 8
	 * and 3.0 for state 272 or requires 57344.
	 */
	private SeqAttack setAttack()
	{
		SeqAttack seq = null;
		float length = 1.5f;

		int comb = (int)(4.5f * ai.getParam(ai.courage));
		comb = (int)(4.5f * (ai.getParam(1.0f)));

		NPCInfo.TecFilter tec = null;
		if ( ((CtrManager)ai).attack.arg != null ) {
			NPCInfo.TecFilter[] filters = (NPCInfo.TecFilter[])((CtrManager)ai).attack.arg;
			tec = filters[KMath.rndi(filters.length)];
		}
		if ( ai.npcInfo.weapon > 0
				&& ((tec == null && KMath.rndf() < 0.1f) || (tec != null && tec.button == 10)) ) {
			ai.attach().wpstock[0] = ai.npcInfo.weapon;
			int tech = ai.attach().getItemTech(10);
			if ( tech >= 0 ) {
				seq = new SeqAttack();
				seq.setAtkid(tech, 7, tech, -1, 10);
				seq.length = length+1.5f;
			}
		}
		if ( seq != null ) {
			return seq;
		}
		ArrayList attack = getAttackList(tec);
		int no = attack.size();
		if ( no == 0 ) {
			System.out.println("AiAttackFit getAttackList seq == null" + ai.npcInfo.getID());
			return null;
		}
		if ( tec != null ) {
			// No match leaves no equal to the size, which sends the pick to the random index
			// below.
			for ( no=0 ; no < attack.size(); no++ ) {
				seq = (SeqAttack)attack.get(no);
				if ( seq.getButton() == tec.button
						&& seq.isRequires(tec.requires) ) {
					break;
				}
			}
		}
		if ( no >= attack.size() ) {
			no = (int)ai.getParam(attack.size());
			seq = (SeqAttack)attack.get(no);
		}
		seq.setComboCount(comb);
		if ( seq.isState(8) ) {
			length = 2.5f;
		}
		if ( seq.isState(272) ) {
			length = 3.0f;
		}
		if ( seq.isRequires(57344) ) {
			length = 3.0f;
		}
		seq.length = length;
		return seq;
	}

	/**
	 * Tries the six attack kinds in random order and takes the first with candidates, setting
	 * reach 1 for kinds 0-1, 2 for kinds 2-3 and 2.5 for kinds 4-5.
	 */
	private SeqAttack getAttack(float length)
	{
		// 攻撃選択
		ArrayList attack = null;
		int no = 0;
		float range = 0;
		if ( length < 1 ) {
			range = 2;
		}
		else if ( length < 2 ) {
			range = 4;
		}
		else {
			range = 6;
		}

		if ( ai.npcInfo.weapon > 0
				&& KMath.rndf() < 0.1f ) {
			ai.attach().wpstock[0] = ai.npcInfo.weapon;
			int tech = ai.attach().getItemTech(10);
			if ( tech >= 0 ) {
				SeqAttack seq = new SeqAttack();
				seq.setAtkid(tech, 7, tech, -1, 10);
				seq.length = length;
				return seq;
			}
		}
		ArrayList attacklist = new ArrayList();
		attacklist.add(getAttack());
		attacklist.add(getFinishAttack());
		attacklist.add(getDashAttack());
		attacklist.add(getFinishDashAttack());
		attacklist.add(getJumpAttack());
		attacklist.add(getSpecialAttack());
		int i;
		int a, d;
		ArrayList kinds = new ArrayList();
		for ( i=0 ; i < 6 ; i++ ) {
			kinds.add(Integer.valueOf(i));
		}
		for ( i=0 ; i < 6 ; i++ ) {
			d = KMath.rndi(attacklist.size());
			attack = (ArrayList)attacklist.remove(d);
			a = ((Integer)kinds.remove(d)).intValue();
			no = attack.size();
			if ( no > 0 ) {
				if ( a <= 1 ) {
					length = 1;
				}
				else if ( a <= 3 ) {
					// 最初のコンボ終端までを候補にする
					for ( d=0 ; d < no ; d++ ) {
						if ( ((SeqAttack)attack.get(d)).isRequires(4) ) {
							break;
						}
					}
					// Example: with [a, b requiring 4, c], no becomes 2, limiting the pick to a
					// and b; with no entry requiring 4 the kind is skipped.
					if ( d == no ) no = 0;
					else no = d+1;
					length = 2;
				}
				else if ( a == 4 ) {
					length = 2.5f;
				}
				else {
					length = 2.5f;
				}
			}
			if ( no > 0 ) {
				break;
			}
		}

		// Returns null, for instance, when all six lists are empty.
		if ( attack != null && !attack.isEmpty() ) {
			SeqAttack seq = (SeqAttack)attack.get((int)ai.getParam(no));
			int comb = (int)(4.5f * ai.getParam(ai.courage));
			comb = (int)(4.5f * (ai.getParam(1.0f)));
			seq.setComboCount(comb);
			seq.length = length;
			return seq;
		}
		else {
			return null;
		}
	}
}
