/*
 * Shows one quest card per stage panel and drives daily-quest talks, from a container attached to
 * the stage and polled once per frame. The outer updateFrame scans the user's challenging quests
 * and picks the next one in progress. It ends or starts auto-distributed quests through a
 * TalkPanel, or slides a QuestItem card in beside the top panel's "quest" component. Clicking the
 * card opens a QuestInfo popup that fills in name, presenter, deadline, description, progress and
 * item rows, laid out by ReqItemList. The nextcheck throttle, the seq rotation offset and the open
 * TalkPanel in tp are shared state that gates every rescan.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.client.ui.TalkPanel;
import ga2.data.EventItem;
import ga2.data.NPCInfo;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class QuestPanel extends Container{
	StagePanel sp;
	TalkPanel tp;

	private int showtype;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ROOM   = 1;
	public static final int TYPE_RESULT = 2;

	/**
	 * Server time before which checkNext refuses a rescan; checkNext moves it forward on success
	 * and extensionNext moves it forward after each hide.
	 */
	private long nextcheck;
	/**
	 * Offset added to the loop index when reading challenging quests, so each successful scan
	 * starts past the quest it last chose.
	 */
	private int seq;
	QuestItem questitem;

	/**
	 * When dailyquest_enable is off, the panel is never attached and sp stays unset. Otherwise
	 * checkNext sets nextcheck to now+3000 and the extra 2000 pushes the first real scan to about
	 * 5 s after creation.
	 */
	public QuestPanel(StagePanel _sp){
		if(!FluidSetting.getSetting().dailyquest_enable)
			return;
		sp = _sp;
		sp.add(this);
		checkNext();
		nextcheck += 2000;
	}

	/**
	 * The add happens under PAINT_LOCK so painting never walks the child list mid-change. The
	 * finish handler clears tp, and that is what lets updateFrame resume scanning.
	 */
	private void startTalkPanel(int qid, String methodname){
		tp = new TalkPanel(sp.con);
		tp.setMethod(methodname);
		synchronized (KWTManager.PAINT_LOCK) {
			sp.add(tp);
			tp.requestFocus();
		}
		tp.setFinishHandler(new CloseTalkPanelHandler(), true);
		tp.startTalk_quest(qid);
	}

	/**
	 * Refreshes user data from the finished talk before releasing tp, so the next scan sees the
	 * quest state the talk changed.
	 */
	private class CloseTalkPanelHandler implements Runnable{
		public void run(){
			tp.updateUserData();
			tp = null;
		}
	}

	/**
	 * Scans sp's children from the topmost down; any TalkPanel child counts as modal, as does a
	 * modal Window.
	 */
	private boolean onModal(){
		if(Window.onModal()){
			return true;
		}
		for(int i = sp.getComponentCount() - 1; i >= 0; i--){
			Component c = sp.componentAt(i);
			if(c instanceof TalkPanel)
				return true;
		}
		return false;
	}

	/**
	 * The panel's own position is copied from the top panel's "quest" component once, on the first
	 * frame that passes every gate.
	 */
	private boolean firsttop = true;
	
	public void updateFrame(){
		// Hides the card when my-room layout is active, the game is set, a menu is open, or
		// something modal is up. Our own info popup does not count as modal. A hidden card leaves
		// fast through leaving2, and scanning is postponed 2 s.
		boolean hide = false;
		
		if(sp instanceof MyRoomStagePanel){
			MyRoomStagePanel mrsp = (MyRoomStagePanel)sp;
			if(mrsp.isLayouting()){
				hide = true;
			}
		}
		if(hide || sp.isGameset() || sp.currentmenuid != -1
		|| (onModal() && !(questitem != null && questitem.dispInfo()))){
			if(questitem != null){
				questitem.leaving2();
				questitem = null;
			}
			extensionNext();
			return;
		}

		// The gates are ordered so the throttle is consumed first; a frame rejected by a later
		// gate still waits a full 3 s before the next try.
		if(!checkNext()) return;
		if(!sp.enableEnterSelect()) return;
		if(sp.getTopPanel() == null) return;
		if(sp.getTopPanel().con == null) return;

		if(tp != null)
			return;
		
		if(firsttop){
			Component cmp = sp.getTopPanel().findComponent("quest");
			p.set(cmp.p);
			firsttop = false;
		}

		// While the current card's info popup is open, the card stays unchanged.
		if(questitem != null){
			if(questitem.dispInfo())
				return;
		}

		UserData ud = sp.con.getUserData();
		UserQuest quest = ud.quest;

		UserQuest.Challenging nextcq = null;
		boolean hasDailyQuest = false;
		int addseq = 0;

		// The first quest with progress 0..100 becomes nextcq, and addseq = i+1 moves seq past it.
		// For example, with seq 0, A at -1 and B at 40, B is chosen and seq becomes 2. An
		// auto-distributed quest at exactly 100 or below 0 opens an "end" talk at once and stops
		// the scan.
		for(int i = 0; quest != null && i < quest.challenging.size(); i++){
			UserQuest.Challenging cq = quest.getChallenging_index(seq+i);
			QuestData qd = cq.getQuestData();
			int progress = cq.getProgress(ud);
			if(nextcq == null && progress >= 0 && progress <= 100){
				nextcq = cq;
				addseq = i + 1;
			}
			if(qd.isAutodist()){
				if(progress < 0 || progress == 100){
					if(questitem != null){
						questitem.leaving();
					}
					startTalkPanel(cq.quest, "end");
					return;
				}
				hasDailyQuest = true;
			}
		}
		seq += addseq;

		// Only when no auto-distributed quest is in progress and talk flag 35 is at or below
		// today's server date count is a new daily quest started. The started quest is the first
		// auto-distributed entry in gs.quest, and seq is reset.
		int date2000 = ServerTime.getDateSince2000();
		if(!hasDailyQuest && ud.talkflags.getValue(35) <= date2000){
			GameSetting gs = GameSetting.getSetting();
			ArrayList dqlist = new ArrayList();
			for(int i = 0; i < gs.quest.length; i++){
				QuestData qd = gs.getQuest(i);
				if(qd == null) continue;
				if(qd.isAutodist()){
					dqlist.add(i);
				}
			}
			if(dqlist.size() > 0){
				int i = 0;
				int qid = (Integer)dqlist.get(i);
				startTalkPanel(qid, "start");
				seq = 0;
				return;
			}
		}


		if(nextcq == null)
			return;
		UserQuest.Challenging cq = nextcq;

		// If the same quest is already shown, nothing changes; otherwise the old card slides out
		// while the new one replaces it.
		if(questitem != null){
			if(cq.equals(questitem.ch))
				return;
			questitem.leaving();
		}
		// The new card sits at the "quest" component. It is raised 30 px in a matching room, and
		// 60 px in my room unless event info is hidden. It is inserted at the toppanel entry's
		// index in sp.
		questitem = new QuestItem(sp.con);
		Component cmp = sp.getTopPanel().findComponent("quest");
		questitem.p.set(cmp.p);
		if(sp instanceof MatchingRoomStagePanel){
			questitem.p.y -= 30;
		}
		if(sp instanceof MyRoomStagePanel
		&& !GameSetting.getSetting().hideeventinfo){
			questitem.p.y -= 60;
		}
		questitem.setQuest(cq);
		sp.insert(questitem, sp.findEntry("toppanel"));
	}
	
	@Override
	protected void finishContainerData() {
		super.finishContainerData();
		setEnabled(false);
		System.out.println("finishContainerData:");
	}

	/**
	 * Returns true at most once per 3 s of server time, arming the next window on success.
	 */
	private boolean checkNext(){
		long time = ServerTime.getTime();
		if(time < nextcheck) return false;
		nextcheck = time + 3000; //3sec
		return true;
	}

	/**
	 * Unconditionally sets the next allowed scan 2 s from now, even if an earlier time was already
	 * armed.
	 */
	private void extensionNext(){
		long time = ServerTime.getTime();
		nextcheck = time + 2000; //2sec
	}

	public void setShowType(int type){
		showtype = type;
	}


	/**
	 * Maps a progress value to an animation frame: -2 to 14, -1 to 13, 100 or more to 12, and 0 to
	 * frame 0. Any other value goes to i*0.01*10+1, so 45 gives 5.5 and 99 gives 10.9. The
	 * percentage text is written only in the 0..99 branches.
	 */
	static class QuestProgress{
		Container cnt;
		TextFigure rate;
		void setContainer(Container c){
			cnt = c;
			rate = (TextFigure)QuestPanel.findNamedFigure("rate", cnt);
		}
		void setRate(int i){
			if(i == -2){
				cnt.skipFrameTo(14);
			}else if(i == -1){
				cnt.skipFrameTo(13);
			}else if(i >= 100){
				cnt.skipFrameTo(12);
			}else{
				if(i == 0){
					rate.setText("0%");
					cnt.skipFrameTo(0);
				}else{
					rate.setText(i+"%");
					cnt.skipFrameTo(i*0.01f*10+1);
				}
			}
		}
	}

	/**
	 * Quest card built from the "e:listitem" panel. It holds a clone of the user data taken at
	 * creation, so its progress and the popup's figures reflect that snapshot.
	 */
	static private class QuestItem extends Container{
		StageConnector con;
		KWTStruct srt;
		UserData ud;
		UserQuest.Challenging ch;
		QuestData qd;
		NPCInfo npc;
		int basef;

		TextFigure questname;
		TextFigure presenter;
		QuestProgress progress;
		Container newmark;

		QuestInfo qi;

		QuestItem(StageConnector _con){
			con = _con;
			ud = (UserData)con.getUserData().clone();
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playerrecord.kwt");
			ContainerData mcd = srt.getLibrary().getPanel("e:listitem");
			setContainerData(mcd, srt.getLibrary());
			bnd.set(mcd.bnd);

			questname = (TextFigure)findNamedFigure("questname", this);
			presenter = (TextFigure)findNamedFigure("presenter", this);
			progress = new QuestProgress();
			progress.setContainer((Container)findNamedComponent("progress", this));
			newmark   = (Container)findNamedComponent("new", this);

			setCursor(KWTManager.getLibrary().getCursor("finger"));

			// Starts hidden; updateFrame shows it on the first frame where entry selection is
			// enabled.
			setVisible(false);
		}

		/**
		 * Type 15 quests use the rankup percentage when the rankup setting is on, or 0 when no
		 * rankup data exists. Other quests ask QuestData for progress. The "new" mark shows only
		 * when quest popups are enabled and the quest is unchecked.
		 */
		void setQuest(UserQuest.Challenging c){
			GameSetting set = GameSetting.getSetting();
			ch = c;
			qd = c.getQuestData();

			npc = set.getNPCInfo(qd.presenter);

			questname.setText(qd.name);
			questname.reduceStrWidth();
			presenter.setText(npc.name);

			if(qd.type == 15
			&& set.rankupquestsettingenabled){
				QuestData.RankupQuestData rd = set.getRankupQuest(ud);
				progress.setRate(rd!=null? rd.getPercentage(ud) : 0);
			}else{
				progress.setRate(c.getQuestData().getProgress(ud, c));
			}
			newmark.setVisible(GameSetting.getSetting().questpopupenabled
							   && !ch.checked);
		}

		/**
		 * ID 501 opens a QuestInfo popup animated from the mouse position to the screen centre. ID
		 * 506 plays sound 1002 and moves to frame basef+1, and 507 returns to basef. Every event
		 * is still passed to super.
		 */
		public boolean processMouseEvent(MouseEvent e){

			switch(e.getID()){
			case 501:{
				KWTManager m = getKWTManager();
				if(m == null) return super.processMouseEvent(e);
				qi = new QuestInfo(this);

				Vector2D v = LookAndFeel.getLAF().getSizeDimension();

				qi.setMotion(m.getMousePosition(null, new Vector2D()),
							 new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
				qi.show(m);

			}break;

			case 506:
				playSound(1002);
				skipFrameTo(basef+1);
				break;
			case 507:
				skipFrameTo(basef+0);
				break;
			}
			return super.processMouseEvent(e);
		}

		/**
		 * True only while the popup still has an entry; once it is closed this turns false even
		 * though qi is kept.
		 */
		public boolean dispInfo(){
			if(qi == null) return false;
			if(qi.getEntry()!=null) return true;

			// クエスト情報表示完了
			return false;
		}

		Vector2D base_p = new Vector2D();
		Vector2D add = new Vector2D();
		private int mode;
		private int step;

		/**
		 * Switches to mode 9, where add.x grows by step each frame. With step 1 the card covers
		 * 300 px after 24 frames (24*25/2 = 300). Mouse input is cut so a leaving card can't
		 * reopen the popup.
		 */
		public void leaving(){
			setMouseAccessible(false);
			if(qi != null)
				qi.end();
			step = 1;
			mode = 9;
		}
		/**
		 * Step 5 speeds the exit: 5*n(n+1)/2 first reaches 300 at n = 11.
		 */
		public void leaving2(){
			leaving();
			step = 5;
		}

		/**
		 * Visibility follows enableEnterSelect every frame. In mode 0, step 0 records the base and
		 * shifts the card 300 px right, and step 1 accelerates it left by 2 per frame. Because the
		 * check runs before the move, it overshoots past the base; step 2 then brakes by 7 per
		 * frame until it returns, snaps, and idles in mode 100. Mode 10 is a toss under gravity
		 * 0.25 that reorders the card at its apex and removes it 5 px below base.
		 */
		public void updateFrame(){
			super.updateFrame();
			boolean enableEnterSelect = true;
			if(con.getStagePanel() instanceof StagePanel){
				StagePanel sp = (StagePanel)con.getStagePanel();
				enableEnterSelect = sp.enableEnterSelect();
			}
			if(isVisible()){
				if(!enableEnterSelect)
					setVisible(false);
			}else{
				if(enableEnterSelect)
					setVisible(true);
			}

			switch(mode){
			case 0:
				switch(step){
				case 0:
					base_p.set(p.x, p.y);
					p.x += 300;
					setVisible(true);
					step = 1;
					break;
				case 1:
					add.x -= 2;
					if(p.x <= base_p.x)
						step = 2;
					break;
				case 2:
					add.x += 7;
					if(p.x >= base_p.x){
						p.x = base_p.x;
						add.x = 0;
						mode = 100;
					}
					break;
				}
				p.x += add.x;
				updateMatrix();
				break;
			case 9:
				add.x += step;
				p.x += add.x;
				if(p.x >= base_p.x+300){
					disappear();
					mode = 100;
				}
				updateMatrix();
				break;
			case 10:
				switch(step){
				case 0:{
					Container parent = getParent();
					parent.remove(this);
					parent.insert(this, 1);
					add.x = 3+KMath.rndf(2);
					add.y = -5+KMath.rndf(3);
					step = 1;
				}break;
				case 1: {
					boolean rise = add.y < 0;
					add.y += 0.25;
					if(rise && add.y >= 0){
						Container parent = getParent();
						parent.remove(this);
						parent.insert(this, 0);
					}
					if(p.y >= base_p.y+5){
						add.x = 0;
						add.y = 0;
						getParent().remove(this);
						mode = 100;
					}
				}break;
				}
				p.x += add.x;
				p.y += add.y;
				updateMatrix();
				break;
			}
		}
	}

	/**
	 * The popup uses "e:questinfo2" when the quest has presentview or is type 15, and
	 * "e:questinfo" otherwise. Progress is set in every branch.
	 */
	static private class QuestInfo extends AmpedPopupWindow{
		TextFigure questname;
		TextFigure presenter;
		TextFigure location;
		TextFigure remain;
		RichTextFigure desc;
		CharaPreviewPanel preview;
		QuestProgress progress;
		Container[] reqitem;
		Container c_ticket; // EventItemDropQuest
		ReqItemList reqitemlist;
		ReqItemList rewarditemlist;
		RichTextFigure rewardmsg;
		ScrollPane rewardscroll;

		QuestItem questitem;

		UserData ud;
		
		QuestInfo(QuestItem item){
			super(item.srt.getLibrary().getPanel(
				item.ch.getQuestData().presentview!=null
					|| item.ch.getQuestData().type==15?
					"e:questinfo2":"e:questinfo"),
				  item.srt.getLibrary());
			questitem = item;
			ud = questitem.ud;

			GameSetting set = GameSetting.getSetting();

			questname = (TextFigure)findNamedFigure("questname", this);
			presenter = (TextFigure)findNamedFigure("presenter", this);
			location  = (TextFigure)findNamedFigure("location",  this);
			remain    = (TextFigure)findNamedFigure("remain",    this);
			desc   = (RichTextFigure)findNamedFigure("desc",      this);
			preview  = (CharaPreviewPanel)findNamedComponent("preview",   this);
			progress = new QuestProgress();
			progress.setContainer((Container)findNamedComponent("progress", this));
			c_ticket = (Container)findNamedComponent("c_ticket", this);
			rewardmsg = (RichTextFigure)findNamedFigure("rewardmsg", this);
			rewardscroll = (ScrollPane)findNamedComponent("rewardscroll", this);

			QuestData qd = item.ch.getQuestData();
			questname.setText(qd.name);
			questname.reduceStrWidth();
			NPCInfo npc = set.getNPCInfo(qd.presenter);
			presenter.setText(npc.name);
			location.setText(qd.location);

			if(rewardmsg != null){
				rewardmsg.setText(qd.rewardtext);
			}
			if(rewardscroll != null){
				rewarditemlist = new ReqItemList(item.srt);
				rewardscroll.setContent(rewarditemlist);
				
				UserItems.Item items[];
				// With the rankup setting, type 15 quests with rankup data list the event present
				// for rd.eventid, and others list presentview if any. Without it, the next reward
				// rank plus 149 selects the present list, falling back to presentview when the
				// rank is -1. An offset of -2 overlaps items by 2 px.
				if(set.rankupquestsettingenabled){
					QuestData.RankupQuestData rd = set.getRankupQuest(ud);
					if(qd.type == 15 && rd!=null){
						items = set.getEventPresent(rd.eventid);
						for(int n = 0; n < items.length; n++){
							rewarditemlist.offset = -2;
							rewarditemlist.addRewardItem(items[n]);
						}
						progress.setRate(rd.getPercentage(ud));
					}else if(qd.presentview!=null){	// スペシャル報酬
						for(int i = 0; i < qd.presentview.length; i++){
							rewarditemlist.offset = -2;
							rewarditemlist.addRewardItem(qd.presentview[i]);
						}
						progress.setRate(item.ch.getQuestData().getProgress(ud, item.ch));
					}else{
						progress.setRate(item.ch.getQuestData().getProgress(ud, item.ch));
					}
				}else{
					int rewardrank = qd.getNextRewardRank(ud);
					if(rewardrank != -1){
						items = set.getEventPresent(rewardrank+149, 0);
						for(int n = 0; n < items.length; n++){
							rewarditemlist.offset = -2;
							rewarditemlist.addRewardItem(items[n]);
						}
					}else if(qd.presentview!=null){	// スペシャル報酬
						for(int i = 0; i < qd.presentview.length; i++){
							rewarditemlist.offset = -2;
							rewarditemlist.addRewardItem(qd.presentview[i]);
						}
					}
					progress.setRate(item.ch.getQuestData().getProgress(ud, item.ch));
				}
				rewarditemlist.revalidate();
			}else{
				progress.setRate(item.ch.getQuestData().getProgress(ud, item.ch));
			}

			// Deadline text: a 10-character eDay is split into characters 0-4, 4-6, 6-8 and 8-10
			// for the localized pattern. Otherwise term is used as given, then the no-limit text
			// when fail is 0. Otherwise limit/60 and limit%60 fill the pattern, so 125 gives 2 and
			// 5.
			long limit = item.ch.getTimeLiumit(qd.fail);
			String s;
			if(qd.sDay != null && qd.eDay != null
			&& qd.eDay.length() == 10){
				s = String.format(
						set.getLocalText("%s/%s/%s %s:00"),
						qd.eDay.substring(0, 4),
						qd.eDay.substring(4, 6),
						qd.eDay.substring(6, 8),
						qd.eDay.substring(8, 10)
					);
			}else if(qd.term != null){
				s = qd.term;
			}else if(qd.fail == 0){
				s = set.getLocalText("$menu.quest.label.timelimit.none.desc");
			}else{
				s = String.format(set.getLocalText("$menu.quest.label.timelimit.desc"),
								  (int)(limit / 60.0), (int)(limit % 60));
			}
			remain.setText(s);
			remain.reduceStrWidth();

			// The ticket block is shown only when event item 36 exists, is not private, and this
			// quest is an event-item-drop quest.
			if ( // EventItemDropQuest:
				isEnableBoostTicket() && QuestData.isEventItemDrop(item.ch.quest)){
				TextFigure desc = (TextFigure)findNamedFigure("desc", c_ticket);
				desc.reduceStrWidth();
				c_ticket.performMethod("show");
			}else{
				c_ticket.setVisible(false);
			}

			desc.setText(qd.desc);

			preview.setNPCID(qd.presenter);

			Container list = (Container)findNamedComponent("list", this);

			// Requirement args are normalized. Type 14 flattens the first element of every group
			// into one array, type 9 uses element 1, and others use arg as is.
			Object arg;
			if(qd.type == 14){
				ArrayList ar = new ArrayList();
				Object groups[][] = (Object[][])qd.arg;
				for(int i = 0; i < groups.length; i++){
					Object group[] = (Object[])groups[i][0];
					for(int j = 0; j < group.length; j++){
						ar.add(group[j]);
					}
				}
				arg = ar.toArray();
			}else if(qd.type == 9){
				arg = ((Object[])(qd.arg))[1];
			}else{
				arg = qd.arg;
			}

			int num = RaldelinUtil.argc(arg);

			{
				// Four or more args starting with an item use the scrollable list on frame 2.
				// Otherwise types 4, 7, 8, 9 and 14 fill up to three fixed slots on frame 1, and
				// other types switch to frame 0.
				if(num >= 4
				&& RaldelinUtil.argv(arg, 0) instanceof UserItems.Item){
					list.skipFrameTo(2);
					Container type2 = (Container)findNamedComponent("type2", list);

					ScrollPane scroll = (ScrollPane)findNamedComponent("scroll", type2);
					reqitemlist = new ReqItemList(item.srt);
					scroll.setContent(reqitemlist);

					for(int i = 0; i < num; i++){
						reqitemlist.offset = -2;
						UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
						reqitemlist.addReqItem(it, qd, ud);
					}
					reqitemlist.revalidate();
				}else{
					list.skipFrameTo(1);
					Container type1 = (Container)findNamedComponent("type1", list);
					reqitem = new Container[3];
					for(int i = 0; i < 3; i++){
						reqitem[i] = (Container)findNamedComponent("reqitem"+i, type1);
					}

					if(qd.type == 4 || qd.type == 7 || qd.type == 8||qd.type == 9){
						for(int i = 0; i < num; i++){
							ItemIconBoard2 b =
								(ItemIconBoard2)findNamedComponent("icon", reqitem[i]);
								UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
							b.showNumber(false);
							b.setItems(new UserItems.Item[]{
									new UserItems.Item(it.kind, it.id)
										});
							b.bnd.set(((Container)reqitem[i]).bnd);
							b.setBalloonHelp(true);
							b.setMouseAccessible(true);
							// Dated quests show no count. Counted items show owned/required and
							// switch to frame 1 once enough are owned; uncounted ones show 0/1 or
							// 1/1.
							if(qd.sDay != null && qd.eDay != null){
								reqitem[i].setText("num", "");
							}else{
								UserItems.Item ui = ud.items.getItem(it.kind, it.id);
								if(it.hasNumber()){
									reqitem[i].setText("num", (ui==null?0:(int)ui.num) +"/"+it.num);
									if(ui != null && ui.num >= it.num){
										reqitem[i].skipFrameTo(1);
									}
								}else{
									reqitem[i].setText("num", (ui==null?0:1) +"/1");
									if(ui != null){
										reqitem[i].skipFrameTo(1);
									}
								}
							}
						}
						// Slots beyond the argument count are hidden so only real requirements
						// appear.
						for(int i = num; i < 3; i++)
							reqitem[i].setVisible(false);
					}else if(qd.type == 14){
						for(int i = 0; i < num; i++){
							ItemIconBoard2 b =
								(ItemIconBoard2)findNamedComponent("icon", reqitem[i]);
								UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
							b.showNumber(false);
							b.setItems(new UserItems.Item[]{
									new UserItems.Item(it.kind, it.id)
										});
							b.bnd.set(((Container)reqitem[i]).bnd);
							b.setBalloonHelp(true);
							b.setMouseAccessible(true);
							if(qd.sDay != null && qd.eDay != null){
								reqitem[i].setText("num", "");
							}else{
								UserItems.Item ui = ud.items.getItem(it.kind, it.id);
								if(it.hasNumber()){
									reqitem[i].setText("num", (ui==null?0:(int)ui.num) +"/"+it.num);
									if(ui != null && ui.num >= it.num){
										reqitem[i].skipFrameTo(1);
									}
								}else{
									reqitem[i].setText("num", (ui==null?0:1) +"/1");
									if(ui != null){
										reqitem[i].skipFrameTo(1);
									}
								}
							}
						}
						for(int i = num; i < 3; i++)
							reqitem[i].setVisible(false);
					}else{
						list.skipFrameTo(0);
					}
				}
			 }
		}

		/**
		 * True when event item 36 is configured and not private.
		 */
		private boolean isEnableBoostTicket() {
			EventItem item = GameSetting.getSetting().getEventItem(36);
			if(item != null && !item.isPrivately()) return true;
			return false;
		}
	}

	/**
	 * Lays children left to right with curs as the running x. After each child, its width plus
	 * offset is added, so three 40 px items with offset -2 sit at x 0, 38 and 76, ending at 114.
	 * getPreferredSize reports curs as the width the scroll pane needs, and clear resets it.
	 */
	private static class ReqItemList extends Container{
		KWTStruct srt;
		int curs;
		int offset = 0;
		ReqItemList(KWTStruct _srt){
			srt = _srt;
		}
		public void clear(){
			super.clear();
			curs = 0;
		}
		public ReqItem addReqItem(UserItems.Item it, QuestData qd, UserData ud){
			ReqItem reqitem = new ReqItem(srt, it, qd, ud);
			reqitem.p.x = curs;
			reqitem.updateMatrix();
			add(reqitem);
			curs += reqitem.bnd.w + offset;
			return reqitem;
		}
		public RewardItem addRewardItem(UserItems.Item it){
			RewardItem rewarditem = new RewardItem(srt, it);
			rewarditem.p.x = curs;
			rewarditem.updateMatrix();
			add(rewarditem);
			curs += rewarditem.bnd.w + offset;
			return rewarditem;
		}
		public Vector2D getPreferredSize(Vector2D buf){
			buf.x = curs;
			buf.y = bnd.h;
			return buf;
		}
	}

	/**
	 * Requirement tile. The count stays blank for dated quests or a required number of 0, and
	 * otherwise follows the same owned/required and frame-1 rules as the fixed slots.
	 */
	private static class ReqItem extends Container{
		ReqItem(KWTStruct srt, UserItems.Item it, QuestData qd, UserData ud){
			ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			ItemIconBoard2 icon = (ItemIconBoard2)findNamedComponent("icon", this);
			icon.setItems(new UserItems.Item[]{new UserItems.Item(it.kind, it.id)});
			icon.showNumber(false);
			icon.setBalloonHelp(true);

			if(qd.sDay != null && qd.eDay != null){
				setText("num", "");
				return;
			}

			if(it.num == 0){
				setText("num", "");
				return;
			}

			UserItems.Item ui = ud.items.getItem(it.kind, it.id);
			if(it.hasNumber()){
				setText("num", (ui==null?0:(int)ui.num)+"/"+it.num);
				if(ui != null && ui.num >= it.num){
					skipFrameTo(1);
				}
			}else{
				setText("num", (ui==null?0:1) +"/1");
				if(ui != null){
					skipFrameTo(1);
				}
			}
		}
	}

	/**
	 * Reward tile built from the same "e:reqitem" panel. It shows the reward item itself with its
	 * number drawn by the icon, so the count text is left blank.
	 */
	public static class RewardItem extends Container{
		RewardItem(KWTStruct srt, UserItems.Item it){
			ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			ItemIconBoard2 icon = (ItemIconBoard2)findNamedComponent("icon", this);
			icon.setItems(new UserItems.Item[]{it});
			icon.showNumber(true);
			icon.setBalloonHelp(true);
			setText("num", "");
		}
	}
}
