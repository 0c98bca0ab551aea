/*
 * Runs the duel lobby dialog: it enters the local player into the duel queue, shows their profile,
 * rank and recent duel history, and keeps a sortable, searchable list of queued players.
 * updateFrame polls the server through ListHandler.updateList. DuelInfoHandler fills listinfo from
 * the reply, and buildEntryList sorts it with DuelPlayerComparator, filters it and rebuilds one
 * ListItem row per entry. SortTab clicks change the static sorthistory and sorttype tables that
 * the comparator reads. setEntered keeps the entered flag, the entry button frame and
 * amped.isDuelEntry in step with the server-side condition. CharaProfilePreviewPanel maps one 0..1
 * zoom value onto the preview's height, position and camera scale.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.data.net.DuelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StagePlayerData;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class DuelBattlePanel extends Container {
	GetAmped2 amped;
	UserData ud;
	StageConnector con;
	KWTStruct srt;
	ListHandler list;
	Container entry;
	Container entry_cancel;
	Container option;
	Container refresh;
	Container close;

	private CharaProfilePreviewPanel preview;
	
	private TextFigure name;
	private TextFigure score;
	/**
	 * Index 5 is never written by this class; setUserProfile fills 0 to 4 and 6.
	 */
	private TextFigure[] pinfo; //rating/class/streak/win/lose/-/remaining weekly games
	private ImageFigure rank;
	private ImageFigure scrank;
	private TextFigure rankname;

	private Container[] history;
	private Container rec;
	
	private Container equipment;
	private Container roupe;
	
	private Container random;
	private PlayerPartsPanel parts;

	private TextInput search;

	private Container b_entry;
	
	private Container rematchwait;

	private boolean showEquipment = false;
	
	/**
	 * Camera scale at zoom 0 and zoom 1; updateCameraScale interpolates between them, so zoom 0.5
	 * gives 1.09.
	 */
	private final float[] camerascale = new float[]{ 1.00f, 1.18f};
	
	Vector2D oldMousePos = new Vector2D();
	
	boolean isAscendingSort = false;
	
	boolean searching = false;

	/** playerlist最終更新時刻 **/
	private long updateTime;
	
	int rankrange = 0;
	int betrange = 0;
	/**
	 * True only after setEntered(0); setEntered(5) or setEntered(-1) clears it, and other
	 * conditions leave it unchanged.
	 */
	boolean entered;
	/**
	 * Set by ListItem.updateData when a row's user cannot be resolved; buildEntryList then asks
	 * for a channel update and clears it.
	 */
	boolean updateplist = false;
	
	/** 前のランダム設定保持用 **/
	boolean randomizer = false;
	
	/** 相手のデータ保持用 **/
	private UserDuelData opponentData;
	private UserRecords opponentRecord;
	
	/**
	 * Holds DuelListInfo objects; DuelInfoHandler replaces the whole contents on every list reply.
	 */
	ArrayList listinfo = new ArrayList();
	
	/**
	 * Static handoff between panel instances: a nonzero value makes the next constructed panel
	 * resume waiting for a rematch with that entry id.
	 */
	public static volatile int rematchcheck_eid;

	public DuelBattlePanel(){
		amped = GetAmped2.getAmped2();
		ud = amped.getUserData();
		
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/duelplayerlist2.kwt");

		setStruct(srt);
		bnd.set(srt.bnd);

		list = new ListHandler();
		list.setContainer( (Container)findNamedComponent("playerlist", this) );

		entry = (Container)findNamedComponent("entry", this);
		entry.addActionListener(this);
		entry_cancel = (Container)findNamedComponent("entry_cancel", this);
		entry_cancel.addActionListener(this);
		
		option = (Container)findNamedComponent("option", this);
		option.addActionListener(this);
		option.setVisible(false);
		
		close = (Container)findNamedComponent("close", this);
		close.addActionListener(this);

		refresh = (Container)findNamedComponent("refresh", this);
		refresh.addActionListener(this);

		search = (TextInput)findNamedComponent("search", this);
		search.addActionListener(this);
		search.addTextListener(this);
		search.setMaxLen(10);

		b_entry = (Container)findNamedComponent("b_entry", this);
		// entered is still false here, so frame 0 is shown until checkEntered runs.
		b_entry.skipFrameTo( entered ? 1 : 0 );
		
		random = (Container)findNamedComponent("random", this);
		random.addActionListener(this);
		random.setHelpValue(GameSetting.getSetting().getLocalText("$duel.help.randomizer.off"));
		
		Container official = (Container)findNamedComponent("official", this);
		official.setVisible(false);
		
		rematchwait = (Container)findNamedComponent("rematchwait", this);
		rematchwait.setVisible(false);
		
		// Must run after b_entry and option are looked up, because setEntered touches both.
		checkEntered();
		
		// プレイヤーパネル移動アニメーション
		moveFrameTo(10f, 30f);
		
		// The id is read and cleared at once, so only this panel instance runs the rematch poll.
		if(rematchcheck_eid != 0){
			final int eid = rematchcheck_eid;
			rematchcheck_eid = 0;
			rematchwait.setVisible(true);
			setEnabled(false);
			// Posting a zero-delay timer event moves the polling out of the constructor; the panel
			// stays disabled and the wait indicator stays visible until the poll ends.
			KWTManager.getEventQueue().postEvent(new TimerEvent(0, null){
				@Override
				public void timerInvoked(TimerEvent e){
					try{
						// Reports condition 7 for the local entry while the opponent's entry is
						// being watched.
						DuelBattlePanel.this.amped.command("duel_setcondition", new int[]{ DuelBattlePanel.this.ud.info.entryid, 7 });
						DuelInfo di = null;
						while(true){
							di = (DuelInfo)DuelBattlePanel.this.amped.command("duel_getentry", Integer.valueOf(eid));
							// Polling stops once the entry is gone or its condition leaves the
							// range 1 to 4.
							if(di == null || di.getCondition() < 1 || di.getCondition() > 4){
								break;
							}else if(di.gri != null){
								DuelBattlePanel.this.amped.command("duel_setcondition", new int[]{ DuelBattlePanel.this.ud.info.entryid, 8 });
								DuelBattlePanel.this.amped.enterGameRoomAsViewer(di.gri);
								DuelBattlePanel.rematchcheck_eid = eid;
								return;
							}
							Thread.sleep(2000L);
						}
						// Restores the stored entry condition, which also re-sends it to the
						// server when it is not -1.
						DuelBattlePanel.this.setEntered(DuelBattlePanel.this.amped.isDuelEntry);
						DuelBattlePanel.this.rematchwait.setVisible(false);
						DuelBattlePanel.this.setEnabled(true);
					} catch (Exception ex) {
						ex.printStackTrace();
						System.out.println("duel rematching check stoped.");
						DuelBattlePanel.this.rematchwait.setVisible(false);
						DuelBattlePanel.this.setEnabled(true);
					}
				}
			});
		}
	}
	
	public void setConnectionData( StageConnector con ){
		this.con = con;
		// Works on a clone of the connector's user data, so the display is built from a snapshot
		// taken at this call.
		UserData ud = (UserData)this.con.getUserData().clone();
		setUserProfile( ud.info, ud.duel, ud.rec );
	}
	
	public void start(){
		if(amped == null) return;
	}
	
	public void closing(){
		DuelListInfo in = getDuelListInfo(ud.info.entryid);
		// && binds tighter than ||: the player leaves the queue if entered with no list row yet,
		// or if their row shows condition 0 or 5.
		if(entered && in == null || in != null && (in.info.isCondition(0) || in.info.isCondition(5))){
			try {
				// setEntered(-1) does not contact the server, so the next line sends -1
				// explicitly.
				setEntered(-1);
				amped.command("duel_setcondition", new int[]{ ud.info.entryid, -1 });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	void setUserProfile(UserInfo ui, UserDuelData udd, UserRecords urec){
		// Rebuilt on every call and bound to this container, so mouse handling goes to the newest
		// preview.
		preview = new CharaProfilePreviewPanel();
		preview.setContainer(this);
		
		name = (TextFigure)findNamedFigure("name", this);
		
		// The "newrank" and "oldrank" layouts use different figure names; scrank is only looked
		// up, and only used, in the newrank layout.
		if(GameSetting.getSetting().enabledRankEquip()){
			findNamedComponent("newrank", this).setVisible(true);
			findNamedComponent("oldrank", this).setVisible(false);
			score = (TextFigure)findNamedFigure("score", this);
			rank = (ImageFigure)findNamedFigure("rank", this);
			scrank = (ImageFigure)findNamedFigure("scrank", this);
			rankname = (TextFigure)findNamedFigure("rankname", this);
		}else{
			findNamedComponent("newrank", this).setVisible(false);
			findNamedComponent("oldrank", this).setVisible(true);
			score = (TextFigure)findNamedFigure("o_score", this);
			rank = (ImageFigure)findNamedFigure("o_rank", this);
			rankname = (TextFigure)findNamedFigure("o_rankname", this);
		}
		
		rec = (Container)findNamedComponent("rec", this);
		rec.addActionListener(this);
		
		equipment = (Container)findNamedComponent("equipment", this);
		equipment.addActionListener(this);
		
		parts = new PlayerPartsPanel();
		parts.setContainer((Container) findNamedComponent("parts", this));
		
		roupe = (Container)findNamedComponent("roupe", this);
		roupe.addActionListener(this);
		roupe.addMouseListener(this);
		
		pinfo = new TextFigure[7];
		for(int i = 0 ; i < pinfo.length ; i++){
			pinfo[i] = (TextFigure)findNamedFigure("i"+i, this);
		}
		
		// Every history row starts hidden; DuelLogInfoHandler shows the rows that get a name.
		history = new Container[10];
		for(int i = 0 ; i < history.length ; i++){
			history[i] = (Container)findNamedComponent("h"+i, this);
			history[i].setVisible(false);
		}

		UserRecords.Record rec = null;
		// Duel results are taken from game record slot 5; with no records, both wins and losses
		// show 0.
		if(urec != null && urec.gamerec != null) rec = (UserRecords.Record)urec.gamerec.get(5);
		// Example: winpt 30 and exp 25 give 15 wins and 25 - 15 = 10 losses.
		int w = rec == null ? 0 : rec.winpt/2;
		int l = rec == null ? 0 : rec.exp - rec.winpt/2;
		
		name.setText(ui.name);
		score.setText(RaldelinUtil.getScoreString(ui.score));
		preview.setUserInfo(ui);

		RankData.Rank r = ui.getRank();
		if(GameSetting.getSetting().enabledRankEquip()){
			rank.setTexture(r.getIconTex());
			scrank.setTexture(ui.getRank(true).getSmallIconTex());
		}else{
			rank.setTexture(r.getSmallIconTex());
		}
			
		rankname.setText(r.getName());
		rankname.reduceStrWidth();
		
		GameSetting set = GameSetting.getSetting();
		pinfo[0].setText(""+(udd == null ? 0 : udd.rating));
		pinfo[1].setText(""+set.rank.getDuelClass(udd == null ? 0 : udd.cls).name);
		pinfo[2].setText(""+(udd == null ? 0 : udd.winstreak));
		pinfo[3].setText(""+w);
		pinfo[4].setText(""+l);
		((TextFigure)findNamedFigure("list_bettitle", this)).setVisible(false);
		((Container)findNamedComponent("bettitle", this)).setVisible(false);
		// Clamped at zero, so 12 weekly games shows 0 remaining rather than -2.
		int remain = 10 - (udd == null ? 0 : udd.weeklygames);
		pinfo[6].setText(""+(remain > 0 ? remain : 0));
		
		parts.updateData(ui, ud.items);
		
		// Names for the history rows arrive asynchronously; the request carries only the user ids
		// from the log, in log order.
		if(udd != null && udd.log != null){
			int[] logids = new int[udd.log.length];
			for(int i = 0 ; i < udd.log.length ; i++){
				logids[i] = udd.log[i].userid;
			}
			amped.onewayCommand(new DuelLogInfoHandler(), "duel_getlognames", logids);
		}
		
	}
	
	public void checkEntered(){
		// A condition above -1 means an entry already exists, so it is reused and the randomizer
		// is turned off on the server instead of entering again.
		if(amped.isDuelEntry > -1){
			setEntered(amped.isDuelEntry);
			
			try{
				amped.command("duel_setrandom", Boolean.valueOf(false));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else{
			rankrange = DuelEntryOptionPanel.duelrange;
			betrange = DuelEntryOptionPanel.betrange;
			boolean succeed = false;
			try{
				// The rank and bet ranges come from static fields of DuelEntryOptionPanel, and
				// guard mode comes from the client control settings.
				succeed = ((Boolean)amped.command("duel_enter", new Object[]{ Integer.valueOf(rankrange), Integer.valueOf(betrange), Integer.valueOf(ClientSetting.getSetting().ctr.guardmode) })).booleanValue();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			if(succeed){
				list.updateList();
				setEntered(5);
			}else{
				// If the entry request failed or threw, the dialog closes at once.
				close();
			}
		}
	}
	
	public void updateFrame(){
		long now = ServerTime.getTime();
		// updateList applies its own 4500 ms gate, so once 500 ms have passed this call runs every
		// frame but sends a request at most every 4.5 s.
		if( updateTime + 4500L -4000L < now ){
			list.updateList();
		}
		
		super.updateFrame();
	}
	
	public void showing(){
		
	}
	
	public void setEntered( int condition ){
		if(condition == 0){
			entered = true;
		}else if(condition == 5 || condition == -1){
			entered = false;
		}
		// Frame 1 of b_entry shows the entered state; the option button is usable only while not
		// entered.
		b_entry.skipFrameTo( entered ? 1 : 0 );
		option.setEnabled(!entered);
		amped.isDuelEntry = condition;
		// -1 is only stored locally; callers that need the server told send it themselves, as
		// closing does.
		if(condition > -1){
			try{
				amped.command("duel_setcondition", new int[]{ ud.info.entryid, condition });
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	public void actionPerformed( ActionEvent e ){
		Object src = e.getSource();
		if(src == entry){
			playSound(1004);
			entry.performMethod("blink");
			if(!entered){
				DuelInfo succeed = null;
				try {
					// The server must still return an entry for this player before they are marked
					// entered (condition 0).
					succeed = (DuelInfo)amped.command("duel_getentry", Integer.valueOf(ud.info.entryid));
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				if(succeed != null){
					setEntered(0);
					list.updateList();
				}
			}
		}else if(src == entry_cancel){
			playSound(1004);
			entry_cancel.performMethod("blink");
			setEntered(5);
		}else if(src == option){
			playSound(1004);
			option.performMethod("blink");
			DuelEntryOptionPanel.showDuelEntryOption(amped.getUserData().duel, getKWTManager());
		}else if(src == refresh){
			// Moves the last-update time back 2000 ms, so a refresh gets through 2.5 s after the
			// previous request instead of 4.5 s.
			updateTime -= 2000;
			list.updateList();
		}else if(src == close){
			closing();
			close();
		}else if( src == rec ){
			try {
				// The local player's records come from amped's user data; anyone else's are
				// fetched by id hash.
				if( ud.info.useridhash == amped.getUserInfo().useridhash ){
					UserRecordsDialog.show( amped.getUserData(), getKWTManager() );
				}else{
					UserRecords rec = (UserRecords)amped.command("get_userrec", new Integer( ud.info.useridhash ));
					UserRecordsDialog.show( rec, getKWTManager() );
				}
				e.consume();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if( src == equipment ){
			// Ignored while the parts animation runs, so showEquipment cannot get out of step with
			// what is shown.
			if(!parts.isMethodRunning()){
				parts.updateItems();
				showEquipment = !showEquipment;
				if ( showEquipment ){
					parts.performMethod("showEquipment");
				}else{
					parts.performMethod("hideEquipment");
				}
			}
			e.consume();
		}else if( src == roupe ){
			if(KWTManager.isPS4Control()){
				changeScale();
			}
			e.consume();
		}else if(src == random){
			// Toggles locally, recolors the button, updates its help text, then sends the new
			// value to the server.
			randomizer = !randomizer;
			if(randomizer){
				((AmpedButton2)random).setColorType(2);
				random.setHelpValue(GameSetting.getSetting().getLocalText("$duel.help.randomizer.on"));
			}else{
				((AmpedButton2)random).setColorType(3);
				random.setHelpValue(GameSetting.getSetting().getLocalText("$duel.help.randomizer.off"));
			}
			try{
				amped.command("duel_setrandom", Boolean.valueOf(randomizer));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	////// mouse event //////

	public void mousePressed(MouseEvent e){
		oldMousePos.x = (float) e.getX();
		oldMousePos.y = (float) e.getY();
	}
	
	public void mouseDragged( MouseEvent e ){
		Object src = e.getSource();
		if( src == roupe ){
			float scale = 0.003f;
			// Dragging up (negative dy) zooms in: 100 px upward adds 0.3 before clamping to
			// SCALE_MIN..SCALE_MAX.
			float dy = e.getY() - oldMousePos.y;
			preview.currentScale += (-dy) * scale;
			oldMousePos.x = (float)e.getX();
			oldMousePos.y = (float)e.getY();
			if( preview.currentScale <= preview.SCALE_MIN ){
				preview.currentScale = preview.SCALE_MIN;
			}
			if( preview.currentScale >= preview.SCALE_MAX ){
				preview.currentScale = preview.SCALE_MAX;
			}
			preview.updatePreview();
			preview.updateCameraScale();
		}
	}
	
	public void mouseClicked( MouseEvent e ){
		Object src = e.getSource();
		if( src == roupe ){
			changeScale();
		}
	}
	
	private void changeScale(){
		// Snaps to the opposite end: at or above the midpoint (0.5 with the current limits) it
		// goes to SCALE_MIN, otherwise to SCALE_MAX.
		float scale = preview.currentScale >= preview.SCALE_MIN +(preview.SCALE_MAX-preview.SCALE_MIN) / 2 ? preview.SCALE_MIN : preview.SCALE_MAX;
		preview.setScale(scale);
		preview.updateCameraScale();
	}

	///// text event //////
	
	public void textValueChanged( TextEvent e ){
		Object src = e.getSource();
		// 532736: テキスト確定イベント
		if( src == search && e.getID() == 532736) {
			// Rebuilding the list replaces UI children, so it runs under the paint lock.
			synchronized(KWTManager.PAINT_LOCK){
				list.buildEntryList();
			}
		}
	}

	/////////////////////////////
	
	void close(){
		// Assumes the panel's parent is an AmpedDialog; with no parent, nothing happens.
		AmpedDialog ad = (AmpedDialog)getParent();
		if(ad != null) ad.end();
	}
	
	public void startDuel(GameRoomInfo g, int opponentid){
		// Input is disabled first, so the player cannot leave or re-enter while the match is being
		// set up.
		entry.setEnabled(false);
		entry_cancel.setEnabled(false);
		close.setEnabled(false);
		random.setEnabled(false);
		DuelPlayerProfile profile = new DuelPlayerProfile();
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		profile.p.setPosition(v.x*0.5f, v.y*0.5f);
		profile.updateMatrix();
		UserInfo ui = getUserInfo(opponentid);
		if(ui != null){
			// The reply arrives through DuelListItemHandler, which sets opponentData and
			// opponentRecord; the 1000 ms sleep below gives it time to arrive, and if it has not,
			// whatever values those fields hold are used.
			amped.onewayCommand(new DuelListItemHandler(ui), "get_dueldata", ui.entryid);
			// 相手のデータ取得待ち
			try{
				Thread.sleep(1000L);
			}catch(Exception e){}
			DuelListInfo info = getDuelListInfo(ui.entryid);
			// Guard mode comes from the opponent's list row, or -1 when the list has no row for
			// them.
			profile.setUserProfile(ui, opponentData, opponentRecord, info != null ? info.info.guardmode : -1);
			profile.show(getKWTManager());
		}
		try{
			// Keeps the opponent profile on screen for 5 s before the shutter closes.
			Thread.sleep(5000L);
		}catch(Exception e){}
		profile.end();
		ShutterManager.getManager().prepare(2);
		ShutterManager.getManager().closeAndWait();
		try{
			amped.connectGameRoom(g, true);
			amped.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
		}catch(Exception ex){
			ex.printStackTrace();
			amped.showWorldMap();
			ShutterManager.getManager().open();
		}
	}
	
	
	/**
	 * デュエルの情報
	 */
	public class DuelListInfo{

		public DuelInfo info;
		public long score;
		public String name;
		/** 最終データ設定時刻 **/
		public long updateTime;

		/**
		 * Also stamps the server time, so a row that never got user data keeps updateTime 0, score
		 * 0 and a null name.
		 */
		public void setData(DuelInfo i, long s, String n){
			info = i;
			score = s;
			name = n;
			updateTime = ServerTime.getTime();
		}
	}

	/**
	 * ユーザー情報を取得する
	 * ステージにいる場合はそのステージ内から、ロビーの場合はチャンネル内を
	 * @param entryid 閲覧したいユーザーのエントリID
	 * @return 閲覧したいユーザー
	 */
	public UserInfo getUserInfo(int entryid){
		if(amped == null) return null;
		// Looks in amped's own lookup first and falls back to the current StagePanel only when
		// that returns null.
		UserInfo ui = amped.getUserInfoByEntryID(entryid);
		if(ui == null && amped.getStageConnector().getStagePanel() instanceof StagePanel){
			StagePanel sp = (StagePanel)amped.getStageConnector().getStagePanel();
			ui = sp.getUserInfo(entryid);
		}
		return ui;
	}
	
	private DuelListInfo getDuelListInfo(int entryid){
		// Linear scan by entry id; returns the first match, or null when the list is empty or has
		// no match.
		for(int i = 0 ; i < listinfo.size() ; i++){
			if( ((DuelListInfo)listinfo.get(i)).info.eid == entryid ){
				return (DuelListInfo)listinfo.get(i);
			}
		}
		return null;
	}
	
	/** 
	 * 対戦相手の情報をobjectとして取得するためのhandler
	 */
	private class DuelListItemHandler implements Terminal.OnewayHandler{
		final UserInfo ui;
		private DuelListItemHandler(UserInfo u){
			super();
			ui = u;
		}
		public void handleOnewayReturn(int cmd, Object o){
			// Only an Object[] reply is used: element 0 is the duel data and element 1 the
			// records.
			if(o != null && o instanceof Object[] && ui != null){
				Object[] items = (Object[])o;
				opponentData = (UserDuelData) items[0];
				opponentRecord = (UserRecords) items[1];
			}
		}
	}

	private class DuelLogInfoHandler implements Terminal.OnewayHandler{
		public void handleOnewayReturn(int cmd, Object o){
			if(o == null || !(o instanceof Object[])) return;
			Object[] oa = (Object[])o;
			// A reply must be an array of names and an array of ids; names[j] belongs to ids[j].
			if(o == null || !(oa[0] instanceof String[]) || !(oa[1] instanceof int[])) return;
			String names[] = (String[])oa[0];
			int ids[] = (int[])oa[1];
			GameSetting set = GameSetting.getSetting();
			synchronized(KWTManager.PAINT_LOCK){
				for(int i = 0 ; i < history.length ; i++){
					// Only rows still hidden are filled, so a repeated reply does not redo rows
					// already shown.
					if(!history[i].isVisible()){
						if(ud.duel != null && ud.duel.log != null && i < ud.duel.log.length){
							boolean match = false;
							int j = 0;
							// After the loop, j is the index of the matching id, or ids.length
							// when no id matched; match guards the names[j] read.
							for(j = 0 ; j < ids.length ; j++){
								if(ids[j] == ud.duel.log[i].userid){
									match = true;
									break;
								}
							}
							if(names != null && match && names[j] != null){
								((TextFigure)findNamedFigure("c"+i, DuelBattlePanel.this)).setText(set.rank.getDuelClass(ud.duel.log[i].cls).name);
								TextFigure n = ((TextFigure)findNamedFigure("n"+i, DuelBattlePanel.this));
								n.setText(names[j]);
								n.reduceStrWidth();
								// win 0 shows frame 1, win 1 shows frame 0, and any other value
								// shows frame 2.
								int frame = ud.duel.log[i].win == 0 ? 1 : ud.duel.log[i].win == 1 ? 0 : 2;
								((Container)findNamedComponent("r"+i, DuelBattlePanel.this)).skipFrameTo(frame);
								if(ud.duel.log[i].official){
									history[i].skipFrameTo(1.0f);
								}
								history[i].setVisible(true);
							}else{
								history[i].setVisible(false);
							}
						}else{
							history[i].setVisible(false);
						}
					}
				}
			}
		}
	}
	
	
	/** ソートの種類 **/
	static String tabname[] = new String[]{
		"ranksort",
		"namesort",
		"classsort",
		"ratingsort",
		"bettitlesort",
		"conditionsort"
	};
	/**
	 * Per tab, the sort modes a sorttype index selects; positive values sort one way and negative
	 * values the other.
	 */
	static int sorttypetable[][];
	/**
	 * Per tab, how recently it was chosen: 0 is the latest, and -1 means never chosen.
	 */
	static int[] sorthistory;
	/**
	 * Weight for each recency position, so the most recently chosen tab outweighs every older one.
	 */
	final static int[] sortscore;
	static final int tabnum = 6;
	
	//////////////////////////////////////////////////////////////////////
	// list handler class : list panel
	//////////////////////////////////////////////////////////////////////

	class ListHandler{
		Container cnt;
		ScrollPane scroll;
		Container listc;
		int seq;
		ContainerData itemcd;
		float itemh;
		SortTab[] sorttab;
		int selectsorttype = 0;
		/** ソートの種類のセット **/
		int[] sorttype = new int[tabnum];

		void setContainer( Container c ){
			cnt = c;
			scroll = (ScrollPane)findNamedComponent("scroll", c);
			listc = new Container();
			scroll.setContent(listc);
			// One library template gives every row's bounds; its height is the vertical step
			// between rows.
			itemcd = srt.getLibrary().getPanel("e:listitem");
			itemh = itemcd.bnd.h;
			sorttab = new DuelBattlePanel.SortTab[tabnum];
			for(int l = 0 ; l < tabnum ; l++){
				sorttab[l] = new SortTab(l, ((Container)findNamedComponent(tabname[l], c)));
			}
			// Tab 0 is highlighted and selectsorttype is 0, but its sorttype stays 0 (no effect);
			// the class tab's sorttype 1 gives the initial ordering.
			sorttab[0].cnt.performMethod("select");
			sorttype[2] = 1;
		}

		private class DuelInfoHandler implements Terminal.OnewayHandler{
			public void handleOnewayReturn(int cmd, Object o){
				if(o != null && o instanceof DuelInfo[]){
					duellist = (DuelInfo[])o;
					if(duellist != null){
						// Every reply rebuilds listinfo from scratch, so players who left the
						// queue drop out of the list.
						listinfo.clear();
						for(int i = 0 ; i < duellist.length ; i++){
							DuelListInfo dli = new DuelListInfo();
							dli.info = duellist[i];
							UserInfo entryUi = getUserInfo(duellist[i].eid);
							if(entryUi != null){
								dli.setData(duellist[i], entryUi.score, entryUi.name);
							}
							listinfo.add(dli);
						}
						buildEntryList();
						duellist = null;
					}
				}
			}
		}
		
		private DuelInfo[] duellist = null;
		
		/**
		 * エントリーリストを最新情報に更新する
		 */
		synchronized void updateList(){
			long stime = ServerTime.getTime();
			// Returns early unless 4500 ms have passed since the last request; updateTime is
			// advanced before the request goes out, so repeated calls do not resend while a reply
			// is pending.
			if( updateTime + 4500L > stime ) return;
			if(amped == null) return;

			int[] duellistid = new int[listinfo.size()];
			DuelListInfo[] duellistinfo = (DuelListInfo[])listinfo.toArray(new DuelListInfo[listinfo.size()]);
			for(int i = 0 ; i < duellistinfo.length ; i++){
				duellistid[i] = duellistinfo[i].info.eid;
			}
			updateTime = stime;
			
			duellistid = null;
			
			// The request carries updateTime and a null id list.
			amped.onewayCommand(new DuelInfoHandler(), "duel_getlist", new Object[]{ updateTime, duellistid });
		}

		/**
		 * エントリーリストを作る
		 */
		void buildEntryList(){
			if(listinfo == null || listinfo.size() == 0){
				listc.clear();
				return;
			}
			DuelListInfo[] duellistinfo = (DuelListInfo[])listinfo.toArray(new DuelListInfo[listinfo.size()]);
			// Sorts a copy, so listinfo keeps the server's order.
			Arrays.sort( duellistinfo, new DuelPlayerComparator(sorttype) );
			synchronized(KWTManager.PAINT_LOCK){
				String filter = search.getText();
				listc.clear();
				listc.bnd.w = itemcd.bnd.w;
				listc.bnd.h = 4 + itemh*duellistinfo.length;
				int n = 0;
				for(int l = 0 ; l < duellistinfo.length ; l++ ){
					ListItem li = createListItem(duellistinfo[l]);
					// The filter is a case-sensitive substring match on the displayed name; an
					// empty search field shows every row.
					if(filter == null || filter.equals("") || li.name.getText().indexOf(filter) >= 0){
						// Rows start 1 px in, one item height apart: with itemh 20 and 3 rows
						// shown, they sit at y 1, 21 and 41, and the height is 4 + 60 = 64.
						li.cnt.setPosition( 1, 1+n*itemh );
						li.cnt.updateMatrix();
						listc.add(li.cnt);
						n++;
					}
				}
				// The height was first set for every entry; it shrinks here to fit only the rows
				// that passed the filter.
				if(listc.bnd.h != 4 + itemh*n){
					listc.bnd.h = 4 + itemh*n;
				}
				listc.revalidate();
			}
			// Runs after the paint lock is released; some row's user was unknown, so a channel
			// update is requested once per rebuild.
			if(updateplist){
				amped.invokeChannelUpdate(1);
				updateplist = false;
			}
		}
		
		ListItem createListItem( DuelListInfo i ){
			ListItem li = new ListItem(itemcd);
			li.setDuelListInfo(i);
			return li;
		}
	}
	
	/**
	 * ソートのクラス
	 */
	class DuelPlayerComparator implements Comparator{
		/**
		 * Signed mode per tab, looked up from sorttypetable through the current sorttype indices.
		 */
		int[] score = new int[tabnum];
		
		DuelPlayerComparator(int[] type){
			for(int i = 0 ; i < tabnum ; i ++){
				score[i] = sorttypetable[i][type[i]];
			}
		}
		/**
		 * Adds up weighted sign comparisons; a positive result puts a after b. Each term is
		 * sign(diff) * |mode| * recency weight, so the most recently chosen tab decides and older
		 * tabs only break ties.
		 */
		public int compare(Object a, Object b){
			DuelListInfo first = ( DuelListInfo )a;
			DuelListInfo second = ( DuelListInfo )b;
			int sc = 0;
			// A positive mode sorts by higher player score first; a negative mode sorts by lower
			// score first.
			if(score[DuelBattlePanel.RANK] > 0){
				sc += getScore(RANK, Math.abs(score[DuelBattlePanel.RANK]), second.score - first.score);
			}else if(score[DuelBattlePanel.RANK] < 0){
				sc += getScore(RANK, Math.abs(score[DuelBattlePanel.RANK]), first.score - second.score);
			}
			if(score[DuelBattlePanel.NAME] > 0){
				// compareName puts null names after named ones in the positive mode.
				sc += getScore(NAME, Math.abs(score[DuelBattlePanel.NAME]), compareName(first.name, second.name));
			}else if(score[DuelBattlePanel.NAME] < 0){
				sc += getScore(NAME, Math.abs(score[DuelBattlePanel.NAME]), compareName(second.name, first.name));
			}
			if(score[DuelBattlePanel.CLASS] > 0){
				sc += getScore(CLASS, Math.abs(score[DuelBattlePanel.CLASS]), second.info.data.cls - first.info.data.cls);
			}else if(score[DuelBattlePanel.CLASS] < 0){
				sc += getScore(CLASS, Math.abs(score[DuelBattlePanel.CLASS]), first.info.data.cls - second.info.data.cls);
			}
			if(score[DuelBattlePanel.RATING] > 0){
				sc += getScore(RATING, Math.abs(score[DuelBattlePanel.RATING]), second.info.data.rating - first.info.data.rating);
			}else if(score[DuelBattlePanel.RATING] < 0){
				sc += getScore(RATING, Math.abs(score[DuelBattlePanel.RATING]), first.info.data.rating - second.info.data.rating);
			}
			// Each case maps a condition to a rank value, and the entry with the larger value
			// sorts first (except mode -3).
			int[] condition = new int[2];
			if(score[DuelBattlePanel.CONDITION] > 0){
				switch (Math.abs(score[DuelBattlePanel.CONDITION])) {
				// Mode 1 order: conditions 5 and 6 first, then anything outside 1 to 6, then 4
				// down to 1.
				case 1:
					if(first.info.getCondition() == 6 || first.info.getCondition() == 5){
						condition[0] = 100000;
					}else if(first.info.getCondition() >= 1 && first.info.getCondition() <= 4){
						condition[0] = 100*first.info.getCondition();
					}else{
						condition[0] = 10000;
					}
					if(second.info.getCondition() == 6 || second.info.getCondition() == 5){
						condition[1] = 100000;
					}else if(second.info.getCondition() >= 1 && second.info.getCondition() <= 4){
						condition[1] = 100*second.info.getCondition();
					}else{
						condition[1] = 10000;
					}
					sc += getScore(CONDITION, Math.abs(score[DuelBattlePanel.CONDITION]), condition[1] - condition[0]);
					break;
				// Mode 2 order: condition 0 first, then 5 and 6, then 4 down to 1; any other
				// condition stays 0 and goes last.
				case 2:
					if(first.info.getCondition() == 0){
						condition[0] = 100000;
					}else if(first.info.getCondition() == 6 || first.info.getCondition() == 5){
						condition[0] = 10000;
					}else if(first.info.getCondition() >= 1 && first.info.getCondition() <= 4){
						condition[0] = 100*first.info.getCondition();
					}
					if(second.info.getCondition() == 0){
						condition[1] = 100000;
					}else if(second.info.getCondition() == 6 || second.info.getCondition() == 5){
						condition[1] = 10000;
					}else if(second.info.getCondition() >= 1 && second.info.getCondition() <= 4){
						condition[1] = 100*second.info.getCondition();
					}
					sc += getScore(CONDITION, Math.abs(score[DuelBattlePanel.CONDITION]), condition[1] - condition[0]);
					break;
				// Mode 3 order: 4 down to 1 first, then 0, then 5 and 6; the |mode| of 3 also
				// triples this term's weight.
				case 3:
					if(first.info.getCondition() >= 1 && first.info.getCondition() <= 4){
						condition[0] = 100000*first.info.getCondition();
					}else if(first.info.getCondition() == 0){
						condition[0] = 10000;
					}else if(first.info.getCondition() == 6 || first.info.getCondition() == 5){
						condition[0] = 100;
					}
					if(second.info.getCondition() >= 1 && second.info.getCondition() <= 4){
						condition[1] = 100000*second.info.getCondition();
					}else if(second.info.getCondition() == 0){
						condition[1] = 10000;
					}else if(second.info.getCondition() == 6 || second.info.getCondition() == 5){
						condition[1] = 100;
					}
					sc += getScore(CONDITION, Math.abs(score[DuelBattlePanel.CONDITION]), condition[1] - condition[0]);
					break;
				}
			}else if(score[DuelBattlePanel.CONDITION] < 0){
				switch (Math.abs(score[DuelBattlePanel.CONDITION])) {
				// Mode -3 compares the other way: 1 up to 4 first, then 0, then 5 and 6.
				case 3:
					if(first.info.getCondition() >= 1 && first.info.getCondition() <= 4){
						condition[0] = 100*first.info.getCondition();
					}else if(first.info.getCondition() == 0){
						condition[0] = 10000;
					}else if(first.info.getCondition() == 6 || first.info.getCondition() == 5){
						condition[0] = 100000;
					}
					if(second.info.getCondition() >= 1 && second.info.getCondition() <= 4){
						condition[1] = 100*second.info.getCondition();
					}else if(second.info.getCondition() == 0){
						condition[1] = 10000;
					}else if(second.info.getCondition() == 6 || second.info.getCondition() == 5){
						condition[1] = 100000;
					}
					sc += getScore(CONDITION, Math.abs(score[DuelBattlePanel.CONDITION]), condition[0] - condition[1]);
					break;
				}
			}
			return sc;
		}
		private int compareName(String a, String b){
			if(a == null) return b == null ? 0 : 1;
			if(b == null) return -1;
			return a.compareTo(b);
		}
		private int getScore(int index, int _score, long i){
			int diff = i < 0 ? -1 : i > 0 ? 1 : 0;
			// Weight 1 for a tab never chosen; otherwise, for example, the latest tab (history 0)
			// in mode 1 adds ±(1 << 25).
			return _score * diff * ( sorthistory[index] == -1 ? 1 : sortscore[sorthistory[index]]);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// list handler class : list item
	//////////////////////////////////////////////////////////////////////

	class ListItem extends MouseAdaptor{
		DuelListInfo info;
		Container cnt;
		TextFigure name;
		TextFigure duelclass;
		TextFigure rating;
		TextFigure bettitle;
		ImageFigure rank;
		Container inbattle;
		ImageFigure clientmark;
		ImageFigure gtype;
		UserInfo ui;
	
		ListItem(ContainerData cd){
			// Each row gets its own container built from the template; ListItemContainer makes it
			// a controller target.
			cnt = cd.createContainer( srt.getLibrary(), new ListItemContainer() );
			cnt.bnd.set(cd.bnd);
			cnt.setCursor( KWTManager.getLibrary().getCursor("finger") );

			rank = (ImageFigure)findNamedFigure("listrank", cnt);
			name = (TextFigure)findNamedFigure("listname", cnt);

			duelclass = (TextFigure)findNamedFigure("class", cnt);
			rating = (TextFigure)findNamedFigure("rating", cnt);
			bettitle = (TextFigure)findNamedFigure("bettitle", cnt);

			inbattle = (Container)findNamedComponent("inbattle", cnt);
			clientmark = (ImageFigure)findNamedFigure("clientmark", cnt);
			gtype = (ImageFigure)findNamedFigure("gtype", cnt);

			cnt.addMouseListener(this);
		}
	
		void setDuelListInfo(DuelListInfo i){
			info = i;
			GameSetting set = GameSetting.getSetting();
			updateData();
			// With no resolved user, the rank icon, name and client mark keep the template's
			// defaults.
			if(ui != null){
				rank.setTexture(ui.getRank().getSmallIconTex());
				name.setText(ui.name);
				if(ui.mac){
					clientmark.setTexture(KWTManager.getLibrary().getImage("icon_mac"));
					clientmark.setVisible(true);
					GLFontLayout fl = name.getFontLayout();
					if(fl != null){
						// For mac clients the name gets a fresh layout object copied from the
						// current one before its width is reduced.
						name.setFontLayout(new GLFontLayout(fl.widthscale, fl.heightscale, fl.italicangle, fl.advance, fl.linespace));
					}else{
						name.setFontLayout(new GLFontLayout());
					}
					name.reduceStrWidth();
				}else{
					clientmark.setVisible(false);
				}
			}
			if(allowBet(info)){
				name.setColor(new KWTColor(255, 210, 0));
			}
			if(info.info.data != null){
				rating.setText(""+info.info.data.rating);
				duelclass.setText(""+set.rank.getDuelClass(info.info.data.cls).name );
			}
			bettitle.setVisible(false);
			// The inbattle frame index is the entry's condition value itself.
			inbattle.skipFrameTo(info.info.getCondition());
			setGuard(info.info.guardmode);
			// Type 1 rows hide the entry frame and background.
			if(info.info.type == 1){
				findNamedFigure("entrect", cnt).setVisible(false);
				findNamedFigure("entbg", cnt).setVisible(false);
			}
		}
		
		void setGuard(int guardmode){
			if(gtype == null){
				return;
			}
			// -1 clears the guard icon; mode 0 uses the "a" image, and any other mode the "m"
			// image.
			gtype.setImageName( guardmode != -1 ?
					"$kwtamped2/guard_s"+(guardmode == 0 ? "a" : "m")+".agi" : null );
		}
		
		public void mouseEntered(MouseEvent e){
			cnt.performMethod("mouseenter");
		}
	
		public void mouseExited(MouseEvent e){
			cnt.performMethod("mouseexit");
		}
		
		void updateData(){
			// Looks the user up again on every call, so a late-arriving user updates the row data;
			// a miss flags a channel update.
			ui = getUserInfo(info.info.eid);
			if(ui != null){
				info.setData(info.info, ui.score, ui.name);
			}else{
				updateplist = true;
			}
		}
		
		public void mousePressed(MouseEvent e){
			// Clicking one's own row opens the profile instead of a request dialog.
			if(info.info.eid == ud.info.entryid){
				showProfile(ud.info);
			}else{
				updateData();
				if(ui == null || info == null) return;
				
				DuelInfo clicked = null;
				DuelInfo self = null;
				try {
					// Both entries are fetched fresh, so the dialog uses the current server
					// conditions rather than the list snapshot.
					clicked = (DuelInfo)amped.command("duel_getentry", Integer.valueOf(info.info.eid));
					self = (DuelInfo)amped.command("duel_getentry", Integer.valueOf(ud.info.entryid));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if(clicked == null || self == null) return;
				
				// Challenging needs both players at condition 5; watching needs observers enabled
				// and a GM user.
				boolean challengeable = clicked.isCondition(5) && self.isCondition(5);
				boolean viewable = GameSetting.getSetting().observerenabled && ud.info.isGM();
				DuelRequestPanel d = new DuelRequestPanel(challengeable, viewable);
				d.setUserInfo(ui, clicked.data, self.getCondition(), info.info.guardmode);
				AmpedDialog.showAmpedDialog(d, getKWTManager());
			}
		}
		
		public void showProfile(UserInfo ui){
			if(ui == null) return;
			DuelInfo clicked = null;
			try {
				clicked = (DuelInfo)amped.command("duel_getentry", Integer.valueOf(ui.entryid));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(clicked == null) return;
			DuelRankingPlayerProfile.showPlayerProfile(ui, clicked.data, getKWTManager());
		}
	}
	
	public boolean allowBet( DuelListInfo dli ){
		return false;
	}
	
	/**
	 * Needs at least 10 bet games; cash won per game above 100 or below -100 decides first. When
	 * more than half the games were challenges, win ratio above 0.6 or below 0.2 splits 3, 4 or 5;
	 * otherwise above 0.8 or below 0.4 splits 6, 7 or 8. Example: 20 games, 2500 cash won gives
	 * 125 per game, so 1.
	 */
	public int getDuelName( UserDuelData d ){
		if(d == null) return 0;
		float betgames = d.betgames;
		float betwin = d.betwin;
		float challenge = d.challengenum;
		float wincash = d.wincash;
		if(betgames < 10f) return 0;
		if(wincash / betgames > 100f) return 1;
		if(wincash / betgames < -100f) return 2;
		if(betgames / 2f < challenge){
			if(betwin / betgames > 0.6) return 3;
			if(betwin / betgames < 0.2) return 4;
			return 5;
		}
		if(betwin / betgames > 0.8) return 6;
		if(betwin / betgames < 0.4) return 7;
		return 8;
	}
	
	final static int RANK = 0;
	final static int NAME = 1;
	final static int CLASS = 2;
	final static int RATING = 3;
	/**
	 * Index 4 (bet title) has no constant and is never scored by the comparator.
	 */
	final static int CONDITION = 5;
	
	static {
		sorttypetable = new int[][]{
				// rank sort type
				{ 0, 1, -1 },
				// name sort type
				{ 0, 1, -1 },
				// class sort type
				{ 0, 1, -1 },
				// rating sort type
				{ 0, 1, -1 },
				// bet title sort type
				{ 0, 0 },
				// condition sort type
				{ 0, 1, 2, 3, -3 },
		};
		// sort order
		sorthistory = new int[]{-1, -1, -1, -1, -1, -1};
		// Recency 0 weighs 1 << 25, down to 1 for recency 5, one weight per tab.
		sortscore = new int[]{1 << 25, 1 << 18, 1 << 13, 1 << 8, 1 << 4, 1 << 0};
	}
	
	/** ソート番号と結果セットのクラス **/
	class SortTab extends MouseAdaptor{
		/** ソート番号 **/
		int id;
		Container cnt;
		
		SortTab(int i, Container c){
			id = i;
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor( KWTManager.getLibrary().getCursor("finger") );
		}
		
		public void mouseEntered(MouseEvent e){
			// Hover highlighting only touches tabs other than the active one, so the active tab
			// stays selected.
			if(list.selectsorttype != id){
				cnt.performMethod("select");
			}
		}
		
		public void mouseExited(MouseEvent e){
			if(list.selectsorttype != id){
				cnt.performMethod("deselect");
			}
		}
		
		public void mousePressed(MouseEvent e){
			boolean changesorttype = list.selectsorttype != id;
			if(changesorttype) list.sorttab[list.selectsorttype].cnt.performMethod("deselect");
			if(changesorttype){
				// A new tab goes to the front and every ranked tab moves back one; a ranked tab
				// moves to the front and only the tabs that were ahead of it move back. Example:
				// rank at 0 and class at 1; clicking class makes class 0 and rank 1.
				if(sorthistory[id] == -1){
					sorthistory[id] = 0;
					for(int i = 0 ; i < sorthistory.length ; i++){
						if(i != id && sorthistory[i] != -1){
							sorthistory[i]++;
						}
					}
				}else{
					for(int i = 0 ; i < sorthistory.length ; i++){
						if(i != id && sorthistory[i] != -1 && sorthistory[i] <= sorthistory[id]){
							sorthistory[i]++;
						}
					}
					sorthistory[id] = 0;
				}
			}
			// With modifier bit 0x40 the mode steps forward and wraps to 1; with 0x80 it steps
			// back and wraps to the last mode, so index 0 is never chosen this way.
			if((e.getModifiers() & 0x40) != 0) {
				list.sorttype[id]++;
				if(list.sorttype[id] >= sorttypetable[id].length){
					list.sorttype[id] = 1;
				}
			}else if((e.getModifiers() & 0x80) != 0) {
				list.sorttype[id]--;
				if(list.sorttype[id] <= 0){
					list.sorttype[id] = sorttypetable[id].length-1;
				}
			}
			// Switching tabs always restarts at mode 1, which overrides any modifier step just
			// applied; modifiers only change the mode on the active tab.
			if(changesorttype){
				list.sorttype[id] = 1;
			}
			list.selectsorttype = id;
			list.buildEntryList();
		}
	}
	
	class CharaProfilePreviewPanel extends MouseAdaptor{
		
		Container cnt;
		CharaPreviewPanel preview;
		
		final float SCALE_MIN = 0.0f;
		final float SCALE_MAX = 1.0f;
		/**
		 * Zoom value in 0..1; every scale update clamps or snaps it to this range.
		 */
		float currentScale = SCALE_MIN;
		
		public CharaProfilePreviewPanel(){}
		
		public void setUserInfo(UserInfo i){
			preview.setUserInfo(i);
		}
		
		public StagePlayerData getStagePlayData(){
			return preview.getPlayer().getStagePlayData();
		}
		
		public void setCameraScale(float s){
			preview.setCameraScale(s);
		}
		
		void setContainer(Container c){
			cnt = c;
			cnt.addMouseListener(this);
			
			preview = (CharaPreviewPanel)findNamedComponent("preview", cnt);
		}
		
		public void setScale(float s) {
			currentScale = s;
			updatePreview();
		}
		
		void updatePreview(){
			int[]  h = new int[]{ 155, 281 };
			int[]  y = new int[]{  33, 140 };
			// Zoom 0 gives height 155 at y 140, zoom 1 gives height 281 at y 33, and zoom 0.5
			// gives height 218 at y 86.5.
			preview.bnd.h = h[0] + (h[1] - h[0]) * currentScale;
			preview.p.y   = y[1] + (y[0] - y[1]) * currentScale;
			preview.updateMatrix();
			preview.updateLayout();
			preview.repaint();
		}
		
		void updateCameraScale(){
			setCameraScale( camerascale[0] + (camerascale[1] - camerascale[0]) * currentScale );
		}

		public void mouseClicked(MouseEvent e){
			if(isMethodRunning()) return;
			Object src = e.getSource();
			if(src == preview){
				// Snaps to the far end: a zoom of 0.5 or more resets to 0, anything lower jumps to
				// 1.
				float scale = currentScale >= 0.5f ? SCALE_MIN : SCALE_MAX;
				setScale(scale);
				updateCameraScale();
			}
		}

		public void mouseWheelMoved(MouseEvent e){
			if(isMethodRunning()) return;
			Object src = e.getSource();
			if(src != preview) return;
			final float scale = 0.07f;
			// Each wheel notch moves the zoom by 0.07 and is clamped to the limits; rotations
			// other than ±1 are ignored.
			switch(e.getWheelRotation()){
			case -1://ホイール上
				if ( currentScale <= SCALE_MIN ) break;
				currentScale -= scale;
				if( currentScale <= SCALE_MIN ){
					currentScale = SCALE_MIN;
				}
				updateCameraScale();
				updatePreview();
				break;
			case 1://ホイール下
				if ( currentScale >= SCALE_MAX ) break;
				currentScale += scale;
				if( currentScale >= SCALE_MAX ){
					currentScale = SCALE_MAX;
				}
				updateCameraScale();
				updatePreview();
				break;
			}
		}
	}
	
	private class RequestPopupWindow extends AmpedPopupWindow{
		
		RequestPopupWindow(KWTStruct srt){
			super(srt);
		}
		
		@Override
		protected boolean processKeyEvent( KeyEvent e ){
			// Reports only whether the key event was already consumed.
			return e.isConsumed();
		}

		@Override
		protected boolean checkEnd( Event e ){
			// The popup ends on an action event once an action component is set.
			if(e instanceof ActionEvent && getActionComponent() != null){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * The popup moves from the mouse position to the screen center, gets its text and the
	 * countdown length as script argument 0, starts the "startcount" step of its show method, and
	 * returns the action name read after show(m).
	 */
	public String confiemPopupCountdown( String str, int time, KWTManager m ){
		String s = GameSetting.getSetting().getLocalText( str );
		AmpedPopupWindow p = new RequestPopupWindow( LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/countdownconfirmpopup2.kwt") );
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion( m.getMousePosition(null, new Vector2D()), new Vector2D( (int)(v.x*0.5f), (int)(v.y*0.5f) ) );
		p.setText( "text", s );
		p.setScriptArgument(0, time);
		p.bnd.x = -170;
		p.bnd.y = -140;
		Hashtable methods = p.getMethods();
		KWTMethod showMethod = (KWTMethod)methods.get("show");
		showMethod.performMethod("startcount");
		p.show( m );
		return p.getActionName();
	}
	
	private class ListItemContainer extends Container{
		ListItemContainer(){ setControlPosOffset( 1, 1 ); }
		@Override
		public boolean isControllerTarget(){ return true; }
	}

	public Component getCurrentControlComponent( int check ){
		// For control check 38 the character preview is the current control component.
		if(check == 38){
			return (Component)preview.preview;
		}
		return super.getCurrentControlComponent( check );
	}
}
