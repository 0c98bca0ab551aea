/*
 * Holds one challenge's definition: its unlock requirements, score thresholds and three reward
 * tiers, plus a fixed-order stream format. getChallengeable tests a user's state against the
 * requirement fields in priority order. getClearState maps a score to 0, 1 or 2, and getReward
 * compares the old best clear state with the new one to choose rewards. calcCheckSum sums the
 * checksums of the three present arrays and cheatcheck later recomputes that sum and exits the
 * process on a mismatch, so calcCheckSum has to run after the presents are set and before
 * cheatcheck.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.data.UserChallenge.Record;
import ga2.data.UserItems.Item;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.ServerTime;

public class ChallengeData implements Externalizable {
	public static final int TYPE_CHALLENGE = 0;
	public static final int TYPE_RIVAL = 1;
	public static final int TYPE_TRAINING = 2;

	public int type;

	public String name = "";
	public String desc = "";

	public int eventid;

	public int timelimit;
	public int targetnpc;
	public String targetobj;

	public int perfectscore;

	public int getscore_first;
	public int gm_first;
	public UserItems.Item[] present_first;

	public int getscore;
	public int gm;
	public UserItems.Item[] present;

	public int getscore_perfect;
	public int gm_perfect;
	public UserItems.Item[] present_perfect;

	public int bannerid;
	public int reqrank = -1;
	public int reqchallenge = -1;
	public Item reqitem;
	public int reqquest = -1;
	public int reqflag = -1;
	public int reqday = -1;
	public boolean reqdemo = false;
	public boolean reqnavi = false;
	public String[] reqlang = null;

	public int[] appearnpc;

	int checksum;

	/**
	 * Returns 0 only for a score of exactly 0, 1 for any other score below perfectscore (negative
	 * ones included) and 2 at or above it; with perfectscore 500, scores 0, 300 and 500 give 0, 1
	 * and 2.
	 */
	public int getClearState(int score) {
		if (score == 0)
			return 0;
		else
		if (score < perfectscore)
			return 1;
		else
			return 2;
	}

	//  0:locked  1:viewable  2:challengeable
	public int getChallengeable(UserData user, Record rec) {
		// Only the first requirement field that is set decides; with reqdemo true, reqrank is
		// never looked at. The demo, navigation, flag and language checks return 0 when unmet
		// instead of falling through to later checks.
		if (reqdemo) {
			return isDemo() ? 2 : 0;
		} else
		if (reqnavi) {
			return GameSetting.getSetting().navigation ? 2 : 0;
		} else
		if (reqflag >= 0) {
			return user.talkflags.getFlag(reqflag) ? 2 : 0;
		} else
		if (reqrank >= 0 && reqrank <= user.info.getRank(true).idx && isOpenDay()) {
			return 2;
		} else
		if (reqchallenge >= 0 && user.challenge.getRecord(reqchallenge) != null && user.challenge.getRecord(reqchallenge).bestscore > 0) {
			return 2;
		} else
		if (reqitem != null && user.items.getItem(reqitem.kind, reqitem.id) != null) {
			return 2;
		} else
		if (reqquest >= 0 && user.quest.isMaster(reqquest)) {
			return 2;
		} else
		if (reqlang != null) {
			return GameSetting.getSetting().isLanguage(reqlang) ? 2 : 0;
		} else {
			// With no requirement met, the challenge is viewable only when the user already has a
			// record for it.
			return rec == null ? 0 : 1;
		}
	}

	/**
	 * The int sum wraps on overflow; a null array adds nothing, but a null element inside an array
	 * would throw.
	 */
	public void calcCheckSum() {
		checksum = 0;
		if (present_first != null) {
			for (int i = 0; i < present_first.length; i++) {
				checksum += present_first[i].checksum();
			}
		}
		if (present != null) {
			for (int i = 0; i < present.length; i++) {
				checksum += present[i].checksum();
			}
		}
		if (present_perfect != null) {
			for (int i = 0; i < present_perfect.length; i++) {
				checksum += present_perfect[i].checksum();
			}
		}
	}

	/**
	 * Repeats calcCheckSum's sum into a local; any difference from the stored value closes the
	 * game guard and exits with status 1.
	 */
	public void cheatcheck() {
		int checksum2 = 0;
		if (present_first != null) {
			for (int i = 0; i < present_first.length; i++) {
				checksum2 += present_first[i].checksum();
			}
		}
		if (present != null) {
			for (int i = 0; i < present.length; i++) {
				checksum2 += present[i].checksum();
			}
		}
		if (present_perfect != null) {
			for (int i = 0; i < present_perfect.length; i++) {
				checksum2 += present_perfect[i].checksum();
			}
		}
		if (checksum != checksum2) {
			GetAmped2.getAmped2().closeGameGuard();
			System.exit(1);
		}
	}

	/**
	 * Returns a three-element array: Integer score, Integer gm and an Item[] of presents, empty
	 * when the chosen tier has none.
	 */
	public Object[] getReward(int score, Record crec) {
		int oldClear = getClearState(crec == null ? 0 : crec.bestscore);
		int newClear = getClearState(score);
		int rewardScore, gm;
		ArrayList items;

		rewardScore = 0;
		gm = 0;
		items = new ArrayList();

		// Since newClear 1 implies oldClear 0, the first-clear tier pays exactly when oldClear is
		// 0. Going 0 to 2 pays first and perfect tiers, 1 to 2 pays only perfect, and any run that
		// does not raise the clear state pays the repeat tier.
		if (newClear > oldClear) {
			if (newClear == 1 || oldClear == 0) {
				rewardScore += getscore_first;
				gm += gm_first;
				if (present_first != null) {
					for (int i=0; i<present_first.length; i++) {
						items.add(present_first[i]);
					}
				}
			}
			if (newClear == 2) {
				rewardScore += getscore_perfect;
				gm += gm_perfect;
				if (present_perfect != null) {
					for (int i=0; i<present_perfect.length; i++) {
						items.add(present_perfect[i]);
					}
				}
			}
		} else {
			rewardScore += this.getscore;
			gm += this.gm;
			if (present != null) {
				for (int i=0; i<present.length; i++) {
					items.add(present[i]);
				}
			}
		}
		return new Object[] {new Integer(rewardScore), new Integer(gm), items.toArray(new Item[items.size()])};
	}

	/**
	 * Field order must match readExternal exactly. Most ints are narrowed to short or byte, so
	 * larger values are truncated. checksum is not written, so a read object keeps 0 until
	 * calcCheckSum runs.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(type);

		out.writeUTF(name);
		out.writeUTF(desc);

		out.writeShort(eventid);

		out.writeShort(perfectscore);

		out.writeShort(getscore_first);
		out.writeShort(gm_first);
		out.writeObject(present_first);

		out.writeShort(getscore);
		out.writeShort(gm);
		out.writeObject(present);

		out.writeShort(getscore_perfect);
		out.writeShort(gm_perfect);
		out.writeObject(present_perfect);

		out.writeByte(reqrank);
		out.writeShort(reqchallenge);
		out.writeObject(reqitem);
		out.writeShort(reqquest);
		out.writeShort(reqflag);
		out.writeInt(reqday);
		out.writeBoolean(reqdemo);
		out.writeBoolean(reqnavi);
		out.writeObject(reqlang);

		out.writeShort(timelimit);
		out.writeShort(targetnpc);
		out.writeObject(targetobj);

		out.writeShort(bannerid);
		out.writeObject(appearnpc);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		type = in.readByte();

		name = in.readUTF();
		desc = in.readUTF();

		eventid = in.readShort();

		// Masked so perfectscore is read as unsigned 0 to 65535; the other shorts are
		// sign-extended, which lets the -1 requirement markers round-trip.
		perfectscore = in.readShort() & 0xffff;

		getscore_first = in.readShort();
		gm_first = in.readShort();
		present_first = (Item[]) in.readObject();

		getscore = in.readShort();
		gm = in.readShort();
		present = (Item[]) in.readObject();

		getscore_perfect = in.readShort();
		gm_perfect = in.readShort();
		present_perfect = (Item[]) in.readObject();

		// readByte sign-extends, so reqrank -1 comes back as -1.
		reqrank = in.readByte();
		reqchallenge = in.readShort();
		reqitem = (Item)in.readObject();
		reqquest = in.readShort();
		reqflag = in.readShort();
		reqday = in.readInt();
		reqdemo = in.readBoolean();
		reqnavi = in.readBoolean();
		reqlang = (String[])in.readObject();

		timelimit = in.readShort();
		targetnpc = in.readShort();
		targetobj = (String) in.readObject();

		bannerid = in.readShort();
		appearnpc = (int[]) in.readObject();
	}

	/**
	 * reqday is an 8-digit yyyymmdd number; 12340506 splits into year 1234, month 5, date 6. A
	 * negative value means no date limit, and any other digit count is never open.
	 */
	private boolean isOpenDay() {
		if (reqday < 0)
			return true;

		if (Integer.toString(reqday).length() != 8)
			return false;

		String req = Integer.toString(reqday);
		int year = Integer.parseInt(req.substring(0,4));
		int month = Integer.parseInt(req.substring(4, 6));
		int date = Integer.parseInt(req.substring(6));
		if (year < ServerTime.getYear()) {
		} else
		if (year == ServerTime.getYear()) {
			// The stored month is compared with getMonth()+1. The empty branches mean an earlier
			// year or month falls through to return true.
			if (month < ServerTime.getMonth()+1) {
			} else
			if (month == ServerTime.getMonth()+1) {
				if (date <= ServerTime.getDate()) {
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean isDemo() {
		// Without a running client instance, demo-only challenges count as not demo.
		if (GetAmped2.getAmped2() == null)
			return false;
		return GetAmped2.getAmped2().demo;
	}
}
