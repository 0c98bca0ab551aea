/*
 * Builds and runs a modal pop-up menu of actions on one player, for use by other screens. Callers
 * set the screen mode, the stage and their own UserInfo first, then call setTarget. setTarget
 * chooses menu ids from the target kind, the mode, party and server checks, and the viewer's GM or
 * developer flags. finishMenu then lays the ids out in a panel sized to their count, and show
 * places it on screen. Choosing an item opens a SubMenuList, asks in a confirmation dialog, or
 * posts an ActionEvent carrying an id. Popup.actionPerformed stores that id in the shared
 * selectid, which getSelectedMenu returns.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;
import ga2.stage.Stage;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.Vector2DPool;

public class PlayerPopupMenu {
	/**
	 * Label table indexed by the ID_ constants; MenuItem and SubMenu read their entry by id, so
	 * every id added to a menu needs an entry in the static block below.
	 */
	public static MenuLabel[] menulabel = new MenuLabel[50];
	
	public final static int MODE_LOUNGE = 0;
	public final static int MODE_ROOMMEMBER = 1;
	public final static int MODE_ROOMMASTER = 2;
	public final static int MODE_FRIENDLIST = 3;
	public final static int MODE_CHANNELLIST = 4;
	public final static int MODE_MAILLIST = 5;
	public final static int MODE_COMMENT = 6;
	public final static int MODE_COMMENT_OWNER = 7;
	public final static int MODE_GUILDMEMBER = 8;
	public final static int MODE_GUILDMASTER_TOMEMBER = 10;
	public final static int MODE_GUILDMASTER_TOADMIN = 11;
	public final static int MODE_BBS = 12;
	public final static int MODE_BBS_ADMIN = 13;
	public final static int MODE_BBS_THREAD_ADMIN = 14;
	public final static int MODE_BBS_THREAD = 15;
	public final static int MODE_ROTEN = 16;
	public final static int MODE_MYROOMOWNER = 17;
	public final static int MODE_ROOMNPC = 18;

	public final static int ID_INFO = 0;
	public final static int ID_CHAT = 1;
	public final static int ID_MAIL = 2;
	public final static int ID_TRADE = 3;
	public final static int ID_FRIEND = 4;
	public final static int ID_FRIEND_REMOVE = 5;
	public final static int ID_GUILD = 6;
	public final static int ID_GUILD_REMOVE = 7;
	public final static int ID_BLACKLIST = 8;
	public final static int ID_BLACKLIST_REMOVE = 9;
	public final static int ID_KICK = 10;
	public final static int ID_CHANGEMASTER = 11;
	public final static int ID_CHANNELMOVE = 12;
	public final static int ID_INVITEGAME = 13;
	public final static int ID_DELETEMAIL = 14;
	public final static int ID_GUILD_AUTHADMIN = 15;
	public final static int ID_GUILD_AUTHMEMBER = 16;
	public final static int ID_DELETECOMMENT = 17;
	public final static int ID_DELETETHREAD = 18;
	public final static int ID_PARTY = 19;
	public final static int ID_PARTY_REMOVE = 20;
	public final static int ID_GOTO = 22;
	public final static int ID_COMMUNICATE = 30;
	public final static int ID_INVITE = 31;
	public final static int ID_GM = 40;
	public final static int ID_GM_KICK = 41;
	public final static int ID_GM_RESTRICT = 42;
	public final static int ID_GM_RESETITEMS = 43;
	public final static int ID_GM_SETSKILL = 44;
	
	/**
	 * Capacity of Popup.items and Popup.mi, so it bounds how many top-level entries one menu can
	 * hold.
	 */
	public final static int MENU_MAX = 10;
	

	public final static int PERSON_MYSELF = 0;
	public final static int PERSON_OTHERS = 1;
	public final static int PERSON_BLACKLIST = 2;
	
	/**
	 * These values equal ID_BLACKLIST and ID_KICK; checkInvalidForGM drops them when the target is
	 * a GM or GM assistant.
	 */
	private final static int[] gmInvalid = {8, 10};
	
	/**
	 * Layout document loaded once per instance; finishMenu and SubMenuList take their panels from
	 * its library.
	 */
	KWTStruct srt;
	int mode;
	Stage stage;
	UserInfo myinfo;
	boolean partyMaster;
	/**
	 * Copied from show; when true, the first item gets focus as the popup becomes enabled, and the
	 * first submenu entry gets focus as a SubMenuList opens.
	 */
	private boolean selectDefItem;
	/**
	 * Written by Popup.actionPerformed with the id carried by the posted event; reset to -1 by
	 * Popup.hide and SubMenuList.mousePressedModal.
	 */
	private int selectid = -1;

	/**
	 * Only loads the layout; no Popup exists until setTarget, so getMenuNum, getWidth, getHeight
	 * and show need setTarget to have run.
	 */
	public PlayerPopupMenu() {
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/popupmenu2.kwt");
	}
	
	public void setMode(int m) {
		mode = m;
	}
	
	public void setStage(Stage stage) {
		this.stage = stage;
	}
	
	/**
	 * Must be called before setTarget: setOthers reads myinfo.partyid, and every GM helper calls
	 * methods on myinfo.
	 */
	public void setMyUserInfo(UserInfo info, boolean isPartyMaster) {
		myinfo = info; 
		partyMaster = isPartyMaster;
	}
	
	private UserInfo targetinfo;
	
	public UserInfo getTargetUserInfo() {
		return targetinfo;
	}

	/**
	 * Counts top-level items only; entries stored as submenus are not included.
	 */
	public int getMenuNum() {
		return popup.num;
	}

	/**
	 * Each call replaces the Popup, so items from an earlier target are discarded. A kind outside
	 * the three PERSON_ values adds nothing, and finishMenu still builds an empty two-slot panel.
	 */
	public void setTarget(UserInfo info, int kind, boolean friend, boolean guild) {
		targetinfo = info;
		popup = new Popup();
		switch (kind) {
		case PERSON_MYSELF:
			setMyself(info, kind);
			setGMMyMenu(info);
			setDevelopperMyMenu(info);
			break;
		case PERSON_OTHERS:
			setOthers(info, kind, friend, guild);
			setGMMenu(info);
			break;
		case PERSON_BLACKLIST:
			setBlack(info);
			setGMMenu(info);
			break;
		}	
		// Runs after every add, because it sizes the panel from the final item count.
		popup.finishMenu();
	}
	
	/**
	 * For the viewer's own entry, only comment-owner and board-admin modes add a delete item after
	 * ID_INFO.
	 */
	void setMyself(UserInfo info, int kind) {
		popup.addMenu(ID_INFO, info);
		switch (mode) {
		case MODE_COMMENT_OWNER:
			popup.addMenu(ID_DELETECOMMENT, info);
			break;
		case MODE_BBS_ADMIN:
			popup.addMenu(ID_DELETECOMMENT, info);
			break;
		case MODE_BBS_THREAD_ADMIN:
			popup.addMenu(ID_DELETETHREAD, info);
			break;
		}
	}
	
	/**
	 * Items are added in display order, so the sequence of addMenu calls here fixes each entry's
	 * slot in the panel. The friend and guild flags come from the caller; friend switches the
	 * invite child between adding and removing a friend.
	 */
	void setOthers(UserInfo info, int kind, boolean friend, boolean guild) {
		
		popup.addMenu(ID_INFO, info);
		// Party invite needs the viewer in a party and the target in none. With myinfo.partyid 7
		// and info.partyid 0 it is true; with a null target it is false.
		boolean partyinvite = myinfo.partyid > 0 
			&& info != null
			&& info.partyid == 0;
		// Party removal needs the viewer to be party master and the target to share the viewer's
		// party. For example, both partyid values 7 with partyMaster true gives true.
		boolean partykick = partyMaster && myinfo.partyid > 0 
			&& info != null 
			&& myinfo.partyid == info.partyid;
		switch (mode) {
		case MODE_LOUNGE:
		case MODE_MYROOMOWNER:
			popup.addMenu(ID_COMMUNICATE, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_MAIL, info);
			
			// invitations only for players on the same server
			if (info != null && info.condition == 0x00 && info.entryid >>> 24 == myinfo.entryid >>> 24) {
				popup.addMenu(ID_INVITE, info);
				// Only one of adding or removing a friend is ever offered, chosen by the caller's
				// friend flag.
				popup.addSubMenu(ID_INVITE, friend ? ID_FRIEND_REMOVE : ID_FRIEND, info);
				if (GameSetting.getSetting().trademode > 0) {
					popup.addSubMenu(ID_INVITE, ID_TRADE, info);
				}
				if (guild) {
					popup.addSubMenu(ID_INVITE, ID_GUILD, info);
				}
				if (partykick) {
					popup.addSubMenu(ID_INVITE, ID_PARTY_REMOVE, info);
				}
				if (partyinvite) {
					popup.addSubMenu(ID_INVITE, ID_PARTY, info);
				}
			}
			// The blacklist item is added in every lounge case, but checkInvalidForGM drops it
			// when the target is a GM or GM assistant.
			popup.addMenu(ID_BLACKLIST, info);
			if (mode == MODE_MYROOMOWNER) {
				popup.addMenu(ID_KICK, info);
			}
			break;
		case MODE_ROOMMEMBER:
			popup.addMenu(ID_COMMUNICATE, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_MAIL, info);
			popup.addMenu(ID_INVITE, info);
			popup.addSubMenu(ID_INVITE, friend ? ID_FRIEND_REMOVE : ID_FRIEND, info);
			if (guild) {
				popup.addSubMenu(ID_INVITE, ID_GUILD, info);
			}
			if (partykick) {
				popup.addSubMenu(ID_INVITE, ID_PARTY_REMOVE, info);
			}
			if (partyinvite) {
				popup.addSubMenu(ID_INVITE, ID_PARTY, info);
			}
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_ROOMMASTER:
			popup.addMenu(ID_COMMUNICATE, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_MAIL, info);
			popup.addMenu(ID_INVITE, info);
			popup.addSubMenu(ID_INVITE, friend ? ID_FRIEND_REMOVE : ID_FRIEND, info);
			if (guild) {
				popup.addSubMenu(ID_INVITE, ID_GUILD, info);
			}
			if (partykick) {
				popup.addSubMenu(ID_INVITE, ID_PARTY_REMOVE, info);
			}
			if (partyinvite) {
				popup.addSubMenu(ID_INVITE, ID_PARTY, info);
			}
			popup.addMenu(ID_KICK, info);
			popup.addMenu(ID_CHANGEMASTER, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_FRIENDLIST:
			popup.addMenu(ID_COMMUNICATE, info);
			// the lower 24 bits of entryid are zero while the player is offline
			if (info != null && (info.entryid & 0xffffff) != 0) {
				popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			}
			popup.addSubMenu(ID_COMMUNICATE, ID_MAIL, info);
			popup.addMenu(ID_INVITE, info);
			popup.addSubMenu(ID_INVITE, friend ? ID_FRIEND_REMOVE : ID_FRIEND, info);
			if (info != null && (info.entryid & 0xffffff) != 0) {
				// Inviting to a game is offered only in a matching-room stage that is not
				// tournament training; stage must be set for this mode.
				if (stage.isMachingRoomMode() && !stage.isTournamentTrainingMode()) {
					popup.addSubMenu(ID_INVITE, ID_INVITEGAME, info);
				} else if (stage.isLoungeMode()) {
				}
			}
			if (info != null && (info.entryid & 0xffffff) != 0) {
				popup.addMenu(ID_GOTO, info);
			}
			break;
		case MODE_CHANNELLIST:
			popup.addMenu(ID_COMMUNICATE, info);
			if (info != null && (info.entryid & 0xffffff) != 0) {
				popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			}
			popup.addSubMenu(ID_COMMUNICATE, ID_MAIL, info);
			// The same stage test decides whether a top-level game invite appears in channel
			// lists; stage must be set here as well.
			if (stage.isMachingRoomMode() && !stage.isTournamentTrainingMode()) {
				popup.addMenu(ID_INVITEGAME, info);
			}
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_MAILLIST:
			// ID_MAIL is both the parent and its first child. Choosing that child posts ID_MAIL
			// again, as the submenu's selected id.
			popup.addMenu(ID_MAIL, info);
			popup.addSubMenu(ID_MAIL, ID_MAIL, info);
			popup.addSubMenu(ID_MAIL, ID_DELETEMAIL, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_COMMENT:
			popup.addMenu(ID_MAIL, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_COMMENT_OWNER:
			popup.addMenu(ID_MAIL, info);
			popup.addMenu(ID_DELETECOMMENT, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_GUILDMASTER_TOMEMBER:
			popup.addMenu(ID_MAIL, info);
			popup.addMenu(ID_GUILD_AUTHADMIN, info);
			popup.addMenu(ID_GUILD_REMOVE, info);
			break;
		case MODE_GUILDMASTER_TOADMIN:
			popup.addMenu(ID_MAIL, info);
			popup.addMenu(ID_GUILD_AUTHMEMBER, info);
			popup.addMenu(ID_GUILD_REMOVE, info);
			break;
		case MODE_BBS:
		case MODE_BBS_THREAD:
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_BBS_ADMIN:
			popup.addMenu(ID_MAIL, info);
			popup.addMenu(ID_DELETECOMMENT, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_BBS_THREAD_ADMIN:
			popup.addMenu(ID_DELETETHREAD, info);
			popup.addMenu(ID_BLACKLIST, info);
			break;
		case MODE_ROTEN:
			popup.addMenu(ID_COMMUNICATE, info);
			popup.addSubMenu(ID_COMMUNICATE, ID_CHAT, info);
			break;
		}
	}

	/**
	 * Blacklisted targets can only be inspected or removed from the list; room owners and masters
	 * may also kick them.
	 */
	void setBlack(UserInfo info) {
		popup.addMenu(ID_INFO, info);
		popup.addMenu(ID_BLACKLIST_REMOVE, info);
		switch (mode) {
		case MODE_ROOMMASTER:
		case MODE_MYROOMOWNER:
			popup.addMenu(ID_KICK, info);
			break;
		}
	}
	
	/**
	 * Assistants get only the board-delete items and return early. Full GMs get a GM group whose
	 * restrict entry is always present. Kick appears unless assistDisabled(myinfo, 2) is true, and
	 * goto appears only for an online target whose entryid shares the viewer's top byte.
	 */
	void setGMMenu(UserInfo info) {
		if (myinfo.isGMAssistant()) {setDeleteBBS(info); return;}
		if (!myinfo.isGM()) return;
		
		GameSetting set = GameSetting.getSetting();
		
		popup.addMenu(ID_GM, info);
		if (!set.assistDisabled(myinfo, 2))
			popup.addSubMenu(ID_GM, ID_GM_KICK, info);
		popup.addSubMenu(ID_GM, ID_GM_RESTRICT, info);
		// Same online test as the friend list (nonzero low 24 bits) combined with the same-server
		// test used in the lounge.
		if (info != null && (info.entryid & 0xffffff) != 0 && info.entryid >>> 24 == myinfo.entryid >>> 24)
			popup.addSubMenu(ID_GM, ID_GOTO, info);
		
		setDeleteBBS(info);
	}

	/**
	 * Same gating as setGMMenu, but the GM group offers item reset and skill setting on the
	 * viewer's own entry.
	 */
	void setGMMyMenu(UserInfo info) {
		if (myinfo.isGMAssistant()) {setDeleteBBS(info); return;}
		if (!myinfo.isGM()) return;
		
		GameSetting set = GameSetting.getSetting();
		
		popup.addMenu(ID_GM, info);
		if (!set.assistDisabled(myinfo, 2))
			popup.addSubMenu(ID_GM, ID_GM_RESETITEMS, info);
		popup.addSubMenu(ID_GM, ID_GM_SETSKILL, info);
		
		setDeleteBBS(info);
	}

	/**
	 * Shared by both GM helpers; only MODE_BBS, MODE_BBS_THREAD and MODE_COMMENT add a delete
	 * entry, and other modes add nothing.
	 */
	void setDeleteBBS(UserInfo info) {
		switch (mode) {
		case MODE_BBS:
			popup.addMenu(ID_DELETECOMMENT, info);
			break;
		case MODE_BBS_THREAD:
			popup.addMenu(ID_DELETETHREAD, info);
			break;
		case MODE_COMMENT:
			popup.addMenu(ID_DELETECOMMENT, info);
			break;
		}
	}

	/**
	 * Developers get a GM group of item reset and skill setting without the assistDisabled check
	 * applied to GMs.
	 */
	void setDevelopperMyMenu(UserInfo info) {
		if (!myinfo.isDevelopper()) return;
		
		popup.addMenu(ID_GM, info);
		popup.addSubMenu(ID_GM, ID_GM_RESETITEMS, info);
		popup.addSubMenu(ID_GM, ID_GM_SETSKILL, info);
	}
	
	public void show(float x, float y, Container rc, Container.Entry fr, boolean selectDefItem) {
		// Treats x,y as the popup's centre and clamps it so the half-size box stays on screen. For
		// example, with screen width 800, panel width 200 and x 750, the right edge would be 850,
		// so x becomes 700.
		float w = popup.bnd.w * 0.5f,
			h = popup.bnd.h * 0.5f,
			cw = LookAndFeel.getLAF().getSizeDimension().x,
			ch = LookAndFeel.getLAF().getSizeDimension().y;
		// keep the popup inside the screen
		if (x - w < 0.0f) x = w;
		if (y - h < 0.0f) y = h;
		if (x + w > cw) x = cw - w;
		if (y + h > ch) y = ch - h;
		// Stored before showing because Popup.setEnabled reads it when the window turns enabled.
		this.selectDefItem = selectDefItem;
		popup.show((int)x, (int)y, rc, fr);
	}
	
	/**
	 * Returns -1 until an item or submenu entry posts its id; for a submenu choice this is the
	 * child's id, not the parent's.
	 */
	public int getSelectedMenu() {
		return selectid;
	}
	
	public float getWidth() {
		return popup.bnd.w;
	}
	
	public float getHeight() {
		return popup.bnd.h;
	}
	
	Popup popup;

	/**
	 * label is a text key shown on the item; icon builds the image names "e:a_" and "e:b_" plus
	 * icon. color tints submenu rows, and a non-null confirm makes selection ask first.
	 */
	public static class MenuLabel {
		String label, icon;
		int color;
		String confirm;
		/**
		 * Sets whether the "x1" and "x2" figures show on the item; the table sets it for the
		 * removal and deletion labels.
		 */
		boolean x;
		
		public MenuLabel(String icon, String label, int color, String confirm, boolean visibleX) {
			this.icon = icon;
			this.label = label;		
			this.color = color;
			this.confirm = confirm;
			this.x = visibleX;
		}
	}

	static {
		// Slot 21 is filled below without a named ID constant; slots without an entry stay null
		// and cannot be shown.
		menulabel[PlayerPopupMenu.ID_INFO] = new MenuLabel("info", "$menu.item.info", 0xccccccff, null, false);
		menulabel[PlayerPopupMenu.ID_CHAT] = new MenuLabel("chat", "$menu.item.chat", 0xffff66ff, null, false);
		menulabel[PlayerPopupMenu.ID_MAIL] = new MenuLabel("mail", "$menu.item.mail", 0xff9900ff, null, false);
		menulabel[PlayerPopupMenu.ID_TRADE] = new MenuLabel("trade", "$menu.item.trade", 0x33ccccff, "$menu.confirm.trade", false);
		menulabel[PlayerPopupMenu.ID_FRIEND] = new MenuLabel("friend", "$menu.item.friend", 0x99cc00ff, "$menu.confirm.friend", false);
		menulabel[PlayerPopupMenu.ID_FRIEND_REMOVE] = new MenuLabel("friend", "$menu.item.friend_rem", 0x99cc00ff, "$menu.confirm.friend_rem", true);
		menulabel[PlayerPopupMenu.ID_GUILD] = new MenuLabel("guild", "$menu.item.guild", 0x6699ccff, "$menu.confirm.guild", false);
		menulabel[PlayerPopupMenu.ID_GUILD_REMOVE] = new MenuLabel("guild", "$menu.item.guild_rem", 0x6699ccff, "$menu.confirm.guild_rem", true);
		menulabel[PlayerPopupMenu.ID_BLACKLIST] = new MenuLabel("black", "$menu.item.blacklist", 0x000000ff, null, false);
		menulabel[PlayerPopupMenu.ID_BLACKLIST_REMOVE] = new MenuLabel("black", "$menu.item.blacklist_rem", 0x000000ff, null, true);
		menulabel[PlayerPopupMenu.ID_KICK] = new MenuLabel("kick", "$menu.item.kick", 0x99ccccff, "$menu.confirm.kick", false);
		menulabel[PlayerPopupMenu.ID_CHANGEMASTER] = new MenuLabel("master", "$menu.item.changemaster", 0x99ccccff, "$menu.confirm.changemaster", false);
		menulabel[PlayerPopupMenu.ID_CHANNELMOVE] = new MenuLabel("", "$menu.item.channelmove", 0x99ccccff, null, false);
		menulabel[PlayerPopupMenu.ID_INVITEGAME] = new MenuLabel("invite", "$menu.item.game", 0x99ccccff, "$menu.confirm.game", false);
		menulabel[PlayerPopupMenu.ID_DELETEMAIL] = new MenuLabel("mail", "$menu.item.deletemail", 0xff9900ff, "$menu.confirm.deletemail", true);
		menulabel[PlayerPopupMenu.ID_GUILD_AUTHADMIN] = new MenuLabel("master", "$menu.item.authadmin", 0x99ccccff, "$menu.confirm.authadmin", false);
		menulabel[PlayerPopupMenu.ID_GUILD_AUTHMEMBER] = new MenuLabel("master", "$menu.item.authmember", 0x99ccccff, "$menu.confirm.authmember", true);
		menulabel[PlayerPopupMenu.ID_DELETECOMMENT] = new MenuLabel("mail", "$menu.item.deletecomment", 0xff9900ff, "$menu.confirm.deletecomment", true);
		menulabel[PlayerPopupMenu.ID_DELETETHREAD] = new MenuLabel("mail", "$menu.item.deletethread", 0xff9900ff, "$menu.confirm.deletethread", true);
		menulabel[PlayerPopupMenu.ID_PARTY] = new MenuLabel("party", "$menu.item.party", 0xff6600ff, "$menu.confirm.party", false);
		menulabel[PlayerPopupMenu.ID_PARTY_REMOVE] = new MenuLabel("party", "$menu.item.party_rem", 0xff6600ff, "$menu.confirm.party_rem", true);
		menulabel[21] = new MenuLabel("mail", "$menu.item.mailreply", 0xff9900ff, null, false);	
		menulabel[PlayerPopupMenu.ID_GOTO] = new MenuLabel("invite", "$menu.item.goto", 0x99ccccff, "$menu.confirm.goto", false);
		menulabel[PlayerPopupMenu.ID_COMMUNICATE] = new MenuLabel("chat", "$menu.item.community", 0xffff66ff, null, false);
		menulabel[PlayerPopupMenu.ID_INVITE] = new MenuLabel("friend", "$menu.item.invite", 0x99cc00ff, null, false);
		
		menulabel[PlayerPopupMenu.ID_GM] = new MenuLabel("master", "$gm.menu.item.gm", 0x99ccccff, null, false);
		menulabel[PlayerPopupMenu.ID_GM_KICK] = new MenuLabel("kick", "$gm.menu.item.kick", 0x99ccccff, "$gm.menu.confirm.kick", false);
		menulabel[PlayerPopupMenu.ID_GM_RESTRICT] = new MenuLabel("black", "$gm.menu.item.restrict", 0x99ccccff, null, false);
		menulabel[PlayerPopupMenu.ID_GM_RESETITEMS] = new MenuLabel("master", "$gm.menu.item.resetitems", 0x99ccccff, null, false);
		menulabel[PlayerPopupMenu.ID_GM_SETSKILL] = new MenuLabel("master", "$gm.menu.item.setskill", 0x99ccccff, null, false);
		
	}
	
	/**
	 * One instance per setTarget call. It collects ids through addMenu and addSubMenu, builds
	 * MenuItems in finishMenu, and handles keyboard navigation and the final action event.
	 */
	class Popup extends Window {
		TextFigure nametext = new TextFigure();
		protected int menucount;
		/**
		 * Top-level ids in insertion order; num is the next free index and the count used
		 * everywhere else.
		 */
		int[] items = new int[MENU_MAX];
		/**
		 * Maps a parent id to its child ids; finishMenu only reads entries whose parent is in
		 * items.
		 */
		Inttable submenu = new Inttable();
		int num;
		
		MenuItem[] mi = new MenuItem[MENU_MAX];
		/**
		 * Item under the pointer or keyboard focus, or null; arrow keys start from the def items
		 * when it is null.
		 */
		MenuItem focusedItem;
		
		/**
		 * Targets for the first arrow press when nothing has focus, set per item count in
		 * setupPositionalRelation.
		 */
		MenuItem defUpperItem, defLowerItem, defLeftItem, defRightItem;
		

		/**
		 * Registers itself as both normal and modal mouse listener, so presses reaching the window
		 * through either path close it.
		 */
		public Popup() {
			super();
		
			setModal(true);
			addMouseListener(this);
			addModalMouseListener(this);
			addKeyListener(this);
						
			opensid = 1007;
			closesid = -1;
		}
		
		/**
		 * Silently skips ids filtered by checkInvalidForGM, so num counts only entries that will
		 * be shown.
		 */
		protected void addMenu(int id, UserInfo info) {
			if (checkInvalidForGM(id, info)) return;
			items[num++] = id;
		}
		
		/**
		 * Grows the child array by one copy per call to keep insertion order. For example, CHAT
		 * then MAIL under ID_COMMUNICATE gives {CHAT, MAIL}.
		 */
		void addSubMenu(int parentId, int id, UserInfo info) {
			if (checkInvalidForGM(id, info)) return;
			
			int[] ids = (int[])submenu.get(parentId);
			// The first child for a parent creates a one-element array.
			if (ids == null) ids = new int[]{id};
			else {
				int[] old = ids;
				ids = new int[ids.length + 1];
				System.arraycopy(old, 0, ids, 0, old.length);
				ids[old.length] = id;
			}
			submenu.put(parentId, ids);			
		}
	
		// blacklist and kick are not offered against GMs and GM assistants
		private boolean checkInvalidForGM(int id, UserInfo info) {
			// A null target is never filtered, so every item stays.
			if (info == null) return false;
			if (!info.isGM() && !info.isGMAssistant()) return false;
			
			for (int i = 0; i < gmInvalid.length; i++)
				if (id == gmInvalid[i]) return true;
				
			return false;
		}
		
		protected void addSeparator() {
		}
		
		protected void finishMenu() {
			// The panel name encodes the slot count with a floor of two. For example, five items
			// load "e:p5", while zero or one item loads "e:p2".
			ContainerData cd = srt.getLibrary().getPanel("e:p" + Math.max(2, num));
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();
		
			// Slots are named "i0" to "i" + (num-1) in the panel; each item's container also gets
			// this window as action listener, which routes posted events to actionPerformed.
			for (int i = 0; i < num; i++) {
				MenuItem mi = new MenuItem(this, items[i]);
				// Null when the item has no children, which later makes select skip the submenu
				// path.
				mi.submenu = (int[])submenu.get(items[i]);
				
				Container cnt = (Container)findNamedComponent("i" + i, this);
				mi.setContainer(cnt);
				cnt.addActionListener(this);
				this.mi[i] = mi;
			}
			
			setupPositionalRelation();
			
		}
		
		/**
		 * Each row of the table gives one item's upper, lower, left and right neighbours for arrow
		 * keys, matching the panel layout for that count. Counts outside 2 to 8 set nothing. Arrow
		 * keys then find no neighbour, and a focused item just loses focus.
		 */
		void setupPositionalRelation() {
			switch (num) {
			default: break;
			// With two items, up and down keep focus in place, while left and right pick item 0 or
			// item 1.
			case 2:
				setFirstSelectItem(mi[0], mi[1], mi[0], mi[1]);
				
				mi[0].setPositionalRelation(mi[0], mi[0], mi[0], mi[1]);
				mi[1].setPositionalRelation(mi[1], mi[1], mi[0], mi[1]);
				break;
			case 3:
				setFirstSelectItem(mi[0], mi[2], mi[0], mi[1]);
				
				mi[0].setPositionalRelation(mi[0], mi[2], mi[0], mi[1]);
				mi[1].setPositionalRelation(mi[1], mi[2], mi[0], mi[1]);
				mi[2].setPositionalRelation(mi[0], mi[2], mi[0], mi[1]);
				break;
			case 4:
				setFirstSelectItem(mi[0], mi[3], mi[1], mi[2]);
				
				mi[0].setPositionalRelation(mi[0], mi[3], mi[1], mi[2]);
				mi[1].setPositionalRelation(mi[0], mi[3], mi[1], mi[2]);
				mi[2].setPositionalRelation(mi[0], mi[3], mi[1], mi[2]);
				mi[3].setPositionalRelation(mi[0], mi[3], mi[1], mi[2]);
				break;
			case 5:
				setFirstSelectItem(mi[0], mi[4], mi[2], mi[3]);
				
				mi[0].setPositionalRelation(mi[0], mi[4], mi[2], mi[1]);
				mi[1].setPositionalRelation(mi[1], mi[4], mi[0], mi[3]);
				mi[2].setPositionalRelation(mi[0], mi[4], mi[2], mi[3]);
				mi[3].setPositionalRelation(mi[1], mi[4], mi[2], mi[3]);
				mi[4].setPositionalRelation(mi[0], mi[4], mi[2], mi[3]);
				break;
			case 6:
				setFirstSelectItem(mi[0], mi[5], mi[1], mi[2]);
				
				mi[0].setPositionalRelation(mi[0], mi[5], mi[1], mi[2]);
				mi[1].setPositionalRelation(mi[0], mi[3], mi[1], mi[2]);
				mi[2].setPositionalRelation(mi[0], mi[4], mi[1], mi[2]);
				mi[3].setPositionalRelation(mi[1], mi[5], mi[3], mi[4]);
				mi[4].setPositionalRelation(mi[2], mi[5], mi[3], mi[4]);
				mi[5].setPositionalRelation(mi[0], mi[5], mi[3], mi[4]);
				break;
			case 7:
				setFirstSelectItem(mi[0], mi[6], mi[2], mi[3]);
				
				mi[0].setPositionalRelation(mi[1], mi[6], mi[2], mi[1]);
				mi[1].setPositionalRelation(mi[0], mi[6], mi[0], mi[3]);
				mi[2].setPositionalRelation(mi[0], mi[4], mi[2], mi[3]);
				mi[3].setPositionalRelation(mi[1], mi[5], mi[2], mi[3]);
				mi[4].setPositionalRelation(mi[2], mi[6], mi[2], mi[5]);
				mi[5].setPositionalRelation(mi[3], mi[6], mi[4], mi[3]);
				mi[6].setPositionalRelation(mi[0], mi[6], mi[4], mi[5]);
				break;
			case 8:
				setFirstSelectItem(mi[0], mi[7], mi[3], mi[4]);
				
				mi[0].setPositionalRelation(mi[0], mi[7], mi[1], mi[2]);
				mi[1].setPositionalRelation(mi[0], mi[5], mi[3], mi[2]);
				mi[2].setPositionalRelation(mi[0], mi[6], mi[1], mi[4]);
				mi[3].setPositionalRelation(mi[1], mi[5], mi[3], mi[4]);
				mi[4].setPositionalRelation(mi[2], mi[6], mi[3], mi[4]);
				mi[5].setPositionalRelation(mi[1], mi[7], mi[3], mi[6]);
				mi[6].setPositionalRelation(mi[2], mi[7], mi[5], mi[4]);
				mi[7].setPositionalRelation(mi[0], mi[7], mi[5], mi[6]);
				break;
			}
			
		}
		
	    /**
	     * Read only by processKeyEvent when no item has focus.
	     */
	    public void setFirstSelectItem(MenuItem upper, MenuItem lower, MenuItem left, MenuItem right) {
	    		this.defUpperItem = upper;
	    		this.defLowerItem = lower;
	    		this.defLeftItem = left;
	    		this.defRightItem = right;
	    }
	    
	    public void setChatTextField(){}
		
		@Override
		public void updateLayout() {
		}
		
		
		/**
		 * Runs the panel's "show" script before handing the window to the container entry.
		 */
		public void show(float x, float y, Container root, Container.Entry entry) {
			
			setVisible(true);
			setPosition(x, y);
			
			performMethod("show");
			
			super.show(root, entry);
		}
        
		/**
		 * Waits for the "hide" script to finish before clearing selectid and disabling the window,
		 * so no later action changes the result.
		 */
		void hide() {
	        playSound(1023);
	        performMethodAndWait("hide");
	        selectid = -1;
	        setEnabled(false);
		}
        
		/**
		 * Cleared by MenuItem.select so that the fade effects stop once a choice is being made.
		 */
		boolean fadeon = true;
		
		/**
		 * Fades every other item that is not already faded; the fadeout flag prevents sending
		 * "fadeout" twice.
		 */
		void enter(MenuItem item) {
			focusedItem = item;
			if (!fadeon) return;
			for (int i = 0; i < num; i++) {
				if (mi[i] == item) continue;
				if (mi[i].fadeout) continue;
				mi[i].cnt.performMethod("fadeout");
				mi[i].fadeout = true;
			}
		}
		
		/**
		 * Reverses enter by fading back in only the items that are currently faded.
		 */
		void exit(MenuItem item) {
			focusedItem = null;
			if (!fadeon) return;
			for (int i = 0; i < num; i++) {
				if (mi[i] == item) continue;
				if (!mi[i].fadeout) continue;
				mi[i].cnt.performMethod("fadein");
				mi[i].fadeout = false;
			}
		}
        
		/**
		 * Any press handled by the window itself closes the menu without a choice; the manager
		 * check skips windows no longer attached.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			if (getKWTManager() == null) return;
			e.consume();
			hide();
		}

		@Override
		public void mousePressedModal(MouseEvent e) {
			if (getKWTManager() == null) return;
			e.consume();
			hide();
		}
		
		@Override
		protected boolean processKeyEvent(KeyEvent e) {
			// 401: key pressed
			if (e.getID() == 401) {
				// Enter selects the focused item with zero modifiers; escape hides without a
				// choice.
				int key = e.getKeyCode();
				switch (key) {
					case 10: // enter
						if (focusedItem != null)
							focusedItem.select(0, 0, 0);
						break;
					case 27: // escape
						hide();
						break;
					case 37: // left
					case 38: // up
					case 39: // right
					case 40: // down
						// Arrow keys move focus to the stored neighbour, or to the default item
						// when nothing is focused; the event is still passed to the superclass
						// afterwards.
						MenuItem nextItem = null;
						switch (key) {
							default:break;
							case 38: 
								nextItem = (focusedItem != null) ? focusedItem.getUpperItem() : defUpperItem; 
								break; 
							case 40: 
								nextItem = (focusedItem != null) ? focusedItem.getLowerItem() : defLowerItem; 
								break; 
							case 37: 
								nextItem = (focusedItem != null) ? focusedItem.getLeftItem() : defLeftItem; 
								break; 
							case 39: 
								nextItem = (focusedItem != null) ? focusedItem.getRightItem() : defRightItem; 
								break; 
						}
						// Nothing changes when the neighbour is the current item, as with up and
						// down in a two-item menu.
						if(focusedItem != nextItem) {
							if(focusedItem != null) focusedItem.exit();
							if(nextItem != null) nextItem.enter();
						}
						break;
				}
			}
			return super.processKeyEvent(e);
		}
		
		MenuItem getFocusedItem() {
			return focusedItem;
		}
		
		/**
		 * Records the item's id directly and ends the window, without going through a posted
		 * event.
		 */
		void select(MenuItem item) {
			selectid = item.id;
			end();
		}
		
		/**
		 * Only events whose argument is a Number count as selections. These are the events posted
		 * by MenuItem.select and showSubMenu on item containers this window listens to.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getArgument() instanceof Number) {
				selectid = ((Number)e.getArgument()).intValue();
				e.consume();
				performMethodAndWait("hide");
			}
		}		
		

		/**
		 * On a change from disabled to enabled with default selection on, focus moves to the first
		 * item; hide disables the window, so this can run again when it is re-enabled.
		 */
		@Override
		public void setEnabled(boolean b) {
			if (!isEnabled() && b
			&& selectDefItem && mi[0] != null) {
				if (focusedItem != null)
					focusedItem.exit();
				mi[0].enter();
			}
			super.setEnabled(b);
		}

		/**
		 * Reports one point per built item, taken at offset 16,16 inside the item and transformed
		 * to global coordinates.
		 */
		@Override
		protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) {
			for (int i = 0; i < mi.length; i++) {
				if (mi[i] == null) continue;
				
				Vector2D v = Vector2DPool.get();
				v.set(16, 16).transform(mi[i].cnt.getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : " + v + ", PlayerPopupMenu$Popup");
				result.add(v);
			}
			super.getControlComponents(result, cclip, tmpm);
		}
	}
	
	/**
	 * Binds one top-level id to its panel slot. It handles the mouse for that slot and holds the
	 * arrow-key neighbours set by setupPositionalRelation.
	 */
	public class MenuItem extends MouseAdaptor {
		Popup pp;
		Container cnt;
		int id;
		MenuLabel ml;
		boolean fadeout;
		int[] submenu;
		
		MenuItem upperItem, lowerItem, leftItem, rightItem;
		
		/**
		 * ml is null for an id without a table entry, and setMenuLabel would then fail.
		 */
		MenuItem(Popup pp, int id) {
			this.pp = pp;
			this.id = id;
			ml = menulabel[id];
		}
		
		/**
		 * Must be called once before use: it attaches the listener and draws the label.
		 */
		public void setContainer(Container cnt) {
			this.cnt = cnt;
			this.cnt.addMouseListener(this);
			this.cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));

			setMenuLabel(ml);
		}
		
		/**
		 * Also called by SubMenu.enter, so a focused submenu entry temporarily shows its own icon
		 * and label on the parent item.
		 */
		void setMenuLabel(MenuLabel ml) {
			cnt.findFigure("x1").setVisible(ml.x);
			cnt.findFigure("x2").setVisible(ml.x);
			cnt.setImage("i1", "e:a_" + ml.icon);
			cnt.setImage("i2", "e:b_" + ml.icon);
			cnt.setText("label", ml.label);
		}
		
		public int getID() { return id; }
		
		public UserInfo getUserInfo() { return targetinfo; }
		
		/**
		 * Set by the first select so that further presses or Enter on this item are ignored.
		 */
		boolean end = false;
		
		/**
		 * Selects only when the press lands inside the item's container.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			int x = e.getX(), y = e.getY();
			e.consume();
			
			if (!end && cnt.contains(x, y)) {
				select(x, y, e.getModifiers());				
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			
			if (cnt.getKWTManager() == null) return;
			
			// If some other component is being dragged, this container requests the drag before
			// taking focus.
			Component c = cnt.getKWTManager().getDraggingComponent();
			if (c != null && c != cnt) cnt.requestDrag();
			
			enter();
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			exit();
		}
		
		/**
		 * Takes one of three paths. Items with children open a SubMenuList. Items with a confirm
		 * key ask first. All others blink and post an event carrying the id, which
		 * Popup.actionPerformed turns into selectid.
		 */
		public void select(float x, float y, int modifiers) {
			if (end) return;
			end = true;
			// Freezes the fade state so the other items stay as they are while the choice plays
			// out.
			popup.fadeon = false;
			if (submenu != null) {
				showSubMenu();
			} else if (ml.confirm != null) {
				KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/smallpopup2.kwt");
				AmpedPopupWindow p = new AmpedPopupWindow(s);
				Vector2D v0 = cnt.getKWTManager().getCursorPos(new Vector2D());
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				p.setMotion(v0, p.clipPosition(
						cnt.getGlobalPosition(x, y).add((int)(p.bnd.w * 0.5f), 16),
						v));
				p.setText("text", ml.confirm);
				p.show(cnt.getKWTManager());
				// Only a "yes" action posts the id; any other answer closes the popup with no
				// selection.
				if (p.getActionName().equals("yes")) {
					cnt.playSound(1004);
					cnt.performMethodAndWait("blink");
					ActionEvent ae = new ActionEvent(33024, modifiers);
					ae.setSource(cnt);
					ae.setArgument(new Integer(id));
					KWTManager.getEventQueue().postEvent(ae);
				} else {
					popup.playSound(1023);
					popup.performMethodAndWait("hide");
				}
			} else {
				cnt.playSound(1004);
		        cnt.performMethodAndWait("blink");
				ActionEvent ae = new ActionEvent(33024, modifiers);
				ae.setSource(cnt);
				ae.setArgument(new Integer(id));
				KWTManager.getEventQueue().postEvent(ae);
			}
		}
		
		/**
		 * Takes focus away from the previously focused item first, so only one item is focused at
		 * a time. It then moves this container to the last entry slot of its parent.
		 */
		public void enter() {
			if (popup.getFocusedItem() == this) return;

			if (popup.getFocusedItem() != null)
				popup.getFocusedItem().exit();
			
			// bring the focused item to the front
			synchronized(KWTManager.PAINT_LOCK) {
				Container p = cnt.getParent();
				p.changeEntryAt(p.indexOf(cnt.getEntry()), p.getEntryCount() - 1);			
			}
			cnt.playSound(1002);
            cnt.performMethod("entered");
            
			popup.enter(this);
		}
		
		/**
		 * Does nothing unless this item holds focus, so stray exit events from the mouse cannot
		 * fade items back in.
		 */
		public void exit() {
			if (popup.getFocusedItem() != this) return;
			cnt.performMethod("exited");
            
			popup.exit(this);
		}
		
		/**
		 * Opens the list just below the item's centre, 18 units down. If the list returns an id,
		 * it is posted like a direct choice; otherwise the popup hides.
		 */
		public void showSubMenu() {
			Vector2D v = cnt.getGlobalPosition(new Vector2D(cnt.bnd.w * 0.5f, cnt.bnd.h * 0.5f));
			SubMenuList sml = new SubMenuList(this, submenu);
			// Here x is the list's centre and y is its top edge, so only the width is halved when
			// clamping. For example, an item centre at y 560 with list height 60 on a 600-high
			// screen moves y to 540.
			float x = v.x, 
				y = v.y + 18, 
				w = sml.bnd.w * 0.5f, 
				h = sml.bnd.h,
				cw = LookAndFeel.getLAF().getSizeDimension().x, 
				ch = LookAndFeel.getLAF().getSizeDimension().y;
			if (x - w < 0.0f) x = w;
			if (y < 0.0f) y = h;
			if (x + w > cw) x = cw - w;
			if (y + h > ch) y = ch - h;
			sml.show((int)x, (int)y, cnt.getKWTManager());
			// The choice is read from selected as soon as show returns; it stays -1 when the list
			// was dismissed or the confirmation refused.
			if (sml.selected >= 0) {
				ActionEvent ae = new ActionEvent(33024, 0);
				ae.setSource(cnt);
				ae.setArgument(new Integer(sml.selected));
				KWTManager.getEventQueue().postEvent(ae);			
			} else {
				popup.playSound(1023);
				popup.performMethodAndWait("hide");
			}
		}
		
	    /**
	     * Any of the four may be the item itself, which makes that arrow key leave focus
	     * unchanged.
	     */
	    public void setPositionalRelation(MenuItem upper, MenuItem lower, MenuItem left, MenuItem right){
	    		this.upperItem = upper;
	    		this.lowerItem = lower;
	    		this.leftItem = left;
	    		this.rightItem = right;
	    }
	    
        public MenuItem getUpperItem() {
        		return upperItem;
        }
        public MenuItem getLowerItem() {
        		return lowerItem;
        }
        public MenuItem getLeftItem() {
    			return leftItem;
        }
        public MenuItem getRightItem() {
        		return rightItem;
        }
        
	}
	
	/**
	 * Modal list of one parent's child ids. It records the chosen child in selected for
	 * MenuItem.showSubMenu to read.
	 */
	class SubMenuList extends Window {
		MenuItem mi;
		SubMenu[] m;
		int selected = -1;
		int focusedIndex = -1;
		
		/**
		 * Loads the panel "e:m" plus the child count with a floor of one, fills slots "m0", "m1"
		 * and so on, and first tints every row with the parent label's colour.
		 */
		SubMenuList(MenuItem pmi, int[] ids) {
			setModal(true);
			
			mi = pmi;
			
			ContainerData cd = srt.getLibrary().getPanel("e:m" + Math.max(1, ids.length));
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();
		
			m = new SubMenu[ids.length];
			
			for (int i = 0; i < ids.length; i++) {
				SubMenu m = new SubMenu(this, ids[i]);

				Container cnt = (Container)findNamedComponent("m" + i, this);
				cnt.setColor("back", pmi.ml.color);
				m.setContainer(cnt);
				this.m[i] = m;
			}
			addModalMouseListener(this);
		}
		
		/**
		 * Focuses the first entry on opening when default selection is on, which also puts that
		 * entry's label on the parent item.
		 */
		public void show(float x, float y, KWTManager manager) {
			setVisible(true);
			setPosition(x, y);
			
			playSound(1022);
			
			performMethod("show");
			
			if (selectDefItem && m[0] != null)
				m[0].enter();
				
			super.show(manager);
		}
		
		/**
		 * A modal press closes the list, clears selectid and leaves selected at -1, so showSubMenu
		 * takes its hide path.
		 */
		@Override
		public void mousePressedModal(MouseEvent e) {
			if (getKWTManager() == null) return;
			e.consume();
		    performMethodAndWait("hide");
		    selectid = -1;
		    setEnabled(false);
		}
		
		@Override
		protected boolean processKeyEvent(KeyEvent e) {
			// 401: key pressed
			if (e.getID() == 401) {
				// Enter selects the focused entry and closes the list; escape closes with selected
				// unchanged.
				int key = e.getKeyCode();
				switch (key) {
				case 10: // enter
					if (focusedIndex != -1) {
						m[focusedIndex].select(0, 0);
						end();
					}
					break;
				case 27: // escape
					end();
					break;
				// With nothing focused, up jumps to the first entry and down to the last, but only
				// when there are at least two entries; at either end the key does nothing.
				case 38: // up
					if (focusedIndex != -1) {
						if (focusedIndex != 0)
							m[focusedIndex - 1].enter();
					} else if (m != null && m.length > 1) {
						m[0].enter();
					}
					break;
				case 40: // down
					if (focusedIndex != -1) {
						if (focusedIndex < m.length - 1)
							m[focusedIndex + 1].enter();
					} else if (m != null && m.length > 1) {
						m[m.length - 1].enter();
					}
					break;
				
				}
			}			
			
			return super.processKeyEvent(e);
		}
		
		public SubMenu getFocusedMenu() {
			return (focusedIndex != -1) ? m[focusedIndex] : null;
		}
		
		/**
		 * Stores the entry's index, or -1 when menu is null or not in this list.
		 */
		public void setFocusedMenu(SubMenu menu) {
			focusedIndex = -1;
			for (int i = 0; i < m.length; i++) {
				if (m[i] == menu) {
					focusedIndex = i;
					break;
				}
			}
		}
		
		@Override
		protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) {
			for (int i = 0; i < m.length; i++) {
				if (m[i] == null) continue;
				
				Vector2D v = Vector2DPool.get();
				v.set(0, 0).transform(m[i].cnt.getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : " + v + ", PlayerPopupMenu$SubMenuList");
				result.add(v);
			}
			super.getControlComponents(result, cclip, tmpm);
		}
	}
	
	/**
	 * One child entry of a SubMenuList; choosing it sets the list's selected field.
	 */
	class SubMenu extends MouseAdaptor {
		SubMenuList list;
		int id;
		Container cnt;
		MenuLabel ml;
		boolean end;
		
		/**
		 * As with MenuItem, the id needs a label entry in the table.
		 */
		SubMenu(SubMenuList list, int id) {
			this.list = list;
			this.id = id;
			this.ml = menulabel[id];
		}
		
		void setContainer(Container cnt) {
			this.cnt = cnt;
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			cnt.addMouseListener(this);
			
			cnt.setText("label", ml.label);
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			enter();
		}
		@Override
		public void mouseExited(MouseEvent e) {
			exit();
		}
		
		/**
		 * Any press on an entry closes the list, even outside its container; selected is set only
		 * when select succeeds first.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			int x = e.getX(), y = e.getY();
			e.consume();
			
			if (!end && cnt.contains(x, y)) {
				select(x, y);
			}
			
			list.end();
		}
		
		/**
		 * Clears the previously focused entry so only one is focused at a time. It then plays the
		 * entry's animation forward and repaints the parent and every row with this entry's label
		 * and colour.
		 */
		public void enter() {
			if (list.getFocusedMenu() == this) return;

			if (list.getFocusedMenu() != null)
				list.getFocusedMenu().exit();
			
			list.setFocusedMenu(this);
			synchronized(KWTManager.PAINT_LOCK) {
				cnt.play(0, 1, 30, 1);
				
				// show the focused entry on the parent item and tint the list with its color
				list.mi.setMenuLabel(ml);
				for (int i = 0; i < list.m.length; i++)
					list.m[i].cnt.setColor("back", ml.color);
			}
		}
		/**
		 * Does nothing unless this entry holds focus; it plays the animation in reverse and does
		 * not restore the parent's label.
		 */
		public void exit() {
			if (list.getFocusedMenu() != this) return;
			
			list.setFocusedMenu(null);
			synchronized(KWTManager.PAINT_LOCK) {
				cnt.play(1, 0, 30, 1);
			}
		}
		
		
		/**
		 * A confirm key opens the same dialog as MenuItem.select. A refusal leaves selected at -1,
		 * and end stays set so this entry cannot be chosen again.
		 */
		public void select(float x, float y) {
			if (end) return;
			end = true;
			if (ml.confirm != null) {
				KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/smallpopup2.kwt");
				AmpedPopupWindow p = new AmpedPopupWindow(s);
				Vector2D v0 = cnt.getKWTManager().getCursorPos(new Vector2D());
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				p.setMotion(v0, p.clipPosition(
						cnt.getGlobalPosition(x, y).add((int)(p.bnd.w * 0.5f), 16),
						v));
				p.setText("text", ml.confirm);
				p.show(cnt.getKWTManager());
				if (p.getActionName().equals("yes")) {
					cnt.playSound(1004);
					cnt.performMethodAndWait("blink");
					list.selected = id;
				}								
			} else {
				cnt.playSound(1004);
		        cnt.performMethodAndWait("blink");
		        list.selected = id;
			}
		}
	}
}
