/*
 * Shows the player's quests in progress as a scrolling list of entries plus a detail view for one
 * selected quest. setUserData works on a clone of the user data, takes its quest state (or an
 * empty one), keeps a second clone as a backup and rebuilds the list. Rebuilding shows the first
 * quest in the detail view, and clicking an entry shows that quest instead. QuestInfo.update calls
 * back into the list to highlight the matching entry, so the list and the detail view share the
 * quest, user data and layout fields of the outer panel. On closing, the quest state is compared
 * with the backup and written out only when it differs.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.EventItem;
import ga2.data.NPCInfo;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.data.UserQuest;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class PlayerQuestPanel extends Container implements StageMenuHandler.Menu{
	KWTStruct srt;

	StageConnector con;

	UserData ud;
	UserQuest quest;
	UserQuest backup;

	ScrollPane scroll;
	QuestList questlist;

	QuestInfo questinfo;

	public PlayerQuestPanel(){
		// The layout document must contain components named "scroll2" and "questinfo", or the
		// casts and calls below fail.
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playerquest2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		scroll = (ScrollPane)findNamedComponent("scroll2", this);
		questlist = new QuestList();
		scroll.setContent(questlist);

		questinfo = new QuestInfo((Container)findNamedComponent("questinfo", this));
	}

	public void setStageConnector(StageConnector c){
		con = c;
	}

	public void setUserData(UserData d){
		// Later changes go to the result of d.clone() and never to the object the caller passed
		// in.
		ud = (UserData)d.clone();
		quest = ud.quest;
		// A null quest state becomes an empty UserQuest, so the list shows no entries and closing
		// still has a state to compare.
		if(quest==null)
			quest = new UserQuest();
		// This snapshot is taken after the null replacement, and closing compares it with equals()
		// to decide whether anything must be written.
		backup = (UserQuest)quest.clone();
		questlist.updateList();
	}

	@Override
	public void showing(){
	}

	@Override
	public void closing() throws Exception{
		// nothing to save when the quest state is unchanged
		if(backup.equals(quest))
			return;

		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2!=null){
			// With the client singleton present, the state is written by the "write_mydata"
			// command, and quest is then replaced with a clone of the client's state so that event
			// 110 carries what the client now holds.
			ga2.updateUserData(ga2.command("write_mydata", quest));
			quest = (UserQuest)ga2.getUserQuest().clone();
			if(con!=null)
				con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 110,quest));
		}else{
			// Without the client singleton, the connector takes the new state and sends the event;
			// when the connector is also null, nothing is written or sent.
			if (con != null) {
				con.updateUserData(quest);
			}
			if (con != null) {
				con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),
						110, quest));
			}
		}
	}

	/**
	 * Vertical list of quest entries; curs counts the rows added and sets where the next row goes.
	 */
	class QuestList extends Container{

		ContainerData mcd;
		int curs;
		ArrayList items = new ArrayList();

		QuestItem[] qitem;
		QuestList(){
			mcd = srt.getLibrary().getPanel("e:listitem");
			// The 100 height is only a starting size; getPreferredSize reports the real height
			// from the row count.
			setRect(0,0,1000,100);
		}

		@Override
		public void clear(){
			super.clear();
			// Resetting the row counter makes the next addQuest start again at the top.
			curs = 0;
		}

		QuestItem addQuest(UserQuest.Challenging c){
			QuestItem ii = new QuestItem(mcd);
			ii.setQuest(c);
			ii.p.x = 2;
			// Rows are stacked by the panel's height, e.g. with 40-pixel rows the third entry
			// (curs 2) is placed at y = 2 + 2*40 = 82.
			ii.p.y = 2+curs*mcd.bnd.h;
			ii.updateMatrix();
			add(ii);
			curs++;
			return ii;
		}

		void updateList(){

			// The whole rebuild runs under the paint lock, so a repaint never sees a half-built
			// list.
			synchronized (KWTManager.PAINT_LOCK) {
				clear();
				 items.clear();

				// The detail view is hidden when there are no quests to show.
				questinfo.cnt.setVisible(!quest.challenging.isEmpty());
				if(!quest.challenging.isEmpty())
				qitem = new QuestItem[quest.challenging.size()];

				for(int l=0;l<quest.challenging.size();l++){
					qitem[l] = addQuest((UserQuest.Challenging)quest.challenging.get(l));
				}
				revalidate();

				// The first quest is shown by default, and QuestInfo.update also highlights its
				// entry.
				if(!quest.challenging.isEmpty())
				questinfo.update((UserQuest.Challenging)quest.challenging.get(0));
			}
		}

		@Override
		public Vector2D getPreferredSize(Vector2D buf){
			buf.x = bnd.w;
			// Height is rows times row height plus 4, e.g. 3 rows of 40 give 124, which leaves the
			// 2-pixel top offset plus 2 pixels below the last row.
			buf.y = curs*mcd.bnd.h+4;
			return buf;
		}

		/**
		 * Frame 1 marks each entry whose quest ID equals qid and frame 0 the rest; qitem must
		 * already have been filled by updateList.
		 */
		public void selectQuest(int qid) {
			for (int l = 0; l < qitem.length; l++)
				qitem[l].skipFrameTo(qitem[l].qd.getID() == qid ? 1 : 0);
			
		}
	}

	class QuestItem extends Container{
		UserQuest.Challenging ch;

		QuestData qd;
		NPCInfo npc;

		TextFigure questname;
		TextFigure presenter;

		QuestProgress progress;
		Container newmark;

		QuestItem(ContainerData d){
			setContainerData(d,srt.getLibrary());
			bnd.set(d.bnd);
			questname 	= (TextFigure)findNamedFigure("questname",this);
			presenter 	= (TextFigure)findNamedFigure("presenter",this);

			progress = new QuestProgress();
			progress.setContainer((Container)findNamedComponent("progress", this));

			newmark = (Container)findNamedComponent("new", this);

			setCursor(KWTManager.getLibrary().getCursor("finger"));
		}

		void setQuest(UserQuest.Challenging c){
			GameSetting set = GameSetting.getSetting();
			ch = c;
			qd = (QuestData)c.getQuestData();
			// The presenter's name comes from the NPC info looked up by the quest's presenter ID.
			npc = set.getNPCInfo(qd.presenter);

			questname.setText(qd.name);
			questname.reduceStrWidth();

			presenter.setText(npc.name);

			// Type 15 quests take their progress from the user's rank-up quest data when that
			// setting is on, and show 0 when no such data exists.
			if (qd.type == 15 && set.rankupquestsettingenabled) {
				QuestData.RankupQuestData rd = set.getRankupQuest(ud);
				progress.setRate(rd!=null?rd.getPercentage(ud):0);
			} else
				progress.setRate(c.getQuestData().getProgress(ud, c));

			// The "new" mark appears only when quest popups are enabled and the quest has not been
			// checked.
			newmark.setVisible(set.questpopupenabled && !ch.checked);
			
		}

		@Override
		public boolean processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
			// On event ID 501 the entry plays sound 1002 and fills the detail view; every event is
			// still passed on to the superclass.
			case 501:
				playSound(1002);
				questinfo.update(ch);
			}
			return super.processMouseEvent(e);
		}
	}

	class QuestInfo{
		Container cnt;

		TextFigure questname;
		TextFigure presenter;
		TextFigure location;
		TextFigure remain;
		RichTextFigure desc;

		CharaPreviewPanel preview;

		QuestProgress progress;

		Container[] reqitem;

		Container c_ticket;

		Container list;
		
		ReqItemList reqitemlist;
		ReqItemList rewarditemlist;
		
		TextFigure lrewardmsg;
		RichTextFigure rewardmsg;
		
		ScrollPane rewardscroll;

		/**
		 * Each named part is looked up once here, and update() only changes their contents.
		 */
		QuestInfo(Container _cnt){
			cnt = _cnt;
			questname = (TextFigure)findNamedFigure("questname",cnt);
			presenter = (TextFigure)findNamedFigure("presenter",cnt);
			location = (TextFigure)findNamedFigure("location",cnt);
			remain = (TextFigure)findNamedFigure("remain",cnt);

			desc = (RichTextFigure)findNamedFigure("desc",cnt);
			preview = (CharaPreviewPanel)findNamedComponent("preview",cnt);

			progress = new QuestProgress();
			progress.setContainer((Container)findNamedComponent("progress", cnt));

			c_ticket = (Container)findNamedComponent("c_ticket",cnt);
			
      list = (Container)findNamedComponent("list",cnt);
      
      lrewardmsg = (TextFigure)findNamedFigure("l_rewardmsg",cnt);
      rewardmsg = (RichTextFigure)findNamedFigure("rewardmsg", cnt);
         
      rewardscroll = (ScrollPane)findNamedComponent("rewardscroll",cnt);
      
		}
		
		private boolean isEnableBoostTicket() {
			EventItem item = GameSetting.getSetting().getEventItem(36);
			if (item == null)
				return false;
			// The boost ticket is shown only when event item 36 exists and is not private.
			return item.isPrivately() ? false : true;
		}

		void update(UserQuest.Challenging c){
			GameSetting set = GameSetting.getSetting();
			QuestData qd = c.getQuestData();

			questname.setText(qd.name);
			questname.reduceStrWidth();
			NPCInfo npc = set.getNPCInfo(qd.presenter);
			presenter.setText(npc.name);
			location.setText(qd.location);
			
			// The reward label and message are shown or hidden together, depending on whether the
			// quest has reward text.
			lrewardmsg.setVisible(qd.rewardtext!=null);
			rewardmsg.setVisible(qd.rewardtext!=null);
      if (rewardmsg.isVisible()) rewardmsg.setText(qd.rewardtext);
      
      // Type 15 always starts with the reward strip visible, and other types show it only when
      // they have preview presents; a new strip replaces the old one on every update.
      rewardscroll.setVisible(qd.type==15?true:qd.presentview!=null);
      
      if(rewardscroll.isVisible()){
        rewarditemlist = new ReqItemList();         
         
        rewardscroll.setContent(rewarditemlist);
      }
      
      if(qd.type==15){
        if(set.rankupquestsettingenabled){
          QuestData.RankupQuestData rd = set.getRankupQuest(ud);
          if(rd!=null){
            UserItems.Item[] item = set.getEventPresent(rd.eventid);
            for(int n=0;n<item.length;n++){
               // An offset of -2 makes icons overlap by 2 pixels, e.g. 40-pixel icons are placed
               // at x = 0, 38, 76.
               rewarditemlist.offset = -2;
               rewarditemlist.addRewardItem(item[n]);
            }
            
            progress.setRate(rd.getPercentage(ud));
          }else{
            rewardscroll.setVisible(false);
            lrewardmsg.setVisible(false);
            rewardmsg.setVisible(false);
            
            progress.setRate(c.getQuestData().getProgress(ud, c));
          }  
        }else{
           
          int rewardrank = qd.getNextRewardRank(ud);
          // The reward strip and messages are hidden when there are no talk flags, no rank matches
          // the flag for this quest's order number, or no next reward rank exists (-1).
          if(ud.talkflags==null||set.getRank(ud.talkflags.getValue(qd.ordernum))==null||rewardrank==-1){
            rewardscroll.setVisible(false);
            lrewardmsg.setVisible(false);
            rewardmsg.setVisible(false);
          }else{
            // The present set ID is the reward rank plus 149, e.g. rank 2 reads set 151.
            UserItems.Item[] item = set.getEventPresent(rewardrank+149,0);
            for(int n=0;n<item.length;n++){
               rewarditemlist.offset = -2;
               rewarditemlist.addRewardItem(item[n]);
            }
          }      
          progress.setRate(c.getQuestData().getProgress(ud, c));
        }
      }else if(rewardscroll.isVisible()){
        for(int i =0;i<qd.presentview.length;i++){  
           rewarditemlist.offset = -2;
           rewarditemlist.addRewardItem(qd.presentview[i]);    
        }
        
        progress.setRate(c.getQuestData().getProgress(ud, c));           
      }
      else progress.setRate(c.getQuestData().getProgress(ud, c));
      
      if(rewardscroll.isVisible())
        rewarditemlist.revalidate();

			questlist.selectQuest(qd.getID());

			long limit = c.getTimeLiumit(qd.fail);
			String s;
			// With both day fields set and a 10-character end day, its four parts (4, 2, 2 and 2
			// characters) fill the localized date pattern; otherwise a term text is used, and
			// failing that a limit text.
			if(qd.sDay!=null && qd.eDay!=null && qd.eDay.length()==10){
				// eDay is formatted as yyyyMMddHH
				s = (String)set.getLocalText("%s/%s/%s %s:00");

				s = String.format(s,qd.eDay.substring(0,4),qd.eDay.substring(4,6),qd.eDay.substring(6,8),qd.eDay.substring(8,10));

			}else if(qd.term != null){
				s = qd.term;					
			}else{
				if(qd.fail==0){
					s = (String)set.getLocalText("$menu.quest.label.timelimit.none.desc");
				}else{
					s = (String)set.getLocalText("$menu.quest.label.timelimit.desc");
					// The limit is shown as its value divided by 60 and its remainder, e.g. 125
					// gives 2 and 5.
					s = String.format(s,(int)(limit/60.0) ,(int)(limit%60));
				}
			}

			remain.setText(s);
			remain.reduceStrWidth();

			if(isEnableBoostTicket() && QuestData.isEventItemDrop(c.quest)){
				((TextFigure)findNamedFigure("desc",c_ticket)).reduceStrWidth();
				// The ticket panel is shown through its "show" method only when the boost ticket
				// is enabled and the quest drops the event item.
				c_ticket.performMethod("show");

			}
			else{
				c_ticket.setVisible(false);
			}

			desc.setText(qd.desc);

			preview.setNPCID(qd.presenter);

			Object arg;

			if(qd.type==14){
				// flatten the item lists of every entry into one argument array
				ArrayList ar = new ArrayList();
				// Each entry's first element is an item array, and all of them are joined in
				// order, e.g. {{{A,B},..},{{C},..}} gives {A,B,C}.
				Object[][] a = (Object[][])qd.arg;
				for(int i = 0;i< a.length;i++){
					Object[] a2= (Object[])a[i][0];
					for(int j=0;j<a2.length;j++){
						ar.add(a2[j]);
					}
				}
				arg = ar.toArray();
			}
			else if(qd.type==9){
				   // Type 9 keeps its required items in the second element of its argument array.
				   arg= ((Object[])qd.arg)[1];
			}
			else{
				arg=qd.arg;
			}

			int num = RaldelinUtil.argc(arg);
			// four or more required items go into a scrollable list
			if((num>=4)&&((RaldelinUtil.argv(arg,0)) instanceof Item)){
				// Frame 2 of the list holds a scrolling strip, which is filled with one ReqItem
				// per required item.
				list.skipFrameTo(2);
				Container type2 = (Container)findNamedComponent("type2" ,list);

				ScrollPane scroll = (ScrollPane)findNamedComponent("scroll",type2);
				reqitemlist = new ReqItemList();
				
				scroll.setContent(reqitemlist);
				
				for(int i=0;i<num;i++){
					reqitemlist.offset = -2;
					reqitemlist.addReqItem((Item)RaldelinUtil.argv(arg,i),qd);
				}
				reqitemlist.revalidate();
			}else{
				list.skipFrameTo(1);
				Container type1 = (Container)findNamedComponent("type1" ,list);

			// Frame 1 has three fixed slots, each reset to visible and frame 0 before it is
			// filled, so nothing is left over from an earlier quest.
			reqitem = new Container[3];

			for(int l=0;l<3;l++){
				reqitem[l] = (Container)findNamedComponent("reqitem"+l,type1);
				reqitem[l].setVisible(true);
				reqitem[l].skipFrameTo(0);
			}

			if(
					(qd.type==4)||(qd.type==7)||(qd.type==8)||(qd.type==9)
					){
				for(int l=0;l<num;l++){
					ItemIconBoard2 b = ((ItemIconBoard2)findNamedComponent("icon", reqitem[l]));
					Item i = (Item)RaldelinUtil.argv(arg,l);

					b.showNumber(false);
					b.setItems(new Item[]{new Item(i.kind,i.id)});
					b.bnd.set(reqitem[l].bnd);
					b.setBalloonHelp(true);
					b.setMouseAccessible(true);
					// Dated quests show no count under the icon.
					if(qd.sDay!=null && qd.eDay!=null){
						reqitem[l].setText("num","");

					}else{
					Item ui = ud.items.getItem(i.kind,i.id);
                    if(i.hasNumber()){
							// The count reads owned/required, e.g. owning 3 of 5 shows "3/5" and
							// keeps frame 0, while owning 5 switches to frame 1 (met).
							reqitem[l].setText("num",(ui==null?0:(int)ui.num)+"/"+i.num);
							if(ui!=null && ui.num>=i.num)
								reqitem[l].skipFrameTo(1);
						}else{
							// Items without a number count as 0/1 or 1/1, depending only on
							// whether the user has one.
							reqitem[l].setText("num",(ui==null?0:1)+"/"+1);
							if(ui!=null)
								reqitem[l].skipFrameTo(1);
					}
					}
				}
					// Slots past the number of required items are hidden.
					for(int l=num;l<3;l++){
					reqitem[l].setVisible(false);
				}

			}else if(qd.type==14){
				for(int l=0;l<num;l++){
					ItemIconBoard2 b = ((ItemIconBoard2)findNamedComponent("icon", reqitem[l]));
					Item i = (Item)RaldelinUtil.argv(arg,l);

					b.showNumber(false);
					b.setItems(new Item[]{new Item(i.kind,i.id)});
					b.bnd.set(reqitem[l].bnd);
					b.setBalloonHelp(true);
					b.setMouseAccessible(true);
					if(qd.sDay!=null && qd.eDay!=null){
						reqitem[l].setText("num","");

					}else{
					Item ui = ud.items.getItem(i.kind,i.id);
	                  if(i.hasNumber()){
								reqitem[l].setText("num",(ui==null?0:(int)ui.num)+"/"+i.num);
								if(ui!=null && ui.num>=i.num)
									reqitem[l].skipFrameTo(1);
							}else{
								reqitem[l].setText("num",(ui==null?0:1)+"/"+1);
								if(ui!=null)
									reqitem[l].skipFrameTo(1);
						}
					}
				}
				for(int l=num;l<3;l++){
					reqitem[l].setVisible(false);
				}
			}else{
				// Other quest types switch the list to frame 0, which shows no required items.
				list.skipFrameTo(0);
			}
			
		}}
	}

	/**
	 * Horizontal strip of item panels; curs is the x where the next panel goes, and offset is
	 * added after each panel.
	 */
	class ReqItemList extends Container{
	  int curs;
	  int offset=0;
	  
    public void clear(){
      super.clear();
      curs = 0;
    }
	  
	  public ReqItem addReqItem(Item it,QuestData qd){
	    ReqItem reqitem = new ReqItem(it,qd);
	 
	    reqitem.p.x=curs;
	    reqitem.updateMatrix();
	    add(reqitem);
	 
	    curs += reqitem.bnd.w+offset;
	    return reqitem;
	  }
	 
    public RewardItem addRewardItem(Item it){ 
       RewardItem rewarditem = new RewardItem(it);
      
       rewarditem.p.x=curs;
       rewarditem.updateMatrix();
       add(rewarditem);
      
       curs += rewarditem.bnd.w+offset;
       return rewarditem;
    }
   
	  /**
	   * Preferred width is the x reached after the last panel, so the scroll pane can size its
	   * content from it.
	   */
	  public Vector2D getPreferredSize(Vector2D buf){
	    buf.x=curs;
	    buf.y=bnd.h;
	    return buf;
	  }
	}
	
	public class ReqItem extends Container{
	  /**
	   * Built from the "e:reqitem" panel with an icon that shows no number; the count text is left
	   * blank for dated quests or a zero requirement.
	   */
	  ReqItem(Item it,QuestData qd){
	      ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
	        setContainerData(cd, srt.getLibrary());
	        bnd.set(cd.bnd);
	        ItemIconBoard2 iconBoard = ((ItemIconBoard2)findNamedComponent("icon", this));
	                
	        iconBoard.setItems(new Item[]{new Item(it.kind,it.id)});
	        
	        iconBoard.showNumber(false);
	        iconBoard.setBalloonHelp(true);
	      
	        if(qd.sDay!=null && qd.eDay!=null){
	          setText("num","");
	          return;
	        }
	              
	        if(it.num==0){
	          setText("num","");
	          return;
	        }
	          
	        Item ui = ud.items.getItem(it.kind,it.id);
	        if(it.hasNumber()){
	            // Same owned/required rule as the fixed slots: frame 1 once the user owns enough,
	            // e.g. 2 owned of 2 shows "2/2".
	            setText("num",(ui==null?0:(int)ui.num)+"/"+it.num);
	            if(ui!=null && ui.num>=it.num)
	              skipFrameTo(1);
	        }else{
	            setText("num",(ui==null?0:1)+"/"+1);
	            if(ui!=null)
	              skipFrameTo(1);
	        }             
	      }
  }
	
  public class RewardItem extends Container{
    /**
     * Uses the same "e:reqitem" panel, but the icon gets the item itself and shows its number, so
     * the count text stays blank.
     */
    RewardItem(Item it){
        ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
          setContainerData(cd, srt.getLibrary());
          bnd.set(cd.bnd);
          ItemIconBoard2 iconBoard = ((ItemIconBoard2)findNamedComponent("icon", this));
               
          iconBoard.setItems(new Item[]{it});
          
          iconBoard.showNumber(true);
          iconBoard.setBalloonHelp(true);
            
          setText("num","");
      }
} 
	
	class QuestProgress{

		Container cnt;

		TextFigure rate;

		QuestProgress(){
		}

		void setContainer(Container c){
			cnt = c;
			rate = (TextFigure)findNamedFigure("rate",c);
		}

		/**
		 * Codes map to frames: -2 to 14, -1 to 13, 100 or more to 12, 0 to frame 0 with "0%", and
		 * other values to 1 + i/10, e.g. 45 gives frame 5.5 with "45%".
		 */
		void setRate(int i){
			if(i==-2){
				cnt.skipFrameTo(14);
			}else if(i==-1){
				cnt.skipFrameTo(13);
			}else if(i>=100 ){
				cnt.skipFrameTo(12);
			}else if(i==0){
				rate.setText("0%");
				cnt.skipFrameTo(0);
			}else{
				rate.setText(i+"%");
				cnt.skipFrameTo(1+i*0.01f*10f);
			}
		}
	}


}
