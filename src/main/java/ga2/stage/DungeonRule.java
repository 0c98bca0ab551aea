/*
 * Runs the dungeon rules of a stage on the server. It builds each floor by choosing rooms, placing
 * them on a grid and linking them with doors, then adds walls, traps and the return, goal and warp
 * points. It keeps one shared HP pool and experience-based levels for the players in groups 0 and
 * 4. It also handles shop NPC purchases and decides when the party leaves a floor. The constructor
 * loads the dungeon data and calls moveFloor; selectRoom, makeMap and connectRoom must run in that
 * order, because each uses the array the previous one fills (roomlist, then roomposi). setup fills
 * playersData from the stage players, and floorManager is polled to learn when the party leaves a
 * floor. The Position p is shared scratch space for setDoor, setTransferPosition and setWarp.
 */
package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.RotenInfo;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StatusModifierEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Random;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.io.StreamTool;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * Replaces the base rule's per-player death check with the shared pool: isAllPlayerDead looks only
 * at sharedHP, and checkGameover kills every player model once it is empty.
 */
public class DungeonRule extends GuardianRule {
	public static final int TRANSFEREE_CONTACT = 20;
	/**
	 * Rule event id handled in processRuleEvent; the event's argi decides whether the episode
	 * clears, the event is ignored, or the stage moves into transfer mode.
	 */
	public static final int TRANSFEREE = 21;

	DungeonData dd;
	public DungeonData.StageData sd;
	/**
	 * Index into dd.floor; the constructor stores startFloor - 1 so that its moveFloor call lands
	 * on startFloor.
	 */
	int floor;
	/**
	 * True while fd is the changeFloor alternative of the numbered floor; moveFloor uses it to
	 * swap back on the next move.
	 */
	boolean changedFloor = false;
	DungeonData.FloorData fd;
	/**
	 * Stage room ids chosen for this floor; positions in this array, not room ids, are what
	 * roomposi, disRoom, group, goallistno and the generateInfo bit masks refer to.
	 */
	public int[] roomlist;
	
	private boolean openReturn;
	private boolean onReturn;
	/**
	 * Index into roomlist of the goal room, set by getGoalRoom.
	 */
	public int goallistno;
	private boolean opengoal;
	/**
	 * Stage time of the goal opening, or of the last check with nobody counted on it; floorManager
	 * measures the group wait from here.
	 */
	private int ongoalTimer;
	/**
	 * Entry ids of players counted as standing on the goal, 0 for a free slot.
	 */
	private int[] ongoal = new int[4];
	
	/**
	 * Floors a bought warp moves the party: 10 for item 34, the shop's continueFloor for item 35,
	 * 0 when none was bought.
	 */
	private int buywarp;
	private boolean openwarp;
	private int onwarpTimer;
	private int[] onwarp = new int[4];
	
	/**
	 * Floors the next moveFloor advances; it is reset to 1 after each move and set to buywarp when
	 * the warp is taken.
	 */
	private int moveFloorCount = 1;
	/**
	 * Running total of floors skipped by warps on this run.
	 */
	public int warpFloorCount;
	
	/**
	 * Party state: one PlayerData for each player in group 0 or 4 with a non-zero entry id, plus
	 * the shared pool whose maximum and level come from their combined HP and experience.
	 */
	private class PlayersData {
		ArrayList players = new ArrayList();
		int sharedHPLvBase;
		int sharedHPLv;
		int maxSharedHP;
		int sharedHP;
		/**
		 * Stops at the first null model slot, then recomputes the maximum and fills the pool to
		 * it, so any earlier pool value is discarded.
		 */
		void setup(AmpedModel[] models) {
			sharedHP = 0;
			players.clear();
			for(int i = 0; i < models.length; i++) {
				if(models[i] == null) break;
				PlayerModel pm = (PlayerModel)models[i];
				if(!(pm.getGroup() == 0 ||
						pm.getGroup() == 4)) continue;
				if(pm.getEntryID() == 0) continue;
				PlayerData pdata = new PlayerData(pm);
				players.add(pdata);
			}
			setupMaxHPandLevel();
			sharedHP = maxSharedHP;
		}
		/**
		 * Puts masterid first and the other listed ids after it in list order, trimmed to the
		 * count filled; for example, masterid 5 with players 8, 5 and 9 gives {5, 8, 9}.
		 */
		int[] getEntryIDList() {
			int[] eid = new int[4];
			eid[0] = masterid;
			int c = 1;
			for(int l = 0;l < players.size();l++){
				PlayerData data = (PlayerData)players.get(l);
				if(data.eid == masterid) continue;
				eid[c++] = data.eid;
			}
			if(c < eid.length) {
				int[] t = eid;
				eid = new int[c];
				System.arraycopy(t, 0, eid, 0, c);
			}
			return eid;
		}
		/**
		 * Searches from the end of the list; returns null for an id that is not listed.
		 */
		private StageServerPlayerEntry getPlayerEntry(int eid) {
			for(int l = players.size() - 1;l >= 0;l--) {
				PlayerData data = (PlayerData)players.get(l);
				if(data.eid == eid) return data.entry;
			}
			return null;
		}
		/**
		 * When a different weapon was in use and some of it was used, that use is charged to the
		 * item manager and event 117 is sent. Skills and max HP are then re-read and the pool is
		 * recomputed. Returns true only if the player's exp, the pool maximum or the pool level
		 * changed, so callers resend the pool only then.
		 */
		boolean equipChanged(PlayerModel pm, int usedWeapon, int usedWeaponNum) {
			PlayerData pd = getData(pm.getEntryID());
			if(pd == null) return false;
			if(usedWeapon > 0 && pm.userinfo.weapon != usedWeapon &&
					usedWeaponNum > 0) {
				pd.dim.useWeapon(usedWeapon, usedWeaponNum);
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 117, 1));
			}
			int prevExp = pd.getExp();
			int prevMaxHP = maxSharedHP;
			int prevHPLv = sharedHPLv;
			pd.updateSkill(pm);
			pd.maxHP = pm.HP;
			setupMaxHPandLevel();
			if(prevExp == pd.getExp() && prevMaxHP == maxSharedHP &&
					prevHPLv == sharedHPLv) {
				return false;
			}else{
				return true;
			}
		}
		void setupMaxHPandLevel() {setupMaxHPandLevel(false);}
		/**
		 * The maximum is the players' summed HP plus, for each level from 2 up to the pool level,
		 * that level's increase times players/4. For example, two players of 500 HP at level 3
		 * with increases 100 and 200 give 1000 + 50 + 100 = 1150. The level is the larger of the
		 * level for the total exp and sharedHPLvBase.
		 */
		void setupMaxHPandLevel(boolean pandItem) {
			maxSharedHP = 0;
			sharedHPLvBase = 0;
			for(int i = 0;i < players.size();i++) {
				PlayerData data = (PlayerData)players.get(i);
				maxSharedHP += data.maxHP;
				sharedHPLvBase = data.baseLv;
			}
			if(dd.HPLvInfo != null) {
				sharedHPLv = Math.max(dd.HPLvInfo.getLevel(getTotalExp()),sharedHPLvBase);
				for(int i = 2;i <= sharedHPLv;i++) {
					maxSharedHP += dd.HPLvInfo.getIncrease(i) * (players.size() / 4f);
				}
			}
			// Current HP is clamped to the new maximum, or refilled to it when pandItem is set
			// (the level tickets and episode 231 use this).
			if(sharedHP > maxSharedHP) sharedHP = maxSharedHP;
			if(pandItem){
				sharedHP = maxSharedHP;
			}
		}
		/**
		 * After adding exp, each pool level newly reached raises the maximum by its scaled
		 * increase and heals that amount plus 1000, capped at the maximum. For example, four
		 * players going from level 2 to 4 with increases 100 and 120 gain 220 max HP and heal 220
		 * + 2000.
		 */
		void addExp(int eid, int addexp) {
			PlayerData pd = getData(eid);
			if(pd == null) return;
			pd.addExp(addexp);
			if(dd.HPLvInfo != null) {
				int newHPLv = dd.HPLvInfo.getLevel(getTotalExp());
				if(newHPLv > sharedHPLv) {
					int addHP = 0,cure = 0;
					for(int i = sharedHPLv + 1;i <= newHPLv;i++) {
						addHP += dd.HPLvInfo.getIncrease(i) * (players.size() / 4f);
						cure += 1000;
					}
					maxSharedHP += addHP;
					sharedHP = Math.min(sharedHP + addHP + cure,maxSharedHP);
					sharedHPLv = newHPLv;
				}
			}
		}
		int getExp(int eid) {
			PlayerData pd = getData(eid);
			if(pd != null) {
				return pd.getExp();
			}else{
				return 0;
			}
		}
		/**
		 * Sums getExp of every player, so accumulating players count their stored value divided by
		 * 10.
		 */
		int getTotalExp() {
			int total = 0;
			for(int i = 0;i < players.size();i++) {
				total += ((PlayerData)players.get(i)).getExp();
			}
			return total;
		}
		int getAttackPowerLv(int eid) {
			PlayerData pd = getData(eid);
			if(pd != null) {
				return pd.getAttackPowerLv();
			}else{
				return 0;
			}
		}
		PlayerData getData(int eid) {
			for(int i = 0;i < players.size();i++) {
				PlayerData pd = (PlayerData)players.get(i);
				if(pd.eid == eid) {return pd;}
			}
			return null;
		}
		int getDataNo(int eid) {
			for(int i = 0;i < players.size();i++) {
				PlayerData pd = (PlayerData)players.get(i);
				if(pd.eid == eid) {return i;}
			}
			return -1;
		}
		/**
		 * True only for a listed player who has an accumulation counter.
		 */
		boolean isExpAccumu(int eid) {
			PlayerData pd = getData(eid);
			if(pd != null) {
				if(pd.accumuExpInfo != null) return true;
				else return false;
			}else{
				return false;
			}
		}
		/**
		 * Maps the entry id of each accumulating player to the counter's maximum; sendSharedHP
		 * sends it when asked for the list.
		 */
		Inttable getExpAccumuPlayers() {
			Inttable list = new Inttable();
			for(int i = 0;i < players.size();i++) {
				PlayerData pd = (PlayerData)players.get(i);
				if(pd.accumuExpInfo != null) {
					list.put(pd.eid, pd.accumuExpInfo.getValueMax());
				}
			}
			return list;
		}
		boolean buyItem(int eid, UserItems.Item i) {
			PlayerData pd = getData(eid);
			return pd != null ? pd.buyItem(i) : false;
		}
		/**
		 * Updates the player's item manager, then, when the model has a weapon id and a weapon
		 * equipped, removes that weapon's used count from the given items (kind 7, the kind
		 * matched against wpid elsewhere).
		 */
		void applyChangedItems(int eid, PlayerModel pm, UserItems items) {
			PlayerData pd = getData(eid);
			if(pd != null) {
				pd.dim.applyChangedItems(items);
				if(pm != null && pm.wpid > 0 && pm.getUserInfo().weapon > 0) {
					items.removeItem(7, pm.wpid, pm.rec.wpused);
				}
			}
		}
		/**
		 * Per-player record keyed by entry id: HP share, exp, level floor, drop bonus,
		 * ability-linked counters taken from the player's additional item data, the run's item
		 * manager and the items picked up.
		 */
		class PlayerData {
			int eid;
			int maxHP;
			int exp;
			int baseLv;
			int startLvTix;
			int dropupval;
			PlayerModel player;
			ItemAdditionalData.Info accumuExpInfo;
			ItemAdditionalData.Info dungeonGutsInfo;
			ItemAdditionalData dpData;
			Inttable getitems;
			DungeonItemManager dim = new DungeonItemManager();
			StageServerPlayerEntry entry;
			UserItems items;
			/**
			 * Reads HP and item data through the model's entry; items, and with them dpData, stay
			 * null when the entry is null. baseLv starts at 1 and is raised only by the level
			 * tickets and episode 231.
			 */
			PlayerData(PlayerModel pm) {
				player = pm;
				eid = pm.getEntryID();
				entry = pm.entry;
				items = entry != null ? entry.useritems : null;
				maxHP = pm.HP;
				dpData = getDungeonPlayerData();
				if(GameSetting.getSetting().version < 0){
					addExp(ep.debugexp);
				}
				updateSkill(pm);
				baseLv = 1;
			}
			/**
			 * Ability 70 and ability 39 bind to counters in dpData, and only when dpData exists;
			 * ability 40 is summed into dropupval. All three are cleared when the ability is
			 * absent, so this can be called again after equipment changes.
			 */
			void updateSkill(PlayerModel pm) {
				if(dpData != null && pm.psd.hasAbility(70)) {
					accumuExpInfo = dpData.getSkillInfo_Ability(pm.psd.accs,70);
				}else{
					accumuExpInfo = null;
				}
				if(dpData != null && pm.psd.hasAbility(39)) {
					dungeonGutsInfo = dpData.getSkillInfo_Ability(pm.psd.accs,39);
				}else{
					dungeonGutsInfo = null;
				}
				if(pm.psd.hasAbility(40)) {
					dropupval = pm.psd.sumAbility(40);
				}else{
					dropupval = 0;
				}
			}
			/**
			 * Exp goes into both the plain counter and, when present, the accumulation counter.
			 */
			void addExp(int addexp) {
				exp += addexp;
				if(accumuExpInfo != null) accumuExpInfo.addValue(addexp);
			}
			/**
			 * With accumulation the reported exp is the counter divided by 10 with integer
			 * division (1234 gives 123); otherwise it is the plain counter.
			 */
			int getExp() {
				if(accumuExpInfo != null) {
					return accumuExpInfo.getValue() / 10;
				}else{
					return exp;
				}
			}
			/**
			 * Level from attackPowerLvInfo for the player's exp, never below baseLv; without that
			 * table it is baseLv.
			 */
			int getAttackPowerLv() {
				int lv = 0;
				if(dd.attackPowerLvInfo != null) {
					lv = dd.attackPowerLvInfo.getLevel(getExp());
				}
				return Math.max(baseLv,lv);
			}
			private ItemAdditionalData getDungeonPlayerData() {
				return items != null ? items.getItemAdditionalData() : null;
			}
			/**
			 * Merges picked-up items by a key with the kind in the top 8 bits and the id in the
			 * low 24. Kinds 22 and 23 use id 0 in the key and add their id values together; other
			 * kinds add num. The first item for a key is stored as given and later ones are added
			 * into it. For example, kind 22 with id 50, then kind 22 with id 30, leaves one entry
			 * whose id is 80.
			 */
			void addItems(ArrayList item) {
				if(getitems == null) getitems = new Inttable();
				for(int l = 0;l < item.size();l++) {
					UserItems.Item add = (UserItems.Item)item.get(l);
					boolean money = add.kind == 22 || add.kind == 23;
					UserItems.Item i = (UserItems.Item)getitems.get((add.kind & 0xff) << 24
							| (money ? 0 : (add.id & 0xffffff)));
					if(i == null) getitems.put((add.kind & 0xff) << 24
							| (money ? 0 : (add.id & 0xffffff)), add);
					else if(money) i.id += add.id;
					else i.num += add.num;
				}
			}
			/**
			 * Returns null when nothing was picked up this run.
			 */
			@SuppressWarnings("unchecked")
			UserItems.Item[] getItems() {
				if(getitems == null) return null;
				UserItems.Item[] i;
				getitems.values(i = new UserItems.Item[getitems.size()]);
				return i;
			}
			/**
			 * Needs a non-null entry, since the buyer's model is read from it for the buyability
			 * check.
			 */
			boolean buyItem(UserItems.Item i) {
				if(dim.isBuyable(i, items, entry.getPlayerModel())) {
					dim.buyItem(i);
					return true;
				}else{
					return false;
				}
			}
			int getGuts() {
				if(dungeonGutsInfo != null) {
					return dungeonGutsInfo.getValue();
				}else{
					return 0;
				}
			}
		}
		private int getDropUpValue() {
			int val = 0;
			for(int i = 0;i < players.size();i++){
				val += ((PlayerData)players.get(i)).dropupval;
			}
			return val;
		}
		/**
		 * Takes an index into the player list. It spends one guts charge and returns the player's
		 * ability 39 sum as the HP to revive the pool with; it returns -1 for a negative index or
		 * an empty counter.
		 */
		private int decGutsSkill(int no) {
			if(no < 0) return -1;
			PlayerData pd = (PlayerData)players.get(no);
			if(pd != null && pd.dungeonGutsInfo != null) {
				if(pd.dungeonGutsInfo.getValue() > 0) {
					pd.dungeonGutsInfo.addValue(-1);
					return pd.player.psd.sumAbility(39);
				}
			}
			return -1;
		}
		/**
		 * Takes an index into the player list, and returns 0 for a negative index.
		 */
		int getPlayerDataEntryID(int no) {
			if(no < 0) return 0;
			PlayerData pd = (PlayerData)players.get(no);
			return pd.eid;
		}
	}
	PlayersData playersData = new PlayersData();

	/**
	 * Shop data keyed by the host NPC's model id; it is null until a shop NPC is created and is
	 * cleared by moveFloor, so shop requests on a floor without shops are ignored.
	 */
	private Inttable shoptable;
	/**
	 * Set from the master's items; it lets setReturn place a return point on floors whose info
	 * lacks bit 0x80.
	 */
	private boolean hasEscapeItem;
	/**
	 * Transfer modes: processRuleEvent or updateRule sets 25, and the next updateRule moves the
	 * stage to phase 3 and waits in 26.
	 */
	private static final int URM_TRANSFREE = 25;
	private static final int URM_TRANSFREE_WAIT = URM_TRANSFREE + 1;
	
	/**
	 * Records a transfer request that arrives in mode 2; updateRule acts on it only once mode is
	 * 1.
	 */
	private boolean transferee;
	/**
	 * Stage time before which no further time-limit hit is dealt; punishmentCount rotates the hit
	 * through the players.
	 */
	private int punishmentTime;
	private int punishmentCount;
	/**
	 * Grid cell of each roomlist index, filled by makeMap and compared by squared distance in the
	 * linking passes.
	 */
	private Vector2D[] roomposi;
	public DungeonRule(int epid,GuardianData.Episode episode){
		this(epid,episode,0);
	}
	/**
	 * The bustered arrays hold 5000 defeats for the whole run. The constructor calls moveFloor
	 * itself, so fd and sd are ready before any room selection.
	 */
	public DungeonRule(int epid,GuardianData.Episode episode,int startFloor){
		super(epid,episode);
		maxenemygauge = 1000;
		bustered = new int[5000];
		busteruid = new int[5000];
		dd = GameSetting.getSetting().getGuardian().getDungeonData(epid);
		floor = startFloor - 1;
		warpFloorCount = 0;
		moveFloor();
	}
	/**
	 * Returns false; the floor time limit is enforced by updateFloorTimeLimit.
	 */
	public boolean validTimeUp() {return false;}
	
	public void setMasterItemInfo(int masterid_, UserItems items) {
		super.setMasterItemInfo(masterid_,items);
		hasEscapeItem = items.hasItems(DungeonData.getEscapeItem()) > 0;
	}
	/**
	 * The floor index advances by moveFloorCount. If the previous floor was not swapped, a floor
	 * whose changeFloor points further ahead is replaced by that floor with chance rndf() < 0.5;
	 * after a swap, the next floor with any changeFloor is replaced without a roll and the flag
	 * clears. floor keeps the advanced index even when fd is swapped.
	 */
	public void moveFloor() {
		
		floor += moveFloorCount;
		fd = dd.floor[floor];
		
		if(!changedFloor){
			if(fd.changeFloor > floor && KMath.rndf() < 0.5f){
				fd = dd.floor[fd.changeFloor];
				changedFloor = true;
			}
		}else{
			if(fd.changeFloor >= 0){
				fd = dd.floor[fd.changeFloor];
				changedFloor = false;
			}
		}
		sd = (DungeonData.StageData)dd.stage[fd.stageid].clone();
		
		punishmentTime = 0;
		punishmentCount = 0;
		
		transferee = false;
		mode = 0;
		// The pool heals 20% of the maximum on each move, capped; for example, 300 of 1000 becomes
		// 500.
		playersData.sharedHP = Math.min(
				playersData.sharedHP + (int)(playersData.maxSharedHP * 0.2f),
				playersData.maxSharedHP);
		shoptable = null;
		openwarp = false;
		buywarp = 0;
		for(int i = 0;i < onwarp.length;i++) onwarp[i] = 0;
			
		moveFloorCount = 1;
	}
	public boolean getChangeFloor(){return changedFloor;}
	/**
	 * Does nothing once gameset is set. Every other id still reaches the base rule after the cases
	 * below.
	 */
	public void processRuleEvent(int id,Object src,Object dst) {
		if(gameset) return;
		switch(id) {
		// Episode 231 clears when its last floor has every room generated and nothing alive;
		// generateInfo_t is the mask from the latest floorManager call.
		case 0: {
			if((episodeid == 231) && isLastFloor() && isWipeOutFloor(generateInfo_t)) {
				if(stage.getAliveCount() == 0) {
					episodeClear();
				}
			}
		}break;
		// Event 2 carries {PlayerModel, Integer damage}; the damage comes off the pool, clamped to
		// between 0 and the maximum, for players in group 0 or 4 only.
		case 2: {
			if(!(dst instanceof Object[])) break;
			Object[] obj = (Object[])dst;
			if(!(obj.length == 2 && obj[0] instanceof PlayerModel &&
					obj[1] instanceof Integer)) break;
			PlayerModel pm = (PlayerModel)obj[0];
			int damage = ((Integer)obj[1]).intValue();
			if(!(pm.getGroup() == 0 ||
					pm.getGroup() == 4)) break;
			int prevHP = playersData.sharedHP;
			playersData.sharedHP = Math.min(playersData.maxSharedHP,Math.max(playersData.sharedHP - damage,0));
			// A pool at 0 revives if any player still has a guts charge. The hit player's own
			// charge is tried first, then every list index in shuffled order; hasGutsSkill
			// guarantees that one succeeds. The pool is sent with the hit player's id and the
			// reviver's id, which is 0 when the hit player's own charge was used.
			if(playersData.sharedHP == 0 && hasGutsSkill()) {
				int useplayer = 0;
				int eid = pm.getEntryID();
				int addHP = playersData.decGutsSkill(playersData.getDataNo(eid));
				if(addHP <= 0) {
					int size = playersData.players.size();
					int[] rnd = rndIntArray(size);
					for(int i = 0;i < size;i++){
						eid = rnd[i];
						addHP = playersData.decGutsSkill(rnd[i]);
						if(addHP > 0) {
							useplayer = playersData.getPlayerDataEntryID(rnd[i]);
							break;
						}
					}
				}
				playersData.sharedHP = addHP;
				AdditionalSendData add = new AdditionalSendData();
				add.damage = pm.getEntryID();
				add.useskill = useplayer;
				sendSharedHP(false,add);
				break;
			}
			// The damage panel goes out only when the pool actually changed, so hits on an empty
			// pool or a negative damage that is already capped send nothing.
			if(prevHP != playersData.sharedHP){
				stage.sendEvent(StagePanelEvent.create_2(
						-1,25,damage));
			}
		}break;
		// Rebuilds the player's attack modifier and the pool maximum, and sends the pool with the
		// accumulation list.
		case 3: {
			if(!(src instanceof PlayerModel)) break;
			PlayerModel pm = (PlayerModel)src;
			resetAttackPowerModifier(pm);
			playersData.setupMaxHPandLevel();
			sendSharedHP(true);
		}break;
		// Refills the pool only while mode is 2.
		case 16: {
			if(mode != 2) break;
			playersData.sharedHP = playersData.maxSharedHP;
			sendSharedHP(false);
		}break;
		// argi -1 or -3 clears the episode and -2 is ignored. Any other value starts the transfer
		// at once, or in mode 2 it is deferred through transferee.
		case TRANSFEREE:{
			BasicAmpedEvent e = (BasicAmpedEvent)src;
			if(e.argi == -1 || e.argi == -3) {
				episodeClear();
			}else if(e.argi != -2) {
				if(mode == 2) {
					transferee = true;
				}else{
					mode = URM_TRANSFREE;
				}
			}
		}break;
		}
		super.processRuleEvent(id, src, dst);
	}
	/**
	 * @param entry
	 * @param ui 新しい値
	 */
	public void processChangeEquip(StageServerPlayerEntry entry,UserInfo ui) {
		// Rejects a request whose user hash differs from the entry's or that fails
		// checkValidUpdate, and keeps only the diff bits in 0x3700; an empty diff ends here.
		if(entry == null || ui == null) return;
		UserInfo eui = entry.getUserInfo();
		if(eui.useridhash != ui.useridhash) return;
		//悪徳改造兄貴対策
		if(!ui.checkValidUpdate(eui,entry.getUserData())) return;
		
		ui.checkExpiredAndCorrect(entry.useritems);
		UserInfo diff = eui.getDiff(ui);
		diff.diffmask &= 0x3700;
		if(diff.diffmask == 0) return;
		
		PlayerModel pm = entry.getPlayerModel();
		int eid = pm.getEntryID();
		int preWeapon = pm.userinfo.weapon;
		int preWeaponNum = pm.wpnum;
		int usedNum = pm.rec.wpused;
		// The weapon counts are read before setUserInfo replaces them, and the items from
		// useritems.clone() have the run's changes applied before being passed to the model.
		UserItems items = entry.useritems.clone();
		
		playersData.applyChangedItems(eid, pm, items);
		
		UserInfo nui = eui.clone();
		nui.setDiff(diff);
		if(!nui.checkStyle(entry.getUserData() != null ? entry.getUserData().userid : "")) {
			return;
		}
		eui.set(nui);
		pm.setUserInfo(nui,items,false);
		// When no weapon was held before or after, the previous weapon count is restored after
		// setUserInfo.
		if(nui.weapon == 0 && preWeapon == 0) pm.wpnum = preWeaponNum;
		server.sendEventToAll(BasicAmpedEvent.create(pm.getID(),
				116,pm.getProperties()));
		// The accumulation list is resent only when the change gained or lost accumulation, which
		// the XOR detects; the pool itself is sent only when equipChanged reports a change.
		boolean prevExpAccumu = playersData.isExpAccumu(eid);
		boolean sendHP = playersData.equipChanged(pm, preWeapon, usedNum);
		boolean sendExpAccumuPlayerList = prevExpAccumu ^ playersData.isExpAccumu(eid);
		resetAttackPowerModifier(pm);
		if(sendHP) sendSharedHP(sendExpAccumuPlayerList);
	}
	/**
	 * arg holds the action, the host NPC model id and an extra value (the item index for buy, the
	 * text for chat). Requests for an unknown host, or when no shop exists, are dropped.
	 */
	public void processDungeonShop(StageServerPlayerEntry entry,Object arg) {
		if(shoptable == null) return;
		int id = RaldelinUtil.argi(arg, 0);
		int host = RaldelinUtil.argi(arg, 1);
		RotenInfo ri = (RotenInfo)shoptable.get(host);
		if(ri == null) return;
		switch(id) {
		case 0:processDungeonShopOpen(entry,host,ri);break;
		case 1:processDungeonShopBuy(entry,host,ri,RaldelinUtil.argi(arg,2));break;
		case 2:processDungeonShopLeave(entry,host,ri);break;
		case 3:processDungeonShopChat(entry,host,ri,(String)RaldelinUtil.argv(arg,2));break;
		}
	}
	/**
	 * The buyer gets the shop contents (type 2), and every other current customer gets the new
	 * customer list (type 0).
	 */
	protected void processDungeonShopOpen(StageServerPlayerEntry entry,int host,RotenInfo ri) {
		ri.addCustomer(entry.entryid);
		entry.sendToClient(StagePanelEvent.create_4(-1,30,
				new Object[]{2,ri}));
		
		int[] cus = ri.getCustomers();
		StagePanelEvent spe = StagePanelEvent.create_4(-1,30,
				new Object[]{0,cus});
		for(int l = 0;l < cus.length;l++){
			if(cus[l] == entry.entryid) continue;
			StageServerPlayerEntry e = playersData.getPlayerEntry(cus[l]);
			if(e == null) continue;
			e.sendToClient(spe);
		}
	}
	/**
	 * The shop's check and the buyer's item manager must both accept the purchase before the item
	 * is marked sold to that buyer.
	 */
	protected void processDungeonShopBuy(StageServerPlayerEntry entry,int host,RotenInfo ri,int idx) {
		if(!ri.isBuyable(entry.entryid,idx)) return;
		UserItems.Item i = ri.getItem(idx);
		if(!playersData.buyItem(entry.entryid,i)) return;
		ri.soldout(entry.entryid,idx);
		// Buying ammo for the held weapon recomputes wpnum as owned plus bought this run minus
		// used, floored at 0; for example, owned 10, bought 5 and used 12 gives 3. The new
		// properties are then broadcast.
		if(i.kind == 7 && i.id == entry.player.wpid) {
			PlayerModel pm = entry.player;
			DungeonItemManager dim = getItemManager(entry.entryid);
			UserItems.Item wp = entry.useritems.getItem(7, i.id);
			pm.wpnum = (wp != null ? (int)wp.num : 0);
			pm.wpnum += dim.getChanged(7, i.id);
			pm.wpnum -= (pm.rec != null ? pm.rec.wpused : 0);
			pm.wpnum = Math.max(pm.wpnum, 0);
			pm.restoreWeapons();
			server.sendEventToAll(BasicAmpedEvent.create(pm.getID(),
					116,pm.getProperties()));
		}
		// Kind 10 id 34 arms a 10-floor warp, and id 35 arms a warp of the shop's continueFloor;
		// the warp opens only when the shop empties.
		if(i.kind == 10){
			if(i.id == 34) {
				buywarp = 10;
			}
			if(ri instanceof RotenInfo.Dungeon) {
				RotenInfo.Dungeon info = (RotenInfo.Dungeon)ri;
				if(i.id == 35) buywarp = info.continueFloor;
			}
		}
		// Kind 10 ids 37 to 41 set every player's base level to 10 through 50 (id 39 gives 30),
		// refill the pool at the new maximum and rebuild all attack modifiers.
		if(i.kind == 10 && i.id >= 37 && i.id <= 41) {
			int setLv = (1 + (i.id - 37)) * 10;
			for(int i1 = 0;i1 < playersData.players.size();i1++) {
				PlayersData.PlayerData data = (PlayersData.PlayerData)playersData.players.get(i1);
				data.baseLv = setLv;
			}
			playersData.setupMaxHPandLevel(true);
			sendSharedHP(false);
			resetAttackPowerModifier();
		}
		// The sale (type 1, buyer id and item index) goes to every customer, the buyer included.
		int[] cus = ri.getCustomers();
		StagePanelEvent spe = StagePanelEvent.create_4(-1,30,
				new int[]{1,entry.entryid,idx});
		for(int l = 0;l < cus.length;l++){
			StageServerPlayerEntry e = playersData.getPlayerEntry(cus[l]);
			if(e == null) continue;
			e.sendToClient(spe);
		}
	}
	/**
	 * The leaving customer is removed before the list is rebuilt, so the remaining customers get
	 * the list without them.
	 */
	protected void processDungeonShopLeave(StageServerPlayerEntry entry,int host,RotenInfo ri) {
		ri.removeCustomer(entry.entryid);
		
		int[] cus = ri.getCustomers();
		StagePanelEvent spe = StagePanelEvent.create_4(-1,30,
				new Object[]{0,cus});
		for(int l = 0;l < cus.length;l++){
			StageServerPlayerEntry e = playersData.getPlayerEntry(cus[l]);
			if(e == null) continue;
			e.sendToClient(spe);
		}
		// A bought warp opens only once the last customer leaves, and the warp wait timer starts
		// then.
		if(!openwarp && buywarp > 0) {
			if(ri.getCustomersNum() == 0) {
				stage.itemScript("warp","open3","warp");
				onwarpTimer = stage.getTime();
				openwarp = true;
			}
		}
	}
	protected void processDungeonShopChat(StageServerPlayerEntry entry,int host,RotenInfo ri,String msg) {
		
	}
	/**
	 * Mode 1 moves phase 1 to phase 2 with panel 4/-1 and starts a deferred transfer.
	 * URM_TRANSFREE moves to phase 3 and waits. Every other mode runs the base rule.
	 */
	public void updateRule() {
		switch(mode) {
		case 1:
			if(stage.getPhase() == 1) {
				server.stage.sendEvent(StagePanelEvent.create_2(masterid, 4, -1));
				stage.setPhase(2);
			}
			if(transferee) {
				mode = URM_TRANSFREE;
				transferee = false;
			}
			break;
		case URM_TRANSFREE:
			stage.setPhase(3);
			mode = URM_TRANSFREE_WAIT;
			break;
		default:
			super.updateRule();
		}
		// The time-limit check runs before time is refreshed, so it compares against the previous
		// tick's time.
		updateFloorTimeLimit();
		time = this.stage.getTime();
	}
	public void updateFloorTimeLimit() {
		// After timelimit seconds on the floor, every 333 ms one eligible player, chosen by
		// punishmentCount mod the eligible player count in model order, is hit and the pool loses 10.
		if(starttime + fd.timelimit * 1000 < time &&
				punishmentTime < time) {
			// Later hits come every 333 ms of stage time.
			punishmentTime = time + 333;
			// The max(1, …) guard keeps the modulo defined when no player is eligible; then no
			// model matches and no damage is dealt.
			int no = punishmentCount % Math.max(1, countPunishTargets());
			int damage = 0;
			int ct = 0;
			for(int i = 0;i < this.getStage().getModelNum();i++) {
				AmpedModel am = this.getStage().modelAt(i);
				if(am instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel)am;
					if(pm.getGroup() == 0 ||
							pm.getGroup() == 4) {
						if(no == ct) {
							damage += 10;
							int hsflag = 0;
							v.set(0,1,0);
							PlayerAttackedEvent e = PlayerAttackedEvent.create(
									pm, 42, pm.HP,
									-1, 1 << 15, v,
									v, -1, hsflag, 0);
							pm.sendEvent(e);
							punishmentCount ++;
							break;
						}
						ct++;
					}
				}
			}
			if(damage != 0) {
				// Taken straight off the pool and floored at 0, without the guts revival that
				// event 2 applies.
				playersData.sharedHP = Math.max(playersData.sharedHP - damage,0);
				stage.sendEvent(StagePanelEvent.create_2(-1,25,damage));
			}
		}
	}
	private int countPunishTargets() {
		int n = 0;
		for(int i = 0;i < this.getStage().getModelNum();i++) {
			AmpedModel am = this.getStage().modelAt(i);
			if(am instanceof PlayerModel && (((PlayerModel)am).getGroup() == 0 ||
					((PlayerModel)am).getGroup() == 4)) n++;
		}
		return n;
	}
	/**
	 * Chooses room_min + rndi(room_max + 1 - room_min) rooms from the floor's list, then moves the
	 * first start room (type 1) to index 0 by swapping. For example, {4, 7, 2} with room 2 as the
	 * start becomes {2, 7, 4}.
	 */
	void selectRoom() {
		int roomcount = fd.room_min;
		roomcount += KMath.rndi(fd.room_max + 1 - fd.room_min);
		roomlist = GuardianData.randomChoose(fd.roomlist,roomcount);
		for(roomcount = 0;roomcount < roomlist.length;roomcount ++){if(sd.room[roomlist[roomcount]].type == 1){break;}}
		if(roomcount != 0 && roomcount < roomlist.length){
			int t = roomlist[0];
			roomlist[0] = roomlist[roomcount];
			roomlist[roomcount] = t;
		}else if(roomcount >= roomlist.length){
			//スタートがないので無理やり作成
			int startroomid = 0;
			for(int i = 0;i < sd.room.length;i ++){
				if(sd.room[i].type == 1) {startroomid = i;break;}
			}
			for(int i = 0;i < roomlist.length;i ++){//空部屋と差し替え
				if(sd.room[roomlist[i]].type == 0) {roomlist[i] = startroomid;break;}
			}
		}
		// If the floor's list has a room with type bit 2 but the choice has none, the last empty
		// room in the choice is replaced with the first such room.
		int goalroomid;
		for(goalroomid = 0;goalroomid < fd.roomlist.length;goalroomid ++){
			if((sd.room[fd.roomlist[goalroomid]].type & 2) != 0) break;//ゴールを発見
		}
		if(goalroomid < fd.roomlist.length) {
			for(roomcount = 0;roomcount < roomlist.length;roomcount ++){
				if((sd.room[roomlist[roomcount]].type & 2) != 0) break;//ゴールを発見
			}
			if(roomcount >= roomlist.length){//ノーゴール
				for(int i = roomlist.length-1;i >= 0;i --){//空部屋
					if(sd.room[roomlist[i]].type == 0) {
						roomlist[i] = fd.roomlist[goalroomid];
						break;
					}
				}
			}
		}
		if(GameSetting.getSetting().version < 0){
			System.out.println("roomcount:" + roomlist.length);
			System.out.print("room:");
			for(int i = 0;i < roomlist.length;i ++){System.out.print(roomlist[i] + ":");}
			System.out.println("");
		}
	}
	/**
	 * The grid side is floor(sqrt(n)) + 2; for example, 5 rooms give a 4x4 grid, always more cells
	 * than rooms. Cells start at -1 and each room retries random cells until one is free.
	 */
	void makeMap() {
		int x = (int)Math.sqrt(roomlist.length) + 1 + 1;
		GameSetting.getSetting().println("vmap size:" + x);
		map = new int[x][x];
		int y;
		for(y = 0;y < map.length;y++) {
			for(x=0;x < map[y].length;x++) {
				map[y][x] = -1;
			}
		}
		roomposi = new Vector2D[roomlist.length];
		for(int r = 0;r < roomlist.length;r++) {
			int xsize = 1,ysize = 1;
			while(true) {
				x = KMath.rndi(map[0].length);
				y = KMath.rndi(map.length);
				GameSetting.getSetting().println("preMap room[" + r + "]:" + roomlist[r] +
						" x:" + x + ", y:" + y);
				if(y + ysize > map.length) y = map.length - xsize;
				if(x + xsize > map[y].length) x = map[y].length - ysize;
				boolean ok = true;
				for(int i = 0;i < ysize;i++) {
					for(int l = 0;l < xsize;l++) {
						if(map[y+i][x+l] >= 0) {
							ok = false;
							break;
						}
					}
				}
				if(ok) break;
			}
			GameSetting.getSetting().println("setMap room[" + r + "]:" + roomlist[r] +
					" x:" + x + ", y:" + y);
			map[y][x] = roomlist[r];
			roomposi[r] = new Vector2D(x,y);
		}
	}
	private int[][] map;
	/**
	 * playersData.setup must run first, because resetAttackPowerModifier reads exp and level from
	 * it; every group 0 or 4 player is switched to the shared pool.
	 */
	public void setup() {
		AmpedModel m[] = server.getStage().getPlayers();
		playersData.setup(m);
		for(int i = 0;i < m.length;i++) {
			if(m[i] == null) break;
			PlayerModel pm = (PlayerModel)m[i];
			if(!(pm.getGroup() == 0 ||
					pm.getGroup() == 4)) continue;
			pm.HPshare = true;
			resetAttackPowerModifier(pm);
		}
	}
	public int getSharedHP(){return playersData.sharedHP;}
	public int getMaxSharedHP(){return playersData.maxSharedHP;}
	public void sendSharedHP(boolean sendExpAccumuPlayerList) {
		sendSharedHP(sendExpAccumuPlayerList,null);
	}
	/**
	 * Panel event 24 always carries level, total exp, pool HP, maximum and floor. The accumulation
	 * map is appended when requested, which takes precedence over add; otherwise add is appended
	 * when given.
	 */
	public void sendSharedHP(boolean sendExpAccumuPlayerList,AdditionalSendData add) {
		StagePanelEvent event = StagePanelEvent.create_3(-1,24);
		if(sendExpAccumuPlayerList == true) {
			event.args =
				new Object[]{playersData.sharedHPLv,playersData.getTotalExp(),playersData.sharedHP,
					playersData.maxSharedHP,floor,playersData.getExpAccumuPlayers()};
		}else if(add != null){
			event.args = 
				new Object[]{playersData.sharedHPLv,playersData.getTotalExp(),playersData.sharedHP,
					playersData.maxSharedHP,floor,add};
		}else{
			event.args =
				new Object[]{playersData.sharedHPLv,playersData.getTotalExp(),playersData.sharedHP,
					playersData.maxSharedHP,floor};
		}
		stage.sendEvent(event);
	}
	/**
	 * Replaces any type-71 modifier with one built from the player's exp and attack level; an
	 * unlisted player gets 0 and 0.
	 */
	public void resetAttackPowerModifier(PlayerModel pm) {
		int eid = pm.getEntryID();
		pm.removeStatusModifierType(71);
		pm.sendEvent(StatusModifierEvent.create(pm, pm.nextModifierID(), 
				new AbilityData(71,
						playersData.getExp(eid),playersData.getAttackPowerLv(eid)),0));
	}
	/**
	 * Looks each listed player up by entry id on the stage.
	 */
	public void resetAttackPowerModifier() {
		for(int i = 0;i < playersData.players.size();i++) {
			PlayersData.PlayerData pdata =
				(PlayersData.PlayerData)playersData.players.get(i);
			PlayerModel pm = stage.getPlayerForEntryID(pdata.eid);
			resetAttackPowerModifier(pm);
		}
	}
	/**
	 * Skipped in modes 2 and 3 and at 10 or above. Once the pool is empty, every MF player is
	 * killed; mode 1 with tickets left waits 15 s for a continue, and otherwise the run ends with
	 * mode 10.
	 */
	protected void checkGameover() {
		if(mode == 2 || mode == 3) return;
		if(mode >= 10) return;
		if(!isAllPlayerDead()) return;
		
		AmpedModel[] models = server.getStage().getMFPlayers();
		for(int i = 0;i < models.length;i++) {
			if(models[i] == null) break;
			PlayerModel pm = (PlayerModel)models[i];
			pm.kill(false);
		}
		// Only mode 1 can offer a continue; mode 0 goes straight to 10.
		if(mode == 1 && continueTicket > 0){
			mode = 2;
			continueInputWaitTime = time + 15000;
			server.stage.sendEvent(StagePanelEvent.create_2(masterid, 6, continueTicket));
		}else{
			mode = 10;
		}
		return;
	}
	protected boolean isAllPlayerDead() {
		if(playersData.sharedHP > 0) return false;
		return true;
	}
	protected void continuePlayer(PlayerModel pm) {
		super.continuePlayer(pm);
		resetAttackPowerModifier(pm);
		
	}
	protected void continueEnemyDamage(PlayerModel enemy, PlayerModel master) {
	}
	
	/**
	 * Only attackers in group 0 or 4 gain exp; addExp ignores ids not in the list. The attacker's
	 * model then gets its refreshed exp.
	 */
	public void addAttackedExp(PlayerModel src,PlayerModel dst,int dmg) {
		if(src.getGroup() == 0 || src.getGroup() == 4){
			int eid = src.getEntryID();
			playersData.addExp(eid,NPCInfo.getDungeonExp(dst,dmg));
			src.setAttackPowerExp(playersData.getExp(eid));
		}
	}
	/**
	 * Records the defeat in the 5000-slot arrays and adds the NPC's bonus. A player attacker (NPC
	 * id -1) sends the full drop event; otherwise only the bonus event is sent.
	 */
	public void bustered(Object src,PlayerModel dst,int uid,int npcid){
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);

		busteruid[busterednum] = uid;
		bustered[busterednum++] = npcid;

		score += ni.bonus;

		if(src instanceof PlayerModel && ((PlayerModel)src).getNPCID() == -1){
			sendBusterdEvent(95,ni.bonus,dst.getID(),dst.dropItemInfo);
		}else{
			getStage().sendEvent(BasicAmpedEvent.create(-1,95,ni.bonus));
		}
	}
	
	/**
	 * Only player attackers report the object; its ItemInfo[] comes from option directly or from
	 * the first ItemInfo[] inside an Object[] option, and only its first element is sent.
	 */
	public void busterdObj(Object src,ItemModel dst,int pid) {
		if(src instanceof PlayerModel && ((PlayerModel)src).getNPCID() == -1){
			ItemInfo[] itemInfo = null;
			if(dst.option instanceof ItemInfo[]) {
				itemInfo = (ItemInfo[])dst.option;
			}else if(dst.option instanceof Object[]) {
				Object[] o = (Object[])dst.option;
				for(int i = 0;i < o.length;i++) {
					if(o[i] instanceof ItemInfo[]) {
						itemInfo = (ItemInfo[])o[i];
						break;
					}
				}
			}
			if(itemInfo == null) return;
			if(itemInfo.length < 1 || itemInfo[0] == null) return;
			
			sendBusterdEvent(66,0,dst.getID(),itemInfo[0]);
		}
	}
	
	/**
	 * Nothing is sent when no ServerSetting exists. When the drop is flagged for the medal check
	 * and new medals are on, one event per entry goes out, carrying the bonus only for entry 0 and
	 * a medal item instead of the drop for entries whose check passed. Otherwise one event with
	 * pid -1 is sent. checknum is appended when it is not -1.
	 */
	private void sendBusterdEvent(int eventid,int bonus,int busterdid,ItemInfo ii) {
		ServerSetting ss = ServerSetting.getSetting();
		if(ss == null) return;
		boolean[] medal=null;
		int[] mpid=null;
		
		
		GameSetting set = GameSetting.getSetting();
		// medal stays null unless at least one entry passes the check, so a failed round falls
		// through to the single event.
		if(ii!=null &&  ii.newmedalcheck && set.new_medal && !set.disablegetnewmedal){
			int pnum = server.getPlayerEntryNum();
			mpid=new int[pnum];
			for(int l = 0;l < pnum ; l++){
				StageServerPlayerEntry e = server.playerEntryAt(l);
				mpid[l] = e.pid;
				if(e.useritems.newMedalCheck(set.checkmedalinterval + (int)(Math.random()*100)) ){
					if(medal==null)medal = new boolean[pnum];
					medal[l] = true;
				}
			}
		}
		if(medal != null){
			ItemInfo mi = new ItemInfo(15,42,0);
			for(int l = 0;l < medal.length;l++){
				BasicAmpedEvent event = BasicAmpedEvent.create(-1,eventid);
				if(ss.checknum != -1)
					event.args = new Object[]{(l==0 ? bonus : 0),mpid[l],busterdid,(medal[l] ? mi : ii),ss.checknum};
				else
					event.args = new Object[]{(l==0 ? bonus : 0),mpid[l],busterdid,(medal[l] ? mi : ii)};
				getStage().sendEvent(event);
			}
		}else{
			BasicAmpedEvent event = BasicAmpedEvent.create(-1,eventid);
			if(ss.checknum != -1)
				event.args = new Object[]{bonus,-1,busterdid,ii,ss.checknum};
			else
				event.args = new Object[]{bonus,-1,busterdid,ii};
			getStage().sendEvent(event);
		}
	}
	
	/**
	 * Roomlist indices that can take no more connections, ended by -1.
	 */
	private int[] disRoom = new int[30];
	/**
	 * Up to 10 groups of connected roomlist indices, each ended by -1; a group whose first slot is
	 * -1 marks the end of the used groups.
	 */
	private int[][] group = new int[10][30];
	/**
	 * Resets both tables by writing -1 at the head only; later appends overwrite old data in
	 * place.
	 */
	private void initConnectRoom(){
		disRoom[0] = -1;
		for(int i = 0;i < group.length;i++){
			group[i][0] = -1;
		}
	}
	/**
	 * Appends roomno once and moves the -1 end marker after it.
	 */
	private void addDisableRoom(int roomno){
		int i;
		for(i = 0;disRoom[i] >= 0;i++){
			if(disRoom[i] == roomno) return;
		}
		disRoom[i] = roomno;
		disRoom[i+1] = -1;
	}
	private boolean isDisableRoom(int roomno){
		for(int i = 0;disRoom[i] >= 0;i++){
			if(roomno == disRoom[i]) return true;
		}
		return false;
	}
	/**
	 * Adds both rooms to the first group that is unused or already holds either room, then merges
	 * into it any later group holding either room, so groups stay disjoint sets of linked rooms.
	 */
	private void addGroup(int room1,int room2){
		for(int i = 0;i < group.length;i++){
			for(int l = 0;l < group[i].length;l++){
				if(l >= group[i].length-2){
					System.out.println("addGroup配列サイズ不足！！こないはず！！group:" + i + ":" + l);
					return;
				}
				if((l ==0 && group[i][l] < 0) ||
					group[i][l] == room1 || group[i][l] == room2
				){
					addGroup(group[i],room1);
					addGroup(group[i],room2);
					for(int g = i + 1;;g++){
						if(group[g][0] < 0) break;
						for(int x = 0;;x++){
							if(group[g][x] < 0) break;
							if(group[g][x] == room1 || group[g][x] == room2){
								// connectGroup shifts later groups down one slot, so g steps back
								// to re-examine the group that moved into its place.
								int t = g;
								t--;
								connectGroup(i,g);
								g = t;
								break;
							}
						}
					}
					return;
				}
				if(group[i][l] < 0) break;
			}
		}
	}
	/**
	 * Copies connect's members into base, then closes the gap by shifting every later group down
	 * one place.
	 */
	private void connectGroup(int base,int connect){
		for(int i = 0;;i++){
			if(group[connect][i] < 0) break;
			addGroup(group[base],group[connect][i]);
		}
		group[connect][0] = -1;
		// The shift stops at the first unused group, which keeps used groups contiguous from index
		// 0.
		for(int i = connect;;i++){
			if(group[i+1][0] < 0) break;
			for(int l = 0;;l++){
				if(group[i+1][l] < 0) break;
				group[i][l] = group[i+1][l];
				group[i][l+1] = -1;
			}
			group[i+1][0] = -1;
		}
	}
	/**
	 * @return false 完了
	 */
	private boolean connectGroup(){
		// Returns false once only group 0 remains, which ends the while loop in connectRoom.
		// Otherwise it compares group 0's rooms with the later groups' rooms, skipping disabled
		// rooms, and links the closest pair found when the stage data accepts it, merging their
		// groups.
		if(group[1][0] < 0) return false;
		int br = -1;
		int tr = -1;
		float lenq = 100000;
		int l = 1;
		int r;
		for(int i = 0;(r = group[0][i]) >= 0 && group[l][0] >= 0;i++){
			if(isDisableRoom(r)) continue;
			for(int k = 0;group[l][k] >= 0;k++){
				int ttr = group[l][k];
				if(isDisableRoom(ttr)) continue;
				float t = roomposi[r].lengthsq(roomposi[ttr]);
				if(t < lenq){
					br = r;
					tr = ttr;
					lenq = t;
				}
			}
			l++;
		}
		if(br >= 0){
			// The door faces from br toward tr: br uses its free door nearest that direction and
			// tr its free door nearest the opposite one, and the two doors are linked to each
			// other.
			if(sd.connectRoom(roomlist[br],roomlist[tr])){
				float dir = KMath.getDir(
					(roomposi[tr].x - roomposi[br].x),
					(roomposi[tr].y - roomposi[br].y));
				DungeonData.DoorInfo di = getDoorInfo(roomlist[br],dir);
				di.link_roomInfo = getDoorInfo(roomlist[tr],KMath.unitdir(dir + (float)Math.PI));
				di.link_roomInfo.link_roomInfo = di;
				set.add(di);
				addGroup(br,tr);
			}
			// Rooms whose connection limit is reached are disabled so later passes skip them.
			if(sd.connectOver(roomlist[br])) addDisableRoom(br);
			if(sd.connectOver(roomlist[tr])) addDisableRoom(tr);
		}
		return true;
	}
	/**
	 * Appends roomno unless it is already present, keeping the -1 terminator inside the array.
	 */
	private void addGroup(int[] g,int roomno){
		for(int i = 0;i < g.length-1;i++){
			if(g[i] == roomno) break;
			if(g[i] == -1){
				g[i] = roomno;
				g[i+1] = -1;
				break;
			}
		}
	}
	/**
	 * One DoorInfo for each link made on this floor; setDoor builds both door models from it and
	 * nearDoor keeps traps away from them.
	 */
	private ArrayList set = new ArrayList();
	/**
	 * Each room is linked to its nearest later room by squared grid distance. A room with no later
	 * candidate and no connection yet is linked to its nearest room overall. connectGroup then
	 * joins the separate groups before doors, walls, the return point, the goal and traps are
	 * placed.
	 */
	public void connectRoom() {
		initConnectRoom();
		set.clear();
		//お互いの距離が近い順につなげる
		//繋げる相手がいなかったら一番近い部屋
		for(int r = 0;r < roomposi.length;r++) {
			if(isDisableRoom(r)){
				GameSetting.getSetting().println("connectRoom isDisableRoom:" + r);
				continue;
			}
			float lenq = 100000;
			int tr = -1;
			for(int i = r + 1;i < roomlist.length;i++){
				if(isDisableRoom(i)) continue;
				float t = roomposi[r].lengthsq(roomposi[i]);
				if(tr == -1 || t < lenq){
					tr = i;
					lenq = t;
				}
			}
			// Only the last usable rooms reach this fallback, and only if the stage data shows no
			// connection for them yet.
			if(tr < 0 && !sd.isConnect(roomlist[r])){
				for(int i = 0;i < roomlist.length;i++){
					if(r == i) continue;
					if(isDisableRoom(i)) continue;

					float t = roomposi[r].lengthsq(roomposi[i]);
					if(tr == -1 || t < lenq){
						tr = i;
						lenq = t;
					}
				}
			}

			if(tr >= 0){
				if(!sd.connectRoom(roomlist[r], roomlist[tr])){
					GameSetting.getSetting().println("connect済 or Over　room [" + r + "]:" + roomlist[r] + 
							", [" + tr + "]:" + roomlist[tr]);
				}else{
					GameSetting.getSetting().println("connect room [" + r + "]:" + roomlist[r] + 
							", [" + tr + "]" + roomlist[tr]);
					float dir = KMath.getDir(
						(roomposi[tr].x - roomposi[r].x),
						(roomposi[tr].y - roomposi[r].y));
					DungeonData.DoorInfo di = getDoorInfo(roomlist[r],dir);
					di.link_roomInfo = getDoorInfo(roomlist[tr],KMath.unitdir(dir + (float)Math.PI));
					di.link_roomInfo.link_roomInfo = di;
					set.add(di);
					addGroup(r,tr);
				}
				if(sd.connectOver(roomlist[r])) addDisableRoom(r);
				if(sd.connectOver(roomlist[tr])) addDisableRoom(tr);
			}else{
				GameSetting.getSetting().println("caution!!! connectRoom no near:" + r);
			}
		}
		while(connectGroup());
		//これ以上つなげる相手がいなかった時の処理
		for(int i = 0;i < set.size();i++) {
			DungeonData.DoorInfo di = (DungeonData.DoorInfo)set.get(i);
			setDoor(di);
		}
		// Walls the unlinked doorways of stage room 0; updateDoor walls other rooms as their doors
		// open.
		setWall(0);
		setReturn();
		setGoal();
		makeTrap();

		// Episode 231 raises every player's base level to 10 and refills the pool at the new
		// maximum.
		if(episodeid == 231){
			int setLv = 10;
			for(int i = 0;i < playersData.players.size();i++) {
				PlayersData.PlayerData data = (PlayersData.PlayerData)playersData.players.get(i);
				data.baseLv = setLv;
			}
			playersData.setupMaxHPandLevel(true);
			sendSharedHP(false);
			resetAttackPowerModifier();
		}
	}
	private void makeTrap() {
		for(int l = 0;l < roomlist.length;l++){
			makeTrap(roomlist[l]);
		}
	}
	/**
	 * Takes a stage room id and finds its slot in the floor's list for the trap counts.
	 */
	private void makeTrap(int roomid) {
		Vector3D v = new Vector3D();
		Random r = new Random();
		int rno = getRoomNo(roomid);
		if(rno < 0){
			System.out.println("makeTrap ここきたら不具合！　getRoomNo roomid:" + roomid);
			return;
		}
		DungeonData.EnemyInfo ei = fd.enemylist[rno];
		// Trap count is trapmin plus the truncated product of (trapmax - trapmin) and nextFloat,
		// so trapmax is reached only when it equals trapmin; for example, min 1 and max 4 give 1
		// to 3.
		int num = ei.trapmin + (int)((ei.trapmax - ei.trapmin) * r.nextFloat());
		if(num == 0) return;
		ArrayList ea = stage.getEntryList(roomid);	
		if(ea.size() == 0){
			System.out.println("makeTrap ここきたら不具合！　getEntryList rno:" + rno);
			return;
		}
		
		// Traps need a layer bound with flag 2; rooms without one get none.
		Rect3D bnd=null;
		AmpedStageData.Layer layer = (AmpedStageData.Layer)stage.getStageData().layers.get(roomid);
		for(int j = 0;j < layer.bounds.size();j++) {
			AmpedStageData.LayerBounds b = (AmpedStageData.LayerBounds)layer.bounds.get(j);
			if((b.flags & 2) != 0){
				bnd = b;
				break;
			}
		}
		if(bnd == null) return;
		
		for(int j =0;j < num;j++){
			AmpedStageData.Entry e1 = (AmpedStageData.Entry)ea.get(r.nextInt(ea.size()));
			AmpedStageData.Entry e2 = (AmpedStageData.Entry)ea.get(r.nextInt(ea.size()));
			v.set(e1.loc).add(e2.loc).scale(0.5f).add(
					(r.nextFloat() * 2 - 1) * 2,0.3f + r.nextFloat() * 0.2f ,
					(r.nextFloat() * 2 - 1) * 2);
			// Each trap sits at the midpoint of two random entries, shifted up to 2 units in x and
			// z and 0.3 to 0.5 up; a point near a door is drawn again without using up a trap.
			if(nearDoor(v)) {
				j--;
				continue;
			}
			// The sign bit is masked off so the modulo in getTrap stays non-negative.
			int trapid = getTrap(ei.traprate,(r.nextInt() & 0x7fffffff));
			ItemModel i = stage.addItem(v.x, v.y, v.z, 0,
					"/item/kirai/trapkirai" + trapid + ".scm",
					"wpa=player;", 0, 0, 0, 0);
			i.setGroup(5);
			i.setItemAI(4,null);
		}
	}
	/**
	 * Near means within 2 units (squared distance under 4) of either end of any door linked on
	 * this floor.
	 */
	private boolean nearDoor(Vector3D v) {
		for(int i = set.size() -1;i>=0;i--){
			DungeonData.DoorInfo di = (DungeonData.DoorInfo)set.get(i);
			float lengthsq = v.lengthSq(di.pos);
			if(lengthsq < 4) return true;
			lengthsq = v.lengthSq(di.link_roomInfo.pos);
			if(lengthsq < 4) return true;
		}
		return false;
	}
	
	/**
	 * Weighted pick: rnd is reduced modulo the weight sum, then weights are subtracted in order.
	 * For example, rates {3, 1} with rnd 7 give 7 % 4 = 3, then 3 - 3 = 0 is not negative, and 0 -
	 * 1 is, so index 1 is chosen.
	 */
	private int getTrap(int[] rate,int rnd) {
		int sum = 0;
		for(int l = 0;l < rate.length;l++) {sum += rate[l];}
		rnd %= sum;
		for(int l = 0;l < rate.length;l++) {
			rnd -= rate[l];
			if(rnd < 0) return l;
		}
		return 0;
	}
	
	/**
	 * A String is used as is. For a String[] the direction is folded into 0 to 180 degrees, and
	 * index 0 is used below 135, else index 1. For example, 200 degrees becomes -160, then 160,
	 * which gives index 1.
	 */
	private String getDoorScm(Object o,float dir_){
		String scm;
		if(o instanceof String){
			scm = (String)o;
		}else{
			float dir = KMath.R2D(KMath.unitdir(dir_));
			if(dir > 180) dir -= 360;
			if(dir < 0) dir = -dir;
			if(dir < 135){
				scm = ((String[])o)[0];
			}else{
				scm = ((String[])o)[1];
			}
		}
		return scm;
	}
	/**
	 * Either side being a room whose type has both bits 2 and 4 makes both doors use door style 0.
	 */
	private void setDoor(DungeonData.DoorInfo di) {
		boolean boss = (sd.room[di.roomid].type & 6) == 6 ||
			(sd.room[di.link_roomInfo.roomid].type & 6) == 6;
		// Each door's option carries the exit point of the door at the other end: that door's
		// position plus a (0,0,-1) offset turned by its direction, facing the reverse of it.
		// Models are named door_<roomid>_<door index>.
		p.set(0,0,-1,di.link_roomInfo.pos.dir);
		p.slopeY(KMath.R2D(p.dir));
		p.add(di.link_roomInfo.pos);
		String option;
		option = "scp=-1000;" + p.x + ";" + p.y + ";" + p.z + ";"
				+ KMath.unitdir(p.dir + (float)Math.PI) + ";";
		String scm = getDoorScm(sd.door[boss ? 0 : di.type].scm,di.pos.dir);
		ItemModel im = stage.addItem(di.pos.x,di.pos.y,di.pos.z,di.pos.dir,scm,option,0,0,0,0);
		im.name = "door_" + di.roomid + "_" + di.no;
		
		p.set(0,0,-1,di.pos.dir);
		p.slopeY(KMath.R2D(p.dir));
		p.add(di.pos);
		option = "scp=-1000;" + p.x + ";" + p.y + ";" + p.z + ";"
				+ KMath.unitdir(p.dir + (float)Math.PI) + ";";
		scm = getDoorScm(sd.door[boss ? 0 : di.link_roomInfo.type].scm,di.link_roomInfo.pos.dir);
		im = stage.addItem(di.link_roomInfo.pos.x,di.link_roomInfo.pos.y,di.link_roomInfo.pos.z,
				di.link_roomInfo.pos.dir,scm,option,0,0,0,0);
		im.name = "door_" + di.link_roomInfo.roomid + "_" + di.link_roomInfo.no;
	}
	/**
	 * Picks the unlinked door whose facing is closest to dir by absolute angle difference and
	 * records the room id and door index in it; it returns null when every door is already linked.
	 */
	private DungeonData.DoorInfo getDoorInfo(int roomid,float dir) {
		DungeonData.DoorInfo di = null;
		DungeonData.DoorInfo[] dil = sd.room[roomid].door;
		float d = 6.2831855f;
		int td = -1;
		for(int i = 0;i < dil.length;i++) {
			if(dil[i].link_roomInfo != null) continue;
			float t = Math.abs(KMath.getSubDir(dil[i].pos.dir, dir));
			if(t < d) {
				td = i;
				d = t;
			}
		}
		if(td>=0) {
			di = dil[td];
			di.roomid = roomid;
			di.no = td;
		}else{
			System.out.println("!!!!door not found!!!!!!!あっちゃいけない");
		}
		return di;
	}
	/**
	 * Last BGM started, so re-entering a room with the same BGM does not restart it.
	 */
	private String playBGMid = "";
	/**
	 * Only linked doors not yet opened count. The room's BGM starts if it differs from the current
	 * one and the player is in that layer. The first such door opens, the linked room gets walls
	 * and index+1 is returned when the room type has bit 16 or info bit 0 is clear; otherwise 0
	 * means closed doors remain, and -1 that none do.
	 */
	public int updateDoor(int roomid,int info) {
		DungeonData.DoorInfo[] dil = sd.room[roomid].door;
		int ret = -1;
		for(int i = 0;i < dil.length;i++) {
			if(dil[i].link_roomInfo == null) continue;
			if(dil[i].state == 1) continue;
			if(sd.room[roomid].bgmid != null &&
					!playBGMid.equals(sd.room[roomid].bgmid) && stage.inLayer(roomid)) {
				stage.partsScript("center","playBGM",sd.room[roomid].bgmid);
				playBGMid = sd.room[roomid].bgmid;
			}
			ret = 0;
			if((sd.room[roomid].type & 16) != 0 || (info & 1) == 0) {
				dil[i].state = 1;
				setWall(dil[i].link_roomInfo.roomid);
				return i+1;
			}
		}
		return ret;
	}
	/**
	 * Does nothing before selectRoom has run.
	 */
	private void setWall(int roomid) {
		if(roomlist == null) {
			return;
		}
		for(int l = 0;l < sd.room[roomid].door.length;l++) {
			DungeonData.DoorInfo di = sd.room[roomid].door[l];
			// State 2 marks a walled doorway, so repeated calls do not stack walls.
			if(di.link_roomInfo == null && di.state != 2) {
				stage.addItem(di.pos.x,di.pos.y,di.pos.z,di.pos.dir,"/stage/dungeon_a/data/wall.scm",null,0,0,0,0);
				di.state = 2;
			}
		}
	}
	/**
	 * Scratch position reused by setDoor, setTransferPosition and setWarp; each overwrites it
	 * before use.
	 */
	private Position p = new Position();
	/**
	 * Takes a roomlist index and averages the room's door positions into p; for example, doors at
	 * x = 0 and x = 4 give x = 2.
	 */
	private void setTransferPosition(int room) {
		p.clear();
		DungeonData.RoomData rd = sd.room[roomlist[room]];
		for(int i = 0;i < rd.door.length;i++) {
			p.add(rd.door[i].pos);
		}
		p.scale(1.0f / rd.door.length);
	}
	/**
	 * The return point appears only when floor info has bit 0x80 or the master holds the escape
	 * item, and it stays shut until openReturn.
	 */
	private void setReturn() {
		openReturn = false;
		if((fd.info & 0x80) != 0 || hasEscapeItem) {
		}else{
			return;
		}
		int room = getStartRoom();
		setTransferPosition(room);

		String option  = "scp=-1001;";
		ItemModel im = stage.addItem(p.x,p.y,p.z,p.dir,sd.efx[0].scm[0],option,0,0,0,0);
		im.name = "return";
	}
	/**
	 * Scans from the end of roomlist for a type with bit 0 set; it returns -1 when there is none.
	 */
	private int getStartRoom() {
		for(int i = roomlist.length -1;i >= 0;i--) {
			if((sd.room[roomlist[i]].type & 1) != 0) {return i;}
		}
		System.out.println("getStartRoom 来ちゃダメだろう！");
		return -1;
	}
	/**
	 * Only opens when a return point was placed on this floor.
	 */
	public void openReturn() {
		if(stage.getModel("return") != null) {
			stage.itemScript("return","open2");
			openReturn = true;
		}
	}
	
	private boolean isLastFloor() {
		if(floor >= dd.getLastFloor()) return true;
		return false;
	}
	/**
	 * The last floor gets no goal point.
	 */
	private void setGoal() {
		if(isLastFloor()) {
			return;
		}
		int groom = getGoalRoom();
		setTransferPosition(groom);
		String option  = "scp=-1001;";
		ItemModel im = stage.addItem(p.x,p.y,p.z,p.dir,sd.efx[0].scm[0],option,0,0,0,0);
		im.name = "goal";
	}
	/**
	 * Scanning from the end and skipping start rooms, a room with (type & 6) == 2 wins at once.
	 * Otherwise the lowest-index room with bit 2 or 4 wins, and with neither, the highest-index
	 * room without bit 8 wins. For example, types {1, 4, 0, 0} give 1. The goal's open state and
	 * occupant slots are also reset here.
	 */
	private int getGoalRoom() {
		int groom = -1;
		for(int i = roomlist.length -1;i >= 0;i--) {
			if((sd.room[roomlist[i]].type & 1) != 0) continue;
			if((sd.room[roomlist[i]].type & 6) != 0) {
				groom = i;
				if((sd.room[roomlist[i]].type & 6) == 2) break;
			}
			if(groom < 0) {
				if((sd.room[roomlist[i]].type & 8) == 0) {
					groom = i;
				}
			}
		}
		goallistno = groom;
		opengoal = false;
		for(int i = 0;i < ongoal.length;i++) ongoal[i] = 0;
		
		GameSetting.getSetting().println("getGoalRoom:" + goallistno + ", roomno:" + roomlist[goallistno] +
				", type:" + sd.room[roomlist[goallistno]].type);
		return groom;
	}
	/**
	 * Scratch arrays for the players found on a point this check and the players who left it.
	 */
	private int[] on_t = new int[ongoal.length];
	private int[] out_t = new int[ongoal.length];
	/**
	 * Latest generateInfo mask, kept for the episode-231 check in processRuleEvent.
	 */
	private int generateInfo_t;
	/**
	 * generateInfo has bit i set for each roomlist index already generated. It returns 3 after the
	 * stage has moved to mode 22, and 2 when an open warp or goal sees phase 3; every other path
	 * returns 0.
	 */
	public int floorManager(int generateInfo) {
		generateInfo_t = generateInfo;
		//ダンジョンの終了に移っていたら
		if(mode == 22) return 3;
		// Only the master standing within the query radius of the return point toggles the
		// master's panel (4/2 on, 4/-2 off); other players are ignored.
		if(openReturn) {
			ItemModel m = (ItemModel)stage.getModel("return");
			if(m != null) {
				AmpedModel am[] = stage.getModels(m.pos, 2.25f);
				for(int i = 0;i < am.length;i++) {
					if(am[i] == null) {
						if(onReturn) {
							server.stage.sendEvent(StagePanelEvent.create_2(masterid, 4, -2));
							onReturn = false;
						}
						break;
					}
					if(am[i] instanceof PlayerModel) {
						PlayerModel pm = (PlayerModel)am[i];
						if(!(pm.getGroup() == 0 ||
								pm.getGroup() == 4)) continue;
						if(pm.getEntryID() == masterid) {
							if(!onReturn) {
								server.stage.sendEvent(StagePanelEvent.create_2(masterid, 4, 2));
								onReturn = true;
							}
							break;
						}
					}
				}
			}
		}
		// While the warp is open, the goal and the opening checks below are skipped.
		if(openwarp) {
			switch(stage.getPhase()) {
			case 0:{
				int playerCount = server.getPlayerEntryNum();
				ItemModel m = (ItemModel)stage.getModel("warp");
				if(m != null && m.isJudgment(0)) {
					AmpedModel am[] = stage.getModels(m.pos, 2.25f);
					int on = 0;
					int in = 0;
					int out = 0;
					for(int i = 0;i < am.length;i++) {
						if(am[i] == null) break;
						if(am[i] instanceof PlayerModel) {
							PlayerModel pm = (PlayerModel)am[i];
							if(!(pm.getGroup() == 0 ||
									pm.getGroup() == 4)) continue;
							on_t[on++] = pm.getEntryID();
							if(on >= on_t.length) break;
						}
					}
					
					// Players still on the point count toward oncount and are zeroed in on_t, so
					// the next loop sees only newcomers; tracked players who left are cleared and
					// later sent panel -1.
					int oncount = 0;
					//近くにいないプレイヤー
					for(int i = 0;i < onwarp.length;i++) {
						if(onwarp[i] == 0) continue;
						int l = 0;
						for(;l < on;l++) {
							if(onwarp[i] == on_t[l]) {
								on_t[l] = 0;
								oncount++;
								break;
							}
						}
						if(l >= on) {
							out_t[out++] = onwarp[i];
							onwarp[i] = 0;
						}
					}
					//新しくきたプレイヤー
					for(int i = 0;i < on;i++) {
						// Newcomers get panel 4/1 and a free slot, but count toward oncount only
						// from the next call.
						if(on_t[i] == 0) continue;
						for(in = 0;in < onwarp.length;in++) {
							if(onwarp[in] == on_t[i]) break;
						}
						if(in >= onwarp.length) {
							server.stage.sendEvent(StagePanelEvent.create_2(on_t[i], 4, 1));
							for(in = 0;in < onwarp.length;in++) {
								if(onwarp[in] == 0) {
									onwarp[in] = on_t[i];
									break;
								}
							}
						}
					}
					for(int i = 0;i < out;i++) {
						server.stage.sendEvent(StagePanelEvent.create_2(out_t[i], 4, -1));
					}
					
					// The floor change starts when at least max(2, entries) tracked players stand
					// on the point, or when the wait passes 10 s (5 s for a lone entry). A single
					// player always waits, since 2 are required.
					if(oncount > 0) {
						int nextCount = Math.max(2,playerCount);
						int nextTime = playerCount > 1 ? 10*1000 : 5*1000;
						if(oncount < nextCount && stage.getTime() - onwarpTimer <= nextTime) {
							break;
						}
						warpFloorCount += buywarp;
						moveFloorCount = buywarp;
						server.stage.sendEvent(StagePanelEvent.create_3(-1, 4));
					}else{
						// The timer restarts whenever no tracked player is on the point, so the
						// wait counts from the latest arrival.
						onwarpTimer = stage.getTime();
					}
				}
			}break;
			case 3:return 2;
			}
			return 0;
		}
		// Same occupancy and wait rules as the warp, using ongoal and ongoalTimer, but the floor
		// count is not changed.
		if(opengoal) {
			switch(stage.getPhase()) {
			case 0:{
				int playerCount = server.getPlayerEntryNum();
				ItemModel m = (ItemModel)stage.getModel("goal");
				if(m != null && m.isJudgment(0)) {
					AmpedModel am[] = stage.getModels(m.pos, 2.25f);
					int on = 0;
					int in = 0;
					int out = 0;
					for(int i = 0;i < am.length;i++) {
						if(am[i] == null) break;
						if(am[i] instanceof PlayerModel) {
							PlayerModel pm = (PlayerModel)am[i];
							if(!(pm.getGroup() == 0 ||
									pm.getGroup() == 4)) continue;
							on_t[on++] = pm.getEntryID();
							if(on >= on_t.length) break;
						}
					}
					
					int oncount = 0;
					//近くにいないプレイヤー
					for(int i = 0;i < ongoal.length;i++) {
						if(ongoal[i] == 0) continue;
						int l = 0;
						for(;l < on;l++) {
							if(ongoal[i] == on_t[l]) {
								on_t[l] = 0;
								oncount++;
								break;
							}
						}
						if(l >= on) {
							out_t[out++] = ongoal[i];
							ongoal[i] = 0;
						}
					}
					//新しくきたプレイヤー
					for(int i = 0;i < on;i++) {
						if(on_t[i] == 0) continue;
						for(in = 0;in < ongoal.length;in++) {
							if(ongoal[in] == on_t[i]) break;
						}
						if(in >= ongoal.length) {
							server.stage.sendEvent(StagePanelEvent.create_2(on_t[i], 4, 1));
							for(in = 0;in < ongoal.length;in++) {
								if(ongoal[in] == 0) {
									ongoal[in] = on_t[i];
									break;
								}
							}
						}
					}
					for(int i = 0;i < out;i++) {
						server.stage.sendEvent(StagePanelEvent.create_2(out_t[i], 4, -1));
					}
					
					if(oncount > 0) {
						int nextCount = Math.max(2,playerCount);
						int nextTime = playerCount > 1 ? 10*1000 : 5*1000;
						if(oncount < nextCount && stage.getTime() - ongoalTimer <= nextTime ) {
							break;
						}
						server.stage.sendEvent(StagePanelEvent.create_3(-1, 4));
					}else{
						ongoalTimer = stage.getTime();
					}
				}
			}break;
			case 3:return 2;
			}
			return 0;
		}
		// With floor info bit 0 the goal needs every room generated and no enemy alive; otherwise
		// the goal room must be generated and have no live enemies in it.
		int ret = -1;
		if((fd.info & 1) != 0){
			if(isWipeOutFloor(generateInfo)){
				ret = 1;
			}
		}else if((generateInfo & ( 1 << goallistno) )!= 0 &&
				stage.getAliveCount(roomlist[goallistno]) == 0){
			ret = 1;
		}
		if(ret == 1) {
			stage.itemScript("goal","open","goal");
			opengoal = true;
			ongoalTimer = stage.getTime();
		}
		return 0;
	}
	/**
	 * The number of set bits among the low 32 must equal the room count; for example, 5 rooms need
	 * 5 bits, such as 0b11111.
	 */
	private boolean isWipeOutFloor(int generateInfo) {
		int count = 0;
		for(int i = 0;i < 32;i++){
			if((generateInfo&(1 << i)) != 0) count++;
		}
		if(count == roomlist.length){
			if(stage.getAliveCount() == 0){
				return true;
			}
		}
		return false;
	}
	/**
	 * Each listed NPC spawns when Math.random() falls under its rate; only type 1 (shop) is
	 * handled, and vcnt picks the next npc_dshop entry.
	 */
	public void generateFloorNPC() {
		if(fd.floornpc == null) return;
		DungeonData.FloorNPC.Info[] list = fd.floornpc.list;
		int vcnt = 0;
		for(int l = 0;l < list.length;l++) {
			if(list[l] == null) continue;
			if(Math.random() < list[l].rate) {
				DungeonData.NPCData d= dd.npc[list[l].npcid];
				switch(d.type) {
				case 1:
					vcnt = generateDungeonShopNPC(d,vcnt);
					break;
				}
			}
		}
	}
	/**
	 * The shop data is an array: [0] is the shop and [1] and [2] are the NPC's emotion arguments.
	 * The counter advances even when the entry or shop is missing, so the next shop uses the next
	 * entry name.
	 */
	private int generateDungeonShopNPC(DungeonData.NPCData npcdata,int npccount) {
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcdata.npcid);
		if(ni == null) return npccount;
		int eid[] = playersData.getEntryIDList();
		Object o = npcdata.createDungeonShopData(eid);
		if(o == null) return npccount;
		
		AmpedStageData.Entry e = stage.getStageData().getEntry("npc_dshop" + npccount);
		RotenInfo.Dungeon ri = (RotenInfo.Dungeon)RaldelinUtil.argv(o, 0);
		if(e != null && ri != null) {
			PlayerModel pm = createNPC(ni,e);
			addDungeonShop(pm.getID(),ri);
			pm.processPlayerMark(BasicAmpedEvent.create(pm.getID(),77,2));
			server.notifyModelAdded(pm);
			pm.sendEvent(PlayerEmotionEvent.create(pm,
					RaldelinUtil.argi(o,1),
					RaldelinUtil.argv(o,2)));
			
			// The first warp item (kind 10, id 34 or 35) places the warp point. An id 35 item sets
			// its floor from the master's episode progress, since eid[0] is always masterid.
			boolean setwarp = false;
			for(int i = 0;i < ri.getItemsNum();i++) {
				UserItems.Item item = ri.getItem(i);
				if(item.kind == 10 && (item.id == 34 || item.id == 35)) {
					if(!setwarp) {
						setWarp(e);
						setwarp = true;
					}
					if(item.id == 35) {
						setWarpFloorTo(ri, i, eid[0]);
						break;
					}
				}
			}
		}
		return npccount + 1;
	}
	/**
	 * Places the NPC at the entry, turns it to the entry's direction in radians, and updates its
	 * matrix and bounds.
	 */
	private PlayerModel createNPC(NPCInfo ni,AmpedStageData.Entry e) {
		PlayerModel pm = stage.createPlayer(ni, e);
		pm.pos.set(e.loc);
		pm.dir = pm.todir = KMath.D2R(e.dir);
		pm.updateMatrix();
		pm.updateBounds();
		return pm;
	}
	/**
	 * Registers the shop under the NPC's model id, the host value processDungeonShop looks up.
	 */
	private void addDungeonShop(int hostid,RotenInfo.Dungeon ri) {
		if(shoptable == null) {
			shoptable = new Inttable();
		}
		ri.host = hostid;
		shoptable.put(hostid,ri);
	}
	/**
	 * A positive saved value (argb) becomes the continue floor; otherwise the item is marked sold
	 * out for everyone (buyer -1).
	 */
	private void setWarpFloorTo(RotenInfo.Dungeon ri,int itemidx,int mastereid) {
		StageServerPlayerEntry entry = playersData.getPlayerEntry(mastereid);
		UserGuardianData.EpisodeInfo ei = entry.userguardian.getEpisodeInfo(episodeid);
		if(ei != null && ei.argb > 0) {
			ri.continueFloor = ei.argb;
		}else{
			ri.continueFloor = 0;
			ri.soldout(-1, itemidx);
		}
	}
	/**
	 * Resets the bought warp. On any floor except the last, it places a closed warp point 3 units
	 * in front of the shop entry along its direction.
	 */
	private void setWarp(AmpedStageData.Entry e) {
		openwarp = false;
		buywarp = 0;
		if(isLastFloor()) return;
		int sroom = getStartRoom();
		p.clear();
		p.z = 3;
		p.slopeY(e.dir);
		p.add(e.loc);
		String option  = "scp=-1001;";
		ItemModel im = stage.addItem(p.x,p.y,p.z,p.dir,sd.efx[0].scm[0],option,0,0,0,0);
		im.name = "warp";
		GameSetting.getSetting().println("setWarp room:" + roomlist[sroom] + "pos:" + p +
				", scpargv:" + option);
	}
	
	/**
	 * Returns 0 when the room id is not in the floor's list.
	 */
	private int getListno(int no) {
		for(int i = 0;i < fd.roomlist.length;i ++){
			if(fd.roomlist[i] == no) return i;
		}
		System.out.println("getListno:ないはず:" + no);
		return 0;
	}
	/**
	 * Only slots whose enemy type has bit 0 set yield info at start, and the first slot without
	 * one ends that room.
	 */
	public void setStartEnemy() {
		for(int i = 0;i < roomlist.length;i ++) {
			int lno = getListno(roomlist[i]);
			if(fd.enemylist[lno].enemyid == null) continue;
			for(int no = 0;no < fd.enemylist[lno].enemyid.length;no++) {
				int[] npcinfo = getEnemyInfo(roomlist[i],no,true);
				if(npcinfo == null) break;
				// A negative level means the spawn roll in getEnemyInfo failed, so the slot is
				// skipped.
				if(npcinfo[2] < 0) continue;
				// Kinds 2 and 3 come from the room's item_box entries instead of the normal enemy
				// spawn.
				if(npcinfo[1] == 2 || npcinfo[1] == 3) {
					generateItemBox(roomlist[i],no,npcinfo);
				}else{
					ItemInfo dropItemInfo = getDropItemInfo(roomlist[i],no);
					int ino = getNextNo(roomlist[i],no,true);
					dropItemInfo = ino < 0 ? null : getDropItemInfo(roomlist[i],ino,0);
					stage.generateEnemyModel(roomlist[i], no, npcinfo, dropItemInfo);
				}
			}
		}
	}
	/**
	 * Takes a stage room id and uses the entry at index no among item_box<roomid>; it returns null
	 * when the room has none.
	 */
	private AmpedModel generateItemBox(int group,int no,int[] npcinfo) {
		ArrayList list = stage.getStageData().getEntrys("item_box" + group);
		if(list.size() == 0) return null;
		AmpedStageData.Entry e = (AmpedStageData.Entry)list.get(no);
		AmpedModel m = null;
		// Kind 2 is a treasure box whose skin depends on the NPC id and whose contents come from
		// drop table 1; kind 3 spawns an enemy model with a table-0 drop.
		if(npcinfo[1] == 2) {
			String scm = "/efx/stageitem/trap/treasure_box" + (npcinfo[0] == NPCInfo.id("BM0", 3) ? "_black" :
				(npcinfo[0] == NPCInfo.id("BM0", 2) ? "_green" : "")) + "/treasure_box.scm";
			Object[] o = new Object[2];
			ItemInfo[] ii = new ItemInfo[1];
			ii[0] = getDropItemInfo(group,no,1);
			o[0] = new String("wpa=player;");
			o[1] = ii;
			m = stage.addItem(e.loc.x, e.loc.y, e.loc.z, e.dir * 0.017453292f,
					scm,
					o, 0, 0, 0, 0);
			m.setStageEntry(e);
			stage.itemScript((ItemModel)m,"start",0,null);
		}else if(npcinfo[1] == 3) {
			ItemInfo i = getDropItemInfo(group,no,0);
			m = stage.generateEnemyModel(e,i,npcinfo);
		}
		return m;
	}
	public int[] getEnemyInfo(int group,int no) {
		return getEnemyInfo(group,no,false);
	}
	/**
	 * With start false, no is advanced by the number of leading slots whose enemy type has bit 0
	 * set; for example, types {1, 1, 0} with no 0 give 2, and a result past the list gives -1.
	 */
	private int getNextNo(int group,int no,boolean start) {
		int roomno = getRoomNo(group);
		if(roomno < 0) return -1;
		DungeonData.EnemyInfo ei = fd.enemylist[roomno];
		if(!start) {
			for(int i = 0;i < ei.enemyid.length;i++) {
				DungeonData.EnemyData ed = dd.enemy[ei.enemyid[i]];
				if((ed.type & 1) == 0) break;
				no++;
			}
			if(no >= ei.enemyid.length) return -1;
		}else{
			// With start true, the slot itself must have bit 0 set, or -1 is returned.
			DungeonData.EnemyData ed = dd.enemy[ei.enemyid[no]];
			if((ed.type & 1) == 0) return -1;
		}
		return no;
	}
	/**
	 * Returns -1 when the room id is not in the floor's list.
	 */
	private int getRoomNo(int roomid) {
		for(int i = 0;i < fd.roomlist.length;i++) {
			if(fd.roomlist[i] == roomid) return i;
		}
		return -1;
	}
	/**
	 * Returns {npc id, kind, level}. Kind is 0 by default and 1 for type bit 4. Types with bits 0
	 * and 1 both set override it with 2 when rndf() exceeds 0.25, else 3.
	 */
	public int[] getEnemyInfo(int group,int no,boolean start) {
		int roomno = getRoomNo(group);
		if(roomno < 0) return null;
		DungeonData.EnemyInfo ei = fd.enemylist[roomno];
		if(ei.enemyid == null) return null;
		if(no >= ei.enemyid.length) return null;
		int ret[] = new int[3];
		no = getNextNo(group,no,start);
		if(no < 0) return null;
		DungeonData.EnemyData ed = dd.enemy[ei.enemyid[no]];
		GameSetting.getSetting().println("enemyid:" + ei.enemyid[no] + ", no:" + no);
		ret[0] = ed.npcid;
		if((ed.type & 4) == 4) ret[1] = 1;
		if((ed.type & 3) == 3) {
			if(KMath.rndf() > 0.25f) ret[1] = 2;
			else{
				ret[1] = 3;
			}
		}
		// The level is set only when rate beats rndf(); otherwise it is -1, which callers treat as
		// no spawn.
		if(ed.rate > KMath.rndf()) {
			ret[2] = ed.level;
		}else{
			ret[2] = -1;
		}
		return ret;
	}
	/**
	 * Advances past the leading flagged slots before reading drop table 0.
	 */
	public ItemInfo getDropItemInfo(int group,int no) {
		no = getNextNo(group,no,false);
		if(no < 0) return null;
		return getDropItemInfo(group,no,0);
	}
	/**
	 * kind picks the table when the drop info is nested. Entries with subid >= 0 add their rare to
	 * the drop weight, and entries with subid < 0 add to the no-drop weight scaled by maxEntry -
	 * playerCount. Medals are skipped when new medals are on, and private items are skipped when
	 * the version is not negative.
	 */
	public ItemInfo getDropItemInfo(int group,int no,int kind) {
		int roomno = getRoomNo(group);
		if(roomno < 0) return null;
		if(fd.enemylist[roomno].enemyid == null) return null;
		if(no >= fd.enemylist[roomno].enemyid.length) return null;
		Object o = dd.enemy[fd.enemylist[roomno].enemyid[no]].dropItemInfo;
		ItemInfo[] itemInfo = null;
		if(o instanceof ItemInfo[]) {
			itemInfo = (ItemInfo[])o;
		}else if(o instanceof ItemInfo[][]) {
			itemInfo = ((ItemInfo[][])o)[kind];
		}
		if(itemInfo == null) return null;
		int playerCount = 0;
		int sumrate = 0;
		int nodrop = 0;
		GameSetting set = GameSetting.getSetting();
		for(int i = 0;i < itemInfo.length;i++){
			if(set.new_medal && itemInfo[i].isMedal()) continue;
			if(itemInfo[i].subid >= 0){
				if(set.version >= 0 && set.isPrivately(itemInfo[i].typeid,itemInfo[i].subid)) continue;
				sumrate += itemInfo[i].rare;
			}else{
				nodrop += itemInfo[i].rare * (ep.maxEntry - playerCount);
			}
		}
		if(sumrate == 0) return null;
		// The drop-up skill shrinks the no-drop share: with drop weight 40 and no-drop 60, rate is
		// 100 without skill (40% drop) and 40 + 12/0.7 ≈ 57 at skill 50 (about 70%).
		float baserate = nodrop * 1.0f / (sumrate + nodrop);
		float skillrate = (100 - Math.min(playersData.getDropUpValue(),100)) * 0.01f;
		float rate = sumrate + ((baserate * skillrate * sumrate) / (1f - (baserate * skillrate)));
		// The walk subtracts each remaining entry's rare in list order; landing on a subid < 0
		// entry or passing the end gives no drop.
		int c = (int)(KMath.rndf() * rate);
		for(int i = 0;i < itemInfo.length;i++){
			if(set.new_medal && itemInfo[i].isMedal()) continue;
			if(set.version >= 0 && itemInfo[i].subid >= 0 &&
					set.isPrivately(itemInfo[i].typeid,itemInfo[i].subid)) continue;
			c -= itemInfo[i].rare;
			if(c < 0) return itemInfo[i].subid >= 0 ? itemInfo[i] : null;
		}
		return null;
	}
	/**
	 * Ignored for ids not in the player list; the getters below return null or 0 for them.
	 */
	public void addPlayerGetItem(int eid,ArrayList item) {
		PlayersData.PlayerData data = playersData.getData(eid);
		if(data != null) data.addItems(item);
	}
	public UserItems.Item[] getPlayerGetItem(int eid) {
		PlayersData.PlayerData data = playersData.getData(eid);
		return data != null ? data.getItems() : null;
	}
	public ItemAdditionalData getItemAdditionalData(int eid,boolean search) {
		PlayersData.PlayerData data = playersData.getData(eid);
		return data != null ? data.dpData : null;
	}
	public int getUsedStartLvTix(int eid) {
		PlayersData.PlayerData data = playersData.getData(eid);
		return data != null ? data.startLvTix : 0;
	}
	public DungeonItemManager getItemManager(int eid) {
		PlayersData.PlayerData data = playersData.getData(eid);
		return data != null ? data.dim : null;
	}
	public void decWeapon(int eid,int wpid,int num) {
		DungeonItemManager dim = getItemManager(eid);
		if(dim != null) dim.useWeapon(wpid, num);
	}
	
	/**
	 * Builds 0 to num-1, then swaps each position from the end with one picked by rndi(i + 1).
	 */
	public static int[] rndIntArray(int num) {
		int ret[] = new int[num];
		for(int i = 0;i < num;i++){
			ret[i] = i;
		}
		for(int i = num - 1;i > 0;i--){
			int r = KMath.rndi(i + 1);
			int t = ret[r];
			ret[r] = ret[i];
			ret[i] = t;
		}
		return ret;
	}
	
	/**
	 * True when any listed player has a guts charge left.
	 */
	public boolean hasGutsSkill() {
		for(int i = 0;i < playersData.players.size();i++){
			if(((PlayersData.PlayerData)playersData.players.get(i)).getGuts() > 0){
				return true;
			}
		}
		return false;
	}
	
	public int getFloor() {return floor;}//current floor
	/**
	 * Sends the pool with changefloor 2 on an alternate floor and 1 otherwise.
	 */
	public void sendSharedHP() {
		AdditionalSendData add = new AdditionalSendData();
		add.changefloor = (byte)(getChangeFloor() ? 2 : 1);
		sendSharedHP(false,add);
	}
	/**
	 * Returns exp unchanged; floor has no effect.
	 */
	public int getAddHP(int floor,int exp) {
		return exp;
	}
	
	/**
	 * Extra payload of panel event 24. damage carries the hit player's entry id and useskill the
	 * reviver's, 0 when the hit player revived. changefloor stays 0 unless set. Fields are read in
	 * the order they are written, two packed ints and then one byte.
	 */
	public static class AdditionalSendData implements Externalizable{
		public int damage;
		public int useskill;
		public byte changefloor;
		public void writeExternal(ObjectOutput out) throws IOException {
			StreamTool.writePackedInt(damage,out);
			StreamTool.writePackedInt(useskill,out);
			out.writeByte(changefloor);
		}
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			damage = StreamTool.readPackedInt(in);
			useskill = StreamTool.readPackedInt(in);
			changefloor = in.readByte();
		}
	}
}
