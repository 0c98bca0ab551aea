/*
 * Shows a destination picker inside an AmpedDialog, with its layout loaded from a KWT struct.
 * start() turns each non-null world-map link into a PlaceListItem, and two fixed items are added
 * for my room and guild room; each item attaches hover and click handling to its named list entry,
 * icon and line components. Hovering an item swaps the description text and preview images, and
 * pressing it runs move(), which chooses a connection path by the item's type, closes the shutter,
 * connects and attaches an exit-room listener to the new stage. The close, logout and channels
 * buttons go through actionPerformed. When start() runs outside a tutorial and a StageConnector
 * has been set, the next updateFrame opens a TalkPanel and runs the world map's autoexec script.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.LoungeData;
import ga2.data.UserData;
import ga2.data.UserTalkFlags;
import ga2.data.WorldMapData;
import ga2.data.net.ChannelInfo;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class DestinationBoard extends Container {
	KWTStruct srt;
	Container close, channels, logout;
	RichTextFigure desc;
	StageConnector con;
	WorldMapData wmd;
	/**
	 * Indexed by world-map link index, with null entries where the link is null, so every loop
	 * over it skips nulls. It stays null until start() runs, so showPlace and isControllerTarget
	 * must be called after start().
	 */
	PlaceListItem[] placeList;
	PlaceListItem plMyroom;
	PlaceListItem plGuildroom;
	TalkPanel talkPanel = null;
	/**
	 * ORed with each link's mark during start(), so it becomes true if any link has a nonzero
	 * linkmark and nothing here resets it.
	 */
	boolean alarm = false;
	/**
	 * One-shot request that the next updateFrame consumes to open the talk panel.
	 */
	boolean starttalk;
	/**
	 * When true, setDisable() returns at once, so every item stays active regardless of locks.
	 */
	boolean notdisable;
	
	public DestinationBoard(){
		this(false);
	}
	
	/**
	 * The close, logout, channels and desc lookups are used without null checks, so the struct
	 * must contain those names. The two fixed items use type codes 3 and 4, which match the
	 * my-room and guild-room branches of move().
	 */
	public DestinationBoard(boolean _notdisable){
		GameSetting set = GameSetting.getSetting();
		this.srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/destination_board.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		notdisable = _notdisable;
		wmd = GameSetting.getSetting().worldmap;
		plMyroom = new PlaceListItem(3, 0, 0, set.getLocalText("$destboard.desc.myroom"), "myroom","sparks_n", this);
		plGuildroom = new PlaceListItem(4, 0, 0, set.getLocalText("$destboard.desc.guildroom"), "guildroom","guilman_n", this);
		close = (Container) Container.findNamedComponent("close", this);
		close.addActionListener(this);
		logout = (Container) Container.findNamedComponent("logout", this);
		logout.addActionListener(this);
		channels = (Container) Container.findNamedComponent("channels", this);
		channels.addActionListener(this);

		desc = (RichTextFigure) Container.findNamedFigure("desc", this);
		if(KWTManager.PS4_CONTROL)this.requestFocus();
		}	
		
	/**
	 * Disables and hides the close button; repopDestinationBoard calls this so the reopened board
	 * has no close button.
	 */
	public void disableCloseButton(){
		if(close != null){
			close.disabled();
			close.setVisible(false);
		}
	}

	public void start(){
		GetAmped2.getAmped2().updateServerTime();
		start(false);
		}
		
	/**
	 * Builds placeList at the full link-array length so each item keeps its link index. Then it
	 * applies locks to the fixed items, which must happen after they exist in the constructor.
	 */
	public void start(boolean isTutorial){
		GetAmped2 amped = GetAmped2.getAmped2();
		placeList = new PlaceListItem[wmd.link.length];
		UserData ud = amped.getUserData();
		for(int l=0; l<wmd.link.length; l++){
			if(wmd.link[l] != null){
				// The link is resolved against the current user's data, and its visible, linktype
				// and linkmark values decide how the item is shown.
				WorldMapData.Link wl = wmd.getLink(l, ud);
				placeList[l] = new PlaceListItem(l, wl, this);
				alarm |= (wl.linkmark!=0);
				}
			}
			
		// For the Korean language setting, my room stays locked until talk flag 11 is set.
		if(GameSetting.getSetting().isLanguage("kr")){
			if(ud.talkflags.getFlag(11) == false){
				plMyroom.setDisable();
			}
		}
	
		// A guild id of 0 means the user has no guild, so the guild-room item is locked.
		if(amped.getUserInfo().guild == 0)
			plGuildroom.setDisable();
		
		starttalk = !isTutorial;
	}	

    
	@Override
	public void updateFrame() {
		// Cleared before use so the talk only starts once, even though updateFrame runs every
		// frame.
		if(starttalk){
			starttalk = false;
			setTalkPanel();
			if(talkPanel != null)
				talkPanel.startTalk(wmd.autoexec, 0);
			}
		super.updateFrame();
		}
		
	void close(){
		((AmpedDialog)getParent()).end();
		}
		
	void setFocusBack(boolean focusback){
		((AmpedDialog)getParent()).setFocusBack(focusback);
		}
		
	/**
	 * Logout and channels play a sound and wait for the blink, then close the dialog. They defer
	 * to WorldMapScene.exitrunnable when it is set and fall back to this class's own logout() or
	 * channels() otherwise.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		e.consume();
		if(src==close){
			close();
			}
		else if(src==logout){
			logout.playSound(1004);
			logout.performMethodAndWait("blink");
			close();
			if(WorldMapScene.exitrunnable != null)WorldMapScene.exitrunnable.run();
			else logout();
			}
		else if(src==channels){	
			channels.playSound(1004);
			channels.performMethodAndWait("blink");
			close();
			if(WorldMapScene.exitrunnable != null)WorldMapScene.exitrunnable.run();
			else channels();
			}
		}

	/**
	 * Closes the shutter, leaves the game room, logs out and reopens the shutter, then shows the
	 * title scene. On any exception it calls errorLogout and returns without creating the title
	 * scene.
	 */
	void logout(){
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			ShutterManager.getManager().prepare(0);
			ShutterManager.getManager().closeAndWait();
			amped.exitGameRoom();
			amped.logout();
			ShutterManager.getManager().open();
			System.out.println("channel disconnected");
			}catch(Exception ee){
				ee.printStackTrace();
				amped.errorLogout(ee);
				return;
			}
		TitleScene ts = new TitleScene();
		ts.start(amped, true);
		}
	
	/**
	 * Follows the same shutter sequence but leaves only the channel, then fetches the channel list
	 * with the "get_channels" command. On success it opens a channel-select scene with a back
	 * button; on failure it logs out with the error instead.
	 */
	void channels(){
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			ShutterManager.getManager().prepare(0);
			ShutterManager.getManager().closeAndWait();
			amped.exitGameRoom();
			
			amped.exitChannel();
			ShutterManager.getManager().open();
			
			ChannelInfo list[] = (ChannelInfo[]) amped.command("get_channels", null);
			amped.setChannels(list);
			}catch(Exception ee){
				ee.printStackTrace();
				amped.errorLogout(ee);
				return;
			}
		ChannelSelectScene s = new ChannelSelectScene();
		s.enableBackButton();
		s.start(amped);
		}

	
	public void setStageConnector(StageConnector _con){
		con = _con;
		}
	
	public void setDesc(String _desc){
		desc.setText(_desc);
		}

	
	/**
	 * Does nothing without a StageConnector or when a panel already exists. The panel is added to
	 * the root container instead of this board, so it sits above the board.
	 */
	void setTalkPanel(){	
		if(con==null)return;
		if(talkPanel != null)return;
		talkPanel = new TalkPanel(con);
		talkPanel.setTalkEvent(true);
		((Container)this.getRootContainer()).add(talkPanel);
		talkPanel.requestFocus();
		}
	
	/**
	 * Clearing the reference lets a later setTalkPanel create a fresh panel.
	 */
	void removeTalkPanel(){
		if(talkPanel == null)return;
		talkPanel.disappear();
		talkPanel = null;
		}
	
	/**
	 * This and the following talk helpers are silent no-ops while no talk panel exists.
	 */
	void setSpeaker(String illust, String name){
		if(talkPanel == null)return;
		talkPanel.illust(illust);
		talkPanel.speaker(name);
		}
	void message(String text){
		if(talkPanel == null)return;
		talkPanel.message(text);
		}
	void pagewait(){
		if(talkPanel == null)return;
		talkPanel.pagewait();
		}
	void hideMessage(){
		if(talkPanel == null)return;
		talkPanel.hideMessage();
		}

	/**
	 * Acts only when the navigation setting is on and the my-room entry has a mark. The mark is
	 * disabled whether it is shown or hidden.
	 */
	public void setMarkMyroom(boolean b) {
		GameSetting set = GameSetting.getSetting();
		if(!set.navigation || plMyroom.mark == null)return;
		plMyroom.mark.setEnabled(false);
		if(b){
			plMyroom.mark.setVisible(true);
			plMyroom.mark.performMethod("showcomeon");
		}else{
			plMyroom.mark.setVisible(false);
		}
	}

	/**
	 * Used by move() for event, street-fight and united-fight stages. Both "exit" and "error"
	 * reconnect to the home lounge and attach a WorldMapScene.ExitRoomListener to the new stage.
	 * If reconnecting throws, it falls back to showing the world map.
	 */
	public static class HomeLoungeExitRoomListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null)return;
			if("exit".equals(e.getActionCommand())){
				try{
					amped.connectHomeLounge();
					StageConnector sc = amped.getStageConnector();
					if(sc != null)
						sc.getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					}catch(Exception ex){
						ex.printStackTrace();
						amped.showWorldMap();
						return;
						}
				}
			else if("error".equals(e.getActionCommand())){
				try{
					amped.connectHomeLounge();
					StageConnector sc = amped.getStageConnector();
					if(sc != null)
						sc.getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					}catch(Exception ex){
						ex.printStackTrace();
						amped.showWorldMap();
						return;
						}
				}
			}
		}	

	/**
	 * Hides every item first, then shows only the listed link indexes, and a null array just hides
	 * everything. Example: with five places and index {2, 7}, only place 2 is shown, because 7 is
	 * out of range and skipped. The fixed my-room and guild-room items are hidden but never shown
	 * again here.
	 */
	public void showPlace(int[] index){
		for(int i=0; i<placeList.length; i++){
			if(placeList[i] == null)continue;
			if(placeList[i].cnt != null)
				placeList[i].cnt.setVisible(false);
			if(placeList[i].icon != null){
				placeList[i].icon.performMethod("exit");
				placeList[i].icon.setVisible(false);
				}
			if(placeList[i].iconLine != null){
				placeList[i].iconLine.performMethod("linkoff");
				placeList[i].iconLine.setVisible(false);
				}
			}
		if(plMyroom.cnt != null)
			plMyroom.cnt.setVisible(false);
		if(plMyroom.icon != null){
			plMyroom.icon.performMethod("exit");
			plMyroom.icon.setVisible(false);
			}
		if(plGuildroom.cnt != null)
			plGuildroom.cnt.setVisible(false);
		if(plGuildroom.icon != null){
			plGuildroom.icon.performMethod("exit");
			plGuildroom.icon.setVisible(false);
			}
		
		if(index == null)return;
		for(int l=0; l<index.length; l++){
			int i = index[l];
			if(i<0 || i>=placeList.length || placeList[i] == null)continue;
			if(placeList[i].cnt != null)
				placeList[i].cnt.setVisible(true);
			if(placeList[i].icon != null){
				placeList[i].icon.setVisible(true);
				placeList[i].icon.performMethod("enter");
				}
			if(placeList[i].iconLine != null){
				placeList[i].iconLine.setVisible(true);
				placeList[i].iconLine.performMethod("linkon");
				}
			}
		}	
		
	
	class PlaceListItem extends MouseAdaptor{
		Container cnt;
		Container mark;
		public Container icon;
		public Container iconLine;
		ImageFigure placeImage, descChara;
		WorldMapData.Link wl;
		/**
		 * move() reads type as 0 for a lounge, 1 for an event, 2 for a street fight, 3 for my
		 * room, 4 for the guild room and 5 for a united fight. A negative type from a link locks
		 * the item.
		 */
		int type, id, linkidx, stageid;
		String desc;
			
		/**
		 * Component names are derived from the link name. For example, a linkname of "park" looks
		 * up "list_park", "park" and "image_park", and each lookup may return null.
		 */
		PlaceListItem(int idx, WorldMapData.Link _wl, Container parentCnt){
			linkidx = idx;
			wl = _wl;
			type = wl.linktype;
			id = wl.linkid;
			stageid = wl.stageid;
			// Links beyond the end of linkdesc get an empty description.
			if(idx>=0 && idx<wmd.linkdesc.length){
				desc = wmd.linkdesc[idx];
			}else{
				desc = "";
			}
			cnt = (Container) Container.findNamedComponent("list_"+wl.linkname, parentCnt);
			icon = (Container) Container.findNamedComponent(wl.linkname, parentCnt);
			iconLine = (wl.linename==null) ? null :
				(Container) Container.findNamedComponent(wl.linename, parentCnt);

			
			placeImage = (ImageFigure) Container.findNamedFigure("image_"+wl.linkname, parentCnt);
			descChara = (wl.descchara==null)?null:(ImageFigure) Container.findNamedFigure(wl.descchara, parentCnt);
			if(cnt!=null) mark = (Container) Container.findNamedComponent("mark", cnt);
				
			// An invisible link is hidden and gets no listeners, and a negative type is locked.
			// Only the remaining links receive the finger cursor and mouse handling.
			if(!wl.visible){
				if(cnt!=null)cnt.setVisible(wl.visible);
				if(icon!=null)icon.setVisible(wl.visible);
				if(iconLine!=null)iconLine.setVisible(wl.visible);
				}
			else if(type < 0){
				setDisable();
				}
			else{	
				if(icon!=null){
					icon.setCursor( KWTManager.getLibrary().getCursor("finger") );
					icon.addMouseListener(this);
					icon.performMethod("start");
					}
				if(cnt!=null){
					cnt.setCursor( KWTManager.getLibrary().getCursor("finger") );
					cnt.addMouseListener(this);
					}
				}
			if(placeImage!=null)placeImage.setVisible(false);
			if(descChara!=null){
				// align the character image to the bottom edge using its texture size
				Texture tex = descChara.getTexture();
				if(tex != null){
					// Worked example: y=100, h=200 and a texture height of 150 give a new y of 150
					// and a height of 150, so the bottom stays at 300.
					descChara.setRect(descChara.x, descChara.y+descChara.h-tex.getRectHeight(), tex.getRectWidth(), tex.getRectHeight());
					}
				descChara.setVisible(false);
				}
			if(mark!=null){
				mark.setEnabled(false);
				// Mark 1 plays "shownew" and 2 plays "showcomeon"; any value other than 0, 1 or 2
				// leaves the mark as laid out.
				switch(wl.linkmark){
					case 0: mark.setVisible(false); break;
					case 1: mark.performMethod("shownew"); break;
					case 2: mark.performMethod("showcomeon"); break;	
					}
				}
			}

		/**
		 * Fixed items have no link, so wl stays null and linkidx stays 0; only the type 3 and 4
		 * branches of move() avoid reading wl. cnt is used without a null check at the end, so
		 * "list_"+name must exist.
		 */
		PlaceListItem(int _type, int _id, int _stageid, String _desc, String name, String descchara, Container parentCnt){	
			type = _type;
			id = _id;
			stageid = _stageid;
			desc = _desc;			
			cnt = (Container) Container.findNamedComponent("list_"+name, parentCnt);
			icon = (Container) Container.findNamedComponent(name, parentCnt);
			placeImage = (ImageFigure) Container.findNamedFigure("image_"+name, parentCnt);
			descChara = (ImageFigure) Container.findNamedFigure(descchara, parentCnt);
			if(cnt!=null){
				mark = (Container) Container.findNamedComponent("mark", cnt);
				if(mark!=null)mark.setVisible(false);
				}
			if(placeImage!=null)placeImage.setVisible(false);
			if(descChara!=null)descChara.setVisible(false);
			
			if(icon!=null){	
				icon.setCursor( KWTManager.getLibrary().getCursor("finger") );
				icon.addMouseListener(this);
				}
			cnt.setCursor( KWTManager.getLibrary().getCursor("finger") );
			cnt.addMouseListener(this);
			}
			
		/**
		 * When areaopenguide is off, the item disappears entirely. When it is on, the item stays
		 * visible but plays "invalid" and is disabled so the player can see the locked area.
		 */
		public void setDisable(){
			if(notdisable)return;
			if(GameSetting.getSetting().areaopenguide == false){
				if(cnt!=null)cnt.setVisible(false);
				if(icon!=null)icon.setVisible(false);
				if(iconLine!=null)iconLine.setVisible(false);
				if(mark != null)mark.setVisible(false);
			}else{
				if(cnt!=null){
					cnt.performMethod("invalid");
					cnt.setEnabled(false);
				}
				if(icon!=null){
					icon.performMethod("invalid");
					icon.setEnabled(false);
				}
				if(iconLine!=null)iconLine.performMethod("invalid");
				if(mark != null)mark.setVisible(false);
			}
			}
			
		/**
		 * Plays the hover sound, highlights the entry, shows the preview and character images and
		 * puts this item's description on the board.
		 */
		public void mouseEntered(MouseEvent e){
			if(cnt!=null){
				cnt.playSound(1012);
				cnt.performMethod("enter");
				}
			if(icon!=null)icon.performMethod("enter");
			if(iconLine!=null)iconLine.performMethod("linkon");
			if(placeImage!=null)placeImage.setVisible(true);
			if(descChara!=null)descChara.setVisible(true);
			setDesc(desc);
			}

		/**
		 * Reverses mouseEntered and restores the default localized description.
		 */
		public void mouseExited(MouseEvent e){
			if(cnt!=null)cnt.performMethod("exit");
			if(icon!=null)icon.performMethod("exit");
			if(iconLine!=null)iconLine.performMethod("linkoff");
			if(placeImage!=null)placeImage.setVisible(false);
			if(descChara!=null)descChara.setVisible(false);
			setDesc(GameSetting.getSetting().getLocalText("$destboard.desc.default"));
			}

		/**
		 * Waits for the blink to finish before moving, and turns off focus-back on the parent
		 * dialog first.
		 */
		public void mousePressed(MouseEvent e){
			if(cnt!=null){
				cnt.playSound(1004);
				cnt.performMethodAndWait("blink");
				}
			setFocusBack(false);
			move();
			}
			
		/**
		 * Releases voices and stores the navigation state before any branch runs. After a
		 * successful connect it attaches the exit listener and records the link's autoset flag.
		 */
		void move(){
			GetAmped2 amped = GetAmped2.getAmped2();
			GameSetting set = GameSetting.getSetting();
			set.releaseVoices();
			amped.storeNavigation();
			try{
				switch(type){
					case 0:
						Thread.sleep(300);
						{
							LoungeInfo i = amped.getLounge(id);
							Object o = set.lounge[id];
							// Falls back to a limit of 300 when the lounge setting is not
							// LoungeData.
							int maxplayers = 300;
							if(o instanceof LoungeData){
								maxplayers = ((LoungeData)o).maxplayers;
								}
							i.stageid = stageid;
							// GMs and GM assistants bypass the limit. Example: 300 members against
							// a maximum of 300 shows the full popup and returns without moving.
							if(i.membernum >= maxplayers && !amped.getUserInfo().isGM() && !amped.getUserInfo().isGMAssistant()){
								System.out.println("Player full :: "+i.membernum+" >= "+maxplayers);
								AmpedPopupWindow.smallInfoPopup("$worldmap.info.full", cnt, 1);
								return;
								}
							ShutterManager.getManager().prepare(wl.shutterid);
							ShutterManager.getManager().closeAndWait();
							// Lounge id 3 refreshes the shop and gacha lineups before connecting.
							if(id == 3){
								amped.checkShopLineup();
								amped.checkGachaLineup();
								}
							amped.connectLounge( i, linkidx ); 
							}
						break;	
					
					case 1:
						Thread.sleep(300);
						ShutterManager.getManager().prepare(wl.shutterid);
						ShutterManager.getManager().closeAndWait();
						amped.connectEvent(id);
						break;	
						
					case 2:
						Thread.sleep(200);
						WorldMapScene.StreetfightEnter sfe = new WorldMapScene.StreetfightEnter(id, cnt);
						sfe.show();
						// A null sel means nothing was selected, so it returns before any listener
						// is attached.
						if(sfe.sel == null)return;
						amped.connectStreetFight(sfe.sel);								
						break;
					
					case 3:
						Thread.sleep(300);
						ShutterManager.getManager().prepare(0);
						ShutterManager.getManager().closeAndWait();
						amped.startFromMyroom();
						break;	
						
					case 4:
						Thread.sleep(300);
						ShutterManager.getManager().prepare(0);
						ShutterManager.getManager().closeAndWait();
						amped.connectGuildRoom(amped.getUserInfo().guild);
						break;
					
					case 5:
						Thread.sleep(200);
						WorldMapScene.UnitedfightEnter ufe = new WorldMapScene.UnitedfightEnter(id, cnt);
						ufe.show();
						if(ufe.sel == null)return;
						amped.connectUnitedFight(ufe.sel);								
						break;
					}
				// Event and fight stages return to the home lounge on exit, while the other types
				// use the world-map exit listener.
				if(type == 1 || type == 2 || type == 5)
					amped.getStageConnector().getContainer().addActionListener(new HomeLoungeExitRoomListener());
				else
					amped.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					
				// set the link's talk flag once it has been visited
				if(wl != null && wl.autoset != 0){
					// Skipped when the flag is already set, so a revisit sends no write_mydata
					// command.
					UserData ud = amped.getUserData();
					if(ud.talkflags.getFlag(wl.autoset) == false){
						UserTalkFlags t = ud.talkflags.clone();
						t.setFlag(wl.autoset, true);
						amped.command("write_mydata", t);
						}
					}		
			}catch(Exception e){
				// With connection state 2 and a stage present, it only reopens the shutter. With
				// no stage and destselection on, a failed my-room move reopens a new board, and
				// other types try my room first and reopen the board if that also fails. In every
				// other case it just returns.
				System.out.println("DestinationBoard.move error. type:"+type+" con:"+amped.getStageConnector());	
				e.printStackTrace();
				AmpedDialog.showErrorDialog(null, e, amped.getRootPanel().getKWTManager() );
				if(amped.getConnectionState()==2 && amped.getStageConnector() != null){
					ShutterManager.getManager().open();
					return;
					}
				else if(amped.getConnectionState()==2 && amped.getStageConnector() == null 
					&&  GameSetting.getSetting().destselection){
					
					if(type == 3){
						if(DestinationBoard.this.getParent() != null)
							((AmpedDialog)DestinationBoard.this.getParent()).end();
						repopDestinationBoard();
					}else{
						try{
							amped.startFromMyroom();
							}catch(Exception ex){
								repopDestinationBoard();
								ex.printStackTrace();
								return;
							}
					}
				}else
					return;
			}	
		}
	
		/**
		 * Opens a new board with its close button hidden and the tutorial talk enabled.
		 */
		private void repopDestinationBoard() {
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null) return;
			DestinationBoard d = new DestinationBoard();
			d.disableCloseButton();
			d.start();
			AmpedDialog.showAmpedDialog(d, amped.getRootPanel().getKWTManager() );
		}
		}
	
	/**
	 * Accepts a child only if it is the list entry of a place or fixed item and that entry is both
	 * enabled and visible, so locked or hidden entries cannot be targeted.
	 */
	public boolean isControllerTarget(Component child){
		for(int i=0; i<placeList.length; i++){
			if(placeList[i] == null)continue;
			if(placeList[i].cnt == child && placeList[i].cnt.isEnabled() && placeList[i].cnt.isVisible()){
				return true;
				}
			}
		if(plGuildroom.cnt == child && plGuildroom.cnt.isEnabled() && plGuildroom.cnt.isVisible()){
			return true;
			}
		if(plMyroom.cnt == child && plMyroom.cnt.isEnabled() && plMyroom.cnt.isVisible()){
			return true;
			}
		return false;
		}

	
	}
