/*
 * Builds and runs the world map screen. The constructor loads the map layout and wires the fixed
 * buttons; start() turns the configured map links into Link objects and swaps the map into the
 * root panel; poststart() begins the map's opening method, whose "autoexec" action runs the
 * opening talk and may open the event popup. Links ignore presses until that autoexec has run.
 * Then move() connects to a lounge, event room, street fight, united fight, my room or guild room,
 * and registers ExitRoomListener so that leaving or an error brings the map back. Event entries
 * are loaded into the static events array only while it is still null, and its last entry feeds
 * both the map banner and the first page of EventPopup.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.LoungeData;
import ga2.data.StreetfightData;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserTalkFlags;
import ga2.data.WorldMapData;
import ga2.data.net.ChannelInfo;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.RadioPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.HelpPopup;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.app.VecMovie;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.CustomButton;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.Clock;

/**
 * ワールドマップ画面を使用するScene。
 */
public class WorldMapScene implements ActionListener
{
	/**
	 * When set, this replaces both the logout and the channel-select transitions in
	 * actionPerformed. Because it is static, it applies to every instance.
	 */
	public static Runnable exitrunnable;
	/**
	 * Loaded by start() only while null, so later scenes reuse the list. A failed load stores an
	 * empty array, and that is never retried.
	 */
	static EventInfo[] events;
	/**
	 * Built from the last entry of events. It stays null when there are no events or when building
	 * it threw.
	 */
	static EventBanner linkbanner;
	/**
	 * Cleared after the first automatic event popup, so autoexec() shows that popup at most once
	 * while the class stays loaded.
	 */
	static boolean autoeventpopup = true;

	KWTStruct srt;
	Container cnt;
	Container map;
	Container channels;
	Container logout;
	Container mailmenu;
	Container helpmenu;
	RadioPanel radio;
	WorldMapData wmd;
	/**
	 * Parallel to wmd.link: index l holds the Link for wmd.link[l], or null where that entry is
	 * null.
	 */
	Link[] link;
	Link myroom;
	Link guildroom;

	EventLink eventlink;

	/**
	 * Set at the end of autoexec(). Until then, Link and EventLink ignore presses.
	 */
	boolean autoexecdone = false;
	/**
	 * True when any map link carries a non-zero linkmark; poststart() then plays sound 1037.
	 */
	boolean alarm = false;

	/**
	 * コンストラクタ。
	 */
	public WorldMapScene()
	{
		final LookAndFeel laf = LookAndFeel.getLAF();

		// The named components looked up below ("map", "myroom", "logout" and so on) must exist in
		// this layout, because the listener and help calls dereference them without a null check.
		srt = laf.getKWTStruct("kwtdocs/worldmap2.kwt");
		cnt = (Container)srt.createContainer(srt.getLibrary());
		cnt.updateMatrix();
		map = (Container)cnt.findNamedComponent("map", cnt);
		wmd = GameSetting.getSetting().worldmap;

		{
			// The fixed links for my room and the guild room use the id-only constructor. They get
			// no line, popup or WorldMapData entry, so their wl stays null and move() skips the
			// autoset step for them.
			myroom = new Link(Link.MYLOUNGE, 0);
			myroom.setContainer(_find("myroom"), null, null);
		}
		{
			guildroom = new Link(Link.GUILD, 0);
			guildroom.setContainer(_find("guildroom"), null, null);
		}
		{
			eventlink = new EventLink();
			eventlink.setContainer(_find("eventlink"));
			// The event link is hidden when event info is turned off, when the session starts in
			// my room, or when the client runs as a demo. The same three conditions also block the
			// automatic popup in autoexec().
			if((GameSetting.getSetting().hideeventinfo)
			|| (GameSetting.getSetting().myroomstart)
			|| (GetAmped2.getAmped2().demo)){
				eventlink.cnt.setVisible(false);
			}
		}

		logout = (Container)cnt.findNamedComponent("logout", cnt);
		logout.addActionListener(this);
		channels = (Container)cnt.findNamedComponent("channels", cnt);
		channels.addActionListener(this);

		// With the "kr" language setting, key hints are appended to the two help texts. For
		// example, the mail help becomes its local text followed by "[F2]".
		final boolean hk = GameSetting.getSetting().isLanguage("kr");

		mailmenu = (Container)(cnt.findNamedComponent("mailmenu", cnt));
		mailmenu.addActionListener(this);
		mailmenu.setHelpValue(GameSetting.getSetting().getLocalText("$topmenu.help.mail") + (hk?"[F2]":""));
		((CustomButton)mailmenu).setMethod(4, null);

		helpmenu = (Container)(cnt.findNamedComponent("helpmenu", cnt));
		helpmenu.addActionListener(this);
		helpmenu.setHelpValue(GameSetting.getSetting().getLocalText("$topmenu.help.help") + (hk?"[F1]":""));

		cnt.addActionListener(this);
	}

	/**
	 * Shorthand for a named lookup inside the map layout cnt, cast to Container.
	 */
	Container _find(String name){ return (Container)Container.findNamedComponent(name, cnt); }

	/**
	 * Sceneがスタートした時に呼ばれる。
	 */
	public void start(GetAmped2 amped)
	{
		// Events are fetched here only on the first start. The banner uses the last entry, which
		// is also the page EventPopup opens on.
		if(events==null){
			loadEvents();
			if(events.length>0){
				try{
					// A banner failure only disables the event link; the event list itself stays
					// loaded.
					linkbanner = new EventBanner();
					linkbanner.setEventInfo(events[events.length-1], 200, 40);
				}catch(Exception ex){
					System.out.println("EventBanner loading caused exception :");
					ex.printStackTrace();
					linkbanner = null;
				}
			}
		}
		if(linkbanner != null){
			eventlink.setBanner(linkbanner);
		}else{
			setEnabledLink(eventlink.cnt, false);
		}

		{
			// Links are rebuilt from WorldMapData on every start using the current user data, so
			// per-user visibility, types and marks are recomputed each time.
			link = new Link[wmd.link.length];
			WorldMapData.Link wl;
			UserData ud = amped.getUserData();
			for(int l=0; l<wmd.link.length; l++){
				if(wmd.link[l]==null){ continue; }
				wl = wmd.getLink(l, ud);
				link[l] = new Link(l, wl);
				alarm |= (wl.linkmark!=0);
			}
		}
		// The c_guildroom animation jumps to its end when the user has a guild or the area guide
		// is on. Without a guild, the guild link itself is still disabled just below.
		if((amped.getUserInfo().guild!=0)
		|| (GameSetting.getSetting().areaopenguide)){
			_find("c_guildroom").skipFrameTo(1.0f);
		}
		if(amped.getUserInfo().guild==0){
			setEnabledLink(guildroom.cnt, false);
		}

		// Under the paint lock, every Window on the root is made to disappear and accept menus are
		// cleared before the map is exchanged in. This keeps dialogs from the previous scene from
		// staying over the map.
		synchronized(KWTManager.PAINT_LOCK){
			// 現在のroot panelに登録されている全てのWindowを取り除く。
			Container root = amped.getRootPanel();
			// Walks from the last index down, so if disappear() removes a child, the indexes still
			// to visit do not shift. An exception on one child is printed and the remaining
			// children are still handled.
			for(int l=root.getComponentCount()-1; 0<=l; l--){
				try{
					Component c = root.componentAt(l);
					if(c instanceof Window){
						c.disappear();
					}else if(c instanceof AcceptMenuPanel){
						((AcceptMenuPanel)c).clearMenus();
					}
				}catch(Exception e){ e.printStackTrace(); }
			}

			// もしdialogコンテナが残っていたらこれを清掃する。
			Component dialog = root.findComponent("dialog");
			if(dialog instanceof Container){
				((Container)dialog).clear();
			}

			GameSetting.getSetting().releaseVoices();
			amped.getRootPanel().exchangePanel(cnt, 1);
			amped.getRootPanel().setUpdateRepaint(true);
		}

		amped.isDuelEntry = -1;
	}

	/**
	 * Adds a small HelpPopup under a menu button: the mail button gets the F2 text and an orange
	 * background, and any other source gets the F1 text and a green one. The popup sits 35 units
	 * below the button's top-left corner. For the help button it is also shifted left by half the
	 * width difference to centre it; for example, a 120-wide popup under a 40-wide button moves
	 * 60-20=40 units left.
	 */
	void addHelp(Container source){
		source.setSelfCreateHelp(true);
		HelpPopup help = new HelpPopup("e:smallhelp", source==mailmenu?"mail":"help", source==mailmenu?"[F2]":"[F1]", false, false);
		Vector2D v = source.getGlobalPosition(0,0);
		if(source==helpmenu){ v.x -= (help.bnd.w/2 - source.bnd.w/2); }
		help.p.setPosition(v.x, v.y+35.0f);
		help.setMouseAccessible(false);
		if(source==mailmenu){
			help.setBGColor(new KWTColor(217, 67, 0, 255));
		}else{
			help.setBGColor(new KWTColor(51, 138, 0, 255));
		}
		help.performMethod("show");
		cnt.add(help);
	}

	/**
	 * Sceneに画面が遷移したあとで呼ばれる。
	 */
	public void poststart()
	{
		// alarm was set in start() when any link shows a mark.
		if(alarm){
			cnt.playSound(1037);
		}
		if(ClientSetting.getSetting().disp.help){
			addHelp(mailmenu);
			addHelp(helpmenu);
		}
		// The map's opening method posts "autoexec", which enables the links and adds its talk to
		// cnt; it starts after the help popups, which are added without the paint lock.
		cnt.performMethod("start");

		// A pending new-message flag starts the mail button's "newmessage" method; showMail()
		// cancels it again.
		final GetAmped2 amped = GetAmped2.getAmped2();
		if((amped != null) && (amped.isNewMessagesReceived())){
			mailmenu.performMethod("newmessage");
		}
	}

	/**
	 * ActionEventを受けた時に呼ばれる。
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e)
	{
		// As in every handler in this file, RMChargeDialog.charge() runs first whenever
		// RMChargeDialog.isRMCharge() reports true.
		if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

		Object src = e.getSource();
		e.consume();
		if(src==logout){
			logout.playSound(1004);
			// Waits on the blink method before leaving the scene.
			logout.performMethodAndWait("blink");
			if(exitrunnable != null)
			{
				exitrunnable.run();
			}else{
				logout();
			}
		}else if(src==channels){
			channels.playSound(1004);
			channels.performMethodAndWait("blink");
			if(exitrunnable != null)
			{
				exitrunnable.run();
			}else{
				channels();
			}
		}else if(src==cnt){
			// The only command handled from the map container is "autoexec", which is posted by
			// the map's opening method.
			String cmd = e.getActionCommand();
			if("autoexec".equals(cmd)){
				autoexec();
			}
		}else if(src==mailmenu){
			showMail();
		}else if(src==helpmenu){
			showHelp();
		}
	}

	/**
	 * ログアウトしてタイトル画面に戻る。
	 */
	void logout()
	{
		final GetAmped2 amped = GetAmped2.getAmped2();
		amped.logout();
		System.out.println("channel disconnected");
		TitleScene ts = new TitleScene();
		ts.start(amped, true);
	}

	/**
	 * channel選択画面に戻る。
	 */
	void channels()
	{
		final GetAmped2 amped = GetAmped2.getAmped2();
		// Errors while leaving the channel or fetching the list are only printed. The channel
		// select scene is still shown, with its back button enabled.
		try{
			amped.exitChannel();
			ChannelInfo[] list = (ChannelInfo[])amped.command("get_channels", null);
			amped.setChannels(list);
		}catch (Exception ee){
			ee.printStackTrace();
		}
		ChannelSelectScene s = new ChannelSelectScene();
		s.enableBackButton();
		s.start(amped);
	}

	/**
	 * MailPanelをポップアップする。
	 */
	public void showMail()
	{
		// Cancels whatever method the mail button is running, such as the "newmessage" started in
		// poststart(), before marking messages as checked.
		mailmenu.cancelMethod();
		mailmenu.performMethod("messageChecked");

		MailPanel mp = new MailPanel();
		// The panel moves from the cursor position to the screen centre, which is half the
		// look-and-feel size on each axis.
		Vector2D v0 = cnt.getKWTManager().getCursorPos(new Vector2D());
		Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		mp.setMotion(v0, v);
		mp.show(cnt, null);
	}

	/**
	 * HelpPanelをポップアップする。
	 */
	public void showHelp()
	{
		final GetAmped2 amped = GetAmped2.getAmped2();
		// When gotoHelpWeb() returns true, no in-game help panel opens.
		if((amped != null) && (amped.gotoHelpWeb())){ return; }

		Vector2D v0 = cnt.getKWTManager().getCursorPos(new Vector2D());
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		HelpPanel mp = new HelpPanel(HelpPanel.AREA_NAME[1]);
		mp.setMotion(v0, new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), 0);
		mp.showHelpPopup(cnt.getKWTManager());
	}

	/**
	 * 自動実行イベント。
	 */
	void autoexec()
	{
		final GetAmped2 amped = GetAmped2.getAmped2();
		final GameSetting set = GameSetting.getSetting();
		// A local StageConnector carries the user data to the TalkPanel, which starts the map's
		// autoexec talk.
		StageConnector con = new StageConnector.Local();
		con.updateUserData(amped.getUserData());
		TalkPanel tp = new TalkPanel(con);
		Container root = cnt;
		synchronized (KWTManager.PAINT_LOCK)
		{
			root.add(tp);
		}
		tp.startTalk(wmd.autoexec, 0);
		final UserTalkFlags f = amped.getUserData().talkflags;
		// The automatic event popup needs talk flag 10 unset or flag 11 set. It also needs at
		// least one event, the once-only autoeventpopup still true, and none of the three hiding
		// conditions used in the constructor.
		if((!f.getFlag(10))
		|| (f.getFlag(11))){
			if((events != null)
			&& (events.length>0)
			&& (autoeventpopup)
			&& (!set.hideeventinfo)
			&& (!set.myroomstart)
			&& (!GetAmped2.getAmped2().demo)
			){
				showEventPopup();
				autoeventpopup = false;
			}
		}
		// Links and the event link accept presses only from here on.
		autoexecdone = true;

		RMChargeDialog.check(0);
	}

	/**
	 * EventPopupWindow をポップアップする。
	 */
	void showEventPopup()
	{
		// For the "cn" language on an os.name containing "Windows 7", this returns without showing
		// the popup.
		if(GameSetting.getSetting().isLanguage("cn")){
			String osname = System.getProperty("os.name");
			if(osname != null){
				if(osname.indexOf("Windows 7")!=-1){ return; }
			}
		}

		EventPopup p = new EventPopup();
		KWTManager m = cnt.getKWTManager();
		// The popup animates from the centre of the event link to the screen centre.
		Vector2D v0 = eventlink.cnt.getGlobalPosition(eventlink.cnt.bnd.w*0.5f, eventlink.cnt.bnd.h*0.5f);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(v0, new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), 0);
		p.show(m);
	}

	/**
	 * With areaopenguide off, enabling or disabling only shows or hides the container. With it on,
	 * the container stays visible: enabling plays its "exit" and "linkoff" methods, and disabling
	 * plays "invalid".
	 */
	void setEnabledLink(Container c, boolean enable)
	{
		if(!GameSetting.getSetting().areaopenguide){
			c.setVisible(enable);
			return;
		}
		c.setEnabled(enable);
		if(enable){
			c.performMethod("exit");
			c.performMethod("linkoff");
		}else{
			c.performMethod("invalid");
		}
	}

	/**
	 * 各リンク領域で汎用的に動作するクラス。
	 */
	class Link extends MouseAdaptor
	{
		/**
		 * Null for the fixed my-room and guild links; it is set only by the WorldMapData
		 * constructor.
		 */
		WorldMapData.Link wl;
		Container cnt, line;
		ContainerData popup;
		/**
		 * type selects the branch in move(). id is the lounge, event, fight or guild-free room id
		 * passed on to the connect call. linkidx is the index into wmd.link and is passed to
		 * connectLounge.
		 */
		int type, id, linkidx, stageid;
		Container mark;

		/**
		 * Values for type. A negative type from WorldMapData marks a link that is shown but
		 * disabled.
		 */
		static final int STAGE = 0;
		static final int EVENTROOM = 1;
		static final int STREETFIGHT = 2;
		static final int MYLOUNGE = 3;
		static final int GUILD = 4;
		static final int UNITEDFIGHT = 5;

		Link(int linktype, int linkid){ this(linktype, linkid, 0); }

		Link(int linktype, int linkid, int linkstage)
		{
			type = linktype;
			id = linkid;
			stageid = linkstage;
		}

		/**
		 * Used for the fixed links: makes c clickable and turns its optional "mark" child off
		 * through setEnabledLink. Returns this.
		 */
		Link setContainer(Container c, Container lc, ContainerData cd)
		{
			cnt = c;
			line = lc;
			popup = cd;
			mark = (Container)Container.findNamedComponent("mark", cnt);

			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			c.addMouseListener(this);
			if(mark != null){ setEnabledLink(mark, false); }
			return this;
		}

		/**
		 * Builds a map link from WorldMapData. Invisible entries are hidden along with their line,
		 * and a negative linktype leaves the link shown but disabled. Only the remaining links get
		 * the finger cursor and the mouse listener, so only they react to hover and presses.
		 */
		Link(int idx, WorldMapData.Link data)
		{
			linkidx = idx;
			wl = data;
			type = data.linktype;
			id = data.linkid;
			stageid = data.stageid;
			cnt = _find(data.linkname);
			line = (data.linename==null)?null:_find(data.linename);
			mark = (Container)Container.findNamedComponent("mark", cnt);

			if(!wl.visible){
				cnt.setVisible(wl.visible);
				if(line != null){ line.setVisible(wl.visible); }
			}else if(type<0){
				setEnabledLink(cnt, false);
				if(line != null){ setEnabledLink(line, false); }
			}else{
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				cnt.addMouseListener(this);
			}
			// The mark child is never enabled. linkmark 0 turns it off, 1 plays "shownew", 2 plays
			// "showcomeon", and any other value leaves it as the layout has it.
			if(mark != null){
				mark.setEnabled(false);
				switch(data.linkmark){
				case 0:
					setEnabledLink(mark, false);
					break;
				case 1:
					mark.performMethod("shownew");
					break;
				case 2:
					mark.performMethod("showcomeon");
					break;
				}
			}
		}

		/**
		 * Hover plays the container's "enter" method and lights the connecting line; mouseExited
		 * undoes both with "exit" and "linkoff".
		 */
		public void mouseEntered(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }
			cnt.playSound(1012);
			cnt.performMethod("enter");
			if(line != null){ line.performMethod("linkon"); }
		}

		public void mouseExited(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }
			cnt.performMethod("exit");
			if(line != null){ line.performMethod("linkoff"); }
		}

		public void mousePressed(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			// Presses before autoexec() has finished are ignored.
			if(!autoexecdone){ return; }
			cnt.playSound(1004);
			cnt.performMethod("blink");
			move();
		}

		/**
		 * Runs the connect step for type, and each branch first sleeps 200 or 300 ms on the
		 * calling thread. Early returns (a full lounge, or no room chosen) skip the exit listener
		 * and the autoset flag. A thrown exception is printed and skips them too.
		 */
		void move()
		{
			final GetAmped2 amped = GetAmped2.getAmped2();
			final GameSetting set = GameSetting.getSetting();
			try{
				switch(type)
				{
				case STAGE:
					{
						Thread.sleep(300);
						LoungeInfo i = amped.getLounge(id);
						Object o = set.lounge[id];
						// Capacity comes from the lounge setting when it is LoungeData, and is 300
						// otherwise. Entry is refused only for a full lounge and a user who is
						// neither GM nor GM assistant: with 300 members and maxplayers 300, a
						// normal user gets the full popup while a GM connects.
						int maxplayers = 300;
						if(o instanceof LoungeData){ maxplayers = ((LoungeData)o).maxplayers; }
						i.stageid = stageid; //★とりあえずstageidをここで設定（必要？）。
						if(!((i.membernum>=maxplayers) && (!amped.getUserInfo().isGM()) && (!amped.getUserInfo().isGMAssistant()))){
							// ロビーシャッターを閉じてから接続
							ShutterManager.getManager().prepare(wl.shutterid);
							ShutterManager.getManager().closeAndWait();
							amped.connectLounge(i, linkidx);
						}else{
							AmpedPopupWindow.smallInfoPopup("$worldmap.info.full", cnt, 1);
							return;
						}
					}
					break;
				case EVENTROOM:
					{
						Thread.sleep(300);
						// ロビーシャッターを閉じてから接続
						ShutterManager.getManager().prepare(wl.shutterid);
						ShutterManager.getManager().closeAndWait();
						amped.connectEvent(id);
					}
					break;
				case STREETFIGHT:
					{
						Thread.sleep(200);
						StreetfightEnter sfe = new StreetfightEnter(id, cnt);
						sfe.show();
						// The picker's sel stays null unless a non-full room was pressed, so null
						// here means there is nothing to connect to.
						if(sfe.sel==null){ return; }
						amped.connectStreetFight(sfe.sel);
					}
					break;
				case MYLOUNGE:
					{
						Thread.sleep(300);
						amped.connectMyRoom(amped.getUserInfo().useridhash);
					}
					break;
				case GUILD:
					{
						Thread.sleep(300);
						amped.connectGuildRoom(amped.getUserInfo().guild);
					}
					break;
				case UNITEDFIGHT:
					{
						Thread.sleep(200);
						UnitedfightEnter ufe = new UnitedfightEnter(id, cnt);
						ufe.show();
						if(ufe.sel==null){ return; }
						amped.connectUnitedFight(ufe.sel);
					}
					break;
				}
				// Each completed connection registers a fresh ExitRoomListener on the stage
				// container.
				amped.getStageConnector().getContainer().addActionListener(new ExitRoomListener());
				// autoset names a talk flag to set on first use of this link. The flag is written
				// through "write_mydata" on a clone of the flags, and only when it is not already
				// set, so repeated visits send nothing.
				if((wl != null) && (wl.autoset != 0)){
					UserData ud = amped.getUserData();
					if(!ud.talkflags.getFlag(wl.autoset)){
						UserTalkFlags t = ud.talkflags.clone();
						t.setFlag(wl.autoset, true);
						amped.command("write_mydata", t);
					}
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
	}

	/**
	 * Returns to the world map when the stage container posts "exit" or "error". Other commands
	 * and a null client are ignored, and failures in showWorldMap are printed.
	 */
	public static class ExitRoomListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped==null){ return; }
			if(("exit").equals(e.getActionCommand())){
				try{
					amped.showWorldMap();
				}catch(Exception ex){ ex.printStackTrace(); }
			}else if(("error").equals(e.getActionCommand())){
				try{
					amped.showWorldMap();
				}catch(Exception ex){ ex.printStackTrace(); }
			}
		}
	}

	/**
	 * ストリートファイト入場状態選択パネル。
	 */
	public static class StreetfightEnter extends AmpedPopupWindow
		implements Terminal.OnewayHandler
	{
		/**
		 * The street-fight lounge id, which is also the key for its StreetfightData and its room
		 * list.
		 */
		int sfid;
		/**
		 * The room chosen by the player, read by move() right after show().
		 */
		LoungeInfo sel;
		Container parentCnt;
		/**
		 * Room buttons "r0" to "r2" from the layout, so the picker shows at most three rooms.
		 */
		Container[] r = new Container[3];
		/**
		 * The room list from the last update, indexed like r; null until the first update.
		 */
		LoungeInfo[] sf;
		/**
		 * The Clock.time() value after which updateFrame asks for the lounge list again. It starts
		 * at 0, so an early frame sends the first request.
		 */
		int nextupdate;
		StreetfightData data;

		/**
		 * コンストラクタ
		 * @param streetfightid ストリートファイトID
		 * @param parent 親コンテナ
		 */
		StreetfightEnter(int streetfightid, Container parent)
		{
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sfenterpopup2.kwt"));
			sfid = streetfightid;
			for(int l=0; l<3; l++){
				r[l] = (Container)findNamedComponent("r"+l, this);
				if(r[l] != null){ r[l].addActionListener(this); }
			}
			data = (StreetfightData)GameSetting.getSetting().getLounge(sfid);
			setImage("img", data.banner);
			parentCnt = parent;
		}

		/**
		 * Rebuilds the three room buttons from the stored list. Each listed room gets a label
		 * numbered from 1, a "members / max" text and a gauge; buttons past the end of the list
		 * play "off" and stop taking the mouse. For example, 45 members out of 60 shows "45 / 60"
		 * with a gauge ratio of 0.75. It also pushes nextupdate 4000 units ahead.
		 */
		void updateLoungeInfo()
		{
			final GetAmped2 amped = GetAmped2.getAmped2();
			LoungeInfo[] li = amped.getStreetfight(sfid);
			String room = GameSetting.getSetting().getLocalText("$streetfight.label.room");
			for(int l=0; l<3; l++){
				r[l] = (Container)findNamedComponent("r"+l, this);
				if(l<li.length){
					r[l].setText("name", room + (l+1));
					r[l].setText("num", String.valueOf(li[l].membernum) + " / " + String.valueOf(data.maxplayers));
					setGauge(r[l], li[l].membernum/(float)data.maxplayers);
				}else{
					r[l].performMethod("off");
					r[l].setMouseAccessible(false);
				}
			}
			sf = li;
			nextupdate = Clock.time()+4000;
		}

		/**
		 * Polls with a one-way "get_lounges" command at most once per 4000 Clock.time() units; the
		 * answer arrives in handleOnewayReturn.
		 */
		public void updateFrame()
		{
			if(Clock.time()>nextupdate){
				nextupdate = Clock.time()+4000;
				final GetAmped2 amped = GetAmped2.getAmped2();
				amped.onewayCommand(this, "get_lounges", null);
			}
			super.updateFrame();
		}

		/**
		 * Stores the new lounge list and redraws the buttons while holding the same paint lock the
		 * scene takes when it changes its component tree.
		 */
		public void handleOnewayReturn(int cmd, Object o)
		{
			synchronized (KWTManager.PAINT_LOCK)
			{
				GetAmped2.getAmped2().setLoungeList((LoungeInfo[])o);
				updateLoungeInfo();
			}
		}

		/**
		 * Animates from the cursor to the screen centre, with the target passed through
		 * clipPosition along with the screen size.
		 */
		void show()
		{
			KWTManager m = parentCnt.getKWTManager();
			Vector2D v0 = m.getCursorPos(new Vector2D());
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();

			setMotion(v0, clipPosition(new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), v));
			show(m);
		}

		/**
		 * Scales the fill ratio to 0..10 and moves the "gauge" child to f+1 with 6.0 as the second
		 * value. For example, 0.75 becomes 7.5 and a target of 8.5, and ratios above 1 stop at 11.
		 * An empty room moves to 1 and adds skipTo(0.0f).
		 */
		void setGauge(Container c, float f)
		{
			f = KMath.clamp(f, 0.0f, 1.0f)*10;
			Container g = (Container)findNamedComponent("gauge", c);
			if(f<=0){
				KWTMethod m = new KWTMethod().moveTo(1.0f, 6.0f, true).skipTo(0.0f);
				g.performMethod(m);
			}else{
				KWTMethod m = new KWTMethod().moveTo(f+1.0f, 6.0f, true);
				g.performMethod(m);
			}
		}

		/**
		 * A press on a full room shows the full notice and consumes the event. Otherwise the
		 * button blinks and that room is recorded in sel. Fullness is judged from the cached list,
		 * which can be up to one poll old.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			Object src = e.getSource();
			for(int l=0; l<3; l++){
				if(r[l]==src){
					if(sf[l].membernum>=data.maxplayers){
						AmpedPopupWindow.smallInfoPopup("$worldmap.info.full", r[l], 1);
						e.consume();
						return;
					}
					playSound(1004);
					r[l].performMethodAndWait("blink");
					sel = sf[l];
				}
			}
		}
	}

	/**
	 * グループファイト入場状態選択パネル。
	 */
	public static class UnitedfightEnter extends AmpedPopupWindow
		implements Terminal.OnewayHandler
	{
		/**
		 * Same fields and flow as StreetfightEnter, but backed by UnitedfightData; this holds the
		 * united-fight lounge id.
		 */
		int sfid;
		LoungeInfo sel;
		Container parentCnt;
		Container[] r = new Container[3];
		LoungeInfo[] sf;
		int nextupdate;
		UnitedfightData data;

		/**
		 * コンストラクタ
		 * @param unitedfightid グループファイトID
		 * @param parent 親コンテナ
		 */
		UnitedfightEnter(int unitedfightid, Container parent)
		{
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/ufenterpopup2.kwt"));
			sfid = unitedfightid;
			for(int l=0; l<3; l++){
				r[l] = (Container)findNamedComponent("r"+l, this);
				if(r[l] != null){ r[l].addActionListener(this); }
			}
			data = (UnitedfightData)GameSetting.getSetting().getLounge(sfid);
			setImage("img", data.banner);
			parentCnt = parent;
		}

		void updateLoungeInfo()
		{
			final GetAmped2 amped = GetAmped2.getAmped2();
			// Rooms come from the same getStreetfight lookup and street-fight room label, keyed by
			// this lounge id.
			LoungeInfo[] li = amped.getStreetfight(sfid);
			String room = GameSetting.getSetting().getLocalText("$streetfight.label.room");
			for(int l=0; l<3; l++){
				r[l] = (Container)findNamedComponent("r"+l, this);
				if(l<li.length){
					r[l].setText("name", room + (l+1));
					r[l].setText("num", String.valueOf(li[l].membernum) + " / " + String.valueOf(data.maxplayers));
					setGauge(r[l], li[l].membernum/(float)data.maxplayers);
				}else{
					r[l].performMethod("off");
					r[l].setMouseAccessible(false);
				}
			}
			sf = li;
			nextupdate = Clock.time()+4000;
		}

		/**
		 * Same 4000-unit polling cycle as the street-fight picker.
		 */
		public void updateFrame()
		{
			if(Clock.time()>nextupdate){
				nextupdate = Clock.time()+4000;
				final GetAmped2 amped = GetAmped2.getAmped2();
				amped.onewayCommand(this, "get_lounges", null);
			}
			super.updateFrame();
		}

		/**
		 * Stores the list and redraws under the paint lock, as in StreetfightEnter.
		 */
		public void handleOnewayReturn(int cmd, Object o)
		{
			synchronized (KWTManager.PAINT_LOCK)
			{
				GetAmped2.getAmped2().setLoungeList((LoungeInfo[])o);
				updateLoungeInfo();
			}
		}

		void show()
		{
			KWTManager m = parentCnt.getKWTManager();
			Vector2D v0 = m.getCursorPos(new Vector2D());
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();

			setMotion(v0, clipPosition(new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), v));
			show(m);
		}

		/**
		 * Same gauge scaling as StreetfightEnter.setGauge: a ratio of 0.5 moves the gauge to 6.0.
		 */
		void setGauge(Container c, float f)
		{
			f = KMath.clamp(f, 0.0f, 1.0f)*10;
			Container g = (Container)findNamedComponent("gauge", c);
			if(f<=0){
				KWTMethod m = new KWTMethod().moveTo(1.0f, 6.0f, true).skipTo(0.0f);
				g.performMethod(m);
			}else{
				KWTMethod m = new KWTMethod().moveTo(f+1.0f, 6.0f, true);
				g.performMethod(m);
			}
		}

		/**
		 * A full room shows the notice and consumes the event; otherwise the pressed room becomes
		 * sel.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			Object src = e.getSource();
			for(int l=0; l<3; l++){
				if(r[l]==src){
					if(sf[l].membernum>=data.maxplayers){
						AmpedPopupWindow.smallInfoPopup("$worldmap.info.full", r[l], 1);
						e.consume();
						return;
					}
					playSound(1004);
					r[l].performMethodAndWait("blink");
					sel = sf[l];
				}
			}
		}
	}

	void loadEvents()
	{
		try{
			URL url = new URL(GetAmped2.getAmped2().entrance.eventinfo);
			URLConnection connection = url.openConnection();
			connection.setRequestProperty( "Pragma", "no-cache" );
			connection.setRequestProperty( "Cache-Control", "no-cache" );
			connection.setRequestProperty( "If-None-Match", "hogehoge" );
			InputStream in = null;
			in = connection.getInputStream();
			try{
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			ArrayList list = new ArrayList();
			while(true){
				String s = br.readLine();
				if(s==null){ break; }
				EventInfo ei = new EventInfo();
				int i = s.indexOf(",");
				if(i<0){ continue; }
				ei.bannerurl = s.substring(0, i);
				ei.url = s.substring(i+1);
				list.add(ei);
			}
			// File order is kept, so the last line becomes the default banner and the first popup
			// page.
			events = (EventInfo[])list.toArray(new EventInfo[list.size()]);
			}finally{ in.close(); }
		}catch(Exception ex){
			System.out.println("eventinfo loading error : " + ex);
			events = new EventInfo[0];
		}
	}

	/**
	 * イベント情報。
	 */
	public static class EventInfo
	{
		/**
		 * bannerurl is loaded by EventBanner, and url is opened in the inline web view.
		 */
		String bannerurl;
		String url;

		/** コンストラクタ */
		public EventInfo(){}

		/**
		 * コンストラクタ。
		 * @param bu バナーURL
		 * @param u リンク先URL
		 */
		public EventInfo(String bu, String u)
		{
			bannerurl = bu;
			url = u;
		}
	}

	/**
	 * Holds one event's banner as either a VecMovie or a GL texture, and hands out figures for it;
	 * img stays null when loading failed.
	 */
	public static class EventBanner
	{
		EventInfo ei;
		Object img;
		int w, h;

		/**
		 * Chooses the loader by the ".swf" suffix of the banner URL. Any exception is printed and
		 * leaves img unchanged, which is null on a new banner.
		 */
		public void setEventInfo(EventInfo info, int width, int height)
		{
			ei = info;
			w = width;
			h = height;

			try{
				URL url = new URL(ei.bannerurl);
				if(ei.bannerurl.endsWith(".swf")){
					URLConnection connection = url.openConnection();
					InputStream in = null;
					in = connection.getInputStream();
					try{
					// The whole body is read into a buffer of the reported content length, looping
					// because read may return fewer bytes than asked. If the stream ends early,
					// total stays below size and only total bytes are passed on.
					int size = connection.getContentLength();
					byte[] b = new byte[size];
					int readSize, total = 0;
					while((total<size) && ((readSize = in.read(b, total, size-total))!=-1)){ total += readSize; }
					VecMovie mov = new VecMovie();
					// The movie is rendered at a fixed 200 by 40; w and h only size the figure in
					// getFigure.
					mov.setImageSize(200, 40);
					mov.setData(b, 0, total);
					img = mov;
					}finally{ in.close(); }
				}else{
					BufferedImage source = ImageIO.read(url);
					// Redrawn into a TYPE_INT_RGB image so the texture is built from a
					// three-channel layout; any alpha in the source is dropped.
					BufferedImage bi = new BufferedImage(
						source.getWidth(), source.getHeight(),
						BufferedImage.TYPE_INT_RGB);
					Graphics g = bi.getGraphics();
					g.drawImage(source, 0, 0, null);
					g.dispose();
					// GL_RGB, GL_UNSIGNED_BYTE
					ArrayGLImage agi = ArrayGLImage.fromBufferedImage(bi, 6407, 5121);
					Texture t = new GLImageTexture(agi);
					// Waits on the registration so that img holds a registered texture before any
					// figure is requested.
					GLRegistry.registerAndWait(t);
					img = t;
				}
			}catch(Exception ex){ ex.printStackTrace(); }
		}

		/**
		 * Returns a new figure on each call, so the map link and the popup can each show the
		 * banner. A movie gives an auto-animating vector figure sized w by h, a texture gives an
		 * image figure with setRev(false, true), and nothing loaded gives null.
		 */
		public Figure getFigure()
		{
			if(img instanceof VecMovie){
				VectorFigure f = new VectorFigure((VecMovie)img, 0, 0, w, h);
				f.setAutoAnime(true);
				return f;
			}else if(img instanceof Texture){
				ImageFigure f = new ImageFigure((Texture)img);
				f.setRev(false, true);
				return f;
			}else{
				return null;
			}
		}
	}

	/**
	 * イベント情報リンク。
	 */
	class EventLink extends MouseAdaptor
	{
		EventInfo ei;
		Container banner;
		Figure bannerfig;
		Container cnt;

		/**
		 * Wires hover and press on the event link container and finds its "banner" child, which
		 * setBanner fills.
		 */
		void setContainer(Container c)
		{
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));

			banner = (Container)Container.findNamedComponent("banner", cnt);
		}

		/**
		 * Places a figure from the static linkbanner over the whole banner container; nothing is
		 * added when that figure is null.
		 */
		void setBanner(EventBanner b)
		{
			Figure f = linkbanner.getFigure();
			if(f != null){
				f.setRect(0, 0, banner.bnd.w, banner.bnd.h);
				banner.addFigure(f);
				bannerfig = f;
			}
		}

		public void mouseEntered(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }
			cnt.playSound(1012);
			cnt.performMethod("enter");
		}

		public void mouseExited(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }
			cnt.performMethod("exit");
		}

		/**
		 * Ignored until autoexec() has finished; after that it waits on the blink and then opens
		 * EventPopup.
		 */
		public void mousePressed(MouseEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			if(!autoexecdone){ return; }
			cnt.playSound(1029);
			cnt.performMethodAndWait("blink");
			showEventPopup();
		}
	}

	/**
	 * イベント情報のバナーとWebページをポップアップ表示するウィンドウ。
	 */
	class EventPopup extends AmpedPopupWindow
	{
		/**
		 * Field initializers run after the AmpedPopupWindow constructor has built the layout, so
		 * these lookups find the "banner" and "web" figures.
		 */
		Figure banner = findNamedFigure("banner", this);
		Figure web = findNamedFigure("web", this);
		Figure bannerfig;
		boolean webopened;
		/**
		 * Index into events of the page shown; it starts at the last entry.
		 */
		int page;

		Container prev;
		Container next;
		Container close;

		EventPopup()
		{
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/eventpopup2.kwt"));
			prev = (Container)findNamedComponent("prev", this);
			prev.addActionListener(this);
			next = (Container)findNamedComponent("next", this);
			next.addActionListener(this);
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
			// The popup opens on the last event, so there is no next page; prev is usable only
			// when there are at least two events.
			next.setEnabled(false);
			page = events.length - 1;
			prev.setEnabled(events.length>1);

			opensid = 1034;
			closesid = 1005;
		}

		int framecount;
		/**
		 * Opens the inline web view once, after the popup is attached and framecount exceeds 3.
		 * Frames before attachment or with a method running are not counted.
		 */
		public void updateFrame()
		{
			super.updateFrame();
			if((getKWTManager() != null) && (!webopened) && (!isMethodRunning())){
				framecount++;
				if(framecount>3){
					webopened = true;
					showWeb();
				}
			}
		}

		/**
		 * Only events with ID 16385 end the popup through this check; all other events leave it
		 * open.
		 */
		protected boolean checkEnd(Event e)
		{
			switch(e.getID()){
			case 16385:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Queues GL work through registerProc. That work maps the "web" figure's rectangle through
		 * the popup's global matrix to place the inline web view, loads the last event's page,
		 * adds a banner figure over "banner", and sets cursor mode 1.
		 */
		void showWeb()
		{
			GLRegistry.registerProc(new GLRunnable(){
				public void run(GLGraphics g){
					Rect2D r = web.getRect(new Rect2D());
					Matrix m = getGlobalMatrix(new KWTMatrix()).setInto(new Matrix());
					r.transform(m);
					Console con = Console.getConsole();
					con.setInlineWebURL(events[events.length-1].url);
					con.showInlineWeb((int)r.x, (int)r.y, (int)r.w, (int)r.h);
					Figure f = (linkbanner!=null)?linkbanner.getFigure():null;
					if(f != null){
						r = banner.getRect(new Rect2D());
						f.setRect((int)r.x, (int)r.y, (int)r.w, (int)r.h);
						addFigure(f);
						bannerfig = f;
					}
					getKWTManager().setCursorMode(1);
				}
			});
		}

		/**
		 * Queues hiding the inline web view and returning the map's cursor mode to 0, reversing
		 * showWeb.
		 */
		void closeWeb()
		{
			GLRegistry.registerProc(new GLRunnable(){
				public void run(GLGraphics g){
					Console con = Console.getConsole();
					con.hideInlineWeb();
					WorldMapScene.this.cnt.getKWTManager().setCursorMode(0);
				}
			});
		}

		/**
		 * The web view and cursor reset are queued before the window itself ends.
		 */
		public void end()
		{
			closeWeb();
			super.end();
		}

		/**
		 * prev is enabled above page 0, and next is enabled below the last index.
		 */
		void setEnables()
		{
			prev.setEnabled(page>0);
			next.setEnabled(page<(events.length-1));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(RMChargeDialog.isRMCharge()){ RMChargeDialog.charge(); }

			Object src = e.getSource();
			if(src==prev){
				playSound(1019);
				setPage(page-1);
			}else if(src==next){
				playSound(1019);
				setPage(page+1);
			}else{
				end();
			}
		}

		/**
		 * Clamps the request to 0..events.length-1, and a request outside that range only
		 * refreshes the buttons. For example, with 3 events on page 0, prev asks for -1, the clamp
		 * gives 0, and nothing else changes. Otherwise the new banner is loaded on this thread,
		 * then a GL job swaps the banner figure and points the inline web view at the page's URL.
		 */
		void setPage(int requested)
		{
			int p = KMath.clamp(requested, 0, events.length-1);
			if (requested != p)
			{
				setEnables();
				return;
			}
			final EventInfo ei = events[p];
			final EventBanner b = new EventBanner();
			b.setEventInfo(ei, 200, 40);
			playSound(1019);
			GLRegistry.registerProc(new GLRunnable(){
				public void run(GLGraphics g){
					if(bannerfig != null){ removeFigure(bannerfig); }

					final Console con = Console.getConsole();
					con.setInlineWebURL(ei.url);

					Figure f = (b!=null)?b.getFigure():null;
					if(f != null){
						Rect2D r = banner.getRect(new Rect2D());
						f.setRect((int)r.x, (int)r.y, (int)r.w, (int)r.h);
						addFigure(f);
						bannerfig = f;
					}
				}
			});
			// page and the buttons update immediately, before the queued GL job runs.
			page = p;
			setEnables();
		}
	}
}
