/*
 * Shows a popup listing sellable shop items from a mail present, letting the user toggle rows to
 * build a selection and a running total price. Each row's mouse handler adds or removes its index
 * in selectid and adjusts tprice, the totalprice label and whether ok is enabled. Ok asks for
 * confirmation and leaves selectid as chosen, while cancel sets selectid to null; both then end
 * the popup.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.MailMessage;
import ga2.data.ShopData;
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
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class MailSellSomePresentPopup extends AmpedPopupWindow {
	
	/**
	 * Integer indexes into the sellitem array for the rows currently selected, in click order;
	 * null after cancel.
	 */
	public ArrayList selectid;
	Container parent;
	StageConnector con;
	ScrollPane scroll;
	Container ok;
	Container cancel;
	TextFigure totalprice;
	IndexList indexlist;
	KWTStruct srt;
	/**
	 * Sum of getSellPrice over the selected rows; ok is enabled only while it is nonzero.
	 */
	int tprice;
	MailMessage mm;
	
	public MailSellSomePresentPopup(Container _parent, MailMessage _mm, ShopData.Item[] sellitem) {
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sellsomepresentpopup.kwt"));
		this.srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sellsomepresentpopup.kwt");
		this.parent = _parent;
		this.mm = _mm;
		this.tprice = 0;
		this.selectid = new ArrayList();
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped != null) {
			this.con = amped.getStageConnector();
		}
		setContainer(sellitem);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == ok) {
			String res = smallConfiemPopup(GameSetting.getSetting().getLocalText("$mail.confirm.present.sell"), ok, 1);
			if ("yes".equals(res)) {
				// Confirmation keeps selectid as it is; declining leaves the popup open for more
				// changes.
				end();
			}
		} else if (src == cancel) {
			selectid = null;
			end();
		}
	}
	
	protected void actionComponent(Component c) { }
	
	protected boolean processKeyEvent(KeyEvent e) {
		return e.isConsumed();
	}
	
	public void show(KWTManager m) {
		super.show(m);	
		parent.requestFocus();
	}
	
	protected boolean checkEnd(Event e) {
		return false;
	}
	
	private void setContainer(ShopData.Item[] sellitem) {
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		// tprice is still 0 here, so ok starts disabled until a priced row is picked.
		ok.setEnabled(this.tprice != 0);
		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		totalprice = (TextFigure)findNamedFigure("totalprice", this);
		
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		indexlist = new IndexList();
		indexlist.addMouseListener(this);
		scroll.setContent(indexlist);
		// Scrolling moves by one row height.
		scroll.setUnitInc((int)indexlist.mcd.bnd.h);
		indexlist.updateList(sellitem);
		totalprice.setText("" + this.tprice);
	}
	
	class IndexList extends Container {
		ContainerData mcd;
		int curs;
		ArrayList items = new ArrayList();
		
		IndexList() {
			mcd = srt.getLibrary().getPanel("e:item");
		}

		public void clear() {
			super.clear();
			this.curs = 0;
		}
		
		Item addIndex(int i, ShopData.Item _item) {
			Item ii = new Item(i, _item);
			ii.p.x = 2f;
			ii.p.y = 2f + this.curs * mcd.bnd.h;
			ii.updateMatrix();
			this.add(ii);
			++this.curs;
			return ii;
		}
		
		void updateList(ShopData.Item[] sellitem) {
			synchronized (KWTManager.PAINT_LOCK) {
				this.clear();
				this.items.clear();
				if(sellitem == null) return;
				for(int l=0;l<sellitem.length;l++) {
					// Null slots are skipped, but the original index l is kept. With [a, null, b]
					// the rows carry idx 0 and 2, so selectid refers to sellitem positions, not
					// row positions.
					if (sellitem[l] != null) {
						this.items.add(addIndex(l, sellitem[l]));
					}
				}
				this.revalidate();
			}
		}
		
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = this.bnd.w;
			// Height covers every row plus a 2-pixel margin at the top and bottom.
			buf.y = this.curs * mcd.bnd.h + 4;
			return buf;
		}
	}

	private class Item extends Container {
		int idx;
		ShopData.Item item;
		
		Item(int i, ShopData.Item _item) {
			GameSetting set = GameSetting.getSetting();
			this.idx = i;
			this.item = _item;
			ContainerData cd = srt.getLibrary().getPanel("e:item");
			this.setContainerData(cd, srt.getLibrary());
			this.bnd.set(cd.bnd);
			ItemIconBoard2 icon = (ItemIconBoard2)findNamedComponent("icon", this);
			// The icon gets a new item carrying usable days only for terminable items, and 0
			// otherwise.
			UserItems.TerminableItem getitem =
				new UserItems.TerminableItem(_item.kind, _item.id, _item.num, (_item.isTerminable()) ? _item.usableDays : 0);
			icon.setItems(new UserItems.TerminableItem[] { getitem });
			TextFigure name = (TextFigure)findNamedFigure("name", this);
			name.setText(_item.getName());
			name.reduceStrWidth();
			TextFigure num = (TextFigure)findNamedFigure("num", this);
			num.setText(set.getLocalText("$mail.label.present.sell.num", Short.valueOf(_item.num)));
			num.reduceStrWidth();
			TextFigure price = (TextFigure)findNamedFigure("price", this);
			// Row price is the sell price for the whole amount, the same value mousePressed adds
			// to or takes from the total.
			price.setText("" + _item.getSellPrice(_item.num));
			this.setCursor(KWTManager.getLibrary().getCursor("finger"));
			addMouseListener(this);
		}
		public void mousePressed(MouseEvent e) {
			// Frame 0 means unselected and frame 1 selected; each press flips it.
			boolean select = (this.getFrame() == 0f);
			if (select) {
				selectid.add(Integer.valueOf(this.idx));
			} else {
				int index = selectid.indexOf(Integer.valueOf(this.idx));
				if (index != -1) {
					selectid.remove(index);
				}
			}
			this.skipFrameTo((select) ? 1 : 0);
			// Adds or subtracts the row price: selecting rows priced 100 and 250 gives 350, and
			// deselecting the first leaves 250. A selection made only of zero-priced rows keeps ok
			// disabled.
			tprice += item.getSellPrice(item.num) * (select ? 1 : -1);
			totalprice.setText("" + tprice);
			ok.setEnabled(tprice != 0);
		}
	}
}
