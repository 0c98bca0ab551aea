package ga2.client;
import ga2.client.ui.AmpedRootPanel;
import ga2.client.ui.DogfightMakeDialog;
import ga2.client.ui.EpisodeList;
import ga2.client.ui.TitleScene;
import ga2.client.ui.TournamentMakeDialog;
import ga2.client.ui.WorldMapScene;
import ga2.data.EntranceInfo;
import ga2.data.GachaLineupData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopLineupData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.PenaltyDialog;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.net.ConnectionEngine;
import raldelin.util.RaldelinUtil;

public class GetAmped2 {

	protected static GetAmped2 ga2_2;

	public int entranceid;
	public EntranceInfo entrance;

	// 最新のIPリストを保持
	public volatile String[] entranceip = null;

	public String stunserveraddr;
	public int stunserverport;
	
	KWTManager kwt;
	AmpedRootPanel root;

	protected StageConnector stagecon; // current stage
	protected StageConnector.Remote orgstagecon; // master remote

	Container modalcnt;

	protected volatile int entryid;
	protected volatile int constate;
	protected UserData userdata;
	volatile ChatMessageList chatlist = new ChatMessageList();
	protected PartyInfo[] partylist;

	public boolean demo;

	ConnectionEngine conengine;

	/** チャットログライター */
	ChatLogWriter chatlogWriter;

	public boolean isTourMoveroom;
	public boolean isTeamtourMoveroom;
	
	/** gameguard use flag */
	public boolean gg_enable;

	File kdjcache = null;
	FileWriter kdjcachefw = null;

	File logcache = null;
	FileWriter logcachefw = null;
	BufferedWriter logcachebw = null;
	PrintWriter logcachepw = null;

	protected String stageaddr;

	protected int stagessid = -1;
	protected GameRoomInfo gameroom;
	
	public void enterGameRoomFromViewer() throws Exception {
		String a = gameroom.addr;
		int ssid = gameroom.ssid;
		_test(a, ssid, true);
		StageConnector oldStage = null;
		StageConnector oldOrgStage = null;
		// Both old connectors are captured under PAINT_LOCK so the pair is consistent with what is
		// painted.
		synchronized (KWTManager.PAINT_LOCK) {
			oldStage = stagecon;
			oldOrgStage = orgstagecon;
		}
		StageConnector.Remote remote = new StageConnector.Remote(conengine);
		remote.updateUserData(userdata);
		remote.setLoginInfo(entryid, userdata.info.useridhash, a, ssid, "");
		remote.setContainerRect(0, 0, root.bnd.w, root.bnd.h);
		partylist = null;
		remote.login();
		try {
			int waited = 0;
			// Waits at most 20 * 100 ms = 2 s for game state 2, then switches anyway.
			while(waited < 20 && remote.getGameState() != 2) {
				Thread.sleep(100);
				waited++;
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		synchronized(KWTManager.PAINT_LOCK) {
			root.layerAt(1).changeComponent(remote.getContainer());
			stagecon = remote;
		}

		getStageConnector().getContainer().addActionListener(new ExitRoomListener());

		// 接続先を記録
		stageaddr = a;
		stagessid = ssid;
		// 接続を閉じる
		oldStage.sendToServer(BasicAmpedEvent.create(-1, 105, 1));
		if (oldOrgStage != null) {
			oldOrgStage.sendToServer(BasicAmpedEvent.create(-1, 105, 1));
		}
	}

	/** トーナメント設定画面を表示する */
	public void showTourMakeDialog(boolean navi) {
		TournamentMakeDialog c = new TournamentMakeDialog(stagecon, true, false, navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}
	
	/** ドッグファイト設定画面を表示する */
    public void showDogfightMakeDialog(boolean navi) {
    	DogfightMakeDialog c = new DogfightMakeDialog(stagecon, true, false, navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}

	/** ガーディアン設定画面を表示する */
	public void showGuardianMakeDialog(boolean navi) {
		EpisodeList c = EpisodeList.getMakePanel(stagecon.getStage(), getUserData(),navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}

	public void createRoom(GameRoomInfo i) {
		GetAmped2 ga2 = getAmped2();
		if (ga2 == null) {
			return;
		}
		try {
			GameRoomInfo gri = (GameRoomInfo) ga2.command("make_room", i);
			// The shutter is set before leaving the current room so the transition is covered.
			setShutter(i.gametype);
			ga2.exitGameRoom();
			ga2.connectGameRoom(gri);
			setChannelUpdateMask(0x1 | 0x2);
			ga2.getStageConnector().getContainer()
					.addActionListener(new ExitRoomListener());
		} catch (AmpedException e) {
			if (root != null) {
				// Only error 122 shows a popup; other errors are just printed.
				if (e.getErrorID() == 122) {
					AmpedPopupWindow.smallInfoPopup("$error.amped.7a", root,
							1);
				}
			}
			e.printStackTrace();
		}
	}
	
	public void createPartyTrainingRoom() {
		GetAmped2 ga2 = getAmped2();
		if (ga2 == null) {
			return;
		}
		try {
			GameRoomInfo gri = (GameRoomInfo) ga2.command("traning_party", null);
			System.out.println("GameRoomInfo : " + gri);
			if(gri != null){
				ga2.exitGameRoom();
				ga2.connectGameRoom(gri);
				setChannelUpdateMask(0x1 | 0x2);
				ga2.getStageConnector().getContainer()
						.addActionListener(new ExitRoomListener());
			}
		} catch (AmpedException e) {
			e.printStackTrace();
		}
	}

	public class ExitRoomListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if ("exit".equals(e.getActionCommand())) {
				try {
					// A modifier of -1 on the event is passed on as true.
					exitGameRoom((e.getModifiers() == -1));
				} catch (Exception ex) {
					ex.printStackTrace();
					// If leaving the room fails, no lounge reconnect is attempted.
					return;
				}
				// これで ロビーの情報を取りに行く
				setChannelUpdateMask(0x1 | 0x2);
				try {
					// Any failure reconnecting to the home lounge falls back to the world map.
					connectHomeLounge();
					StageConnector sc = ga2_2.getStageConnector();
					if (sc != null) {
						sc.getContainer().addActionListener(
								new WorldMapScene.ExitRoomListener());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println("YABA- "+this);
					// 失敗した場合はとりあえずWorldMapに移動する
					showWorldMap();
				}
			}
		}
	}

	public class ExitSkinEditListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if ("exit".equals(e.getActionCommand())) {
				// Only the "exit" command is handled; a fresh TitleScene is started on the shared
				// ga2_2 instance.
				TitleScene ts = new TitleScene();
				ts.start(ga2_2, true);
			}
		}
	}

	protected void checkEquip() {
		// Works on a clone so the difference against userdata.info can be measured before anything
		// is sent.
		UserInfo ui = userdata.info.clone();
		// The skin is reset to 0 when original skins are restricted (0x80), when it is not owned
		// as a category 9 item, or when the loaded data is not PlayerSkinCipherData.
		if ((userdata.restrict & 0x80) != 0
				&& ui.skin != 0) {
			ui.skin = 0;
		}
		if (ui.skin != 0) {
			UserItems.Item skin = userdata.items.getItem(9,
					ui.skin);
			if (skin != null) {
				Object loaded = SkinManager.getManager().loadAndLock(ui.skin);
				if (loaded instanceof PlayerSkinCipherData) {
					ui.setPlayerSkinData((PlayerSkinCipherData) loaded);
				} else {
					ui.skin = 0;
				}
			} else {
				ui.skin = 0;
			}
		}
		ui.changeStyle(ui.style, userdata.items, false);
		// The server write and the broadcast of event 110 happen only when something actually
		// changed.
		if (UserInfo.getDiffMask(userdata.info, ui) != 0) {
			try {
				ga2_2.updateUserData(ga2_2.command("write_mydata", ui));
				if (stagecon != null) {
					stagecon.sendToServer(BasicAmpedEvent.create(stagecon
							.getPlayer().getID(), 110, ui));
				}
			} catch (AmpedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * ショップ列強制更新とかチェックする
	 */
	public boolean checkShopLineup() {
		GameSetting gs = GameSetting.getSetting();
		ClientSetting cs = ClientSetting.getSetting();
		// When lineups are turned off in settings, this returns whether the lineup was enabled
		// just before being disabled.
		if (!gs.shoplineupenabled) {
			boolean old = gs.shoplineup.isEnabled();
			gs.shoplineup.setEnabled(false);
			return old;
		}
		// Cached lineup under key 50 is loaded first so its version is what gets sent to the
		// server.
		ShopLineupData temp = (ShopLineupData) cs.map
				.get(Integer.valueOf(50));
		if (temp != null) {
			gs.shoplineup = temp;
			gs.shoplineup.checkGameSetting();
		}
		boolean update = false;
		try {
			Object ret = command("get_shoplineup", new Long(gs.shoplineup
					.getVersion()));
			int flag = RaldelinUtil.argi(ret, 0);
			// Server flag 1: up to date; 2: new data, cached and saved; 3: disable and adopt the
			// given version. Flags 2 and 3 report an update even if the data is null.
			if (flag == 1) {
				// 最新データを保有 最新です
			} else if (flag == 2) {
				// データ更新
				temp = (ShopLineupData) RaldelinUtil.argv(ret, 1);
				if (temp != null) {
					gs.shoplineup = temp;
					cs.map.put(Integer.valueOf(50),
							temp);
					cs.save("bin/cache/clientsetting");
				}
				update = true;
			} else if (flag == 3) {
				// 更新無効化
				gs.shoplineup.setEnabled(false);
				gs.shoplineup.setVersion(((Long) RaldelinUtil.argv(ret, 1))
						.longValue());
				update = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return update;
	}
	
	/**
	 * ガチャ列更新とかチェックする
	 */
	public void checkGachaLineup(){
		GachaLineupData temp;
		GameSetting gs = GameSetting.getSetting();
		if (!gs.gachalineupenabled){
			gs.gachalineup.setEnabled(false);
			return;
		}
		ClientSetting cs = ClientSetting.getSetting();
		// Same scheme as the shop lineup, cached under key 51, but nothing is returned to the
		// caller.
		temp = (GachaLineupData) cs.map
		.get(Integer.valueOf(51));
		if (temp != null){
			gs.gachalineup = temp;
		}
		
		try{
			Object ret = command("get_gachalineup",new Long(gs.gachalineup.getVersion()));
			int flag = RaldelinUtil.argi(ret,0);
			if (flag == 1){
				// 最新のデータを保有 最新です
			}
			else if (flag == 2){
				temp = (GachaLineupData)RaldelinUtil.argv(ret,1);
				if (temp != null){
					gs.gachalineup = temp;
					cs.map.put(Integer.valueOf(51),temp);
					cs.save("bin/cache/clientsetting");
				}
			}
			else if (flag == 3){
				gs.gachalineup.setEnabled(false);
				gs.gachalineup.setVersion(((Long)RaldelinUtil.argv(ret,1)).longValue());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private int checkGachaItemTime;
	public Object getGachaItems(int items_update_time) {
		GameSetting set = GameSetting.getSetting();
		// Time is counted in minutes; checkGachaItemTime holds the earliest minute at which the
		// server may be asked again.
		long stime = set.getTimeZoneTime() / 1000L / 60;
		if(checkGachaItemTime > stime) {
			set.println("getGachaItems next check time:" + (checkGachaItemTime - stime) + "min");
			return null;
		}
		
		// Guards against a client clock running behind the server. items_update_time is in days
		// and the check time is in minutes, so with items_update_time 3 the next check is pushed
		// to (3+1)*1440 = 5760. A zero check time means no query has run yet, so the first call
		// skips this guard.
		if((checkGachaItemTime != 0) && (checkGachaItemTime <= (items_update_time*60*24))) {
			checkGachaItemTime = (items_update_time + 1) * (24 * 60);
			set.println("getGachaItems client時間の遅延対策 checkGachaItemTime:" + checkGachaItemTime + ", serverTime:" + stime + ", items_update_time:" + items_update_time);
			return null;
		}
		
		Object ret = null;
		try {
			ret = command("getgachaitems", new Integer(items_update_time));
			/* 検索実行/不実行時間の決定。1日に1度検索して無かったら次の日に行う。 */
			checkGachaItemTime = (int)stime;
			if(ret != null) {
				int hour = (checkGachaItemTime % (24 * 60));
				int rest = (24 * 60) - hour;
				checkGachaItemTime += rest;
			} else {
				checkGachaItemTime += 1;
			}
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		set.println("getGachaItems checkGachaItemTime:" + checkGachaItemTime + ", serverTime:" + stime + ", items_update_time:" + items_update_time);
		return ret;
	}

	public void enforceLogout(String message) {
		enforceLogout(message, -1);
	}

	/**
	 * cmd defaults to -1. All paths end in logout, closeGameGuard, then System.exit(1). If the
	 * dialog cannot be shown, that happens immediately.
	 */
	public void enforceLogout(String message, int cmd) {
		PenaltyDialog pd = new PenaltyDialog();
		try {
			pd.show(message, cmd, 3000, kwt, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					logout();
					closeGameGuard();
					System.exit(1);
				}
			});
		} catch (Exception e) {
			logout();
			closeGameGuard();
			System.exit(1);
			return;
		}
	}

	public void enforcedTransfer(Object arg) {
		try {
			// Short delay before the state checks. Transfers are ignored unless constate is 2, no
			// modal is open, and the stage is neither in game state -2, -1 or 0 nor in one of the
			// listed stage modes.
			Thread.sleep(300);
		} catch (Exception ex) {
		}
		if (constate != 2) {
			return;
		}
		if (modalcnt != null) {
			return;
		}
		if (stagecon != null) {
			int gameState = stagecon.getGameState();
			if (gameState == -2 || gameState == -1 || gameState == 0) {
				return;
			}
			int stagemode = stagecon.getStage().getStageMode();
			if (stagemode == 1 ||
					stagemode == 27 ||
					stagemode == 7 ||
					stagemode == 9 ||
					stagemode == 10) {
				return;
			}
		}
		Object roomInfo = RaldelinUtil.argv(arg, 0);
		////////// ここだけ例外であるのでShutter操作
		ShutterManager.getManager().prepare();
		ShutterManager.getManager().closeAndWait();
		if (roomInfo instanceof GameRoomInfo) {
			try {
				connectGameRoom((GameRoomInfo) roomInfo,true);
				getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
			} catch (Exception ex) {
				ex.printStackTrace();
				showWorldMap();
				ShutterManager.getManager().open();
			}
		} else if (roomInfo instanceof LoungeInfo) {
			try {
				LoungeInfo li = (LoungeInfo) roomInfo;
				connectLounge(li, -1);
				getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
			} catch (Exception ex) {
				ex.printStackTrace();
				showWorldMap();
				ShutterManager.getManager().open();
			}
		}
	}

	/**
	 * UserDataに拘束状態をセットする
	 */
	public void setUserRestrict(Object arg) {
		short newR = ((Short) arg).shortValue();
		short oldR = userdata.restrict;
		// Example: old 0x0A, new 0x0C gives xor 0x06, newly on 0x04, newly off 0x02.
		int onrst = (newR ^ oldR) & newR; // 新しくON
		int offrst = (newR ^ oldR) & oldR; // 新しくOFF
		// Only the low 12 flag bits produce chat messages; higher bits still change restrict but
		// stay silent.
		for (int i = 0; i < 12; i++) {
			int mask = 1 << i;
			if ((oldR & mask) != (newR & mask)) {
				ChatMessage msg = getRestrictMessage(i,newR);
				if (msg != null) {
					chatlist.addMessage(msg);
				}
			}
		}
		// ボイスチャット座っていた場合は立ち上がらせる
		if ((onrst & 0x800) != 0) {
			if (stagecon != null) {
				stagecon.leaveVoiceChat();
			}
		}
		
		// restrict must be stored before checkEquip below, which reads userdata.restrict to drop
		// the skin.
		userdata.restrict = newR;
		if (stagecon != null) {
			stagecon.getUserData().restrict = newR;
		}
		// ログイン制限の場合は即時ログアウトである
		if ((newR & 1) != 0) {
			enforceLogout("$penalty.confirm.restrict_login");
		}
		// オリジナルスキンが制限された場合は即時スキン変更
		if ((newR & 0x80) != 0 && stagecon != null) {
			if (stagecon.getStage().isLoungeMode()) {
				checkEquip();
			}
		}
		// ボイスチャット制限解除の場合は入りなおす
		if ((offrst & 0x800) != 0) {
			if (stagecon != null) {
				stagecon.enterVoiceChat(500);
			}
		}
	}
	
	/**
	 * Builds a restrict_ or derestrict_ key from the flag's current state; any mask outside
	 * 1..2048 yields null.
	 */
	private ChatMessage getRestrictMessage(int flagPos,short newRestrict) {
		int mask = 1 << flagPos;
		boolean flag = ((newRestrict & mask) != 0);
		String key;
		if (flag) {
			key = "$chatinfo.info.restrict_";
		}
		else {
			key = "$chatinfo.info.derestrict_";
		}
		switch (mask) {
			case 1:{
				key += "login";
			}break;
			
			case 2:{
				key += "loungechat";
			}break;
			
			case 4:{
				key += "matchchat";
			}break;
			
			case 8:{
				key += "gamechat";
			}break;
			
			case 16:{
				key += "myroomchat";
			}break;
			
			case 32:{
				key += "roomentry";
			}break;
			
			case 64:{
				key += "trade";
			}break;
			
			case 128:{
				key += "oriskin";
			}break;
			
			case 256:{
				key += "skinbbs";
			}break;
			
			case 512:{
				key += "writingtobbs";
			}break;

			case 1024:{ // メール
				key += "mail";
			}break;
			
			case 2048:{ // ボイスチャット
				key += "voicechat";
			}break;
				
			default:{
				key = null;
			}break;
		}
		if (key != null) {
			ChatMessage msg = ChatMessage.attend(
					GameSetting.getSetting().getLocalText(key));
			return msg;
		}
		return null;
	}

	/**
	 * チャットログに書き込む
	 */
	public void outputChatLog(ChatMessage msg, ChatLog.UserInfoMapper uiMapper) {
		if (userdata.info.isPrivilege()) {
			if (chatlogWriter != null) {
				// Synchronizing on the writer keeps concurrent messages from interleaving in the
				// log. Only privileged users are logged.
				synchronized (chatlogWriter) {
					chatlogWriter.outputChatLog(msg, uiMapper);
				}
			}
		}
	}

	public void outputChatLog(ChatMessage msg, int targetPlayer, ChatLog.UserInfoMapper uiMapper) {
		if (userdata.info.isPrivilege()) {
			if (chatlogWriter != null) {
				synchronized (chatlogWriter) {
					chatlogWriter.outputChatLog(msg, targetPlayer, uiMapper);
				}
			}
		}
	}

	/** カレンダーフラグを更新する */
	public void updateCalendarFlag(int uidhash, int action) {
		onewayCommand(null, "update_calendarflag", new Object[] {
				new Integer(uidhash), new Integer(action) });
	}

	/**
	 * 接続先入口と入口に対応する名前を設定する 入口選択可の場合ログインページで変更する
	 * 
	 * @param _entranceid
	 *            入口IDもしくは選択インデックス
	 * @param quit
	 *            選択可画面の場合、キャンセル時にquit=trueにする
	 * @param errorlogout
	 *            フラグ
	 */
	public void setEntrance(int _entranceid, boolean quit, boolean errorlogout) {
		entranceid = _entranceid;
		// _entranceid is used directly as an index into the entrance array.
		entrance = GameSetting.getSetting().entrance[entranceid];

		stunserveraddr = entrance.stunserveraddr;
		stunserverport = entrance.stunserverport;

		try {
			entranceip = entrance.getEntranceIPList();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Fallback keeps entranceip non-empty so entranceip[0] below stays valid.
			entranceip = new String[] { "localhost" }; // デフォルトだと 127.0.0.1
		}

		if (stunserveraddr == null) {
			stunserveraddr = entranceip[0]; // STUNとかのサーバもIP取得不能の場合もあるかも
		}

		// modifyAppInfo runs on the GL thread; the caller waits for it only when neither quit nor
		// errorlogout is set.
		GLRegistry.registerProc(new GLRunnable() {
			public void run(GLGraphics g) {
				SDOAClient.modifyAppInfo(entranceip[0]);
			}
		});
		
		if (!errorlogout && !quit) {
			GLRegistry.waitForProc();
		}
	}
	
	/**
	 * エントランスがMSNか調べる
	 * @return trueの場合MSN
	 */
	public boolean isEntranceMSN() {
		GetAmped2 ga2 = getAmped2();
		GameSetting gs = GameSetting.getSetting();
		// True only for the ja language with entranceid 4.
		if(gs.isLanguage("ja")) {
			int _id = ga2.entranceid;
			if(_id == 4) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * アカウント記録の使用
	 * @return trueの場合ログイン使用(テスト用)
	 */
	public boolean useSaveAccount() {
		GameSetting gs = GameSetting.getSetting();
		
		if (gs.savelogintype == 0){
			return false;
		}
		
		ClientSetting cs = ClientSetting.getSetting();
		String _uid = (String)cs.map.get(27);
		String _pass = (String)cs.map.get(28);
		// Either a stored id (key 27) or a stored password (key 28) is enough to return true.
		if(_uid == null && _pass == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * FlagをFalseに無条件で変更する
	 */
	public void resetBattleFlag() {
		isTeamtourMoveroom = false;
		isTourMoveroom = false;
	}

	/**
	 * KdjのCacheファイルに記入する
	 */
	public void writeKDJCache(String s) {
		if (kdjcache == null) {
			kdjcache = new File("bin/cache/kdjlogcache");
		}
		try {
			if (!kdjcache.exists()) {
				kdjcache.createNewFile();
			}
			if (kdjcachefw == null) {
				// FileWriter without append truncates the file, so each session's first write
				// starts it afresh. The writer stays open for later calls.
				kdjcachefw = new FileWriter(kdjcache);
			}
			kdjcachefw.write(s);
			kdjcachefw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On any error the file is deleted and the fields are cleared so the next call
			// recreates both.
			if (kdjcache.exists()) {
				kdjcache.delete();
			}
			kdjcache = null;
			kdjcachefw = null;
		}
	}

	/**
	 * ログ取得用のCacheファイルに記入する
	 */
	public void writeLogCache(String s) {
		if (logcache == null) {
			logcache = new File("bin/cache/logcache");
		}
		try {
			if (!logcache.exists()) {
				logcache.createNewFile();
			}
			if (logcachefw == null) {
				// The three writers are created together; logcachefw being null is what triggers
				// reopening.
				logcachefw = new FileWriter(logcache);
				logcachebw = new BufferedWriter(logcachefw);
				logcachepw = new PrintWriter(logcachebw);
			}
			logcachepw.println(s);
			logcachepw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (logcache.exists()) {
				logcache.delete();
			}
			logcache = null;
			logcachefw = null;
			logcachebw = null;
		}
	}
	
// =================================================
// GAMEGUARD
// =================================================
	
	private GameGuardInterface ggInterface;
	
	private void initGameGuard() {
		System.out.println(""+gg_enable);
		// A disabled implementation is installed otherwise, so the gg calls below need no null
		// check once init has run. Demo mode always uses it.
		if((GameSetting.getSetting().gg_enable || gg_enable) && !demo) {
			ggInterface = new GameGuardImpl();
		} else {
			ggInterface = new GameGuardImplForDisable();
		}
		
		ggInterface.init();
	}
	
	public void loginGameGuard(String userid) {
		ggInterface.login(userid);
	}
	
	public void logoutGameGuard() {
		ggInterface.logout();
	}
	
	public void callGameGuardDataFunc(byte[] data) {
		ggInterface.check(data);
	}
	
	public void closeGameGuard() {
		ggInterface.close();
	}
}
