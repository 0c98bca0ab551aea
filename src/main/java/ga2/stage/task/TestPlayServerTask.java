/*
 * Runs a stage from supplied data under a given stage mode. startTask resets the stage, loads the
 * data, repops the players and starts a controllable stage with a 60000 time limit.
 * startPreviewStageTask loads the same data with a zero limit and does not start the stage.
 * Joining players take the group of a matching data entry, and the first qualifying login adds the
 * MEGAFORCE NPCs once per stage. gameset broadcasts a challenge panel for a lost deathmatch and a
 * tournament record otherwise.
 */
package ga2.stage.task;

import ga2.data.AmpedStageData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.ChallengeRecord;
import ga2.stage.DeathmatchRule;
import ga2.stage.PlayerModel;
import ga2.stage.StageRule;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.TournamentRecord;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.util.Clock;

public class TestPlayServerTask extends StageServerTask{
	Object stagedata;
	int mode;
	/**
	 * Set to Clock.time()+5000 on construction and zeroed in processMatchingEvent once the skips
	 * reach playernum.
	 */
	int nexttime;
	int skipnum;
	/**
	 * Number of player entries captured at startTask, used as the skip threshold.
	 */
	int playernum;
	int challengeid;
	/**
	 * Keeps chargeMFMembers to one run per stage; both start methods clear it.
	 */
	boolean mfcharged;

	public TestPlayServerTask(Object o,int m){
		// A challenge id of -1 is what gameset copies into the ChallengeRecord on a loss.
		this(o,m,-1);
	}
	public TestPlayServerTask(Object o,int m,int cid){
		stagedata=o;
		nexttime=Clock.time()+5000;
		mode=m;
		challengeid=cid;
	}
	public void startTask(){
		server.resetStage();
		mfcharged=false;
		server.getStage().setStageMode(mode);
		server.setData(stagedata);
		server.getStage().setTimeLimit(60000);
		server.repopPlayers();
		server.getStage().startStage();
		server.getStage().setControllable(true);
		// Taken after repopPlayers so that the threshold counts the repopped entries.
		playernum=server.getPlayerEntryNum();
	}
	public void startPreviewStageTask(){
		server.resetStage();
		mfcharged=false;
		server.getStage().setStageMode(mode);
		server.setData(stagedata);
		server.getStage().setTimeLimit(0);
	}
	public void endTask(){
	}
	public void updateTask(){
	}
	public void playerLoginTest(int uid) throws AmpedException{
	}
	public void playerLogined(StageServerPlayerEntry e){
		AmpedStageData sd=getStageData();
		if(sd!=null){
			for(int i=0;i<sd.players.size();++i){
				AmpedStageData.Entry entry=(AmpedStageData.Entry)sd.players.get(i);
				// Only entries with empty data are considered. The first whose group name the
				// stage resolves (index not -1) sets e.group; if none does, the entry keeps its
				// current group.
				if(entry.data.length()==0){
					int g=server.getStage().getGroupIndex(entry.group);
					if(g!=-1){
						e.group=g;
						break;
					}
				}
			}
		}

		e.getPlayerModel().setGroup(e.group);
		server.getStage().placePlayer(e.getPlayerModel());
		chargeMFMembers();
	}
	AmpedStageData getStageData(){
		if(server.getStage()==null){return null;}
		if(server.getStage().getStageData()==null){return null;}
		return server.getStage().getStageData();
	}
	void chargeMFMembers(){
		int pnum=1;
		AmpedStageData sd=getStageData();
		// Does nothing once the members are charged for this stage, or unless the stage data
		// lists more than one entry.
		if(mfcharged||sd==null||sd.players.size()<=pnum){
			return;
		}
		mfcharged=true;
		for(int i=0;i<sd.players.size();++i){
			AmpedStageData.Entry entry=(AmpedStageData.Entry)sd.players.get(i);
			if(entry.group.equals("MEGAFORCE")){
				// Entry data is read as prefix:id, so x:12 yields NPC 12. Entries with no colon
				// are skipped, and a non-numeric tail throws NumberFormatException.
				int index=entry.data.indexOf(":");
				if(index!=-1){
					int npcid=new Integer(entry.data.substring(index+1));
					GameSetting set=GameSetting.getSetting();
					PlayerModel p=server.getStage().createPlayer(
							set.getNPCInfo(npcid),
							server.getStage().getPlayersEntry());
					server.getStage().placePlayer(p);
					p.sendVanish(true);
					server.notifyModelAdded(p);
				}
			}
		}
	}
	public void playerLogoutTest(StageServerPlayerEntry e){
	}
	public void playerLogouted(StageServerPlayerEntry e){
	}
	public void playerDown(StageServerPlayerEntry e){
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
	}
	public void playerGameReady(StageServerPlayerEntry e){
		e.sendBasicToClient(104);
	}
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me){
		switch(me.subid){
		case 0:
			++skipnum;
			// Every subid 0 event counts one skip; when skipnum reaches playernum, nexttime drops
			// to 0.
			if(skipnum>=playernum){
				nexttime=0;
			}
			// The sender's entry is stripped from the event before it is echoed to everyone.
			me.entry=null;
			server.sendEventToAll(me);
			break;
		}
	}
	public void gameset() {
		StageRule rule=server.getStage().rule;
		TournamentRecord record=new TournamentRecord();
		record.type=2;
		if (rule instanceof DeathmatchRule) {
			// A negative deathmatch result counts as a loss: panel 16 carries the challenge id and
			// the tournament record is not sent.
			if(((DeathmatchRule)rule).getGameResult()<0){
				System.out.println("GAMEOVER!!!!!!!");
				ChallengeRecord cr=new ChallengeRecord();
				cr.challengeid=challengeid;
				StagePanelEvent stagePanelEvent=StagePanelEvent.create_4(-1,16,cr);
				server.sendEventToAll(stagePanelEvent);
				return;
			}
		}
		System.out.println("GAMESET!!!!!!!");
		StagePanelEvent stagePanelEvent=StagePanelEvent.create_4(-1,3,record);
		server.sendEventToAll(stagePanelEvent);
	}
	
	public void moveStage(Object sd, boolean recovery)throws Exception{
		if(!recovery){
			// A recovery move keeps the repop info already saved instead of overwriting it before
			// startTask repops.
			server.saveRepopPlayersInfo();
		}
		stagedata=sd;
		startTask();
		server.sendStageSetup(102);
		server.getStage().setControllable(true);
		int num=server.getPlayerEntryNum();
		for(int l=0;l<num;l++){
			StageServerPlayerEntry e=server.playerEntryAt(l);
			// After setup message 102, each entry is set to state 2 and its model locked.
			e.setState(2);
			e.getPlayerModel().sendLock();
		}
	}


}
