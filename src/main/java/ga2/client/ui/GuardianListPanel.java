/*
 * Shows a scrollable, searchable list of game rooms and opens a room-enter popup when a row is
 * used; each row is built from a GameRoomInfo and its guardian episode. ListHandler owns the room
 * array and rebuilds every row after a sort change, a search edit, or a new server list sequence,
 * which updateFrame polls. SortTab clicks change per-tab sort settings, and GameRoomComparator
 * turns them into a weighted multi-key order. Type 22 shows four fixed sample rooms and does no
 * server polling. Type 21 hides room creation and gives the room master announce controls, whose
 * cooldown is a static time shared by every panel.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.data.NPCInfo;
import ga2.data.RankData;
import ga2.data.UserData;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.MatchingRoomStagePanel;

import java.util.Arrays;
import java.util.Comparator;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.ServerTime;

public class GuardianListPanel extends Container implements StageMenuHandler.Menu{
	/**
	 * Server time before which announcing stays disabled. It is static, so the cooldown survives
	 * closing and reopening the panel.
	 */
	static long announceTime;
	StageConnector con;
	UserData ud;
	
	KWTStruct srt;
	ListHandler list;
	Container create;
	Container refresh;
	private ContainerUtil.EffectSet menuefx = ContainerUtil.createEffectSet();
	private TextInput search;
	AnnounceReqBox announceReq;
	Container announce_on;
	Container[] announce = new Container[5];
	/**
	 * Index of the chosen announce checkbox, sent as the last value of the invite command.
	 */
	int select_announce;
	
	
	boolean isAscendingSort = false;
	
	/**
	 * Panel mode from the constructor: 21 and 22 get special handling, and any other value gets
	 * the plain server-driven list.
	 */
	int listtype;
	
	public GuardianListPanel(StageConnector con_, int type) {
		listtype = type;
		setStageConnector(con_);
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_guardianlist2.kwt");
		
		setStruct(srt);
		bnd.set(srt.bnd);
		
		// The list is set up before search is looked up. This works because buildRoomList reads
		// the search text only when rooms exist, and ri is still null here.
		list = new ListHandler();
		list.setContainer((Container)findNamedComponent("roomlist", this));
		
		GameSetting set=GameSetting.getSetting();	
		create=(Container)findNamedComponent("create", this);
		create.addActionListener(this);
		refresh=(Container)findNamedComponent("refresh", this);
		refresh.addActionListener(this);
		refresh.setHelpValue(set.getLocalText("$menu.gat.help.rlist_refresh"));
		search=(TextInput)findNamedComponent("search", this);
		search.addActionListener(this);
		search.addTextListener(this);
		search.setMaxLen(10);
		
		if(set.isMenuEffectEnabled()){
			menuefx.add((Container)findNamedComponent("create_efx", this));
		}
		
		// Only type 21 casts the stage panel to MatchingRoomStagePanel. A room master wires up the
		// announce controls, and everyone else has them hidden.
		if(type==21){
			create.setVisible(false);
			MatchingRoomStagePanel mp=(MatchingRoomStagePanel)con.getStagePanel();
			int mode=mp.isRoomMaster()?2:1;
			if(mode==2){
				announceReq=new AnnounceReqBox();
				announceReq.set();
				announce_on=(Container)findNamedComponent("announce_on", this);
				announce_on.addActionListener(this);
				// An earlier announce's cooldown is still running; updateFrame re-enables the
				// button once it passes.
				if(ServerTime.getTime()<announceTime)
					announce_on.setEnabled(false);
				for (int i = 0; i < announce.length; i++) 
					announce[i]=(Container)findNamedComponent("announce"+i, this);
					
			}else{
				((Container)findNamedComponent("announce_on", this)).setVisible(false);
				for (int i = 0; i < announce.length; i++)
					((Container)findNamedComponent("announce"+i, this)).setVisible(false);
			}
		}else{
			((Container)findNamedComponent("announce_on", this)).setVisible(false);
			for (int i = 0; i < announce.length; i++)
				((Container)findNamedComponent("announce"+i, this)).setVisible(false);
			if(type==22){
				// Sample rooms get ssid 1 to 4, each with one NPC member out of 4. Index 1 is then
				// filled with four NPCs, index 2 is in battle and index 3 is locked, so each
				// display state shows up once.
				list.ri=new GameRoomInfo[4];
				for (int l=0;l<list.ri.length;l++) {
					list.ri[l] = new GameRoomInfo();
					list.ri[l].ssid=l+1;
					list.ri[l].name=String.format(set.getLocalText("$menu.megaforce.navigation.roomname"),l+1);	
					list.ri[l].gametype=9;
					list.ri[l].gameid=1;
					list.ri[l].maxnum = 4;
					list.ri[l].members=new int[]{NPCInfo.id("MFS", 1)};
				}
				list.ri[1].members=new int[]{NPCInfo.id("MFS", 1),NPCInfo.id("MFS", 2),NPCInfo.id("MFS", 3),NPCInfo.id("MFS", 4) };
				list.ri[2].state=1;
				list.ri[3].pwdhash=1;
				// A rebuild is needed here because setContainer already ran while ri was null.
				list.buildRoomList();
			}
			
		}
	}
	
	
	class ListItem extends MouseAdaptor implements ActionListener {
		GameRoomInfo info;
		
		Container cnt;
		Container timelimit;
		TextFigure roomid;
		TextFigure roomname;
		TextFigure num;
		TextFigure limit;
		
		ImageFigure stage;
		ImageFigure roomgrade;
		ImageFigure inbattle;
		ImageFigure lock;
		Container npc;
		EpisodeList.Episode.Rank rank;
		
		ListItem(ContainerData cd) {
			cnt=cd.createContainer(srt.getLibrary(), new ListItemContainer());
			cnt.bnd.set(cd.bnd);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			
			roomid=(TextFigure)findNamedFigure("roomid", cnt);
			roomname=(TextFigure)findNamedFigure("roomname", cnt);
			num=(TextFigure)findNamedFigure("num", cnt);			
			stage=(ImageFigure)findNamedFigure("stage", cnt);
			roomgrade=(ImageFigure)findNamedFigure("roomgrade", cnt);
			lock=(ImageFigure)findNamedFigure("lock", cnt);
			inbattle=(ImageFigure)findNamedFigure("inbattle", cnt);
			npc=(Container)findNamedComponent("npc", cnt);
			rank=new EpisodeList.Episode.Rank();
			rank.setContainer((Container)findNamedComponent("rank", cnt));
			timelimit=(Container)findNamedComponent("timelimit", cnt);
			limit=(TextFigure)findNamedFigure("limit", timelimit);
			
			// Type 22 rows react to action events, which ListItemContainer lets the controller
			// trigger; other types open the popup on a mouse press.
			if(listtype==22)
				cnt.addActionListener(this);
			else
				cnt.addMouseListener(this);
		}
		
		void setGameRoomInfo(GameRoomInfo i) {
			info=i;
			
			// Zero-pads the id to three digits, for example ssid 7 becomes "007".
			roomid.setText(String.format("%03d",i.ssid));
			roomname.setText(i.name);
			num.setText(getRoomMemberNum(i)+"/"+i.maxnum);
			// Waiting rooms (state 0) show a count such as "2/4"; any other state hides the count
			// and shows the in-battle image instead.
			if(i.state!=0)
				num.setVisible(false);
			else
				inbattle.setVisible(false);
			
			RankData.RankGroup g=GameSetting.getSetting().rank.getRankGroup(info.grade);
			roomgrade.setTexture(g.getIconTex());
			
			lock.setVisible(i.pwdhash!=0);
			
			GuardianData.Episode ep=GameSetting.getSetting().getGuardian().episode[i.gameid];
			stage.setImageName(ep.getBannerPath());
			
			// The npc frame follows the episode kind. Kind 6 writes its time limit only when a
			// time gauge is used, and other kinds set the rank, but which of the two is visible
			// depends on useTimeGauge alone.
			npc.skipFrameTo(ep.kind);
			if(ep.kind==6){
				if(ep.useTimeGauge()){
					limit.setText(ep.timelimit+"");
				}
			}else
				rank.setEpisodeRank(ep.kind,ep.rank);
			timelimit.setVisible(ep.useTimeGauge());
			rank.setVisible(!ep.useTimeGauge());
		}
		
		/**
		 * Returns the members array length whether or not a client instance exists.
		 */
		int getRoomMemberNum(GameRoomInfo i) {
			int n = i.members.length;
			
			GetAmped2 ga = GetAmped2.getAmped2();
			if(ga == null) return n;
			
			return n;
		}
		
		public void mouseEntered(MouseEvent e) {
			cnt.performMethod("mouseenter");
		}

		public void mouseExited(MouseEvent e) {
			cnt.performMethod("mouseexit");
		}
		
		public void mousePressed(MouseEvent e) {
			showRoomEnterPopup();
		}
		public void actionPerformed(ActionEvent e) {
			showRoomEnterPopup();
		}
		
		private void showRoomEnterPopup() {
			if(GetAmped2.getAmped2() != null)
				GetAmped2.getAmped2().showRoomEnterPopup(info);
		}
	}

	/**
	 * The position in this array is the tab index used by sorttypetable, sorthistory,
	 * ListHandler.sorttype and the comparator's score array.
	 */
	static String tabname[] = {
		"idsort", "toursort", "stagesort", "namesort", "ranksort", "numsort", "locksort",	
	};
	
	static final int tabnum = tabname.length;
	/**
	 * For each tab, the values its sorttype index can pick. 0 means the key is off, the sign gives
	 * the direction and the magnitude picks a variant of the key.
	 */
	static int sorttypetable[][] = {
		// id
		{
			0, 1, -1,
		},
			
		// tournament
		{
			0, 1, -1, 2, -2,
		},
		
		// stage
		{
			0,
		},
		
		// name
		{
			0, 1, -1,
		},
		
		// rank
		{
			0, 1, -1,
		},
		
		// num
		{
			0, 1, -1, 2, 3, -3,
		},
		
		// password/status
		{
			0, 1, -1,
		},
	};
	
	/**
	 * Recency rank per tab: 0 is the most recently chosen tab and -1 is a tab never chosen. It is
	 * static, so every panel shares it.
	 */
	static int sorthistory[] = {
		-1, -1, -1, -1, -1, -1, -1,
	};
	
	/**
	 * Weight per recency rank, so newer keys dominate. For example, with the name tab at rank 0
	 * and the id tab at rank 1, a name difference counts 33554432 against 65536 for an id
	 * difference.
	 */
	final static int sortscore[] = {
		33554432, 65536, 512, 128,
		32, 8, 1,
	};
	
	class SortTab extends MouseAdaptor {
		int id;
		Container cnt;
		
		SortTab(int i, Container c) {
			id = i;
			cnt = c;

			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		public void mouseEntered(MouseEvent e) {
			// Hover highlighting applies only to unselected tabs, so the selected tab keeps its
			// highlight.
			if(list.selectsorttype != id) {
				cnt.performMethod("select");
			}
		}

		public void mouseExited(MouseEvent e) {
			if(list.selectsorttype != id) {
				cnt.performMethod("deselect");
			}
		}
		
		public void mousePressed(MouseEvent e) {
			list.sorttab[list.selectsorttype].cnt.performMethod("deselect");
			
			boolean changesorttype = list.selectsorttype != id; 
			
			// Moves tab id to rank 0. For example, from history[3]=0 and history[4]=1, clicking
			// tab 4 shifts tab 3 to 1 and sets tab 4 to 0; tabs still at -1 are untouched.
			if(changesorttype) {
				if(sorthistory[id] == -1) {
					sorthistory[id] = 0;
					for (int i = 0; i < sorthistory.length; i++) {
						if(i == id) continue;
						if(sorthistory[i] == -1) continue;
						
						sorthistory[i]++;
					}
				}
				else {
					for (int i = 0; i < sorthistory.length; i++) {
						if(i == id) continue;
						if(sorthistory[i] == -1) continue;
						if(sorthistory[i] <= sorthistory[id]) {
							sorthistory[i]++;
						}
					}
					
					sorthistory[id] = 0;
				}
			}
			
			// Modifier bits 0x40 and 0x80 step forward or back through the tab's sorttypetable
			// entries, wrapping past index 0. For example, the num tab (6 entries) steps forward
			// from 5 to 1.
			if((e.getModifiers() & 0x40) != 0) {
				list.sorttype[id]++;
				if(list.sorttype[id] >= sorttypetable[id].length)
					list.sorttype[id] = 1;
			}
			else if((e.getModifiers() & 0x80) != 0) {
				list.sorttype[id]--;
				if(list.sorttype[id] <= 0)
					list.sorttype[id] = sorttypetable[id].length - 1;
			}
			// A newly chosen tab always starts at entry 1, which overrides any modifier step. The
			// previous tab keeps its sorttype and stays active as an older key.
			if(changesorttype) {
				list.sorttype[id] = 1;
			}
			list.selectsorttype = id;
			
			list.buildRoomList();
		}
		

		
	}
	
	class ListHandler {
		Container cnt;
		ScrollPane scroll;
		Container listc;
		/**
		 * Sequence of the last server room list that was used; it starts at 0.
		 */
		int seq;
		
		GameRoomInfo[] ri;
		ContainerData itemcd;
		float itemh;
		SortTab[] sorttab;
		
		int selectsorttype = 0;
		/**
		 * Index into sorttypetable for each tab; 0 leaves that key out of the sort.
		 */
		int[] sorttype = new int[tabnum];
		
		void setContainer(Container c) {
			cnt = c;

			scroll=(ScrollPane)findNamedComponent("scroll", c);
			listc=new Container();
			scroll.setContent(listc);
			
			itemcd = srt.getLibrary().getPanel("e:listitem");
			itemh = itemcd.bnd.h;

			sorttab = new SortTab[tabnum];
			for(int l = 0; l < tabnum; l++) {
				// A tab missing from the layout leaves a null slot, but tab 0 must exist because
				// it is selected just below.
				if(findNamedComponent(tabname[l], c) != null)
					sorttab[l] = new SortTab(
						l, (Container)findNamedComponent(tabname[l], c)
					);
			}
			sorttab[0].cnt.performMethod("select");
			// The default order is room id ascending: entry 1 of the id row is 1.
			sorttype[0] = 1;

			buildRoomList();
		}
		
		void updateList(GetAmped2 ga) {
			if(ga == null) return;
			
			GameRoomList list=ga.getGameRoomList(1);
			// Per-frame polling rebuilds rows only after the server list's sequence changes.
			if(seq==list.getSeq()) return;
			seq=list.getSeq();
			
			// Sorting works on this new array, not on list.rooms.
			ri = (GameRoomInfo[])list.rooms.toArray(new GameRoomInfo[list.rooms.size()]);
			buildRoomList();
		}
		
		void buildRoomList() {
			// Sorts in place before filtering, so the search only hides rows and never changes
			// their order.
			if(ri != null && ri.length != 0)
				Arrays.sort(ri, new GameRoomComparator(sorttype));
			
			synchronized(KWTManager.PAINT_LOCK) {
				listc.clear();
				
				int n=0;
				if(ri == null || ri.length == 0);
				else {
					// Case-sensitive substring match on the room name; a null or empty filter
					// shows every room.
					String filter = search.getText();
					for (int l=0;l<ri.length;l++) {
						// skip rooms whose name does not contain the search text
						if(filter != null && !filter.equals("")
								&& ri[l].name.indexOf(filter) < 0) {
							continue;
						}
						
						ListItem li=createListItem(ri[l]);
						// Rows stack from y=2. For example, with itemh 30 the rows sit at 2, 32
						// and 62, and the content height becomes 4+90=94.
						li.cnt.setPosition(0, 2+n*itemh);
						li.cnt.updateMatrix();
						listc.add(li.cnt);
						// Entry names follow the displayed position, not the room id.
						li.cnt.getEntry().setName("room"+n);
						n++;
					}
				}
				listc.bnd.w=itemcd.bnd.w;
				listc.bnd.h=4+itemh*n;
				listc.revalidate();
			}
		}
		
		ListItem createListItem(GameRoomInfo i) {
			ListItem li=new ListItem(itemcd);
			li.setGameRoomInfo(i);
			return li;
		}
	}
	
	class GameRoomComparator implements Comparator {
		/**
		 * Filled once per sort from the sorttype snapshot, so later tab clicks need a new
		 * comparator.
		 */
		int[] score = new int[tabnum];
		
		GameRoomComparator(int type[]) {
			for(int i = 0; i < tabnum; i++) {
				score[i] = sorttypetable[i][type[i]];
			}
		}
		
		/**
		 * Adds one weighted sign term per active key, and the sign of the total gives the order.
		 * Score slot 2 is never read here.
		 */
		public int compare(Object a, Object b) {
			GameRoomInfo i0 = (GameRoomInfo)a;
			GameRoomInfo i1 = (GameRoomInfo)b;
			int sc = 0;
			
			// room id
			if(score[0] > 0) {
				sc += getScore(0, Math.abs(score[0]), i0.ssid - i1.ssid);
			}
			else if(score[0] < 0) {
				sc += getScore(0, Math.abs(score[0]), i1.ssid - i0.ssid);
			}
			
			GuardianData.Episode ep0=GameSetting.getSetting().getGuardian().episode[i0.gameid];
			GuardianData.Episode ep1=GameSetting.getSetting().getGuardian().episode[i1.gameid];
			// episode kind and rank
			if(score[1] > 0) {
				// Variant 1 orders kind ascending and variant 2 kind descending. A positive score
				// orders rank ascending and a negative one reverses only the rank term.
				switch(Math.abs(score[1])) {
				case 1:
					sc += getScore(1, Math.abs(score[1]), ep0.kind- ep1.kind);
					// The rank term is scaled by 0.8, so at equal weight the kind decides first.
					// The compound assignment truncates the sum back to int.
					sc += getScore(1, Math.abs(score[1]), ep0.rank - ep1.rank)*.8f;
					break;
				case 2:
					sc += getScore(1, Math.abs(score[1]), ep1.kind-ep0.kind);
					sc += getScore(1, Math.abs(score[1]), ep0.rank - ep1.rank)*.8f;
					break;
				}
			}
			else if(score[1] < 0) {
				switch(Math.abs(score[1])) {
				case 1:
					sc += getScore(1, Math.abs(score[1]), ep0.kind-ep1.kind);
					sc += getScore(1, Math.abs(score[1]), ep1.rank - ep0.rank)*.8f;
					break;
				case 2:
					sc += getScore(1, Math.abs(score[1]), ep1.kind-ep0.kind);
					sc += getScore(1, Math.abs(score[1]), ep1.rank - ep0.rank)*.8f;
					break;
				}
			}
			
			// room name
			if(score[3] > 0) {
				sc += getScore(3, Math.abs(score[3]), i0.name.compareTo(i1.name));
			}
			else if(score[3] < 0) {
				sc += getScore(3, Math.abs(score[3]), i1.name.compareTo(i0.name));
			}
			
			// rank
			if(score[4] > 0) {
				// A positive score puts higher grades first.
				sc += getScore(4, Math.abs(score[4]), i1.grade - i0.grade);
			}
			else if(score[4] < 0) {
				sc += getScore(4, Math.abs(score[4]), i0.grade - i1.grade);
			}
			
			int n0 = i0.members.length;
			int n1 = i1.members.length;
			int state[] = new int[]{i0.state, i1.state};
			int roomnum[] = new int[2];
			
			
			// Variant 1 pushes full waiting rooms to the front, then rooms in battle, then open
			// rooms by member count. For example, 4 of 4 waiting gives 4-4000=-3996, 2 members in
			// state 1 give 2-1000=-998, and 2 open members give 2.
			if(score[5] > 0) {
				if(i0.state==0 && i0.members.length == i0.maxnum)
					state[0] -= i0.members.length * 1000;
				else if(i0.state<=0||i0.state>=5)
					state[0] -= i0.members.length * 100;
				if(i1.state==0 && i1.members.length == i1.maxnum)
					state[1] -= i1.members.length * 1000;
				else if(i1.state<=0||i1.state>=5)
					state[1] -= i1.members.length * 100;
				
				
				if(i0.members.length == i0.maxnum&&i0.state==0)
					n0 -= 1000*i0.members.length;
				else if(i0.state>=1)
					n0 -= 1000*i0.state;
				
				if(i1.members.length == i1.maxnum&&i1.state==0)
					n1 -= 1000*i1.members.length;
				else if(i1.state>=1)
					n1 -= 1000*i1.state;
				
				if(i0.members.length == i0.maxnum&&i0.state==0)
					roomnum[0] =i0.maxnum;
				else if(i0.state>=1)
					roomnum[0] -= 2000+i0.state*20;
				else roomnum[0] -= 1000+i0.members.length*10;
				
				if(i1.members.length == i1.maxnum&&i1.state==0)
					roomnum[1] =i1.maxnum;
				else if(i1.state>=1)
					roomnum[1] -= 2000+i1.state*20;
				else  roomnum[1] -= 1000+i1.members.length*10;
				
				// Variant 1 compares adjusted counts, 2 compares adjusted states, and 3 compares
				// roomnum.
				switch(Math.abs(score[5])) {
				case 1:
					sc += getScore(5, Math.abs(score[5]), n0 - n1);
					break;
				case 2:
					sc += getScore(5, Math.abs(score[5]), state[0] - state[1]);
					break;
				case 3:
					sc += getScore(5, Math.abs(score[5]), roomnum[0] - roomnum[1]);
					break;
				}
			}
			else if(score[5] < 0) {
				// The descending branch mirrors the one above, adding offsets and reversing the
				// subtraction.
				if(i0.state==0 && i0.members.length == i0.maxnum)
					state[0] += i0.members.length * 1000;
				else if(i0.state<=0||i0.state>=5)
					state[0] += i0.members.length * 100;
				if(i1.state==0 && i1.members.length == i1.maxnum)
					state[1] += i1.members.length * 1000;
				else if(i1.state<=0||i1.state>=5)
					state[1] += i1.members.length * 100;
				
				
				if(i0.members.length == i0.maxnum&&i0.state==0)
					n0 += 1000*i0.members.length;
				else if(i0.state>=1)
					n0 += 1000*i0.state;
				
				if(i1.members.length == i1.maxnum&&i1.state==0)
					n1 += 1000*i1.members.length;
				else if(i1.state>=1)
					n1 += 1000*i1.state;
				
				if(i0.members.length == i0.maxnum&&i0.state==0)
					roomnum[0] =i0.maxnum;
				else if(i0.state>=1)
					roomnum[0] += 2000-i0.state*20;
				else roomnum[0] += 1000-i0.members.length*10;
				
				if(i1.members.length == i1.maxnum&&i1.state==0)
					roomnum[1] =i1.maxnum;
				else if(i1.state>=1)
					roomnum[1] += 2000-i1.state*20;
				else  roomnum[1] += 1000-i1.members.length*10;
				
				switch(Math.abs(score[5])) {
				case 1:
					sc += getScore(5, Math.abs(score[5]), n1 - n0);
					break;
				case 2:
					sc += getScore(5, Math.abs(score[5]), state[1] - state[0]);
					break;
				case 3:
					sc += getScore(5, Math.abs(score[5]), roomnum[1] - roomnum[0]);
					break;
				}
			}
			
			// password
			int p0 = (i0.pwdhash == 0 ? 0 : 1);
			int p1 = (i1.pwdhash == 0 ? 0 : 1);
			
			state[0]=state[1]=0;
			if(i0.state==0)
				if(i0.members.length == i0.maxnum)
					state[0]+= i0.members.length * 500;
				else
					state[0] += i0.members.length * 4000;
			if(i1.state==0)
				if(i1.members.length == i1.maxnum)
					state[1]+=  i1.members.length * 500;
				else
					state[1] += i1.members.length * 4000;
			if(score[6] > 0) {
				sc += getScore(6, Math.abs(score[6])*2, p0 - p1);
				sc += getScore(6, Math.abs(score[6]), state[1] - state[0]);
				
			}
			else if(score[6] < 0) {
				sc += getScore(6, Math.abs(score[6])*2, p1-p0 );
				sc += getScore(6, Math.abs(score[6]), state[1] - state[0]);
			}
			

			return sc;
		}
		
		private int getScore(int index, int _score, int i) {
			// Returns the sign of i times _score times the recency weight, and a tab never chosen
			// weighs 1. For example, i=-5, _score 1 and rank 0 give -33554432.
			int diff = i < 0 ? -1 : i > 0 ? 1 : 0;
			return _score * diff * (sorthistory[index] == -1 ? 1 : sortscore[sorthistory[index]]);
		}
	}
	

	/**
	 * Row container that the controller can target, with its control position offset by 2,2.
	 */
	private class ListItemContainer extends Container {
		ListItemContainer() {
			setControlPosOffset(2, 2);
		}
		
		public boolean isControllerTarget() {
			return true;
		}
	}
	
	class AnnounceReqBox implements ActionListener{
		/**
		 * These checkboxes are the same "announceN" components that the constructor stores in
		 * announce, looked up separately.
		 */
		AmpedCheckbox2[] c= new AmpedCheckbox2[announce.length];
		void set(){
			CheckboxGroup g=new CheckboxGroup();
			for (int i = 0; i < announce.length; i++) {
				c[i]=(AmpedCheckbox2)findNamedComponent("announce"+i, GuardianListPanel.this);	
				c[i].addActionListener(this);
				c[i].setCheckboxGroup(g);
			}
			select_announce=0;
			// The first announce option starts selected.
			c[select_announce].setSelected(true);
		}
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();	
			for (int l = 0; l < announce.length; l++) {
				// Matches against announce, which the constructor fills after set() runs and
				// before any click can arrive.
				if(src==announce[l]){
					select_announce=l;
					break;
				}
			}
		}
	}
	
	public void updateFrame() {
		// Type 22 keeps its fixed sample rooms, so only other types poll the server list.
		if(listtype != 22)
			list.updateList(GetAmped2.getAmped2());
		
		if(announce_on!=null){
			// Re-enables announcing once server time passes the stored cooldown.
			if(!announce_on.isEnabled()&&announceTime<ServerTime.getTime())
				announce_on.setEnabled(true);
		}

		super.updateFrame();
	}

	public void setStageConnector(StageConnector c) {
		con = c;
	}
	
	public void setUserData(UserData d) {
		// Keeps a clone, so later changes to the caller's object do not reach this panel.
		ud = (UserData)d.clone();
	}
	
	public void showing() {
		// Type 22 does no channel work on show or close.
		if(listtype == 22) return;
		
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga != null) {
			ga.setChannelUpdateMask(11);
			ga.invokeChannelUpdate(8);
			// Restriction bit 0x20 disables the create button.
			if((ga.getUserData().restrict&0x20) != 0) {
				create.disabled();
				create.setParam(4, new boolean[1]);
			}
		}
		
		if(listtype != 21)
			menuefx.start();
	}
	
	public void closing() throws Exception {
		if(listtype == 22) return;
		
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga != null) {
			// Restores the channel update mask on close.
			ga.setChannelUpdateMask(3);
		}
		
		if(listtype != 21)
			menuefx.stop();
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		
		GetAmped2 ga = GetAmped2.getAmped2();
		if(src == create) {
			if(ga != null && (ga.getUserData().restrict&0x20) == 0) {
				// Menu effects stop while the create dialog is shown and restart afterwards; the
				// flag passed tells the dialog whether this is type 22.
				menuefx.stop();
				ga.showGuardianMakeDialog(listtype == 22);
				menuefx.start();
			}
		}
		else if(src == refresh) {
			playSound(1029);
			if(ga != null) {
				ga.invokeChannelUpdate(8);
			}
		}else if(src == announce_on){
			if(ga != null){
				playSound(1005);
				// Sends the invite with 2, this stage server id and the chosen option, then posts
				// a local chat notice.
				ga.onewayCommand(null, "invite_game_lounge",new int[]{2,ga.getStageServerID(),select_announce});
				ChatMessage msg=ChatMessage.info(GameSetting.getSetting().getLocalText("$menu.megaforce.announce.message"));
				con.getTopPanel().chat.receiveChat(msg);
				announce_on.performMethodAndWait("blink");
				announce_on.setEnabled(false);
				// Starts a cooldown of 10000 beyond the current server time, checked again in
				// updateFrame and in the constructor.
				announceTime=ServerTime.getTime()+10000L;
			}
		}
	}
	
	public void textValueChanged(TextEvent e) {
		Object src = e.getSource();
		if(src == search ) {
			// Only this event id rebuilds. Java locks are reentrant, so buildRoomList taking
			// PAINT_LOCK again inside is fine.
			if( e.getID()==532736){
				synchronized(KWTManager.PAINT_LOCK) {
					list.buildRoomList();
				}
			}
		}
		
	}

	
	
	
	
}
