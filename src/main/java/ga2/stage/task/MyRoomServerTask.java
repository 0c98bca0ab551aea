/*
 * Runs one user's personal room as a stage. The constructor links the room data to the owner's
 * info and relations, and startTask rebuilds the stage from that room data. playerLoginTest
 * decides who may enter. Owner and visitor actions arrive as matching events: processMatchingEvent
 * checks, per sub-id, whether the sender may act, may rewrite the event or build a new one, and
 * broadcasts a cloned copy to the whole stage. Switching rooms goes through moveStage, which
 * re-runs startTask and pushes a fresh stage setup to every connected entry.
 */
package ga2.stage.task;

import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserRelations;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;

public class MyRoomServerTask extends StageServerTask {
	
	MyRoomData.WithUserData mrd;
	MyRoomData data;
	UserData userdata;
	
	ArrayList fmodels=new ArrayList();
	
	public MyRoomServerTask(MyRoomData.WithUserData d) {
		mrd=d;
		data=mrd.myroomdata;
		userdata=mrd.userdata;
		
		// The room data holds the same info and relations objects as the owner's user data.
		// Whenever one is replaced (event 72, setOwnerRelations), both holders must be updated
		// together.
		data.ownerinfo=userdata.info;
		data.ownerfriends=userdata.relations;
	}

	public MyRoomData.WithUserData getData() {
		return mrd;
	}

	@Override
	public void startTask() {
		server.resetStage();
		server.getStage().setStageMode(14);
		server.setData(data);
		server.getStage().bgmid="myroom";
		placeFurnitures();
		server.repopPlayers();
		server.getStage().startStage();

		server.getStage().setControllable(true);
		
		// Voice chat is set up only after the stage has started, and endTask closes it under the
		// same check.
		if(isVoiceChatEnabled()) {
			server.setupVoiceChat();
		}
	}
	
	@Override
	public void endTask() {
		if(isVoiceChatEnabled()) {
			server.closeVoiceChat();
		}
	}
	
	@Override
	public void updateTask() {
	}
	@Override
	public void playerLoginTest(int uid) throws AmpedException {
		// Any failed check throws AmpedException 117. The navigation/talk-flag rule applies only
		// to visitors. The blacklist and level checks apply to every uid, the owner's included.
		// The capacity check applies only to visitors.
		if(data.owneruid!=uid) {
			if(GameSetting.getSetting().navigation) {
				if(!userdata.talkflags.getFlag(11)) {
					throw new AmpedException(117);
				}
			}
		}
		
		if(userdata.relations.isBlackList(uid)) {
			throw new AmpedException(117);
		}
		if(data.getPlayerLevel(uid)<data.setting.enterlv) {
			throw new AmpedException(117);
		}
		
		if(data.owneruid!=uid) {
			// the owner's own slot is not counted against the room capacity
			int maxnum=data.getStage().maxplayers+(server.getStage().getPlayerForUserID(data.owneruid)!=null?1:0);
			if(server.getPlayerEntryNum()>=maxnum) {
				throw new AmpedException(117);
			}
		}
	}
	@Override
	public void playerLogined(StageServerPlayerEntry e) {
		PlayerModel p=e.getPlayerModel();
		p.processFlags(BasicAmpedEvent.create(0,49,18));
		p.setGroup(e.group);
		server.getStage().placePlayer(p);
		// Records a visit for every entrant, the owner included.
		data.visit(e.getUserInfo());
	}
	@Override
	public void playerLogoutTest(StageServerPlayerEntry e) {
	}
	@Override
	public void playerLogouted(StageServerPlayerEntry e) {
		// Logout and going down remove a player the same way: take the model off the stage, notify
		// the clients, then drop the entry.
		server.getStage().removeModel(e.getPlayerModel());
		server.notifyModelRemoved(e.getPlayerModel());
		server.removePlayerEntry(e);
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
		// A vanished model is made visible again before the move-on script is sent.
		if(e.getPlayerModel().isVanished()) {
			e.getPlayerModel().sendVanish(false);
		}
		e.getPlayerModel().sendScript("moveon",0,null);
	}
	@Override
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me) {
		MatchingEvent tosend=null;
		// Ownership is decided by comparing user id hashes, not entry ids. Both flags are false
		// when e is null. Cases 60, 75, 120 and 121 read e directly, so they need a non-null
		// sender.
		boolean owner=e!=null&&(e.getUserInfo().useridhash==userdata.info.useridhash);
		boolean isGM=e!=null&&(e.getUserInfo().isGM());
		switch(me.subid) {
		case 30: {
			// sent only to the targeted entry
			if(!owner&&!isGM) break;
			// me.argi is the target entry id, and an unknown id does nothing. The reply goes
			// straight to that entry; tosend stays null, so nothing is broadcast.
			StageServerPlayerEntry entry=getEntry(me.argi);
			if(entry!=null) {
				MatchingEvent sendevent=MatchingEvent.create_2(entry.getPlayerModel().getID(),30);
				sendevent.id=120;
				entry.sendToClient(sendevent);
			}}
			break;
		case 60: {
			// visitor comment
			String s=(String)me.args[0];
			// The raw string in args[0] is replaced by a Comment stamped with the current time and
			// the sender's hash. The broadcast therefore carries the Comment object.
			MyRoomData.Comment c=new MyRoomData.Comment();
			c.comment=s;
			c.time=System.currentTimeMillis();
			c.uid=e.getUserInfo().useridhash;
			me.args[0]=c;
			tosend=me;
			}
			break;
		// Sub-ids 61 to 64, 67 and 74 are relayed unchanged, but only when the owner sends them.
		case 61:
			if(owner) { tosend=me; }
			break;
		case 62:
			if(owner) { tosend=me; }
			break;
		case 63:
			if(owner) { tosend=me; }
			break;
		case 64:
			if(owner) { tosend=me; }
			break;
		case 65:
			{
			// look up the requested comments by index
			int[] lack=(int[])me.args[0];
			MyRoomData.Comment[] ca=new MyRoomData.Comment[lack.length];
			for(int l=0; l<lack.length; l++) {
				if(lack[l]<0||lack[l]>=data.comments.size()) continue;
				ca[l]=(MyRoomData.Comment)data.comments.get(lack[l]);
			}
			tosend=MatchingEvent.create_4(-1,66,new Object[] {lack, ca});
			}
			break;
		case 67:
			if(owner) { tosend=me; }
			break;
		case 70:
			// switch to another room, restoring the old id on failure
			if(owner) {
				// Layouts are cleared before the switch. If moveStage throws, only the room id is
				// restored; the cleared layouts stay empty.
				int old=data.myroomid;
				try {
					data.layouts.clear();
					data.myroomid=me.argi;
					moveStage();
				} catch(Exception ex) {
					data.myroomid=old;
				}
			}
			break;
		case 72:
			if(owner)
			{
				UserData ud=mrd.userdata;
				// A payload that is not a UserInfo is still broadcast as sub-id 71, but the stored
				// info is left unchanged.
				if(me.args[0] instanceof UserInfo) {
					ud.info=(UserInfo)me.args[0];
					mrd.myroomdata.ownerinfo=ud.info;
				}
				tosend=MatchingEvent.create_4(-1,71,me.args[0]);
				
			}
			break;
		case 73:
			if(!owner&&!isGM) break;
			tosend=me;
			break;
		case 74:
			if(owner) { tosend=me; }
			break;
			
		case 75:
			if(owner) {
				// Picture data is looked up by the owner's hash and slot me.argi. On success it is
				// stored and broadcast with the bytes and the slot. Otherwise the slot is marked
				// -1 and the original event is relayed.
				byte[] pd=server.getStageServerRunner().getMyRoomUccPictureData(e.getUserInfo().useridhash,me.argi);
				if(pd!=null) {
					data.putPicture(me.argi,pd);
					tosend=MatchingEvent.create_4(e.getUserInfo().useridhash,75,new Object[] { pd, me.argi });
				} else {
					data.putPicture(me.argi,(byte)-1);
					tosend=me;
				}
			}
			break;
		case 120: {
			// Joining and leaving voice chat are handled directly, with no owner check and no
			// broadcast.
			server.addVoiceChatPlayer(e,0,(int[])me.args[0]);
			
			}
			break;
		case 121: {
			server.removeVoiceChatPlayer(e);
			}
			break;
		}
		if(tosend!=null) {
			// Cloning keeps the id, srcid and entry changes off the received event. The broadcast
			// copy goes to the stage with no source entry.
			tosend=(MatchingEvent)tosend.clone();
			tosend.id=120;
			tosend.srcid=-1;
			tosend.entry=null;
			server.getStage().sendEvent(tosend);
		}
	}
	/**
	 * Linear search over the current entries by entry id; returns null when none matches.
	 */
	StageServerPlayerEntry getEntry(int eid) {
		int num=server.getPlayerEntryNum();
		for(int l=0; l<num; l++) {
			StageServerPlayerEntry e=server.playerEntryAt(l);
			if(e.getEntryID()==eid) return e;
		}
		return null;
	}
	void placeFurnitures() {
	}
	/**
	 * Keeps both holders pointing at one relations object, as the constructor set up.
	 */
	public void setOwnerRelations(UserRelations relations) {
		mrd.userdata.relations=relations;
		mrd.myroomdata.ownerfriends=relations;
	}
	
	@Override
	public void gameset() {
	}
	
	/**
	 * startTask already starts the stage and makes it controllable. This method then starts it
	 * again, sends setup code 102, and puts each entry into state 2 with a lock sent to its model.
	 */
	public void moveStage() throws Exception {
		startTask();
		server.getStage().startStage();
		server.sendStageSetup(102);

		StageServerPlayerEntry e;
		server.getStage().setControllable(true);
		
		int num=server.getPlayerEntryNum();
		for(int l=0; l<num; l++) {
			e=server.playerEntryAt(l);
			e.setState(2);
			e.getPlayerModel().sendLock();
		}
	}

}
