/*
 * Declares the hooks a stage task implements for the StageServer it is bound to: start, update and
 * end of the task, login and logout checks and notifications, player down and ready, matching
 * events and game end. Viewer login, relay start and moveStage have default bodies that accept,
 * decline and throw in turn.
 */
package ga2.stage.task;

import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.MatchingEvent;

public abstract class StageServerTask {
	/**
	 * Null until setStageServer is called; isVoiceChatEnabled and the subclass methods dereference
	 * it.
	 */
	StageServer server;

	public void setStageServer(StageServer s) {
		server = s;
	}

	public StageServer getStageServer() {
		return server;
	}

	public abstract void startTask();

	public abstract void endTask();

	public abstract void updateTask();

	public abstract void playerLoginTest(int uid) throws AmpedException;

	public void viewerLoginTest(int eid) throws AmpedException {
	}

	public boolean relayStart(int viewerid) {
		return false;
	}

	public abstract void playerLogined(StageServerPlayerEntry e);

	public abstract void playerLogoutTest(StageServerPlayerEntry e);

	public abstract void playerLogouted(StageServerPlayerEntry e);

	public abstract void playerDown(StageServerPlayerEntry e);

	public abstract void playerGameReady(StageServerPlayerEntry e);

	public abstract void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me);

	public abstract void gameset();

	/**
	 * A task that keeps this default makes every call fail with an Exception naming the concrete
	 * class.
	 */
	public void moveStage(Object sd, boolean recovery) throws Exception {
		throw new Exception(getClass() + " does not support moveStage().");
	}

	public boolean isVoiceChatEnabled() {
		if (GameSetting.getSetting().voicechatenabled && server.getStage().isVoiceChatEnabledMode()) {
			return true;
		}
		return false;
	}
}
