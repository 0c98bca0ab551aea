/*
 * Collects everything one interaction produced and carries it across the wire through
 * Externalizable: score and money gained, items lost, gained or traded, quest, challenge, ranking
 * and reward changes. Callers fill it through the append methods, and each one creates its list or
 * array on first use. getItem and getNpcTradeItem also feed a running CRC32, and writeExternal
 * sends its value. On the receiving side readExternal stores that value in crc, and checkChecksum
 * rebuilds it from the received lists, checking quantities along the way. writeExternal and
 * readExternal must keep the same field order and widths.
 */
package ga2.data.net;

import ga2.data.NPCTradeList;
import ga2.data.TalkFlagsUpdater;
import ga2.data.UserChallenge;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import raldelin.io.StreamTool;
import raldelin.util.Inttable;

/*
 * 行為の結果。
 * 各行為の結果をまとめ、送受信するためのクラス。
 */
public class TalkResult implements Externalizable{

	/** 得到的经验值 */
	public int getscore;
	/** 获得的钱 */
	public int getmoney;
	/** 失去的物品 */
	public ArrayList lostitems;
	/** 获得的物品 */
	public ArrayList getitems;
	/** 更改标记 */
	public TalkFlagsUpdater flags;
	/** 获得的任务 */
	public int[] getquest;
	/** 接到的任务对应的关键字 */
	public int[] getquestkey;
	/** 完成的任务 */
	public int[] compquest;
	/** 进行中的任务 */
	public int[] prgquest;
	/** 失败的任务 */
	public int[] failquest;
	/** 本次得到的挑战的key--record列表  ->Integer(challenged), UserChallenge.Record */
	public Inttable challenged;
 	/** 本次得到的成绩列表  ->Integer(challenged), Integer(获得的分数)	*/
	public Inttable getchallengscore;

	/** 라운지 ID */
	public int loungeid;
	/** NPC ID */
	public int npcid;
	/** 이벤트 ID */
	public int eventid;
	public int questid;

	/** 交易获得的物品 TradeInfo*/
	public ArrayList tredetitems;
	
	/**
	 * -1 means unset, and isEmpty tests for it; it travels as a signed byte, so set values must
	 * fit in -128..127.
	 */
	public int wantedlevel = -1;
	
	/** 追加的剧集列表 */
	public int[] addepisodelist;
	/** 删除的剧集列表 */
	public int[] deleteepisodelist;
	/** 获得的排名列表 */
	public int[] getrank;
	/** 完了したランキング */
	public int[] comprank;
	public int[] blacksmith;
	/** 支払ったか(アルケミー用) */
	public boolean payAlchemyCost;
	/** 获得街头排名 */
	public boolean getstreetrank;
	/** 中断位置(マイルームチュートリアル)*/
	public int tutorialmyroomidx = -1;
	/** バージョンアップチュートリアル状態指定 */
	public int happysetversion = -1;
	
	/** チェックサム */
	public long crc;
	/**
	 * Running CRC fed only by getItem and getNpcTradeItem; only its value is written, and the
	 * receiver reads it into crc, not into this field.
	 */
	private CRC32 c = new CRC32();
	
	public UserItems.ParamTalkFlags paramflags;
	
	/** イベント報酬を上書き装着する */
	public int eventequipid = -1;
	/** イベント報酬を得る */
	public int[] eventtreasurelist;
	/** NPC報酬を得る */
	public int[] npctreasurelist;
	/** クエスト報酬を得る */
	public int[] questtreasurelist;
	/** アンケートの報酬を得る */
	public int[] questionarytreasurelist;
	/**
	 * Travels as bit 4 of the packed flag byte; isEmpty does not look at it.
	 */
	public boolean clearchallenge;
	/** 合成に利用したストック品 */
	public HashMap mixstock;


	/**
	 * Externalizable needs this public no-argument constructor, which runs before readExternal
	 * fills the fields.
	 */
	public TalkResult(){}
	public TalkResult(int _loungeid, int _npcid, int _eventid, int _questid){
		this.loungeid = _loungeid;
		this.npcid = _npcid;
		this.eventid = _eventid;
		this.questid = _questid;
	}
	/**
	 * True only when nothing here would change state: zero score and money, null or empty item
	 * lists, null arrays, tables and paramflags, false booleans and every -1 value still at -1.
	 * The four identifiers, crc and clearchallenge play no part in the test.
	 */
	public boolean isEmpty(){
		if(
				getscore==0&&getmoney==0&&
				(lostitems==null||lostitems.isEmpty())&&(getitems==null||getitems.isEmpty())&&
				(flags==null||flags.isEmpty())&&
				getquest==null&&getquestkey==null&&compquest==null&&failquest==null&&prgquest==null&&
				challenged==null&&getchallengscore==null&&wantedlevel==-1&&
				addepisodelist==null&&
				getrank==null&&comprank==null&&blacksmith==null&&
				happysetversion==-1&&deleteepisodelist==null&&!payAlchemyCost&&
				paramflags==null&&
				!getstreetrank&&tutorialmyroomidx==-1&&
				(tredetitems==null||tredetitems.isEmpty())&&
				eventtreasurelist==null&&eventequipid==-1&&npctreasurelist==null&&
				this.mixstock == null &&
				questtreasurelist==null&&
				questionarytreasurelist==null
		)
			return true;
		return false;
	}
	/**アイテムの増減が無いか*/
	public boolean isGetItemsEmpty(){
		// Any non-empty lost, gained or traded list counts as a change; null lists count as empty.
		if((lostitems!=null&&!lostitems.isEmpty())|| (getitems!=null&&!getitems.isEmpty()) || (tredetitems!=null&&!tredetitems.isEmpty()))
			return false;
		return true;
	}
	/**
	 * NPCから失ったアイテム
	 */
	public void loseItem(UserItems.Item i){
		// Merges by kind and id: a second loss of the same item adds its num to the existing
		// entry; otherwise the given object itself is appended.
		UserItems.Item d = _item(i, lostitems);
		if(d != null){
			d.num += i.num;
		}else{
			if(lostitems==null) lostitems = new ArrayList();
			lostitems.add(i);
		}
	}
	/**
	 * Rebuilds the sender's CRC from the received lists in a fixed order: first the kind and id of
	 * each gained item, then the list id, item index and count of each trade entry. It throws on
	 * any quantity outside the allowed range, and checkChecksum turns that into false.
	 */
	private long checksum() throws IOException,Exception{
		CRC32 c = new CRC32();
		if(getitems!=null){

			for(int l=0;l<getitems.size();l++){
				// Counted items must hold 1..330, and uncounted items other than money must hold
				// 0.
				UserItems.Item i = (UserItems.Item)getitems.get(l);

				//不正な数量を検出
				if(
					(i.hasNumber()&&(i.num < 1 || i.num > 330)) ||
					(!i.hasNumber()&&!i.isMoney()&&i.num != 0)
				)
					throw new Exception(new StringBuilder().append("ERR_VALID_TALK_RESULT getitems kind:").append(i.kind).append(", id").append(i.id).append(", num:").append(i.num).toString());
					// Only kind and id are folded, once per list entry, which matches getItem: it
					// feeds the CRC only when it appends a new entry and not when it merges
					// counts.
					c.update((int)i.kind);
					c.update((int)i.id);
				}
		}
		if(tredetitems!=null){

			for(int l=0;l<tredetitems.size();l++){
				//取得予定のアイテムが一致すればチェックサムは一致する
				NPCTradeList.TradeInfo info = (NPCTradeList.TradeInfo)tredetitems.get(l);
				// Looks up the trade definition in the game settings; a listid or itemidx outside
				// the arrays throws, and the check then fails.
				NPCTradeList list = GameSetting.getSetting().npctrade[info.listid];
				NPCTradeList.TradeItem ti = (NPCTradeList.TradeItem)list.item[info.itemidx].clone();
				
				UserItems.TerminableItem i = ti.item.clone();
				i.gettype = GET_TYPE_TRADE;
				i.num = info.num;
				
				
				// The count must lie between one trade unit and the largest whole multiple of that
				// unit that does not exceed the item's cap. For a unit of 3 and a cap of 10, max
				// steps 0, 3, 6, 9 and stops, so 3..9 passes. Uncounted items keep max at 0 and
				// must hold 0.
				int min = ti.item.num;
				int max = 0;
				if(ti.item.hasNumber())
					for(;max+ti.item.num <= UserItems.getMaxItemNum(i.kind, i.id) ;max+=ti.item.num);
				
				if((i.hasNumber()&&(i.num < min || i.num > max)) || 
					(!i.hasNumber()&&i.num != 0)
				)
					throw new Exception(new StringBuilder().append("ERR_VALID_TALK_RESULT getitems kind:").append(i.kind).append(", id").append(i.id).append(", num:").append(i.num).toString());
				
				// Same values and order as getNpcTradeItem; CRC32.update(int) takes only the low
				// eight bits of each value.
				c.update((int)info.listid);
				c.update((int)info.itemidx);
				c.update((int)info.num);
			}
			return c.getValue();
		}
		return c.getValue();
	}
	/**
	 * チェックサムチェックする（整合チェック）</br>
	 * 不整合を起こし改変されていたらfalseをかえす。
	 */
	public boolean checkChecksum() throws IOException {
			//チェックサム検証
			try{
				// A validation exception is printed and reported as a mismatch rather than thrown.
				long c = this.checksum();
				if(this.crc==c)	return true;
				else	return false;
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
	}

	/**
	 * gettype stamped on items rebuilt from trade entries during validation.
	 */
	private static final int GET_TYPE_TRADE = 9;			// 交易

	/**
	 * 获得的物品
	 */
	public void getItem(UserItems.Item i){
		// Creates the list on first use, then merges by kind and id through _item. Only a newly
		// appended entry feeds the running CRC, so the CRC follows the distinct items and not
		// their counts.
		if(getitems==null){
			getitems = new ArrayList();
		}
		UserItems.Item d = _item(i, getitems);
		if(d != null){
			d.num += i.num;
		}else{
			getitems.add(i);
			//整合性チェック
			c.update((int)i.kind);
			c.update((int)i.id);
		}
	}

	/**
	 * Linear search that returns the first entry whose kind and id both match, or null when the
	 * list is null or nothing matches; callers change the returned entry in place.
	 */
	public static UserItems.Item _item(UserItems.Item i, ArrayList list){
		if(list == null) return null;
		for(int l=0;l<list.size();l++){
			UserItems.Item b = (UserItems.Item)list.get(l);
			if(b.kind == i.kind && b.id == i.id){
				return b;
			}
		}
		return null;
	}

	/** イベント報酬を取得 */
	public void getEventTreasure(int presentindex){
		// Each reward call grows its array by exactly one slot and copies the old contents, so
		// call order is kept; the three reward methods below work the same way.
		if(eventtreasurelist == null){
			eventtreasurelist = new int[1];
		}else{
			int[] old = eventtreasurelist;
			eventtreasurelist = new int[old.length + 1];
			System.arraycopy(old, 0, eventtreasurelist, 0, old.length);
		}
		eventtreasurelist[eventtreasurelist.length - 1] = presentindex;
	}

	/** NPC報酬を取得 */
	public void getNpcTreasure(int presentindex){
		if(npctreasurelist == null){
			npctreasurelist = new int[1];
		}else{
			int[] old = npctreasurelist;
			npctreasurelist = new int[old.length + 1];
			System.arraycopy(old, 0, npctreasurelist, 0, old.length);
		}
		npctreasurelist[npctreasurelist.length - 1] = presentindex;
	}

	/** クエスト報酬を取得 */
	public void getQuestTreasure(int presentindex){
		if(questtreasurelist == null){
			questtreasurelist = new int[1];
		}else{
			int[] old = questtreasurelist;
			questtreasurelist = new int[old.length + 1];
			System.arraycopy(old, 0, questtreasurelist, 0, old.length);
		}
		questtreasurelist[questtreasurelist.length - 1] = presentindex;
	}
	
	/** アンケート報酬を取得 */
	public void getQuestionaryTreasure(int presentindex){
		if(questionarytreasurelist == null){
			questionarytreasurelist = new int[1];
		}else{
			int[] old = questionarytreasurelist;
			questionarytreasurelist = new int[old.length + 1];
			System.arraycopy(old, 0, questionarytreasurelist, 0, old.length);
		}
		questionarytreasurelist[questionarytreasurelist.length - 1] = presentindex;
	}

	/** イベント報酬を装着する */
	public void equipEventTreasure(int index){
		// Only the last index set is kept; -1 means none, and it travels as eventequipid+1 in one
		// byte.
		this.eventequipid = index;
	}
	/**
	 * 接任务挑战状态
	 */
	public void challengeQuest(int qid){
		challengeQuest(qid, 0);
	}
	/**
	 * getquest and getquestkey grow together, so index n in one pairs with index n in the other;
	 * the one-argument form records key 0.
	 */
	public void challengeQuest(int qid, int key){
		if(getquest == null){
			getquest = new int[1];
			getquestkey = new int[1];
		}else{
			int[] old = getquest;
			getquest = new int[old.length + 1];
			System.arraycopy(old, 0, getquest, 0, old.length);
			old = getquestkey;
			getquestkey = new int[old.length + 1];
			System.arraycopy(old, 0, getquestkey, 0, old.length);
		}
		getquest[getquest.length-1]=qid;
		getquestkey[getquestkey.length-1]=key;
	}

	/**
	 * 交易的得到
	 */
	public void getNpcTradeItem(int listid,int idx,short num){
		if(tredetitems==null){
			tredetitems = new ArrayList();
		}

		NPCTradeList.TradeInfo info = new NPCTradeList.TradeInfo();
		info.listid = listid;
		info.itemidx = idx;
		info.num = num;
		tredetitems.add(info);
		c.update(listid);
		c.update(idx);
		c.update(num);
	}

	/** 任务成功 */
	public void completeQuest(int qid,UserQuest.Challenging c){
		// A null Challenging is ignored. Otherwise compquest holds flat pairs of quest id and
		// checksum, so after two calls it reads [q1, c1, q2, c2].
		if(c == null) return;
		if(compquest == null){
			compquest = new int[2];
			int idx = 0;
			compquest[idx++] = qid;
			compquest[idx++] = c.getChecksum();
		}else{
			int[] old = compquest;
			compquest = new int[old.length + 2];
			int idx = old.length;
			System.arraycopy(old, 0, compquest, 0, old.length);
			compquest[idx++] = qid;
			compquest[idx++] = c.getChecksum();
		}
	}
	/**
	 * 失败	 */
	public void failQuest(int qid){
		if(failquest==null){
			failquest = new int[1];
		}else{
			int[] old = failquest;
			failquest = new int[old.length+1];
			System.arraycopy(old, 0, failquest, 0, old.length);
		}
		failquest[failquest.length-1]=qid;
	}

	/**
	 * Same flat pair layout as compquest: quest id followed by its value v.
	 */
	public void progressQuest(int qid,int v){
		if(prgquest==null){
			prgquest = new int[2];
		}else{
			int[] old = prgquest;
			prgquest = new int[old.length + 2];
			System.arraycopy(old, 0, prgquest, 0, old.length);
		}
		prgquest[prgquest.length-2]=qid;
		prgquest[prgquest.length-1]=v;
	}

	/**
	 *现在的挑战（challenged Record）	 */
	public void putChallenge(UserChallenge.Record r){
		// Created on first use and keyed by r.challenged, as is the score table below.
		if(this.challenged == null){
			this.challenged = new Inttable();
		}
		this.challenged.put(r.challenged, r);
	}
	/**
	 * 获得的成绩 （challenged Record, Score）	 */
	public void putChallengeScore(UserChallenge.Record r, int score){
		if(this.getchallengscore == null){
			this.getchallengscore = new Inttable();
		}
		this.getchallengscore.put(r.challenged, score);
	}

	/** 获得的排名 */
	public void challengeRank(int idx){
		if(getrank == null){
			getrank = new int[1];
		}else{
			int[] old = getrank;
			getrank = new int[old.length + 1];
			System.arraycopy(old, 0, getrank, 0, old.length);
		}
		getrank[getrank.length - 1] = idx;
	}
	/** 完成的排名 */
	public void completeRank(int idx){
		if(comprank == null){
			comprank = new int[1];
		}else{
			int[] old = comprank;
			comprank = new int[old.length + 1];
			System.arraycopy(old, 0, comprank, 0, old.length);
		}
		comprank[comprank.length - 1] = idx;
	}
	
	/**
	 * The order and widths here must mirror readExternal exactly. wantedlevel, loungeid and
	 * tutorialmyroomidx go as single bytes and npcid, eventid, questid and happysetversion as
	 * shorts, so their values must fit those ranges.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		StreamTool.writePackedInt(getscore, out);
		StreamTool.writeSignedPackedInt(getmoney, out);
		out.writeObject(lostitems);
		out.writeObject(getitems);
		out.writeObject(flags);
		out.writeObject(getquest);
		out.writeObject(getquestkey);
		out.writeObject(compquest);
		out.writeObject(prgquest);
		out.writeObject(failquest);
		out.writeObject(challenged);
		out.writeObject(getchallengscore);
		out.writeByte(wantedlevel);
		out.writeByte(loungeid);
		out.writeShort(npcid);
		out.writeShort(eventid);
		out.writeShort(questid);
		
		out.writeObject(addepisodelist);
		out.writeObject(getrank);
		out.writeObject(comprank);
		out.writeObject(blacksmith);

		out.writeShort(happysetversion);
		
		out.writeObject(deleteepisodelist);
		
		out.writeByte(tutorialmyroomidx);
		
		// Three booleans share one byte: bit 1 is payAlchemyCost, bit 2 getstreetrank and bit 4
		// clearchallenge, so all three set gives 7.
		int i=(this.payAlchemyCost?1:0)|(this.getstreetrank?2:0)|(this.clearchallenge?4:0);//flags
		out.writeByte(i);

		// Sends the value of the running CRC in place of the crc field, which is never written.
		out.writeLong(this.c.getValue());
		out.writeObject(paramflags);
		out.writeObject(tredetitems);
		out.writeObject(eventtreasurelist);
		// Shifted by one so that -1 goes out as 0. readExternal reads the byte unsigned and
		// subtracts one, so 5 travels as 6 and the usable range is -1..254.
		out.writeByte(eventequipid+1);
		out.writeObject(npctreasurelist);
		out.writeObject(mixstock);
		
		out.writeObject(questtreasurelist);
		out.writeObject(questionarytreasurelist);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		getscore = (int)StreamTool.readPackedInt(in);
		getmoney = (int)StreamTool.readSignedPackedInt(in);
		lostitems = (ArrayList)in.readObject();
		getitems = (ArrayList)in.readObject();
		flags = (TalkFlagsUpdater)in.readObject();
		getquest = (int[])in.readObject();
		getquestkey = (int[])in.readObject();
		compquest = (int[])in.readObject();
		prgquest = (int[])in.readObject();
		failquest = (int[])in.readObject();
		challenged = (Inttable)in.readObject();
		getchallengscore = (Inttable)in.readObject();
		// Signed byte reads bring the -1 values of wantedlevel and tutorialmyroomidx back
		// unchanged.
		wantedlevel = (int)in.readByte();
		loungeid = (int)in.readByte();
		npcid = (int)in.readShort();
		eventid = (int)in.readShort();
		questid = (int)in.readShort();
		addepisodelist = (int[])in.readObject();
		getrank = (int[])in.readObject();
		comprank = (int[])in.readObject();
		blacksmith = (int[])in.readObject();
		happysetversion = in.readShort();
		deleteepisodelist = (int[])in.readObject();
		this.tutorialmyroomidx = (int)in.readByte();
		
		// Masks to 0..255 before the bit tests.
		int i = 0xff & in.readByte();		
		this.payAlchemyCost = (i&1)!=0;
		this.getstreetrank = (i&2)!=0;
		this.clearchallenge= (i&4)!=0;
		
		this.crc = in.readLong();
		
		paramflags= (UserItems.ParamTalkFlags)in.readObject();
		this.tredetitems = (ArrayList)in.readObject();
		
		this.eventtreasurelist = (int[])in.readObject();
		this.eventequipid = (int)(0xff&in.readByte())-1;
		this.npctreasurelist = (int[])in.readObject();
		
		this.mixstock = (HashMap)in.readObject();
		
		this.questtreasurelist = (int[])in.readObject();
		this.questionarytreasurelist = (int[])in.readObject();
	}
}
