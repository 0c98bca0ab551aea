/*
 * Shows up to four stacked, clickable notices for incoming friend, trade, guild and party
 * requests, room invitations and quest prompts. addAcceptMenu resolves the sender from the player
 * list and creates a UserMenu, dropping duplicates and anything beyond the limit; each UserMenu
 * picks its panel and expiry time from its menu id. updateFrame hides and removes expired notices,
 * and updateMenuLayout restacks the rest downward from the initial position. Clicking a notice
 * either opens the quest tab or room popup at once, or asks for confirmation in a popup and sends
 * the matching accept or reject command before ending the notice.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.RankData;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.ui.StagePanel;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * マネージャが画面に対して持つメニューウィンドウ．
 *
 */
public class AcceptMenuPanel extends Container
{
	//invite select ids
	public static final int ICMD_FRIEND_INVITED = -10;
	public static final int ICMD_TRADE_INVITED = -11;
	public static final int ICMD_GUILD_INVITED = -12;
	public static final int ICMD_PARTY_INVITED = -13;
	public static final int ICMD_PARTY_APPLY = -14;
	public static final int ICMD_PARTY_CALL = -15;
	public static final int ICMD_ROOM_INVITED = -20;
	public static final int ICMD_TROOM_INVITED = -21;
	public static final int ICMD_MROOM_INVITED = -22;
	public static final int ICMD_SHOW_QUEST = -30;
	public static final int ICMD_SHOW_HASQUEST = -31;
	
	/**
	 * 付加アナウンス対象のゲームタイプ 
	 */
	public int gameRoomType = -1;
	/*
	 * メニュー最大同時個数
	 */
	static final int MENU_MAX = 4;
	
	KWTStruct srt;
	
	/**
	 * The first count slots hold live menus in display order; removeMenu shifts later entries down
	 * and nulls the freed tail slot.
	 */
	private UserMenu[] menu;
	private int count;
	private Vector2D pos = new Vector2D();
	//setup parms
	private float initx = 0.0f;
	private float inity = 100.0f;
	/**
	 * Height of the most recently created menu, used as the spacing between all stacked menus.
	 */
	private float structheight;

	public AcceptMenuPanel()
	{
		super();
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/acceptmenu2.kwt");
		menu = new UserMenu[MENU_MAX];
		count = 0;
		//set position option
		int size = LookAndFeel.getLAF().getSize();
		// Size 0 starts at y 90 and size 1 at y 140; any other size keeps the default position of
		// 0, 100.
		switch ( size )
		{
			case 0:
				initMenuPosition( 0.0f , 90.0f );
				break;
			case 1:
				initMenuPosition( 0.0f , 140.0f );
				break;
		}
	}

	public void updateFrame()
	{
		super.updateFrame();
		// count is re-read on each pass, since removal lowers it.
		for(int i=0; i<count; i++)
		{
			//check time-out
			if (menu[i] != null
					&& menu[i].hideTime < ServerTime.getTime())
			{
				//timeout process
				menu[i].performMethod( "hide" );
				//remove from list
				removeMenu(menu[i]);
				updateMenuLayout();
				// removeMenu shifted the next entry into slot i, so i is stepped back to check
				// that entry too.
				i--;
			}
		}
	}

	public void addAcceptMenu(int id, Object obj)
	{
		// The sound plays for every call, even when no menu ends up being created.
		playSound(1018);
		switch(id)
		{
		case ICMD_FRIEND_INVITED:
		case ICMD_TRADE_INVITED:
		case ICMD_GUILD_INVITED:
		case ICMD_PARTY_INVITED:
		case ICMD_PARTY_APPLY:
			// A non-Integer argument is silently ignored for these ids.
			if (obj instanceof Integer) {
				int entryid = (Integer) obj;
				UserInfo info = getUserInfo(entryid);
				if (info != null)
				{
					createMenu(id, entryid, info);
				}
			}
			break;
		case ICMD_PARTY_CALL:
			{
				// obj is an argument list: index 0 is the sender's entry id and index 1 the room
				// info kept on the menu for the later accept call.
				int eid = RaldelinUtil.argi(obj, 0);
				UserInfo info = getUserInfo(eid);
				if (info != null)
				{
					UserMenu m = createMenu(id, eid, info);
					if ( m != null )
						m.roominfo = RaldelinUtil.argv( obj, 1 );
				}
			}
			break;
		case ICMD_ROOM_INVITED:
		{
			int eid = RaldelinUtil.argi(obj, 0);
			GameRoomInfo gri = (GameRoomInfo) RaldelinUtil.argv(obj, 1);
			// gameRoomType is updated even when the sender is not found; these menus keep the
			// GameRoomInfo rather than a UserInfo.
			gameRoomType = gri.gametype;
			UserInfo info = getUserInfo(eid);
			if (info != null)
			{
				createMenu(id, eid, gri);
			}
		}
		break;
		case ICMD_TROOM_INVITED:
		case ICMD_MROOM_INVITED:
		{
			int eid = RaldelinUtil.argi(obj, 0);
			GameRoomInfo gri = (GameRoomInfo) RaldelinUtil.argv(obj, 1);
			gameRoomType = gri.gametype;
			UserInfo info = getUserInfo(eid);
			if (info != null)
			{
				// Index 2 is the kind number that selects the announcement text.
				createMenu(id, eid, gri, RaldelinUtil.argi( obj, 2 ) );
			}
		}
		break;
		case ICMD_SHOW_QUEST:
		{
			createMenu(id);
		}
		break;
		case ICMD_SHOW_HASQUEST:
		{
			createMenu(id);
		}
		break;
		}
	}
	
	public void clearMenus()
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		for(int l=0; l<count; l++)
		{
			// Every menu except the draft-room ones reports the entry id with 1 through
			// non_replyable, including quest menus whose entry id is 0; clear then removes the
			// child figures.
			if( menu[l].menuid != ICMD_TROOM_INVITED 
					&& menu[l].menuid != ICMD_MROOM_INVITED )
			{
				amped.onewayCommand( null ,
						"non_replyable", new int[] {menu[l].entryid, 1} );
			}
			menu[l] = null;
		}
		count = 0;
		clear();
	}
	
	/**
	 * Ends every menu with the given menu id.
	 *
	 * @param mid menu id
	 */
	public void clearMenus( int mid )
	{
		// backwards, since endMenu shifts the remaining entries down
		for(int l=count - 1; l>=0; l--)
		{
			if ( menu[l].menuid == mid )
			{
				menu[l].endMenu();
			}
		}
	}

	private UserInfo getUserInfo(int entryid)
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		// Linear search over the current player list; returns null when the sender is no longer
		// listed, and the notice is then not shown.
		UserInfo[] ui = amped.getPlayerList().toArray();
		for(int i=0; i<ui.length; i++)
		{
			if (ui[i].entryid == entryid)
			{
				return ui[i];
			}
		}
		return null;
	}

	private void initMenuPosition(float x, float y)
	{
		this.initx = x;
		this.inity = y;
	}

	private UserMenu createMenu(int id, int entryid, Object info)
	{
		// Beyond four menus, or for a repeat of the same id and sender, nothing is created and
		// null is returned; a trade invite from entry 7 is still added while a friend invite from
		// entry 7 is shown.
		if (count >= MENU_MAX)
		{
			System.out.println("MAX EVENT!! NO CREATE MENU");
			return null;
		}
		for(int i=0; i<count; i++)
		{
			if (menu[i].menuid == id
					&& menu[i].entryid == entryid)
			{
				//same
				return null;
			}
		}
		//create menu
		UserMenu m = new UserMenu(id, entryid, info);
		structheight = m.bnd.h;
		pos.y += m.bnd.h;
		add(m);
		m.performMethod("show");
		// New menus go at the end, so the newest appears lowest in the stack.
		menu[count] = m;
		count++;
		//layout
		updateMenuLayout();
		return m;
	}

	private UserMenu createMenu(int id, int entryid, Object info,
								int kind)
	{
		UserMenu m = createMenu(id, entryid, info);
		if (m != null)
		{
			// The message figure gets the announcement key plus kind, so kind 2 for a draft-room
			// invite gives "$menu.gat.announce2".
			RichTextFigure message = (RichTextFigure) findNamedFigure("message", m);
			if (id == ICMD_TROOM_INVITED)
			{
				message.setText("$menu.gat.announce" + kind);
				if (info instanceof GameRoomInfo)
				{
					GameRoomInfo i = (GameRoomInfo)info;
					
					TextFigure roomname = (TextFigure) findNamedFigure("roomname", m);
					ImageFigure roomgrade = (ImageFigure) findNamedFigure("roomgrade", m);
					TextFigure num = (TextFigure) findNamedFigure("num", m);
					ImageFigure lock = (ImageFigure) findNamedFigure("lock", m);
					
					roomname.setText(i.name);
					RankData.RankGroup g = GameSetting.getSetting().rank.getRankGroup(i.grade);
					roomgrade.setTexture( g.getIconTex() );
					// A formula-grade room leaves one member out of the count, so 5 members with
					// maxnum 8 shows "4/8".
					int n = i.members.length - (i.isFormulaGrade() ? 1 : 0);
					num.setText(n+"/"+i.maxnum);
					lock.setVisible(i.pwdhash != 0);
					
				}
			}
			else
			{
				message.setText("$menu.megaforce.announce" + kind);
			}
		}
		return m;
	}

	private UserMenu createMenu(int id)
	{
		if (count >= MENU_MAX)
		{
			System.out.println("MAX EVENT!! NO CREATE MENU");
			return null;
		}
		for(int i=0; i<count; i++)
		{
			// Quest menus have entry id 0, so duplicates are detected by menu id alone.
			if (menu[i].menuid == id)
			{
				//same
				return null;
			}
		}
		//create menu
		UserMenu m = new UserMenu(id, 0, null);
		structheight = m.bnd.h;
		pos.y += m.bnd.h;
		add(m);
		m.performMethod("show");
		menu[count] = m;
		count++;
		//layout
		updateMenuLayout();
		return m;
	}
	
	private void removeMenu(UserMenu m)
	{
		// MENU_MAX serves as the not-found marker; searching and shifting happen under the paint
		// lock so painting never sees a half-shifted array.
		int index=MENU_MAX;
		synchronized(KWTManager.PAINT_LOCK)
		{

			for(int i=0; i<count; i++)
			{
				if (menu[i] == m)
				{
					index = i;
					break;
				}
			}
			if (index == MENU_MAX)
			{
				//not found
				return;
			}
			//shiftdown
			for(int i=index; i<MENU_MAX - 1; i++)
			{
				menu[i] = menu[i+1];
			}
			menu[MENU_MAX - 1] = null;
			count--;
		}
	}

	public void updateMenuLayout()
	{
		// Positions restart at the initial point on each call; with inity 90 and structheight 50
		// the menus sit at y 90, 140 and 190.
		pos.set(initx, inity);
		for(int i=0; i<count; i++)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				menu[i].setPosition(pos.x, pos.y);
				pos.y += structheight;
			}
		}
		//final repaint
		repaint();
	}

	class UserMenu extends Container
	{
		int menuid;
		int entryid;
		Object info;
		
		/**
		 * 付加情報
		 */
		Object roominfo;

		/**
		 * Starts at the creation server time; the constructor adds 30 seconds for most ids, 15 for
		 * game rooms and 10 for draft rooms, and updateFrame removes the menu once this passes.
		 */
		long hideTime = ServerTime.getTime();

		public UserMenu(int mid, int eid, Object i)
		{
			super();
			ContainerData cd = null;
			switch( mid )
			{
				case ICMD_FRIEND_INVITED:
					cd = srt.getLibrary().getPanel("e:friend");
					hideTime += 30 * 1000;
					break;
				case ICMD_TRADE_INVITED:
					cd = srt.getLibrary().getPanel("e:trade");
					hideTime += 30 * 1000;
					break;
				case ICMD_GUILD_INVITED:
					cd = srt.getLibrary().getPanel("e:guild");
					hideTime += 30 * 1000;
					break;
				case ICMD_PARTY_INVITED:
					cd = srt.getLibrary().getPanel("e:party");
					hideTime += 30 * 1000;
					break;
				case ICMD_PARTY_APPLY:
					cd = srt.getLibrary().getPanel("e:party");
					hideTime += 30 * 1000;
					break;
				case ICMD_PARTY_CALL:
					cd = srt.getLibrary().getPanel("e:party_call");
					hideTime += 30 * 1000;
					break;
				case ICMD_ROOM_INVITED:
					cd = srt.getLibrary().getPanel("e:game");
					hideTime += 15 * 1000;
					break;
				case ICMD_TROOM_INVITED:
					cd = srt.getLibrary().getPanel("e:draft_t");
					hideTime += 10 * 1000;
					break;
				case ICMD_MROOM_INVITED:
					cd = srt.getLibrary().getPanel("e:draft");
					hideTime += 10 * 1000;
					break;
				case ICMD_SHOW_QUEST:
					cd = srt.getLibrary().getPanel("e:quest");
					hideTime += 30 * 1000;
					break;
				case ICMD_SHOW_HASQUEST:
					cd = srt.getLibrary().getPanel("e:hasquest");
					hideTime += 30 * 1000;
					break;
			}
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();
			setMenu(mid);
			setCursor( KWTManager.getLibrary().getCursor("finger") );
			entryid = eid;
			info = i;
			setControlPosOffset( 12 , 12 );
		}

		public boolean isControllerTarget()
		{
			return true;
		}

		private void setMenu(int mid)
		{
			menuid = mid;
		}

		public int getUserEntryID()
		{
			return entryid;
		}

		protected boolean processMouseEvent(MouseEvent e)
		{
			switch (e.getID())
			{
			// Id 501 triggers selection, 506 and 507 run the mouseenter and mouseexit scripts, and
			// every event is consumed before the superclass sees it.
			case 501:
				selected();
				break;
			case 506:
				performMethod("mouseenter");
				break;
			case 507:
				performMethod("mouseexit");
				break;
			}
			e.consume();
			return super.processMouseEvent(e);
		}

		void selected()
		{
			// Quest and room menus end at once and act directly; request menus go through a
			// confirmation popup in doInvite.
			GetAmped2 amped = GetAmped2.getAmped2();
			GameSetting set = GameSetting.getSetting();
			switch ( menuid )
			{
				case ICMD_SHOW_QUEST:
				{
					//selected
					endMenu();
					
					if (amped != null
							&& amped.getStageConnector() != null
							&& amped.getStageConnector().getStagePanel() instanceof StagePanel)
					{
						StagePanel panel = (StagePanel) amped.getStageConnector().getStagePanel();
						boolean qmenu = GameSetting.getSetting().questmenutabenabled;
						// Opens tab 6 when the quest menu tab setting is on, else tab 1; only this
						// case also calls checkAllQuest.
						panel.selectMenu( qmenu ? 6 : 1, true );
						panel.checkAllQuest();
						amped.hasquestdisabled = true;
					}
				}
				break;
				case ICMD_SHOW_HASQUEST:
				{
					//selected
					endMenu();
					if (amped != null
							&& amped.getStageConnector() != null
							&& amped.getStageConnector().getStagePanel() instanceof StagePanel)
					{
						StagePanel panel = (StagePanel) amped.getStageConnector().getStagePanel();
						boolean qmenu = GameSetting.getSetting().questmenutabenabled;
						panel.selectMenu( qmenu ? 6 : 1, true );
						amped.hasquestdisabled = true;
					}
				}
				break;
				case ICMD_TROOM_INVITED:
				case ICMD_MROOM_INVITED:
					{
						//selected
						endMenu();
						amped.showRoomEnterPopup( (GameRoomInfo) info, false );
						break;
					}
				case ICMD_ROOM_INVITED:
				{
					endMenu();
					amped.showRoomEnterPopup( (GameRoomInfo) info, false, true );
					break;
				}
				case ICMD_PARTY_CALL:
				{
					//confirm
					if ( amped != null && !amped.confirmRejectAutomatch( this, 3 ) ) break;
					AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
							getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
					// For request menus info holds the sender's UserInfo, whose name fills the
					// localized confirmation text.
					p.setText("text", String.format(set.getLocalText("$invite.confirm.party_call"), ((UserInfo)info).name) );
					doInvite( p );
					break;
				}
				case ICMD_PARTY_APPLY:
				{
					//confirm
					AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
							getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
					p.setText("text", String.format(set.getLocalText("$invite.confirm.party_apply"), ((UserInfo)info).name) );
					doInvite( p );
					break;
				}
				case ICMD_PARTY_INVITED:
					{
						//confirm
						AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
								getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
						p.setText("text", String.format(set.getLocalText("$invite.confirm.party"), ((UserInfo)info).name) );
						doInvite( p );
						break;
					}
				case ICMD_GUILD_INVITED:
					{
						//confirm
						AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
								getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
						p.setText("text", String.format(set.getLocalText("$invite.confirm.guild"), ((UserInfo)info).name) );
						doInvite( p );
						break;
					}
				case ICMD_TRADE_INVITED:
					{
						//confirm
						AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
								getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
						p.setText("text", String.format(set.getLocalText("$invite.confirm.trade"), ((UserInfo)info).name) );
						doInvite( p );
						break;
					}
				case ICMD_FRIEND_INVITED:
					{
						//confirm
						AmpedPopupWindow p = new AmpedPopupWindow( LookAndFeel.getLAF().
								getKWTStruct("kwtdocs/dlg/smallpopup2.kwt") );
						p.setText("text", String.format(set.getLocalText("$invite.confirm.friend"), ((UserInfo)info).name) );
						doInvite( p );
						break;
					}
			}
		}

		void endMenu()
		{
			//気付きウィンドウを消す
			AcceptMenuPanel.this.removeMenu(this);
			disappear();
			//レイアウト更新
			AcceptMenuPanel.this.updateMenuLayout();
		}

		private void doInvite(AmpedPopupWindow p)
		{
			p.opensid = 1007;
			Vector2D cursorPos = getKWTManager().getCursorPos( new Vector2D() );
			Vector2D screen = LookAndFeel.getLAF().getSizeDimension();
			// The popup moves from the cursor to a point half its width right and a quarter of its
			// height down, clipped to the screen.
			p.setMotion( cursorPos , p.clipPosition(
					new Vector2D(cursorPos).add(
							(int)( p.bnd.w * 0.5f ),
							(int)( p.bnd.h * 0.25f ) ), screen ) );
			p.show(getKWTManager());
			// The chosen action is read as soon as show returns; anything but yes or no leaves the
			// notice in place.
			String s = p.getActionName();
			if (s.equals("yes"))
			{
				//yes
				selectedYes();
			}
			else if (s.equals("no"))
			{
				//no
				selectedNO();
			}
			else
			{
				return;
			}
			endMenu();
		}

		private void selectedYes()
		{
			GetAmped2 amped = GetAmped2.getAmped2();
			GameSetting set = GameSetting.getSetting();
			switch ( menuid )
			{
				case ICMD_PARTY_CALL:
					// The notice ends before the call; the later endMenu in doInvite finds it
					// gone, and removeMenu returns early.
					endMenu();
					try
					{
						amped.partyAcceptCall( roominfo );
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case ICMD_PARTY_APPLY:
					amped.partyAcceptApply( entryid , info );
					break;
				case ICMD_PARTY_INVITED:
					amped.partyAccept(entryid);
					break;
				case ICMD_GUILD_INVITED:
					try
					{
						// The command result refreshes user data, and a joined message with the
						// guild name is posted only if guild data is then present.
						Object o = amped.command( "accept_guild", new Object[] {new Integer(entryid)} );
						amped.updateUserData(o);
						GuildData gd = amped.getGuildData();
						if(gd != null)
						{
							String name = gd.name;
							ChatMessage msg = ChatMessage.info(GameSetting.getSetting().
									getLocalText("$chatinfo.info.guild_joined_me" , name ));
							amped.getChatMessageList().addMessage(msg);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case ICMD_TRADE_INVITED:
					try
					{
						amped.onewayCommand( null, "accept_trade",
								new Object[] {new Integer(entryid)});
						// Trade starts with the sender's UserInfo and null as its arguments.
						amped.tradeStart(new Object[] {info, null});
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case ICMD_FRIEND_INVITED:
					// A full friend list turns the accept into a reject and posts an over-limit
					// message naming the sender.
					if (amped.getFriendListSize() >= set.friendlistmax)
					{
						selectedNO();
						ChatMessage msg = ChatMessage.info(GameSetting.
								getSetting().getLocalText("$chatinfo.info.friend.over",
										((UserInfo)info).name));
						amped.getChatMessageList().addMessage(msg);
						return;
					}
					else
					{
						try
						{
							Object obj = amped.command( "accept_friend",
									new Object[] {new Integer(entryid)});
							amped.friendAccepted(obj);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					break;
			}
		}

		private void selectedNO()
		{
			GetAmped2 amped = GetAmped2.getAmped2();
			// Guild invites and party calls have no case here, so declining them sends nothing.
			switch ( menuid )
			{
				case ICMD_PARTY_APPLY:
					amped.onewayCommand( null, "reject_party_apply",
						new Integer(entryid));
					break;
				case ICMD_PARTY_INVITED:
					amped.onewayCommand( null, "reject_party",
						new Integer(entryid));
					break;
				case ICMD_TRADE_INVITED:
					amped.onewayCommand( null, "reject_trade",
						new Integer(entryid));
					break;
				case ICMD_FRIEND_INVITED:
					amped.onewayCommand( null, "reject_friend",
						new Integer(entryid));
					break;
			}
		}
	}
}
