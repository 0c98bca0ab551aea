package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.StageConstants;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import raldelin.util.RaldelinUtil;

public abstract class StatusModifier implements StageConstants, Externalizable {

	int id;

	AbilityData a;

	int sec;

	PlayerModel p;

	public static class AddEffect extends StatusModifier {

		public static final int EFFECT_UNKNOWN = 0;

		public static final int EFFECT_FEVER = 1;

		public static final int EFFECT_NORMAL = 2;

		String key;

		String scp;

		int nexttime;

		PlayerScriptInfo definfo;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			// The script value has the form "name,key". Only the first two parts are used. Without
			// a comma, key keeps its previous value.
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					String[] s = a.script.split(",");
					scp = s[0];
					key = s[1];
				} else {
					scp = a.script;
				}
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override
		public void finish() {
			// Sends rule event 4 with the player's user hash and this modifier's id.
			if (p.getStage().rule instanceof MassBusterRule) {
				((MassBusterRule) p.getStage().rule).processRuleEvent(4, new int[] { p.getUserInfo().useridhash, id }, null);
			}
		}

		@Override
		public void resetPlayer() {
			finish();
		}

		@Override
		public void updateView() {
			if (scp == null) {
				return;
			}
			if (!update()) {
				return;
			}
			// nexttime starts at 0, so the script fires on the first passing update.
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					((PlayerViewModel) p).kglScript(scp);
				}
				int interval = 1000;
				int limit = 100;
				if (sec != 0) {
					limit = getTimeLeft() / (sec * 10);
				}
				// Flag 0x02 uses a fixed interval instead of the time-left scaling.
				if (a.flags == 0x02) {
					interval = a.interval;
				} else {
					// limit is getTimeLeft()/(sec*10). With sec 10 and 5000 left, limit is 50.
					// Then val 200 and interval 400 give 200 + 50*400/100 = 400. When sec is 0,
					// limit stays 100 and the interval is just val.
					interval = a.val + (int) (((100 - limit) * a.interval) * 0.01f);
				}
				nexttime = p.getTime() + interval;
			}
		}
	}

	public static class ChangeTechnic extends StatusModifier {

		public static final int DEFAULT_INTERVAL = (1 * 1000);

		int nexttime;

		int[] order;

		String scp, key;

		boolean playaccsscp;

		boolean ringoutenabled;

		int checktype;

		int endtime;

		int scpflag;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			// The slot count is the low byte of maxhealval. For example, 0x12105 gives 5 slots.
			order = new int[a.maxhealval & 0xff];
			resetOrder();
		}

		@Override
		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					String[] s = a.script.split(",");
					scp = s[0];
					key = s[1];
				} else {
					scp = a.script;
				}
			}
			// Bit 8 enables getArgi replies. For 0x12105 the flags are playaccsscp true, checktype
			// 2 and ringoutenabled true.
			playaccsscp = (a.maxhealval >>> 8 & 0x0000001) != 0;
			checktype = a.maxhealval >>> 12 & 0x000000F;
			ringoutenabled = (a.maxhealval >>> 16 & 0x0000001) != 0;
		}

		@Override
		public void ringoutTarget() {
			if (!ringoutenabled) {
				return;
			}
			switch (a.flags) {
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
				ringoutTargetVariousTimelimit();
			default:
				break;
			}
		}

		private void ringoutTargetVariousTimelimit() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			int arg = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					// `1 << 24 + i` parses as `1 << (24 + i)`, so slot i maps to bit 24+i. This is
					// the same layout that setArgiVariousTimelimit reads back with `arg >>> 24`.
					arg |= 1 << 24 + i;
					resetOrder(i);
				}
			}
			if (arg != 0) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key, arg }));
			}
		}

		/**
		 * The subtype handler runs first, and the base update result is then returned unchanged.
		 */
		@Override
		public boolean update() {
			switch (a.flags) {
			case 0x1D:
			case 0x1E:
			case 0x1F:
				updateTimeLimit();
				break;
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
				updateVariousTimelimit();
				break;
			case 0x28:
			case 0x29:
			case 0x2A:
				updateDamageHit();
				break;
			case 0x2C:
			case 0x2D:
			case 0x2E:
				updateDamageHit();
				break;
			case 0x2F:
			case 0x31:
				updateLandCheck();
				break;
			default:
				break;
			}
			return super.update();
		}

		/**
		 * 規定数に達していて終了時間を過ぎた場合にイベントを送りリセットする
		 */
		private void updateTimeLimit() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			// A non-positive a.val turns the time-limit event off.
			if (a.val <= 0) {
				return;
			}
			if (a.val > countOrder()) {
				return;
			}
			if (p.getTime() >= endtime) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				resetOrder();
				return;
			}
		}

		/**
		 * 期限を過ぎた要素ごとにリセットし、そのビットを付けてイベントを送る
		 */
		private void updateVariousTimelimit() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			int arg = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					if (p.getTime() >= order[i]) {
						// Expired slot i is reported as bit 24+i, matching the index byte that
						// setArgiVariousTimelimit accepts.
						arg |= 1 << 24 + i;
						resetOrder(i);
					}
				}
			}
			if (arg != 0) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key, arg }));
			}
		}

		/**
		 * 期限を過ぎた要素があれば全体をリセットしてイベントを送る
		 */
		private void updateDamageHit() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			boolean reset = false;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					if (p.getTime() >= order[i]) {
						reset = true;
						resetOrder();
					}
				}
			}
			if (reset) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				return;
			}
		}

		/**
		 * 期限を過ぎたか着地した場合に全体をリセットしてイベントを送る
		 */
		private void updateLandCheck() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			boolean reset = false;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					// Landing clears all slots, even ones whose deadline is still ahead.
					if (p.getTime() >= order[i] || p.isLanding()) {
						reset = true;
						resetOrder();
					}
				}
			}
			if (reset) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				return;
			}
		}

		@Override
		public void updateView() {
			switch (a.flags) {
			case 0x00:
				//体力によって変更
			case 0x01:
				effectHP();
				break;
			case 0x02:
				//気力によって変更
			case 0x03:
				effectMPHigh();
				break;
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x15:
			case 0x16:
				effectStageItem();
				break;
			default:
				break;
			}
		}

		void effectHP() {
			if (scp == null) {
				return;
			}
			// Bits from 7 up give the repeat interval and the low byte gives the minimum percent.
			// For example, 0x7D0A gives interval 250 and minhp 10.
			int interval = a.interval >>> 7;
			int minhp = a.interval & 0x000000FF;
			// a.val is a percent of MAXHP. With val 30 and MAXHP 500, the script runs while HP is
			// at most 150.
			if (p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP)) {
				if (minhp == 0 || p.HP > Math.round(0.01f * minhp * p.psd.MAXHP)) {
					if (minhp != 0 || p.HP >= Math.round(0.01f * minhp * p.psd.MAXHP)) {
						if (p.getTime() >= nexttime) {
							if (p instanceof PlayerViewModel) {
								PlayerViewModel pv = (PlayerViewModel) p;
								// Both script tables must exist. The script may be registered in
								// either one.
								if (pv.kgl == null || pv.pvkgl == null) {
									// メソッド未登録の場合は何もしない
									return;
								}
								// スクリプトが存在しない場合も何もしない
								if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
									return;
								pv.kglScript(scp);
							}
							int _interval = DEFAULT_INTERVAL;
							if (interval != 0) {
								_interval = interval;
							}
							nexttime = p.getTime() + _interval;
						}
					}
				}
			}
		}

		void effectMPHigh() {
			if (scp == null) {
				return;
			}
			int interval = a.interval >>> 7;
			int minmp = a.interval & 0x000000FF;
			if (p.MP >= Math.round(0.01f * minmp * p.psd.MAXMP)) {
				if (a.val != 0 && a.val < Math.round(0.01f * a.val * p.psd.MAXMP)) {
					return;
				}
				if (p.getTime() >= nexttime) {
					if (p instanceof PlayerViewModel) {
						PlayerViewModel pv = (PlayerViewModel) p;
						if (pv.kgl == null || pv.pvkgl == null) {
							// メソッド未登録の場合は何もしない
							return;
						}
						// スクリプトが存在しない場合も何もしない
						if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
							return;
						pv.kglScript(scp);
					}
					int _interval = DEFAULT_INTERVAL;
					if (interval != 0) {
						_interval = interval;
					}
					nexttime = p.getTime() + _interval;
				}
			}
		}

		public void effectStageItem() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			// Runs only until endtime, which setArgi sets to the current time plus the given
			// argument.
			if (p.getTime() > endtime) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel) p;
					if (pv.kgl == null || pv.pvkgl == null) {
						// メソッド未登録の場合は何もしない
						return;
					}
					// スクリプトが存在しない場合も何もしない
					if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
						return;
					pv.kglScript(scp);
				}
				int _interval = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 49) {
				if (flags != a.flags) {
					return false;
				}
				switch (flags) {
				case 0x00:
				case 0x01:
					if (p.psd == null) {
						return false;
					}
					if (p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP)) {
						return true;

					}
					return false;
				case 0x02:
				case 0x03:
					if (p.psd == null) {
						return false;
					}
					int minmp = a.interval & 0x000000FF;
					if (p.MP >= Math.round(0.01f * minmp * p.psd.MAXMP)) {
						return true;
					}
					return false;
				case 0x04:
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0A:
				case 0x0B:
				case 0x0C:
					// Succeeds only when the set of stored values exactly equals a.val.
					if (a.val == orderToBitFlag()) {
						return true;
					}
					return false;
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
					if (p.getTime() <= endtime) {
						return true;
					}
					return false;
				case 0x17:
				case 0x18:
				case 0x19:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x1D:
				case 0x1E:
				case 0x1F:
					// This is the reverse of the count cases: it is true while fewer than a.val
					// entries are stored.
					if (a.val > countOrder()) {
						return true;
					}
					return false;
				case 0x20:
				case 0x21:
				case 0x22:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					// checktype 2 needs any shared bit, 1 needs an exact match, and any other
					// value needs none of a.val's slots to be active.
					if (checktype == 2) {
						if ((a.val & indexToBitFlag()) != 0) {
							return true;
						}
						return false;
					} else if (checktype == 1) {
						if (a.val == indexToBitFlag()) {
							return true;
						}
						return false;
					} else {
						if ((a.val & indexToBitFlag()) == 0) {
							return true;
						}
						return false;
					}
				case 0x28:
				case 0x29:
				case 0x2A:
					// Succeeds only when every bit of a.val is an active slot.
					if ((a.val & indexToBitFlag()) == a.val) {
						return true;
					}
					return false;
				case 0x2B:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		@Override
		public void setArgi(int mod, String k, int arg) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					if ("memdead".equals(k)) {
						setArgiMemberIsDead(mod, k, arg);
					}
					break;
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						endtime = p.getTime() + arg;
					}
					break;
				case 0x17:
				case 0x18:
				case 0x19:
					if (RaldelinUtil.isNotEmpty(key) && (key.equals(k) || k.equals("damagecount"))) {
						// 上位2ビットで処理を切り替え、残りを値として使う
						int sw = arg >>> 30 & 3;
						arg &= 0x3FFFFFFF;
						switch (sw) {
						case 0:
							if (scpflag != 0) {
								addOrder(arg);
							}
							break;
						case 1:
							scpflag = arg;
							break;
						case 2:
							removeOrder(arg);
							break;
						default:
							break;
						}
					}
					break;
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCount(mod, k, arg);
					}
					break;
				case 0x1D:
				case 0x1E:
				case 0x1F:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCount(mod, k, arg);
						// Each call also moves endtime forward. updateTimeLimit fires once the
						// count reaches a.val and that time has passed.
						endtime = p.getTime() + arg;
					}
					break;
				case 0x20:
				case 0x21:
				case 0x22:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiAddNum(mod, k, arg);
					}
					break;
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiVariousTimelimit(mod, k, arg);
					}
					break;
				case 0x28:
				case 0x29:
				case 0x2A:
					if ("damagehit".equals(k)) {
						// The hit key is fixed as "damagehit", and the window comes from
						// a.recoverytime rather than from arg.
						setArgiDamageHit(mod, k, a.recoverytime);
					}
					break;
				case 0x2B:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setBitOrder(mod, k, arg);
					}
					break;
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCountTimelimit(mod, k, arg);
					}
					break;
				default:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiOther(mod, k, arg);
					}
					break;
				}
			}
		}

		/**
		 * 登録済みの期限をすべて更新し、新しい期限を一つ追加する
		 */
		private void setArgiDamageHit(int mod, String k, int arg) {
			// Every active deadline moves to the new time before one more entry is added. Once all
			// slots are full, addOrder adds nothing, so the count is capped at order.length.
			updateOrder(p.getTime() + arg);
			addOrder(p.getTime() + arg);
		}

		/**
		 * 上位8ビットで対象のindexを、下位24ビットで期限までの時間を指定する(0ならリセット)
		 */
		private void setArgiVariousTimelimit(int mod, String k, int arg) {
			// The high byte is a bitmask of slots and the low 24 bits are the delay. For example,
			// 0x05000BB8 sets slots 0 and 2 to expire 3000 after now. A delay of 0 clears those
			// slots.
			int idx = arg >>> 24 & 0x000000FF;
			int val = arg & 0x00FFFFFF;
			// Stops after i = 7, since 1 << 8 = 256 is not below 0xff. Only slots 0 to 7 can be
			// addressed.
			for (int i = 0; (1 << i) < 0xff; i++) {
				if ((1 << i & idx) != 0) {
					if (val != 0) {
						setOrder(i, p.getTime() + val);
					} else {
						resetOrder(i);
					}
				}
			}
		}

		private void setArgiMemberIsDead(int mod, String k, int arg) {
			if (!existOrder(arg)) {
				addOrder(arg);
			}
		}

		private void setArgiCallCount(int mod, String k, int arg) {
			addOrder(arg);
		}

		private void setArgiAddNum(int mod, String k, int arg) {
			addMoreOrder(arg);
		}

		private void setBitOrder(int mod, String k, int arg) {
			setBitOrder(arg);
		}

		/**
		 * 重複しないように登録し、満杯の場合は先頭を捨てる
		 */
		private void setArgiOther(int mod, String k, int arg) {
			// When the array is full, the oldest entry at index 0 is shifted out before the new
			// one is added.
			if (!existOrder(arg)) {
				if (isFullOrder()) {
					// Drops exactly one leading entry.
					removeOrder();
				}
				addOrder(arg);
			} else {
				targetRemoveOrder(arg);
				addOrder(arg);
			}
		}

		private void setArgiCallCountTimelimit(int mod, String k, int arg) {
			updateOrder(p.getTime() + arg);
			addOrder(p.getTime() + arg);
		}

		@Override
		public void resetArgi(int mod, String k) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x32:
					if (RaldelinUtil.isEmpty(key)) {
						return;
					}
					// Flag 0x32 also clears on the shared "downreset" key.
					if (key.equals(k) || k.equals("downreset")) {
						resetOrder();
					}
					break;
				default:
					if (RaldelinUtil.isEmpty(key)) {
						return;
					}
					if (key.equals(k)) {
						resetOrder();
					}
					break;
				}
			}
		}

		@Override
		public int getArgi(int mod, String k) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x00:
				case 0x01:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (p.psd == null) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP) ? 1 : 0;
				case 0x04:
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0A:
				case 0x0B:
				case 0x0C:
					break;
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x17:
				case 0x18:
				case 0x19:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x1D:
				case 0x1E:
				case 0x1F:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x20:
				case 0x21:
				case 0x22:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return indexToBitFlag();
				case 0x28:
				case 0x29:
				case 0x2A:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return indexToBitFlag();
				case 0x2B:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				default:
					return -1;
				}
				// Only flags 0x04 to 0x0C reach this point, through the break. They reply with the
				// bitmask of stored values.
				if (RaldelinUtil.isEmpty(key)) {
					return -1;
				}
				if (!key.equals(k) || !playaccsscp) {
					return -1;
				}
				return orderToBitFlag();
			}
			return -1;
		}

		private void setOrder(int idx, int arg) {
			if (idx < 0 || idx >= order.length) {
				return;
			}
			order[idx] = arg;
		}

		/**
		 * Stored values are used as bit positions. For example, [2,-1,0] gives 0b101 = 5. -1 marks
		 * an empty slot throughout.
		 */
		private int orderToBitFlag() {
			int flags = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					flags |= 1 << order[i];
				}
			}
			return flags;
		}

		/**
		 * Slot positions are used instead of values. For example, [9,-1,4] gives 0b101.
		 */
		private int indexToBitFlag() {
			int flags = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					flags |= 1 << i;
				}
			}
			return flags;
		}

		private boolean existOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == arg) {
					return true;
				}
			}
			return false;
		}

		private void addOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					order[i] = arg;
					return;
				}
			}
		}

		/**
		 * Writes the value arg into empty slots until arg of them are filled or none are left.
		 */
		private void addMoreOrder(int arg) {
			int cnt = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					order[i] = arg;
					cnt++;
					if (cnt >= arg) {
						return;
					}
				}
			}
		}

		private void updateOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					order[i] = arg;
				}
			}
		}

		/**
		 * The first arg slots are marked 1 and the rest -1, so the first arg slots become the
		 * active ones.
		 */
		private void setBitOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				order[i] = i < arg ? 1 : -1;
			}
		}

		private boolean isFullOrder() {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					return false;
				}
			}
			return true;
		}

		private void removeOrder() {
			removeOrder(1);
		}

		/**
		 * Shifts entries left by rmsize and fills the tail with -1. For example, [a,b,c,d] with
		 * rmsize 1 becomes [b,c,d,-1]. An rmsize of at least the length clears everything.
		 */
		private void removeOrder(int rmsize) {
			if (rmsize <= 0 || order.length == 0) {
				return;
			}
			if (order.length <= rmsize) {
				resetOrder();
				return;
			}
			for (int i = 0; i < order.length; i++) {
				int tmp = rmsize + i;
				if (tmp < order.length) {
					order[i] = order[tmp];
				} else {
					order[i] = -1;
				}
			}
		}
	}
}
