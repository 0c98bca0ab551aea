/*
 * Lists game rooms, sorts them by several ranked columns, filters them by the search text, and
 * offers quick join, room creation, refresh and, in matching mode, a lounge invite. The
 * constructor loads the layout and wires the buttons. Type 11 is matching mode: quick and create
 * are hidden, and the announce controls appear only for a room master outside training. Type 16
 * builds a fixed set of sample rooms and never polls the server. Otherwise updateFrame polls the
 * room list, and ListHandler rebuilds rows under the paint lock using GameRoomComparator and the
 * sort-tab state. Quick join filters joinable rooms and orders them with the static
 * QuickJoinComparator that QuickJoinPopup configures.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.NPCInfo;
import ga2.data.RankData;
import ga2.data.TournamentData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserQuest;
import ga2.data.UserRelations;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.data.net.PlayerList;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.MatchingRoomStagePanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import raldelin.geom.Vector2D;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.ServerTime;

public class TournamentListPanel extends Container implements StageMenuHandler.Menu {
	/**
	 * Server time before which the announce button stays disabled, set to send time plus 10000.
	 * Being static, it also disables the button on a newly built panel until updateFrame sees the
	 * time pass.
	 */
	static long announceTime;

	StageConnector con;
	UserData ud;

	KWTStruct srt;
	ListHandler list;
	Container quick;
	Container quickSetting;

	Container create;
	Container refresh;

	private ContainerUtil.EffectSet menuefx = ContainerUtil.createEffectSet();

	private TextInput search;

	AnnounceReqBox announceReq;
	Container announce_on;
	/**
	 * Option containers announce0..announce4, filled only for a room master outside training.
	 */
	Container[] announce = new Container[5];
	/**
	 * Index of the chosen announce option, sent as the third int of the invite command.
	 */
	int select_announce;

	boolean ismatching;

	/**
	 * Bit 0 and bit 1 come from the popup checkboxes t0 and t1; both are set by default.
	 * quickGameMode reads it.
	 */
	static int quickModemask = 0x03;
	/**
	 * Shared by every panel, so popup settings carry over to later panels.
	 */
	static QuickJoinComparator quickCmp= new QuickJoinComparator();

	/**
	 * 11 selects matching mode and 16 the sample list; other values show the server list.
	 */
	int listtype;

	public TournamentListPanel(StageConnector con_, int type){
		listtype = type;
		setStageConnector(con_);
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_tourlist2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		ismatching = type == 11;

		quick = (Container)findNamedComponent("quick", this);
		quick.addActionListener(this);
		quickSetting = (Container)findNamedComponent("quick_set", this);
		quickSetting.addActionListener(this);
		create = (Container)findNamedComponent("create", this);
		create.addActionListener(this);
		refresh = (Container)findNamedComponent("refresh", this);
		refresh.addActionListener(this);
		search = (TextInput)findNamedComponent("search", this);
		search.addActionListener(this);
		search.addTextListener(this);
		search.setMaxLen(10);

		GameSetting set = GameSetting.getSetting();
		if(set.isMenuEffectEnabled()){
			menuefx.add((Container)findNamedComponent("quick_efx", this));
			menuefx.add((Container)findNamedComponent("create_efx", this));
		}
		list = new ListHandler();
		list.setContainer((Container)findNamedComponent("roomlist", this));

		quickSetting.setHelpValue(set.getLocalText("$menu.gat.help.quicksetting"));
		refresh.setHelpValue(set.getLocalText("$menu.gat.help.rlist_refresh"));

		// In matching mode, quick join and create are hidden and quickSetting is removed outright.
		if(ismatching){
			quick.setVisible(false);
			remove(quickSetting);
			create.setVisible(false);
			MatchingRoomStagePanel mp = (MatchingRoomStagePanel)con.getStagePanel();
			// Only a room master outside tournament training gets working announce controls;
			// everyone else sees them hidden.
			if(mp.isRoomMaster() && !inTrainingRoom()){
				announceReq = new AnnounceReqBox();
				announceReq.set();
				announce_on = (Container)findNamedComponent("announce_on", this);
				announce_on.addActionListener(this);
				// A cooldown left by an earlier announce starts the button disabled; updateFrame
				// re-enables it.
				if(ServerTime.getTime() < announceTime)
					announce_on.setEnabled(false);
				for(int i = 0; i < announce.length; i++)
					announce[i] = (Container)findNamedComponent("announce"+i, this);
			}else{
				((Container)findNamedComponent("announce_on", this)).setVisible(false);
				for(int i = 0; i < announce.length; i++)
					((Container)findNamedComponent("announce"+i, this)).setVisible(false);
			}
		}else{
			((Container)findNamedComponent("announce_on", this)).setVisible(false);
			for(int i = 0; i < announce.length; i++)
				((Container)findNamedComponent("announce"+i, this)).setVisible(false);

			// this list type shows a fixed set of sample rooms instead of server data
			if(type == 16){
				// Template room: gametype 10, gameid 0, eight slots, one NPC member. Each variant
				// below resets ri from it with set() before changing fields, so a change such as
				// state does not carry into the next variant.
				GameRoomInfo base = new GameRoomInfo();
				base.gametype = 10;
				base.gameid = 0;
				base.maxnum = 8;
				base.members = new int[]{ NPCInfo.id("MFS", 1) };
				ArrayList roomList = new ArrayList();
				roomList.add(base);
				GameRoomInfo ri = new GameRoomInfo();

				ri.set(base);
				ri.gameid = 1;
				ri.maxnum = 4;
				ri.members = new int[]{
					NPCInfo.id("MFS", 1),
					NPCInfo.id("MFS", 2),
					NPCInfo.id("MFS", 3),
					NPCInfo.id("MFS", 4),
				};
				roomList.add(ri.clone());

				ri.set(base);
				// State 2 falls in the 1..3 range that ListItem draws as in battle.
				ri.state = 2;
				roomList.add(ri.clone());

				ri.set(base);
				// State 1 is also drawn in battle, and a nonzero pwdhash shows the lock icon.
				ri.state = 1;
				ri.pwdhash = 1;
				roomList.add(ri.clone());

				// The team room sample appears only when team play is enabled in the settings.
				if(set.teamsfenabled){
					ri.set(base);
					ri.gametype = 11;
					ri.gameid = 2;
					ri.grade = 50;
					ri.maxnum = 20;
					ri.members = new int[]{
						NPCInfo.id("MFS", 1),
						NPCInfo.id("MFS", 2),
						NPCInfo.id("MFS", 3),
						NPCInfo.id("MFS", 4),
						NPCInfo.id("MFS", 5),
					};
					roomList.add(ri.clone());
				}

				GameRoomInfo[] infos = (GameRoomInfo[])roomList.toArray(new GameRoomInfo[roomList.size()]);
				// ssid is numbered from 1 in list order, so the third room shows as "003". The
				// gameid 2 room takes the first stage name of tournament 2; the others get a
				// localized name with their number.
				for(int idx = 0; idx < infos.length; idx++){
					infos[idx].ssid = idx+1;
					if(infos[idx].gameid == 2){
						infos[idx].name = set.tour[infos[idx].gameid].stage[0].name;
					}else{
						infos[idx].name = set.getLocalText("$menu.megaforce.navigation.roomname", Integer.valueOf(idx+1));
					}
				}
				// Assigned directly because updateFrame skips updateList for type 16.
				list.ri = infos;
				list.buildRoomList();
			}
		}
	}
	public void setStageConnector(StageConnector c){
		con = c;
	}
	public void setUserData(UserData d){
		// Keeps a clone of the data passed in, not the caller's object.
		ud = (UserData)d.clone();
	}

	/**
	 * For server-backed lists, raises the channel update mask to 7 and requests update 4. If
	 * restrict bit 0x20 is set, quick and create are disabled. Menu effects run only outside
	 * matching mode.
	 */
	public void showing(){
		if(listtype != 16){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null){
				amped.setChannelUpdateMask(7);
				amped.invokeChannelUpdate(4);
				if((amped.getUserData().restrict & 0x20) != 0){
					quick.disabled();
					quick.setParam(4, new boolean[1]);
					create.disabled();
					create.setParam(4, new boolean[1]);
				}
			}
			if(!ismatching)
				menuefx.start();
		}
	}
	/**
	 * Drops the channel update mask back to 3, undoing showing.
	 */
	public void closing()throws Exception{
		if(listtype != 16){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null){
				amped.setChannelUpdateMask(3);
			}
			if(!ismatching)
				menuefx.stop();
		}
	}
	/**
	 * updateList returns early unless the room list's sequence changed, so rows are rebuilt only
	 * on new data. The announce button comes back once server time passes announceTime.
	 */
	public void updateFrame(){
		if(listtype != 16){
			list.updateList(GetAmped2.getAmped2());
		}
		if(announce_on != null && !announce_on.isEnabled()){
			if(announceTime < ServerTime.getTime())
				announce_on.setEnabled(true);
		}
		super.updateFrame();
	}
	/**
	 * True only in matching mode while the stage is in tournament training.
	 */
	boolean inTrainingRoom(){
		if(ismatching){
			if(con.getStage().isTournamentTrainingMode())
				return true;
		}
		return false;
	}

	/**
	 * Restrict bit 0x20 blocks quick and create even though showing has already disabled them.
	 * Menu effects are stopped while a quick join or make dialog runs. The announce branch sends
	 * invite_game_lounge with {1, stage server id, selected option}, posts a local info chat line,
	 * waits for the blink, then disables the button for 10000 ms of server time.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		GetAmped2 amped = GetAmped2.getAmped2();
		if(src == quick){
			if(amped != null && (amped.getUserData().restrict & 0x20) != 0) return;
			playSound(1029);
			quick.performMethod("blink");
			menuefx.stop();
			quickJoin();
			menuefx.start();
		}else if(src == quickSetting){
			if(amped != null){
				playSound(1029);
				quickSetting.performMethod("blink");
				showQuickJoinSetting();
			}
		}else if(src == create){
			if(amped != null){
				if((amped.getUserData().restrict & 0x20) != 0) return;
				create.performMethod("blink");
				menuefx.stop();
				if(GameSetting.getSetting().dogfightenabled){
					amped.showDogfightMakeDialog(listtype == 16);
				}else{
					amped.showTourMakeDialog(listtype == 16);
				}
				menuefx.start();
			}
		}else if(src == refresh){
			playSound(1029);
			if(amped != null)
				amped.invokeChannelUpdate(4);
		}else if(src == announce_on){
			if(amped != null){
				playSound(1005);
				amped.onewayCommand(
					null,
					"invite_game_lounge",
					new int[]{
						1,
						amped.getStageServerID(),
						select_announce
					}
				);
				ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$menu.gat.announce.message"));
				con.getTopPanel().chat.receiveChat(msg);
				announce_on.performMethodAndWait("blink");
				announce_on.setEnabled(false);
				announceTime = ServerTime.getTime() + 10000;
			}
		}
	}
	/**
	 * Rebuilds the list only for search text events with id 532736, holding the paint lock.
	 */
	public void textValueChanged(TextEvent e){
		Object src = e.getSource();
		if(src == search && e.getID() == 532736){
			synchronized(KWTManager.PAINT_LOCK){
				list.buildRoomList();
			}
		}
	}

	/**
	 * The popup moves from the mouse position to the screen centre, half of the size dimension on
	 * each axis.
	 */
	void showQuickJoinSetting(){
		QuickJoinPopup qjp = new QuickJoinPopup();
		KWTManager m = getKWTManager();
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		qjp.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(0.5f*v.x), (int)(0.5f*v.y)));
		qjp.show(m);
	}
	/**
	 * The shared comparator is refreshed with the user's rank group, relations, guild and player
	 * list before sorting. Only rooms that are not full, have no password, are in state 0, are not
	 * auto-match, pass the mode mask and have no blacklisted member whose info is known are kept.
	 * Collections.sort is stable, and the room list is walked backwards, so equal scores favour
	 * rooms later in the server list. Rooms are tried in ascending score; the first successful
	 * enter returns, a failure is logged and the next room is tried, and the popup shows only when
	 * all fail.
	 */
	void quickJoin(){
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return;
		UserRelations ur = amped.getUserRelations();
		quickCmp.mygrade = con.getUserData().info.getRank(true).group;
		quickCmp.ur = con.getUserData().relations;
		quickCmp.g = amped.getGuildData();
		quickCmp.plist = amped.getPlayerList();
		ArrayList rooms = (ArrayList)((ArrayList)(amped.getGameRoomList(0).rooms)).clone();
		ArrayList matches = new ArrayList();
		for(int idx = rooms.size()-1; idx >= 0; idx--){
			GameRoomInfo gri = (GameRoomInfo)rooms.get(idx);
			if(	gri.members.length < gri.maxnum &&
				gri.pwdhash == 0 &&
				gri.state == 0 &&
				!gri.isAutoMatchRoom() &&
				quickGameMode(gri.gameid)
			){
				boolean black = false;
				for(int j = 0; j < gri.members.length; j++){
					UserInfo memberui = amped.getUserInfoByEntryID(gri.members[j]);
					if(memberui == null) continue;
					if(ur.isBlackList(memberui.useridhash)){
						black = true;
						break;
					}
				}
				if(!black){
					matches.add(gri);
				}
			}
		}
		Collections.sort(matches, quickCmp);
		for(int idx = 0; idx < matches.size(); idx++){
			try{
				amped.enterGameRoom((GameRoomInfo)matches.get(idx), false);
				return;
			}catch(Exception e){
				System.out.println("quickjoin failed : " + matches.get(idx) + " " + e);
			}
		}
		AmpedPopupWindow.smallInfoPopup("$menu.tourquickjoin.info.noroom", quick, 1);
	}
	/**
	 * The mask only holds 0..3, so gameid 8 needs bit 0, gameid 9 needs bit 1, and any other id
	 * needs its own bit set. Only ids 0 and 1 can pass that last test. Example: mask 0x02 allows
	 * gameids 1 and 9 and rejects 0 and 8.
	 */
	boolean quickGameMode(int gameid){
		if(gameid == 8){
			if(quickModemask == 0x03 || quickModemask == 0x01){}else{return false;}
		}else if(gameid == 9){
			if(quickModemask == 0x03 || quickModemask == 0x02){}else{return false;}
		}else if(((1 << gameid) & quickModemask) == 0){
			return false;
		}
		return true;
	}

	/**
	 * Component names of the sort tabs. The index is the column number used by sorttypetable,
	 * sorthistory, sortscore and the comparator.
	 */
	static String[] tabname = new String[]{
		"idsort",
		"toursort",
		"stagesort",
		"namesort",
		"ranksort",
		"numsort",
		"locksort",
	};
	/**
	 * Per column, the score values that a sorttype index can select: 0 is off, the sign is the
	 * direction and the magnitude picks a variant. The stage column has only 0, and the comparator
	 * never reads column 2.
	 */
	static int[][] sorttypetable = new int[][]{
		{0,  1, -1},									// id
		{0,  1, -1,  2, -2},							// game type
		{0},
		{0,  1, -1},									// name
		{0,  1, -1},									// grade
		{0,  1, -1,  2, -2,  3, -3},					// num
		{0,  1, -1},									// lock
	};
	/**
	 * Recency rank of each column: 0 is the most recently picked tab and -1 means never picked.
	 * Static, so it is kept across panels.
	 */
	static int[] sorthistory = new int[]{-1, -1, -1, -1, -1, -1, -1};
	static final int tabnum = 7;
	/**
	 * Weight by recency rank, so newer columns count more: rank 0 gives 0x02000000 per unit and
	 * rank 1 gives 0x10000. A column never picked weighs 1.
	 */
	static final int[] sortscore = new int[]{
		0x02000000,
		0x00010000,
		0x00000200,
		0x00000080,
		0x00000020,
		0x00000008,
		0x00000001
	};

	/**
	 * Owns the scroll view, the current room array and the per-column sort state.
	 */
	class ListHandler{
		Container cnt;
		ScrollPane scroll;
		Container listc;

		/**
		 * Last room list sequence that was built; updateList skips a list whose sequence equals
		 * it.
		 */
		int seq;
		GameRoomInfo[] ri;

		ContainerData itemcd;
		float itemh;

		SortTab[] sorttab;
		int selectsorttype = 0;
		/**
		 * Index into each column's sorttypetable row.
		 */
		int[] sorttype = new int[tabnum];

		/**
		 * NPC training room, cached after the first successful lookup.
		 */
		GameRoomInfo npcroom;

		/**
		 * Tabs are built only where the layout has a component with that name. The default sort is
		 * column 5, variant 1, at recency rank 0, plus column 0 at index 2 (-1). The first build
		 * runs before any server data, so it can only show the NPC room.
		 */
		void setContainer(Container c){
			cnt = c;
			scroll = (ScrollPane)findNamedComponent("scroll", c);
			listc = new Container();
			scroll.setContent(listc);
			itemcd = srt.getLibrary().getPanel("e:listitem");
			itemh = itemcd.bnd.h;
			sorttab = new SortTab[tabnum];
			for(int idx = 0; idx < tabnum; idx++){
				if(findNamedComponent(tabname[idx], c) != null){
					sorttab[idx] = new SortTab(
						idx,
						(Container)findNamedComponent(tabname[idx], c)
						);
				}
			}
			selectsorttype = 5;
			sorttype[0] = 2;//   0順 -> 逆
			sorttype[selectsorttype] = 1;
			sorthistory[selectsorttype] = 0;
			sorttab[selectsorttype].cnt.performMethod("select");
			buildRoomList();
		}
		/**
		 * Copies the rooms into an array and rebuilds only when the list's sequence differs from
		 * the stored one.
		 */
		void updateList(GetAmped2 amped){
			if(amped == null) return;
			GameRoomList list = amped.getGameRoomList(0);
			if(seq == list.getSeq()) return;
			seq = list.getSeq();
			ri = (GameRoomInfo[])list.rooms.toArray(new GameRoomInfo[list.rooms.size()]);
			buildRoomList();
		}
		/**
		 * ri is sorted in place with a new comparator, so the current sort tabs take effect. A
		 * Korean locale puts the NPC room first, unless the list is the sample list; otherwise it
		 * goes last. Rows match when the search text is null, empty or a substring of the name,
		 * and auto-match rooms are skipped. Rows stack at y = 2 + n*itemh and the content is 4 +
		 * itemh*n high. Example: three rows with itemh 30 sit at 2, 32 and 62 in a 94-high list.
		 */
		void buildRoomList(){
			if(ri == null || ri.length == 0) {}
			else Arrays.sort(ri, new GameRoomComparator(sorttype));
			synchronized(KWTManager.PAINT_LOCK){
				listc.clear();
				final boolean npcroomtop = listtype != 16 &&
					GameSetting.getSetting().isLanguage("kr");
				int n = 0;
				if(npcroomtop)
					n = addNpcRoom(n);
				if(ri == null || ri.length == 0) {}
				else{
					final String filter = search.getText();
					for(int idx = 0; idx < ri.length; idx++){
						if((filter == null || filter.equals("") ||
							ri[idx].name.indexOf(filter) >= 0))
						{
							if(!ri[idx].isAutoMatchRoom()){
								ListItem li = createListItem(ri[idx]);
								Container item = li.cnt;
								item.setPosition(0, 2+n*itemh);
								item.updateMatrix();
								listc.add(item);
								li.cnt.getEntry().setName("room"+n);
								n++;
							}
						}
					}
				}
				if(!npcroomtop)
					n = addNpcRoom(n);
				listc.bnd.w = itemcd.bnd.w;
				listc.bnd.h = 4 + itemh*n;
				listc.revalidate();
			}
		}

		/**
		 * Adds the NPC row only if some tournament has trainingmode and navigation is on. A Korean
		 * locale also needs quest 125 to be in progress with progress below its ordernum. Returns
		 * the row count after adding.
		 */
		private int addNpcRoom(int n) {
			boolean trainingtour = false;
			TournamentData[] tds = GameSetting.getSetting().tour;
			for(int idx = 0; idx < tds.length; idx++){
				if(tds[idx] != null && tds[idx].trainingmode){
					trainingtour = true;
					break;
				}
			}
			boolean npcroom = trainingtour;
			npcroom = npcroom && GameSetting.getSetting().navigation;
			if(npcroom && GameSetting.getSetting().isLanguage("kr")){
				UserQuest.Challenging ch = con.getUserData().quest.getChallenging(125);
				npcroom = ch != null && ch.progress < ch.getQuestData().ordernum;
			}
			if(npcroom){
				GameRoomInfo nri = getNpcRoomInfo();
				if(nri != null){
					ListItem li = createListItem(nri);
					Container item = li.cnt;
					item.setPosition(0, 2+n*itemh);
					item.updateMatrix();
					listc.add(item);
					li.cnt.getEntry().setName("room_npc");
					n++;
				}
			}
			return n;
		}
		/**
		 * While no game instance exists this returns null, and the lookup is retried on the next
		 * call.
		 */
		GameRoomInfo getNpcRoomInfo(){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(npcroom == null && amped != null){
				npcroom = GameRoomInfo.getTrainingGAT(amped.getUserInfo());
			}
			return npcroom;
		}

		ListItem createListItem(GameRoomInfo i){
			ListItem li = new ListItem(itemcd);
			li.setGameRoomInfo(i);
			return li;
		}
	}
	/**
	 * Snapshots the score values for the current sorttype at construction. compare returns a sum
	 * of signed, weighted terms, so only the sign of the total orders two rooms.
	 */
	class GameRoomComparator implements Comparator{
		int[] score = new int[tabnum];

		GameRoomComparator(int[] type){
			for(int i = 0; i < tabnum; i++)
				score[i] = sorttypetable[i][type[i]];
		}
		public int compare(Object a, Object b){
			GameRoomInfo i0 = (GameRoomInfo)a;
			GameRoomInfo i1 = (GameRoomInfo)b;
			int sc = 0;
			if(score[0] > 0){ //id
				sc += getScore(0, Math.abs(score[0]), i0.ssid-i1.ssid);
			}else if(score[0] < 0){
				sc += getScore(0, Math.abs(score[0]), i1.ssid-i0.ssid);
			}
			// Variant 1 orders gameid ascending and variant 2 descending. The sign of the score
			// sets the subid direction. The subid term is scaled by 0.8, so when both differ by a
			// unit the gameid term decides: 1 - 0.8 > 0.
			if(score[1] > 0){ //game type
				switch(Math.abs(score[1])){
				case 1:
					sc += getScore(1, Math.abs(score[1]), i0.gameid - i1.gameid);
					sc = (int)(sc + getScore(1, Math.abs(score[1]), i0.subid - i1.subid)*0.8f);
					break;
				case 2:
					sc += getScore(1, Math.abs(score[1]), i1.gameid - i0.gameid);
					sc = (int)(sc + getScore(1, Math.abs(score[1]), i0.subid - i1.subid)*0.8f);
					break;
				}
			}else if(score[1] < 0){ //game type
				switch(Math.abs(score[1])){
				case 1:
					sc += getScore(1, Math.abs(score[1]), i0.gameid - i1.gameid);
					sc = (int)(sc + getScore(1, Math.abs(score[1]), i1.subid - i0.subid)*0.8f);
					break;
				case 2:
					sc += getScore(1, Math.abs(score[1]), i1.gameid - i0.gameid);
					sc = (int)(sc + getScore(1, Math.abs(score[1]), i1.subid - i0.subid)*0.8f);
					break;
				}
			}
			if(score[3] > 0){ //name
				sc += getScore(3, Math.abs(score[3]), i0.name.compareTo(i1.name));
			}else if(score[3] < 0){
				sc += getScore(3, Math.abs(score[3]), i1.name.compareTo(i0.name));
			}
			// The positive variant puts higher grades first.
			if(score[4] > 0){ //grade
				sc += getScore(4, Math.abs(score[4]), i1.grade-i0.grade);
			}else if(score[4] < 0){
				sc += getScore(4, Math.abs(score[4]), i0.grade-i1.grade);
			}
			// Variant 1 compares length, 2 state and 3 roomnum, each at magnitude 1. Ascending
			// examples: length puts a full waiting 4/4 room (-3996) before a battling state 1 room
			// with 4 members (-996) before an open 2/8 room (2). State puts full 4/4 (-4000)
			// before open 2/8 (-200) before battling state 2 (2). Roomnum puts battling state 1
			// (-2020) before open with 3 members (-1030) before full 4/4 (4).
			int[] length = new int[]{ i0.members.length, i1.members.length }; //num
			int[] state = new int[]{ i0.state, i1.state };
			int[] roomnum = new int[2];
			if(score[5] > 0){
				if(i0.state == 0 && i0.members.length == i0.maxnum){
					state[0] -= i0.members.length * 1000;
				}else if(!(i0.state > 0 && i0.state < 5)){
					state[0] -= i0.members.length * 100;
				}
				if(i1.state == 0 && i1.members.length == i1.maxnum){
					state[1] -= i1.members.length * 1000;
				}else if(!(i1.state > 0 && i1.state < 5)){
					state[1] -= i1.members.length * 100;
				}
				if(i0.members.length == i0.maxnum && i0.state == 0){
					length[0] -= 1000*i0.members.length;
				}else if(i0.state >= 1){
					length[0] -= 1000*i0.state;
				}
				if(i1.members.length == i1.maxnum && i1.state == 0){
					length[1] -= 1000*i1.members.length;
				}else if(i1.state >= 1){
					length[1] -= 1000*i1.state;
				}
				if(i0.members.length == i0.maxnum && i0.state == 0){
					roomnum[0] = i0.maxnum;
				}else if(i0.state >= 1){
					roomnum[0] -= 2000 + i0.state*20;
				}else{
					roomnum[0] -= 1000 + i0.members.length*10;
				}
				if(i1.members.length == i1.maxnum && i1.state == 0){
					roomnum[1] = i1.maxnum;
				}else if(i1.state >= 1){
					roomnum[1] -= 2000 + i1.state*20;
				}else{
					roomnum[1] -= 1000 + i1.members.length*10;
				}
				switch(Math.abs(score[5])){
				case 1:
					sc += getScore(5, 1, length[0]-length[1]);
					break;
				case 2:
					sc += getScore(5, 1, state[0]-state[1]);
					break;
				case 3:
					sc += getScore(5, 1, roomnum[0]-roomnum[1]);
					break;
				default:
					break;
				}
			}else if(score[5] < 0){
				// The negative branch builds mirrored keys and compares in reverse, which is not a
				// plain reversal. With roomnum, battling state 1 (1980) comes before open with 3
				// members (970), which comes before full 4/4 (4).
				if(i0.state == 0 && i0.members.length == i0.maxnum){
					state[0] += i0.members.length * 1000;
				}else if(!(i0.state > 0 && i0.state < 5)){
					state[0] += i0.members.length * 100;
				}
				if(i1.state == 0 && i1.members.length == i1.maxnum){
					state[1] += i1.members.length * 1000;
				}else if(!(i1.state > 0 && i1.state < 5)){
					state[1] += i1.members.length * 100;
				}
				if(i0.members.length == i0.maxnum && i0.state == 0){
					length[0] += 1000*i0.members.length;
				}else if(i0.state >= 1){
					length[0] += 1000*i0.state;
				}
				if(i1.members.length == i1.maxnum && i1.state == 0){
					length[1] += 1000*i1.members.length;
				}else if(i1.state >= 1){
					length[1] += 1000*i1.state;
				}
				if(i0.members.length == i0.maxnum && i0.state == 0){
					roomnum[0] = i0.maxnum;
				}else if(i0.state >= 1){
					roomnum[0] += 2000 - i0.state*20;
				}else{
					roomnum[0] += 1000 - i0.members.length*10;
				}
				if(i1.members.length == i1.maxnum && i1.state == 0){
					roomnum[1] = i1.maxnum;
				}else if(i1.state >= 1){
					roomnum[1] += 2000 - i1.state*20;
				}else{
					roomnum[1] += 1000 - i1.members.length*10;
				}
				switch(Math.abs(score[5])){
				case 1:
					sc += getScore(5, 1, length[1]-length[0]);
					break;
				case 2:
					sc += getScore(5, 1, state[1]-state[0]);
					break;
				case 3:
					sc += getScore(5, 1, roomnum[1]-roomnum[0]);
					break;
				default:
					break;
				}
			}
			// p is 1 for a password room. state is reused: waiting rooms score 500 per member when
			// full and 4000 per member otherwise, and all other rooms score 0.
			int p0 = (i0.pwdhash == 0) ? 0 : 1;
			int p1 = (i1.pwdhash == 0) ? 0 : 1;
			state[0] = state[1] = 0;
			if(i0.state == 0){
				if(i0.members.length == i0.maxnum){
					state[0] += 500*i0.members.length;
				}else{
					state[0] += 4000*i0.members.length;
				}
			}
			if(i1.state == 0){
				if(i1.members.length == i1.maxnum){
					state[1] += 500*i1.members.length;
				}else{
					state[1] += 4000*i1.members.length;
				}
			}
			// The lock term has twice the magnitude of the member term in the same column, so lock
			// status decides first. Rooms that tie on it then order by higher waiting score: open
			// 2/8 (8000) before full 4/4 (2000) before a battling room (0).
			if(score[6] > 0){ //lock
				sc += getScore(6, Math.abs(score[6])*2, p0-p1);
				sc += getScore(6, Math.abs(score[6]), state[1]-state[0]);
			}else if(score[6] < 0){
				sc += getScore(6, Math.abs(score[6])*2, p1-p0);
				sc += getScore(6, Math.abs(score[6]), state[1]-state[0]);
			}
			return sc;
		}
		/**
		 * The sign of i times _score times the column's recency weight. Example: column 5 at rank
		 * 0 with _score 1 and i = -3 gives -0x02000000.
		 */
		private int getScore(int index, int _score, int i){
			int diff = (i < 0) ? -1 : (i > 0 ? 1 : 0);
			return _score * diff * (
				(sorthistory[index] == -1) ? 1 : sortscore[sorthistory[index]]
			);
		}
	}
	/**
	 * One list row. Sample-list rows react to action events and other rows to mouse presses.
	 */
	class ListItem extends MouseAdaptor implements ActionListener{
		GameRoomInfo info;
		Container cnt;
		TextFigure roomid;
		ImageFigure tour;
		ImageFigure stage;
		TextFigure roomname;
		ImageFigure roomgrade;
		TextFigure roomgradetext;
		TextFigure num;
		ImageFigure full;
		Container inbattle;
		Container numback;
		ImageFigure lock;
		ListItem(ContainerData cd){
			cnt = cd.createContainer(srt.getLibrary(), new ListItemContainer());
			cnt.bnd.set(cd.bnd);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			roomid = (TextFigure)findNamedFigure("roomid", cnt);
			tour = (ImageFigure)findNamedFigure("tour", cnt);
			stage = (ImageFigure)findNamedFigure("stage", cnt);
			roomname = (TextFigure)findNamedFigure("roomname", cnt);
			roomgrade = (ImageFigure)findNamedFigure("roomgrade", cnt);
			roomgradetext = (TextFigure)findNamedFigure("roomgradetext", cnt);
			num = (TextFigure)findNamedFigure("num", cnt);
			full = (ImageFigure)findNamedFigure("full", cnt);
			inbattle = (Container)findNamedComponent("inbattle", cnt);
			numback = (Container)findNamedComponent("c_numback", inbattle);
			lock = (ImageFigure)findNamedFigure("lock", cnt);
			if(listtype == 16){
				cnt.addActionListener(this);
			}else{
				cnt.addMouseListener(this);
			}
		}

		/**
		 * Training rooms show "---" and 1/1 while the player is in training, otherwise 0/1. Other
		 * ids are zero-padded to three digits: 7 gives "007" and 42 gives "042". States 1..3 show
		 * the in-battle panel; dogfight rooms use frame 0, others use the state's frame with count
		 * backdrop frame 3. Any other state shows n/maxnum, with the full marker and colour when n
		 * >= maxnum.
		 */
		void setGameRoomInfo(GameRoomInfo i){
			info = i;
			tour.setImageName(i.getTournamentLabelPath());
			stage.setImageName(i.getStageBannerPath());
			roomname.setText(i.name);
			if(i.isTrainingRoom()){
				boolean b = inTrainingRoom();
				roomid.setText("---");
				inbattle.setVisible(false);
				num.setText(b ? "1/1" : "0/1");
				full.setVisible(b);
			}else{
				roomid.setText((i.ssid < 10 ? "00" : (i.ssid < 100 ? "0" : ""))+i.ssid);
				if(i.state >= 1 && i.state <= 3){
					num.setVisible(false);
					full.setVisible(false);
					inbattle.setVisible(true);
					if(i.isDogfightRoom() || i.isTeamDogfightRoom()){
						inbattle.skipFrameTo(0);
						numback.skipFrameTo(0);
					}else{
						inbattle.skipFrameTo(i.state);
						numback.skipFrameTo(3);
					}
				}else{
					inbattle.setVisible(false);
					int n = getRoomMemberNum(i);
					num.setText(new StringBuilder(String.valueOf(n)).append("/").append(i.maxnum).toString());
					if(n >= i.maxnum){
						full.setVisible(true);
						num.setColor(new KWTColor(0xFFFF33FF));
					}else{
						full.setVisible(false);
					}
				}
			}
			RankData.RankGroup g = GameSetting.getSetting().rank.getRankGroup(info.grade);
			roomgrade.setTexture(g.getIconTex());
			lock.setVisible(i.pwdhash != 0);
		}
		/**
		 * A gameid 0 room with a formula grade counts one member fewer, so 4 members show as 3;
		 * this applies only when the game instance exists.
		 */
		int getRoomMemberNum(GameRoomInfo i){
			int n = i.members.length;
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null) return n;
			if(i.gameid == 0 &&
				i.isFormulaGrade())
			{
				n--;
			}
			return n;
		}
		public void mouseEntered(MouseEvent e){
			cnt.performMethod("mouseenter");
		}
		public void mouseExited(MouseEvent e){
			cnt.performMethod("mouseexit");
		}
		public void mousePressed(MouseEvent e){
			showRoomEnterPopup();
		}
		public void actionPerformed(ActionEvent e){
			showRoomEnterPopup();
		}
		/**
		 * A training room is created after a "yes" confirm, unless the player is already in
		 * training. Any other room goes to the game's enter popup.
		 */
		private void showRoomEnterPopup() {
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null){
				if(info.isTrainingRoom()){
					if(!inTrainingRoom()){
						String str = AmpedPopupWindow.confiemPopup(
							"$menu.tourlist.training.create",
							getKWTManager()
						);
						if("yes".equals(str)){
							amped.createRoom(info);
						}
					}
				}else{
					amped.showRoomEnterPopup(info);
				}
			}
		}
	}
	/**
	 * Hovering highlights a tab, except the tab that is already selected.
	 */
	class SortTab extends MouseAdaptor{
		int id;
		Container cnt;
		SortTab(int i, Container c){
			id = i;
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		public void mouseEntered(MouseEvent e){
			if(list.selectsorttype != id)
				cnt.performMethod("select");
		}
		public void mouseExited(MouseEvent e){
			if(list.selectsorttype != id)
				cnt.performMethod("deselect");
		}
		/**
		 * A newly chosen tab moves to recency rank 0. If it was never ranked, every ranked column
		 * moves back one; otherwise only columns ranked at or ahead of its old rank move. Example:
		 * {1,-1,-1,-1,-1,0,-1} after pressing tab 3 becomes {2,-1,-1,0,-1,1,-1}. Modifier bit 0x40
		 * steps the variant forward and 0x80 steps it back, both wrapping past 0 so the column
		 * stays on. Choosing a different tab resets the variant to 1 anyway.
		 */
		public void mousePressed(MouseEvent e){
			list.sorttab[list.selectsorttype].cnt.performMethod("deselect");
			boolean changesorttype = list.selectsorttype != id;
			if(changesorttype){
				if(sorthistory[id] == -1){
					sorthistory[id] = 0;
					for(int i = 0; i < sorthistory.length; i++)
						if(i != id && sorthistory[i] != -1) sorthistory[i]++;
				}else{
					for(int i = 0; i < sorthistory.length; i++){
						if(i != id &&
							sorthistory[i] != -1 &&
							sorthistory[i] <= sorthistory[id] ) sorthistory[i]++;
					}
					sorthistory[id] = 0;
				}
			}
			if((e.getModifiers() & 0x40) != 0){
				list.sorttype[id]++;
				if(list.sorttype[id] >= sorttypetable[id].length)
					list.sorttype[id] = 1;
			}else if((e.getModifiers() & 0x80) != 0){
				list.sorttype[id]--;
				if(list.sorttype[id] <= 0)
					list.sorttype[id] = sorttypetable[id].length-1;
			}
			if(changesorttype) list.sorttype[id] = 1;
			list.selectsorttype = id;
			list.buildRoomList();
		}
	}
	/**
	 * Loads the current mask and comparator settings into the checkboxes. OK writes them back and
	 * cancel closes without writing. Events with id 16385 also end the popup.
	 */
	class QuickJoinPopup extends AmpedPopupWindow{
		Container ok;
		Container cancel;
		Checkbox t0, t1;
		Checkbox g0, g1, g2, g3;
		Checkbox f0, f1, f2;
		QuickJoinPopup(){
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/tourquickjoin2.kwt"));
			ok = (Container)findNamedComponent("ok", this);
			ok.addActionListener(this);
			cancel = (Container)findNamedComponent("cancel", this);
			cancel.addActionListener(this);
			t0 = (Checkbox)findNamedComponent("t0", this);
			t0.addActionListener(this);
			t1 = (Checkbox)findNamedComponent("t1", this);
			t1.addActionListener(this);
			t0.setSelected((quickModemask & 0x01) != 0);
			t1.setSelected((quickModemask & 0x02) != 0);
			g0 = (Checkbox)findNamedComponent("g0", this);
			g0.addActionListener(this);
			g1 = (Checkbox)findNamedComponent("g1", this);
			g1.addActionListener(this);
			g2 = (Checkbox)findNamedComponent("g2", this);
			g2.addActionListener(this);
			g3 = (Checkbox)findNamedComponent("g3", this);
			g3.addActionListener(this);
			CheckboxGroup g = new CheckboxGroup();
			g0.setCheckboxGroup(g);
			g1.setCheckboxGroup(g);
			g2.setCheckboxGroup(g);
			g3.setCheckboxGroup(g);
			switch(quickCmp.gradetype){
			case 0: g0.setSelected(true); break;
			case 1: g1.setSelected(true); break;
			case 2: g2.setSelected(true); break;
			case 3: g3.setSelected(true); break;
			default: g0.setSelected(true); break;
			}
			f0 = (Checkbox)findNamedComponent("f0", this);
			f0.addActionListener(this);
			f1 = (Checkbox)findNamedComponent("f1", this);
			f1.addActionListener(this);
			f2 = (Checkbox)findNamedComponent("f2", this);
			f2.addActionListener(this);
			f0.setSelected(quickCmp.friend);
			f1.setSelected(quickCmp.guild);
			f2.setSelected(quickCmp.busy);
		}
		protected boolean checkEnd(Event e){
			switch(e.getID()){
			case 16385:
				return true;
			}
			return false;
		}
		public void actionPerformed(ActionEvent e){
			e.consume();
			Object src = e.getSource();
			if(src == ok){
				setupQuickCmp();
			}else if(src == cancel){
				end();
			}
		}
		/**
		 * With no game instance it returns without closing. Grade type becomes 3 when none of
		 * g0..g2 is selected. After the blink the thread sleeps 300 ms, then the popup ends.
		 */
		void setupQuickCmp(){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null) return;
			quickModemask = (t0.isSelected() ? 0x01 : 0) | (t1.isSelected() ? 0x02 : 0);
			quickCmp.gradetype = g0.isSelected() ? 0 : (g1.isSelected() ? 1 : (g2.isSelected() ? 2 : 3));
			quickCmp.mygrade = con.getUserData().info.getRank(true).group;
			quickCmp.ur = con.getUserData().relations;
			quickCmp.g = amped.getGuildData();
			quickCmp.plist = amped.getPlayerList();
			quickCmp.friend = f0.isSelected();
			quickCmp.guild = f1.isSelected();
			quickCmp.busy = f2.isSelected();
			playSound(1004);
			ok.performMethod("blink");
			try{
				Thread.sleep(300);
			}catch(Exception e){
			}
			end();
		}
	}
	/**
	 * Sorts rooms by ascending getScore, which quickJoin tries first.
	 */
	static class QuickJoinComparator implements Comparator{
		/**
		 * 0 ignores grade, 1 favours low-grade rooms, 2 high-grade rooms and 3 rooms nearest
		 * mygrade.
		 */
		int gradetype;
		boolean friend;
		boolean guild;
		boolean busy;
		int mygrade;
		UserRelations ur;
		GuildData g;
		PlayerList plist;
		public int compare(Object arg0, Object arg1){
			return getScore((GameRoomInfo)arg0)-getScore((GameRoomInfo)arg1);
		}
		/**
		 * Rooms are tried from the lowest score, so the friend, guild and busy bonuses are taken
		 * off. The friend and guild bonuses count once per room, however many members match. Grade
		 * counts only for rooms below 50. Example: gradetype 3, mygrade 10 and room grade 4 give
		 * 6*30 = 180.
		 */
		int getScore(GameRoomInfo gri){
			int s = 0;
			if(friend){
				for(int idx = 0; idx < gri.members.length; idx++){
					UserInfo ui = plist.getByEntryID(gri.members[idx]);
					if(ui != null && ur.isFriend(ui.useridhash)){
						s -= 100;
						break;
					}
				}
			}
			if(guild && g != null){
				for(int idx = 0; idx < gri.members.length; idx++){
					UserInfo ui = plist.getByEntryID(gri.members[idx]);
					if(ui != null && g.getMember(ui.useridhash) != null){
						s -= 80;
						break;
					}
				}
			}
			// Each member lowers the score by 20, so fuller rooms are tried earlier: three members
			// give -60.
			if(busy){
				s -= gri.members.length*20;
			}
			if(gri.grade < 50){
				switch(gradetype){
				case 0:
					break;
				case 1:
					s += gri.grade*30;
					break;
				case 2:
					s -= gri.grade*30;
					break;
				case 3:
					s += Math.abs(mygrade-gri.grade)*30;
					break;
				}
			}
			return s;
		}
	}
	/**
	 * Binds announce0..announce4 as one radio group, with option 0 selected at start.
	 */
	class AnnounceReqBox implements ActionListener{
		AmpedCheckbox2[] c = new AmpedCheckbox2[announce.length];
		AnnounceReqBox(){
		}

		void set(){
			CheckboxGroup g = new CheckboxGroup();
			for(int i = 0; i < announce.length; i++){
				c[i] = (AmpedCheckbox2)findNamedComponent("announce"+i, TournamentListPanel.this);
				c[i].addActionListener(this);
				c[i].setCheckboxGroup(g);
			}
			select_announce = 0;
			c[select_announce].setSelected(true);
		}

		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			for(int idx = 0; idx < announce.length; idx++){
				if(src == announce[idx]){
					select_announce = idx;
					break;
				}
			}
		}
	}
	/**
	 * Row container with a control position offset of 2,2 that reports itself as a controller
	 * target.
	 */
	private class ListItemContainer extends Container{
		ListItemContainer(){
			setControlPosOffset(2, 2);
		}
		public boolean isControllerTarget(){
			return true;
		}
	}
}
