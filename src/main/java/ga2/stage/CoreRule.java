/*
 * Runs the dungeon-style game rule on top of the guardian rule: it tracks per-player experience
 * that sets an attack-power level, merges picked-up items per player, counts lithograph pickups
 * and treasure breaks, and drives the game-over sequence. Call setup once players are on the
 * stage, so that the player records exist before experience, items or modifiers are looked up.
 * Damage events feed addAttackedExp, which updates experience and pushes it back to the model, and
 * resetAttackPowerModifier turns that experience into a status modifier. updateRule moves through
 * mode 10, then the illustration delay, then mode 11, and hands every other mode to the parent
 * rule.
 */
package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.UserItems;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;
import java.util.HashMap;

import raldelin.geom.KMath;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class CoreRule extends GuardianRule{
	DungeonData dd;
	private PlayersData playersData = new PlayersData();
	
	int busterdbosscount = 0;		//BOSSを倒した回数

	/**
	 * Counters indexed by item subid minus 43. Slot 0 also serves as the key count read and
	 * written by this class's pickedKey overrides.
	 */
	int[] lithograph = new int[3];
	private int gamesettime;
	
	public CoreRule(int epid, GuardianData.Episode ep_){
		super(epid, ep_);

		maxenemygauge = 1000;
		bustered = new int[1000];
		busteruid = new int[1000];
		
		dd = GameSetting.getSetting().getGuardian().getDungeonData(epid);
	}
	public boolean validTimeUp(){return false;}
	
	private static final int URM_GAME_OVER_ILLUST = 25;
	
	/**
	 * Mode 10 fills the result record once and switches to URM_GAME_OVER_ILLUST, so it is not
	 * repeated. That mode waits 5000 after gamesettime before sending the result panel and moving
	 * to mode 11. time is refreshed after the switch, so the delay check uses the previous tick's
	 * time.
	 */
	public void updateRule(){
		
		switch(mode){
		case 10:
			// ゲームオーバー
			addPlayTime(true);
			rec.type = 1;
			rec.score = score;

			rec.enemynum = 0;
			rec.enemy = null;
			// Only episode kinds 1, 2 and 4 report the key count and the defeated-enemy lists.
			// Other kinds keep enemynum 0 and a null enemy array.
			switch(ep.kind){
			case 1:
			case 2:
			case 4:
				rec.pickedKey = super.pickedKey();
				rec.enemynum = busterednum;
				rec.enemy = bustered;
				rec.busteruid = busteruid;
				break;
			}
			rec.playtime = playtime;
			rec.timebonus = timebonus;
			gamesettime = time;
			gameset = true;
			server.stage.startScript("gameover");
			server.gameset();
			mode = URM_GAME_OVER_ILLUST;
			stopAllAI();
			break;
		case URM_GAME_OVER_ILLUST:
			if(time < gamesettime + 5000)
				break;
			server.stage.sendEvent(StagePanelEvent.create_4(-1, 8, rec));
			mode = 11;
			break;
		default:
			super.updateRule();
			break;
		}
		time = stage.getTime();
	}
	public void processRuleEvent(int id, Object src, Object dst){
		// Once the game is set, rule events are ignored, including the parent's handling.
		if(gameset)
			return;
		switch(id){
		case 9:
			if(dst instanceof ItemModel){
				ItemModel dim = (ItemModel)dst;
				if(dim.stageEntry == null)
					break;
				// Only a player hitting switch10 or switch12 fires the switch and its linked part
				// script. Hits from other sources fall through to the parent unchanged.
				if(src instanceof PlayerModel){
					if(dim.stageEntry.name.equals("switch10")){
						stage.itemScript("switch10", "damagehit");
						stage.partsScript("D2_2", "onSwitch");
					}
					if(dim.stageEntry.name.equals("switch12")){
						stage.itemScript("switch12", "damagehit");
						stage.partsScript("E1_toge", "onSwitch");
					}
				}
			}
			break;
		}
		super.processRuleEvent(id, src, dst);
	}
	/**
	 * Modes 2 and 3 (continue selection) and any mode of 10 or higher are skipped, so a wipe
	 * during the continue prompt or after game over is not handled again.
	 */
	protected void checkGameover(){
		if(mode == 2 || mode == 3)
			return;
		if(mode >= 10)
			return;
		boolean gameover = isAllPlayerDead();
		if(!gameover)
			return;

		// A wipe only offers a continue in mode 1 with tickets left, and the choice must come
		// within 15000 of the current time. Otherwise the game goes straight to mode 10.
		if(mode == 1 && continueTicket > 0){
			mode = 2;	//コンティニューSELECT
			continueInputWaitTime = time + 15000;
			server.stage.sendEvent(StagePanelEvent.create_2(masterid, 6, continueTicket));
		}else{
			mode = 10;
		}
	}
	public void bustered(Object src, PlayerModel dst, int uid, int npcid){
		if(dst.boss){
			busterdbosscount++;
		}
		super.bustered(src, dst, uid, npcid);
	}
	/**
	 * Maps a treasure name to an int[4] of player IDs that broke it, with -1 marking an empty
	 * slot. It is created lazily, so isBreak returns false until the first break.
	 */
	private HashMap breakTreasure;
	public boolean isBreak(String name, int attackerID){
		if(breakTreasure == null)
			return false;
		int[] breakPlayers = (int[])breakTreasure.get(name);
		if(breakPlayers == null)
			return false;
		for(int i = 0;i < breakPlayers.length;i++){
			if(breakPlayers[i] == attackerID)
				return true;
		}
		return false;
	}
	/**
	 * Only objects whose weak-point attack is 24 and that were broken by a player are recorded.
	 * Each break fills the next free slot without checking for duplicates, so one player breaking
	 * the same treasure twice takes two slots. Once all four slots are filled, further breaks are
	 * dropped.
	 */
	public void busterdObj(Object src, ItemModel dst, int pid){
		if(dst.getWeakpointAttack() == 24){
			if(!(src instanceof PlayerModel))
				return;
			PlayerModel pm = (PlayerModel)src;
			if(breakTreasure == null)
				breakTreasure = new HashMap();
			int[] breakPlayers = (int[])breakTreasure.get(dst.stageEntry.name);
			if(breakPlayers == null){
				breakPlayers = new int[4];
				for(int i = 0;i < breakPlayers.length;i++)
					breakPlayers[i] = -1;
			}
			for(int i = 0;i < breakPlayers.length;i++){
				if(breakPlayers[i] == -1){
					breakPlayers[i] = pm.getID();
					breakTreasure.put(dst.stageEntry.name, breakPlayers);
					return;
				}
			}
		}
	}
	public void setup(){
		AmpedModel[] m = server.getStage().getPlayers();
		playersData.setup(m);
		// The player array is treated as packed: the first null ends the scan. Only groups 0 and 4
		// get the attack-power modifier.
		for(int i = 0; i < m.length; i++){
			if(m[i] == null)
				break;
			PlayerModel pm = (PlayerModel)m[i];
			if(pm.getGroup() != 0 && pm.getGroup() != 4)
				continue;
			resetAttackPowerModifier(pm);
		}
	}
	protected void continuePlayer(PlayerModel pm){
		if(pm.isDead()){
			// A dead player is moved to the entry named "start" plus the current layer index, then
			// the controller is restarted. A living player is refilled to MAXHP and MAXMP instead.
			// Either way the modifier is rebuilt from stored experience.
			stage.ringContains(pm.pos);
			AmpedStageData.Entry e = stage.getStageData().getEntry("start" + stage.getLayerIndexAt());
			pm.pos.set(e.loc);
			pm.dir = KMath.D2R(e.dir);
			pm.updateMatrix();
			pm.updateBounds();
			pm.sendEvent(PlayerScriptEvent.create(pm, 55));
			if(pm.ctr instanceof AiController){
				AiController actr = (AiController)pm.ctr;
				actr.restartController();
			}
		}else{
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 34, pm.psd.MAXHP));
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 35, pm.psd.MAXMP));
		}
		resetAttackPowerModifier(pm);
	}
	protected void continueEnemyDamage(PlayerModel enemy, PlayerModel master){
	}
	/**
	 * Removes any existing type-71 modifier before adding a new one, so only one stays active.
	 * Entries missing from playersData (for example entry ID 0) get experience 0 and level 0.
	 */
	public void resetAttackPowerModifier(PlayerModel pm){
		
		int eid = pm.getEntryID();
		pm.removeStatusModifierType(71);
		pm.sendEvent(StatusModifierEvent.create(pm, pm.nextModifierID(), new AbilityData(
				71,
				playersData.getExp(eid),
				playersData.getAttackPowerLv(eid)
				), 0));
	}
	public void addAttackedExp(PlayerModel src, PlayerModel dst, int dmg){
		if(src.getGroup() != 0 && src.getGroup() != 4)
			return;
		// When a boss dies, every live, non-NPC player entry gets experience from the boss's
		// MAXHP, and the attacker gets no separate damage-based amount. Any other hit gives only
		// the attacker experience from dmg.
		if(dst.boss && dst.isDead()){
			int pnum = server.getPlayerEntryNum();
			for(int l = 0; l < pnum; l++){
				StageServerPlayerEntry pe  = server.playerEntryAt(l);
				if(pe.player == null)
					continue;
				if(pe.player.getNPCID() != -1)
					continue;
				if(pe.player.isDead())
					continue;
				//BOSSを倒したのが他の人でもプレイヤーには経験値付与
				int exp = NPCInfo.getDungeonExp(dst, dst.getStagePlayData().MAXHP);
				playersData.addExp(pe.entryid, exp);
				pe.player.setAttackPowerExp(
					playersData.getExp(pe.entryid)
				);
			}
			return;
		}
		
		int eid = src.getEntryID();
		int exp = NPCInfo.getDungeonExp(dst, dmg);
		playersData.addExp(eid, exp);
		src.setAttackPowerExp(
				playersData.getExp(eid)
		);
	}
	public void addPlayerGetItem(int eid, ArrayList item){
		PlayersData.PlayerData data = playersData.getData(eid);
		if(data != null){
			data.addItems(item);
		}
	}
	public UserItems.Item[] getPlayerGetItem(int eid){
		PlayersData.PlayerData data = playersData.getData(eid);
		if(data != null){
			return data.getItems();
		}
		return null;
	}
	public void getDropItem(BasicAmpedEvent e){
		ServerSetting ss = ServerSetting.getSetting();
		if(ss == null)
			return;
		if(e.args == null)
			return;
		boolean cheat = false;

		// Three args must carry a third value equal to checknum unless checknum is -1. Two args
		// are accepted only when checknum is -1. Any other length is rejected, logged and ignored.
		if(e.args.length == 3){
			if(ss.checknum != -1 && ss.checknum != RaldelinUtil.argi(e.args, 2)){
				cheat = true;
			}
		}else if(e.args.length == 2){
			if(ss.checknum != -1)
				cheat = true;
		}else
			cheat = true;
			
		
		if(cheat){
			String log = "GuardianRule getDropItem cheat!!";
			if(e.entry != null && e.entry.userinfo != null){
				log += " uidh:" + e.entry.userinfo.useridhash;
			}
			System.out.println(log);
			return;
		}		
		// The check value is stripped so that later code sees only the two original args.
		if(ss.checknum != -1)
			e.args = new Object[]{e.args[0], e.args[1]};
		
		ItemInfo itinfo = (ItemInfo)RaldelinUtil.argv(e.args, 1);
		if(itinfo != null){
			
			// Type 15 items are counted, not handed out. Subid 44 also calls the parent's key
			// counter, and then lithoIndex is 44 - 43 = 1. Subid 43 maps to slot 0. Subids outside
			// 43–45 are ignored. Every other item type is added to each entry that has a player
			// model.
			if(itinfo.typeid == 15){
				if(itinfo.subid == 44){
					super.pickedKey(1);
				}
				int lithoIndex = itinfo.subid - 43;
				if(lithoIndex >= 0 && lithoIndex < lithograph.length)
					lithograph[lithoIndex]++;
			}else{

				int pnum = server.getPlayerEntryNum();
				for(int l = 0; l < pnum; l++){
					StageServerPlayerEntry pe  = server.playerEntryAt(l);
					if(pe.player == null)
						continue;
					pe.player.addGetItem(itinfo);
				}
			}
		}
	}
	/**
	 * Adding a negative count can lower the key total, but it is clamped at zero.
	 */
	public void pickedKey(int count){
		lithograph[0] += count;
		if(lithograph[0] < 0)
			lithograph[0] = 0;
	}
	public int pickedKey(){
		return lithograph[0];
	}
	
	private class PlayersData{
		ArrayList players = new ArrayList();
		/**
		 * Builds one record per group 0 or 4 player, skipping entry ID 0 and stopping at the first
		 * null. Calling it again discards all experience and items.
		 */
		public void setup(AmpedModel[] models){
			players.clear();
			for(int i = 0; i < models.length; i++){
				if(models[i] == null)
					break;
				PlayerModel pm = (PlayerModel)models[i];
				if(pm.getGroup() != 0 && pm.getGroup() != 4)
					continue;
				if(pm.getEntryID() == 0)
					continue;
				PlayerData pdata = new PlayerData(pm);
				players.add(pdata);
			}
		}
		public void addExp(int eid, int addexp){
			PlayerData pd = getData(eid);
			if(pd != null){
				pd.addExp(addexp);
			}	
		}
		public int getExp(int eid){
			PlayerData pd = getData(eid);
			if(pd != null){
				return pd.getExp();
			}
			return 0;
		}
		public int getAttackPowerLv(int eid){
			PlayerData pd = getData(eid);
			if(pd != null){
				return pd.getAttackPowerLv();
			}
			return 0;
		}
		/**
		 * A linear search by entry ID. It returns null for unknown IDs, which the getters above
		 * turn into 0.
		 */
		public PlayerData getData(int eid){
			for(int i = 0; i < players.size(); i++){
				PlayerData pd = (PlayerData)players.get(i);
				if(pd.eid == eid)
					return pd;
			}
			return null;
		}
		public class PlayerData{
			int eid;
			int exp;
			Inttable getitems;

			public PlayerData(PlayerModel pm){
				eid = pm.getEntryID();
			}
			void addExp(int addexp){
				exp += addexp;
			}
			int getExp(){
				return exp;
			}
			int getAttackPowerLv(){
				int lv = 0;
				if(dd.attackPowerLvInfo != null)
					lv = dd.attackPowerLvInfo.getLevel(getExp());
				// A negative level from the dungeon table is clamped to 0. Without a level table
				// the level stays 0.
				return Math.max(0, lv);
			}
			void addItems(ArrayList item){
				if(getitems == null)
					getitems = new Inttable();
				for(int l = 0; l < item.size(); l++){
					UserItems.Item add = (UserItems.Item)item.get(l);
					boolean money = add.kind == 22 || add.kind == 23;
					// The key is kind in the top byte and the low 24 bits of id, except that money
					// kinds 22 and 23 use 0 there. All money of one kind then shares one entry,
					// and amounts in id are summed: picking up id 500 and then id 300 leaves 800.
					// Other items merge by num. The first item object is stored and later ones add
					// into it.
					UserItems.Item i = (UserItems.Item)getitems.get(((add.kind & 0xFF) << 24) | (money ? 0 : add.id & 0xffFFff));
					if(i == null)
						getitems.put(((add.kind & 0xFF) << 24) | (money ? 0 : add.id & 0xffFFff), add);
					else{
						if(money)
							i.id += add.id;
						else
							i.num += add.num;
					}
				}
			}
			UserItems.Item[] getItems(){
				if(getitems == null)return null;
				UserItems.Item[] i = new UserItems.Item[getitems.size()];
				getitems.values(i);
				return i;
			}
		}
	
	}
}
