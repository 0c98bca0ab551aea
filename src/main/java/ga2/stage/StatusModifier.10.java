package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.StageConstants;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

/**
 * 能力修飾子
 */
public abstract class StatusModifier implements StageConstants, Externalizable
{
	int id;
	AbilityData a;
	PlayerModel p;

	/** 連携 */
	public static class Connection extends StatusModifier
	{
		private static final int DEFAULT_INTERVAL = 1000;

		int nexttime;

		/** 連携相手 */
		int partnerid = -1;
		
		/** 距離 */
		float length = -1.0f;

		/** 相手の能力値 */
		int enemyval = -1;

		String conscp;
		String startscp;
		String endscp;
		
		boolean first = false;

		public void updateView()
		{
			// While first is set, the start script runs once in place of the repeating one. After
			// that only conscp repeats.
			if (first) {
				if (RaldelinUtil.isEmpty(startscp)) return;
				if (p.getTime() < nexttime) return;
				first = false;
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(startscp) == null &&
						pv.pvkgl.getKMethod(startscp) == null &&
						pv.checkScript(startscp) == null) return;
					pv.kglScript(startscp);
				}
			} else {
				if (RaldelinUtil.isEmpty(conscp)) return;
				if (p.getTime() < nexttime) return;
				if (p instanceof PlayerViewModel) {
					System.out.println(new StringBuilder(String.valueOf(p.userinfo.name)).append(" startscp:")
						  .append(startscp).append(" endscp:").append(endscp).toString());
					
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(conscp) == null &&
						pv.pvkgl.getKMethod(conscp) == null &&
						pv.checkScript(conscp) == null) return;
					pv.kglScript(conscp);
				}
			}

			// The next script run is one interval after now, or 1000 when interval is 0. If the
			// player is not a view model, the timer still advances.
			nexttime = p.getTime() + ((a.interval != 0) ? a.interval : DEFAULT_INTERVAL);
		}

		public void start(PlayerModel player)
		{
			super.start(player);
			// 効果範囲はmaxhealvalの1/10
			if (a.maxhealval != 0) {
				// With maxhealval = 500 the range is 50.0. The default of -1 turns off the
				// distance checks, because they only apply when length > 0.
				length = a.maxhealval / 10.0f;
			}
			if (a.recoverytime != 0) {
				enemyval = a.recoverytime;
			}

			if (RaldelinUtil.isNotEmpty(a.script)) {
				// Format is "connection[,start[,end]]". A single entry sets only the repeating
				// script. The start script then never runs and first stays false.
				final String[] s = a.script.split(",");
				if (s == null || s.length < 2) {
					conscp = a.script;
				} else {
					conscp = s[0];
					startscp = s[1];
					if (s.length >= 3) {
						endscp = s[2];
					}
					first = true;
				}
			}
		}

		public boolean update()
		{
			// Passes false, so the distance is not checked here. A partner that is out of range
			// keeps the modifier alive, but modify() still refuses to boost.
			if (!checkPartner(false)) return false;

			return super.update();
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 171) return false;
			if (arg == null || !(arg instanceof float[])) return false;
			final float[] ablilityrate = (float[])arg;

			if (!checkPartner()) {
				return false;
			}

			// flags 0 is the attacking side and flags 1 the defending side. a.flags is compared
			// with a player ID here, and any other combination leaves the rate unchanged.
			if (flags == 0 && a.flags == p.getID() && checkGroup()) {
				// 自分が攻撃側
				// 攻撃力アップ
				ablilityrate[0] *= (100 + a.val) / 100.0f;
				return true;
			} else if (flags == 1 && a.flags != p.getID()) {
				// 自分が防御側
				if (checkGroup()) {
					// 防御力アップ
					ablilityrate[0] *= (100 + a.val) / 100.0f;
				} else {
					// 攻撃力ダウン
					final int v = enemyval > 0 ? enemyval : a.val;
					// Lowers the opponent's rate when the partner is on another team. 2 - (100 +
					// v) / 100 equals 1 - v / 100, so v = 20 gives a factor of 0.8. The value from
					// recoverytime is used in place of val when it is positive.
					ablilityrate[0] *= 2.0f - (100 + v) / 100.0f;
				}
				return true;
			}
			return false;
		}

		public void resetPlayer()
		{
			finish(true);
		}

		public void finish()
		{
			finish(false);
		}

		public void finish(boolean interrupt)
		{
			if (!RaldelinUtil.isNotEmpty(endscp)) return;
			if (p instanceof PlayerViewModel) {
				// スクリプト
				PlayerViewModel pv = ((PlayerViewModel)p);
				if (pv.kgl == null || pv.pvkgl == null ) return;
				if (pv.kgl.getKMethod(endscp) == null &&
					pv.pvkgl.getKMethod(endscp) == null &&
					pv.checkScript(endscp) == null) return;
				pv.kglScript(endscp);
			}
		}

		/** 連携相手かどうかの判定 */
		public boolean checkPartner()
		{
			return checkPartner(true);
		}

		public boolean checkPartner(boolean chklength)
		{
			// 死んでいる場合は連携できない
			if (p.isDead()) return false;

			if (partnerid != -1) return checkPartnerSub(chklength);

			if (p.getStage() == null) return false;

			AmpedModel[] am = p.getStage().getPlayers();
			if (am != null) {
				// The loop works on a copy, so changes to the stage's player array during the scan
				// do not affect it.
				am = am.clone();
				for (int i = 0; i < am.length; i++) {
					if (am[i] == null || !(am[i] instanceof PlayerModel)) continue;
					if (((PlayerModel)am[i]).getID() == p.getID()) continue;

					final StatusModifier[] mods = ((PlayerModel)am[i]).getStatusModifiers(171);
					if (mods == null || mods.length < 1) continue;

					for (int j = 0; j < mods.length; j++) {
						// Players count as partners when they hold a modifier of type 171 with the
						// same a.flags.
						if (mods[j].a.flags ==  a.flags) {
							// 相手が死んでいたら連携しない
							if (((PlayerModel)am[i]).isDead()) continue;
							// The partner ID is stored before the distance check, so a partner
							// found out of range is still kept. Later calls go through
							// checkPartnerSub.
							partnerid = ((PlayerModel)am[i]).getID();
							if (chklength && length > 0) {
								final Vector3D v = new Vector3D(((PlayerModel)am[i]).pos).sub(p.pos);
								if (v.length() > length) return false;
							}
							return true;
						}
					}
				}
			} 
			return false;
		}

		boolean checkPartnerSub()
		{
			return checkPartnerSub(true);
		}

		boolean checkPartnerSub(boolean chklength)
		{
			if ( p.stage == null ||
				p.stage.getModel(partnerid) == null ||
				!(p.stage.getModel(partnerid) instanceof PlayerModel))
			{
				return false;
			}
			final PlayerModel partner = (PlayerModel)p.stage.getModel(partnerid);
			// いなくなっていたり死んでいたら連携できない
			if (partner.isDead()) return false;

			final StatusModifier[] mods = partner.getStatusModifiers(171);
			boolean chk = false;
			if (mods == null || mods.length < 1) return false;

			for (int j = 0; j < mods.length; j++) {
				if (mods[j].a.flags ==  a.flags) {
					if (chklength && length > 0) {
						final Vector3D v = new Vector3D(partner.pos).sub(p.pos);
						if (v.length() > length) return false;
					}
					return true;
				}
			}
			return chk;
		}

		public boolean checkGroup()
		{
			if (partnerid == -1) return false;
			if ( p.stage == null ||
				p.stage.getModel(partnerid) == null ||
				!(p.stage.getModel(partnerid) instanceof PlayerModel))
			{
				return false;
			}
			if (!p.stage.isTeamBattle()) return false;

			final PlayerModel partner = (PlayerModel)p.stage.getModel(partnerid);

			if (partner.getGroup() == p.getGroup()) return true;
			return false;
		}

	}

	/** 初心者ダメージカット */
	public static class BeginnerDamageCut extends StatusModifier
	{
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 130) return false;
			if (arg == null || !(arg instanceof float[])) return false;

			float val = a.val;
			// Rank 24 and above gets no cut. Ranks 12 to 23 get half. For example val 30 gives
			// 0.7, or 0.85 at rank 12.
			if (p.rank >= 24) {
				return false;
			}
			if (p.rank >= 12) {
				val *= 0.5f;
			}

			((float[])arg)[0] = 1.0f - 0.01f * val;
			return true;
		}
	}

	/** 初心者リングアウト時間短縮 */
	public static class BeginnerRingoutRate extends StatusModifier
	{
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 131) return false;
			if (arg == null || !(arg instanceof int[])) return false;

			// Uses the same rank limits as the damage cut. val 30 at rank 15 writes 15.
			float val = a.val;
			if (p.rank >= 24) {
				return false;
			}
			if (p.rank >= 12) {
				val *= 0.5f;
			}

			((int[])arg)[0] = KMath.fround(val);
			return true;
		}
	}

	/** 移動反転 */
	public static class MoveReverse extends StatusModifier
	{
		private static final int DEFAULT_INTERVAL = 1000;

		int nexttime;

		public void updateView()
		{
			if (RaldelinUtil.isEmpty(a.script)) return;
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null) return;
					pv.kglScript(a.script);
				}

				final int _interval = (a.interval != 0) ? a.interval : DEFAULT_INTERVAL;
				nexttime = p.getTime() + _interval;
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 132) return false;
			// Returns true for any call with type 132, so holding this modifier is itself the
			// reversal signal.
			return true;
		}
	}

	/** 時間経過ヒール */
	public static class DelayHeal extends StatusModifier
	{
		int healtime;
		int healval;
		String gfxscp;
		/**
		 * 0: HP回復
		 * 1: MP回復
		 */
		int healtype;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			healtime = p.getTime() + a.interval;
			healval = a.val;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				gfxscp = a.script;
			}
			healtype = a.flags;
		}

		public boolean update()
		{
			// Returns false once the heal time is reached. It does this on the client too,
			// although only the server sends the heal.
			return !checkHeal();
		}

		private boolean checkHeal()
		{
			if (p.getTime() < healtime) return false;

			if (p.getStage().isServer()) {
				if (healtype == 0) {
					int HP = p.HP;
					if (p.getStage().rule == null) {
						HP += healval;
					} else {
						HP += p.getStage().rule.getAddHP(healval, healval);
					}
					p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, HP));
				} else if (healtype == 1) {
					// MP never goes below 0, even when val is negative.
					p.sendEvent(BasicAmpedEvent.create(p.getID(), 35, Math.max(0, p.MP + healval)));
				}
			} 
			return true;
		}

		public void finish()
		{
			finish(false);
		}

		public void finish(boolean interrupt)
		{
			// Interrupted finishes skip the effect script.
			if (interrupt) return;

			if (RaldelinUtil.isEmpty(gfxscp)) return;

			if (p instanceof PlayerViewModel) {
				// スクリプト
				PlayerViewModel pv = ((PlayerViewModel)p);
				if (pv.kgl == null || pv.pvkgl == null )  return;
				pv.kglScript(gfxscp);
			}
		}
		
		/** 更新 */
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 137) return false;

			if (checkHeal()) {
				// Event 115 carries this modifier's id once the heal has fired.
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, id));
			}
			
			return true;
		}
	}

	/** 特定HPの時にスクリプトが走る処理 */
	public static class PlayerScriptHPLess extends StatusModifier
	{
		float ratio;
		String script;
		int[] status;

		boolean executed;
		int nexttime;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();

			executed = false;
			nexttime = 0;
		}

		public void reset()
		{
			// VALは、MAX比%
			ratio = a.val * 0.01f;

			status = new int[5];
			Arrays.fill(status, 0);
			if (RaldelinUtil.isNotEmpty(a.script)) {
				// Format is "method,s1,...,s5". Missing trailing values stay 0, and an entry that
				// is not numeric makes parseInt throw.
				final String[] s = a.script.split(",");
				script = s.length > 0 ? s[0] : null;
				status[0] = 1 < s.length ? Integer.parseInt(s[1]) : 0;
				status[1] = 2 < s.length ? Integer.parseInt(s[2]) : 0;
				status[2] = 3 < s.length ? Integer.parseInt(s[3]) : 0;
				status[3] = 4 < s.length ? Integer.parseInt(s[4]) : 0;
				status[4] = 5 < s.length ? Integer.parseInt(s[5]) : 0;
			}
		}

		public boolean update()
		{
			// すでに実行済みのとき
			// 実行後（一度HP閾値が閾値を超えた場合）にすぐに回復して
			// 特定HP以下にするとまた何度も発動するということが無いように
			// 実行済みチェックを入れる
			if (executed) return true;

			// 死んでいたら
			if (p.isDead()) return true;

			// 次の実行時刻ではないなら
			if (p.getTime() < nexttime) return true;

			// HPが閾値以下でないなら
			if (p.HP > Math.round(ratio * p.psd.MAXHP)) return true;

			// 攻撃中は
			if (p.kframe != null && p.currenttech == null) {
				// Retries 300 after now instead of triggering while kframe is set without a
				// current tech.
				nexttime = p.getTime() + 300;
				return true;
			}

			if (RaldelinUtil.isNotEmpty(script)) {
				p.avoidAttack(200);
				p.sendEvent(PlayerScriptEvent.create(p, p.getKMethodID(script), 0, new Byte((byte)0x80)));

				p.lockactioninterrupt = true;
			}

			processStatusChange();

			executed = true;
			return true;
		}

		protected void processStatusChange()
		{
			if (status == null) return;

			// 能力値を変更する
			final byte iflags = 12;
			// status[0..4] become ability types 30 to 34. Zero entries are skipped.
			if (status[0] != 0) {
				AbilityData ad = new AbilityData(30, status[0]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[1] != 0) {
				AbilityData ad = new AbilityData(31, status[1]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[2] != 0) {
				AbilityData ad = new AbilityData(32, status[2]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[3] != 0) {
				AbilityData ad = new AbilityData(33, status[3]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[4] != 0) {
				AbilityData ad = new AbilityData(34, status[4]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			// 何もしない
			return false;
		}

		public boolean resetEnabled()
		{
			return true;
		}

		public void resetAfterProcess()
		{
			// Reapplies the stat changes after a reset, but only when the trigger has already
			// fired. This means executed must stay in sync through readExternal and
			// updateVariable.
			if (executed && !p.isDead()) {
				processStatusChange();
			}
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			executed = in.readBoolean();
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);
			out.writeBoolean(executed);
		}

		public void updateVariable(StatusModifier m)
		{
			if (!(m instanceof PlayerScriptHPLess)) return;
			executed = ((PlayerScriptHPLess)m).executed;
		}
	}

	/**
	 * 任意の属性が設定された技を撃った回数の設定された回数以上になるとアイテム攻撃
	 */
	public static class AttrCountItemAttacked extends StatusModifier
	{
		public static final int DEFAULT_INTERVAL = 1000;

		int attackedPlayer;
		int count;
		int func;
		String scp;
		int nexttime;
		int interval;
		int timelimit;
		String attack_scm;
		AmpedModel attacker;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			interval = DEFAULT_INTERVAL;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					// With a comma present, all six fields
					// "script,target,count,itemData,interval,timelimit" must exist and the numeric
					// ones must parse.
					final String[] s = a.script.split(",");
					scp = s[0];
					attackedPlayer = Integer.parseInt(s[1]);
					func = Integer.parseInt(s[2]);
					attack_scm = s[3];
					interval = Integer.parseInt(s[4]);
					timelimit = Integer.parseInt(s[5]);
					if (p.getStage().getPlayerForModelID(attackedPlayer) != null) {
						//アイテムの攻撃があたるプレーヤーのインスタンスを保持しておく
						attacker = p.getStage().getPlayerForModelID(attackedPlayer);
					}
				} else {
					scp = a.script;
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 173) return false;

			// The first func calls return true and only count. The next call spawns the item and
			// removes this modifier on the server. Later calls return false.
			if (count < func) {
				count++;
				return true;
			} else if (count == func){
				count++;

				if (p.getStage() != null && p.getStage().isServer()) {
					final Vector3D v = new Vector3D();
					v.set(p.pos);

					// The item appears 0.3 below the player's position.
					v.add(new Vector3D(0, -0.3f, 0));

					final Vector3D v3_1 = new Vector3D();

					final Matrix mat = new Matrix();

					final Stage stage = p.getStage();
					// サーバ処理
					final ItemModel im = stage.createItem();
					im.enablecolparts = true;

					im.pos.set(v).transform(mat);
					// A target of -1 makes this player the item's parent.
					im.parentid = (attackedPlayer != -1) ?  attackedPlayer : p.getID();//親(攻撃に当たる人)のID設定
					im.timelimit = timelimit;
					im.setDataPath(attack_scm);

					// The item is added to the stage before clients are notified and before its
					// action event is sent.
					stage.addModel(im, stage.nextID());

					stage.server.notifyModelAdded(im);

					final ItemActionEvent e = ItemActionEvent.create(im, 0, v3_1.x, v3_1.y, v3_1.z);
					stage.sendEvent(e);
				}
				
				if (p.getStage() != null && p.getStage().isServer()) {
					p.removeStatusModifierType(mod, a);
				}

				return true;
			} else {
				return false;
			}
		}

		public void updateView()
		{
			if (scp == null) return;

			// Effect scripts run only while update() reports the modifier as still active.
			if (!update()) return;

			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					((PlayerViewModel)p).kglScript(scp);
				}
				nexttime = p.getTime() + interval;
			}
		}
	}

	/** タイミングで全能力アップ */
	public static class TimeAllStatusUP extends StatusModifier
	{
		int resettime;
		String[] _gfxscp;
		int[] _starttime;
		int[] endtime;
		int[] upparam;

		int currentindex;
		int nexttime;
		
		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			nexttime = 0;
			currentindex = -1;
			resettime = -1;
			
			if (RaldelinUtil.isNotEmpty(a.script)) {

				// Entries are separated by ";". Inside each entry, plain numbers alternate start
				// and end seconds by position, and "up:script" gives the boost. For example
				// "0,30,5:fx;30,-1,10". An end of -1 is open-ended.
				final String[] substrs = a.script.split(";");
				if(substrs.length > 0) {
					_gfxscp = new String[substrs.length];
					_starttime = new int[substrs.length];
					endtime = new int[substrs.length];
					upparam = new int[substrs.length];

					int scount = 0;
					int ecount = 0;
					for (int i=0; i<substrs.length; i++){
						final String[] s = substrs[i].split(",");
						for (int j=0; j<s.length; j++){
							// コロンがあれば上昇値とスクリプト
							if (s[j].indexOf(":") != -1) {
								final String[] _s = s[j].split(":");
								if (_s.length == 2) {
									upparam[i] = Integer.parseInt(_s[0]);
									_gfxscp[i] = _s[1];
								} else {
									upparam[i] = Integer.parseInt(_s[0]);
								}
							} else {
								if (j % 2 == 0) {
									// scount and ecount run across all entries, so each entry is
									// expected to give exactly one start and one end.
									_starttime[scount++] = Integer.parseInt(s[j]);
								} else {
									endtime[ecount++] = Integer.parseInt(s[j]);
								}
							}
						}
					}

					// Entry 0 is applied right away.
					_set(0, true);
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			int count = p.stage.getCountDown();

			// Captures the countdown value when it first appears and again when it clears.
			if ((resettime == -1 && count != -1) ||
				(resettime != -1 && count == -1)) {
				resettime = count;
			}

			if (resettime == -1) return false;

			// Countdown is in milliseconds, so t is the number of whole seconds since resettime.
			final int t = (resettime - count) / 1000;
			for(int i=0; i<_starttime.length; i++){
				if (t >= _starttime[i]){
					if (endtime[i] == -1 || t < endtime[i]){
						if (currentindex != i) {
							_set(i, true);
							return true;
						}
					}
				}
			}
			return false;
		}

		public void finish() {
			if(id != -1){
				_set(currentindex, true);
			}
		}

		public void resetPlayer() {
		}

		void _set(int index, boolean update)
		{
			if (index < 0) return;
			currentindex = index;
			// Adds to the current stats without subtracting the previous entry's boost.
			p.psd.STR += upparam[currentindex];
			p.psd.TEC += upparam[currentindex];
			p.psd.SPD += upparam[currentindex];
			p.psd.JMP += upparam[currentindex];
			p.psd.DEF += upparam[currentindex];

			if (update) p.updateStatus();
		}

		public void updateView()
		{
			if (currentindex == -1 || RaldelinUtil.isEmpty(_gfxscp[currentindex])) return;

			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null) return;
					if (pv.kgl.getKMethod(_gfxscp[currentindex]) == null &&
						pv.pvkgl.getKMethod(_gfxscp[currentindex]) == null &&
						pv.checkScript(_gfxscp[currentindex]) == null) return;
					pv.kglScript(_gfxscp[currentindex]);
				}

				// Unlike the other modifiers, a negative interval also falls back to 1000 here.
				final int _interval = (a.interval > 0) ? a.interval : 1000;
				nexttime = p.getTime() + _interval;
			}
		}
	}

}
