/*
 * Runs a matching room, the lobby stage where players gather, pick teams and mark themselves ready
 * before a match begins. Players join through playerLoginTest and playerLogined, and leave through
 * removePlayer, which updates a packed member array. Each client matching event changes a member's
 * ready state or group and then calls updateRoomState. That method moves the room from inviting to
 * startable once the start rules hold, and updateTask then walks the timed phases through starting
 * and optional preload to the end. In formula mode a judge in group 11 is kept outside the member
 * array and stays master. Master-kick timing and random team shuffling are separate steps that
 * read the same member counts.
 */
package ga2.stage.task;

import ga2.data.NPCInfo;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import raldelin.geom.Position;
import raldelin.scp.KScript;
import raldelin.util.Inttable;

public class MatchingRoomServerTask extends StageServerTask {

	/**
	 * Room phases; their numeric order matters because the code compares them with < and >=, so a
	 * new phase must keep that ordering.
	 */
	public static final int                ROOM_INVITING 			= 0;
	public static final int                ROOM_ALLREADY 			= 1;
	public static final int                ROOM_ENTRY    			= 2;
	public static final int                ROOM_STARTABLE			= 3;
	public static final int                ROOM_STARTING 			= 4;
	public static final int                ROOM_PRELOAD 			= 5;
	public static final int                ROOM_END      			= 6;

	/**
	 * Mode handed to the stage in initTask; isPreload only allows preload when it is 2.
	 */
	int stagemode = 2;
	// game system info
	int minnum, maxnum;
	boolean isteam;
	boolean[] isrndteam;
	int masterkicktime;

	Object stagedata;
	String bgmid      	= "matching";

	/**
	 * Count of filled slots; member[0..num-1] is always packed, and removeMember shifts the tail
	 * down to keep it so.
	 */
	int num;
	Member[] member;
	Member master;
	/**
	 * Formula-mode judge; never stored in member, so it is not counted in num and its own
	 * departure ends the whole server.
	 */
	Member judge;

	int state;
	/**
	 * Stage time at which the current timed phase (startable, starting or preload) expires.
	 */
	int nexttime;
	
	/**
	 * Last countdown value seen by updateMasterKickCountDown, so the zero-reached action fires
	 * once per countdown.
	 */
	int masterkickcount;

	/**
	 * Maps entry ID to a saved Position; startTask puts players found here back at their old spot
	 * and group instead of logging them in afresh.
	 */
	Inttable lastpos;
	
	/**
	 * Entry ID that startTask tries first when picking the master.
	 */
	int defaultmaster;
	
	boolean formula;
	/**
	 * Maps useridhash to the group a player had last time, read by revisionShuffle and rebuilt by
	 * saveOldMember.
	 */
	HashMap oldrndm;
	/**
	 * Call counter that makes updateTask run checkErrorEntry on every 51st call.
	 */
	int chki;
	int nextteam;
	public MatchingRoomServerTask(Object d, boolean team, int min, int max, HashMap rndm) {
		stagedata = d;
		isteam = team;
		minnum = min; oldrndm = rndm;
		if (GameSetting.getSetting().lanplayenabled) {
			boolean islanplay = (master!=null) && (master.entry.getUserInfo() instanceof NPCInfo);
			if (islanplay) minnum=2;
		}
		maxnum = max;
	}
	public void setFormulaMode(boolean b) { formula = b; }
	public void setRndTeam(boolean[] b) { isrndteam = b; }

	public void setMasterKickTime(int time) { masterkicktime = time; }
	/**
	 * Snapshots each current entry's position keyed by entry ID, in the form startTask expects
	 * from setLastPosTable.
	 */
	public Inttable getLastPosTable() {
		Inttable t = new Inttable();
		for (int num=server.getPlayerEntryNum(), l=0; l<num; l++) {
			StageServerPlayerEntry e = server.playerEntryAt(l);
			t.put(e.getEntryID(), e.getPlayerModel().getPosition(new Position()));
		}
		return t;
	}
	public void setLastPosTable(Inttable t) { lastpos = t; }
	public void setStartPlayerCondition(int min, int max) {
		// a negative version lets a single player start
		minnum = (GameSetting.getSetting().version<0) ? 1:min;
		if (GameSetting.getSetting().lanplayenabled) {
			boolean islanplay = (master!=null) && (master.entry.getUserInfo() instanceof NPCInfo);
			if (islanplay) minnum=2;
		}
		maxnum = max;
	}

	protected void initTask() {
		server.resetStage();
		server.getStage().setStageMode(stagemode);
		server.getStage().setTeamBattle(isteam);
		server.setData(stagedata);
		server.getStage().bgmid = bgmid;
		server.repopPlayers();
		server.getStage().startStage();
		server.getStage().setControllable(true);

		if (isVoiceChatEnabled()) {
			server.setupVoiceChat();
		}
		
		// Member capacity is 8, cut to 4 for game type 1 and raised to 20 for game type 0 with
		// game id 5; rndm is resized to match.
		int num = 8;
		if (server.roominfo != null) {
			if (server.roominfo.gametype==1) num = 4;
			if ((server.roominfo.gametype==0)&&(server.roominfo.gameid==5)) num = 20;
		}
		member = new Member[num];
		rndm = new Member[num];
		if (isrndteam==null) {
			isrndteam = new boolean[num];
		}
	}

	public void startTask() {
		initTask();

		int n = server.getPlayerEntryNum();
		for (int l=0; l<n; l++) {
			StageServerPlayerEntry e = server.playerEntryAt(l);
			Position p = lastpos==null ? null : (Position)lastpos.get(e.getEntryID());
			// group 11 is the judge
			if (p!=null && !(formula && (judge==null&&e.group==11))) {
				member[num++] = new Member(e);
			}
		}
		// Second pass assigns slots from zero with mn, so restored players take member positions
		// in entry order.
		int mn = 0;
		for (int l=0; l<n; l++) {
			StageServerPlayerEntry e = server.playerEntryAt(l);
			int idx = getMemberIndex(e.getUserInfo().useridhash);
			if (idx!=-1) {
				if (isteam) {
					// isrndteam is indexed by member slot; a flagged member in team mode goes back
					// to the random group 10 unless it is already 10 or the judge.
					if (isrndteam[idx]) {
						if (e.group!=10 && e.group!=11) {
							e.group = 10;
						}
					}
				}
			}
			Position p = lastpos==null ? null : (Position)lastpos.get(e.getEntryID());
			if (p!=null) {
				e.getPlayerModel().setGroup(e.group);
				e.getPlayerModel().setPosition(p);
				if (!server.getStage().isTournamentTrainingMode()) {
					// Debug and stress-test entries are made invisible, except in tournament
					// training mode.
					if (e instanceof StageServerPlayerEntry.Debug || e instanceof StageServerPlayerEntry.StressTest) {
						e.getPlayerModel().sendVanish(true);
					}
				}
				Member m;
				if (formula && judge==null && e.group==11) {
					m = new Member(e);
					judge= m;
					changeMaster(m);
					if (server.roominfo != null) server.roominfo.changeMaster(e.getEntryID());
				} else {
					m = member[mn++] = new Member(e);
				}
				if (m.isMaster()) {
					server.sendEventToAll(MatchingEvent.create_3(-1, 33, server.getStage().currentepisode));
					server.sendEventToAll(MatchingEvent.create_4(-1, 35, server.getStage().roominfo));
				}
			} else {
				playerLogined(e);
			}
		}
		// The master falls back to the first member when no member has the defaultmaster entry ID.
		Member m = getMember(defaultmaster);
		if (m!=null) {
			changeMaster(m);
			if (server.roominfo != null) server.roominfo.changeMaster(defaultmaster);
		} else if (num>0) {
			changeMaster(member[0]);
			if (server.roominfo != null) server.roominfo.changeMaster(member[0].entry.getEntryID());
		}
	}

	public void endTask() {
		if (isVoiceChatEnabled()) {
			server.closeVoiceChat();
		}
	}

	public void updateTask() {
		updateMasterKickCountDown();
		// Evaluated before the switch so every phase tests the same expiry against nexttime.
		boolean timeover = server.getStage().getTime() >= nexttime;
		switch (state) {
			default: break;
			case ROOM_STARTABLE:
				if(timeover) startGameShow();
				break;
			// With preload, the room waits until every human member reports preload done or time
			// runs out, then gets a further delay in ROOM_PRELOAD; without it, the game starts
			// when the delay ends.
			case ROOM_STARTING:
				if(isPreload()) {
					if (timeover || endPreloadAllMember()) {
						state = ROOM_PRELOAD;
						stopPreLoad();
					}
				}else {
					if(timeover) { state = ROOM_END; startGame(); }
				}
				break;
			case ROOM_PRELOAD:
				if(timeover) { state = ROOM_END; startGame(); }
				break;
		}
		
		if (++chki>50) {
			checkErrorEntry();
			chki = 0;
		}
	}

	boolean endPreloadAllMember() {
		for(int l=0;l<num;l++) {
			if (!member[l].pm.isNPC() && !member[l].isPreload()) return false;
		}
		return true;
	}
	
	void showFailedPreload() {
		int n=0;
		String s = "";
		for(int l=0;l<num;l++) {
			if (!member[l].pm.isNPC() && !member[l].isPreload()) {
				n++;
				if (member[l].entry.getUserData() != null) {
					s += member[l].entry.getUserData().userid+",";
				}
			}
		}
		System.out.println("NO PreLoad "+n+"/"+num+" : "+(s.length()>0 ? s.substring(0,s.length()-1) : s));
	}
	
	void checkErrorEntry() {
		// Only acts while inviting; an entry whose state is 3 or -1 is removed.
		if (state!=ROOM_INVITING) return;
		try {
			// Walks backwards because removePlayer deletes entries, and lower indices stay valid
			// that way.
			for (int l=server.getPlayerEntryNum()-1; l>=0; l--) {
				StageServerPlayerEntry e = server.playerEntryAt(l);
				int s = e.getState();
				if (s==3 || s==-1) {
					System.out.println("checkErrorEntry() auto kicked : "+e);
					removePlayer(e);
				}
			}
		} catch (Exception ex) { System.err.println("checkErrorEntry() caused an exception : "+ex); }
	}

	/**
	 * Rejects a join with an AmpedException when the room already holds maxnum members, when the
	 * room is startable or later, or when the master's relations blacklist the uid.
	 */
	public void playerLoginTest(int uid) throws AmpedException {
		if (num>=maxnum) {
			throw new AmpedException(113, "full players : "+maxnum);
		}
		if (state >= ROOM_STARTABLE) {
			throw new AmpedException(116);
		}
		if (master!=null && server.getStageServerRunner()!=null) {
			UserData ud = server.getStageServerRunner().getUserData(master.entry.getEntryID());
			if (ud!=null&&ud.relations!=null) {
				if (ud.relations.isBlackList(uid)) {
					throw new AmpedException(114);
				}
			}
		}
	}

	public void playerLogined(StageServerPlayerEntry e) {
		PlayerModel p = e.getPlayerModel();
		p.processFlags(BasicAmpedEvent.create(0, 49, 18));
		// The first player to log in under formula mode becomes the judge in group 11 and the
		// master, and is not added to member or num.
		if (formula && judge==null) {
			e.group = 11;
			p.setGroup(e.group);
			server.getStage().placePlayer(p, 0.5f);
			Member m = new Member(e);
			judge = m;
			changeMaster(m);
			if (server.roominfo != null) server.roominfo.changeMaster(e.getEntryID());
			return;
		}
		if (isteam) {
			e.group = 10;
		}
		p.setGroup(e.group);
		server.getStage().placePlayer(p, 0.5f);
		
		// Appends at slot num; the first member becomes master only if no master exists yet.
		Member m = member[num++] = new Member(e);
		if (num==1 && master==null) {
			changeMaster(m);
		}
		
		checkMasterKickCountDown();
	}
	public void playerLogoutTest(StageServerPlayerEntry e) {
		if (state >= ROOM_STARTING) {
			throw new RuntimeException("can't logout : game is starting!");
		}
	}
	/**
	 * After the room reaches ROOM_STARTING, a logout leaves the member list untouched.
	 */
	public void playerLogouted(StageServerPlayerEntry e) {
		if (state < ROOM_STARTING) {
			removePlayer(e);
		}
	}
	/**
	 * When bit 1 of the room flags is clear, only a GM may watch; a viewer with no user data is
	 * also refused.
	 */
	public void viewerLoginTest(int eid) throws AmpedException {
		Stage s = server.getStage();
		if (s!=null) {
			if (s.roominfo != null && (s.roominfo.flags&1) == 0) {
				UserData ud = null;
				if (server.getStageServerRunner()!=null) {
					ud = server.getStageServerRunner().getUserData(eid);
				}
				if (ud == null || !ud.info.isGM()) {
					throw new AmpedException(119);
				}
			}
		}
	}

	public void playerDown(StageServerPlayerEntry e) {
		removePlayer(e);
	}

	/**
	 * Losing the judge kills the server at once; losing the master passes the role to whoever is
	 * now in slot 0.
	 */
	void removePlayer(StageServerPlayerEntry e) {
		if (judge!=null && judge.entry==e) {
			server.kill();
			return;
		}

		int i = memberIndexOf(e);
		if (i>=0) {
			Member m = member[i];
			boolean b = master==m;
			removeMember(i);
			if (b && num>0) {
				changeMaster(member[0]);
				if (server.roominfo != null) server.roominfo.changeMaster(member[0].entry.getEntryID());
			}
		}
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
		server.removeVoiceChatPlayer(e);
		// a room its players have all left closes and leaves the room list (an automatch room waits for its members)
		if (num == 0 && server.roominfo != null && !server.roominfo.isAutoMatchRoom()) server.kill();
	}

	/**
	 * Called when a client finishes loading: it sends the viewer count and the current master,
	 * shows a vanished normal player again, and moves the member to state 1, the not-ready state
	 * that events 0 and 1 toggle.
	 */
	public void playerGameReady(StageServerPlayerEntry e) {
		e.sendBasicToClient(104);
		e.sendToClient(BasicAmpedEvent.create(-1, 164, server.getViewersNum()));
		if (master!=null) e.sendToClient(MatchingEvent.create_2(master.pm.getID(), 12));
		if (e.getPlayerModel().isVanished()) {
			if (!(e instanceof StageServerPlayerEntry.Debug)) {
				if (!(e instanceof StageServerPlayerEntry.StressTest)) {
					e.getPlayerModel().sendVanish(false);
					e.getPlayerModel().sendScript("moveon", 0, null);
				}
			}
		}
		Member m = getMember(e);
		if (m!=null) {
			m.state = 1;
		}
	}

	/**
	 * Switching modes puts every member into group 10 (team) or 0 (no team) and broadcasts event 5
	 * or 2 per member, so earlier team choices are lost.
	 */
	public void setTeamBattle(boolean b) {
		if (isteam==b) return;
		isteam = b;
		server.getStage().setTeamBattle(isteam);
		for(int l=0;l<num;l++) {
			Member m = member[l];
			if (b) {
				m.entry.group = 10;
			} else {
				m.entry.group = 0;
			}
			m.entry.getPlayerModel().setGroup(m.entry.group);
			MatchingEvent me = MatchingEvent.create_2(m.entry.getPlayerModel().getID(), b ? 5:2);
			server.sendEventToAll(me);
		}
	}

	public void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me) {
		// While the room is starting, only the preload-done report (21) is accepted.
		if (state == ROOM_STARTING&& me.subid!=21) return;
		Member re = getMember(e);
		if (re == null) return;
		MatchingEvent reje;
		boolean send = false;
		boolean isjudge = judge==re;
		switch(me.subid) {
			case 0:
				if (re.state == 1){
					re.state = 2;
					re.entry.getPlayerModel().setMatchingFlags(2);
					send = true;
				}
				break;
			case 1:
				if (re.state == 2){
					re.state = 1;
					re.entry.getPlayerModel().setMatchingFlags(1);
					send = true;
				}
				break;
			// Subid 3 maps to group 1 and 4 to group 2; a ready member who changes team drops back
			// to not ready, and everyone is told with event 1.
			case 3:
			case 4:
				if (isjudge) break;
				if (re.state == 2 || re.state == 1) {
					if(isteam) {
						re.entry.group = 1 + me.subid-3;
						re.entry.getPlayerModel().setGroup(re.entry.group);
						send = true;
						if (re.state == 2) {
							re.state = 1;
							re.entry.getPlayerModel().setMatchingFlags(1);
							reje = MatchingEvent.create_2(re.entry.getPlayerModel().getID(), 1);
							server.sendEventToAll(reje);
						}
					}
				}
				break;
			case 5:
				if (isjudge) break;
				if (re.state == 2 || re.state == 1) {
					if(isteam) {
						re.entry.group = 10;
						re.entry.getPlayerModel().setGroup(re.entry.group);
						send = true;
						if (re.state == 2) {
							re.state = 1;
							re.entry.getPlayerModel().setMatchingFlags(1);
							reje = MatchingEvent.create_2(re.entry.getPlayerModel().getID(), 1);
							server.sendEventToAll(reje);
						}
					}
				}
				break;
			case 21:
				re.endPreload();
				return;
			// Only the master may trigger these; argi is a target entry ID, and 34 hands master to
			// that member.
			case 30:
				if (re!=master) break;
				Member m = getMember(me.argi);
				if (m==null) break;
				m.entry.sendToClient(MatchingEvent.create_2(m.entry.getPlayerModel().getID(), 30));
				break;
			case 34:
				if (re!=master) break;
				m = getMember(me.argi);
				if (m==null) break;
				changeMaster(m);
				if (server.roominfo != null) server.roominfo.changeMaster(me.argi);
				break;
			case 120:
				server.addVoiceChatPlayer(re.entry, 0, (int[])me.args[0]);
				break;
			case 121:
				server.removeVoiceChatPlayer(re.entry);
				break;
		}
		// Accepted state changes are rebroadcast to all with the sender entry cleared.
		if(send) {
			me.entry = null;
			server.sendEventToAll(me);
		}
		updateRoomState();
	}
	/**
	 * Scratch list of members in neither group 1 nor 2, filled by updateRoomState and cleared at
	 * its end.
	 */
	Member[] rndm = new Member[16];
	void updateRoomState() {
		int readynum = 0;
		int team1num = 0;
		int team2num = 0;
		int rndnum = 0;
		for(int l=0;l<num;l++) {
			Member m = member[l];
			if (m.state == 2) readynum++;
			// デバッグモードならレディーチェック省略
			if(m.entry instanceof StageServerPlayerEntry.Debug) readynum++;
			switch(m.entry.group) {
				case 1:
					team1num++;
					break;
				case 2:
					team2num++;
					break;
				default:
					rndm[rndnum++] = m;
					break;
			}
		}
		checkMasterKickCountDown();

		int newstate;
		if (GameSetting.getSetting().lanplayenabled) {
			boolean islanplay = (master!=null) && (master.entry.getUserInfo() instanceof NPCInfo);
			if (islanplay) minnum=2;
		}
		// The room becomes startable only when num is within maxnum, every member is ready, at
		// least minnum are ready, and any judge is ready. In team mode the ready count must be
		// even and neither team may exceed half: 4 ready with teams 2 and 1 passes, while 3 ready
		// fails.
		if (maxnum>=num&&readynum >= num&&readynum >= minnum && (judge==null || judge.state==2)) {
			if (isteam) {
				int teamnum = readynum / 2;
				newstate = ((readynum&1)==0) && (team1num<=teamnum) && (team2num<=teamnum) ? ROOM_STARTABLE:ROOM_INVITING;
			} else {
				newstate = ROOM_STARTABLE;
			}
			// A room already past startable is never pulled back to it by this check.
			if (state > newstate)	return;
		} else {
			newstate = ROOM_INVITING;
		}
		if (state==newstate) return;
		state = newstate;
		
		switch(newstate) {
			case ROOM_INVITING:
				server.sendEventToAll(MatchingEvent.create_2(-1, 17));
				break;
			case ROOM_STARTABLE:
				// Members without a team are spread over the teams only at the moment the room
				// becomes startable.
				if (isteam&&rndnum>0) {
					shuffleRandTeam(rndnum,team1num,team2num);
				}
				nexttime = server.getStage().getTime() + 800;
				server.sendEventToAll(MatchingEvent.create_3(-1, 15, nexttime));
				break;
		}
		Arrays.fill(rndm, null);
	}
	
	/**
	 * Fills team 1 up to num/2 and puts the rest in team 2. With num 6, team1num 1 and 4 random
	 * members, two go to team 1 (1<3, then 2<3) and two go to team 2. Group is (t-3)+1, so event 3
	 * means group 1 and 4 means group 2.
	 */
	public void shuffleRandTeam(int rndnum, int team1num, int team2num) {
		
		shuffle(rndm, rndnum, num, team1num);
		
		Member[] tmprndm = new Member[rndnum];
		for(int l=0;l<rndnum;l++) {
			Member re = rndm[l];
			int t;
			if (team1num<num/2) {
				t = 3;
				team1num++;
			} else {
				t = 4;
				team2num++;
			}
			re.entry.group = (t-3)+1;
			re.entry.getPlayerModel().setGroup(re.entry.group);
			tmprndm[l] = re;
			MatchingEvent reje = MatchingEvent.create_2(re.entry.getPlayerModel().getID(), t);
			server.sendEventToAll(reje);
		}
		saveOldMember(tmprndm);
	}
	
	/**
	 * Each non-null member with user info ends up mapped to its current group, whether or not it
	 * appears in m.
	 */
	void saveOldMember(Member[] m) {
		oldrndm = new HashMap();
		for (int i=0; i<member.length; i++) {
			boolean set = false;
			for (int n=0; n<m.length; n++) {
				if (member[i]!=null&&member[i].pm!=null && member[i].pm.getUserInfo()!=null) {
					if (m[n].pm.getUserInfo().useridhash == member[i].pm.getUserInfo().useridhash) {
						oldrndm.put(m[n].pm.getUserInfo().useridhash, new Integer(m[n].pm.getGroup()));
						set = true;
						break;
					}
				}
			}
			if (!set&&member[i]!=null&&member[i].pm!=null && member[i].pm.getUserInfo()!=null) {
				oldrndm.put(member[i].pm.getUserInfo().useridhash, new Integer(member[i].pm.getGroup()));
			}
		}
	}
	
	void shuffle(Member[] o, int rndnum, int num, int team1num) {
		// Runs 5+rndnum*4 random pair swaps over the first rndnum entries; for rndnum 3 that is 17
		// tries, and a try where from equals to does nothing.
		for(int l=0;l<5+rndnum*4;l++) {
			int from = (int)(Math.random()*rndnum);
			int to = (int)(Math.random()*rndnum);
			if (from!=to) {
				Member tmp = o[from];
				o[from] = o[to];
				o[to] = tmp;
			}
		}
		try {
			revisionShuffle(o, rndnum, num, team1num);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Collects the ID hashes of pool members whose recorded group was 1 into t1 and group 2 into
	 * t2. If those exceed half the pool and both lists are non-empty, it swaps randomly chosen
	 * pairs, each pair being a former group-1 member and a former group-2 member at the same list
	 * index. Example: t1 has 4 and t2 has 2, so size is 2, idx is {0,1} and one pair is swapped.
	 */
	void revisionShuffle(Member[] o,int rndnum, int num, int team1num) {
		if (oldrndm==null) return;
		if (rndnum<=1) return;
		ArrayList t1 = new ArrayList();
		ArrayList t2 = new ArrayList();
		for(int n=0;n<rndnum;n++) {
			int g = (team1num<num/2) ? 1:2;
			if (g==1) team1num++;
			for(int i=0;i<oldrndm.size();i++) {
				if (i < o.length) {
					if (o[i]!=null&&o[i].pm!=null && o[i].pm.getUserInfo()!=null) {
						if (oldrndm.get(o[i].pm.getUserInfo().useridhash) != null) {
							if (((Integer)oldrndm.get(o[i].pm.getUserInfo().useridhash)).intValue()==g) {
								if (g==1) {
									if (!t1.contains(new Integer(o[i].pm.getUserInfo().useridhash))) t1.add(o[i].pm.getUserInfo().useridhash);
								} else {
									if (!t2.contains(new Integer(o[i].pm.getUserInfo().useridhash))) t2.add(o[i].pm.getUserInfo().useridhash);
								}
							}
						}
					}
				}
			}
		}
		if (t1.size()+t2.size() > rndnum/2) {
			if (t1.size()==0 || t2.size()==0) return;
			ArrayList idx = new ArrayList();
			int size = t1.size() >= t2.size() ? t1.size()/2:t2.size()/2;
			for(int n=0;n<size;n++) {
				idx.add(new Integer(n));
			}
			int[] select = new int[idx.size()/2];
			for(int n=0;n<select.length;n++) {
				int i = KScript.rndi(idx.size()-1);
				select[n] = ((Integer)idx.get(i)).intValue();
				idx.remove(i);
			}
			for(int n=0;n<select.length;n++) {
				for(int i=0;i<rndnum&&i<o.length;i++) {
					if (select[n] < t1.size() && ((Integer)t1.get(select[n])).intValue() == o[i].pm.getUserInfo().useridhash) {
						for(int k=0;k<rndnum&&k<o.length;k++) {
							if (select[n] < t2.size() && ((Integer)t2.get(select[n])).intValue() == o[k].pm.getUserInfo().useridhash) {
								Member tmp = o[k];
								o[k] = o[i];
								o[i] = tmp;
								break;
							}
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * When openallmemenabled is off, clients receive the start time; when it is on, they receive
	 * the preload flag, and the wait is battlepreloadmaxtime*1000 if preload applies.
	 */
	void startGameShow() {
		state = ROOM_STARTING;
		if (GameSetting.getSetting().openallmemenabled) { 
			if(isPreload()) {
				nexttime = server.getStage().getTime() + GameSetting.getSetting().battlepreloadmaxtime*1000;
			}else {
				nexttime = server.getStage().getTime() + 2000;
			}
			server.sendEventToAll(MatchingEvent.create_4(-1, 16, isPreload()));
		}
		else {
			nexttime = server.getStage().getTime() + 2000;
			server.sendEventToAll(MatchingEvent.create_3(-1, 16, nexttime));
		}
	}
	
	/**
	 * Gives a final delay and, if some human members never finished preloading, announces it with
	 * event 20 and logs their user IDs.
	 */
	void stopPreLoad() {
		nexttime = server.getStage().getTime() + 2000;
		if(!endPreloadAllMember()) {
			server.sendEventToAll(MatchingEvent.create_3(-1, 20, nexttime));
			showFailedPreload();
		}
	}

	boolean isPreload() {
		if (!GameSetting.getSetting().openallmemenabled)return false;
		if (stagemode != 2) return false;
		if (server.roominfo.isAutoMatchRoom()) return false;
		return true;
	}
	
	
	void startGame() {
		server.getStage().initGroupMap();
	}

	public void gameset() {}
	
	void checkMasterKickCountDown() {
		if (state >= ROOM_STARTABLE) return;
		int readynum = 0;
		int team1num = 0;
		int team2num = 0;
		for(int l=0;l<num;l++) {
			Member m = member[l];
			if (m.state == 2) readynum++;
			switch(m.entry.group) {
				case 1:
					team1num++;
					break;
				case 2:
					team2num++;
					break;
			}
		}
		
		if (masterkicktime > 0) {
			boolean startcountdown = false;
			boolean islanplay = false;
			if (GameSetting.getSetting().lanplayenabled) {
				islanplay = (master!=null) && (master.entry.getUserInfo() instanceof NPCInfo);
			}
			// A countdown starts when all members but one are ready, the master is the unready
			// one, there are enough players (two under LAN play), and formula mode is off.
			// Example: 4 members, 3 ready and the master unready starts it, given the same
			// even-team rule in team mode.
			if ((readynum + 1 == num) && readynum + 1 >= (islanplay ? 2:minnum) && (master.state != 2) && !formula) {
				if (isteam) {
					int teamnum = (readynum + 1) / 2;
					startcountdown = ((readynum+1)&1)==0 && team1num<=teamnum && team2num<=teamnum;
				} else {
					startcountdown = true;
				}
			}
			if(startcountdown) {
				server.getStage().setTimeLimit(masterkicktime);
				masterkickcount = masterkicktime;
			} else {
				if (server.getStage().getTimeLimit() > 0) server.getStage().setTimeLimit(0);
			}
		}
	}
	
	void updateMasterKickCountDown() {
		int time = server.getStage().getCountDown();
		if (time==-1) return;
		// A countdown value of -1 means no countdown is running. At zero while inviting, a master
		// whose entry state is 3 or -1 is removed, and any other master is sent event 30.
		if (time < masterkickcount) {
			masterkickcount = time;
			if (time==0) {
				//countdown up
				if (state==ROOM_INVITING && master!=null && master.entry!=null) {
					int state = master.entry.getState();
					if (state==3 || state==-1) {
						removePlayer(master.entry);
					} else {
						master.entry.sendToClient(MatchingEvent.create_2(master.entry.getPlayerModel().getID(), 30));
					}
				}
			}
		}
	}
	public boolean isMasterForEntryID(int eid)	{
		if (master!=null && master.entry!=null)	{
			if(master.entry.getEntryID() == eid)	return true;
		}
		return false;
	}
	public Member[] getMembers() {
		return member;
	}
	/**
	 * Puts the master's entry ID first, then the others in slot order. It returns null when there
	 * are no members, no master, or more distinct IDs than num.
	 */
	public int[] getMembersEntryID() {
		if (num<=0) return null;
		int[] ret = new int[num];
		if (master!=null&&master.entry!=null)
		{
			int cnt = 0;
			ret[cnt++] = master.entry.getEntryID();
			for(int i=0;i<member.length;i++)	{
				if (member[i]!=null&&member[i].entry!=null)	{
					if(member[i].entry.getEntryID() != ret[0]) {
						if (cnt<ret.length) ret[cnt++] = member[i].entry.getEntryID();
						else return null;
					}
				}
			}
			return ret;
		}	
		return null;
	}
	void changeMaster(Member m) {
		// Once a judge exists, no other member can take master.
		if (judge!=null && judge!=m) return;
		if (master!=null) {
			master.auth = 0;
		}
		master = m;
		m.auth = 1;
		server.sendEventToAll(MatchingEvent.create_2(m.entry.getPlayerModel().getID(), 12));
	}

	int memberIndexOfUserid(int uidhash) {
		for(int l=0;l<num;l++) {
			if (member[l].entry.getUserInfo()!=null) {
				if (member[l].entry.getUserInfo().useridhash==uidhash) {
					return l;
				}
			}
		}
		return -1;
	}

	int memberIndexOf(int eid) {
		for(int l=0;l<num;l++) {
			if (member[l].entry.getEntryID()==eid) {
				return l;
			}
		}
		return -1;
	}

	int memberIndexOf(StageServerPlayerEntry e) {
		for(int l=0;l<num;l++) {
			if (member[l].entry==e) {
				return l;
			}
		}
		return -1;
	}
	Member getMember(int eid) {
		int i = memberIndexOf(eid);
		return i>=0 ? member[i]:null;
	}
	Member getMember(StageServerPlayerEntry e) {
		if (judge!=null && judge.entry==e) return judge;
		int i = memberIndexOf(e);
		return i>=0 ? member[i]:null;
	}
	
	/**
	 * Returns -1 for the judge's hash as well as for unknown users, so the judge is never treated
	 * as a member slot.
	 */
	int getMemberIndex(int uidhash) {
		if (judge!=null) {
			if (judge.entry.getUserInfo()!=null) {
				if (judge.entry.getUserInfo().useridhash==uidhash) {
					return -1;
				}
			}
		}
		int i = memberIndexOfUserid(uidhash);
		return i>=0 ? i:-1;
	}



	Member getMaster() {
		int i=0;
		while(i<num && member[i].auth != 1)i++;
		return member[i];
	}

	void removeMember(int i) {
		if (i<0||i>=num) return;
		// Example: with num 4, removing slot 1 copies slots 2 and 3 down to 1 and 2, then clears
		// slot 3, leaving num 3.
		if (i<num-1) System.arraycopy(member, i+1, member, i, num-i-1);
		member[--num] = null;
		if (state < ROOM_STARTING) {
			updateRoomState();
		}
	}
	
	/**
	 * Per-player room record. state is 0 on creation, 1 once the game is ready and 2 when the
	 * player has marked ready. auth 1 marks the master.
	 */
	public class Member {
		StageServerPlayerEntry entry;
		PlayerModel pm;
		int auth, state;
		boolean preload;
		Member(StageServerPlayerEntry e) {
			entry = e;
			pm = e.getPlayerModel();
			preload = false;
		}
		boolean isMaster() {
			return auth == 1 ? true : false;
		}
		public int getState() { return state;}
		public void endPreload() {preload = true;}
		public boolean isPreload(){ return preload; }
	}
}
