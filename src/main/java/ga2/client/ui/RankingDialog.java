/*
 * Builds a ranking dialog from a KWT layout in which each tab picks one ranking kind.
 * setRankingType fetches rows from the ranking cache, or from the friend and player lists built
 * locally in createRankings, and setRanks and setPage fill ten reusable row widgets per page. A
 * background UserListThread receives the user ids of the page shown and looks up user, guild or
 * duel details for each row, writing them into the rows under KWTManager.PAINT_LOCK. The
 * constructor must build the local rankings and start that thread before selectTab(0) loads the
 * first page, and close interrupts the thread.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.RankingCache;
import ga2.data.GuardianData;
import ga2.data.GuildBattleSetting;
import ga2.data.GuildData;
import ga2.data.GuildInfo;
import ga2.data.RankingSetting;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.data.net.TotalRanking;
import ga2.data.net.WeeklyRanking;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerProfile;
import ga2.setting.GameSetting;

import java.util.Arrays;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * Acts as the action listener for its own close button, page selector, checkboxes and combo boxes,
 * and handles them all in actionPerformed.
 */
public class RankingDialog extends Container{
    KWTStruct srt;
    Container close;
    PageSelect2 page;
    TextFigure l_score;
    /**
     * Ten row widgets bound to layout containers r0 to r9, reused for every page.
     */
    RankingItem[] item;
    /**
     * Full row list of the current ranking, holding TotalRanking or WeeklyRanking objects;
     * setRanks replaces null with an empty array.
     */
    Object[] ranks;
    /**
     * Twenty slots, of which only indices 0 to 13 are ever filled, some of them conditionally;
     * isControllerTarget skips the empty ones.
     */
    RankingTab[] tab;
    /**
     * Starts at -1 so that the constructor's selectTab(0) is not ignored as a reselection.
     */
    int seltab = -1;
	Container totalcnt;
    AmpedCheckbox2 top1000;
    AmpedCheckbox2 around100;
	ComboBox weekid;
	/**
	 * Number of weeks offered, the current week id plus one; combo index 0 is the newest week.
	 */
	int weekidnum;
	UserListThread thread;
		
	/**
	 * rankingtype is the selected tab index, which event handlers reuse to refresh; eprankingtype
	 * is the weekly type actually requested while tab 7 is shown.
	 */
	int rankingtype,eprankingtype;
	/**
	 * Friend ranking including the user, sorted; stays null when there are no friends, and
	 * franking then stays -1.
	 */
	TotalRanking[] franks;
	int franking = -1;
	TotalRanking[] chranks;
	int chranking = -1;
	Container c_epidlist;
	ComboBox epidlist;
	
	Container c_guildidlist;
	ComboBox guildidlist;
	ComboBox guildid;
	/**
	 * Number of guild battle periods offered; combo index 0 is the newest.
	 */
	int guildidnum;
	
    public RankingDialog(){
        // The guild battle tab and its period selector are set up only when
        // GuildBattleSetting.nowPeriod(-1) returns false.
        boolean guildbattle_enable = !GuildBattleSetting.nowPeriod(-1);
        
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rankinglist2.kwt");
        setStruct(srt);        
        bnd.set(srt.bnd);
        close = (Container)findNamedComponent("close", this);
        close.addActionListener(this);
        page = (PageSelect2)findNamedComponent("page", this);
        page.addActionListener(this);
		// The group makes the two checkboxes exclusive, and top1000 starts selected so total
		// rankings open on the top list.
		CheckboxGroup g = new CheckboxGroup();
		totalcnt = (Container)findNamedComponent("totalcnt", this);
		top1000 = (AmpedCheckbox2)findNamedComponent("top1000", this);
		top1000.addActionListener(this);
		around100 = (AmpedCheckbox2)findNamedComponent("around100", this);
		around100.addActionListener(this);
		top1000.setCheckboxGroup(g);
		around100.setCheckboxGroup(g);
		top1000.setSelected(true);
		weekid = (ComboBox)findNamedComponent("weekid", this);
		weekid.addActionListener(this);
		
		c_epidlist = (Container)findNamedComponent("c_epidlist", this);
		// The episode selector container is optional in the layout, and epidlist is wired only
		// when it exists.
		if(c_epidlist!=null){ 
			c_epidlist.setVisible(false);
			epidlist = (ComboBox)findNamedComponent("epidlist", c_epidlist);
			epidlist.addActionListener(this);
		}
        l_score = (TextFigure)findNamedFigure("l_score", this);

		GuildData gd = null;		
        GetAmped2 amped = GetAmped2.getAmped2();
		GameSetting set = GameSetting.getSetting();
		if (amped != null){
			// Example: getWeekID 4 gives weekidnum 5, and the combo lists the labels for weeks 5,
			// 4, 3, 2 and 1, so index 0 is the latest week; setRankingType converts the index back
			// with weekidnum-1-index.
			weekidnum = amped.getWeekID()+1;
			weekid.removeAllItems();
			for (int k=weekidnum-1; k>=0; k--){
				weekid.addItem(set.getLocalText("$menu.ranking.label.weeklytitle", new Integer(k+1)));
			}
			weekid.setSelectedIndex(0);
			gd = amped.getGuildData();			
		}

        item = new RankingItem[10];
        for(int i = 0; i < 10; i++){
            item[i] = new RankingItem();
            item[i].setContainer((Container)findNamedComponent("r" + i, this));
        }
		UserData ud = amped.getUserData();
        RankingSetting rs = set.ranking;		
		// Must run before tabs 1 and 2 are built, because their badges show franking and
		// chranking.
		createRankings();
		tab = new RankingTab[20];
		int wid;
		int uid;
		// Each tab badge shows the user's own zero-based position, and -1 is shown as "-".
		tab[0] = new RankingTab(rs.total[0].name, (Container)findNamedComponent("t0", this), 0, ud.info.scorerank);
		tab[1] = new RankingTab(rs.total[1].name, (Container)findNamedComponent("t1", this), 1, franking);
		// With no friends the friend tab container is hidden.
		if(franks==null){
			tab[1].cnt.setVisible(false);
		}
		tab[2] = new RankingTab(rs.total[2].name, (Container)findNamedComponent("t2", this), 2, chranking);
		if(chranks==null){
			tab[2].cnt.setVisible(false);
		}
		tab[3] = new RankingTab(rs.total[3].name, (Container)findNamedComponent("t3", this), 3, gd==null ? -1:gd.scorerank);
		// Badges of the weekly tabs always use the latest week.
		wid = weekidnum-1;
		uid = ud.info.useridhash;
		tab[4] = new RankingTab(rs.weekly[0].name, (Container)findNamedComponent("t4", this), 4, getWeeklyRank(wid, 0, uid));
		tab[5] = new RankingTab(rs.weekly[1].name, (Container)findNamedComponent("t5", this), 5, getWeeklyRank(wid, 1, uid));
		tab[6] = new RankingTab(rs.weekly[2].name, (Container)findNamedComponent("t6", this), 6, getWeeklyRank(wid, 2, uid));
		tab[7] = new RankingTab(rs.weekly[3].name, (Container)findNamedComponent("t7", this), 7, getWeeklyRank(wid, 3, uid));
		tab[8] = new RankingTab(rs.weekly[4].name, (Container)findNamedComponent("t8", this), 8, getWeeklyRank(wid, 4, uid));
		// The guild weekly tab looks up the user's guild id instead of the user hash.
		tab[9] = new RankingTab(rs.weekly[5].name, (Container)findNamedComponent("t9", this), 9, getWeeklyRank(wid, 5, ud.info.guild));
		if(set.duelenabled){
			tab[10] = new RankingTab(rs.total[4].name, (Container)findNamedComponent("t10", this), 10, ud.duel.ranking);
		}else{
			findComponent("duel").setVisible(false);
		}
		
		if(set.dogfightenabled){
			// Tabs 11 and 12 take names from weekly settings 11 and 12 but cache types 10 and 11,
			// the same type-1 mapping that setRankingType uses.
			tab[11] = new RankingTab(rs.weekly[11].name, (Container)findNamedComponent("t11", this), 11, getWeeklyRank(wid, 10, uid));
			tab[12] = new RankingTab(rs.weekly[12].name, (Container)findNamedComponent("t12", this), 12, getWeeklyRank(wid, 11, uid));
		}else{
			findComponent("t11").setVisible(false);
			findComponent("t12").setVisible(false);
		}
		if(guildbattle_enable){
			tab[13] = new RankingTab(rs.weekly[14].name, (Container)findNamedComponent("t13", this), 13, getWeeklyRank(wid, 13, ud.info.guild));
			
			c_guildidlist = (Container)findNamedComponent("c_guildidlist", this);
			if(c_guildidlist!=null){
				findNamedFigure("guildbattlekind", c_guildidlist).setVisible(false);
				guildidlist = (ComboBox)findNamedComponent("guildidlist", c_guildidlist);
				if(guildidlist!=null){
					guildidlist.removeAllItems();
					guildidlist.addItem(rs.weekly[14].name);
					guildidlist.setVisible(false);
				}
				guildid = (ComboBox)findNamedComponent("guildid", this);
				guildid.addActionListener(this);
				// Example: nowPeriod() 3 gives guildidnum 2 and the labels 2 and 1; setRankingType
				// computes gid = itemSize - selectedIndex, so index 0 asks for period 2.
				guildidnum = GuildBattleSetting.nowPeriod()-1;
				guildid.removeAllItems();
				for (int k=guildidnum-1; k>=0; k--){
					guildid.addItem(set.getLocalText("$menu.ranking.label.guildtitle", new Integer(k+1)));
				}
				guildid.setSelectedIndex(0);
			}
		}else{
			// Without guild battle, the dialog container is moved to frame 1 of its layout.
			skipFrameTo(1f);
		}

		// The first entry is the tab's default weekly type 3, which is 7-4; keeping index 0 leaves
		// eprankingtype at 3.
		if(epidlist!=null){
			epidlist.removeAllItems();
			epidlist.addItem(rs.weekly[3].name);
			epidlist.setSelectedIndex(0);
		}
		// Extra entries are added only for episodes that exist and are not private; setRankingType
		// maps each entry back by name, not by position.
		if(set.lindamissionenabled){
			GuardianData.Episode ep = set.getGuardian().getEpisode(352);
			if(ep!=null && !ep.privately){
				epidlist.addItem(rs.weekly[6].name);
				epidlist.addItem(rs.weekly[7].name);
			}
			ep = set.getGuardian().getEpisode(353);
			if(ep!=null && !ep.privately){
				epidlist.addItem(rs.weekly[8].name);
				epidlist.addItem(rs.weekly[9].name);
			}
		}
		GuardianData.Episode ep = set.getGuardian().getEpisode(244);
		if(ep!=null && !ep.privately){
			epidlist.addItem(rs.weekly[13].name);
		}
		ep = set.getGuardian().getEpisode(376);
		if(ep!=null && !ep.privately){
			epidlist.addItem(rs.weekly[10].name);
		}

		// Started before selectTab(0), because every page fill passes user ids to this thread.
		thread = new UserListThread();
		thread.start();
		
		selectTab(0);
    }
	/**
	 * Returns the zero-based position of uid in the cached weekly list for week wid and the given
	 * type, or -1 when there is no client, the week is negative, uid is 0, the list is empty or
	 * lacks the user, or the lookup throws. Example: a user third in the list gets 2, which the
	 * tab shows as rank 3.
	 */
	int getWeeklyRank(int wid, int type, int uid){
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null || wid<0 || uid==0){
			return -1;
		}else{
			try{
				RankingCache cache = amped.getRankincCache();
				WeeklyRanking[] wr = cache.getWeeklyRanking(wid, type);
				if(wr==null || wr.length==0){
					return -1;
				}
				for(int i=0;i<wr.length;i++){
					if(wr[i].userid==uid){
						return i;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return -1;
		}
	}
	/**
	 * Builds the friend and current player rankings locally from UserInfo entries and sorts them
	 * with TotalRanking's natural ordering. The user is appended to the friend list so that their
	 * own position can be found, while in the player list they are found only if already present.
	 */
	void createRankings(){
		
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped==null){
			return;
		}
		UserInfo ui = amped.getUserInfo();
		UserInfo[] fui = amped.getFriendList();
		if(fui!=null && fui.length>0){
			franks = new TotalRanking[fui.length+1];
			for(int i=0;i<fui.length;i++){
				franks[i] = toRanking(fui[i]);
			}
			franks[fui.length] = toRanking(ui);
			Arrays.sort(franks);
			franking = getRank(ui.useridhash, franks);
		}

		UserInfo[] chui = amped.getPlayerList().toArray();
		chranks = new TotalRanking[chui.length];
		for(int i=0;i<chui.length;i++){
			chranks[i] = toRanking(chui[i]);
		}		
		Arrays.sort(chranks);
		chranking = getRank(ui.useridhash, chranks);
		
	}
	/**
	 * Copies the id hash, score and overall score rank; other TotalRanking fields keep their
	 * defaults.
	 */
	private TotalRanking toRanking(UserInfo ui){
		TotalRanking tr = new TotalRanking();
		tr.userid = ui.useridhash;
		tr.score = ui.score;
		tr.rank = ui.scorerank;
		return tr;
	}
	/**
	 * Linear search that returns the index of the first row whose userid matches, or -1.
	 */
	private int getRank(int uid, TotalRanking[] tr){
		for(int i=0;i<tr.length;i++){
			if(uid==tr[i].userid){
				return i;
			}
		}
		return -1;
	}
    /**
     * Dispatches on the tab index: it picks the selector controls through showType, fetches the
     * rows and passes them to setRanks. Without a running client it shows page 0 of
     * TotalRanking.loadRankingPage instead.
     */
    public void setRankingType(int type){
        GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null) {
			setRanks(TotalRanking.loadRankingPage(0, 0), 0);
			return;
		} else {
            RankingCache cache = amped.getRankincCache();
			// Example: with weekidnum 5, index 0 gives week 4, the newest, and index 4 gives week
			// 0.
			int wid = weekidnum - 1 - weekid.getSelectedIndex();

			rankingtype = type;
			String lscore = GameSetting.getSetting().getLocalText("$menu.ranking.label." + (type!=10 ? "score" : "duelscore"));
			int scorerank = amped.getUserInfo().scorerank;
			try{
				switch (type){
				case 0:
					showType(0);
					// The around option appears only when scorerank is above 1000; hiding it also
					// forces top1000 back on, so the top list is then used.
					enableAround100(scorerank>1000);
					if (top1000.isSelected()) {
						setRanks(cache.getTotalRanking(), scorerank);
					}else{
						setRanks(cache.getTotalRankingAround(scorerank), scorerank);
					}
					break;
				case 1:
					showType(0);
					enableAround100(false);
					setRanks(franks, franking);
					break;
				case 2:
					showType(0);
					enableAround100(false);
					setRanks(chranks, chranking);
					break;
				case 3:
					showType(0);
					GuildData gd = amped.getGuildData();
					setRanks(cache.getGuildRanking(), gd == null ? -1 : gd.scorerank);
					break;
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
					showType(1);
					// Tabs 4, 5, 6, 8 and 9 map to weekly types 0, 1, 2, 4 and 5 by subtracting 4.
					setRanks(cache.getWeeklyRanking(wid, type-4), 0);
					break;
				case 7:
					// The episode selector (showType 2) appears only when epidlist holds more than
					// its default entry.
					if (epidlist==null || epidlist.getItemSize()<2){
						showType(1);
					}else{
						showType(2);
					}
					eprankingtype = type-4;
					// A non-default entry is matched by name against the weekly settings to choose
					// the cache type; for example, the entry named after weekly[6] requests type
					// 8.
					if(epidlist!=null && epidlist.getSelectedIndex()!=0){
						String name = (String)epidlist.getSelectedItem();
						RankingSetting rs = GameSetting.getSetting().ranking;
						if(name.equals(rs.weekly[6].name)){
							eprankingtype = 8;
						}else if(name.equals(rs.weekly[7].name)){
							eprankingtype = 6;
						}else if(name.equals(rs.weekly[8].name)){
							eprankingtype = 9;
						}else if(name.equals(rs.weekly[9].name)){
							eprankingtype = 7;
						}else if(name.equals(rs.weekly[13].name)){
							eprankingtype = 12;
						}else if(name.equals(rs.weekly[10].name)){
							eprankingtype = 14;
						}
						
						// These three types hold times, so the label changes here and
						// RankingItem.set formats their scores with getTimeString.
						if (eprankingtype==8 || eprankingtype==9 || eprankingtype==12){
							lscore = GameSetting.getSetting().getLocalText("$menu.ranking.label.time");
						}
					}
					setRanks(cache.getWeeklyRanking(wid, eprankingtype), 0);											
					break;
				case 10:
					showType(0);
					int duelrank = amped.getUserData().duel.ranking;
					// The duel tab uses the same top or around logic, keyed on the user's duel
					// ranking.
					enableAround100(duelrank > 1000);					
					if(top1000.isSelected()){
						setRanks(cache.getDuelRanking(), duelrank);
					}else{
						setRanks(cache.getDuelRankingAround(duelrank), duelrank);
					}
					break;
				case 11:
				case 12:
					showType(1);
					// Tabs 11 and 12 request weekly types 10 and 11.
					setRanks(cache.getWeeklyRanking(wid, type-1), 0);
					break;
				case 13:
					showType(3);
					// Converts the combo index back to a period number; with two items, index 0
					// gives 2 and index 1 gives 1.
					int gid = guildid.getItemSize() - guildid.getSelectedIndex();
					setRanks(cache.getWeeklyRanking(gid, 13), 0);
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The text is set only when it differs, which avoids needless updates.
			if(!l_score.getText().equals(lscore)){
				l_score.setText(lscore);
			}
		}
    }
	/**
	 * Shows the selector controls for a layout kind: 0 shows the total or around checkboxes, 2
	 * shows the week and episode selectors, 3 shows the guild period selector, and any other value
	 * shows only the week selector. Week and guild selectors stay hidden when they have no
	 * entries.
	 */
	void showType(int type){
		switch(type){
		case 0:
			totalcnt.setVisible(true);
			weekid.setVisible(false);
			if(c_epidlist!=null)c_epidlist.setVisible(false);
			if(c_guildidlist!=null){
				c_guildidlist.setVisible(false);
			}
			if(guildid!=null)guildid.setVisible(false);
			break;
		case 2:
			totalcnt.setVisible(false);
			if(weekidnum>0)weekid.setVisible(true);
			if(c_epidlist!=null)c_epidlist.setVisible(true);
			if(c_guildidlist!=null){
				c_guildidlist.setVisible(false);
			}
			if(guildid!=null)guildid.setVisible(false);
			break;
		case 3:
           	totalcnt.setVisible(false);
           	weekid.setVisible(false);
           	if(c_epidlist!=null)c_epidlist.setVisible(false);
			if(c_guildidlist!=null){
				c_guildidlist.setVisible(true);
			}
			if(guildidnum>0)guildid.setVisible(true);
			break;
		default:
           	totalcnt.setVisible(false);
           	if(weekidnum>0)weekid.setVisible(true);
           	if(c_epidlist!=null)c_epidlist.setVisible(false);
			if(c_guildidlist!=null){
				c_guildidlist.setVisible(false);
			}
			if(guildid!=null)guildid.setVisible(false);
			break;
		}
	}
	void enableAround100(boolean enable){
		around100.setVisible(enable);
		if(!enable){
			top1000.setSelected(true);
		}
	}
	/**
	 * Installs a new row list and shows its first page. The page count is rounded up with a
	 * minimum of 1: 25 rows gives (25+9)/10 = 3 pages, and 0 rows gives 1. If the first row is a
	 * WeeklyRanking of type 14, pages go through setPage_Defense, which recomputes the displayed
	 * ranks.
	 */
	void setRanks(Object[] r, int myrank){
		ranks = r == null ? new Object[0] : r;
		page.setPageNum(Math.max(1, (ranks.length+9)/10));
		setPage_defense = false;
		if(ranks.length>0 && ranks[0] instanceof WeeklyRanking){
			WeeklyRanking wr = (WeeklyRanking)ranks[0];
			if(wr.type == 14){
				setPage_defense = true;
			}
		}
		if(setPage_defense){
			setPage_Defense(0);
		}else{
			setPage(0);
		}
	}
    
    /**
     * Kept between calls so that page change events use the same fill routine that setRanks chose.
     */
    boolean setPage_defense;
    
    /**
     * Fills the ten rows from index pageIndex*10. Rows past the end are cleared and their uid is
     * 0. The ten uids then go to the lookup thread, replacing any batch still pending.
     */
    void setPage(int pageIndex){
        int[] luid = new int[10];
        for(int k = 0; k < 10; k++){
            int i = pageIndex * 10 + k;
            item[k].set(i >= ranks.length ? null : ranks[i]);
            luid[k] = item[k].uid;
        }        
        thread.setUsers(rankingtype, luid);
    }
    
    /**
     * Assigns shared ranks before filling the page: equal scores share a rank and the next
     * distinct score skips ahead. Example: scores 90, 90, 80 get ranks 0, 0, 2, shown as 1, 1, 3.
     * It walks from index 0 to the end of the requested page so that ties spanning earlier pages
     * are counted, and it writes the rank into the row objects themselves.
     */
    void setPage_Defense(int pageIndex){
		int[] luid = new int[10];
		
		//rank を付け直すループ
		int rank = -1;
		int bef_score = 0;
		int same_count = 1;
		for(int i = 0; i < (pageIndex+1) * 10 && i < ranks.length; i++){
			WeeklyRanking wr = (WeeklyRanking)ranks[i];
			
			if(wr.score != bef_score){
				//score が今までと異なる場合
				bef_score = wr.score;
				rank += same_count;
				same_count = 1;
			}else{
				//score が同じ場合
				same_count++;
			}
			
			wr.rank = rank;
		}
		
		//表示
		for(int k = 0; k < 10; k++){
			int i = pageIndex * 10 + k;
            item[k].set(i >= ranks.length ? null : ranks[i]);
            luid[k] = item[k].uid;
        }        
        thread.setUsers(rankingtype, luid);
    }    

    /**
     * Ignores a reselection, moves the highlight from the old tab to the new one, loads the
     * ranking, and records seltab only after loading.
     */
    void selectTab(int i){
        if(i == seltab){
            return;
        }
        if(seltab >= 0){
            tab[seltab].setSelected(false);
        }
        if(i >= 0){
            tab[i].setSelected(true);
        }
        setRankingType(i);
        seltab = i;
    }
    
    /**
     * The interrupt ends the lookup thread through InterruptedException while it waits or sleeps;
     * the parent must be an AmpedDialog.
     */
    void close(){
        thread.interrupt();
        ((AmpedDialog)getParent()).end();
    }
    
    /**
     * Checkbox, episode, week and guild period changes reload the current ranking type, while a
     * page change only refills the rows from the existing list.
     */
    public void actionPerformed(ActionEvent e){
        Object src = e.getSource();
        if(src == close){
            close();
        }else if(src == page){
		   if(setPage_defense){
				setPage_Defense(page.getCurrentPage());
			}else{
				setPage(page.getCurrentPage());
			}
        }else if(src == top1000 || src == around100){
            setRankingType(rankingtype);
        }else if(src == epidlist){
            setRankingType(rankingtype);
        }else if(src == weekid){
			setRankingType(rankingtype);
		}else if(src == guildid){
			setRankingType(rankingtype);
		}
    }

    /**
     * One ranking row. It keeps the uid used for detail lookups and the details the lookup thread
     * delivers, which a click then opens.
     */
    class RankingItem extends MouseAdaptor{
        Container cnt;
        TextFigure rank;
        PlayerNameList name;
        TextFigure score;
        Container updown;
        int uid;
		UserInfo ui;
		GuildInfo gi;
		UserDuelData udd;
		UserRecords urec;
        
        void setContainer(Container c){
            cnt = c;
            rank = (TextFigure)findNamedFigure("rank", c);
            name = (PlayerNameList)findNamedComponent("name", c);
            score = (TextFigure)findNamedFigure("score", c);
            updown = (Container)findNamedComponent("updown", c);
            rank.setText("");
            score.setAlignment(1);
            score.setText("");
            c.setEnabled(false);
            c.addMouseListener(this);
            c.setCursor(KWTManager.getLibrary().getCursor("finger"));
        }
        
        /**
         * Clears ui and gi first, so a click before the lookup thread delivers new details does
         * nothing. Ranks are shown one-based, the up or down marker is shown only for total
         * rankings, and any other object, including null, blanks the row.
         */
        void set(Object obj){
			ui = null;
			gi = null;
            if(obj instanceof TotalRanking){
                TotalRanking tr = (TotalRanking)obj;
				if(tr.rank<0){
					rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.outofrank"));
				}else{
					rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.rankformat", RaldelinUtil.getScoreString(tr.rank + 1)));
				}
                uid = tr.userid;
                name.removeAllPlayers();
                cnt.setEnabled(true);
                updown.setVisible(true);
                updown.skipFrameTo(updownf(tr.updown));
                score.setAlignment(1);
                score.setText(RaldelinUtil.getScoreString(tr.score));
            }else if(obj instanceof WeeklyRanking){
                WeeklyRanking wr = (WeeklyRanking)obj;
                if(wr.rank<0){
					rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.outofrank"));
                }else{
					rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.rankformat", RaldelinUtil.getScoreString(wr.rank + 1)));
                }
                score.setAlignment(1);
				// Scores are formatted as times only on the episode tab for weekly types 8, 9 and
				// 12.
				if(rankingtype==7 && (eprankingtype==8 || eprankingtype==9 || eprankingtype==12)){
					score.setText(RaldelinUtil.getTimeString(wr.score));
				}else{
	                score.setText(RaldelinUtil.getScoreString(wr.score));
				}
                uid = wr.userid;
                name.removeAllPlayers();
                cnt.setEnabled(true);
                updown.setVisible(false);
            }else{
                rank.setText("");
                score.setAlignment(1);
                score.setText("");
                uid = 0;
                name.removeAllPlayers();
                cnt.setEnabled(false);
                updown.setVisible(false);
            }
        }
        
        /**
         * Maps a rank change to a marker frame: -7 gives 0, -2 gives 1, 0 gives 2, 3 gives 3, and
         * 6 gives 4.
         */
        float updownf(int updown){
            if(updown <= -5){
                return 0f;
            }else if(updown < 0){
                return 1f;
            }else if(updown >= 5){
                return 4f;
            }else if(updown > 0){
                return 3f;
            }else{
                return 2f;
            }
        }
        
        /**
         * Shows a clone of the user with condition set to 0, so the shared UserInfo is left
         * unchanged; null leaves the name list as set() cleared it.
         */
        void setUserInfo(UserInfo info){
			ui = info;
			if(ui!=null){
				GetAmped2 amped = GetAmped2.getAmped2();
				ui = (UserInfo)ui.clone();
				ui.condition = 0;
				UserData ud = amped.getUserData();
				name.setMyUserInfo(ud.info);
				name.setUserRelations(ud.relations);
				name.removeAllPlayers();
				name.addPlayer(ui);
			}
		}
        /**
         * Shows a guild as a placeholder UserInfo carrying the guild name and id, with useridhash
         * 0 and adminflag -1; the list was already cleared by set().
         */
        void setGuildInfo(GuildInfo guildInfo){
			gi = guildInfo;
			if(gi!=null){				
				UserData ud = GetAmped2.getAmped2().getUserData();
				name.setMyUserInfo(ud.info);
				name.setUserRelations(ud.relations);
				UserInfo gui = new UserInfo();
				gui.name = gi.name;
				gui.useridhash = 0;
				gui.adminflag = -1;
				gui.score = gui.score;
				gui.guild = gi.id;
				name.addPlayer(gui);
			}
		}
		/**
		 * Like setUserInfo, but also keeps the duel data and records for the duel profile that a
		 * click opens.
		 */
		void setDuelData(UserInfo info, UserDuelData dueldata, UserRecords rec){
			ui = info;
			if(ui!=null){
				GetAmped2 amped = GetAmped2.getAmped2();
				ui = (UserInfo)ui.clone();
				ui.condition = 0;
				UserData ud = amped.getUserData();
				name.setMyUserInfo(ud.info);
				name.setUserRelations(ud.relations);
				name.removeAllPlayers();
				name.addPlayer(ui);
				udd = dueldata;
				urec = rec;
			}
		}
        /**
         * Frame 1 is the hover look and frame 0 the idle look.
         */
        public void mouseEntered(MouseEvent e){
            cnt.skipFrameTo(1f);
        }
        public void mouseExited(MouseEvent e){
            cnt.skipFrameTo(0f);
        }
        /**
         * A user row opens the duel profile on tab 10 and the normal player profile elsewhere; a
         * guild row opens the guild profile.
         */
        public void mousePressed(MouseEvent e){
			if(ui!=null){
				if(rankingtype==10){
					DuelRankingPlayerProfile.showPlayerProfile(ui, udd, getKWTManager());
				}else{
					PlayerProfile.showPlayerProfile(ui, getKWTManager());
				}
			}
			if(gi!=null){
				UserData ud = GetAmped2.getAmped2().getUserData();
				GuildProfile.showGuildProfile(ud, gi, getKWTManager());
			}
        }
    }
    
    /**
     * One tab button whose frames are 0 for idle, 1 for hover and 2 for selected; hover changes
     * are ignored on the selected tab so that it keeps frame 2.
     */
    class RankingTab extends MouseAdaptor{
        int idx;
        Container cnt;
        TextFigure name;
        TextFigure rank;
        
        /**
         * rankValue is zero-based; -1 is shown as "-" and any other value is shown plus one.
         */
        RankingTab(String text, Container container, int index, int rankValue){
            idx = index;
            cnt = container;
            name = (TextFigure)RankingDialog.findNamedFigure("name", container);
            name.setText(text);
            container.addMouseListener(this);
            container.setCursor(KWTManager.getLibrary().getCursor("finger"));
            rank = (TextFigure)RankingDialog.findNamedFigure("rank", container);
            rank.setText(rankValue == -1 ? "-" : GameSetting.getSetting().getLocalText("$menu.ranking.rankformat", RaldelinUtil.getScoreString(rankValue + 1)));
        }
        
        boolean isSelected(){
            if(seltab == idx){
                return true;
            }
            return false;
        }
        
        public void mouseEntered(MouseEvent e){
            if(!isSelected()){
                cnt.skipFrameTo(1f);
            }
        }
        public void mouseExited(MouseEvent e){
            if(!isSelected()){
                cnt.skipFrameTo(0f);
            }
        }
        public void mousePressed(MouseEvent e){
            if(!isSelected()){
                selectTab(idx);
            }
        }
        void setSelected(boolean selected){
            if(selected){
                cnt.skipFrameTo(2f);
            }else{
                cnt.skipFrameTo(0f);
            }
        }
    }    
    /**
     * Single-slot mailbox worker: setUsers overwrites the pending uid batch and wakes run, which
     * fetches the details and writes them into the rows.
     */
    class UserListThread extends Thread{
        int[] uid;
		int rankingtype;
        synchronized void setUsers(int type, int[] uids){
            uid = uids;
			rankingtype = type;
            notifyAll();
        }
        public void run(){
            GetAmped2 amped = GetAmped2.getAmped2();
            try{
                while(true){
                    int[] luid;
                    int ltype;
                    synchronized(this){
                        // Blocks until a batch arrives.
                        while(uid == null){
                            wait();
                        }
                        // Takes the batch and empties the slot, so the next setUsers counts as a
                        // new request.
                        luid = uid;
                        uid = null;
                        ltype = rankingtype;
                    }
                    // The 500 ms pause lets a newer batch replace this one; if one arrived, the
                    // loop starts over with it, so rapid page flips lead to a single lookup.
                    sleep(500);
                    synchronized(this){
						if(uid!=null){
							continue;// 再設定あり
						}
					}
                    // Tabs 3, 9 and 13 list guilds, so their ids are looked up as guilds.
                    if(ltype==3 || ltype==9 || ltype==13){
						Inttable table = amped.getGuildInfoTable(luid);
						for(int k = 0; k < item.length; k++){
							interrupted();
							// Each row is updated while holding the paint lock, so painting never
							// sees a half-updated row.
							synchronized(KWTManager.PAINT_LOCK){
								item[k].setGuildInfo((GuildInfo)table.get(luid[k]));
							}
						}
					}else if(ltype==10){
						//duel
						Inttable uitable = amped.getUserInfoTable(luid);
						Inttable dueldatatable = amped.getDuelDataTable(luid);
						Inttable rectable = amped.getUserRecTable(luid);
						for(int k=0;k<item.length;k++){
							interrupted();
							synchronized(KWTManager.PAINT_LOCK){
								item[k].setDuelData((UserInfo)uitable.get(luid[k]), (UserDuelData)dueldatatable.get(luid[k]), (UserRecords)rectable.get(luid[k]));
							}
						}
					}else{
						Inttable table = amped.getUserInfoTable(luid);
						for(int k = 0; k < item.length; k++){
							interrupted();
							synchronized(KWTManager.PAINT_LOCK){
								item[k].setUserInfo((UserInfo)table.get(luid[k]));
							}
						}
					}
                }
            }catch(InterruptedException e){
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Only the tab containers count as controller targets; empty tab slots are skipped.
     */
    public boolean isControllerTarget(Component child){
        for(int i = 0; i < tab.length; i++){
            if(tab[i] == null){
                continue;
            }
            if(tab[i].cnt == child){
                return true;
            }
        }
        return false;
    }
    public Component getCurrentControlComponent(int check){
        // These two check codes route control to the page selector, and all other codes defer to
        // Container.
        if(check == 4100 || check == 4101){
            return page;
        }
        return super.getCurrentControlComponent(check);
    }
    
}
