package ga2.client;
import ga2.client.ui.GuardianListPanel;
import ga2.client.ui.TopPanel;
import ga2.client.ui.TournamentListPanel;
import ga2.data.ChatFilter;
import ga2.data.MailMessage;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.data.net.ChannelEvent;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChannelList;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomList;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.NewPracticeStagePanel;
import ga2.stage.ui.PracticeStagePanel;
import ga2.stage.ui.StagePanel;
import java.util.ArrayList;
import java.util.Hashtable;
import raldelin.kwt.Container;
import raldelin.net.Terminal;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class GetAmped2 {
	// network
	protected StageConnector stagecon;
	Container modalcnt;
	protected volatile Terminal term;

	// chat
	protected final Object chlock=new Object();
	protected volatile ChannelInfo chinfo;
	protected volatile int constate;
	protected UserData userdata;
	ArrayList friends=new ArrayList();
	ArrayList blacklists=new ArrayList();
	ArrayList guilds=new ArrayList();
	protected int condition;
	volatile PlayerList playerlist=new PlayerList();
	protected volatile ChannelList chlist=new ChannelList();
	volatile GameRoomList[] roomlist={
		new GameRoomList(),new GameRoomList(),
		new GameRoomList(),new GameRoomList(),
	};
	volatile ChatMessageList chatlist=new ChatMessageList();
	protected PartyInfo[] partylist;
	Inttable checkedeid=new Inttable();
	Inttable dueldatacache=new Inttable();
	Inttable userreccache=new Inttable();
	Inttable iteminfocache=new Inttable();
	public boolean channelEventChecked;
	private int lastupdate_playerlist;
	private int lastupdate_chatlist;
	public static long refreshTime_roomlist;

	public Inttable getDuelDataTable(int uid[])
	{
		Inttable table=new Inttable();
		if(uid==null||uid.length==0)return table;
		int miss[]=new int[uid.length];
		int missnum=0;
		synchronized(dueldatacache){
			for(int l=0;l<uid.length;l++){
				UserDuelData dd=(UserDuelData)dueldatacache.get(uid[l]);
				if(dd!=null){
					table.put(uid[l],dd);
				}else{
					miss[missnum++]=uid[l];
				}
			}
		}
		// Runs once; break leaves the cache untouched when the reply is missing or has the wrong
		// length, and the table then holds only cache hits.
		do{
			if(missnum>0){
				int old[]=miss;
				miss=new int[missnum];
				System.arraycopy(old,0,miss,0,missnum);
			}else return table;
			try{
				UserDuelData list[]=(UserDuelData[])command("get_dueldata_allentry",miss);
				if(list==null||list.length!=missnum)
					break;
				synchronized(dueldatacache){
					for(int l=0;l<list.length;l++){
						// Assumes the reply is in the same order as miss.
						table.put(miss[l],list[l]);
						dueldatacache.put(miss[l],list[l]);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}while(false);
		return table;
	}

	public Inttable getUserRecTable(int uid[])
	{
		Inttable table=new Inttable();
		if(uid==null||uid.length==0)return table;
		int miss[]=new int[uid.length];
		int missnum=0;
		synchronized(userreccache){
			for(int l=0;l<uid.length;l++){
				UserRecords rec=(UserRecords)userreccache.get(uid[l]);
				if(rec!=null){
					table.put(uid[l],rec);
				}else{
					miss[missnum++]=uid[l];
				}
			}
		}
		do{
			if(missnum>0){
				int old[]=miss;
				miss=new int[missnum];
				System.arraycopy(old,0,miss,0,missnum);
			}else return table;
			try{
				UserRecords list[]=(UserRecords[])command("get_userreclist",miss);
				if(list==null||list.length!=missnum)
					break;
				synchronized(userreccache){
					for(int l=0;l<list.length;l++){
						table.put(miss[l],list[l]);
						userreccache.put(miss[l],list[l]);
					}
				}
			}catch(Exception e){
			}
		}while(false);
		return table;
	}

	private static class ItemInfo{
		final int kind;
		final int id;
		Inttable element;
		ItemInfo(int _kind,int _id){
			kind=_kind;
			id=_id;
		}
		boolean isCached(int elem){
			if(element!=null
			&&element.get(elem)!=null)
				return true;
			return false;
		}
		/**
		 * Stands in for a null value, so an element stored as null still counts as cached;
		 * getElement turns it back into null.
		 */
		private static final Object nullobj=new Object();
		Object putElement(int elem,Object o){
			if(element==null)
				element=new Inttable();
			return element.put(elem,(o!=null)?o:nullobj);
		}
		Object getElement(int elem){
			if(element!=null){
				Object o=element.get(elem);
				return (o!=nullobj)?o:null;
			}else
				return null;
		}
		public int hashCode(){
			// Packs kind into the top 8 bits and the low 24 bits of id, e.g. kind 3, id 5 gives
			// 0x03000005. Ids that differ only above bit 23 share a hash, but equals still tells
			// them apart.
			return (kind<<24)|(id&0xffffff);
		}
		public boolean equals(Object o){
			if(!(o instanceof ItemInfo))return false;
			if(this.kind==((ItemInfo)o).kind
			&& this.id==((ItemInfo)o).id)return true;
			return false;
		}
		ElementHandler getElementHandler(int elem,Terminal.OnewayHandler relay){
			return new ElementHandler(elem,relay);
		}
		class ElementHandler implements Terminal.OnewayHandler{
			final int elem;
			final Terminal.OnewayHandler relay;
			ElementHandler(int _elem,Terminal.OnewayHandler _relay){
				elem=_elem;
				relay=_relay;
			}
			/**
			 * Stores the reply in the owning ItemInfo first, so later getItemInfo calls return it,
			 * then forwards it to the caller's handler.
			 */
			public void handleOnewayReturn(int cmd,Object o){
				ItemInfo.this.putElement(elem,o);
				if(relay!=null)
					relay.handleOnewayReturn(cmd,o);
			}
		}
	}
	public Object getItemInfo(Terminal.OnewayHandler h,
		int uid,int kind,int id,int elem){
		// A fresh key is built and swapped for the cached instance when one exists, so replies
		// fill the instance kept in the per-user table.
		Hashtable uc=(Hashtable)iteminfocache.get(uid);
		ItemInfo ii=new ItemInfo(kind,id);
		if(uc!=null){
			ItemInfo t=(ItemInfo)uc.get(ii);
			if(t!=null)ii=t;
		}
		Object o=null;
		if(!ii.isCached(elem)){
			// Marks the element as pending before the request goes out, so calls made before the
			// reply arrives return null without sending it again.
			ii.putElement(elem,null);
			onewayCommand(ii.getElementHandler(elem,h),
				"get_iteminfo",new Object[]{uid,kind,id,elem});
		}else{
			o=ii.getElement(elem);
		}
		if(uc==null){
			uc=new Hashtable();
			iteminfocache.put(uid,uc);
		}
		uc.put(ii,ii);
		return o;
	}

	// chat api
	public UserInfo[] getFriendList(){return (UserInfo[])friends.toArray(new UserInfo[friends.size()]);}
	public int getFriendListSize(){return friends.size();}
	public UserInfo[] getBlackList(){return (UserInfo[])blacklists.toArray(new UserInfo[blacklists.size()]);}
	public int getBlackListSize(){return blacklists.size();}
	public UserInfo[] getGuildMemberList(){return (UserInfo[])guilds.toArray(new UserInfo[guilds.size()]);}
	public int getFriendEntryID(int uid){
		Integer i=(Integer)checkedeid.get(uid);
		return (i==null)?0:i.intValue();
	}
	public int getFriendUserID(int eid){
		// 0 means no entry; the lookup is a linear scan of checkedeid.
		if(eid==0)return 0;
		for(Inttable.Iterator ite=checkedeid.iterator();ite.next();){
			if(((Integer)ite.value()).intValue()==eid)
				return ite.key();
		}
		return 0;
	}
	public UserInfo getUserInfoByEntryID(int eid){
		if(eid==0)return null;
		UserInfo ui=playerlist.getByEntryID(eid);
		if(ui!=null)
			return ui;
		{
			int uid=getFriendUserID(eid);
			if(uid!=0){
				for(int l=0;l<friends.size();l++){
					ui=(UserInfo)friends.get(l);
					if(ui.useridhash==uid)
						return ui;
				}
			}
		}
		for(int l=0;l<guilds.size();l++){
			ui=(UserInfo)guilds.get(l);
			if(ui.entryid==eid)
				return ui;
		}
		return null;
	}
	public UserInfo getUserInfo_playerlist(int entryid) {
		if(entryid==0)return null;
		UserInfo ui=playerlist.getByEntryID(entryid);
		if(ui==null){
			// Blocking refresh of the player list only (mask bit 0) before looking again.
			invokeChannelUpdate(1,true);
			ui=playerlist.getByEntryID(entryid);
			GameSetting.getSetting().println("getUserInfo_playerlist ui:"+ui);
		}
		return ui;
	}
	public ChannelInfo[] getChannels(){return chlist.getList();}
	public ChannelInfo[] getChannels(int group){return chlist.getList(group);}
	public void setChannels(ChannelInfo i[]){chlist.setAll(i);}
	public ChannelInfo getCurrentChannel(){return chinfo;}
	/**
	 * The channel is the top 8 bits of the entry id, e.g. 0x05000123 gives channel 5.
	 */
	public ChannelInfo getChannelInfo(int eid){return chlist.getChannelInfo(eid>>>24);}
	public PlayerList getPlayerList(){ return playerlist; }
	public GameRoomList getGameRoomList(int i){ return roomlist[i]; }
	public ChatMessageList getChatMessageList(){ return chatlist; }
	protected int weekid=-1; public int getWeekID(){ return weekid; }
	public PartyInfo[] getPartyList(){ return partylist; }
	public void setPartyList(PartyInfo[] p){ partylist=p; }

	private void processChannelEvent(ChannelEvent ce[])
	{
		boolean cup=false;
		boolean rup=false;
		int time=Clock.time();
		for(int l=0;l<ce.length;l++){
			ChannelEvent e=ce[l];
			// Event ids route by range: 10-16 player list, 20-26 room lists, 30-31 chat, 36 server
			// time.
			if(e.id>=10 && e.id<=16){
				lastupdate_playerlist=time;
				Object pup=playerlist.processChannelEvent(e);
				if(pup!=null) addUserInfoCache(pup);
			}else if(e.id>=20 && e.id<=26){
				rup=roomlist[e.roomlistid].processChannelEvent(e);
			}else if(e.id>=30 && e.id<=31){
				cup=chatlist.processChannelEvent(e);
				// Until the first batch has been processed, chat events are applied and the
				// message list is then cleared.
				if(!channelEventChecked){
					chatlist.msgs.clear();
				}else if(cup){
					lastupdate_chatlist=time;
				}
				lastupdate_chatlist=time;
			}else if(e.id>=36 && e.id<=39){
				switch(e.id){
				case 36:
					updateServerTime(e.argv,0L);
					break;
				}
			}
		}
		channelEventChecked=true;
	}

	public int seqOf(int i){
		switch(i){
		case 0: return playerlist.getSeq();
		case 1: return chatlist.getSeq();
		case 2: case 3: case 4: case 5:
			return roomlist[i-2].getSeq();
		case 6: case 7:
			// Seq for ids 6 and 7 is server time modulo 15 days (15*24*3600*1000 = 1296000000 ms),
			// which always fits in an int.
			long time=ServerTime.getTimeSince2000()%1296000000L;
			return (int)time;
		default: return -1;
		}
	}

	public boolean invokeChannelUpdate(int mask){
		return invokeChannelUpdate(mask,false);
	}
	public boolean invokeChannelUpdate(int mask,boolean wait){
		// -- room list updates (bits 2 and 3) at most every 2 sec
		if((mask&((1<<2)|(1<<3))) != 0) {
			if(ServerTime.getTime() >= refreshTime_roomlist) {
				refreshTime_roomlist = ServerTime.getTime()+2000L;
			}
			else {
				// If the next allowed refresh is more than 30 s ahead, for example after the clock
				// moved back, it is reset so the next call goes through.
				if(refreshTime_roomlist > ServerTime.getTime()+30000L) { // -- for fail safe
					refreshTime_roomlist = 0L; // -- clear
				}
				mask &= ~((1<<2)|(1<<3)); // -- remove update check
			}
		}
		// --
		if(mask==0) return true;
		// The request holds [listid, seq] pairs, e.g. mask 0b11 gives {0, player seq, 1, chat
		// seq}.
		int num=Integer.bitCount(mask);
		int i[]=new int[num*2];
		int c=0;
		for(int l=0;l<=7;l++){
			if( (mask&(1<<l))!=0 ){
				i[c]=l;
				i[c+1]=seqOf(l);
		GameSetting.getSetting().println("checking list update["+i[c]+"] seq:"+i[c+1]);
				c+=2;
			}
		}
		synchronized(chlock){
			// Requests are only sent in connection state 2, checked under chlock.
			if(constate!=2)
				return false;
			try{
				if(wait){
					Object o=command("get_events",i);
					new ChannelEventHandler().handleOnewayReturn(0,o);
				}else{
					onewayCommande(new ChannelEventHandler(),"get_events",i);
				}
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
				errorLogout(ex);
				return false;
			}
		}
	}

	public void invokeUserState(int i[]){
		onewayCommand(new EntryUpdateHandler(),"get_status_uid",i);
	}
	void processEntryIDUpdate(int i[]){
		// Input is [uid, entryid] pairs and must have even length.
		for(int l=0;l<i.length;l+=2)
			checkedeid.put(i[l],new Integer(i[l+1]));
		try{
			if(stagecon!=null&&stagecon.getStagePanel()!=null){
				StagePanel sp=(StagePanel)stagecon.getStagePanel();
				if(sp.getTopPanel()!=null)
					sp.getTopPanel().playerlist.friendStateChanged(i);
			}
		}catch(Exception e){}
	}
	int listmask=0;
	public void setChannelUpdateMask(int m){ listmask=m; }
	public int getChannelUpdateMask(){ return listmask; }
	private int lastclock_get_event=0;
	private int checkMask=0;
	int pintv=6; int cintv=2; int rintv=4;
	public int listsec;
	private int ping_timer=0; // for a situation where get_event is frozen.
	private boolean do_update=false;
	public boolean hasquestdisabled;

	// mask bits: 0 player list, 1 chat list, 2-3 room lists, 7 ping
	protected void checkChannelUpdate()
	{
		if(listmask==0) return;
		int time=Clock.time();
		// Seconds modulo 1000, e.g. 123456789 ms gives 456; with listsec this allows at most one
		// pass per second.
		int sec=time/1000%1000;
		if(sec==listsec) return;
		int mask=0;
		int[] invokefriends = null;
		synchronized(chlock){
			if(constate!=2)
				return;
			listsec=sec;
			if(condition!=2){
				boolean enable_custom_get_event = true;
				if((listmask&(1<<0)) != 0 && sec%pintv==0) mask|=(1<<0);
				if((listmask&(1<<1)) != 0 && sec%cintv==0) mask|=(1<<1);
				if((listmask&(1<<2)) != 0 && sec%rintv==0) mask|=(1<<2);
				if((listmask&(1<<3)) != 0 && sec%rintv==0) mask|=(1<<3);
				if((mask&((1<<2)|(1<<3))) != 0
				&& stagecon!=null && (stagecon.getStagePanel() instanceof StagePanel)){
					Container c=((StagePanel)stagecon.getStagePanel()).getStageMenuHandler().getContent();
					// Room list refreshes are kept only while a tournament or guardian list is
					// shown.
					if( !((c instanceof TournamentListPanel) || (c instanceof GuardianListPanel)) ){
						mask &=~((1<<2)|(1<<3)); // remove room update check
					}
				}
				if( enable_custom_get_event ){
					boolean enable_playerlist=false;
					// The static flag is consumed once and forces both player and chat refreshes
					// on the following passes.
					if(StageConnector.Remote.check_get_event){
						checkMask=(1<<0)|(1<<1);
						StageConnector.Remote.check_get_event = false;
					}
					boolean need_get_event = false;
					if(stagecon instanceof StageConnector.Remote){
						TopPanel tp=stagecon.getTopPanel();
						if(tp!=null){
							enable_playerlist = tp.isEnablePlayerList();
							if((mask & (1<<0))!=0){
								need_get_event = tp.need_get_event;
								tp.need_get_event = false;
							}
						}
					}
					// The player list bit survives only when forced by checkMask or requested by
					// the top panel.
					if( (mask & (1<<0))!=0 ){
						if(lastclock_get_event<lastupdate_playerlist)
							lastclock_get_event=lastupdate_playerlist;
						if( (checkMask & (1<<0))!=0 ){
							checkMask &=~(1<<0);
						}else if(!need_get_event){
							mask &=~(1<<0);
						}
						// Intervals widen after the first pass (player 6 to 9 s, chat 2 to 6 s).
						pintv=9;
					}
					if( (mask & (1<<1))!=0 ){
						if(lastclock_get_event<lastupdate_chatlist) 
							lastclock_get_event=lastupdate_chatlist;
						// Chat polling stops once no chat update has arrived for 15 s, unless
						// checkMask forces it.
						if((checkMask & (1<<1))==0 && time>=lastupdate_chatlist+15000){
							mask &=~(1<<1); // get_event interval 15sec.
						} else checkMask &=~(1<<1);
						cintv=6;
					}
				// -- friend state
					if( sec % pintv==1 && userdata.relations!=null && userdata.relations.getFriendsSize() > 0 ){
						// Slot in a 4-step cycle, e.g. pintv 9 and sec 37 gives 37/9 = 4, 4 % 4 =
						// 0, which schedules a full friend status request.
						int seq=sec / pintv % 4; // 0,1,2,3
						if( (lastupdate_playerlist+15000) > time && seq!=0 && enable_playerlist && !do_update ){
			// -- It is possible to see the other party in the player list by get_event.
			// -- there is no need get_status for this friend.
							int friendUIDs[] = userdata.relations.getFriendUIDs();
							int pnum = playerlist.players.size();
							int on_uihs[]=new int[pnum];
							int num=0;
							for(int i=0;i<pnum;i++){
								UserInfo ui = (UserInfo)playerlist.players.get(i);
								if( RaldelinUtil.indexOf( friendUIDs,ui.useridhash ) >= 0 ){ 
									on_uihs[num++]=ui.useridhash;
								}
							}
							if( num > 0 ){
								invokefriends = new int[num];
								System.arraycopy(on_uihs,0, invokefriends,0,num);
							}
						}else if( seq==0  ){
			// -- request the state of all friends on the next check.
							do_update = true;
						}
					}
					if( do_update && enable_playerlist ){
						invokefriends = userdata.relations.getFriendUIDs();
						do_update = false;
					}
				}else{
					pintv=13;
					cintv=6;
					if( sec % pintv==1 && userdata.relations!=null && userdata.relations.getFriendsSize() > 0 ){ 
						int friendUIDs[] = userdata.relations.getFriendUIDs();
						invokefriends = friendUIDs;
					}
				}
			}
			// With nothing to request for 20 consecutive passes, at least 20 s at one pass per
			// second, a ping (bit 7) is sent.
			if(mask == 0 && invokefriends == null){ // ping for a situation where get_event is frozen.
				ping_timer++;
				if(ping_timer >= 20){
					mask|=(1<<7);
					ping_timer=0;
				}
			}else{
				GameSetting.getSetting().println("checkMask:"+checkMask+", mask:"+mask+", pintv:"+(sec % pintv)+", cintv:"+(sec % cintv)+", lastclock_get_event:"+lastclock_get_event+", lastupdate_playerlist:"+lastupdate_playerlist+", lastupdate_chatlist:"+lastupdate_chatlist+", invokefriends:"+invokefriends);
				ping_timer=0;
			}
		}
		if(invokefriends!=null){
			invokeUserState(invokefriends);
		}
		invokeChannelUpdate(mask);
	}

	public class ChannelEventHandler implements Terminal.OnewayHandler {
		final int chid;
		final Terminal t;
		public ChannelEventHandler(){
			// Requires chinfo to be set. The channel and terminal are captured here so that
			// replies arriving after a channel change or reconnect are dropped.
			chid=chinfo.chid;
			t=term;
		}
		public void handleOnewayReturn(int cmd,Object o){
			synchronized(chlock){
				if(chinfo==null||chid!=chinfo.chid||t!=term) return;
				if(o instanceof ChannelEvent[])
					processChannelEvent((ChannelEvent[])o);
			}
		}
	}
	private class EntryUpdateHandler implements Terminal.OnewayHandler {
		public void handleOnewayReturn(int cmd,Object o){
			synchronized(chlock){
				if(o instanceof int[])
					processEntryIDUpdate((int[])o);
			}
		}
	}
	/**
	 * When refusing, sends a reason code to the server: 3 blacklisted, 2 condition 2, 1 modal,
	 * event scene, tutorial or skin editing.
	 */
	public boolean replyAbleCheck(int eid)
	{
		if(constate!=2)
			return false;
		UserInfo ui=getPlayerList().getByEntryID(eid);
		if(ui==null)return false;
		if(userdata.relations.isBlackList(ui.useridhash)){
			onewayCommand(null,"non_replyable",new int[]{eid,3});
			return false;
		}
		if(modalcnt!=null){
			onewayCommand(null,"non_replyable",new int[]{eid,1});
			return false;
		}
		if(condition==2){
			onewayCommand(null,"non_replyable",new int[]{eid,2});
			return false;
		}
		if( (stagecon instanceof StageConnector.EventScene) ){
			onewayCommand(null,"non_replyable",new int[]{eid,1});
			return false;
		}
		if(stagecon instanceof StageConnector.Remote){
			Container sp=stagecon.getStagePanel();
			if(sp instanceof StagePanel && ((StagePanel)sp).isTutorial()){
				onewayCommand(null,"non_replyable",new int[]{eid,1});
				return false;
			}
			if(sp instanceof MyRoomStagePanel && ((MyRoomStagePanel)sp).isSkinEdit()){
				onewayCommand(null,"non_replyable",new int[]{eid,1});
				return false;
			}
		}
		return true;
	}
	public void tellMessageReceived(ChatMessage m){
		chatlist.addMessage(m);
	}
	public void partyTellMessageReceived(ChatMessage m){
		boolean ispractice = stagecon!=null && ((stagecon.getStagePanel() instanceof PracticeStagePanel) || (stagecon.getStagePanel() instanceof NewPracticeStagePanel));
		if(ispractice){
			if(stagecon.getStagePanel() instanceof PracticeStagePanel)
				((PracticeStagePanel)stagecon.getStagePanel()).receivedPartyTell(m);
			else if(stagecon.getStagePanel() instanceof NewPracticeStagePanel)
				((NewPracticeStagePanel)stagecon.getStagePanel()).receivedPartyTell(m);
		}else{
			chatlist.addMessage(m);
		}
	}
	public void newMessageReceived(MailMessage m){
		m.message=ChatFilter.throughFilter(m.message);
		newMessagesReceived();
		if(stagecon==null)return;
		TopPanel t=stagecon.getTopPanel();
		if(t!=null) t.newMessage(m);
	}
	public void nonReplyableReceived(Object arg){
		int eid = RaldelinUtil.argi(arg,0);
		String name = getPlayerList().getByEntryID(eid).name;
		ChatMessage msg=ChatMessage.attend(
		GameSetting.getSetting().getLocalText(
		"$chatinfo.info.non_replyable"+RaldelinUtil.argi(arg,1),name));
		chatlist.addMessage(msg);
	}
}
