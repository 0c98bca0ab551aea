/*
 * Serves one client connection on a channel server: it owns the Terminal over the TCP connection,
 * the player's UserData, and the handlers for every request that changes that data (talk results,
 * game rewards, chat, friends, trades, guilds, parties, mail and presents, shop, gacha, bingo,
 * quests, accessory skills, calendar rewards). Most handlers follow one pattern: take a clone of
 * the affected part of userdata under synchronized(this), change the clone, put it back under the
 * lock, then persist through ch.writeUserData or writeUserData_Oneway and record UserLog and
 * PurchaseLog entries. Real-money spending is confirmed with the user database through the "userm"
 * command after the local change is prepared. Actions between players lock the other entry and
 * push oneway commands to its terminal. Liveness is tracked through nextconcheck, which
 * receiveCommand pushes forward and checkConnection acts on.
 */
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
import ga2.data.DungeonSkillData;
import ga2.data.GuildData;
import ga2.data.MyRoomTutorialData;
import ga2.data.NPCTradeList;
import ga2.data.QuestData;
import ga2.data.SkillData;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;
import ga2.data.net.WeeklyRanking;
import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.RandomTreasure;
import ga2.data.StreetfightData;
import ga2.data.StyleData;
import ga2.data.TournamentData;
import ga2.data.TreasureTable;
import ga2.data.UnitedfightData;
import ga2.data.UserRank;
import ga2.stage.DuelReward;
import ga2.stage.GuardianReward;
import ga2.stage.StreetfightReward;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;
import ga2.stage.quest.QuestOrderCompleter;
import raldelin.geom.KMath;
import ga2.data.RandomGuardianTreasure;
import ga2.data.net.RMChargeInfo;
import ga2.stage.DungeonItemManager;
import ga2.data.net.BroadcastMessage;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.PartyInfo;
import ga2.data.Present;
import ga2.data.net.LoungeInfo;
import ga2.stage.StageServerPlayerEntry;
import ga2.data.GachaLineupData;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.ShopLineupData;
import ga2.data.net.BuyGachaInfo;
import ga2.data.net.UseRMItemInfo;
import ga2.setting.FluidSetting;
import ga2.data.ETCItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.SkinBBSData;
import ga2.data.UserPracticeData;
import ga2.data.UserRecords;
import raldelin.gfx.img.GLImage;
import raldelin.util.ResourceManager;
import ga2.data.BingoData;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.UserGacha;
import java.util.HashMap;
import ga2.data.FairyGachaList;
import ga2.data.QuestPresentList;
import java.util.List;
import ga2.client.ui.MixSelectPanel;
import ga2.data.DungeonData.GallipotData;
import ga2.data.MaterialData;
import ga2.data.MixMachine;
import ga2.data.QuestionaryData;
import ga2.data.SkinItem;
import ga2.data.UserItems.Item;
import ga2.data.net.UseItemInfo;
import ga2.data.AlchemyMachine;
import ga2.data.CalendarData;
import ga2.data.QuestBuyData;
import java.util.Calendar;
import ga2.data.PlayTimeLimit;

/**
 * サーバーエントリ.
 *
 * チャンネルサーバーと接続された一時的な接続情報を保持します。
 * 実際の処理はこのクラスで行います。
 * 
 */
@SuppressWarnings("unchecked")
public class ChannelServerEntry {
	public static int STATE_NONE= 0;
	public static int STATE_CIRTIFIED= 1;
	public static int STATE_CHANNEL= 2;

	/**
	 * Owning channel server; through ch.proc it reaches the thread pool, the user, guild and skin
	 * database connectors, the log and ranking storages, and other players' entries.
	 */
	ChannelServer ch;
	/**
	 * クライアントとの接続
	 */
	TCPConnection con;
	/**
	 * クライアントとの接続
	 */
	Terminal term;
	/**
	 * クライアントのアドレス
	 */
	InetSocketAddress addr;
	UDPConnection stuncon;

	/**
	 * Zero until the channel assigns an entry; checkConnection does nothing while it is zero, and
	 * other entries treat an entry whose low 24 bits are zero as gone.
	 */
	private int entryid;
	/** プレイヤーデータ */
	private UserData userdata;
	/**
	 * useridのハッシュ値
	 */
	private int uidhash;
	/**
	 * Stays -1 unless setEntryID(eid, cid) supplies a connection id.
	 */
	private int conid = -1;
	
	public int getConnectID() {
		return conid;
	}

	/**
	 * Collects statistics on the gap between a client-reported time and server time, both taken
	 * modulo 1296000000 ms (fifteen days), so the two clocks can be compared without full
	 * timestamps. Only delay_total, delay_count, delay_min and delay_max are serialized; enable
	 * and the last delay are not, so a deserialized instance records nothing until clear(true) is
	 * called.
	 */
	public static class DelayData implements Externalizable{
		boolean enable;
		public long	delay_total;
		public int	delay_count;
		public int	delay_min;
		public int	delay_max;
		public int delay;
		public DelayData(){}
		/**
		 * Sets only the enable flag; delay_min and delay_max both stay 0 until clear runs, so the
		 * first recorded samples are compared against 0 rather than against the one-day ceiling.
		 */
		public DelayData(boolean _enable){
			enable= _enable;
		}

		public void clear(boolean _enable){
			enable= _enable;
			delay_total= 0;
			delay_count= 0;
			// Starting the minimum at one day in milliseconds (86,400,000) makes the first counted
			// sample become the minimum, because counted samples are always below three minutes.
			delay_min= 24*60*60*1000;
			delay_max= 0;
		}

		public int getCount(){ 
			return delay_count; 
		}

		/**
		 * Integer average in milliseconds; the long total is cast to int before dividing, and zero
		 * samples give 0 instead of a division by zero.
		 */
		public int getDelayAVE(){
			if(delay_count==0)
				return 0;
			return ((int)delay_total)/delay_count;
		}

		/**
		 * vtime must be the client time in the same fifteen-day cycle. Example: server cycle time
		 * 1,000,500 and vtime 1,000,000 give delay 500, which is counted and returned. A disabled
		 * instance returns 0 without computing anything; negative delays within a day are counted,
		 * so delay_min can go below zero.
		 */
		public int addDelay(int vtime){
			if(!enable)
				return 0;
			
			long time = ServerTime.getTimeSince2000() % 1296000000L;
            delay= (int)time - vtime;
			// out-of-range delays are returned but not counted in the statistics
			if(Math.abs(delay) > 24*60*60*1000 ) {
				return delay;
			}
			// Delays of three minutes (180,000 ms) or more are also returned but left out of the
			// statistics, so min, max and average only reflect samples under three minutes.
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
		/**
		 * Write and read order must match field by field: long total, then count, min and max as
		 * ints.
		 */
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

	/**
	 * Maps a user id to the entry id last reported to this client by getUserStatusList, so only
	 * changes are sent on the next poll.
	 */
	Inttable checkedeid= new Inttable();

	/**
	 * Partner entry during a trade; set on both sides by startTrade, cleared by cancelTrade and
	 * finishTrading.
	 */
	ChannelServerEntry tradinguser;
	/**
	 * This side's current offer (items, game money, real money and the finish flag); replaced by a
	 * fresh context each time a trade starts.
	 */
	TradeContext tradectx; 

	/**
	 * Clock time at which the connection check is next due. It is volatile because command threads
	 * move it forward while the checking thread reads it; in vn/cn mode Integer.MAX_VALUE marks a
	 * ping in flight.
	 */
	volatile int nextconcheck;
	/**
	 * Reward parked by saveGameReward and applied later by finishGameReward; writeGameReward
	 * clears it, so a parked reward is applied at most once.
	 */
	Object savereward;
	
    // ゲーム中で失ったアイテムの記録
    /**
     * 回収可能な紛失アイテム
     */
    private UserItems.Item lostitems[];
	public final Object loginlock = new Object();
	int gpkindex;
	private String connectaddress;

	/**
	 * The connection is given this entry as its attachment so it can be found from the connection.
	 * With the sdoa setting on, the terminal uses the SDOA transceiver. Commands run on the
	 * channel process thread pool through ChannelCommandHandler. vn/cn servers use a 5-second
	 * terminal timeout and a first check 60 seconds out; all others open a 300,000 ms
	 * (five-minute) check window.
	 */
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

	/**
	 * Needs userdata to be set because it logs userid before closing.
	 */
	protected void forceClose(String msg) {
		System.out.println(msg +" user closing userid:"+ this.userdata.userid +", addr:"+ addr.getAddress().getHostAddress() +":"+ addr.getPort());
		con.close();
	}	
	
	/**
	 * Default check window of ten minutes (600,000 ms), also used as the ping timeout.
	 */
	private static final int	basic_interval_nextconectcheck = 10*60*1000;
	private int  interval_nextconectcheck = 0;

	/**
	 * Stores both the window and the deadline so lastrecivetime can recover when the last command
	 * arrived. Example: called at Clock 1,000,000 with the default window gives nextconcheck
	 * 1,600,000, and lastrecivetime then returns 1,000,000.
	 */
	public void receiveCommand(int interval){
		interval_nextconectcheck = interval;
		nextconcheck= Clock.time() + interval;
	}
	public void receiveCommand(){
		this.receiveCommand(basic_interval_nextconectcheck);
	}
	/**
	 * Valid only while nextconcheck was last set by receiveCommand; the vn/cn path in
	 * checkConnection sets it directly with a different interval.
	 */
	public int lastrecivetime(){
		return nextconcheck - interval_nextconectcheck;
	}
	/**
	 * Keeps two pings from overlapping outside vn/cn mode.
	 */
	private boolean pinging= false;
	/**
	 * Reads the terminal and a label under the lock, then pings outside it because the ping blocks
	 * until the client answers or the timeout passes. In vn/cn mode the deadline becomes
	 * Integer.MAX_VALUE during the ping and 180 seconds after a reply; elsewhere the pinging flag
	 * guards the call and a reply reopens the ten-minute window. Any failure closes the
	 * connection.
	 */
	public void checkConnection(){
		Terminal t;
		String s;
		synchronized(this){
			// An entry not yet registered with the channel is never pinged.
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
			// The connection is read under this entry's lock and closed under its own monitor, and
			// only while still connected, so a close from another thread is not logged twice.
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
	/**
	 * Copies the new entry id into userdata.info as well, so the info sent to other players
	 * carries the current entry id.
	 */
	public synchronized void setEntryID(int eid, int cid){
		this.entryid= eid;
		this.conid = cid;
		if(userdata!=null && userdata.info!=null)
			userdata.info.entryid= entryid;
	}
	/**
	 * ud and ud.info must not be null, since useridhash is read without a check; the hash is
	 * cached so getUserIDHash can answer without locking.
	 */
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

	/**
	 * Selects a part of the user data by id: -1 whole, 0 info, 1 items, 2 quest, 3 shortcuts, 4
	 * relations, 10 user id, 11 talk flag 10, 12 talk flags, 13 a pair of talk flag 37 and the
	 * name; any other id returns null. Only case 13 checks talkflags for null.
	 */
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
	/**
	 * arg is a list of user ids; the result is a flat array of uid, entry id pairs holding only
	 * users whose entry id differs from what this client was last told. Example: uids {5, 7} where
	 * 5 is unchanged and 7 now has entry 0x10002 gives {7, 0x10002}. The first call for a uid
	 * always reports it.
	 */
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
		// The array was sized for every uid; it is trimmed to the pairs actually filled.
		if(c != num) {
			int []old = st;
			st = new int[c*2];
			System.arraycopy(old,0,st,0,c*2);
		}
		return st;
	}

	/**
	 * Only talk flags are checked here: flags that fail checkValid against the server copy close
	 * the connection and return false. Every other type returns true without inspection.
	 */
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
	
	/**
	 * Stores a client-sent part of the user data by its runtime type and returns what the client
	 * should adopt. TalkResult is handled before taking the lock because _writeTalkResult locks
	 * internally and talks to storage; any exception there yields null. Several branches store the
	 * value yet return null, so null does not always mean rejection.
	 */
	public Object writeUserDataElementFromUser(Object o){
		if (o instanceof TalkResult) {
			try {
				_writeTalkResult((TalkResult) o);
				// a clear's reward is paid here only: the client takes the info and items it changed
				return ((TalkResult) o).clearchallenge ? new Object[]{o, userdata.info, userdata.items} : o;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		synchronized(this) {
			// A UserInfo replaces the current one only after checks; unless this is a LAN player
			// with LAN play on, a changed useridhash or name rolls back and returns the old info,
			// while a style or update check failure rolls back and closes the connection.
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
				// Fields owned by the server are restored from the old info whatever the client
				// sent: user id hash, entry id, party id and score.
				userdata.info.useridhash= uidhash;
				userdata.info.entryid= entryid;
				userdata.info.partyid= partyid;
				userdata.info.score= old.score;
				userdata.info.checkExpiredAndCorrect(userdata.items);
				// The channel receives only the diff between old and new info.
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

    

	/**
	 * Applies a talk result from the client. Item grants require a valid checksum; failure closes
	 * the connection and rethrows. The result is processed on a clone of userdata, which replaces
	 * the live data only if processing succeeds, so a throw leaves the player unchanged. The
	 * pre-change clone feeds the log; when the log reports real money gained the data is also
	 * written to storage.
	 */
	private void _writeTalkResult(TalkResult tr) throws Exception {
		// Snapshot of the talk flags before processing, passed to processTalkResult for
		// comparison.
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
		// For a my-room tutorial step, a copy of the stored my-room data is handed to
		// processTalkResult and stored back once processing succeeds.
		if(gs.navigation) {
			if(tr.tutorialmyroomidx>=0) {
				wud = ch.proc.getMyRoomStorage().getMyRoomDataWithoutUserData(userdata);
				mrd = wud.myroomdata.clone();
			}
		}
		// Pre-change copy; writeTalkResultLog reads challenge records from it so rewards are
		// judged against the state before this talk.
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
				// The my-room copy changed by processTalkResult is attached only after processing
				// succeeded.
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
			// The stored my-room entry gets a clone of the new user data, not a shared reference.
			wud.userdata = (UserData) userdata.clone();
			ch.proc.getMyRoomStorage().putMyRoomData(wud, true);
		}
		boolean towrite = writeTalkResultLog(tr, oldud);
		if(towrite)
			ch.writeUserData_Oneway( getUserData(), true);
		
	}

	// Send Over Item Mail
	public void sendTalkOverItemMail(ArrayList overitem) {
		// Sends one system mail per item that did not fit the inventory. One MailMessage object is
		// reused, with its message and item present set again before each send; a failed send is
		// logged and the loop goes on.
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
				System.out.println("OverItemMailErr uid:"+userdata.userid+" kind:"+item.kind+" id:"+item.id+" num:"+item.num);
				e.printStackTrace();
			}
		}
	}	

	//-------------------------------------------------------------------------
	private boolean writeTalkResultLog(TalkResult tr, UserData oldud){
		boolean towrite = false;
		GameSetting setting = GameSetting.getSetting();
		int oldfrm = userdata.items.getFreeRealMoney();

		int eventid = 0;
		String action = null, subinfo = null;
		if(tr.eventid > 0 || (tr.eventid == 0 && tr.loungeid == 0 && tr.npcid == 0)){
			if(tr.challenged != null && tr.challenged.size() == 1){
				UserChallenge.Record[] crec = new UserChallenge.Record[tr.challenged.size()];
				tr.challenged.values(crec);
				eventid = crec[0].id;
			}
			else eventid = tr.eventid;
			action = "event";
			subinfo = Integer.toString(eventid);
		}
		else{
			action = "talk";
			subinfo = new StringBuilder(Integer.toString(tr.loungeid)).append("-").append(Integer.toString(tr.npcid)).toString();
		}
		int addscore = tr.getscore;
		// Alchemy cost is subtracted from the game money gained so the log shows the net change.
		int addgm = tr.getmoney - (tr.payAlchemyCost ? setting.alchemycost : 0);
		int addrm = 0;
		ArrayList getloglist = null;

		if(tr.tutorialmyroomidx >= 0 && setting.navigation){	// マイルームチュートリアル
			MyRoomTutorialData mrtd = setting.getMyRoomTutorialData(1);
			MyRoomTutorialData.MyRoomSet mrs = mrtd.getRoomSet(tr.tutorialmyroomidx);
			getloglist = new ArrayList();
			// 部屋
			getloglist.add(new UserItems.Item((byte)14, mrs.roomid, 1, 1, 0L, 0));
			// 置き物
			if(mrs.preset != null){
				for(int l=0;l<mrs.preset.length;l++)
					getloglist.add(new UserItems.Item((byte)13, mrs.preset[l].fid, 1, 1, 0L, 0));
			}
		}
		if(tr.getitems != null){
			if(getloglist == null) getloglist = new ArrayList(tr.getitems);
			else getloglist.addAll(tr.getitems);
		}
		if(tr.tredetitems != null){
			if(getloglist == null) getloglist = new ArrayList();
			for(int l=0;l<tr.tredetitems.size();l++){
				NPCTradeList.TradeInfo info = (NPCTradeList.TradeInfo)tr.tredetitems.get(l);
				// Each NPC trade logs one item gained and one PurchaseLog for the first money
				// requirement only (the loop breaks after it). Example: requirement kind 22 with
				// id 500 traded 3 times logs 1500 game money.
				NPCTradeList list = setting.npctrade[info.listid];
				UserItems.TerminableItem i = list.item[info.itemidx].item.clone();
				i.num = info.num;
				getloglist.add(i);
				// logging
				UserItems.Item[] req = list.item[info.itemidx].req;
				for(int n=0;n<req.length;n++){
					if(!req[n].isMoney())
						continue;
					int gm = 0, rm = 0;
					if(req[n].kind == 22) gm = req[n].id * info.num;
					if(req[n].kind == 23) rm = req[n].id * info.num;
					PurchaseLog plog[] = new PurchaseLog[1];
					plog[0] = new PurchaseLog(this.ch.chid, this.userdata.userid, this.userdata.items, 13, "npctrade[" + info.listid + "][" + info.itemidx + "]",
							info.listid, info.itemidx, info.num, gm, rm, oldfrm);
					ch.proc.getLogStorage().writePurchaseLogs(plog);
					break;
				}
			}
		}

		//completed quests
		if(tr.compquest != null){
			// compquest holds pairs; only even positions are quest ids. Example: length 5 visits
			// positions 0 and 2 and skips 4, since 4+1 is not below 5.
			for(int l=0;l+1<tr.compquest.length;l+=2){
				int qid = tr.compquest[l];
				QuestData qd = setting.getQuest(qid);
				if(qd.score > 0) addscore += qd.score;
				if(qd.gm > 0) addgm += qd.gm;
				if(qd.present != null && qd.present.length > 0){
					UserItems.Item[] p = UserItems.convertTreasure(qd.present);
					if(p != null){
						for(int k=0;k<p.length;k++){
							if(p[k] != null){
								if(getloglist == null) getloglist = new ArrayList();
								getloglist.add(p[k]);
							}
						}
					}
				}
			}
		}
		//get event present
		if(tr.eventtreasurelist != null){
			for(int i=0;i<tr.eventtreasurelist.length;i++){
				UserItems.Item[] ep = setting.getEventPresent(tr.eventid, tr.eventtreasurelist[i]);
				for(int l=0;l<ep.length;l++){
					if(ep[l] != null){
						switch(ep[l].kind){
						case 22:
							addgm += ep[l].id;
							break;
						case 23:
							addrm += ep[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(ep[l]);
							break;
						}
					}
				}
			}
		}
		//clear quest present
		if(tr.questtreasurelist != null){
			for(int i=0;i<tr.questtreasurelist.length;i++){
				UserItems.Item[] qp = setting.getQuestPresent(tr.questid, tr.questtreasurelist[i]);
				for(int l=0;l<qp.length;l++){
					if(qp[l] != null){
						switch(qp[l].kind){
						case 22:
							addgm += qp[l].id;
							break;
						case 23:
							addrm += qp[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(qp[l]);
							break;
						}
					}
				}
			}
		}
		//questionary present
		if(tr.questionarytreasurelist != null){
			for(int i=0;i<tr.questionarytreasurelist.length;i++){
				UserItems.Item[] qp = setting.getQuestionaryPresent(tr.questionarytreasurelist[i]);
				for(int l=0;l<qp.length;l++){
					if(qp[l] != null){
						switch(qp[l].kind){
						case 22:
							addgm += qp[l].id;
							break;
						case 23:
							addrm += qp[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(qp[l]);
							break;
						}
					}
				}
			}
		}
		//challenge rewards
		if(tr.challenged != null){
			UserChallenge.Record[] crec = new UserChallenge.Record[tr.challenged.size()];
			tr.challenged.values(crec);
			Integer[] score = new Integer[tr.getchallengscore.size()];
			tr.getchallengscore.values(score);
			for(int l=0;l<crec.length;l++){
				if(tr.clearchallenge){
					// Challenge rewards are looked up with the client score at the same position
					// and the record from before this talk, and only when the challenge was
					// cleared.
					Object[] reward = setting.getChallenge(crec[l].id).getReward(score[l], oldud.challenge.getRecord(crec[l].id));
					int sc = ((Integer)reward[0]).intValue();
					int gm = ((Integer)reward[1]).intValue();
					UserItems.Item[] item = (UserItems.Item[])reward[2];
					addscore += sc;
					addgm += gm;
					if(item != null){
						for(int n=0;n<item.length;n++){
							if(item[n] != null){
								switch(item[n].kind){
								case 22:
									addgm += item[n].id;
									break;
								case 23:
									addrm += item[n].id;
									break;
								default:
									if(getloglist == null) getloglist = new ArrayList();
									getloglist.add(item[n]);
									break;
								}
							}
						}
					}
				}
			}
		}
		// Only a real-money gain asks the caller to persist immediately.
		towrite |= addrm > 0;

		UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo);
		// GM accounts are logged with zero score gained.
		ulog.setRecord(userdata, userdata.info.isGM() ? 0 : addscore, addgm, addrm, oldfrm);
		// A talk counts as blacksmith work only when the blacksmith array has more than two
		// entries: event, accessory id and at least one argument.
		boolean bsmith = (action.equals("talk") && tr.blacksmith != null && tr.blacksmith.length > 2);

		if(!bsmith){
			// get items
			int itemnum = 0;
			if(getloglist != null) itemnum += getloglist.size();
			if(tr.lostitems != null) itemnum += tr.lostitems.size();
			// Up to five items fit in the main log; past five, the gained items fill it and the
			// rest go to divided logs, with lost items logged from the start.
			if(itemnum <= 5){
				if(getloglist != null) ulog.setItems(getloglist, 0, 5, false, userdata);
				if(tr.lostitems != null) ulog.setItems(tr.lostitems, 0, 5, true, userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			} else {
				// more than 5 items: the rest goes to divided logs
				if(getloglist != null){
					ulog.setItems(getloglist, 0, 5, false, userdata);
					ch.proc.getLogStorage().writeUserLog(ulog);
					writeDividedItemsLog(getloglist, 5, action, subinfo, false);
					writeDividedItemsLog(tr.lostitems, 0, action, subinfo, true);
				} else {
				// lost items only
					if(tr.lostitems != null)
						ulog.setItems(tr.lostitems, 0, 5, true, userdata);
					ch.proc.getLogStorage().writeUserLog(ulog);
					writeDividedItemsLog(tr.lostitems, 5, action, subinfo, true);
				}
			}
		}

		if(bsmith){	//Blacksmith

			// Blacksmith array layout: event, accessory id, then for event 1 skill ids, for events
			// 2 and 3 skill id then charge count.
			int cnt = 0, event = tr.blacksmith[cnt++];
			UserItems.Item accs = userdata.items.getItem(5, tr.blacksmith[cnt++]);
			ArrayList a = new ArrayList();
			String bsact = null;
			String bsinfo = null;
			int skill = 0, charge = 0;
			DungeonSkillData dsd = null;

			switch(event){
			case 1:		// set skills: sum up the required materials
				for(;cnt<tr.blacksmith.length;cnt++){
					SkillData sd = setting.getSkill(tr.blacksmith[cnt]);
					if(sd instanceof DungeonSkillData){
						dsd = (DungeonSkillData)sd;
						// Materials count only for skills the accessory currently has tuned in
						// that slot; entries with the same id are merged and summed, whatever
						// their kind.
						if(dsd.materials != null && accs.getTuneUp(dsd.type) == tr.blacksmith[cnt]){
							UserItems.Item[] req = dsd.materials;
							for(int l=0;l<req.length;l++){
								int j;
								for(j=0;j<a.size();j++){
									UserItems.Item i = (UserItems.Item)a.get(j);
									if(i.id == req[l].id){
										i.num += req[l].num;
										break;
									}
								}
								if(j == a.size()) a.add(new UserItems.Item(req[l].kind, req[l].id, req[l].num, 0, 0L, 0));
							}
						}
					}
				}
				bsact = "setskill";
				bsinfo = "1";
				break;
			case 2:		// skill charge
			case 3:
				skill = tr.blacksmith[cnt++];
				SkillData sd = setting.getSkill(skill);
				if(sd instanceof DungeonSkillData){
					charge = tr.blacksmith[cnt++];
					dsd = (DungeonSkillData)sd;
					if(dsd.matvalue != null){
						UserItems.Item[] req = dsd.matvalue;
						for(int l=0;l<req.length;l++){
							// Charge materials scale with the charge count. Example: 2 of a
							// material charged 3 times logs 6.
							if(req[l] != null) a.add(new UserItems.Item(req[l].kind, req[l].id, req[l].num*charge, 0, 0L, 0));
						}
					}
					bsact = "skillex";
					bsinfo = event == 2 ? "0" : "1";
				}
				break;
			}
			// get items
			int set = 0;
			// Gained items fill the main log first; consumed materials and lost items fill the
			// remaining 5 - set slots. Example: 3 gained and 4 used put 3 gained and 2 used into
			// one log, and the other 2 used go to a divided log starting at index 2.
			if(getloglist != null){
				ulog.setItems(getloglist, 0, 5, false, userdata);
				set = Math.min(getloglist.size() ,5);
				if(set >= 5) ch.proc.getLogStorage().writeUserLog(ulog);
				if(set < getloglist.size()) writeDividedItemsLog(getloglist, set, action, subinfo, false);
			}
			if(tr.lostitems != null) a.addAll(tr.lostitems);

			if(set < 5){
				ulog.setItems(a, 0, 5 - set, true, userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
			if(5 - set < a.size()) writeDividedItemsLog(a, 5 - set, action, subinfo, true);

			if(bsact != null && bsinfo != null){
				UserLog skilllog = new UserLog(ch.chid, userdata.userid, bsact, bsinfo).setRecord(userdata, 0, 0, 0, 0);
				if(skill > 0){
					// For event 3 the logged charge is multiplied by the skill's value.
					charge *= event == 3 ? dsd.value : 1;
					skilllog.setSkillEx(accs, skill, charge);
				} else {
					skilllog.setAccsSkill(accs);
				}
				ch.proc.getLogStorage().writeUserLog(skilllog);
			}
		} // end of if(bsmith)
		// Talk flag changes are logged as one "talkflag" entry per string returned by
		// getUpdateStrings.
		if(setting.isLoggingTalkFlags() && tr.flags != null && !tr.flags.isEmpty()){
			String[] ss = tr.flags.getUpdateStrings(100);
			ArrayList<UserLog> tflog = new ArrayList<UserLog>();
			for(String s : ss)
				tflog.add(new UserLog(ch.chid, userdata.userid, "talkflag", "-").setRecord(userdata, 0, 0, 0, 0).setItemsString(s));
			ch.proc.getLogStorage().writeUserLog(tflog);
		}
		return towrite;
	}
	/**
	 * GMs and GM assistants are skipped. Queues guild operation 1 with the week id and score, then
	 * adds the guild's adjusted score to ranking type 5; a ranking failure is only printed, and
	 * the queued operation stands.
	 */
	private void _guildscore(int sc){
		if(!userdata.info.isGM() && !userdata.info.isGMAssistant()){
			UserInfo ui = userdata.info;
			GuildData.Operation op = new GuildData.Operation(1, ui);
			op.arg = new int[]{ch.proc.weekid, sc};
			ch.proc.getGuildDataStorage().addOperation(op);
			// add score to guild ranking
			try{
				Object o = getGuildData();
				if(o != null){
					GuildData gd = (GuildData)o;
					int _sc = gd.getScore(ui.useridhash, sc);
					ch.proc.getRankingStorage().accumProgress(ui.guild, (byte)5, _sc);
				}
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
	/**
	 * Queues guild operation 13 and adds the raw score to guild ranking type 13, again skipping
	 * GMs and assistants.
	 */
	private void _guildbattlescore(int sc){
		UserInfo ui = userdata.info;
		if(!ui.isGM() && !ui.isGMAssistant()){
			GuildData.Operation op = new GuildData.Operation(13, ui);
			op.arg = new Integer(sc);
			ch.proc.getGuildDataStorage().addOperation(op);
			// add score to guild ranking
			ch.proc.getRankingStorage().accumProgress(ui.guild, (byte)13, sc);
		}
	}
	/**
	 * Ranking types that are not episode rankings also feed type 0. Example: type 1 with 300 adds
	 * 300 to both type 0 and type 1.
	 */
	private void _accumRanking(int uid, byte type, int sc){
		if(!userdata.info.isGM() && !userdata.info.isGMAssistant()){
			if(!WeeklyRanking.isEpisodeRanking(type))
				ch.proc.getRankingStorage().accumProgress(uid, (byte)0, sc);
			ch.proc.getRankingStorage().accumProgress(uid, type, sc);
		}
	}

	/**
	 * Applies a parked reward with send false: nothing is pushed to the client, and storage is
	 * written only when the tournament branch saw real money change.
	 */
	public Object finishGameReward(){
		Object o;
		synchronized(this){
			if(savereward == null) return null;
			o = savereward;
		}
		System.out.println(new StringBuilder("Write saved GameReward. uid:").append(getUserID()).append(" ").append(o).toString());
		return writeGameReward(o, false);
	}

	public Object saveGameReward(Object o){
		synchronized(this){
			savereward = o;
		}
		return o;
	}

	public Object writeGameReward(Object o){
		return writeGameReward(o, true);
	}


    //ゲームの報酬をすべて書き込む
    public Object writeGameReward(Object o, boolean send) {
        ArrayList updates = new ArrayList();

        GameSetting set = GameSetting.getSetting();

        boolean write = false;

        UserData towrite;
        synchronized (this) {
            // Clearing the parked reward first means a reward applied directly is not applied
            // again by finishGameReward.
            savereward = null;

            if (set.calendarenabled) {
                //カレンダーイベントまたはミッション管理
                updateCalendarFlag(o);
            }

            if (userdata.info.isGM()) {
                //GM権限ユーザの場合、賞金や賞金アイテムは配布されなくする
                UserInfo ui = userdata.info;
                String act, subinfo;
                UserLog ulog;

                //トーナメント
                if (o instanceof TournamentReward) {
                    TournamentReward r = (TournamentReward) o;
                    subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);

                } else if (o instanceof StreetfightReward) {
                    StreetfightReward r = (StreetfightReward) o;
                    act = set.getLounge(r.loungeid) instanceof UnitedfightData ? "unitedf" : "street";

                    ulog = (UserLog) new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid)).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    ch.proc.getLogStorage().writeUserLog(ulog);

                    if (r.busternpcdropitem != null || r.busterednpc != null) {
                        ch.removeBusteredStreetNPC(ui.useridhash, r.loungeid, r.subroomid);
                    }
                }


                // Apart from guardian play, GM rewards end once logged; nothing is pushed or
                // persisted.
                if (!(o instanceof GuardianReward)) {
                    return o;
                }

                GuardianReward r = (GuardianReward) o;

                synchronized (this) {
                    boolean isupdate = false;
                    if (r.dungeonItems != null) {
                        r.dungeonItems.applyChangedItems(userdata.items);
                        isupdate = true;
                    } else {
                        if (r.wpused > 0) {
                            userdata.decWeapon(r.wpused);
                            isupdate = true;
                        }
                    }

                    if (r.dungeonui != null) {
                        userdata.info.setDiff(r.dungeonui);
                    }

                    if (r.episodelist != null) {
                        userdata.guardian.episodelist = r.episodelist;
                        updates.add(userdata.guardian);
                    }

                    // Only the room master pays continue tickets (kind 15, id 23, one per
                    // continue, unless paid in real time) and, on a clear, the escape item, except
                    // on floors whose info has bit 0x80 set and on episode 231 from its last floor
                    // on.
                    if (r.masterid == entryid) {
                        if (!r.realtimeuseticket && r.continueCount > 0) {
                            userdata.decItems(15, 23, r.continueCount);
                            isupdate = true;
                        }

                        if (r.clear) {
                            DungeonData dd = set.getGuardian().getDungeonData(r.playepisodeid);
                            if (dd != null && dd.floor != null) {
                                if ((dd.floor[r.floor].info & 0x80) == 0) {
                                    if (r.playepisodeid != 231 || r.floor < dd.getLastFloor()) {
                                        UserItems.Item esc = DungeonData.getEscapeItem();
                                        userdata.decItems(esc.kind, esc.id, esc.num);
                                        isupdate = true;
                                    }
                                }
                            }
                        }
                    }

                    if (r.startLvTix > 0) {
                        userdata.decItems(15, r.startLvTix, 1);
                        isupdate = true;
                    }

                    if (isupdate) {
                        updates.add(userdata.items);
                    }

                    // A GM guardian result persists only when the episode list changed or the
                    // master paid continues; other consumption stays in memory.
                    if (r.episodelist == null && (r.masterid != entryid || r.continueCount <= 0)) {
                        return o;
                    }
                    writeGuardianLog(r);

                    towrite = (UserData) userdata.clone();
                }
            } //GM権限ユーザここまで
            else {
                UserInfo ui = userdata.info;

                //トーナメント報酬の場合
                if (o instanceof TournamentReward) {
                    TournamentReward r = (TournamentReward) o;
                    TournamentData td = set.getTournament(r.tourid);

                    // Dogfight and regular tournaments keep separate records and rankings: types
                    // 11/10 for dogfight, 2/1 for others, the first of each pair for team play.
                    if (td.isDogfight()) {
                        userdata.rec.addDogfihtReward(userdata, r);
                    } else {
                        userdata.rec.addTournamentReward(userdata, r);
                    }


                    // The quest state is replaced wholesale by the one the game server computed.
                    userdata.quest = r.newquest;

                    if (userdata.addScore(r.getscore + r.bonus)) { //ランクが上昇した場合は,登録者へ報告.
                        if (GameSetting.isIDCUid(userdata.userid)) {
                            ChannelingServerConnector csc = new ChannelingServerConnector();
                            csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
                        }
                    }

                    userdata.items.addGameMoney(r.gamemoney);
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                    }

                    if (r.winitems != null) {
                        //獲得アイテムを検証して付与する
                        TournamentData.Stage stage = td.getStageDirect(r.stageid);
                        // Won items are checked against the stage's treasure table (ability 102
                        // widens it); items not in it are dropped and printed, and a null table
                        // accepts everything.
                        ArrayList items = stage.getTreasureTable(userdata.quest, r, AbilityData.hasAbility(ui, 102));

                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword TournamentReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward TournamentReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }
                    }
                    //realmoneyが変更された場合は保存
                    int oldrm = userdata.items.getRealMoney();

                    UserItems uitmp = this.updateRandomDropInfo(userdata.items, r.randiteminfo);
                    if (uitmp != null) {
                        userdata.items = uitmp;
                    }

                    if (r.randiteminfo2 != null) {
                        userdata.items = set.getRandomTreasure2().updateDropInfo(userdata.items, r.randiteminfo2);
                    }

                    if (oldrm != userdata.items.getRealMoney()) {
                        write = true;
                    }

                    userdata.decWeapon(r.wpused);

                    if (td.isDogfight()) {
                        _accumRanking(ui.useridhash, (byte) (r.team ? 11 : 10), r.getscore);
                    } else {
                        _accumRanking(ui.useridhash, (byte) (r.team ? 2 : 1), r.getscore);
                    }

                    if (ui.guild != 0) {
                        _guildscore(r.getscore);

                        // Tournament 5 also counts toward the guild battle score.
                        if (r.tourid == 5) {
                            _guildbattlescore(r.getscore);
                        }
                    }

                    StyleData sd = set.getStyle(ui.style);
                    // Style level is recomputed from the accumulated style experience after the
                    // records were updated.
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    userdata.items.newMedalCheck(r.getscore + r.bonus);

                    updates.add(ui);
                    updates.add(userdata.items);
                    updates.add(userdata.quest);
                    updates.add(userdata.rec);

                    //ログを記録
                    String subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);

                    UserItems.TerminableItem[] grt = RandomTreasure.getRandomTreasureItems(r.randiteminfo);
                    if (grt != null) {
                        UserLog ul = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", "rndt").setRecord(userdata, 0, 0, 0, 0).setItems(grt, 0, 4, false, userdata);
                        ch.proc.getLogStorage().writeUserLog(ul);
                        writeDividedItemsLog(grt, 4, "tour", "rndt", false);
                    }

                    // randiteminfo2 with first entry 1 means a second random treasure was won;
                    // entries 5 and 1 select which one.
                    if (r.randiteminfo2 != null && r.randiteminfo2[0] == 1) {
                        UserItems.TerminableItem[] t = set.getRandomTreasure2().getTreasure(r.randiteminfo2[5], r.randiteminfo2[1] - 1);
                        UserLog ul = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", "rndt2").setRecord(userdata, 0, 0, 0, 0).setItems(t, 0, 4, false, userdata);
                        ch.proc.getLogStorage().writeUserLog(ul);
                        writeDividedItemsLog(t, 4, "tour", "rndt2", false);
                    }
                } //ここまでトーナメント報酬
                else if (o instanceof GuardianReward) {
                    GuardianReward r = (GuardianReward) o;
                    if (r.dungeonItems != null) {
                        r.dungeonItems.applyChangedItems(userdata.items);
                    } else {
                        userdata.decWeapon(r.wpused);
                    }

                    UserItems uitmp = this.updateRandomGuardianDropInfo(userdata.items, r.randiteminfo);
                    if (uitmp != null) {
                        userdata.items = uitmp;
                    }

                    if (r.randiteminfo2 != null) {
                        userdata.items = set.getRandomTreasure2().updateGuardianDropInfo(userdata.items, r.randiteminfo2);
                    }

                    // Dungeon info changes are tried on a clone and adopted only if the style and
                    // the update pass validation; expiry correction runs either way.
                    if (r.dungeonui != null) {
                        UserInfo nui = userdata.info.clone();
                        nui.setDiff(r.dungeonui);
                        if (nui.checkStyle(userdata.userid)
                                && nui.checkValidUpdate(userdata.info, userdata)) {
                            userdata.info.set(nui);
                        }
                        userdata.info.checkExpiredAndCorrect(userdata.items);
                    }


                    userdata.rec.addGuardianReward(userdata, r);


                    int addscore = r.getscore + r.bonus;
                    userdata.addScore(r.getscore + r.bonus);

                    userdata.items.addGameMoney(r.gamemoney);
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                    }

                    GuardianData.Episode episode = set.getGuardian().episode[r.playepisodeid];

                    if (r.winitems != null) {
                        //獲得アイテムを検証して付与する
                        ArrayList items = episode.getTreasureTable(r, userdata, AbilityData.hasAbility(ui, 103));

                        // Unlike the tournament loop, an exception here stops the remaining won
                        // items.
                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword GuardianReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward GuardianReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                                break;
                            }
                        }
                    }


                    // getitems are added without a treasure table check.
                    if (r.getitems != null) {
                        for (int l = 0; l < r.getitems.length; l++) {
                            try {
                                ArrayList items = null;
                                userdata.items.addItem(r.getitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward GuardianReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                                break;
                            }
                        }
                    }

                    if (r.clear) {
                        userdata.guardian.addBustered(r.enemy, r.busteruid, r.enemynum, r.myuid);
                        if (set.practiceextensionenabled) {
                            userdata.items.addPracticeNpcDay(r.enemy, r.busteruid, r.enemynum, r.myuid);
                        }

                    }

                    //ランキング集計

                    _accumRanking(ui.useridhash, (byte) 3, addscore);

                    // Only public cleared episodes of kind 6 with rule type 1, time attacks or
                    // kind 8 feed episode rankings; the switch maps particular episode ids to
                    // ranking types, some fed with the score and some with the play time.
                    if(r.clear
                       && (episode.privately == false )
                       && (episode.kind == 6 && episode.ruletype == 1
                           || episode.isDungeonTimeAttack() || episode.kind == 8)){

                        byte type2 = 0;

                        switch(r.playepisodeid){
                            case 244:
                                type2 = 12;
                                _accumRanking(ui.useridhash, type2, r.playtime);
                                break;
                            case 352:
                                type2 = 6;
                                _accumRanking(ui.useridhash, type2, addscore);
                                type2 = 8;
                                _accumRanking(ui.useridhash,type2, r.playtime);
                                break;
                            case 353:
                                type2 = 7;
                                _accumRanking(ui.useridhash, type2, addscore);
                                type2 = 9;
                                _accumRanking(ui.useridhash,type2,r.playtime);
                                break;
                            case 376:
                                type2 = 14;
                                _accumRanking(ui.useridhash, type2, addscore);
                                break;
                        }
                    }
                    if (ui.guild != 0) {
                        _guildscore(addscore);
                    }

                    updates.add(userdata.info);

                    if (r.newquest != null) {
                        userdata.quest = r.newquest;
                        updates.add(userdata.quest);
                    }

                    //守護者モードログ
                    userdata.guardian.addEpisodeLog(r.playepisodeid);
                    userdata.guardian.playEpisode(r.playepisodeid);

                    GuardianData gd = set.getGuardian();
                    if (r.clear) {
                        //指定のゲームクリアフラグを立てる
                        if (gd.getEpisodeDifficulty(r.playepisodeid) == 5) {
                            for (int i = 0; i < userdata.guardian.episodelist.length; i++) {
                                if (userdata.guardian.episodelist[i] == r.playepisodeid) {
                                    userdata.talkflags.setValue(511, r.playepisodeid);
                                    updates.add(userdata.talkflags);
                                    userdata.guardian.clearEpisode(r.playepisodeid, r.ones);
                                    break;
                                }
                            }
                        } else {
                            userdata.guardian.clearEpisode(r.playepisodeid, r.ones);
                        }
                    }
                    // Every difficulty-5 play sets talk flag 512 to the current minute plus 12 +
                    // KMath.rndi(13) hours. Example: rndi returning 4 gives now + 960 minutes.
                    if (gd.getEpisodeDifficulty(r.playepisodeid) == 5) {
                        try {
                            userdata.talkflags.setValue(512,
                                    (int) (ServerTime.getTime() / (1000 * 60)) + (12 + KMath.rndi(13)) * 60);
                            updates.add(userdata.talkflags);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // New episode ids not already held, or equal to the one just played, are
                    // extracted before the list is replaced; negative ids are skipped.
                    if (r.episodelist != null) {
                        //新しく出現したエピソードを展開する
                        for (int i = 0; i < r.episodelist.length; i++) {
                            if (r.episodelist[i] >= 0) {
                                //同じIDがあれば作成しない
                                int l = 0;
                                while (l < userdata.guardian.episodelist.length) {
                                    if (userdata.guardian.episodelist[l] >= 0 && r.episodelist[i] == userdata.guardian.episodelist[l]) {
                                        break;
                                    }
                                    l++;
                                }
                                if (l == userdata.guardian.episodelist.length || r.episodelist[i] == r.playepisodeid) {
                                    userdata.guardian.extractEpisode(r.episodelist[i]);
                                }
                            }
                        }
                        userdata.guardian.episodelist = r.episodelist;
                    }

                    if (r.masterid == entryid) {
                        if (!r.realtimeuseticket && r.continueCount > 0) {
                            userdata.decItems(15, 23, r.continueCount);
                        }

                        if (r.clear) {
                            DungeonData dd = set.getGuardian().getDungeonData(r.playepisodeid);
                            if (dd != null && dd.floor != null) {
                                if ((dd.floor[r.floor].info & 0x80) == 0) {
                                    if (r.playepisodeid != 231 || r.floor < dd.getLastFloor()) {
                                        UserItems.Item esc = DungeonData.getEscapeItem();
                                        userdata.decItems(esc.kind, esc.id, esc.num);
                                    }
                                }
                            }
                        }
                    }

                    // In kind-3 episodes a failure parks the won items in lostitems for
                    // pickLostItems and stores the floor in argb; a clear drops them and turns won
                    // item 15/42 into medal progress. Other kinds clear lostitems.
                    GuardianData.Episode ep = gd.episode[r.playepisodeid];
                    if (ep != null && ep.kind == 3) {
                        UserGuardianData.EpisodeInfo episodeInfo = userdata.guardian.getEpisodeInfo(r.playepisodeid);
                        if (r.clear) {
                            lostitems = null;
                            episodeInfo.argb = 0;
                            int num = 0;
                            for (int l = 0; r.winitems != null && l < r.winitems.length; l++) {
                                UserItems.Item i = r.winitems[l];
                                if (i.kind == 15 && i.id == 42) {
                                    num += i.num;
                                }
                            }
                            if (num > 0) {
                                userdata.items.incNewMedal(num);
                            }
                        } else {
                            lostitems = r.winitems;
                            episodeInfo.argb = r.floor;
                        }
                    } else {
                        lostitems = null;
                        userdata.items.newMedalCheck(r.getscore + r.bonus);
                    }

                    // Accessory additional data is carried over before the dungeon's per-item data
                    // replaces it.
                    if (r.dungeonPlayerData != null) {
                        r.recoverItemAdditionalData(userdata.items.getItemAdditionalData().getAccs());
                        userdata.items.setItemAdditionalData(r.dungeonPlayerData);
                    }

                    if (r.startLvTix > 0) {
                        userdata.decItems(15, r.startLvTix, 1);
                    }

                    updates.add(userdata.items);

                    StyleData sd = set.getStyle(ui.style);
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    updates.add(userdata.guardian);
                    updates.add(userdata.rec);

                    writeGuardianLog(r);
                } else if (o instanceof StreetfightReward) {
                    StreetfightReward r = (StreetfightReward) o;

                    StreetfightData stdata = null;
                    UnitedfightData ufdata = null;
                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        stdata = (StreetfightData) set.getLounge(r.loungeid);
                    }
                    if (set.getLounge(r.loungeid) instanceof UnitedfightData) {
                        ufdata = (UnitedfightData) set.getLounge(r.loungeid);
                    }

                    //ボーナス倍率を適用
                    r.getscore = (r.getscore * (100 + userdata.getBonusScore())) / 100;
                    r.bonus = r.isGetBonus(r.getscore) ? (r.bonus * (100 + userdata.getBonusScore())) / 100 : 0;
                    if (r.isGetMoney(r.getscore) == false) {
                        r.gamemoney = 0;
                    }
                    if (r.gamemoney > 0) {
                        r.gamemoney = (r.gamemoney * (100 + userdata.getBonusWin())) / 100;
                    }
                    if ((stdata != null ? stdata.bonusratio : ufdata.bonusratio) != 1.0f) {
                        r.getscore = (int) (r.getscore * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                        r.bonus = (int) (r.bonus * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                        r.gamemoney = (int) (r.gamemoney * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                    }
                    userdata.addScore(r.getscore + r.bonus);

                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        userdata.rec.addStreetfightReward(userdata, r);

                        UserRank ur = userdata.items.getUserRank(false);
                        if (ur != null) {
                            ur.progress(4, userdata.rec.getMasterStyleNum());
                            ur.progress(1, r.straight);
                        }
                    }

                    if (r.gamemoney > 0) {
                        userdata.items.addGameMoney(r.gamemoney);
                    }

                    ArrayList getlist = null;
                    UserItems.TerminableItem getitem[] = null;

                    //倒したNPCが落としたものをループ
                    if (r.busternpcdropitem != null) {
                        ArrayList mailitem = new ArrayList();
                        getlist = new ArrayList();
                        ArrayList items = stdata != null ? stdata.getNPCTreasureTable() : ufdata.getNPCTreasureTable();

                        for (int i = 0; i < r.busternpcdropitem.size(); i++) {
                            UserItems.TerminableItem item = (UserItems.TerminableItem) r.busternpcdropitem.get(i);
                            try {
                                if (items != null && !TreasureTable.contain(items, item)) {
                                    System.out.println("writeGameReword StreetfightReward invalid kind:" + item.kind + ", id:" + item.id + ", num:" + item.num);
                                    continue;
                                }
                                if (userdata.items.isGetable(item)) {
                                    userdata.items.addItem(item);
                                    boolean isset = false;
                                    UserItems.TerminableItem item2 = (UserItems.TerminableItem) item.clone();
                                    for (int j = 0; j < getlist.size(); j++) {
                                        UserItems.TerminableItem it = (UserItems.TerminableItem) getlist.get(j);
                                        if (it.kind == item2.kind && it.id == item2.id) {
                                            short max = (short) UserItems.getMaxItemNum(it.kind, it.id);
                                            it.num = (short) (max < (it.num + item2.num) ? max : (it.num + item2.num));
                                            getlist.set(j, it);
                                            isset = true;
                                            break;
                                        }
                                    }
                                    if (isset == false) {
                                        getlist.add(item2);
                                    }
                                } else {
                                    mailitem.add(item);
                                }
                            } catch (Exception ex) {
                                System.out.println("writeGameReward StreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }

                        //受け取れなかったアイテムはメールで送る
                        if (mailitem.isEmpty() == false) {
                            sendTalkOverItemMail(mailitem);
                        }
                    }

                    // A lounge treasure id of 0 means no table; otherwise rewards are drawn from
                    // it by total score, and mailed items are also listed in getlist for the log.
                    if ((stdata != null ? stdata.treasureid : ufdata.treasureid) != 0 && set.streettreasures != null && set.streettreasures.length > (stdata != null ? stdata.treasureid : ufdata.treasureid) && set.streettreasures[stdata != null ? stdata.treasureid : ufdata.treasureid] != null) {
                        ArrayList mailitem = new ArrayList();
                        if (getlist == null) {
                            getlist = new ArrayList();
                        }

                        ArrayList treasure = set.streettreasures[stdata != null ? stdata.treasureid : ufdata.treasureid].getTreasure(r.getscore + r.bonus);
                        for (int i = 0; i < treasure.size(); i++) {
                            try {
                                if (userdata.items.isGetable((UserItems.TerminableItem) treasure.get(i)) == false) {
                                    //所持制限を超えそうな場合は、メールを送る。
                                    mailitem.add((UserItems.TerminableItem) treasure.get(i));
                                } else {
                                    userdata.items.addItem((UserItems.TerminableItem) treasure.get(i));
                                }

                                boolean isset = false;
                                UserItems.TerminableItem item = (UserItems.TerminableItem) treasure.get(i);
                                for (int j = 0; j < getlist.size(); j++) {
                                    UserItems.TerminableItem it = (UserItems.TerminableItem) getlist.get(j);
                                    if (it.kind == item.kind && it.id == item.id) {
                                        it.num += item.num;
                                        getlist.set(j, it);
                                        isset = true;
                                        break;
                                    }
                                }
                                if (isset == false) {
                                    getlist.add(item);
                                }
                            } catch (Exception ex) {
                                System.out.println("writeGameReward StreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }

                        //受け取れなかったアイテムはメールで送る
                        if (mailitem.isEmpty() == false) {
                            sendTalkOverItemMail(mailitem);
                        }
                    }

                    if (getlist != null && getlist.isEmpty() == false) {
                        getitem = new UserItems.TerminableItem[getlist.size()];
                        for (int i = 0; i < getlist.size(); i++) {
                            getitem[i] = (UserItems.TerminableItem) getlist.get(i);
                        }
                    }



                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        _accumRanking(ui.useridhash, (byte) 4, r.getscore + r.bonus);
                    }
                    if (ui.guild != 0) {
                        _guildscore(r.getscore + r.bonus);
                    }

                    userdata.decWeapon(r.wpused);

                    // Talk flag 408 accumulates street fight score, never united fight score;
                    // getCheckScore compares against it.
                    if (ufdata == null) {
                        userdata.talkflags.setValue(408, userdata.talkflags.getValue(408) + r.getscore + r.bonus);
                    }
                    updates.add(userdata.talkflags);
                    updates.add(userdata.info);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }

                        // Type-6 quests count defeated NPCs: the NPC id in q.arg when given,
                        // otherwise any wanted NPC.
                        if (r.busterednpc != null && q.type == 6 && c.progress < q.ordernum) {
                            if (q.arg != null) {
                                int npcid = ((int[]) q.arg)[0];
                                for (int j = 0; j < r.busterednpc.size(); j++) {
                                    if (((Integer) r.busterednpc.get(j)).intValue() == npcid) {
                                        c.addProgress(1);
                                    }
                                }
                            } else {
                                GuardianData gd = set.getGuardian();
                                for (int j = 0; j < r.busterednpc.size(); j++) {
                                    if (gd.isWanted((Integer) r.busterednpc.get(j))) {
                                        c.addProgress(1);
                                    }
                                }
                            }
                        } else if (!c.checkFail(q.fail)) {
                            int progress = c.progress;
                            // Type-11 quests with algorithm 11 or 6 advance through their
                            // completer, capped at ordernum.
                            if (progress < q.ordernum
                                    && q.type == 11
                                    && (q.algo == 11
                                    || q.algo == 6)) {
                                QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                                if (comp != null) {
                                    progress = Math.min(comp.completeOrder(null, -1, q, progress, null, r), q.ordernum);
                                    c.setProgress(progress);
                                }
                            }
                        }
                    }
                    updates.add(userdata.quest);
                    updates.add(userdata.rec);

                    //ログ
                    String act = set.getLounge(r.loungeid) instanceof UnitedfightData ? "unitedf" : "street";
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid)).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (getitem != null) {
                        ulog.setItems(getitem, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(getitem, 4, act, Integer.toString(r.loungeid), false);

                    //倒したNPCのログ
                    if (r.busterednpc != null) {
                        if (userdata.guardian.addBustered(r.busterednpc)) {
                            updates.add(userdata.guardian);
                        }
                        if (set.practiceextensionenabled) {
                            userdata.items.addPracticeNpcDay(r.busterednpc);
                        }
                        //10件ずつ分けてログを記録する
                        for (int i = 0; i < r.busterednpc.size(); i += 10) {
                            ulog = new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid));
                            ulog.setRecord(userdata, 0, 0, 0, 0);
                            String items = "busternpc[";
                            for (int n = 0; n < 10 && r.busterednpc.size() > (i + n); n++) {
                                items += r.busterednpc.get(i + n) + ",";
                            }
                            items = items.substring(0, items.length() - 1) + "]";
                            ulog.setItemsString(items);
                            ch.proc.getLogStorage().writeUserLog(ulog);
                        }
                    }

                    if (r.busternpcdropitem != null || r.busterednpc != null) {
                        ch.removeBusteredStreetNPC(ui.useridhash, r.loungeid, r.subroomid);
                    }
                    updates.add(userdata.items);
                } else if (o instanceof TeamStreetfightReward) {
                    TeamStreetfightReward r = (TeamStreetfightReward) o;

                    userdata.rec.addTeamStreetfightReward(userdata, r);
                    userdata.addScore(r.getscore + r.bonus);

                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                        ur.progress(1, r.straight);
                    }

                    if (r.gamemoney > 0) {
                        userdata.items.addGameMoney(r.gamemoney);
                    }

                    if (r.winitems != null) {
                        TournamentData.Stage stage = set.getTournament(r.tourid).getStageDirect(r.stageid);
                        // The team stage's treasure table is chosen by score alone.
                        ArrayList items = stage.getTreasureTable(r.getscore, 0, false);
                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword TeamStreetfightReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward TeamStreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }
                    } else {
                        System.out.println("writeGameReward item count zero");
                    }

                    _accumRanking(ui.useridhash, (byte) 2, r.getscore);
                    if (ui.guild != 0) {
                        _guildscore(r.getscore);
                    }

                    userdata.decWeapon(r.wpused);

                    updates.add(userdata.info);
                    updates.add(userdata.items);
                    updates.add(userdata.rec);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }
                        if (c.checkFail(q.fail)) {
                            continue;
                        }

						int progress = c.progress;
						if(progress < q.ordernum){
							// Type-13 quests, or type-18 quests matching the current style,
							// advance only with algorithm 1.
							if((q.type == 13
                                || (q.type == 18
                                && q.isSameStyle(userdata.info.style)))
                              && q.algo == 1){
                                QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(	q.algo);
                                if(comp != null){
                                    progress = Math.min(comp.completeOrder(null, entryid, q, progress, null, o), q.ordernum);
                                    c.setProgress(progress);
                                }
                            }
                        }
                    }
                    updates.add(userdata.quest);

                    //ログ
                    String subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);
                } else if (o instanceof DuelReward) {
                    DuelReward r = (DuelReward) o;
                    // When both players share an address the duel gives no record, score or money;
                    // rank progress, treasure, weapon wear and rating still apply.
                    if (!r.allsameaddr) {
                        userdata.rec.addDuelReward(userdata, r);
                        userdata.addScore(r.getscore + r.bonus);
                        userdata.items.addGameMoney(r.gamemoney);
                        userdata.items.addGameMoney(r.betmoney);
                    }
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                        ur.progress(0, r.win);
                    }

                    if (r.treasure != null) {
                        // Duel treasure must be valid in treasure table 13.
                        TreasureTable tt = set.treasures[13];
                        try {
                            if (!tt.isValid(r.treasure)) {
                                System.out.println("writeGameReword DuelReward invalid kind:" + r.treasure.kind + ", id:" + r.treasure.id + ", num:" + r.treasure.num);
                            } else {
                                userdata.items.addItem(r.treasure);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("writeGameReward DuelReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                        }
                    }
                    userdata.duel.wincash += r.betmoney;

                    // With no weapon equipped or the duel weapon equipped, equipped-weapon wear
                    // applies; otherwise the used weapon is taken from inventory kind 7.
                    if (userdata.info.weapon == 0 || userdata.info.weapon == r.wpid) {
                        userdata.decWeapon(r.wpused);
                    } else {
                        userdata.decItems(7, r.wpid, r.wpused);
                    }

                    StyleData sd = set.getStyle(ui.style);
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    if (!r.allsameaddr) {
                        if (r.type == 2) {
                            // Type-2 duels are logged with bit 8 added to the win code.
                            int tempwin = r.win | 8;
                            userdata.duel.addLog(r.uid, tempwin, r.cls);
                        } else {
                            userdata.duel.addLog(r.uid, r.win, r.cls);
                        }
                    }
                    userdata.duel.rating += r.getrating;
                    userdata.duel.cls = r.newclass;
                    if (r.type == 2) {
                        // Weekly type-2 games are capped at 100.
                        userdata.duel.weeklygames++;
                        if (userdata.duel.weeklygames > 100) {
                            userdata.duel.weeklygames = 100;
                        }
                    }
                    if (r.challenger) {
                        userdata.duel.challengenum++;
                    }
                    if (r.betmoney != 0) {
                        userdata.duel.betgames++;
                        if (r.win == 1) {
                            userdata.duel.betwin++;
                        }
                    }

                    updates.add(ui);
                    updates.add(userdata.items);
                    updates.add(userdata.rec);
                    updates.add(userdata.duel);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }
                        if (c.checkFail(q.fail)) {
                            continue;
                        }

						int progress = c.progress;
						if(progress < q.ordernum && q.type == 12 && q.algo == 1){
                            QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(	q.algo);
                            if(comp != null){
                                progress = Math.min(comp.completeOrder(null, entryid, q, progress, null, o), q.ordernum);
                                c.setProgress(progress);
                            }
                        }
					}
					updates.add(userdata.quest);
                    String subinfo = "";
                    switch (r.win) {
                        case 0:
                            subinfo = "l";
                            break;
                        case 1:
                            subinfo = "w";
                            break;
                        case 2:
                            subinfo = "d";
                            break;
                    }
                    subinfo = subinfo + r.uid;
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "duel" + (r.type == 2 ? "o" : "f"), subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.treasure != null) {
                        ulog.setItems(new UserItems.Item[]{r.treasure}, 0, 1, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    // A parked duel returns the live userdata without pushing or persisting.
                    if (!send) {
                        return userdata;
                    }
                } else {
                    return null;
                }

                towrite = (UserData) userdata.clone();
            }

            // Accessory potential experience grows for every reward type except training-mode
            // tournaments.
            if (set.accs_potential && userdata.info.accs != 0) {
                boolean trainingmode = false;
                if (o instanceof TournamentReward) {
                    trainingmode = set.getTournament(((TournamentReward) o).tourid).trainingmode;
                }
                if (o instanceof TeamStreetfightReward) {
                    trainingmode = set.getTournament(((TeamStreetfightReward) o).tourid).trainingmode;
                }
                if (!trainingmode) {
                    ItemAdditionalData iad = userdata.items.getItemAdditionalData();
                    iad.addPotentialExp(userdata.info.accs);
                }
            }
        }
        if (set.useaccslog) {
            boolean trainingmode = false;
            if (o instanceof TournamentReward) {
                trainingmode = set.getTournament(((TournamentReward) o).tourid).trainingmode;
            }
            if (o instanceof TeamStreetfightReward) {
                trainingmode = set.getTournament(((TeamStreetfightReward) o).tourid).trainingmode;
            }
            if (!trainingmode) {
                System.out.println("use accs mode:" + o.getClass() + " accs:" + userdata.info.accs + " userid=" + userdata.userid);
            }
        }

        // updates is pushed only when sending; the snapshot is written whenever sending or when
        // real money changed.
        if (send || write) {
            if (updates.size() > 0 && send) {
                try {
                    term.onewayCommand(null, "update_userdata", updates.toArray());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            try {
                ch.writeUserData_Oneway(towrite, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return o;
    }

/**
 * Returns null when there are no drop results, no tables, or more results than tables. Parameter
 * 14 keeps one triple per table, taken from entries 1 to 3 of each result; an older single int[]
 * value goes to slot 0. Example: 3 tables and result 1 = {x, 7, 8, 9} stores {7, 8, 9} in slot 1.
 * The parameter is rewritten only when some table updated.
 */
private UserItems updateRandomDropInfo(UserItems ui,int[][] randiteminfo){
		RandomTreasure[] rt = GameSetting.getSetting().getRandomTreasure();
		if(randiteminfo == null || rt==null || rt.length<=0 || randiteminfo.length<=0 || randiteminfo.length>rt.length)
				return null;
		
		Object o = ui.getParam(14);
		
		int[][] prm = new int[rt.length][3];
		
		if(o!=null)
			if(o instanceof int [][]){
				int[][] iaa = (int[][])o;
				int len = prm.length>iaa.length ? iaa.length : prm.length;
				System.arraycopy(iaa,0,prm,0,len);
			}else if(o instanceof int[]){
				prm[0] = (int[])o;
			}
		
		boolean pi = false;
		for(int i=0;i<randiteminfo.length;i++){
				if(rt[i] == null|| randiteminfo[i]==null)
					continue;
				
					pi = true;
					ui = rt[i].updateDropInfo( ui , randiteminfo[i] );
					prm[i] = new int[]{randiteminfo[i][1],randiteminfo[i][2],randiteminfo[i][3] };
				}
		
				if(pi)	
					ui.putParam(14, prm);
				
	
		return ui;
}

/**
 * Same as the tournament version, with guardian tables and parameter 16.
 */
private UserItems updateRandomGuardianDropInfo(UserItems ui,int[][] randiteminfo){
	RandomGuardianTreasure[] rt = GameSetting.getSetting().getRandomGuardianTreasure();
	if(randiteminfo == null || rt==null || rt.length<=0 || randiteminfo.length<=0 || randiteminfo.length>rt.length)
			return null;
	
	Object o = ui.getParam(16);
	
	int[][] prm = new int[rt.length][3];
	
	if(o!=null)
		if(o instanceof int [][]){
			int[][] iaa = (int[][])o;
			int len = prm.length>iaa.length ? iaa.length : prm.length;
			System.arraycopy(iaa,0,prm,0,len);
		}else if(o instanceof int[]){
			prm[0] = (int[])o;
		}
	
	boolean pi = false;
	for(int i=0;i<randiteminfo.length;i++){
			if(rt[i] == null|| randiteminfo[i]==null)
				continue;
			
				pi = true;
				ui = rt[i].updateDropInfo( ui , randiteminfo[i] );
				prm[i] = new int[]{randiteminfo[i][1],randiteminfo[i][2],randiteminfo[i][3] };
			}
	
			if(pi)	
				ui.putParam(16, prm);
			

	return ui;
}

/**
 * Writes the guardian log: base score and money, for kind 6 or time attack episodes an "M(room,
 * count)" string counting this user's kills among the first enemynum entries, then tickets and the
 * escape item as used, and won and got items. Dungeon purchases get their own "buy"/"d" log and
 * purchase logs; random drops get "rndt" logs.
 */
private void writeGuardianLog(GuardianReward r){
	int oldfrm = userdata.items.getFreeRealMoney();
	UserLog ulog = new UserLog(ch.chid,userdata.userid,"guardian",Integer.toString(r.playepisodeid));
	ulog.setRecord(userdata,r.getscore +r.bonus,r.gamemoney,0,0);
	
	GameSetting set = GameSetting.getSetting();
	GuardianData gd = set.getGuardian();

	if(gd.getEpisode(r.playepisodeid).kind==6 || gd.getEpisode(r.playepisodeid).isDungeonTimeAttack()){
		int my=0;
		for(int i=0;i<r.enemynum;i++)
			if(r.busteruid[i]==userdata.info.useridhash){
				my++;
			}
				StringBuffer sb = new StringBuffer();
				sb.append('M').append('(').append(r.roomid).append(',').append(my).append(')');
				
				ulog.setItemsString(sb.toString());
	}
	
	if(r.wpused > 0)
		ulog.decWeapon(userdata.info.weapon,r.wpused,userdata);
	
	if(r.masterid == entryid){//マスタへの処理
		//continueの処理
		if(!r.realtimeuseticket && r.continueCount > 0){
			UserItems.Item ticket = new UserItems.Item((byte)15,23);
        	ticket.num = (short)r.continueCount;
			ulog.setItems(new UserItems.Item[]{ticket},0,1,true,userdata);
		}
		
		//クリア
		if(r.clear){
				DungeonData dd = gd.getDungeonData(r.playepisodeid);

				// Same escape-item rule as in writeGameReward, so the log matches what was
				// consumed.
				if(dd!=null && dd.floor!=null && (dd.floor[r.floor].info & 0x80)==0 && (r.playepisodeid!=231 || r.floor<dd.getLastFloor()) ){
					ulog.setItems(new UserItems.Item[]{DungeonData.getEscapeItem()},0,1,true,userdata);
        		}
		}
	}
	
	if(r.startLvTix > 0){
		UserItems.Item ticket = new UserItems.Item((byte)15,r.startLvTix);
		ulog.setItems(new UserItems.Item[]{ticket},0,1,true,userdata);
	}
	
	if(r.winitems != null)
		ulog.setItems(r.winitems,0,4,false,userdata);
	
	if(r.getitems != null) 
		ulog.setItems(r.getitems,0,4,false,userdata);
		
	ch.proc.getLogStorage().writeUserLog(ulog);
	
	writeDividedItemsLog(r.winitems, 4, "guardian", Integer.toString(r.playepisodeid), false);
	writeDividedItemsLog(r.getitems, 4, "guardian", Integer.toString(r.playepisodeid), false);
	
	//ダンジョン内アイテム
if(r.dungeonItems != null){
	
	DungeonItemManager dim = r.dungeonItems;
	writeDividedItemsLog(dim.getUsedWeapon(), 0, "guardian", Integer.toString(r.playepisodeid), true);
	
	ArrayList buy = dim.getBuyItems();
	if(buy!=null && buy.size() > 0){
		ulog = new UserLog(ch.chid,userdata.userid,"buy","d").setRecord(userdata,0,dim.getChangedGM(),dim.getChangedRM(),oldfrm);
		ulog.setItems(buy,0,4,false,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		
		//書き出し
		writeDividedItemsLog(buy, 4, "buy", "d", false);
		
		//購入ログ
		PurchaseLog[] plog = new PurchaseLog[buy.size()];
		for(int l=0;l<plog.length;l++){
			UserItems.Item si = (UserItems.Item)buy.get(l);
			int gm=0,rm=0;
				
			// gettype 6 marks a game-money purchase and 7 a real-money one, the same values
			// buyItems assigns.
			switch(si.gettype){
				case 6:
					gm = si.price;
					break;
				case 7:
					rm = si.price;
					break;
			}
			
			plog[l] = new PurchaseLog(ch.chid,userdata.userid, userdata.items
					, 11
					, si, si.num, gm, rm, 0,oldfrm);
		}
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
	}
}


UserItems.TerminableItem[] grt = RandomGuardianTreasure.getRandomTreasureItems(r.randiteminfo);
if(grt != null){//ランダムドロップ
	UserLog ul = new UserLog(ch.chid,userdata.userid,"guardian","rndt").setRecord(userdata,0,0,0,0).setItems(grt,0,4,false,userdata);
	ch.proc.getLogStorage().writeUserLog(ul);
	writeDividedItemsLog(grt, 4, "guardian", "rndt", false);
}

if(r.randiteminfo2 != null){
	if(r.randiteminfo2[0] == 1){
		UserItems.TerminableItem[] t = set.getRandomTreasure2().getGuardianTreasure(r.randiteminfo2[5],r.randiteminfo2[1]-1);
		UserLog ul = new UserLog(ch.chid,userdata.userid,"guardian","rndt2").setRecord(userdata,0,0,0,0).setItems(t,0,4,false,userdata);
		ch.proc.getLogStorage().writeUserLog(ul);
		writeDividedItemsLog(t, 4, "guardian", "rndt2", false);
	}
}

}

/**
 * Tells the client which calendar action a reward counts as: 2 tournament or team fight, 4 duel, 8
 * guardian, 16 street fight; united fights send nothing.
 */
private void updateCalendarFlag(Object rec){
	 
	try{
	if (rec instanceof TournamentReward || rec instanceof TeamStreetfightReward) {
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(2)});
	}else if(rec instanceof DuelReward)
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(4)});
	else if(rec instanceof GuardianReward)
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(8)});
	else if(rec instanceof StreetfightReward){
		StreetfightReward sr = (StreetfightReward)rec;
		
		if(!(GameSetting.getSetting().getLounge(sr.loungeid) instanceof UnitedfightData))
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(16)});
	}
	
	}catch(java.io.IOException ioe){
		System.out.println("updateCalenderFlag:"+ioe);
	}

}

/**
 * When the style changes mid street fight, the whole reward is settled first; when only the weapon
 * changes and wear occurred, only the wear is applied and logged. Score is kept, and the new info
 * goes through writeUserDataElementFromUser, whose non-null answer, rolled-back old info included,
 * is pushed and persisted.
 */
public UserInfo streetfightChangeEquipment(final StreetfightReward reward,final UserInfo newui){
	ArrayList ret = new ArrayList();
	
	UserData towrite = null;
	
	synchronized(this){
		
		if(reward != null){
			if(newui.style != userdata.info.style)
				writeGameReward(reward);
			else if(userdata.info.weapon!=0 && newui.weapon != userdata.info.weapon && reward.wpused > 0){
				userdata.decWeapon(reward.wpused);
				ret.add(userdata.items);
				
					String act;
					if(GameSetting.getSetting().getLounge(reward.loungeid) instanceof UnitedfightData)act = "unitedf";
					else act = "street";
					UserLog ulog = new UserLog(ch.chid,userdata.userid,act,Integer.toString(reward.loungeid))
						.decWeapon(userdata.info.weapon,reward.wpused,userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
		}
		
		newui.score = userdata.info.score;//スコアはそのまま
		
		if(writeUserDataElementFromUser(newui)!=null){//更新ありの場合
			ret.add(userdata.info);
			towrite = (UserData)userdata.clone();
		}
		
	}
	
	if(ret.size() > 0){
		try{	
			term.onewayCommand(null,"update_userdata",ret.toArray());
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	if(towrite != null){
		try{	
			ch.writeUserData_Oneway(towrite,false);
		}catch(Exception ex){
			ex.printStackTrace();//DB error
		}
		return towrite.info;
	}
	return null;
}


/**
 * The parameter, not the cached hash, is sent; failures are printed and not thrown.
 */
public void updateFirstLoginTime(int uidhash) throws AmpedException{
	DatabaseConnector c = ch.proc.getUserDatabaseConnector();
	try{
		c.command("update_first_logintime",new int[]{uidhash} );
	}catch(Exception ex){
		ex.printStackTrace();
	}
}

/**
 * argがInttable or UserInfo
 */
public Object makeCharacter(Object arg)throws Exception{

	GameSetting gs = GameSetting.getSetting();
	
	int[] skins = (int[])null;
	int areahash = 0;
	UserInfo _ui;
	
	if(arg instanceof Inttable){
		Inttable arglist = (Inttable)arg;
		_ui = (UserInfo)arglist.get(0);
		
		if(arglist.get(1)!=null){
			int[] skinids = (int[])arglist.get(1);
			
			//check
			if(!gs.initskin.cheatCheck(_ui.skin,skinids)){
				throw new AmpedException(240);
			}
			skins = gs.initskin.encodeIDs(skinids);
		}
		
		if(arglist.get(2) != null){
			areahash = (Integer)arglist.get(2);
			String area = gs.getFlag(areahash);
			if(area==null || area.isEmpty())
				areahash = "etc".hashCode();
		}
	}else{
		_ui = (UserInfo)arg;
	}
	
	UserInfo ui;

	int uid = RaldelinUtil.getNameHash(userdata.userid);

	if( ((Number)( ch.proc.getUserDatabaseConnector().command("checkname",new Object[]{new Integer(uid),_ui.name}) )).intValue() != 0 ){
		throw new AmpedException(38);
	}
	
	synchronized(this){
		ui = userdata.info = new UserInfo();
	
		ui.useridhash = uid;
		ui.name = _ui.name;
		ui.style = _ui.style;
		ui.head = _ui.head;
		ui.face = _ui.face;
		ui.body = _ui.body;
		// The client's skin is kept only when skin ids came with it.
		if(skins!=null)
			ui.skin = _ui.skin;
		
		userdata.addEquipItems();
		userdata.firstlogin = false;
		
		if(skins!=null)
			userdata.addInitialSkinItems(skins);
		
		if(areahash != 0){
			userdata.areahash = areahash;
		}
		
	}
	
	UserData d = getUserData();
	DatabaseConnector udb = ch.proc.getUserDatabaseConnector();
		//ユーザーデータ保存.
		udb.command("write",new Object[]{new Integer(ui.useridhash) , d,new Integer(1) } );
	
	return ui;
	
}

/**
 * Rebuilds the character in place: appearance from the client, accessory cleared, items reset to
 * the initial set plus equipment and skins. Only an area change writes the database here, and it
 * then pushes the whole user data; otherwise only info and items are pushed.
 */
public Object remakeCharacter(Object arg)throws Exception{
	
	GameSetting gs = GameSetting.getSetting();
	
	int[] skins = (int[])null;
	int areahash = 0;
	UserInfo _ui;
	boolean fullupdate = false;
	
	if(arg instanceof Inttable){
		Inttable arglist = (Inttable)arg;
		_ui = (UserInfo)arglist.get(0);
		
		if(arglist.get(1)!=null){
			int[] skinids = (int[])arglist.get(1);
			
			//check
			if(!gs.initskin.cheatCheck(_ui.skin,skinids)){
				throw new AmpedException(240);
			}
			skins = gs.initskin.encodeIDs(skinids);
		}
		
		if(arglist.get(2) != null){
			areahash = (Integer)arglist.get(2);
			String area = gs.getFlag(areahash);
			if(area==null || area.isEmpty())
				areahash = "etc".hashCode();
		}
	}else{
		_ui = (UserInfo)arg;
	}

	int uid = RaldelinUtil.getNameHash(userdata.userid);

	if( ((Number)( ch.proc.getUserDatabaseConnector().command("checkname",new Object[]{new Integer(uid),_ui.name}) )).intValue() != 0 ){
		throw new AmpedException(38);
	}

	UserInfo ui = new UserInfo();
	
	synchronized(this){
		userdata.info.name = _ui.name;
		userdata.info.style = _ui.style;
		userdata.info.head = _ui.head;
		userdata.info.face = _ui.face;
		userdata.info.body = _ui.body;
		if(skins !=null) userdata.info.skin = _ui.skin;
		
		userdata.info.accs = 0;

		ui.set(userdata.info);
		
		userdata.items = gs.getInitialItems();
		userdata.addEquipItems();
		
		if(skins!=null)//スキンがある場合
			userdata.addInitialSkinItems(skins);
		
		if(areahash != 0 && userdata.areahash != areahash){
			userdata.areahash = areahash;
			//ユーザーデータを書き込み、フルアップデートする.
			DatabaseConnector udb = ch.proc.getUserDatabaseConnector();
			udb.command("write",new Object[]{new Integer(ui.useridhash) , getUserData(),new Integer(1) } );
			fullupdate = true;
		}
		
	}
	
	//アイテム情報を更新.
	synchronized(this){
		try{
			
			if(fullupdate){
				term.onewayCommand(null,"update_userdata",userdata);
			}else{
				term.onewayCommand(null,"update_userdata",userdata.info);
				term.onewayCommand(null,"update_userdata",userdata.items);
			}
			
		}catch(IOException ioe){}
	}
	
	return ui;
}	

/**
 * With no argument or a zero first argument, asks the database for charged real money (5-minute
 * wait), applies balance, VIP points and level, and logs the gain. Then, with new medals on,
 * converts 20 VIP points into one item 15/42 and one item 15/1 into five, capped at 999. Example:
 * 0 new, 45 points, 2 old gives 2 new and 5 points, then 10 more with the old ones removed: 12 in
 * all.
 */
public Object chargeRM(Object arg)throws Exception{
	
	int oldrm,oldfrm;
	synchronized(this){
		oldrm = userdata.items.getRealMoney();
		oldfrm = userdata.items.getFreeRealMoney();
	}
	
	RMChargeInfo ret=null;
	
	if(RaldelinUtil.argc(arg)<1 || RaldelinUtil.argi(arg,0)==0){;
		try{
			DatabaseConnector con = ch.proc.getUserDatabaseConnector();
			
			ret = (RMChargeInfo)con.command("rmcharge"
				, new Integer(getUserIDHash())
				, 300000);
			
			if(ret != null){
				int rm,vippt;//ログ用
				//更新
				synchronized(this){
					UserItems items = userdata.items;
					items.setRealMoney(ret.rm,true);
					items.setVIPPoint(ret.vippoint);
					items.setVIPLevel(ret.viplv);

					//ガチャ価格制限フラグ
					if(GameSetting.getSetting().restrictiongacharmchargeprice !=0 && ret.restrictiongachaprice)
						items.putParam(17, Boolean.TRUE);  
					
					rm = userdata.items.getRealMoney();
					vippt = userdata.items.getVIPPoint();
				}
				ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid,userdata.userid,"rmgain",rm+","+vippt)
					.setRecord(userdata,0,0,rm-oldrm,oldfrm) );
			}
			
		}catch(Exception ex){
			System.out.println("RM Charge Check failed ... (uid:"+userdata.userid+", eid:"+entryid+", name:"+userdata.info.name+")");
			ex.printStackTrace();
			throw ex;
		}
	}
	
	GameSetting set = GameSetting.getSetting();
	
	if(set.new_medal && !set.disablegetnewmedal){
		
		synchronized(this){
			
			UserItems items = userdata.items;
			UserItems.Item oldmedal = items.getItem(15,1);
			int vippt = items.getVIPPoint();

			if(vippt >= 20 || (oldmedal!=null && oldmedal.num>0) ){
			
				UserItems.Item newmedal = items.getItem(15,42);
				if(newmedal==null){
					UserItems.Item i = new UserItems.Item((byte)15,42);
					i.gettype = 1;
					i.num = 0;
					items.addItem(i);
					newmedal = items.getItem(15,42);
				}
				
				// Room left under the 999 cap. Example: holding 990 with 250 points gives limit 9,
				// so 9 are converted, 70 points remain and the old-medal step is skipped.
				int limit = 999-newmedal.num;//999-現在数
				
				int num,getnum=0;
				if(limit>0 && vippt>=20){
					num = Math.min(limit, vippt / 20);
					newmedal.num += num;
					limit -= num;
					getnum += num;
					vippt -= num*20;
					userdata.items.setVIPPoint(vippt);
				}
				
				if(limit>4 && (oldmedal!=null && oldmedal.num>0)){
					// Old medals convert only in whole fives within the remaining room. Example:
					// limit 12 and 4 old medals convert 2 of them into 10.
					num = Math.min(limit/5, oldmedal.num)*5;
					newmedal.num += num;
					limit -= num;
					getnum +=num;
					oldmedal.num -= num / 5;
					if(oldmedal.num<=0)items.removeItemFromList(oldmedal);
				}

				//返す情報
				if(ret == null)ret = new RMChargeInfo(0,items.getRealMoney(),0,vippt,items.getVIPLevel(),0,0,false);
				ret.coinget = getnum;
				// Stock still convertible: old medals times five plus whole twenties of remaining
				// points.
				ret.coinstock = (oldmedal==null? 0 : oldmedal.num*5) + vippt/20;
				
				//保存
				ch.writeUserData_Oneway(userdata,true);
				try{	
					term.onewayCommand(null,"update_userdata",new Object[]{items});
				}catch(IOException ioe){ ioe.printStackTrace(); }
				
				UserLog ulog = new UserLog(ch.chid,userdata.userid,"coinget",ret.coinstock+"").setRecord(userdata,0,0,0,0);
				ulog.setItems(new UserItems.Item[]{new UserItems.Item((byte)15,42,ret.coinget,0,0L,0)},0,1,false,userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
		}
	}
	
	return ret;
}

/**
 * Reports from the database whether a charge is waiting; false when the argument says to skip.
 */
public Object checkRMCharge(Object arg)throws Exception{
	Boolean ret=false;
	
	if(RaldelinUtil.argc(arg)<1 || RaldelinUtil.argi(arg,0)==0){;
		try{
			DatabaseConnector con = ch.proc.getUserDatabaseConnector();
			
			ret = (Boolean)con.command("rmcharge_check"
				, new Integer(getUserIDHash())
				, 300000);
			
		}catch(Exception ex){
			System.out.println("RM Charge Check failed ... (uid:"+userdata.userid+", eid:"+entryid+", name:"+userdata.info.name+")");
			ex.printStackTrace();
			throw ex;
		}
	}
	return ret;
}
  
  /**
   * Same flow as chargeRM, using the "rmcharge_charge" command.
   */
  public Object chargeRMCharge(Object arg) throws Exception{
    
    int oldrm, oldfrm;
    
    synchronized(this){
      oldrm = userdata.items.getRealMoney();
      oldfrm = userdata.items.getFreeRealMoney();
    }
    
    RMChargeInfo ret = null;
    
    if(RaldelinUtil.argc(arg) < 1 || RaldelinUtil.argi(arg, 0) == 0)
    try{
      ret = (RMChargeInfo)ch.proc.getUserDatabaseConnector().command("rmcharge_charge", new Integer(getUserIDHash()), 300000);
      if(ret != null){
        int rm, vippt;
        synchronized(this){
          UserItems items = userdata.items;
          items.setRealMoney(ret.rm, true);
          items.setVIPPoint(ret.vippoint);
          items.setVIPLevel(ret.viplv);
          
          if(GameSetting.getSetting().restrictiongacharmchargeprice != 0 && ret.restrictiongachaprice)
            items.putParam(17, true);
          
          rm = userdata.items.getRealMoney();
          vippt = userdata.items.getVIPPoint();
        }
        
        ch.proc.getLogStorage().writeUserLog(
          new UserLog(ch.chid, userdata.userid, "rmgain", rm + "," + vippt).setRecord(userdata,0,0,rm - oldrm,oldfrm)
        );
      }
    }catch(Exception ex){
      System.out.println("RM Charge Check failed ... (uid:" + userdata.userid + ", eid:" + entryid + ", name:" +userdata.info.name+ ")");
      ex.printStackTrace();
      throw ex;
    }
    
    GameSetting set = GameSetting.getSetting();
    
    // Convert VIP points and old medals into new medals
    if(set.new_medal && !set.disablegetnewmedal)
    synchronized(this){
      UserItems items = userdata.items;
      UserItems.Item oldmedal = items.getItem(15, 1);
      int vippt = items.getVIPPoint();
      if(vippt >= 20 || oldmedal != null && oldmedal.num > 0){
        UserItems.Item newmedal = items.getItem(15, 42);
        if(newmedal == null){
          UserItems.Item i = new UserItems.Item((byte)15, 42);
          i.gettype = 1;
          i.num = 0;
          items.addItem(i);
          newmedal = items.getItem(15, 42);
        }
        int limit = 999 - newmedal.num;
        int getnum = 0;
        // 20 VIP points make one new medal
        if(limit > 0 && vippt >= 20){
          int num = Math.min(limit, vippt / 20);
          newmedal.num += num;
          limit -= num;
          getnum += num;
          vippt -= num * 20;
          userdata.items.setVIPPoint(vippt);
        }
        // One old medal makes five new medals
        if(limit > 4 && oldmedal != null && oldmedal.num > 0){
          int num = Math.min(limit/5, oldmedal.num) * 5;
          newmedal.num += num;
          limit -= num;
          getnum += num;
          oldmedal.num -= num/5;
          if(oldmedal.num <= 0)
            items.removeItemFromList(oldmedal);
        }
        if(ret == null){
          ret = new RMChargeInfo(0, items.getRealMoney(), 0, vippt, items.getVIPLevel(), 0, 0, false);
        }
        ret.coinget = getnum;
        ret.coinstock = (oldmedal==null?0:oldmedal.num*5) + vippt/20;
        ch.writeUserData_Oneway(userdata, true);
        try{term.onewayCommand(null, "update_userdata", new Object[]{items});}catch(IOException ioe){ioe.printStackTrace();}
        
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "coinget", ret.coinstock + "").setRecord(userdata, 0, 0, 0, 0);
        ulog.setItems(new UserItems.Item[]{new UserItems.Item((byte)15, 42, ret.coinget, 0, 0L, 0)}, 0, 1, false, userdata);
        ch.proc.getLogStorage().writeUserLog(ulog);
      }
    }
    
    return ret;
  }
  
  /**
   * Refreshes real money from the database; -1 means no value and an equal value changes nothing.
   * Returns the raw database value.
   */
  public Object getRM() throws Exception{
    
    int oldrm;
    
    synchronized(this){
      oldrm = userdata.items.getRealMoney();
    }
    
    Object ret = null;
    
    try{
      ret = (Integer)ch.proc.getUserDatabaseConnector().command("getrm", new Integer(getUserIDHash()), 300000);
      
      if(ret instanceof Integer){
        int rm = ((Integer)ret).intValue();
        
        if(rm != -1 && rm != oldrm){
          synchronized(this){
            UserItems items = userdata.items;
            items.setRealMoney(rm, true);
            rm = userdata.items.getRealMoney();
          }
          
          ch.proc.getLogStorage().writeUserLog(
            new UserLog(ch.chid, userdata.userid, "getrm", rm + "," + oldrm)
          );
        }
      }
      
      return ret;
    }catch(Exception ex){
      System.out.println("RM Get failed ... (uid:" + userdata.userid + ", eid:" + entryid + ", name:" +userdata.info.name+ ")");
      ex.printStackTrace();
      throw ex;
    }
  }
  
  /**
   * The channel is told only on a real change, and outside the lock.
   */
  public void processChangeCondition(byte c){
    synchronized(this){
      if(userdata.info.condition == c)
        return;
      userdata.info.condition = c;
    }
    ch.userConditionChanged(this, getEntryID(), c);
  }
  
  /**
   * Needs at least one item 15/32, which is consumed after the broadcast; items are returned
   * either way so the client refreshes its count.
   */
  public Object processChat(Object a){
    synchronized(this){
      if(userdata.items.hasItems(15, 32) <= 0)
        return userdata.items;
    }
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 5;
    msg.msg = (String)a;
    
    ch.broadcastChatMessage(msg);
    
    synchronized(this){
      userdata.items.removeItem(15, 32, 1);
    }
    return userdata.items;
  }
  
  public void processTell(int eid, String s){
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 10;
    msg.msg = s;
    ch.proc.sendToPlayer(eid, getUserInfo().useridhash, msg);
  }
  
  /**
   * Empty slots (0) and the speaker are skipped; delivery errors are ignored per member.
   */
  public void processPartyTell(String s){
    PartyInfo pi = ch.partymanager.getPartyInfo(userdata.info.partyid);
    if(pi == null) return;
    
    ChatMessage msg = new ChatMessage();
    msg.speaker = entryid;
    msg.type = 4;
    msg.msg = s;
    
    for(int i = 0; i < pi.num; i++){
      int eid = pi.memberAt(i);
      if(eid == 0 || eid == entryid) continue;
      ChannelServerEntry e = ch.getEntry(eid);
      if(e != null) try{
        e.term.onewayCommand(null, "partytell", msg);
      }catch(Exception e2){}
    }
  }
  
  /**
   * The speaker must be a guild member, and only listed members are messaged. Those found on this
   * channel get it directly; if fewer than listed were found, a copy carrying guild, hash and name
   * (speaker -1) goes to every other channel. Example: 3 members listed, 2 here, so the broadcast
   * is sent.
   */
  public void processGuildTell(int uid[], String s) throws Exception{
    GuildData gd = (GuildData)getGuildData();
    if(gd == null) return;
    int mem[] = gd.toGuildInfo().members;
    int memsize = mem.length;
    int i;
    for(i = 0; i < memsize; i++)
      if(mem[i] == uidhash) break;
    if(i >= memsize) return;
    
    ChatMessage mychmsg = new ChatMessage();
    mychmsg.speaker = entryid;
    mychmsg.type = 2;
    mychmsg.msg = s;
    
    int c = 0;
    fo:for(int l = 0; l < uid.length; l++){
      for(i = 0; i < memsize; i++)
        if(mem[i] == uid[l]) break;
      if(i >= memsize) continue fo;
      ChannelServerEntry e = ch.getEntryByUserID(uid[l]);
      if(e != null){
        c++;
        try{
          ch.proc.sendToPlayer(e.getEntryID(), userdata.info.useridhash, mychmsg);
        }catch(Exception e2){}
      }
    }
    
    // Members not found on this channel are reached through the other channels
    if(c < uid.length){
      ChatMessage othchmsg = new ChatMessage();
      othchmsg.speaker = -1;
      othchmsg.type = 2;
      othchmsg.msg = s;
      othchmsg.guild = userdata.info.guild;
      othchmsg.uidhash = uidhash;
      othchmsg.name = userdata.info.name;
      ch.proc.processAllChChat(ch.chid, null, othchmsg);
      ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, othchmsg));
    }
  }
  
  /**
   * Needs item 15/33, consumed after sending; local receivers get the speaker's entry id, other
   * channels get speaker -1 plus hash and name.
   */
  public Object processAllChChat(Object a){
    synchronized(this){
      if(userdata.items.hasItems(15, 33) <= 0)
        return userdata.items;
    }
    
    ChatMessage myChMsg = new ChatMessage();
    myChMsg.speaker = entryid;
    myChMsg.type = 6;
    myChMsg.msg = (String)a;
    
    ChatMessage otherChMsg = new ChatMessage();
    otherChMsg.speaker = -1;
    otherChMsg.type = 6;
    otherChMsg.msg = (String)a;
    otherChMsg.uidhash = userdata.info.useridhash;
    otherChMsg.name = userdata.info.name;
    
    ch.proc.processAllChChat(ch.chid, myChMsg, otherChMsg);
    ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, otherChMsg));
    
    synchronized(this){
      userdata.items.removeItem(15, 33, 1);
    }
    return userdata.items;
  }
  
  /**
   * GMs and assistants broadcast with no item; others get their items back and nothing is sent.
   */
  public Object processGMAllChChat(Object a){
    if(!userdata.info.isGM() && !userdata.info.isGMAssistant()) return userdata.items;
    
    ChatMessage myChMsg = new ChatMessage();
    myChMsg.speaker = entryid;
    myChMsg.type = 7;
    myChMsg.msg = (String)a;
    
    ChatMessage otherChMsg = new ChatMessage();
    otherChMsg.speaker = -1;
    otherChMsg.type = 7;
    otherChMsg.msg = (String)a;
    otherChMsg.uidhash = userdata.info.useridhash;
    otherChMsg.name = userdata.info.name;
    
    ch.proc.processAllChChat(ch.chid, myChMsg, otherChMsg);
    ch.proc.sendBroadcast(new BroadcastMessage(14, ch.chid, otherChMsg));
    
    return userdata.items;
  }
  
  public void processNotReplyable(Object arg){
    int eid = RaldelinUtil.argi(arg, 0);
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe != null){
      try{fe.term.onewayCommand(null, "non_replyable", new int[]{entryid, RaldelinUtil.argi(arg, 1)});}catch(IOException e){}
    }
  }
  
  /**
   * Creates the duel room and tells both sides. With a bet, self pays half and the opponent gains
   * half. Example: bet 1000 takes 500 from self and gives 500 to the opponent. An I/O failure
   * returns false, possibly after one side was told.
   */
  public boolean startDuel(int self, int opponent, int bet, int[] rematchid, int type, int[] randequip) throws AmpedException{
    try{
      ChannelServerEntry op = ch.getEntry(opponent);
      ChannelServerEntry se = ch.getEntry(self);
      if(se == null || op == null) return false;
      
      GameRoomInfo gri = ch.createDuelGame(bet, self, rematchid, type, randequip);
      if(gri == null) return false;
      
      gri.members = new int[]{op.getEntryID(), se.getEntryID()};
      
      synchronized(se){
        se.term.onewayCommand(null, "duel_start", new Object[]{gri, opponent, bet});
        if(bet > 0) se.getUserData().items.addGameMoney(-bet/2);
      }
      synchronized(op){
        op.term.onewayCommand(null, "duel_start", new Object[]{gri, self, bet});
        if(bet > 0) op.getUserData().items.addGameMoney(bet/2);
      }
      
      ch.duelmanager.battleStarted(gri);
      return true;
    }catch(IOException e){return false;}
  }
  
  public void requestChallenge(int opponent){
    synchronized(this){
      try{term.onewayCommand(null, "duel_accept", opponent);}catch(IOException e){e.printStackTrace();}
    }
  }
  
  public Object progressMyRoomRank(){
    GameSetting.getSetting().enabledChallengeRank();
    return null;
  }
  
  public synchronized Object getMyRoomSetting(){
    MyRoomData mrd = ch.proc.getMyRoomStorage().getMyRoomDataWithoutUserData(userdata).myroomdata;
    return mrd.setting;
  }
  
  public void updateUserData(Object o){
    synchronized(this){
      try{
        term.onewayCommand(null, "update_userdata", o);
      }catch(IOException ioe){ioe.printStackTrace();}
    }
  }
  
  /**
   * Returns 2 when the target is gone, 1 when already an enabled friend, 0 otherwise. A disabled
   * friend entry of ours whom the other side lists as friend is accepted at once and advances rank
   * progress 2; otherwise, or if that notice fails, an invitation is sent.
   */
  public Object inviteFriend(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
      return new Integer(2);
    }
    int uidhash = fe.getUserInfo().useridhash;
    UserRelations.Friend f = null;
    
    synchronized(this){
      UserRelations r = userdata.relations;
      int i = r.friendIndexOf(uidhash);
      if(i >= 0){
        f = r.friendAt(i);
        if(f.enabled) return new Integer(1);
      }
    }
    
    // The other side already lists us as a friend: accept right away
    if(f != null && fe.getUserData().relations.isFriend(userdata.info.useridhash))
    try{
      synchronized(this){
        term.onewayCommand(null, "friend_accepted", new Integer(uidhash));
        userdata.relations.addFriend(uidhash);
        
        UserRank ur = userdata.items.getUserRank(false);
        if(ur != null)
          ur.progress(2, userdata.relations.getFriendsNum());
      }
      return new Integer(0);
    }catch(IOException e){}
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "friend_invited", new Integer(entryid));}catch(IOException e){}
    }
    return new Integer(0);
  }
  
  /**
   * Adds each other as friends; the other side gets its relations pushed, and ours are stored
   * through "add_friend". A missing or gone entry yields an AmpedException as the return value,
   * not thrown.
   */
  public Object acceptFriend(int eid){
    int myuidhash = getUserInfo().useridhash;
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
    	return new AmpedException();
    }
    int fruidhash;
    synchronized(fe){
      fruidhash = fe.getUserInfo().useridhash;
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      
      UserData fud = fe.getUserData();
      fud.relations.addFriend(myuidhash);
      
      try{fe.term.onewayCommand(null, "friend_accepted", fud.relations);}catch(IOException e){}
    }
    
    synchronized(this){
      UserData ud = getUserData();
      ud.relations.addFriend(fruidhash);
      try{ch.proc.getUserDatabaseConnector().onewayCommand(null, "add_friend", new int[]{userdata.info.useridhash, fruidhash});}catch(Exception e){e.printStackTrace();}
      return ud.relations;
    }
  }
  
  public Object rejectFriend(int eid){
    int fruidhash = -1;
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null){
      return new Integer(2);
    }
    synchronized(fe){
      fruidhash = fe.getEntryID();
      if((fe.getEntryID()&0xFFFFFF) == 0)
        return new Integer(1);
      
      try{fe.term.onewayCommand(null, "friend_rejected", new Integer(getUserInfo().entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  /**
   * Drops the friend locally; with master set, the other user gets a mail whose presents are
   * "command remove_friend".
   */
  public Object removeFriend(int f_uidhash, boolean master) throws Exception{
    boolean removed;
    
    synchronized(this){
      UserRelations r = getUserData().relations;
      removed = r.removeFriend(f_uidhash);
    }
    
    if(master){
      System.out.println("removeFriend:" +removed+ ",  f_uidhash = " +f_uidhash);
      
      MailMessage mm = new MailMessage();
      mm.from = uidhash;
      mm.to = f_uidhash;
      mm.time = System.currentTimeMillis();
      mm.message = "remove_friend";
      mm.presents = "command remove_friend";
      try{
        ch.proc.getUserDatabaseConnector().command("sendmail", mm);
      }catch(Exception ex){ex.printStackTrace();}
    }
    
    return null;
  }
  
  /**
   * The channel keeps a clone of the relations for this user's my room, so later local changes do
   * not leak into it.
   */
  public Object addIgnore(int uidhash){
    UserRelations r;
    synchronized(this){
      r = getUserData().relations;
      r.addBlackList(uidhash);
      
      ch.setMyRoomOwnerRelations(userdata.info.useridhash, (UserRelations)r.clone());
    }
    
    return r;
  }
  
  public Object removeIgnore(int uidhash){
    UserRelations r;
    synchronized(this){
      r = getUserData().relations;
      r.removeBlackList(uidhash);
      
      ch.setMyRoomOwnerRelations(userdata.info.useridhash, (UserRelations)r.clone());
    }
    
    return r;
  }
  
  public Object inviteTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new Integer(2);
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "trade_invited", new Integer(entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  /**
   * Both entries start trading with fresh contexts; each gets the other's info and items, the
   * partner by push and this side as the return value.
   */
  public Object acceptTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new AmpedException();
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      
      try{fe.term.onewayCommand(null, "trade_start", new Object[]{getUserData().info, getUserData().items});}catch(IOException e){}
      fe.startTrade(this);
    }
    synchronized(this){
      startTrade(fe);
      return new Object[]{fe.getUserData().info, fe.getUserData().items};
    }
  }
  
  public Object rejectTrade(int eid){
    ChannelServerEntry fe = ch.getEntry(eid);
    if(fe == null) return new Integer(2);
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0)
        return new Integer(1);
      
      try{fe.term.onewayCommand(null, "trade_rejected", new Integer(getUserInfo().entryid));}catch(IOException e){}
      return new Integer(0);
    }
  }
  
  void startTrade(ChannelServerEntry e){
    tradinguser = e;
    tradectx = new TradeContext();
  }
  
  /**
   * Clears this side first, then tells the partner and clears theirs; returns null when no trade
   * was running.
   */
  public Object cancelTrade(){
    ChannelServerEntry fe = null;
    synchronized(this){
      fe = tradinguser;
      tradinguser = null;
      tradectx = null;
      if(fe == null) return null;
    }
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      try{fe.term.onewayCommand(null, "trade_canceled", null);}catch(IOException e){}
      fe.startTrade(null);
      return null;
    }
  }
  
  /**
   * A String is only forwarded; a Boolean sets this side's finish flag and completes the trade
   * once both agreed; a TradeContext copies the offer and clears both finish flags, so any change
   * needs both sides to agree again.
   */
  public Object updateTrade(Object o){
    ChannelServerEntry fe;
    TradeContext ftradectx;
    
    synchronized(this){
      if(tradinguser == null) return new AmpedException();
      fe = tradinguser;
      ftradectx = fe.tradectx;
    }
    
    if(o instanceof String){
      
    }else if(o instanceof Boolean){
      tradectx.finish = ((Boolean)o).booleanValue();
      if(checkFinishTrading()){
        finishTrading();
        return null;
      }
    }else if(o instanceof TradeContext){
      TradeContext t = (TradeContext)o;
      for(int i = 0; i < tradectx.item.length; i++)
        tradectx.item[i] = t.item[i];
      tradectx.gm = t.gm;
      tradectx.rm = t.rm;
      tradectx.finish = false;
      ftradectx.finish = false;
    }
    
    synchronized(fe){
      try{fe.term.onewayCommand(null, "trade_update", o);}catch(IOException e){}
    }
    
    return o;
  }
  
  /**
   * Completes only when both finish flags are set. Both inventories are cloned, offers removed and
   * the partner's added on the clones, and the clones replace the live items only when every step
   * succeeded; true is returned once both agreed.
   */
  public boolean checkFinishTrading(){
    TradeContext c1, c2;
    ChannelServerEntry fe;
    synchronized(this){
      c1 = tradectx;
      if(tradinguser == null) return false;
      fe = tradinguser;
    }
    UserItems i2;
    synchronized(fe){
      c2 = fe.tradectx;
      i2 = fe.getUserData().items;
    }
    if(c1.finish && c2.finish){
      // Both sides agreed: exchange the items on copies, then swap them in
      try{
        UserItems i1 = (UserItems)getUserData().items.clone();
        i2 = (UserItems)fe.getUserData().items.clone();
        
        _removeTradingItems(i1, c1);
        _removeTradingItems(i2, c2);
        _addTradingItems(i1, c2);
        _addTradingItems(i2, c1);
        
        synchronized(this){
          getUserData().items = i1;
        }
        synchronized(fe){
          fe.getUserData().items = i2;
        }
      }catch(Exception e){
        System.out.println("trade finish failed...");
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Clears the partner links on both sides and pushes each side its items.
   */
  private Object finishTrading(){
    ChannelServerEntry fe;
    synchronized(this){
      if(tradinguser == null) return new AmpedException();
      fe = tradinguser;
    }
    synchronized(this){
      try{
        tradinguser = null;
        term.onewayCommand(null, "trade_finished", null);
        term.onewayCommand(null, "update_userdata", userdata.items);
      }catch(IOException e){}
    }
    synchronized(fe){
      if((fe.getEntryID()&0xFFFFFF) == 0) return new AmpedException();
      try{
        fe.tradinguser = null;
        fe.term.onewayCommand(null, "trade_finished", null);
        fe.term.onewayCommand(null, "update_userdata", fe.userdata.items);
      }catch(IOException e){}
      return null;
    }
  }
  
  /**
   * Rejects a negative or unaffordable money offer and any offered item not held, so the whole
   * exchange aborts before money moves.
   */
  private void _removeTradingItems(UserItems i, TradeContext c){
    if(c.gm < 0)
      throw new RuntimeException("INVALID GAMEMONEY " + c.gm);
    if(i.getGameMoney() < c.gm)
      throw new RuntimeException("NOT ENOUGH GAMEMONEY " + i.getGameMoney() + " < " + c.gm);
    for(int l = 0; l < c.item.length; l++)
      if(c.item[l] != null)
        if(!i.removeItem(c.item[l]))
          throw new RuntimeException("TRADING ITEM NOT FOUND " + l);
    try{
      i.addGameMoney(-c.gm);
    }catch(Exception e){
      throw new RuntimeException(e.toString());
    }
  }
  
  private void _addTradingItems(UserItems i, TradeContext c) throws AmpedException{
    i.addGameMoney(c.gm);
    for(int l = 0; l < c.item.length; l++)
      if(c.item[l] != null)
        i.addItem(c.item[l]);
  }
	/**
	 * Returns 2 when the target is gone, 3 when already in a guild, 0 when invited.
	 */
	public Object inviteGuild(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		UserInfo fui=fe.getUserInfo();
		int uidhash=fui.useridhash;
		if(fui.guild!=0)return new Integer(3);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "guild_invited",new Integer(entryid));}catch(IOException e){}
		}
		return new Integer(0);
	}
	//returns {GuildData,UserInfo}
	public Object acceptGuild(int eid)throws Exception{
		int myuidhash=getUserInfo().useridhash;
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)throw new AmpedException();
		int fruidhash=fe.getUserInfo().useridhash;
		// operation 3: add member
		GuildData.Operation op=new GuildData.Operation(3,fe.getUserInfo().guild, fruidhash);
		op.arg=new Integer(myuidhash);
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		//add guild to myuserdata
		synchronized(this){
			UserInfo old=userdata.info.clone();
			userdata.info.guild=gd.id;
			ch.userInfoChanged(this,entryid,old.getDiff(userdata.info));
		}
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)
				return new AmpedException();
			try{fe.term.onewayCommand(null, "guild_accepted",new Object[]{new Integer(getEntryID()),gd});}
			catch(IOException e){}
		}
		ch.proc.getUserDatabaseConnector().onewayCommand(null,"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
		return new Object[]{gd,getUserInfo()};
	}
	public Object rejectGuild(int eid){
		int fruidhash=-1;
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			fruidhash=fe.getEntryID();
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null, "guild_rejected",new Integer(getUserInfo().entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	/**
	 * Operation 2 removes uid; the database guild id is then checked, and a uid with another guild
	 * (-1 meaning none) returns the guild unchanged. Removing oneself clears the local guild;
	 * otherwise the removed member is told if online.
	 */
	public Object removeGuildMember(int uid)throws Exception{
		// operation 2: remove member
		GuildData.Operation op=new GuildData.Operation(2,getUserInfo());
		op.arg=new Integer(uid);
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		//re-check the last guildid
		Object o=ch.proc.getUserDatabaseConnector().command("get_guildid",new Integer(uid));
		int guild=((Integer)o).intValue();
		if(guild!=-1&&op.gid!=guild){
			System.out.println("removeGuildMember:no member useridhash="+op.uid+",guild="+guild+"!="+op.gid);
			return gd;
		}
		//the removed member is this user ; remove guild from own userdata
		if(op.uid==uid){
			synchronized(this){
				UserInfo old=userdata.info.clone();
				userdata.info.guild=0;
				ch.userInfoChanged(this,entryid,old.getDiff(userdata.info));
				ch.proc.getUserDatabaseConnector().onewayCommand(null,
					"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
				return userdata.info;
			}
		}else{
			//else ; send to destuid "guild_removed"
			int feid=ch.proc.getUserEntryID(uid);
			if((feid&0xffffff)!=0){
				ch.proc.sendToPlayer(feid, getEntryID(),"guild_removed");
			}
			return gd;
		}
	}
	public Object setGuildMemberAuth(int[] auth)throws Exception{
		GuildData.Operation op=new GuildData.Operation(4,getUserInfo());
		op.arg=auth;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object setGuildMemo(String memo)throws Exception{
		GuildData.Operation op=new GuildData.Operation(7,getUserInfo());
		op.arg=memo;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object setGuildIcon(byte[] b)throws Exception{
		GuildData oldgd=(GuildData)getGuildData();
		DatabaseConnector c=ch.proc.getSkinDatabaseConnector();
		Integer skinid=(Integer)c.command("new",b);
		GuildData.Operation op=new GuildData.Operation(10,getUserInfo());
		op.arg=skinid;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		if(oldgd.id<0&&oldgd.id>=-10000)
			c.onewayCommand(null,"delete",new Integer(oldgd.id));
		return gd;
	}
	public Object setGuildLayout(short[] s)throws Exception{
		GuildData.Operation op=new GuildData.Operation(9,getUserInfo());
		op.arg=s;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object buyGuildGoods(Object goods)throws Exception{
		GuildData.Operation op=new GuildData.Operation(11,getUserInfo());
		op.arg=goods;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	/**
	 * The amount must be 0 to current game money. It is taken first and refunded if operation 12
	 * fails. Example: 5000 held and 1200 donated leaves 3800, or 5000 again after a failure.
	 */
	public Object donateGuild(Object arg)throws Exception{
		int amount=RaldelinUtil.argi(arg, 0);
		synchronized(this){
			int current=userdata.items.getGameMoney();
			if(amount<0||amount>current)
				throw new AmpedException();
			int gm=current-amount;
			userdata.items.setGameMoney(gm);
		}
		GuildData.Operation op=new GuildData.Operation(12,getUserInfo());
		op.arg=new int[]{ch.proc.weekid,amount};
		GuildData gd;
		try{
			gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		}catch(Exception e){
			synchronized(this){
				userdata.items.addGameMoney(amount);
			}
			throw e;
		}
		return new Object[]{getUserData().items,gd};
	}
	public Object getGuildData()throws Exception{
		if(userdata.info.guild==0)return null;
		return ch.proc.getGuildDataStorage().getGuildData(userdata.info.guild);
	}
	public void removedGuild(){
		try{
			synchronized(this){
				UserInfo old=userdata.info.clone();
				userdata.info.guild=0;
				ch.userInfoChanged(this,entryid, old.getDiff(userdata.info));
				ch.proc.getUserDatabaseConnector().onewayCommand(null,
					"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
			}
			term.onewayCommand(null, "guild_removed", null);
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * arg[0] is the party id; the request goes to the party master (m0). Returns 2 for no party or
	 * master, 3 on a send failure, else the party name.
	 */
	public Object applyParty(Object arg){
		Object[] o=(Object[])arg;
		short partyid=((Short)o[0]).shortValue();
		PartyInfo pi;
		int mastereid;
		synchronized(ch.partymanager){
			pi=ch.partymanager.getPartyInfo(partyid);
			if(pi==null)return new Integer(2);
			mastereid=pi.m0;
		}
		ChannelServerEntry fe=ch.getEntry(mastereid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "party_apply", new Integer(entryid));}
			catch(IOException e){return new Integer(3);}
		}
		return pi.name;
	}
	/**
	 * This user is the master; eid applied. "already_pt" gives -2 and "full" -3; any other failure
	 * tells the applicant no and yields -1, returned with the applicant's name.
	 */
	public Object acceptPartyApply(Object arg){
		Object[] o=(Object[])arg;
		int eid=((Integer)o[0]).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new AmpedException();
		Object obj=new Object[]{new Short(getUserInfo().partyid),new Integer(fe.getEntryID())};
		Object[] ret;
		synchronized(fe){
			try{ret=(Object[]) ch.partymanager.entry(obj);}
			catch(Exception ex){
				String msg=ex.getMessage();
				if(msg.equals("already_pt"))return new Object[]{new Short((short)-2),""};
				if(msg.equals("full"))return new Object[]{new Short((short)-3),""};
				ret=null;
			}
			try{if(ret==null)fe.term.onewayCommand(null,"party_rejected_apply",new Integer(entryid));}
			catch(IOException e){}
		}
		return new Object[]{ret==null?new Short((short)-1):ret[0],fe.userdata.info.name};
	}
	public Object rejectPartyApply(Object arg){
		int eid=((Number)arg).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null){
			System.out.println("reject party apply : not exist in channel");
			return new Integer(2);
		}
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null, "party_rejected_apply",new Integer(entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object inviteParty(Object arg){
		int eid=((Integer)arg).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		UserInfo fui=fe.getUserInfo();
		if(fui.partyid!=0)return new Integer(3);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "party_invited",new Integer(entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	/**
	 * Joins the inviter's party; a failure other than "already_pt" or "full" tells the inviter and
	 * returns null.
	 */
	public Object acceptParty(Object arg){
		Object[] o=(Object[])arg;
		int eid=((Integer)o[0]).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new AmpedException();
		Object[] ret=null;
		Object obj;
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)
				return new AmpedException();
			obj=new Object[]{new Short(fe.getUserInfo().partyid),new Integer(entryid)};
		}
		try{ret=(Object[]) ch.partymanager.entry(obj);}
		catch(Exception ex){
			String msg=ex.getMessage();
			if(msg.equals("already_pt"))return new Object[]{new Short((short)-2),""};
			if(msg.equals("full"))return new Object[]{new Short((short)-3),""};
			ret=null;
		}
		try{
			if(ret==null)fe.term.onewayCommand(null, "party_rejected",new Object[]{userdata.info.name});
		}
		catch(IOException e){}
		return ret;
	}
	public Object rejectParty(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null,"party_rejected",new Integer(getUserInfo().entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object removeParty(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			try{
				fe.term.onewayCommand(null,"party_removed",null);
			}catch(IOException e){}
		}
		return null;
	}
	public Object inviteLoung(int eid,Object arg){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		// Condition 2 counts as fighting.
		if(fe.userdata.info.condition==2){
			System.out.println(fe.userdata.info.name+" is fighting...");
			return new Integer(3);
		}
		int ssid=((int[])arg)[2];
		synchronized(fe){
			try{fe.term.onewayCommand(null,"party_call",arg);}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	/**
	 * Returns 2 target gone, 3 no room, 4 fighting, 5 already a member, 0 invited.
	 */
	public Object inviteGame(int eid,int ssid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		GameRoomInfo ri=ch.getGameRoomInfo(ssid);
		if(ri==null)return new Integer(3);
		if(fe.userdata.info.condition==2){
			System.out.println(fe.userdata.info.name+"is fighting...");
			return new Integer(4);
		}
		for(int i=0;i<ri.members.length;i++){
			if(ri.members[i]==eid){
				return new Integer(5);
			}
		}
		synchronized(fe){
			try{fe.term.onewayCommand(null,"game_invited",new Object[]{new Integer(entryid),ri});}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public GameRoomInfo getGameRoomInfo(int type){
		return ch.getGameRoomInfoType(type);
	}
	public String getConnectAddr()throws Exception{
		return connectaddress;
	}
	public void setConnectAddr(String addr)throws Exception{
		connectaddress=addr;
	}
	/**
	 * Every player in the lounge's stage server with an entry on this channel gets the invitation.
	 */
	public Object inviteGameLounge(int lid,int ssid,int kind){
		GameRoomInfo ri=ch.getGameRoomInfo(ssid);
		if(ri==null)return new Integer(3);
		LoungeInfo li=ch.getLoungeList()[lid];
		for(int i=0;i<li.server.getPlayerEntryNum();i++){
			StageServerPlayerEntry sspe=li.server.playerEntryAt(i);
			ChannelServerEntry fe=ch.getEntryByUserID(sspe.getUserInfo().useridhash);
			if(fe==null)continue;
			synchronized(fe){
				try{
					fe.term.onewayCommand(null,"game_draft_invited",new Object[]{
						new Integer(entryid),ri,new Integer(kind),new Integer(lid)});
				}catch(IOException e){}
			}
		}
		return new Integer(0);
	}
	public Object inviteGoto(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(1);
		synchronized(fe){
			try{fe.term.onewayCommand(null,"goto_invited",new Integer(entryid));}
			catch(Exception e){}
		}
		return new Integer(0);
	}
	public void acceptGoto(Object arg){
		int eid=RaldelinUtil.argi(arg,0);
		int place=RaldelinUtil.argi(arg,1);
		Object info=RaldelinUtil.argv(arg,2);
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return;
		// Room info from the client is replaced by the channel's current copy with the same ssid.
		if(info instanceof GameRoomInfo)
			info=ch.getGameRoomInfo(((GameRoomInfo)info).ssid);
		synchronized(fe){
			try{
				fe.term.onewayCommand(null,"goto_accepted",new Object[]{place,info});
			}catch(Exception e){}
		}
		return;
	}
	public void rejectGoto(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return;
		synchronized(fe){
			try{fe.term.onewayCommand(null,"goto_rejected",new Integer(entryid));}
			catch(Exception e){}
		}
	}
	//returns the stored mail data
	public byte[][] getMail(int seq)throws Exception{
		return (byte[][])ch.proc.getUserDatabaseConnector().command("getmail",new int[]{getUserInfo().useridhash,seq});
	}
	//returns boolean; ret=isnewmail
	public boolean newMail(int seq)throws Exception{
		return ((Boolean)ch.proc.getUserDatabaseConnector().command("newmail",new int[]{getUserInfo().useridhash,seq})).booleanValue();
	}
	public void sendMail(MailMessage m)throws Exception{
		sendMail(m,false);
	}
	/**
	 * The sender must be this user; presents are blanked unless enabled. The mail is stored first
	 * and pushed live only when the recipient's entry has nonzero low 24 bits.
	 */
	public void sendMail(MailMessage m,boolean enablePresent)throws Exception{
		if(m.from!=getUserInfo().useridhash)
			throw new Exception("Mail sender missmatch : "+m.from+" != "+getUserInfo().useridhash+"(you)");
		if(!enablePresent){
			m.presents="";
		}
		ch.proc.getUserDatabaseConnector().command("sendmail",m);
		int toeid=ch.proc.getUserEntryID(m.to);
		if((toeid&0xffffff)!=0)
			ch.proc.sendToPlayer(toeid, m.from, m);
	}
	/**
	 * Sender forced to 0, the system sender.
	 */
	public void sendSystemMail(MailMessage m)throws Exception{
		m.from=0;
		ch.proc.getUserDatabaseConnector().command("sendmail",m);
		int toeid=ch.proc.getUserEntryID(m.to);
		if((toeid&0xffffff)!=0)
			ch.proc.sendToPlayer(toeid, m.from, m);
	}
	/**
	 * Stored once for the whole guild; online members other than the sender get a live copy
	 * addressed to them.
	 */
	public void sendGuildMail(MailMessage m)throws Exception{
		if(m.from!=getUserInfo().useridhash)
			throw new Exception("Mail sender missmatch : "+m.from+" != "+getUserInfo().useridhash+"(you)");
		if(m.to!=getUserInfo().guild)
			throw new Exception("Guild missmatch : "+m.to+" != "+getUserInfo().guild+"(you)");
		GuildData gd=ch.proc.getGuildDataStorage().getGuildData(m.to);
		if(gd==null) throw new Exception("Can not get guild data : "+m.to);
		m.presents="";
		ch.proc.getUserDatabaseConnector().command("sendguildmail",new Object[]{m,gd.toGuildInfo()});
		for(int i=0;i<gd.members.length;i++){
			if(gd.members[i].uid==m.from)
				continue;
			int toeid=ch.proc.getUserEntryID(gd.members[i].uid);
			if((toeid&0xffffff)!=0){
				MailMessage mm=(MailMessage)m.clone();
				mm.to=gd.members[i].uid;
				ch.proc.sendToPlayer(toeid,mm.from,mm);
			}
		}
	}
	void newmessage(MailMessage m){
		try{
			synchronized(this){
				if(userdata.relations.isBlackList(m.from))
					return;
			}
			term.onewayCommand(null, "new_message",m);
		}catch(IOException ioe){ioe.printStackTrace();}
	}
	void deleteMail(int seq)throws Exception{
		ch.proc.getUserDatabaseConnector().command("deletemail",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
	}
	//return {Present,Item[] alreadyOwnedItems,UserData @updated}
	Object openPresent(int seq,boolean some)throws Exception{
		Object ret=ch.proc.getUserDatabaseConnector().command("get_present",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		int from=RaldelinUtil.argi(ret,0);
		String s=(String)RaldelinUtil.argv(ret,1);
		long t=((Number)RaldelinUtil.argv(ret,2)).longValue();
		Present p=MailMessage.getPresents(s,System.currentTimeMillis(),t);
		if(p==null)return null;
		//set present
		int oldfrm=0;
		int[] getpresentid=null;
		Object o;
		UserData ud;
		UserItems.Item[] getItems;
		UserItems.Item[] alreadyOwnItems;
		synchronized(this){
			if(some)
				o=openSomePresent(p);
			else
				o=openPresent(p);
			ud=(UserData)RaldelinUtil.argv(o, 0);
			oldfrm=ud.items.getFreeRealMoney();
			getItems=(UserItems.Item[])RaldelinUtil.argv(o, 1);
			int applyrm=RaldelinUtil.argi(o, 2);
			alreadyOwnItems=(UserItems.Item[])RaldelinUtil.argv(o, 3);
			Present.ItemPrice[] alreadyOwnItemPrice=(Present.ItemPrice[])RaldelinUtil.argv(o, 4);
			if(some)
				getpresentid=(int[])RaldelinUtil.argv(o, 5);
			if(from!=0&&from!=ud.info.useridhash){
				//aleady owned => send mail
				for(int l=0;l<alreadyOwnItems.length;l++){
					sendPaybackMail(from,alreadyOwnItems[l],alreadyOwnItemPrice[l]);
				}
				sendPresentApllyMail(from, applyrm);
			}
		}
		//mail rm cashmoneyで払退
		if(p.rm>0){
			o=ch.proc.getUserDatabaseConnector().command("userm",new int[]{userdata.info.useridhash,-p.rm},10000000);
		}
		//mail data remove
		if(some)
			ch.proc.getUserDatabaseConnector().command("somepresent_opened",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq),getpresentid});
		else
			ch.proc.getUserDatabaseConnector().command("present_opened",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		//save user data
		synchronized(this){
			userdata=ud;
			ud=(UserData)ud.clone();
		}
		ch.writeUserData(getUserData(), true);
		//write log
		String act;
		if(p.payback)
			act="payback";
		else
			act="mailbox";
		UserLog ulog=new UserLog(ch.chid,userdata.userid,act,Integer.toString(seq)).setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		if(p.item!=null)
			ulog.setItems(getItems, 0, 5, false, userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		writeDividedItemsLog(getItems, 5,act,Integer.toString(seq),false);
		return new Object[]{p,alreadyOwnItems,ud};
	}
	/**
	 * Sells chosen present entries for game money on a clone, marks them sold, swaps in and logs.
	 */
	Object sellMailPresent(int seq, ArrayList presentid)throws Exception{
		Object ret=ch.proc.getUserDatabaseConnector().command("get_present",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		String s=(String)RaldelinUtil.argv(ret,1);
		long t=((Number)RaldelinUtil.argv(ret,2)).longValue();
		Present p=MailMessage.getPresents(s,System.currentTimeMillis(),t);
		if(p==null)return null;
		//set present
		Object o;
		UserData ud;
		int oldfrm=0;
		int getgm=0;
		synchronized(this){
			o=sellMailPresent(p, presentid);
			ud=(UserData)RaldelinUtil.argv(o, 0);
			oldfrm=ud.items.getFreeRealMoney();
			getgm=((Integer)RaldelinUtil.argv(o, 1)).intValue();
		}
		//mail data remove
		ch.proc.getUserDatabaseConnector().command("somepresent_sell",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq),presentid});
		//save user data
		synchronized(this){
			userdata=ud;
			ud=(UserData)ud.clone();
		}
		ch.writeUserData(getUserData(), true);
		//write log
		p=new Present();
		p.item=new UserItems.TerminableItem[]{new UserItems.TerminableItem((byte)22,getgm)};
		String act="mailbox";
		UserLog ulog=new UserLog(ch.chid,userdata.userid,act,Integer.toString(seq)).setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		ch.proc.getLogStorage().writeUserLog(ulog);
		return new Object[]{p,null,ud};
	}

	/**
	 * プレゼントを開封する。
	 * @param p
	 * @throws Exception
	 */
	Object openPresent(Present p) throws Exception {
		UserData ud = (UserData) userdata.clone();

		UserItems items = ud.items;
		items.addGameMoney(p.gm);
		items.addRealMoney(p.rm);
		ArrayList getItems = new ArrayList();
		int applyrm = 0;
		ArrayList alreadyOwnItems = new ArrayList();
		ArrayList alreadyOwnItemPrice = new ArrayList();
		if (p.item != null)
			for (int l = 0; l < p.item.length; l++) {
				try {
					if (p.item[l] != null) {
						Present.ItemPrice price = null;
						if (p.itemPrice != null && p.itemPrice[l] != null)
							price = p.itemPrice[l];

						UserItems.TerminableItem addItem = (UserItems.TerminableItem) p.item[l].clone();
						if (p.item[l].hasNumber()) {
							int margin = items.getMargin(p.item[l].kind, p.item[l].id);
							if (p.item[l].num > margin) {
								addItem.num = (short) margin;

								UserItems.TerminableItem remItem = (UserItems.TerminableItem) p.item[l].clone();
								remItem.num = (short) (p.item[l].num - margin);
								alreadyOwnItems.add(remItem);

								Present.ItemPrice retprice = null;
								if (price != null) {
									retprice = (Present.ItemPrice) price.clone();
									retprice.price = retprice.price * remItem.num / p.item[l].num;

									price = (Present.ItemPrice) price.clone();
									price.price -= retprice.price;
								}

								alreadyOwnItemPrice.add(retprice);
							}
						}
						if (!UserItems.hasNumber(addItem.kind) || addItem.num != 0) {
							items.addItem(addItem);
							getItems.add(addItem.clone());

							if (price != null && price.priceType == 1) {
								applyrm += price.price;
							}
							// Kind 0 items also grant the style's default items; a failure there
							// is ignored.
							if (addItem.kind == 0) {
								try {
									items.addStyleDefItems(addItem.id);
								} catch (AmpedException mex) {
								}
							}
						}
					}
				} catch (ga2.data.net.AmpedException aex) {
					if (aex.getErrorID() != 98)
						throw aex;

					alreadyOwnItems.add(p.item[l].clone());
					if (p.itemPrice != null && p.itemPrice[l] != null)
						alreadyOwnItemPrice.add((Present.ItemPrice) p.itemPrice[l].clone());
					else
						alreadyOwnItemPrice.add(null);
				} catch (Exception ex) {
					throw ex;
				}
			}
		ud.items = items;

		if (p.score > 0) {
			if (ud.addScore(p.score)) {
				GameSetting gs = GameSetting.getSetting();
				if (GameSetting.isIDCUid(ud.userid)) {
					ChannelingServerConnector csc = new ChannelingServerConnector();
					csc.sendEvent(ud.userid,
							3,
							gs.rank.rankIndexOf(ud.info.score));
				}
			}
		}

		return new Object[] { ud,
				getItems.toArray(new UserItems.TerminableItem[getItems.size()]),
				applyrm,
				alreadyOwnItems.toArray(new UserItems.TerminableItem[alreadyOwnItems.size()]),
				alreadyOwnItemPrice.toArray(new Present.ItemPrice[alreadyOwnItemPrice.size()]) };
	}

	/**
	 * プレゼントを開封する。（指定番号のプレゼントのみ）
	 * @param p
	 * @throws Exception
	 */
	Object openSomePresent(Present p) throws Exception {
		UserData ud = (UserData) userdata.clone();

		UserItems items = ud.items;
		items.addGameMoney(p.gm);
		items.addRealMoney(p.rm);

		ArrayList getItems = new ArrayList();
		int applyrm = 0;
		ArrayList alreadyOwnItems = new ArrayList();
		ArrayList alreadyOwnItemPrice = new ArrayList();
		int[] getpresentid = null;
		if (p.item != null) {
			ArrayList presentid = new ArrayList();
			for (int l = 0; l < p.item.length; l++) {
				try {
					if (p.item[l] != null) {
						Present.ItemPrice price = null;
						if (p.itemPrice != null && p.itemPrice[l] != null) {
							price = p.itemPrice[l];
						}

						UserItems.TerminableItem addItem = (UserItems.TerminableItem) p.item[l].clone();
						if (p.item[l].hasNumber()) {
							int margin = items.getMargin(p.item[l].kind, p.item[l].id);
							if (p.item[l].num > margin) {
								addItem.num = (short) margin;

								UserItems.TerminableItem remItem = (UserItems.TerminableItem) p.item[l].clone();
								remItem.num = (short) (p.item[l].num - margin);
								alreadyOwnItems.add(remItem);

								Present.ItemPrice retprice = null;
								if (price != null) {
									retprice = (Present.ItemPrice) price.clone();
									retprice.price = retprice.price * remItem.num / p.item[l].num;

									price = (Present.ItemPrice) price.clone();
									price.price -= retprice.price;
								}

								alreadyOwnItemPrice.add(retprice);
							}
						}

						if (!items.isGetable(p.item[l])) {
							if (!items.isMailGetable(p.item[l])) {
								presentid.add(new Integer(l));
								presentid.add(new Integer(p.item[l].num));
								continue;
							}

							presentid.add(new Integer(l));
							presentid.add(new Integer(p.item[l].num - addItem.num));
						}

						if (!UserItems.hasNumber(addItem.kind) || addItem.num != 0) {
							items.addItem(addItem);
							getItems.add(addItem.clone());

							if (price != null && price.priceType == 1) {
								applyrm += price.price;
							}
							if (addItem.kind == 0) {
								try {
									items.addStyleDefItems(addItem.id);
								} catch (AmpedException mex) {
								}
							}
						}
					}
				} catch (ga2.data.net.AmpedException aex) {
					if (aex.getErrorID() != 98)
						throw aex;

					alreadyOwnItems.add(p.item[l].clone());
					if (p.itemPrice != null && p.itemPrice[l] != null)
						alreadyOwnItemPrice.add((Present.ItemPrice) p.itemPrice[l].clone());
					else
						alreadyOwnItemPrice.add(null);
				} catch (Exception ex) {
					throw ex;
				}
			}
			getpresentid = new int[presentid.size()];
			for (int n = 0; n < presentid.size(); n++)
				getpresentid[n] = ((Integer) presentid.get(n)).intValue();
		}
		ud.items = items;

		if (p.score > 0) {
			if (ud.addScore(p.score)) {
				GameSetting gs = GameSetting.getSetting();
				if (GameSetting.isIDCUid(ud.userid)) {
					ChannelingServerConnector csc = new ChannelingServerConnector();
					csc.sendEvent(ud.userid,
							3,
							gs.rank.rankIndexOf(ud.info.score));
				}
			}
		}

		return new Object[] { ud,
				getItems.toArray(new UserItems.TerminableItem[getItems.size()]),
				applyrm,
				alreadyOwnItems.toArray(new UserItems.TerminableItem[alreadyOwnItems.size()]),
				alreadyOwnItemPrice.toArray(new Present.ItemPrice[alreadyOwnItemPrice.size()]),
				getpresentid };
	}

	/**
	 * プレゼントを売却する。
	 * @param p
	 * @param presentid
	 * @throws Exception
	 */
	Object sellMailPresent(Present p, ArrayList presentid) throws Exception {
		GameSetting.getSetting();

		UserData ud = (UserData) userdata.clone();

		int getgm = 0;
		if (p.item != null) {
			for (int i = 0; i < p.item.length; i++) {
				int index = presentid.indexOf(Integer.valueOf(i));
				if (index == -1) {
					continue;
				}
				ShopData sd = FluidSetting.getSetting().shop;
				ShopData.Item sellitem = sd.getItem(p.item[i].kind, p.item[i].id);
				if (sellitem != null) {
					sellitem.num = p.item[i].num;
					getgm += sellitem.getSellPrice(p.item[i].num);
				}
			}
			ud.items.addGameMoney(getgm);
		}
		return new Object[] { ud,
				new Integer(getgm) };
	}

	/**
	 * プレゼント返却メールを送信する
	 * @param to 送信先UID
	 * @param item 返却するアイテム
	 * @param price 元とした価格データ　nullの場合は自動設定
	 * @throws Exception
	 */
	private void sendPaybackMail(int to, UserItems.Item item, Present.ItemPrice price) throws Exception {
		if (to == 0)
			return;

		GameSetting set = GameSetting.getSetting();
		if (price == null) {
			price = new Present.ItemPrice();
			ShopData.Item shopItem = null;
			if (set.shoplineupenabled) {
				ShopLineupData _shoplineup;
				synchronized (set.shoplineup) {
					_shoplineup = set.shoplineup;
				}
				shopItem = _shoplineup.getPresentShopItem(item.kind, item.id);
			} else {
				FluidSetting fs = FluidSetting.getSetting();
				ShopData sd = fs.presentshop;
				shopItem = sd.getItem(item.kind, item.id);
			}
			if (shopItem == null) {
				return;
			}

			price.priceType = shopItem.getMoneyType();
			price.price = shopItem.getPrice(item.num);
		}
		if (price.price == 0)
			return;

		MailMessage mail = new MailMessage();
		mail.from = 0;
		mail.to = to;
		mail.message = set.getLocalText("$mail.present.paybackmessage",
				new Object[] { getUserInfo().name, item.getAmpedItem().getName() });
		mail.setMoneyPresent(price, true);

		sendSystemMail(mail);
	}

	/**
	 * プレゼントに伴うNEWメダル取得メールを送信する。
	 * @param to 送信先UID
	 * @param applyrm rmが配達された数量
	 * @throws Exception
	 */
	private void sendPresentApllyMail(int to, int applyrm) throws Exception {
		GameSetting set = GameSetting.getSetting();
		if (to == 0 || !set.new_medal || set.disablegetnewmedal || set.newmedalrate == 0)
			return;

		int num = applyrm / set.newmedalrate;
		if (num <= 0)
			return;

		MailMessage mail = new MailMessage();
		mail.from = 0;
		mail.to = to;
		mail.message = set.getLocalText("$mail.present.newmedal", new Object[] { getUserInfo().name });
		mail.setItemPresent(15, 42, num, 0, 0);
		sendSystemMail(mail);
	}

	/**
	 * ユーザー宛てのメッセージ（チャット、メール、ギルド削除通知）を処理する。
	 */
	public void userMessageReceived(Object o) {
		if (o instanceof ChatMessage) {
			ChatMessage msg = (ChatMessage) o;
			try {
				term.onewayCommand(null, "tell", msg);
			} catch (java.io.IOException e) {
			}
		} else if (o instanceof MailMessage) {
			newmessage((MailMessage) o);
		} else if (o instanceof String) {
			String str = (String) o;
			if (str.equals("guild_removed")) {
				removedGuild();
			}
		}
	}

	//ショップリストの一時保存
	private ShopLineupData shoplineup = null;

	/**
	 * 引数のショップバージョンをチェックし、一致しない場合は例外を投げる。
	 * @param arg
	 * @throws AmpedException
	 * @return 引数の引数チェック部分を除いた引数を返却する。
	 */
	private Object checkVersion_shop(Object arg) throws AmpedException {
		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		if (gs.shoplineupenabled) {
			synchronized (gs.shoplineup) {
				shoplineup = gs.shoplineup;
			}

			long clientLineupVersion = ((Long) RaldelinUtil.argv(arg, 0)).longValue();
			if (clientLineupVersion != shoplineup.getVersion()) {
				throw new AmpedException(105);
			}

			arg = RaldelinUtil.argv(arg, 1);
		} else {
			int updateTime = ((Integer) RaldelinUtil.argv(arg, 0)).intValue();
			if (updateTime != fs.updateTime_shop) {
				throw new AmpedException(105);
			}
			arg = RaldelinUtil.argv(arg, 1);
		}
		return arg;
	}

	/**
	 * A null list passes; each index must lie in the pool, and a null pool fails any index.
	 */
	private static boolean isValidPackIndexes(int[] indexes, Object[] pool) {
		if (indexes == null)
			return true;
		for (int i = 0; i < indexes.length; i++) {
			if (pool == null || indexes[i] < 0 || indexes[i] >= pool.length)
				return false;
		}
		return true;
	}

	/**
	 * arg is [update time, BuyGachaInfo]; a mismatch with the lineup version or gacha update time
	 * raises 106.
	 */
	private BuyGachaInfo checkVersion_gacha(Object arg) throws AmpedException {
		BuyGachaInfo info = (BuyGachaInfo) RaldelinUtil.argv(arg, 1);

		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();

		if (gs.gachalineupenabled) {
			GachaLineupData gachalineup = null;
			synchronized (gs.gachalineup) {
				gachalineup = gs.gachalineup;
			}

			if (info.lineupversion != gachalineup.getVersion()) {
				throw new AmpedException(106);
			}
		} else {
			int updateTime = ((Integer) RaldelinUtil.argv(arg, 0)).intValue();
			System.out.println("updateTIme:" + updateTime + ", fs.updateTime_gacha:" + fs.updateTime_gacha);
			if (updateTime != fs.updateTime_gacha) {
				throw new AmpedException(106);
			}
		}
		return info;
	}

	/**
	 * アイテムの購入を行う。
	 * @param arg
	 * @throws AmpedException
	 */
	public Object buyItems(Object arg) throws AmpedException {
		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		ShopData sd = fs.shop;
		// 引数チェック
		arg = checkVersion_shop(arg);
		int oldfrm = userdata.items.getFreeRealMoney();

		UserTalkFlags flags;
		synchronized (this) {
			flags = (UserTalkFlags) userdata.talkflags.clone();
		}
		boolean tutorial = false;
		if (arg instanceof int[]) {
			int[] tmp = (int[]) arg;
			if (tmp.length % 2 == 1 && tmp[tmp.length - 1] == -1 && flags != null
					&& !flags.getFlag(30, 3)) {
				if ((tmp.length - 1) / 2 > gs.tutorialshopbuynum) {
					throw new AmpedException(111);
				}
				sd = fs.shoptutorial;
				tutorial = true;
			}
		}

		int num = 0;
		// An odd trailing coupon is dropped by the halving. Example: {12,1,34,2,5} buys two items
		// with coupon 5; a tutorial -1 becomes coupon -1, rate 1.
		num = RaldelinUtil.argc(arg) / 2;

		ArrayList log = new ArrayList();

		UserItems.Item[] buyitems = new UserItems.Item[num];
		int[] addgm = new int[num];
		int[] addrm = new int[num];

		long time = System.currentTimeMillis();
		int gettype = 0; //どこで購入したか

		int userm = 0;
		ArrayList rmlist = new ArrayList();

		float couponrate = 1;
		int couponid = 0;
		if (gs.shopcouponenabled && RaldelinUtil.argc(arg) % 2 == 1) {
			//引数が奇数の場合はクーポンIDを指定する
			if (arg instanceof int[]) {
				couponid = ((int[]) arg)[((int[]) arg).length - 1];
			} else if (arg instanceof Object[]) {
				couponid = RaldelinUtil.argi(arg, 2);
			}

			couponrate = getCouponRate(couponid);
		}

		UserItems items;
		synchronized (this) {
			items = (UserItems) userdata.items.clone();
			for (int l = 0; l < num; l++) {
				/* 更新前の所持金を記録する。 */
				int oldgm = items.getGameMoney();
				int oldrm = items.getRealMoney();

				// アイテム取得
				ShopData.Item si = sd.getItem(RaldelinUtil.argi(arg, l * 2));
				if (si != null && shoplineup != null) {
					if (tutorial) {
						si = shoplineup.getTutorialShopItem(si.kind, si.id, si.num);
					} else {
						si = shoplineup.getShopItem(si.kind, si.id, si.num);
					}
				}

				// Items flagged 10, private or free cannot be bought.
				if (si == null || si.flag == 10 || si.isPrivately()
						|| si.getPrice() <= 0) {
					throw new AmpedException(111);
				}

				if (si.kind == 26) {
					//自選パックの購入
					if (!(RaldelinUtil.argv(arg, 1) instanceof Object[])
							|| fs.getAutoSetItemPack(si.id) == null) {
						//系列ミス
						throw new AmpedException(111);
					}
					int[] list = (int[]) RaldelinUtil.argv((Object[]) RaldelinUtil.argv(arg, 1), 1);
					if (fs.getAutoSetItemPack(si.id).selectbonusnum != 0) {
						if (list == null || fs.getAutoSetItemPack(si.id).selectbonusnum != list.length) {
							//選択できるのに選択されていない場合
							throw new AmpedException(111);
						}
					}
					ShopAutoSetItemPackData packdata = fs.getAutoSetItemPack(si.id);
					int[] mainlist = (int[]) RaldelinUtil.argv((Object[]) RaldelinUtil.argv(arg, 1), 0);
					// Pack indexes must point into the pack's item and bonus lists.
					if (!isValidPackIndexes(mainlist, packdata.itemlist)
							|| (packdata.selectbonusnum != 0 && !isValidPackIndexes(list, packdata.bonusitem))) {
						throw new AmpedException(111);
					}
				}

				int arg1 = 0;
				if (si.kind != 26) {
					//自選パック以外は引数１に購入数が入っている
					arg1 = RaldelinUtil.argi(arg, l * 2 + 1);
				}

				int n = 0;
				if (si.isAddPriceItem()) { // 課金発生アイテム
					si = si.getItem(arg1);
					if (si == null) {
						throw new AmpedException(111);
					}
				} else if (UserItems.hasNumber(si.kind)) {
					n = arg1;
					// Countable items need a count from 1 to the room left.
					if (n < 1 || n > items.getMargin(si.kind, si.id)) {
						System.out.println("Qty Buy Tampering:" + n + ", userid:" + userdata.userid);
						throw new AmpedException(111);
					}
				}
				if (si.kind == 26) {
					//自選パック
					Object[] o = (Object[]) RaldelinUtil.argv(arg, 1);
					items.addShopItem(si, n, false, (int[]) RaldelinUtil.argv(o, 0),
							couponrate);

					if (fs.getAutoSetItemPack(si.id).selectbonusnum != 0) {
						//選択できる場合は選択された分も
						items.addShopItem(si, n, false, (int[]) RaldelinUtil.argv(o, 1), true,
								couponrate);
					}
				} else {
					items.addShopItem(si, n, false, null, couponrate);
				}

				if (si.getMoneyType() == 1) {
					userm += si.getPrice(n, couponrate);
					rmlist.add(new UseRMItemInfo(
							0, si.kind, si.id, n == 0 ? 1 : n,
							si.getPrice(n, couponrate), si.wpgcode));
				}
				addgm[l] = items.getGameMoney() - oldgm;
				addrm[l] = items.getRealMoney() - oldrm;

				switch (si.getMoneyType()) {
				case 0:
					gettype = 6;
					break;
				case 1:
					gettype = 7;
					break;
				case 2:
					gettype = 14;
					break;
				}

				buyitems[l] = new UserItems.Item(si.kind, si.id, n, gettype, time, si.getPrice());
				switch (si.getMoneyType()) {
				case 0:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
							si, n, si.getPrice(n, couponrate), 0, 0, oldfrm));
					break;
				case 1:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
							si, n, 0, si.getPrice(n, couponrate), 0, oldfrm));
					break;
				case 2:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 4,
							si, n, 0, 0, si.getPrice(n, couponrate), oldfrm));
					break;
				}

				if (si.kind == 21) {
					//セット商品だった場合はログを個別で取得
					ShopItemPackData ip = fs.getItemPack(si.id);
					for (int j = 0; j < ip.itemlist.length; j++) {
						ShopData.Item sitem = (ShopData.Item) ip.itemlist[j];
						log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
								sitem, sitem.num, 0, 0, 0, oldfrm));
					}
				}
				if (si.kind == 26) {
					//自選パックだった場合はログを個別で取得
					ShopAutoSetItemPackData aip = fs.getAutoSetItemPack(si.id);

					Object[] list = (Object[]) RaldelinUtil.argv(arg, 1);
					int[] idlist = (int[]) RaldelinUtil.argv(list, 0);
					for (int j = 0; j < idlist.length; j++) {
						ShopData.Item sitem = (ShopData.Item) aip.itemlist[idlist[j]];
						log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
								sitem, sitem.num, 0, 0, 0, oldfrm));
					}

					if (aip.selectbonusnum != 0 && RaldelinUtil.argv(list, 1) != null) {
						idlist = (int[]) RaldelinUtil.argv(list, 1);
						for (int j = 0; j < idlist.length; j++) {
							ShopData.Item sitem = (ShopData.Item) aip.bonusitem[idlist[j]];
							log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
									sitem, sitem.num, 0, 0, 0, oldfrm));
						}
					}

				}
			}

			// Each newmedalrate of real money spent gives 20 VIP points. Example: 1000 spent at
			// rate 100 gives 200.
			if (gs.new_medal && !gs.disablegetnewmedal && gs.newmedalrate != 0) {
				items.addVIPPoint((userm / gs.newmedalrate * 20));
			}
			if (gs.shopcouponenabled && couponid > 0) {
				//クーポンを使用したときはクーポンを削除する
				items.removeItem(15, couponid, 1);
			}
		}

		PurchaseLog[] plog = new PurchaseLog[log.size()];
		for (int i = 0; i < plog.length; i++) {
			plog[i] = (PurchaseLog) log.get(i);
		}

		int dbrm = -1;
		if (userm > 0) {
			try {
				Object list = rmlist.toArray();
				Object o = ch.proc.getUserDatabaseConnector().command(
						"userm",
						new Object[] { new Integer(userdata.info.useridhash), new Integer(userm),
								list }, 10000000);
				if (o instanceof int[] && ((int[]) o).length > 0) {
					dbrm = ((int[]) o)[0];
				}
			} catch (Exception ex) {
				System.out.println("userm failed .... uid:" + userdata.userid + "  price:" + userm);
				ex.printStackTrace();
				if (ex instanceof ga2.data.net.AmpedException) {
					throw (ga2.data.net.AmpedException) ex;
				}
				throw new ga2.data.net.AmpedException(255,
						ex.getMessage());
			}
		}

		if (tutorial) {
			flags.setValue(30, flags.getValue(30) | (1 << 3));
		}
		synchronized (this) {
			// On kr servers the database balance returned by userm replaces the local one.
			if (gs.isLanguage("kr") && dbrm != -1) {
				items.setRealMoney(dbrm);
			}
			userdata.items = items;
			userdata.talkflags = flags;
		}
		// UserDataを更新。
		ch.writeUserData(getUserData(), true);

		// A single VIP-point purchase is logged as "vippoint" instead of "buy".
		if (buyitems.length != 1 || buyitems[0].gettype != 14) {
			int totalAddgm = 0;
			int totalAddrm = 0;
			for (int i = 0; i < buyitems.length; i++) {
				totalAddgm += addgm[i];
				totalAddrm += addrm[i];
			}
			ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "buy", "-").setRecord(
							userdata, 0, totalAddgm, totalAddrm, oldfrm).setItems(buyitems, false, userdata));
			if (gs.shopcouponenabled && couponid > 0) {
				ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", "-").setItems(
								new UserItems.Item[] { new UserItems.Item((byte) 15, couponid, 1) },
								true, userdata));
			}
		} else {
			ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "vippoint",
							Integer.toString(items.getVIPPoint())).setRecord(userdata, 0,
							addgm[0], addrm[0], oldfrm).setItems(buyitems, false, userdata));
		}
		ch.proc.getLogStorage().writePurchaseLogs(plog);

		if (tutorial) {
			return new Object[] { items, flags };
		}
		return items;
	}

	/**
	 * The price rate of shop coupon couponid, 1 for none (0 or below); a coupon not held raises 111.
	 */
	private float getCouponRate(int couponid) throws AmpedException {
		if (couponid > 0) {
			//クーポンを持っているかチェックする
			if (!userdata.items.hasShopCoupon(couponid)) {
				//持っていない
				throw new AmpedException(111);
			}
			// Event item arg[0] is the percent off. Example: 15 gives 0.85.
			return (100 - ((int[]) GameSetting.getSetting().getEventItem(couponid).arg)[0]) / 100f;
		}
		return 1;
	}

	/**
	 * Buys one ETC item (kind 10) and carries out its function. Flag 10 is allowed only for
	 * functions 5 and 20. Functions 3 and 4 may use a skin ticket (15/34 or 15/35) instead of
	 * money. Payment is checked on clones, the function runs, the purchase count in parameter 1000
	 * + id grows, payment and coupon are taken, and real money goes through "userm" before the
	 * clones replace the live data.
	 */
	public Object buySpecialItem(Object arg) throws AmpedException {
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		int etccountid;

		arg = checkVersion_shop(arg);

		// アイテムの種類はタイプがETCののみ
		ShopData.Item si = fs.shop.getItem(RaldelinUtil.argi(arg, 0));
		if (si != null && shoplineup != null) {
			si = shoplineup.getShopItem(si.kind, si.id, si.num);
		}
		ETCItem ei;
		if (si != null && si.kind == 10 && !si.isPrivately()) {
			ei = set.getETCItem(si.id);
			if (ei == null || si.getPrice() <= 0 || ei.func != 5 && ei.func != 20 && si.flag == 10) {
				throw new AmpedException(111);
			}
		} else {
			throw new AmpedException(111);
		}

		boolean useupskinticket = false;
		int useticketid = -1;
		int moneytype = si.getMoneyType();
		// The ETC and name change popups send the coupon last; the guild popup's icon (last, below
		// zero) is none.
		int couponid = 0;
		if (set.shopcouponenabled && RaldelinUtil.argc(arg) > 1
			&& RaldelinUtil.argv(arg, RaldelinUtil.argc(arg) - 1) instanceof Integer) {
			couponid = RaldelinUtil.argi(arg, RaldelinUtil.argc(arg) - 1);
		}

		UserItems newitems;
		UserInfo newinfo;
		UserRecords newrec;
		int price, gettype; // gettype=購入理由
		synchronized (this) {
			newitems = (UserItems) userdata.items.clone();
			newinfo = (UserInfo) userdata.info.clone();
			newrec = (UserRecords) userdata.rec.clone();

			// スキン作成券を使用するか
			if ((ei.func == 3 || ei.func == 4)
				&& ((Boolean) RaldelinUtil.argv(arg, 2)).booleanValue()) {
				price = 0;
				gettype = 17;
				useupskinticket = true;
				useticketid = ei.func == 3 ? 34 : 35;
				if (newitems.hasItems(15, useticketid) <= 0) {
					throw new AmpedException(99);
				}
			} else {

				// アイテム購入の支払処理…
				price = si.getPrice(si.num, getCouponRate(couponid));
				boolean f = false;
				switch (moneytype) {
				case 0:
					if (ei.func == 9) {
						price = si.getMedalGMPrice(newitems.getVIPLevel());
					}
					f = price > newitems.getGameMoney();
					gettype = 6;
					break;
				case 1:
					f = price > newitems.getRealMoney();
					gettype = 7;
					break;
				case 2:
					// A free type-2 guild rename is paid in guild star points: money type 3 and
					// the rename price.
					if (price == 0 && ei.func == 20) {
						// お金を取らない（変わりに星のかけら）
						gettype = 25;
						moneytype = 3;
						price = set.guild.nameedit_price;
						break;
					}
					f = price > newitems.getVIPPoint();
					gettype = 14;
					break;
				default:
					throw new AmpedException(111);
				}

				if (f) {
					throw new AmpedException(97);
				}
			}
		}

		int oldGM = newitems.getGameMoney();
		int oldRM = newitems.getRealMoney();
		int oldfRM = newitems.getFreeRealMoney();
		String oldname = null;

		ArrayList a = new ArrayList();
		UserItems.Item addedItem = null;
		// オプションで内容の処理が異なる
		switch (ei.func) {
		case 1:
			// 名前変更処理。
			try {
				// DBチェック
				oldname = newinfo.name;
				DatabaseConnector c = ch.proc.getUserDatabaseConnector();
				if (((Number) c.command("checkname", new Object[] { new Integer(getUserInfo().useridhash),
					RaldelinUtil.argv(arg, 1) })).intValue() != 0) {
					throw new AmpedException(38);
				}

				// userdataの書き換え
				synchronized (this) {
					newinfo.name = (String) RaldelinUtil.argv(arg, 1);
					ch.userInfoChanged(this, entryid, userdata.info.getDiff(newinfo));
				}
				// ユーザデータの書き込みは、要求したスレッドで行う
				c.command("write", new Object[] { new Integer(getUserInfo().useridhash), getUserData(), new Integer(1) },
					5 * 60 * 1000);
				a.add(newinfo);
			} catch (AmpedException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new AmpedException();
			}
			break;
		case 3:
		case 4:
		case 16:
			try {
				synchronized (this) {
					// ストック上限に達していれば購入不可
					if (newitems.getKindNum(9) >= newitems.getSkinStock()) {
						throw new AmpedException(103);
					}
				}

				Object s = RaldelinUtil.argv(arg, 1);
				PlayerSkinCipherData pscd = (PlayerSkinCipherData) RaldelinUtil.uncompress((byte[]) s);
				if (set.privateavataruploaddisabled) {
					int h = pscd.headid();
					int f = pscd.faceid();
					int b = pscd.bodyid();
					int d = pscd.decoid();
					// 非公開系かどうか
					if (set.isPrivately(1, h)) {
						throw new AmpedException(111, "is privately headid:" + h);
					}
					if (set.isPrivately(2, f)) {
						throw new AmpedException(111, "is privately faceid:" + f);
					}
					if (set.isPrivately(3, b)) {
						throw new AmpedException(111, "is privately bodyid:" + b);
					}
					if (d != 0 && set.isPrivately(4, d)) {
						throw new AmpedException(111, "is privately decoid:" + d);
					}
				}

				byte[] psd = PlayerSkinCipherData.convertPlayerSkinData(pscd);
				DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
				Integer skinid = (Integer) c.command("new", psd);

				addedItem = new UserItems.Item((byte) 9, skinid.intValue(), 0, gettype,
					System.currentTimeMillis(), price);
				synchronized (this) {
					newitems.addItem(addedItem);
				}

				a.add(skinid);
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 5:
			try {
				// ギルドの作成とスキンのアップロード
				// ギルドのエンブレムがIDならばそのまま、スキンデータならばアップロード

				Object gicon = RaldelinUtil.argv(arg, 2);
				int gskinid;
				if (gicon instanceof Number) {
					// 負のIDはプリセットのアイコン
					gskinid = ((Number) gicon).intValue();
					if (set.writepresetguildiconenabled && gskinid < 0) {
						final String name = "/chara/presetskin/" + (-gskinid) + ".p";
						Object o = ResourceManager.getContent(name);
						if (o instanceof GLImage) {
							DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
							gskinid = ((Number) c.command("new", RaldelinUtil.compress(o))).intValue();
						}
					}
				} else {
					DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
					gskinid = ((Number) c.command("new", gicon)).intValue();
				}

				GuildData _gd = new GuildData(getUserInfo().useridhash);
				_gd.name = (String) RaldelinUtil.argv(arg, 1);
				_gd.iconid = gskinid;
				GuildData gd;

				gd = (GuildData) ch.proc.getGuildDatabaseConnector().command("new", _gd);
				a.add(gd);

				// ユーザ情報も変更する
				synchronized (this) {
					newinfo.guild = gd.id;
					ch.userInfoChanged(this, entryid, userdata.info.getDiff(newinfo));
					a.add(newinfo);
				}
			} catch (AmpedException ex) {
				if (ex.getErrorID() != 38
					|| !"guildmake".equals(ex.getArgument())) {
					ex.printStackTrace();
				}
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 6:
			synchronized (this) {
				newitems.addGameMoney(RaldelinUtil.argi(ei.arg, 0));
			}
			break;
		case 7:
			synchronized (this) {
				// 品揃えでの月額制限を設定
				final int chargerm = RaldelinUtil.argi(ei.arg, 0);
				// Parameter 1 holds the month's date and total. Example: arg {500, 1500} allows
				// three buys in a month; the fourth is refused.
				int[] i = (int[]) newitems.getParam(1);
				if (i == null) {
					i = new int[2];
					i[0] = ServerTime.getDateSince2000();
					i[1] = chargerm;
				} else {
					if ((ServerTime.getYearOfDateSince2000(i[0]) == ServerTime.getYear())
						&& (ServerTime.getMonthOfDateSince2000(i[0]) == ServerTime.getMonth())) {
						if (i[1] >= RaldelinUtil.argi(ei.arg, 1)) {
							throw new AmpedException(111);
						}
						i[1] += chargerm;
					} else {
						// 月を過ぎてるのでクリア
						i[0] = ServerTime.getDateSince2000();
						i[1] = chargerm;
					}
				}
				newitems.putParam(1, i);
				newitems.addRealMoney(chargerm);
			}
			break;
		case 8:
			synchronized (this) {
				Number n = (Number) newitems.getParam(2);
				if (newitems.isSkinStockLimit()) {
					throw new AmpedException(111);
				}
				newitems.putParam(2, n == null ? 1 : n.intValue() + 1);
			}
			break;
		case 21:
			synchronized (this) {
				Number n = (Number) newitems.getParam(19);
				if (newitems.isEquipSlotLimit()) {
					throw new AmpedException(111);
				}
				newitems.putParam(19, n == null ? 1 : n.intValue() + 1);
			}
			break;
		case 9:
			synchronized (this) {
				// メダルを追加
				UserItems.Item medal = new UserItems.Item((byte) 15, 1, RaldelinUtil.argi(ei.arg, 0),
					gettype, System.currentTimeMillis(), price);
				newitems.addItem(medal);
				addedItem = medal;
			}
			break;
		case 10:
			synchronized (this) {
				int nextlv = RaldelinUtil.argi(ei.arg, 0);
				// VIP level rises only one step at a time.
				if (newitems.getVIPLevel() != nextlv - 1) {
					throw new AmpedException(111);
				}
				newitems.setVIPLevel(nextlv);
			}
			break;
		case 11:
			synchronized (this) {
				if (RaldelinUtil.argc(ei.arg) != 1) {
					throw new AmpedException(111);
				}
				int nextLv = RaldelinUtil.argi(ei.arg, 0);
				Number nowLv = (Number) newitems.getParam(3);
				if (nowLv == null) {
					if (nextLv != 1) {
						throw new AmpedException(111);
					}
				} else {
					if (nowLv.intValue() + 1 != nextLv) {
						throw new AmpedException(111);
					}
				}
				newitems.putParam(3, nextLv);
			}
			break;
		case 19:
			synchronized (this) {
				UserPracticeData upd = (UserPracticeData) newitems.getParam(12);
				if (upd == null) {
					upd = new UserPracticeData();
				}

				if (newitems.isPracticeNpcLimit()) {
					throw new AmpedException(111);
				}
				upd.addNpcAppearNum((short) 1);

				newitems.putParam(12, upd);
			}
			break;
		case 18: {
			// group, lv
			if (RaldelinUtil.argc(ei.arg) != 2) {
				throw new AmpedException(111);
			}
			int group = RaldelinUtil.argi(ei.arg, 0);
			int stylelv = RaldelinUtil.argi(ei.arg, 1);
			synchronized (this) {
				newrec.getOrCreateStyle(group).exp = set.stylegroup[group].getLevelExp(stylelv);
				a.add(newrec);
			}
		}
			break;
		case 12:
			try {
				Object s = RaldelinUtil.argv(arg, 1);
				PlayerSkinCipherData pscd = (PlayerSkinCipherData) RaldelinUtil.uncompress((byte[]) s);

				if (set.privateavataruploaddisabled) {
					int h = pscd.headid();
					int f = pscd.faceid();
					int b = pscd.bodyid();
					int d = pscd.decoid();
					// 非公開系かどうか
					if (set.isPrivately(1, h)) {
						throw new AmpedException(111, "is privately headid:" + h);
					}
					if (set.isPrivately(2, f)) {
						throw new AmpedException(111, "is privately faceid:" + f);
					}
					if (set.isPrivately(3, b)) {
						throw new AmpedException(111, "is privately bodyid:" + b);
					}
					if (d != 0 && set.isPrivately(4, d)) {
						throw new AmpedException(111, "is privately decoid:" + d);
					}
				}

				if (set.skinbbs_maxregister_one != -1) {
					Object ret = ch.proc.getUserDatabaseConnector().command("ismaxregister_skinbbs",
						new Integer(userdata.info.useridhash));
					if (ret instanceof Boolean && ((Boolean) ret).booleanValue()) {
						// すでに登録しておりそれ以上できない
						throw new AmpedException(111, "skinbbs max register useridhash:"
							+ userdata.info.useridhash);
					}
				}

				byte[] psd = PlayerSkinCipherData.convertPlayerSkinData(pscd);
				DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
				Integer skinid = (Integer) c.command("new", psd);

				UserItems.Item usi = new UserItems.Item((byte) 9, skinid.intValue(), 0, gettype,
					System.currentTimeMillis(), price);
				// アイテムは追加せずに、そのIDを返すのみ
				a.add(new Integer(usi.id));
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 13:
			try {
				if (!set.isUsableSkinBBS(userdata)) {
					throw new AmpedException(111,
						"buySkinBBS rank deficiency... userid:" + userdata.userid);
				}

				SkinBBSData data = (SkinBBSData) RaldelinUtil.argv(arg, 1);

				Boolean buyable = (Boolean) ch.proc.getUserDatabaseConnector().command("checkbuy_skinbbs",
					new int[] { data.skinID, data.index });
				if (buyable.booleanValue()) {
					gettype = 16;
					addedItem = new UserItems.Item((byte) 9, data.skinID, 0, gettype,
						System.currentTimeMillis(), price);
					synchronized (this) {
						newitems.addItem(addedItem);
					}

					UserInfo[] ui = ch.proc.getUserInfoStorage().getUserInfoListByUserID(
						new int[] { data.useridhash }, false);
					boolean isgm = ui != null && ui[0] != null && ui[0].isGM();

					boolean countrymatch = ((Boolean) RaldelinUtil.argv(arg, 3)).booleanValue();
					boolean moneyback = !isgm && countrymatch; // 出品者がGMの場合は還元しない

					ch.proc.getUserDatabaseConnector().command(
						"sold_skinbbs",
						new Object[] { RaldelinUtil.argv(arg, 1), RaldelinUtil.argi(arg, 2),
							new Boolean(moneyback) });
				} else {
					return Boolean.FALSE;
				}
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 14: // 使用期限のあるアイテム
			synchronized (this) {
				final int tid = RaldelinUtil.argi(ei.arg, 0);
				final int day = RaldelinUtil.argi(ei.arg, 1);

				UserItems.TerminableItem ticket = new UserItems.TerminableItem((byte) 15, tid);
				ticket.gettype = (byte) gettype;
				ticket.price = price;
				ticket.startTime = System.currentTimeMillis();
				ticket.usableDays = day;
				newitems.addItem(ticket);
				addedItem = ticket;

				try {
					term.onewayCommand(null, "update_userdata", userdata.items);
				} catch (IOException e) {}
			}

			break;
		case 17: {
			// イベント用　ランクを上げるだけのもの。もし上がらない場合は、例外を投げる
			final int nextrank = RaldelinUtil.argi(ei.arg, 0);
			// The item must raise the rank; the score added is the next rank's score minus the
			// current one.
			if (nextrank - set.rank.rankIndexOf(userdata.info.score) <= 0) {
				throw new AmpedException(111);
			}
			final int nextscore = set.getRank(nextrank).score;
			final long addscore = nextscore - userdata.info.score;
			if (addscore <= 0) {
				throw new AmpedException(111);
			}
			synchronized (this) {
				UserData newuserdata = (UserData) userdata.clone();
				if (newuserdata.addScore(addscore)) {
					// IDCユーザの場合はランクアップを通知する
					GameSetting gs = GameSetting.getSetting();
					if (GameSetting.isIDCUid(userdata.userid)) {
						final ChannelingServerConnector csc = new ChannelingServerConnector();
						csc.sendEvent(userdata.userid, 3, gs.rank.rankIndexOf(newuserdata.info.score));
					}
				}
				newitems = newuserdata.items;
				newinfo = newuserdata.info;
				a.add(newitems);
				a.add(newinfo);
			}
		}
			break;
		case 20:
			// ギルド名の変更
			try {
				int guildid = userdata.info.guild;
				GuildData gd = (GuildData) getGuildData();
				if (gd == null) {
					throw new Exception("Can not get guild data : " + guildid);
				}
				int starpt = gd.starpt;
				if (gettype == 25) {
					if (starpt < price) {
						AmpedException ae = new AmpedException(97);
						ae.setArgument("changeGuildName fault starpt" + starpt + "/" + price);
						throw ae;
					}
					starpt -= price;
				}
				oldname = gd.name;
				String guildname = (String) RaldelinUtil.argv(arg, 2);
				Object o = ch.proc.getGuildDatabaseConnector().command("check_duplicate_name",
					new Object[] { guildname });
				if (o instanceof Boolean) {
					Boolean success = (Boolean) o;
					if (!success.booleanValue()) {
						AmpedException ae = new AmpedException(38);
						ae.setArgument("changeGuildName fault:" + guildname);
						throw ae;
					}
				}
				GuildData.Operation op = new GuildData.Operation(6, guildid, userdata.info.useridhash);
				op.arg = new Object[] { guildname, starpt };
				gd = ch.proc.getGuildDataStorage().operateNow(op);
				a.add(gd);
			} catch (AmpedException ae) {
				if (ae.getErrorID() != 38) {
					ae.printStackTrace();
				}
				throw ae;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		default:
			throw new AmpedException(111);
		}

		etccountid = 1000 + si.id;
		if (useupskinticket && useticketid >= 0) {
			synchronized (this) {
				Number n = (Number) newitems.getParam(etccountid);
				newitems.putParam(etccountid, n == null ? 1 : n.intValue() + 1);
				newitems.removeItem(15, useticketid, 1);
				a.add(newitems);
			}
		} else {
			// 購入回数を記録
			synchronized (this) {
				Number n = (Number) newitems.getParam(etccountid);
				newitems.putParam(etccountid, n == null ? 1 : n.intValue() + 1);
				if (couponid > 0) {
					newitems.removeItem(15, couponid, 1);
				}

				switch (moneytype) {
				case 0:
					newitems.addGameMoney(-price);
					break;
				case 1:
					newitems.addRealMoney(-price);
					break;
				case 2:
					newitems.addVIPPoint(-price);
					break;
				}
				if (moneytype != 3) {
					a.add(newitems);
				}
			}

			int userm = 0;
			if (moneytype == 1) {
				userm = price;

				//newMedal
				//VP付与
				if (set.new_medal
					&& !set.disablegetnewmedal && (set.newmedalrate != 0)) {

					synchronized (this) {
						newitems.addVIPPoint(userm / set.newmedalrate * 20);

					}
				}
			}
			// A monthly charge item sends a negative amount to userm, so the database balance
			// grows.
			if (ei.func == 7) {
				userm = -RaldelinUtil.argi(ei.arg, 0);
			}

			int dbrm = -1;
			if (userm != 0) {
				try {
					Object list = new Object[] { new UseRMItemInfo(0, si.kind, si.id, 1, userm, si.wpgcode) };

					Object o = ch.proc.getUserDatabaseConnector().command("userm",
						new Object[] { new Integer(userdata.info.useridhash), new Integer(userm), list }, 1000000);
					if (o instanceof int[] && ((int[]) o).length > 0) {
						dbrm = ((int[]) o)[0];
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex instanceof AmpedException) {
						throw (AmpedException) ex;
					} else {
						throw new AmpedException(255, ex.getMessage());
					}
				}
			}
			
			synchronized (this) {
				if (set.isLanguage("kr")) {

					if (dbrm != -1) newitems.setRealMoney(dbrm);

				}
			}

		}

		synchronized (this) {
			userdata.items = newitems;
			userdata.info = newinfo;
			userdata.rec = newrec;
		}

		ch.writeUserData(getUserData(), true);

		if (addedItem == null) {
			addedItem = new UserItems.Item(si.kind, si.id, si.num, gettype, System.currentTimeMillis(), price);
		}

		if (useupskinticket && useticketid >= 0) {
			UserItems.Item[] i = new UserItems.Item[] { addedItem,
				new UserItems.Item((byte) 15, useticketid, 1, 0, 0L, 0) };

			ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, userdata.userid, "buy", "useTicket=true").setRecord(userdata, 0, 0, 0, 0)
					.setItems(i, 0, 1, false, userdata).setItems(i, 1, 1, true, userdata));

			ch.proc.getLogStorage().writePurchaseLogs(
				new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
					8, si, si.num, 0, 0, 0, oldfRM) });

		} else {

			int gmprice = moneytype == 0 ? price : 0;
			int rmprice = moneytype == 1 ? price : 0;
			int vipprice = moneytype == 2 ? price : 0;

			if (gettype != 14) {
				if (ei.func == 12) {
					// スキン投稿BBSの処理は別処理
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "sbbsup", Integer
							.toString(((Integer) a.get(0)).intValue())).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 13) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "sbbsbuy", Integer
							.toString(addedItem.id)).setRecord(userdata, 0, userdata.items.getGameMoney() - oldGM,
							userdata.items.getRealMoney() - oldRM, oldfRM).setItems(
							new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 1) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", oldname).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 20) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", oldname).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", "-").setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				}

				ch.proc.getLogStorage().writePurchaseLogs(
					new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
						0, si, si.num, gmprice, rmprice, vipprice, oldfRM) });

			} else {

				ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "vippoint", Integer
						.toString(userdata.items.getVIPPoint())).setRecord(userdata, 0, 0, 0, 0).setItems(
						new UserItems.Item[] { addedItem }, 0, 1, false, userdata));

				ch.proc.getLogStorage().writePurchaseLogs(
					new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
						4, si, si.num, gmprice, rmprice, vipprice, oldfRM) });
			}
		}
		return a.size() == 0 ? null : a.toArray();
	}

	/**
	 * ガチャ回せるか
	 */
	public Object isFreeGacha(Object arg) throws AmpedException{
		final int gachaid = RaldelinUtil.argi(arg, 0);

		GachaData gd = ch.getGachaData(gachaid);
		if(gd == null) throw new AmpedException(107);
		return new Boolean(gd.isFree(userdata));
	}

	/**
	 * ガチャを引く。
	 */
	public Object buyGacha(Object arg) throws AmpedException{
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();

		BuyGachaInfo info = checkVersion_gacha(arg);

		int gachaid = info.gachaid, gachano = info.gachano;
		int machineid = info.machineid;

		if(gachaid < 0 || gachaid >= fs.gacha.length || fs.gacha[gachaid] == null){
			System.out.println("invalid gachaid:"+gachaid+", userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		if(fs.gacha[gachaid].variation()){ //バリアスガチャを引くとき
			set.println("chid:"+ch.chid + " buyGacha item_update_time:"+info.updatetime);
			Object o = ch.getGachaItems(info.updatetime);
			if(o != null) throw new AmpedException(107);
		}

		final GachaData gd = ch.getGachaData(gachaid);
		if(gd == null) throw new AmpedException(107);

		// Counts are checked with long math so price1 times count cannot overflow an int.
		if((info.buytype == 3 || info.buytype == 4)
				&& (info.playnum <= 0 || (long)gd.price1 * info.playnum > Integer.MAX_VALUE)){
			System.out.println("invalid playnum userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		boolean useticket = false, usefree = false;
		int num, ticketid = info.ticketid;
		int bonus = 0;
		switch(info.buytype){
			case 0: num = 1; break;
			case 1: num = fs.gacha[gachaid].maxplaynum; break;
			case 5:{
				if(!gd.isFree(userdata)){
					if(gd.getError() == 240){
						System.out.println("invalid free userid:"+userdata.userid);
						throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
					else
						throw new AmpedException(gd.getError(),"Time is not match. Try again.");
				}
				num = 1;
				usefree = true;
			} break;
			case 2:
			case 4:
				if(set.version >= 0 && set.isPrivately(15,ticketid)){
					System.out.println("invalid ticket userid:"+userdata.userid);
					throw new AmpedException(240,"I want to make the game!Please let me make a game.");
				}
				if(info.buytype == 2){
					switch(ticketid){
						case  48: num = 1; break;
						default:
							System.out.println("invalid ticket userid:"+userdata.userid);
							throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
				}
				else{
					switch(ticketid){
						case  48:
							bonus = gd.getBonus(info.playnum);
							num = info.playnum + bonus;
							break;
						default:
							System.out.println("invalid ticket userid:"+userdata.userid);
							throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
				}
				useticket = true;
				break;
			case 3:
				bonus = gd.getBonus(info.playnum);
				num = info.playnum + bonus;
				break;
			default:
				System.out.println("invalid buytype userid:"+userdata.userid);
				throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		if(num <= 0){
			System.out.println("invalid playnum userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		int useticketnum = 1;

		int price = 0;
		switch(info.buytype){
			case 0: price = gd.price1; break;
			case 1: price = gd.price5; break;
			case 3: price = gd.price1 * info.playnum; break;
			case 4: price = 1 * info.playnum; break;
		}

		// ショップクーポン
		if(set.shopcouponenabled && info.couponid > 0){
			if(!userdata.items.hasShopCoupon(info.couponid))
				throw new AmpedException(240,"I do not have a coupon."); 

			float couponrate = 1.0f;
			couponrate = ( 100 - ((int[])set.getEventItem(info.couponid).arg)[0] )/100.0f;
			price = (int)(price * couponrate);

			if(price <= 0) price = 1;
		}

		if(!useticket && gd.moneytype == 1){
			Integer ret = null;
			try{
				ret = (Integer)ch.proc.getUserDatabaseConnector().command("getrm",new Object[]{ new Integer(getUserIDHash()), new Boolean(false) }, 300000);
				set.println("getrm:"+ret);
			}catch(Exception ex){
				System.out.println("getrm failed .... uid:"+userdata.userid + "  price:"+price);
				ex.printStackTrace();

				if(ex instanceof AmpedException)
					throw (AmpedException)ex;
				throw new AmpedException(255,ex.getMessage());
			}

			if(ret instanceof Integer && ((int)ret) < price){
				GameSetting.printStackTrace("getrm failed .... uid:"+userdata.userid + "  lessmoney price:"+price + ", getrm:"+ret);
				throw new AmpedException(97);
			}
		}

		// メガガチャなら未交換アイテム保存用データを引っ張る。
		final boolean megagacha = gd.getItemLength() == 100 && !info.isDynamic();
		UserItems items = null;
		ArrayList<UserItems.Item> getitems = new ArrayList<UserItems.Item>(), sendMailItems = new ArrayList<UserItems.Item>();
		final PurchaseLog[] plog = new PurchaseLog[num];
		final int[][] prize = new int[num][2];

		ArrayList a = new ArrayList();
		a.add(prize);

		// Per-draw price for purchase logs. Example: price 1000 over 11 draws logs 90 each.
		int priceOfOne = price / num;
		int rankcount[] = new int[5];

		UserGacha usergacha = null;
		long currenttime = System.currentTimeMillis();
		a.add(new Long(currenttime));
		int oldGM, oldRM, oldfRM, newGM, newRM;
		synchronized(this){
			items = userdata.items.clone();

			oldGM = items.getGameMoney();
			oldRM = items.getRealMoney();
			oldfRM = items.getFreeRealMoney();

			if(megagacha){
				usergacha = (UserGacha)items.getParam(6);
				if(usergacha == null) usergacha = new UserGacha();
			}

			if(!usefree){
				if(useticket){
					if(info.isDynamic()) useticketnum = 1 * info.playnum; //引いた回数*個数
					if(items.hasItems(15,ticketid) < useticketnum)
						throw new AmpedException(240);

					items.removeItem(15,ticketid,useticketnum);
				}else{
					switch(gd.moneytype){
						case 1:
							if(items.getRealMoney() < price) throw new AmpedException(97);

							items.addRealMoney(-price);
							if(set.new_medal && !set.disablegetnewmedal){
								//ダイナミックガチャ/バリアブルガチャ
								if(info.isDynamic()){
									items.addVIPPoint(gd.newmedal1 * info.playnum * 20);
								}
								//レギュラーガチャ
								else{
									items.addVIPPoint((info.buytype == 1 ? gd.newmedal5 : gd.newmedal1) * 20);
								}
							}
							break;
						case 0:
							if(items.getGameMoney() < price) throw new AmpedException(97);
							items.addGameMoney(-price);
							break;
						case 2:
							if(set.version >= 0 && set.isPrivately(15,51)){
								throw new AmpedException(240);
							}
							if(items.hasItems(15,51) < price) throw new AmpedException(97);
							items.removeItem(15,51,price);
					}
				}
			}

			// ショップクーポン
			if(set.shopcouponenabled && info.couponid > 0){
				items.removeItem(15,info.couponid,1);
			}

			for(int l=0;l<num;l++){
				int[] idx = gd.performGacha(items, currenttime);
				GachaData.Item item = (GachaData.Item)gd.getItem(idx[0],idx[1]).clone();
				item.gettime = currenttime;
				item.gettype = 21;
				if(item.isRotenTicket()){ //ローテチケットは取得時刻から開始
					item.startTime = currenttime;
				}

				if(!GachaData.isGachaGetable(items, item, currenttime, false) && GachaData.isMailGetable(items, item, false)){
					//ガチャ期間外だけど、メール配布対象
					prize[l] = idx; //ログ用取得アイテム
					sendMailItems.add(item);
				}else{
					prize[l] = idx; //ログ用取得アイテム
					getitems.add(item);

					items.addItem(item);
					if(item.kind == 0){
						try{
							items.addStyleDefItems(item.id);
						}catch(AmpedException ex){
						}
					}
				}
				rankcount[item.rank]++;

				if(megagacha) usergacha.setItem(item.kind, item.id);
				//購入ログ
				if(useticket){
					plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,0,0,oldfRM);
				}else{
					switch(gd.moneytype){
						case 1:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,priceOfOne,0,oldfRM);
							break;
						case 0:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,priceOfOne,0,0,oldfRM);
							break;
						case 2:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,0,0,oldfRM);
							break;
					}
				}
			}

			if(megagacha) items.putParam(6,usergacha);
			a.add(items); //UserItems

			//ログ用
			newGM = items.getGameMoney();
			newRM = items.getRealMoney();

			//ガチャプレゼント：回した回数に応じたおまけ抽選（最初に該当した設定のみ）
			if(fs.gacha_present != null){
				for(int i=0;i<fs.gacha_present.length;i++){
					GachaPresentData gpd = fs.gacha_present[i];

					int idx;
					if((idx = RaldelinUtil.indexOf(gpd.targetGachaID, gachaid)) >= 0){
						GachaPresentData.GachaPresentUserData gpud = gpd.getGachaPresentUserData(items);

						//(1)ガチャを回した回数を加算
						gpud.challenge_count += num;

						//(2)ガチャ当選数
						int get_count = gpud.challenge_count / gpd.challenge_count;
						//(3)上限が設定されていれば超えないようにする
						if(gpd.get_count > 0) get_count = Math.min(get_count,gpd.get_count);

						//(4)今回新たに当選した数
						int present_count = get_count - gpud.get_count;
						gpud.get_count = get_count;

						set.println("ガチャプレゼント　該当ガチャ台 challenge_count:"+gpud.challenge_count+", get_count:"+gpud.get_count+", present_count:"+present_count);

						if(present_count > 0){
							ArrayList gets = new ArrayList();
							for(int j=0;j<present_count;j++){
								int get[] = gpd.performGachaPresent();
								for(int k=0;k<get.length && get[k] >= 0;k++){
									GachaData.Item item = ((GachaData.Item)gpd.getItem(get[k]).clone());

									item.gettime = currenttime;
									item.gettype = 26;
									if(item.isRotenTicket()){ //ローテチケットは取得時刻から開始
										item.startTime = currenttime;
									}

									if(!GachaData.isGachaGetable(items, item, currenttime, false) && GachaData.isMailGetable(items, item, false)){
										//ガチャ期間外だけど、メール配布対象
										sendMailItems.add(item);
										set.println("index:"+i+", item index:"+get[k]+" ガチャプレゼント　メール送付");
									}else{
										items.addItem(item);
										set.println("index:"+i+", item index:"+get[k]+" ガチャプレゼント");
									}

									gets.add(new int[]{ i, get[k] });
								}
							}
							a.add(gets.toArray(new int[gets.size()][]));
						}
						break;
					}
				}
			}
		}

		int dbrm = -1;
		if(!useticket && gd.moneytype == 1){
			try{
				Object list = (new Object[]{(new UseRMItemInfo(3,gachaid,num,1,price))});
				Object o = ch.proc.getUserDatabaseConnector().command("userm",new Object[]{
					new Integer(userdata.info.useridhash),Integer.valueOf(price),list
				},10000000);
				if(o instanceof int[] && ((int[])o).length > 0) dbrm = ((int[])o)[0];
			}catch(Exception ex){
				System.out.println("userm failed .... uid:"+userdata.userid + "  price:"+price);
				ex.printStackTrace();

				if(ex instanceof AmpedException)
					throw (AmpedException)ex;
				throw new AmpedException(255,ex.getMessage());
			}
		}

		synchronized(this){
			if(set.isLanguage("kr") && dbrm != -1){
				items.setRealMoney(dbrm);
			}

			userdata.items = items;

			if(usefree){
				int now = gd.useFree(userdata);
				if(now >= 0) a.add(new Integer(now)); //次回時刻
			}
		}

		ch.writeUserData(getUserData(), true);

		if(set.announcegacha){
			try{ //当選数を更新
				for(int i=0;i<rankcount.length;i++){
					if(rankcount[i] > 0)
						ch.proc.getUserDatabaseConnector().command("update_gachaprizecount", new int[]{machineid,i,rankcount[i]});
				}
			}catch(Exception ex){
				ex.printStackTrace(); //なにがあっても無視する
			}
		}

		//メール送付
		if(sendMailItems.size() > 0){
			for(int i=0;i<sendMailItems.size();i++){
				GachaData.Item sendItem = (GachaData.Item)sendMailItems.get(i);

				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to   = userdata.info.useridhash;
				mail.time = currenttime;

				String message = set.getLocalText("$gacha.mail.message",sendItem.getAmpedItem().getName()) + "\n" + set.getLocalText("$gacha.mail.message1");
				mail.message = message;
				mail.setItemPresent(sendItem, 0,0);

				try{
					sendMail(mail,true);
				}catch(Exception ex){
					System.out.println("GachaMailErr uid:"+userdata.userid + " kind:"+sendItem.kind+" id:"+sendItem.id+" num:"+sendItem.num);
					ex.printStackTrace();
				}
			}
		}

		//ログ
		char gachaidLabel = 0;
		// Ids 36 to 61 label as 'A' to 'Z', others as base-36 digits; ids without a digit become
		// '-'. Example: gachaid 40 gives 'E'.
		if(gachaid >= 36 && gachaid < 36 + 26)
			gachaidLabel = (char)('A' + (gachaid - 36));
		else
			gachaidLabel = Character.forDigit(gachaid,36);
		if(gachaidLabel == 0) gachaidLabel = '-';

		char gachanoLabel = 0;
		if(gachano >= 36 && gachano < 36 + 26)
			gachanoLabel = (char)('A' + (gachano - 36));
		else
			gachanoLabel = Character.forDigit(gachano,36);
		if(gachanoLabel == 0) gachanoLabel = '-';
		
		String subinfo = gachaidLabel + ""+gachanoLabel + num;

		UserLog userlog = new UserLog(ch.chid,userdata.userid,"gacha",subinfo)
			.setRecord(userdata,0,newGM - oldGM,newRM - oldRM,oldfRM)
			.setItems(getitems,0,5,false,userdata);

		// ショップクーポン
		if(set.shopcouponenabled && info.couponid > 0){
			userlog.setItems(new UserItems.Item[]{
				new UserItems.Item((byte)15, info.couponid, 1)
			}, 0,1,true,userdata);
		}

		// Fewer than five draws put the payment item in the main log; otherwise payment and items
		// past five go to divided logs.
		if(num < 5){
			if(useticket){
				userlog.setItems(new UserItems.Item[]{
					new UserItems.Item((byte)15, ticketid,useticketnum)
				}, 0,1,true,userdata);
			}else{
				if(gd.moneytype == 2){
					userlog.setItems(new UserItems.Item[]{
						new UserItems.Item((byte)15,51,price,0,0L,0)
					}, 0,1,true,userdata);
				}
			}

			ch.proc.getLogStorage().writeUserLog(userlog);
		}else{
			ch.proc.getLogStorage().writeUserLog(userlog);

			if(num > 5)
				writeDividedItemsLog(getitems,5,"gacha",subinfo, false);

			if(useticket){
				writeDividedItemsLog(new UserItems.Item[]{
					new UserItems.Item((byte)15,ticketid,useticketnum)
				},0,"gacha",subinfo, true);
			}else{
				if(gd.moneytype == 2){
					writeDividedItemsLog(new UserItems.Item[]{
						new UserItems.Item((byte)15,51,price,0,0L,0)
					},0,"gacha",subinfo, true);
				}
			}
		}
		
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
		return a.toArray();
	}

	/**
	 * ビンゴを1回引く（2回以上は連続抽選へ）
	 */
	public Object buyBingoS(Object arg) throws AmpedException{
		int times = RaldelinUtil.argi(arg,2);
		if(times >= 2) return buyMultipleBingoS(arg);

		GameSetting set = GameSetting.getSetting();
		int bingotype = RaldelinUtil.argi(arg,0), cardtype = RaldelinUtil.argi(arg,1);

		UserItems.Item req = set.npctrade[101].item[cardtype].req[0];
		int medalprice = req.num;
		int oldfrm = userdata.items.getFreeRealMoney();

		BingoData bd = set.bingo[0];

		UserItems items = null;
		ArrayList getitems = new ArrayList();
		int[] ret = new int[2];
		UserItems.Item item;

		synchronized(this){
			items = userdata.items.clone();

			UserItems.Item tradeitem = items.getItem(15,set.new_medal ? 42 : 1);
			if(items.hasItems(15,set.new_medal ? 42 : 1) < medalprice)
				throw new AmpedException(97);

			tradeitem.num -= medalprice;

			ret = bd.getBingo(bingotype,items);
			item = bd.getBingoItem(ret[0],ret[1]);
			if(!bd.sendMail(items,item)){
				getitems.add(item);
				items.addItem(item);
			}else{
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$bingo.mail.message",item.getAmpedItem().getName()) + "\n" + set.getLocalText("$bingo.mail.message1");
				mail.message = message;

				mail.setItemPresent(item,0,0);
				try{
					sendMail(mail,true);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		synchronized(this){
			userdata.items = items;
		}

		ch.writeUserData(getUserData(), true);

		//ログ
		int addgm = item.kind == 22 ? item.id : 0;
		int addrm = item.kind == 23 ? item.id : 0;
		UserLog log = new UserLog(ch.chid,userdata.userid,"bingoS","").setRecord(userdata,0,addgm,addrm,oldfrm)
			.setItems(new UserItems.Item[]{ req }, 0,1,true,userdata);
		if(addgm == 0 && addrm == 0){
			log.setItems(getitems,0,1,false,userdata);
		}
		ch.proc.getLogStorage().writeUserLog(log);

		return ret;
	}
	
	/**
	 * @param arg Object[] {引数1,引数2,引数3...}<br>
	 * 引数:<br>
	 * Integer 引数1:ビンゴ台号<br>
	 * Integer 引数2:カードの種類<br>
	 * Integer 引数3:プレイする枚数<br>
	 * 
	 * @return ゲットするアイテムIDリスト<br>
	 * (今のところビンゴ台号は配列の0番目を使う、すなわち0~)
	 * 
	 * @throws AmpedException 
	 */
	Object buyMultipleBingoS(Object arg) throws AmpedException
	{
		GameSetting set = GameSetting.getSetting();
		
		int bingotype = RaldelinUtil.argi(arg, 0);
		int cardtype = RaldelinUtil.argi(arg, 1);
		int times = RaldelinUtil.argi(arg, 2);
		
		UserItems.Item req = new UserItems.Item( set.npctrade[101].item[cardtype].req[0] );
		req.num *= times;
		int medalprice = req.num;
		int oldfrm = userdata.items.getFreeRealMoney();
		
		BingoData bd = set.bingo[0];

		UserItems items = null;
		UserItems.Item item = null;
		
		HashMap mailitem = new HashMap();
		HashMap getitem = new HashMap();
		HashMap itemlist = new HashMap();
		
		synchronized(this)
		{
			//--------------------------------------------------------
			//メダル(枚数)のチェック
			items = userdata.items.clone();
			UserItems.Item tradeitem = items.getItem( 15, set.new_medal ? 42 : 1 );
			
			
			if( medalprice <= 0 )
				throw new AmpedException(111,"Bingo Illegal Number : "+medalprice+" "+userdata.info.useridhash);
			
			//Illegal Check!
			if(medalprice < times)
				throw new AmpedException(111,"Bingo Illegal Size : "+medalprice+" "+times+" "+userdata.info.useridhash);
			
			if( items.hasItems(tradeitem.kind,tradeitem.id) < medalprice )
				throw new AmpedException(97);
			
			tradeitem.num -= medalprice;
			
			//--------------------------------------------------------
			//ゲット処理
			for(int i=0; i<times; i++)
			{
				int[] r = bd.getBingo(bingotype, items);
				item = bd.getBingoItem(r[0],r[1]);
				itemlist = bd.addMap(itemlist,r);
				
				if(!bd.sendMail(items,item))
				{
					items.addItem(item);
					getitem = bd.addMap(getitem,r);
				}
				else
					mailitem = bd.addMap(mailitem,r);
			}
		}

		UserItems.Item[] maillist = bd.getItem(mailitem);
		for(int i = 0; i < maillist.length; i++)
		{
		    MailMessage mail = new MailMessage();
	        mail.from = userdata.info.useridhash;
	        mail.to = userdata.info.useridhash;
	        mail.time = System.currentTimeMillis();
	        String message = set.getLocalText("$bingo.mail.message",maillist[i].getAmpedItem().getName());
	        message += "\n"+set.getLocalText("$bingo.mail.message1");
	        mail.message = message;
	        mail.setItemPresent(maillist[i],0,0);
	        
	        try{
	        	sendMail(mail,true);
	        }catch ( Exception ex ){ ex.printStackTrace(); }
		}
		
		synchronized(this)
		{
			//ユーザーデータ更新
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "bingoS", "")
			.setRecord(userdata, 0, 0, 0, oldfrm)
			.setItems( new UserItems.Item[]{req}, 0, 1, true, userdata ) );
		
		UserItems.Item[] getitems = bd.getItem(getitem);
		if(getitems != null)
			writeDividedItemsLog(getitems,0,"bingoS","",false);
		
		return bd.getItemList(itemlist);
	}
	/**
	 * @param arg int[2]{セットID,購入パターン}
	 */
	public Object buyHappySet(Object arg) throws AmpedException
	{
		int hsetid = RaldelinUtil.argi(arg,0);
		int bid = RaldelinUtil.argi(arg,1);
		int oldfrm = userdata.items.getFreeRealMoney();
		
		GameSetting set = GameSetting.getSetting();
		ShopData.HappySet hset = FluidSetting.getSetting().shop.happyset[hsetid];
		UserItems.Item[] bag = hset.bag[bid];
		int price = hset.price;
		UserItems items = null;
		
		ArrayList result = new ArrayList();
		ArrayList getitems = new ArrayList();
		PurchaseLog[] plog = new PurchaseLog[bag.length];
		
		synchronized(this)
		{
			items = userdata.items.clone();
			
			//--------------------------------------------------------
			//RM不足チェック
			if(items.getRealMoney() < price)
				throw new AmpedException(97);
			
			items.addRealMoney(-price);
			
			//--------------------------------------------------------
			//アイテム大量所持チェック
			for(int l=0;l<bag.length;l++)
			{
				if(!items.isGetable(bag[l]))
					throw new AmpedException(98);
			}
			
			//--------------------------------------------------------
			//アイテム入手
			for(int l=0;l<bag.length;l++)
			{
				items.addItem( bag[l] );
				getitems.add( bag[l] );
				plog[l] = new PurchaseLog( ch.chid, userdata.userid, items, 6, bag[l], bag[l].num, 0, price/bag.length, 0, oldfrm );
			}
			
			result.add(items);
		}
		
		try {
			Object list = new Object[]{new UseRMItemInfo(6,hsetid,0,1,price)};
			ch.proc.getUserDatabaseConnector().command("userm", new Object[]{new Integer(userdata.info.useridhash), new Integer(price), list}, 10000000);
		}catch(Exception ex){
			ex.printStackTrace();
			if( ex instanceof AmpedException )
				throw (AmpedException)ex;
			throw new AmpedException(255,ex.getMessage());
		}
		
		synchronized(this)
		{
			if(set.new_medal && !set.disablegetnewmedal && set.newmedalrate != 0)
				items.addVIPPoint(price/set.newmedalrate*20);
			
			//ユーザーデータ更新
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "happyset", hsetid+":"+bid)
			.setRecord(userdata, 0, 0, -price, oldfrm)
			.setItems(getitems, false, userdata) );
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
		return result.toArray();
	}
	
	
	/**
	 * プレゼント
	 */
	public Object buyPresent(Object arg) throws Exception
	{
		FluidSetting fs = FluidSetting.getSetting();
		
		ShopData sd = fs.presentshop;
		int oldfrm = userdata.items.getFreeRealMoney();
		
		arg = checkVersion_shop(arg);
		
		MailMessage mail = (MailMessage)RaldelinUtil.argv(arg,0);
		ShopData.Item si = sd.getItem( RaldelinUtil.argi(arg,1) );
		
		//ラインナップ設定があればそちらの商品に差し替える
		if( si != null && shoplineup != null )
			si = shoplineup.getPresentShopItem(si.kind, si.id, si.num);
				
		if(mail == null || si == null)
			throw new AmpedException(111);
		
		if(mail.from != getUserInfo().useridhash)
			throw new Exception("Mail sender missmatch : "+mail.from+" != "+getUserInfo().useridhash+"(you)");
		
		int arg2 = RaldelinUtil.argi(arg,2);
		int n = 0;
		
		//カタログギフト
		if( si.kind == 5 )
		{
			if( (si = si.getItem(arg2)) == null )
				throw new AmpedException(111);
		}
		//個数可変アイテム
		else if( UserItems.hasNumber(si.kind) )
		{
			n = arg2;
			if(n < 1 || n > 999)
			{
				System.out.println("Qty Present Tampering userid:"+userdata.userid);
				throw new AmpedException(111);
			}
		}
		
		int gmprice = 0;
		int rmprice = 0;
		int vipprice = 0;
		
		switch( si.getMoneyType() )
		{
			case 0:	gmprice = si.getPrice(n); break;
			case 1:	rmprice = si.getPrice(n); break;
			case 2:	vipprice = si.getPrice(n); break;
		}
		
		synchronized( this )
		{
			if( gmprice > userdata.items.getGameMoney() ||
				rmprice > userdata.items.getRealMoney() ||
				vipprice > userdata.items.getVIPPoint() )
				throw new AmpedException(97);
		}
		
		UserItems items;
		synchronized(this)
		{
			items = userdata.items.clone();
			items.addGameMoney(-gmprice);
			items.addRealMoney(-rmprice);
			items.addVIPPoint(-vipprice);
		}
		
		mail.setItemPresent(si,n,gmprice,rmprice);
		
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		Object ret = c.command("buypresent",mail);
		if(ret==null || RaldelinUtil.argi(ret,0) != 0)
			throw new AmpedException(111);
		synchronized(this)
		{
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		
		//プレゼントを受け取る人に通知
		int toeid = ch.proc.getUserEntryID(mail.to);
		if((toeid & 0x00ffffff) != 0)			//online
			ch.proc.sendToPlayer( toeid, mail.from, mail );
		
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "present",
			Integer.toString(mail.to)).setRecord(userdata,0,-gmprice,-rmprice,oldfrm) );
		
		ch.proc.getLogStorage().writePurchaseLogs( new PurchaseLog[]{
			new PurchaseLog( ch.chid, userdata.userid, items, 2, si, n, gmprice, rmprice, vipprice, oldfrm ) } );
		
		return items;
	}

	/**
	 * シリアルコードを入力する
	 * @param arg シリアルコード
	 * @throws AmpedException 
	 */
	public Object applySerialCode(Object arg)throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		UserData ud = null;
		Present[] getitems = new Present[2];
		
		int oldfrm = userdata.items.getFreeRealMoney();
		
		Present p;
		int type;
		int[] grouphash;
		
	// まずサーバチェック
		try {
			Object[] res = (Object[])c.command("serialcheck",
			new Object[]{new Integer( getUserInfo().useridhash ),(String)arg});
			
			p = (Present)res[0];
			type = ((Integer)res[1]).intValue();
			grouphash = (int[])res[2];
			
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException(-1, ex);
		}
		
	// グループチェック
		int[] serialGroup = (int[]) null;	
		synchronized(this)
		{
			serialGroup = (int[]) userdata.items.getParam(4);
			
			if ((type == 1 || type == 2) && serialGroup != null)
			{
				for (int i=0; i<serialGroup.length; i+=2) 
				{
					if (serialGroup[i] == grouphash[0] 
				    && serialGroup[i+1] == grouphash[1])
					
					throw new AmpedException(104);
				}
			}
		}
		
	// 配布
		boolean applied = false;
		try {
			UserItems.TerminableItem[] getItems, alreadyOwnItems;
			
			synchronized(this)
			{
				Object o = openPresent(p); 
				ud = (UserData)RaldelinUtil.argv(o,0);
				getItems = (UserItems.TerminableItem[])RaldelinUtil.argv(o,1);
				alreadyOwnItems = (UserItems.TerminableItem[])RaldelinUtil.argv(o,3);
				userdata = ud;
				applied = true;
			}
			
			// ＲＭの手動処理
			if ( p.rm > 0 )	
				ch.proc.getUserDatabaseConnector().command
				("userm", new int[]{userdata.info.useridhash,-p.rm},10000000);
			
			getitems[0] = new Present();
			getitems[0].item = getItems;
			
			if (p.gm  > 0) getitems[0].gm  = p.gm;
			if (p.rm  > 0) getitems[0].rm  = p.rm;
			
			// 被りアイテム
			getitems[1] = new Present();
			getitems[1].item = alreadyOwnItems;
			
			if ( alreadyOwnItems != null && alreadyOwnItems.length > 0 )
			{
				// 被りアイテムをメールで贈る（５アイテム）
				MailMessage mail = new MailMessage();
				mail.from = ud.info.useridhash;
		        mail.to = ud.info.useridhash;
		        mail.time = System.currentTimeMillis();
		        
		        int idx = 0; // アイテム位置調整用
		        // Mail count rounds up. Example: 12 items give 3 mails of 5, 5 and 2, titled "1/3"
		        // to "3/3".
		        int mailnum = (alreadyOwnItems.length/5);
		        if (alreadyOwnItems.length%5 != 0)
		        	mailnum+=1;
		        
		        for (int i=0;i<mailnum;i++)
	            {
					String message = GameSetting.getSetting().getLocalText("$serial.mail.message1");
					message += "\n" + GameSetting.getSetting().getLocalText("$serial.mail.message2");
					
					if(mailnum >= 2)
						message = message+(i+1) + "/" + mailnum;

					mail.message = message;
					
					mail.setItemPresent(getitems[1].item[idx*5],0,0);
					for(int j=(idx*5)+1; j<getitems[1].item.length && j<(idx+1)*5; j++)
						mail.addItemPresent(getitems[1].item[j]);
			        
			        // メール送信（５アイテムごとに次のメールへ）
					sendMail(mail, true);
					idx++;
		        }
			}

		synchronized(this)
		{
			// アイテムグループの更新
			if (type == 1 || type == 2)
			{
				if (serialGroup == null)
				{
					serialGroup = new int[]{grouphash[0], grouphash[1]};
				} else
				{
					int _serialGroup[] = new int[serialGroup.length + 2];
					System.arraycopy(serialGroup, 0,
									_serialGroup, 0, serialGroup.length);
					
					_serialGroup[serialGroup.length]   = grouphash[0];
					_serialGroup[serialGroup.length+1] = grouphash[1];
					serialGroup = _serialGroup;
				}
				
				userdata.items.putParam(4,
                        serialGroup);
			}
			
				ud = (UserData)userdata.clone();
		}
			ch.writeUserData( getUserData(), true );
			
		// 使用済み情報の更新
			c.command("serialuse",
						new Object[]{new Integer( getUserInfo().useridhash),(String)arg,new Integer(type)});
			
		} catch (Exception ex) {
			System.out.println("applySerialCode error!!! uid:"+userdata.info.useridhash+" serial:"+(String)arg);
			ex.printStackTrace();
			if (applied) {
				try {
					c.command("serialuse",
						new Object[]{new Integer( getUserInfo().useridhash),(String)arg,new Integer(type)});
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
		}
		
		// ログ
		UserLog ulog = new UserLog( ch.chid, userdata.userid, "serial",
									(String)arg)
			.setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		if (p.item != null)
			ulog.setItems(p.item,0,5, false, userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		
		writeDividedItemsLog(p.item,5,"serial",(String) arg,false);
		
		return new Object[]{getitems,ud};
	}
	
	
	
	/**
	 *コラボレーションクエストの現在値を取得
	 */
	public int getCollaboQuestValue(int questKey) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestvalue", new Object[]{new Integer(questKey)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 *コラボレーションクエスト現在値の更新
	 */
	public void updateCollaboQuest(int useridhash,int questKey,int questID,int num,int addnum) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			c.command("update_cquest", new Object[]{
				 new Integer(useridhash)
				,new Integer(questKey)
				,new Integer(questID)
				,new Integer(num)
				,new Integer(addnum)
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * コラボレーションクエストのkey取得
	 */
	public int getCollaboQuestKey(int questID) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestkey", new Object[]{new Integer(questID)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * コラボレーションクエスト終了日時取得
	 */
	public int getCollaboQuestEndDay(int questkey) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestendday", new Object[]{new Integer(questkey)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 *コラボレーションクエストのquestkeyリストを取得
	 */
	public int[] getCollaboQuestKeyList(int questID) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (int[])c.command("get_cquestkeylist", new Object[]{new Integer(questID)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * コラボレーションクエスト交換処理
	 * 
	 * tradeparam:[0]クエストID,[1]requIndex,[2]itemIndex,[3]num,[4]areaid,[5]shopid
	 */
	public UserItems.Item[] collaboQuestTrade(int[] tradeparam) throws AmpedException
	{
		QuestData qd = GameSetting.getSetting().getQuest(tradeparam[0]);
		
		Object arg1 = ((Object[][])qd.arg)[tradeparam[1]][0];
		Object arg2 = ((Object[][])qd.arg)[tradeparam[1]][1];
		
		Object arg3 = null;
		
		if(tradeparam[4] != 0 && ((Object[][])qd.arg)[tradeparam[1]].length > 2)
			arg3 = ((Object[][])qd.arg)[tradeparam[1]][2];
		
		ArrayList	getitem = new ArrayList();
		ArrayList	lostitem = new ArrayList();
		
		QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(arg1,tradeparam[2]);
		UserItems.Item tradeItem = new UserItems.Item(qi.kind,qi.id);
		long tradenum = (long)qi.num * tradeparam[3];
		if(tradeparam[3] < 1 || tradenum < 1 || tradenum > Short.MAX_VALUE)
		{
			System.out.println("CollaboQuestTradeErr IllegalNum" +
					" uid:"+userdata.userid +
					" kind:"+tradeItem.kind +
					" id:"+tradeItem.id +
					" times:"+tradeparam[3]);
			return null;
		}
		tradeItem.num = (short)tradenum;
		
		//所有アイテム数の確認
		int hasnum = userdata.items.hasItems(tradeItem.kind,tradeItem.id);
		
		if(tradeItem.num < 1 || hasnum < tradeItem.num)
		{
			System.out.println("CollaboQuestTradeErr ItemNumOver" +
					" uid:"+userdata.userid +
					" kind:"+tradeItem.kind +
					" id:"+tradeItem.id +
					" num:"+tradeItem.num +
					" hasnum:"+hasnum);
			return null;
		}
		
		lostitem.add(tradeItem);
		userdata.items.removeItem(tradeItem);
		
		int[] per = new int[RaldelinUtil.argc(arg2)];
		UserItems.TerminableItem[] items = new UserItems.TerminableItem[RaldelinUtil.argc(arg2)];
		
		for(int i=0; i<RaldelinUtil.argc(arg2); i++)
		{
			QuestData.QuestItem _qi = (QuestData.QuestItem)RaldelinUtil.argv(arg2,i);
			per[i] = _qi.rate;
			items[i] = _qi;
		}
		// 固定抽選アイテム
		UserItems.Item[] fixeditems = (UserItems.Item[])null;
		
		if(arg3 != null)
		{
			fixeditems = new UserItems.Item[RaldelinUtil.argc(arg3)];
			for(int i=0; i<RaldelinUtil.argc(arg3); i++)
				fixeditems[i] = (QuestData.QuestItem)RaldelinUtil.argv(arg3, i);
		}
		
		UserItems.Item[] r = qd.getRandItem(userdata,tradeparam[3],per,items,qi,fixeditems);
		boolean isover = false;
		
		GameSetting set = GameSetting.getSetting();
		
		for(int i=0; i<r.length; i++)
		{
			getitem.add( r[i] );
			
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			
			//所有アイテム数が最大値を超えないかチェック
			if( UserItems.getMaxItemNum(r[i].kind, r[i].id) < hasnum + r[i].num )
			{
				isover = true;
				
				MailMessage mail = new MailMessage();
		        mail.from = userdata.info.useridhash;
		        mail.to = userdata.info.useridhash;
		        mail.time = System.currentTimeMillis();
		        
				String message = set.getLocalText( "$quest.itemcollect.mail.message1",
						qd.name, r[i].getAmpedItem().getName() );
				
				message += "\n" + set.getLocalText( "$quest.itemcollect.mail.message2" );
		        mail.message = message;
				
				mail.setItemPresent(r[i],0,0);
				
				try{
					sendMail( mail, true );
					r[i] = null;
					
				}catch( Exception ex ){
					System.out.println("CollaboQuestTradeErr uid:"+userdata.userid
							+" kind:"+r[i].kind +" id:"+r[i].id +" num:"+r[i].num);
					
					ex.printStackTrace();
				}
			}
			
		}
		
		if(isover)
		{
			ArrayList nonNull = new ArrayList();
			
			for(int i=0; i<r.length; i++) if(r[i]!=null) nonNull.add(r[i]);
			r = new UserItems.TerminableItem[nonNull.size()];
			for(int i=0; i<r.length; i++) r[i] = (UserItems.TerminableItem)nonNull.get(i);
		}
		
		for(int i=0; i<r.length; i++) userdata.items.addItem( r[i], false, false );
		
		String action = "talk";
		String subinfo = tradeparam[4]+"-"+tradeparam[5];
		
		UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo);
		ulog.setRecord(userdata, 0, 0, 0, 0);
		
		ulog.setItems( lostitem, 0, 1 ,true, userdata );
		ch.proc.getLogStorage().writeUserLog( ulog );
		writeDividedItemsLog(getitem,0,action,subinfo,false);
		
		return r;
	}

	/**
	 * tradeparam holds list, requirement, draw count and two log values. Kinds 22 and 23 skip the
	 * cap check; capped items are mailed, and an item whose mail failed is still added. Talk flag
	 * 459 counts total draws.
	 */
	public UserItems.Item[] fairyGacha(int tradeparam[])throws AmpedException{
		if(tradeparam==null)return null;

		FairyGachaList fgl = GameSetting.getSetting().fairygacha[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		UserItems.Item cost = fgl.req[tradeparam[1]].clone();
		long costnum = (long)cost.num * tradeparam[2];
		if(tradeparam[2] < 1 || costnum > Short.MAX_VALUE){
			System.out.println("FairyGachaErr IllegalNum uid:"+userdata.userid+" kind:"+cost.kind+" id:"+cost.id
					+" times:"+tradeparam[2]);
			return null;
		}
		cost.num = (short)costnum;
		int hasnum = userdata.items.hasItems(cost.kind,cost.id);
		if(cost.num < 1 || hasnum < cost.num ){
			System.out.println("FairyGachaErr ItemNumOver uid:"+userdata.userid+" kind:"+cost.kind+" id:"+cost.id
					+" num:"+cost.num+" hasnum:"+hasnum);
			return null;
		}

		lostitem.add(cost);
		userdata.items.removeItem(cost);

		//ベースアイテムの付加
		UserItems.Item r[] = fgl.getRandItem(userdata, tradeparam[2]);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				int npctype = (tradeparam[0] == 7)?1:0;
				if(sendmailFairygacha(r[i],npctype)){
					r[i]=null;
					continue;
				}continue;
			}
		}
		if(true){
			//所持量オーバー処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}

		//ボーナスアイテムの付加
		UserItems.Item bonus[] = fgl.getBonusItem(userdata, tradeparam[2]);
		if(bonus!=null && bonus.length>0){
			for(int i=0;i<bonus.length;i++){
				getitem.add(bonus[i]);

				//所持量オーバー処理
				hasnum = userdata.items.hasItems(bonus[i].kind,bonus[i].id);
				if(UserItems.getMaxItemNum(bonus[i].kind,bonus[i].id) < hasnum+bonus[i].num ){
					isover=true;
					int npctype = (tradeparam[0] == 7)?1:0;
					if(sendmailFairygacha(bonus[i],npctype)){
						bonus[i]=null;
						continue;
					}continue;
				}
			}
			//所持量オーバー処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int k=0;k<bonus.length;k++){if(bonus[k]!=null)a.add(bonus[k]);}
				if(a.size()>0){
					bonus = new UserItems.Item[a.size()];
					for(int k=0;k<bonus.length;k++){bonus[k] = (UserItems.Item)a.get(k);}
				}else{bonus = null;}
			}
			if(bonus!=null && bonus.length>0){
				for(int i=0;i<bonus.length;i++){
					userdata.items.addItem(bonus[i],false,false);
				}
			}
		}

		//自販機の抽選回数をカウント
		int gachacnt = userdata.talkflags.getValue(459);
		userdata.talkflags.setValue(459,gachacnt + tradeparam[2]);

		ch.writeUserData(getUserData(),true);

		//ログ保存

		String action = "talk";
		String subinfo =  tradeparam[3]+"-"+tradeparam[4];
		UserLog ulog = new UserLog(ch.chid, userdata.userid,action , subinfo);
		ulog.setRecord(userdata, 0, 0, 0, 0);
		ulog.setItems(lostitem,0,1,true,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);

		writeDividedItemsLog(getitem,0,action,subinfo,false);

		return r;
	}

	/**自販機ボーナスを賞品にしてメールを送信する
	 *
	 * @param item 賞品アイテム
	 * @param npctype メール文章の種類（0:妖精ガチャ,それ以外:NPCガチャ）
	 * @return メールの送信に成功した場合true、失敗した場合false
	 */
	private boolean sendmailFairygacha(UserItems.Item item,int npctype){
		boolean res = true;
		GameSetting set = GameSetting.getSetting();
		MailMessage mail = new MailMessage();
		//メール送信元表示名
		mail.from = userdata.info.useridhash;
		//メール内の表示名と送信先用の指定アドレス
		mail.to = userdata.info.useridhash;

		mail.time = System.currentTimeMillis();

		/*
		 * メール本文
		 * npctypeが0以外の場合は別の文章を選ぶ
		 * */
		String message = set.getLocalText(
				(npctype == 0)?"$fairygacha.mail.message1":"$npcgacha.mail.message1"
				,item.getAmpedItem().getName());
		message += "\n"+set.getLocalText("$fairygacha.mail.message2");
		mail.message = message;

		mail.setItemPresent(item, 0, 0);
		try {
			sendMail(mail,true);
			item =null;
		} catch (Exception ex) {
			System.out.println("FairyGachaMailErr uid:"+userdata.userid
					+" kind:"+item.kind+" id:"+item.id+" num:"+item.num);
			ex.printStackTrace();
			res=false;
		}
		return res;
	}

	/**クエストのカカオ崇拝ボーナスシステム
	 *
	 * @param tradeparam クエストIDと取り出したカカオポイント数等をクライアントから取得
	 * @return カカオポイントをアイテムに変換した後のボーナス待ち時間とボーナス数をクライアントへ返す
	 */
	public int[] setQuestGiveItems(int tradeparam[]){
		if(tradeparam==null || tradeparam.length < 7 )return null;
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		UserItems.Item remitem = qp.getReqItem().clone();

		//ボーナスの時間計算用
		int[] result = new int[2];

		//カカオポイント数が不正な場合return
		if( tradeparam[1] < 0 || tradeparam[1] > userdata.items.hasItems(remitem.kind,remitem.id) ){
			System.out.println("QuestPresentItemsErr illegalcacaoNum uid:"+userdata.userid+
					" serverNum:"+userdata.items.hasItems(remitem.kind,remitem.id)+
					" clientNum:"+tradeparam[1]);
			return null;
		}

		//ユーザーアイテムからカカオポイント分を差し引く
		userdata.items.removeItem(remitem.kind, remitem.id, tradeparam[1]);
		remitem.num = (short) tradeparam[1];

		//ボーナス数と待ち時間を計算
		System.out.println("cacaoNum:"+tradeparam[1]
				                                           +" underlinecacaoNum:"+qp.req.num);
		System.out.println("staticwaittime:"+qp.staticwaittime
				+" activewaittime:"+qp.activewaittime);
		if( (tradeparam[1] % qp.req.num) != 0 && KMath.rndi(10) < 1 ){
			result[0] = (tradeparam[1] / qp.req.num)+1;
		}else result[0] = tradeparam[1] / qp.req.num;

		result[1] = qp.staticwaittime+(( result[0] - 1 ) * qp.activewaittime);

		//チョコ数/終了時刻/カカオ数を記録
		userdata.talkflags.setValue(tradeparam[2], result[0]);
		userdata.talkflags.setValue(tradeparam[3], result[1] + (int)(ServerTime.getTime()/60000));
		userdata.talkflags.setValue(tradeparam[4], tradeparam[1]);

		//ユーザーデータの保存
		ch.writeUserData(getUserData(), true);

		ArrayList lostitem = new ArrayList();
		lostitem.add(remitem);
		String action = "talk";
		String subinfo = tradeparam[5]+"-"+tradeparam[6];
		UserLog ulog = new UserLog(ch.chid,userdata.userid,action,subinfo);
		ulog.setRecord(userdata,0,0,0,0);
		ulog.setItems(lostitem,0,1,true,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);


		return result;
	}

	/**クエスト終了時の報酬アイテムを抽選して付与する
	 *
	 * @param tradeparam [0]クエストのID [1]結果抽選回数を保存したパラメータナンバー
	 * 					[2]クライアント側の結果抽選回数 [3][4]ログ用の情報
	 * @return 付与したアイテム
	 */
	public UserItems.Item[] getQuestEndPresentItems(int tradeparam[])throws AmpedException{
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		int hasnum;

		//カカオ交換時に記録した結果抽選回数
		int gachanum = userdata.talkflags.getValue(tradeparam[1]);

		//クライアントから送られたgachanumがサーバー送信値と異なる場合処理中断
		if( tradeparam[2] != gachanum  ){
			System.out.println("QuestEndPresentItemsErr illegalgachanum uid:"+userdata.userid+
					" servernum:"+gachanum+
					" clientnum:"+tradeparam[2]);
			return null;
		}

		System.out.println("changearraynum:"+qp.changearraynum);

		//アイテム抽選
		UserItems.Item[] r = qp.getRandItem(userdata, gachanum, (gachanum < qp.changearraynum ) ? 0:1);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();

		//アイテム袋に追加処理
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$questshop.mail.message1",r[i].getAmpedItem().getName());

				message += "\n"+set.getLocalText("$questshop.mail.message2");
				mail.message = message;

				mail.setItemPresent(r[i], 0, 0);
				try {
					sendMail(mail,true);
					r[i]=null;
				} catch (Exception ex) {
					System.out.println("QuestPresentItemErr uid:"+userdata.userid+
							" kind:"+r[i].kind+" id:"+r[i].id+" num:"+r[i].num);
					ex.printStackTrace();
				}
			}
		}
		if(true){
			//アイテムの足切り処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}


		//一時的にサーバーに記録したデータを初期化
		userdata.talkflags.setValue(tradeparam[1], (int)-1);
		//ユーザーデータ保存
		ch.writeUserData(getUserData(), true);

		String subinfo = tradeparam[3]+"-"+tradeparam[4];
		writeDividedItemsLog(getitem,0,"talk",subinfo,false);


		return r;
	}

	/**クエストの報酬アイテムを抽選して付与する
	 *
	 * @param tradeparam [0]クエストのID [1]クライアント側のチョコ数
	 * 					[2]チョコ数保存パラメータ [3]終了時刻保存パラメータ
	 * 					[4]カカオ交換数保存パラメータ [5]クライアント側の終了時刻
	 * 					[6][7]ログ用の情報
	 * @return 付与したアイテム
	 */
	public UserItems.Item[] getQuestPresentItems(int tradeparam[])throws AmpedException{
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		int hasnum;

		//記録したチョコ/時間/カカオ数を取り出す
		int chocoNum = userdata.talkflags.getValue(tradeparam[2]);
		int time = userdata.talkflags.getValue(tradeparam[3]);
		int cacaoNum = userdata.talkflags.getValue(tradeparam[4]);

		//クライアントから送られたchocoNumがサーバー送信値と異なる場合処理中断
		if( tradeparam[1] != chocoNum ){
			System.out.println("QuestPresentItemsErr illegalchocoNum uid:"+userdata.userid+
					" serverNum:"+chocoNum+
					" clientNum:"+tradeparam[1]);
			return null;
		}
		//クライアントから送られたtimeがサーバー値と異なる場合処理中断
		int range = 5;
		System.out.println("serverNow:"+ (int)(ServerTime.getTime()/60000)+" serverFinishTime:"+time+" clientFinishTime:"+tradeparam[5]);
		if(!(tradeparam[5] <= (int)(ServerTime.getTime()/60000) && tradeparam[5] >= time-range && tradeparam[5] <= time+range )){
			System.out.println("QuestPresentItemsErr serverTimeDifferent uid:"+userdata.userid+
					" serverNow:"+(int)(ServerTime.getTime()/60000)+" serverFinishTime:"+time+" clientFinishTime:"+tradeparam[5]);
			return null;
		}
		System.out.println("changearraynum:"+qp.changearraynum);

		//アイテム抽選
		UserItems.Item[] r = qp.getRandItem(userdata, chocoNum, (chocoNum == 1 || cacaoNum < qp.changearraynum ) ? 0:1);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();

		//アイテム袋に追加処理
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$questshop.mail.message1",r[i].getAmpedItem().getName());

				message += "\n"+set.getLocalText("$questshop.mail.message2");
				mail.message = message;

				mail.setItemPresent(r[i], 0, 0);
				try {
					sendMail(mail,true);
					r[i]=null;
				} catch (Exception ex) {
					System.out.println("QuestPresentItemErr uid:"+userdata.userid+
							" kind:"+r[i].kind+" id:"+r[i].id+" num:"+r[i].num);
					ex.printStackTrace();
				}
			}
		}
		if(true){
			//アイテムの足切り処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}


		//一時的にサーバーに記録したデータを初期化
		userdata.talkflags.setValue(tradeparam[2], (int)-1);
		userdata.talkflags.setValue(tradeparam[3], (int)-1);
		userdata.talkflags.setValue(tradeparam[4], (int)-1);
		//ユーザーデータ保存
		ch.writeUserData(getUserData(), true);

		String subinfo = tradeparam[6]+"-"+tradeparam[7];
		writeDividedItemsLog(getitem,0,"talk",subinfo,false);

		return r;
	}

	/**
	 * チュートリアルの終了をIDC仲介サーバーに通知する
	 * @param uid IDCのユーザネーム
	 */
	public void notifyEndTutorial(String uid){
		if(GameSetting.getSetting().isIDCUid(uid)){
			ChannelingServerConnector csc = new ChannelingServerConnector();
			csc.sendEvent(uid, 1);
		}
	}

	/**ガチャの等級ごとの当選数をDBに保存する。
	 *
	 * @param machineid ガチャのID
	 * @param rank 等級
	 * @param num 当選数
	 * @throws ga2.data.net.AmpedException
	 */
	public void updateGachaPrizeCount(int machineid,int rank,int num)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			c.command("update_gachaprizecount", new int[]{machineid,rank,num});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * ガチャの当選数をDBから読み込む。
	 * @param machineid ガチャのID
	 * @return 当選数、失敗した場合null
	 * @throws ga2.data.net.AmpedException
	 */
	public int[] getGachaPrizeCount(int machineid)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (int[])c.command("get_gachaprizecount",new Object[]{new Integer(machineid)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**クエストクリアランキングのランキング用の記録を読み込む。
	 *
	 * @param questKey クエストのキー
	 * @return DBから読み込んだランキングデータ、失敗した場合null
	 * @throws ga2.data.net.AmpedException
	 */
	public Object getQuestRnking(int questKey)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return c.command("get_questranking", new Object[]{new Integer(questKey)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}



	/***
	 * アイテム売却処理するメソッド
	 * 新宿ショップ/ギフトショップに対応している
	 * arg0 skinflag: 売却するアイテムが新宿ショップ商品(スキン)であるか否か
	 * arg1 sid: GameSetting内のショップ商品のID
	 * arg2 presentflag: ギフトショップ商品であるか否か、
	 * 			※つまりnewshop/presentshopの識別
	 * arg3 num: 売却するスキン以外の商品(主にアイテム)の売却数
	 * ありえないnumが指定された場合は111エラーを返す
	 * 売却処理が失敗した場合99エラーを返す
	 */
	public Object sellItem(Object arg)throws AmpedException{
		FluidSetting fs = FluidSetting.getSetting();

		//データの整合性チェック
		arg = checkVersion_shop(arg);

		//現在の無料リアルマネーを調べておく
		int oldfrm = userdata.items.getFreeRealMoney();

		boolean skin = (Boolean)RaldelinUtil.argv(arg, 0);
		int sid = RaldelinUtil.argi(arg, 1);
		ShopData.Item si;
		boolean present = false;
		if(skin)si = fs.shop.getSellSkinItem(sid);
		else{
			present = (Boolean)RaldelinUtil.argv(arg, 2);
			ShopData sd = present ? fs.presentshop : fs.shop;
			si = sd.getItem(sid);
		}
		if(si != null && shoplineup != null)
			si = (skin || present) ? shoplineup.getPresentShopItem(si.kind, si.id, si.num)
					: shoplineup.getShopItem(si.kind, si.id, si.num);
		if(si == null)
			throw new AmpedException(111);

		//現在のアイテムデータと照合
		int num = 0;
		if(UserItems.hasNumber(si.kind)){
			num = RaldelinUtil.argi(arg, 3);
			if(num < 1 || num > 999){
				System.out.println("Quantity sold Tampering userid:" + userdata.userid);
				throw new AmpedException(111);
			}
		}

		UserItems items;
		int sellprice;
		//アイテムの増減
		synchronized(this){
			items = userdata.items.clone();
			if(num > items.hasItems(si.kind, si.id))
				throw new AmpedException(99);

			ItemAdditionalData iaData = items.getItemAdditionalData();
			if(iaData!=null && iaData.hasExpireTime(si.kind, si.id))
				sellprice = 0;
			else sellprice = si.getSellPrice(num);

			if(!items.removeItem(si.kind, si.id, num))
				throw new AmpedException(99);

			items.addGameMoney(sellprice);
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), true);

		//ログ保存
		UserItems.Item[] uii = {new UserItems.Item(si.kind, si.id, num, 0, 0L, 0)};
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, userdata.userid, "sell", "-").setRecord(userdata, 0, sellprice, 0, 0).setItems(uii, true, userdata));
		ch.proc.getLogStorage().writePurchaseLogs(new PurchaseLog[]{new PurchaseLog(ch.chid, userdata.userid, items, 1, si, num, sellprice, 0, 0,oldfrm)});

		return items;
	}

	public void writeRotenBuyLog(int hostuid,UserItems.Item item,int price,int oldfrm){
		String buySubinfo = getUserInfo().getRank(true).getRankLable()+""+hostuid;
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, getUserID(), "sshopbuy", buySubinfo).setRecord(getUserData(), 0, -price, 0, 0).setItems(new UserItems.Item[]{item}, false, userdata));
		ch.proc.getLogStorage().writePurchaseLogs(
				new PurchaseLog[]{new PurchaseLog(ch.chid, getUserID(), getUserData().items, 7, item, item.num, price, 0, 0,oldfrm)});
	}

	public void writeRotenSellLog(int custuid,UserItems.Item item,int sales){
		String sellSubinfo = getUserInfo().getRank(true).getRankLable()+""+custuid;
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, getUserID(), "sshopsel", sellSubinfo).setRecord(getUserData(), 0, sales, 0, 0).setItems(new UserItems.Item[]{item}, true, userdata));
	}



	public void interruptOperations(){
		cancelTrade();
	}
	/**
	 * Writes one log with every item from headIndex on, or nothing when there are none.
	 */
	public void writeDividedItemsLog(UserItems.Item[] items,int headIndex,String action,String subinfo,boolean use){
		if(items != null && items.length > headIndex){
			UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo).setItems(items, headIndex, items.length, use, userdata);
			ulog.setRecord(userdata, 0, 0, 0, 0);
			ch.proc.getLogStorage().writeUserLog(ulog);
		}
	}
	public void writeDividedItemsLog(List items,int headIndex,String action,String subinfo,boolean use){
		if(items != null)
			writeDividedItemsLog((UserItems.Item[])items.toArray(new UserItems.Item[items.size()]), headIndex,action,subinfo,use);
	}


	/**
	 * 任意のプレイヤーのいるサーバーにログアウト命令を発行する
	 * @param eid ログアウト命令を出す対象プレイヤー
	 */
	public void enforcedLogout(int eid){
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return;
		synchronized(entry){
			try {
				entry.term.onewayCommand(null,"enforced_logout",null);
			} catch (IOException e) {}
		}
	}

	public Object getRestrict(int eid){
		Short restrict=null;
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return null;
		synchronized(entry){
			restrict = entry.getUserData().restrict;
		}
		return restrict;
	}

	public void restrict(Object arg)throws Exception{
		int eid = RaldelinUtil.argi(arg, 0);
		Short rst = (Short)RaldelinUtil.argv(arg, 1);
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return;
		ch.proc.getUserDatabaseConnector()
			.onewayCommand(null, "restrict", new int[]{entry.getUserInfo().useridhash, rst});
		synchronized(entry){
			entry.getUserData().restrict = rst;
			try {
				entry.term.onewayCommand(null,"restrict",rst);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}


    /**
	 * 指定エントリーをラウンジまたはゲームルームへ強制移動させます。
	 */
	public void enforcedTransfer(Object arg) {

		int eid = RaldelinUtil.argi(arg, 0);
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null){
			return;
		}
		Object roomInfo = null;
		int roomID = RaldelinUtil.argi(arg, 2);
		switch (RaldelinUtil.argi(arg, 1)) {
		case 1: //lounge
			if (roomID >= 0 && roomID < ch.lounges.length)
				roomInfo = ch.lounges[roomID];
			break;
		case 2: //game
			roomInfo = ch.getGameRoomInfo(roomID);
			break;
		}
		if (roomInfo != null) {
			synchronized (entry) {
				try {
					entry.term.onewayCommand(null, "enforced_transfer", roomInfo);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}


	/**
	 * Non-privileged callers are disconnected. Gives the full item set plus unregistered skins,
	 * stopping at the first add failure, refits equipment, reloads the equipped accessory's skills
	 * and masters all styles.
	 */
	public Object resetItems() {
		if (!userdata.info.isPrivilege()) {
			System.out.println(
					"!close! resetItems fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items;
		UserInfo ui;
		UserRecords records;
		synchronized (this) {

			items = UserItems.getFullItems(true);
			Item[] skin = userdata.items.getList(9);
			for (int l = 0; l < skin.length; l++) {
				if (!((SkinItem)skin[l].getAmpedItem()).isRegistered())
					try {
						items.addItem(skin[l]);
					} catch (AmpedException e) {
						break;
					}
			}
			userdata.items = items;
			userdata.checkRankItemData();
			items = items.clone();
			if (!GameSetting.getSetting().lanplayenabled ||
					!userdata.info.isLanPlayer()) {
				userdata.info.resetNotHavingEquip(userdata.items);
				if (userdata.info.accs != 0) {
					Item accs = userdata.items.getItem(5, userdata.info.accs);
					if (accs != null) {
						userdata.info.skill0 = (short)accs.getPotentialSkill();
						userdata.info.skill0_pow = (byte)accs.getPotentialSkillPow();
						userdata.info.skill1 = (short)accs.getTuneUp(0);
						userdata.info.skill2 = (short)accs.getTuneUp(1);
						userdata.info.skill3 = (short)accs.getTuneUp(2);
					}
				}
			}
			ui = userdata.info.clone();
			userdata.rec.masterAllStyles();
			records = (UserRecords)userdata.rec.clone();
		}
		ch.writeUserData(getUserData(), true);
		return new Object[]{items, ui, records};
	}


    /**
     * Allowed when privileged or when assistDisabled(info, 2) is true; others are disconnected.
     */
    public Object setAccessorySkill(int accs, int s0, int s1, int s2) {
		if (!userdata.info.isPrivilege() &&
				!GameSetting.getSetting().assistDisabled(userdata.info, 2)) {
			System.out.println(
					"!close! setAccessorySkill fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items;
		UserInfo ui;
		synchronized (this) {
			items = userdata.items.clone();
			ui = userdata.info.clone();
		}
		Item i = items.getItem(5, accs);
		if (i == null)
			return null;
		i.setTuneUp(0, s0);
		i.setTuneUp(1, s1);
		i.setTuneUp(2, s2);
		ItemAdditionalData iadata = items.getItemAdditionalData();
		if (iadata == null) {
			iadata = new ItemAdditionalData();
			items.setItemAdditionalData(iadata);
		}
		iadata.updateSkillInfo(i);
		if (ui.accs == accs) {
			ui.skill1 = (short)s0;
			ui.skill2 = (short)s1;
			ui.skill3 = (short)s2;
		}
		synchronized (this) {
			userdata.items = items;
			userdata.info = ui;
		}
		ch.writeUserData(getUserData(), true);
		return new Object[]{items, ui};
    }


	public SkinBBSData[] getSkinBBS() throws Exception {
		return (SkinBBSData[]) ch.proc.getUserDatabaseConnector().command("get_skinbbs", null);
	}


	public Object writeSkinBBS(SkinBBSData o) throws Exception {
		if (!GameSetting.getSetting().isUsableSkinBBS(userdata))
			throw new AmpedException(111, "writeSkinBBS rank deficiency... userid:" + userdata.userid);
		o.time = (int)(ServerTime.getTime() / 1000L);
		o.useridhash = uidhash;
		Object ret = ch.proc.getUserDatabaseConnector().command("write_skinbbs", o);
		ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsreg", Integer.toString(o.skinID)));
		return ret;
	}


	public void updateSkinBBS(Object o, boolean vote) throws Exception {
		ch.proc.getUserDatabaseConnector().command("update_skinbbs", o);
		if (vote && o instanceof SkinBBSData) {
			SkinBBSData data = (SkinBBSData) o;
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsvote", Integer.toString(data.skinID)));
		}
	}


	public void deleteSkinBBS(Object o) throws Exception {
		ch.proc.getUserDatabaseConnector().command("delete_skinbbs", o);
		if (o instanceof int[]) {
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsdlt",
					Integer.toString(((int[])o)[0])));
		}
	}


    public UseItemInfo useItem(UseItemInfo i) {
		UseItemInfo ret;
		try {
			synchronized (this) {
				UserData ud = (UserData) userdata.clone();
				ret = ud.processUseItem(i, true);
				userdata = ud;
			}
		} catch (Exception ex) {
			System.out.println("!close! processUseItem fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		ch.writeUserData(getUserData(), true);
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "useitem", String.valueOf(i.type)).setRecord(userdata, 0, 0, 0, 0);
        ulog.setItems(new Item[] { new Item((byte)i.kind, i.id, i.num, 0, 0L, 0) }, 0, 1, true, userdata);
        ch.getProc().getLogStorage().writeUserLog(ulog);
		return ret;
    }


    /**
     * The lost items are taken and cleared first, so any later return leaves none. The gallipot
     * item is used if held, else its price. Each lost unit returns with probability rate (material
     * percent, else 0.2); money entries are scaled. Example: 5 units at 0.2 return about one;
     * nothing returned grants one random lost item.
     */
    public Object pickLostItems(Object o) {
    	int idx = RaldelinUtil.argi(o, 0);
    	GallipotData gal = DungeonData.getGallipotData(idx);
    	if (gal == null)
    		return null;
    	int userm = 0, usegm = 0;
    	int addrm = 0, addgm = 0;
    	int oldfrm = userdata.items.getFreeRealMoney();
    	UserItems items;
    	Item[] add;
    	synchronized (this) {
    		Item[] lost = lostitems;
    		lostitems = null;
    		if (lost == null || lost.length == 0)
    			return null;
			items = userdata.items.clone();
        	Item i = items.getItem(gal.item.kind, gal.item.id);
        	if (i != null && i.num >= gal.item.num)
        		items.removeItem(gal.item);
        	else {
		    	if (gal.moneytype == 1 && items.getRealMoney() >= gal.price) {
		    		userm = gal.price;
		    		items.addRealMoney(-gal.price);
		    	} else if (gal.moneytype == 0 && items.getGameMoney() >= gal.price) {
		    		usegm = gal.price;
		    		items.addGameMoney(-gal.price);
		    	} else
		    		return null;
        	}
			float rate = 0.2f;
			if (gal.item.getAmpedItem() instanceof MaterialData)
				rate = ((MaterialData)gal.item.getAmpedItem()).cardskilltype / 100f;
			ArrayList a = new ArrayList();
			for (int l = 0; l < lost.length; l++) {
				switch (lost[l].kind) {
				case 22:
					addgm += (int)(lost[l].id * rate);
					break;
				case 23:
					addrm += (int)(lost[l].id * rate);
					break;
				default:
					short nn = 0;
					for (int k = 0; k < lost[l].num; k++)
						if (KMath.rndf() < rate)
							nn++;
					if (nn > 0)
						a.add(new Item(lost[l].kind, lost[l].id, nn, 0, 0L, 0));
					break;
				}
			}
			if (a.size() == 0 && addgm == 0 && addrm == 0) {
				Item one = lost[KMath.rndi(lost.length)];
				a.add(new Item(one.kind, one.id, 1, 0, 0L, 0));
			}
			add = (Item[])a.toArray(new Item[a.size()]);
			int num = 0;
			for (int l = 0; l < add.length; l++)
				try {
					items.addItem(add[l]);
					if (add[l].kind == 15 && add[l].id == 42)
						num += add[l].num;
				} catch (Exception e) {}
			if (num > 0)
				items.incNewMedal(num);
			items.addGameMoney(addgm);
			items.addRealMoney(addrm);
			userdata.items = items;
    	}
		try {
	    	if (userm > 0)
				ch.proc.getUserDatabaseConnector().command("userm",
						new int[]{userdata.info.useridhash, userm}, 10000000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ch.writeUserData(getUserData(), true);
		if (userm > 0 || usegm > 0) {
	        ch.proc.getLogStorage().writeUserLog(
	        		new UserLog(ch.chid, userdata.userid, "buy", "d")
	        		.setRecord(userdata, 0, -usegm, -userm, oldfrm).
	        		setItems(new Item[] { gal.item }, 0, 1, false, userdata));
	        ch.proc.getLogStorage().writePurchaseLogs(
	        		new PurchaseLog[]{new PurchaseLog(
	        				ch.chid, userdata.userid, items, 0,
	        				gal.item, 1, usegm, userm, 0, oldfrm)}
	        		);
		}
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "useitem", "-")
            .setRecord(userdata, 0, addgm, addrm, oldfrm);
        ulog.setItems(new Item[] { gal.item }, 0, 1, true).setItems(add, 0, 4, false, userdata);
        ch.proc.getLogStorage().writeUserLog(ulog);
        writeDividedItemsLog(add, 4, "useitem", "-", false);
		return new Object[]{add, addgm, addrm};
    }

	public UserItems swapItems(final byte[] kind, final int[] id) {
		if (kind == null || id == null || kind.length != id.length) {
			System.out.println(
					"!close! swapItems arguments fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items = null;
		synchronized(this) {
			items = userdata.items.clone();
			for (int l = 0; l < kind.length; l++) {
				if (!items.swapPlacement(kind[l], id[l], l)) {
					System.out.println(
							"!close! swapItems items fault... user closing userid:" + userdata.userid +
							", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
					con.close();
					return null;
				}
			}
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), false);
		return items;
	}


	/**
	 * Parameter 15 is a 19 by 24 grid of shortcut ids, one row per kind; negative ids are empty.
	 * The row for kind is replaced, and missing rows default to -1.
	 */
	public UserItems writeScItems(final byte[] _kind, final int[] id) {
		byte kind = _kind != null ? _kind[0] : -1;
		if (kind < 0 || id == null) {
			System.out.println(
					"!close! shortcutItems arguments fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items = null;
		synchronized(this) {
			items = userdata.items.clone();
			for (int l = 0; l < id.length; l++) {
				if (kind >= 0 && id[l] >= 0 && !items.hasItem(kind, id[l])) {
					System.out.println(
							"!close! shortcutItems arguments fault... user closing userid:" + userdata.userid +
							", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
					con.close();
					return null;
				}
			}
			int[][] scinfo = new int[19][24];
			int[][] tmp = (int[][])items.getParam(15);
			boolean ini = false;
			if (tmp == null) {
				tmp = new int[19][24];
				ini = true;
			}
			for (int i = 0; i < scinfo.length; i++) {
				for (int j = 0; j < scinfo[i].length; j++) {
					scinfo[i][j] = -1;
					if (ini)
						tmp[i][j] = -1;
				}
			}
			System.arraycopy(id, 0, tmp[kind], 0, Math.min(id.length, tmp[kind].length));
			System.arraycopy(tmp, 0, scinfo, 0, Math.min(tmp.length, scinfo.length));
			items.putParam(15, scinfo);
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), false);
		return items;
	}


	public int voteQuestionary(ArrayList list) throws Exception {
		QuestionaryData data = GameSetting.getSetting().getQuestionaryData();
		int vote = data.getRankingID();
		if (vote == -1)
			throw new Exception("[Questionary error] Out of period!!");
		if (data.selectnum[1] < list.size())
			throw new Exception("[Questionary error] Select over!!:" + list.size());
		ArrayList a = data.getSelectList(list);
		ch.proc.getUserDatabaseConnector().command("vote_questionary", new Object[]{Integer.valueOf(userdata.info.useridhash), Integer.valueOf(vote), a});
		for (int i = 0; i < a.size(); i++) {
			int[] n = (int[])a.get(i);
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "query", new StringBuilder("(").append(vote).append(",").append(n[0]).append(",").append(n[1]).append(")").toString()));
		}
		userdata.talkflags.setValue(138, vote);
		ch.writeUserData(getUserData(), true);
		return vote;
	}


	/**
	 * 装備（スタイル、アクセサリ、武器）を所持しているか確認します。
	 */
	public boolean checkEquip(long equip) throws Exception{
		int style = (int)(equip & 0xFFFF);
		int accs = (int)((equip >>> 16) & 0xFFFF);
		int weapon = (int)((equip >>> 32) & 0xFFFF);
		
		if(style != 0){
			Item i = userdata.items.getItem(0, style);
			if(i == null){
				System.out.println("checkEquip not have style..." + "id:" + style + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		if(accs != 0){
			Item i = userdata.items.getItem(5, accs);
			if(i == null){
				System.out.println("checkEquip not have accs..." + "id:" + accs + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		if(weapon != 0){
			Item i = userdata.items.getItem(7, weapon);
			if(i == null){
				System.out.println("checkEquip not have weapon..." + "id:" + weapon + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		return true;
	}


    /**
     * A pending skill mix: accessory, mix accessory, materials, remix ticket (-1 before one is
     * chosen) and remaining remixes.
     */
    private static class MixParam {

    	int accs;
    	int mixaccs;
    	int[] mat;
    	int ticket = -1;
    	int retrynum;
    }
    private MixParam mixparam = null;


    /**
     * アクセサリのスキル錬成を行い、乱数のシードを返します。
     */
    public Object mixSkill(int accs, int mixaccs, int[] mat) throws AmpedException {
        if (mixparam != null)
        	failedMixSkill("mixSkill");
    	UserInfo info;
    	UserItems items;
    	UserTalkFlags talk;
        synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    	talk = userdata.talkflags.clone();
	    }
        Item accsi = items.getItem(5, accs);
        if (accsi == null ||
        		(mixaccs != 0 &&
        				(!talk.getFlag(304)
        				|| items.isExpired(5, mixaccs)
        				|| !items.hasItem(5, mixaccs))) || 
        		mat == null || mat.length > 6 || !items.hasItem(12, mat))
        	failedMixSkill("mixSkill");
        int cost = MixSelectPanel.getRare(mat) * GameSetting.getSetting().basemixcost;
        if (cost > items.getGameMoney())
        	failedMixSkill("mixSkill");
        for (int l = 0; l < mat.length; l++)
        	if (items.hasItems(12, mat[l]) <= 0)
        		failedMixSkill("mixSkill");
        mixparam = new MixParam();
        mixparam.accs = accs;
        mixparam.mixaccs = mixaccs;
        mixparam.mat = mat;
        long seed = System.currentTimeMillis();
        if (!mixSkill(seed, cost, mat, -1, accsi, info, items, talk))
        	failedMixSkill("mixSkill");
        synchronized (this) {
	    	userdata.info = info;
	    	userdata.items = items;
	    	userdata.talkflags = talk;
        }
    	writeMixSkillLog(cost, accsi, mat, -1);
        ch.writeUserData(getUserData(), true);
        return seed;
    }


    /**
     * アクセサリの潜在スキルを開放し、乱数のシードを返します。
     */
    public Object openPotentialAccs(Object arg) throws AmpedException {
    	if (!GameSetting.getSetting().accs_potential)
        	failedAccsPotential("openPotentialAccs");
    	UserInfo info;
    	UserItems items;
    	synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    }
	    MixMachine mix = GameSetting.getSetting().mixmachine;
		int cost = mix.getOpenPotentialCost();
		if (cost > items.getGameMoney())
        	failedMixSkill("openPotentialAccs not enough gm:" + items.getGameMoney() + ", cost:" + cost );
	    int accs = RaldelinUtil.argi(arg, 0);
	    boolean useTicket = (Boolean)RaldelinUtil.argv(arg, 1);
		long seed = System.currentTimeMillis();
		int[] ret = mix.openPotential(accs, seed, info, items, useTicket);
		if (ret == null)
        	failedAccsPotential("openPotaitioalAccs pow:" + items.getItem(5, accs).getPotentialSkillPow());
        else {
        	synchronized (this) {
    	    	userdata.info.set(info);
    	    	userdata.items = items;
    	    }
        	writePotentialSkillLog(cost, items.getItem(5, accs), new int[]{ret[1],ret[2]});
        }
        ch.writeUserData(getUserData(), true);
        return seed;
    }


    /**
     * アクセサリの潜在スキルを封印します。
     */
    public Object closePotentialAccs(Object arg) throws AmpedException {
    	if (!GameSetting.getSetting().accs_potential)
        	failedAccsPotential("closePotentialAccs");
    	UserInfo info;
    	UserItems items;
    	synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    }
	    MixMachine mix = GameSetting.getSetting().mixmachine;
		int cost = mix.getClosePotentialCost();
		if (cost > items.getGameMoney())
        	failedMixSkill("closePotentialAccs not enough gm:" + items.getGameMoney() + ", cost:" + cost );
	    int accs = RaldelinUtil.argi(arg, 0);

	    int pow = mix.closePotential(accs, info, items);
		if (pow < 0)
        	failedAccsPotential("closePotaitioalAccs pow:" + items.getItem(5, accs).getPotentialSkillPow());
        else {
        	synchronized (this) {
    	    	userdata.info.set(info);
    	    	userdata.items = items;
    	    }
        	writePotentialSkillLog(cost, items.getItem(5, accs), new int[]{90,-1});
	        ch.writeUserData(getUserData(), true);
        }
        return null;
    }


    private void failedAccsPotential(String msg) throws AmpedException {
		System.out.println(
				msg + " fault... user closing userid:" + userdata.userid +
				", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
		con.close();
		throw new AmpedException();
    }


	/**
	 * 潜在スキル操作のログを書き込みます。
	 */
	private void writePotentialSkillLog(int cost, Item item, int[] useitems) {
	    UserLog skilllog = new UserLog(ch.chid, userdata.userid, "setskill", "0").
	        setRecord(userdata, 0, -cost, 0, 0).
	        setAccsPotentialSkill(item);
	    ch.proc.getLogStorage().writeUserLog(skilllog);
		int il = 0;
		if (useitems != null && useitems.length >= 2) {
			if (useitems[1] > 0)
				il = 2;
			else
				il = 1;
		}
		Item[] t = new Item[il];
		if (il > 0) {
			t[0] = new Item((byte) 15, useitems[0], 1, 0, 0L, 0);
			if (il > 1)
				t[1] = new Item((byte) 15, useitems[1], 1, 0, 0L, 0);
		}
		if (il > 0)
			writeDividedItemsLog(t, 0, "setskill", "0", true);
		if (cost > 0) {
			ch.proc.getLogStorage().writePurchaseLogs(new PurchaseLog[]{
					new PurchaseLog(ch.chid, userdata.userid, userdata.items,
							5, item, 1, cost, 0, 0, 0)
			});
		}
	}

    /**
     * The first remix fixes the ticket, 11 giving one remix and 13 three; later remixes use that
     * count, and the mix ends when it reaches zero.
     */
    public Object remixSkill(int ticket) throws AmpedException
    {
        if (mixparam == null || (mixparam.ticket != -1 && mixparam.retrynum <= 0)) failedMixSkill("remixSkill");

        boolean useticket = false;
        UserInfo info;
        UserItems items;
        UserTalkFlags talk;
        synchronized (this)
        {
            info = userdata.info.clone();
            items = userdata.items.clone();
            talk = userdata.talkflags.clone();
        }
        UserItems.Item accsi = items.getItem(5, mixparam.accs);
        if(accsi == null) failedMixSkill("remixSkill");
        if (mixparam.ticket == -1)
        {
            if(items.hasItems(15,ticket)<=0) failedMixSkill("remixSkill");
            switch(ticket)
            {
            case 11:
                mixparam.retrynum = 1;
                break;
            case 13:
                mixparam.retrynum = 3;
                break;
            default:
                failedMixSkill("remixSkill");
            }
            mixparam.ticket = ticket;
            useticket = true;
        }
        
        long seed = System.currentTimeMillis();
        if(!mixSkill(seed, 0,null, mixparam.ticket, accsi, info,items,talk)) failedMixSkill("remixSkill");

        int i;
        synchronized (this)
        {
            userdata.info = info;
            userdata.items = items;
            userdata.talkflags = talk;
            i = useticket ? ticket : -1;
        }
        this.writeMixSkillLog(0, accsi,null, i);
        ch.writeUserData(getUserData(), true);
        return new Long(seed);
    }
    
    private boolean mixSkill(long seed, int cost, int use[], int ticket, UserItems.Item accsItem, UserInfo info,UserItems items , UserTalkFlags talk)
    {
        if(this.mixparam == null) return false;
        
        MixMachine mix = GameSetting.getSetting().mixmachine;
        MixMachine.MixResult res[] = mix.mix(this.mixparam.mat, this.mixparam.mixaccs,seed, info);

        MixMachine.apply(res, cost,use, ticket, accsItem,info,items,talk);

        if (this.mixparam.ticket != -1 && --this.mixparam.retrynum <= 0) this.fixedMixSkill();
        
        return true;
    }

    /**
     * Materials are merged by id into counts. Example: {4, 4, 7} logs 12/4 twice and 12/7 once.
     */
    private void writeMixSkillLog(int cost, UserItems.Item accsItem,int mat[], int ticket)
    {
        UserLog skilllog = new UserLog(ch.chid, userdata.userid, "setskill", "0").setRecord(userdata, 0, -cost, 0, 0).setAccsSkill(accsItem);
        ch.proc.getLogStorage().writeUserLog(skilllog);
        
        UserItems.Item t[] = new UserItems.Item[(mat!=null?mat.length:0) + (ticket>=0?1:0)];
        int c = 0;
        if(mat!=null)
        {
            for (int l = 0; l < mat.length; l++)
            {
                int k = 0;
                for (; k < t.length; k++)
                {
                    if (t[k] == null) break;
                    if (t[k].id == mat[l]) break;
                }
                if (k < t.length && t[k] != null)
                {
                    t[k].num++;
                }
                else
                {
                    t[c++] = new UserItems.Item((byte) 12, mat[l], 1, 0, 0L, 0);
                }
            }
        }
        if (ticket>=0) t[c++] = new UserItems.Item((byte) 15, ticket, 1, 0, 0L, 0);
        if (c > 0)
        {
            UserItems.Item i[] = new UserItems.Item[c];
            System.arraycopy(t, 0, i, 0, c);
            writeDividedItemsLog(i, 0, "setskill", String.valueOf(this.mixparam == null ? 0 : this.mixparam.mixaccs), true);
        }
        if (cost > 0)
        {
            ch.proc.getLogStorage().writePurchaseLogs(
                    new PurchaseLog[]
                            { new PurchaseLog(ch.chid, userdata.userid, userdata.items, 5, accsItem, 1, cost, 0,
                                    0, 0) });
        }
    }

    public void fixedMixSkill()
    {
        this.mixparam = null;
    }

    private void failedMixSkill(String msg) throws AmpedException
    {
        System.out.println(msg+" fault... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
        con.close();
        this.mixparam = null;
        throw new AmpedException();
    }

    public int getNicknameTalkPattern()
    {
        return GameSetting.getSetting().rank.getNicknameTalkPattern(userdata.talkflags);
    }
    

    /**
     * NPC 504 checks street record 4 against the client; a mismatch resets talk flag 408 to the
     * server value and writes.
     */
    public boolean getCheckScore(long nowscore,int streescore,int npcid)
    {
        GameSetting.getSetting();
        if (npcid==504) {
        int score = 0;
        UserRecords.Record r = (UserRecords.Record)userdata.rec.gamerec.get(4);
        if(r!=null) score = r.score;
        if(score != streescore)
        {
            System.out.println("getCheckScore Err!! uid:" + userdata.userid + ",uidhash:" + userdata.info.useridhash + ",name:" + userdata.info.name
                               +",score:" + score  + ",streescore:"+streescore );
            userdata.talkflags.setValue(408, score);
            ch.writeUserData(userdata, true);
            return false;
        }
        }
        if (nowscore != userdata.info.score) {
            System.out.println("getCheckScore Err!! uid:" + userdata.userid + ",uidhash:" + userdata.info.useridhash + ",name:" + userdata.info.name  
                               +",nowscore:" + nowscore+  ",userdata.info.score:" +userdata.info.score );
            return false;
        }
        
      	return true;
    }
    /**
     * The quest must be challenged with progress 100 and present[0].kind -1; selected is 1 to
     * length - 1. A non-countable held item is refused; an item that does not fit is mailed.
     */
    public Object getSelectItem(int qid, int selected) throws AmpedException
    {
        UserQuest uq = (UserQuest) userdata.quest.clone();

        UserQuest.Challenging c = uq.getChallenging(qid);
        if (c == null)
        {
            throw new AmpedException(240, "selectitem not challenging id:" + qid);
        }
        if (c.progress != 100)
        {
            throw new AmpedException(240, "selectitem not clear id:" + qid);
        }
        
        GameSetting set = GameSetting.getSetting();
        QuestData q = set.getQuest(qid);
        if (q == null)
        {
            throw new AmpedException(240, "selectitem no quest");
        }
        if (q.present == null)
        {
            throw new AmpedException(240, "selectitem no present");
        }
        if (q.present.length < 1 || q.present[0].kind != -1)
        {
            throw new AmpedException(240, "selectitem not select");
        }
        if (selected < 1 || q.present.length <= selected)
        {
            throw new AmpedException(240, "selectitem over present");
        }
  
        UserItems ui = userdata.items.clone();
        UserItems.Item i = q.present[selected];
        if (!ui.isGetable(i) && !UserItems.hasNumber(i.kind))
        {
            throw new AmpedException(240, "selectitem has item kind:" + i.kind + " id:" + i.id);
        }
        boolean sendmail = false;
        synchronized (this)
        {
            uq.addMaster(qid);
            uq.removeChallenging(qid);
            if (q.score > 0 && !userdata.info.isGM())
            {
                if (userdata.addScore(q.score))
                {                    
                    if(GameSetting.isIDCUid(userdata.userid))
                    {
                    	ChannelingServerConnector csc = new ChannelingServerConnector();
                        csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
                    }
                }
            }
            if (q.gm > 0) ui.setGameMoney(ui.getGameMoney() + q.gm);
            if (ui.isGetable(i))
            {
                ui.addItem(i);
            }
            else
            {
                sendmail = true;
            }

            userdata.quest = uq;
            userdata.items = ui;
        }
        ArrayList result = new ArrayList();
        result.add(uq);
        result.add(ui);
        result.add(Integer.valueOf(sendmail ? 1 : 0));
        ch.writeUserData(getUserData(), true);
        if (sendmail)
        {
            MailMessage mail = new MailMessage();
            mail.from = userdata.info.useridhash;
            mail.to = userdata.info.useridhash;
            mail.time = System.currentTimeMillis();
            String message = set.getLocalText("$questshop.mail.message1", i.getAmpedItem().getName());
            message += "\n" + set.getLocalText("$questshop.mail.message2");
            mail.message = message;
            mail.setItemPresent(i, 0, 0);

            try
            {
                sendMail(mail, true);
            }
            catch (Exception ex)
            {
                System.out.println("SelectItemErr uid:" + userdata.userid + " kind:" + i.kind + " id:" + i.id + " num:" + i.num);
                ex.printStackTrace();
            }
        }

        UserLog userlog = new UserLog(ch.chid, userdata.userid, "storyep", (new StringBuilder()).append(Integer.toString(qid)).append(",").append(
                Integer.toString(selected)).toString()).setRecord(userdata, q.score, q.gm, 0, 0).setItems(new UserItems.Item[]
        { i }, 0, 1, false, userdata);
        ch.proc.getLogStorage().writeUserLog(userlog);
        return result.toArray();
    }

    /**
     * Only one bought quest per episode kind; condition results 1 and 0 name the missing episode
     * or quest.
     */
    public Object buyQuest(int buyid, int pricetype) throws AmpedException
    {
        GameSetting set = GameSetting.getSetting();
        int oldfrm = userdata.items.getFreeRealMoney();
        if (!set.newstoryepisodeenabled) throw new AmpedException(240, "buyqeust invalid");
        QuestBuyData buy = set.getQuestBuyData(buyid);
        if (buy == null) throw new AmpedException(255, "buyquest no data:" + buyid);
        UserData ud = (UserData) userdata.clone();
        UserItems items = ud.items;
        if (pricetype == 0 && buy.gmprice > items.getGameMoney()) throw new AmpedException(97, "buyquest lessgamemoney");
        if (pricetype == 1 && buy.rmprice > items.getRealMoney())
            throw new AmpedException(97, "buyquest lessrealmoney");
        UserQuest quest = ud.quest;

        for (int i = 0; i < set.questbuy.length; i++)
        {
            QuestBuyData b = set.getQuestBuyData(i);
            if (b == null) continue;
            if (quest.indexOf(b.id) >= 0 && b.getEpisodeKind() == buy.getEpisodeKind())
                throw new AmpedException(255, "buyquest has quest:" + b.id);
        }
        switch (buy.getCondition(ud))
        {
        case 1:
            throw new AmpedException(255, "buyquest not clear episode:" + ((int[]) buy.arg)[1]);
        case 0:
            throw new AmpedException(255, "buyquest not clear quest:" + ((int[]) buy.arg)[1]);
        }
        if (set.getQuest(buy.id) == null) throw new AmpedException(255, "buyquest no quest:" + buy.id);
        if (!set.getQuest(buy.id).checkLanguage()) throw new AmpedException(255, "buyquest invalid lang:"+buy.id);

        synchronized (this)
        {
            quest.addChallenging(buy.id);
            if (pricetype == 0)
            {
                items.addGameMoney(-buy.gmprice);
            }
            else if (pricetype == 1)
            {
                items.addRealMoney(-buy.rmprice);
            }
            userdata.quest = quest;
            userdata.items = items;
        }
        ArrayList result = new ArrayList();
        result.add(quest);
        result.add(items);
        ch.writeUserData(getUserData(), true);

        UserLog userlog = new UserLog(ch.chid, userdata.userid, "buyquest", (new StringBuilder()).append(
                Integer.toString(buyid)).append(",").append(Integer.toString(pricetype)).toString()).setRecord(userdata,
                0, pricetype == 0 ? -buy.gmprice : 0, pricetype == 1 ? -buy.rmprice : 0, oldfrm);
        ch.proc.getLogStorage().writeUserLog(userlog);
        PurchaseLog plog[] = new PurchaseLog[1];
        plog[0] = new PurchaseLog(ch.chid, userdata.userid, items, 12, new UserItems.Item(
                (byte) 24, buyid), 1, pricetype == 0 ? buy.gmprice : 0, pricetype == 1 ? buy.rmprice : 0,
                0, oldfrm);
        ch.proc.getLogStorage().writePurchaseLogs(plog);
        return result.toArray();
    }

    public Object alchemyAccs(AlchemyMachine.Info info) throws AmpedException
    {
        String name;
        UserItems items;
        synchronized (this)
        {
            name = userdata.info.name;
            items = userdata.items.clone();
        }
        if (!AlchemyMachine.checkValid(info, items))
        {
            System.out.println("alchemy invalid... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
            con.close();
            throw new AmpedException();
        }
        long time = System.currentTimeMillis();
        Object o = AlchemyMachine.alchemy(name, items, info, time);
        UserItems.Item result = (UserItems.Item)RaldelinUtil.argv(o,0);
        if (result != null)
        {
            int cost;
            try
            {
                cost = AlchemyMachine.apply(items, result, info);
            }catch(Exception ex)
            {
                System.out.println("alchemy fault... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
                con.close();
                throw new AmpedException();
            }
            synchronized (this)
            {
                userdata.items = items;
            }
            writeAlchemyLog(cost, result, info);
            ch.writeUserData(getUserData(), true);
        }
        else
        {
            writeAlchemyLog(0, null, info);
        }
        return new Long(time);
    }

    private void writeAlchemyLog(int cost, UserItems.Item get, AlchemyMachine.Info info)
    {
        boolean failed = get == null;
        int oldfrm = userdata.items.getFreeRealMoney();
        UserLog log = new UserLog(ch.chid, userdata.userid, "alchemy", "-").setRecord(userdata, 0, -cost, 0, oldfrm);
        UserItems.Item use[] = info.getUseItems();
        if (!failed)
        {
            log.setItems(new UserItems.Item[]
            { get }, 0, 1, false, userdata);
            log.setItems(use, 0, 4, true, userdata);
        }
        ch.proc.getLogStorage().writeUserLog(log);
        if (!failed)
        {
            if (use.length > 4) writeDividedItemsLog(use, 4, "alchemy", "-", true);
            if (cost > 0)
            {
                ch.proc.getLogStorage().writePurchaseLogs(
                        new PurchaseLog[]
                                { new PurchaseLog(ch.chid, userdata.userid, userdata.items, 9, get, 1,
                                        cost, 0, 0, oldfrm) });
            }
        }
    }
    public int[] getLoginTimeRewardTimes() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        int sec =(int)(System.currentTimeMillis() - enteredtime)/1000;
        try
        {
            return (int[])c.command("get_logintimerewardtimes",
                    new Object[]
                            { new Integer(uidhash), new Integer(sec) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public Calendar getLoginPresent() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return (Calendar) c.command("get_loginpresent",
                    new Object[]
                            { new Integer(uidhash) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public int[] getCalendarAction(int year,int month )throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return (int[])c.command("get_calendarflag",
                    new Object[]
                                { new Integer(uidhash),new Integer(year),new Integer(month) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public int getContinuousLoginday() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return ((Integer) c.command("get_continuousloginday",
                    new Object[]
                    { new Integer(uidhash) })).intValue();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	return 1;
        }
    }
    public void updateCalendarFlag(int uidhash,int action) throws Exception
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            c.command("update_calendarflag",
                    new Object[]
                                { new Integer(this.uidhash),new Integer(action)});
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    public int getCalendarPoint()throws Exception
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return ((Integer) c.command("get_calendarpoint",
                    new Object[]
                                       { new Integer(uidhash) })).intValue();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }
    /**
     * Zero-length array used as a lock; every calendar reward method takes it before this, in the
     * same order.
     */
    private byte calendarlock[] = new byte[0];
    public UserItems getCalendarPointReward(int infoindex) throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
         try
        {
            synchronized (calendarlock)
            {
            synchronized (this)
            {
                boolean usepoint = ((Boolean) c.command("get_calendarpointreward",
                        new Object[]
                                   { new Integer(uidhash),new Integer(infoindex) })).booleanValue();
                if(usepoint)
                {
                    int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(4, infoindex));
                    UserItems.TerminableItem item[] = CalendarData.getReward(4, infoindex, presentindex);
                    ArrayList added = new ArrayList();
                    for(int l=0;l<item.length;l++)
                    {
                        if (item[l] != null)
                        {                    
                            try
                            {
                                UserItems.TerminableItem _item = (UserItems.TerminableItem)item[l].clone();
                                if (_item.isRotenTicket()) _item.startTime = System.currentTimeMillis();
                                if (!userdata.items.isGetable(_item))
                                {
                                    MailMessage mail = new MailMessage();
                                    mail.from = uidhash;
                                    mail.to = uidhash;
                                    mail.time = System.currentTimeMillis();

                                    String message = GameSetting.getSetting().getLocalText("$calendar.point.mail.message1", _item.getAmpedItem().getName());
                                    message += "\n" + GameSetting.getSetting().getLocalText("$calendar.point.mail.message2");
                                    mail.message = message;
                                    mail.setItemPresent(_item, 0, 0);
                                    sendMail(mail, true);
                                }
                                else
                                {
                                    userdata.items.addItem(_item);
                                    added.add(_item);
                                }
                            }
                            catch (Exception _ex)
                            {
                            }
                        }
                    }
                    if(!added.isEmpty())
                    {
                        ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid,"calpoint","").setRecord(userdata, 0, 0, 0, 0).setItems(added,0,5, false, userdata));
                        this.writeDividedItemsLog(added,5, "calpoint","",false);
                    }
                    return userdata.items;
                }
            }
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public UserItems getLoginTimeReward() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        int sec =(int)(System.currentTimeMillis() - enteredtime)/1000;
        try
        {
            synchronized (calendarlock)
            {
            synchronized (this)
            {
                UserItems.TerminableItem item[] = (UserItems.TerminableItem[])c.command("get_logintimereward",
                        new Object[]
                                   { new Integer(uidhash),new Integer(sec) });
                if(item!=null)
                {
                    ArrayList added = new ArrayList();
                    for(int l=0;l<item.length;l++)
                    {
                        if (item[l] != null)
                        {                    
                            try
                            {
                                UserItems.TerminableItem _item = (UserItems.TerminableItem)item[l].clone();
                                if (_item.isRotenTicket()) _item.startTime = System.currentTimeMillis();
                                if (!userdata.items.isGetable(_item))
                                {
                                    MailMessage mail = new MailMessage();
                                    mail.from = uidhash;
                                    mail.to = uidhash;
                                    mail.time = System.currentTimeMillis();

                                    String message = GameSetting.getSetting().getLocalText("$calendar.point.mail.message1", _item.getAmpedItem().getName());
                                    message += "\n" + GameSetting.getSetting().getLocalText("$calendar.point.mail.message2");
                                    mail.message = message;
                                    mail.setItemPresent(_item, 0, 0);
                                    sendMail(mail, true);
                                }
                                else
                                {
                                    userdata.items.addItem(_item);
                                    added.add(_item);
                                }
                            }
                            catch (Exception _ex)
                            {
                            }
                        }
                    }
                    if(!added.isEmpty())
                    {
                        ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid,"caltime","").setRecord(userdata, 0, 0, 0, 0).setItems(added,0,5, false, userdata));
                        this.writeDividedItemsLog(added,5, "caltime","",false);
                   }
                    return userdata.items;
                }
            }
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
	
	public UserItems.TerminableItem[] getLoginPresentReward() throws AmpedException {
		Object _item = null;
		DatabaseConnector db = ch.proc.getUserDatabaseConnector();
		try {
			synchronized (calendarlock) {
			synchronized (this) {
				_item = db.command("get_loginpresentreward", new Object[] { new Integer(uidhash) });
				int infoindex = ((Integer) _item).intValue();
				if (infoindex == -1) {
					return null;
				}
				int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(3, infoindex));
				UserItems.TerminableItem[] item = CalendarData.getReward(3, infoindex, presentindex);
				ArrayList addedItems = new ArrayList();
				for (int idx = 0; idx < item.length; idx++) {
					if (item[idx] == null) {
						continue;
					}
					try {
						UserItems.TerminableItem _item2 = (UserItems.TerminableItem) item[idx].clone();
						if (_item2.isRotenTicket()) {
							_item2.startTime = System.currentTimeMillis();
						}
						if (!userdata.items.isGetable(_item2)) {
							MailMessage mail = new MailMessage();
							mail.from = uidhash;
							mail.to = uidhash;
							mail.time = System.currentTimeMillis();
							String message = GameSetting.getSetting().getLocalText("$calendar.loginpresent.mail.message1", _item2.getAmpedItem().getName());
							message = new StringBuilder(String.valueOf(message)).append("\n").append(GameSetting.getSetting().getLocalText("$calendar.loginpresent.mail.message2")).toString();
							mail.message = message;
							mail.setItemPresent(_item2, 0, 0);
							sendMail(mail, true);
						} else {
							userdata.items.addItem(_item2);
							addedItems.add(_item2);
						}
					} catch (Exception e) {
						continue;
					}
				}
				if (!addedItems.isEmpty()) {
					ch.writeUserData(getUserData(), true);
					ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "callogin", "").setRecord(userdata, 0, 0, 0, 0).setItems(addedItems, 0, 5, false, userdata));
					writeDividedItemsLog(addedItems, 5, "callogin", "", false);
				}
				return item;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Talk flag 19 selects the reward and is reset to 0 only when some item was handled.
	 */
	public UserItems getComebackTimeReward() throws AmpedException {
		synchronized (calendarlock) {
		synchronized (this) {
			int infoindex = CalendarData.getComebackTimeReward(userdata.talkflags.getValue(19));
			
			int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(2,infoindex));
			UserItems.TerminableItem[] item = CalendarData.getReward(2,infoindex,presentindex);
			
			boolean getitem = false;
			ArrayList addedItems = new ArrayList();
			for (int idx = 0; idx < item.length; idx++) {
				try {
					if (item[idx] == null) {
						continue;
					}
					
					UserItems.TerminableItem _item = (UserItems.TerminableItem) item[idx].clone();
					
					if(_item.isRotenTicket()){
						_item.startTime = System.currentTimeMillis();
					}
					
					if (!userdata.items.isGetable(_item)) {
						MailMessage mail = new MailMessage();
						mail.from = uidhash;
						mail.to = uidhash;
						mail.time = System.currentTimeMillis();
						String message = GameSetting.getSetting().getLocalText("$calendar.comebacktime.mail.message1", _item.getAmpedItem().getName());
						message = new StringBuilder(String.valueOf(message)).append("\n").append(GameSetting.getSetting().getLocalText("$calendar.comebacktime.mail.message2")).toString();
						mail.message = message;
						mail.setItemPresent(_item, 0, 0);
						sendMail(mail, true);
					} else {
						userdata.items.addItem(_item);
						addedItems.add(_item);
					}
					if (!getitem) {
						getitem = true;
					}
				} catch (Exception e) {
					continue;
				}
			}
			if (!getitem) {
				return null;
			}
			userdata.talkflags.setValue(19, 0);
			if (!addedItems.isEmpty()) {
				ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "calcback", "").setRecord(userdata, 0, 0, 0, 0).setItems(addedItems, 0, 5, false, userdata));
				writeDividedItemsLog(addedItems, 5, "calcback", "", false);
			}
		}
		}
		return userdata.items;
	}
	
	UserQuest checkAllQuest() {
		UserQuest quest;
		synchronized (this) {
		    quest = (UserQuest) userdata.quest.clone();
		    quest.checkAllQuest();
		    userdata.quest = quest;
		}
		return quest;
	}
	
	public Object mergeName(Object arg) throws AmpedException {
		GameSetting.getSetting();
		String oldname = null;
		ArrayList changed = new ArrayList();
		try {
			oldname = getUserInfo().name;
			DatabaseConnector db = ch.proc.getUserDatabaseConnector();
			int result = ((Number) db.command("mergename", new Object[] { new Integer(getUserInfo().useridhash), RaldelinUtil.argv(arg, 0) })).intValue();
			if (result != 0) {
				throw new AmpedException(38);
			}
			synchronized (this) {
				UserInfo old = userdata.info.clone();
				userdata.info.name = ((String) RaldelinUtil.argv(arg, 0));
				ch.userInfoChanged(this, entryid, old.getDiff(userdata.info));
			}
			db.command("write", new Object[] { new Integer(getUserInfo().useridhash), getUserData(), new Integer(1) }, 300000);
			changed.add(getUserData().info);
			userdata.talkflags.setFlag(37, false);
			changed.add(getUserData().talkflags);
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException();
		}
		ch.writeUserData(getUserData(), true);
		return changed.size() == 0 ? null : changed.toArray();
	}

	public String getDBPassWord(String uid) throws AmpedException {
		String ret = "";
		try {
			ret = (String)ch.proc.getUserDatabaseConnector().command("get_dbpw", new Object[] { uid
					}, 300000);
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException();
		}
		return ret;
	}
	
	public void userLogout(){
		try{
			term.onewayCommand(null, "user_logout",null);
		}catch(Exception e){
			
		}
	}
	
	public int setInformExpiredItemTime(){
			int time = 0;
			synchronized (this) {
				ItemAdditionalData iaData = userdata.items.getItemAdditionalData();
				if (iaData != null) {
					time = (int)(ServerTime.getTime() / 60000L);
					iaData.setInformExpiredItemTime(time);
				}
		}
		return time;
	}
	
	public void setFCMLevel(int level) {
		PlayTimeLimit.setFCMLevel(userdata.talkflags, level);
	}
	
	/**
	 * Hour shifted left 8 plus minute. Example: 14:05 gives 3589.
	 */
	public int getServerTime(){
		int time = ServerTime.getHour() << 8 | ServerTime.getMinute();
		return time;
	}

	void receivePacket(byte[] packet) {
		GameGuardCSAuthManager.receivePacket(getUserID(), packet);
	}
	
	/**
	 * Quest progress must be 100 and presents random. Fitting items are added; others are mailed
	 * when enabled, marked by a 1 in the result.
	 */
	public Object getRandomItem(int qid) throws AmpedException {
		UserQuest uq = (UserQuest)userdata.quest.clone();
		UserQuest.Challenging challenging = uq.getChallenging(qid);
		if (challenging == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem not challenging id:").append(qid).toString());
		}
		if (challenging.getQuestData().getProgress(userdata, challenging) < 100) {
		    throw new AmpedException(240, new StringBuilder("randomitem not clear id:").append(qid).toString());
		}
		GameSetting gs = GameSetting.getSetting();
		QuestData q = gs.getQuest(qid);
		if (q == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem no quest id:").append(qid).toString());
		}
		if (q.present == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem no present id:").append(qid).toString());
		}
		if (!(q.hasPresentRate())) {
		    throw new AmpedException(240, new StringBuilder("randomitem not random id:").append(qid).toString());
		}
		UserItems.Item r[] = q.getRandItem(userdata, 1, q.presentrate, q.present, new UserItems.Item[0]);
		if (r != null && r.length != 0) {
		    UserItems ui = userdata.items.clone();
		    ArrayList overitem = new ArrayList();
		    synchronized (this) {
		        uq.addMaster(qid);
		        uq.removeChallenging(qid);
		        if (q.score > 0 && !userdata.info.isGM() && userdata.addScore(q.score) && GameSetting.isIDCUid(userdata.userid)) {
		            ChannelingServerConnector csc = new ChannelingServerConnector();
		            csc.sendEvent(userdata.userid, 3, gs.rank.rankIndexOf(userdata.info.score));
		        }
		        if (q.gm > 0) {
		            ui.setGameMoney(ui.getGameMoney() + q.gm);
		        }
		        for (int i = 0; i < r.length; ++i) {
		            if (ui.isGetable(r[i])) {
		                ui.addItem(r[i]);
		                continue;
		            }
		            if (r[i] == null) continue;
		            overitem.add(r[i]);
		        }
		        userdata.quest = uq;
		        userdata.items = ui;
		    }
		    ArrayList<Object> a = new ArrayList<Object>();
		    a.add((Object)uq);
		    a.add((Object)ui);
		    a.add((Object)r);
		    ch.writeUserData(getUserData(), true);
		    if (overitem.size() > 0 && gs.overitemsendmailenabled) {
		        sendTalkOverItemMail(overitem);
		        a.add(Integer.valueOf(1));
		    } else {
		        a.add(Integer.valueOf(0));
		    }
		    UserLog ulog = new UserLog(ch.chid, userdata.userid, "rndpresent", Integer.toString(qid));
		    ulog.setRecord(userdata, q.score, q.gm, 0, 0);
		    ulog.setItems(r, 0, 1, false, userdata);
		    ch.proc.getLogStorage().writeUserLog(ulog);
		    return a.toArray();
		}
		throw new AmpedException(240, new StringBuilder("randomitem incorrect presentrate id:").append(qid).toString());
	}
}
