/*
 * Popup listing several gacha items on an icon board up to seven icons wide, sized to the number
 * of rows. It slides from the screen centre to 60 px above it. A mouse press on an icon previews
 * that item through ShopItemPopup, and a mouse event with ID 16385 closes the popup.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.GachaData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;

import raldelin.geom.Vector2D;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

public class GachaPluralItemPopup extends AmpedPopupWindow{
	ItemIconBoard2 icon;
	GachaData.Item[] items;
	Figure fback;
	
	public GachaPluralItemPopup(KWTManager m,GachaData.Item[] gi){
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/gachapluralitempopup.kwt"));
		items=gi;
		
		Vector2D v=LookAndFeel.getLAF().getSizeDimension();
		Vector2D v0=new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f));
		setMotion(v0,clipPosition(new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)-60),v));
		
		final int maxx=7;
		int capx;
		
		// Columns are min(n,7) and rows are the ceiling of n/7: 7 items give 7x1 and 8 give 7x2.
		// An empty array gives a 0x0 board.
		if(items.length>=maxx){
			capx=maxx;
		}
		else{
			capx=(items.length)%maxx;
		}
		int capy=(items.length)/maxx+1;
		if((items.length)%maxx==0)capy--;
		
		icon=(ItemIconBoard2)findNamedComponent("itemlist",this);
		fback=(Figure)findNamedFigure("backpanel",this);
		fback.setRect(0,0,300,50+40*capy);

		// Each row past the first adds 40 px. Setting y to minus half the height centres the
		// window on its position, and the board is centred horizontally with 7 px of padding.
		bnd.h=bnd.h+40*(capy-1);
		bnd.y=bnd.h/2*-1;
		icon.setCapacity(capx,capy);
		icon.bnd.w=40*capx+7;
		icon.bnd.h=40*capy+7;
		icon.p.x=(int)((bnd.w-icon.bnd.w)/2.0f);
		icon.p.y=33;
		icon.updateMatrix();
		icon.setItems(items);
		icon.setBalloonHelp(true);
	}
	
	protected boolean processMouseEvent(MouseEvent e){
		Object src=e.getSource();
		
		switch(e.getID()){
		case 501:
			{
				UserItems.Item item=null;
				if(src==icon)item=icon.getMouseOveredItem();
				if(item!=null){
					ShopItemPopup.previewItem(item,getKWTManager());
				}
			}
			break;
		}
		
		return super.processMouseEvent(e);
    }
	
	protected boolean checkEnd(Event e){
		if(e instanceof MouseEvent){
			if(((MouseEvent)e).getID()==16385)return true;
			return false;
		}
		return false;
	}
}
