/*
 * Builds a three-level quest ranking browser from KWT layouts. The outer container lists the quest
 * events of one type, and clicking an event opens a QuestListPanel with each quest's items or team
 * quest keys. Clicking an item opens a RankingDialog that pages through cached ranking rows and
 * fills in player names. Every panel is built from the library of the shared srt struct. The qlp
 * field holds the open quest list panel: its close button is disabled while a ranking dialog is
 * open and re-enabled when that dialog closes. Collaboration quest keys, values and end days come
 * from string commands sent to the GetAmped2 instance.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.RankingCache;
import ga2.data.GuildInfo;
import ga2.data.QuestData;
import ga2.data.QuestEventData;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRecords;
import ga2.data.UserTalkFlags;
import ga2.data.net.TotalRanking;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerProfile;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class QuestRankingDialog extends Container {
	/**
	 * The quest list panel most recently opened from an event row; RankingDialog and Item toggle
	 * its close button, so it must be set before an Item is clicked.
	 */
	QuestListPanel qlp;
	Container close;
	ScrollPane scroll;
	ItemList eventlist;
	/**
	 * Layout struct whose library supplies the panels for events, quests, items, quest lists and
	 * rankings in every inner class.
	 */
	KWTStruct srt;

	/**
	 * Events of the requested type from game settings; null entries are skipped when filling the
	 * list.
	 */
	QuestEventData[] eventdatalist;
	/**
	 * The type number selects both the localized title key suffix and the event list from
	 * settings.
	 */
	public QuestRankingDialog(int type) {
		LookAndFeel laf = LookAndFeel.getLAF();
		srt = laf.getKWTStruct("kwtdocs/dlg/questranking2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		scroll = (ScrollPane)findNamedComponent("scroll", this);
		((TextFigure)findNamedFigure("title", this))
			.setText(GameSetting.getSetting().getLocalText("$quest.ranking.event.list.title" + type));

		eventlist = new ItemList();
		scroll.setContent(eventlist);

		eventdatalist = GameSetting.getSetting().getQuestEventList(type);
		setData();
	}

	protected void finishContainerData() {
		(close = (Container)findNamedComponent("close", this)).addActionListener(this);
	}
	
	/**
	 * Offset 2 leaves a two-pixel gap below each event row; events rejected by addEvent add
	 * nothing.
	 */
	public void setData() {
		for(int i=0; i<eventdatalist.length; i++) {
			if(eventdatalist[i] != null) {
				eventlist.offset = 2;
				eventlist.addEvent(eventdatalist[i]);
			}
		}
		eventlist.revalidate();
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src == close) close();
	}
	/**
	 * Ends the hosting dialog only when the parent is an AmpedDialog; otherwise nothing happens.
	 */
	void close() {
		Component p = getParent();
		if(p instanceof AmpedDialog) ((AmpedDialog)p).end();
	}
	/**
	 * Called with false when a quest list opens over this dialog and with true when that list
	 * closes, so only one close button is usable at a time.
	 */
	void setShowState(boolean b) {
		close.setEnabled(b);
		scroll.setVisible(b);
	}
	/**
	 * Returns -1 when there is no client instance or the command throws.
	 */
	public int getCollaboQuestKey(int questID) {
		GetAmped2	ga2 = GetAmped2.getAmped2();
		if(ga2 == null) return -1;
		int questKey = -1;
		try {
			questKey = ((Integer)ga2.command("get_cquestkey", new Object[] { new Integer(questID) })).intValue();
		} catch(Exception ex) { ex.printStackTrace(); }
		return questKey;
	}
	/**
	 * Returns -1 on a missing client or any failure, which keeps the key below any non-negative
	 * target in addItem.
	 */
	public int getCollaboQuestValue(int questKey) {
		GetAmped2	ga2 = GetAmped2.getAmped2();
		if(ga2 == null) return -1;
		try {
			return ((Integer)ga2.command("get_cquestvalue", new Object[] { new Integer(questKey) })).intValue();
		} catch(Exception ex) { ex.printStackTrace(); }
		return -1;
	}
	/**
	 * True when the collaboration value for the key has reached the quest's ordernum; for example
	 * a value of 120 against an ordernum of 100 passes, and a value of 99 does not.
	 */
	boolean addItem(int qid, int qkey, QuestData quest) {
		int v = getCollaboQuestValue(qkey);
		int targetnum = GameSetting.getSetting().getQuest(qid).ordernum;
		if(v < targetnum) return false;
		return true;
	}
	/**
	 * The result is null if the command throws; callers treat null or empty as no team keys.
	 */
	int[] getQuestKeylist(int qid) {
		GetAmped2 ga2 = GetAmped2.getAmped2();
		int[] qkeylist = null;
		try {
			qkeylist = (int[])ga2.command("get_cquestkeylist", new Object[] { new Integer(qid) });
		} catch(Exception ex) { ex.printStackTrace(); }
		return qkeylist;
	}
	/**
	 * Stacks event rows vertically; curs is the next free y and becomes the preferred height
	 * reported to the scroll pane.
	 */
	class ItemList extends Container {
		int	curs;
		int offset = 0;
		boolean collecttrade;
		
		public void clear() {
			super.clear();
			curs = 0;
		}

		/**
		 * Returns null, adding nothing, when a team or trade quest of the event has no qualifying
		 * key.
		 */
		public Event addEvent(QuestEventData eqd) {
			GameSetting set = GameSetting.getSetting();

			boolean add = true;
			// Quests missing from settings are ignored, so an event whose quests are all unknown
			// is still listed.
			for(int i=0; i < eqd.qid.length; i++) {
				QuestData quest = set.getQuest(eqd.qid[i]);
				if(quest == null) continue;
				collecttrade = (quest.type == 14);
				// Types 8 and 14 are the team and trade kinds that need a quest key; other types
				// never block the event.
				if(quest.type == 8
						|| collecttrade) { //trade
					// the event is listed only if some quest key has reached the target
					int[] qkeylist = QuestRankingDialog.this.getQuestKeylist(eqd.qid[i]);
					// A null or empty key list rejects the whole event at once.
					if(qkeylist == null || qkeylist.length <= 0) {
						add = false;
						break;
					}
					else if(add == true) {
						add = false;
						for(int n=0; n < qkeylist.length; n++)
							if(QuestRankingDialog.this.addItem(eqd.qid[i], qkeylist[n], quest) == true){
								add = true;
								break;
							}

						if(add == false) break;
					}
				}
			}
			if(add == false) return null;

			Event m = new Event(eqd);
			// The row is placed at the current cursor, and the cursor then moves by the row height
			// plus the current offset.
			m.p.x = 2; m.p.y = curs; m.updateMatrix();

			add(m);
			curs += m.bnd.h + offset;
			return m;
		}

		/**
		 * The width stays at the list's own width; the height is the summed row heights and gaps.
		 */
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = (float) bnd.w;
			buf.y = (float) curs;
			return buf;
		}
	}

	/**
	 * Row for one quest event whose height grows with the number of wrapped description lines.
	 */
	public class Event extends Container {
		TextFigure name, period;
		RichTextFigure desc;
		QuestEventData eqd;
		Container back;
		/**
		 * The description is wrapped to a width of 367 before its lines are counted, so the height
		 * and background frame follow the text.
		 */
		Event(QuestEventData _eqd) {
			eqd = _eqd;
			ContainerData cd  = srt.getLibrary().getPanel("e:event");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);

			name = (TextFigure)findNamedFigure("name", this);
			period = (TextFigure)findNamedFigure("period", this);
			desc = (RichTextFigure)findNamedFigure("desc", this);

			back = (Container)findNamedComponent("back", this);

			name.setText(eqd.name);
			name.reduceStrWidth();
			period.setText(eqd.getPeriod());
			desc.setRect(0, 0, 367, 0);
			desc.setText(eqd.desc);

			// The background has two frames per line count: the even frame is normal and the next
			// odd frame is the highlighted one used on event 506.
			back.skipFrameTo((getDescLines()+1)*2);

			// Each line adds 12 pixels; for example two lines give add 36, a height of 74 and the
			// period label at y 61.
			int add = 12 * (getDescLines()+1);
			cd.bnd.h = 38 + add;

			((Container)findNamedComponent("l_period", this)).setPosition(107, 25 + add);

			bnd.set(cd.bnd);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
		}

		/**
		 * Event 501 hides this dialog's controls and opens the quest list for this event; events
		 * 506 and 507 switch the background between its highlighted and normal frames.
		 */
		protected boolean processMouseEvent(MouseEvent e) {
			e.getSource();
			switch(e.getID()) {
			case 501:
				setShowState(false);
				qlp = new QuestListPanel(eqd);
				AmpedDialog.showAmpedDialog(qlp, 0, 30, getKWTManager());
				break;
			case 506:
				back.skipFrameTo((getDescLines()+1)*2+1);
				break;
			case 507:
				back.skipFrameTo((getDescLines()+1)*2);
				break;
			}
			return super.processMouseEvent(e);
		}
		/**
		 * Zero when the description figure is absent.
		 */
		public int getDescLines() {
			return (desc==null) ? 0 : desc.getLines();
		}
	}

	/**
	 * Header row for a quest; with a count other than -1 the name gets a localized times prefix.
	 */
	public class Quest extends Container {
		TextFigure name;
		Quest(QuestData quest) {
			this(-1, quest);
		}
		Quest(int num, QuestData quest) {
			ContainerData cd = srt.getLibrary().getPanel("e:quest");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);

			String s = "";
			if(num != -1 ) s += GameSetting.getSetting().getLocalText("$quest.ranking.label.times", new Integer(num));
			s += quest.name;

			name = (TextFigure)findNamedFigure("name", this);
			name.setText(s);
			name.reduceStrWidth();
		}
	}

	/**
	 * Row for one collectible item or one team or trade quest key, showing collected, target and
	 * total counts or a trade reward label.
	 */
	public class Item extends Container {
		ItemIconBoard2 icon;
		TextFigure collectNum, targetNum, totalNum;
		TextFigure collectText, targetText, totalText;
		TextFigure trade_rank;
		/**
		 * Talk flag id copied from the quest item; stays -1 when no item is given.
		 */
		int _flagid = -1;
		int _questid;
		int questkey = -1;
		int times = -1;
		String startday;
		QuestData.QuestItem qitem;
		boolean collecttrade;
		/**
		 * For trade quests, -1 gives a disabled row with the counts, and 0 or more gives the row
		 * for reward index tradetype.
		 */
		int tradetype = 0; //Reward index

		Item(int qid, String _startday, int val, int _questkey, int _times) {
			this((QuestData.QuestItem) null, qid, _startday, val, _questkey, _times, 0);
		}
		Item(int qid, String _startday, int val, int _questkey, int _times, int ttype) {
			this((QuestData.QuestItem) null, qid, _startday, val, _questkey, _times, ttype);
		}
		Item(QuestData.QuestItem qi, int qid, String _startday, int val, int _questkey) {
			this(qi, qid, _startday, val, _questkey, -1, 0);
		}
		Item(QuestData.QuestItem qi, int qid, String _startday, int val, int _questkey, int ttype) {
			this(qi, qid, _startday, val, _questkey, -1, ttype);
		}
		/**
		 * All the other constructors delegate here; when no item is given, times and tradetype
		 * default to -1 and 0 as chosen by the caller.
		 */
		Item(QuestData.QuestItem qi, int qid, String _startday, int val, int _questkey, int _times, int ttype) {
			qitem = qi;
			if(qi != null) {
				_flagid = qi.flagid;
			}
			_questid  = qid;
			tradetype = ttype;
			startday = _startday;
			questkey = _questkey;
			times = _times;

			ContainerData cd = srt.getLibrary().getPanel("e:item");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);

			icon = (ItemIconBoard2)findNamedComponent("icon", this);
			collectNum = (TextFigure)findNamedFigure("collect_num", this);
			targetNum = (TextFigure)findNamedFigure("target_num", this);
			totalNum = (TextFigure)findNamedFigure("total_num", this);
			collectText = (TextFigure)findNamedFigure("collect_text", this);
			targetText = (TextFigure)findNamedFigure("target_text", this);
			totalText = (TextFigure)findNamedFigure("total_text", this);
			trade_rank = (TextFigure)findNamedFigure("trade_rank", this);

			// A single 45-pixel icon cell.
			int iconnum = 1;
			icon.setCapacity(iconnum, 1);
			icon.bnd.w = 45 * iconnum;
			icon.bnd.h = 45 * iconnum;

			GetAmped2 ga2 = GetAmped2.getAmped2();
			QuestData quest = GameSetting.getSetting().getQuest(qid);
			collecttrade = (quest.type == 14);
			// Team and trade rows show one fixed item icon without balloon help; other rows show
			// the quest item itself, so qi must be non-null for them.
			if(quest != null && quest.type == 8) {
				icon.setItems(new UserItems.Item[] { new UserItems.Item((byte) 10, 33, 1, 0, 0L, 0) });
				icon.setBalloonHelp(false);
			}
			else if(quest != null && collecttrade) {
				icon.setItems(new UserItems.Item[] { new UserItems.Item((byte) 10, 33, 1, 0, 0L, 0) });
				icon.setBalloonHelp(false);
			}
			else {
				icon.setItems(new UserItems.Item[] { new UserItems.Item(qi.kind, qi.id, 1, 0, 0L, 0) });
				icon.setBalloonHelp(true);
			}

			icon.showNumber(false);

			// When a quest key is given, the user's own parameter value for that key replaces the
			// passed value.
			if(questkey != -1) {
				val = ga2.getUserItems().getParamValue(questkey);
			}
			collectNum.setText(""+val);

			// A negative result, including the -1 failure value, is shown as 0.
			int v = QuestRankingDialog.this.getCollaboQuestValue(getQuestKey());
			totalNum.setText(""+((v<0) ? 0 : v));

			// Each label first tries a quest-specific key; getLocalText returning the key
			// unchanged means no such text, and the generic key is used instead.
			String txt_needkey = "$quest" + _questid + ".itemcollect.label.target";
			String txt_everykey = "$quest" + _questid + ".itemcollect.label.total";
			String txt_selfkey  = "$quest" + _questid + ".itemcollect.label.collect";
			GameSetting set = GameSetting.getSetting();

			String txt_need = set.getLocalText(txt_needkey);
			if(txt_need.equals(txt_needkey)) txt_need = set.getLocalText("$quest.itemcollect.label.target");
			targetText.setText(txt_need);
			targetText.reduceStrWidth();

			String txt_every = set.getLocalText(txt_everykey);
			if(txt_every.equals(txt_everykey)	) txt_every = set.getLocalText("$quest.itemcollect.label.total");
			totalText.setText(txt_every);
			totalText.reduceStrWidth();

			String txt_self = set.getLocalText(txt_selfkey);
			if(txt_self.equals(txt_selfkey)) txt_self = set.getLocalText("$quest.itemcollect.label.collect");
			collectText.setText(txt_self);
			collectText.reduceStrWidth();

			// Reward labels are numbered from 1, so tradetype 0 is shown as reward 1.
			if(collecttrade) {
				trade_rank.setText(set.getLocalText("$quest.tradecollect.reward",new Integer(tradetype+1)));
				trade_rank.reduceStrWidth();
			}

			// An empty target label blanks the target number; otherwise the target comes from the
			// item, or from the quest's ordernum when there is no item.
			if(targetText.getText().equals("")) targetNum.setText("");
			else {
				int targetnum = 0;
				if(qi != null) targetnum = qi.targetNum;
				else {
					targetnum = GameSetting.getSetting().getQuest(qid).ordernum;
				}
				targetNum.setText("" + targetnum);
			}
			setCursor(KWTManager.getLibrary().getCursor("finger"));

			// On trade rows with a reward index, all count figures are hidden and only the icon
			// and reward label stay.
			if(set.getQuest(qid).type == 14) {
				if(tradetype != -1) {
					collectNum.setVisible(false);
					targetNum.setVisible(false);
					totalNum.setVisible(false);
					
					collectText.setVisible(false);
					targetText.setVisible(false);
					totalText.setVisible(false);
				}
				else { //display: None
					// The -1 trade row keeps its counts but is disabled and has no icon, label or
					// cursor.
					setEnabled(false);
					icon.setVisible(false);
					trade_rank.setVisible(false);
					setCursor(null);
				}
			}
		}
		/**
		 * Without an explicit key, the key is the quest id joined with characters 2 to 7 of
		 * startday; for example id 7 and a startday whose slice is "123456" give 7123456. startday
		 * must then have at least eight characters.
		 */
		public int getQuestKey() {
			if(questkey != -1) return questkey;
			return Integer.parseInt(""+_questid+startday.substring(2,8));
		}
		/**
		 * Event 501 disables the quest list's close button and opens the ranking dialog for this
		 * row; events 506 and 507 switch the row's frame between 1 and 0.
		 */
		protected boolean processMouseEvent(MouseEvent e) {
			e.getSource();
			switch(e.getID()) {
			case 501:
				qlp.close.setEnabled(false);
				RankingDialog rd = new RankingDialog(this);
				AmpedDialog.showAmpedDialog(rd, 0, 30, getKWTManager());
				break;
			case 506:
				skipFrameTo(1.0F);
				break;
			case 507:
				skipFrameTo(0.0F);
				break;
			}
			return super.processMouseEvent(e);
		}
	}

	/**
	 * Second-level panel: the event's title row above a scrolling list of quest headers and their
	 * items.
	 */
	class QuestListPanel extends Container {
		Container close;
		ScrollPane scroll;
		QuestListTitle title;
		ItemList questlist;
		boolean collecttrade;

		/**
		 * The title is built before the layout is computed, because the scroll and close positions
		 * depend on its description lines.
		 */
		public QuestListPanel(QuestEventData _eqd) {
			ContainerData cd = srt.getLibrary().getPanel("e:questlist");
			setContainerData(cd, srt.getLibrary());

			title = new QuestListTitle(_eqd);
			title.p.y += 10;
			add(title);

			(close = (Container)findNamedComponent("close", this)).addActionListener(this);
			scroll = (ScrollPane)findNamedComponent("scroll", this);

			questlist = new ItemList();
			scroll.setContent(questlist);

			// For example, with the title at y 15 and two description lines, 38+15+36+15 = 104 for
			// the scroll top.
			int add = 38 + (int)title.p.y + (title.getDescLines()+1)*12;
			add += 15;
			scroll.setPosition(10, add);

			// The panel is at least 405 high; with add 104, 200+104 = 304 is raised to 405, and
			// close sits 45 above the bottom at 360.
			int y = 200 + add < 405 ? 405 : 200 + add;
			close.setPosition(150, y - 45);
			cd.bnd.h = y;

			bnd.set(cd.bnd);
			setData();
		}
		protected void finishContainerData() {
		}

		/**
		 * Team and trade quests list one block per qualifying key; other quests list their
		 * personal items, and team quests with a null key list add nothing.
		 */
		public void setData() {
			for(int i=0; i < title.eqd.qid.length; i++) {
				int qid = title.eqd.qid[i];
				QuestData quest = GameSetting.getSetting().getQuest(qid);
				if(quest == null) continue;
				collecttrade = (quest.type == 14);
				if(quest.type == 8 || collecttrade) {
					int[] qkeylist = QuestRankingDialog.this.getQuestKeylist(qid);
					if(qkeylist != null)
						updateList(qid, quest, qkeylist);
				}
				else updateList(qid, quest);
			}
			questlist.revalidate();
		}
		/**
		 * Personal quest: one header, then one row per quest item in the quest arguments, with the
		 * user's talk flag value as the collected count.
		 */
		void updateList(int qid, QuestData quest) {
			//Personal
			GetAmped2	ga2 = GetAmped2.getAmped2();
			UserTalkFlags flag = ga2.getUserData().talkflags;

			// A -2 offset pulls the next row up two pixels against the header; the offset is reset
			// to 2 for the item rows.
			questlist.offset = -2;

			questlist.addQuest(quest);

			questlist.offset = 2;
			int num = RaldelinUtil.argc(quest.arg);
			for(int j=0; j<num; j++) {
				if(RaldelinUtil.argv(quest.arg, j) instanceof QuestData.QuestItem) {
					QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(quest.arg, j);
					// The event's startday is preferred; otherwise the first period entry supplies
					// the date used to derive the quest key.
					String period = (title.eqd.startday != null) ? title.eqd.startday : title.eqd.period[0];
					questlist.addItem(qi, qid, period, flag.getValue(qi.flagid));
				}
			}
		}
		/**
		 * Team or trade quest: one numbered header and its rows for each key that reaches the
		 * target, walking keys from last to first.
		 */
		void updateList(int qid, QuestData quest, int[] qkeylist) {
			//Team
			GetAmped2	ga2 = GetAmped2.getAmped2();
			UserItems.ParamTalkFlags paramflag = ga2.getUserItems().getParamValue();
			// Qualifying keys are counted first so that headers count down; with three qualifying
			// keys the last key gets 3, then 2, then 1.
			int num = 0;
			for(int j=qkeylist.length-1; j>=0; j--) {
				if(QuestRankingDialog.this.addItem(qid, qkeylist[j], quest) == true) {
					num++;
				}
			}
			for(int j=qkeylist.length-1; j>=0; j--) {
				if(QuestRankingDialog.this.addItem(qid, qkeylist[j], quest) == true) {
					int val = 0;
					if(paramflag != null) val=paramflag.getValue(qkeylist[j]);

					questlist.offset = -2;
					questlist.addQuest(num, quest);

					questlist.offset = 2;
					// A trade quest adds arg length + 1 rows with tradetype from -1 upward: the
					// disabled count row, then one row per reward entry.
					if(collecttrade) {
						for(int n=0; n < ((Object[][])quest.arg).length+1; n++) {
							questlist.addItem(qid, null, val, qkeylist[j], n-1);
						}
					}
					else questlist.addItem(qid, null, val, qkeylist[j]);

					num--;
				}
			}
		}
		/**
		 * Closing restores the outer dialog's controls before ending this panel's dialog.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == close) {
				setShowState(true);
				close();
			}
		}
		void close() {
			Component p = getParent();
			if(p instanceof AmpedDialog) ((AmpedDialog)p).end();
		}

		/**
		 * Title row reusing the event layout without cursor or background, and it ignores all
		 * mouse events.
		 */
		class QuestListTitle extends Event {
			QuestListTitle(QuestEventData _eqd) {
				super(_eqd);
				setCursor(null);
				back.setVisible(false);
				setPosition(20,5);
			}
			protected boolean processMouseEvent(MouseEvent e) { return false; }
		}

		/**
		 * Same stacking scheme as the outer list, and it also records the last header count in
		 * times for rows created without an item.
		 */
		class ItemList extends Container {
			int	curs;
			int offset = 0;
			int times = -1;
			public void clear() {
				super.clear();
				curs = 0;
			}

			public Quest addQuest(QuestData quest) {
				return addQuest(-1, quest);
			}
			/**
			 * Only numbered headers update times; unnumbered headers leave the previous value.
			 */
			public Quest addQuest(int num, QuestData quest) {
				Quest m;
				if(num != -1) {
					times = num;
					m = new Quest(num, quest);
				}
				else m = new Quest(quest);
				m.p.x = 2; m.p.y = curs; m.updateMatrix();
				m.name.reduceStrWidth();

				add(m);
				curs += m.bnd.h + offset;
				return m;
			}
			/**
			 * Personal item rows use no quest key (-1) and reward index 0.
			 */
			public Item addItem(QuestData.QuestItem qi, int qid, String startday, int val) {
				return addItem(qi, qid, startday, val, -1, 0);
			}
			public Item addItem(int qid, String startday, int val, int questkey) { return addItem(null, qid, startday, val, questkey, 0); }
			public Item addItem(int qid, String startday, int val, int questkey, int ttype) { return addItem(null, qid, startday, val, questkey, ttype); }
			/**
			 * On trade quests the reward index is passed on; otherwise the constructors without it
			 * are used, so the index is 0.
			 */
			public Item addItem(QuestData.QuestItem qi, int qid, String startday, int val, int questkey, int ttype) {
				Item m;
				if(QuestListPanel.this.collecttrade) {
					if(qi != null) m = new Item(qi, qid, startday, val, questkey, ttype);
					else m = new Item(qid, startday, val, questkey, times, ttype);
				}
				else {
					if(qi != null) m = new Item(qi, qid, startday, val, questkey);
					else m = new Item(qid, startday, val, questkey, times);
				}

				// A quest-specific help text is used if present, otherwise the generic ranking
				// help.
				String s = GameSetting.getSetting().getLocalText("$quest.ranking.help.quest" + qid);
				if(s.equals("$quest.ranking.help.quest" + qid))
					s = GameSetting.getSetting().getLocalText("$quest.ranking.help.quest");
				m.setHelpValue(s);

				m.p.x = 2; m.p.y = curs; m.updateMatrix();
				add(m);
				curs += m.bnd.h + offset;
				return m;
			}
			public Vector2D getPreferredSize(Vector2D buf) {
				buf.x = (float) bnd.w;
				buf.y = (float) curs;
				return buf;
			}
		}
	}
	/**
	 * Third-level dialog: quest header, the clicked item's title row, and ten ranking rows paged
	 * over the cached ranking for the item's key.
	 */
	class RankingDialog extends Container {
		Container close;
		PageSelect2 page;
		RankingItem[] item;
		Object[] ranks;
		boolean collecttrade;

		/**
		 * The header count comes from the item's times, and the period label appears only for
		 * quest ids 75 or 76 when times is above 0.
		 */
		public RankingDialog(Item _item) {
			ContainerData cd = srt.getLibrary().getPanel("e:questranking");
			setContainerData(cd, srt.getLibrary());

			GameSetting set = GameSetting.getSetting();
			QuestData quest = set.getQuest(_item._questid);
			Quest q = new Quest(_item.times, quest);
			q.skipFrameTo(2);
			q.p.x = 20;
			add(q);

			Container l_period = (Container)findNamedComponent("l_period", this);
			l_period.setVisible(
				(_item._questid == 75 || _item._questid == 76) && _item.times > 0);

			if(l_period.isVisible()) {
				TextFigure period = (TextFigure)findNamedFigure("period", l_period);
				period.setText(getPeriod(_item.questkey));
			}

			ItemTitle it = new ItemTitle(_item);
			it.setPosition(0, 30);
			it.p.x = 20;
			add(it);

			bnd.set(cd.bnd);
			(close = (Container)findNamedComponent("close", this)).addActionListener(this);
			(page = (PageSelect2)findNamedComponent("page", this)).addActionListener(this);
			// The layout must contain containers r0 to r9, one for each row on a page.
			item = new RankingItem[10];
			for(int l=0; l < 10; l++) {
				item[l] = new RankingItem();
				item[l].setContainer((Container)findNamedComponent("r"+l, this));
			}
			String key = "$quest.ranking.label.num";

			// Team and trade quests label the score column as points; others label it as a count.
			collecttrade = (quest.type == 14);
			if(quest.type == 8 || collecttrade)
				key = "$quest.ranking.label.point";
			((TextFigure)findNamedFigure("num", this)).setText(set.getLocalText(key));
			setRanking(_item.getQuestKey());
		}
		/**
		 * The last six digits of the key are the start, and the end comes from the end-day command
		 * if it is positive. Each six-character value becomes "20" plus its digit pairs joined by
		 * slashes, for example "abcdef" becomes "20ab/cd/ef"; any other length leaves that side
		 * empty.
		 */
		public String getPeriod(int questkey) {
			String s = "" + questkey;
			String[] qkey = new String[] { s.substring(s.length()-6), "" };
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2 != null) {
				try {
					int key = ((Integer)ga2.command("get_cquestendday", new Object[] { new Integer(questkey) })).intValue();
					if(key > 0 ) qkey[1] = "" + key;
				} catch(Exception ex) { ex.printStackTrace(); }
			}

			String start = "";
			String end = "";
			if(qkey[0].length() == 6)
				start = "20"+qkey[0].substring(0,2)+"/"+qkey[0].substring(2,4)+"/"+qkey[0].substring(4,6);
			if(qkey[1].length() == 6)
				end = "20"+qkey[1].substring(0,2)+"/"+qkey[1].substring(2,4)+"/"+qkey[1].substring(4,6);

			return String.format(GameSetting.getSetting().getLocalText("$quest.ranking.event.list.period"), start, end);
		}
		/**
		 * Returns null when there is no client or the cache lookup throws, which leaves the rows
		 * as built.
		 */
		public Object[] getQuestRanking(int questKey) {
	        GetAmped2 ga2 = GetAmped2.getAmped2();
	        if(ga2 == null) return null;
	        try {
	            RankingCache cache = ga2.getRankincCache();
				return cache.getQuestRanking(questKey);
	        } catch(Exception ex) { ex.printStackTrace(); }
			return null;
		}
		public void setRanking(int questKey) {
			setRanks(getQuestRanking(questKey));
		}

		/**
		 * Ten rows per page with at least one page; for example 23 ranks give (23+9)/10 = 3 pages,
		 * and the selector is hidden when there is only one page or no data.
		 */
		void setRanks(Object[] o) {
			ranks = o;

			page.setPageNum(ranks==null ? 1 : Math.max(1, (ranks.length+9)/10));
			page.setVisible(ranks==null ? false : page.getPageNum() > 1);
			setPage(0);
		}
		void setPage(int p) {
			if(ranks == null) return;

			int[] luid = new int[10];
			// Rows past the end of the data are cleared; for example page 2 of 23 ranks fills rows
			// 0 to 2 with indices 20 to 22 and empties rows 3 to 9, whose uid becomes 0.
			for(int l=0; l < 10; l++) {
				int i = p * 10 + l;
				item[l].set(i >= ranks.length ? null : ranks[i]);
				luid[l] = item[l].uid;
			}
			setUsers(luid);
		}
		/**
		 * Assumes the parent is an AmpedDialog.
		 */
		void close() { ((AmpedDialog)getParent()).end(); }
		/**
		 * Closing re-enables the quest list's close button that Item disabled when this dialog
		 * opened.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == close) {
				qlp.close.setEnabled(true);
				close();
			}
			else if(src == page) setPage(page.getCurrentPage());
		}

		/**
		 * Copy of the clicked item shown in the ranking header; its icon can open a list of
		 * possible items.
		 */
		class ItemTitle extends Item {
			boolean showQuestitempanel = false;

			/**
			 * The collected value is the user's talk flag value for the original item's flag id.
			 */
			ItemTitle(Item _item) {
				super(_item.qitem, _item._questid, _item.startday,
					GetAmped2.getAmped2().getUserData().talkflags.getValue(_item._flagid), 
							_item.questkey, _item.tradetype);
				skipFrameTo(2);
				setCursor(null);

				// The item list popup is enabled when the quest has more than one quest item or is
				// a trade quest.
				QuestData quest = GameSetting.getSetting().getQuest(_item._questid);
				int num = 0;
				for(int j=0; quest != null && j<RaldelinUtil.argc(quest.arg); j++) {
					if(RaldelinUtil.argv(quest.arg, j) instanceof QuestData.QuestItem) {
						num++;
					}
					if(num > 1) {
						showQuestitempanel = true;
						break;
					}
				}

				if(showQuestitempanel == false && collecttrade) {
					showQuestitempanel = true;
				}
			}
			/**
			 * Only event 501 on the icon reacts, and it always returns false without passing the
			 * event to the superclass.
			 */
			protected boolean processMouseEvent(MouseEvent e) {
				Object src = e.getSource();
				switch(e.getID()) {
				case 501:
					if(showQuestitempanel && src == icon) {
						if(collecttrade) { //Trade
							int num = 0;
							QuestData quest = GameSetting.getSetting().getQuest(_questid); //Item reward list
							// The item count is taken from the first element of this item's reward
							// entry in the quest arguments.
							Object arg = ((Object[][])quest.arg)[tradetype][0];
							for(int j=0; j<RaldelinUtil.argc(arg); j++) {
								if(RaldelinUtil.argv(arg, j) instanceof QuestData.QuestItem) {
									num++;
								}
							}
							//Reward list pop-up
							QuestItemCollectionPanel.ChooseItemKindPanel cik =
								new QuestItemCollectionPanel.ChooseItemKindPanel(
									getKWTManager(), _questid, true, num, tradetype, true);
							Vector2D pos = LookAndFeel.getLAF().getSizeDimension();
							cik.p.setPosition(pos.x * 0.5F, pos.y * 0.5F);
							cik.show(getKWTManager());
						}
						else { //Collection List pop-up
							QuestItemPanel qip = new QuestItemPanel(getKWTManager(), _questid);
							Vector2D pos = LookAndFeel.getLAF().getSizeDimension();
							qip.p.setPosition(pos.x * 0.5F, pos.y * 0.5F);
							qip.show(getKWTManager());
						}
					}
					break;
				}
				return false;
			}
		}
		/**
		 * Popup showing every quest item of a quest in a grid of at most five columns.
		 */
		class QuestItemPanel extends AmpedPopupWindow {
			ItemIconBoard2 icon;
			UserItems.Item[] items;
			Figure fback;
			TextFigure desc;
			int _qid;

			public QuestItemPanel(KWTManager m, int qid) {
				super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/chooseitempopup.kwt"));
				QuestData quest = GameSetting.getSetting().getQuest(qid);
				int num = 0;
				for(int j=0; j<RaldelinUtil.argc(quest.arg); j++) {
					if(RaldelinUtil.argv(quest.arg, j) instanceof QuestData.QuestItem) {
						num++;
					}
				}
				items = new UserItems.Item[num];
				_qid = qid;

				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				Vector2D v0 = new Vector2D((int)(v.x * 0.5F), (int)(v.y * 0.5F));
				setMotion(v0, clipPosition(
					new Vector2D((int)(v.x * 0.5F), (int)(v.y * 0.5F) - 60.0F), v));

				// For example 7 items give 5 columns and 2 rows, 10 items give 5 columns and 2
				// rows after the exact-multiple decrement, and 3 items give 3 columns and 1 row.
				int maxx = 5;
				int capx;
				if(num >= maxx) capx = maxx;
				else capx = num % maxx;
				int capy = num/maxx + 1;
				if( (num % maxx) == 0) capy--;

				icon = (ItemIconBoard2)findNamedComponent("itemlist", this);
				fback = findNamedFigure("backpanel", this);

				// The background grows 40 pixels per row, and the window is centered vertically by
				// putting bnd.y at minus half its height.
				fback.setRect(0,0,224, 50+ 40 * capy);
				bnd.h += (float)(40 * (capy-1));
				bnd.y = (bnd.h / 2) * -1;

				icon.setCapacity(capx, capy);
				icon.bnd.w = 40 * capx + 7;
				icon.bnd.h = 40 * capy + 7;
				icon.p.x = (bnd.w - icon.bnd.w) / 2;
				icon.p.y = 33;
				icon.updateMatrix();

				GameSetting set = GameSetting.getSetting();
				// Assumes the first num arguments are the quest items counted above.
				for(int i=0;i<num;i++) {
					QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(set.getQuest(qid).arg, i);
					items[i] = new UserItems.Item(qi.kind, qi.id);
					items[i].num = 1;
				}
				icon.setItems(items);
				icon.showNumber(false);
				icon.setBalloonHelp(true);
				desc = (TextFigure)findNamedFigure("desc", this);
				desc.setText(GameSetting.getSetting().getLocalText("$quest.ranking.giveitem.desc"));
			}
		}
		/**
		 * Binds one ranking row container to its rank, name and score figures and opens the player
		 * profile on press.
		 */
		class RankingItem extends MouseAdaptor {
			Container cnt;
			TextFigure rank;
			PlayerNameList name;
			TextFigure score;

			int uid;
			UserInfo ui;
			GuildInfo gi;
			UserDuelData udd;
			UserRecords urec;
			void setContainer(Container c) {
				cnt = c;
				rank = (TextFigure)RankingDialog.findNamedFigure("rank", c);
				name = (PlayerNameList)RankingDialog.findNamedComponent("name", c);
				score = (TextFigure)RankingDialog.findNamedFigure("score", c);

				rank.setText("");
				score.setAlignment(1);
				score.setText("");

				c.setEnabled(false);
				c.addMouseListener(this);
				c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			}

			/**
			 * Clears user and guild info; setUsers later refills ui by uid. A row is enabled only
			 * when it holds a TotalRanking.
			 */
			void set(Object o) {
				ui = null; gi = null;
				if(o instanceof TotalRanking) {
					TotalRanking tr = (TotalRanking)o;
					// Negative ranks show the out-of-rank text; otherwise the zero-based rank is
					// shown plus one.
					if(tr.rank < 0) rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.outofrank"));
					else rank.setText(GameSetting.getSetting().getLocalText("$menu.ranking.rankformat", RaldelinUtil.getScoreString(tr.rank+1)));
					uid = tr.userid;
					name.removeAllPlayers();
					cnt.setEnabled(true);
					score.setAlignment(1);
					score.setText(RaldelinUtil.getScoreString(tr.score));
				}
				else { //Empty
					rank.setText("");
					score.setAlignment(1);
					score.setText("");
					uid = 0;
					name.removeAllPlayers();
					cnt.setEnabled(false);
				}
			}
			/**
			 * Maps a change value to 0 to 4: -5 or less gives 0, -4 to -1 gives 1, 0 gives 2, 1 to
			 * 4 gives 3, and 5 or more gives 4.
			 */
			float updownf(int updown) {
				if(updown <= -5) return 0.0f;
				if(updown < 0) return 1.0f;
				if(updown >= 5) return 4.0f;
				if(updown > 0) return 3.0f;
				return 2.0f;
			}

			/**
			 * Works on a clone with condition set to 0 and shows it as the only name in the row; a
			 * null entry leaves ui null, so presses do nothing.
			 */
			void setUserInfo(UserInfo _ui) {
				ui = _ui;
				if(ui != null) {
					GetAmped2 ga2 = GetAmped2.getAmped2();
					ui = (UserInfo)ui.clone();
					ui.condition = 0;

					UserData ud = ga2.getUserData();
					name.setMyUserInfo(ud.info);
					name.setUserRelations(ud.relations);
					name.removeAllPlayers();
					name.addPlayer(ui);
				}
			}
			/**
			 * Adds a synthetic user entry carrying the guild's name and id.
			 */
			void setGuildInfo(GuildInfo _gi) {
				gi = _gi;
				if(gi != null) {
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
			void setDuelData(UserInfo _ui, UserDuelData dueldata, UserRecords rec) {
				ui = _ui;
				if(ui != null) {
					GetAmped2 ga2 = GetAmped2.getAmped2();
					ui = (UserInfo)ui.clone();
					ui.condition = 0;

					UserData ud = ga2.getUserData();
					name.setMyUserInfo(ud.info);
					name.setUserRelations(ud.relations);
					name.removeAllPlayers();
					name.addPlayer(ui);

					udd = dueldata;
					urec = rec;
				}
			}

			public void mouseEntered(MouseEvent e) { cnt.skipFrameTo(1); }
			public void mouseExited(MouseEvent e) { cnt.skipFrameTo(0); }
			/**
			 * Opens the profile only when user info was found for this row.
			 */
			public void mousePressed(MouseEvent e) {
				if(ui != null)
					PlayerProfile.showPlayerProfile(ui, RankingDialog.this.getKWTManager());
			}
		}
		/**
		 * Looks up the ten uids of the page, including 0 for empty rows, in one table request and
		 * assigns each row its entry.
		 */
		void setUsers(int[] uid) {
			//Look up the user info for the displayed ids
			GetAmped2 ga2 = GetAmped2.getAmped2();
			Inttable t = ga2.getUserInfoTable(uid);
			//Update
			for(int l=0; l<item.length; l++) {
				item[l].setUserInfo((UserInfo)t.get(uid[l]));
			}
		}
	}
}
