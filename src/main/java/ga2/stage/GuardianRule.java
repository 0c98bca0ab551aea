/*
 * Runs the rules of one guardian episode on the stage server. The constructor builds the enemy
 * roster, the drop list, the secret-enemy list and the enemy gauge from the episode data.
 * processRuleEvent turns stage events (kills, hits, destroyed objects, escapes, continue and
 * give-up) into score, gauge events and speech triggers. updateRule drives a mode state machine
 * from start through main play and an optional continue prompt to game over or clear, where a
 * GuardianRecord is filled and sent. Kills and escapes are appended to the bustered/busteruid
 * arrays, which feed the score, the achievement rate and the record. setup must run before
 * per-player pickups are recorded or read.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.Speach;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.net.UseItemInfo;
import ga2.server.ChannelServerEntry;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.task.GuardianTaskChain;
import ga2.stage.task.InvokedEpisodeTask;
import ga2.stage.task.StageServerTask;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class GuardianRule extends StageRule{
	
	private PlayersData playersData;
	
	/**
	 * Holds one PlayerData per qualifying player, found by a linear search on entry ID.
	 */
	private class PlayersData{
		
		ArrayList players = new ArrayList(); 
		
		public PlayersData(){
		}
		
		public void setup(AmpedModel[] models){
			players.clear();
			
			// The scan stops at the first null slot, so any model after a gap is ignored; every
			// non-null entry before it is cast to PlayerModel.
			for(int i = 0; i < models.length && models[i] != null; i++){
				PlayerModel pm = (PlayerModel)models[i];
				GameSetting.getSetting().println("PlayerData.setup entryid:"+pm.getEntryID()+", group:"+pm.getGroup());
				// Only groups 0 and 4 count as players here, the same groups that the CONTINUE
				// handling treats as players rather than enemies; entry ID 0 is skipped.
				if(pm.getGroup() != 0 && pm.getGroup() != 4) continue;
				if(pm.getEntryID() == 0) continue;
				players.add(new PlayerData(pm));
			}
		}
		
		/**
		 * Returns the first match, or null when no player with that entry ID was set up.
		 */
		public PlayerData getData(int eid){
			for(int i = 0; i < players.size(); i++){
				PlayerData pd = (PlayerData)players.get(i);
				if(pd.eid == eid) return pd;
			}
			return null;
		}		
		
		public class PlayerData{
			int eid;
			
			/**
			 * Created on the first addItems call; keyed by the packed kind/id value built there.
			 */
			Inttable getitems;
			
			public PlayerData(PlayerModel pm){
				eid = pm.getEntryID();
			}
			
			void addItems(ArrayList item){
				if(this.getitems == null) getitems = new Inttable();
				
				for(int l = 0; l < item.size(); l++){
					UserItems.Item add = (UserItems.Item)item.get(l);
					
					// Kinds 22 and 23 are merged per kind whatever their id, and for them the
					// amount is carried in id, so merging adds ids instead of num.
					boolean money = add.kind == 22 || add.kind == 23; 
					
					// Key = kind in the top 8 bits, id in the low 24 bits; e.g. kind 5, id
					// 0x000123 gives 0x05000123, while every kind-22 item shares the key
					// 0x16000000.
					UserItems.Item i = (UserItems.Item)getitems.get((add.kind&0xFF)<<24 | (money?0:(add.id&0xFFFFFF)));
					
					if(i == null){
						getitems.put((add.kind&0xFF)<<24 | (money?0:(add.id&0xFFFFFF)), add);
					}
					else{
						if(money){
							i.id += add.id;
						}
						else{
							i.num += add.num;
						}
					}
				}
				
			}
			
			/**
			 * Returns null before anything has been added; otherwise an array sized to the table
			 * and filled by Inttable.values.
			 */
			UserItems.Item[] getItems(){
				if(this.getitems == null) return null;
				
				UserItems.Item[] i = new UserItems.Item[getitems.size()];
				this.getitems.values(i); 
				return i;
				
			}
			
		} // end of class PlayerData
		
	} // end of class PlayersData
	
	/**
	 * Rule event ids handled by processRuleEvent next to the stage's own ids 0, 1, 10 and 12.
	 */
	public static final int CONTINUE = 16; 
	
	public static final int GIVE_UP = 17;
	
	public ga2.data.GuardianData.Episode ep;
	
	protected boolean gameset;
		
	public int score;
	
	protected int timebonus;
	
	public int maxenemygauge;
	
	/**
	 * Count of used slots in the two parallel arrays below; also the next write index.
	 */
	public int busterednum; 
	/**
	 * Each slot holds the npc id of a killed enemy, or its negated id when it escaped; busteruid
	 * holds the killer's user id hash, or 0. Starts at 100 slots (50000 in limitless episodes) and
	 * grows through adjust_bustered_array.
	 */
	public int[] bustered = new int[100]; 
	public int[] busteruid = new int[100];
	
	private int pickedKey;
	
	public GuardianRecord rec = new GuardianRecord(); 
	
	int enemynum = 0; 
	
	/**
	 * One row per enemy appearance: [0] is the npc id, [1] is 1 for the row getBossInfo treats as
	 * the boss.
	 */
	protected int[][] enemylist;
	
	protected ItemInfo[] dropItemlist;
	
	/**
	 * Cursor into enemylist, advanced by nextEnemyInfo and clamped by pointMoveEnemyInfo.
	 */
	int enemycurs = 0;
	
	private int[] secretEnemylist;
	
	protected Vector3D v = new Vector3D();
	
	public GuardianRule(int id, GuardianData.Episode ep){
		this(id, ep, null);
	}
	
	/**
	 * Fills enemylist and dropItemlist through ep.getEnemyList, which also reports the
	 * secret-enemy count in secretCount[0] (the same array is passed for both count arguments). It
	 * then walks ep.enemylist group by group, with num indexing enemylist rows in step with each
	 * appearance. Secret groups copy their npc ids into secretEnemylist; the other groups add
	 * their NPC bonus to maxenemygauge. Example: a group of two enemies with bonus 10 plus a boss
	 * with bonus 50 gives 70, or 50 in a limitless episode.
	 */
	public GuardianRule(int id, GuardianData.Episode ep, UserQuest masterquest){
		episodeid = id;

		this.ep = ep;
		
		// Replaces a null list on the episode object itself, so later reads of ep.enemylist see an
		// empty array.
		if(this.ep.enemylist == null) ep.enemylist = new GuardianData.EnemyList[0];

		if(this.ep.isLimitlessEpisode()){
			this.bustered = new int[50000];
			this.busteruid = new int[50000];
		}
		
		this.enemynum = this.ep.getEnemyNum();
		this.enemylist = new int[enemynum][2];
		this.dropItemlist = new ItemInfo[enemynum];
		int[] secretCount = new int[1]; 
		this.ep.getEnemyList(this.enemylist, secretCount, this.dropItemlist, secretCount, masterquest);
		if(secretCount[0] > 0) secretEnemylist = new int[secretCount[0]]; 
			
		GameSetting set = GameSetting.getSetting();
		secretCount[0] = 0;
		int num = 0; 
		boolean limitless = ep.isLimitlessEpisode();
		for(int l = 0; l < ep.enemylist.length; l ++){
			// A group whose breakdown is one past the number of cpMaxCount entries is treated as
			// secret.
			if(ep.enemylist[l].breakdown == ep.cpMaxCount.length + 1){
				while(secretCount[0] < ep.enemylist[l].appearnum){
					secretEnemylist[secretCount[0]] = enemylist[num][0];
					num ++;
					secretCount[0] ++;
				}
			}
			else{
				for(int k = 0; k < ep.enemylist[l].appearnum; k ++){
					NPCInfo ni = set.getNPCInfo(enemylist[num][0]);
					//used if limitless enmies
					if(limitless && enemylist[num][1] != 1){
						num ++;
						continue;
					}
					num ++;
					maxenemygauge += ni.bonus;
				}
			}
		}
		
		playtime = 0;
		starttime = 0;
		timebonus = 0;
		stageMoveCount = 0;
		
		setItemInfo(ep.itemInfo, ep.itemInfo_sp);
		
		// When false, useTicket returns without consuming anything.
		this.realtimeuseticket = set.isLanguage("kr");
		
		checkConnectOutPlayerTime = 0;
		
		escapeNPCID = -1;
		// An npc id of -1 marks a free slot in the ally HP table.
		for(int i = 0; i < npcInfo.length; i ++) npcInfo[i][0] = -1;
	}
	
	@Override
	public int getTeamAttack(){
		return 3;
	}
	
	@Override
	public void setStageServer(StageServer ss){
		super.setStageServer(ss);
		
		// Seeds both the stage's current and maximum enemy gauge from the total computed in the
		// constructor.
		this.stage.maxenemygauge = this.stage.enemygauge = this.maxenemygauge; 
	}
	
	int masterid;
	
	int continueTicket;
	
	/**
	 * The continue count is the num of the item with type 15 and id 23, truncated to int, or 0
	 * when the player has none; useTicket consumes the same type and id.
	 */
	public void setMasterItemInfo(int masterid, UserItems items){
		this.masterid = masterid;
		
		UserItems.Item item = items.getItem(15, 23);
		
		this.continueTicket = item == null ? 0 : (int)item.num;
	}
	
	@Override
	public void processRuleEvent(int id, Object src, Object dst){
		// Once the record has been sent, every event is ignored, including CONTINUE and GIVE_UP.
		if(gameset) return; 
		
		int pid;
		PlayerModel pm, d, s; 
		
		switch(id){
		case 0:
			if(!(dst instanceof PlayerModel)) break;
			d = (PlayerModel)dst;
			
			// A downed model in group 5 or 7 with an npc id counts as an enemy kill; any other
			// downed model sets megaforceDown for the speech logic.
			if(d.getNPCID() >= 0 && (d.getGroup() == 5 || d.getGroup() == 7)){
				int uid = 0; 
				
				if(src instanceof PlayerModel){
					s = (PlayerModel)src;
					// A kill by an AI-controlled model is remembered for an ally remark; a kill by
					// a player flags a player kill and credits that player's user id hash.
					if(s.ctr instanceof AiController){
						killEnemyNPCID = s.getNPCID();
					}
					else{
						playerKillEnemy = true;
						uid = s.getUserInfo().useridhash;
					}
				}
				bustered(src, d, uid, d.getNPCID());
			}
			else{
				megaforceDown = true;
			}
			break;
		case 1:
			if(!(dst instanceof PlayerModel)) break;
			d = (PlayerModel)dst;
			
			if(d.getNPCID() >= 0 && (d.getGroup() == 5 || d.getGroup() == 7)){
				pid = -1; 
				if(src instanceof PlayerModel){
					pm = (PlayerModel)src;
					pid = pm.getID();
				}
				attacked(src, d, pid, d.getNPCID());
				
				// A hit adds 1000 and clears the opposite counter; updateSpeach subtracts elapsed
				// time and speaks once a counter reaches 5000, so only a quick run of hits on one
				// side triggers it.
				attackPoint += 1000;
				damagePoint = 0; 
			}
			else{
				damagePoint += 1000;
				attackPoint = 0; 
				
				// Tracks up to three AI-controlled models: [0] npc id, [1] a maximum of
				// npcInfo.HP*10, [2] last seen HP. Slots fill front to back, so an id that is
				// already tracked is always found before the first free slot; a fourth model is
				// not tracked.
				if(d.getNPCID() >= 0 && d.ctr instanceof AiController){
					for(int i = 0; i < npcInfo.length; i ++){
						if(npcInfo[i][0] < 0){
							npcInfo[i][0] = d.getNPCID();
							npcInfo[i][1] = ((AiController)d.ctr).npcInfo.HP * 10;
							npcInfo[i][2] = d.HP;
							break;
						}
						
						if(npcInfo[i][0] == d.getNPCID()){
							
							int max = npcInfo[i][1];
							// Flags the model when its HP crosses below half or below a fifth of
							// the maximum; e.g. max 1000, last HP 600, new HP 450 crosses half
							// (1200 >= 1000 and 900 < 1000).
							if(npcInfo[i][2] * 2 >= max && d.HP * 2 < max) damageNPCID = d.getNPCID();
							if(npcInfo[i][2] * 5 >= max && d.HP * 5 < max) damageNPCID = d.getNPCID();
							npcInfo[i][2] = d.HP;
							break;
						}
					}
				}
				
			}
			break;
		case 10:
			if(!(dst instanceof ItemModel)) break;
			
			ItemModel im = (ItemModel)dst;
			pid = -1; 
			if(src instanceof PlayerModel){
				PlayerModel s2 = (PlayerModel)src; 
				pid = s2.getID();
			}
			busterdObj(src, im, pid);
			
			break;
		case 12:
			if(src instanceof PlayerModel){
				d = (PlayerModel)src;
				// Only group 5 escapes are recorded; a boss escape and a normal escape drive
				// different remarks.
				if(d.getNPCID() >= 0 && d.getGroup() == 5){
					escaped(d.getNPCID());
					if(d.boss) escapeBoss = true;
					else escapeNPCID = d.getNPCID();
				}
			}
			break;
			
		case CONTINUE:
			// Accepted only while the continue prompt is open. mm becomes the master's model, or
			// the first entry's model when the master has no entry.
			if(mode == URM_CONTINUE_CHECK){
				PlayerModel mm = null; 

				int num = server.getPlayerEntryNum();
				for(int i = 0; i < num; i ++){
					pm = server.playerEntryAt(i).player;
					if(pm.getEntryID() == masterid){
						mm = pm;
						break;
					}
					else if(mm == null) mm = pm;
				}

				for(int i = 0; i < stage.getModelNum(); i ++){
					AmpedModel am = stage.modelAt(i);
					if(!(am instanceof PlayerModel)) continue;

					pm = (PlayerModel)am; 
					
					// Models outside groups 0 and 4 are enemies: each living one whose AI has
					// started takes continue damage credited to mm, while player-group models are
					// revived or refilled.
					if(pm.getGroup() != 0 && pm.getGroup() != 4){
						if(!pm.isDead()) if(((AiController)pm.ctr).isStart())  this.continueEnemyDamage(pm, mm);
					}
					else{
						this.continuePlayer(pm);
					}
				}

				if(mm != null) useTicket(mm.getEntryID());
				
				// The local count drops even when useTicket returns early, so the prompt cannot be
				// offered more times than the count read in setMasterItemInfo.
				this.continueTicket --;
				
				mode = URM_CONTINUE;
			}
			else if(mode == URM_CLEAR_WAIT){
				mode = URM_CLEAR;
			}
			break;
			
		case GIVE_UP:
			mode = URM_GAME_OVER;
			break;
		}
		
		// Runs after every accepted event so a death is turned into a prompt or a game over
		// straight away.
		this.checkGameover();
	}	
	
	// チケットを消費する
	void useTicket(int eid){
		if(!this.realtimeuseticket) return; // 即時反映（チケット管理）をしない
		
		if(stage.server == null) return;
		
		StageServerTask t = stage.server.getTask();
		
		if(t instanceof GuardianTaskChain.EpisodeStageTask){
			if(stage.server.getStageServerRunner() == null) return;
			
			if(stage.server.getStageServerRunner().ch == null) return;
			
			ChannelServerEntry e = stage.server.getStageServerRunner().ch.getEntry(eid);
			
			StageServerPlayerEntry pe = stage.server.getPlayerEntry(eid);
			
			if(e == null || pe == null) return;
			
			UseItemInfo item = e.useItem(new UseItemInfo(0, 15, 23, 1));

			e.updateUserData(item);
			
			pe.processUseItemRequest(BasicAmpedEvent.create(-1, 0, item));
		}
		else if(t instanceof InvokedEpisodeTask){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null) return;
			
			StageConnector connector = amped.getStageConnector();
			if(connector == null) return;
			
			Object result; 
			try{
				result = amped.command("use_item", new UseItemInfo(0, 15, 23, 1));

				amped.updateUserData(result);
			}
			catch(Exception ex){
				ex.printStackTrace();
				return;
			}
			
			connector.sendToServer(BasicAmpedEvent.create(connector.getPlayerID(), 126, result));
		}
	}
	
	/**
	 * A dead model is placed back inside the ring, first by placePlayer and, when that still lands
	 * outside, by the stage's popup position; v keeps the old position as scratch. A living model
	 * gets events 34 and 35 carrying its MAXHP and MAXMP.
	 */
	protected void continuePlayer(PlayerModel pm){
		if(pm.isDead()){
			if(!stage.ringContains(pm.pos)){
				v.set(pm.pos);
				stage.placePlayer(pm);
				
				if(!stage.ringContains(pm.pos)){
					pm.pos.set(v);

					pm.pos.set(stage.getPopup(pm, new Position()));

					pm.updateMatrix();
					pm.updateBounds();
				}
			}
			
			pm.sendEvent(PlayerScriptEvent.create(pm, 55));
			
			// AI allies also need their controller restarted after the revive script.
			if(pm.ctr instanceof AiController){
				AiController actr = (AiController)pm.ctr;
				
				actr.restartController();
			}
		}
		else{
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 34, pm.psd.MAXHP));
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 35, pm.psd.MAXMP));
		}
	}
	
	/**
	 * Takes 100 HP per continue, but an immortal NPC stays at 1. The damage goes through stage
	 * rule 0 or 1, the same ids this class handles as kill and hit, so score, gauge and speech
	 * update as for a normal hit.
	 */
	protected void continueEnemyDamage(PlayerModel enemy, PlayerModel master){
		enemy.HP -= 100;
		
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(enemy.npcid);
		if(ni != null && ni.immortal && enemy.HP <= 0) enemy.HP = 1; 
		
		if(enemy.HP <= 0){
			enemy.HP = 0; 
			
			stage.processStageRule(0, master, enemy);
		}
		else{
			stage.processStageRule(1, master, enemy);
		}

		// The attacked event's direction vector points from the master to the enemy.
		v.set(enemy.pos).sub(master.pos);
		
		PlayerAttackedEvent e = PlayerAttackedEvent.create(enemy, 42,
		                                                   enemy.HP, masterid, enemy.getKMethodID("hit_bc2"),
		                                                   v, v, -1, 2, 0);
		enemy.sendEvent(e);
	}
	
	protected void checkGameover(){
		// Once the combined enemy gauge is used up the check is skipped; in limitless episodes
		// only when stage.getAliveCount() is also zero or less.
		if(stage.enemygauge + stage.secretEnemygauge <= 0 && (!ep.isLimitlessEpisode() || stage.getAliveCount()<=0)) return;
		
		if(mode == URM_CONTINUE_CHECK || mode == URM_CONTINUE) return;
		
		// The value 10 and above covers both game-over and clear modes.
		if(mode >= URM_GAME_OVER) return;
		
		if(!isAllPlayerDead()) return;
		
		if(mode == URM_MAIN){
			// A remaining continue opens the prompt with a 15000 deadline instead of ending the
			// game; updateRule ends it when the deadline passes.
			if(this.continueTicket > 0){
				mode = URM_CONTINUE_CHECK;
				this.continueInputWaitTime = time + 15000;
				server.stage.sendEvent(StagePanelEvent.create_2(masterid, 6, continueTicket));
				return;
			}
			mode = URM_GAME_OVER;
		}
		else{
			mode = URM_GAME_OVER;
		}
	}
	
	/**
	 * True also when there are no player entries at all.
	 */
	protected boolean isAllPlayerDead(){
		int num = server.getPlayerEntryNum();
	
		PlayerModel m;
		
		for(int l = 0; l < num; l ++){
			m = server.playerEntryAt(l).player;
				
			if(!m.isDead()) return false;
		}
		
		return true;
	}
	
	/**
	 * Ignored after game over; during the continue prompt the clear waits for the CONTINUE event.
	 */
	void episodeClear(){
		if(mode == URM_GAME_OVER || mode == URM_GAME_OVER_) return;
		
		if(mode == URM_CONTINUE_CHECK) mode = URM_CLEAR_WAIT;
		else mode = URM_CLEAR;
	}
	
	/**
	 * Same prompt-or-end choice as checkGameover, but only from main play.
	 */
	void episodeGameOver(){
		if(mode != URM_MAIN) return;
		
		if(this.continueTicket > 0){
			mode = URM_CONTINUE_CHECK;
			this.continueInputWaitTime = time + 15000;
			server.stage.sendEvent(StagePanelEvent.create_2(masterid, 6, continueTicket));
			return;
		}
		
		mode = URM_GAME_OVER; 
	}
	
	void stageTimeOver(){
		if(mode != URM_MAIN) return;
		mode = URM_GAME_OVER;
	}
	
	/**
	 * Values below 10 are still in play, 10 and 11 are game over, 20 to 22 are clear; the
	 * trailing-underscore modes come after the record is sent, and updateRule does nothing in
	 * them.
	 */
	protected int mode = 0;
	protected static final int URM_INIT             = 0;
	protected static final int URM_MAIN             = 1;
	
	protected static final int URM_CONTINUE_CHECK   = 2;
	protected static final int URM_CONTINUE         = 3; 
	
	protected static final int URM_GAME_OVER        = 10;
	protected static final int URM_GAME_OVER_       = 11;

	protected static final int URM_CLEAR_WAIT       = 20;
	protected static final int URM_CLEAR            = 21;
	protected static final int URM_CLEAR_           = 22;

	/**
	 * Speech triggers set by events and consumed by updateSpeach; the npc id triggers are reset to
	 * -1 once handled.
	 */
	private int attackPoint;
	private int damagePoint;
	private int killEnemyNPCID;
	private boolean playerKillEnemy;
	private boolean megaforceDown;
	private boolean escapeBoss;
	private int escapeNPCID;
	private int damageNPCID;
	
	protected int continueInputWaitTime;
	
	public int episodeid;
	
	protected int playtime;
	protected int starttime; 
	public int stageMoveCount;

	@Override
	public void updateRule(){
		switch(mode){
		case URM_INIT:
			time = stage.getTime();
			mode = URM_MAIN;
			break;

		case URM_MAIN:
			this.checkConnectOutPlayer();
			break;
			
		case URM_CONTINUE_CHECK:
			if(time >= this.continueInputWaitTime){
				mode = URM_GAME_OVER;
			}
			break;
			
		case URM_CONTINUE:
			PlayerModel m; 
			int num = server.getPlayerEntryNum();
				
			for(int i = 0; i < num; i ++){
				m = server.playerEntryAt(i).player;
				// Play resumes once the master, or any player when the master's entry is gone, is
				// alive again; each such return counts one continue.
				if((m.getEntryID() == masterid || server.getPlayerEntry(masterid) == null) && !m.isDead()){
					rec.continueCount ++;
					mode = URM_MAIN;
					break;
				}
			}
			
			break;
			
			
		case URM_GAME_OVER:
			speakTimeWait = 500;
			speakId = 5;
			
			// Game over adds play time without a time bonus, and the kill list goes into the
			// record only for episode kinds 1, 2 and 4.
			this.addPlayTime(true);
			rec.type = 1;
			rec.score = score;
			rec.playtime = playtime; 
			rec.timebonus = timebonus; 
			switch(ep.kind){
			case 1: 
			case 2: 
			case 4:
				rec.pickedKey = pickedKey;
				rec.enemynum = busterednum;
				rec.enemy = this.bustered;
				rec.busteruid = this.busteruid; 
				break;
			}
			this.gameset = true;
			server.stage.sendEvent(StagePanelEvent.create_4(-1, 8, rec));
			server.stage.startScript("gameover"); 
						
			server.gameset();
			
			mode = URM_GAME_OVER_;
			
			stopAllAI();
			
			break;
			
		case URM_CLEAR:
			// A clear also adds the time bonus for this stage and always records the kill list.
			addPlayTime(false);
			rec.type = 0;
			rec.score = score;
			rec.enemynum = busterednum;
			rec.enemy = this.bustered;
			rec.busteruid = this.busteruid; 
			rec.playtime = playtime; 
			rec.timebonus = timebonus; 
			switch(ep.kind){
			case 1: 
			case 2: 
			case 4:
				rec.pickedKey = pickedKey;
				break;
			}

			this.gameset = true;
			stage.sendEvent(StagePanelEvent.create_4(-1, 7, rec));
						
			server.gameset();

			mode = URM_CLEAR_;

			stopAllAI();
			
			break;
		}

		this.updateSpeach();
		
		time = stage.getTime();
	}
	
	/**
	 * Clears the action sequence of every living AI-controlled model so nothing keeps acting after
	 * the end.
	 */
	protected void stopAllAI(){
		for(int i = 0; i < stage.getModelNum(); i ++){
			AmpedModel m = stage.modelAt(i);
			if(m != null && m instanceof PlayerModel && !m.isDead() && ((PlayerModel)m).ctr instanceof AiController){				
				((AiController)((PlayerModel)m).ctr).clearSequence();
			}
		}
	}
	
	public boolean realtimeuseticket;
	
	private int[][] npcInfo = new int[3][3]; 
	
	/**
	 * speakId chooses the remark: values from 6 up start on the fixed speaker, negative values ask
	 * an ally for message kind -speakId. speakNo is a message number or -1, speakMegaForceNo an
	 * ally index or -1.
	 */
	private int speakId;
	private int speakNo;
	private int speakMegaForceNo;
	
	@Override
	public Speach[][] getSpeach(){
		return ep.speach;
	}
	
	/**
	 * Counts the nodes of the link chain; a chain a to b gives 2, and null gives 0.
	 */
	private int getPageCount(Speach spc){
		int page = 0; 
		if(spc == null) return page; 
		
		do{
			page ++;
			spc = spc.link; 
		}while(spc != null);
		
		return page; 
	}
	
	
	@Override
	public int setSpeach(int kind, int no){
		PlayerModel pm = stage.getMegaForceModel(no);
		if(pm == null) return 0;
		
		if(((AiController)pm.ctr).npcInfo == null) return 0;
		
		return this.sendEventSpeach(pm.npcid, pm.getGroup(), ((AiController)pm.ctr).npcInfo.getMessage(kind));
	}
	
	/**
	 * Same, for a randomly drawn ally; returns 0 when there are none.
	 */
	public int setSpeach_(int kind){
		int mmax = stage.getMegaForceCount(); 
		if(mmax <= 0) return 0;
		int no = KMath.rndi(mmax); 

		return this.setSpeach(kind, no);
	}
	
	@Override
	public void stackSpeachClear(){
		super.stackSpeachClear(); 
	}
	
	/**
	 * Clears queued speech first, then speaks as the fixed speaker id in group 4.
	 */
	public int setSpeachRedBull_(int kind){
		this.stackSpeachClear();
		return this.sendEventSpeach(NPCInfo.id("MFS", 0), 4, this.getSpeach(kind));
	}
	
	public int setSpeachRedBull_(int kind, int mes_no){
		this.stackSpeachClear();
		return this.sendEventSpeach(NPCInfo.id("MFS", 0), 4, this.getSpeach(kind, mes_no));
	}

	@Override
	public int setSpeach(int kind){
		int mmax = stage.getMegaForceCount(); 
		if(mmax <= 0) return 0;
		
		int no = KMath.rndi(mmax); 
		
		PlayerModel pm = stage.getMegaForceModel(no);
		if(pm == null) return 0;
		
		if(((AiController)pm.ctr).npcInfo == null) return 0;
		
		this.speakTimeWait = 1500;
		this.speakId = kind;
		this.speakMegaForceNo = no;
		return this.getPageCount(((AiController)pm.ctr).npcInfo.getMessage(kind));
	}
	
	public int setSpeachRedBull(int kind, int mes_no){
		this.speakTimeWait = 1500;
		this.speakId = kind;
		this.speakNo = mes_no;
		this.speakMegaForceNo = -1;
		return this.getPageCount(this.getSpeach(kind, mes_no));
	}
	
	public int setSpeachRedBull(int kind){
		this.speakTimeWait = 1500;
		this.speakId = kind;
		this.speakNo = -1;
		this.speakMegaForceNo = -1;
		return this.getPageCount(this.getSpeach(kind));
	}
	
	/**
	 * Returns the ally index whose npc id matches, skipping null slots, or -1.
	 */
	private int getMegaForceNo(int npcid){
		int mmax = stage.getMegaForceCount();
		
		PlayerModel pm;
		
		int i = 0; 
		for(i = 0; i < mmax; i ++){
			pm = stage.getMegaForceModel(i);
			if(pm == null) continue;
			
			if(pm.getNPCID() == npcid) break;
		}
		
		return i >= mmax ? -1 : i;
		
	}
	
	@Override
	public void updateSpeach(){
		int delay = stage.getTime() - time; 
		
		// Schedules kind 10 from the first ally whose target is the escaped NPC; the trigger is
		// cleared even when no ally matches.
		if(escapeNPCID >= 0){
			int mmax = stage.getMegaForceCount();
			
			PlayerModel pm;
			AiController ctr; 
			
			for(int i = 0; i < mmax; i ++){
				pm = stage.getMegaForceModel(i);
				if(pm == null) continue;
				
				if(!(pm.ctr instanceof AiController)) continue;
				
				ctr = (AiController)pm.ctr;
				
				if(ctr.target() != null && ctr.target().getNPCID() == escapeNPCID){
					this.speakTimeWait = 1500;
					this.speakId = 10;
					this.speakMegaForceNo = i;
					break;
				}
			}
			escapeNPCID = -1;
		}
		if(escapeBoss){
			speakTimeWait = 1700;
			this.speakId = 9;
			escapeBoss = false;
		}
		// Counts living players plus living allies; kind 12 when exactly one remains, else 8.
		if(megaforceDown && speakTimeWait <= 0){
			int num = server.getPlayerEntryNum();
			
			PlayerModel m; 
			
			int aliveCount = 0; 
			
			for(int l = 0; l < num; l ++){
				m = server.playerEntryAt(l).player;
					
				if(!m.isDead()){
					aliveCount ++;
				}
			}
			
			num = stage.getMegaForceCount();
			for(int l = 0; l < num; l ++){
				m = stage.getMegaForceModel(l);
				if(!m.isDead()){
					aliveCount ++;
				}
			}

			this.speakTimeWait = 1000;
			this.speakId = aliveCount == 1 ? 12 : 8;
			megaforceDown = false;
		}
		
		// 攻撃5秒秒間当てたらアクティブにする
		if(attackPoint > 0){
			this.attackPoint -= delay;
			if(attackPoint >= 5000 && speakTimeWait <= 0){
				this.speakTimeWait = 500;
				this.speakId = 7;
				attackPoint = 0; 
			}
		}
		// 5秒間ダメージを受けたら
		if(damagePoint > 0){
			this.damagePoint -= delay;
			if(damagePoint >= 5000 && speakTimeWait <= 0){
				this.speakTimeWait = 500;
				this.speakId = 11;
				damagePoint = 0; 
			}
		}
		if(playerKillEnemy && speakTimeWait <= 0){
			// Kind 6 episodes and dungeon time attacks wait a random 3000 to 6000 before the
			// remark.
			if(ep.kind == 6 || ep.isDungeonTimeAttack()) this.speakTimeWait = (int)(3000 + 3000f*Math.random());
			else this.speakTimeWait = 1500;
			this.speakId = 6;
			playerKillEnemy = false;
		}

		if(killEnemyNPCID >= 0 && speakTimeWait <= 0){
			this.speakMegaForceNo = this.getMegaForceNo(killEnemyNPCID);
			
			if(this.speakMegaForceNo >= 0){
				this.speakTimeWait = 1500;
				this.speakId = -4;
			}
			killEnemyNPCID = -1;
		}
		if(damageNPCID >= 0 && speakTimeWait <= 0){
			this.speakMegaForceNo = this.getMegaForceNo(damageNPCID);
			if(this.speakMegaForceNo >= 0){
				this.speakTimeWait = 1500;
				
				for(int i = 0; i < npcInfo.length; i ++){
					if(npcInfo[i][0] == damageNPCID){
						// Ally HP at or above 20% of its maximum picks -7, below it -8; e.g. max
						// 1000 and HP 450 gives -7, HP 150 gives -8.
						this.speakId = npcInfo[i][2] >= npcInfo[i][1] * 0.20f ? -7 : -8;
						break;
					}
				}
			}
			damageNPCID = -1;
		}
		
		// The countdown only runs when sendEventSpeachNext returns false.
		if(!this.sendEventSpeachNext() && speakTimeWait > 0){
			this.speakTimeWait -= delay;
			if(this.speakTimeWait <= 0){
				if(!this.isSpeakTime()){
					switch(speakId){
					// speakId stays 5, so this remark repeats every 5000 until something else
					// replaces it.
					case 5:
						this.setSpeachRedBull_(this.speakId);
						this.speakTimeWait = 5000;
						break;
					// Kinds 6, 8 and 10 are two-part: the fixed speaker first, then 1500 later an
					// ally answers with kind 3, 5 or 6.
					case 6:// -3
						this.setSpeachRedBull_(this.speakId);
						this.speakTimeWait = 1500;
						this.speakId = -3;
						break;
					case 8:// -5
						this.setSpeachRedBull_(this.speakId);
						this.speakTimeWait = 1500;
						this.speakId = -5;
						break;
					case 10:// -6
						this.setSpeachRedBull_(this.speakId);
						this.speakTimeWait = 1500;
						this.speakId = -6;
						break;

					case -3:
					case -5:
						this.setSpeach_(-this.speakId);
						break;
					// These use the ally index saved when the trigger fired, not a random one.
					case -8: // MEGAFORCEのIDが来るので・・・
					case -7: // MEGAFORCEのIDが来るので・・・
					case -6: // MEGAFORCEのIDが来るので・・・
					case -4: // MEGAFORCEのIDが来るので・・・
						this.setSpeach(-this.speakId, this.speakMegaForceNo);
						break;

					default:
						if(speakMegaForceNo >= 0){
							this.setSpeach_(speakId);
							speakMegaForceNo = -1;
						}
						else if(this.speakNo == -1) this.setSpeachRedBull_(speakId);
						else this.setSpeachRedBull_(speakId, this.speakNo);
						
						// Kinds below 6 also clear every pending trigger so they are not followed
						// by stale remarks.
						if(speakId < 6){
							attackPoint = 0;
							damagePoint = 0;
							killEnemyNPCID = -1;
							playerKillEnemy = false;
							megaforceDown = false;
							escapeBoss = false;
							escapeNPCID = -1;
							damageNPCID = -1;
						}

						break;
					}
				}
				else{
					// While speech is still playing, the remark is retried after 200, except -7,
					// -8, 7, 11 and any kind below 6, which are dropped.
					switch(speakId){
					case -7:
					case -8:
					case 7: // 攻撃5秒秒間当てたらアクティブにする
					case 11: // 5秒間ダメージを受けたら
						break;
					default:
						this.speakTimeWait = 200; 
					}
					
					if(speakId < 6) speakTimeWait = 0; 
				}
			}
		}
	}
	
	/**
	 * Moves the cursor and clamps it to 0 to enemynum-1; e.g. enemynum 5, cursor 3, count +4 gives
	 * 4.
	 */
	public int pointMoveEnemyInfo(int count){
		
		this.enemycurs += count;
		
		if(this.enemycurs >= enemynum) this.enemycurs = enemynum - 1; 
		
		if(this.enemycurs < 0) this.enemycurs = 0;
		
		return this.enemycurs;
	}
	
	/**
	 * Returns the current row and then advances, or null once every row has been returned.
	 */
	public int[] nextEnemyInfo(){
		if(enemycurs >= enemynum) return null;
		return enemylist[enemycurs ++];
	}
	
	public int[] getEnemyInfo(int num){
		if(num >= enemynum) return null;
		return enemylist[num];
	}
	
	public int getEnemyNum(){
		return enemynum;
	}
	
	/**
	 * Returns the drop for the row most recently returned by nextEnemyInfo.
	 */
	public ItemInfo getDropItemInfo(){
		if(dropItemlist == null) return null;
		
		return dropItemlist[this.enemycurs - 1];
	}
	
	public ItemInfo getDropItemInfo(int i){
		if(dropItemlist == null || dropItemlist.length <= i) return null;
		
		return dropItemlist[i];
	}
	
	public void resetEnemyInfo(){
		enemycurs = 0; 
	}
	
	/**
	 * Returns the first row flagged 1, or null when there is none.
	 */
	int[] getBossInfo(){
		for(int i = 0; i < enemylist.length; i ++){
			if(enemylist[i][1] == 1) return enemylist[i];
		}
		return null;
	}
	
	/**
	 * Percentage of recorded entries that are kills rather than escapes, truncated; e.g. 3 kills
	 * and 1 escape give 75. In limitless episodes with a boss, only boss entries count toward
	 * kills, while the divisor stays the total.
	 */
	public int getAchievementRate(){
		if(busterednum <= 0) return 0;
		
		int c = 0;
		boolean limitless = ep != null && ep.isLimitlessEpisode();
		int[] bi = getBossInfo();
		for(int l = 0; l < busterednum; l ++){
			// 無制限エピソードではボスのみ数える
			if(!limitless || bi == null || bi[0] == bustered[l]){
				c += bustered[l] >= 0 ? 1 : 0;
			}
		}
		return c * 100 / busterednum;
	}
	
	public void updataStartTime(){
		this.starttime = Clock.time();
	}
	
	/**
	 * Returns the accumulated play time once any has been added; before that, the time since the
	 * last start stamp.
	 */
	public int getNowPlayTime(){
		return (this.playtime != 0 ? this.playtime : Clock.time() - this.starttime);
	}
	
	public int getPlayTime(){
		return (this.playtime);
	}
	
	/**
	 * Adds the time since the last stamp and restarts the stamp; only a clear earns a time bonus.
	 */
	public void addPlayTime(boolean gameover){
		int addtime = Clock.time() - this.starttime;
		this.playtime += addtime;
		
		this.updataStartTime();
		if(gameover) return;
		
		this.timebonus += this.getPlayTimeBonus(addtime);
	}
	
	
	/**
	 * Uses the bonus entry for the current stage index; the time is divided by 1000 before being
	 * compared with limit, and the bonus falls linearly to 0. Example: time 30000 gives 30, limit
	 * 120, bonus 1000, so 1000*(1-0.25) = 750.
	 */
	private int getPlayTimeBonus(int time){
		if(ep.timebonus == null) return 0;
		
		if(stageMoveCount >= ep.timebonus.length) return 0;
		
		time /= 1000; 
		
		if(time >= ep.timebonus[stageMoveCount].limit) return 0;
		
		float per = (float)time / (float)ep.timebonus[stageMoveCount].limit;
		return (int)(ep.timebonus[stageMoveCount].bonus * (1.0 - per));
	}
	
	
	private Inttable dungeonplayerdata;
	
	public final ItemAdditionalData getItemAdditionalData(int eid){
		return getItemAdditionalData(eid, true);
	}
	
	/**
	 * Caches per entry ID; on a miss with search set, it takes the data from the player's entry
	 * items and caches it when the player model is found. Entry ID 0 always gives null.
	 */
	public ItemAdditionalData getItemAdditionalData(int eid, boolean search){
		if(eid == 0) return null;
		
		ItemAdditionalData data = null;
		if(dungeonplayerdata != null) data = (ItemAdditionalData)dungeonplayerdata.get(eid);
		
		if(search && data == null){
			PlayerModel pm = stage.getPlayerForEntryID(eid);
			if(pm != null){
				StageServerPlayerEntry e = pm.entry;
				if(e != null && e.useritems != null) data = e.useritems.getItemAdditionalData();
				
				if(dungeonplayerdata == null) dungeonplayerdata = new Inttable();
				dungeonplayerdata.put(eid, data);
			}
		}
		
		return data;
	}
	
	/**
	 * Lowers by 1 the value of the ability-39 skill info found on the player's accessories.
	 */
	public void decGuts(int eid){
		ItemAdditionalData iadata = this.getItemAdditionalData(eid);
		if(iadata != null){
			PlayerModel pm = stage.getPlayerForEntryID(eid);
			ItemAdditionalData.Info info = iadata.getSkillInfo_Ability(pm.psd.accs, 39);
			if(info != null) info.addValue(-1);
		}
	}

	public int getUsedStartLvTix(int eid){
		return -1;
	}
	
	public DungeonItemManager getItemManager(int key_eid){
		return null;
	}
	
	public int getFloor(){
		return -1;
	}
	
	/**
	 * Creates playersData, so it must run before addPlayerGetItem or getPlayerGetItem.
	 */
	public void setup(){
		playersData = new PlayersData();
		AmpedModel[] m = server.getStage().getPlayers();
		
		playersData.setup(m);
	}
	
	public void sendSharedHP(boolean sendExpAccumuPlayerList){};
	
	public void decWeapon(int eid, int wpid, int num){}
	
	public void sendSharedHP(){};

	public UserItems.Item[] getPlayerGetItem(int eid){
		PlayersData.PlayerData data = this.playersData.getData(eid);
		
		if(data != null) return data.getItems();
		else return null;
	}

	@Override
	public void addPlayerGetItem(int eid, ArrayList item){
		// The exact-class check keeps subclasses from recording pickups through this method.
		if(this.getClass() != GuardianRule.class) return;
		
		PlayersData.PlayerData data = this.playersData.getData(eid);
		
		if(data != null) data.addItems(item);
	}
	
	@Override
	public void getDropItem(BasicAmpedEvent e){
		if(this.getClass() != GuardianRule.class) return;
		
		ServerSetting ss = ServerSetting.getSetting();
		if(ss == null) return;
		
		if(e.args == null) return; 
		
		// With checknum set, only four arguments whose fourth equals checknum are accepted; with
		// checknum at -1, three or four arguments are accepted. Anything else is logged and
		// dropped.
		boolean cheat = false;
		if(e.args.length == 4){
			if(ss.checknum != -1 && ss.checknum != RaldelinUtil.argi(e.args, 3)) cheat = true;
		}
		else if(e.args.length == 3){
			if(ss.checknum != -1) cheat = true;
		}
		else{
			cheat = true;
		}
		
		if(cheat){
			String log = "GuardianRule getDropItem cheat!!"+e.args.length;
			if(e.entry != null && e.entry.userinfo != null) log += " uidh:"+e.entry.userinfo.useridhash;
			System.out.println(log);
			return;
		}
		
		if(ss.checknum != -1){
			// Trims the check value so the rest sees the three-argument layout built by
			// createGetItem.
			e.args = new Object[]{e.args[0], e.args[1], e.args[2]};
		}
		
		
		ItemInfo itinfo = (ItemInfo)RaldelinUtil.argv(e.args, 1);
		
		if(itinfo != null){
			// Type 15 items are not handed to players; subid 44 only adds to the key count.
			if(itinfo.typeid == 15){
				if(itinfo.subid == 44) this.pickedKey(1);
				return;
			}
			
			int attacker = RaldelinUtil.argi(e.args, 2);
			
			int pnum = server.getPlayerEntryNum();
			StageServerPlayerEntry pe;
						
			for(int l = 0; l < pnum; l ++){
				pe = server.playerEntryAt(l);
				if(pe.player == null) continue; 
				
				// The item goes to the player whose model id equals args[2], the attacker id
				// placed there by createGetItem.
				if(pe.player.getID() == attacker) pe.player.addGetItem(itinfo);
			}
		}
	}	

	
	
	@Override
	public BasicAmpedEvent createGetItem(int type, int subid, int id){
		ServerSetting ss = ServerSetting.getSetting();
		if(ss == null) return null;
		
		BasicAmpedEvent event = null;
		
		if(this.getClass() == GuardianRule.class){
			if(this.stage.getModel(id) instanceof PlayerModel){
				PlayerModel pm = (PlayerModel)stage.getModel(id);
				GameSetting.getSetting().println("GuardianRule.createGetItem id:"+id+", attackerID:"+pm.attackedModel);
				if(pm.attackedModel instanceof PlayerModel){
					PlayerModel apm = (PlayerModel)pm.attackedModel;
					System.out.println("createGetItem!!!!!!! attacker id:"+apm.getID() + " check:" + ss.checknum);
					
					event = BasicAmpedEvent.create(-1, 143);
					if(ss.checknum != -1) event.args = new Object[]{id, new ItemInfo(type == 5 ? 12 : 15, subid, 0.0f), apm.getID(), ss.checknum};
					else event.args = new Object[]{id, new ItemInfo(type == 5 ? 12 : 15, subid, 0.0f), apm.getID()};
				}
			}
		}
		else{
			GameSetting.getSetting().println("OtherRule.createGetItem id:"+id);
			event = BasicAmpedEvent.create(-1, 143);
			if(ss.checknum != -1) event.args = new Object[]{id, new ItemInfo(type == 5 ? 12 : 15, subid, 0.0f), ss.checknum};
			else event.args = new Object[]{id, new ItemInfo(type == 5 ? 12 : 15, subid, 0.0f)};
		}
		
		return event;
	}
	


	public void changeMegaForceMembers(int[] sup){
	}

	/**
	 * A record that is not a clear scores 66% of its score. A clear sums each killed enemy's
	 * bonus, in full for this user's kills and 66% for the others, plus the time bonus; e.g. a
	 * bonus of 50 killed by someone else adds 33.
	 */
	public int calc_getscore(GuardianRecord rec, int useridhash){
		if(rec.type != 0) return rec.score * 66 / 100;
		
		int score = 0;
		for(int l = 0; l < rec.enemynum; l ++){
			if(rec.enemy[l] >= 0){
				int sc = GameSetting.getSetting().getNPCInfo(rec.enemy[l]).bonus; 
				if(useridhash == rec.busteruid[l]) score += sc; 
				else score += sc * 66 / 100; 
			}
		}
		score += rec.timebonus; 
		return score;
	}
	
	private boolean isSecretEnemy(int npcid){
		if(secretEnemylist == null) return false;
		
		for(int i = 0; i < secretEnemylist.length; i ++){
			if(secretEnemylist[i] == npcid) return true;
		}
		
		return false;
	}
	/**
	 * Sums the bonus of every row from the cursor onward, counting only the boss in limitless
	 * episodes, and sends it as event 93.
	 */
	public void updateEnemyGauge(){
		GameSetting set = GameSetting.getSetting();
		int gauge = 0;

		int no = enemycurs;
		
		boolean limitless = ep != null && ep.isLimitlessEpisode(); 
		
		for(; no < this.enemylist.length; no ++){
			NPCInfo ni = set.getNPCInfo(this.enemylist[no][0]); 
			//used if limitless enmies
			if(limitless && enemylist[no][1] != 1){
				continue;
			}
			
			gauge += ni.bonus; 
		}
		
		stage.sendEvent(BasicAmpedEvent.create(-1, 93, gauge));
	}
	
	/**
	 * When every slot is used, grows busteruid by half and bustered to the same length; e.g. 100
	 * becomes 150.
	 */
	void adjust_bustered_array(){
		if(this.busteruid.length <= this.busterednum){
			int old_length = this.busteruid.length;
			this.busteruid = (int[])RaldelinUtil.extendArray(this.busteruid, this.busteruid.length + (this.busteruid.length / 2));
			this.bustered = (int[])RaldelinUtil.extendArray(this.bustered, this.busteruid.length); 
			GameSetting.getSetting().println("bustered old:"+old_length+", new:"+this.busteruid.length);
		}
	}
	
	/**
	 * Records the negated npc id with no killer. The gauge value sent is 0 for a non-boss in a
	 * limitless episode with a boss, the negated bonus for a secret enemy, otherwise the bonus.
	 */
	public void escaped(int npcid){
		adjust_bustered_array();
		
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid); 
		this.busteruid[this.busterednum] = 0; 
		this.bustered[this.busterednum ++] = -npcid;
		int[] bi = getBossInfo();
		boolean limitless = ep != null && ep.isLimitlessEpisode();
		int bgauge = (limitless && bi!=null && bi[0]!=npcid ? 0 : (isSecretEnemy(npcid) ? -ni.bonus : ni.bonus));
		stage.sendEvent(BasicAmpedEvent.create(-1, 96,  bgauge));
	}
	
	public void bustered(Object src, PlayerModel dst, int uid, int npcid){
		adjust_bustered_array();
		
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid); 
		
		// Score is added even if the slot write is skipped.
		if(this.busteruid.length > this.busterednum && this.bustered.length > this.busterednum){
			this.busteruid[this.busterednum] = uid;
			this.bustered[this.busterednum ++] = npcid;
		}
		this.score += ni.bonus;
		
		int[] bi = getBossInfo();
		boolean limitless = ep != null && ep.isLimitlessEpisode();
		int bgauge = (limitless && bi!=null && bi[0]!=npcid ? 0 : (isSecretEnemy(npcid) ? -ni.bonus : ni.bonus));
		stage.sendEvent(BasicAmpedEvent.create(-1, 95,  bgauge));
	}
	
	public void busterdObj(Object src, ItemModel dst, int pid){
		if(dst.getNPCID() >= 0){
			PlayerModel attacker = null; 

			// The attacker is a player model without an npc id, or the parent of an item model;
			// kills by others are not recorded.
			if(src instanceof PlayerModel && ((PlayerModel)src).getNPCID() == -1) attacker = (PlayerModel)src;
			if(src instanceof ItemModel) attacker = ((ItemModel)src).getParent();
			
			if(attacker != null){
				bustered(attacker, null, attacker.getUserInfo().useridhash, dst.getNPCID());
			}
		}
	}
	
	public void appearSecretEnemy(int npcid){
		// npcid is used as a row index into enemylist, not as an npc id.
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(enemylist[npcid][0]); 
		stage.sendEvent(BasicAmpedEvent.create(-1, 99,  ni.bonus));
	}
	
	/**
	 * Called for each hit on an enemy; does nothing in this class.
	 */
	public void attacked(Object src, PlayerModel dst, int pid, int npcid){
	}
	
	
	public void pickedKey(int count){
		this.pickedKey += count;
	}
	
	public int pickedKey(){
		return this.pickedKey;
	}
}
