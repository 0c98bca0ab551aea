/*
 * Builds, positions and shows a room-entry popup for a chosen game room, then reports whether the
 * player got in. showRoomEnterPopup picks a subclass from the room's game type and id, and reads
 * selectOK after show returns. RoomEnterPopupBase fills in the member list and sets up the ok,
 * viewer and booking buttons. Its actionPerformed enters the room, joins as a viewer, or toggles a
 * booking. A booking starts a BookingThread that polls the room list until the room opens or goes
 * away. That thread and the UI share booked, selectOK and closed, and end() is synchronized so
 * either side can close the popup.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.data.RankData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.data.net.PlayerList;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.PlayerNameList;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;

public class RoomEnterPopup
{
	public static int showRoomEnterPopup(GameRoomInfo gri, boolean booking, boolean invited)
	{
		RoomEnterPopupBase pop;

		GetAmped2 amped = GetAmped2.getAmped2();
		// Trace: gametype 9 goes to GuardianEnter, gametype 11 goes to TeamStreetfightEnter,
		// gametype 0 with gameid 2 also goes to TeamStreetfightEnter, and gametype 0 or 10 with
		// any other gameid goes to TournamentEnter.
		if (gri.gametype != 0 && gri.gametype != 10 && gri.gametype != 11)
			pop = new GuardianEnter(gri, booking, invited, amped.getUserInfo().isGM());
		else if (gri.gameid == 2 || gri.gametype == 11)
			pop = new TeamStreetfightEnter(gri, booking, invited, amped.getUserInfo().isGM());
		else
			pop = new TournamentEnter(gri, booking, invited, amped.getUserInfo().isGM());

		KWTManager ui = amped.getKWTManager();
		// The popup moves from the cursor position toward half the look-and-feel size dimension.
		pop.setMotion(ui.getCursorPos(new Vector2D()), new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f));
		pop.show(ui);

		// Gives 0 only when an enter call returned without throwing. Cancel, a failed entry or a
		// booking that ended without entry all give -1.
		return pop.selectOK ? 0 : -1;
	}

	/**
	 * Shows a password dialog centred on from and returns true only for a GM or a matching hash.
	 * It returns false for an empty entry (with no message), a mismatch (after an error popup) or
	 * any other dialog action.
	 */
	static boolean passwordinput(KWTManager ui, Component from, int pwdhash)
	{
		PopupWindow win = new PopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/passwordpopup2.kwt"));
		Vector2D cpos = from.getGlobalPosition(new Vector2D(from.bnd.w * 0.5f, from.bnd.h * 0.5f));
		win.setPosition(cpos.x, cpos.y);

		win.show(ui);
		if ("password".equals(win.getActionName()))
		{
			if (GetAmped2.getAmped2().getUserInfo().isGM())
				return true;

			TextInput inp = ((TextInput)Container.findNamedComponent("password", win));
			if (inp.getText().length() == 0)
				return false;
			
			// Only the hash of the typed text is compared with the room's pwdhash, never the text
			// itself.
			int hash = RaldelinUtil.getNameHash(inp.getText());
			if (hash == pwdhash)
				return true;

			AmpedPopupWindow.smallInfoPopup("$menu.tourenter.err.password", from, 1);
			return false;
		}

		return false;
	}

	static class RoomEnterPopupBase extends AmpedPopupWindow
	{
		GameRoomInfo gri;
		Container ok;
		Container cancel;
		AmpedButton2 booking;
		Container bookingSign;
		Container viewer;
		/**
		 * This is the only thread updateBooking serves. Each new booking replaces it, so an older
		 * thread fails the currentThread check and stops.
		 */
		volatile BookingThread bookingThread;
		/**
		 * This flag is written by the UI and booking threads and read by checkEnd. Clearing it is
		 * how both a cancelled booking and end() stop the polling.
		 */
		volatile boolean booked;
		/**
		 * Holds the last room-list sequence seen by the poller, starting at 0, so an unchanged
		 * list skips the lookup.
		 */
		int roomlistSeq;
		/**
		 * Set by the first end() call so that later calls do nothing.
		 */
		boolean closed;
		volatile boolean selectOK;
		boolean invited;

		RoomEnterPopupBase(GameRoomInfo roomInfo, KWTStruct crs, boolean enableBooking, boolean invited)
		{
			super(crs);
			gri = roomInfo;

		    GetAmped2 amped = GetAmped2.getAmped2();
		    UserData userdata = amped.getUserData();
		    PlayerList playerlist = amped.getPlayerList();
		    
		    this.invited = invited;

		    setText("roomname", roomInfo.name);
		    setText("maxnum", ""+roomInfo.maxnum);
		    ((TextFigure)findNamedFigure("roomname", this)).reduceStrWidth();

		    PlayerNameList members = getPlayerNameList();
		    // For gametypes 9, 10 and 11, member ids are resolved as NPCs. Otherwise they are
		    // resolved from the online player list with relation marks. In both cases, ids that
		    // resolve to null are skipped.
		    if (roomInfo.gametype == 9 || 
		    		roomInfo.gametype == 10 || 
		    		roomInfo.gametype == 11)
		    {
		    	for (int i = 0; i < roomInfo.members.length; i++)
		    	{
		    		UserInfo ui = GameSetting.getSetting().getNPCInfo(roomInfo.members[i]);
		    		if (ui != null)
		    			members.addPlayer(ui);
		    	}
		    }
		    else
		    {
		    	members.setClientMarkVisible(true);
		    	members.setUserRelations(userdata.relations);
		    	members.setMyUserInfo(userdata.info);
		    	for (int i = 0; i < roomInfo.members.length; i++)
		    	{
		    		UserInfo ui = playerlist.getByEntryID(roomInfo.members[i]);
		    		if (ui != null)
		    			members.addPlayer(ui);
		    	}
		    }

		    ok = (Container)findNamedComponent("ok", this);
		    ok.addActionListener(this);
		    cancel = (Container)findNamedComponent("cancel", this);
		    cancel.addActionListener(this);
		    booking = (AmpedButton2)findNamedComponent("booking", this);
		    booking.addActionListener(this);
		    viewer = (Container)findNamedComponent("viewer", this);
		    if (viewer != null)
		    	viewer.addActionListener(this);
		    bookingSign = (Container)findNamedComponent("booked", this);

		    // A room in state 0 or any state of 5 or more offers only direct entry. Any other
		    // state offers only booking.
		    if (roomInfo.state == 0 || roomInfo.state >= 5)
		    	booking.setVisible(false);
		    else
		    	ok.setVisible(false);
		    if (roomInfo.members.length >= roomInfo.maxnum)
		    {
		    	ok.setEnabled(false);
		    	booking.setEnabled(false);
		    }
		    // Restriction bit 0x20 disables ok here. actionPerformed checks the same bit again for
		    // every entry path.
		    if ((userdata.restrict & 0x20) != 0)
		    	ok.setEnabled(false);
		    if (roomInfo.isMember(amped.getUserInfo().entryid))
		    {
		    	ok.setEnabled(false);
		    	booking.setEnabled(false);
		    	// A member of the room may still watch unless they are its only member.
		    	if (viewer != null && roomInfo.getMembersNum() <= 1)
		    		viewer.setEnabled(false);
		    }

		    if (roomInfo.isAutoMatchRoom())
		    	ok.setVisible(false);
		    if (!enableBooking)
		    	booking.setVisible(false);
		}

		protected PlayerNameList getPlayerNameList()
		{
			// The base constructor calls this before subclass fields are set, so overrides must
			// not rely on them.
			return (PlayerNameList)Container.findNamedComponent("members", this);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
		    Object source = e.getSource();
		    // The event is consumed before any branch, so it goes no further even when nothing
		    // happens.
		    e.consume();

		    if (source == viewer ||
		    		source == ok ||
		    		source == booking)
		    {
		    	GetAmped2 amped = GetAmped2.getAmped2();
		    	// If the player declines to drop automatch, the action is abandoned and the popup
		    	// stays open.
		    	if (amped != null && !amped.confirmRejectAutomatch((Container)source, 2))
		    		return;
		    }

		    if (source == viewer)
		    {
		    	GetAmped2 amped = GetAmped2.getAmped2();
		    	// This nested if has no braces. The block runs only when the restriction bit is
		    	// clear and the room has no password (pwdhash 0) or the password is accepted.
		    	// Otherwise the popup stays open.
		    	if ((amped.getUserData().restrict & 0x20) == 0)
		    		if (gri.pwdhash == 0 || passwordinput(getKWTManager(), ok, gri.pwdhash))
		    	{
		    		playSound(1004);
		    		try
					{
						amped.enterGameRoomAsViewer(gri);
			    		// selectOK is set only after the enter call succeeds. end() runs either
			    		// way, so a thrown entry closes the popup with a -1 result.
			    		selectOK = true;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
		    		end();
		    	}
		    }
		    else if (source == ok)
		    {
		    	GetAmped2 amped = GetAmped2.getAmped2();
		    	if ((amped.getUserData().restrict & 0x20) == 0)
		    		if (gri.pwdhash == 0 || invited || passwordinput(getKWTManager(), ok, gri.pwdhash))
		    	{
		    		playSound(1004);
		    		// Blocks until the button's blink finishes, then enters.
		    		ok.performMethodAndWait("blink");
		    		try
					{
						amped.enterGameRoom(gri);
			    		selectOK = true;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
		    		end();
		    	}
		    }
		    else if (source == booking)
		    {
		    	// The first press asks for confirmation and the password, disables cancel and
		    	// starts polling. The second press only clears booked and re-enables cancel, and
		    	// the running thread then stops on its next poll.
		    	if (!booked)
		    	{
		    		String confirm = AmpedPopupWindow.smallConfiemPopup("$gameroom.confirm.booking", booking, 2);
		    		if ("yes".equals(confirm))
		    		{
				    	GetAmped2 amped = GetAmped2.getAmped2();
				    	if ((amped.getUserData().restrict & 0x20) == 0)
				    		if (gri.pwdhash == 0 || passwordinput(getKWTManager(), booking, gri.pwdhash))
				    	{
				    		booking.setIcon("$kwtamped2/btn_bookingcancel.agi");
				    		cancel.setEnabled(false);
				    		bookingSign.performMethod("booked");
				    		booked = true;

				    		bookingThread = new BookingThread();
				    		bookingThread.start();
				    	}
		    		}
		    	}
		    	else
		    	{
		    		booking.setIcon("$kwtamped2/btn_booking.agi");
		    		cancel.setEnabled(true);
		    		bookingSign.performMethod("cancel");
		    		booked = false;
		    	}
		    }
		    else if (source == cancel)
		    {
		    	end();
		    }
		}

		@Override
		protected boolean checkEnd(Event e)
		{
			switch (e.getID())
			{
			case 16385:
				if (booked)
					return false;
				return true;
			default:
				return false;
			}
		}

		/**
		 * This may be called from the UI thread and the booking thread. Synchronization plus
		 * closed make it run once, and clearing booked stops the poller.
		 */
		public synchronized void end()
		{
			if (!closed)
			{
				closed = true;
				booked = false;
				super.end();
			}
		}

		/**
		 * Returns 0 to keep polling and 1 to stop. If the sequence is unchanged it returns 0 with
		 * no lookup. If the room is missing or in state 5, the popup closes without entry. In
		 * state 0 it enters using the original gri and then closes. Any other state returns 0.
		 */
		private int updateBooking()
		{
			if (!booked || Thread.currentThread() != bookingThread)
				return 1;

			GetAmped2 amped = GetAmped2.getAmped2();
			if (amped == null)
				return 1;

			GameRoomList rlist = amped.getGameRoomList(gri.gametype);
			if (roomlistSeq == rlist.getSeq())
				return 0;

			roomlistSeq = rlist.getSeq();

			GameRoomInfo updated = rlist.getRoomInfo(gri.ssid);
			if (updated == null || updated.state == 5)
			{
				booked = false;
				end();
				return 1;
			}
			else if (updated.state == 0)
			{
				booked = false;
				try
				{
					amped.enterGameRoom(gri);
					selectOK = true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				end();
				return 1;
			}

			return 0;
		}

		class BookingThread extends Thread
		{
			BookingThread()
			{
				super("GameRoomBooking-Thread");
			}

			public void run()
			{
				// The loop polls every 3 seconds. An interrupted sleep is printed and polling goes
				// on.
				while (updateBooking() == 0)
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

		// override
		@Override
		public Component getCurrentControlComponent(int ctldir)
		{
			// Control direction 4097 keeps focus on the popup itself.
			if (ctldir == 4097)
				return this;
		    return super.getCurrentControlComponent(ctldir);
		}

		// override
		public void controlB2()
		{
			// This closes the popup even while booked, because end() does not check booked.
			end();
		}
	}

	/**
	 * Returns true only when the event's argument is the Integer 1. A null event or any other
	 * argument gives false.
	 */
	private static boolean isPostActionEvent(ActionEvent e)
	{
		if (e == null)
			return false;
		if (!(e.getArgument() instanceof Integer))
			return false;
		if (((Integer)e.getArgument()).intValue() != 1)
			return false;

		return true;
	}

	static class TournamentEnter extends RoomEnterPopupBase
	{
		GameRoomInfo info;

		TournamentEnter(GameRoomInfo gri, boolean enableBooking, boolean invited, boolean isGm)
		{
			// Uses tourroomenter3 when observing is enabled, the user passes the GM-only rule, and
			// the user is a GM or the room has flag bit 1. Otherwise it uses tourroomenter2.
			super(gri,
					LookAndFeel.getLAF().getKWTStruct
					(GameSetting.getSetting().observerenabled &&
							(!GameSetting.getSetting().observergmonly || (isGm)) &&
							(isGm || (gri.flags & 1) != 0) ?
								"kwtdocs/dlg/tourroomenter3.kwt" :
								"kwtdocs/dlg/tourroomenter2.kwt"), enableBooking, invited);

		    setImage("tour", gri.getTournamentLabelPath());
		    setImage("stage", gri.getStageBannerPath());
		    RankData.RankGroup g = GameSetting.getSetting().rank.getRankGroup(gri.grade);
		    TextFigure grade = (TextFigure)findNamedFigure("grade", this);
		    grade.setText(g.name);
		    grade.reduceStrWidth();
		    ImageFigure icon = (ImageFigure)findNamedFigure("gradeicon", this);
		    icon.setTexture(g.getIconTex());
		    info = gri;

		    // Formula-grade rooms do not count one member. For example, 4 members with maxnum 4
		    // gives 3, which re-enables ok and booking for a non-member. This overrides the base
		    // disabling, including the restriction bit, which actionPerformed checks again.
		    int maxnum = gri.members.length - (gri.isFormulaGrade() ? 1 : 0);
		    if (maxnum < gri.maxnum &&
		    		!gri.isMember(GetAmped2.getAmped2().getUserInfo().entryid))
		    {
		    	ok.setEnabled(true);
		    	booking.setEnabled(true);
		    }
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// In gametype 10 rooms, only actions whose argument is 1 are handled. checkEnd and
			// processKeyEvent below apply the same gate.
			if (info.gametype == 10 && !isPostActionEvent(e))
				return;

			super.actionPerformed(e);
		}

		@Override
		protected boolean checkEnd(Event e)
		{
			ActionEvent ae = null;
			if (e instanceof ActionEvent)
				ae = (ActionEvent)e;

			if (info.gametype == 10 && !isPostActionEvent(ae))
				return false;

			return super.checkEnd(e);
		}

		protected boolean processKeyEvent(KeyEvent e)
		{
			if (info.gametype == 10)
				return false;

			return super.processKeyEvent(e);
		}
	}

	static class AutoMatchEnter extends RoomEnterPopupBase
	{
		GameRoomInfo info;

		AutoMatchEnter(GameRoomInfo gri, boolean booking, boolean invited, boolean isGm)
		{
			// Uses the same layout choice and rank display as TournamentEnter, but without the
			// formula-grade capacity override.
			super(gri,
					LookAndFeel.getLAF().getKWTStruct
					(GameSetting.getSetting().observerenabled &&
							(!GameSetting.getSetting().observergmonly || (isGm)) &&
							(isGm || (gri.flags & 1) != 0) ?
								"kwtdocs/dlg/tourroomenter3.kwt" :
								"kwtdocs/dlg/tourroomenter2.kwt"), booking, invited);

		    setImage("tour", gri.getTournamentLabelPath());
		    setImage("stage", gri.getStageBannerPath());
		    RankData.RankGroup g = GameSetting.getSetting().rank.getRankGroup(gri.grade);
		    TextFigure grade = (TextFigure)findNamedFigure("grade", this);
		    grade.setText(g.name);
		    grade.reduceStrWidth();
		    ImageFigure icon = (ImageFigure)findNamedFigure("gradeicon", this);
		    icon.setTexture(g.getIconTex());
		    info = gri;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (info.gametype == 10 && !isPostActionEvent(e))
				return;

			super.actionPerformed(e);
		}

		@Override
		protected boolean checkEnd(Event e)
		{
			ActionEvent ae = null;
			if (e instanceof ActionEvent)
				ae = (ActionEvent)e;

			if (info.gametype == 10 && !isPostActionEvent(ae))
				return false;

			return super.checkEnd(e);
		}

		protected boolean processKeyEvent(KeyEvent e)
		{
			if (info.gametype == 10)
				return false;

			return super.processKeyEvent(e);
		}
	}

	static class TeamStreetfightEnter extends RoomEnterPopupBase
	{
		GameRoomInfo info;

		TeamStreetfightEnter(GameRoomInfo gri, boolean booking, boolean invited, boolean isGm)
		{
			// The booking and invited arguments are ignored, so booking is hidden and the password
			// is always asked for.
			super(gri, LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/tsfroomenter.kwt"), false, false);

		    setImage("tour", gri.getTournamentLabelPath());
		    setImage("stage", gri.getStageBannerPath());
		    info = gri;
		}

		protected PlayerNameList getPlayerNameList()
		{
			PlayerNameList members = (PlayerNameList)Container.findNamedComponent("members", this);
			// The list is resized on every lookup, including the one made during base
			// construction.
			members.setSize(2, 10);
			return members;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (info.gametype == 11 && !isPostActionEvent(e))
				return;

			super.actionPerformed(e);
		}

		@Override
		protected boolean checkEnd(Event e)
		{
			ActionEvent ae = null;
			if (e instanceof ActionEvent)
				ae = (ActionEvent)e;

			if (info.gametype == 11 && !isPostActionEvent(ae))
				return false;

			return super.checkEnd(e);
		}

		protected boolean processKeyEvent(KeyEvent e)
		{
			if (info.gametype == 11)
				return false;

			return super.processKeyEvent(e);
		}
	}

	static class GuardianEnter extends RoomEnterPopupBase
	{
		GameRoomInfo info;

		GuardianEnter(GameRoomInfo gri, boolean booking, boolean invited, boolean isGm)
		{
			super(gri, LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/guardianroomenter2.kwt"), booking, invited);

		    // The episode is looked up by gameid. Its kind picks the NPC frame, with kind 6
		    // showing a time limit when its gauge is used and every other kind showing an episode
		    // rank.
		    GuardianData.Episode mi = GameSetting.getSetting().getGuardian().episode[gri.gameid];
		    TextFigure name = (TextFigure)findNamedFigure("missionname", this);
		    name.setText(mi.name);
		    name.reduceStrWidth();

		    ((ImageFigure)findNamedFigure("stage", this)).setImageName(mi.getBannerPath());
		    Container npc = (Container)findNamedComponent("npc", this);
		    npc.skipFrameTo(mi.kind);
		    if (mi.kind == 6)
		    {
		    	if (mi.useTimeGauge())
		    	{
		    		Container tlc = (Container)findNamedComponent("timelimit", this);
		    		tlc.skipFrameTo(1.0f);
		    		TextFigure tlt = (TextFigure)findNamedFigure("limit", this);
		    		tlt.setText(""+mi.timelimit);
		    	}
		    }
		    else
		    {
		    	EpisodeList.Episode.Rank rank = new EpisodeList.Episode.Rank();
		    	rank.setContainer((Container)findNamedComponent("rank", this));
		    	rank.setEpisodeRank(mi.kind, mi.rank);
		    }
		    info = gri;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// In gametype 9 rooms, only actions whose argument is 1 are acted on, key events go
			// unhandled here, and checkEnd closes nothing else.
			if (info.gametype == 9 && !isPostActionEvent(e))
				return;

			super.actionPerformed(e);
		}

		@Override
		protected boolean checkEnd(Event e)
		{
			ActionEvent ae = null;
			if (e instanceof ActionEvent)
				ae = (ActionEvent)e;

			if (info.gametype == 9 && !isPostActionEvent(ae))
				return false;

			return super.checkEnd(e);
		}

		protected boolean processKeyEvent(KeyEvent e)
		{
			if (info.gametype == 9)
				return false;

			return super.processKeyEvent(e);
		}
	}
}
