/*
 * Keeps, per NPC, a usable-until time in two Inttables that work as parallel columns: npcid maps a
 * slot index to an NPC id, and npcusabletime maps the same slot to its time. Lookups find the slot
 * by a linear scan, and the setters append a new slot when the id is absent. The limit getters
 * turn a stored time into days left against ServerTime in seconds, and the text methods render
 * that as a day, hour or minute string. A stored time of -1 is never changed by the setters and is
 * reported as a limit of -1.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;
import raldelin.util.ServerTime;

/**
 * 修行関係のデータクラス
 * NPCの使用可能時間を保持しておくためのクラス
 *
 */
public class UserPracticeData
		implements Externalizable, Cloneable
{

	// 修行関係のデータ
	public Inttable							npcid;
	public Inttable							npcusabletime;

	/**
	 * Takes the configured default on every construction, including the no-argument one used
	 * before readExternal, which then replaces it with the stored value.
	 */
	private short							 npcappearnum = GameSetting.getSetting().getPractice().defnpcnum;

	public UserPracticeData() {
		// 特にすることなし
	}

	/**
	 * getNpcUsableTime reads npcusabletime whenever npcid yields a slot, so both tables are
	 * created as a pair.
	 */
	private void init() {
		npcid = new Inttable();
		npcusabletime = new Inttable();
	}

	public void setNpcUsableTime(int _npcid, long time) {
		// A stored -1 is never overwritten, while an unregistered NPC gives -2, falls through and
		// is registered.
		if(getNpcUsableTime(_npcid) == -1L)
			return;
		if(npcid == null)
			init();

		int idx = getNpcidIndex(_npcid);
		if(idx == -1) {
			// A new slot takes the current id count as its index, and the time goes into
			// npcusabletime under that same index.
			idx = npcid.size();
			npcid.put(idx, new Integer(_npcid));
		}
		npcusabletime.put(idx, new Long(time));
	}

	public void addNpcUsableTime(int _npcid, long addtime, long nowtime, long maxtime) {
		if(getNpcUsableTime(_npcid) == -1L)
			return;
		if(npcid == null)
			init();

		int idx = getNpcidIndex(_npcid);
		if(idx == -1) {
			idx = npcid.size();
			npcid.put(idx, new Integer(_npcid));
			// With no earlier time the result is now+addtime, capped at now+maxtime.
			npcusabletime.put(idx, new Long(Math.min(nowtime+addtime, nowtime+maxtime)));
		} else {
			long time = ((Long)npcusabletime.get(idx)).longValue();
			// Only the unexpired part of the old time carries over: nowtime 1000, stored 1500,
			// addtime 300 and maxtime 600 give difftime 500 and min(1800, 1600) = 1600.
			long difftime = (time-nowtime < 0 ? 0L : time-nowtime);
			npcusabletime.put(idx, new Long(Math.min(nowtime+addtime+difftime, nowtime+maxtime)));
		}
	}

	/**
	 * Marks the NPC by setting its time to 1 rather than deleting the slot, so the id stays
	 * registered; returns false when the id is absent or already holds 1.
	 */
	public boolean removeNpc(int _npcid) {
		int idx = getNpcidIndex(_npcid);
		if(idx == -1)
			return false;
		if(npcusabletime != null) {
			if(npcusabletime.get(idx) != null && ((Long)npcusabletime.get(idx)).longValue() == 1L)
				return false;
			else
				npcusabletime.put(idx, new Long(1L));
		}
		return true;
	}

	public int getNpcidIndex(int _npcid) {
		if(npcid == null)
			return -1;
		for(int i = 0; i < npcid.size(); i++)
			if(npcid.get(i) != null && ((Integer)npcid.get(i)).intValue() == _npcid)
				return i;
		return -1;
	}
	/**
	 * NPCの使用可能時間を返す(未登録の場合は-2)
	 */

	public long getNpcUsableTime(int _npcid) {
		int idx = getNpcidIndex(_npcid);
		if(idx == -1)
			return -2L;
		return ((Long)npcusabletime.get(idx)).longValue();
	}
	public short getNpcAppearNum() {
		return npcappearnum;
	}
	public void addNpcAppearNum(short num) {
		npcappearnum = (short)(npcappearnum+num);
	}

	public float getShopUseLimitTime(int _npcid) {
		long time = getNpcUsableTime(_npcid);

		// Same conversion as getUseLimitTime, except that an unregistered NPC yields 0 instead of
		// -1.
		if(time == -2L)
			return 0.0f;
		if(time == -1L)
			return -1.0f;

		// Times are compared in seconds, so a difference of 129600 gives 1.5 days, and any past
		// time, such as the 1 set by removeNpc, gives 0.
		long nowtime = ServerTime.getTime()/1000L;
		long diff = (time-nowtime);
		float day = (diff <= 0L ? 0.0f : (float)diff/(float)(60L*60L*24L));
		return day;
	}

	public float getUseLimitTime(int _npcid) {
		long time = getNpcUsableTime(_npcid);

		if(time == -1L || time == -2L)
			return -1.0f;

		long nowtime = ServerTime.getTime()/1000L;
		long diff = (time-nowtime);
		float day = (diff <= 0L ? 0.0f : (float)diff/(float)(60L*60L*24L));
		return day;
	}
	/**
	 * -1 gives the indefinite text, and 0 or more than one day gives whole days (2.7 shows 2).
	 * Otherwise it gives hours when above one (0.5 day shows 12) and minutes below that (0.03 day
	 * is 0.72 hour and shows 43). Exactly 1.0 falls to hours and shows 24.
	 */
	public String getUseLimitText(float limit) {
		GameSetting gs = GameSetting.getSetting();
		float day = limit;
		if(day == -1.0f) {
			return gs.getLocalText("$training.limit.indefinite");
		}
		else if(day == 0.0f || day > 1.0f) {
			return gs.getLocalText("$training.limit.day",Integer.valueOf((int)day));
		}
		else {
			float hour = day*24.0f;
			if(hour > 1.0f)
				return gs.getLocalText("$training.limit.hour",Integer.valueOf((int)hour));
			else {
				float minute = hour*60.0f;
				return gs.getLocalText("$training.limit.minute",Integer.valueOf((int)minute));
			}
		}
	}
	/**
	 * Applies the same unit rules to each element in order; a null array gives null.
	 */
	public String[] getUseLimitText(float[] limit) {
		if(limit == null)
			return null;
		GameSetting gs = GameSetting.getSetting();
		ArrayList texts = new ArrayList();
		for(int i= 0; i  < limit.length; i++) {
			float day = limit[i];
			if(day == -1.0f) {
				texts.add(gs.getLocalText("$training.limit.indefinite"));
			}
			else if(day == 0.0f || day > 1.0f) {
				texts.add(gs.getLocalText("$training.limit.day",Integer.valueOf((int)day)));
			}
			else {
				float hour = day*24.0f;
				if(hour > 1.0f)
					texts.add(gs.getLocalText("$training.limit.hour",Integer.valueOf((int)hour)));
				else {
					float minute = hour*60.0f;
					texts.add(gs.getLocalText("$training.limit.minute",Integer.valueOf((int)minute)));
				}
			}
		}
		String[] result = new String[texts.size()];
		for(int i= 0; i  < result.length; i++) {
			result[i] = (String)texts.get(i);
		}
		return result;
	}

	// データの書き込み
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The order short, npcid, npcusabletime must match readExternal; both tables are written
		// as null if no time was ever set.
		out.writeShort(npcappearnum);

		out.writeObject(npcid);
		out.writeObject(npcusabletime);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		npcappearnum = in.readShort();

		npcid = (Inttable)in.readObject();
		npcusabletime = (Inttable)in.readObject();
	}
}
