/*
 * Runs a fight lounge whose stage, music, player cap and item info come from the lounge data found
 * by sfid at construction. Joining players are placed, moved to group 4, hidden, and given a
 * StreetfightReward plus a cloned running total. Matching events 50 to 53 then respawn or show
 * them, send record panels, or swap equipment. Rewards go to the runner when a dead player
 * respawns, logs out or revives with new equipment, after calcStraightKill updates the straight
 * count against the total. Equipment and ammo changes are applied while holding the server lock
 * and then broadcast as event 116 with the player's properties.
 */
package ga2.stage.task;

import ga2.data.PlayTimeLimit;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.ganl.GA2Tracker;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StreetfightReward;
import ga2.stage.UnitedfightRule;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.util.RaldelinUtil;

public class UnitedfightTask extends StageServerTask{
	/**
	 * A single rule for the task, given the lounge's item info; its records fill panels 9, 10 and
	 * 11.
	 */
	UnitedfightRule rule;
	UnitedfightData data;
	public UnitedfightData getData(){
		return data;
	}

	int sfid;
	int subroom;
	public UnitedfightTask(int _sfid,int _subroom){
		this(_sfid,_subroom,false);
	}
	public UnitedfightTask(int _sfid,int _subroom,boolean _demomode){
		// The lounge setting is cast to UnitedfightData, so an sfid naming another kind of lounge
		// throws ClassCastException here.
		data=(UnitedfightData)GameSetting.getSetting().getLounge(_sfid);
		rule=new UnitedfightRule();
		rule.setItemInfo(data.itemInfo,data.itemInfo_sp);
		
		sfid=_sfid;
		subroom=_subroom;
	}
	public void startTask(){
		server.resetStage();
		server.getStage().setStageMode(26);
		server.setData(data.stage);
		server.getStage().bgmid=data.bgmid;
		server.repopPlayers();
		server.getStage().setStageRule(rule);
		server.getStage().startStage();
		server.getStage().setControllable(true);
	}
	public void endTask(){
	}
	public void updateTask(){
	}
	public void playerLoginTest(int uid) throws AmpedException{
		//test over maxplayers
		if(server.getPlayerEntryNum()>=data.maxplayers){
			throw new RuntimeException("max players");
		}
	}
	public void playerLogined(StageServerPlayerEntry e){
		PlayerModel p=e.getPlayerModel();
		// placePlayer runs with the entry's own group; only afterwards is the model moved to group
		// 4 and hidden, until event 50 or 53 shows it.
		p.setGroup(e.group);
		server.getStage().placePlayer(p);
		p.setGroup(4);
		p.sendVanish(true);
		StreetfightReward sr=new StreetfightReward();
		sr.loungeid=sfid;
		sr.subroomid=subroom;
		sr.entryid=e.getEntryID();
		sr.score=e.getUserInfo().score;
		// reward gathers the current period, while sumreward starts as a clone and later takes
		// added periods and the straight baseline.
		e.reward=sr;
		e.sumreward=sr.clone();
	}
	public void playerLogoutTest(StageServerPlayerEntry e){
	}
	public void playerLogouted(StageServerPlayerEntry e){
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
		
		if(server.getStageServerRunner()!=null&&e.reward instanceof StreetfightReward){
			StreetfightReward r=(StreetfightReward)e.reward;
			// Settles only when getscore plus bonus is positive. A failed write-back is logged.
			if(r.getscore+r.bonus>0){
				if(e.sumreward instanceof StreetfightReward){
					calcStraightKill(r,(StreetfightReward)e.sumreward);
				}
				GameSetting set=GameSetting.getSetting();
				// With play-time limits on, the reward is adjusted before write-back: by a limit
				// record from talkflags when sdoa is set, otherwise by seconds played.
				if(set.playtimelimitenabled&&PlayTimeLimit.getFlag(8)){
					if(set.sdoa){
						
						PlayTimeLimit.LimitData ld=PlayTimeLimit.getLimitDataFCM(e.getUserData().talkflags);
						PlayTimeLimit.calcReward(r, ld);
					}else{
						int sec=e.getPlayTime(e.getUserData().talkflags);
						PlayTimeLimit.calcReward(r, sec);
					}
				}
				try{
					server.getStageServerRunner().writeBackPlayerEntry(e);
				}catch(AmpedException ae){
					ae.printStackTrace();
				}
			}
		}
	}
	public void playerDown(StageServerPlayerEntry e){
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
	}
	public void playerGameReady(StageServerPlayerEntry e){
		e.sendBasicToClient(104);
		e.sendToClient(StagePanelEvent.create_4(-1,11,rule.getRecords()));
	}
	private void calcStraightKill(StreetfightReward rwd,StreetfightReward sum){
		// Raises rwd.straight to the kills since the last baseline (killpt minus sum.straight)
		// when that is larger, then stores killpt as the new baseline. For example, killpt 7,
		// sum.straight 3 and straight 2 give straight 4 and a baseline of 7.
		if(rwd.straight<rwd.killpt-sum.straight){rwd.straight=rwd.killpt-sum.straight;}
		sum.straight=rwd.killpt;
	}
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me){
		switch(me.subid){
		case 50:
			// A dead player is placed again, refilled if on weapon 0, sent script event 55, and
			// has a positive reward saved. A living player is only shown. Tracking is sent in both
			// cases.
			if(e.getPlayerModel().isDead()){
				PlayerModel p=e.getPlayerModel();
				server.getStage().placePlayer(p);
				reloadWeapon(e,me);
				p.sendEvent(PlayerScriptEvent.create(p,55));
				if(server.getStageServerRunner()!=null&&e.reward instanceof StreetfightReward){
					StreetfightReward r=(StreetfightReward)e.reward;
					if(r.getscore+r.bonus>0){
						if(e.sumreward instanceof StreetfightReward){
							calcStraightKill(r,(StreetfightReward)e.sumreward);
						}
						try{
							server.getStageServerRunner().saveGameReward(e,r);
						}catch(AmpedException ae){
							ae.printStackTrace();
						}
					}
				}
			}else{
				e.getPlayerModel().sendVanish(false);
			}
			GA2Tracker.streetfightTracking(e.getUserInfo(),sfid);
			break;
		case 51:
			// Panel 9 goes only to living players, while panel 10 goes to anyone.
			if(!e.getPlayerModel().isDead()){
				e.sendToClient(StagePanelEvent.create_4(-1,9,rule.getRecords()));
			}
			break;
		case 52:
			e.sendToClient(StagePanelEvent.create_4(-1,10,rule.getRecords()));
			break;
		case 53:
			UserInfo ui=(UserInfo)RaldelinUtil.argv(me.args,0);
			UserInfo eui=e.getUserInfo();
			if(ui.checkStyle(e.getUserData()!=null?e.getUserData().userid:"")&&eui.checkValidUpdate(ui,e.getUserData())){
				if(e.getPlayerModel().isDead()){
					changeEquipmentAndRevive(e,me);
				}else{
					changeEquipmentAndFirstEnter(e,me);				
				}
				GA2Tracker.streetfightTracking(ui,sfid);
			}
			break;
		}
	}
	
	public void gameset() {
	}
	//Revives the player with the new equipment and settles the reward earned with the previous style or weapon.
	private void changeEquipmentAndRevive(StageServerPlayerEntry e,MatchingEvent me){
		PlayerModel p=e.getPlayerModel();
		UserInfo ui=(UserInfo)RaldelinUtil.argv(me.args,0);
		// The old weapon and style are captured so the reward can be split when either one
		// changes.
		int preWeapon=p.wpid;
		int preStyle=p.getUserInfo().style;
		server.getStage().placePlayer(p);
		
		UserInfo retui=null;
		if(server.getStageServerRunner()!=null&&e.reward instanceof StreetfightReward){
			StreetfightReward r=(StreetfightReward)e.reward;
			if(e.sumreward instanceof StreetfightReward){
				calcStraightKill(r,(StreetfightReward)e.sumreward);
			}
			try{
				// With a UserInfo, the runner applies the change together with the reward. Without
				// one, only a positive reward is saved and retui stays null, so the equipment is
				// left as it was.
				if(ui!=null){
					retui=server.getStageServerRunner().streetfightChangeEquipment(e,r,ui);
				}else{
					if(r.getscore+r.bonus>0){
						server.getStageServerRunner().saveGameReward(e,r);
					}
				}
			}catch(AmpedException ae){
				ae.printStackTrace();
			}
		}

		if(retui!=null){
			AmpedProperty.Player property;
			synchronized(server){
				int preWeaponNum=p.wpnum;
				UserData eud=e.getUserData();
				UserInfo eui=e.getUserInfo();
				// Weapon use from this period is deducted from the stored user data before the new
				// info replaces it.
				eud.decWeapon(p.rec.wpused);
				eui.set(retui);
				p.setUserInfo(retui,eud.items,false);
				// When both the old and new weapon are 0, the ammo count from before setUserInfo
				// is restored.
				if(ui.weapon==0&&preWeapon==0){
					p.wpnum=preWeaponNum;
				}
				property=(AmpedProperty.Player)p.getProperties();
			}
			server.sendEventToAll(BasicAmpedEvent.create(p.getID(),116,property));
		}
		
			if(retui!=null&&e.reward instanceof StreetfightReward){
				StreetfightReward r=(StreetfightReward)e.reward;
				// A style change folds the period into sumreward and restarts the reward at the
				// returned score, signalled by event 117. A weapon change after the old weapon was
				// used only zeroes wpused, signalled by 117 with 1.
				if(preStyle!=retui.style){
					synchronized(e.reward){
						if(e.sumreward instanceof StreetfightReward){
							((StreetfightReward)e.sumreward).add(r);
						}
						r.clear();
						r.score=retui.score;
					}
					p.sendEvent(BasicAmpedEvent.create(p.getID(),117));
				}else if(preWeapon!=retui.weapon&&p.rec.wpused>0){
					synchronized(e.reward){
						r.wpused=0;
					}
					p.sendEvent(BasicAmpedEvent.create(p.getID(),117,1));
				}
			}
		p.sendEvent(PlayerScriptEvent.create(p,55));
	}
	private void reloadWeapon(StageServerPlayerEntry e,MatchingEvent me){
		PlayerModel p=e.getPlayerModel();
		// Only players on weapon 0 with a weapon model are refilled, up to maxstock.
		if(p.getUserInfo().weapon!=0||p.wp==null){return;}
		AmpedProperty.Player property;
		synchronized(server){
			p.wpnum=p.wp.maxstock;
			property=(AmpedProperty.Player)p.getProperties();
		}
		server.sendEventToAll(BasicAmpedEvent.create(p.getID(),116,property));
	}
	private void changeEquipmentAndFirstEnter(StageServerPlayerEntry e,MatchingEvent me){
		PlayerModel p=e.getPlayerModel();
		UserInfo ui=(UserInfo)RaldelinUtil.argv(me.args,0);
		int nowhp=p.HP;
		// Voltage drops by 100 before the change is tried, whether or not the change succeeds.
		p.addVoltage(-100);
		UserInfo retui=null;
		// With no runner, no UserInfo, or a runner exception, retui stays null and the player is
		// only shown, unchanged.
		if(server.getStageServerRunner()!=null&&ui!=null){
			try{
				retui=server.getStageServerRunner().streetfightChangeEquipment(e,null,ui);
			}catch(AmpedException ae){}
		}
		if(retui!=null){
			AmpedProperty.Player property;
			synchronized(server){
				e.getUserInfo().set(retui);
				p.setUserInfo(retui,e.getUserData().items,false);
				property=(AmpedProperty.Player)p.getProperties();
				System.out.println(property.HP+"<--"+nowhp);
			}
			server.sendEventToAll(BasicAmpedEvent.create(p.getID(),116,property));
		}
		e.getPlayerModel().sendVanish(false);
	}
	@SuppressWarnings("unused")
	private void changeEquipmentDemoMode(StageServerPlayerEntry e,MatchingEvent me,boolean dead){
		PlayerModel p=e.getPlayerModel();
		UserInfo ui=(UserInfo)RaldelinUtil.argv(me.args,0);
		if(dead){
			server.getStage().placePlayer(p);
		}
		AmpedProperty.Player property;
		synchronized(server){
			if(ui!=null){
				e.getUserInfo().set(ui);
			}
			p.setUserInfo(e.getUserInfo().clone(),GameSetting.getSetting().demoitems,false);
			p.setEntryID(e.getEntryID());
			property=(AmpedProperty.Player)p.getProperties();
		}
		server.sendEventToAll(BasicAmpedEvent.create(p.getID(),116,property));
		if(dead){
			p.sendEvent(PlayerScriptEvent.create(p,55));
		}else{
			e.getPlayerModel().sendVanish(false);
		}
	}
	public void removeBusteredStreetNPC(int uid){
		rule.removeBusteredStreetNPC(uid);
	}

}
