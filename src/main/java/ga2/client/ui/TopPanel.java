/*
 * Builds and drives the client's top overlay: a chat board, a tabbed player board and a top strip,
 * each wired by an inner handler that looks up named components in the loaded layout.
 * finishContainerData creates the handlers. setGetAmped2 and setStageConnector then supply the
 * client object and stage connection that most later calls use, so they must run first. Each
 * frame, updateFrame polls queued chat, refreshes the player list and redraws the server clock.
 * User-data changes fan out through updateUserData, and chosen player-menu entries become server
 * commands in processPlayerMenu.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.data.GuildData;
import ga2.data.GuildInfo;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.PlayTimeLimit;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRelations;
import ga2.data.UserShortcuts;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.NoticeGachaInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.data.net.RotenInfo;
import ga2.data.net.TalkResult;
import ga2.data.net.UseItemInfo;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedTab;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.ChatTargetBox;
import ga2.laf.amped2.EmotionPanel;
import ga2.laf.amped2.FeverPanel;
import ga2.laf.amped2.NoticeGachaPanel;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerPopupMenu;
import ga2.laf.amped2.PlayerProfile;
import ga2.laf.amped2.RadioPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerActionMatching;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.ui.DogfightStagePanel;
import ga2.stage.ui.HelpPopup;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.RotenChatLog;
import ga2.stage.ui.StagePanel;
import ga2.stage.ui.TournamentStagePanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.CustomButton;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;
import raldelin.net.Terminal;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Holds references that the inner handlers share. chat, playerlist and top are created in
 * finishContainerData, con is set in setStageConnector and ga2_2 in setGetAmped2. Most methods
 * dereference these without checking.
 */
public class TopPanel extends Container{
	public ChatHandler chat;
	public PlayerListHandler playerlist;
	TopPanelHandler top;
	GetAmped2 ga2_2;
	public StageConnector con;
	Container mailmenu;
	Container helpmenu;
	Container[] helpcnt; // 0 : mail . 1 : help
	RadioPanel radio;
	public FeverPanel fever;
	NoticeGachaPanel noticegachapanel;
	KWTStruct parentsrt;
	public CharaPreviewPanel shopAds;
	
	public CustomButton btn_facebook;
	/**
	 * Guards showPlayerMenu against reentry. It is set just before the pop-up menu is shown and
	 * cleared on every path after that.
	 */
	boolean playerMenuShowing;
	/**
	 * When false, showNoticeGacha returns at once and nothing is shown.
	 */
	boolean gachavisible = true;
	/**
	 * Chooses between the blacklist and the friend list for list type 1. PlayerListHandler and
	 * FBListHandler both read and change it.
	 */
	boolean showblacklist = false;
	/**
	 * Cleared when the help button is hidden because there is no entrance help or streaming is on.
	 * Then addHelp never fills helpcnt slot 1, and the group switch skips that slot.
	 */
	boolean helpvisible = true;
	/**
	 * Raised by the stage case of buildList when a stage player is missing from the client's
	 * player list. This class only ever sets it to true.
	 */
	public boolean need_get_event;
	/**
	 * The mode as passed to showPlayerMenu, before a negative value is resolved. processPlayerMenu
	 * checks it for 16.
	 */
	int popupmode;
	
	/**
	 * Runs once the layout data is loaded. It shows frame 0 and runs one frame update before the
	 * named lookups below. con is still unset at this point.
	 */
	protected void finishContainerData(){
		skipFrameTo(0);
		super.updateFrame();
		chat = new ChatHandler();
		chat.setContainer((Container)findNamedComponent("chatboard", this));
		playerlist = new PlayerListHandler();
		playerlist.setContainer((Container)findNamedComponent("playerboard", this));
		playerlist.cnt.addActionListener(this);
		top = new TopPanelHandler();
		top.setContainer((Container)findNamedComponent("topmenu", this));
		
		// On the kr language, mail and help get key hints appended to their help text and receive
		// no hover listeners. Their pop-ups are then switched as a group through
		// setHelpVisible(boolean).
		boolean hk = GameSetting.getSetting().isLanguage("kr");
		
		mailmenu = (Container)findNamedComponent("mailmenu", this);
		mailmenu.addActionListener(this);
		if(!hk) mailmenu.addMouseListener(this);
		mailmenu.setHelpValue(GameSetting.getSetting().getLocalText("$topmenu.help.mail")+(hk?"[F2]":""));
		((CustomButton)mailmenu).setMethod(4, null);
		
		helpmenu = (Container)findNamedComponent("helpmenu", this);
		helpmenu.addActionListener(this);
		if(!hk) helpmenu.addMouseListener(this);
		helpmenu.setHelpValue(GameSetting.getSetting().getLocalText("$topmenu.help.help")+(hk?"[F1]":""));
		
		radio = (RadioPanel)findNamedComponent("radio", this);
		fever = (FeverPanel)findNamedComponent("fever", this);
		
		shopAds = (CharaPreviewPanel)findNamedComponent("shopads", this);

		GameSetting set = GameSetting.getSetting();
		boolean showfacebook = false;
		Container c_facebook = (Container)findNamedComponent("c_facebook", this);
		// The link button shows only when its localized URL text is neither the key string itself
		// nor empty. Frame 1 of c_facebook holds the button and frame 0 the empty state.
		// showfacebook later picks the matching myinfo frame.
		if(c_facebook != null) {
			String s = set.getLocalText("$facebook.button.url");
			if(s.equals("$facebook.button.url") || s.equals("")) {
				c_facebook.skipFrameTo(0);
				c_facebook.disappear();
			} else {
				c_facebook.skipFrameTo(1);
				btn_facebook = (CustomButton)findNamedComponent("btn_facebook", c_facebook);
				btn_facebook.addActionListener(this);
				showfacebook = true;
			}
		}
		
		// This local ga2_2 shadows the field, which stays unset until setGetAmped2 runs. LAN play
		// with lanplayenabled hides both menu buttons.
		GetAmped2 ga2_2 = GetAmped2.getAmped2();
		if(ga2_2!=null && ga2_2.isLanPlay() && set.lanplayenabled){
			if(mailmenu!=null) mailmenu.setVisible(false);
			if(helpmenu!=null) helpmenu.setVisible(false);
		}
		if(set.isLanguage("tw")){
			helpmenu.setVisible(false);
		}
		// Help is dropped entirely, not just hidden, when the entrance has no help or streaming is
		// on. Setting helpvisible to false also stops setParentStruct from creating its pop-up.
		if(ga2_2!=null && (ga2_2.entrance.help==null || ga2_2.isStreaming)){
			helpvisible = false;
			helpmenu.setVisible(false);
		}
		
		((Container)findNamedComponent("myinfo", this)).skipFrameTo(showfacebook?1:0);
		showMyInfo(set.showtoppanelmyinfo);
		
		// While the shop roten is open, the preview becomes clickable (see mousePressed), plays an
		// emotion and saves the current server time in whole minutes. For example, 7,260,000 ms is
		// saved as 121. Otherwise the preview is hidden.
		if(shopAds!=null){
			shopAds.noturnchara = true;
			if(set.getShopRotenData().isOpenShopRoten(con, ga2_2)){
				shopAds.addMouseListener(this);
				shopAds.performEmotion(-721);
				shopAds.setCursor(KWTManager.getLibrary().getCursor("finger"));
				set.getShopRotenData().saveTime((int)(ServerTime.getTime()/60000L));
			}else{
				shopAds.setVisible(false);
			}
		}
	}
	
	/**
	 * Stores the client object used by most later calls. If the client already reports new
	 * messages, the mail button's new-message method runs.
	 */
	public void setGetAmped2(GetAmped2 ga2){
		ga2_2 = ga2;
		
		if(ga2_2!=null && ga2_2.isNewMessagesReceived()){
			mailmenu.performMethod("newmessage");
		}
	}
	
	public boolean isShowLog(){
		return chat!=null ? chat.isShowLog() : false;
	}
	
	/**
	 * Returns -1 whenever the chat log is hidden, so the player board counts as inactive.
	 * Otherwise it returns the tab index kept by PlayerListHandler.
	 */
	public int getListType(){
		if(chat==null || !chat.isShowLog())
			return -1;
		return playerlist.listtype;
	}
	
	/**
	 * Only tabs 0 to 2 count as player lists. Tab 3 (the party view) and -1 do not.
	 */
	public boolean isEnablePlayerList(){
		int type = getListType();
		switch(type){
			case 0:
			case 1:
			case 2:
				return true;
		}
		return false;
	}
	
	/**
	 * Both this and setTopMenuTypeOffset feed TopPanelHandler.skipFrameTo, which shows frame
	 * type*10 + offset*50.
	 */
	public void setTopMenuType(int t){
		top.setType(t);
	}
	
	public void setTopMenuTypeOffset(int o){
		top.setOffset(o);
	}
	
	/**
	 * Creates the mail and help hover pop-ups; this needs mailmenu, helpmenu and fever from
	 * finishContainerData. With help display on, kr and cn keep all pop-ups up through top-menu
	 * frame 2, while other languages show only the help pop-up. With help display off, only cn
	 * creates them, both hidden, so hovering can still show them.
	 */
	public void setParentStruct(KWTStruct srt){
		parentsrt = srt;
		
		if(ClientSetting.getSetting().disp.help){
			helpcnt = new Container[2];
			addHelp(mailmenu);
			if(helpvisible) addHelp(helpmenu);
			
			GameSetting set = GameSetting.getSetting();
			boolean hk = set.isLanguage("kr");
			boolean cn = set.isLanguage("cn");
			if(hk||cn){
				top.skipFrameTo(2);
			}else{
				setHelpVisible(false, mailmenu);
				setHelpVisible(true, helpmenu);
			}
		}else{
			if(GameSetting.getSetting().isLanguage("cn")){
				helpcnt = new Container[2];
				addHelp(mailmenu);
				if(helpvisible) addHelp(helpmenu);
				setHelpVisible(false, mailmenu);
				setHelpVisible(false, helpmenu);
			}
		}
	}
	
	/**
	 * Builds one pop-up below its button. The help pop-up is centred by shifting it left by half
	 * the width difference; width 120 under a 40-wide button moves it 40 left. The mail pop-up
	 * keeps the button's left edge. Both sit 35 units below the button's top, ignore the mouse,
	 * are stored in helpcnt slot 0 or 1, and are inserted at fever's entry.
	 */
	void addHelp(Container source){
		source.setSelfCreateHelp(true);
		HelpPopup help = new HelpPopup("e:smallhelp", source==mailmenu ? "mail":"help", source==mailmenu?"[F2]":"[F1]", false, false);
		Vector2D v = source.getGlobalPosition(0, 0);
		if(source==helpmenu) v.x -= help.bnd.w/2 - source.bnd.w/2;
		help.p.setPosition(v.x, v.y+35);
		help.setMouseAccessible(false);
		if(source==mailmenu){
			help.setBGColor(new KWTColor(217, 67, 0, 255));
			helpcnt[0] = help;
		}else{
			help.setBGColor(new KWTColor(51, 138, 0, 255));
			helpcnt[1] = help;
		}
		help.performMethod("show");
		insert(help, fever.getEntry());
	}
	
	/**
	 * Any container other than mailmenu maps to slot 1. Outside kr and cn, the pop-up simply
	 * follows b. In kr and cn it follows b only while the stage panel has a menu open
	 * (currentmenuid is not -1), or in cn with help display off. The last check keeps a pop-up
	 * hidden when its button is hidden under lanplayenabled or tw.
	 */
	public void setHelpVisible(boolean b, Container cnt){
		int i = cnt.equals(mailmenu) ? 0:1;
		if(helpcnt!=null && helpcnt[i]!=null){
			GameSetting set = GameSetting.getSetting();
			boolean allhelp = set.isLanguage("kr") || set.isLanguage("cn");
			if(!allhelp) 
				helpcnt[i].setVisible(b);
			else{
				if(con.getStagePanel() instanceof StagePanel && ((StagePanel)con.getStagePanel()).currentmenuid!=-1){
					helpcnt[i].setVisible(b);
				}else{
					if(!ClientSetting.getSetting().disp.help && GameSetting.getSetting().isLanguage("cn"))
						helpcnt[i].setVisible(b);
				}
			}
			if((set.lanplayenabled || set.isLanguage("tw")) && !cnt.isVisible()){
				helpcnt[i].setVisible(false);
			}
		}
	}
	
	/**
	 * Switches both pop-ups together. LAN play hides both, and tw hides the mail one, regardless
	 * of b. Slot 1 is touched only when helpvisible, since that slot may never be filled. In kr
	 * and cn the top-menu frame follows: 2 while shown, 0 otherwise.
	 */
	public void setHelpVisible(boolean b){
		if(helpcnt!=null){
			if(ga2_2!=null && ga2_2.isLanPlay()){
				helpcnt[0].setVisible(false);
				if(helpvisible) helpcnt[1].setVisible(false);
			}else if(GameSetting.getSetting().isLanguage("tw")){
				helpcnt[0].setVisible(false);
			}else{
				helpcnt[0].setVisible(b);
				if(helpvisible) helpcnt[1].setVisible(b);
			}
			
			GameSetting set = GameSetting.getSetting();
			boolean allhelp = set.isLanguage("kr") || set.isLanguage("cn");
			if(allhelp){
				if(b)
					top.skipFrameTo(2);
				else
					top.skipFrameTo(0);
			}
		}
	}
	
	/**
	 * Stores the connection and pulls each part of the user data into the boards. The update
	 * methods called here read con, so it must be set first. The chat target list is then rebuilt
	 * for the stage mode, and the log is redrawn from stored history.
	 */
	public void setStageConnector(StageConnector stageConnector) {
		con = stageConnector;
		updateUserInfo();
		updateRelations();
		updateGuild();
		updateItems();
		updateShortcuts();
		
		chat.target.setData(con.getStage().getStageMode(), con.getUserData());
		chat.updateChatLog();
	}
	
	/**
	 * An open chat log is closed whatever b is. Then the mail button, the help button and the chat
	 * board follow b.
	 */
	public void enableMenu(boolean b)
	{
		if(mailmenu!=null) mailmenu.setEnabled(b);
		if(helpmenu!=null) helpmenu.setEnabled(b);
		if(chat!=null){
			if(((Selectable)chat.showlog).isSelected())
				chat.setLogVisible(false);
			chat.cnt.setEnabled(b);
		}
	}
	
	/**
	 * Dispatches one changed piece of user data, unpacking arrays recursively at any depth. The
	 * UserData test stands apart from the chain below, so an object that passes it and a later
	 * test runs both. UserItems and UseItemInfo refresh the same parts. UserGuardianData is
	 * accepted and ignored.
	 */
	public void updateUserData(Object o){
		if(o instanceof Object[]){
			Object[] a = (Object[])o;
			for(int l=0; l<a.length; l++){
				updateUserData(a[l]);
			}
			return;
		}
		
		if(o instanceof UserData){
			updateUserInfo();
			updateRelations();
			updateShortcuts();
			updateItems();
			updateGuild();
		}
		if(o instanceof UserInfo){
			updateUserInfo();
			chat.target.setData(con.getStage().getStageMode(), con.getUserData());
		}else if(o instanceof UserRelations){
			updateRelations();
		}else if(o instanceof UserShortcuts){
			updateShortcuts();
		}else if(o instanceof UserItems){
			updateItems();
			updateShortcuts();
			chat.target.setData(con.getStage().getStageMode(), con.getUserData());
		}else if(o instanceof UseItemInfo){
			updateItems();
			updateShortcuts();
			chat.target.setData(con.getStage().getStageMode(), con.getUserData());
		}else if(o instanceof TalkResult){
			updateUserInfo();
			updateItems();
		}else if(o instanceof UserGuardianData){
		}else if(o instanceof GuildData){
			updateGuild();
		}
	}
	
	/**
	 * Holds KWTManager.PAINT_LOCK while pushing the user's own info to the list, the chat log and
	 * the top strip. It then rebuilds the current list tab.
	 */
	void updateUserInfo(){
		synchronized(KWTManager.PAINT_LOCK){
			UserData userdata = con.getUserData();
			playerlist.players.setMyUserInfo(userdata.info);
			chat.chatlog.setMyUserID(userdata.info.useridhash);
			chat.chatlog.setMyGuildID(userdata.info.guild);
			top.setUserInfo(userdata.info);
			playerlist.buildList(playerlist.listtype);
		}
	}
	
	public void updateRelations(){
		synchronized(KWTManager.PAINT_LOCK){
			UserData userdata = con.getUserData();
			chat.chatlog.setUserRelations(userdata.relations);
			playerlist.buildList(playerlist.listtype);
		}
	}

	/**
	 * The list refresh runs outside the paint lock; only the chat log's guild data is set under
	 * it. That data comes from ga2_2, so nothing is set before setGetAmped2.
	 */
	void updateGuild(){
		playerlist.updateList();
		
		synchronized(KWTManager.PAINT_LOCK){
			if(ga2_2!=null){
				chat.chatlog.setGuild(ga2_2.getGuildData());
			}
		}
	}
	
	void updateShortcuts(){
		synchronized(KWTManager.PAINT_LOCK){
			UserData userdata = con.getUserData();
			chat.emotion.setShortcuts(userdata.shortcuts.emotionsc, true);
		}
	}
	
	void updateItems(){
		synchronized(KWTManager.PAINT_LOCK){
			UserData userdata = con.getUserData();
			chat.emotion.updateItems(userdata.items);
		}
	}
	
	/**
	 * Ignored unless playtimelimitenabled, so the play-time text keeps its last value while the
	 * feature is off.
	 */
	public void setPlayTime(int sec, PlayTimeLimit.LimitData ld){
		if(GameSetting.getSetting().playtimelimitenabled)
			top.setPlayTime(sec, ld);
	}
	
	/**
	 * Per-frame poll. chat.updateList takes at most one queued chat message per call. The player
	 * list rebuilds only when its sequence changed, and the server clock redraws at most every 250
	 * ms. The super call then advances this container's own frame.
	 */
	public void updateFrame() {
		chat.updateList();
		playerlist.updateList();
		top.updateServerTimeView();
		super.updateFrame();
	}

	/**
	 * The arrival sound is skipped while the stage panel reports showGacha. The mail button's
	 * new-message method runs either way.
	 */
	public void newMessage(MailMessage m){
		boolean showgacha = false;
		if(con.getStagePanel() instanceof StagePanel && ((StagePanel)con.getStagePanel()).showGacha())
			showgacha = true;
		
		if(!showgacha )
			playSound(1037);
		mailmenu.performMethod("newmessage");
	}
	
	public void showMyInfo(boolean b){
		findNamedComponent("myinfo", this).setVisible(b);
	}	
	
	public void showPlayTime(boolean b){
		top.showPlayTime(b);
	}
	
	public void showServerTime(boolean b){
		top.showServerTime(b);
	}
	
	public void showChannelInfo(boolean b){
		top.showChannelInfo(b);
	}

	public void showRadio(boolean b){
		radio.setVisible(b);
	}
	
	public void showFever(boolean b){
		fever.setVisible(b);
	}
	
	public void setFeverShowType(int type){
		fever.setShowType(type);
	}
	
	public void gachaVisible(boolean b){
		gachavisible = b;
	}

	/**
	 * The parameter name shadows the playerlist field here. A hidden panel is discarded so that
	 * the next notice opens a fresh one. While a panel is visible, new entries are added to it.
	 * Nothing is shown when no KWTManager is attached yet.
	 */
	public void showNoticeGacha(NoticeGachaInfo[] playerlist){
		if(!gachavisible) return;
		if(noticegachapanel!=null && !noticegachapanel.isVisible())
			noticegachapanel = null;
		
		if(noticegachapanel==null){
			KWTManager kwt = getKWTManager();
			if(kwt==null) return;
			noticegachapanel = new NoticeGachaPanel(chat);
			for(int i=0;i<playerlist.length;i++){
				noticegachapanel.setInfo(playerlist[i]);
			}
			noticegachapanel.updateFrame();
			noticegachapanel.show(kwt, false);
		}
		else
			for(int i=0;i<playerlist.length;i++){
				noticegachapanel.setInfo(playerlist[i]);
			}
	}
	
	/**
	 * Shows the player pop-up menu without preselecting an entry. It returns the processed menu id
	 * or -1.
	 */
	public int showPlayerMenu(float x, float y, UserInfo target, int mode){
		return showPlayerMenu(x, y, target, mode, false);
	}
	
	/**
	 * Returns the processed menu id. It returns -1 when nothing was chosen, a profile was shown
	 * instead, or a menu is already open.
	 */
	public int showPlayerMenu(float x, float y, UserInfo target, int mode, boolean selectDefItem){
		if(playerMenuShowing) return -1;
		GetAmped2 ga2_2 = GetAmped2.getAmped2();
		GameSetting set = GameSetting.getSetting();
		if(ga2_2!=null && ga2_2.isLanPlay() && set.lanplayenabled){
			PlayerProfile.showPlayerProfile(target, getKWTManager(), isPermitMoveArea());
			return -1;
		}
		// popupmode keeps the caller's value; only the local mode is resolved below.
		popupmode = mode;
		// A negative mode is derived from the stage mode. Modes 2 and 6 give 2 for the room master
		// and 1 otherwise. Mode 14 gives 17 when the room data's owner is the user. Anything else
		// gives 0. For example, stage mode 6 with a non-master player yields mode 1.
		if(mode<0){
			mode = 0;
			switch(con.getStage().getStageMode()){
			case 2:
			case 6: {
				MatchingRoomStagePanel panel = (MatchingRoomStagePanel)con.getStagePanel();
				mode = panel.isRoomMaster() ? 2 : 1;
				break; }
			case 14:
				if(con.getStage().getStageDataSource() instanceof MyRoomData){
					MyRoomData myroomdata = (MyRoomData)con.getStage().getStageDataSource();
					if(myroomdata.owneruid == con.getUserData().info.useridhash)
						mode = 17;
				}
				break;
			}
		}

		UserData userdata = con.getUserData();
		
		UserInfo ui = userdata.info;
		UserRelations ur = userdata.relations;
		
		// type is 0 for the user's own entry, 2 for a blacklisted target and 1 otherwise,
		// including a null target. friend and guild stay false for a null target.
		int type = (target==null ? 1 : (ui.useridhash == target.useridhash ? 0 : (ur.blackListIndexOf(target.useridhash)>=0 ? 2 : 1)));
		boolean friend = target==null ? false : ur.isFriend(target.useridhash);
		boolean guild = false;
		boolean partyMaster = false;
		// guild is set only when the user's guild member auth is 2 or more and the target's guild
		// is 0. partyMaster means the user has a positive partyid and the party's member index 0
		// is the user's entry id.
		if(ga2_2!=null){
			GuildData.Member m = ga2_2.getGuildMember();
			if(m!=null && m.auth>=2){
				if(target!=null && target.guild==0){
					guild = true;
				}
			}
			PartyInfo partyInfo = ga2_2.getPartyInfo();
			if(ui.partyid>0 && partyInfo!=null && partyInfo.memberIndexOf(ui.entryid)==0){
				partyMaster = true;
			}
		}
		PlayerPopupMenu ppm = new PlayerPopupMenu();
		ppm.setMode(mode);
		ppm.setStage(con.getStage());
		ppm.setMyUserInfo(userdata.info, partyMaster);
		ppm.setTarget(target, type, friend, guild);
		// Viewers, mode 18, and a self-target whose menu holds at most one entry skip the menu and
		// open the profile instead. Modes 16 and 18 open it without the move option.
		if(con instanceof StageConnector.Viewer){
			PlayerProfile.showPlayerProfile(target, getKWTManager(), isPermitMoveArea());
			playerMenuShowing = false;
			return -1;
		}
		if(mode==18){
			PlayerProfile.showPlayerProfile(target, getKWTManager(), false, false, false);
			playerMenuShowing = false;
			return -1;
		}
		if(type==0 && ppm.getMenuNum()<=1){
			if(mode==16){
				PlayerProfile.showPlayerProfile(ui, getKWTManager(), false);
			}else{
				PlayerProfile.showPlayerProfile(ui, getKWTManager(), isPermitMoveArea());
			}
			playerMenuShowing = false;
			return -1;
		}
		// The selection is read right after show returns and acted on through processPlayerMenu.
		// The guard flag is cleared on both outcomes.
		playerMenuShowing = true;
		ppm.show(x, y, getKWTManager().getRootContainer(), null, selectDefItem);
		if(ppm.getSelectedMenu()>=0){
			int res = processPlayerMenu(target, ppm.getSelectedMenu());
			playerMenuShowing = false;
			return res;
		}
		playerMenuShowing = false;
		return -1;
	}
	
	/**
	 * Carries out menu entry id for target ui and returns id. It returns -1 when a friend or
	 * blacklist limit refused the action. Without a client object it only returns id. msg is
	 * declared in case 6 and reassigned by later cases, because the whole switch body is one
	 * scope.
	 */
	int processPlayerMenu(UserInfo ui, int id){
		if(ga2_2==null) return id;
		GameSetting set = GameSetting.getSetting();
		switch(id){
		case 0:
			// Mode 16 shows the profile without the move option; other modes ask isPermitMoveArea.
			if(popupmode==16){
				PlayerProfile.showPlayerProfile(ui, getKWTManager(), false);
			}else{
				PlayerProfile.showPlayerProfile(ui, getKWTManager(), isPermitMoveArea());
			}
			break;
		// Opens a whisper. In a lounge with a roten chat, the tell goes there. Otherwise it goes
		// into the main chat target list. A friend target with entry id 0 is replaced by a clone
		// carrying the friend's current entry id, so the original UserInfo is not changed.
		case 1: {
			RotenChatLog rcl = null;
			if(con.getStagePanel() instanceof LoungeStagePanel)
				rcl = ((LoungeStagePanel)con.getStagePanel()).getRotenChat();
			
			if(rcl!=null){
				rcl.addTell(ui, true);
				rcl.input.requestFocus();
			}
			else{
				UserInfo targetUi = ui;
				if(ui.entryid == 0) {
					boolean friend = ui != null && ga2_2.getUserData().relations.isFriend(ui.useridhash);
					if(friend) {
						int eid = ga2_2.getFriendEntryID(ui.useridhash);
						if(eid != 0) {
							targetUi = ui.clone();
							targetUi.entryid = eid;
						}
					}
				}
				chat.addChatTarget(targetUi, true);
				chat.input.requestFocus();
			} 
		} break;
		case 2:
			showSendMail(ui);
			break;
		case 3:
			// The trade invite and its chat notice are sent only while bit 0x40 of the user's
			// restrict flags is clear.
			if((ga2_2.getUserData().restrict & 0x40) == 0){
				ga2_2.onewayCommand(null, "invite_trade", new Integer(ui.entryid));
				ChatMessage msg = ChatMessage.info(set.getLocalText("$chatinfo.info.trade_invited", ui.name));
				chat.receiveChat(msg);
			}
			break;
		case 4: {
			// With fblistlimitenabled, a friend list at or above friendlistmax stops the invite,
			// tells the user and returns -1.
			if(set.fblistlimitenabled && ga2_2.getFriendListSize()>=set.friendlistmax){
				ChatMessage msg = ChatMessage.info(set.getLocalText("$chatinfo.info.friend_invited.over", ui.name));
				chat.receiveChat(msg);
				return -1;
			}
			
			ga2_2.onewayCommand(null, "invite_friend", new Integer(ui.entryid));
			ChatMessage msg = ChatMessage.info(set.getLocalText("$chatinfo.info.friend_invited", ui.name));
			chat.receiveChat(msg);
		} break;
		case 5:
			// removeFriend changes the relations, so the list and log are refreshed right after.
			ga2_2.removeFriend(ui, true);
			updateRelations();
			break;
		case 6:
			ga2_2.onewayCommand(null, "invite_guild", new Integer(ui.entryid));
			ChatMessage msg = ChatMessage.info(set.getLocalText("$chatinfo.info.guild_invited", ui.name));
			chat.receiveChat(msg);
			break;
		// A false result from addBlackList aborts with the limit notice only when
		// fblistlimitenabled. Otherwise the relations are refreshed, as after a successful add.
		case 8:
			if(!ga2_2.addBlackList(ui) && GameSetting.getSetting().fblistlimitenabled){
				ChatMessage msg2 = ChatMessage.info(set.getLocalText("$chatinfo.info.black.over", ui.name));
				chat.receiveChat(msg2);
				return -1;
			}else{
				updateRelations();
			}
			break;
		case 9:
			ga2_2.removeBlackList(ui);
			updateRelations();
			break;
		// Cases 10 and 11 both send a matching event with the user's player id and the target
		// entry id; only the code, 30 or 34, differs.
		case 10:
			con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(), 30, ui.entryid));
			break;
		case 11:
			con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(), 34, ui.entryid));
			break;
		// invite_game waits for a reply. Reply 0 selects the invited text and 4 one refusal text;
		// any other reply, or an exception, selects the remaining text.
		case 13 : {
			String msgkey;
			try{
				Integer res = (Integer)ga2_2.command("invite_game", new int[]{ui.entryid, ga2_2.getStageServerID()});
				if(res.intValue()==0)
					msgkey = "$chatinfo.info.game_invited";
				else if(res.intValue()==4)
					msgkey = "$chatinfo.info.non_replyable2";
				else
					msgkey = "$chatinfo.info.non_replyable3";
			}catch(Exception ex){
				msgkey = "$chatinfo.info.non_replyable3";
			}
			msg = ChatMessage.info(set.getLocalText(msgkey, ui.name));
			chat.receiveChat(msg);
		} break;
		// A known party at its member limit gets the full-party notice instead of an invite. With
		// no party info, the invite is sent.
		case 19: {
			PartyInfo partyInfo = ga2_2.getPartyInfo();
			if(partyInfo!=null && partyInfo.num>=partyInfo.limit)
				msg = ChatMessage.info(set.getLocalText("$chatinfo.info.party_fullmember"));
			else{
				ga2_2.onewayCommand(null, "invite_party", new Integer(ui.entryid));
				msg = ChatMessage.info(set.getLocalText("$chatinfo.info.party_invited", ui.name));
			}
			chat.receiveChat(msg);
		} break;
		case 20:
			ga2_2.onewayCommand(null, "remove_party", new Integer(ui.entryid));
			break;
		// Moves to a player. If the friend entry id is 0 or shares its top eight bits with the
		// user's own, gotoPlayer is used. Otherwise the channel list is refetched and, for non-GM
		// users, checked: a chrate of 100 or more under checkchratejump, or a refused rank under
		// ranklimitenabled, throws. The message prefix picks the chat notice; other failures are
		// only printed.
		case 22: {
			UserData myud = ga2_2.getUserData();
			boolean friend = myud.relations.isFriend(ui.useridhash);
			int eid = 0;
			if(friend){
				eid = ga2_2.getFriendEntryID(ui.useridhash);
			}
			if(eid==0 || eid>>>24==ga2_2.getUserData().info.entryid>>>24){
				ga2_2.gotoPlayer(ui);
			}else{
				try{
					ChannelInfo[] list = (ChannelInfo[])ga2_2.command("get_channels", null);
					ga2_2.setChannels(list);
					
					ChannelInfo chinfo = ga2_2.getChannelInfo(eid);
					if(!ga2_2.getUserInfo().isGM() && !ga2_2.getUserInfo().isGMAssistant()){
						if(set.checkchratejump && chinfo.chrate>=100)
							throw new Exception("chrate over:"+chinfo.chrate);
						int rank = ga2_2.getUserInfo().getRank(true).idx;
						if(set.ranklimitenabled && !chinfo.enableEnterRank(ga2_2.getUserInfo()))
							throw new Exception("mismatch rank:"+rank);
					}
					ga2_2.gotoAnotherChannelPlayer(eid);
				}
				catch(Exception ex){
					ex.printStackTrace();
					String mes = ex.getMessage();
					if(mes!=null && mes.startsWith("chrate")){
						msg = ChatMessage.info(set.getLocalText("$chselect.label.full"));
						chat.receiveChat(msg);
					}else if(mes!=null && mes.startsWith("mismatch")){
						msg = ChatMessage.info(set.getLocalText("$menu.err.goto.mismatchrank"));
						chat.receiveChat(msg);
					}
				}
			}
		} break;
		case 41: {
			ga2_2.onewayCommand(null, "gm_kick", new Integer(ui.entryid));
			msg = ChatMessage.info(set.getLocalText("$gm.chatinfo.info.kick", ui.name));
			chat.receiveChat(msg);
		} break;
		// A restrict value is fetched first. The restrict panel opens only when that call returned
		// one.
		case 42: {
			Short restrict = null;
			try{
				restrict = (Short)ga2_2.command("gm_get_restrict", new Integer(ui.entryid));
			}catch(Exception e){
				e.printStackTrace();
			}
			if(restrict!=null){
				showRestrictPanel(ui, restrict.shortValue());
			}
		} break;
		// The reply to gm_reset_items is handed to ga2_2.updateUserData; a failure is only
		// printed.
		case 43: {
			try{
				Object ret = ga2_2.command("gm_reset_items", null);

				ga2_2.updateUserData(ret);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		} break;
		case 44: {
			showSkillSetPanel(ui, ga2_2.getUserItems());
		}	break;
		}
		return id;
	}
	
	/**
	 * Mail and help return a key press from their panels. In MyRoom and lounge stage panels that
	 * value goes to showKeyPressMenu; elsewhere it is dropped.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src==mailmenu){
			if(con.getStagePanel() instanceof MyRoomStagePanel){
				((MyRoomStagePanel)con.getStagePanel()).showKeyPressMenu(showMail());
			}else if(con.getStagePanel() instanceof LoungeStagePanel){
				((LoungeStagePanel)con.getStagePanel()).showKeyPressMenu(showMail());
			}
			else
				showMail();
		}
		if(src==helpmenu){
			if(con.getStagePanel() instanceof MyRoomStagePanel){
				((MyRoomStagePanel)con.getStagePanel()).showKeyPressMenu(showHelp());
			}else if(con.getStagePanel() instanceof LoungeStagePanel){
				((LoungeStagePanel)con.getStagePanel()).showKeyPressMenu(showHelp());
			}
			else
				showHelp();
		}
		if(src==btn_facebook) {
			GetAmped2.getAmped2().gotoWeb(GameSetting.getSetting().getLocalText("$facebook.button.url"));
		}
	}
	
	/**
	 * Set on the first press on shopAds. Later presses are ignored while it stays true.
	 */
	boolean isopenshopAds;
	/**
	 * Opens the shop roten buy panel for the global roten. It fetches the roten list before
	 * showing the panel.
	 */
	public void mousePressed(MouseEvent e) {
		Object src = e.getSource();
		if(src==shopAds && !isopenshopAds){
			isopenshopAds = true;
			RotenBuyPanel.ShopRoten p = new RotenBuyPanel.ShopRoten(shopAds);
			p.setData(con, null, new RotenInfo.Global());
			p.setPlayerMark(2);
			p.readyCancel(true);
			p.getRotenList();
			p.show(getKWTManager());
		}
	}
	
	/**
	 * Hovering either menu button asks for its pop-up; setHelpVisible still decides by language
	 * and menu state.
	 */
	public void mouseEntered(MouseEvent e) {
		Object src = e.getSource();
		if(src==mailmenu || src==helpmenu)
			setHelpVisible(true, (Container)src);
	}
	
	/**
	 * Leaving the mail button always hides its pop-up. The help pop-up hides only in cn with help
	 * display off, or while a stage menu is open, so otherwise it stays up after the pointer
	 * leaves.
	 */
	public void mouseExited(MouseEvent e) {
		Object src = e.getSource();
		if(src==mailmenu)
			setHelpVisible(false, (Container)src);
		else if(src==helpmenu){
			if(!ClientSetting.getSetting().disp.help && GameSetting.getSetting().isLanguage("cn"))
				setHelpVisible(false, (Container)src);
			else if(con.getStagePanel() instanceof StagePanel && ((StagePanel)con.getStagePanel()).currentmenuid!=-1)
				setHelpVisible(false, (Container)src);
		}
	}
	
	/**
	 * Stops the running mail-button animation and plays messageChecked. It then opens MailPanel,
	 * animating from the cursor to the screen centre, and returns the panel's key press for
	 * chaining.
	 */
	public int showMail(){
		mailmenu.cancelMethod();
		mailmenu.performMethod("messageChecked");
		
		MailPanel mp = new MailPanel();
		Vector2D v0 = getKWTManager().getCursorPos(new Vector2D());
		Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		mp.setMotion(v0, v);
		mp.show(con.getContainer(), null);
		return mp.getKeyPress();
	}
	
	/**
	 * Bit 0x400 of the restrict flags blocks mail with a chat notice. Otherwise a send dialog
	 * opens, addressed from the user's id hash to the target.
	 */
	public void showSendMail(UserInfo to){
		if(ga2_2!=null && (ga2_2.getUserData().restrict & 0x400)!=0){
			ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$chatinfo.info.restricting_mail"));
			chat.receiveChat(msg);
			return;
		}
		UserData userdata = con.getUserData();
		SendMailPanel smp = new SendMailPanel();
		smp.setFrom(userdata.info.useridhash);
		smp.setTo(to);
		AmpedDialog.showAmpedDialog(smp, getKWTManager());
	}
	
	public void showRestrictPanel(UserInfo ui, short restrict){
		GMRestrictPanel panel = new GMRestrictPanel(ui, restrict, con.getUserData().info);
		Vector2D v0 = getKWTManager().getCursorPos(new Vector2D());
		Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		panel.setMotion(v0, v);
		panel.show(con.getContainer(), null);
	}
	
	/**
	 * The screen-centre target is passed through quantize(1) before the panel animates there from
	 * the cursor.
	 */
	public void showSkillSetPanel(UserInfo ui, UserItems items){
		GMSetSkillPanel panel = new GMSetSkillPanel(items, ui.accs);
		Vector2D v0 = getKWTManager().getCursorPos(new Vector2D());
		Vector2D v1 = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f).quantize(1);
		panel.setMotion(v0, v1);
		panel.show(getKWTManager());
	}
	
	/**
	 * Prefers web help: when gotoHelpWeb returns true, nothing else opens and the result is -1.
	 * Otherwise HelpPanel, built for the current stage mode, moves from this panel's centre to the
	 * screen centre truncated to whole units. Its key press is returned. Without a client object
	 * the result is -1.
	 */
	public int showHelp(){
		if(ga2_2!=null){
			if(ga2_2.gotoHelpWeb())
				return -1;
			else{
				Vector2D v0 = getGlobalPosition(bnd.w*0.5f, bnd.h*0.5f);
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				HelpPanel mp = new HelpPanel(ga2_2.getStageConnector().getStage().getStageMode());
				mp.setMotion(v0, new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), 0.0f);
				
				mp.showHelpPopup(getKWTManager());
				return mp.getKeyPress();
			}
		}
		return -1;
	}
	
	/**
	 * Empty means both the typed text and any in-progress IME text are empty.
	 */
	public boolean isChatInputEmpty(){
		if(chat!=null && chat.isInputEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * Maps the selected chat target type to a message type, but only while something is typed.
	 * Types 0 and 5 become 0, 1 to 4 keep their value, 6 to 8 drop by one, and 10 stays 10. Any
	 * other type (for example 9) or an empty input gives -1.
	 */
	public int getInputChatMessageType(){
		int t = -1;
		if(!isChatInputEmpty()){
			switch(chat.getTargetType()){
			case 0:
			case 5:	t = 0;		break;
			case 1:	t = 1;		break;
			case 2:	t = 2;		break;
			case 3:	t = 3;		break;
			case 4:	t = 4;		break;
			case 6: t = 5;		break;
			case 7: t = 6;		break;
			case 8: t = 7;		break;
			case 10: t = 10;	break;
			}
		}
		return t;
	}

	/**
	 * Fills ga2_2 lazily when setGetAmped2 has not run. The result is false only inside tournament
	 * or dogfight stage panels, when con is neither Viewer nor Playback and the current room is
	 * not a training GameRoomInfo. All other cases, including no client object, return true.
	 */
	public boolean isPermitMoveArea(){
		if(ga2_2==null) ga2_2 = GetAmped2.getAmped2();
		if(ga2_2==null) return true;
		Container c = (Container)ga2_2.getStageConnector().getStagePanel();
		if(c instanceof TournamentStagePanel || c instanceof DogfightStagePanel){
			if(con instanceof StageConnector.Viewer)
				return true;
			if(con instanceof StageConnector.Playback)
				return true;
			if(ga2_2.getCurrentRoomInfo() instanceof GameRoomInfo && ((GameRoomInfo)ga2_2.getCurrentRoomInfo()).isTrainingRoom()){
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Owns the chat board: target selector, input line, scrolling log and pop-up bubble. Sent text
	 * goes out by target type through say, tell, guild, party or channel paths. Received messages
	 * pass through receiveChat, which keeps a capped history in msglog and shows them only if
	 * filterMessage passes them under logmask.
	 */
	public class ChatHandler implements ActionListener, ChatLog.UserInfoMapper, KeyListener, TextListener{
		Container cnt;
		ChatTargetBox target;
		TextInput input;
		ScrollPane messagepane;
		ChatLog chatlog;
		Component showlog;
		Container chatpop;
		Container.ComponentEntry popentry;
		TextFigure filter;
		Component send;
		EmotionPanel emotion;
		Checkbox sit;
		/**
		 * Entry id of the current whisper target. It is set when a tell target is added with
		 * select, or when a tell is sent, and tell uses it as the recipient.
		 */
		int targeteid = 0;
		Checkbox friendlog;
		Checkbox guildlog;
		Checkbox partylog;
		Checkbox arealog;
		Checkbox alllog;
		/**
		 * Active log filters as bits: 1 friend, 2 guild, 4 party, 8 area. 0 means no category
		 * filter.
		 */
		int logmask;
		ArrayList msglog;
		/**
		 * Clock time before which a new send is ignored; set in the send branch of
		 * actionPerformed.
		 */
		int chatlocktime;
		
		/**
		 * Finds the chat board parts and registers this handler on each. With allchatfilter and an
		 * alllog box present, the 2-suffixed checkboxes are used, alllog starts selected and
		 * chatboard goes to frame 1. Otherwise the plain checkboxes are used and alllog may be
		 * absent. Category boxes start cleared.
		 */
		void setContainer(Container c){
			cnt = c;
			target = (ChatTargetBox)findNamedComponent("chattarget", c);
			target.addActionListener(this);
			input = (TextInput)findNamedComponent("chatinput", c);
			input.addActionListener(this);
			messagepane = (ScrollPane)findNamedComponent("messagelist", c);
			showlog = findNamedComponent("chatlog", c);
			showlog.addActionListener(this);
			emotion = (EmotionPanel)findNamedComponent("emotion", c);
			emotion.addActionListener(this);
			sit = (Checkbox)findNamedComponent("sit", c);
			sit.addActionListener(this);
			
			// Input is capped at 40 characters. The send delay below adds time only above 20
			// characters.
			input.setMaxLen(40);
			
			chatpop = (Container)findNamedComponent("chatpop", c);
			popentry = (Container.ComponentEntry)findNamedEntry("chatpopmsg", chatpop);
			
			chatlog = new ChatLog();
			chatlog.setUserInfoMapper(this);
			chatlog.addActionListener(this);
			messagepane.setContent(chatlog);
			((KeyFrameEventContainer)showlog).setSound(3, 1019);
			alllog = (Checkbox)findNamedComponent("alllog", c);
			if(alllog!=null && GameSetting.getSetting().allchatfilter){
				friendlog = (Checkbox)findNamedComponent("friendlog2", c);
				friendlog.addActionListener(this);
				guildlog = (Checkbox)findNamedComponent("guildlog2", c);
				guildlog.addActionListener(this);
				partylog = (Checkbox)findNamedComponent("partylog2", c);
				partylog.addActionListener(this);
				arealog = (Checkbox)findNamedComponent("arealog2", c);
				arealog.addActionListener(this);
				friendlog.setSelected(false);
				guildlog.setSelected(false);
				partylog.setSelected(false);
				arealog.setSelected(false);
				alllog.addActionListener(this);
				alllog.setSelected(true);
				filter = (TextFigure)findNamedFigure("filter", c);
				if(filter!=null) filter.reduceStrWidth();
				((Container)TopPanel.this.findNamedComponent("chatboard", c)).skipFrameTo(1);
				
			}else{
				friendlog = (Checkbox)findNamedComponent("friendlog", c);
				friendlog.addActionListener(this);
				guildlog = (Checkbox)findNamedComponent("guildlog", c);
				guildlog.addActionListener(this);
				partylog = (Checkbox)findNamedComponent("partylog", c);
				partylog.addActionListener(this);
				arealog = (Checkbox)findNamedComponent("arealog", c);
				arealog.addActionListener(this);
				friendlog.setSelected(false);
				guildlog.setSelected(false);
				partylog.setSelected(false);
				arealog.setSelected(false);
				filter = (TextFigure)findNamedFigure("filter", c);
				if(filter!=null) filter.reduceStrWidth();
			}
			
			input.addKeyListener(this);
			input.addTextListener(this);
			
			// msglog is the list object held by GetAmped2 when a client exists, so history is
			// shared with it rather than owned here. Without a client, a private list is used. The
			// history code below locks on the list itself.
			if(GetAmped2.getAmped2()!=null)
				msglog = GetAmped2.getAmped2().msglog;
			else
				msglog= new ArrayList();
		}
		
		public boolean isShowLog(){
			return ((Selectable)showlog).isSelected();
		}
		
		public boolean isInputFocused(){
			return input.isFocused();
		}
		
		public boolean isInputEmpty(){
			if(RaldelinUtil.isEmpty(input.getImText()) && RaldelinUtil.isEmpty(input.getText()))
				return true;
			return false;
		}
		
		/**
		 * Acts only while the input is empty. b true hands focus to the stage panel and enables
		 * the controller. b false focuses the input and disables it, unless enableController
		 * forces it on.
		 */
		public void setInputFocus(boolean b){
			if(isInputEmpty()){
				if(b){
					if(con!=null && con.getStagePanel()!=null) con.getStagePanel().requestFocus();
				}
				else{
					input.requestFocus();
				}
				enableController(b);
			}
		}
		
		/**
		 * Returns -1 when no target item is selected.
		 */
		public int getTargetType(){
			ChatTargetBox.Item i = (ChatTargetBox.Item)target.getSelectedItem();
			return i!=null ? i.type : -1;
		}
		
		/**
		 * If the sit box is still checked but the player has started a standup action, the box is
		 * cleared, the sit state reset and store navigation re-enabled. Then at most one queued
		 * message is taken from the client's ChatMessageList.
		 */
		void updateList(){
			if(con==null) return;
			PlayerViewModel pvm = con.getPlayer();
			if(pvm!=null && sit.isSelected() && pvm.getAction() instanceof PlayerActionMatching.StandupAction){
				sit.setSelected(false);
				((PlayerController)pvm.ctr).resetSit();
				
				if(ga2_2!=null){
					ga2_2.getStageConnector().setStoreNavigationEnable(true);
				}
			}
			if(ga2_2==null) return;
			ChatMessageList list = ga2_2.getChatMessageList();
			ChatMessage msg = list.nextMessage();
			if(msg!=null)
				receiveChat(msg);
		}
		
		public void addChatMessage(ChatMessage m){
			receiveChat(m);
		}
		
		//shop add
		public void addShopAdsChatMessage(ChatMessage m){
			receiveChat(m, true);
		}
		
		/**
		 * Adds or refreshes a whisper entry keyed by entry id. Only a selecting call moves
		 * targeteid.
		 */
		public void addChatTarget(UserInfo ui, boolean select){
			if(ui==null) return;
			target.addTell(ui.entryid, ui, select);
			if(select) targeteid = ui.entryid;
		}
		
		public void setSelectAll(){
			target.setSelectedIndex(1);
		}
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			String cmd = e.getActionCommand();
			// Checking sit plays a sound; both states go through sitdown.
			if(src==sit){
				if(sit.isSelected()){
					playSound(1016);
				}
				sitdown(sit.isSelected());
			}else if(src==emotion){
				// "set" saves the edited shortcuts; "select" plays the selected emotion, if any.
				if("set".equals(cmd)){
					emotionSet(emotion.getShortcuts());
				}else if("select".equals(cmd)){
					playSound(1016);
					UserItems.Item sel = emotion.getSelectedEmotion();
					if(sel!=null)
						emotion(sel.kind, sel.id);
				}
			}else if(src==input && input.getText().length()>0){
				// Sends are throttled: each send blocks input for 1500 ms, plus 1000 ms for text
				// over 20 characters. For example, a 25-character send at time 10000 ignores
				// further sends until 12500.
				int t = Clock.time();
				if(chatlocktime > t) return;
				chatlocktime = t + 1500 + (input.getText().length() > 20 ? 1000 : 0);
				ChatTargetBox.Item ti = (ChatTargetBox.Item)target.getSelectedItem();
				// Types 0, 1 and 3 go out as stage say events of that type. Type 10 is a whisper
				// and records the item's entry id as targeteid before tell runs. Types without a
				// case, such as 5, only clear the input.
				switch(ti.type){
				case 0:
				case 1:
				case 3:
					say(ti.type, input.getText());
					break;
				case 2:
					guildTell(input.getText());
					break;
				case 4:
					partyTell(input.getText());
					break;
				case 6:
					channelSay(input.getText());
					break;
				case 7:
					allChannelSay(input.getText());
					break;
				case 8:
					GMAllChannelSay(input.getText());
					break;
				case 10:
					targeteid = ti.eid;
					tell(ti.ui.useridhash, input.getText());
					break;
				}
				input.setText("");
				// After a send, the controller is enabled again if the input has lost focus or the
				// controller applies keys.
				if(con!=null && con.getPlayer().ctr instanceof PlayerController){
					PlayerController ctr = (PlayerController)con.getPlayer().ctr;
					enableController(!input.isFocused() || ctr.isApplyKey());
				}
			}else if(src==chatlog){
				// Clicks in the log act on the message's speaker; types below 0, 11 and 12 have no
				// speaker action. The stage's UserInfo is replaced by the player list's copy when
				// one exists. Modifier bit 0x40 opens the player menu at the mouse; 0x80 opens the
				// profile.
				int msgtype = chatlog.getSelectedType();
				if(msgtype < 0) return;
				if(msgtype == 11) return;
				if(msgtype == 12) return;
				UserInfo ui = getUserInfo(chatlog.getSelectedEntryID());
				if(ui!=null){
					if(GetAmped2.getAmped2()!=null){
						UserInfo tmpui = GetAmped2.getAmped2().getPlayerList().getByEntryID(ui.entryid);
						if(tmpui!=null) ui = tmpui;
					}
					
					if((e.getModifiers()&0x40) != 0){
						Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
						showPlayerMenu(v.x, v.y, ui, -1);
					}else if((e.getModifiers()&0x80) != 0){
						PlayerProfile.showPlayerProfile(ui, getKWTManager(), isPermitMoveArea());
					}
				}
			}else if(src==showlog){
				setLogVisible(((Selectable)showlog).isSelected());
			}else if(src==friendlog || src==guildlog || src==partylog || src==arealog || src==alllog){
				// Picking a category box clears a visible alllog box, and picking alllog clears
				// the categories in updateChatLogFilter, so the two choices exclude each other.
				if(src!=alllog && alllog!=null && alllog.isVisible())
					alllog.setSelected(false);
				updateChatLogFilter();
			}
		}
		
		/**
		 * Any controller device other than 0 keeps the controller enabled whatever b is.
		 */
		public void enableController(boolean b){
			if(ClientSetting.getSetting().ctr.device != 0)
				b = true;
			synchronized(KWTManager.PAINT_LOCK){
				if(con.getController()==null) return;
				con.getController().setEnabled(b);
			}
		}
		
		/**
		 * Resolves an entry id through the current StagePanel. Other panel types give null.
		 */
		public UserInfo getUserInfo(int eid){
			if(con.getStagePanel() instanceof StagePanel){
				StagePanel sp = (StagePanel)con.getStagePanel();
				return sp.getUserInfo(eid);
			}
			return null;
		}
		
		public void userInfoChanged(UserInfo ui){
			target.updateTellUserInfo(ui);
		}
		
		/**
		 * eid only gates the send; the server command and the local log both use targeteid. Text
		 * passes the chat filter first, a Remote connector may consume it as a chat command, and
		 * chat-restricted users send nothing. The sent tell is echoed locally as a type 10
		 * message.
		 */
		public void tell(int eid, String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;
			if(con!=null && con.getUserData().isChatRestrict(con))
				return;
			if(eid != 0){
				ga2_2.onewayCommand(null, "tell", new Object[]{new Integer(targeteid), text});
				ChatMessage m = new ChatMessage((byte)10, ga2_2.getUserInfo().entryid, text);
				ga2_2.tellMessageReceived(m);
				ga2_2.outputChatLog(m, targeteid, this);
			}
		}
		
		/**
		 * Says the text to the stage as type 2. It then forwards it with guildtell to guild
		 * members absent from the current stage, excluding the user. For example, with members me,
		 * A, B and C and B on stage, a length-3 list holds A and C and is copied to a 2-element
		 * array. Nothing is forwarded when all other members are present.
		 */
		public void guildTell(String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;
			if(con==null || con.getUserData().isChatRestrict(con))
				return;
			say(2, input.getText());
			int guildid = ga2_2.getUserInfo().guild;
			if(guildid != 0){
				GuildData gd = ga2_2.getGuildData(guildid);
				if(gd==null) return;
				Stage s = con.getStage();
				GuildInfo gi = gd.toGuildInfo();
				int myuid = ga2_2.getUserInfo().useridhash;
				int[] list = new int[gi.members.length-1];
				int c = 0;
				for(int l=0; l<gi.members.length; l++){
					if(gi.members[l] != myuid && s.getPlayerForUserID(gi.members[l])==null)
						list[c++] = gi.members[l];
				}
				if(c > 0){
					int[] send;
					if(c < list.length){
						send = new int[c];
						System.arraycopy(list, 0, send, 0, c);
					}else{
						send = list;
					}
					ga2_2.onewayCommand(null, "guildtell", new Object[]{send, text});
				}
			}
		}
		
		/**
		 * Sent only while partyid is not 0. The one-way command is echoed locally as a type 4
		 * message.
		 */
		public void partyTell(String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;
			if(con!=null && con.getUserData().isChatRestrict(con))
				return;
			int partyid = ga2_2.getUserInfo().partyid;
			if(partyid != 0){
				ga2_2.onewayCommand(null, "partytell", text);
				ChatMessage m = new ChatMessage((byte)4, ga2_2.getUserInfo().entryid, text);
				ga2_2.tellMessageReceived(m);
				ga2_2.outputChatLog(m, this);
			}
		}
		
		/**
		 * Wraps the text in a ChatMessage from the player's entry id and sends it as event code
		 * 90. It applies no filter or command check of its own; guildTell runs those before
		 * calling it.
		 */
		public void say(int type, String text){
			if(con==null || con.getUserData().isChatRestrict(con))
				return;
			synchronized(KWTManager.PAINT_LOCK){
				PlayerModel p = (PlayerModel)con.getPlayer();
				ChatMessage m = new ChatMessage((byte)type, p.getEntryID(), text);
				BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(), 90, m);
				con.sendToServer(e);
			}
		}
		
		/**
		 * Needs a positive count of item 15/32 in the client's user data. The server reply goes
		 * straight to updateUserData; failures are only printed.
		 */
		public void channelSay(String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;	//コマンドだった
			if(con!=null && con.getUserData().isChatRestrict(con))
				return;
			UserData ud = ga2_2.getUserData();
			if(ud.items.hasItems(15, 32)<=0) return;

			try{
				ga2_2.updateUserData(ga2_2.command("chat", text));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		//全サーバ同時チャット
		public void allChannelSay(String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;	//コマンドだった
			if(con!=null && con.getUserData().isChatRestrict(con))
				return;
			// 全サーバー用アイテムを所持してないと送れない
			UserData ud = ga2_2.getUserData();
			if(ud.items.hasItems(15, 33)<=0) return;

			try{
				ga2_2.updateUserData(ga2_2.command("allchannel_chat", text));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		//GM全サーバ同時チャット
		public void GMAllChannelSay(String text){
			if(ga2_2==null) return;
			text = ChatFilter.throughFilter(text);
			if(con instanceof StageConnector.Remote && ((StageConnector.Remote)con).getChatCommand().analysis(text))
				return;	//コマンドだった
			if(con!=null && con.getUserData().isChatRestrict(con))
				return;

			try{
				ga2_2.updateUserData(ga2_2.command("gmallchannel_chat", text));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		/**
		 * Only kinds 18 and 8 act, and never without a player or while riding a vehicle. Ownership
		 * is checked first. Counted kinds consume one item through use_item, whose reply is
		 * applied locally and broadcast as event 126. A failed use_item aborts before the emotion
		 * plays.
		 */
		public void emotion(byte kind, int id){
			if(con==null || ga2_2==null) return;
			if(con.getPlayer() == null || con.getPlayer().ridingVehicle())
				return;
			switch(kind){
			case 18:
			case 8:
				{
					if(!checkitem(kind, id)) return;
					if(UserItems.hasNumber(kind))
						{
						Object o;
						try{
							ga2_2.updateUserData(o = ga2_2.command("use_item", new UseItemInfo(0, kind, id, 1)));
						}catch(AmpedException ex){
							return;
						}
						con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(), 126, o));
					}
				}
				PlayerController c = ((PlayerController)con.getController());
				c.setEmotion(id);
				break;
			}
		}
		
		/**
		 * Denies private items to non-privileged users when version is 0 or more. Counted kinds
		 * need a count above 0; other kinds only need to be owned.
		 */
		private boolean checkitem(int kind, int id){
			if(con==null) return false;
			UserData ud = con.getUserData();
			GameSetting set = GameSetting.getSetting();
			if(set.version >= 0 && !ud.info.isPrivilege() && set.isPrivately(kind, id)) return false;
			if(UserItems.hasNumber(kind)){
				if(ud.items.hasItems(kind, id) > 0)
					return true;
				return false;
			}
			return ud.items.hasItem(kind, id);
		}

		/**
		 * A player reporting not sittable blocks the change. Sitting stores the navigation state
		 * and disables store navigation; standing re-enables it.
		 */
		public void sitdown(boolean b){
			if(con==null) return;
			PlayerViewModel pvm = con.getPlayer();
			if(pvm!=null && !pvm.isSittable()) return;
			PlayerController c = ((PlayerController)con.getController());
			c.setSit(b);
			if(ga2_2!=null && ga2_2.getStageConnector()!=null){
				if(!b){
					ga2_2.getStageConnector().setStoreNavigationEnable(true);
				}
				else{
					ga2_2.storeNavigation();
					ga2_2.getStageConnector().setStoreNavigationEnable(false);
				}
			}
		}
		
		/**
		 * Writes the shortcuts to the server, into the client's user data and, when connected,
		 * into the connector's user data too.
		 */
		public void emotionSet(int[] emo){
			if(ga2_2==null) return;
			ga2_2.onewayCommand(null, "write_mydata", new Object[]{emo});
			ga2_2.getUserData().shortcuts.emotionsc = emo;
			if(con!=null) con.getUserData().shortcuts.emotionsc = emo;
		}
		
		/**
		 * Opening the log rebuilds it from history and, if the bubble animation is running,
		 * cancels it and hides the bubble.
		 */
		public void setLogVisible(boolean b){
			TopPanel.this.performMethod(b ? "showLog":"hideLog");
			((Selectable)showlog).setSelected(b);
			if(b){
				updateChatLog();
				if(chatpop.isMethodRunning()){
					chatpop.cancelMethod();
					chatpop.performMethod("hide");
				}
			}
		}
		
		public void receiveChat(ChatMessage msg){
			receiveChat(msg, false);
		}
		
		//shop add
		public void receiveChat(ChatMessage msg, boolean shopads){
			if(ga2_2!=null){
				if(msg.type==10){
					if(msg.speaker != ga2_2.getUserInfo().entryid)
						ga2_2.outputChatLog(msg, ga2_2.getUserInfo().entryid, this);
				}else{
					ga2_2.outputChatLog(msg, this);
				}
			}
			
			UserInfo ui = getUserInfo(msg.speaker);
			if(ui!=null && con.getUserData().relations.isBlackList(ui.useridhash))
				return;
			
			synchronized(msglog){
				if(msglog.size()>=200)
					msglog.remove(0);
				msglog.add(msg);
			}
			
			if(!filterMessage(msg) && !shopads)	//shop add
				return;
			chatlog.addMessage(msg);
			// Each shown message gets a new single-message ChatLog swapped into the bubble entry,
			// and the bubble's show method restarts.
			ChatLog log = getChatLog(con.getUserData());
			popentry.changeComponent(log);
			log.addMessage(msg);
			chatpop.cancelMethod();
			chatpop.performMethod("show");
			if(GameSetting.getSetting().skinchatenabled && con.getStagePanel() instanceof MyRoomStagePanel){
				SkinEditScene skinEdit = ((MyRoomStagePanel)con.getStagePanel()).getSkinEdit();
				if(skinEdit!=null)
					skinEdit.showChatMessage(msg);
			}
			
			switch(msg.type){
			case 0:
			case 1:
			case 2:
			case 4:
				playSound(1016);
				break;
			case 10:
				playSound(1016);
				if(ui!=null && ga2_2!=null && msg.speaker!=con.getUserData().info.entryid){
					ui = ga2_2.getUserInfoByEntryID(msg.speaker);
					addChatTarget(ui, false);
				}
				break;
			case 11:
				playSound(1004);
				break;
			case 12:
				playSound(1016);
				break;
			}
			repaint();
		}
		
		/**
		 * The bubble log copies identity, relations and guild data and the main log's bounds, and
		 * ignores the mouse.
		 */
		public ChatLog getChatLog(UserData userdata){
			ChatLog log = new ChatLog();
			log.setUserInfoMapper(this);
			log.setMyUserID(userdata.info.useridhash);
			log.setUserRelations(userdata.relations);
			log.setMyGuildID(userdata.info.guild);
			if(ga2_2!=null) log.setGuild(ga2_2.getGuildData());
			log.setRect(((ChatLog)chatlog).bnd.x, ((ChatLog)chatlog).bnd.y, ((ChatLog)chatlog).bnd.w, ((ChatLog)chatlog).bnd.h);
			log.setMouseAccessible(false);
			return log;
		}
		
		/**
		 * Removes every stored message of msgType, then rebuilds the visible log.
		 */
		public void clearMessage(byte msgType){
			Iterator ite = msglog.iterator();
			while(ite.hasNext()){
				ChatMessage msg = (ChatMessage)ite.next();
				if(msg.type == msgType)
					ite.remove();
			}
			updateChatLog();
		}
		
		/**
		 * With alllog visible and selected, all category boxes are cleared and logmask stays 0.
		 * With friend and party checked, the mask is 1|4 = 5.
		 */
		public void updateChatLogFilter(){
			logmask = 0;
			if(alllog!=null && alllog.isVisible() && alllog.isSelected()){
				friendlog.setSelected(false);
				guildlog.setSelected(false);
				partylog.setSelected(false);
				arealog.setSelected(false);
			}
			logmask |= (friendlog.isSelected() ? 1 : 0);
			logmask |= (guildlog.isSelected() ? 2 : 0);
			logmask |= (partylog.isSelected() ? 4 : 0);
			logmask |= (arealog.isSelected() ? 8 : 0);
			updateChatLog();
		}
		
		/**
		 * Rebuilds the visible log from the whole history, taking the paint lock and then the
		 * history lock.
		 */
		private void updateChatLog(){
			synchronized(KWTManager.PAINT_LOCK){
				synchronized(msglog){
					chatlog.clearMessages();
					for(int l=0; l<msglog.size(); l++){
						ChatMessage msg = (ChatMessage)msglog.get(l);
						
						if(filterMessage(msg)){
							chatlog.addMessage(msg);
						}
					}
					chatlog.revalidate();
				}
			}
		}
		
		/**
		 * Types 11 and above always pass. A speaker unknown to the stage with uidhash 0 is
		 * rejected. With no category bits, a visible alllog decides; otherwise everything passes.
		 * The friend bit passes own and friends' lines. Then types 0 and 1 need the area bit, 2
		 * the guild bit and 4 the party bit; other types pass only if the user spoke. For example,
		 * logmask 2 with a friend's type 0 line returns false.
		 */
		boolean filterMessage(ChatMessage msg){
			UserData ud = con.getUserData();
			UserInfo sui = getUserInfo(msg.speaker);
			int userid = sui==null ? msg.uidhash : sui.useridhash;
			if(msg.type >= 11) return true;
			if(sui==null && userid==0) return false;
			if(logmask==0){
				if(alllog!=null && alllog.isVisible())
					return alllog.isSelected() ? true : false;
				else
					return true;
			}
			
			boolean b = con.getPlayer()!=null ? con.getPlayer().getEntryID()==msg.speaker : false;
			if((logmask & 1) !=0){
				if(b || ud.relations.isFriend(userid))
					return true;
			}
			
			switch(msg.type){
			case 0:
			case 1:
				if((logmask & 8) !=0)
					return true;
				return false;
			case 2:
				if((logmask & 2) !=0)
					return true;
				return false;
			case 4:
				if((logmask & 4) !=0)
					return true;
				return false;
			}
			return b;
		}
		
		public void keyTyped(KeyEvent e) {
			
		}
		
		public void keyReleased(KeyEvent e) {
		}
		
		/**
		 * Key sckey[1] toggles the log. With Control in kr, code 38 replies to the bubble's first
		 * message when it is a tell, or else steps the speak target; 40 steps it the other way;
		 * other codes pick a type. With Control elsewhere, 38 or 40 open the short popup. Without
		 * Control, code 10 on an empty input flushes pending key events and calls modelSelect.
		 */
		public void keyPressed(KeyEvent e) {
			ClientSetting cs = ClientSetting.getSetting();
			if(e.getKeyCode()==cs.ctr.sckey[1]){
				boolean b = ((Selectable)showlog).isSelected();
				((Selectable)showlog).setSelected(!b);
				setLogVisible(!b);
			}
			
			int c = e.getKeyCode();
			if(e.isControlDown() && GameSetting.getSetting().isLanguage("kr")){
				if(c==38){
					if(chatpop.isMethodRunning()){
						ChatLog log = (ChatLog)popentry.getContainerChild();
						ChatLog.Message m = log.getMessage(0);
						if(m.getMessage().type == 10){
							target.setReplyTarget(m.getMessage().speaker);
						}
					}
					else{
						target.ctrlSpeakSelect(true);
					}
				}
				else if(c==40){
					target.ctrlSpeakSelect(false);
				}
				else{
					target.ctrlTypeSelect(c);
				}
			}else if(e.isControlDown()){
				if(c==38 || c==40){
					target.showShortPopup();
				}
			}
			else{
				if(e.getKeyCode()==10 && con!=null){
					if(input.getText().length()==0 && con.getStagePanel() instanceof StagePanel){
						KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});
						((StagePanel)con.getStagePanel()).modelSelect();
					}
				}
			}
		}

		/**
		 * While the controller takes key input, typing disables it and clearing the input enables
		 * it again.
		 */
		public void textValueChanged(TextEvent e) {
			if(con!=null && con.getPlayer().ctr instanceof PlayerController){
				PlayerController ctr = (PlayerController)con.getPlayer().ctr;
				if(ctr.isApplyKey()){
					enableController(input.getText().length()==0);
				}
			}
		}
	}
	
	/**
	 * Manages the tabbed player board. listtype picks stage players (0), friends or blacklist (1),
	 * the whole player list (2) or the party view (3). Name lists are filtered by name, sorted by
	 * rank or name, and reordered so staff come first.
	 */
	public class PlayerListHandler implements ActionListener, TextListener{
		public static final int SORTTYPE_RANK = 0;
		public static final int SORTTYPE_NAME = 1;
		Container cnt;
		ScrollPane playerspane;
		PlayerNameList players;
		Container namefilter;
		Container namefiltershow;
		Container namefilterhide;
		TextInput namefilterinput;
		Container namesearch_ch;
		int listtype;
		/**
		 * Sequence of the client's PlayerList at the last rebuild of tab 0 or 2. updateList
		 * rebuilds only when it changes.
		 */
		int seq = 0;
		int sorttype;
		AmpedTab tab;
		PartyListHandler partylist;
		PartyInfoHandler partyinfo;
		FBListHandler fblist;
		
		public PlayerListHandler(){
			partylist = new PartyListHandler();
			partyinfo = new PartyInfoHandler();
		}
		
		/**
		 * The name filter takes at most 10 characters and leaves tab order. The friend/black
		 * controls are wired only with fblistlimitenabled; otherwise their count and buttons are
		 * hidden.
		 */
		void setContainer(Container c){
			cnt = c;
			playerspane = (ScrollPane)findNamedComponent("playerlist", c);
			players = new PlayerNameList();
			players.addActionListener(this);
			players.setClientMarkVisible(true);
			playerspane.setContent(players);
			tab = (AmpedTab)findNamedComponent("listtype", c);
			tab.addActionListener(this);
			
			namefilter = (Container)findNamedComponent("namefilter", c);
			namefilter.addActionListener(this);
			namefiltershow = (Container)findNamedComponent("namefiltershow", c);
			namefilterhide = (Container)findNamedComponent("namefilterhide", c);
			namefilterinput = (TextInput)findNamedComponent("namefilterinput", c);
			namefilterinput.addTextListener(this);
			namefilterinput.setMaxLen(10);
			namefilterinput.setTabGroup(null);
			
			namesearch_ch = (Container)findNamedComponent("namesearch_ch", c);
			
			partylist.setContainer((Container)findNamedComponent("party0", c));
			partyinfo.setContainer((Container)findNamedComponent("party1", c));
			if(GameSetting.getSetting().fblistlimitenabled){
				showblacklist = false;
				fblist = new FBListHandler();
				fblist.setContainer((Container)findNamedComponent("c_fb", c));
				fblist.cnt.addActionListener(this);
			}
			else{
				Container c_fb = (Container)findNamedComponent("c_fb", c);
				((TextFigure)findNamedFigure("num", c_fb)).setVisible(false);
				((CustomButton)Container.findNamedComponent("friend", c_fb)).setVisible(false);
				((CustomButton)Container.findNamedComponent("black", c_fb)).setVisible(false);
			}
		}
		
		/**
		 * Does nothing while the log is hidden. The party tab polls the party list or the party
		 * info depending on membership. The friend tab only refreshes its count text.
		 */
		public void updateList(){
			if(ga2_2==null) return;
			if(getListType()==-1) return;
			if(listtype==0 || listtype==2){
				if(seq==ga2_2.getPlayerList().getSeq()) return;
				buildList(listtype);
			}else if(listtype==3){
				if(ga2_2.getUserInfo().partyid > 0)
					partyinfo.updateList();
				else
					partylist.updateList();
			}else if(listtype==1 && GameSetting.getSetting().fblistlimitenabled){
				fblist.updateList(players.getListSize());
			}
		}

		/**
		 * Clears and refills the name list for type, then scrolls back to the earlier visible
		 * rect. Non-party tabs show frame 0 and friends frame 3. The party tab rebuilds only its
		 * sub-view and returns with the filter hidden, as does any tab whose source is missing.
		 */
		private void buildList(int type){
			UserData ud = con.getUserData();
			Rect2D r = players.getVisibleRect();
			players.removeAllPlayers();
			players.setMyUserInfo(ud.info);
			players.setUserRelations(ud.relations);
			if(type != 3)
				cnt.skipFrameTo(0);
			UserInfo[] ui = null;
			switch(type){
			case 0:	//stage
				Stage s = con.getStage();
				if(s == null) break;
				PlayerList pl = ga2_2 == null ? null : ga2_2.getPlayerList();
				ArrayList a = new ArrayList();
				int num = s.getModelNum();
				// Models whose getNPCID is above 0 are left out except in LAN play. The player
				// list's UserInfo is preferred; when it is missing, the model's own is used and
				// need_get_event is raised.
				boolean islanplay = GameSetting.getSetting().lanplayenabled && ga2_2!=null && ga2_2.isLanPlay();
				for(int l=0; l<num; l++){
					AmpedModel m = s.modelAt(l);
					if(m instanceof PlayerModel){
						PlayerModel pm = (PlayerModel)m;
						if(islanplay || pm.getNPCID()<=0){
							UserInfo userInfo = pl==null ? null : pl.getByEntryID(pm.getEntryID());
							
							if((userInfo == null) ){
								need_get_event = true;
							}
							a.add(userInfo==null ? pm.getUserInfo() : userInfo);
						}
					}
				}
				ui = (UserInfo[])a.toArray(new UserInfo[a.size()]);
				if(ga2_2!=null)
					seq = ga2_2.getPlayerList().getSeq();
				break;
			case 1:	//friend
				if(ga2_2==null) break;
				if(showblacklist)
					ui = ga2_2.getBlackList();
				else
					ui = ga2_2.getFriendList();
				
				cnt.skipFrameTo(3);
				if(GameSetting.getSetting().fblistlimitenabled)
					fblist.buildList(players.getListSize());
				break;
			case 2:	//alllist
				if(ga2_2==null) break;
				ui = ga2_2.getPlayerList().toArray();
				seq = ga2_2.getPlayerList().getSeq();
				break;
			case 3:	//party
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if(ga2!=null){
					if(ga2.getUserInfo().partyid > 0){
						cnt.skipFrameTo(2);
						partyinfo.buildList();
					}else{
						cnt.skipFrameTo(1);
						partylist.buildList();
					}
				}
				break;
			}
			if(ui==null){
				namefilter.setVisible(false);
				return;
			}
			namefilter.setVisible(true);
			// With an empty filter the same array is returned, so the sort works on that array
			// itself. Rank order is UserInfo's natural order.
			UserInfo[] filtered = filter(ui, namefilterinput.getText());
			if(sorttype==SORTTYPE_NAME)
				Arrays.sort(filtered, new NameOrderComparator());
			else//SORTTYPE_RANK
				Arrays.sort(filtered);
			UserInfo[] sorted = sortTopPrivilege(filtered);
			for(int l=0; l<sorted.length; l++){
				PlayerNameList.Player p = players.addPlayer(sorted[l]);
				// In the friend tab, each row gets a condition and the friend's current entry id.
				// Condition 5 applies when the blacklist is shown or the id's low 24 bits are 0.
				// Otherwise it is 7 when the top eight bits match the user's own, else 6. For
				// example, id 0x03000123 against own id 0x03000045 gives 7.
				if(ga2_2!=null && type==1){
					int eid = ga2_2.getFriendEntryID(sorted[l].useridhash);
					int fcond = ((type==1&&showblacklist)||(eid&0xffffff)==0?5:(eid>>>24==ga2_2.getUserInfo().entryid>>>24 ? 7 : 6));
					sorted[l].entryid = eid;
					p.setCondition(fcond);
				}
			}
			
			players.scrollRectToVisible(r);
			players.revalidate();
		}
		
		/**
		 * Keeps entries whose name contains the text, case-sensitively, in their original order.
		 */
		private UserInfo[] filter(UserInfo[] ui, String filter){
			if(!RaldelinUtil.isEmpty(filter)){
				ArrayList list = new ArrayList();
				for(int l=0; l<ui.length; l++)
					if(ui[l].name.indexOf(filter)>=0)
						list.add(ui[l]);
				return (UserInfo[])list.toArray(new UserInfo[list.size()]);
			}else{
				return ui;
			}
		}
		
		/**
		 * Reorders into three blocks: GMs and assistants first, developers next, then everyone
		 * else, each block in input order. For example, N1, G1, D1, G2 becomes G1, G2, D1, N1. The
		 * input array itself is returned when neither group occurs.
		 */
		private UserInfo[] sortTopPrivilege(UserInfo[] ui){
			
			ArrayList list = new ArrayList();
			int gm = 0;
			int dev = 0;
			for(int l=0; l<ui.length; l++){
				UserInfo ui2 = (UserInfo)ui[l];
				if(ui2.isGM() || ui2.isGMAssistant()){
					list.add(gm, ui2);
					gm++;
				}
				else if(ui2.isDevelopper()){
					list.add(gm+dev, ui2);
					dev++;
				}
				else{
					list.add(ui2);
				}
			}
			if(gm<=0 && dev<=0) return ui;
			return (UserInfo[])list.toArray(new UserInfo[list.size()]);
		}
		
		/**
		 * stagePlayerUpdated and userInfoChanged act only on the stage tab; friendStateChanged
		 * acts only on the friend tab.
		 */
		public void stagePlayerUpdated(){
			if(listtype != 0)
				return;
			synchronized(KWTManager.PAINT_LOCK){
				buildList(listtype);
			}
		}
		
		/**
		 * Updates an existing row in place without a rebuild. Unknown entry ids are ignored.
		 */
		public void userInfoChanged(UserInfo ui){
			if(listtype != 0)
				return;
			synchronized(KWTManager.PAINT_LOCK){
				PlayerNameList.Player p = players.getPlayer(ui.entryid);
				if(p!=null)
					p.setUserInfo(ui);
			}
		}
		
		public void friendStateChanged(int[] i){
			if(listtype != 1)
				return;
			synchronized(KWTManager.PAINT_LOCK){
				buildList(listtype);
			}
		}

		/**
		 * Modifier bit 0x40 on a row opens the menu with mode 3 on the friend tab, 4 on the all
		 * tab, and a derived mode otherwise; 0x80 opens the profile. Both refetch the user by id
		 * hash first.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src==players){
				UserInfo ui = players.getSelectedUserInfo();
				if((e.getModifiers()&0x40) != 0){
					Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
					int mode = -1;
					switch(listtype){
					case 1:	//friend
						mode = 3;
						break;
					case 2:	//alllist
						mode = 4;
						break;
					}
					if(GetAmped2.getAmped2()!=null && ui!=null)
						ui = GetAmped2.getAmped2().getUserInfo(ui.useridhash);
					if(ui!=null)
						showPlayerMenu(v.x, v.y, ui, mode);
				}else if((e.getModifiers()&0x80) != 0){
					if(GetAmped2.getAmped2()!=null && ui!=null && GetAmped2.getAmped2().getUserInfo(ui.useridhash)!=null)
						ui = GetAmped2.getAmped2().getUserInfo(ui.useridhash);
					PlayerProfile.showPlayerProfile(ui, getKWTManager(), isPermitMoveArea());
				}
			}else if(src==tab){
				// Clicking the current tab again flips the sort between rank and name; switching
				// tabs resets it to rank. Clicking tab 2 twice gives rank, then name.
				synchronized(KWTManager.PAINT_LOCK){
					if(listtype==tab.getSelectedIndex())
						sorttype = sorttype==SORTTYPE_RANK ? SORTTYPE_NAME : SORTTYPE_RANK;
					else
						sorttype = SORTTYPE_RANK;
					listtype = tab.getSelectedIndex();
					buildList(listtype);
				}
			}else if(src==namefiltershow){
				namefilter.performMethod("show");
			}else if(src==namefilterhide){
				namefilterinput.setText("");
				namefilter.performMethod("hide");
				chat.input.requestFocus();
			}else if(src==namefilterinput){
				if(namefilterinput.getText().equals("")){
					namefilter.performMethod("hide");
					chat.input.requestFocus();
				}
			}else if(src==namesearch_ch){
				// Refused with a notice where moving is not permitted. Under lanplayenabled,
				// search runs only outside LAN play.
				GameSetting set = GameSetting.getSetting();
				if(!isPermitMoveArea()){
					AmpedPopupWindow.smallInfoPopup(set.getLocalText("$forceexit.fail.exit"), ga2_2.getStageConnector().getTopPanel(), 1);
					return;
				}
				else if(set.lanplayenabled){
					boolean islanplay = ga2_2==null ? false : ga2_2.isLanPlay();
					if(!islanplay) channels();
				}
				else{
					channels();
				}
			}
			else if(showblacklist && src==fblist.friend){
				// The friend and black buttons act only when they switch away from the list
				// currently shown.
				showblacklist = false;
				fblist.selectList(true);
				buildList(listtype);
			}else if(!showblacklist && src==fblist.black){
				showblacklist = true;
				fblist.selectList(false);
				buildList(listtype);
			}
		}

		/**
		 * Only event id 532736 from the filter input rebuilds the list.
		 */
		public void textValueChanged(TextEvent e) {
			Object src = e.getSource();
			if(src==namefilterinput && e.getID()==532736){
				synchronized(KWTManager.PAINT_LOCK){
					buildList(listtype);
				}
			}
		}
		
		/**
		 * Confirms leaving automatch. Behind a closed shutter it then leaves the game room and
		 * channel, reopens the shutter and refetches channels. Any failure there logs the client
		 * out with the error. A channel select scene then starts, carrying typed filter text as
		 * the player search name.
		 */
		void channels(){
			GetAmped2 ga2_2 = GetAmped2.getAmped2();
			if(ga2_2 != null && !ga2_2.confirmRejectAutomatch(namesearch_ch, 2)) return;
			
			try{
				ShutterManager.getManager().prepare(0);
				ShutterManager.getManager().closeAndWait();
				ga2_2.exitGameRoom();
				ga2_2.exitChannel();
				ShutterManager.getManager().open();
				
				ChannelInfo[] list = (ChannelInfo[])ga2_2.command("get_channels", null);
				ga2_2.setChannels(list);
			}
			catch(Exception ee){
				ee.printStackTrace();
				ga2_2.errorLogout(ee);
				return;
			}
			
			ChannelSelectScene s = new ChannelSelectScene();
			if(!namefilterinput.getText().equals(""))
				s.setPlayerSearchName(namefilterinput.getText());
			s.enableBackButton();
			s.start(ga2_2);
		}

		/**
		 * Plain String.compareTo on names, so the order is case-sensitive and by UTF-16 code unit.
		 */
		class NameOrderComparator implements Comparator {
			public int compare(Object o1, Object o2){
				return ((UserInfo)o1).name.compareTo(((UserInfo)o2).name);
			}
		};
	}
	
	/**
	 * Shows the friend or blacklist count against its limit and the two switch buttons. The
	 * buttons register cnt as their listener. PlayerListHandler listens on fblist.cnt and compares
	 * these sources, so actionPerformed here is empty.
	 */
	class FBListHandler implements ActionListener{
		Container cnt;
		CustomButton friend;
		CustomButton black;
		TextFigure num;
		
		void setContainer(Container c){
			cnt = c;
			num = (TextFigure)findNamedFigure("num", cnt);
			friend = (CustomButton)Container.findNamedComponent("friend", cnt);
			black = (CustomButton)Container.findNamedComponent("black", cnt);
			friend.setCursor(KWTManager.getLibrary().getCursor("finger"));
			black.setCursor(KWTManager.getLibrary().getCursor("finger"));
			friend.addActionListener(cnt);
			black.addActionListener(cnt);
			friend.clearMethod();
			black.clearMethod();
			selectList(true);
			friend.setHelpValue("$friendblack.help.friend");
			black.setHelpValue("$friendblack.help.black");
			friend.setControlPosOffset(0, 2);
			black.setControlPosOffset(0, 2);
		}
		
		/**
		 * buildList and updateList write the same text: n against blacklistmax while the blacklist
		 * shows, otherwise against friendlistmax, for example 12 of 50.
		 */
		public void buildList(int n){
			GameSetting set = GameSetting.getSetting();
			num.setText(set.getLocalText("$friendblack.list.num", new Integer(n), new Integer(showblacklist ? set.blacklistmax : set.friendlistmax)));
		}
		
		public void updateList(int n){
			GameSetting set = GameSetting.getSetting();
			num.setText(set.getLocalText("$friendblack.list.num", new Integer(n), new Integer(showblacklist ? set.blacklistmax : set.friendlistmax)));
		}

		public void actionPerformed(ActionEvent e) {
		}
		
		/**
		 * The button of the list already shown is disabled and loses its cursor and help text; the
		 * other stays clickable with both.
		 */
		public void selectList(boolean isfriend){
			friend.performMethod(isfriend ? "show" : "hide");
			black.performMethod(isfriend ? "hide" : "show");
			friend.setEnabled(!isfriend);
			friend.setCursor(isfriend ? null : KWTManager.getLibrary().getCursor("finger"));
			friend.setHelpValue(isfriend ? null : "$friendblack.help.friend");
			black.setEnabled(isfriend);
			black.setCursor(isfriend ? KWTManager.getLibrary().getCursor("finger") : null);
			black.setHelpValue(isfriend ? "$friendblack.help.black" : null);
		}
	}
	
	/**
	 * Shows open parties to users outside a party. The list is requested with a one-way list_party
	 * command and rebuilt in handleOnewayReturn when the reply arrives.
	 */
	class PartyListHandler implements ActionListener, Terminal.OnewayHandler{
		Container cnt;
		Container partycreate;
		Container partydisable;
		Container partyenable;
		ScrollPane scroll;
		Container list;
		ContainerData icd;
		/**
		 * Rows added since the last clear; row y and list height derive from it.
		 */
		int curs;
		int nexttime;
		
		void setContainer(Container c){
			list = new Container();
			icd = KWTManager.getLibrary().getPanel("p:toppanel/partyitem");
			cnt = c;
			partycreate = (Container)findNamedComponent("partycreate", c);
			partycreate.addActionListener(this);
			partycreate.actioninterval = 500;
			partydisable = (Container)findNamedComponent("partydisable", c);
			partydisable.addActionListener(this);
			partyenable = (Container)findNamedComponent("partyenable", c);
			partyenable.addActionListener(this);
			
			scroll = (ScrollPane)findNamedComponent("partylist", c);
			scroll.setContent(list);
		}
		
		/**
		 * A negative partyid shows frame 1 with an empty list 2 high. Otherwise each party becomes
		 * a row at curs times the row height, and the list height is rows times row height plus 2;
		 * 3 rows of 40 give 122.
		 */
		public void buildList(){
			GetAmped2 ga2 = GetAmped2.getAmped2();
			list.clear();
			curs = 0;
			if(ga2.getUserInfo().partyid < 0){
				cnt.skipFrameTo(1);
				list.setRect(0, 0, 500, 2);
				list.revalidate();
			}else{
				cnt.skipFrameTo(0);
				PartyInfo[] pi = ga2.getPartyList();
				if(pi!=null){
					for(int l=0; l<pi.length; l++)
						addPartyInfo(pi[l]);
				}
				list.setRect(0, 0, 500, curs*icd.bnd.h+2);
				list.revalidate();
			}
		}
		
		/**
		 * Polls at most once per 15000 units of the container clock. Send failures are ignored,
		 * and the poll repeats after the next interval.
		 */
		public void updateList(){
			int time = cnt.getClock().getTime();
			if(ga2_2!=null && time >= nexttime){
				nexttime = time + 15000;
				try{
					ga2_2.onewayCommand(this, "list_party", null);
				}catch(Exception e){
				}
			}
		}
		
		/**
		 * Only a PartyInfo[] reply is used: it is stored on the client and the list is rebuilt
		 * under the paint lock.
		 */
		public void handleOnewayReturn(int cmd, Object o){
			if(o instanceof PartyInfo[]){
				synchronized(KWTManager.PAINT_LOCK){
					GetAmped2.getAmped2().setPartyList((PartyInfo[])o);
					buildList();
				}
			}
		}
		
		void addPartyInfo(PartyInfo pi){
			PartyInfoItem i = new PartyInfoItem(icd, pi);
			i.setRect(0, curs*icd.bnd.h, icd.bnd.w, icd.bnd.h);
			list.add(i);
			curs++;
		}

		/**
		 * Enable sends -1 and disable sends 0 as the short argument of enable_party, after the
		 * blink animation finishes.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src==partycreate){
				showCreate();
			}else if(src==partyenable){
				partyenable.performMethodAndWait("blink");
				if(ga2_2!=null)
				try{
					ga2_2.command("enable_party", new Object[]{new Integer(ga2_2.getUserInfo().entryid), new Short((short)-1)});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(src==partydisable){
				partydisable.performMethodAndWait("blink");
				if(ga2_2!=null)
				try{
					ga2_2.command("enable_party", new Object[]{new Integer(ga2_2.getUserInfo().entryid), new Short((short)0)});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Party creation is refused with a notice in LAN play. Otherwise the dialog moves from the
		 * mouse to the screen centre.
		 */
		void showCreate(){
			GetAmped2 ga2_2 = GetAmped2.getAmped2();
			GameSetting set = GameSetting.getSetting();
			if(ga2_2!=null && ga2_2.isLanPlay() && set.lanplayenabled){
				AmpedPopupWindow.smallInfoPopup("$lanplay.confirm.party", partycreate, 0);
				return;
			}
			PartyCreate cp = new PartyCreate();
			KWTManager m = TopPanel.this.getKWTManager();
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			cp.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
			cp.show(m);
		}
	}
	
	/**
	 * One clickable row for a party. Event 501 opens the join panel for its PartyInfo; 506 plays a
	 * sound and shows frame 1; 507 returns to frame 0.
	 */
	class PartyInfoItem extends Container{
		PartyInfo info;
		ImageFigure[] p;
		
		PartyInfoItem(ContainerData cd, PartyInfo pi){
			setContainerData(cd, KWTManager.getLibrary());
			info = pi;
			setText("name", pi.name);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			// Four pip figures are looked up by name, pip0 to pip3.
			p = new ImageFigure[4];
			for(int l=0; l<4; l++)
				p[l] = (ImageFigure)findNamedFigure("pip"+l, this);
		}
		
		protected boolean processMouseEvent(MouseEvent e) {
			switch(e.getID()){
			case 501:
				PartyJoinPanel cp = new PartyJoinPanel(info);
				KWTManager m = getKWTManager();
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				cp.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
				cp.show(m);
				break;
			case 506:
				playSound(1001);
				skipFrameTo(1);
				break;
			case 507:
				skipFrameTo(0);
				break;
			}
			return super.processMouseEvent(e);
		}
	}
	
	/**
	 * Dialog for a new party. The name defaults to localized text built from the user's name, or
	 * PARTY without a client. The size is 2, 3 or 4, with 4 preselected, and the shared group
	 * keeps one box selected.
	 */
	class PartyCreate extends AmpedPopupWindow{
		TextInput name;
		AmpedCheckbox2 p2;
		AmpedCheckbox2 p3;
		AmpedCheckbox2 p4;
		Container ok;
		Container cancel;
		
		PartyCreate(){
			super(KWTManager.getLibrary().getPanel("p:toppanel2/partycreate"), KWTManager.getLibrary());
			
			ok = (Container)findNamedComponent("ok", this);
			ok.addActionListener(this);
			cancel = (Container)findNamedComponent("cancel", this);
			cancel.addActionListener(this);
			
			name = (TextInput)findNamedComponent("name", this);
			p2 = (AmpedCheckbox2)findNamedComponent("pcp2", this);
			p3 = (AmpedCheckbox2)findNamedComponent("pcp3", this);
			p4 = (AmpedCheckbox2)findNamedComponent("pcp4", this);
			CheckboxGroup g = new CheckboxGroup();
			p2.setCheckboxGroup(g);
			p3.setCheckboxGroup(g);
			p4.setCheckboxGroup(g);
			p4.setSelected(true);
			String defname;
			GetAmped2 ga2_2 = GetAmped2.getAmped2();
			if(ga2_2!=null)
			defname = GameSetting.getSetting().getLocalText("$partymenu.def_partyname", ga2_2.getUserInfo().name);
			else
			defname = "PARTY";
			name.setText(defname);
		}
		
		/**
		 * Event id 16385 ends the dialog; any other event keeps it open.
		 */
		protected boolean checkEnd(Event e) {
			switch(e.getID()){
			case 16385:
				return true;
			}
			return false;
		}
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			GetAmped2 ga2 = GetAmped2.getAmped2();
			e.consume();
			
			if(src==ok){
				// Names of 2 characters or fewer are silently ignored. On success the returned
				// PartyInfo is stored, the list is rebuilt, a notice is queued, the dialog closes
				// and the chat targets are rebuilt. A failure is printed and leaves the dialog
				// open.
				if(name.getText().length() <= 2) return;
				int num = p4.isSelected() ? 4 : (p3.isSelected() ? 3 : 2);
				
				Object[] o = new Object[]{new Integer(ga2.getUserInfo().entryid), name.getText(), new Byte((byte)num)};
				playSound(1004);
				ok.performMethodAndWait("blink");
				try{
					Object ret = ga2.command("make_party", o);
					ga2.changePartyInfo((PartyInfo)ret);
					synchronized(KWTManager.PAINT_LOCK){
						TopPanel.this.playerlist.buildList(TopPanel.this.playerlist.listtype);
					}
					ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$chatinfo.info.party_created"));
					ga2.getChatMessageList().addMessage(msg);
					end();
					TopPanel.this.chat.target.setData(TopPanel.this.con.getStage().getStageMode(), TopPanel.this.con.getUserData());
				}catch(Exception ex){
					ex.printStackTrace();
					return;
				}
			}else if(src==cancel){
				end();
			}
		}
	}
	
	/**
	 * Shows a party's name, its count as num / limit, and the members found in the player list.
	 * Without TopPanel's client object, only the name and count are filled.
	 */
	class PartyJoinPanel extends AmpedPopupWindow{
		TextFigure partyName;
		TextFigure partyMemberNum;
		Container join;
		Container cancel;
		PartyInfo partyInfo;
		
		PartyJoinPanel(PartyInfo pi){
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/partyjoinpanel.kwt"));
			
			join = (Container)findNamedComponent("join", this);
			join.addActionListener(this);
			cancel = (Container)findNamedComponent("cancel", this);
			cancel.addActionListener(this);
			
			partyName = (TextFigure)findNamedFigure("partyname", this);
			partyMemberNum = (TextFigure)findNamedFigure("membernum", this);
			
			partyInfo = pi;
			partyName.setText(partyInfo.name);
			partyMemberNum.setText((partyInfo.num)+" / "+(partyInfo.limit));
			
			if(TopPanel.this.ga2_2 == null)
				return;
			
			UserData ud = TopPanel.this.ga2_2.getUserData();
			PlayerNameList members = (PlayerNameList)findNamedComponent("members", this);
			members.setUserRelations(ud.relations);
			members.setMyUserInfo(ud.info);
			for(int l=0; l<partyInfo.num; l++){
				UserInfo ui = TopPanel.this.ga2_2.getPlayerList().getByEntryID(partyInfo.memberAt(l));
				if(ui!=null)
					members.addPlayer(ui);
			}
		}
		
		protected boolean checkEnd(Event e) {
			switch(e.getID()){
			case 16385:
				return true;
			}
			return false;
		}
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			GetAmped2 ga2 = GetAmped2.getAmped2();
			e.consume();
			if(src==join){
				if(ga2!=null){
					playSound(1004);
					join.performMethodAndWait("blink");
					
					try{
						// A non-numeric reply is shown in the party_apply notice. Any reply closes
						// the panel; an exception only prints and leaves it open.
						Object obj = ga2.command("entry_party", new Object[]{new Short((short)partyInfo.id)});
						if(!(obj instanceof Number)){
							ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$chatinfo.info.party_apply", (String)obj));
							TopPanel.this.chat.receiveChat(msg);
						}
						end();
					}catch(Exception ex){
						System.out.println("entry_party..."+ex);
					}
				}
			}else if(src==cancel)
				end();
		}
	}
	
	/**
	 * Shows the user's party and its actions. partybattle is always hidden, and partytraining
	 * unless enabled in settings. updateList does nothing, so the view changes only through
	 * buildList.
	 */
	class PartyInfoHandler implements ActionListener{
		Container cnt;
		Container partycall;
		Container partytraining;
		Container partybattle;
		Container partyexit;
		TextFigure name;
		PlayerNameList memberlist;
		TextFigure membernum;
		
		void setContainer(Container c){
			cnt = c;
			name = (TextFigure)findNamedFigure("name", c);
			membernum = (TextFigure)findNamedFigure("partymembernum", c);
			memberlist = (PlayerNameList)findNamedComponent("memberlist", c);
			memberlist.addActionListener(this);
			partycall = (Container)Container.findNamedComponent("partycall", c);
			partycall.addActionListener(this);
			partytraining = (Container)Container.findNamedComponent("partytraining", c);
			partytraining.addActionListener(this);
			partybattle = (Container)Container.findNamedComponent("partybattle", c);
			partybattle.addActionListener(this);
			partyexit = (Container)Container.findNamedComponent("partyexit", c);
			partyexit.addActionListener(this);
			if(!GameSetting.getSetting().partytraining)
				partytraining.setVisible(false);
			partybattle.setVisible(false);
			memberlist.setClientMarkVisible(true);
		}
		
		/**
		 * Fills in the name, num / limit, and members found in the player list. Without party
		 * info, the view is left as it is.
		 */
		public void buildList(){
			GetAmped2 ga2 = GetAmped2.getAmped2();
			PartyInfo pi = ga2.getPartyInfo();
			if(pi==null) return;
			name.setText(pi.name);
			membernum.setText((pi.num)+" / "+(pi.limit));
			
			memberlist.removeAllPlayers();
			for(int l=0; l<pi.num; l++){
				UserInfo ui = ga2.getPlayerList().getByEntryID(pi.memberAt(l));
				if(ui!=null)
					memberlist.addPlayer(ui);
			}
			memberlist.revalidate();
		}
		
		public void updateList(){}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			// Calling the party needs a current room and more than one member. The notice is
			// queued only after the command returns.
			if(src==partycall){
				playSound(1004);
				if(ga2_2!=null)
				try{
					Object arg = ga2_2.getCurrentRoomInfo();
					if(arg==null) return;
					if(ga2_2.getPartyInfo().num > 1){
						ga2_2.command("call_party", arg);
						ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$chatinfo.info.party_call"));
						ga2_2.getChatMessageList().addMessage(msg);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(src==partyexit){
				// Leaving asks for confirmation; any answer but yes plays a sound and stops.
				if(!"yes".equals(AmpedPopupWindow.smallConfiemPopup("$menu.confirm.party_leave", partyexit, 0))){
					playSound(1005);
					return;
				}
				playSound(1004);
				if(ga2_2!=null)
				try{
					ga2_2.command("leave_party", null);

					ga2_2.partyLeaved();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(src==memberlist){
				// The clicked member is replaced by the player list's copy, looked up by entry id,
				// before menu or profile use.
				UserInfo ui = memberlist.getSelectedUserInfo();
				if(ga2_2!=null){
					ui = ga2_2.getPlayerList().getByEntryID(ui.entryid);
				}
				
				if((e.getModifiers()&0x40) != 0){
					Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
					
					int mode = -1;
					
					if(ui!=null)
						showPlayerMenu(v.x, v.y, ui, mode);
				}else if((e.getModifiers()&0x80) != 0){
					PlayerProfile.showPlayerProfile(ui, getKWTManager(), isPermitMoveArea());
				}
			}else if(src==partytraining && ga2_2!=null){
				// Training needs move permission and the automatch confirmation before the room is
				// created.
				if(!isPermitMoveArea()){
					AmpedPopupWindow.smallInfoPopup(GameSetting.getSetting().getLocalText("$forceexit.fail.exit"), ga2_2.getStageConnector().getTopPanel(), 1);
					return;
				}
				if(!ga2_2.confirmRejectAutomatch(partytraining, 2))
					return;
				ga2_2.createPartyTrainingRoom();
			}
		}
	}
	
	/**
	 * Drives the top strip: rank icon, name and score, plus the play-time, server-time and channel
	 * views. Its container frame is type*10 + offset*50 + a local frame.
	 */
	class TopPanelHandler{
		Container cnt;
		ImageFigure rank;
		TextFigure name;
		TextFigure score;
		int type;
		int offset;
		ServerTimeView servertime;
		long lastupdate;
		PlayTimeView playtime;
		TextFigure helptext;
		ChannelInfoView channelinfo;
		
		void setContainer(Container c){
			cnt = c;
			rank = (ImageFigure)findNamedFigure("rank", c);
			name = (TextFigure)findNamedFigure("name", c);
			score = (TextFigure)findNamedFigure("score", c);
			playtime = new PlayTimeView((Container)findNamedComponent("playtime", c));
			servertime = new ServerTimeView((Container)findNamedComponent("servertime", c));
			channelinfo = new ChannelInfoView((Container)findNamedComponent("channel", c));
		}
		
		void setType(int t){
			type = t;
			skipFrameTo(0);
		}
		
		void setOffset(int o){
			offset = o;
			skipFrameTo(0);
		}
		
		void setUserInfo(UserInfo ui){
			rank.setImageName("res:"+ui.getRank().getSmallIcon());
			name.setText(ui.name);
			score.setText(RaldelinUtil.getScoreString(ui.score));
		}
		
		/**
		 * For example, type 2, offset 1 and frame 0 select frame 70. setType and setOffset
		 * re-apply frame 0.
		 */
		public void skipFrameTo(float frame){
			cnt.skipFrameTo(type*10 + offset*50 + frame);
		}
		
		void showPlayTime(boolean b){
			playtime.setVisible(b);
		}
		
		void setPlayTime(int play, PlayTimeLimit.LimitData ld){
			playtime.setPlayTime(play, ld);
		}
		
		void showServerTime(boolean b){
			servertime.setVisible(b);
		}
		
		/**
		 * Redraws when more than 250 ms have passed since the last redraw, or when the system
		 * clock has moved back by more than 30 seconds, which would otherwise stall redraws.
		 */
		void updateServerTimeView(){
			long t = System.currentTimeMillis();
			if(t > lastupdate+250 || t < lastupdate-30000){
				servertime.updateView();
				lastupdate = t;
			}
		}	
		
		void showChannelInfo(boolean b){
			channelinfo.setVisible(b);
		}
		
		/**
		 * Group, number and name are filled once at construction from the client's current
		 * channel, if one exists.
		 */
		class ChannelInfoView{
			Container cnt;
			Container chgroup;
			TextFigure chnum;
			TextFigure chname;
			
			ChannelInfoView(Container c){
				cnt = c;
				chgroup = (Container)findNamedComponent("chgroup", c);
				chnum = (TextFigure)findNamedFigure("chnum", c);
				chname = (TextFigure)findNamedFigure("chname", c);
				if(GetAmped2.getAmped2()!=null && GetAmped2.getAmped2().getCurrentChannel()!=null){
					ChannelInfo chinfo = GetAmped2.getAmped2().getCurrentChannel();
					chgroup.performMethod("group_"+chinfo.chgroup);
					chnum.setText(chinfo.chid+"");
					chname.setText(chinfo.chname);
					chname.reduceStrWidth();
				}
			}
			
			/**
			 * The container is changed only when the state differs.
			 */
			void setVisible(boolean b){
				if(cnt.isVisible()!=b)
					cnt.setVisible(b);
			}
		}
		
		class ServerTimeView{
			Container cnt;
			TextFigure time;
			SimpleDateFormat sdf;
			Date date;
			
			/**
			 * The pattern comes from localized text and is applied with the setting's locale and
			 * time zone. If building it throws, sdf stays null and updateView leaves the text
			 * unchanged.
			 */
			ServerTimeView(Container c){
				cnt = c;
				time = (TextFigure)findNamedFigure("time", c);
				
				try{
					GameSetting set = GameSetting.getSetting();
					String format = set.getLocalText("$topmenu.servertime.format");
					sdf = new SimpleDateFormat(format, set.getLocale());
					sdf.setTimeZone(set.getTimeZone());
					date = new Date();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			void setVisible(boolean b){
				if(cnt.isVisible()!=b){
					cnt.setVisible(b);
					if(b) updateView();
				}
			}
			
			/**
			 * Only a visible view is refreshed; the one Date object is reused with the current
			 * server time.
			 */
			void updateView(){
				if(cnt.isVisible()){
					date.setTime(ServerTime.getTime());
					if(sdf!=null)
						time.setText(sdf.format(date));
				}
			}
		}
		
		class PlayTimeView{
			Container cnt;
			TextFigure time;
			int hour;
			int min;
			int sec;
			int color;
			
			PlayTimeView(Container c){
				cnt = c;
				time = (TextFigure)findNamedFigure("time", c);
			}
			
			void setVisible(boolean b){
				cnt.setVisible(b);
			}
			
			/**
			 * Splits seconds into h, m and s; for example, 3725 gives 1, 2, 5. The text is
			 * rewritten only when one of these differs from the last shown values. The colour
			 * changes only when the limit data's colour index differs.
			 */
			void setPlayTime(int play, PlayTimeLimit.LimitData ld){
				int s = (play % 60);
				int m = (play / 60) % 60;
				int h = (play / 3600);
				
				if(s!=sec || m!=min || h!=hour){
					time.setText(GameSetting.getSetting().getLocalText("$topmenu.playtime.format", new Integer(h), new Integer(m), new Integer(s)));
					hour = h;
					min = m;
					sec = s;
				}
				
				if(ld!=null && color!=ld.color){
					time.setColor(ld.getColor());
					color = ld.color;
				}
			}
		}
	}
	
	/**
	 * The same test as isShowLog, without the null check on chat.
	 */
	public boolean isLogVisible(){
		return ((Selectable)chat.showlog).isSelected();
	}
}
