/*
 * Holds a user's rank progress as RankProgress entries in an Inttable keyed by rank id. Each
 * entry's type decides how progress(int) folds a new reading into its value. UserRank.progress
 * routes a reading to whichever entry getChallenging finds first for that type. getComplete maps
 * entries to RankData.Rank objects through GameSetting, and the whole table is serialized as one
 * object.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;

/**
 * ユーザーの所有しているランク情報
 * 
 *
 */
public class UserRank
		implements Externalizable, Cloneable
{
	
	public Inttable progress = new Inttable();
	
	public static class RankProgress
			implements Externalizable, Cloneable
	{
		/**
		 * ランクid
		 */
		public int idx;
		/**
		 * 進捗の種類
		 */
		public int type;
		public int value;
		
		public RankProgress() {
		}
		public RankProgress(int _idx, int _type, int _progress) {
			idx = _idx;
			type = _type;
			value = _progress;
		}
		/**
		 * このランクの進捗状況を更新する
		 */
		public boolean progress(int v) {
			boolean ret = false;
			
			// Types 1, 3 and 4 keep the largest value and return true only when it rises. Type 0
			// reads the low three bits, adding one when they are 1 (v=9 counts too) and resetting
			// when they are 0. Type 2 overwrites, and other types return false unchanged.
			switch(type) {
			case 1:
			case 3:
			case 4:
			{
				if(value < v) {
					value = v;
					ret = true;
				}
				break;
			}
			case 0:
				// 0x1が渡されれば+1,0が渡されれば0に戻す
				if((v&7) == 1) {
					value = value+1;
					ret = true;
				}
				else if((v&7) == 0) {
					value = 0;
					ret = true;
				}
				break;
			case 2:
				value = v;
				ret = true;
				break;
			default:
				break;
			}
			return ret;
		}
		public boolean isComplete() {
			RankData.Rank r = GameSetting.getSetting().getRank(idx);
			
			if(r != null) {
				int score = r.score;
			}
			
			return true;
		}
		public Object clone() {
			try {
				// All fields are primitives, so super.clone copies them fully; a failure returns
				// null instead of throwing.
				return super.clone();
			} catch (Exception ex) {
				return null;
			}
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			// idx and value use 16 bits and type 8, all read back unsigned: a value of 70000
			// returns as 4464 and -1 as 65535.
			idx = (int)in.readShort()&0xFFFF;
			type = (int)in.readByte()&0xFF;
			value = (int)in.readShort()&0xFFFF;
		}
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeShort(idx);
			out.writeByte(type);
			out.writeShort(value);
		}
	}
	
	public RankProgress getRankInfo(int id) {
		return (RankProgress)progress.get(id);
	}
	
	public void remove(int idx) {
		progress.remove(idx);	
	}
	
	/**
	 * ランク毎の進捗データを追加する
	 * 既にリストに存在している場合は何もしない
	 * @param idx ランクid
	 * @param type
	 * @param value
	 */
	public void addRankInfo(int idx, int type, int value) {
		// An existing entry keeps its type and value.
		if(progress.get(idx) != null)
			return;
		RankProgress ri = new RankProgress(idx,type,value);
		progress.put(idx, ri);
	}
	/**
	 * ランク毎の進捗情報を修正する
	 * @param idx
	 * @param value
	 */
	public void changeState(int idx, int value) {
		RankProgress ri = getRankInfo(idx);
		if(ri == null)
			return;
		// Sets the value directly, bypassing the type rules in RankProgress.progress; an unknown
		// idx is ignored.
		ri.value = value;
	}
	/**
	 * 同種ランク中の未達成データを返す
	 * @param type
	 * @return
	 */
	public RankProgress getChallenging(int type) {
		RankProgress ri = null;
		// Returns the first match in the Inttable iterator's order, or null when none qualifies.
		for(Inttable.Iterator itr = progress.iterator(); itr.next();) {
			RankProgress t = (RankProgress)itr.value();
			if(t.type == type && !t.isComplete()) {
				ri = t;
				break;
			}
		}
		return ri;
	}
	
	public boolean hasChallenging() {
		for(Inttable.Iterator itr = progress.iterator(); itr.next();) {
			RankProgress t = (RankProgress)itr.value();
			if(!t.isComplete())
				return true;
		}
		return false;
	}
	
	
	public boolean progress(int type, int v) {
		RankProgress ri = getChallenging(type);
		if(ri == null)
			return false;
		return ri.progress(v);
	}
	
	public RankData.Rank[] getComplete() {
		ArrayList ranks = new ArrayList();
		
		RankProgress ri;
		
		Inttable.Iterator itr = progress.iterator();
		GameSetting set = GameSetting.getSetting();
		while(itr.next()) {
			ri = (RankProgress)itr.value();
			if(ri.isComplete()) {
				ranks.add(set.getRank(ri.idx));
			}
		}
		
		return (RankData.Rank[])ranks.toArray(new RankData.Rank[ranks.size()]);
	}
	// データの読み込み
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		progress = (Inttable)in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(progress);
	}
	public Object clone() {
		UserRank t = new UserRank();
		if(progress != null)
			t.progress = progress.deepClone();
		return t;
	}
}
