/*
 * Holds one quest definition loaded from the game settings: its texts, type code, dates, rewards
 * and an untyped arg payload whose shape depends on the type. It computes a player's progress from
 * UserData and the player's Challenging record, and for all-player quests from a shared value
 * fetched through a client command. The nested classes carry the extra rules: QuestItem for
 * per-item stage, episode, drop and score rules, EventReward for an event period, and
 * RankupQuestData for flag-based rank-up conditions. The getRandItem overloads draw weighted
 * random rewards and skip items the player already owns. Every class serializes field by field
 * through Externalizable, so each writeExternal must stay in the same order as its readExternal.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.data.RankData.Rank;
import ga2.data.UserItems.Item;
import ga2.data.UserItems.TerminableItem;
import ga2.data.UserQuest.Challenging;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;
import raldelin.scp.KClass;
import raldelin.scp.KScript;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class QuestData implements Externalizable, Cloneable, AmpedItem
{
	

	
	/**
	 * A shared empty array, so present is never null before readExternal replaces it.
	 */
	private static final TerminableItem[] NO_PRESENT = new TerminableItem[0];
	/**
	 * Quest type codes stored in type and written as one byte. getPercentage, getDateProgress and
	 * getScore switch on them.
	 */
	public static final int QUEST_TOURNAMENT	= 1;
	public static final int QUEST_GUARDIAN		= 2;
	public static final int QUEST_EVENT			= 3;
	public static final int QUEST_COLLECTION	= 4;
	public static final int QUEST_CHALLENGE		= 5;
	public static final int QUEST_BUSTER		= 6;
	public static final int QUEST_ALLPLAYER_COLLECTION = 7;
	public static final int QUEST_ALLPLAYER_COLLECTION_SCORE = 8;
	public static final int QUEST_BUSTER_COLLECTION	= 9;
	public static final int QUEST_NPC_TRAINING		= 10;
	public static final int QUEST_STREETFIGHT		= 11;
	public static final int QUEST_DUEL		= 12;
	public static final int QUEST_TEAMSTREETFIGHT		= 13;
	public static final int QUEST_ALLPLAYER_COLLECTION_TRADE = 14;
	public static final int QUEST_RANKUP		= 15;
	
	public static final int QUEST_TOURNAMENT_DEATHMATCH			= 16;
	public static final int QUEST_TOURNAMENT_DOGFIGHT			= 17;
	public static final int QUEST_TOURNAMENT_STYLE				= 18;
	
	
	
	public static final int FAIL_CHALLENGE = 0x64;
	
	/**
	 * An item extended with quest rules: which stages and episodes count, a drop count range, a
	 * target count and a score per item.
	 */
	public static class QuestItem extends TerminableItem
	{
		public int gametype;	
		/**
		 * One row per index tid, each row listing the allowed stage ids. A null array accepts any
		 * stage.
		 */
		public int[][] stageid;
		public int[] eplist;
		public int playscore;
		public int rate = 100;			
		/**
		 * dropNum[type] is a {min, max} pair read by getRndNum.
		 */
		public int[][] dropNum;			
		public int flagid = -1;			
		public int targetNum = 0;		
		public int score = 0;		
		public int npcid = -1;
		public int[] eprank;
		public int busterNpcNum = 0;
		
		/**
		 * Returns true when no stage list is set. Otherwise tid must index a non-null row that
		 * contains sid. For example, stageid {{1,2},{5}} gives stageCheck(1,5) true and
		 * stageCheck(2,5) false.
		 */
		public boolean stageCheck(int tid, int sid)
		{
			if(stageid == null)
				return true;
			if(tid < 0 || tid >= stageid.length || stageid[tid] == null)
				return false;
			
			for(int l=0; l < stageid[tid].length; l++)
				if(sid == stageid[tid][l])
					return true;
			return false;
		}
		
		public int getRndNum(int type)
		{
			// Rows 0 and 1 must both exist before any row is used. A type past the end of the
			// array, or a reversed min/max pair, also yields -1.
			if(dropNum == null || dropNum[0] == null || dropNum[1] == null)
				return -1;
			
			if(dropNum.length <= type)
				return -1;
			
			if(dropNum[type][0] > dropNum[type][1])
				return -1;
				
			// The width includes both ends, so min 5 and max 8 give diff 4, and the result is min
			// plus the truncated random offset.
			int diff = dropNum[type][1] - dropNum[type][0] +1;
			int add = (int)KMath.rndf(diff);
			if(diff > 10)
			{
				// large ranges are rounded to steps of 10
				add = 10 * (( (int)KMath.rndf(diff) + 5) / 10 ); 
				// Rounding can pass max. For example, with min 0 and max 16, a draw of 16 becomes
				// (16+5)/10*10 = 20, so stepping back 10 gives 10 and keeps the result in range.
				if(dropNum[type][0] + add > dropNum[type][1])
					add -= 10;
				
			}
			return dropNum[type][0] + add;
		}
		
		/**
		 * Rejects the same invalid input as the int version, returning -1.0. The width here is max
		 * minus min, and the random offset is not truncated, so the result can be fractional.
		 * Widths over 10 use the same rounding to tens.
		 */
		public float getRndNum(int type, int bonus)
		{
			float add;
			if(dropNum == null || dropNum[0] == null || dropNum[1] == null)
				return (float)-1.0;
			
			if(dropNum.length <= type)
				return (float)-1.0;
			
			if(dropNum[type][0] > dropNum[type][1])
				return (float)-1.0;
			
			int diff = dropNum[type][1] - dropNum[type][0];
			add = KMath.rndf(diff);
			if(diff > 10)
			{
				add = 10 * (( (int)KMath.rndf(diff) + 5) / 10 ); 
				
			}
			
			return dropNum[type][0] + add;
		}
		
		
		/**
		 * A null eplist accepts every episode. Otherwise a negative epid is rejected, and any
		 * other epid must appear in the list.
		 */
		public boolean episodeCheck(int epid)
		{
			if(eplist == null)
				return true;
			if(epid < 0)
				return false;
			
			for(int l=0; l < eplist.length; l++)
				if(epid == eplist[l])
					return true;
			return false;
		}
		
		
		/**
		 * The order here must match readExternal exactly. gametype goes out as a byte, and
		 * playscore and flagid as shorts, so only their low bits survive, and the reads
		 * sign-extend them.
		 */
		public void writeExternal(ObjectOutput out) 
			throws IOException
		{
			super.writeExternal(out);
			out.writeByte(gametype);
			out.writeObject(stageid);
			out.writeShort(playscore);
			out.writeInt(rate);
			out.writeObject(eplist);
			out.writeObject(dropNum);
			out.writeShort(flagid);
			out.writeInt(targetNum);
			out.writeInt(score);
			out.writeInt(npcid);
			out.writeObject(eprank);
			out.writeInt(busterNpcNum);
		}
		
		
		public void readExternal(ObjectInput in) 
			throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			gametype = in.readByte();
			stageid = (int[][])in.readObject();
			playscore = in.readShort();
			rate = in.readInt();
			eplist = (int[])in.readObject();
			dropNum = (int[][])in.readObject();
			flagid = in.readShort();
			targetNum = in.readInt();
			score = in.readInt();
			npcid = in.readInt();
			eprank = (int[])in.readObject();
			busterNpcNum = in.readInt();
		}
	}
	
	
	/**
	 * An event period from sDay to eDay, checked by isEventTerm, plus two rate arrays. statusflag
	 * is sent as a single byte.
	 */
	public static class EventReward implements Externalizable
	{
		public float[] irregularRate;		
		public float[] costRate;		
		public String sDay, eDay;
		public int statusflag = -1;
								  
		public void writeExternal(ObjectOutput out)
			throws IOException
		{
			out.writeObject(irregularRate);
			out.writeObject(costRate);
			out.writeObject(sDay);
			out.writeObject(eDay);
			out.writeByte(statusflag);
		}
		
		
		public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			irregularRate = (float[])in.readObject();
			costRate = (float[])in.readObject();
	  		sDay = (String)in.readObject();
	  		eDay = (String)in.readObject();
	  		statusflag=in.readByte();
		}
	}
	
	
	/**
	 * Rank-up conditions. A rank of 0 means the target rank is taken from flags[0].value.
	 */
	public static class RankupQuestData implements Externalizable
	{
		
		
		public static final int TYPE_FLAG	= 0;
		public static final int TYPE_VALUE	= 1;
		public static final int TYPE_RANK	= 2;
		public int rank;		
		public int eventid;		

		
		public static class Flag implements Externalizable
		{
			public int type;				
			public int flag;				
			public int value;				
			
			/**
			 * TYPE_FLAG reads a boolean talk flag. TYPE_VALUE needs the stored value to be
			 * strictly greater than value, so value 3 is cleared only from 4. Any other type
			 * compares the player's rank index with value, and is false when no rank is found.
			 */
			public boolean isClear(UserData ud)
			{
				if(type == TYPE_FLAG)
					return ud.talkflags.getFlag(flag);
				else if(type == TYPE_VALUE){
					if( ud.talkflags.getValue(flag) > value)
						return true;
					return false;
				}else{
					Rank r = ud.info.getRank(true);
					if(r!=null){
						if(r.idx >= value)
							return true;
						else
							return false;
					}
				}
				return false;
			}
			
			public String toString()
			{
				return "RankupQuestData.Flag-> type:"+type + " flag:"+flag + " value:"+value; 
			}
			
			public void writeExternal(ObjectOutput out)
				throws IOException
			{
				out.writeByte(type);
				StreamTool.writePackedInt(flag, out);
				StreamTool.writePackedInt(value, out);
			}
			
			public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException
			{
				type = in.readByte();
				flag = StreamTool.readPackedInt(in);
				value = StreamTool.readPackedInt(in);
			}
		}
		
		
		/**
		 * Every flag must be cleared for checkFlags. isClear and getRank read only flags[0], so
		 * the array needs at least one element.
		 */
		public Flag[] flags;

		
		/**
		 * Alternative conditions: one cleared entry is enough. Null means none are required.
		 */
		public Flag[] subflags;
		
		
		public boolean disable;
		
		public boolean isClear(UserData ud)
		{
			return flags[0].isClear(ud);
		}
		
		
		public boolean checkFlags(UserData ud)
		{
			for(int i=0;i<flags.length;i++)
			{
				if(!flags[i].isClear(ud)) return false;
			}
			return true;
		}
		
		
		public boolean checkSubFlags(UserData ud)
		{
			if(subflags == null) return true;
			for(int i=0;i<subflags.length;i++)
			{
				if(subflags[i].isClear(ud)) return true;
			}
			return false;
		}
		
		public int getRank()
		{
			int rid = rank;
			if(rid == 0)
				rid = flags[0].value;
			return rid;
		}
		
		
		/**
		 * The percentage of the score gained between the previous rank-up rank and the target
		 * rank, capped at 100. If there is no previous rank-up (-1), the baseline is 0. For
		 * example, a baseline of 1000, a target of 2000 and a player score of 1500 give 50. A
		 * score below the baseline gives a negative value.
		 */
		public int getPercentage(UserData ud)
		{
			int rid = rank;
			if(rid == 0){
				rid = flags[0].value;
			}
			int prerank = GameSetting.getSetting().getPreRankupQuest(rid);
			Rank r_new = GameSetting.getSetting().getRank(rid);
			int r_score;

			if(prerank == -1){
				r_score = 0;
			}else{
				Rank r = GameSetting.getSetting().getRank(prerank);
				r_score = r != null?r.score:0;
			}
			if(r_new != null){
				return Math.min((int)Math.floor(((float)(ud.info.score-r_score)/(float)(r_new.score-r_score))*100), 100);
			}
			return 0;
		}

		
		public void writeExternal(ObjectOutput out)
			throws IOException
		{
			StreamTool.writePackedInt(rank, out);
			StreamTool.writePackedInt(eventid, out);
			out.writeObject(flags);
			out.writeObject(subflags);
			// disable is packed into bit 0 of one byte, and the other bits stay zero.
			int i = 0;
			i |= (disable?1:0);
			out.writeByte(i);
		}
		
		
		public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			rank = StreamTool.readPackedInt(in);
			eventid = StreamTool.readPackedInt(in);
			flags = (Flag[])in.readObject();
			subflags = (Flag[])in.readObject();
			// Masked to 0..255 before the bit test.
			int i = in.readByte()&0xff;
			disable = ((i&1) != 0);
		}
	}

	
	/**
	 * Bit 0 of property is the automatic-distribution mark. autodist sets it and isAutodist tests
	 * it.
	 */
	public void autodist()
	{
		property |= 1;
	}
	
	public boolean isAutodist()
	{
		if((property & 1) != 0)
			return true;
		return false;
	}
	
   
   static public int id(String s,int n)
   {
     return NPCInfo.id(s,n);
   }

   

   public String name;

   public String desc;

   public int rank;

   public byte property;

   public int presenter;

   public String location;

   public int dbrankernum=10;
   public int uirankernum=10;

   /**
    * Rewards. The count is written as one signed byte, so at most 127 entries read back correctly.
    */
   public TerminableItem[] present = NO_PRESENT;

   public int score;

   public int gm;
   
   public EventReward evReward = new EventReward();
   

   /**
    * Written and read as a plain object array.
    */
   public Object[] talkpresent;

   public int type;

   public int fail_kind;

   public int fail;

   public String sDay;

   public String eDay;

   public int vanish;

   /**
    * The target count: the divisor for battle-type and all-player score progress. For rank-up
    * quests it is also the talk flag key that holds the rank counter.
    */
   public int ordernum=1;

   public int algo;

   public int flags;

   /**
    * The payload varies by type. Collection quests use a flat list of Item or QuestItem. Buster
    * collection quests use an Object[] whose element 0 is a QuestItem[] and whose element 1 is the
    * droppable list. Trade quests use an array indexed by trade type, with the item list at
    * [tradetype][0].
    */
   public Object arg;

   /**
    * talk holds the script directly and talkbytes a compressed form. readExternal fills only
    * talkbytes.
    */
   public KClass talk;
   public byte[] talkbytes;

   public String[] country=null;

   public String term;
   
   public Item[] presentview;
   
   public String rewardtext;
   
   public int[] presentrate;
   
   public int[] style=null;
    
   
   public boolean hasTalk()
   {
   		if(talk != null || talkbytes != null)
   			return true;
   		return false;
   }
   
   
   /**
    * When talkbytes is set it wins over talk and is decompressed again on every call.
    */
   public KClass getTalk()
   {
   		if(talkbytes != null)
   			return (KClass)RaldelinUtil.uncompress(talkbytes);
   		else
   			return talk;
   }
   
   
   public TerminableItem item()
	{
		TerminableItem i=new TerminableItem();
		i.gettype=4;
		return i;
	}
	
	
	public QuestItem questitem()
	{
		QuestItem i= new QuestItem();
		i.gettype = 4;
		return i;
	}
	
	
	public EventReward eventreward()
	{
		EventReward er=new EventReward();
		return er;
	}

	/**
	 * Resolved by StyleData._getID against the settings' quest table. getIcon builds its path from
	 * this id.
	 */
	public int getID()
   	{
   		return StyleData._getID(this, GameSetting.getSetting().quest);
   	}
   
   
   public boolean isPrivately()
   {
   		return true;
   }
   
   
   public String getName()
   {
   		return name;
   }
   
   
   public String getDesc()
   {
   		return desc;
   }
   
   
   public String getIcon()
   {
   		return "icon/quest/" + getID() + ".agi";
   }
   
   
   public int getIconEffect()
   {
   		return 0;
   }
   
   // -2 when a dated collection quest is outside its term, 0 when a collection quest is inside it, otherwise -1
   public int getDateProgress()
   {
   		// A single-player collection quest inside its term returns 0. getProgress then returns
   		// that 0 instead of a percentage. All-player quests return -1 inside their term, so
   		// getProgress goes on to getPercentage.
   		if((type == QUEST_COLLECTION || type == QUEST_BUSTER_COLLECTION) && sDay != null && eDay != null)
	   	{
	   		if(ServerTime.isTargetDate(sDay, eDay))
	   			return 0;
	   		else
				return -2;
	   	}
	   	if((type == QUEST_ALLPLAYER_COLLECTION || type == QUEST_ALLPLAYER_COLLECTION_SCORE || type == QUEST_ALLPLAYER_COLLECTION_TRADE) && sDay != null && eDay != null)
	   	{
	   		if(ServerTime.isTargetDate(sDay, eDay))
	   			return -1;
	   		else
				return -2;
	   	}
	   	return -1;
   }
   
   
   /**
    * The date check applies only when both dates are set.
    */
   public int getProgress(UserData ud, Challenging c)
   {
   		if(sDay != null && eDay != null){
   			return getProgress(ud, c, true);
   		}
   		return getProgress(ud, c, false);
   }
   
   
   /**
    * Checks run in order. A failed challenge gives -1. Then a date result other than -1 is
    * returned. Otherwise the type's percentage is returned. A caller can therefore see -1 for a
    * failure, -2 for out of term, or 0..100.
    */
   public int getProgress(UserData ud, Challenging c, boolean checkdate)
   {
   		if(c.checkFail(fail))
   			return -1;
   		int dprog;
   		if(checkdate){
			dprog = getDateProgress();
			if(dprog != -1)
				return dprog;
   		}
   		return getPercentage(ud, c);
   }
   
   
   /**
    * Trade quests always report 0, and unknown types report 0 too.
    */
   public int getPercentage(UserData ud, Challenging c)
   {
   		switch(type)
   		{
   		case QUEST_ALLPLAYER_COLLECTION:
   			return getAllPlayerCollenctionProgress(arg, ud.quest);
   		case QUEST_ALLPLAYER_COLLECTION_TRADE:
   			return 0;
   		case QUEST_ALLPLAYER_COLLECTION_SCORE:
   			return getAllPlayerScoreProgress(arg, ud.quest);

   		case QUEST_COLLECTION:
   		case QUEST_BUSTER_COLLECTION:
   			return getCollenctionProgress(arg, ud.items);
		// The talk value keyed by ordernum is the rank counter. The baseline is the rank one below
		// it and the target is getNextRewardRank. The percentage is then computed as in
		// RankupQuestData.getPercentage.
		case QUEST_RANKUP:
			int progress = 0;
			if(ud.talkflags != null){
				int id = ud.talkflags.getValue(ordernum);
				Rank r = GameSetting.getSetting().getRank(id-1);
				Rank r_new = GameSetting.getSetting().getRank(getNextRewardRank(ud));
				int r_score = r != null?r.score:0;
				if(r_new!=null)
					progress = Math.min((int)Math.floor(((float)(ud.info.score-r_score)/(float)(r_new.score-r_score))*100), 100);
			}
			return progress;
		case QUEST_TOURNAMENT:
		case QUEST_GUARDIAN:
		case QUEST_EVENT:
		case QUEST_CHALLENGE:
		case QUEST_BUSTER:
		case QUEST_NPC_TRAINING:
		case QUEST_STREETFIGHT:
		case QUEST_DUEL:
		case QUEST_TEAMSTREETFIGHT:
		case QUEST_TOURNAMENT_DEATHMATCH:
		case QUEST_TOURNAMENT_DOGFIGHT:
		case QUEST_TOURNAMENT_STYLE:
			// c.progress over ordernum, rounded and capped at 100. For example, 3 of 4 gives 75.
			return Math.min(Math.round(((float)c.progress / (float)ordernum) * 100),100);

   		default:
   			return 0;
   		}
   }
   
   
   /**
    * Each entry scores the owned count over the required count as a percentage capped at 100, and
    * the total is averaged over argc, the number of top-level entries. Items without a number
    * count as 1 when owned. For example, two entries needing 10 each, with 5 and 20 owned, give
    * (50+100)/2 = 75.
    */
   int getCollenctionProgress(Object arg, UserItems items)
   {   	  
   	  int progress = 0;
   	  for(int l=0; l < RaldelinUtil.argc(arg); l++)
   	  {
   	  	Object o = RaldelinUtil.argv(arg, l);
   	  	Item i = null;
   	  	if(o instanceof Item)
   	  		i = (Item) o;
   	  	else if (o instanceof QuestItem)
   	  		i = (QuestItem) o;

   	  	// Each element of a nested QuestItem[] adds its own score to the same total.
   	  	if(o instanceof QuestItem[]){
   	  		for(int j=0; j < ((QuestItem [])o).length; j++)
   	  		{
	   	  		i = ((QuestItem [])o)[j];
	   	  		if(i == null)
	   	  			continue;
	   	  		Item ui = items.getItem(i.kind, i.id);
   		  		int req = i.hasNumber()?(int)i.num:1;
   		  		int has = ui == null?0:(ui.hasNumber()?(int)ui.num:1);
   		  		int p = (int)(((float)has / (float)req) * 100);
   		  		progress += p >100?100:p;
   	  		}
   	  	}else{
	   	 	if(i == null)
	   	  		continue;
	   	  	Item ui = items.getItem(i.kind, i.id);
   		  	int req = i.hasNumber()?(int)i.num:1;
   		  	int has = ui == null?0:(ui.hasNumber()?(int)ui.num:1);
   		  	int p = (int)(((float)has / (float)req) * 100);
   		  	progress += p >100?100:p;
   	  	}
   	  }
   	  return progress / (RaldelinUtil.argc(arg));

	}
	
	/**
	 * Returns true as soon as any single entry with a non-zero requirement is fully owned. Not
	 * every entry has to be. Nested arrays leave i null and are skipped.
	 */
	public boolean hasQuestItems(UserItems items)
	{   	  
   	  int progress = 0;
   	  for(int l=0; l < RaldelinUtil.argc(arg); l++)
   	  {
   	  	Object o = RaldelinUtil.argv(arg, l);
   	  	Item i = null;
   	  	if(o instanceof Item)
   	  		i = (Item) o;
   	  	else if (o instanceof QuestItem)
   	  		i = (QuestItem) o;

   	  	{
	   	 	if(i == null)
	   	  		continue;
	   	  	Item ui = items.getItem(i.kind, i.id);
   		  	int req = i.hasNumber()?(int)i.num:1;
   		  	int has = ui == null?0:(ui.hasNumber()?(int)ui.num:1);
   		  	if(req != 0 && has>=req){
   		  		return true;
   		  	}
   	  	}
   	  }
   		return false;
	}
	
	
	/**
	 * The shared count comes from the server, found by the key of the player's Challenging record
	 * for this quest. The key stays 0 when there is no record. Each entry needs targetNum when it
	 * has a number, otherwise 1, and the scores are averaged as in getCollenctionProgress.
	 */
	int getAllPlayerCollenctionProgress(Object arg, UserQuest quest)
	{
		int progress = 0;
			
   	  	for(int l=0; l < RaldelinUtil.argc(arg); l++)
   	  	{			
   	  	  	QuestItem i = (QuestItem) RaldelinUtil.argv(arg, l);   	  	  		   	  	  		   	  	  	
   	  		int req = i.hasNumber()?i.targetNum:1;
   	  		
   	  		ArrayList challenging = quest.challenging;
   			int questKey = 0;
			for (int n = 0; n < challenging.size(); n ++)
			{
				if(((UserQuest.Challenging)challenging.get(n)).quest == this.getID()){
					questKey = ((UserQuest.Challenging)challenging.get(n)).key;
					break;
				}
			}
			int has = getCollaboQuestValue(questKey);   			
   			if(has < 0) has = 0;
   	  		
   	  		int p = (int)(((float)has / (float)req) * 100);  
   	  		progress += p >100?100:p;   	  	  
   	  	}
   	  		   			
   	  	return progress / (RaldelinUtil.argc(arg));
   	  
	}
	
	
	/**
	 * The shared value over the settings quest's ordernum, capped at 100. For example, 250 of 1000
	 * gives 25. No record for this quest gives 0, and so does a negative value.
	 */
	int getAllPlayerScoreProgress(Object arg, UserQuest quest)
	{		
		int progress = 0;
		float per = 0;
   	  	{
   	  		ArrayList challenging = quest.challenging;
   			int questKey = -1;
			for (int n = 0; n < challenging.size(); n ++)
			{
				if(((UserQuest.Challenging)challenging.get(n)).quest == this.getID()){
					questKey = ((UserQuest.Challenging)challenging.get(n)).key;
					break;
				}
			}
				
			if(questKey == -1) return 0;
   	  		float val = getCollaboQuestValue(questKey); 
			if(val < 0){
				per = 0;
			}else{
				per = val / GameSetting.getSetting().getQuest(this.getID()).ordernum;
			}
			progress = (int)(per*100);
   	  		if(progress > 100) progress = 100;
   	  	}
   	  		   			
   	  	return progress;
	}
	
	
	/**
	 * Asks the client with the "get_cquestvalue" command. Returns -1 when there is no client
	 * instance, or when the call throws for any reason, including a result that is not an Integer.
	 */
	public int getCollaboQuestValue(int questkey) 
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null)
			return -1;
		try{
			return ((Integer)amped.command("get_cquestvalue", new Object[]{new Integer(questkey)})).intValue();
		}catch(Exception ex){
    		ex.printStackTrace();
    		return -1;
    	}
	}
	
	
	/**
	 * The score for giving an item. All-player collection counts the plain item count. Score and
	 * trade quests go through convertScore. Other types score 0.
	 */
	public int getScore(Item giveItem, int tradetype, int tradesetnum)
	{
  	  	switch(type)
   	  	{

  	  	case QUEST_ALLPLAYER_COLLECTION:
  	  		return giveItem.num;
  	  	case QUEST_ALLPLAYER_COLLECTION_SCORE:
  	  		return convertScore(giveItem.kind, giveItem.id, giveItem.num, -1, -1);
  	  	case QUEST_ALLPLAYER_COLLECTION_TRADE:
  	  		return convertScore(giveItem.kind, giveItem.id, giveItem.num, tradetype, tradesetnum);

  	  	default:
  	  		return 0;
  	  	}
	}
	
	
	/**
	 * Finds the QuestItem with the same kind and id and multiplies a count by its score. For
	 * example, score 5 with num 3 gives 15. Trade quests take the list at arg[tradetype][0] and
	 * use tradesetnum as the count instead of num. Returns -1 when no entry matches.
	 */
	public int convertScore(int kind, int id, int num, int tradetype, int tradesetnum)
	{
		Object[] qdArg;
		if(type == QUEST_ALLPLAYER_COLLECTION_TRADE){
			Object o = ((Object[][])arg)[tradetype][0];
			qdArg = (Object[])o;
		}else{
			qdArg = (Object[])arg;
		}
		for(int i=0;i < qdArg.length;i++)
		{
			QuestItem qItem = (QuestItem) qdArg[i];
			if(qItem.kind == kind && qItem.id == id){
				int _num = num;
				if(type == QUEST_ALLPLAYER_COLLECTION_TRADE){
					_num = tradesetnum; 
				}
				return _num * qItem.score;
			}
		}
		return -1;
	}
	
	
	/**
	 * No country list means any language passes.
	 */
	public boolean checkLanguage()
	{
		if(country == null)
			return true;
		return GameSetting.getSetting().isLanguage(country);
	}
	
	
	public boolean isQuestTerm()
	{
		if(checkLanguage() == false)
			return false;
		return ServerTime.isTargetDate(this.sDay,this.eDay);
	}
	
	
	/**
	 * Uses the event reward's own dates, after the same language check as isQuestTerm.
	 */
	public boolean isEventTerm()
	{
		if(checkLanguage() == false)
			return false;
		if(evReward==null)
			return false;
		else
			return ServerTime.isTargetDate(evReward.sDay,evReward.eDay);
	}
	
	
	/**
	 * True when any quest the player is taking passes isEventItemDrop.
	 */
	public static boolean hasItemDropQuest(UserQuest quest)
	{
		ArrayList challenging = quest.challenging;
		for (int n = 0; n < challenging.size(); n ++)
		{
			if(isEventItemDrop(((UserQuest.Challenging)challenging.get(n)).quest))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Looks for an Item entry, in a quest that is not a guardian quest, for which isBoostEnable
	 * with argument 1 holds. The quest then counts if it has no event reward and no dates at all,
	 * or if it is inside its event or quest term.
	 */
	public static boolean isEventItemDrop(int qid)
	{
		GameSetting set = GameSetting.getSetting();
		QuestData data = set.getQuest(qid);
		int num = RaldelinUtil.argc(data.arg);
		for(int j=0;j<num; j++)
		{
			if(data.type != QUEST_GUARDIAN &&
				RaldelinUtil.argv(data.arg,j) instanceof Item){
				Item item = (Item)RaldelinUtil.argv(data.arg, j);
				if(set.isBoostEnable(1,  item))
				{
					if(data.evReward == null && data.sDay == null && data.eDay == null)
						return true;
					if(data.isEventTerm() || data.isQuestTerm())
						return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Only buster collection quests inside a term count. The item must match an entry in arg[1] by
	 * kind and id.
	 */
	public boolean isDropItem(Item item)
	{
		GameSetting set = GameSetting.getSetting();
		if(set.isBoostEnable(1,  item) == false)
			return false;
		if(type !=  QUEST_BUSTER_COLLECTION) return false;
		if(isEventTerm() == false && isQuestTerm() == false) return false;
		else{
			Object _arg = ((Object[]) arg)[1];
			int num = RaldelinUtil.argc(_arg);
			for(int j=0;j<num; j++)
	   	  	{
				QuestItem qi =(QuestItem)RaldelinUtil.argv(_arg, j);
				if(qi.kind == item.kind && qi.id == item.id)
					return true;
	   	  	}
		}
		return false;
	}
	
	
   	/**
   	 * Candidates are arg[1] entries with num above 0 that the player does not own.
   	 */
   	public ArrayList getQuestItemList(UserItems items)
   	{
   		Object _arg = ((Object[]) arg)[1];
		int num = RaldelinUtil.argc(_arg);
		QuestItem qitem;
		ArrayList itemList = new ArrayList();
		
		for(int i=0;i < num;i++)
  	  	{
  	  		qitem =(QuestItem)RaldelinUtil.argv(_arg, i);
  	  		if(qitem.num > 0){
  	  			if(hasItem(items, qitem.kind, qitem.id) == false)
  	  				itemList.add(qitem);
  	  		}
  	  	}
		// the player already owns everything: fall back to all droppable items
		if(itemList.size() == 0){
			itemList.clear();
			for(int i=0;i < num;i++)
	  	  	{
				qitem =(QuestItem)RaldelinUtil.argv(_arg, i);
				if(qitem.num > 0)
					itemList.add(qitem);
	  	  	}
			return itemList;
		}else  {
			return itemList;
		}
   	}
   	
   	
   	/**
   	 * A uniform pick from getQuestItemList. Other quest types get null.
   	 */
   	public QuestItem getRndQuestItem(UserItems items)
   	{
   		if(type !=  QUEST_BUSTER_COLLECTION) return null;
   		ArrayList itemList = getQuestItemList(items);
   		return (QuestItem)itemList.get((int)KMath.rndf(itemList.size()));
   		
   	}
   	
   	
   	/**
   	 * An item counts as owned when it exists and, if it is numbered, its count is not zero.
   	 */
   	public boolean hasItem(UserItems items, int kind, int id)
   	{
  		if(items == null)
  			return false;

  		Item item = items.getItem(kind, id);
  		if(item == null || (item.hasNumber() && item.num == 0))
  			return false;
  		return true;
   	}
   	
   	
   	/**
   	 * Reads eprank from the first QuestItem in arg[0]. A null list accepts any rank.
   	 */
   	public boolean isEpsodeRank(int rank)
	{
		Object qdArg = ((Object[])arg)[0];
		QuestItem qItem = ((QuestItem[])qdArg)[0];

		if(qItem.eprank==null)
			return true;
			
		for(int i=0;i < qItem.eprank.length;i++)
		{
			if(rank==qItem.eprank[i])
			  return true;
		}
			
		return false;
	}
   	
   	
   	/**
   	 * Only style tournaments match. An empty or null style list never matches.
   	 */
   	public boolean isSameStyle(int st)
   	{
   		if(type != QUEST_TOURNAMENT_STYLE)
   			return false;
   		if(style==null || style.length < 1)
   			return false;
   		for(int i=0;i<style.length;i++){
   			if(style[i]==st)
   				return true;
   		}
   		return false;
   	}
   	
   	public Item[] getRandItem(UserData ud, int num, int[] rate, Item[] items, Item dist)
   	{
   		return getRandItem(ud, num, rate, items, dist, null);
   	}
   	
   	
   	/**
   	 * Drops every entry with the same kind and id as dist, keeping rate aligned with the remaining
   	 * items, then delegates.
   	 */
   	public Item[] getRandItem(UserData ud, int num, int[] rate, Item[] items, Item dist, Item[] fixeditems)
   	{
   		ArrayList<Item> itemList = new ArrayList<Item>();
   		ArrayList<Integer> perList = new ArrayList<Integer>();
   		for(int l=0; l<items.length; l++)
   		{
   			if(items[l].id == dist.id && items[l].kind == dist.kind)
	  			continue;
	  		itemList.add(items[l]);
	  		perList.add(rate[l]);
   		}
   		int[] per = new int[perList.size()];
   		for(int l=0; l<perList.size(); l++)
 	  		per[l] = perList.get(l);
   		return getRandItem(ud, num, per, (Item[])itemList.toArray(new Item[0]), fixeditems);
   		
   	}
   	
   	
   	
   	/**
   	 * Returns null when weights and items differ in length. An item is a candidate if it is a
   	 * numbered kind, not owned, or a terminable reward the player already holds as terminable.
   	 * Fixed items are kept if numbered or not owned. Slots are filled up to num, duplicates are
   	 * merged, nulls are compacted out, and the result may be shorter than num.
   	 */
   	public Item[] getRandItem(UserData ud, int num, int[] per, Item[] items, Item[] fixeditems)
   	{
   		if(per.length != items.length)
   			return null;
   		int perSum = 0;
   		ArrayList itemList = new ArrayList();
   		ArrayList perList = new ArrayList();
   		for(int i=0;i < items.length;i++)
   		{
   			if(UserItems.hasNumber(items[i].kind) ||
   				hasItem(ud, items[i].kind, items[i].id) == false ||
   				(hasTarminableItem(ud, items[i].kind, items[i].id) && ((TerminableItem)items[i]).isTerminable()))
   			{
   				
   				itemList.add(items[i]);
	  	  		
	  	  		perList.add(per[i]);
	  	  		perSum+=per[i];
   			}
   		}
   		ArrayList fixeditemList = new ArrayList();
   		if(fixeditems != null && fixeditems.length > 0)
   		{
   			for(int i=0;i < fixeditems.length;i++)
	  			if(UserItems.hasNumber(fixeditems[i].kind) ||
	   				hasItem(ud, fixeditems[i].kind, fixeditems[i].id) == false)
	   				fixeditemList.add(fixeditems[i]);
   		}
   		int id = 0;
   		Item item_ = null;
   		Item[] item = new Item[num];
   		for(int i=0;i < item.length;i++)
   		{
   			// fixed items fill the first slots, the rest is drawn by weight
   			if(fixeditemList.size() <= i){
   				// Stops drawing once the pool weight is used up, which leaves the remaining slots
   				// null.
   				if(perSum <= 0) break;
   				// Weighted draw: the first cumulative weight exceeding rnd wins. For example,
   				// weights {10, 30, 60} with rnd 25 pick index 1.
   				int rnd =(int) KScript.rndf(perSum);
   				int sum = 0;
   				
   				for(int j=0;j < perList.size();j++)
   				{
   					sum += (Integer)perList.get(j);
   					if(sum > rnd){
	   					id = j;
	   					break;
	   				}
   				}
   				// Drawn and fixed items are cast to TerminableItem, so every entry must be one.
   				item_ = (TerminableItem)itemList.get(id);
   			}else{
   				item_ = (Item)fixeditemList.get(i);
   			}
   			boolean addItem = false;
   			// A repeat of an item already in a slot is merged into that slot. Two terminable
   			// copies add usableDays; otherwise num is added. The current slot stays null.
   			for(int j=0;j < item.length;j++)
   			{
   				if(item[j]!= null && item[j].kind == item_.kind && item[j].id == item_.id){
	   				if(item_ instanceof TerminableItem 
		   				&& item[j] instanceof TerminableItem 
		   				&& ((TerminableItem)item_).isTerminable()
		   				&& ((TerminableItem)item[j]).isTerminable()){
		   				((TerminableItem)item[j]).usableDays += ((TerminableItem)item_).usableDays;
		   			}else{
		   				item[j].num += item_.num;
		   			}
	   				addItem = true;
	   				break;
   				}
   			}
   			if(addItem == false){
	   			item[i] = new TerminableItem();
	   			((TerminableItem)item[i]).set((TerminableItem)item_);
		   		// Only drawn slots are considered. A non-numbered, non-terminable item leaves the
		   		// pool so it cannot be drawn twice. The weight total drops by its weight, and id
		   		// still points at this draw.
		   		if(fixeditemList.size() <= i && UserItems.hasNumber(item_.kind) == false
		   			&&
		   			(!(item_ instanceof TerminableItem) || 
		   			((TerminableItem)item_).isTerminable() == false))
	   			{
	   				int par = (Integer)perList.get(id);
	  				perSum -= par;
	  				itemList.remove(id);
	  				perList.remove(id);
		   		}
		   	}
   		}
   		
   		ArrayList _item = new ArrayList();
	   	for(int i=0;i < item.length;i++)
   		{
   			if(item[i] == null) continue;
   			_item.add(item[i]);
   		}
   		item = new Item[_item.size()];
 
   		for(int i=0;i < item.length;i++)
   			item[i] = (TerminableItem)_item.get(i);
   		
   		return item;
   	}
   	
   	
   	/**
   	 * Same ownership rule as the public hasItem, but reads the inventory from UserData and accepts
   	 * null.
   	 */
   	private boolean hasItem(UserData ud, int kind, int id)
	{
		
		if(ud==null || ud.items==null)
			return false;
		
		
		Item item = ud.items.getItem(kind, id);
		if(item==null || (item.hasNumber() && item.num==0))
			return false;
		else
			return true;
	}
	
	
	/**
	 * Checks only that the inventory holds a terminable entry for this kind and id.
	 */
	private boolean hasTarminableItem(UserData ud, int kind, int id)
	{
		
		if(ud==null || ud.items==null)
			return false;
		
		
		Item item = ud.items.getTerminableItem(kind, id);
		if(item==null)
			return false;
		else
			return true;
	}
	
	
	/**
	 * The counter v is read from the talk value keyed by ordernum, and -1 is treated as 1. The
	 * search scans event ids from 150+v-1 (150 when v is 0) up to 198 and returns the first
	 * enabled id minus 149. For example, v=3 starts at 152: if 152 is enabled it returns 3, and if
	 * only 153 is, it returns 4. Non-rank-up quests and a missing counter give -1.
	 */
	public int getNextRewardRank(UserData ud)
	{
		if(type != QUEST_RANKUP) return -1;
		if(ud!=null && ud.talkflags!=null)
		{
			int v = ud.talkflags.getValue(ordernum);
			if(v==-1) v=1;
			// rank-up events are numbered from 150; skip disabled ones
			int id = 150 + (v==0?v:v-1);
			int cnt = 0;
			for(int i=id;i<=198;i++)
			{
				if(GameSetting.getSetting().isDisableEvent(i)==false)
				{
					return i-149;
				}
				cnt++;
			}
			return -1;
		}
		return -1;
	}
	
	public boolean hasPresentRate(){
		if(presentrate!=null && presentrate.length > 0){
			return true;
		}
		return false;
	}
 	
   
   /**
    * The field order must mirror readExternal exactly. rank, type, fail_kind, vanish and algo are
    * written as single bytes, and presenter as a short.
    */
   public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeObject(name);
		out.writeObject(desc);
		out.writeByte(rank);
		out.writeByte(property);
		out.writeShort(presenter);
		out.writeObject(location);
		
		out.writeByte(present.length);
		for(int l=0; l < present.length; l++)
			present[l].writeExternal(out);
		out.writeInt(score);
		out.writeInt(gm);
		
		out.writeByte(type);
		out.writeByte(fail_kind);
		out.writeInt(fail);
		out.writeByte(vanish);
		out.writeInt(ordernum);
		out.writeByte(algo);
		out.writeInt(flags);
		out.writeObject(arg);
 		out.writeObject(sDay);
 		out.writeObject(eDay);
 		out.writeObject(country);
 		
 		out.writeObject(evReward);
		
		// A live talk script is compressed before writing and takes precedence over talkbytes.
		// Null is written when neither exists.
		if(talk!=null)
	  		out.writeObject(RaldelinUtil.compress(talk));
	  	else if(talkbytes!=null)
	  		out.writeObject(talkbytes);
	  	else
	  		out.writeObject(null);
		out.writeInt(dbrankernum);
		out.writeInt(uirankernum);
	  
	  	out.writeObject(term);
	
		out.writeObject(presentview);
		out.writeObject(rewardtext);
	  	out.writeObject(talkpresent);
	  	out.writeObject(presentrate);
	  
		out.writeObject(style);
	}
	
	
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		name = (String)in.readObject();
		desc = (String)in.readObject();
		rank = in.readByte();
		property = in.readByte();
		presenter = in.readShort();
		location = (String)in.readObject();
		
		// The count is read as a signed byte, and each entry is rebuilt as a plain TerminableItem.
		present = new TerminableItem[in.readByte()];
		
		for(int l=0; l < present.length; l++)
		{
			present[l] = new TerminableItem();
			present[l].readExternal(in);
		}
		
		score = in.readInt();
		gm = in.readInt();
		
		type = in.readByte();
		fail_kind = in.readByte();
		fail = in.readInt();
		vanish = in.readByte();
		ordernum = in.readInt();
		algo = in.readByte(); 
		flags = in.readInt();
		arg = in.readObject();
		sDay = (String)in.readObject();
		eDay = (String)in.readObject();
		country = (String[])in.readObject();
		
		evReward = (EventReward)in.readObject();
		
		// Only the compressed form is restored. talk is left unchanged, so getTalk decompresses
		// talkbytes.
		talkbytes=(byte[])in.readObject();
	    
	    dbrankernum = in.readInt();
	    uirankernum = in.readInt();

	    term = (String)in.readObject();
		
		presentview=(Item[])in.readObject();
		rewardtext=(String)in.readObject();
		talkpresent=(Object[])in.readObject();
		presentrate=(int[])in.readObject();

		style=(int[])in.readObject();
	}
}
