package ga2.stage;

import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.data.VehicleData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerScriptEvent;
import java.util.HashMap;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KFrame;
import raldelin.util.RaldelinUtil;

public class PlayerModel extends AmpedModel implements StageConstants {
	private static final float[] contdefmap;

	int time;
	public int HP = 1000;
	public int MP = 100;

	StagePlayerData psd;
	public int[] wpstock = new int[10];
	VehicleContext vehicle;
	PlayerAction action;
	String spinscp = "spin";

	/* attack 状態とか */
	public float dir; // / 向き　0-2pi
	public int atklock; // / 攻撃が出来る時間
	public int actlock;

	int guardtype, lastguard, damagerate = -1, damageratetype, lastdamagerate = -1, lastdamageratetype;
	public int guardmode, stresstime, state;

	public float def = 1;
	public float contdef = 1;
	/**
	 * def と contdef の変化を感知するのに使う
	 */
	boolean change_def = false;

	/**
	 * trueの間戦闘が発生しなくなる
	 */
	boolean battleoff;
	public int gutsnum;

	StagePlayerData.Tech currenttech;
	int attackddir;
	int attackdpitch;
	int attackdd;
	boolean finishhit;
	public AmpedModel recentAttacker;
	public int landavoidatktime;
	public int wallavoidatktime;
	int guardbutton;
	int lastattacked;
	Vector3D toPos;
	int hittype;
	int hitkind;
	int lasthittype;
	int lasthitkind;
	String fixedhitscp;
	boolean holdthroughenabled;
	boolean ringoutmodenabled;
	PlayerModel holder;
	public Controller ctr;

	public void recoverPlayer() {
		{
			// Only a living player who is not held gets the 200-tick stress window and action
			// recovery.
			if ((HP > 0)) {
				if (holder == null || holder.holding != this) { // 掴まれてない
					stresstime = time + 200;
					action.recover();
				}
			}
		}
		// def and contdef are recomputed only once after a change flag, then the flag is cleared.
		if (change_def) { // def と contdef を求める
			def = mapval(psd.DEF, defmap()) * 0.9f;
			contdef = mapval(psd.DEF, contdefmap);
			change_def = false;
		}
		if (!isSittable() && ctr instanceof PlayerController) {
			((PlayerController) ctr).resetSit();
		}
		currenttech = null;
		recoverSetting();
		recentAttacker = null;
		lastguard = 0;
		lastdamagerate = -1;
		lastdamageratetype = 0;
		lasthittype = 0;
		lasthitkind = 0;
		toPos = null;
		landavoidatktime = 0;
		wallavoidatktime = 0;
		holdthroughenabled = false;
		ringoutmodenabled = false;
		if (scriptcounter != null)
			scriptcounter.clear();
	}

	/**
	 * Counts calls per running script name; the short count wraps past 32767.
	 */
	HashMap<String, Short> scriptcounter; // 任意のスクリプトが呼ばれた回数をカウント
	public void putScriptCount() {
		if(scriptcounter == null)
			scriptcounter = new HashMap<String, Short>();
		KFrame kf = getRunningKFrame();
		if(kf != null && kf.getKMethod() != null) {
			String scpname = kf.getKMethod().name;
			if(scpname != null && scpname.length() != 0) {
				short cnt = -1;
				Object o = scriptcounter.get(scpname);
				if(o != null && o instanceof Short) {
					cnt = (short)(((Short)o).shortValue()+1);
				}
				else{
					// First call for a name stores 1.
					cnt = 1;
				}
				scriptcounter.put(scpname, cnt);
			}
			else{
				System.out.println("scpname null: purScriptCount");
			}
		}
		else {
			System.out.println("KFrame null: purScriptCount");
		}
	}

	/**
	 * -1 when nothing has been counted, no script is running, or the name is empty.
	 */
	public short getScriptCount() {
		if(scriptcounter == null)
			return -1;
		KFrame kf = getRunningKFrame();
		if(kf != null && kf.getKMethod() != null) {
			String scpname = kf.getKMethod().name;
			if(scpname != null && scpname.length() != 0) {
				Object o = scriptcounter.get(scpname);
				if(o != null && o instanceof Short) {
					return ((Short)o).shortValue();
				}
				else{
					return -1;
				}
			}
			else return -1;
		}
		else {
			return -1;
		}
	}

	public Controller.Event recoverController() {
		if (ctr != null) {
			ctr.flush();
			return ctr.nextControl(true, false);
		}
		if (ctr != null) {
			isControllable();
		}
		return null;
	}

	/**
	 * AI locks are stretched by half and never shorter than 100: t=40 gives 100, t=100 gives 150.
	 * Locks only ever extend, never shorten.
	 */
	public void lockAction(int t) {
		if (ctr instanceof AiController) {
			t = Math.max(100, t * 3 / 2);
		}
		actlock = Math.max(actlock, time + t);
	}

	public void lockAttack(int t) {
		atklock = Math.max(atklock, time + t);
	}

	boolean controllAttack(int button_) {
		if (holder != null) { // 掴まれてる
			return false;
		}
		if (stage.isTeamStreetfightMode() && battleoff) {
			return false;
		}
		boolean vehicle_guard = vehicle == null ? true : GameSetting.getSetting().getVehicle(vehicle.vehicleid).guard;
		// While a script runs, only the buffered combo, spin, wake and guard inputs act; anything
		// else returns false.
		if (getRunningKFrame() != null) { // スクリプト実行中
			if (comboinput) {
				combobutton = button_;
			}
			{
				int MP_Cost = 20;
				// Ability を考慮
				Integer[] ability_spinmp = new Integer[] { MP_Cost };
				applyStatusModifier(142, 0, ability_spinmp);
				MP_Cost = ability_spinmp[0];

				if (spininput && button_ == 5 && MP >= MP_Cost) {
					avoidAttack(200);
					spininput = false;
					int scpid = getKMethodID(spinscp);
					sendEvent(PlayerScriptEvent.create(this, scpid, ctr.getCursorDir(), null));
					return true;
				}
			}
			if (wakeinput) {
				int i = getTech(button_, 131072);
				if (i >= 0) {
					// A true result from modifier 83 suppresses the tech.
					if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
						int rdir = 0;
						if (ctr != null) {
							if (psd.tec[i].data.turndisabled == false) {
								// カーソル方向を向きとの相対値にして ±24 に制限
								int cdir = ctr.getCursorDir();
								// Cursor index becomes a 256-step angle, relative to facing,
								// wrapped into -128..127 and clamped to ±24. Example: cursor 5
								// gives 32; pdir 240 gives -208, wrapped to 48, clamped to 24.
								if (cdir > 0) {
									cdir = (cdir - 1) * 8;
									int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f * 8f);
									cdir = cdir - pdir;
									if (cdir > 127) cdir -= 256;
									if (cdir < -128) cdir += 256;

									if (cdir < -24) cdir = -24;
									if (cdir > 24) cdir = 24;
									rdir = cdir;
								}
							}
						}
						avoidAttack(200);
						wakeinput = false;
						sendEvent(PlayerAttackEvent.create(this, 40, i, 0, rdir, 0, 0, 0));
						return true;
					}
				}
			}
			if (guardinput && (button_ >= 1) && vehicle_guard) {
				if ((guardmode == 1 && isDefent(lastattacked)) || (guardbutton != 0 && guardbutton != button_)) {
					int i = getTech(button_, 4096);
					if (i >= 0) {
						// The guard cancel costs 15 or 30 HP after modifier 141, only when HP is
						// above 10; outside dungeons HP is floored at 10.
						if (HP > 10) {
							int damage = GameSetting.getSetting().isAdjust(0) ? 15 : 30;
							Integer[] ability_damage = new Integer[] { damage };
							applyStatusModifier(141, 0, ability_damage);
							damage = ability_damage[0];
							int param = HP - damage;
							if (stage.isDungeonMode()) { // ダンジョン
								sendEvent(BasicAmpedEvent.create(this.getID(), 34,
										new Integer[] { Integer.valueOf(param), Integer.valueOf(1) }));
							} else {
								sendEvent(BasicAmpedEvent.create(this.getID(), 34,
										Math.max(10, param)));
							}
						}
						sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, 0, 0, 0));
						guardinput = false;
						return true;
					}
				}
				if (isFeatureFlag(4) == false) {
					if (guardmode == 1 && button_ == 5) {
						sendEvent(PlayerScriptEvent.create(this, 39));
					}
					if (guardmode == 0 && button_ < 3) {
						sendEvent(BasicAmpedEvent.create(getID(), 44, button_));
						guardinput = false;
					}
				}
			}
			return false;
		}
		// With button 1 or 2 a pickable item nearby takes priority, so no tech starts.
		if (psd.disableitem == false && psd.optionview == null // オプション画面行ってない
			&& vehicle == null // 乗り物に乗っていない
			&& (button_ == 1 || button_ == 2) && findCarryItem()) {
			return true;
		}
		if (guardmode == 1 && isFeatureFlag(4) == false
			&& (state == 1 || state == 2) && vehicle_guard && button_ == 5) {
			sendEvent(PlayerScriptEvent.create(this, 39));
			return true;
		}
		finishhit = false;
		int i = getTech(button_);
		if (i >= 0) {
			if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
				getAttackPos(i_1);
				sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, i_1[0], i_1[1], i_1[2]));
				return true;
			}
		}
		return false;
	}

	/**
	 * With check true this only reports whether a dead attack exists; the event is sent on the
	 * server only.
	 */
	boolean deadAttack(boolean check) {
		if (isDead() == false) {
			return false;
		}
		int i = getDeadAttack();
		if (i >= 0) {
			if (check == false && stage.isServer()) {
				getAttackPos(i_1);
				sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, i_1[0], i_1[1], i_1[2]));
			}
			return true;
		}
		return false;
	}

	/**
	 * Refused while held, with battle off in team streetfight, or while a script runs.
	 */
	boolean aimMoveAttack(int dir) {
		if (holder != null) { // 掴まれてる
			return false;
		}
		if (stage.isTeamStreetfightMode() && battleoff) {
			return false;
		}
		if (getRunningKFrame() != null) {
			return false;
		}
		int i = getAimMoveAttack();
		if (i >= 0) {
			getAttackPos(i_1);
			sendEvent(PlayerAttackEvent.create(this, 40, i, 0, dir, i_1[0], i_1[1], i_1[2]));
			return true;
		}
		return false;
	}

	final Rect3D r_1 = new Rect3D();

	boolean findCarryItem() {
		// Probe box is the body box pushed 0.2 along the rotated local z axis.
		rot.transform(v3_1.set(0, 0, +0.2f));
		r_1.set(envbox);
		r_1.x += v3_1.x;
		r_1.y += v3_1.y;
		r_1.z += v3_1.z;
		AmpedModel[] m = stage.getModels(r_1);
		// The model array ends at the first null entry, so the scan stops there.
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.isPickable()) {
					VehicleData vd = GameSetting.getSetting().getVehicle(im.ctx.vehicleid);
					if (state == 1 || state == 2 || (vd.dashpickenable && state == 8)) {
						if (vd.parts == 18) {
							Rect3D r = im.envbox;
							// For parts 18 the item must lie below pos.y and its centre within the
							// body footprint widened by 0.2 on x (r) and z (t).
							if (pos.y <= r.y
								|| envbox.x - envbox.r - 0.2f > r.x || envbox.x + envbox.r + 0.2f < r.x
								|| envbox.z - envbox.t - 0.2f > r.z || envbox.z + envbox.t + 0.2f < r.z) {
								continue;
							}
						}

						String scp = RaldelinUtil.isNotEmpty(vd.pickscp) ? vd.pickscp : "pickItem";
						sendEvent(PlayerScriptEvent.create(this, getKMethodID(scp), im.getID(), null));
						return true;
					}
				}
			}
		}
		return false;
	}

	int getCarryItemID() {
		rot.transform(v3_1.set(0, 0, +0.2f));
		r_1.set(envbox);
		r_1.x += v3_1.x;
		r_1.y += v3_1.y;
		r_1.z += v3_1.z;
		AmpedModel[] m = stage.getModels(r_1);
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.isPickable()) {
					VehicleData vd = GameSetting.getSetting().getVehicle(im.ctx.vehicleid);
					if (vd.parts == 18) {
						Rect3D r = im.envbox;
						if (pos.y <= r.y
							|| envbox.x - envbox.r - 0.2f > r.x || envbox.x + envbox.r + 0.2f < r.x
							|| envbox.z - envbox.t - 0.2f > r.z || envbox.z + envbox.t + 0.2f < r.z) {
							continue;
						}
					}
					// Unlike findCarryItem there is no state check here, and unbreakable items are
					// passed over; -1 means nothing found.
					if (!im.ctx.isUnbreakable()) {
						return im.getID();
					}
				}
			}
		}
		return -1;
	}

	Vector3D clearCarryItem(int id) {
		if (id == -1) {
			return null;
		}
		AmpedModel[] m = stage.getModels();
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.getID() == id) {
					// Returns the item's pos after sending event 66; -1 or an unknown id gives
					// null.
					im.getStage().sendEvent(BasicAmpedEvent.create(im.getID(), 66));
					return im.pos;
				}
			}
		}
		return null;
	}

	void chargeAttackGained(String scp, int ci) {
	}

	void controllChargeAttack(int tid, int ci) {
		finishhit = false;
		int i = tid;

		if (i >= 0) {
			getAttackPos(i_1);
			sendEvent(PlayerAttackEvent.create(this, 40, i, ci, 0, i_1[0], i_1[1], i_1[2]));
		}
	}

	boolean comboinput, guardinput, spininput, wakeinput;

	public void comboInput(boolean b) {
		comboinput = b;
	}

	public void guardInput(boolean b) {
		guardinput = b;
	}

	public void spinInput(boolean b) {
		spininput = b;
	}

	public void wakeInput(boolean b) {
		wakeinput = b;
	}

	public boolean getComboInput() {
		return comboinput;
	}

	public void guardContinue() {
		if (guardmode == 0) {
			return;
		}
		StagePlayerData.Tech t = new StagePlayerData.Tech();
		currenttech = t;
		startScriptID(getKMethodID("xcguard_cnt", true));
	}

	public void guardOn(int type) {
		guardtype = type;
		lastguard = guardtype;
	}

	int combobutton = 0;
	public int comboidx = 0;
	public int combomode;
	public String combokey;

	public void comboMode(int i, String key) {
		combomode = i;
		combokey = key;
	}

	/**
	 * The last* copies remain until recoverPlayer clears them.
	 */
	public void damageRate(int t, int r) {
		damagerate = r;
		damageratetype = t;
		lastdamagerate = damagerate;
		lastdamageratetype = damageratetype;
	}

	public void setHitType(int t, int k) {
		hittype = t;
		hitkind = k;
		lasthittype = hittype;
		lasthitkind = hitkind;
	}

	public void addGuts(int i) {
		gutsnum += i;
	}

	public void setFixedHitScript(String scp) {
		fixedhitscp = scp;
	}

	public void holdThroughEnabled(boolean b) {
		holdthroughenabled = b;
	}

	public void ringoutModifierEnabled(boolean b) {
		ringoutmodenabled = b;
	}

	public boolean isRingoutModifier() {
		return ringoutmodenabled;
	}

	public void nextAttack() {
		if (comboinput == false) {
			return;
		}
		if (ctr instanceof AiController) {
			// The AI chooses the follow-up button; otherwise the one buffered by controllAttack or
			// controllItem is used, and 0 means none.
			combobutton = ((AiController) ctr).nextAttack(comboidx);
		}
		if (combobutton == 0) {
			return;
		}
		int rdir = 0;
		if (ctr != null) {
			int cdir = ctr.getCursorDir();
			if (cdir > 0) {
				cdir = (cdir - 1) * 8;
				int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f * 8f);
				cdir = cdir - pdir;
				if (cdir > 127) cdir -= 256;
				if (cdir < -128) cdir += 256;

				if (cdir < -24) cdir = -24;
				if (cdir > 24) cdir = 24;
				rdir = cdir;
			}
		}
		if (combobutton == 10) {
			if (wpstock[0] == 0) {
				return;
			}
			int i = getItemTech(10);
			WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
			if (i >= 0) {
				if (!applyStatusModifier(83, 2, _wp.tec[i])) {
					boolean infinity = applyStatusModifier(98, 0, null);
					// Weapon id goes in the high bits and tech index in the low byte: weapon 3,
					// tech 2 gives 770. Modifier 98 sets the third field to 15.
					sendEvent(PlayerAttackEvent.create(this, 41, (wpstock[0] << 8) | (i & 0xff), infinity ? 15
						: 0, rdir, attackddir, attackdpitch, attackdd));
				}
			}
		} else {
			// In guard mode 1, button 5 is dropped unless bit 0x80 is held while state has any of
			// its low 3 bits set.
			if ((ctr != null) && guardmode == 1 && (combobutton == 5) && ((state & 7) != 0)
				&& ((ctr.getPressedButton() & 0x80)) == 0) {
				return;
			}
			int i = getTech(combobutton);
			if (i >= 0) {
				if (psd.tec[i].data.combotech == false) {
					// A non-combo tech restarts the count, since the pre-increment below makes it
					// 0.
					comboidx = -1;
				}
				if (ctr instanceof AiController) {
					// AI attacks use event 128 and carry the target id, -1 when there is no
					// target.
					int tid = (((AiController) ctr).target() != null) ? ((AiController) ctr).target().getID() : -1;
					sendEvent(PlayerAttackEvent.create(this, 128, i, ++comboidx, rdir, attackddir, attackdpitch,
						attackdd, tid));
				} else {
					if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
						sendEvent(PlayerAttackEvent.create(this, 40, i, ++comboidx, rdir, attackddir, attackdpitch,
							attackdd));
					}

				}
			}
		}
	}

	public void nextAttack(String teckey) {
		nextAttack(teckey, false);
	}

	public void nextAttack(String teckey, boolean changedir) {
		if (comboinput == false) {
			return;
		}
		int rdir = 0;
		if (changedir && ctr != null) {
			int cdir = ctr.getCursorDir();
			if (cdir > 0) {
				cdir = (cdir - 1) * 8;
				int pdir = (int) (KMath.unitdir(dir) / 3.1415926535898f * 16f * 8f);
				cdir = cdir - pdir;
				if (cdir > 127) cdir -= 256;
				if (cdir < -128) cdir += 256;

				if (cdir < -24) cdir = -24;
				if (cdir > 24) cdir = 24;
				rdir = cdir;
			}
		}
		int i = getTech(combobutton, teckey);
		if (i >= 0) {
			if (ctr instanceof AiController) {
				int tid = (((AiController) ctr).target() != null) ? ((AiController) ctr).target().getID() : -1;
				// A keyed follow-up always restarts the combo count at 0.
				comboidx = 0;
				sendEvent(PlayerAttackEvent.create(this, 128, i, 0, rdir, attackddir, attackdpitch, attackdd, tid));
			} else {
				if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
					comboidx = 0;
					sendEvent(PlayerAttackEvent.create(this, 40, i, 0, rdir, attackddir, attackdpitch, attackdd));
				}
			}
		}
	}

	public void controllItem() {
		if (holder != null) { // 掴まれてる
			return;
		}
		if (psd.disableitem || psd.optionview != null) { // アイテム無効かオプション画面中
			return;
		}
		// Riding a vehicle routes the item button to controllAttack as button 1.
		if (vehicle != null) {
			controllAttack(1);
			return;
		}
		if (wpstock[0] == 0) {
			return;
		}
		if (battleoff) {
			return;
		}
		if (getRunningKFrame() != null) {
			if (comboinput) {
				combobutton = 10;
			}
			return;
		}
		int i = getItemTech(10);
		WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
		if (i >= 0) {
			if (!applyStatusModifier(83, 2, _wp.tec[i])) {
				getAttackPos(i_1);
				boolean infinity = applyStatusModifier(98, 0, null);
				sendEvent(PlayerAttackEvent.create(this, 41, (wpstock[0] << 8) | (i & 0xff), infinity ? 15 : 0, 0,
					i_1[0], i_1[1], i_1[2]));
			}
		}
	}

	/**
	 * Returns the shared i_1 array, which the next call overwrites.
	 */
	public int[] getAttackPos() {
		getAttackPos(i_1);
		return i_1;
	}

	void getAttackPos(int[] out) {
		float dirdot = 0f;
		float pitchdot = 0f;
		float d = 10f;
		// Aims at the first living player among the targets for whom getTeamAttack gives 0.
		AmpedModel[] am = stage.getAttackTargets(mat, 1f, 1f, 4f);
		for (int l = 0; l < am.length && am[l] != null; l++) {
			if (am[l] != this && am[l] instanceof PlayerModel) {
				PlayerModel p = (PlayerModel) am[l];
				if (p.isDead() == false && getTeamAttack(p) == 0) {
					v3_1.set(1f, 0f, 0f).transform0(mat);
					v3_1.y = 0f;
					v3_1.normalize();

					v3_2.set(p.mat.e[12], p.mat.e[13], p.mat.e[14]).sub(pos);
					v3_2.y = 0;
					v3_2.normalize();
					// Cosine between horizontal facing (local x axis) and horizontal direction to
					// the target.
					dirdot = v3_1.dot(v3_2);

					v3_1.set(0f, 1f, 0f);
					v3_2.set(p.mat.e[12], p.mat.e[13], p.mat.e[14]).sub(pos);
					v3_2.normalize();
					pitchdot = v3_1.dot(v3_2);

					// Gap between centres less 0.8 of each radius, clamped to 0..12.
					d = KMath.clamp(Vector3D.hypot(mat.e[12], mat.e[13], mat.e[14], p.mat.e[12], p.mat.e[13], p.mat.e[14])
						- (envbox.r * 0.8f) - (p.envbox.r * 0.8f), 0f, 12f);
					break;
				}
			}
		}
		// Scaled to ints: dirdot -64..64, pitchdot -32..32, d 0..120. With no target the result is
		// 0, 0, 100.
		out[0] = (int) (dirdot * 0x40);
		out[1] = (int) (pitchdot * 0x20);
		out[2] = (int) (d * 10f);
	}

	public void setAttackPowerExp(int exp) {
		applyStatusModifier(71, 0, Integer.valueOf(exp));
	}

	public int getTech(int button) {
		return getTech(button, null);
	}

	public int getTech(int button, String key) {
		TechData td = currenttech != null ? currenttech.data : null;
		// While the current tech locks its button, any other button finds no tech.
		if (td != null && td.combolockbutton && button != td.button) {
			return -1;
		}
		int cdir = -1;
		if (ctr != null) {
			// カーソル方向を向きとの相対で 8 方向に変換
			cdir = ctr.getCursorDir();
			if (cdir != 0) {
				cdir--;
				int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f);
				// Gives one of 8 relative sectors. Division truncates toward zero, so a difference
				// of -3 gives 0 while -4 gives -1 and then 7.
				cdir = (cdir - pdir) / 4;
				if (cdir < 0) {
					cdir += 8;
				}
			} else {
				cdir = -1;
			}
		}
		// Searched from the last tech down, so a later entry wins over an earlier one with the
		// same input.
		for (int l = psd.tecnum - 1; l >= 0; l--) {
			StagePlayerData.Tech t = psd.tec[l];
			if (teckcheck(button, cdir, t.data, key)) {
				return l;
			}
		}
		return -1;
	}

	public boolean teckcheck(int button, int cdir, TechData td) {
		return teckcheck(button, cdir, td, null);
	}
}
