/*
 * Stage rule for a mode in which players fight spawned NPCs. It tracks which NPCs each user has
 * defeated and what those NPCs drop, spawns NPCs in a timed cycle, schedules revive notices for
 * downed players, and copies live stats into each entry's StreetfightReward. processRuleEvent
 * records defeats and the end of the game. updateRule runs the revive checks, the reward refresh
 * and the spawn phases on each tick, and getRecords gives clients a merged copy of the rewards.
 * Both HashMaps are keyed by user id hash.
 */
package ga2.stage;

import ga2.data.UnitedfightData;
import ga2.data.UnitedfightNPCData;
import ga2.data.UserItems;
import ga2.setting.GameSetting;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.task.UnitedfightTask;

import java.util.ArrayList;
import java.util.HashMap;

public class UnitedfightRule extends StageRule {

	public final static int rankscores[]={400,320,260,220,180,140,100,60};
	
	public boolean gameset;
	
	/**
	 * Downed human players waiting for their revive notice; updateRule drops them once they are
	 * alive again.
	 */
	ArrayList torevibe = new ArrayList();
	
	// 撃破したＮＰＣプレイヤー
	HashMap busterednpc = new HashMap();
	
	// 撃破したＮＰＣのドロップアイテム
	HashMap busternpcdropitem= new HashMap();
	
	public int getTeamAttack() {
		return 3;
	}


	/**
	 * Appends the NPC id to the user's defeat list, and that NPC's present items from the current
	 * task's data to the user's drop list, creating either list on first use.
	 */
	public void bustered(int uid,int npcid){
		
		ArrayList npc = (ArrayList) busterednpc.get(uid);
		ArrayList dropitem = (ArrayList) busternpcdropitem.get(uid);

		if(npc==null) npc = new ArrayList();
		if(dropitem==null) dropitem = new ArrayList();
		
		npc.add(Integer.valueOf(npcid));
		busterednpc.put(uid,npc);
		
		UnitedfightData ufd = ((UnitedfightTask)server.getTask()).getData();
		UserItems.TerminableItem present[] = ufd.getNPCPresent(npcid);
		if(present!=null){
			for(int n=0;n<present.length;n++){
				dropitem.add(present[n]);
			}
		}
		busternpcdropitem.put(uid, dropitem);
	}


	
	public void processRuleEvent(int id, Object src, Object dst) {
		if(gameset)
			return;
		switch(id){
		// Event 0 handles a downed model and sets its recover time 3000 units ahead. Human players
		// are queued for revive notices. For a parentless NPC, the defeat is credited to the
		// attacking player or to the player who owns the attacking item.
		case 0:
			if(dst instanceof PlayerModel){
				PlayerModel dstModel = ((PlayerModel)dst);
				dstModel.recovertime = dstModel.getTime()+3000;
				if(!dstModel.isNPC()){
					torevibe.add(dst);
				}
				
				if(dstModel.parentid == -1){
					if(src instanceof PlayerModel){
						PlayerModel srcModel = ((PlayerModel)src); 
						if(dstModel.getNPCID()>=0){
							bustered(srcModel.getUserInfo().useridhash, dstModel.getNPCID());
						}
					}else if(src instanceof ItemModel){
						AmpedModel owner = stage.getModel(((ItemModel)src).getParentID());
						if(owner instanceof PlayerModel){
							if(dstModel.getNPCID()>=0){
								bustered(((PlayerModel)owner).getUserInfo().useridhash,dstModel.getNPCID());
							}
						}
					}
				}
			}
			break;
			
		// Event 15 ends the game, and gameset then makes processRuleEvent ignore every later
		// event.
		case 15:
			server.gameset();
			gameset=true;
			break;
		}
	}
	

	/**
	 * Spawn cycle state. Phase 0 loads the NPC presets for the current entry count, and phase 1
	 * spawns one NPC if below the caps. Phase 2 waits until past setTime+1000 before spawning
	 * again or reloading. Phase 3 waits the configured interval, removes dead NPCs and resets the
	 * spawn counter.
	 */
	int setAutoGenerateCount=0;
	int phase;
	int setTime;
	int setCount;
	int setAutoCount;
	UnitedfightNPCData.NPCInfo autopreset[];
	
	public void updateRule() {
		// 復活タイミングのチェック
		for(int i=0;i<torevibe.size();i++){
			PlayerModel player = (PlayerModel) torevibe.get(i);
			if(!player.isDead()){
				torevibe.remove(i);
				i--;
			}else{
				if(player.getTime()>player.recovertime){
					if(player.entry!=null){
						player.entry.sendToClient(StagePanelEvent.create_4(-1,11,getRecords()));
					}
					// Setting recovertime to Integer.MAX_VALUE makes the notice fire only once per
					// down.
					player.recovertime = Integer.MAX_VALUE;
				}
			}
		}
		
		updateRecords();

		GameSetting set = GameSetting.getSetting();
		int num = server==null? 0: server.getPlayerEntryNum();
		switch(phase){
		case 0:
			UnitedfightNPCData und = set.getUnitedfightNPCData();
			autopreset = und.getNPC(num);
			phase = 1;
			setAutoCount=0;
			break;
		case 1:
			// Spawning continues only while both the NPCs on stage and the NPCs spawned this cycle
			// stay below getNpcMax for the entry count. For example, with a cap of 4 and 4 spawned
			// this cycle, the rule moves to phase 3.
			if(set.getUnitedfightNPCData().getNpcMax(num) > stage.getNpcNum() &&
					set.getUnitedfightNPCData().getNpcMax(num) > setAutoGenerateCount){
				int npcinfo[] = new int[3];
				npcinfo[0] = autopreset[setAutoCount].id;
				npcinfo[2] = autopreset[setAutoCount].HP;
				stage.generateEnemyModel(1, setAutoGenerateCount, npcinfo);
				setTime = stage.lasttime;
				setAutoCount++;
				setAutoGenerateCount++;
				phase = 2;
			}else{
				phase = 3;
				setTime = stage.lasttime;
			}
			break;
		case 2:
			if(stage.lasttime>setTime+1000){
				if(setAutoCount>=autopreset.length){
					phase = 0;
				}else{
					phase=1;
				}
			}
			break;
		case 3:
			if(stage.lasttime>setTime+set.getUnitedfightNPCData().interval*1000){
				stage.removeDeadNPC(true);
				phase = 0;
				setAutoGenerateCount=0;
			}
			break;
		}
	}
	
	
	/**
	 * Builds one record per entry slot by cloning the entry's accumulated sumreward and adding the
	 * current reward while holding the reward's lock. Slots whose reward is not a
	 * StreetfightReward stay null.
	 */
	public StreetfightReward[] getRecords(){
		int num = server.getPlayerEntryNum();
		StreetfightReward records[] = new StreetfightReward[num];
		for(int i=0;i<num;i++){
			StageServerPlayerEntry entry = server.playerEntryAt(i);
			if(entry.reward instanceof StreetfightReward){
				synchronized(entry.reward){
					records[i]=(StreetfightReward) ((StreetfightReward)entry.sumreward).clone();
					records[i].add((StreetfightReward)entry.reward);
				}
			}
		}
		return records;
	}
	
	private static final int KILL_POINT=30;
	
	/**
	 * Runs every tick. It copies kill, death, money and weapon stats from each player's rec,
	 * divides attack and damage by 10, and recomputes the score from the defeat list.
	 */
	void updateRecords(){
		int num = server.getPlayerEntryNum();
		for(int i=0;i<num;i++){
			StageServerPlayerEntry entry = server.playerEntryAt(i);
			if(entry.reward instanceof StreetfightReward){
				PlayerModel player = entry.getPlayerModel();
				StreetfightReward streetReward = (StreetfightReward)entry.reward;
				streetReward.killpt = player.rec.killpt;
				streetReward.diept = player.rec.diept;
				streetReward.atkpt = player.rec.atkpt/10;
				streetReward.dmgpt = player.rec.dmgpt/10;
				streetReward.gamemoney=player.rec.gamemoney;
				streetReward.wpused=player.rec.wpused;
				if(busterednpc!=null){
					streetReward.busterednpc = (ArrayList)busterednpc.get(player.getUserInfo().useridhash);
					streetReward.getscore = getScore(streetReward.busterednpc);
				}
				if(busternpcdropitem!=null){
					streetReward.busternpcdropitem = (ArrayList)busternpcdropitem.get(player.getUserInfo().useridhash);
				}
			}
		}
	}
	
	/**
	 * The score is each defeated NPC's bonus times npcbonusrate, summed. For example, two NPCs
	 * with bonus 5 at rate 2 give 20. A null or empty list gives 0.
	 */
	int getScore(ArrayList npclist){
		if(npclist==null || npclist.isEmpty()){
			return 0;
		}
		GameSetting set = GameSetting.getSetting();
		int score = 0;
		for(int i=0;i<npclist.size();i++){
			score += set.npc[((Integer)npclist.get(i)).intValue()].bonus*set.getUnitedfightNPCData().npcbonusrate;
		}
		return score;
	}
	
	/**
	 * Drops both the defeat list and the drop list for one user.
	 */
	public void removeBusteredStreetNPC(int uid){
		busterednpc.remove(uid);
		busternpcdropitem.remove(uid);
	}
	
	public UnitedfightData getUnitedfightData(){
		return((UnitedfightTask)server.getTask()).getData();
	}
	
}
