/*
 * Holds one user's duel record: rating, class, ranking, streak and betting counters, plus a
 * newest-first log of recent duels. addLog records a duel and updates winstreak from the result
 * bits. writeExternal and readExternal stream the fields in one fixed order that each must mirror,
 * and each DuelLog streams itself.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserDuelData implements Externalizable, Cloneable {

	public static final int MAX_LOG = 10;

	public int rating = 1000;
	public int cls;

	/** このユーザの順位 */
	public int ranking = -1;
	/** 連勝数 */
	public int winstreak = 0;
	/** ラッキー賭け回収額 */
	public int wincash = 0;
	/** 賭け勝率 (勝ち数) */
	public int betwin = 0;
	/** 賭け勝率 (戦った回数) */
	public int betgames = 0;

	/** 更新対象の挑戦者の数 */
	public int challengenum = 0;
	/** 週間対戦数 */
	public int weeklygames = 10;

	int checked = 0;
	/** 対戦ログ (新しい順、最大 MAX_LOG 件) */
	public DuelLog[] log;

	public Object clone() {
		try {
			// The log array is copied, so an in-place shift on a full log in one object does not
			// show in the other.
			UserDuelData d = (UserDuelData)super.clone();
			if (log != null) {
				d.log = log.clone();
			}
			return d;

		} catch (Exception ex) {
			return null;
		}
	}

	/** 対戦ログを追加し、連勝数を更新する。
	 * @param uidhash 対戦相手
	 * @param info 下位3ビット: 勝敗 (1=勝ち, 0=負け), 0x08: 公式戦
	 * @param c クラス
	 */
	public void addLog(int uidhash, int info, int c) {
		// Only the low three bits are the result, so values other than 0 and 1 leave winstreak as
		// it is; bit 0x08 only reaches DuelLog.official.
		int win = info & 0x07;
		if (win == 1) {
			winstreak++;
		} else if (win == 0) {
			winstreak = 0;
		}
		if (log == null) {
			log = new DuelLog[] {
				new DuelLog(uidhash, info, c)
			};

		} else {
			// The log grows by one until it holds MAX_LOG entries; after that the shift drops the
			// oldest, e.g. with 10 entries indexes 0..8 move to 1..9 and index 9 is lost.
			if (log.length < MAX_LOG) {
				DuelLog[] old = log;
				log = new DuelLog[old.length + 1];
				System.arraycopy(old, 0, log, 1, old.length);
				log[0] = new DuelLog(uidhash, info, c);

			} else {
				System.arraycopy(log, 0, log, 1, log.length - 1);
				log[0] = new DuelLog(uidhash, info, c);
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(rating);
		// cls travels as one byte and comes back sign-extended, so only values from -128 to 127
		// return unchanged.
		out.writeByte(cls);
		out.writeInt(ranking);
		out.writeObject(log);
		out.writeInt(winstreak);
		out.writeInt(wincash);
		out.writeInt(betwin);
		out.writeInt(betgames);
		out.writeInt(challengenum);
		out.writeInt(weeklygames);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		rating = in.readInt();
		cls = in.readByte();
		ranking = in.readInt();
		log = (DuelLog[])in.readObject();
		winstreak = in.readInt();
		wincash = in.readInt();
		betwin = in.readInt();
		betgames = in.readInt();
		challengenum = in.readInt();
		weeklygames = in.readInt();
	}

	//==========================================================================

	public static class DuelLog implements Externalizable {

		public int userid;
		public int win;
		public int info;
		public boolean official;
		public int cls = 0;

		public DuelLog() {}

		/**
		 * e.g. w = 0x09 gives win 1 and official true.
		 */
		public DuelLog(int uid, int w, int c) {
			userid = uid;
			info = w;
			win = w & 0x07;
			cls = c;
			official = (w & 0x08) != 0;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(userid);
			out.writeByte(info);
			out.writeInt(cls);
			// Each entry ends with two padding bytes that readExternal reads and discards, so both
			// sides must change together.
			out.writeShort(0);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			userid = in.readInt();
			// Masking keeps info in 0..255, and win and official are then derived the same way as
			// in the constructor.
			info = in.readByte() & 0xFF;
			win = info & 0x07;
			official = (info & 0x08) != 0;
			cls = in.readInt();
			in.readShort();
		}
	}
}
