/*
 * Shows a popup listing the items and amounts in a mail message's present, so the user can accept
 * as much of it as their inventory allows. getItem builds two parallel arrays, one with the full
 * amounts and one with the takeable amounts. IndexList pairs them by index into rows grouped by
 * how much can be taken. The ok button asks for confirmation before setting select to yes, and
 * cancel sets no; both then end the popup. With getpresent false the popup only displays the
 * contents and hides ok.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;

public class MailGetSomePresentPopup extends AmpedPopupWindow {
	
	/**
	 * Left null until a button closes the popup: "yes" after the user confirms the ok prompt, "no"
	 * on cancel.
	 */
	public String select;
	Container parent;
	StageConnector con;
	ScrollPane scroll;
	Container ok;
	Container cancel;
	IndexList indexlist;
	KWTStruct srt;
	MailMessage mm;
	/**
	 * When false the popup is display-only: ok is hidden, the headings switch to the cannot-open
	 * texts and the row icons hide their numbers.
	 */
	boolean getpresent;
	
	public MailGetSomePresentPopup(Container _parent, MailMessage _mm) {
		this(_parent, _mm, true);
	}

	public MailGetSomePresentPopup(Container _parent, MailMessage _mm, boolean _getpresent) {
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/getsomepresentpopup.kwt"));
		this.srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/getsomepresentpopup.kwt");
		this.parent = _parent;
		this.mm = _mm;
		this.getpresent = _getpresent;

		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped != null) {
			this.con = amped.getStageConnector();
		}
		setContainer();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == ok) {
			// Declining the confirmation leaves select unchanged and keeps the popup open.
			String res = smallConfiemPopup(GameSetting.getSetting().getLocalText("$mail.confirm.present.getsome"), ok, 1);
			if ("yes".equals(res)) {
				this.select = "yes";
				end();
			}
		} else if (src == cancel) {
			this.select = "no";
			end();
		}
	}
	
	protected void actionComponent(Component c) { }
	
	protected boolean processKeyEvent(KeyEvent e) {
		// Returns whatever consumption state the event already has, without consuming it here.
		return e.isConsumed();
	}
	
	public void show(KWTManager m) {
		super.show(m);	
		parent.requestFocus();
	}
	
	protected boolean checkEnd(Event e) {
		// The ok and cancel handlers close the popup by calling end() themselves; this check ends
		// it on no event.
		return false;
	}
	
	private void setContainer() {
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		indexlist = new IndexList();
		scroll.setContent(indexlist);
		// Scrolling moves by one row, the height of the item panel template.
		scroll.setUnitInc((int)indexlist.mcd.bnd.h);
		// Arguments run left to right, so the full amounts come from getItem(false) and the
		// takeable amounts from getItem(true), paired by position.
		indexlist.updateList(getItem(false), getItem(true));
		if (!this.getpresent) {
			ok.setVisible(false);
			GameSetting set = GameSetting.getSetting();
			((TextFigure)findNamedFigure("name", this)).setText(set.getLocalText("$mail.label.present.cannotopen"));
			((RichTextFigure)findNamedFigure("getdesc", this)).setText(set.getLocalText("$mail.confirm.present.cannotopen"));
		}
	}
	
	class IndexList extends Container {
		/**
		 * Row template; its height spaces the rows and sizes the list.
		 */
		ContainerData mcd;
		/**
		 * Number of rows added since the last clear, used as the next row's slot.
		 */
		int curs;
		ArrayList items = new ArrayList();
		
		IndexList() {
			mcd = srt.getLibrary().getPanel("e:item");
		}

		public void clear() {
			super.clear();
			this.curs = 0;
		}
		
		Item addIndex(int i, UserItems.TerminableItem _item, int getnum) {
			Item ii = new Item(i, _item, getnum);
			ii.p.x = 2f;
			// Rows stack below a 2-pixel margin: with a row height of 40, the third row (curs 2)
			// lands at y 82.
			ii.p.y = 2f + this.curs * mcd.bnd.h;
			ii.updateMatrix();
			this.add(ii);
			++this.curs;
			return ii;
		}
		
		void updateList(UserItems.TerminableItem[] _item, UserItems.TerminableItem[] _getitem) {
			// Held under the paint lock so a repaint never sees a half-rebuilt list.
			synchronized (KWTManager.PAINT_LOCK) {
				this.clear();
				this.items.clear();
				// A null array, as when getItem finds no client, leaves the list empty and skips
				// revalidate.
				if(_item == null || _getitem == null) return;
				//とれるアイテムを先に表示
				for(int l=0;l<_item.length;l++){
					// _getitem must be at least as long as _item, since both are read at the same
					// index. An entry with a negative num matches none of the three passes and
					// gets no row.
					if(_getitem[l].num > 0) {
						this.items.add(addIndex(l, _item[l], _getitem[l].num));
					}
				}
				//とれる数が0のもの(数字持ちのみ)
				for(int l=0;l<_item.length;l++){
					if(_getitem[l].num == 0 && UserItems.hasNumber(_getitem[l].kind)) {
						this.items.add(addIndex(l, _item[l], 0));
					}
				}
				//とれないもの(数字なし)
				for(int l=0;l<_item.length;l++){
					if(_getitem[l].num == 0 && !UserItems.hasNumber(_getitem[l].kind)) {
						// -1 marks the row as not takeable; Item switches such a row to frame 1
						// and shows its takeable amount as 0.
						this.items.add(addIndex(l, _item[l], -1));
					}
				}
				this.revalidate();
			}
		}
		
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = this.bnd.w;
			// Height covers every row plus 2 pixels above and below: three rows of 40 give 124.
			buf.y = this.curs * mcd.bnd.h + 4;
			return buf;
		}
	}

	private class Item extends Container {
		/**
		 * Position of this entry in the arrays given to updateList, not its row position.
		 */
		int idx;
		
		UserItems.TerminableItem item;
		
		Item(int i, UserItems.TerminableItem _item, int getnum) {
			GameSetting set = GameSetting.getSetting();
			this.idx = i;
			item = _item;
			ContainerData cd = srt.getLibrary().getPanel("e:item");
			this.setContainerData(cd, srt.getLibrary());
			this.bnd.set(cd.bnd);
			ItemIconBoard2 icon = (ItemIconBoard2)findNamedComponent("icon", this);
			UserItems.TerminableItem getitem = _item;
			icon.setItems(new UserItems.TerminableItem[] { getitem });
			if (!getpresent) {
				icon.showNumber(false);
			}
			TextFigure name = (TextFigure)findNamedFigure("name", this);
			name.setText(_item.getName());
			name.reduceStrWidth();
			TextFigure num = (TextFigure)findNamedFigure("num", this);
			if (!getpresent) {
				// In display-only mode only the present's own amount is shown.
				num.setText(set.getLocalText("$mail.label.present.cannotopen.num", Short.valueOf(_item.num)));
			} else {
				// Shows the takeable amount beside the amount in the present, with -1 shown as 0.
				num.setText(set.getLocalText("$mail.label.present.getsome.num", Integer.valueOf((getnum < 0) ? 0 : getnum), Short.valueOf(_item.num)));
			}
			num.reduceStrWidth();
			this.setCursor(KWTManager.getLibrary().getCursor("finger"));
			if (getnum == -1) {
				skipFrameTo(1);
			}
		}
	}

	 UserItems.TerminableItem[] getItem(boolean someitem){
		GetAmped2 amped = GetAmped2.getAmped2();
		// Without a running client there is nothing to list, and the caller gets null.
		if (amped == null) return null;
		Present present = MailMessage.getPresents(mm.presents, 0L);
		UserItems items = amped.getUserData().items;
		ArrayList list = new ArrayList();
		// A present with no item array still yields its gm and rm entries.
		for(int i=0;present.item != null && i<present.item.length;i++){
			UserItems.TerminableItem uti = present.item[i];
			if (someitem) {
				if (items.isMailGetable(uti)) {
					// With someitem true, each item's num is cut to what getMargin allows; for
					// example, 5 in the present with a margin of 3 gives 3. Items that
					// isMailGetable rejects get 0. This writes into the present.item entries
					// themselves.
					int margin = items.getMargin(uti.kind, uti.id);
					uti.num = (short)((uti.num < margin) ? uti.num : margin);
				} else {
					uti.num = 0;
				}
			}
			list.add(uti);
		}
		// gm and rm become extra entries with fixed kind codes and are never clamped, so in
		// takeable mode they keep their full amounts.
		if(present.gm > 0)list.add(new UserItems.TerminableItem((byte) 22, present.gm));
		if(present.rm > 0)list.add(new UserItems.TerminableItem((byte) 23, present.rm));
		UserItems.TerminableItem[] getUserItems = new UserItems.TerminableItem[list.size()];
		for(int i=0;i<getUserItems.length;i++){
			getUserItems[i] = (UserItems.TerminableItem)list.get(i);
		}
		return getUserItems;
	}
	
}
