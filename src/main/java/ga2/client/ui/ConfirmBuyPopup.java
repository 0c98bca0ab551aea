/*
 * Shows a purchase confirmation popup: a scrollable cart listing what is being bought, plus the
 * totals in two currencies, "gm" and "rm". The constructors that take a KWTStruct load a panel
 * variant chosen by the "kr" language setting. They hook ok, cancel and, for Korean, terms to this
 * popup, and put a CartItemList into the "cart" scroll pane. The constructors that take items then
 * call the matching setBuyItem. It adds the rows, relays out the list, writes both totals and
 * enables ok. CartItemList stacks its Item rows by a running row count, and gotoWeb opens the
 * terms page.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GachaData;
import ga2.data.ShopData;
import ga2.data.ShoppingData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class ConfirmBuyPopup extends AmpedPopupWindow {
	
	KWTStruct srt;
    Container ok, cancel, terms;
    CartItemList buylist;
    /**
     * Quantity for single-item and gacha purchases; Item rows built from ShopData or GachaData
     * read it through ConfirmBuyPopup.this, so it must be set before addItem.
     */
    int num;
    String gachaname;
    boolean kr;
	
	public ConfirmBuyPopup(){
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/popup_caution.kwt"));
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel", this);
		if(cancel!=null)cancel.addActionListener(this);
	}
	
	public ConfirmBuyPopup(KWTStruct _srt){
		// The "kr" setting picks the "buypopup_kr" panel, which must contain a "terms" button.
		super(_srt.getLibrary().getPanel("buypopup" + (GameSetting.getSetting().isLanguage("kr")?"_kr":"")),_srt.getLibrary());
		srt = _srt;
		kr = GameSetting.getSetting().isLanguage("kr");
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel", this);
		if(cancel!=null)cancel.addActionListener(this);
		if(kr){
		terms = (Container)findNamedComponent("terms", this);
		terms.addActionListener(this);
		}
		ScrollPane sp = (ScrollPane)findNamedComponent("cart", this);
		buylist = new CartItemList(srt.getLibrary().getPanel("cartitem" + (kr? "_kr":"")));
		sp.setContent(buylist);
	}
	
	public ConfirmBuyPopup(KWTStruct _srt, ShoppingData.Item[] items){
		this(_srt);
		setBuyItem(items);
	}
	
	public ConfirmBuyPopup(KWTStruct _srt, ShopData.Item item, int _num){
		this(_srt);
		setBuyItem(item, _num);
	}
	
	public ConfirmBuyPopup(KWTStruct _srt, GachaData _gd, int _num, String _name){
		this(_srt);
		setBuyItem(_gd, _num, _name);
	}
	
	public void setBuyItem(ShoppingData.Item[] items){
		int gm = 0, rm = 0;
		for(int l=0;l<items.length;l++){
			buylist.addItem(items[l]);
			gm += items[l].getPriceGM();
			rm += items[l].getPriceRM();
		}
		buylist.revalidate();
		setText("gmtotal", RaldelinUtil.getScoreString(gm));
		setText("rmtotal", RaldelinUtil.getScoreString(rm));
		// ok stays disabled for an empty array, since there is nothing to buy.
		ok.setEnabled(items.length>0);
	}
	
	public void setBuyItem(ShopData.Item item, int _num){
		int gm = 0, rm = 0;
		num = _num;
		// A quantity of zero is treated as one, so the row shows x1 and both the row and the total
		// are priced for one.
		num = num==0?1:num;
		buylist.addItem(item);
		gm += item.getPriceGM()*num;
		rm += item.getPriceRM()*num;
		buylist.revalidate();
		setText("gmtotal", RaldelinUtil.getScoreString(gm));
		setText("rmtotal", RaldelinUtil.getScoreString(rm));
		ok.setEnabled(num>0);
	}
	
	void setBuyItem(GachaData gd, int _num, String _name){
		int gm = 0, rm = 0;
		num = _num;
		// Both fields are read by Item(GachaData), so they are assigned before addItem.
		gachaname = _name;
		buylist.addItem(gd);
		// moneytype 0 adds to the gm total and 1 to the rm total; any other value leaves both
		// totals at zero.
		if(gd.moneytype == 0)
			gm += gd.price1 * num;
		else if(gd.moneytype == 1)
			rm += gd.price1 * num;
		buylist.revalidate();
		setText("gmtotal", RaldelinUtil.getScoreString(gm));
		setText("rmtotal", RaldelinUtil.getScoreString(rm));
		ok.setEnabled(num>0);
	}
	
	class CartItemList extends Container{
		ContainerData itemcd;
		/**
		 * Rows added since the last clear; sets each new row's y offset and the preferred height.
		 */
		int curs = 0;
		CartItemList(ContainerData cd){
			itemcd = cd;
		}
		
		public void clear(){
			// Resetting curs makes the next row start again at the top.
			super.clear();
			curs = 0;
		}
		
		Item addItem(ShoppingData.Item ci){
			return addItem(new Item(ci));
		}
		
		Item addItem(ShopData.Item ci){
			return addItem(new Item(ci));
		}
		
		Item addItem(GachaData gd){
			return addItem(new Item(gd));
		}
		
		Item addItem(Item cli){		
			cli.p.x = 2.0f;
			// With a row height of 30, the third row (curs 2) goes to y = 62.
			cli.p.y = 2.0f + curs * itemcd.bnd.h;
			cli.updateMatrix();
			add(cli);
			curs++;
			return cli;
		}
		
		/**
		 * Compares by reference, so only rows built from that exact cart entry scroll into view;
		 * null is ignored.
		 */
		void scrollItemToVisible(ShoppingData.Item i){
			if(i==null)return;
			for(int l=0;l<getComponentCount();l++){
				Component c = componentAt(l);
				if(!(c instanceof Item))continue;
				if(((Item)c).pi == i){
					scrollRectToVisible(0.0f, ((Item)c).p.y, 10.0f, ((Item)c).bnd.h);
				}
				
			}
		}
		
		public Vector2D getPreferredSize(Vector2D buf){
			buf.x = bnd.w;
			// Three rows of height 30 give 94: the rows plus a 2-unit margin above and below.
			buf.y = 4.0f+(curs*itemcd.bnd.h);
			return buf;
		}
		
		
		class Item extends Container{
			ShoppingData.Item pi;
			ShopData.Item si;
			int num;
			Item(GachaData gd){
				// Copied from the popup when the row is built, so later changes to the popup's num
				// do not alter this row.
				num = ConfirmBuyPopup.this.num;
				setContainerData(itemcd, srt.getLibrary());
				bnd.set(itemcd.bnd);
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				
				UserItems.TerminableItem ui = new UserItems.TerminableItem((byte)10,0);
				ui.usableDays = 0;
				ui.num = (short)num; 
				ItemIconBoard2 iconboard = (ItemIconBoard2)findNamedComponent("icon", this);
				iconboard.setItems(new UserItems.Item[]{ui});
				
				TextFigure name = (TextFigure)findNamedFigure("name",this);
				name.setText(gachaname);
				name.reduceStrWidth();
				TextFigure tnum = (TextFigure)findNamedFigure("num", this);
				// When the layout has a "num" figure the count shows there, and the icon's own
				// number is hidden so it does not show twice.
				if(tnum!=null){
					tnum.setText("x"+num);
					tnum.reduceStrWidth();
					iconboard.showNumber(false);
				}
				TextFigure price = (TextFigure)findNamedFigure("price",this);
				int _price = 0;
				if(gd.moneytype == 0)
					_price += gd.price1 * num;
				else if(gd.moneytype == 1)
					_price += gd.price1 * num;
				price.setText(RaldelinUtil.getScoreString(_price));
				// true means the price is in gm, so the gm marker is shown and the rm marker is
				// hidden.
				boolean b = gd.moneytype == 0;
				findNamedFigure("rm",this).setVisible(!b);
				findNamedFigure("gm",this).setVisible(b);
			}
			Item(ShopData.Item i){
				si = i;
				setup(i, ConfirmBuyPopup.this.num);
			}
			Item(ShoppingData.Item i){
				// pi is kept so scrollItemToVisible can find this row by its cart entry.
				pi = i;
				si = pi.getShopItem();
				setup(pi.getShopItem(), pi.getNum());
			}
			private void setup(ShopData.Item i, int _num){
				
				si = i;
				num = _num;
				
				setContainerData(itemcd, srt.getLibrary());
				bnd.set(itemcd.bnd);
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				
				UserItems.TerminableItem ui = new UserItems.TerminableItem(si.kind,si.id);
				ui.usableDays = si.usableDays; 
				ui.num = (short)num; 
				ItemIconBoard2 iconboard = (ItemIconBoard2)findNamedComponent("icon", this);
				iconboard.setItems(new UserItems.Item[]{ui});
				
				TextFigure name = (TextFigure)findNamedFigure("name",this);
				name.setText(si.getName());
				name.reduceStrWidth();
				TextFigure tnum = (TextFigure)findNamedFigure("num", this);
				if(tnum!=null){
					tnum.setText("x"+num);
					tnum.reduceStrWidth();
					iconboard.showNumber(false);
				}
				TextFigure price = (TextFigure)findNamedFigure("price",this);
				// The price shown is the item's price for the whole quantity, as computed by
				// getPrice(num).
				price.setText(RaldelinUtil.getScoreString(si.getPrice(num)));
				boolean b = si.getMoneyType() == 0;
				findNamedFigure("rm",this).setVisible(!b);
				findNamedFigure("gm",this).setVisible(b);
			}
			protected boolean processMouseEvent(MouseEvent e){
				// animate the item frame towards highlighted / normal state
				switch(e.getID()){
				case 506:
					moveFrameTo(1.0f, 20.0f);
					break;
				case 507:
					moveFrameTo(0f, 20.0f);
					break;
				}
				return super.processMouseEvent(e);
			}
		}
		
	}
	public static void gotoWeb() {
		try{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			String s;
			if(ga2!=null)s=ga2.entrance.terms;
			else s="http://www.google.com";
			// Each "&" is wrapped in double quotes before the address is passed to gotoWeb.
			s = s.replace("&", "\"&\"");
			ga2.gotoWeb(s);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
