package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.PotentialSkillData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.StagePanel;

import java.io.Externalizable;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public abstract class StatusModifier implements StageConstants, Externalizable {
	/** 効果適用中の定数以外を使う場合(特にswitchなど)、設定用に適当な定数を定義すべし */
	int id;

	/** 適用するアビリティデータ */
	AbilityData a;

	/** このオブジェクトを適用中のキャラクタモデル */
	PlayerModel p;
	
	/**
	 * AP回復量アップ
	 */
	public static class AP_RingoutRate extends RingoutRate {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 140) {
				if (!(arg instanceof Object[])) {
					return false;
				}
				// Callers must pass at least two slots: amount first, then the script.
				if (((Object[])arg).length < 2) {
					return false;
				}
				Object[] result = (Object[])arg;
				int skill_pow_rate = p.psd.skill0_pow;
				GameSetting gs = GameSetting.getSetting();
				if (gs.isAdjust(8)) {
					PotentialSkillData ratetable = gs.getPotentialSkillData(p.psd.skill0);
					// The length check keeps the skill0_pow - 1 index inside the table.
					if (ratetable != null && ratetable.getSkillPowTable() != null
						&& p.psd.skill0_pow > 0
						&& ratetable.getSkillPowTable(0).length >= p.psd.skill0_pow) {
						skill_pow_rate = ratetable.getSkillPowTable(0)[p.psd.skill0_pow - 1] / 10;
					}
				}
				// When adjustment 8 is on, the table entry for the skill power level replaces
				// skill0_pow after dividing by 10. An entry of 1500 gives rate 150, so a.val 20
				// yields 30.
				result[0] = a.val * skill_pow_rate / 100;
				result[1] = routscp;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * AP/MP回復量アップ
	 */
	public static class MPRate extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		
		int nexttime;

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		/** スクリプトコール */
		public void updateView() {
			if (a.script == null) {
				return;
			}
			// If the view has no script loaded, nexttime is not advanced, so the check repeats on
			// the next call.
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				// An interval of 0 falls back to 1000 so the script does not fire every frame.
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

	}

	/** Hp増加 */
	public static class IncreaseHP extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		static final int TYPE_AIM = 0x00;
		static final int TYPE_AUTO = 0x01;
		static final int TYPE_AUTO_IGNORE_DEF = 0x02;
		
		/** 最後に処理した時間 */
		int lasttime;

		/** 次のスクリプトコール時間  */
		int nexttime;

		String dmg;
		String scp;


		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
			lasttime = p.getTime();
		}

		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				// The script is "damage script" or "damage script,effect script".
				String[] parts = a.script.split(",");
				dmg = parts[0];
				if (parts.length > 1) {
					scp = parts[1];
				}
			}
		}

		public boolean update() {
			if (p.getTime() - lasttime < a.interval) {
				return super.update();
			}
			// Only flags 0 aims; every other value, including unknown ones, takes the auto path.
			if (a.flags == TYPE_AIM) {
				return processAim();
			} else {
				return processAuto();
			}
		}

		/**
		 * 照準中のターゲットにダメージを与え、MPを消費する
		 */
		boolean processAim() {
			// maxhealval is the MP cost in aim mode; without enough MP the tick is skipped and
			// lasttime is left unchanged.
			if (p.MP < a.maxhealval) {
				return super.update();
			}
			if (p.getAimTarget() != null && p.getAimTarget().HP > 10) {
				PlayerModel t = p.getAimTarget();
				if (t.getRunningKFrame() == null) {
					// A target running a KFrame gets the damage added to accumdamage instead of an
					// immediate HP event.
					t.sendEvent(BasicAmpedEvent.create(
						t.getID(), 34, Math.max(10, t.HP - a.val)));
				} else {
					t.accumdamage += a.val;
				}
				p.sendEvent(BasicAmpedEvent.create(
					p.getID(), 35, Math.max(0, p.MP - a.maxhealval)));
				if (isLocalServer()) {
					kglScript(t);
				}
			}
			lasttime = p.getTime();
			return super.update();
		}

		boolean processAuto() {
			if (p.HP <= 10) {
				return super.update();
			}
			if (a.maxhealval != 0) {
				// In auto mode maxhealval is a state mask. When the player is not in any masked
				// state, lasttime is moved up so no damage accrues for that time.
				if ((p.state & a.maxhealval) == 0) {
					lasttime = p.getTime();
					return super.update();
				}
			}
			int time = p.getTime() - lasttime;
			int damage;
			if (a.flags == TYPE_AUTO_IGNORE_DEF) {
				// Integer division counts only whole intervals. With interval 1000, 2500 elapsed
				// and val 8, damage is 2 * 8 = 16.
				damage = (time / a.interval) * a.val;
			} else {
				damage = (int)((time / a.interval) * a.val * p.def);
			}
			// HP is never lowered below 10 by this modifier, matching the HP > 10 guards.
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, Math.max(10, p.HP - damage)));
			if (isLocalServer()) {
				kglScript(p);
			}
			// Carries the leftover time into the next period so partial intervals are not lost.
			// With interval 1000 and 2500 elapsed, two ticks are charged and lasttime is set 500
			// back, so the next tick comes 500 later.
			lasttime = p.getTime() - (time % a.interval);
			return super.update();
		}

		/** スクリプトコール */
		public void updateView() {
			viewDamage();
			viewGfx();
		}

		private void viewDamage() {
			if (isLocalServer()) {
				// ローカルサーバだとここでも来るので. 2重に呼ばない
				return;
			}
			if (a.script == null) {
				return;
			}
			if (p.getTime() - lasttime < a.interval) {
				return;
			}
			if (a.flags == TYPE_AIM) {
				if (p.MP < a.maxhealval) {
					return;
				}
				if (p.getAimTarget() != null && p.getAimTarget().HP > 10) {
					kglScript(p.getAimTarget());
				}
				lasttime = p.getTime();
			} else {
				// The view plays the damage script only while no KFrame runs, mirroring the
				// server-side HP floor.
				if (p.getRunningKFrame() == null && p.HP > 10) {
					if (a.maxhealval != 0) {
						if ((p.state & a.maxhealval) == 0) {
							lasttime = p.getTime();
							return;
						}
					}
					int time = p.getTime() - lasttime;
					kglScript(p);
					lasttime = p.getTime() - (time % a.interval);
					nexttime = p.getTime() + a.interval;
				}
			}
		}

		private void viewGfx() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				kglScript(p, scp);
				int delay = DEFAULT_INTERVAL;
				if (a.recoverytime != 0) {
					delay = a.recoverytime;
				}
				nexttime = p.getTime() + delay;
			}
		}

		private void kglScript(PlayerModel target) {
			kglScript(target, dmg);
		}

		private void kglScript(PlayerModel target, String script) {
			if (!(target instanceof PlayerViewModel)) {
				return;
			}
			PlayerViewModel view = (PlayerViewModel)target;
			if (view.kgl == null || view.pvkgl == null) {
				return;
			}
			if (view.kgl.getKMethod(script) == null && view.pvkgl.getKMethod(script) == null) {
				return;
			}
			view.kglScript(script);
		}

		/**
		 * True only when this process is both server and client, where update() has already run
		 * the damage script.
		 */
		private boolean isLocalServer() {
			if (p.getStage().isServer() && p.getStage().isClient()) {
				return true;
			}
			return false;
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

	public static class GuardBase extends StatusModifier {
		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			// The ability sum plus a.val is clamped to -100..100, so guardrate stays within
			// 0.0..0.4. For example, a sum of 30 plus val 20 gives 0.2 - 0.1 = 0.1.
			p.psd.guardrate = 0.2f - (0.2f * KMath.clamp(p.psd.sumAbility(16) + a.val, -100, 100) * 0.01f);
		}

		public void finish() {
			// Recomputes without a.val and clamps only the lower bound.
			p.psd.guardrate = 0.2f - (0.2f * Math.max(-100, p.psd.sumAbility(16)) * 0.01f);
		}

		public void resetPlayer() {
			finish();
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

	/**
	 * 移動方向の制限
	 */
	public static class MoveOff extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		int nexttime;
		String efxscp;
		int[] dir;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				String[] parts = a.script.split(",");
				efxscp = parts[0];
				// Entries after the first part are lock directions. If parsing stops at a bad
				// value, earlier entries are kept and the rest stay 0.
				dir = new int[parts.length - 1];
				int i = 0;
				try {
					for (; i < dir.length; i++) {
						dir[i] = Integer.valueOf(parts[i + 1]);
					}
				} catch (Exception ex) {
					System.out.println("Illegal value... idx:" + i + " val:" + parts[i + 1]);
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 90) {
				if (dir == null) {
					return false;
				}
				if (!(arg instanceof int[])) {
					return false;
				}
				int d = ((int[])arg)[0];
				if (d == 0) {
					// もともと0だった。
					return false;
				}
				int i = 0;
				for (; i < dir.length; i++) {
					if (isRange(dir[i], d, a.val)) {
						d = dir[i];
						break;
					}
				}
				// If the loop ran out with no match, i equals dir.length and movement is zeroed.
				// Otherwise d snaps to the matched lock direction.
				d = i == dir.length ? 0 : d;
				((int[])arg)[0] = d;
				return true;
			}
			return false;
		}

		/** いどうほうこうがロック方向 range範囲内か */
		boolean isRange(int src, int dsc, int lv) {
			int min = revise(src - lv);
			int max = revise(src + lv);
			if (min > max) {
				if ((dsc >= min && dsc <= 32) || (dsc >= 0 && dsc <= max)) {
					return true;
				} else {
					return false;
				}
			} else {
				if (dsc >= min && dsc <= max) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Wraps by a single turn only, so src must stay within -31..64 to land in 1..32.
		 */
		int revise(int src) {
			if (src < 1) {
				return src + 32;
			} else if (src > 32) {
				return src - 32;
			}
			return src;
		}

		/** スクリプトコール */
		public void updateView() {
			if (RaldelinUtil.isEmpty(efxscp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(efxscp) == null && pv.pvkgl.getKMethod(efxscp) == null) {
						return;
					}
					pv.kglScript(efxscp);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/**
	 * スタイルステータスの変動
	 *  type 91-95
	 *  caution 曖昧なprivate変数がいっぱいあるので気をつけて
	 */
	public static class StatusChange extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		/** 変動した値 */
		int val;

		/** ベースを一定とする処理 */
		boolean style;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			// Bit 0 of maxhealval makes the change relative to the style's base stat instead of
			// the current one.
			style = (a.maxhealval & 0x01) != 0;
			_set(a.val, true);
		}

		public boolean modify(int mod, int flags, Object arg) { return false; }


		void _set(int value, boolean update) {
			if (style) {
				StyleData sd = GameSetting.getSetting().getStyle(p.psd.style);
				if (sd == null) {
					return;
				}
				switch (a.type) {
					case 91: p.psd.STR += getVal(sd.STR, value); break;
					case 92: p.psd.TEC += getVal(sd.TEC, value); break;
					case 93: p.psd.SPD += getVal(sd.SPD, value); break;
					case 94: p.psd.JMP += getVal(sd.JMP, value); break;
					case 95: p.psd.DEF += getVal(sd.DEF, value); break;
				}
			} else {
				switch (a.type) {
					case 91: p.psd.STR += getVal(p.psd.STR, value); break;
					case 92: p.psd.TEC += getVal(p.psd.TEC, value); break;
					case 93: p.psd.SPD += getVal(p.psd.SPD, value); break;
					case 94: p.psd.JMP += getVal(p.psd.JMP, value); break;
					case 95: p.psd.DEF += getVal(p.psd.DEF, value); break;
				}
			}
			if (update) {
				p.updateStatus();
			}
		}

		int getVal(int status, int value) {
			// Stores the applied delta in val as a side effect, so finish() can subtract exactly
			// what was added. Without style the stat becomes value (STR 48, value 55 gives val 7).
			// With style the stat moves by value minus the style base (base 40, value 55, STR 48
			// gives 63).
			return (val = value - status);
		}

		// 解除
		public void finish() {
			// An id of -1 skips the restore, leaving the delta in place.
			if (id != -1) {
				switch (a.type) {
					case 91: p.psd.STR -= val; break;
					case 92: p.psd.TEC -= val; break;
					case 93: p.psd.SPD -= val; break;
					case 94: p.psd.JMP -= val; break;
					case 95: p.psd.DEF -= val; break;
				}
				p.updateStatus();
			}
		}

		/**
		 * Left empty, so a player reset keeps the stat delta.
		 */
		public void resetPlayer() { }

		/** スクリプトコール */
		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/** ダメージカット(性別) */
	public static class DamageCutGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 96) {
				if (flags != a.flags) {
					return false;
				}
				if (arg == null || !(arg instanceof float[])) {
					return false;
				}
				((float[])arg)[0] = 1.0f - (0.01f * a.val);
				return true;
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/** 相手の性別別にダメージカット */
	public static class DamageCutOtherGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		/** 体力しきい値(%) */
		int checkhp;

		/** 切り替わった時に加算する値 */
		int addval;

		String scp;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			addval = 0;
			checkhp = -1;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					String[] parts = a.script.split(",");
					scp = parts[0];
					// The threshold and bonus are read only when all three parts are present.
					if (parts.length > 2) {
						checkhp = Integer.parseInt(parts[1]);
						addval = Integer.parseInt(parts[2]);
					}
				} else {
					scp = a.script;
				}
			}
		}


		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 164) {
				if (arg == null || !(arg instanceof Object[])) {
					return false;
				}
				Object[] oa = (Object[])arg;
				// Expects a float[] result slot and an int[] holding exactly two genders.
				if (oa.length < 2 || !(oa[0] instanceof float[]) || !(oa[1] instanceof int[]) || ((int[])oa[1]).length != 2) {
					return false;
				}
				int[] ia = (int[])oa[1];
				// The cut applies only when both genders are 0 or 1 and they differ.
				if (chekcGender(ia[0]) && chekcGender(ia[1]) && ia[0] != ia[1]) {
					int rate = a.val;
					// For checkhp 30 and MAXHP 1000 the bonus applies at HP 300 or below. A
					// checkhp of -1, the value reset() sets by default, disables it.
					if (checkhp > 0 && p.HP <= Math.round(0.01f * checkhp * p.psd.MAXHP)) {
						rate += addval;
					}
					((float[])oa[0])[0] = 1.0f - (0.01f * rate);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null
						&& pv.checkScript(scp) == null) {
						return;
					}
					pv.kglScript(scp);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

		boolean chekcGender(int gender) {
			if (gender == 0 || gender == 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/** 性別変化 */
	public static class ChangeGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		public void start(PlayerModel owner) {
			super.start(owner);
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 165) {
				if (arg == null || !(arg instanceof int[])) {
					return false;
				}
				if (!chekcGender(flags)) {
					return false;
				}
				((int[])arg)[0] = flags == 0 ? 1 : 0;
				return true;
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null
						&& pv.checkScript(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

		boolean chekcGender(int gender) {
			if (gender == 0 || gender == 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/** パワーアップ 敵を倒すたびにダメージが上昇していくようなもの */
	public static class IncreasePower extends StatusModifier {
		/** 現在の加算レベル */
		int level;
		/** 限界量 */
		int maxlv;
		/** 失効時間 */
		int time;
		/** 引数チェック用 */
		String key;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			maxlv = a.maxhealval;
			key = a.script;
		}

		public void setArgi(int mod, String k, int arg) {
			if (mod == 97) {
				if (RaldelinUtil.isEmpty(key)) {
					return;
				}
				if (key.equals(k)) {
					// level only grows while below maxlv, but every matching call pushes the
					// expiry to now plus interval.
					if (maxlv > level) {
						level += arg;
					}
					time = p.getTime() + a.interval;
				}
			}
		}

		public int getArgi(int mod, String k) {
			// Ignores the key, unlike setArgi.
			return (mod == 97)? level : -1;
		}

		public boolean update() {
			if (p.getTime() >= time) {
				level = 0;
				time = 0;
			}
			return super.update();
		}

		/** 失効時間を過ぎたらレベルをリセット */
		public void updateView() {
			if (p.getTime() >= time) {
				level = 0;
				time = 0;
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 97) {
				if (flags == 0) {
					return false;
				} else if (arg == null || !(arg instanceof float[])) {
					return false;
				}
				((float[])arg)[0] = (float)(Math.round(100.0f + (1.0f * a.val * level)) / 100.0f);
			} else {
				return false;
			}
			return true;
		}

		public boolean resetEnabled() {
			return true;
		}
	}

	/**
	 * 強化状態モデル
	 */
	public static class InfinityWeapon extends StatusModifier {
		public void start(PlayerModel owner) {
			super.start(owner);
			canvasScript("infinity", true);
		}

		public void finish() {
			canvasScript("infinity_end", false);
		}

		public void resetPlayer() {
			canvasScript("start", false);
		}

		void canvasScript(String s, boolean b) {
			if (p.getStageConnector() != null
				&& p.getStageConnector().getStagePanel() instanceof StagePanel
				&& ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel() != null) {
				TechStatePanel panel = ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel();
				panel.canvasScript(s, b);
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 98) {
				return true;
			}
			return false;
		}
	}

	/**
	 * アクションイベント中ステージを反映しない
	 */
	public static class IgnoreStageLayer extends StatusModifier {
		KGLScriptModel background;

		@Override
		public void start(PlayerModel owner) {
			super.start(owner);
			// Only the client stage with a local PlayerController changes layers, so other
			// players' modifiers leave the scene untouched.
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = true;
				stage.scene.getStage().partsdisable = true;
				ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(a.script);
				if (smd != null && p instanceof PlayerViewModel) {
					background = new KGLScriptModel();
					background.extmat = new Matrix();
					background.setData(smd);
					background.setClock(stage.clock);
					background.pos.set(new Vector3D(p.pos));
					// Locks the background at the owner's position when started.
					background.lock = true;
					background.setIgnoreLayerEnabled(true);
					background.updateMatrix();
					background.updateBounds();
					stage.scene.add(background);
					background.startScript("start");
				}
			}
		}

		@Override
		public void finish() {
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = false;
				stage.scene.getStage().partsdisable = false;
				if (background != null) {
					background.kill();
				}
			}
		}

		@Override
		public void resetPlayer() {
			finish();
		}

		@Override
		public void dead() {
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = false;
				stage.scene.getStage().partsdisable = false;
				if (background != null) {
					background.kill();
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

}
