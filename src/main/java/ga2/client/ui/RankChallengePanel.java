/*
 * Builds a scrollable list of the ranks the user can currently challenge and lets them pick one to
 * buy. setData snapshots the user's items, shows both balances and fills ItemList with one Item
 * per rank. Clicking an Item opens a modal Popup whose OK button works only if the matching
 * balance covers the price. A confirmed purchase stores the rank's list index in the shared field
 * selected and closes the popup, while the cancel button sets selected to -1.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class RankChallengePanel extends Container {
	KWTStruct srt;
	Container cancel;
	ItemList itemlist;
	TextFigure gm,rm;
	/**
	 * Holds -2 until a choice is made, -1 after cancel, or otherwise the index into list of the
	 * confirmed rank.
	 */
	int selected=-2;
	RankData.Rank[] list;
	UserItems items;

	public RankChallengePanel(){
		setStruct(srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/newranklist.kwt"));
		bnd.set(srt.bnd); updateMatrix();
		(cancel = (Container)findNamedComponent("cancel",this)).addActionListener(this);

		itemlist = new ItemList();
		((ScrollPane)findNamedComponent("scroll",this)).setContent(itemlist);

		gm = (TextFigure)findNamedFigure("gm",this);
		rm = (TextFigure)findNamedFigure("rm",this);
	}
	void setData(UserItems ui){
		// Works on a clone, so popups compare prices against this snapshot of balances rather than
		// the caller's object.
		this.items = ui.clone();
		gm.setText(RaldelinUtil.getScoreString(items.getGameMoney()));
		rm.setText(RaldelinUtil.getScoreString(items.getRealMoney()));
		itemlist.clear();
		list = items.getChallengeableRank();
		// The loop index is passed as the Item's idx, so a later selected value indexes straight
		// into list.
		for(int l = 0 ; l < list.length ; ++l){ itemlist.addItem(l, list[l]); }
		itemlist.revalidate();
	}
	void close(){
		Component p = getParent();
		// Ends the dialog only when this panel sits directly inside an AmpedDialog; otherwise
		// nothing happens.
		if(p instanceof AmpedDialog){ ((AmpedDialog)p).end(); }
	}
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==cancel){ playSound(1005); selected=-1;}
	}
	private class ItemList extends Container {
		/**
		 * Running y offset for the next Item, which equals the total height of the Items added so
		 * far.
		 */
		int curs;
		public void clear(){ super.clear(); curs=0;}
		public Item addItem(int i, RankData.Rank rank){
			// Stacks Items vertically: three Items of height 40 land at y 0, 40 and 80, leaving
			// curs at 120.
			Item m = new Item(i, rank); m.p.y = curs; m.updateMatrix(); add(m);
			curs += m.bnd.h;
			return m;
		}
		/**
		 * Reports the stacked height as the preferred height so the scroll pane can size its
		 * scrolling to the content.
		 */
		public Vector2D getPreferredSize(Vector2D buf){ buf.x=bnd.w; buf.y=curs; return buf;}
	}
	private class Item extends Container {
		int idx;
		RankData.Rank item;
		Item(int i, RankData.Rank rank){
			idx = i; item = rank;
			ContainerData cd = srt.getLibrary().getPanel("e:item");
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			((ItemIconBoard2)findNamedComponent("icon",this)).setItems(new UserItems.Item[]{ new UserItems.Item((byte)17, rank.idx)});
			((TextFigure)findNamedFigure("name",this)).setText(rank.getName());
			// Moneytype 0 uses the game money label and any other value uses the real money label,
			// followed by the formatted price.
			String price = GameSetting.getSetting().getLocalText("$shop.label."+(rank.moneytype==0?"gm":"rm"))+" "+RaldelinUtil.getScoreString(rank.price);
			((TextFigure)findNamedFigure("price",this)).setText(price);
			((ImageFigure)findNamedFigure("icon_gm",this)).setVisible(rank.moneytype==0);
			((ImageFigure)findNamedFigure("icon_rm",this)).setVisible(rank.moneytype==1);

			setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		@Override
		protected boolean processMouseEvent(MouseEvent e){
			switch(e.getID()){
			case 501:{
				Popup pop = new Popup(idx, item);
				KWTManager m = getKWTManager();
				// The popup's target is the centre of the layout's size dimension shifted by (12,
				// -40); it moves there from the current mouse position.
				Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f).add(12,-40);
				pop.setMotion(m.getMousePosition(null,new Vector2D()), v);
				pop.show(m);
				break;
			}
			case 506:
				skipFrameTo(1);
				playSound(1002);
				break;
			case 507:
				skipFrameTo(0);
				break;
			}
			return super.processMouseEvent(e);
		}
	}
	private class Popup extends AmpedPopupWindow {
		int idx;
		Container ok;
		Popup(int i, RankData.Rank rank){
			idx = i;
			ContainerData cd = srt.getLibrary().getPanel("e:popup");
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();
			setModal(true);
			ok = (Container)findNamedComponent("ok",this);

			// Moneytype 1 is checked against real money and any other value against game money;
			// for example a price of 500 with 300 game money disables OK and attaches no listener.
			if(rank.price > (rank.moneytype==1?items.getRealMoney():items.getGameMoney())){
				ok.setEnabled(false);
			}else{
				ok.setEnabled(true);
				ok.addActionListener(this);
			}

			((ItemIconBoard2)findNamedComponent("icon",this)).setItems(new UserItems.Item[]{ new UserItems.Item((byte)17, rank.idx)});
			((TextFigure)findNamedFigure("name",this)).setText(rank.getName());
			GameSetting set = GameSetting.getSetting();
			((RichTextFigure)findNamedFigure("desc",this)).setText(set.getLocalText("$rank.list.popup.con")+String.format(set.getLocalText("$rank.list.popup.prog"+rank.getGroup().progtype),rank.score));

			Container price = (Container)findNamedComponent("price",this);
			// Frame 0 shows the game money price and frame 1 the real money price, each written
			// into its own named text.
			if(rank.moneytype==0){
				price.skipFrameTo(0);
				price.setText("gmprice", RaldelinUtil.getScoreString(rank.price));
			}else{
				price.skipFrameTo(1);
				price.setText("rmprice", RaldelinUtil.getScoreString(rank.price));
			}
		}
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource(); e.consume();
			if(src==ok){
				playSound(1029);
				// The index is recorded and the popup closed only when the confirmation popup
				// returns "yes".
				if("yes".equals(smallConfiemPopup("$rank.list.confirm", ok, 1))){ selected=idx; end(); }
			}
		}
	}
}
