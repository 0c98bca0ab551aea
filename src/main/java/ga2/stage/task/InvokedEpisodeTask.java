/*
 * Runs a Guardian episode on top of GameServerTask's phase machine. The constructor looks up the
 * episode from settings by the low 30 bits of the id and picks a rule by kind: 3 gives a dungeon
 * or dungeon time-attack rule, 4 a core rule, 6 mass buster, and any other kind the guardian rule.
 * startTask attaches the rule in mode 7 and hides the players. startGame charges mega force for
 * kinds 0 and 7 and sets up the rule. moveStage carries weapon use, items and player state across
 * stage changes. gameset picks a wait time by kind and starts a RewardProc, which computes rewards
 * once it receives a key.
 */
package ga2.stage.task;

import ga2.client.GetAmped2;
import ga2.data.GuardianData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.CoreRule;
import ga2.stage.DungeonRule;
import ga2.stage.DungeonTimeAttackRule;
import ga2.stage.GuardianRecord;
import ga2.stage.GuardianReward;
import ga2.stage.GuardianRule;
import ga2.stage.MassBusterRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerRecord;
import ga2.stage.Stage;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.event.BasicAmpedEvent;

import java.security.Key;

import raldelin.util.Inttable;

public class InvokedEpisodeTask extends GameServerTask
{
	int episodeid;
	int[] episodelist;
	GuardianData data;
	GuardianData.Episode episode;
	public GuardianRule rule;

	/**
	 * Hides GameServerTask.playernum; both are assigned num, and this copy sizes record and bounds
	 * the per-slot loops.
	 */
	int playernum;
	/**
	 * One record per player slot; it gathers weapon use across stage moves and goes into each
	 * player's reward copy.
	 */
	PlayerRecord[] record;

	/**
	 * Bit 30 of episodeid; when it is set, mega force charging is skipped.
	 */
	boolean ones;

	public InvokedEpisodeTask(int eid,int num)
	{
		// The mask keeps the low 30 bits, so eid 0x40000005 selects episode 5 while episodeid
		// keeps bit 30 for ones.
		super(GameSetting.getSetting().getGuardian().episode[eid & 0x3fffffff].stage,num);

		episodeid = eid;
		episodelist = GetAmped2.getAmped2().getStageConnector().getUserData().guardian.episodelist;

		eid &= 0x3fffffff;

		data = GameSetting.getSetting().getGuardian();
		episode = data.episode[eid];

		switch(episode.kind){
		case 3:{
			if(episode.isDungeonTimeAttack()){
				rule = new DungeonTimeAttackRule(eid,episode);
			}else{
				int dungeonid = episode.getDungeonID();
				int floorid = episode.getStartFloor();
				int stageid = data.dungeon[dungeonid].floor[floorid].stageid;
				// A non-time-attack dungeon replaces the stage passed to super with the stage of
				// its starting floor.
				stagedata = data.dungeon[dungeonid].stage[stageid].stage;
				rule = new DungeonRule(eid,episode,floorid);
			}
			break;
		}
		case 4:
			rule = new CoreRule(eid,episode);
			break;
		case 6:
			rule = new MassBusterRule(eid,episode);
			break;
		default:
			rule = new GuardianRule(eid,episode,GetAmped2.getAmped2().getStageConnector().getUserData().quest);
			break;
		}

		playernum = num;
		record = new PlayerRecord[playernum];
		for(int l = 0;l < playernum;l++){
			record[l] = new PlayerRecord();
			record[l].clear();
		}

		setNextTime(WAITING_TIME);
	}

	@Override
	public void startTask()
	{
		server.resetStage();
		server.setData(stagedata);
		server.getStage().bgmid = this.episode.bgm1;
		server.repopPlayers();

		Stage s = server.getStage();

		// The rule's start time is refreshed before the rule is attached to the freshly reset
		// stage.
		rule.updataStartTime();

		s.setStageRule(rule);
		s.setStageMode(7);

		s.episodelist = episodelist;
		s.setCurrentEpisode(episodeid);

		AmpedModel[] m = s.getPlayers();
		// Players stay hidden until they are released; the loop stops at the first null slot.
		for(int i = 0;i < m.length && m[i] != null;i ++){
			((PlayerModel) m[i]).sendVanish(true);
		}

		ones = (episodeid & (1 << 30)) != 0;
	}
	/**
	 * Stage-move variant called from moveStage: super.startTask applies mode 1 and data, then mode
	 * 7 and the rule are reapplied, and the move count and play time advance; mega force charging
	 * passes extra true flags here.
	 */
	public void startTask_move()
	{
		super.startTask();

		Stage s = server.getStage();

		rule.stageMoveCount ++;
		rule.addPlayTime(false);

		s.setStageRule(rule);
		s.setStageMode(7);

		s.episodelist = episodelist;
		s.setCurrentEpisode(episodeid);

		AmpedModel[] m = s.getPlayers();
		for(int i = 0;i < m.length && m[i] != null;i ++){
			((PlayerModel) m[i]).sendVanish(true);
		}

		ones = (episodeid & (1 << 30)) != 0;
		if(episode.kind == 0){
			if(!ones){
				server.chargeMegaForceMembers(episode.rank,true);
			}
		}else if(episode.kind == 7){
			if(!ones){
				server.chargeMegaForceMembers(episode.rank,null,true,true);
			}
		}
	}
	@Override
	public void playerGameReady(StageServerPlayerEntry e)
	{
		switch(phase){
		case PHASE_WAITING:
			chackStartGame();
			break;
		default:
			e.sendBasicToClient(104);
			if(rule != null){
				// A player who becomes ready late also gets the shared HP resent.
				rule.sendSharedHP(true);
			}
			break;
		}
	}
	@Override
	void startGame()
	{
		// Mega force is charged before super.startGame starts the stage; kind 7 also passes the
		// NPC removal list built from guardnpc.
		if(episode.kind == 0){
			if(!ones){
				server.chargeMegaForceMembers(episode.rank);
			}
		}else if(episode.kind == 7){
			if(!ones){
				server.chargeMegaForceMembers(episode.rank,
						GameSetting.getSetting().getGuardian().getRemoveNpcList(episode.guardnpc));
			}
		}

		super.startGame();

		// setup rule
		if(rule != null){
			// Kinds 3 and 4 set up their rule only after the stage has started; kind 3 also
			// broadcasts shared HP.
			if(episode.kind == 3){
				rule.setup();
				rule.sendSharedHP(true);
			}else if(episode.kind == 4){
				rule.setup();
			}
		}
	}
	@Override
	public void moveStage(Object sd,boolean recovery) throws Exception
	{
		// Weapon use is deducted before the repop info is saved and the stage is replaced, so the
		// old stage's records are still readable.
		decWeapon(); // decweapon
		if(!recovery){
			// On recovery the previously saved repop info is kept rather than overwritten.
			server.saveRepopPlayersInfo(); // save popinfo
		}
		server.getStage().initGroupMap();

		stagedata = sd;
		// set and repop
		if(rule instanceof DungeonRule){
			DungeonRule r = (DungeonRule) rule;
			r.moveFloor();
			// For dungeons, the rule picks the next floor and its stage overrides the sd argument.
			stagedata = r.sd.stage;
			server.savePlayersGetItem();
		}else if(rule instanceof CoreRule || rule instanceof DungeonTimeAttackRule){
			server.savePlayersGetItem();
		}
		startTask_move();
		server.getStage().startStage();
		server.sendStageSetup(102);
		// Control stays off after the new stage starts; below, every entry is set to state 2 and
		// locked until it is ready again.
		server.getStage().setControllable(false);

		server.getStage().setTimeLimit(getTimeLimit());
		// setup rule
		if(rule instanceof DungeonRule || rule instanceof DungeonTimeAttackRule){
			rule.sendSharedHP(false);
			server.sendRepopStatusModifiers(); // send modifier data
		}else if(rule instanceof CoreRule){
			server.sendRepopStatusModifiers(); // send modifier data
		}

		// set player state to moving
		// player lock
		int num = server.getPlayerEntryNum();
		for(int l = 0;l < num;l++){
			StageServerPlayerEntry e = server.playerEntryAt(l);
			e.setState(2);
			e.getPlayerModel().sendLock();
		}
	}
	@Override
	public void playerLoginTest(int uid) throws AmpedException
	{
	}
	@Override
	public void playerLogined(StageServerPlayerEntry e)
	{
		// Every joining player is forced into group 4 and hidden before being placed.
		e.group = 4;
		PlayerModel p = e.getPlayerModel();
		p.setGroup(e.group);
		p.sendVanish(true);
		server.getStage().placePlayer(p);
		super.playerLogined(e);
	}

	void decWeapon()
	{
		// Walks slots 0 to playernum-1; any exception in a slot is swallowed so the other slots
		// are still processed.
		for(int l = 0;l < playernum;l ++){
			try{
				StageServerPlayerEntry e = server.playerEntryAt(l);
				PlayerModel player = e.getPlayerModel();
				if(player.rec != null){
					int wpused = player.rec.wpused;
					if(wpused > 0){
						// Dungeon rules record use through the rule, and only when the equipped
						// weapon matches the model's weapon; other rules deduct from the user data
						// and add the amount to record.
						if(rule instanceof DungeonRule || rule instanceof DungeonTimeAttackRule){
							if(e.getUserInfo().weapon == player.wpid){
								rule.decWeapon(player.getEntryID(),player.wpid,wpused);
							}
						}else{
							e.getUserData().decWeapon(wpused);
							record[l].wpused += wpused;
						}
					}
				}
			}catch(Exception e){
			}
		}
	}
	@Override
	public void gameset()
	{
		phase = PHASE_GAMESET;
		switch(episode.kind){
		case 1:{
			// Kind 1 waits 15000 ms plus 5 ms per picked key: 3 keys give 15015 ms.
			int t = rule.pickedKey() * 5;
			setNextTime(15000 + t);
			break;
		}
		case 2:{
			setNextTime(SKIP_TIME);
			break;
		}
		case 3:{

			server.savePlayersGetItem();
			setNextTime(8000);
			break;
		}
		case 4:{
			server.savePlayersGetItem();
			setNextTime(15000);
			break;
		}
		default:{
			// Other kinds wait 15000 ms when rec.type is 0 and 7000 ms otherwise.
			int t = rule.rec.type == 0 ? 15000 : 7000;
			setNextTime(t);
			break;
		}
		}
		startRewardProc(rule.rec);
	}

	private void startRewardProc(GuardianRecord r)
	{
		final boolean last = true;
		if(last){
			// create rewardproc
			RewardProc.Player[] p = new RewardProc.Player[playernum];
			for(int l = 0;l < playernum;l ++){
				// Each player gets a separate clone of the shared record, carrying their own
				// accumulated weapon use.
				GuardianRecord copy = r.clone();
				copy.wpused = record[l].wpused;
				p[l] = new RewardProc.Player(server.playerEntryAt(l),copy);
			}
			final RewardProc proc = new RewardProc(server.getStageServerRunner(),episodeid,p);
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null){
				// The proc is handed to GetAmped2; its rewards are computed when calcAndSendRecord
				// receives a key.
				amped.invokeEpisodeRequestRewardKey(proc);
			}
		}
	}
	@Override
	public void nextStage()
	{
		super.nextStage();
		GetAmped2 amped = GetAmped2.getAmped2();
		// Episode finish is reported after the phase has moved to PHASE_END.
		if(amped != null) amped.invokeEpisodeFinish();
	}

	/**
	 * Holds one entry per player with its record copy; calcAndSendRecord completes each player,
	 * signs and sends the reward, fills rewardtable and wakes threads blocked in waitFinish.
	 */
	public static class RewardProc {
		public static class Player {
			private final StageServerPlayerEntry entry;
			private final GuardianRecord record;
			public Player(StageServerPlayerEntry entry,GuardianRecord record)
			{
				this.entry = entry;
				this.record = record;
			}
		}

		private final StageServerRunner runner;
		private final int episodeid;
		private final Player[] player;
		/**
		 * Derived from the current time in milliseconds at construction.
		 */
		private final int rewardhash;
		private Inttable rewardtable;

		private volatile boolean finished = false;

		RewardProc(StageServerRunner runner,int eid,Player[] p)
		{
			this.runner = runner;
			episodeid = eid;
			player = p;
			rewardhash = Long.valueOf(System.currentTimeMillis()).hashCode();
		}
		public void calcAndSendRecord(Key key)
		{
			Inttable rewardtable = new Inttable();
			for(int i=0;i<player.length;i++){
				StageServerPlayerEntry e = player[i].entry;
				// Null entries and entries in state -1 are skipped.
				if(e == null || e.getState() == -1) continue;
				e.completeGuardian(episodeid,player[i].record,true);

				GuardianReward gr = (GuardianReward)e.reward;
				try {
					gr.hmac = gr.generateHmac(key);

					if(runner != null) runner.writeBackPlayerEntry(e);
				} catch (AmpedException e1) {
					continue;
				}

				e.sendToClient(BasicAmpedEvent.create(-1,89,gr));
				rewardtable.put(e.getEntryID(), gr);
			}
            // The table is published before the volatile finished write, so a thread that sees
            // finished as true also sees the table.
            this.rewardtable = rewardtable;

            finished = true;
            synchronized(this){
            	this.notify();
            }
		}
		public synchronized void waitFinish()
		{
			// Looping on the flag guards against spurious wakeups; interrupts are ignored and the
			// wait resumes.
			while(!finished){
				try{
					this.wait();
				}catch(InterruptedException e){
				}
			}
		}
		public boolean isFinished()
		{
			return finished;
		}
		public int getRewardHash()
		{
			return rewardhash;
		}
		public Inttable getRewardTable()
		{
			return rewardtable;
		}
	}
    @Override
    int getTimeLimit()
    {
        // An episode timelimit is in seconds: 300 gives 300000 ms, and 0 falls back to 180000 ms.
        return episode != null && episode.timelimit != 0 ? episode.timelimit * 1000 : super.getTimeLimit();
    }
}
