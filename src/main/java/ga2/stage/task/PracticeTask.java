/*
 * Runs a practice stage for up to four players, who can spawn groups of AI-controlled NPCs at the
 * stage's object positions. The stage data and bgm come from the practice settings, chosen by the
 * index given at construction. npcCallNum counts each entry's NPC calls from login to logout; at
 * logout these counts and the revive count are written to user logs. NPC requests arrive as
 * matching event 90 and take either the preset-set path or the explicit-list path, depending on a
 * game setting.
 */
package ga2.stage.task;

import ga2.data.AmpedStageData;
import ga2.data.PracticeData;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.PracticeRule;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

import raldelin.util.Inttable;

public class PracticeTask extends StageServerTask {
	/** 最大プレイヤー数 */
	private static final int NUM_MAXPLAYERS = 4;
	
	PracticeRule rule;
	PracticeData data;
	
	int stageIndex;
	/**
	 * Maps entry id to that entry's NPC call count. Set to 0 on login and removed on normal
	 * logout.
	 */
	Inttable npcCallNum=new Inttable();
	/**
	 * The NPCs currently on the stage. Both spawn paths remove every existing NPC and replace the
	 * whole array.
	 */
	PlayerModel[] npcs = new PlayerModel[0];
	
	public PracticeTask(int _stageIndex) {
		data=GameSetting.getSetting().getPractice();
		
		rule=new PracticeRule();
		stageIndex=_stageIndex;
	}

	@Override
	public void startTask() {
		server.resetStage();
		server.getStage().setStageMode(16);
		// stageIndex must be a valid index into data.stageData, or this throws
		// ArrayIndexOutOfBoundsException.
		server.setData(data.stageData[stageIndex].stage);
		server.getStage().bgmid=data.stageData[stageIndex].bgmid;
		server.repopPlayers();
		server.getStage().setStageRule(rule);
		server.getStage().startStage();

		server.getStage().setControllable(true);
	}

	@Override
	public void endTask() {
	}

	@Override
	public void updateTask() {
	}

	@Override
	public void playerLoginTest(int uid) throws AmpedException {
		// Refuses a fifth entry with a RuntimeException rather than an AmpedException.
		if (server.getPlayerEntryNum() >= NUM_MAXPLAYERS) {
			throw new RuntimeException("max players");
		}
	}

	@Override
	public void playerLogined(StageServerPlayerEntry e) {
		PlayerModel p=e.getPlayerModel();
		p.setGroup(e.group);
		server.getStage().placePlayer(p);
		npcCallNum.put(e.getEntryID(),0);
		
		UserData ud = e.getUserData();
		// The "tpt_in" log is written only when both the user data and the runner exist.
		if (ud != null && server.getStageServerRunner() != null) {
			UserLog log = new UserLog(0, ud.userid, "tpt_in", "-")
				.setRecord(ud, 0, 0, 0, 0);
			server.getStageServerRunner().writeUserLog(log);
		}		
	}

	@Override
	public void playerLogoutTest(StageServerPlayerEntry e) {
	}

	@Override
	public void playerLogouted(StageServerPlayerEntry e) {
		UserData ud = e.getUserData();
		// Both logs must be written before the npcCallNum entry is removed below, because
		// getNPCCallNum reads it.
		if (ud != null && server.getStageServerRunner() != null && e.getPlayerModel() != null) {
			UserLog log = new UserLog(0, ud.userid, "tpt_rst", Integer.toString(e.getPlayerModel().rec.revive)).setRecord(
				ud, 0, 0, 0, 0);
			server.getStageServerRunner().writeUserLog(log);
			log = new UserLog(0, ud.userid, "tpt_npc", Integer.toString(getNPCCallNum(e))).setRecord(ud, 0, 0, 0, 0);
			server.getStageServerRunner().writeUserLog(log);
		}
		npcCallNum.remove(e.getEntryID());
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
	}

	@Override
	public void playerDown(StageServerPlayerEntry e) {
		// A downed player is removed without writing logs and without clearing its npcCallNum
		// entry.
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
	}

	@Override
	public void playerGameReady(StageServerPlayerEntry e) {
		e.sendBasicToClient(104);
	}

	@Override
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me) {
		switch (me.subid) {
		case 90:
			if (GameSetting.getSetting().practiceextensionenabled) {
				newChangeNpc(e, me);
			} else {
				changeNpc(e, me);
			}
			break;
		}
	}

	/**
	 * npcを変更します。
	 */
	private void changeNpc(StageServerPlayerEntry e, MatchingEvent me) {
		// me.argi selects a preset NPC set. An out-of-range set returns before any existing NPC is
		// removed.
		int npcSet = me.argi;
		if (npcSet < 0 || npcSet >= data.npcSet.length) {
			return;
		}
		GameSetting gs=GameSetting.getSetting();
		
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i] != null) {
				// Each live NPC gets event 71 broadcast, is killed, and its slot is cleared.
				server.getStage().sendEvent(BasicAmpedEvent.create(npcs[i].getID(),71));
				npcs[i].kill();
				npcs[i]=null;
			}
		}
		npcs=new PlayerModel[data.npcSet[npcSet].length];
		
		AmpedStageData stageData=server.getStage().getStageData();
		for(int i=0; i<data.npcSet[npcSet].length; i++) {
			AmpedStageData.Entry stageEntry;
			try {
				// NPC i is placed at stage object i. If the stage has fewer objects, the loop
				// stops early and the remaining slots stay null. Example: a 5-NPC set on a stage
				// with 3 objects spawns 3.
				stageEntry=(AmpedStageData.Entry)stageData.objs.get(i);
			} catch(IndexOutOfBoundsException exc) {
				break;
			}
			
			PlayerModel npc;
			npc=server.getStage().createPlayer(
				gs.getNPCInfo(data.npcSet[npcSet][i]), stageEntry);
			// After the position is copied from the entry location, the matrix and bounds are
			// recomputed so the model reflects its new place.
			npc.setGroup(5);
			npc.pos.set(stageEntry.loc);
			npc.updateMatrix();
			npc.updateBounds();
			
			AiController ai;
			ai = AiController.createController( npc, gs.getNPCInfo( data.npcSet[npcSet][ i]));
			ai.startController();
			server.notifyModelAdded(npc);

			npcs[i]=npc;
		}
		// Set 0 still replaces the NPCs but does not count as a call.
		if (npcSet > 0) {
			npcCallNum.put(e.getEntryID(), getNPCCallNum(e) + 1);
		}
	}

	private void newChangeNpc(StageServerPlayerEntry e, MatchingEvent me) {
		Object args=me.args[0];
		// args[0] must be an int[] or null; any other type is ignored. npcs always holds an array,
		// so existing NPCs are always cleared here. A null payload then returns without spawning.
		if (args != null && !(args instanceof int[])) {
			return;
		}
		if (args == null || npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				if (npcs[i] != null) {
					server.getStage().sendEvent(BasicAmpedEvent.create(npcs[i].getID(),71));
					npcs[i].kill();
					npcs[i]=null;
				}
			}
			if ( args == null ) {
				return;
			}
		}

		GameSetting gs=GameSetting.getSetting();
		int[] npclist = (int[]) args;
		
		npcs=new PlayerModel[npclist.length];
		
		AmpedStageData stageData=server.getStage().getStageData();
		for(int i=0; i<npclist.length; i++) {
			AmpedStageData.Entry stageEntry;
			try {
				stageEntry=(AmpedStageData.Entry)stageData.objs.get(i);
			} catch(IndexOutOfBoundsException exc) {
				break;
			}
			
			PlayerModel npc;
			npc=server.getStage().createPlayer(
				gs.getNPCInfo(npclist[i]), stageEntry);
			npc.setGroup(5);
			npc.pos.set(stageEntry.loc);
			npc.updateMatrix();
			npc.updateBounds();
			
			AiController ai;
			ai = AiController.createController( npc, gs.getNPCInfo(npclist[i]));
			ai.startController();
			server.notifyModelAdded(npc);

			npcs[i]=npc;
		}
		// Every list counts as one call, even an empty one.
		npcCallNum.put(e.getEntryID(), getNPCCallNum(e) + 1);
	}
	
	@Override
	public void gameset() {
	}
	
	/**
	 * Inttable returns an Object, so anything other than an Integer, including a missing entry,
	 * reads as 0. Example: after two calls this returns 2.
	 */
	private int getNPCCallNum(StageServerPlayerEntry e) {
		int callNum;
		Object obj = npcCallNum.get(e.getEntryID());
		if (obj instanceof Integer) {
			callNum = ((Integer) obj).intValue();
		} else {
			callNum = 0;
		}
		return callNum;
	}
}
