/*
 * Wraps compiled script classes for a world map: an autoexec class, an array of link classes and
 * their descriptions, written and read by Externalizable in one fixed order. getLink turns one
 * link class into a configured Link by instantiating it, binding the player's UserData and
 * executing its "set" method in a KFrame. Link is the base the scripts extend: it answers
 * questions about the bound user (talk flags, quests, episodes, items, rank) and about GameSetting
 * switches. Its setters fill linktype, linkid, stageid and linkmark for the caller to read
 * afterwards. Collaboration-quest values come from the client through string commands.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TalkScript;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;
import raldelin.util.ServerTime;

public class WorldMapData implements Externalizable{

	public KClass autoexec;
	/**
	 * Indexed by getLink; each entry must instantiate to a Link subclass, or the cast there throws
	 * ClassCastException.
	 */
	public KClass[] link;
	public String[] linkdesc;

	/**
	 * Returns null for an index outside link. UserData is bound before "set" runs, so the script
	 * can already read flags and quests while choosing its link type and ids.
	 */
	public Link getLink(int i, UserData ud){
		if(i<0 || i>= link.length) return null;
		Link wl = (Link)link[i].newInstance();
		wl.setUserData(ud);
		KFrame kf = KFrame.start(wl, link[i].getKMethod("set"));
		KFrame.exec(kf);
		return wl;
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		// Field order here must match readExternal exactly, since the stream carries no names.
		out.writeObject(autoexec);
		out.writeObject(link);
		out.writeObject(linkdesc);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		autoexec = (KClass)in.readObject();
		link = (KClass[]) in.readObject();
		linkdesc = (String[])in.readObject();
	}



	public static class Link extends KScript{
		final static public int NEW = 1;
		final static public int COMEON = 2;

		public boolean visible = true;
		UserData ud;
		public String linkname;
		public String linename;
		public String descchara;
		/**
		 * Stays -1 until a script calls a setter: setLobby gives 0, setEventScene 1,
		 * setStreetFight 2, setUnitedFight 5.
		 */
		public int linktype = -1;
		public int linkid;
		public int stageid;
		public int linkmark;
		public int shutterid;
		public int autoset = 0;

		public void setUserData(UserData d){ud = d;}

		/**
		 * With no talkflags object yet, every flag reads as false and getValue as 0, without
		 * creating anything.
		 */
		public boolean getFlag(int id){
			if(ud.talkflags!=null){
				if(ud.talkflags.getFlag(id)) return true;
			}
			return false;
		}

		public int getValue(int id){
			return ud.talkflags!=null ? ud.talkflags.getValue(id) : 0;
		}

		/**
		 * Tests one bit of a stored value: value 5 with flag 2 checks 5 & 4, giving true; flag 1
		 * checks 5 & 2, giving false.
		 */
		public boolean getFlag(int id, int flag){
			return ud.talkflags==null ? false : (ud.talkflags.getValue(id) & 1<<flag)!=0;
		}

		/**
		 * Creates talkflags on first write, so reads before any write stay at their defaults.
		 */
		public void setValue(int id, int v){
			if(ud.talkflags==null) ud.talkflags = new UserTalkFlags();
			ud.talkflags.setValue(id, v);
		}

		/**
		 * Sets or clears a single bit and keeps the others: value 5, flag 1, true gives 7; value
		 * 5, flag 0, false gives 4.
		 */
		public void setFlag(int id, int flag, boolean b){
			if(ud.talkflags==null) ud.talkflags = new UserTalkFlags();
			int v = ud.talkflags.getValue(id);
			int f = 1<<flag;
			ud.talkflags.setValue(id, b ? v | f : v & ~f);
		}

		public void autoSetFlag(int id){autoset = id;}
		
		/**
		 * Returns -1 when array is not an int[][] or either index falls outside it.
		 */
		public int getArray(Object array, int no1, int no2){
			if(array==null || !(array instanceof int[][])) return -1;
			int[][] i = (int[][])array;
			if(no1<0 || no2<0 || no1>= i.length || no2>= i[no1].length) return -1;
			return i[no1][no2];
		}

		/**
		 * Gives 0 for null or any other type. An int[][] is also an Object[], so both checks give
		 * the same count for it.
		 */
		public int getArrayLength(Object array){
			if(array==null) return 0;
			if(array instanceof int[]) return ((int[])array).length;
			if(array instanceof int[][]) return ((int[][])array).length;
			if(array instanceof Object[]) return ((Object[])array).length;
			return 0;
		}

		public boolean hasQuest(int qid){
			if(ud.quest.getChallenging(qid)!=null) return true;
			return false;
		}

		public boolean clearQuest(int qid){
			return ud.quest.isMaster(qid);
		}

		public boolean isQuestTerm(int qid){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd!=null && qd.isQuestTerm()) return true;
			return false;
		}

		public boolean isEventTerm(int qid){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd!=null && qd.isEventTerm()) return true;
			return false;
		}

		/**
		 * Maps progress to a status: 0 when the quest is not being challenged, 3 for negative
		 * progress, 2 at 100 or above, otherwise 1 (e.g. 57 gives 1).
		 */
		public int getQuestStatus(int qid){
			UserQuest.Challenging c = ud.quest.getChallenging(qid);
			if(c==null) return 0;
			int p = c.getQuestData().getProgress(ud, c);
			return p < 0 ? 3 : p >= 100 ? 2 : 1;
		}

		/**
		 * Same mapping as getQuestStatus, but passes false as the third argument to getProgress.
		 */
		public int getQuestStatusProgress(int qid){
			UserQuest.Challenging c = ud.quest.getChallenging(qid);
			if(c==null) return 0;
			int p = c.getQuestData().getProgress(ud, c, false);
			return p < 0 ? 3 : p >= 100 ? 2 : 1;
		}

		public int getQuestRank(int qid){
			if(GameSetting.getSetting().getQuest(qid)==null) return -1;
			return GameSetting.getSetting().getQuest(qid).rank;
		}
		
		/**
		 * When checkRank_server returns a UserInfo and the server rank differs from the local one,
		 * it logs both ranks and replaces ud.info with the server's object. In that case the
		 * server rank is returned.
		 */
		public int getRank(){
			int r = ud.info.getRank(true).idx;
			UserInfo ui = TalkScript.checkRank_server(r);
			if(ui == null){
				return r;
			}else{
				int rank_server = TalkScript.getRank_server();
				if(rank_server != r){
					GameSetting.getSetting().println("WorldMapData.getRank()!!!Cheat!!!"+r+", server.rank:"+ui.getRank(true).idx);
					synchronized(ud.info){ud.info = ui;}
				}
				return rank_server;
			}
		}
		
		/**
		 * A stored nonzero progress takes priority; only zero falls back to the computed
		 * percentage.
		 */
		public int getQuestProgress(int qid){
			UserQuest.Challenging c = ud.quest.getChallenging(qid);
			if(c==null) return 0;
			if(c.progress!=0) return c.progress;
			return c.getQuestData().getPercentage(ud, c);
		}

		public int getQuestOrderNum(int qid){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd==null) return 0;
			return qd.ordernum;
		}

		public Object getQuestArg(int qid){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd==null) return null;
			return qd.arg;
		}

		//指定インデックスの挑戦中クエストのIDを返すメソッド
		public int hasQuestID(int index){
			// Returns -1 at or past the end of the challenging list, or when the entry is null.
			if(index>=ud.quest.challenging.size()) return -1;
			UserQuest.Challenging c = (UserQuest.Challenging)(ud.quest.challenging.get(index));
			return c!=null ? c.quest : -1;
		}

		public int getUnitProgress(int id){ //1ユニットの進捗の長さを取得
			return GameSetting.getSetting().getUnitProgress(id);
		}
		
		public int getStateProgress(int id){
			// The same id is used both as the unit-progress key and as the quest id for
			// getQuestProgress.
			return GameSetting.getSetting().getStateProgress(id, getQuestProgress(id));
		}

//		-------------------------------------------------------------------------------------
//		 コラボクエスト系
//		*コラボイベントが存在しないときは-1を返します
//		-------------------------------------------------------------------------------------
		
		//1.コラボクエストのキーを取得する
		public int getCollaboQuestKey(int questID){
			// Stays -1 when there is no client or the command throws. A null reply fails the
			// Integer unboxing and lands in the catch.
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2 == null) return -1;
			int questKey = -1;
			try{
				//クエストキーの取得コマンド
				questKey = (Integer)ga2.command("get_cquestkey", new Object[]{new Integer(questID)});
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return questKey;
		}
		
		//1.コラボクエストのキーを取得する
		// newkey = false の場合は取得した値が優先される。 そうでない場合、達成済みなら日付から別のキーにする
		public int getCollaboQuestKey(int questID, boolean newkey){
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2 == null) return -1;
			int questKey = -1;
			try{
				//クエストキーの取得コマンド
				questKey = (Integer)ga2.command("get_cquestkey", new Object[]{new Integer(questID)});
				// Keeps the fetched key when it is valid and either newkey is false or that key's
				// quest is not yet achieved (end status other than 2).
				if(questKey != -1 && (!newkey || getCollaboQuestEnd(questID, questKey)!= 2)) return questKey;

				// Builds yyyyMMdd with zero-padded month and day. substring(2, 8) then keeps
				// yyMMdd, so quest 12 on month 3, day 5 gives 12yy0305.
				String s = "";
				s += ServerTime.getYear();
				if(ServerTime.getMonth()+1 < 10) s += "0"; 	//1桁の場合0をつける
				s += ServerTime.getMonth() + 1;
				if(ServerTime.getDate() < 10) s += "0";
				s += ServerTime.getDate();

				// A long quest id plus six digits can exceed int range. The NumberFormatException
				// is caught, and the fetched key is then returned.
				int _questKey = Integer.parseInt( questID +  s.substring(2, 8) );
				if(_questKey == questKey) return -2;	// これはおかしいので -2 (なんでもよい) とする
				else questKey = _questKey;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return questKey;
		}
		
		//2.コラボクエストの終了状況を確認する 戻り値 -1 : 値未定 1 : 継続中 2 : 達成した 3 : 達成できなかった
		public int getCollaboQuestEnd(int qid, int _qKey){
			QuestData qData = GameSetting.getSetting().getQuest(qid);
			if(qData == null) return -1;
			int qKey = _qKey;
			if(qData.sDay != null) qKey = Integer.parseInt(Integer.toString(qid)+qData.sDay.substring(2, 8));
			if(qKey == -1) return -1;
			int val = getCollaboQuestValue(qKey);	//クエストの進行値を取得してくる
			int targetnum  = ((QuestData.QuestItem)((Object[])qData.arg)[0]).targetNum;
			
			// A targetNum of 0 means the quest's ordernum is the goal.
			if(targetnum == 0) targetnum = qData.ordernum;
			//クエスト結果の処理
			if(val >= targetnum) return 2;
			if(qData.sDay == null) return 1;	//sDayがなければ継続中とする
			if(isQuestTerm(qid)) return 1;	//クエスト期間中ならば継続中とみなす
			// sDayがあり期間外なので達成できなかったと判断
			return 3;
		}
		
		
		//3.コラボクエストの進行状況を取得する
		public int getCollaboQuestValue(int questKey){
			// Gives -1 when there is no client or the command fails.
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2 == null) return -1;
			try{
				//コラボイベントのステータス(進行値)を取得する
				return (Integer)ga2.command("get_cquestvalue", new Object[]{new Integer(questKey)});
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return -1;
		}

//		-------------------------------------------------------------------------------------
		
		public boolean isLanguage(String lang){
			return GameSetting.getSetting().isLanguage(lang);
		}

		public boolean checkQuestLanguage(int qid){
			GameSetting set = GameSetting.getSetting();
			QuestData qd = set.getQuest(qid);
			if(qd!=null && qd.checkLanguage()) return true;
			return false;
		}

		/**
		 * Returns without doing anything when the quest has no talk class or there is no stage
		 * connector. The script gets the quest id, the player's NPC id, the user data and a new
		 * panel before the named method runs, and flushResult is called after execution.
		 */
		public void startQuestTalk(int qid, String method){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd==null || qd.getTalk()==null) return;
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2==null || ga2.getStageConnector()==null) return;
			TalkScript scp = (TalkScript)qd.getTalk().newInstance();
			TalkPanel panel = new TalkPanel(ga2.getStageConnector());
			scp.setQuestID(qid);
			scp.setData(ga2.getStageConnector().getPlayer().getNPCID(), ga2.getStageConnector().getUserData(), panel);
			KFrame kf = KFrame.start(scp, method);
			KFrame.exec(kf);
			scp.flushResult();
		}

		public boolean isDisableEvent(int qid){
			// Linear scan; a null list disables nothing.
			int[] list = GameSetting.getSetting().disableeventid;
			if(list==null) return false;
			for(int i=0; i<list.length; i++){
				if(list[i]==qid) return true;
			}
			return false;
		}

		public boolean isAreaOpenGuide(){
			// The only settings accessor here that tolerates a missing GameSetting; the others
			// would throw NullPointerException.
			if(GameSetting.getSetting()==null) return false;
			return GameSetting.getSetting().areaopenguide;
		}

		public boolean isCharamakingScene2(){
			return GameSetting.getSetting().charamakingscene2;
		}

		public boolean isBingoEnabled(){
			return GameSetting.getSetting().new_medal;
		}
		
		public boolean isRankupEventEnabled(){
			return GameSetting.getSetting().everyrankupeventenabled;
		}
		
		public boolean isNavigationEnabled(){
			return GameSetting.getSetting().navigation;
		}
		
		public boolean isNewEpisodeEnabled(){
			return GameSetting.getSetting().newstoryepisodeenabled;
		}

		public boolean isNewEpisode2Enabled(){
			return GameSetting.getSetting().newstoryepisode2enabled;
		}
		
		public boolean isGlobalShopEnabled(){
			return GameSetting.getSetting().globalshopenabled;
		}
		
		public boolean isUnitedfightEnabled(){
			return GameSetting.getSetting().unitedfightenabled;
		}
		
		public boolean isGuardMissionEnabled(){
			return GameSetting.getSetting().guardmissionenabled;
		}

		public boolean isPotentialSkillEnabled(){
			return GameSetting.getSetting().accs_potential;
		}
		
		/**
		 * Gives 0 without user data, without items, or for an unknown item. The count is narrowed
		 * to int.
		 */
		public int getHasItemNum(int kind, int id){
			if(ud==null || ud.items==null) return 0;
			UserItems.Item item = ud.items.getItem(kind, id);
			return item==null ? 0 : (int)item.num;
		}

		public boolean clearChallenge(int cid){
			// True only when a record exists with a best score above 0.
			if(ud.challenge.getRecord(cid)==null || ud.challenge.getRecord(cid).bestscore<=0) return false;
			return true;
		}

		public void setMark(int type){linkmark = type;}

		public void setLobby(int lid){setLobby(lid, 0);}
		public void setLobby(int lid, int sid){
			linktype = 0;
			linkid = lid;
			stageid = sid;
		}
		public void setStreetFight(int lid){
			linktype = 2;
			linkid = lid;
		}
		public void setUnitedFight(int lid){
			linktype = 5;
			linkid = lid;
		}
		public void setEventScene(int eid){
			linktype = 1;
			linkid = eid;
		}
		/**
		 * Divides ServerTime.getTime() by 60000, e.g. 120000 gives 2.
		 */
		public int getTime(){return (int)(ServerTime.getTime()/(1000L*60));}

		public int getStoryEpisode(){
			return ud.guardian.getStoryEpisode();
		}
		public void setStoryEpisode(int eid){
			ud.guardian.setStoryEpisode(eid);
		}
		public int readyStoryEpisode(){
			return ud.guardian.readyStoryEpisode();
		}

		public boolean hasEpisode(int eid){
			return ud.guardian.hasEpisode(eid);
		}

		public int getEpisodeClear(int eid){
			UserGuardianData.EpisodeInfo ei = ud.guardian.getEpisodeInfo(eid, false);
			return ei==null ? 0 : ei.clear;
		}

		public boolean hasStoryEpisode(){
			return ud.guardian.hasStoryEpisode();
		}

		public boolean isStoryEpisode(int eid){
			return ud.guardian.isStoryEpisode(eid);
		}

		/**
		 * An episode unknown to the guardian settings counts as private.
		 */
		public boolean isPrivateEpisode(int eid){
			GuardianData.Episode ep = GameSetting.getSetting().getGuardian().getEpisode(eid);
			if(ep==null) return true;
			return ep==null ? true : ep.privately;
		}

		/**
		 * Requires algo 9 or 10, arg as a non-empty int[][], and at least 7 entries in its first
		 * row.
		 */
		public boolean isStoryQuest(int qid){
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			if(qd==null) return false;
			if(qd.algo!=9 && qd.algo!=10) return false;
			if(qd.arg==null || !(qd.arg instanceof int[][]) || ((int[][])qd.arg).length<=0) return false;
			if(((int[][])qd.arg)[0].length>=7) return true;
			return false;
		}

		public boolean isPluralEpisode(int qid){
			if(!isStoryQuest(qid)) return false;
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			// The row is progress divided by unit length: 250 with unit 100 selects row 2. A unit
			// of 0 throws ArithmeticException, and a row past arg's end throws.
			int unit = getQuestProgress(qid)/getUnitProgress(qid);
			//要素数が8以上、または2番目の値が-1であれば複数シーンのエピソード
			if(((int[][])qd.arg)[unit].length<8 && ((int[][])qd.arg)[unit][1] != -1){
				return false;
			}
			return true;
		}

		/**
		 * For plural episodes, returns the first row i with arg[i][1]-1 <= progress <= arg[i][2],
		 * so a row holding 11 and 20 covers progress 10 to 20, or -1 if none match. Otherwise the
		 * stage is progress divided by unit length.
		 */
		public int getQuestStage(int qid){
			if(!isStoryQuest(qid)) return -1;
			QuestData qd = GameSetting.getSetting().getQuest(qid);
			int prog = getQuestProgress(qid);
			if(isPluralEpisode(qid)){
				int[][] arg = (int[][])qd.arg;
				for(int i=0; i<arg.length; i++){
					if(arg[i][1]-1<=prog && arg[i][2]>=prog) return i;
				}
				return -1;
			}
			return prog/getUnitProgress(qid);
		}

		/**
		 * Returns the id of the first purchasable quest the user is currently challenging, or -1.
		 */
		public int hasPurchasableQuest(){
			GameSetting set = GameSetting.getSetting();
			for(int i=0; i<set.questbuy.length; i++){
				QuestBuyData q = set.getQuestBuyData(i);
				if(q!=null && hasQuest(q.id)) return q.id;
			}
			return -1;
		}

		public int getWantedLevel(){
			return ud.guardian.wantedlevel;
		}

		public boolean isDemo(){return GetAmped2.getAmped2().demo;}
		
		public int getPlayTimeRate(){
			if (GetAmped2.getAmped2() == null)return 0;
			return GetAmped2.getAmped2().getPlayTimeRate();
		}
		
		public void writeLogCache(String s){
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2!=null) ga2.writeLogCache(s);
		}
		
		public void writeGguardianData(){writeData("write_mydata", ud.guardian);}
		public void writeFlags(){writeData("write_mydata", ud.talkflags);}
		/**
		 * Both writers send the same "write_mydata" command with different payloads. It does
		 * nothing without a client, and failures are only printed.
		 */
		private void writeData(String cmd, Object arg){
			if(GetAmped2.getAmped2()==null) return;
			try{GetAmped2.getAmped2().command(cmd, arg);
			}catch(Exception e){e.printStackTrace();}
		}
		public void checkFlags(){
			TalkScript.checkFlags(ud.talkflags);
		}
	}

}
