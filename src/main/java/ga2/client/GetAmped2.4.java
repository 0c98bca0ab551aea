package ga2.client;
import ga2.data.GuildData;
import ga2.data.GuildInfo;
import ga2.data.PlayTimeLimit;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRank;
import ga2.data.UserRecords;
import ga2.data.UserRelations;
import ga2.data.UserShortcuts;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomList;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.data.net.TalkResult;
import ga2.data.net.UseItemInfo;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.StagePanel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class GetAmped2
{

	protected static GetAmped2 ga2_2;

	protected StageConnector stagecon;

	volatile protected Terminal term;

	protected final Object chlock = new Object();
	volatile protected int constate; //0:通信御断 1:指定待ち 2:チャネル参加中

	//ユーザステータスデータ
	protected UserData userdata;

	//ギルドデータ
	protected GuildData guilddata;
	protected GuildData.Member guildmember;

	PartyInfo myparty;

	protected int condition;

	//プレイヤーリスト参照
	volatile PlayerList playerlist = new PlayerList();

	//ロビー
	volatile GameRoomList[] roomlist = {new GameRoomList(), new GameRoomList(), new GameRoomList(), new GameRoomList()};

	//チャットログ参照
	volatile ChatMessageList chatlist = new ChatMessageList();

	public ArrayList msglog = new ArrayList();

	protected final RadioPlayer radio = new RadioPlayer();
	protected final BonusBoard bonus = new BonusBoard();
	protected MailCache mailcache;

	public static class NoticeInfo
	{
		String message;
		/**
		 * Notices use "start" unless another method is given. The "cn" language path uses
		 * "start2".
		 */
		String method = "start";
		public NoticeInfo(String m)
		{
			message = m;
		}
		public NoticeInfo(String m, String mthod)
		{
			message = m;
			method = mthod;
		}
	}

	public void exitChannel() throws AmpedException
	{
		// This does nothing unless the client is in a channel. The navigation data is written
		// before "exit" so it reaches the server while the channel is still joined.
		if (constate != 2) return;
		storeNavigation();
		onewayCommand(null, "write_mydata", userdata.navi);
		command("exit", null);
		synchronized (chlock)
		{
			constate = 1;
		}
		int l = 0;
		for (; l < roomlist.length; l++) roomlist[l].clear();
		chatlist.clear();
		playerlist.clear();
		msglog.clear();
		radio.clear();
		bonus.clear();
		logoutGameGuard();
	}

	/**
	 * チャンネルを自動選択する
	 * @return ない場合はnullが返る
	 */

	public ChannelInfo autoSelectChannel() {
		return autoSelectChannel(false);
	}
	public ChannelInfo autoSelectChannel(boolean ranklimit)
	{
		GameSetting setting = GameSetting.getSetting();
		ArrayList candidates = new ArrayList();
		// Sorting a copy leaves the order of the array from getChannels() untouched.
		ChannelInfo[] chInfo = (ChannelInfo[]) getChannels().clone();
		Arrays.sort(chInfo);

		if (ranklimit) {
			try {
				// User data is refreshed so the privilege check sees current info. Privileged
				// users skip the rank limit. If the refresh fails, the rank limit is dropped
				// instead of blocking selection.
				updateUserData(command("get_mydata", new int[1]));
				if(getUserInfo()!=null && getUserInfo().isPrivilege()) ranklimit = false;
			}
			catch (AmpedException ae) {
				System.out.println("autoSelectChannel get UserInfo fault!!!");
				ae.printStackTrace();
				ranklimit = false;
			}
		}

		for (int i = 0; i < chInfo.length; i++) {
			if (chInfo[i] == null) continue;
			// A channel qualifies only if it is enabled, its rate is under 100 and, with the rank
			// limit on, the user's rank may enter it. The first qualifying channel in sorted order
			// under the threshold wins at once.
			if (chInfo[i].enabled && chInfo[i].chrate < 100 && (!ranklimit || ranklimit && chInfo[i].enableEnterRank(getUserInfo()))) {
				if (chInfo[i].chrate < setting.autochselthreshold) return chInfo[i];
				else candidates.add(chInfo[i]);
			}
		}
		if (candidates.size() > 0) {
			ChannelInfo minCh = (ChannelInfo) candidates.get(0);
			// Strict comparison means the earlier channel in sorted order keeps ties.
			for (int i = 1; i < candidates.size(); i++) {
				ChannelInfo ci = (ChannelInfo) candidates.get(i);
				if (minCh.chrate > ci.chrate) {
					minCh = ci;
				}
			}
			return minCh;
		}
		else return null;
	}

	public Object command(String cmd, Object arg) throws AmpedException
	{
		return _command(term, cmd, arg);
	}
	public Object command(String cmd, Object arg, int timeout)
	throws AmpedException
	{
		return _command(term, cmd, arg, timeout);
	}

	public static Object _command(Terminal t, String cmd, Object arg) throws AmpedException
	{
		// A null terminal yields null rather than an exception, so callers must handle null.
		if (t == null) return null;
		return _command(t, cmd, arg, t.getTimeOut());
	}
	/**
	 * AmpedException must be caught before Exception so it is rethrown unchanged. I/O failures map
	 * to 16, interruption to 51 and anything else to 255.
	 */
	public static Object _command(Terminal t, String cmd, Object arg, int timeout) throws AmpedException
	{
		try
		{
			Object ret = t.command(cmd, arg, timeout);
			return ret;
		}
		catch (IOException e)
		{
			throw new AmpedException(16, e);
		}
		catch (InterruptedException ie)
		{
			throw new AmpedException(51, ie);
		}
		catch (AmpedException ae)
		{
			throw ae;
		}
		catch (Exception e)
		{
			throw new AmpedException(255, e);
		}
	}

	Inttable connectaddrtable = new Inttable();
	/**
	 * Only successful lookups are cached. On failure null is returned and the next call asks
	 * again.
	 */
	public String getConnectAddr(int uidhash) {
		String addr = (String)connectaddrtable.get(uidhash);
		if(addr!=null) return addr;
		try {
			addr = (String)GetAmped2.this.command("get_connectip", null);
			connectaddrtable.put(uidhash, addr);
		}
		catch(AmpedException ex) {
			ex.printStackTrace();
		}

		return addr;
	}


	public void onewayCommand(Terminal.OnewayHandler h, String cmd, Object arg)
	{
		try
		{
			term.onewayCommand(h, cmd, arg);
		}
		catch (IOException e)
		{}
	}

	public void onewayCommande(Terminal.OnewayHandler h, String cmd, Object arg) throws Exception
	{
		term.onewayCommand(h, cmd, arg);
	}

	private long enteredtime = -1;

	protected PlayTimeLimit.LimitData lastld = null;
	protected PlayTimeLimit.LimitData lasttimezoneld = null;

	private long lastmsgtime = -1;

	public int fcmlevel = -1;

	protected void updateEnteredTime()
	{
		if (!GameSetting.getSetting().playtimelimitenabled) return;
		enteredtime = ServerTime.getTime();
	}

	public int getPlayTime(UserTalkFlags flags)
	{
		// The result is in seconds, and it is 0 while enteredtime is unset. Example: entered at
		// 1,000,000 ms and now 1,090,000 ms gives 90.
		int past = enteredtime > 0 ? (int) ((ServerTime.getTime() - enteredtime) / 1000) : 0;
		return PlayTimeLimit.getPlayTime(flags, past);
	}

	public int getPlayTimeRate()
	{
		PlayTimeLimit.LimitData ld;
		// On this path adult users always get 100. Missing limit data gives 0.
		if (GameSetting.getSetting().sdoa)
		{
			if (isFCMAgultUser())
			{
				return 100;
			}
			else
			{
				ld = PlayTimeLimit.getLimitDataFCM(userdata.talkflags);
			}
		}
		else
		{
			ld = PlayTimeLimit.getLimitData(getPlayTime(userdata.talkflags));
		}
		return ld == null ? 0 : ld.rate;
	}

	public boolean isFCMAgultUser()
	{
		if (PlayTimeLimit.getFCMLevel(userdata.talkflags) == 0) return true;
		return false;
	}

	public void updatePlayTimeData(PlayTimeLimit.LimitData ld)
	{
		updatePlayTimeData(ld, false);
	}
	public void updatePlayTimeData(PlayTimeLimit.LimitData ld, boolean istimezone)
	{
		updatePlayTimeData(ld, istimezone, -1);
	}

	public void updatePlayTimeData(PlayTimeLimit.LimitData ld, boolean istimezone, int time)
	{

		if (ld != null)
		{
			boolean showmsg = PlayTimeLimit.getFlag(2);
			// A message shows only when the limit data object differs from the last one of the
			// same kind. Timezone data and normal data are tracked separately.
			if ((!istimezone && lastld != ld) || (istimezone && lasttimezoneld != ld))
			{
				if (showmsg && RaldelinUtil.isNotEmpty(ld.message))
				{
					if (GameSetting.getSetting().isLanguage("cn"))
						notice(new NoticeInfo(ld.message, "start2"));
					else
					{
						// A given time is formatted into the message as its argument.
						if (time != -1)
						{
							String s = new Formatter().format(ld.message, time).toString();
							notice(new NoticeInfo(s), false, true);

						}
						else notice(istimezone ? new NoticeInfo(ld.message) : ld.message, ld.usepopup);
					}
					lastmsgtime = System.currentTimeMillis();
				}
				else
				{
					// The repeat timer restarts even when no message is shown.
					lastmsgtime = System.currentTimeMillis();
				}
			}
			else if (showmsg && ld.pasttime > 0 && RaldelinUtil.isNotEmpty(ld.pastmessage))
			{
				// pasttime is in minutes
				if (lastmsgtime + 60000 * ld.pasttime <= System.currentTimeMillis())
				{
					if (GameSetting.getSetting().isLanguage("cn"))
						notice(new NoticeInfo(ld.pastmessage, "start2"));
					else
					{
						if (time != -1)
						{
							String s = new Formatter().format(ld.pastmessage, time).toString();
							notice(new NoticeInfo(s), false, true);
						}
						else notice(ld.pastmessage);
					}
					lastmsgtime = System.currentTimeMillis();
				}
			}
		}

		// This is stored even when ld is null, so returning to the same data after a null shows
		// its message again.
		if (!istimezone)
		{
			lastld = ld;
		}
		else
		{
			lasttimezoneld = ld;
		}
	}

	/**
	 * Returns false when FCM is off or the level is 0, and true when the query fails.
	 */
	public boolean updateFCMLevel()
	{
		if (!GameSetting.getSetting().sdoa) return false;
		int level;
		try
		{
			level = (Integer) command("getfcmlevel", Integer.valueOf(userdata.info.useridhash));
		}
		catch (AmpedException ex)
		{
			ex.printStackTrace();
			return true;
		}
		synchronized (KWTManager.PAINT_LOCK)
		{
			UserTalkFlags flags = userdata.talkflags;
			// Level 0 resets the cached level but sends no event to the stage.
			if (level == 0)
			{
				fcmlevel = 0;
				PlayTimeLimit.setFCMLevel(flags, level);
				return false;
			}
			boolean change = (fcmlevel != level);
			if (change)
			{
				fcmlevel = level;
				PlayTimeLimit.setFCMLevel(flags, level);
			}

			PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(flags);
			updatePlayTimeData(ld);

			// Event 110 is sent only when the level changed and limit data exists.
			if (change && ld != null && stagecon != null)
			{
				stagecon.sendToServer(BasicAmpedEvent.create(stagecon.getPlayer().getID(), 110, flags));
			}

			return true;
		}

	}

	public UserInfo getUserInfo()
	{
		return userdata.info;
	}

	public UserItems getUserItems()
	{
		if (userdata.items == null) userdata.items = new UserItems();
		return userdata.items;
	}

	public UserShortcuts getUserShortcuts()
	{
		return userdata.shortcuts;
	}

	public UserQuest getUserQuest()
	{
		return userdata.quest;
	}

	public UserRelations getUserRelations() {
		return userdata.relations;
	}

	public UserData getUserData()
	{
		return userdata;
	}

	public GuildData getGuildData() {
		return guilddata;
	}

	public GuildData.Member getGuildMember() {
		return guildmember;
	}

	public PartyInfo getPartyInfo() {
		return myparty;
	}
	public void setPartyInfo(PartyInfo pi) {
		myparty = pi;
	}

	public static class UpdateTalkFlag
	{
		public int id, value;
		public boolean flag;

		public UpdateTalkFlag(int _id, int _value)
		{
			id = _id;
			value = _value;
		}

		public UpdateTalkFlag(int _id, boolean _b)
		{
			// Boolean flags are stored as 1 or 0, and flag routes them to setFlag.
			id = _id;
			value = _b ? 1 : 0;
			flag = true;
		}
	}

	public void updateUserData(Object o)
	{
		// Elements are applied in order. A UserData element replaces the whole object, discarding
		// parts applied before it. Every other branch needs userdata already set. Arrays
		// themselves are not forwarded to the stage, only their elements.
		if (o instanceof Object[])
		{
			Object[] a = (Object[]) o;
			for (int idx = 0; idx < a.length; idx++)
			{
				updateUserData(a[idx]);
			}
			return;
		}
		if (o instanceof UserData)
		{
			userdata = (UserData) o;
			condition = userdata.info.condition;
		}
		else if (o instanceof UserInfo)
		{
			userdata.info = (UserInfo) o;
			addUserInfoCache(userdata.info);
			// Own info also goes into the user info cache and the player list.
			playerlist.set(userdata.info);

			condition = userdata.info.condition;
		}
		else if (o instanceof UserItems)
		{
			userdata.items = (UserItems) o;

		}
		else if (o instanceof UseItemInfo)
		{
			try
			{
				// Failures while applying are ignored.
				userdata.processUseItem((UseItemInfo) o, false);
			}
			catch (Exception e)
			{}
		}
		else if (o instanceof UserQuest)
		{
			userdata.quest = (UserQuest) o;
		}
		else if (o instanceof UserShortcuts)
		{
			userdata.shortcuts = (UserShortcuts) o;
		}
		else if (o instanceof UserRelations)
		{
			userdata.relations = (UserRelations) o;
		}

		else if (o instanceof TalkResult)
		{
			try
			{
				userdata.processTalkResult((TalkResult) o);
				if (isNewQuest((TalkResult) o))
					if (!getUserQuest().isAllChecked() && stagecon != null)
					{
						Container c = stagecon.getStagePanel();
						if (c instanceof StagePanel && ((StagePanel) c).isQuestPopupEnable())
						{
							((StagePanel) stagecon.getStagePanel()).resetQuestPopup();
						}
					}
			}
			catch (Exception e)
			{}
		}
		else if (o instanceof UserGuardianData)
		{
			userdata.guardian = (UserGuardianData) o;
		}
		else if (o instanceof UserTalkFlags)
		{
			userdata.talkflags = (UserTalkFlags) o;
		}
		else if (o instanceof UpdateTalkFlag)
		{
			UpdateTalkFlag utf = (UpdateTalkFlag) o;
			if (utf.flag)
			{
				userdata.talkflags.setFlag(utf.id, utf.value == 1);
			}
			else
			{
				userdata.talkflags.setValue(utf.id, utf.value);
			}
		}
		else if (o instanceof GuildData)
		{
			guilddata = (GuildData) o;
			guildmember = guilddata.getMember(userdata.info.useridhash);
			putGuildData(guilddata);
		}
		else if (o instanceof UserChallenge)
		{
			userdata.challenge = (UserChallenge) o;
		}
		else if (o instanceof UserChallenge.Record)
		{
			UserChallenge.Record r = (UserChallenge.Record) o;
			userdata.challenge.records.put(r.id, r);
		}
		else if (o instanceof UserRecords)
		{
			userdata.rec = (UserRecords) o;
		}
		else if (o instanceof UserDuelData)
		{
			userdata.duel = (UserDuelData) o;
		}
		else if (o instanceof UserRank.RankProgress)
		{
			// only passed on to the stage connector below
		}

		if (stagecon != null) {
			stagecon.updateUserData(o);
			if(o instanceof UserItems) {
				// New items also trigger syncUserData(1).
				stagecon.syncUserData(1);
			}

		}
	}

	private boolean isNewQuest(TalkResult tr)
	{
		if (tr.getquest != null) return true;
		return false;
	}

	public void changeCondition(int c)
	{
		if (condition == c) return;

		// Works on a clone, so the held info changes only through updateUserData, which also
		// updates the cache, the player list and the stage.
		UserInfo ui = (UserInfo) getUserInfo().clone();
		ui.condition = (byte) c;
		updateUserData(ui);

		ga2_2.onewayCommand(null, "change_condition", new Integer(c));
	}

	public int getUserCondition()
	{
		return condition;
	}


	public MailCache getMailCache() { return mailcache; }


	boolean newmessage;
	public boolean isNewMessagesReceived() {
		return newmessage;
	}
	public void newMessagesReceived() {
		newmessage = true;
	}
	public void newMessagesWasRead() {
		newmessage = false;
	}

	protected RankingCache rankingcache;
	public RankingCache getRankincCache() {
		if(rankingcache==null) rankingcache = new RankingCache(this);
		return rankingcache;
	}


	Inttable uicache = new Inttable();
	Inttable gdcache = new Inttable();

	public UserInfo getUserInfo(int uid) {
		UserInfo ui = (UserInfo)uicache.get(uid);
		return ui;
	}

	/**
	 * Cached hits come first, then fetched entries in reply order, not input order. Duplicate ids
	 * are looked up and added twice. If the fetch fails, only the cached hits are returned.
	 */
	public ArrayList getUserInfoList(int[] uid) {
		ArrayList a = new ArrayList();
		if(uid==null || uid.length==0) return a;
		int[] miss = new int[uid.length];
		int missnum = 0;
		synchronized(uicache) {
			UserInfo ui;
			for(int idx=0; idx<uid.length; idx++) {
				ui = (UserInfo)uicache.get(uid[idx]);
				if(ui!=null) a.add(ui);
				else miss[missnum++] = uid[idx];
			}
		}

		if(missnum>0) {
			{
				int[] old = miss;
				miss = new int[missnum];
				System.arraycopy(old, 0, miss, 0, missnum);
			}
			try {
				UserInfo[] uia = (UserInfo[])GetAmped2.this.command("get_users_uid", miss);
				synchronized(uicache) {
					for(int idx=0; idx<uia.length; idx++) {
						a.add(uia[idx]);
						uicache.put(uia[idx].useridhash, uia[idx]);
					}
				}
			}
			catch(Exception e) {}
		}

		return a;
	}

	public Inttable getUserInfoTable(int[] uid) {
		// Deduplicating first keeps duplicate ids out of the request.
		uid = _uniqueuid(uid);
		Inttable t = new Inttable();
		ArrayList a = getUserInfoList(uid);
		for(int idx=0; idx<a.size(); idx++) {
			UserInfo ui = (UserInfo)a.get(idx);
			t.put(ui.useridhash, ui);
		}
		return t;
	}

	/**
	 * Drops zeros and repeats, keeping the first occurrences in order. Example: {5,0,3,5} gives
	 * {5,3}.
	 */
	private int[] _uniqueuid(int[]ids) {
		int[] o = new int[ids.length];
		int c = 0;

		for(int idx=0; idx<ids.length; idx++) {
			boolean b = true;
			int x = ids[idx];
			if(x==0) continue;
			for(int j=idx-1; j>=0; j--) {
				if(x==ids[j]) {
					b = false;
					break;
				}
			}
			if(b) o[c++] = x;
		}

		int[] ret = new int[c];
		System.arraycopy(o, 0, ret, 0, c);
		return ret;
	}

	void addUserInfoCache(Object o) {
		synchronized(uicache) {
			if(o instanceof UserInfo) uicache.put(((UserInfo)o).useridhash, o);
			else if(o instanceof ArrayList) {
				ArrayList a = (ArrayList)o;
				for(int idx=0; idx<a.size(); idx++) {
					UserInfo ui = (UserInfo)a.get(idx);
					uicache.put(ui.useridhash, ui);
				}
			}
		}
	}

	Inttable gicache = new Inttable();

	public ArrayList getGuildInfoList(int[] gid) {
		ArrayList a = new ArrayList();
		if(gid==null || gid.length==0) return a;
		int[] miss = new int[gid.length];
		int missnum = 0;
		synchronized(uicache) {
			GuildInfo gi;
			for(int idx=0; idx<gid.length; idx++) {
				gi = (GuildInfo)gicache.get(gid[idx]);
				if(gi!=null) a.add(gi);
				else {
					// Falls back to full guild data already cached and caches the GuildInfo
					// derived from it.
					GuildData gd = (GuildData)gdcache.get(gid[idx]);
					if(gd!=null) {
						gi = gd.toGuildInfo();
						gicache.put(gi.id, gi);
						a.add(gi);
					}
					else {
						miss[missnum++] = gid[idx];
					}
				}
			}
		}

		if(missnum>0) {
			{
				int[] old = miss;
				miss = new int[missnum];
				System.arraycopy(old, 0, miss, 0, missnum);
			}
			try {
				GuildInfo[] gia = (GuildInfo[])GetAmped2.this.command("get_guildinfos", miss);
				synchronized(uicache) {
					for(int idx=0; idx<gia.length; idx++) {
						a.add(gia[idx]);
						gicache.put(gia[idx].id, gia[idx]);
					}
				}
			}
			catch(Exception e) {}
		}

		return a;
	}

	public Inttable getGuildInfoTable(int[] gid) {
		gid = _uniqueuid(gid);
		Inttable t = new Inttable();
		ArrayList a = getGuildInfoList(gid);
		for(int idx=0; idx<a.size(); idx++) {
			GuildInfo gi = (GuildInfo)a.get(idx);
			t.put(gi.id, gi);
		}
		return t;
	}

	public void putGuildData(GuildData gd) {
		synchronized(gdcache) {
			gdcache.put(gd.id, gd);
		}
	}

	int getguilddatatime = -1;
	private int lastupdate_playerlist;
	private int lastupdate_chatlist;
	public static long refreshTime_roomlist;

	public GuildData getGuildData(int gid) {

		// Cached copies are returned only while the 30-second window is open. The window is shared
		// by all guild ids, so a fetch for any gid restarts it. If the gid is not cached, the
		// request is made even inside the window.
		if(getguilddatatime != -1 && (getguilddatatime > (ServerTime.getTime()/1000))) {
			if(guilddata != null && guilddata.id == gid) return guilddata;
			GuildData gd;
			synchronized(gdcache) {
				gd = (GuildData)gdcache.get(gid);
				if(gd != null) return gd;
			}
		}

		// The deadline is in server seconds and is set before the request. Example: a fetch at
		// 1000 s returns cached copies until 1030 s. A failed request still opens the window.
		getguilddatatime = (int)(ServerTime.getTime()/1000) + 30; //30sec
		try {
			GuildData[] gd = (GuildData[])GetAmped2.this.command("get_guilds", new int[] {gid});
			// An empty reply becomes a placeholder named "???" with the default id, and that
			// placeholder is cached under the default id.
			if(RaldelinUtil.isEmpty(gd)) {
				System.out.println("GuildData not found gid:" + gid);
				gd = new GuildData[] { new GuildData() };
				gd[0].name = "???";
			}

			// The held own-guild object is replaced only when the reply has the same id.
			if(guilddata!=null && guilddata.id==gd[0].id) guilddata = gd[0];
			putGuildData(gd[0]);
			return gd[0];
		}
		catch(Exception e) {
			System.out.println("getGuildData id:" + gid + ", " + e);
			GuildData gd = new GuildData();
			gd.name = "?????";
			return gd;
		}
	}

	public GuildData invokeGetGuildData(int gid) {
		// This returns at once. On a miss, a "loading..." placeholder is cached and returned, and
		// GetGuildHandler overwrites it when the reply arrives. An empty reply leaves the
		// placeholder in the cache.
		if(guilddata!=null && guilddata.id==gid) return guilddata;
		synchronized(gdcache) {
			GuildData gd = (GuildData)gdcache.get(gid);
			if(gd!=null) return gd;
		}

		GuildData gd = new GuildData();
		gd.id = gid;
		gd.name = "loading...";

		try {
			onewayCommand(new GetGuildHandler(), "get_guilds", new int[] {gid});
			putGuildData(gd);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return gd;
	}

	private class GetGuildHandler implements Terminal.OnewayHandler {
		public void handleOnewayReturn(int cmd, Object o) {
			synchronized(chlock) {
				if(o instanceof GuildData[] && ((GuildData[])o).length>0) putGuildData(((GuildData[])o)[0]);
			}
		}
	}

	public void resignGuild() throws Exception {
		// The server reply is applied first. If the command throws, the local guild state is left
		// unchanged.
		updateUserData(ga2_2.command("remove_guildmember", new Integer(userdata.info.useridhash)));
		// The cached copy of the guild is updated without this user before the references are
		// cleared.
		guilddata.removeMember(userdata.info.useridhash);
		putGuildData(guilddata);
		guilddata = null;
		guildmember = null;
	}
}
