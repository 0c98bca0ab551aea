/*
 * Tracks a user's quests in two forms: completed ones as bits in the master int array, one bit per
 * quest id, and quests in progress as Challenging records in a list. Each record keeps its
 * acceptance time in server milliseconds, and getTimeLiumit and checkFail compare that with the
 * current server time and the quest's fail_kind to find the minutes left. clone, equals and
 * hashCode walk both the array and the list in order. Serialization writes the array as an object,
 * then a one-byte count, then each record in its own packed form.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * ユーザーの所有している任務
 * 
 *
 */
public class UserQuest
		implements Externalizable, Cloneable
{
	
	/**
	 * 達成済み任務のビットフラグ
	 */
	public int	master[] = new int[20];
	/**
	 * Holds Challenging entries, newest first; addChallenging keeps at most one per quest id.
	 */
	public ArrayList challenging = new ArrayList();
	
	public static class Challenging
	{
		public int		quest;
		public int		key;
		public int		progress;
		public long		gettime;
		public boolean	checked;
		
		public int getChecksum() {
			return (int)(gettime / 1234L);
		}
		
		public Challenging() {
		}
		
		public Challenging(int qid) {
			quest = qid;
			// Stored in milliseconds, since getTimeLiumit divides differences by 1000*60 to get
			// minutes.
			gettime = ServerTime.getTime();
		}
		
		public Challenging(int qid, int _key) {
			this(qid);
			key = _key;
		}
		
		public QuestData getQuestData() {
			return GameSetting.getSetting().getQuest(quest);
		}
		
		public void setProgress(int p) {
			progress = p;
		}
		
		/**
		 * 任務進行度を取得
		 * @param ud
		 * @return
		 */
		public int getProgress(UserData ud) {
			return getQuestData().getProgress(ud,this);
		}
		
		/**
		 * 任務進行度を加える
		 * @param a
		 */
		public void addProgress(int a) {
			// Never rises above the quest's ordernum, but has no lower bound, so a negative
			// argument can push it below zero, which checkFail treats as failed.
			progress = Math.min(progress + a,getQuestData().ordernum);
		}
		
		/**
		 * 失敗になるまでの残り時間(分)を返す
		 * @param failTime
		 * @return 0の場合は失敗しているという意味
		 */
		public long getTimeLiumit(int failTime) {
			switch( getQuestData().fail_kind) {
			case 1:
			{
				long stime = ServerTime.getTime();
				long gtime = gettime;
				// For fail_kind 1 the limit is 1440 minutes minus the minutes already past today,
				// so a quest taken at 10:00 and checked at 15:30 has 1440 - 930 = 510 left. dofs
				// counts whole 24-hour periods since acceptance, and a positive count returns 0.
				int limit = 1440;
				int h = ServerTime.getHour(stime);
				int dofs = (int)((stime-gtime)/(1000L*60L*60L*24L));
				int hofg = ServerTime.getHour(gtime);
				// A quest taken at 23:00 or later gets one extra hour and one more 24-hour period:
				// taken at 23:30 and checked at 23:40 the same day, it gives 1500 - 1420 = 80
				// minutes.
				if(hofg >= 23) {
					if(dofs > 1)
						return 0L;
					dofs--;
					limit += 60;
				}
				if(dofs > 0)
					return 0L;
				limit -= h*60+ServerTime.getMinute(stime);
				return (long)limit;
			}
			default:
				// Other kinds count failTime minutes from acceptance: failTime 60 with 45 minutes
				// elapsed gives 15, while a failTime of zero or less, or an elapsed time at or
				// past it, gives 0.
				if(failTime > 0) {
					long diff=(long)(failTime-((ServerTime.getTime()-gettime)/(1000L*60L)));
					if(diff > 0)
						return diff;
				}
				return 0L;
			}
		}
		
		public boolean checkFail(int failTime) {
			if(progress < 0)
				return true;
			QuestData qd = getQuestData();
			// Every fail_kind goes through the default branch, so a failTime of zero or less skips
			// the timeout check even for kind 1.
			switch( qd.fail_kind) {
			default:
				if(failTime <= 0)
					return false;
				long limit = getTimeLiumit(failTime);
				if(limit == 0L)
					return true;
				return false;
			}
		}
		
		/**
		 * Compares calendar dates from getDateSince2000: true on the same date, or on the next
		 * date only when accepted at 23:00 or later and checked before 01:00.
		 */
		public static boolean checkOneday_plus(long gtime, long stime) {
			int ofs = ServerTime.getDateSince2000(stime);
			ofs -= ServerTime.getDateSince2000(gtime);
			if(ofs == 0)
				return true;
			if(ofs > 1)
				return false;

			long h = ServerTime.getHour(gtime);
			if(h < 23)
				return false;
			
			h = ServerTime.getHour(stime);
			if(h >= 1)
				return false;
			
			return true;
		}
		
		public Object clone() {
			Challenging c = new Challenging();
			
			c.quest = quest;
			c.progress  = progress;
			c.gettime = gettime;
			c.key = key;
			c.checked = checked;
			
			return c;
		}
		
		/**
		 * Takes a Challenging rather than Object, so it overloads Object.equals; gettime and
		 * checked are not compared, and UserQuest.equals inherits that.
		 */
		public boolean equals(Challenging c) {
			if(quest != c.quest)
				return false;
			if(progress != c.progress)
				return false;
			if(key != c.key)
				return false;
			return true;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// 0x8000:key有効
			out.writeShort(quest | 0x8000);
			// checked is packed into bit 16. Only the low 16 bits of progress are read back, so
			// progress must stay within -32768..65535; a negative one reads back with checked set.
			out.writeInt(progress | (checked ? 0x10000 : 0));
			out.writeLong(gettime);
			out.writeInt(key);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			
			int questAndFlag = (int)in.readShort()&0xFFFF;
			quest = questAndFlag&0x7FFF;
			int progressAndFlags = in.readInt();
			progress = progressAndFlags&0xFFFF;
			// Only a negative whole int is sign-extended, which writeExternal produces for any
			// negative progress.
			if(progressAndFlags < 0)
				progress = (short)progress;
			checked = (progressAndFlags & 0x10000) != 0;
			
			gettime = in.readLong();
			
			// A record without the 0x8000 flag has no key field and leaves key at 0.
			if((questAndFlag&0x8000) != 0)
				key = in.readInt();
		}
	}
	
	public Object clone() {
		UserQuest q = new UserQuest();
		
		// The array and every Challenging are copied, so changes to the copy do not reach this
		// object.
		q.master = (int[])master.clone();
		q.challenging = new ArrayList();
		for(int i = 0; i < challenging.size(); i++)
			q.challenging.add(((Challenging)challenging.get(i)).clone());
		
		return q;
	}
	
	public int hashCode() {
		int c = 0;
		for(int i = 0; i < master.length; i++)
			c ^= master[i];
		for(int i = 0; i < challenging.size(); i++) {
			Challenging ca = (Challenging)challenging.get(i);
			// Each quest id is shifted 4 more bits per position, so order matters; Java masks the
			// shift to 5 bits, so positions 8 and beyond reuse the shifts of positions 0 to 7.
			c ^= ca.quest<<(i*4);
		}
		return c;
	}
	
	public boolean equals(Object o) {
		if(this == o)
			return true;
		
		if (o instanceof UserQuest) {
			UserQuest q = (UserQuest)o;
			
			if(master.length != q.master.length)
				return false;
			for(int i = 0; i < master.length; i++)
				if(master[i] != q.master[i])
					return false;
			
			if(challenging.size() != q.challenging.size())
				return false;
			
			for(int i = 0; i < challenging.size(); i++) {
				Challenging c1 = (Challenging)challenging.get(i);
				Challenging c2 = (Challenging)q.challenging.get(i);
				if(c1 != null || c2 != null) {
					if(c1 == null && c2 != null || c1 != null && c2 == null)
						return false;
					if(!c1.equals(c2))
						return false;
				}
			}

			return true;
		}
		return false;
	}
	
	/**
	 * クエスト完了リストに追加
	 * @param q
	 */
	public void addMaster(int q) {
		// Quest q lives in word q>>>5 at bit q&31: q=70 sets bit 6 of word 2, and q=700 needs word
		// 21, so the array grows from 20 to 22 words.
		int idx = (q>>>5);
		if(idx >= master.length)
			master = RaldelinUtil.addArray(master, new int[idx - master.length + 1]);
		master[idx] |= 1<<(q&0x1F);
	}
	
	/**
	 * クエスト完了リストに含まれているか
	 * @param q
	 * @return
	 */
	public boolean isMaster(int q) {
		int idx = (q>>>5);
		if(idx >= master.length)
			return false;
		if((master[idx] & (1<<(q&0x1F))) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * 達成済み個数を取得する
	 * @return
	 */
	public int getMasterNum() {
		// Tests all 32 bits of every word, so the cost follows the array length, not the count.
		int num = master.length*32;
		int c = 0;
		for(int i = 0; i < num; i++)
			if(isMaster(i))
				c++;
		return c;
	}
	
	/**
	 * 追跡中のタスク
	 * @param idx
	 * @return
	 */
	public Challenging getChallenging_index(int idx) {
		// Negative indexes clamp to 0 and large ones wrap: idx 7 with three entries gives entry 1.
		// On an empty list the modulo by zero throws ArithmeticException.
		int i = idx;
		if(i < 0)
			i = 0;
		if(i >= challenging.size())
			i %= challenging.size();
		return (Challenging)challenging.get(i);
	}
	
	public int indexOf(int qid) {
		for(int i = 0; i < challenging.size(); i++) {
			if(((Challenging)challenging.get(i)).quest == qid)
				return i;
		}
		return -1;
	}
	
	public Challenging getChallenging(int qid) {

		for(int i = 0; i < challenging.size(); i++) {
			if(((Challenging)challenging.get(i)).quest == qid)
				return (Challenging)challenging.get(i);
		}
		return null;
	}
	
	/**
	 * タスクの追跡を終了
	 * @param qid
	 */
	public void removeChallenging(int qid) {
		int i = indexOf(qid);
		if(i >= 0)
			challenging.remove(i);
	}
	
	/**
	 * タスクの追跡を開始
	 * @param qid
	 */
	public void addChallenging(int qid) {
		if(indexOf(qid) >= 0)
			return;
		
		Challenging c = new Challenging(qid);
		// Inserted at the front, so the quest started most recently is entry 0.
		challenging.add(0,c);
	}
	
	/**
	 * タスクの追跡を開始 key指定付き
	 * @param qid
	 */
	public void addChallenging(int qid, int key) {
		if(indexOf(qid) >= 0)
			return;
		
		Challenging c = new Challenging(qid,key);
		challenging.add(0,c);
	}
	
	/**
	 * すべての任務を確認済みかどうかを返す
	 * @return
	 */
	public boolean isAllChecked() {
		for(int i = 0; i < challenging.size(); i++)
			if(!((Challenging)challenging.get(i)).checked)
				return false;
		return true;
	}
	
	/**
	 * すべての任務を確認済みにする
	 */
	public void checkAllQuest() {
		for(int i = 0; i < challenging.size(); i++)
			((Challenging)challenging.get(i)).checked = true;
	}
	
	public boolean hasQuest() {
		if(challenging == null)
			return false;
		if(challenging.size() == 0)
			return false;
		return true;
	}
	
	// データの書き込み
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(master);
		
		int size = challenging.size();
		// The count is one byte read back unsigned, so only up to 255 entries round-trip; sizes of
		// 128 or more are printed to standard output.
		if(size >= 128)
			System.out.println("UserQuest.writeExternal challenging size!!!!!!!!!!!!!!!!!!:"+size);
		out.writeByte(size);
		
		for(int i = 0; i < size; i++) {
			Challenging q = (Challenging)challenging.get(i);
			q.writeExternal(out);
		}
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		master = (int[])in.readObject();
		int num = in.readByte()&0xFF;
		challenging = new ArrayList(num);
		for(int i = 0; i < num; i++) {
			Challenging c = new Challenging();
			c.readExternal(in);
			challenging.add(c);
		}
	}
}
