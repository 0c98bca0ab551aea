/*
 * Keeps a player's cumulative match statistics in three buckets: one overall Record,
 * per-style-group Records and per-game-id Records held in Inttables keyed by integer id. Each
 * add*Reward method turns one finished match's reward into a game id and a set of point deltas,
 * then adds the same score and combat counters to the matching game Record, the total Record and
 * the Record for the player's current style group. The game and style Records are created lazily
 * through the getOrCreate helpers. Serialization writes the total Record inline and the two tables
 * as objects, so read and write must keep the same order.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.GuardianReward;
import ga2.stage.StreetfightReward;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.util.Inttable;

public class UserRecords implements Externalizable,Cloneable{

	static final int[] EMPTY_INTS=new int[0];
	
	/**
	 * Receives the deltas of every reward method, so it is the sum across all game ids.
	 */
	public Record totalrec=new Record();
	/**
	 * Keyed by style group id (getStyle(...).group), not by individual style id.
	 */
	public Inttable stylerec=new Inttable();
	public Inttable gamerec=new Inttable();
	
	public UserRecords(){
	}
	
	/**
	 * Gives the copy its own Record and tables, so adding rewards to the copy does not touch this
	 * instance's records.
	 */
	public Object clone(){
		UserRecords rec=new UserRecords();
		rec.totalrec=(Record)totalrec.clone();
		rec.stylerec=(Inttable)stylerec.deepClone();
		rec.gamerec=(Inttable)gamerec.deepClone();
		return rec;
	}
	
	/**
	 * Looks up by the style group key used by getOrCreateStyle; a group that never earned a reward
	 * yields 0 instead of creating a Record.
	 */
	public int getStyleExp(int sid){
		Record r=(Record)stylerec.get(sid);
		return r==null ? 0 : r.exp;
	}
	/**
	 * Counts style group Records whose exp reaches level 3 or more under that group's level table;
	 * the Inttable key indexes stylegroup directly.
	 */
	public int getMasterStyleNum(){
		GameSetting set=GameSetting.getSetting();
		Inttable.Iterator itr=stylerec.iterator();
		int master=0;
		while(itr.next()){
			StyleData.Group sg=set.stylegroup[itr.key()];
			Record rec=(Record)itr.value();
			if(sg.getLevel(rec.exp)>=3)master++;
		}
		return master;
	}
	
	public void addTournamentReward(UserData ud,TournamentReward rw){
		// Team and solo tournaments accumulate under separate game ids; id 2 is also the one
		// addTeamStreetfightReward uses.
		int gid=rw.team ? 2 : 1;
		int winpt=rw.winpt;
		int styleexp=rw.exp;
		getOrCreateGame(gid).add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		// The style Record uses the eight-argument add: gamecount grows by styleexp, exp by
		// styleexp plus bonus skill, winpt by styleexp*winpt; e.g. exp 2, winpt 3, bonus 1 gives
		// +2, +3, +6.
		getOrCreateStyle(GameSetting.getSetting().getStyle(ud.info.style).group).
			add(styleexp,styleexp+ud.getBonusSkill(),styleexp*winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
	}
	public void addDogfihtReward(UserData ud,TournamentReward rw){
		// Same bookkeeping as addTournamentReward, only the game ids differ.
		int gid=rw.team ? 11 : 10;
		int winpt=rw.winpt;
		int styleexp=rw.exp;
		getOrCreateGame(gid).add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		getOrCreateStyle(GameSetting.getSetting().getStyle(ud.info.style).group).
			add(styleexp,styleexp+ud.getBonusSkill(),styleexp*winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
	}
	public void addGuardianReward(UserData ud,GuardianReward rw){
		int gid=3;
		// Only a cleared run earns win points (2) and base style exp (1); the bonus skill exp is
		// added either way.
		int winpt=rw.clear ? 2 : 0;
		int styleexp=rw.clear ? 1:0;
		GameSetting set=GameSetting.getSetting();
		int addscore=rw.getscore+rw.bonus;
		getOrCreateGame(gid).add(1,winpt,addscore,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(1,winpt,addscore,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		
		// gamecount and winpt deltas are 0 here, so guardian runs do not raise the style group's
		// game count.
		getOrCreateStyle(set.getStyle(ud.info.style).group).
			add(0,styleexp+ud.getBonusSkill(),0,addscore,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);

		// ranking records for specific public episodes
		GuardianData.Episode ep=set.getGuardian().episode[rw.playepisodeid];
		if(ep!=null && !ep.privately && (
				(ep.kind==6 && ep.ruletype==1) 
				|| ep.isDungeonTimeAttack()
				|| ep.kind==8
			)){
			// These slots use set, which overwrites only score with the latest value instead of
			// adding, so they hold the most recent qualifying result.
			switch(rw.playepisodeid){
				case 244: getOrCreateGame(12).set(rw.playtime); break;
				case 352: getOrCreateGame(6).set(addscore); getOrCreateGame(8).set(rw.playtime); break;
				case 353: getOrCreateGame(7).set(addscore); getOrCreateGame(9).set(rw.playtime); break;
				case 376: getOrCreateGame(14).set(addscore); break;
				
			}
		}
			
		
	}
	public void addStreetfightReward(UserData ud,StreetfightReward rw){
		int gid=4;
		int winpt=1;
		getOrCreateGame(gid).add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		// Style exp is killpt/10 plus the bonus skill only at 5 or more kills; e.g. 23 kills gives
		// 2 + bonus, 4 kills gives 0.
		getOrCreateStyle(GameSetting.getSetting().getStyle(ud.info.style).group).
			add(0,rw.killpt/10+(rw.killpt>=5?ud.getBonusSkill():0),0,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
	}
	public void addDuelReward(UserData ud,DuelReward rw){
		int gid=5;
		int winpt=rw.winpt;
		int styleexp=1;
		// Eight-argument form: one game, rw.exp as exp and winpt kept separate, unlike the
		// seven-argument calls elsewhere that add 1 to exp.
		getOrCreateGame(gid).add(1,rw.exp,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(1,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		getOrCreateStyle(GameSetting.getSetting().getStyle(ud.info.style).group).
			add(styleexp,styleexp+ud.getBonusSkill(),winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
	}
	public void addTeamStreetfightReward(UserData ud,TeamStreetfightReward rw){
		int gid=2;
		int gc=1;
		int winpt=rw.winpt;
		int styleexp=1+ud.getBonusSkill();
		// A winpt of -1 still records score and combat counters but adds no game count, exp or win
		// points.
		if(winpt==-1){
			gc=0;
			styleexp=0;
			winpt=0;
		}
		getOrCreateGame(gid).add(gc,gc,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		totalrec.add(gc,gc,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
		getOrCreateStyle(GameSetting.getSetting().getStyle(ud.info.style).group).
			add(gc,styleexp,winpt,rw.getscore+rw.bonus,rw.killpt,rw.diept,rw.atkpt,rw.dmgpt);
	}

	/**
	 * Get-or-create: the new Record's id is set to the key so the table entry knows its own key.
	 */
	public Record getOrCreateStyle(int sgid){
		Record r=(Record)stylerec.get(sgid);
		if(r==null){
			r=new Record();
			r.id=sgid;
			stylerec.put(sgid,r);
		}
		return r;
	}
	Record getOrCreateGame(int gid){
		Record r=(Record)gamerec.get(gid);
		if(r==null){
			r=new Record();
			r.id=gid;
			gamerec.put(gid,r);
		}
		return r;
	}
	/**
	 * Sets each public style's group exp to the exp needed for level 3, overwriting rather than
	 * adding; styles sharing a group write the same value to one Record.
	 */
	public void masterAllStyles(){
		StyleData[] style=GameSetting.getSetting().style;
		if(style!=null){
			for(int i=0;i<style.length;i++){
				if(style[i]!=null && !style[i].isPrivately()){
					Record rec=getOrCreateStyle(style[i].group);
					rec.exp=style[i].getGroup().getLevelExp(3);
				}
			}
		}
	}
	
	/**
	 * Reads in exactly the order writeExternal writes: total Record fields first, then the style
	 * table, then the game table.
	 */
	public void readExternal(ObjectInput in) throws java.io.IOException,ClassNotFoundException{
		totalrec.readExternal(in);
		stylerec=(Inttable)in.readObject();
		gamerec=(Inttable)in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws java.io.IOException{
		totalrec.writeExternal(out);
		out.writeObject(stylerec);
		out.writeObject(gamerec);
		
	}
	
	public static class Record implements Externalizable,Cloneable{
		public static final byte TYPE_TOTAL=0;
		public static final byte TYPE_STYLE=1;
		public static final byte TYPE_GAME=2;
		
		public int id;
		public int exp;
		public int winpt;
		public int score;
		public int killpt;
		public int diept;
		public int atkpt;
		public int dmgpt;
		public int gamecount;
		
		public void set(int sc){
			score=sc;
		}
		/**
		 * Plain accumulation with no bounds checks; sums can overflow int on extreme input.
		 */
		public void add(
				int gc,
				int ex,
				int wpt,
				int sc,
				int k,
				int d,
				int at,
				int dm
			){
			exp+=ex;
			winpt+=wpt;
			score+=sc;
			killpt+=k;
			diept+=d;
			atkpt+=at;
			dmgpt+=dm;
			gamecount+=gc;
		}
		/**
		 * Passes ex as both the game count and exp, so these calls keep exp and gamecount moving
		 * together.
		 */
		public void add(
				int ex,
				int wpt,
				int sc,
				int k,
				int d,
				int at,
				int dm
			){
			add(ex,ex,wpt,sc,k,d,at,dm);
		}

		public Object clone(){
			try{
				return super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		
		public void readExternal(ObjectInput in) throws java.io.IOException,ClassNotFoundException{
			exp=StreamTool.readPackedInt(in);
			winpt=StreamTool.readPackedInt(in);
			score=StreamTool.readPackedInt(in);
			killpt=StreamTool.readPackedInt(in);
			diept=StreamTool.readPackedInt(in);
			atkpt=StreamTool.readPackedInt(in);
			dmgpt=StreamTool.readPackedInt(in);
			// high bit marks that gamecount follows; older data lacks it
			int b=in.readShort();
			// Without the marker, gamecount falls back to exp, which seven-argument adds advance
			// in step with it.
			if((b & 0x8000)!=0)
				gamecount=StreamTool.readPackedInt(in);
			else
				gamecount=exp;
		}
		public void writeExternal(ObjectOutput out) throws java.io.IOException{
			StreamTool.writePackedInt(exp,out);
			StreamTool.writePackedInt(winpt,out);
			StreamTool.writePackedInt(score,out);
			StreamTool.writePackedInt(killpt,out);
			StreamTool.writePackedInt(diept,out);
			StreamTool.writePackedInt(atkpt,out);
			StreamTool.writePackedInt(dmgpt,out);
			// Always writes the marker, so data written here is read back with an explicit
			// gamecount.
			out.writeShort(0x8000);
			StreamTool.writePackedInt(gamecount,out);
		}
	}
}
