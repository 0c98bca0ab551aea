/*
 * Shows a dialog listing the NPC introductions the user has unlocked, with a detail view and a
 * comment typed out in the TalkPanel's message figure. setStageConnector filters the configured
 * intros through flagcheck, fills the list, shows the first entry and starts a thread running
 * sparksCommentLoop. Selecting another entry calls Intro.setIntro, which hands that entry's first
 * comment to the thread through msgtext under this panel's monitor. The thread reveals the comment
 * one character at a time under KWTManager.PAINT_LOCK and ends once the panel no longer has a
 * KWTManager.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.NPCInfo;
import ga2.data.NPCIntro;
import ga2.data.UserData;
import ga2.data.UserTalkFlags;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ListPanel;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

public class NPCIntroPanel extends Container {
	TalkPanel tp;
	KWTStruct srt;
	StageConnector con;
	
	Container close;
	ScrollPane scroll;
	ListPanel list;
	Intro info;

	int type;

	/**
	 * Intros that passed flagcheck, in configuration order; each item's iid keeps its index in the
	 * full intro array.
	 */
	ListItemData[] items = new ListItemData[0];
	
	public int selected = -1;

	public NPCIntroPanel(TalkPanel p) {
		this.tp = p;

		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/npcintro2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		
		updateMatrix();
		
		info = new Intro();
		info.setContainer(this);

		close = (Container)findNamedComponent("close", this);
		close.addActionListener(this);
		
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		
		// The list draws entries with ListCellRenderer2 and reports both actions and selection
		// changes back to this panel.
		list = new BasicListPanel();
		list.setCellHeight(24);
		list.setCellMargin(0);
		list.setListCellRenderer(new ListCellRenderer2());
		list.addActionListener(this);
		list.addItemListener(this);
		scroll.setContent(list);
	}

	/**
	 * Comment waiting to be shown; Intro.setIntro writes it, and sparksCommentLoop takes and
	 * clears it, both under this panel's monitor.
	 */
	String msgtext;
	
	public void setStageConnector(StageConnector c) {
		con = c;
		NPCIntro[] ni = GameSetting.getSetting().npcintro;
		ArrayList<ListItemData> found = new ArrayList<ListItemData>();
		for (int l=0; l<ni.length; l++) {
			// Null slots are skipped without shifting later indices, since iid is the array index.
			if (ni[l]==null) continue;
			if (flagcheck(ni[l].reqflag)) {
				ListItemData item = new ListItemData();	
				item.iid = l;
				item.intro = ni[l];
				item.info = GameSetting.getSetting().getNPCInfo(ni[l].npcid);
				found.add(item);
			}
		}
		items = found.toArray(new ListItemData[found.size()]);
	
		list.addAllItems(items);
		list.revalidate();
		list.setSelectedIndex(0);
		
		// The first entry is shown with nocomment true, so no comment is queued for it.
		info.setIntro((ListItemData)list.getSelectedItem(), true);

		// スパークスのコメント.
		new Thread() {
			public void run() {
				try {
					sparksCommentLoop();
				} catch (Exception e) { }
			}
		}.start();
	}

	/**
	 * Unlock rule: null always passes, and a one-element int[] needs that talk flag set. A
	 * two-element int[] with -1 first needs challenge ids[1] cleared; otherwise talk value ids[0]
	 * must be at least ids[1], e.g. {5,3} passes when value 5 is 3 or more. Any other shape fails.
	 */
	boolean flagcheck(Object o) {
		if (o == null) return true;
		UserData ud = con.getUserData();
		UserTalkFlags flags = ud.talkflags;
		if (o instanceof int[]) {
			int[] ids = (int[])o;
			if (ids.length==1) {
				return flags.getFlag(ids[0]);
			}
			else if (ids.length==2) {
				if (ids[0] == -1) {
					// クリアチェック.
					if (ud.challenge.getClearState(ids[1]) > 0) {
						return true;
					}
					return false;
				}
				if (flags.getValue(ids[0]) >= ids[1]) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Renders a cell as the NPC's name, with per-state text colors and background fills.
	 */
	public static class ListCellRenderer extends DefaultListCellRenderer {
		
		public ListCellRenderer() {
			setIntercellSpacing(new Vector2D(12,0));
			setTextStyle(new TextStyle("serif", null, new KWTColor(255)));
			setTextAlignment(3);
			setTextColor(0,		new KWTColor(0xEEEEEEFF));
			setTextColor(1,		new KWTColor(0xFFFFFF80));
			setTextColor(2,		new KWTColor(0xFFFFFFFF));
			setTextColor(3,		new KWTColor(0xFFFFFFFF));
			setTextColor(4,		new KWTColor(0xFFFFFFFF));
			setBackgroundFill(0,		null);
			setBackgroundFill(1,		null);
			setBackgroundFill(2,		CosmicStyle.orangefill);
			setBackgroundFill(3,		CosmicStyle.gray2fill);
			setBackgroundFill(4,		CosmicStyle.orangefill);
		}
		public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
			ListItemData item = (ListItemData)val;
			return super.getListCellRendererFigure(list, item.info.name, index, viewstate);
		}
		public void paint(KWTGraphics g) {
			super.paint(g);
		}
	}

	/**
	 * Like ListCellRenderer, but draws the panel_4 image tinted by a per-state color instead of a
	 * fill.
	 */
	public static class ListCellRenderer2 extends DefaultListCellRenderer {
		Texture back;
		KWTColor[] bgColor = new KWTColor[5];

		public ListCellRenderer2() {
			setIntercellSpacing(new Vector2D(12,0));
			setTextStyle(new TextStyle("serif", null, new KWTColor(255)));
			setTextAlignment(3);
			setTextColor(0,		new KWTColor(0xEEEEEEFF));
			setTextColor(1,		new KWTColor(0xFFFFFF80));
			setTextColor(2,		new KWTColor(0xFFFFFFFF));
			setTextColor(3,		new KWTColor(0xFFFFFFFF));
			setTextColor(4,		new KWTColor(0xFFFFFFFF));

			setBGColor(0,		null);
			setBGColor(1,		null);
			setBGColor(2,	CosmicStyle.orange);
			setBGColor(3,		CosmicStyle.gray2);
			setBGColor(4,	CosmicStyle.orange);
			
			back = KWTManager.getLibrary().getImage("panel_4");
		}
		public void paint(KWTGraphics g) {
			// 背景表示.
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);
			// The image is drawn only for states that have a color, inset by one pixel on each
			// side; the color is reset to white before the text is drawn.
			if (getBGColor(this.state) != null) {
				g.setColor(getBGColor(this.state));
				back.draw(x+1,y+1,w-2,h-2,g);
			}
			g.setColor(new KWTColor(0xFFFFFFFF));
			g.kglSetEnable(3042,false);
			textFigure.paint(g);
	
		}
		/**
		 * Stores the color in a slot per state: 1 goes to slot 4, 2 to 2, 3 to 1, 4 to 3, and
		 * anything else to 0. getBGColor uses the same mapping, so a color set for a state is read
		 * back for that state.
		 */
		public void setBGColor(int state, KWTColor color) {
			switch (state) {
			case 1:
				bgColor[4] = color;
				break;
			case 2:
				bgColor[2] = color;
				break;
			case 3:
				bgColor[1] = color;
				break;
			case 4:
				bgColor[3] = color;
				break;
			default:
				bgColor[0] = color;
				break;
			}
		}
		public KWTColor getBGColor(int state) {
			switch (state) {
			case 1:
				return bgColor[4];
			case 2:
				return bgColor[2];
			case 3:
				return bgColor[1];
			case 4:
				return bgColor[3];
			default:
				return bgColor[0];
			}
		}
		public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
			ListItemData item = (ListItemData)val;
			return super.getListCellRendererFigure(list, item.info.name, index, viewstate);
		}
	}

	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == close) {
			playSound(1008);
			// The close button's blink is awaited before the parent dialog is ended.
			close.performMethodAndWait("blink");
			close();
		}
	}

	/**
	 * The parent must be an AmpedDialog; ending it closes this panel.
	 */
	void close() {
		((AmpedDialog)getParent()).end();
	}

	
	public void itemStateChanged(ItemEvent e) {
		Object src = e.getSource();
		if (src == list) {
			// Updates the detail view under the paint lock and queues the new entry's comment for
			// the typing thread.
			synchronized (KWTManager.PAINT_LOCK) {
				info.setIntro((ListItemData)list.getSelectedItem(), false);
			}
		}
	}
	
	/**
	 * One list row: its position in the intro array, the intro and its NPC's info.
	 */
	static class ListItemData {
		int iid;
		NPCIntro intro;
		NPCInfo info;
	}
	
	public class Intro {
		Container cnt;
		TextFigure name;
		Container[] infoRows;
		TextFigure comment;
		CharaPreviewPanel preview;
		
		void setContainer(Container c) {
			cnt = c;
			name = (TextFigure)findNamedFigure("name", c);
			comment = (TextFigure)findNamedFigure("comment", c);
			comment.setText("");
			preview = (CharaPreviewPanel)findNamedComponent("preview", c);
			// Six rows named i0 to i5, each cleared to an empty key and value.
			infoRows = new Container[6];
			for (int l=0; l<6; l++) {
				infoRows[l] = (Container)findNamedComponent("i"+l, c);
				infoRows[l].setText("key", "");				
				infoRows[l].setText("val", "");				
			}
		}
		
		void setIntro(ListItemData item, boolean nocomment) {
			name.setText(item.info.name);
			comment.setText(item.intro.comment);
			preview.setNPCID(item.intro.npcid);
			preview.setVisible(true);
			for (int l=0; l<6; l++) {
				// Rows beyond the intro's info entries, or with a null entry, are blanked so no
				// text from the previous NPC remains.
				if (item.intro.info.length > l && item.intro.info[l]!=null) {
					infoRows[l].setText("key", item.intro.info[l].key);				
					infoRows[l].setText("val", item.intro.info[l].val);				
				}
				else {
					infoRows[l].setText("key", "");				
					infoRows[l].setText("val", "");				
				}
			}
			if (!nocomment) {
				// Publishes the first comment and wakes the typing thread, even during its 20 ms
				// pause.
				synchronized(NPCIntroPanel.this) {
					msgtext = item.intro.sparkscomment[0].cmt;
					NPCIntroPanel.this.notifyAll();
				}
			}
		}
	}

	/**
	 * Runs on its own thread. It waits for msgtext, checking every two seconds whether the panel
	 * is still attached, then sets the text and reveals one more character every 20 ms, so 50
	 * characters take about a second.
	 */
	void sparksCommentLoop() throws InterruptedException {		
		// スパークスのコメント.
		RichTextFigure message = tp.message;
		String text;
		int len;
		while (true) {
			synchronized (this) {
				for (;;) {
					if (msgtext != null) {
						text = msgtext;
						msgtext = null;
						break;
					}
					// Bounded wait, so the thread notices detachment even when no comment arrives.
					wait(2000);
					if (getKWTManager()==null) {
						return;
					}
				}
			}
			synchronized (KWTManager.PAINT_LOCK) {
				if (getKWTManager()==null) {
					return;
				}
				// A newer comment arrived after this one was taken; restarting the outer loop
				// picks up the newer one.
				if (msgtext != null) {
					continue;
				}
				message.setText(text);
				len = message.getTextLength();
				message.setDrawLength(0);
			}
			for (int l=1; l<=len; l++) {
				synchronized (KWTManager.PAINT_LOCK) {
					if (getKWTManager()==null) {
						return;
					}
					// A new selection stops the reveal; the full length is set below, and the
					// outer loop then shows the new comment.
					if (msgtext != null) {
						break;
					}
					message.setDrawLength(l);
				}
				synchronized(this) {
					// Waiting on this monitor lets notifyAll from setIntro cut the pause short.
					wait(20);
				}
			}
			synchronized (KWTManager.PAINT_LOCK) {
				if (getKWTManager()==null) {
					return;
				}
				message.setDrawLength(len);
			}
		}
	}

}
