package ga2.server;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserNavigation;
import ga2.data.UserQuest;
import ga2.data.UserRelations;
import ga2.data.UserShortcuts;
import ga2.data.UserTalkFlags;
import ga2.data.VoteRecords;
import ga2.data.net.AmpedException;
import ga2.data.net.TalkResult;
import ga2.data.net.TradeContext;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.net.UDPConnection;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class ChannelServerEntry {
	public static int STATE_NONE= 0;
	public static int STATE_CIRTIFIED= 1;
	public static int STATE_CHANNEL= 2;

	ChannelServer ch;
	TCPConnection con;
	Terminal term;
	InetSocketAddress addr;
	UDPConnection stuncon;

	private int entryid;
	private UserData userdata;
	private int uidhash;
	private int conid = -1;
	
	public int getConnectID() {
		return conid;
	}

	public static class DelayData implements Externalizable{
		boolean enable;
		public long	delay_total;
		public int	delay_count;
		public int	delay_min;
		public int	delay_max;
		public int delay;
		public DelayData(){}
		public DelayData(boolean _enable){
			enable= _enable;
		}

		public void clear(boolean _enable){
			enable= _enable;
			delay_total= 0;
			delay_count= 0;
			delay_min= 24*60*60*1000;
			delay_max= 0;
		}

		public int getCount(){ 
			return delay_count; 
		}

		public int getDelayAVE(){
			if(delay_count==0)
				return 0;
			return ((int)delay_total)/delay_count;
		}

		public int addDelay(int vtime){
			if(!enable)
				return 0;
			
			long time = ServerTime.getTimeSince2000() % 1296000000L;
            delay= (int)time - vtime;
			// out-of-range delays are returned but not counted in the statistics
			if(Math.abs(delay) > 24*60*60*1000 ) {
				return delay;
			}
			if(delay >= 3*60*1000){
				return delay;
			}
			if(delay > delay_max ) delay_max= delay;
			if(delay < delay_min ) delay_min= delay;
			delay_total+= delay;
			delay_count++;
			return delay;
		}

		@Override
		public String toString(){
			return "av:"+ getDelayAVE() +", max:"+ delay_max +", min:"+ delay_min;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeLong(delay_total);
			out.writeInt(delay_count);
			out.writeInt(delay_min);
			out.writeInt(delay_max);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			delay_total= in.readLong();
			delay_count= in.readInt();
			delay_min= in.readInt();
			delay_max= in.readInt();
		}
	}

	Inttable checkedeid= new Inttable();

	ChannelServerEntry tradinguser;
	TradeContext tradectx; 

	volatile int nextconcheck;
	Object savereward;
	
    private UserItems.Item lostitems[];
	public final Object loginlock = new Object();
	int gpkindex;
	private String connectaddress;

	public ChannelServerEntry(ChannelServer _ch, TCPConnection _con){
		ch= _ch;
		con= _con;
		con.setAttachment(this);
		addr= (InetSocketAddress)con.getRemoteSocketAddress();
		
		term= new Terminal();
		if (GameSetting.getSetting().sdoa) {
			term.setConnection(_con, new TerminalTranseiverSDOAServer(term));
		} else {
			term.setConnection(_con);
		}
		term.setCommandHandlerThreadPool(_ch.proc.getThreadPool());
		term.addCommandHandler(new ChannelCommandHandler(this));

		if(GameSetting.getSetting().isLanguage("vn", "cn")) {
			term.setTimeOut(5000);
			nextconcheck= Clock.time() +60000;
		} else {
			this.receiveCommand(300000);
		}
	}

	protected void forceClose(String msg) {
		System.out.println(msg +" user closing userid:"+ this.userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());
		con.close();
	}	
	
	private static final int	basic_interval_nextconectcheck = 10*60*1000;
	private static int  interval_nextconectcheck = 0;

	public void receiveCommand(int interval){
		interval_nextconectcheck = interval;
		nextconcheck= Clock.time() + interval;
	}
	public void receiveCommand(){
		this.receiveCommand(basic_interval_nextconectcheck);
	}
	public int lastrecivetime(){
		return nextconcheck - interval_nextconectcheck;
	}
	private boolean pinging= false;
	public void checkConnection(){
		Terminal t;
		String s;
		synchronized(this){
			if(entryid==0) {
				return;
			}

			if(GameSetting.getSetting().isLanguage("vn", "cn")) {
				if(nextconcheck==Integer.MAX_VALUE){
					return;
				}
				t= term;
				s= userdata==null? "-": "uid:"+ userdata.userid +" eid:"+ entryid;
				nextconcheck= Integer.MAX_VALUE;
			} else {
				if(pinging){
					return;
				}
				t= term;
				s= userdata==null? "-": "uid:"+ userdata.userid +" eid:"+ entryid;
				pinging= true;
			}
		}
		
		try{
			if(GameSetting.getSetting().isLanguage("vn", "cn")) {
				t.command("ping", null);
				nextconcheck = Clock.time()+ 180000;
			} else {
				t.command("ping", null, basic_interval_nextconectcheck);
				pinging= false;
				this.receiveCommand();
			}
		} catch (Exception e) {
			TCPConnection c;
			synchronized(this){
				c= con;
			}
			if(c!=null){
				synchronized(c) {
					if(c.isConnected()) {
						GameSetting.printStackTrace(
							"!close! checkConnection fault... user closing : "+ s
							 +" addr:"+ addr.getAddress().getHostAddress()
							 +":"+ addr.getPort()
							 +" err:" + e);
						c.close();
					}
				}
			}
		}
		
	}
	public synchronized void setEntryID(int eid){
		this.setEntryID(eid, -1);
	}
	public synchronized void setEntryID(int eid, int cid){
		this.entryid= eid;
		this.conid = cid;
		if(userdata!=null && userdata.info!=null)
			userdata.info.entryid= entryid;
	}
	public synchronized void setUserData(UserData ud){
		this.userdata= ud;
		if(userdata!=null && userdata.info!=null)
			userdata.info.entryid= entryid;
		this.uidhash= ud.info.useridhash;
	}
	public synchronized String getUserID(){
		return (userdata==null)? "-": userdata.userid;
	}
	public int getUserIDHash(){
		return uidhash;
	}
	public synchronized int getEntryID(){
		return entryid;
	}
	long enteredtime;
	public synchronized long getEnterdTime(){
		return enteredtime;
	}
	public synchronized UserData getUserData(){
		return userdata;
	}
	public synchronized UserInfo getUserInfo(){
		return userdata.info;
	}
	public synchronized int getGuildID(){
		return userdata.info.guild;
	}

	public synchronized Object getUserDataElement(int id){
		switch(id){
			case -1:	return userdata;
			case 0:		return userdata.info;
			case 1:		return userdata.items;
			case 2:		return userdata.quest;
			case 3:		return userdata.shortcuts;
			case 4:		return userdata.relations;
			case 10:	return userdata.userid;
			case 11:	return userdata.talkflags.getFlag( 10 );
			case 12:	return userdata.talkflags;
			case 13:	return (userdata.talkflags!=null)
				? new Object[]{ 
					Boolean.valueOf( userdata.talkflags.getFlag( 37 ) ), 
					userdata.info.name
				} : null;
		}
		return null;
	}
	public synchronized Object getUserStatusList(Object arg) {
		if(arg == null) return null;
		int num = RaldelinUtil.argc(arg) ;
		int []st = new int[num*2];
		int c = 0 ;
		for(int l = 0 ; l < num ; l++) {
			int uid = RaldelinUtil.argi(arg,l);
			int eid = ch.proc.getUserEntryID(uid);
			Integer oldeid = (Integer)checkedeid.get(uid);
			if(oldeid == null || eid != oldeid.intValue()) {
				st[c*2+0] = uid;
				st[c*2+1] = eid;
				c++;
				checkedeid.put(uid, new Integer(eid));
			}
		}
		if(c != num) {
			int []old = st;
			st = new int[c*2];
			System.arraycopy(old,0,st,0,c*2);
		}
		return st;
	}

	public synchronized boolean checkUserDataElementFromUser(Object o){
		if(o instanceof UserTalkFlags){				// check only
			if(userdata.talkflags!=null) {
				if(! userdata.talkflags.checkValid((UserTalkFlags)o)) {
					GameSetting.printStackTrace(
						"!close! checkUserDataElementFromUser talkFlags Info fault..."
						 + " user closing userid:"+ this.userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());	
				con.close();
				return false;
				}
			}
		}
		return true;
	}
	
	public Object writeUserDataElementFromUser(Object o){
		if (o instanceof TalkResult) {
			try {
				_writeTalkResult((TalkResult) o);
				return o;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		synchronized(this) {
			if(o instanceof UserInfo){
				UserInfo old = this.userdata.info;
				int uidhash = this.userdata.info.useridhash;
				short partyid = this.userdata.info.partyid;
				this.userdata.info = ((UserInfo) o).clone();
				if(!GameSetting.getSetting().lanplayenabled || !userdata.info.isLanPlayer()) {
					
					if(GameSetting.getSetting().version >= 0 ) {
						if(userdata.info.useridhash != old.useridhash) {
							System.out.println("writeUserDataElementFromUser illegal useridhash old useridhash:"+old.useridhash+", new useridhash:"+userdata.info.useridhash);
							this.userdata.info = old;
							return old;
					}
				}

				if(GameSetting.getSetting().version >= 0 ) {
					if(!userdata.info.name.equals(old.name)) {
						System.out.println("writeUserDataElementFromUser illegal useridhash old name:"+old.name+", new useridhash:"+userdata.info.name);
							this.userdata.info = old;
						return old;
					}
				}
					if(!userdata.info.checkStyle(userdata.userid)
						||(!userdata.info.equals(old) && !userdata.info.checkValidUpdate(old,userdata))){
						this.userdata.info = old;
							System.out.println("!close! writeUserDataElementFromUser UserInfo fault..."
							 +" user closing userid:"+ this.userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());
						con.close();
						return null;
					}
				}
				userdata.info.useridhash= uidhash;
				userdata.info.entryid= entryid;
				userdata.info.partyid= partyid;
				userdata.info.score= old.score;
				userdata.info.checkExpiredAndCorrect(userdata.items);
				ch.userInfoChanged(this, this.entryid, old.getDiff(userdata.info));
				return userdata.info;
			} if (o instanceof UserItems) {
				throw new RuntimeException("UserItems can not modify by user.");
			}
			else if(o instanceof UserQuest){
				userdata.quest= (UserQuest)o;
				return userdata.quest;
			}
			else if(o instanceof UserShortcuts){
				userdata.shortcuts= (UserShortcuts)o;
				return userdata.shortcuts;
			}
			else if(o instanceof UserRelations){
				throw new RuntimeException("UserRelations can not modify by user.");
			}
			else if(o instanceof int[]){
				userdata.shortcuts.emotionsc= (int[])o;
			}
			else if(o instanceof UserTalkFlags){
				userdata.talkflags= (UserTalkFlags)o;
				return userdata.talkflags;
			}
			else if(o instanceof UserNavigation){
				userdata.navi= (UserNavigation)o;
			}
			else if(o instanceof ga2.data.UserGuardianData){
				userdata.guardian= (UserGuardianData)o;
				return userdata.guardian;
			}
			else if(o instanceof UserShortcuts.AvatorShortcut[]){
				userdata.shortcuts.avatorsc= (UserShortcuts.AvatorShortcut[])o;
			}
			else if(o instanceof UserChallenge){
				userdata.challenge= (UserChallenge)o;
				return o;
			}
			else if(o instanceof UserChallenge.Record){
				UserChallenge.Record r= (UserChallenge.Record)o;
				userdata.challenge.records.put(r.id, r);
				return r;
			}
			else if(o instanceof VoteRecords){
				userdata.voteskin= (VoteRecords)o;
			}
			else if(o instanceof UserDuelData){
				userdata.duel= (UserDuelData)o;
				return o;
			}
		}
		return null;
	}

    

	private void _writeTalkResult(TalkResult tr) throws Exception {
		UserTalkFlags oldflags = userdata.talkflags.clone();

		if (tr.getitems!=null || tr.tredetitems!= null ) {
			try {
				if (!tr.checkChecksum()) {
					throw new AmpedException(240, 
													(tr.getitems!=null? "getitems " : "tredetitems :") + "userid:"+ userdata.userid );
				}
			} catch (Exception ex) {
				ex.printStackTrace();
						System.out.println("_writeTalkResult fault... user closing userid:"+ userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());
				con.close();
				throw ex;
			}
		}
		GameSetting gs= GameSetting.getSetting();
		MyRoomData.WithUserData wud = null;
		MyRoomData mrd = null;
		if(gs.navigation) {
			if(tr.tutorialmyroomidx>=0) {
				wud = ch.proc.getMyRoomStorage().getMyRoomDataWithoutUserData(userdata);
				mrd = wud.myroomdata.clone();
			}
		}
		UserData oldud = (UserData)userdata.clone();
		try{
			synchronized(this) {
				UserData ud= (UserData)userdata.clone();
				int oldrank= gs.rank.rankIndexOf( ud.info.score );
				ArrayList overitem= ud.processTalkResult(tr, mrd, oldflags);
				int newrank= gs.rank.rankIndexOf( ud.info.score );
				// notify the channeling server when the rank changed
				if (tr.getscore > 0 && !ud.info.isGM() && oldrank!=newrank && GameSetting.isIDCUid(ud.userid)) {
					ChannelingServerConnector csc= new ChannelingServerConnector();
					csc.sendEvent(ud.userid, 3, gs.rank.rankIndexOf( ud.info.score ));
				}
				userdata= ud;
				
				if (gs.overitemsendmailenabled) {
					sendTalkOverItemMail(overitem);
				}
				if (wud != null && mrd != null) {
					wud.myroomdata = mrd;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			System.out.println("_writeTalkResult processTalkResult fault...userid:"+ userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());
			throw ex;
		}
		if(wud != null) {
			wud.userdata = (UserData) userdata.clone();
			ch.proc.getMyRoomStorage().putMyRoomData(wud, true);
		}
		boolean towrite = writeTalkResultLog(tr, oldud);
		if(towrite)
			ch.writeUserData_Oneway( getUserData(), true);
		
	}

	// Send Over Item Mail
	public void sendTalkOverItemMail(ArrayList overitem) {
		if(overitem == null || overitem.isEmpty() || overitem.size()==0) return;
		
		GameSetting set = GameSetting.getSetting();
		MailMessage mail= new MailMessage();
		mail.from= 0;
		mail.to= userdata.info.useridhash;
		String mes = null;
		for(int i =0; i < overitem.size(); i++){
			
			UserItems.Item item= (UserItems.Item)overitem.get(i);
			mes = set.getLocalText("$mail.present.overitem.message1", item.getName());
			mes += "\n" + set.getLocalText("$mail.present.overitem.message2");
			mail.message= mes;
			mail.setItemPresent(item, 0, 0);
			try {
				this.sendSystemMail(mail);
			} catch (Exception e) {
			}
		}
	}	
}
