/*
 * Runs a free-entry street fight lounge on a stage server, set up from the StreetfightData of the
 * lounge id. Players join the stage but stay vanished until a matching event 50 or 53 brings them
 * in. Later events of the same kinds revive dead players, optionally with new equipment. Each
 * entry carries a reward for the current stint and a summed copy; calcStraightKill reconciles the
 * two before every save, and a style change folds the stint into the sum. Demo mode replaces the
 * saving and validated equipment paths with locally applied demo items.
 */
package ga2.stage.task;

import ga2.data.PlayTimeLimit;
import ga2.data.StreetfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.ganl.GA2Tracker;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StreetfightReward;
import ga2.stage.StreetfightRule;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.util.RaldelinUtil;

public class StreetfightTask extends StageServerTask {
	StreetfightRule rule;
	StreetfightData data;
	int sfid;
	int subroom;
	boolean demomode;

	public StreetfightData getData() {
		return data;
	}

	public StreetfightTask(int _sfid, int _subroom) {
		this(_sfid, _subroom, false);
	}

	/**
	 * The lounge looked up by id is cast to StreetfightData and read at once, so the id must name
	 * a street fight lounge.
	 */
	public StreetfightTask(int _sfid, int _subroom, boolean _demomode) {
		data = (StreetfightData) GameSetting.getSetting().getLounge(_sfid);
		rule = new StreetfightRule();
		rule.setItemInfo(data.itemInfo, data.itemInfo_sp);
		sfid = _sfid;
		subroom = _subroom;
		demomode = _demomode;
	}

	@Override
	public void startTask() {
		server.resetStage();
		// Demo mode uses stage mode 19 instead of 4; the stage is reset, loaded and repopulated
		// before the rule is set and the stage started.
		server.getStage().setStageMode(demomode ? 19 : 4);
		server.setData(data.stage);
		server.getStage().bgmid = data.bgmid;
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
		// Rejects a login once entries reach the lounge capacity; with maxplayers 16 and 16
		// entries present, the next login throws.
		if (server.getPlayerEntryNum() >= data.maxplayers) {
			throw new RuntimeException("max players");
		}
	}

	@Override
	public void playerLogined(StageServerPlayerEntry e) {
		PlayerModel p = e.getPlayerModel();
		p.setGroup(e.group);
		server.getStage().placePlayer(p);
		// The player starts hidden, and processMatchingEvent shows it through sendVanish(false)
		// once the client enters.
		p.sendVanish(true);

		StreetfightReward sr = new StreetfightReward();
		sr.loungeid = sfid;
		sr.subroomid = subroom;
		sr.entryid = e.getEntryID();
		sr.score = e.getUserInfo().score;
		// reward holds the current stint, and sumreward starts as a copy that later accumulates
		// stints and the kill total seen at the last save.
		e.reward = sr;
		e.sumreward = sr.clone();
	}

	@Override
	public void playerLogoutTest(StageServerPlayerEntry e) {
	}

	@Override
	public void playerLogouted(StageServerPlayerEntry e) {
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);

		// The reward is written back only when a runner exists and getscore + bonus is positive. A
		// failed write-back is logged, without retry.
		if (server.getStageServerRunner() != null) {
			if (e.reward instanceof StreetfightReward) {
				StreetfightReward r = (StreetfightReward) e.reward;
				if (r.getscore + r.bonus > 0) {
					if (e.sumreward instanceof StreetfightReward) {
						calcStraightKill(r, (StreetfightReward) e.sumreward);
					}
					GameSetting set = GameSetting.getSetting();
					// Playtime limits adjust the reward before write-back, by the FCM limit data
					// when sdoa is set and otherwise by the seconds returned from getPlayTime.
					if (set.playtimelimitenabled && PlayTimeLimit.getFlag(8)) {
						if (set.sdoa) {
							PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(e.getUserData().talkflags);
							PlayTimeLimit.calcReward(r, ld);
						} else {
							int sec = e.getPlayTime(e.getUserData().talkflags);
							PlayTimeLimit.calcReward(r, sec);
						}
					}
					try {
						server.getStageServerRunner().writeBackPlayerEntry(e);
					} catch (AmpedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void playerDown(StageServerPlayerEntry e) {
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
	}

	@Override
	public void playerGameReady(StageServerPlayerEntry e) {
		e.sendBasicToClient(104);
		e.sendToClient(StagePanelEvent.create_4(-1, 11, rule.getRecords()));
	}

	/**
	 * Makes sure the straight count covers at least the kills since the last save, then stores the
	 * current kill total in sum. With sum.straight 3, killpt 8 and rwd.straight 2, rwd.straight
	 * becomes 5 and sum.straight 8; a later call with killpt 10 then yields at least 2.
	 */
	private void calcStraightKill(StreetfightReward rwd, StreetfightReward sum) {
		if (rwd.straight < rwd.killpt - sum.straight) rwd.straight = rwd.killpt - sum.straight;
		sum.straight = rwd.killpt;
	}

	@Override
	public void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me) {
		switch (me.subid) {
			case 50:
				if (demomode) {
					changeEquipmentDemoMode(e, me, e.getPlayerModel().isDead());
				} else {
					// Event 50 revives a dead player in place with a refilled weapon and saves any
					// positive reward; a living player is only shown.
					if (e.getPlayerModel().isDead()) {
						PlayerModel p = e.getPlayerModel();
						server.getStage().placePlayer(p);
						reloadWeapon(e, me);
						p.sendEvent(PlayerScriptEvent.create(p, 55));
						if (server.getStageServerRunner() != null) {
							if (e.reward instanceof StreetfightReward) {
								StreetfightReward r = (StreetfightReward) e.reward;
								if (r.getscore + r.bonus > 0) {
									if (e.sumreward instanceof StreetfightReward) {
										calcStraightKill(r, (StreetfightReward) e.sumreward);
									}
									try {
										server.getStageServerRunner().saveGameReward(e, r);
									} catch (AmpedException e1) {
										e1.printStackTrace();
									}
								}
							}
						}
					} else {
						e.getPlayerModel().sendVanish(false);
					}
					GA2Tracker.streetfightTracking(e.getUserInfo(), sfid);
				}
				break;
			case 51:
				// Records go only to living players as panel 9, while event 52 sends them as panel
				// 10 in any state.
				if (!e.getPlayerModel().isDead()) {
					e.sendToClient(StagePanelEvent.create_4(-1, 9, rule.getRecords()));
				}
				break;
			case 52:
				e.sendToClient(StagePanelEvent.create_4(-1, 10, rule.getRecords()));
				break;
			case 53:
				if (demomode) {
					changeEquipmentDemoMode(e, me, e.getPlayerModel().isDead());
				} else {
					UserInfo ui = (UserInfo) RaldelinUtil.argv(me.args, 0);
					UserInfo eui = e.getUserInfo();
					String sess = e.getUserData() != null ? e.getUserData().userid : "";
					if (ui != null && ui.checkStyle(sess) && eui.checkValidUpdate(ui, e.getUserData())) {
						if (e.getPlayerModel().isDead()) {
							changeEquipmentAndRevive(e, me);
						} else {
							changeEquipmentAndFirstEnter(e, me);
						}
						GA2Tracker.streetfightTracking(ui, sfid);
					}
				}
				break;
		}
	}

	@Override
	public void gameset() {
	}

	/**
	 * Revives a dead player. When the event carries a UserInfo, the runner applies it as new
	 * equipment; without one, a positive reward is just saved. Weapon and style are read before
	 * placement so that they can be compared with the result afterwards.
	 */
	private void changeEquipmentAndRevive(StageServerPlayerEntry e, MatchingEvent me) {
		PlayerModel p = e.getPlayerModel();
		UserInfo ui = (UserInfo) RaldelinUtil.argv(me.args, 0);
		int preWeapon = p.wpid;
		int preStyle = p.getUserInfo().style;
		server.getStage().placePlayer(p);
		UserInfo retui = null;

		if (server.getStageServerRunner() != null) {
			if (e.reward instanceof StreetfightReward) {
				StreetfightReward r = (StreetfightReward) e.reward;
				if (e.sumreward instanceof StreetfightReward) {
					calcStraightKill(r, (StreetfightReward) e.sumreward);
				}
				try {
					if (ui != null) {
						retui = server.getStageServerRunner().streetfightChangeEquipment(e, r, ui);
					} else {
						if (r.getscore + r.bonus > 0) {
							server.getStageServerRunner().saveGameReward(e, r);
						}
					}
				} catch (AmpedException e1) {
					e1.printStackTrace();
				}
			}
		}

		// retui is set only when ui was non-null, so ui can be read below. The model is updated
		// under the server lock, and the new properties are broadcast as event 116 after the lock
		// is released.
		if (retui != null) {
			AmpedProperty.Player property;
			synchronized (server) {
				int preWeaponNum = p.wpnum;
				UserData eud = e.getUserData();
				UserInfo eui = e.getUserInfo();
				// Used weapon stock is deducted from the user data before the new info replaces
				// it.
				eud.decWeapon(p.rec.wpused);
				eui.set(retui);
				p.setUserInfo(retui, eud.items, false);
				// When the weapon id is 0 both before and after the change, the stock left before
				// setUserInfo is restored, so a revival does not refill it.
				if (ui.weapon == 0 && preWeapon == 0) {
					p.wpnum = preWeaponNum;
				}
				property = (AmpedProperty.Player) p.getProperties();
			}
			server.sendEventToAll(BasicAmpedEvent.create(p.getID(), 116, property));
		}
		if (retui != null && e.reward instanceof StreetfightReward) {
			StreetfightReward r = (StreetfightReward) e.reward;
			// A style change closes the stint: its totals go into sumreward and the reward
			// restarts from the new score. Otherwise, a weapon change after some use only resets
			// wpused. Event 117, with no argument or with 1, tells the player which case applied.
			if (preStyle != retui.style) {
				synchronized (e.reward) {
					if (e.sumreward instanceof StreetfightReward) {
						((StreetfightReward) e.sumreward).add(r);
					}
					r.clear();
					r.score = retui.score;
				}
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 117));
			} else if (preWeapon != retui.weapon && p.rec.wpused > 0) {
				synchronized (e.reward) {
					r.wpused = 0;
				}
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 117, 1));
			}
		}

		p.sendEvent(PlayerScriptEvent.create(p, 55));
	}

	/**
	 * Refills a weapon with id 0 to its maximum stock and broadcasts the new properties; other
	 * weapons keep their count.
	 */
	private void reloadWeapon(StageServerPlayerEntry e, MatchingEvent me) {
		PlayerModel p = e.getPlayerModel();
		if (p.getUserInfo().weapon == 0 && p.wp != null) {
			AmpedProperty.Player property;
			synchronized (server) {
				p.wpnum = p.wp.maxstock;
				property = (AmpedProperty.Player) p.getProperties();
			}
			server.sendEventToAll(BasicAmpedEvent.create(p.getID(), 116, property));
		}
	}

	private void changeEquipmentAndFirstEnter(StageServerPlayerEntry e, MatchingEvent me) {
		PlayerModel p = e.getPlayerModel();
		UserInfo ui = (UserInfo) RaldelinUtil.argv(me.args, 0);
		// Entering lowers voltage by 100 before any equipment is applied.
		p.addVoltage(-100);
		UserInfo retui = null;
		if (server.getStageServerRunner() != null) {
			if (ui != null) {
				try {
					// No reward is passed on first entry. A failed change leaves the current
					// equipment in place, and the player is still shown.
					retui = server.getStageServerRunner().streetfightChangeEquipment(e, null, ui);
				} catch (AmpedException e1) {
				}
			}
		}

		if (retui != null) {
			AmpedProperty.Player property;
			synchronized (server) {
				e.getUserInfo().set(retui);
				p.setUserInfo(retui, e.getUserData().items, false);
				property = (AmpedProperty.Player) p.getProperties();
			}
			server.sendEventToAll(BasicAmpedEvent.create(p.getID(), 116, property));
		}
		e.getPlayerModel().sendVanish(false);
	}

	/**
	 * Applies the sent UserInfo to the entry directly and equips the model with a clone of it plus
	 * the demo item set, so the model never shares the entry's object. The entry id is set on the
	 * model again after setUserInfo.
	 */
	private void changeEquipmentDemoMode(StageServerPlayerEntry e, MatchingEvent me, boolean dead) {
		PlayerModel p = e.getPlayerModel();
		UserInfo ui = (UserInfo) RaldelinUtil.argv(me.args, 0);
		if (dead) server.getStage().placePlayer(p);

		AmpedProperty.Player property;
		synchronized (server) {
			if (ui != null) e.getUserInfo().set(ui);
			p.setUserInfo(e.getUserInfo().clone(), GameSetting.getSetting().demoitems, false);
			p.setEntryID(e.getEntryID());
			property = (AmpedProperty.Player) p.getProperties();
		}
		server.sendEventToAll(BasicAmpedEvent.create(p.getID(), 116, property));
		if (dead) {
			p.sendEvent(PlayerScriptEvent.create(p, 55));
		} else {
			e.getPlayerModel().sendVanish(false);
		}
	}

	public void removeBusteredStreetNPC(int uid) {
		// Delegates to the rule, which owns the street NPC list, for the given uid.
		rule.removeBusteredStreetNPC(uid);
	}
}
