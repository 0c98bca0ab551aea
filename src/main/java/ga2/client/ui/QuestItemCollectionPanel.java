/*
 * Shows a scrolling list of quest item-collection rows and lets the player pick an item and a
 * count to hand in. The constructor loads the layout, then setData adds a quest header row and
 * item rows for each quest id into ItemList, which stacks the rows vertically. A press on a row
 * opens ChooseItemKindPanel for multi-item quests or ItemGiveNumPanel for single-item ones. The
 * chooser can in turn open the count popup or refill the one already open. Results travel through
 * static fields such as selected, giveitem, selectQuestid, selecttradetype, tradesetnum and
 * normalitem, which getTradeParam packs into an int array.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserTalkFlags;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class QuestItemCollectionPanel extends Container {
	/**
	 * Popup kinds: ONE or MANY tells whether the quest or trade set lists exactly one QuestItem.
	 * ITEMANDSCORE is used for quest types 8 and 14, which also show a score.
	 */
	private static final int POPUP_ONE_ITEMONLY=0;
	private static final int POPUP_MANY_ITEMONLY=1;
	private static final int POPUP_ONE_ITEMANDSCORE=2;
	private static final int POPUP_MANY_ITEMANDSCORE=3;
	Container close;
	ScrollPane scroll;
	/**
	 * These statics are shared with the nested popups. The constructor replaces itemlist and
	 * manager and resets selected and giveitem, so building a new panel discards the previous
	 * selection.
	 */
	static ItemList itemlist;
	KWTStruct srt;
	static KWTManager manager;
	int[] questid;
	/**
	 * Outcome of the panel: 0 at first and after cancel, 1 after OK in the count popup, -1 after
	 * the close button.
	 */
	static int selected=0;

	/**
	 * Receives the talk-flag id of the row last pressed.
	 */
	int flagid=-1;
	static int selectQuestid;
	static UserItems.Item giveitem;
	static UserItems.Item normalitem;
	static ItemGiveNumPanel ign;
	static int popuptype;
	/**
	 * Index into a type-14 quest's trade-set array. It is set when a row is pressed, or when the
	 * chooser receives a trade type other than -1.
	 */
	public static int selecttradetype =0;
	/**
	 * Number of items or trade sets chosen in the count popup; -1 after cancel.
	 */
	public static int tradesetnum=0;
	public int fixeditemsflag=0;
	public boolean usedfixeditems=false;

	static boolean collecttrade;
	public QuestItemCollectionPanel(int[] qid,KWTManager m){
		this(qid, m, 0);
	}
	public QuestItemCollectionPanel(int[] qid,KWTManager m, int fixeditems){
		selected=0;
		LookAndFeel laf=LookAndFeel.getLAF();
		srt=laf.getKWTStruct("kwtdocs/dlg/questitemlist2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		manager=m;
		// giveitem must exist before any popup opens, because ItemGiveNumPanel copies into it with
		// set instead of replacing it.
		giveitem=new UserItems.Item();
		scroll=(ScrollPane)findNamedComponent("scroll",this);
		itemlist=new ItemList();
		scroll.setContent(itemlist);
		questid=qid;
		fixeditemsflag = fixeditems;
		setData();
	}

	protected void finishContainerData(){
		close=(Container)findNamedComponent("close",this);
		close.addActionListener(this);
	}

	/**
	 * クエストアイテムがあったらリストに登録する
	 */
	public void setData(){
		GameSetting set = GameSetting.getSetting();
		for (int i = 0; i < questid.length; i++) {
			QuestData quest = set.getQuest(questid[i]);
			if(quest!=null){
				// Header rows advance curs by their height minus 2 and item rows by their height
				// plus 2. For example, a 30-high header at curs 0 puts the next row at 28.
				itemlist.offset=-2;
				itemlist.addQuest(quest);
				itemlist.offset=2;
				// Trade quests (type 14) get one row per trade set plus a leading row with trade
				// type -1. Since j starts at 0, the first call passes -1, so 3 sets produce rows
				// -1, 0, 1 and 2.
				if(quest.type==14){
					for(int j=0;j<((Object[][]) quest.arg).length+1;j++){
						itemlist.addItem(quest,j-1);
					}
				}else{
					itemlist.addItem(quest);
				}
			}
		}
		// Relayout runs after all rows exist, so the scroll pane sees the final height reported by
		// getPreferredSize.
		itemlist.revalidate();
	}

	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		// Only the close button is handled here; OK and cancel belong to ItemGiveNumPanel.
		if(src==close){
			selected=-1;
		}
	}

	public UserItems.Item getGiveItem(){
		return giveitem;
	}

	/**
	 * Reads trade set selecttradetype of quest selectQuestid and finds giveitem's position among
	 * its QuestItems. That entry goes into normalitem, whose num is the per-set quantity. If
	 * nothing matches, i ends at the entry count and normalitem keeps its old value. The result is
	 * {quest id, trade type, item index, set count, 0, 0, 0}.
	 */
	public static int[] getTradeParam(){
		GameSetting set = GameSetting.getSetting();
		QuestData qd = set.getQuest(selectQuestid);
		Object arg=((Object[][])qd.arg)[selecttradetype][0];
		QuestData.QuestItem qi;
		int i=0;
		for(i=0;i<RaldelinUtil.argc(arg);i++){
			qi=(QuestData.QuestItem)RaldelinUtil.argv(arg,i);
			if(giveitem.kind==qi.kind&&giveitem.id==qi.id){
				normalitem=qi;
				break;
			}
		}
		int[] ret={selectQuestid,selecttradetype,i,tradesetnum,0,0,0};
		return ret;
	}

	/**
	 * The panel never ends on an event; close() ends the parent when that parent is an
	 * AmpedDialog.
	 */
	protected boolean checkEnd(Event e) {
		return false;
	}

	void close() {
		Component p=getParent();
		if(p instanceof AmpedDialog){
			((AmpedDialog)p).end();
		}
	}

	/**
	 * Vertical stack of rows. curs is the y where the next row goes, and it is also the content
	 * height reported to the scroll pane.
	 */
	class ItemList extends Container{
		int curs;
		int offset=0;

		/**
		 * curs is reset as well, so rows added after clearing start again at the top.
		 */
		public void clear(){
			super.clear();
			curs=0;
		}
		public Quest addQuest(QuestData quest){
			Quest m = new Quest(quest);
			m.p.y=curs;
			m.updateMatrix();
			add(m);
			curs+=m.bnd.h+offset;
			return m;
		}
		private Item addItem(QuestData quest){
			return addItem(quest,0);
		}
		/**
		 * A negative _tradetype (the type-14 summary row) skips setPopupType. That leaves num at
		 * 0, leaves the static popuptype as the previous row set it, and leaves qi null.
		 */
		private Item addItem(QuestData quest,int _tradetype){
			Item m;
			int num=0;
			if(_tradetype>=0){
				num=setPopupType(quest, _tradetype);
			}
			UserTalkFlags flag=GetAmped2.getAmped2().getUserData().talkflags;
			QuestData.QuestItem qi = null;
			if(quest.type==14){
				if(_tradetype>=0){
					Object arg=((Object[][])quest.arg)[_tradetype][0];
					qi=(QuestData.QuestItem)RaldelinUtil.argv(arg,0);
				}
			} else {
				qi=(QuestData.QuestItem)RaldelinUtil.argv(quest.arg,0);
			}
			int val=0;
			// The shown count comes from the item's talk flag when it has one. Otherwise it comes
			// from the user item parameter keyed by this quest's challenge key, and it stays 0
			// when the quest is not being challenged.
			if(qi != null && qi.flagid!=-1){
				val= flag.getValue(qi.flagid);
			} else {
				int questKey = getQuestKey(quest.getID());
				if(questKey != -1){
					UserItems userItems = GetAmped2.getAmped2().getUserItems();
					val = userItems.getParamValue(questKey);
				}
			}
			// Item reads the static popuptype in its constructor, so setPopupType has to run
			// before this line.
			m = new Item(qi, quest.getID(), val, _tradetype);
			m.questItemNum=num;
			m.p.y=curs;
			m.updateMatrix();
			add(m);
			curs+=m.bnd.h+offset;
			return m;
		}
		/**
		 * popuptype is a single static field, so after setData it holds the value from the last
		 * row added; each row keeps its own copy for its mouse handlers.
		 */
		public int setPopupType(QuestData quest, int _tradetype) {
			// Only QuestItem entries are counted. For type 14 they are taken from the chosen trade
			// set's first element.
			Object arg;
			int num=0;
			if(quest.type==14){
				arg=((Object[][])quest.arg)[_tradetype][0];
				for(int j=0;j<RaldelinUtil.argc(arg);j++){
					if(RaldelinUtil.argv(arg,j) instanceof QuestData.QuestItem)
						num++;
				}
			} else {
				for(int j=0;j<RaldelinUtil.argc(quest.arg);j++){
					if(RaldelinUtil.argv(quest.arg,j) instanceof QuestData.QuestItem)
						num++;
				}
			}
			// A count of exactly 1 gives a ONE kind, while 0 or 2 and above give a MANY kind. For
			// example, type 8 with 3 items gives POPUP_MANY_ITEMANDSCORE.
			switch(quest.type){
			case 8:
			case 14:
				if(num==1){
					popuptype=POPUP_ONE_ITEMANDSCORE;
				} else {
					popuptype=POPUP_MANY_ITEMANDSCORE;
				}
				break;
			default:
				if(num==1){
					popuptype=POPUP_ONE_ITEMONLY;
				} else {
					popuptype=POPUP_MANY_ITEMONLY;
				}
				break;
			}

			return num;
		}
		/**
		 * The height is curs: the bottom of the last row plus its offset.
		 */
		public Vector2D getPreferredSize(Vector2D buf){
			buf.x=bnd.w;
			buf.y=curs;
			return buf;
		}

	}

	public class Quest extends Container{
		 Quest(QuestData quest){
			// Header row built from the library panel "e:quest", with the quest name shrunk to
			// fit.
			ContainerData cd=srt.getLibrary().getPanel("e:quest");
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			TextFigure _name=(TextFigure)findNamedFigure("name",this);
			_name.setText(quest.name);
			_name.reduceStrWidth();
		}
	}

	/**
	 * クエストIDから鍵番号を検索
	 */
	int getQuestKey(int _questid) {
		// Returns the key of the first challenging entry whose quest equals the id, or -1 when the
		// quest is not being challenged.
		ArrayList challenging = GetAmped2.getAmped2().getUserData().quest.challenging;
		for (int i = 0; i < challenging.size(); i++) {
			if(((UserQuest.Challenging)challenging.get(i)).quest == _questid){
				return ((UserQuest.Challenging)challenging.get(i)).key;
			}
		}
		return -1;
	}

	/**
	 * One collection row, holding an icon, the player's count, the target, the total for everyone
	 * and, for trade quests, a reward-rank label. It also keeps the context it needs when pressed.
	 */
	public class Item extends Container{
		ItemIconBoard2 icon;
		TextFigure collectNum;//現在の収集数
		TextFigure targetNum;//目標の収集数
		TextFigure totalNum;//全員合計の収集数
		TextFigure need;
		TextFigure every;//全部
		TextFigure self;//自分
		TextFigure trade_rank;
		int flagid=-1;
		int questid;
		int tradetype=0;
		public int questItemNum;
		/**
		 * Copy of the static popuptype taken at construction, so presses use this row's kind
		 * instead of the last row built.
		 */
		int rowpopuptype;

		Item(QuestData.QuestItem qi, int qid, int val, int ttype){
			if(qi != null){
				flagid=qi.flagid;
			}
			questid=qid;
			tradetype=ttype;
			ContainerData cd=srt.getLibrary().getPanel("e:item");
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			icon=(ItemIconBoard2)findNamedComponent("icon",this);
			collectNum=(TextFigure)findNamedFigure("collect_num",this);
			targetNum=(TextFigure)findNamedFigure("target_num",this);
			totalNum=(TextFigure)findNamedFigure("total_num",this);
			need=(TextFigure)findNamedFigure("text_need",this);
			every=(TextFigure)findNamedFigure("text_everybody",this);
			self=(TextFigure)findNamedFigure("text_yourself",this);
			trade_rank=(TextFigure)findNamedFigure("trade_rank",this);

			// Keys for quest-specific labels. When getLocalText returns the key unchanged, the
			// generic key is used instead.
			String txt_needkey = "$quest" + questid + ".itemcollect.label.target";
			String txt_everykey = "$quest" + questid + ".itemcollect.label.total";
			String txt_selfkey = "$quest" + questid + ".itemcollect.label.collect";

			GameSetting set = GameSetting.getSetting();

			String txt_need = set.getLocalText(txt_needkey);
			if (txt_need.equals(txt_needkey))
				txt_need = set.getLocalText("$quest.itemcollect.label.target");
			need.setText(txt_need);

			String txt_every = set.getLocalText(txt_everykey);
			if (txt_every.equals(txt_everykey))
				txt_every = set.getLocalText("$quest.itemcollect.label.total");
			every.setText(txt_every);

			String txt_self = set.getLocalText(txt_selfkey);
			if (txt_self.equals(txt_selfkey))
				txt_self = set.getLocalText("$quest.itemcollect.label.collect");
			self.setText(txt_self);

			if(set.getQuest(qid).type == 14){
				// Trade-set indices start at 0, so set 0 shows rank 1.
				trade_rank.setText(set.getLocalText("$quest.tradecollect.reward",new Integer(tradetype+1)));
				trade_rank.reduceStrWidth();
			}
			icon.setCapacity(1,1);
			int hasNum = 0;
			if(qi != null){
				hasNum = GetAmped2.getAmped2().getUserItems().
				hasItems(qi.kind,qi.id);
			}
			// A result of -1 from hasItems is treated as none held.
			if (hasNum == -1)
				hasNum = 0;
			rowpopuptype=popuptype;
			switch(popuptype){
			// Multi-item rows show a fixed placeholder icon without count or balloon, plus a
			// finger cursor. The real item is chosen later in ChooseItemKindPanel.
			case POPUP_MANY_ITEMONLY:
			case POPUP_MANY_ITEMANDSCORE:
				icon.setItems(new UserItems.Item[]{new UserItems.Item((byte)10,33,1,0,0L,0)});
				icon.setBalloonHelp(false);
				icon.showNumber(false);
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				break;
			case POPUP_ONE_ITEMONLY:
			case POPUP_ONE_ITEMANDSCORE:
			default:
				// Single-item rows show the actual quest item with the player's count. When qi is
				// null, as in the summary row, the icon is left empty.
				if(qi != null){
					icon.setItems(new UserItems.Item[]{new UserItems.Item(qi.kind,qi.id,hasNum,0,0L,0)});
					icon.setBalloonHelp(true);
				}
				break;
			}
			collectNum.setText(val+"");

			// An empty need label blanks the target. Otherwise the target is qi.targetNum, falling
			// back to the quest's ordernum when that is 0 or qi is null.
			if(need.getText().equals("")){
				targetNum.setText("");
			} else {
				int targetnum = 0;
				if (qi != null)
					targetnum = qi.targetNum;
				if (targetnum == 0)
					targetnum = set.getQuest(qid).ordernum;
				targetNum.setText(targetnum+"");
			}
			int questKey = getQuestKey(questid);//このクエストの鍵取得
			int v = -1;
			if(questKey != -1){
				v = getCollaboQuestValue(questKey);
			}

			// Negative values, from a missing key or a failed command, are shown as 0.
			totalNum.setText((v < 0 ? 0 : v)+"");
			// For type 14, trade-set rows hide the counters and keep the icon and rank. The
			// summary row (-1) keeps the counters but is disabled, with no icon, rank or cursor.
			if(set.getQuest(qid).type == 14){
				if(tradetype != -1){
					collectNum.setVisible(false);
					targetNum.setVisible(false);
					totalNum.setVisible(false);
					need.setVisible(false);
					every.setVisible(false);
					self.setVisible(false);
				} else {
					setEnabled(false);
					icon.setVisible(false);
					trade_rank.setVisible(false);
					setCursor(null);
				}
			}
		}

		/**
		 * Sends the client command "get_cquestvalue" with the quest key. Returns -1 when there is
		 * no client instance or the call throws, including a ClassCastException if the result is
		 * not an Integer.
		 */
		public int getCollaboQuestValue(int questKey) {
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2 == null)return -1;
			try{
				return ((Integer)ga2.command("get_cquestvalue", new Object[]{new Integer(questKey)})).intValue();
			}catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		protected boolean processMouseEvent(MouseEvent e){
			Object src=e.getSource();
			switch(e.getID()){
			case 501:
				// Copies this row's kind back into the shared popuptype, because both popups read
				// that static field.
				popuptype=rowpopuptype;
				switch(popuptype){
				case POPUP_MANY_ITEMONLY:
				case POPUP_MANY_ITEMANDSCORE:
					{
						// Publishes the row's context into the statics before the chooser opens.
						// popup=true makes a pick in the chooser open ItemGiveNumPanel.
						QuestItemCollectionPanel.this.flagid=flagid;
						selectQuestid=questid;
						selecttradetype=tradetype;
						ChooseItemKindPanel cik=
							new ChooseItemKindPanel(manager, questid, true, questItemNum);
							Vector2D pos=LookAndFeel.getLAF().getSizeDimension();
						((ChooseItemKindPanel)cik).p.setPosition(
							pos.x*0.5f,pos.y*0.5f);
						cik.show(getKWTManager());

					}
					break;
				case POPUP_ONE_ITEMONLY:
				case POPUP_ONE_ITEMANDSCORE:
				default:
					 {
						UserItems.Item item=null;
						// The count popup opens only for a press on the icon over an item the
						// player holds (num above 0).
						if(src==icon){
							item=icon.getMouseOveredItem();
						}
						 if(item!=null&&item.num>0){
							QuestItemCollectionPanel.this.flagid=flagid;
							selectQuestid=questid;
							selecttradetype=tradetype;
							ign=new ItemGiveNumPanel(item,manager, questid);
							ign.questItemNum=questItemNum;
							Vector2D v=LookAndFeel.getLAF().getSizeDimension();
							((ItemGiveNumPanel)ign).p.setPosition(
								v.x*0.5f,v.y*0.5f);
								ign.show(getKWTManager());
						 }
					}
				}
				break;
			case 506:
				// For multi-item rows only, events 506 and 507 move the row's frame to 1.0 and
				// 0.0.
				switch(rowpopuptype){
				case POPUP_MANY_ITEMONLY:
				case POPUP_MANY_ITEMANDSCORE:
					skipFrameTo(1.0f);
					break;
				}
				break;
			case 507:
				switch(rowpopuptype){
				case POPUP_MANY_ITEMONLY:
				case POPUP_MANY_ITEMANDSCORE:
					skipFrameTo(0.0f);
					break;
				}
				break;
			}
			return super.processMouseEvent(e);
		}
	}

	/**
	 * Count popup where the player picks how many items, or for trade quests how many sets, of
	 * giveitem to hand in.
	 */
	static class ItemGiveNumPanel extends AmpedPopupWindow {
			NumberCounter num;
			Container ok,cancel;
			ItemIconBoard2 icon;
			TextFigure name;
			TextFigure point;
			long incTime,decTime;
			int jumpCheck=0;
			int questItemNum;
			int _qid;
			public ItemGiveNumPanel(UserItems.Item _item, KWTManager m, int qid){
				super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/giveitempopup2.kwt"));

				// num, ok, cancel, icon and name are assigned in finishContainerData, which has
				// run by the time this constructor body uses them.
				_qid=qid;
				Container contitem=(Container)findNamedComponent("item",this);
				// collecttrade is static, so the most recently built count popup decides trade
				// mode for every reader of the field.
				collecttrade=(GameSetting.getSetting().getQuest(_qid).
					type==14);
				UserData ud = GetAmped2.getAmped2().getUserData();
				UserItems.Item item = ud.items.getItem(_item.kind, _item.id);
				// Copies _item into the shared giveitem in place, so getGiveItem sees this choice.
				giveitem.set(_item);
				int hasNum = item == null ? 0 : (int)item.num;
				if(collecttrade){
					// Sets normalitem to the matching trade-set entry, which must happen before
					// the maximum is divided by normalitem.num.
					getTradeParam();
				}
				// For trades the maximum counts whole sets: holding 7 with 3 per set gives 2.
				num.setMaxNum(collecttrade ? hasNum/normalitem.num : hasNum);
				num.setMinNum(0);
				num.setValue(1);
				ok.setEnabled(num.val>0);
				if(collecttrade){
					// The trade icon shows the total for the chosen sets, for example 3 per set ×
					// 1 = 3. Otherwise it shows everything held.
					icon.setItems(new UserItems.Item[]{new UserItems.Item(giveitem.kind,giveitem.id,normalitem.num*num.val,0,0L,0)});
				} else {
					icon.setItems(new UserItems.Item[]{new UserItems.Item(giveitem.kind,giveitem.id,hasNum,0,0L,0)});
				}
				icon.setBalloonHelp(true);
				// Score kinds switch the item area to frame 1.0 and its type2 layout, which has
				// the point field. Item-only kinds use type1 and leave point null.
				switch(popuptype){
				case POPUP_ONE_ITEMANDSCORE:
				case POPUP_MANY_ITEMANDSCORE:
					{
						contitem.skipFrameTo(1.0f);
						Container type = (Container)findNamedComponent("type2",contitem);
						name=(TextFigure)findNamedFigure("itemname",type);
						point = (TextFigure)findNamedFigure("point",type);
						point.setText(getScore()+"");
					}
					break;
				case POPUP_ONE_ITEMONLY:
				case POPUP_MANY_ITEMONLY:
				default:
					{
						contitem.skipFrameTo(0.0f);
						Container type = (Container)findNamedComponent("type1",contitem);
						name=(TextFigure)findNamedFigure("itemname",type);
					}
					break;
				}
				if(collecttrade){
					TextFigure title=(TextFigure)findNamedFigure("title",this);
					title.setText("$tradelist.label.numselect");
					title.reduceStrWidth();
				}
				name.setText(_item.getAmpedItem().getName());
				name.reduceStrWidth();
				Vector2D v=LookAndFeel.getLAF().getSizeDimension();
				// Animates from screen centre to a spot 60 higher, clipped to the screen size.
				Vector2D v0 = new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f));
				setMotion(v0,clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)-60f),v));
			}
			/**
			 * Focuses the number text and seeds it with the current value, so typing edits that
			 * value directly.
			 */
			public void start(){
				num.getTextArea().requestFocus();
				num.getTextArea().setDefStr(num.val+"");
				num.getTextArea().setCursorIndex(1);
				super.start();
			}
			protected void finishContainerData(){
				Container _c=(Container)findNamedComponent("num",this);
				if(_c!=null){
					num=new NumberCounter();
					num.setContainer(_c,0);
					num.inc.addActionListener(this);
					num.dec.addActionListener(this);
				}
				ok=(Container)findNamedComponent("ok",this);
				ok.addActionListener(this);
				cancel=(Container)findNamedComponent("cancel",this);
				cancel.addActionListener(this);
				icon=(ItemIconBoard2)findNamedComponent("icon",this);
				name=(TextFigure)findNamedFigure("name",this);
			}
			public void updateFrame(){
				// Handles changes the counter reports itself, such as typed input. It refreshes OK
				// and, for score kinds, the trade icon and points.
				if(num!=null&&num.getUpdated()){
								ok.setEnabled(num.val>0);
					if(popuptype==POPUP_ONE_ITEMANDSCORE||
					   popuptype==POPUP_MANY_ITEMANDSCORE){
						if(collecttrade) {
							tradesetnum = num.val;
							icon.setItems(new UserItems.Item[]{
									new UserItems.Item(giveitem.kind, giveitem.id,
																		 normalitem.num*tradesetnum,0,0L,0)});
						}
						point.setText(getScore()+"");
					}
				}
				super.updateFrame();
			}
			protected boolean processMouseEvent (MouseEvent e) {
				Object src=e.getSource();
				switch (e.getID()) {
					case 501:
					{
						// Lets multi-item quests switch the item. This chooser gets popup=false,
						// so it refills this panel through the static ign instead of opening
						// another one.
						if(src==icon&&(popuptype==POPUP_MANY_ITEMONLY||
													 popuptype==POPUP_MANY_ITEMANDSCORE)){
							ChooseItemKindPanel cik =
								new ChooseItemKindPanel(manager, _qid, false, questItemNum);
					Vector2D pos=LookAndFeel.getLAF().getSizeDimension();
					((ChooseItemKindPanel)cik).p.setPosition(
						pos.x*0.5f,pos.y*0.5f);
							cik.show(getKWTManager());
						}
					}
					break;
				default:
					break;
				}
				return false;
			}

			public void actionPerformed(ActionEvent e){
				Object src=e.getSource();

				if(src==ok){
					if(collecttrade) {
						tradesetnum = num.val;
						// giveitem.num is the total item count, so 2 sets of 3 gives 6. The
						// product is cast to short.
						giveitem.num = (short)(tradesetnum*normalitem.num);
					} else {
						tradesetnum = num.val;
						giveitem.num = (short)tradesetnum;
					}
					selected=1; //ボタン押したときの選択
					// After OK, the list stops taking presses.
					itemlist.setEnabled(false);
				}else if(src==cancel){
					tradesetnum = -1;
					selected=0;
					// Cancel discards the chosen item by replacing giveitem, and marks tradesetnum
					// as -1.
					giveitem=new UserItems.Item();
				}else{
					e.consume();
					// The remaining sources are the counter's inc and dec buttons; each keeps the
					// icon, OK state and points in step with the new value.
					if(src==num.inc){
						num.incValue();
						if(collecttrade){
							tradesetnum = num.val;
							icon.setItems(new UserItems.Item[]{
								new UserItems.Item(giveitem.kind,giveitem.id,normalitem.num*tradesetnum,0,0L,0)});
						}
						ok.setEnabled(num.val>0);
						if(popuptype==POPUP_ONE_ITEMANDSCORE||
							popuptype==POPUP_MANY_ITEMANDSCORE){
							point.setText(getScore()+"");
						}

					}else if(src==num.dec){
						num.decValue();
						if(collecttrade){
							tradesetnum = num.val;
							icon.setItems(new UserItems.Item[]{
								new UserItems.Item(giveitem.kind,giveitem.id,normalitem.num*tradesetnum,0,0L,0)});
						}
						ok.setEnabled(num.val>0);
						if(popuptype==POPUP_ONE_ITEMANDSCORE||
						   popuptype==POPUP_MANY_ITEMANDSCORE){
							point.setText(getScore()+"");
						}
					}
				}
			}

			/**
			 * Only quest types 8 and 14 score. The count is passed twice, along with the selected
			 * trade set; other types give 0.
			 */
			public int getScore(){
				int score=0;
				GameSetting set = GameSetting.getSetting();
				QuestData quest = set.getQuest(_qid);
				if(quest.type==8||
					 quest.type==14){
					score=quest.convertScore(giveitem.kind,giveitem.id,num.val,
																	 selecttradetype,num.val);
				}
				return score;
			}
			/**
			 * The popup ends only on an action from OK or cancel, and only while
			 * getActionComponent() is non-null.
			 */
			protected boolean checkEnd(Event e){
				if(e instanceof ActionEvent&&getActionComponent()!=null){
					Object src=e.getSource();
					if(src!=ok&&src!=cancel)return false;
					return true;
				}
				return false;
			}
		}
	/**
	 * Grid of a quest's or trade set's item kinds with the player's counts. Picking a held item
	 * makes it giveitem and either opens a count popup or refills the open one.
	 */
	static class ChooseItemKindPanel extends AmpedPopupWindow {
		ItemIconBoard2 icon;
		UserItems.Item[] items;
		Figure fback;
		int _qid;
		boolean makepopup = false;
		boolean closePopup = false;
		int questItemNum;
		boolean ranking;

		public ChooseItemKindPanel(KWTManager m,int qid,boolean popup, int _questItemNum){
			// ttype -1 leaves selecttradetype as the row set it, and rank false allows picking.
			this(m,qid,popup,_questItemNum,-1,false);
		}
		public ChooseItemKindPanel(KWTManager m,int qid,boolean popup, int _questItemNum, int ttype, boolean rank) {
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/chooseitempopup.kwt"));

			questItemNum=_questItemNum;
			items=new UserItems.Item[questItemNum];
			_qid=qid;
			makepopup=popup;
			if(ttype!=-1){
				selecttradetype=ttype;
			}
			ranking=rank;
			Vector2D v=LookAndFeel.getLAF().getSizeDimension();
			Vector2D v0 = new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f));
			setMotion(v0,clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)-60f),v));
			// Uses five columns, or eight above 50 items. capx is the smaller of the count and the
			// column number, and capy rounds rows up. For example, 12 items give capx 5 and capy
			// 12/5+1 = 3. 10 items give 10/5+1 = 3, minus 1 because 10%5 is 0, so 2.
			int maxx=5,capx,capy;
			if(questItemNum>50){
				maxx=8;
			}
			if(questItemNum>=maxx){
				capx=maxx;
			} else {
				capx=questItemNum%maxx;
			}
			capy=questItemNum/maxx+1;
			if((questItemNum%maxx)==0)
				capy--;
			icon = (ItemIconBoard2)findNamedComponent("itemlist",this);
			fback = (Figure)findNamedFigure("backpanel",this);
			// The wide layout resizes the popup to 340 and recentres it. The back panel height is
			// 50 plus 40 per row.
			if(maxx==8){
				fback.setRect(0,0,344,50+40*capy);
				bnd.x=-170;
				bnd.w=340;
			} else {
				fback.setRect(0,0,224,50+40*capy);
			}
			// The popup grows by 40 for each row past the first and is centred vertically on its
			// origin.
			bnd.h+=40*(capy-1);
			bnd.y=bnd.h/2*-1.0f;
			// The icon board is 40 per cell plus 7, centred horizontally and placed 33 from the
			// top.
			icon.setCapacity(capx,capy);
			((ItemIconBoard2)icon).bnd.w=capx*40+7;
			((ItemIconBoard2)icon).bnd.h=capy*40+7;
			((ItemIconBoard2)icon).p.x=(int)((bnd.w-((ItemIconBoard2)icon).bnd.w)/2);
			((ItemIconBoard2)icon).p.y=33;
			icon.updateMatrix();
			int alreadygive=-1;
			GameSetting set = GameSetting.getSetting();
			QuestData qd = set.getQuest(qid);
			QuestData.QuestItem qi;
			// The first questItemNum entries are read as QuestItems, taken from the selected trade
			// set for type 14. Held counts of -1 become 0.
			for(int i=0;i<questItemNum;i++){

				if(qd.type==14){
					Object arg=((Object[][])qd.arg)[selecttradetype][0];
					qi=(QuestData.QuestItem)RaldelinUtil.argv(arg,i);
				} else {
				 qi=(QuestData.QuestItem)RaldelinUtil.argv(qd.arg,i);
				}
				items[i]=new UserItems.Item(qi.kind,qi.id);
				int num=GetAmped2.getAmped2().getUserData().items.hasItems(qi.kind,qi.id);
				if(num==-1)
					num=0;
				items[i].num=(short)num;
				// The item already chosen is marked on the board with state 3.
				if(giveitem!=null &&
					 items[i].kind==giveitem.kind && items[i].id==giveitem.id)
					alreadygive=i;
			}
			icon.setItems(items);
			if(alreadygive!=-1)
				icon.setState(alreadygive,3);
			icon.setBalloonHelp(true);
			// Ranking mode swaps the description text, and presses are then ignored.
			if(ranking){
				TextFigure desc=(TextFigure)findNamedFigure("desc",this);
				desc.setText("$itemcollect.chooseitem.title");
			}
		}
		protected boolean processMouseEvent(MouseEvent e) {
			Object src=e.getSource();
			switch (e.getID()) {
			case 501:
				if(ranking){
					break;
				}
				UserItems.Item item=null;
				if(src==icon){
					item=icon.getMouseOveredItem();
				}
				if(item!=null&&item.num>0){
					// Pressing the item already chosen keeps the chooser open. A different held
					// item becomes giveitem, as a clone, and closes the chooser.
					if(item.kind==giveitem.kind&&item.id==giveitem.id){
						closePopup=false;
					} else {
						giveitem = item.clone();
						closePopup=true;
						if(makepopup){
							ign=new ItemGiveNumPanel(item, manager, _qid);
							ign.questItemNum=questItemNum;
							Vector2D v=LookAndFeel.getLAF().getSizeDimension();
							((ItemGiveNumPanel)ign).p.setPosition(
								v.x*0.5f,v.y*0.5f);
							ign.show(getKWTManager());
						} else {
							// Refills the open count popup for the new item, whose num is the
							// player's holding from the board. getTradeParam updates normalitem
							// before the maximum set count is worked out.
							int hasNum = giveitem==null ? 0 : (int)giveitem.num;
							((ItemGiveNumPanel)ign).icon.setItems(new UserItems.Item[]{new UserItems.Item(
							giveitem.kind,giveitem.id,hasNum,0,0L,0)});
							((ItemGiveNumPanel)ign).icon.setBalloonHelp(true);
							((ItemGiveNumPanel)ign).name.setText(giveitem.getAmpedItem().getName());
							((ItemGiveNumPanel)ign).name.reduceStrWidth();
							if(collecttrade){
								getTradeParam();
							}
							((ItemGiveNumPanel)ign).num.setMaxNum(collecttrade ? hasNum/normalitem.num : hasNum);
							((ItemGiveNumPanel)ign).num.setValue(1);
							((ItemGiveNumPanel)ign).ok.setEnabled(((ItemGiveNumPanel)ign).num.val>0);
							// point is null in item-only popups, so the score is refreshed only
							// when the field exists.
							if(((ItemGiveNumPanel)ign).point!=null){
								((ItemGiveNumPanel)ign).point.setText(((ItemGiveNumPanel)ign).getScore()+"");
							}
						}
					}
				} else {
					closePopup=false;
				}
				break;
			}
			return super.processMouseEvent(e);
		}

		/**
		 * Closes after a new item is picked, or on mouse event 16385.
		 */
		protected boolean checkEnd(Event e) {
			if(closePopup)return true;
			if(e instanceof MouseEvent){
				if((((MouseEvent)e).getID()==16385))
					return true;
				return false;
			}
			return false;
		}
	}
}
