/*
 * Runs a stage server through a loop of guardian matching room, episode play and return to the
 * room. startMatchingRoom installs GuardianMatchingTask. Its startGame copies the player entries,
 * fresh records, the master id and the position table into this object's fields, then starts an
 * EpisodeStageTask whose rule is picked by episode kind. At gameset that task settles weapon use
 * and items, and calcAndSendRecord rewards each player; nextStage then reopens the room.
 * invokeEpisode instead installs EpisodeSuspendTask, which gives out per-player HMAC keys and
 * applies a client-reported reward only if it passes checks. Episode ids carry flag bits above
 * 0x3fffffff, which are masked off before any episode array is indexed.
 */
package ga2.stage.task;

import ga2.data.GuardianData;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserQuest;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.ganl.GA2Tracker;
import ga2.server.ChannelingServerConnector;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.CoreRule;
import ga2.stage.DefenseRule;
import ga2.stage.DungeonRule;
import ga2.stage.DungeonTimeAttackRule;
import ga2.stage.GuardianRecord;
import ga2.stage.GuardianReward;
import ga2.stage.GuardianRule;
import ga2.stage.MassBusterRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerRecord;
import ga2.stage.Stage;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.InvokeGameEvent;
import ga2.stage.event.MatchingEvent;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import raldelin.geom.Position;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class GuardianTaskChain
{
	/**
	 * Episode and dungeon definitions, indexed by masked episode id; also supplies the
	 * matching-room settings.
	 */
	GuardianData data;
	StageServer server;

	/**
	 * Set to 0 while matching, 1 while an episode runs on the server and 2 while suspended for a
	 * client-run episode.
	 */
	int mode;

    /**
     * playernum, record and entry are filled together in GuardianMatchingTask.startGame, and
     * record[i] belongs to entry[i].
     */
    int playernum;
    PlayerRecord[] record;
	StageServerPlayerEntry[] entry;
	
	/**
	 * Last positions, kept across an episode so the next matching room can put players back where
	 * they stood.
	 */
	Inttable backuppos;
	/**
	 * Entry id of the master at game start; used to find the master's items, quest and presence at
	 * reward time.
	 */
	int lastmaster;
	
	/**
	 * May carry the 0x40000000 flag, so it is masked with 0x3fffffff before indexing episodes.
	 */
	int t_currentepisode;
	int[] t_episodelist;
	MatchingRoomServerTask.Member t_master;

	boolean invokeserver;
	/**
	 * True when the setting's language is "kr"; it skips the absent-master check in
	 * calcAndSendRecord.
	 */
	boolean noexistmasterreward;
	/**
	 * Recomputed on each calcAndSendRecord; while true, no player is credited with completion.
	 */
	boolean allsameaddr;
	
	public GuardianTaskChain(StageServer stage, GuardianData guardian)
	{
		server=stage;
		data=guardian;
		noexistmasterreward=GameSetting.getSetting().isLanguage("kr");
	}
	
	public void invokeServer(boolean b)
	{
		this.invokeserver=b;
	}
	
	/**
	 * A negative eid keeps the stage's current episode. The stage setup is sent after the task is
	 * installed, so clients receive the matching-room setup.
	 */
	public void startMatchingRoom(int eid)
	{
		mode=0;
		GuardianMatchingTask t=new GuardianMatchingTask();
		server.setTask(t);
		if(eid>=0)
		{
			server.getStage().setCurrentEpisode(eid,true);
		}
		server.sendStageSetup();
	}

	public void startMatchingRoom()
	{
		startMatchingRoom(-1);
	}
	
	/**
	 * The master's items go to the rule before the task is installed, and rule.setup runs only
	 * after the stage setup has been sent. The constructor reads entry and lastmaster, so
	 * GuardianMatchingTask.startGame must have filled them.
	 */
	public void startEpisode(int ei)
	{
		mode=1;
		EpisodeStageTask t=new EpisodeStageTask(ei,playernum);
		if(entry!=null)
		{
			for(int i=0;i<entry.length;i++)
			{
				if(entry[i].getEntryID()==lastmaster)
				{
					UserData ud=entry[i].getUserData();
					t.rule.setMasterItemInfo(lastmaster,ud.items);
					break;
				}
			}
		}
		server.setTask(t);
		server.sendStageSetup();
		t.rule.setup();
	}

	/**
	 * Only the player at index 0 gets the invoke event, and the suspend task then waits for that
	 * client's result events.
	 */
	public void invokeEpisode(int ei)
	{
		mode=2;
		InvokeGameEvent e=InvokeGameEvent.create(new Integer(ei));
		server.playerEntryAt(0).sendToClient(e);
		EpisodeSuspendTask t=new EpisodeSuspendTask(server.playerEntryAt(0));
		server.setTask(t);
	}

	/**
	 * Adds each player's weapon use from the model's rec to its record and deducts it from user
	 * data; a missing rec counts as zero. A failure for one player is swallowed so the rest are
	 * still processed.
	 */
	void decWeapon()
	{
		for(int l=0;l<playernum;l++)
		{
			try
			{
				PlayerModel player=entry[l].getPlayerModel();
				int wpused=player.rec==null?0:player.rec.wpused;
				entry[l].getUserData().decWeapon(wpused);
				record[l].wpused+=wpused;
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Result is false unless noreward_sameaddr is on, version is non-negative and there is more
	 * than one player; otherwise entry[0] compares all players' user info.
	 */
	public void getAllSameAddr()
	{
		if(!GameSetting.getSetting().noreward_sameaddr || GameSetting.getSetting().version<0 || playernum==1){
			allsameaddr=false;
			return;
		}
		UserInfo[] ui=new UserInfo[playernum];
		for(int l=0;l<playernum;l++)
		{
			ui[l]=new UserInfo();
			ui[l]=entry[l].getPlayerModel().getUserInfo();
		}
		this.allsameaddr=entry[0].isAllSameAddr(ui);
	}

	/**
	 * Marks the shared record type 2 when the master's entry is in state -1 or 3, unless
	 * noexistmasterreward is set. With two or more players the flag bits are cleared, e.g.
	 * 0x40000005 becomes 5, while a solo run keeps them. Players in state -1 or 3 are skipped, and
	 * a failure for one player is printed without stopping the rest.
	 */
	void calcAndSendRecord(int ei,GuardianRecord guardianRecord)
	{
		StageServerRunner runner=server.getStageServerRunner();
		
		getAllSameAddr();
		
		if(!noexistmasterreward){
			for(int i=0;i<playernum;i++){
				StageServerPlayerEntry e=entry[i];
				if(e.getEntryID()==lastmaster){
					if(e.getState()==-1 || e.getState()==3){
						guardianRecord.type=2;
					}
					break;
				}
			}
		}
		if(playernum>1){
			ei&=0x3fffffff;
		}
		for(int i=0;i<playernum;i++)
		{
			StageServerPlayerEntry e=entry[i];
			if(e.getState()==-1 || e.getState()==3){
				continue;
			}

			try
			{
				if(!allsameaddr){
					//キャラをマスターにしたらマスタークエスト進行
					guardianRecord.wpused=record[i].wpused;
					e.completeGuardian(ei,guardianRecord,e.getEntryID()==lastmaster);
					if(runner!=null)
					{
						// The entry is written back through the runner when there is one, and then
						// the reward that completeGuardian set on it is sent.
						runner.writeBackPlayerEntry(e);
					}
					e.sendToClient(BasicAmpedEvent.create(-1,89,e.reward));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Matching room for 1 to 4 players, built from data.matching. It reuses backuppos and prefers
	 * lastmaster as master.
	 */
	class GuardianMatchingTask extends MatchingRoomServerTask
	{
		public GuardianMatchingTask()
		{
			super(data.matching,false,1,4,null);
			bgmid="mission";
			stagemode=6;
			setLastPosTable(backuppos);
			defaultmaster=lastmaster;
		}
		
		/**
		 * Splits entries into all and out, where out holds those in state -1 or 3; a departed
		 * default master is dropped. Players with a stored position are rebuilt as members, and
		 * the rest go through playerLogined. Departed players are then logged out and told so. If
		 * there is no judge, defaultmaster is kept when present; otherwise the first member
		 * becomes master.
		 */
		public void startTask()
		{
			int n=server.getPlayerEntryNum();
			StageServerPlayerEntry[] all=new StageServerPlayerEntry[n];
			StageServerPlayerEntry[] out=new StageServerPlayerEntry[n];
			int anum=0;
			int outnum=0;
			
			for(int l=0;l<n;l++)
			{
				StageServerPlayerEntry e=server.playerEntryAt(l);
				switch(e.getState())
				{
				case -1:
				case 3:
					if(e.getEntryID()==defaultmaster)
					{
						defaultmaster=-1;
					}
					out[outnum++]=e;
					break;
				}
				all[anum++]=e;
			}
			initTask();
			// This pass counts positioned players into num. The pass below rewrites the same slots
			// from index 0 through mn, in the same order, after applying group and position.
			for(int l=0;l<anum;l++)
			{
				StageServerPlayerEntry e=server.playerEntryAt(l);
				Position p=lastpos==null?null:(Position)lastpos.get(e.getEntryID());
				if(p!=null)
				{
					if(formula && judge==null && e.group==11)
					{
						continue;
					}
					member[num++]=new Member(e);
				}
			}

			int mn=0;
			for(int l=0;l<anum;l++)
			{
				StageServerPlayerEntry e=all[l];
				int idx=getMemberIndex(e.getUserInfo().useridhash);
				if(idx!=-1)
				{
					// Random-team members outside groups 10 and 11 are moved into group 10.
					if(isteam && isrndteam[idx])
					{
						if(e.group!=10 && e.group!=11)
						{
							e.group=10;
						}
					}
				}
				Position p=lastpos==null?null:(Position)lastpos.get(e.getEntryID());
				if(p!=null)
				{
					e.getPlayerModel().setGroup(e.group);
					e.getPlayerModel().setPosition(p);

					if(e instanceof StageServerPlayerEntry.Debug || e instanceof StageServerPlayerEntry.StressTest)
					{
						e.getPlayerModel().sendVanish(true);
					}
					// In formula mode the first group-11 player becomes the judge and also the
					// master.
					if(formula && judge==null && e.group==11)
					{
						Member m=judge=new Member(e);
						changeMaster(m);
					}
					else
					{
						Member m=member[mn++]=new Member(e);
						// When the rebuilt member is master, the current episode and room info are
						// resent to everyone.
						if(m.isMaster())
						{
							server.sendEventToAll(MatchingEvent.create_3(-1,33,server.getStage().currentepisode));
							server.sendEventToAll(MatchingEvent.create_4(-1,35,server.getStage().roominfo));
						}
					}
				}
				else
				{
					playerLogined(e);
				}
			}

			for(int l=0;l<outnum;l++){
				// Each logout, notice and flush runs while holding the server's monitor.
				synchronized(server){
					playerLogouted(out[l]);
					out[l].sendToClient(BasicAmpedEvent.create(-1,106,1));
					out[l].flushEvents(0);
				}
			}
			if(judge==null){
				Member m=null;
				// Only a positive defaultmaster is restored; otherwise the first member takes over
				// and becomes the new default.
				if(defaultmaster>0 && (m=getMember(defaultmaster))!=null){
					changeMaster(m);
				}else if(num>0){
					changeMaster(m=member[0]);
					defaultmaster=m.entry.getEntryID();
				}
			}
		}
		
		/**
		 * The snapshot of positions, master, entries and records must come before startEpisode,
		 * because the EpisodeStageTask constructor reads entry and lastmaster. An undefined
		 * episode, or one that is not a dungeon and has no enemy list, is swapped for the first
		 * entry of t_episodelist. The master must own the episode, or have beaten it when
		 * pastquests is on; otherwise IllegalStateException ends the start.
		 */
		void startGame()
		{
			server.stageStateChanged(3);
			backuppos=getLastPosTable();
			lastmaster=master.entry.getEntryID();
			playernum=server.getPlayerEntryNum();
			record=new PlayerRecord[playernum];
			entry=new StageServerPlayerEntry[playernum];
			for(int l=0;l<playernum;l++)
			{
				entry[l]=server.playerEntryAt(l);
				record[l]=new PlayerRecord();
				record[l].clear();
				record[l].entryid=entry[l].getEntryID();
			}
			super.startGame();
			GuardianData.Episode[] episode=GameSetting.getSetting().getGuardian().episode;
			GuardianData.Episode ep=episode[t_currentepisode&0x3fffffff];
			Member m=getMaster();
			UserGuardianData d=null;
			if(m!=null && m.entry!=null){
				d=m.entry.getUserGuardian();
			}
			if(ep==null || (ep.kind!=3 && ep.enemylist==null))
			{
				if(t_episodelist==null && d!=null)
				{
					t_episodelist=d.episodelist;
				}
				// t_episodelist must be non-null and non-empty here, or this line throws.
				t_currentepisode=t_episodelist[0];
				System.out.println((ep==null?"存在しない":"未完成の")+"エピソードが選択されたため１個目のエピソードに変更しました");
				
				ep=episode[(t_currentepisode&0x3fffffff)];
			}
			if(d!=null && !d.hasEpisode(t_currentepisode&0x3fffffff) && 
					(!GameSetting.getSetting().pastquests || !d.hasBeatenEpisodes(t_currentepisode&0x3fffffff))){
				System.out.println("not has episode : t_currentepisode = " + t_currentepisode + ", name = " + m.pm.getName());
				throw new IllegalStateException("not has episode");
			}
			boolean invoke=invokeserver;
			if(ep.kind==3 || ep.kind == 4){
				invoke=false;
			}
			invoke=false;
			// invokeEpisode is taken only when invoke is true, there is a single player and no
			// viewers; otherwise the episode runs on the server.
			if(playernum==1 && invoke && server.getViewersNum()==0)
			{
				invokeEpisode(t_currentepisode);
			}
			else
			{
				startEpisode(t_currentepisode);
			}
		}

		/**
		 * Newcomers get group 4 before the superclass handles the login. The episode list is then
		 * refreshed in case the newcomer is master.
		 */
		public void playerLogined(StageServerPlayerEntry e)
		{
			e.group=4;
			super.playerLogined(e);
			updateEpisodeList(getMember(e));
		}

		/**
		 * Ignored once state reaches 4. For subid 33 with an int array, [0] is the episode and [1]
		 * the player cap, and a cap outside 1..4 is rejected: {7,5} is dropped. The stage
		 * normalises the episode, the result is broadcast, and that episode's mustEntry and
		 * maxEntry become the start condition. Subid 35 checks maxnum the same way, then notifies
		 * the runner and broadcasts the stage's stored room info. Both still reach the superclass.
		 */
		public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me)
		{
			if(state>=4)
			{
				return;
			}
			switch(me.subid)
			{
			case 33:
			{
				if(me.args!=null && me.args.length>0 && me.args[0] instanceof int[])
				{
					int[] param=(int[])me.args[0];
					if(param.length>1 && (param[1]<1 || param[1]>4))
					{
						System.out.println("processMatchingEvent ERR_GAME_ILLEGAL_MAXPLAYERS"+
								" maxnum:"+param[1]+" master:"+e.getUserData().userid);
						return;
					}
					me.argi=param[0];
					me.args=null;
				}
				me.entry=null;
				me.srcid=-1;
				server.getStage().setCurrentEpisode(me.argi);
				t_currentepisode=server.getStage().currentepisode;
				me.argi=t_currentepisode;
				server.sendEventToAll(me);
				GuardianData.Episode ep=GameSetting.getSetting().getGuardian().episode[t_currentepisode&0x3fffffff];
				if(ep!=null)
				{
					setStartPlayerCondition(ep.mustEntry,ep.maxEntry);
				}
			}break;
			case 35:
			{
				me.entry=null;
				me.srcid=-1;
				GameRoomInfo gri=(GameRoomInfo)me.args[0];
				if(gri.maxnum<1 || gri.maxnum>4)
				{
					System.out.println("processMatchingEvent ERR_GAME_ILLEGAL_MAXPLAYERS"+
							" maxnum:"+gri.maxnum+" master:"+e.getUserData().userid);
					return;
				}
				server.getStageServerRunner().stageInfoChanged(server,gri);
				server.getStage().setGameRoomInfo(gri);
				me.args[0]=server.getStage().roominfo;
				server.sendEventToAll(me);
			}break;
			}
			super.processMatchingEvent(e,me);
		}

		/**
		 * Room info grade and master are updated when room info exists, then the superclass
		 * switches master, then the new master's episode list is published.
		 */
		void changeMaster(Member m)
		{
			if(server.roominfo!=null)
			{
				server.roominfo.setGrade(m.entry.getUserInfo());
				server.roominfo.changeMaster(m.entry.getEntryID());
			}
			super.changeMaster(m);
			updateEpisodeList(m);
		}
		/**
		 * Acts only for the master. If the list has no defined kind-0 episode, extractEpisodeList
		 * rebuilds it. When the current episode is nonzero and the master changed, the episode
		 * becomes the top one of the same kind from the new list, or kind 0 if undefined, plus the
		 * 0x40000000 flag when talkflag 0 is set.
		 */
		void updateEpisodeList(Member m)
		{
			if(m==null || !m.isMaster())
			{
				return;
			}
			UserGuardianData d=m.entry.getUserGuardian();
			int count=0;
			// The loop breaks on the first match, so count ends as 0 or 1.
			for(int i=0;i<d.episodelist.length;i++){
				if(d.episodelist[i]>=0 && !(data.episode[d.episodelist[i]]==null) && data.episode[d.episodelist[i]].kind==0){
					count++;
					break;
				}
			}
			if(count==0){
				m.entry.extractEpisodeList();
				d=m.entry.getUserGuardian();
			}
			server.getStage().episodelist=d.episodelist;
			// ep is read before any change to the current episode, so the start condition below
			// comes from the previous episode.
			GuardianData.Episode ep=GameSetting.getSetting().getGuardian().episode[t_currentepisode&0x3fffffff];
			if(t_currentepisode!=0 && t_master!=m){
				int epid;
				if(ep==null){
					epid=data.getTopEpisode(0,d.episodelist);
				}else{
					epid=data.getTopEpisode(ep.kind,d.episodelist);
				}
				server.getStage().setCurrentEpisode(epid|(m.entry.getUserData().talkflags.getFlag(0)?
						0x40000000:0));
			}
			server.sendEventToAll(MatchingEvent.create_4(m.entry.getPlayerModel().getID(),
					19,d.episodelist));
			t_episodelist=server.getStage().episodelist;
			t_currentepisode=server.getStage().currentepisode;
			t_master=m;
			if(ep!=null)
			{
				setStartPlayerCondition(ep.mustEntry,ep.maxEntry);
			}
		}
	}

	/**
	 * Rule by kind: 3 uses a time-attack or floor-based dungeon rule, 4 core, 6 mass buster and 8
	 * defense. Any other kind gets a GuardianRule holding the master's quest.
	 */
	public class EpisodeStageTask extends GameServerTask
	{
		public GuardianRule rule;
		
		GuardianData.Episode episode;
		int episodeid;
		
		EpisodeStageTask(int ei,int playerNum)
		{
			// The superclass gets the masked episode's stage, while episodeid keeps the flag bits
			// for later checks.
			super(data.episode[ei&0x3fffffff].stage,playerNum);
			episodeid=ei;
			ei&=0x3fffffff;
			
			episode=data.episode[ei];
			switch(episode.kind)
			{
			case 3:
				if(episode.isDungeonTimeAttack())
				{
					rule=new DungeonTimeAttackRule(ei,episode);
					break;
				}
				{
					int dungeonid=episode.getDungeonID();
					int floorid=episode.getStartFloor();
					// The start floor's stageid selects the dungeon stage, which replaces the
					// stage data passed to the superclass.
					int stageid=data.dungeon[dungeonid].floor[floorid].stageid;
					stagedata=data.dungeon[dungeonid].stage[stageid].stage;
					rule=new DungeonRule(ei,episode,floorid);
				}
				break;
			case 4:
				rule=new CoreRule(ei,episode);
				break;
			case 6:
				rule=new MassBusterRule(ei,episode);
				break;
			case 8:
				rule=new DefenseRule(ei,episode);
				break;
			default:
				{
					// If no entry matches lastmaster, quest stays null.
					StageServerPlayerEntry masterentry=null;
					for(int i=0;i<playernum;i++)
					{
						if(entry[i].getEntryID()==lastmaster)
						{
							masterentry=entry[i];
							break;
						}
					}
					UserQuest quest=null;
					if(masterentry!=null)
					{
						quest=masterentry.getUserData().quest;
					}
					rule=new GuardianRule(ei,episode,quest);
			        break;
				}
			}
			bgmid=episode.bgm1;
		}
		
		/**
		 * Sets the rule's start time, stage mode 7, the episode list and the current episode, then
		 * vanishes the players. Without the 0x40000000 flag, kinds 0 and 8 charge megaforce at
		 * episode rank, and kind 7 also passes a removal list from guardnpc.
		 */
		public void startTask()
		{
			super.startTask();
			Stage s=server.getStage();
			rule.updataStartTime();
			s.setStageRule(rule);
			s.setStageMode(7);
			s.episodelist=t_episodelist;
			s.setCurrentEpisode(episodeid);

			AmpedModel[] m=s.getPlayers();
			// Stops at the first null slot in the player array.
			for(int i=0;i<m.length && m[i]!=null;i++)
			{
				((PlayerModel)m[i]).sendVanish(true);
			}
			if(episode.kind==0 || episode.kind==8)
			{
				if((episodeid&0x40000000)==0)
				{
					server.chargeMegaForceMembers(episode.rank);
				}
			}
			else if(episode.kind==7)
			{
				if((episodeid&0x40000000)==0)
				{
					server.chargeMegaForceMembers(episode.rank,GameSetting.getSetting().getGuardian().getRemoveNpcList(episode.guardnpc));
				}
			}
		}

		/**
		 * Used after a stage move: it counts the move and adds play time instead of resetting the
		 * start time. Only kinds 0 and 7 charge megaforce here, with extra flags.
		 */
		public void startTask_move()
		{
			super.startTask();
			Stage s=server.getStage();
			rule.stageMoveCount++;
			rule.addPlayTime(false);
			s.setStageRule(rule);
			s.setStageMode(7);
			s.episodelist=t_episodelist;
			s.setCurrentEpisode(episodeid);
			
			AmpedModel[] m=s.getPlayers();
			for(int i=0;i<m.length && m[i]!=null;i++)
			{
				((PlayerModel)m[i]).sendVanish(true);
			}
			
			if(episode.kind == 0)
			{
				if((episodeid&0x40000000)==0)
				{
					server.chargeMegaForceMembers(episode.rank,true);
				}
			}
			else if(episode.kind==7)
			{
				if((episodeid&0x40000000)==0)
				{
					server.chargeMegaForceMembers(episode.rank,null,true,true);
				}
			}
		}
		
		/**
		 * In phase 0 the start check runs; in any later phase the player gets event 104 and the
		 * shared HP is resent.
		 */
		public void playerGameReady(StageServerPlayerEntry e)
		{
			switch(phase)
			{
			case 0:
				chackStartGame();
				break;
			default:
				e.sendBasicToClient(104);
				rule.sendSharedHP(true);
				break;
			}
		}

		void startGame()
		{
			super.startGame();
			rule.sendSharedHP(true);
			if(entry!=null)
			{
				for(int l=0;l<entry.length;l++)
				{
					StageServerPlayerEntry e=entry[l];
					if(!(e==null))
					{
						GA2Tracker.guardianTracking(e.getUserInfo(), episode.kind,
								episodeid);
					}
				}
			}
		}
		
		/**
		 * Sets phase 3 and a delay by kind. For kind 1 with pickedKey 200, 15000 + 200*5 = 16000.
		 * Kind 3 settles dungeon weapon use with reset. Other kinds use 15000 when rec.type is 0
		 * and 7000 otherwise. Rewards are computed last.
		 */
		public void gameset()
		{
			phase=3;
			int nextTime;
			switch(episode.kind)
			{
			case 1:
				nextTime=15000+(rule.pickedKey()*5);
				break;
			case 2:
				nextTime=15000;
				break;
			case 3:
				decWeapon(true);
				server.savePlayersGetItem();
				nextTime=8000;
				break;
			case 4:
				server.savePlayersGetItem();
				nextTime=15000;
				break;
			default:
				server.savePlayersGetItem();
				nextTime=rule.rec.type==0?15000:7000;
				break;
			}
			setNextTime(nextTime);
			calcAndSendRecord(episodeid,rule.rec);
		}
		/**
		 * Returns to the matching room, which reuses backuppos and lastmaster.
		 */
		public void nextStage()
		{
			super.nextStage();
			server.stageStateChanged(0);
			startMatchingRoom();
		}
		
		/**
		 * Under dungeon rules a player's use goes to the rule only while the equipped weapon in
		 * user info matches the model's wpid. reset zeroes the counter so a later call does not
		 * count it again. Other rules go to the outer decWeapon.
		 */
		void decWeapon(boolean reset)
		{
			if(rule instanceof DungeonRule || rule instanceof DungeonTimeAttackRule)
			{
				for(int l=0;l<playernum;l++)
				{
					try
					{
						PlayerModel player=entry[l].getPlayerModel();
						if(player.rec==null)
						{
							continue;
						}
						int wpused=player.rec.wpused;
						if(reset)
						{
							player.rec.wpused=0;
						}
						if(entry[l].getUserInfo().weapon==player.wpid)
						{
							rule.decWeapon(player.getEntryID(),player.wpid,wpused);
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				GuardianTaskChain.this.decWeapon();
			}
		}
		/**
		 * Tallies weapons without reset and saves repop info unless recovering. It then resets
		 * groups, swaps stage data (the dungeon advances a floor), restarts the task and stage and
		 * sends setup 102. Controls and the time limit are reset, shared HP is resent for dungeon
		 * and core, and every entry goes to state 2, locked.
		 */
		public void moveStage(Object stageData,boolean recovery) throws Exception
		{
			decWeapon(false);
			if(!recovery)
			{
				if(episode.kind==7)
				{
					server.saveRepopPlayersInfo(true);
				}
				else
				{
					server.saveRepopPlayersInfo();
				}
			}
			server.getStage().initGroupMap();
			stagedata=stageData;
			if(rule instanceof DungeonRule)
			{
				DungeonRule drule=(DungeonRule)rule;
				drule.moveFloor();
				stagedata=drule.sd.stage;
				server.savePlayersGetItem();
			}
			else if(rule instanceof CoreRule || rule instanceof DungeonTimeAttackRule)
			{
				server.savePlayersGetItem();
			}
			startTask_move();
			server.getStage().startStage();
			server.sendStageSetup(102);
			server.getStage().setControllable(false);
			server.getStage().setTimeLimit(getTimeLimit());
			if(rule instanceof DungeonRule || rule instanceof DungeonTimeAttackRule || rule instanceof CoreRule)
			{
				rule.sendSharedHP();
				server.sendRepopStatusModifiers();
			}
			int num=server.getPlayerEntryNum();
			for(int l=0;l<num;l++)
			{
				StageServerPlayerEntry e=server.playerEntryAt(l);
				e.setState(2);
				e.getPlayerModel().sendLock();
			}
		}
		
		/**
		 * Voice chat is dropped after the superclass handles the logout.
		 */
		public void playerLogouted(StageServerPlayerEntry e)
		{
			super.playerLogouted(e);
			server.removeVoiceChatPlayer(e);
		}
		
		public void playerDown(StageServerPlayerEntry e)
		{
			super.playerDown(e);
			server.removeVoiceChatPlayer(e);
		}
		
		/**
		 * 110 applies an equipment change in a dungeon and tracks it, and 111 handles the dungeon
		 * shop. Every event is still forwarded to the superclass.
		 */
		public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me)
		{
			switch(me.subid)
			{
			case 110:
				if(rule instanceof DungeonRule)
				{
					UserInfo ui=(UserInfo)me.args[0];
					((DungeonRule)rule).processChangeEquip(e,ui);
					GA2Tracker.guardianTracking(ui, episode.kind, episodeid);
				}break;
			case 111:
				if(rule instanceof DungeonRule)
				{
					((DungeonRule)rule).processDungeonShop(e,me.args[0]);
				}break;
			}
			super.processMatchingEvent(e,me);
		}
		
		/**
		 * The episode limit is scaled by 1000, e.g. 300 becomes 300000; zero falls back to the
		 * superclass.
		 */
		int getTimeLimit()
		{
			return episode!=null && episode.timelimit!=0?episode.timelimit*1000:super.getTimeLimit();
		}
	}

	/**
	 * Resets and suspends the stage while one client runs the episode. Logins and logouts are
	 * refused, and relayStart passes event 163 to the invoking player.
	 */
	class EpisodeSuspendTask extends StageServerTask
	{
		StageServerPlayerEntry servere;

		EpisodeSuspendTask(StageServerPlayerEntry e)
		{
			servere=e;
		}
		public void startTask(){
			rewardkeytable.clear();
			server.resetStage();
			server.getStage().setSuspend(true);
		}
		public void endTask(){};
		public void updateTask(){};
		public void playerLoginTest(int userhash) throws AmpedException
		{
			throw new IllegalStateException("can not login");
		}
		public boolean relayStart(int userid)
		{
			BasicAmpedEvent e=BasicAmpedEvent.create(userid,163);
			System.out.println("servere "+servere+" ");
			servere.sendToClient(e);
			servere.flushEvents(0);
			return true;
		}
		public void playerLogined(StageServerPlayerEntry e){}
		public void playerLogoutTest(StageServerPlayerEntry e){
			throw new IllegalStateException("can not login");
		}
		public void playerLogouted(StageServerPlayerEntry e){}
		public void playerDown(StageServerPlayerEntry e){}
		public void playerGameReady(StageServerPlayerEntry e){}
		public void gameset(){}
		public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me)
		{
			switch(me.subid)
			{
			case 101:{
				processInvokeGameSet(e,RaldelinUtil.argi(me.args,0),(Inttable)RaldelinUtil.argv(me.args,1));
				}break;
			case 102:{
				processInvokeRewardKey(e,me.argi);
				}break;
			}
		}
		/**
		 * Keyed by (hash+41)*useridhash, e.g. hash 1 and useridhash 3 give 126. Store and lookup
		 * use the same int arithmetic, so any wraparound matches on both sides.
		 */
		private final Inttable rewardkeytable=new Inttable();
		/**
		 * Creates a fresh random 256-byte HMAC-MD5 key for each request. A repeat request with the
		 * same hash replaces the stored key.
		 */
		private void processInvokeRewardKey(StageServerPlayerEntry e,int hash)
		{
			SecureRandom rnd=new SecureRandom();
			byte[] keyBytes=new byte[256];
			rnd.nextBytes(keyBytes);
			Key key=new SecretKeySpec(keyBytes,"HmacMD5");
			rewardkeytable.put((hash+41)*e.getUserInfo().useridhash,key);
			e.sendToClient(
				BasicAmpedEvent.create(-1,147,key));
		}
		/**
		 * Runs only with a runner. The reporting player's key is removed, so it serves one report
		 * and checks every target's reward. Each entry's reward is looked up by entry id and
		 * assigned even when null. A failed check disposes that target, and the room reopens in
		 * every case.
		 */
		private void processInvokeGameSet(StageServerPlayerEntry e,int hash,
				Inttable rewardtable)
		{
			StageServerRunner runner=server.getStageServerRunner();
			if(runner!=null)
			{
				Key key=(Key)rewardkeytable.remove((hash+41)*e.getUserInfo().useridhash);
				for(int l=0;l<server.getPlayerEntryNum();l++)
				{
					StageServerPlayerEntry target=server.playerEntryAt(l);
					if(target!=null)
					{
						GuardianReward gr=(GuardianReward)rewardtable.get(target.getEntryID());
						target.reward=gr;
						if(gr!=null)
						{
							try
							{
								// reject rewards that are implausibly high or fail the HMAC check
								if(gr.getscore+gr.bonus>=15000 || gr.gamemoney>=1500)
								{
									throw new AmpedException(240,
											"Fatal Error : Cheat??????  "+target.getUserData().userid+
											" sc:"+gr.getscore+" bo:"+gr.bonus+" gm:"+gr.gamemoney);
								}
								if(key==null || gr.hmac==null || !Arrays.equals(gr.hmac,gr.generateHmac(key)))
								{
									throw new AmpedException(240,
											"Fatal Error : Cheat2?????  "+target.getUserData().userid+
											" sc:"+gr.getscore+" bo:"+gr.bonus+" gm:"+gr.gamemoney);
								}
								
								// The entry is written back before the reward changes below are
								// applied to its user data.
								runner.writeBackPlayerEntry(target);
								
								UserData ud=target.getUserData();
								// When addScore reports true, an IDC user's new rank index is sent
								// to the channeling server.
								if(ud.addScore(gr.getscore+gr.bonus))
								{
									GameSetting gs=GameSetting.getSetting();
									if(GameSetting.isIDCUid(ud.userid))
									{
										ChannelingServerConnector csc=new ChannelingServerConnector();
										csc.sendEvent(ud.userid,3,
												gs.rank.rankIndexOf(ud.info.score));
									}
								}
								ud.items.addGameMoney(gr.gamemoney);
								if(gr.winitems!=null)
								{
									for(int j=0;j<gr.winitems.length;j++)
									{
										// An item that cannot be added is skipped without stopping
										// the others.
										try
										{
											ud.items.addItem(gr.winitems[j]);
										}
										catch(AmpedException addEx){}
									}
								}
								if(gr.getitems!=null)
								{
					                for(int i=0;i<gr.getitems.length;i++)
					                {
					                	try
					                	{
					                		ud.items.addItem(gr.getitems[i]);
					                	}
					                	catch(AmpedException addEx){}
					                }
								}
								ud.decWeapon(gr.wpused);
								// Deducts items according to the reported continue count.
								ud.decItems(15,
										23,gr.continueCount);
								if(gr.newquest!=null)
								{
									ud.quest=gr.newquest;
								}
								if(gr.episodelist!=null)
								{
									updateEpisodeList(target,gr);
								}
							}
							catch(AmpedException ex)
							{
								ex.printStackTrace();
								target.dispose();
							}
						}
					}
				}
			}
			server.stageStateChanged(0);
			startMatchingRoom();
		}
		/**
		 * Installs the reported list on the player and the stage. The current episode becomes the
		 * top episode of the played episode's kind, or kind 0 if that episode is undefined, with
		 * the 0x40000000 flag when gr.ones is set.
		 */
		void updateEpisodeList(StageServerPlayerEntry e,GuardianReward gr)
		{
			int[] eplist=gr.episodelist;
			if(eplist==null)
			{
				return;
			}
			e.getUserGuardian().episodelist=eplist;
			server.getStage().episodelist=eplist;
			GuardianData.Episode ep=GameSetting.getSetting().getGuardian().
				episode[gr.playepisodeid&0x3fffffff];
			int epid;
			if(ep==null)
			{
				epid=data.getTopEpisode(0,eplist);
			}
			else
			{
				epid=data.getTopEpisode(ep.kind,eplist);
			}
			server.getStage().setCurrentEpisode(epid|(gr.ones?0x40000000:0));
			t_episodelist=server.getStage().episodelist;
			t_currentepisode=server.getStage().currentepisode;
		}
	}
}
