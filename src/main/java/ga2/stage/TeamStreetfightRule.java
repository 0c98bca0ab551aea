/*
 * Runs a two-team match in which kills and object breaks score points for teams and players, and
 * the match ends once a team reaches the match point or time runs out. Rule events arrive at
 * processRuleEvent, which sends them to handlers. The handlers update the two TeamData totals and
 * per-player Record counters keyed by user id hash, broadcast the new team point in a packed panel
 * event, and then call gameset(). gameset() checks the end condition, tallies each grouped player
 * once and sets the flag that blocks all later events. updateRule drives two timers: CoreManager
 * revives broken cores and cycles subcores, and PlayersData respawns dead players and copies
 * record fields into reward objects. start must run before any event, because data is read there.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.data.TournamentData;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.task.TeamStreetfightTask;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.geom.KMath;
import raldelin.util.Inttable;

public class TeamStreetfightRule extends StageRule
{
	/**
	 * Team array indices. Group 1 maps to index 0 and group 2 to index 1, and scoring handlers
	 * credit the team opposite the victim's group.
	 */
	private static final int TEAM_UNKNOWN	= -1;
	private static final int TEAM1	= 0;
	private static final int TEAM2	= 1;

	public	TournamentData.Stage	stageData;
	public	TournamentData.TeamStreetfightData	data;

	CoreManager		coreManager	= new CoreManager();
	TeamData[]		teamData	= new TeamData[2];
	PlayersData		playersData= new PlayersData();
	/**
	 * Once true, processRuleEvent drops every event and getRecord() reports a finished match.
	 */
	boolean	gameset;

	public TeamStreetfightRule()
	{
		super();
		teamData[0]	= new TeamData(1);
		teamData[1]	= new TeamData(2);
	}
	public int getTeamAttack(){return 3;}
	public void start(TournamentData.Stage stageData_)
	{
		stageData	= stageData_;
		data	= (TournamentData.TeamStreetfightData)stageData.option;
		coreManager.setSubCores(data.subcore);
	}
	/**
	 * Ids 0, 10, 9 and 12 go to the handlers. Id 15 ends the match as a timeout only while the
	 * task reports phase 2, and any other id is ignored.
	 */
	public void processRuleEvent(int id,Object src,Object dst)
	{
		if(gameset)	return;
		switch(id){
		case 0:
			processPlayerKill(src,dst);
			break;
		case 10:
			processObjectKill(src,dst);
			break;
		case 9:
			processObjectAttack(src,dst);
			break;
		case 12:
			processPlayerEscape(src,dst);
			break;
		case 15:
			int phase=((TeamStreetfightTask)server.getTask()).getPhase();
			if(phase==2){
				timeout=true;
				gameset();
			}
			break;
		}
	}
	/**
	 * Returns 0 while both teams are below half the match point, 1 while both are below three
	 * quarters, and otherwise 2. With matchpoint 30 the thresholds truncate to 15 and 22, so
	 * points of 10 and 16 fail the first test and pass the second, giving 1.
	 */
	public int isFinalStage()
	{
		int		matchpoint	= (int)(data.matchpoint * 0.5f);
		if(teamData[0].point < matchpoint && teamData[1].point < matchpoint) {
			return 0;
		}
		matchpoint	= (int)(data.matchpoint * 0.75f);
		if(teamData[0].point < matchpoint && teamData[1].point < matchpoint) {
			return 1;
		}

		return 2;
	}

	/**
	 * Per-player statistics for the group the player currently plays in. It is an inner class, so
	 * it reads the rule's stage clock.
	 */
	public class Record
	{
		public	int	group;
		int	playstarttime;
		int	playtime;
		int	core_damage;
		int	core_break;
		int	score_break;
		int	kill;
		int	die;

		private static final int WIN_TEAM_POINT			= 500;
		private static final int LOSE_TEAM_POINT		= 150;
		private static final int CORE_DAMAGE_POINT		= 100;
		private static final int CORE_BREAK_POINT		= 150;
		private static final int SUBCORE_BREAK_POINT	= 150;
		private static final int KILL_POINT				= 30;
		private static final int DIE_POINT				= -10;

		/**
		 * Group 0 marks a record not yet bound to a team.
		 */
		Record()
		{
			setStartTime();
			group	= 0;

		}
		public void setStartTime()
		{
			setReStartTime();
			playtime	= 0;
		}
		/**
		 * Moves only the start mark and keeps the accumulated playtime.
		 */
		public void setReStartTime()
		{
			playstarttime	= stage.getTime();
		}
		/**
		 * A change of group clears every counter, so statistics earned for one team never carry
		 * over to the other. Setting the same group keeps them.
		 */
		public void setGroup(int group_)
		{
			if(group == group_)	return;
			group	= group_;
			playtime	= 0;
			core_damage	= 0;
			core_break	= 0;
			score_break	= 0;
			kill	= 0;
			die	= 0;
		}

		/**
		 * Adds the time since the last mark and moves the mark forward. Playtime is capped at the
		 * playable span of time limit minus countdown, so the rate in tally never exceeds 1.
		 */
		public void updatePlayTime()
		{
			int	time	= stage.getTime();
			playtime	+= time - playstarttime;
			playstarttime	= time;

			if(playtime >= stage.getTimeLimit() - stage.getCountDown()) {
				System.out.println("playtime不正不具合対策 playtime:" + (playtime/60000) + "/" + ((stage.getTimeLimit() - stage.getCountDown())/60000));
				playtime	= stage.getTimeLimit() - stage.getCountDown();
			}
		}
		/**
		 * winpt is 2 only when the player's group won, so a draw (wingroup -1) gives 0. Example: 2
		 * core damages, 1 core break, 3 kills, 2 deaths, a win and half the span played give
		 * targetpt 350, a team part of 500*0.5=250, and 90-20 for kills and deaths, so 670 is
		 * added to the score. With 8 players every figure is then halved, to 335 if the score
		 * started at 0.
		 */
		void tally(PlayerModel pm,int wingroup,int playernum)
		{
			updatePlayTime();

			//team
			pm.rec.winpt	= (wingroup == pm.rec.group)?2:0;

			//target
			pm.rec.targetpt	= core_damage*CORE_DAMAGE_POINT + core_break*CORE_BREAK_POINT + score_break*SUBCORE_BREAK_POINT;

			float	rate	= (float)playtime/(stage.getTimeLimit() - stage.getCountDown());
			pm.rec.score	+= pm.rec.targetpt + (pm.rec.winpt == 0 ? LOSE_TEAM_POINT : WIN_TEAM_POINT)*rate
						 + kill * KILL_POINT + die * DIE_POINT;

			// Clamps the total, so deaths can push the score down to 0 but not below.
			pm.rec.score	= Math.max(pm.rec.score, 0);

			// rewards are halved when fewer than 10 players took part
			float	penalty	= 1f;

			if(playernum < 10) penalty *= 0.5f;

			pm.rec.winpt	= (int)(pm.rec.winpt*penalty);
			pm.rec.targetpt	= (int)(pm.rec.targetpt*penalty);
			pm.rec.score	= (int)(pm.rec.score*penalty);
			pm.rec.gamemoney	= (int)(pm.rec.gamemoney*penalty);
		}
	}
	private Inttable	record	= new Inttable();
	/**
	 * Creates the record on first lookup, so it never returns null.
	 */
	public Record getRecord(PlayerModel pm)
	{
		Record	rec	= (Record)record.get(pm.getUserInfo().useridhash);

		if(rec == null) {
			rec	= new Record();
			record.put(pm.getUserInfo().useridhash,rec);
		}
		return rec;
	}
	/**
	 * Resets playtime on every existing record. Records created later start from their creation
	 * time.
	 */
	public void startRecord()
	{
		Inttable.Iterator	it	= record.iterator();
		while(it.next()){
			Record	rec	= (Record)it.value();
			rec.setStartTime();
		}
	}
	/**
	 * Every player death queues a respawn, whatever the phase. Kill and die counts and team points
	 * change only in phase 2, and a victim outside groups 1 and 2 gives no team point.
	 */
	private void processPlayerKill(Object src,Object dst)
	{
		if((dst instanceof PlayerModel) == false)	return;
		PlayerModel	dpm= (PlayerModel)dst;

		playersData.dead(dpm);

		if(((TeamStreetfightTask)server.getTask()).getPhase() != 2)	return;

		PlayerModel	apm	= null;
		if(src instanceof PlayerModel) {
			apm= (PlayerModel)src;
			getRecord(apm).kill++;
		}
		getRecord(dpm).die++;

		//カウント
		int		team	= TEAM_UNKNOWN;
		switch(dpm.getGroup()) {
		case 1:
			team	= TEAM2;
			break;
		case 2:
			team	= TEAM1;
			break;
		default:
			return;
		}

		teamData[team].killed();

		// 相手チームのキル数をブロードキャスト
		StagePanelEvent	event	= StagePanelEvent.create_3(-1,26);
		event.argi	= (short)teamData[team].point & 0xffff;
		event.argi |= (apm != null? 1:2) << 16;
		event.argi |= teamData[team].group<<18;

		stage.sendEvent(event);

		gameset();
	}
	/**
	 * Only damaged items count. The name comes from the stage entry when it is longer than one
	 * character, otherwise from the item. A name starting with "core" queues a revival 10000 later
	 * on the stage clock, and the name "subcore" marks the matching SubCore broken. Team points
	 * then come from the item's option string.
	 */
	private void processObjectKill(Object src,Object dst)
	{
		if((dst instanceof ItemModel) == false)	return;
		ItemModel	im	= (ItemModel)dst;

		PlayerModel	pm	= null;
		if(src instanceof PlayerModel)		pm= (PlayerModel)src;

		if(im.isDamaged() == false)	return;

		{
			String	name	= null;
			if(im.stageEntry != null && im.stageEntry.name != null && im.stageEntry.name.length() > 1) {
				name	= im.stageEntry.name;
			}else{
				if(im.name != null && im.name.length() > 1) {
					name	= im.name;
				}
			}
			if(name != null) {
				if(name.startsWith("core") == true) {
					coreManager
					.setRepop(getEntry(name),name,(String)im.option,10000);

					if(pm != null) getRecord(pm).core_break++;
				}else if(name.equals("subcore") == true) {
					CoreManager.SubCore	subcore	= coreManager.getSubCore(im);
					if(subcore != null) {
						subcore.broken();

						if(pm != null) getRecord(pm).score_break++;
					}
				}
			}
		}

		int	addPoint	= getObjectPoint(im);
		if(addPoint == 0){
			return;
		}

		//カウント
		int		team	= TEAM_UNKNOWN;
		// An item marked team 1 credits the other team (index 1) and one marked team 2 credits
		// index 0.
		switch(im.team) {
		case 1:
			team	= TEAM2;
			break;
		case 2:
			team	= TEAM1;
			break;
		default:
			break;// unknown
		}

		// For an unmarked item, the breaker's own team gets the points.
		if(team == TEAM_UNKNOWN && pm != null) {
			switch(pm.getGroup()) {
			case 1:
				team	= TEAM1;
				break;
			case 2:
				team	= TEAM2;
				break;
			default:
				break;// unknown
			}
		}

		if(team != TEAM_UNKNOWN) {
			teamData[team].brokeCore(addPoint);

			// 相手チームのpointをブロードキャスト
			StagePanelEvent	event	= StagePanelEvent.create_3(-1,26);
			event.argi	= (short)teamData[team].point & 0xffff;
			event.argi |= 3<<16;
			event.argi |= teamData[team].group<<18;

			stage.sendEvent(event);

			gameset();
		}
	}
	/**
	 * Each attack on a damaged item that carries a nonzero point value adds one core_damage to a
	 * player attacker.
	 */
	private void processObjectAttack(Object src,Object dst)
	{
		if((dst instanceof ItemModel) == false)	return;
		ItemModel	im	= (ItemModel)dst;
		if(im.isDamaged() == false)	return;
		{
			int	addPoint	= getObjectPoint(im);
			if(addPoint == 0){
				return;
			}
		}
		if(src instanceof PlayerModel) {
			PlayerModel	pm	= (PlayerModel)src;
			getRecord(pm).core_damage++;

		}
	}
	/**
	 * Escape events change no state.
	 */
	private void processPlayerEscape(Object src,Object dst)
	{
	}
	/**
	 * Parses the integer between "point=" and the next ";". For "point=5;wpa=rocket;" it returns
	 * 5. A missing key or terminator gives 0, and non-digits make Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int getObjectPoint(ItemModel item)
	{
		if((item.option instanceof java.lang.String) == false)	return 0;
		String	option	= (String)item.option;
		int	startIndex	= option.indexOf("point=");
		int	endIndex	= option.indexOf(";",startIndex);

		if(startIndex<0 || endIndex<0)	return 0;

		String	team	= option.substring(startIndex+6,endIndex);
		return Integer.parseInt(team);
	}
	/**
	 * Returns the first stage object with an equal name, or null. setRepop ignores a null entry,
	 * so a core with no matching entry is not revived.
	 */
	private AmpedStageData.Entry getEntry(String name)
	{
		for(int i=0;i < stage.getStageData().objs.size();i++) {
			AmpedStageData.Entry	e	= (AmpedStageData.Entry)stage.getStageData().objs.get(i);
			if(name.equals(e.name) == true){
				return e;
			}
		}
		return null;
	}

	public void updateRule()
	{
		coreManager.update();
		playersData.update();
	}
	void gameset()
	{
		gameset(false);
	}
	/**
	 * Returns early unless a team reached the match point, timeout is set or abs forces the end. A
	 * tie leaves wingroup -1. The loop stops at the first null player slot and tallies only groups
	 * 1 and 2.
	 */
	public void gameset(boolean abs)
	{
		int		matchpoint	= data.matchpoint;
		if(teamData[0].point < matchpoint && teamData[1].point < matchpoint && timeout==false && abs==false) {
			return;
		}
		int		wingroup	= -1;
		if(teamData[0].point > teamData[1].point) {
			wingroup	= 1;
		}else if(teamData[1].point > teamData[0].point) {
			wingroup	= 2;
		}
		AmpedModel[]	am	= stage.getPlayers();
		int	playernum	= server.getPlayerEntryNum();
		for(int i=0;i < am.length && am[i] != null;i++) {
			PlayerModel	pm	= (PlayerModel)am[i];
			if(pm.getGroup()==1 || pm.getGroup()==2) getRecord(pm).tally(pm,wingroup,playernum);
		}
		gameset	= true;
		server.gameset();
	}
	/**
	 * Returns a clone taken while holding the reward's lock, or null when the entry's reward is
	 * not a TeamStreetfightReward.
	 */
	public TeamStreetfightReward getReword(int entryid)
	{
		StageServerPlayerEntry e	= server.getPlayerEntry(entryid);
		TeamStreetfightReward r	= null;
		if(e.reward instanceof TeamStreetfightReward) {
			synchronized(e.reward){
				r	= (TeamStreetfightReward)((TeamStreetfightReward)e.reward).clone();
			}
		}

		return r;
	}
	public TeamData getTeamData(int group)
	{
		if(group == 1) {
			return teamData[0];
		}else if(group == 2) {
			return teamData[1];
		}
		return null;
	}
	/**
	 * Type 0 means ended by points or forced, 1 ended by timeout, and 2 still running.
	 */
	public TeamStreetfightRecord getRecord()
	{
		TeamStreetfightRecord record	= new TeamStreetfightRecord();
		if(gameset) {
			record.type	= timeout ? 1 : 0;
		}else{
			record.type	= 2;
		}
		record.setTeamRecord(teamData[0]);
		record.setTeamRecord(teamData[1]);

		return record;
	}

	/**
	 * The group is fixed at construction. point adds 1 per kill plus each object's parsed points,
	 * and reset clears the counters but keeps the group.
	 */
	public static class TeamData
	{
		int	group;
		int	point;
		int	kill;
		int coreBreak;
		public TeamData(int _group)
		{
			group	= _group;
		}
		public void reset()
		{
			point		= 0;
			kill		= 0;
			coreBreak= 0;
		}
		public void killed()
		{
			kill++;
			point++;
		}
		public void brokeCore(int addPoint)
		{
			point += addPoint;
			coreBreak++;
		}
	}

	private class PlayersData
	{
		ArrayList	deadPlayers	= new ArrayList();
		/**
		 * Mirrors record fields into each entry's reward, with attack and damage points divided by
		 * 10 using integer division. It then respawns every player whose delay has passed.
		 */
		void update()
		{
			int	num		= server.getPlayerEntryNum();
			int	l;

			// 報酬用情報を更新
			for(l=0;l < num;l++) {
				StageServerPlayerEntry e	= server.playerEntryAt(l);

				if(e.reward instanceof TeamStreetfightReward) {
					PlayerModel p	= e.getPlayerModel();
					TeamStreetfightReward r	= (TeamStreetfightReward)e.reward;

					r.killpt	= p.rec.killpt;
					r.diept	= p.rec.diept;
					r.atkpt	= p.rec.atkpt/10;
					r.dmgpt	= p.rec.dmgpt/10;
					r.getscore	= p.rec.score + p.rec.rankscore;
					r.bonus	= p.rec.bonus;

					r.gamemoney	= p.rec.gamemoney;

					r.wpused		= p.rec.wpused;

				}
			}


			int time = server.getStage().getTime();
			Player	data;

			// Removing through the iterator lets due players leave the list while it is being
			// walked.
			Iterator	ite	= deadPlayers.iterator();

			while(ite.hasNext()) {
				data	= (Player)ite.next();
				if(data.respawnTime <= time) {
					respawn(data);
					ite.remove();
				}
			}
		}
		public void dead(PlayerModel pm)
		{
			Player	data	= new Player();
			data.pm	= pm;
			// Respawn comes 8000 later on the stage clock.
			data.respawnTime	= server.getStage().getTime() + 8000;
			deadPlayers.add(data);
		}
		/**
		 * Places the player, grants 3000 of attack avoidance, sends a script event to the player
		 * and broadcasts an event carrying half the player's HP.
		 */
		private void respawn(Player data)
		{
			stage.placePlayer(data.pm);
			data.pm.avoidAttack(3000);
			data.pm.sendEvent(PlayerScriptEvent.create(data.pm,55));
			BasicAmpedEvent	event	= BasicAmpedEvent.create(data.pm.getID(),34,data.pm.HP/2);
			server.getStage().sendEvent(event);
		}
		private class Player
		{
			PlayerModel	pm;
			int	respawnTime;
		}
	}

	/**
	 * Main cores wait in a revival queue. Each subcore cycles through appearing, then expiring or
	 * breaking, then reappearing.
	 */
	private class CoreManager
	{
		ArrayList	repopCores	= new ArrayList();
		ArrayList	setSubCore	= new ArrayList();	// subcoreを設置した場所
		SubCore[]	subCores;

		/**
		 * Null data leaves subCores null: getSubCore then returns null, isEnablePopupSubCore
		 * returns false and update skips subcores. All subcores start neutral with team -1.
		 */
		void setSubCores(TournamentData.SubCoreData[] data)
		{
			if(data == null)	return;
			subCores	= new SubCore[data.length];

			for(int i=0;i < subCores.length;i++){
				subCores[i]	= new SubCore(data[i]);
			}
			for(int i=0;i < subCores.length;i++){
				subCores[i].popup(-1);
			}
		}
		SubCore getSubCore(ItemModel item)
		{
			if(subCores == null)	return null;
			for(int i=0;i < subCores.length;i++){
				if(subCores[i].item == item) {
					return subCores[i];
				}
			}
			return null;
		}

		// 配置する場所を選択するとき、現在配置されている場所へは配置しない
		boolean isEnablePopupSubCore(String placeName)
		{
			if(subCores==null) return false;

			// setSubCore keeps at most two names, because popup drops the oldest when a third is
			// added. The two most recently chosen places are therefore excluded.
			int			size=setSubCore.size();
			for(int i=0;i<size;i++){
				String	name=(String)setSubCore.get(i);
				if(placeName.equals(name)) return false;
			}
			return true;
		}

		/**
		 * Revives every core whose time has come, then ticks each subcore.
		 */
		void update()
		{
			int	time = server.getStage().getTime();
			RepopCoreData	core;

			Iterator	ite	= repopCores.iterator();

			while(ite.hasNext()) {
				core	= (RepopCoreData)ite.next();
				if(core.repopTime <= time) {
					repop(core);
					ite.remove();
				}
			}

			if(subCores == null)	return;
			for(int i=0;i < subCores.length;i++){
				subCores[i].update();
			}
		}
		private void repop(RepopCoreData core)
		{
			stage.itemScript(core.name,"revival");
		}
		/**
		 * Only the name is used at revival time, through the "revival" item script.
		 */
		public void setRepop(AmpedStageData.Entry entry,String name,String option,int time)
		{
			if(entry == null)	return;
			RepopCoreData	core	= new RepopCoreData();
			core.entry	= entry;
			core.name	= name;
			core.option	= option;
			core.repopTime	= server.getStage().getTime() + time;

			repopCores.add(core);
		}
		private class RepopCoreData
		{
			AmpedStageData.Entry	entry;
			String	name;
			String	option;
			int	repopTime;
		}

		/**
		 * repopTime and removeTime of -1 mean unscheduled, and item is null while nothing is on
		 * stage.
		 */
		private class SubCore
		{
			TournamentData.SubCoreData	data;
			ItemModel	item;
			String		placeName;
			/**
			 * Written into the option string, so breaking the subcore yields 5 team points through
			 * getObjectPoint.
			 */
			int		point		= 5;		// SubCoreのポイントは5固定
			int	repopTime	= -1;
			int	removeTime	= -1;
			public SubCore(TournamentData.SubCoreData _data)
			{
				data	= _data;
			}
			void update()
			{
				if(repopTime >= 0 && repopTime <= server.getStage().getTime()) {
					repop(-1);
				}
				removeFromStage();
			}
			/**
			 * Weighted pick among allowed places. With A at rate 1 and B at rate 3, rateSum is 4,
			 * and a draw of 2.5 leaves 1.5 after A and -1.5 after B, so B is chosen. If no place
			 * is chosen, the timers are left as they were.
			 */
			void popup(int team)
			{
				item		= null;
				placeName	= null;

				ArrayList	placeList	= new ArrayList();

				for(int i=0;i < data.place.length;i++) {
					if(isEnablePopupSubCore(data.place[i].name)) {
						placeList.add(data.place[i]);
					}
				}

				if(placeList.size() > 0) {
					float		rateSum	= 0f;
					TournamentData.SubCoreData.PopupPlace	place;
					int		size	= placeList.size();

					for(int i=0;i < size;i++) {
						place	= (TournamentData.SubCoreData.PopupPlace)placeList.get(i);
						rateSum += place.rate;
					}

					float	rnd	= KMath.rndf(rateSum);

					for(int i=0;i < size;i++) {
						place	= (TournamentData.SubCoreData.PopupPlace)placeList.get(i);
						rnd -= place.rate;
						if(rnd <= 0f) {
							placeName	= place.name;
							break;
						}
					}
				}

				if(placeName != null) {
					AmpedStageData.Entry	entry	= getEntry(placeName);
					int		lifeTime	= data.getLifeTime(
						server.getStage().getTimeLimit() - server.getStage().getCountDown()
					);
					// A missing entry or a non-positive lifetime clears both timers, leaving the
					// subcore unscheduled.
					if(entry != null && lifeTime > 0) {
						String	scm		= null;
						// Every call in this class passes -1, which selects scm[0] and adds no
						// team marker.
						String	option	= "point=" + point + ";wpa=rocket;";

						switch(team){
							case -1:
								scm		= data.scm[0];
								break;
							case 0:
								scm		= data.scm[1];
								option	+= "team=1;";
								break;
							case 1:
								scm		= data.scm[2];
								option	+= "team=2;";
								break;
							default:
								break;
						}
						item	= stage.addItem(
							entry.loc.x,
							entry.loc.y,
							entry.loc.z,
							entry.dir*0.017453292f,
							scm,
							option,		//initOption
							0,0,0,0);	//cspd,hspd,vspd,life

						// This name routes the item's destruction to broken() in
						// processObjectKill.
						item.name		= "subcore";
						removeTime	= server.getStage().getTime() + lifeTime;
						repopTime		= -1;

						setSubCore.add(placeName);

						if(setSubCore.size() >= 3) {
							setSubCore.remove(0);
						}
					}else{
						removeTime	= -1;
						repopTime	= -1;
					}
				}
			}
			void repop(int team)
			{
				popup(team);
			}
			/**
			 * When the lifetime expires, runs the "end" script and schedules a reappearance after
			 * the repop interval.
			 */
			void removeFromStage()
			{
				if(removeTime >= 0 && removeTime <= server.getStage().getTime()) {
					if(item != null) {
						stage.itemScript(item.name,"end");
						int nowTime	= server.getStage().getTimeLimit() - server.getStage().getCountDown();
						repopTime		= server.getStage().getTime() + data.getRepopInterval(nowTime);
						item		= null;
					}
					removeTime	= -1;
				}
			}
			/**
			 * Drops the configured item, schedules a reappearance and cancels the pending expiry.
			 */
			void broken()
			{
				if(item != null && data.item != null) {
					item.dropStageItem(data.item);
					item	= null;
				}
				repopTime	= server.getStage().getTime()
					+ data.getRepopInterval(
						server.getStage().getTimeLimit() - server.getStage().getCountDown()
					);
				removeTime= -1;
			}
		}
	}
}
