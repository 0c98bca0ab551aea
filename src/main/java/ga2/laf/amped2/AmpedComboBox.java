/*
 * Implements a combo box that paints a layered frame with an arrow button and draws the selected
 * item using the list's own cell renderer. On opening, the items are copied into a list panel
 * shown in a popup placed relative to the box. A single PopupMouseHandler listens on both the list
 * and the popup. Releasing on the list commits a changed selection and posts an item event; modal
 * presses or releases on the popup close it. Subclasses can replace the popup pane, list panel and
 * handler through the factory methods.
 */
package ga2.laf.amped2;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.ListPanel;
import raldelin.kwt.PopupPane;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicPopupPane;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class AmpedComboBox
extends raldelin.kwt.ComboBox
{
	
	/**
	 * Created by the field initializer, before the constructor body runs, so an overriding
	 * createPopupMouseHandler executes before the subclass's own fields are set.
	 */
	PopupMouseHandler pmh=createPopupMouseHandler();
	PopupPane popup;
	ListPanel list;
	
	/**
	 * t2 and t3 load the same image; paint tints them differently to layer the frame.
	 */
	Texture t1,t2,t3,ts,tri2;
	public AmpedComboBox(){
		list=createListPanel();
		list.setListCellRenderer(new AmpedListCellRenderer());
		list.addMouseListener(pmh);
		t1=KWTManager.getLibrary().getImage("c12");
		t2=KWTManager.getLibrary().getImage("c08");
		t3=KWTManager.getLibrary().getImage("c08");
		tri2=KWTManager.getLibrary().getImage("tri2");
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}

	public ListPanel getListPanel(){
		return list;
	}
	
	/**
	 * Layout example with bnd.w 120: the text well spans x 4 to 92 and the arrow column x 94 to
	 * 116; the selected item is drawn at (5,5) with width 86.
	 */
	public void paint(KWTGraphics g){
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.kglColor1ui(0x000000ff);
		t1.draw(0,0,bnd.w,bnd.h,g);
		g.kglColor1ui(0xccccccff);
		t2.draw(4,4,bnd.w-8-24,bnd.h-8,g);
		g.kglColor1ui(0x999999ff);
		t3.draw(6,6,bnd.w-12-24,bnd.h-12,g);
		g.kglColor1ui(0xFF9933ff);
		t2.draw(bnd.w-4-22,4,22,bnd.h-8,g);
		g.kglColor1ui(0xff3900ff);
		t3.draw(bnd.w-4-20,6,18,bnd.h-12,g);
		g.kglColor1ui(0xffffffff);
		tri2.draw(bnd.w-4-17,10,g);
		
		Object item=getSelectedItem();
		if(item!=null){
			Figure c=list.getListCellRenderer().getListCellRendererFigure(list,item,getSelectedIndex(),0);
			c.setRect(5,5,bnd.w-24-10,bnd.h-10);
			c.paint(g);
		}
		super.paint(g);
	}
	
	protected boolean wheelmoved(int r){
		return false;
	}
	
	Vector2D tpv=new Vector2D();
	/**
	 * The list is refilled from items on each opening. The row rect of the current index (clamped
	 * to 0 when nothing is selected) is widened to the box width, and its y is zeroed and passed
	 * separately as cy before being converted to global coordinates. Returns null when there are
	 * no items.
	 */
	protected Container createPopupMenu(Container rc){
		
		playSound(1010);
		if(getItemSize()>0){
			list.removeAllItems();
			list.addAllItems(items);
			list.setSelectedIndex(currentindex);
			list.setScrollSelectable(false);
			Rect2D r=list.getItemRect(Math.max(0,currentindex));
			r.w=bnd.w;
			float cy=r.y;
			r.y=0;
			getGlobalMatrix(new KWTMatrix()).transform(r);
			popup=createPopupPane();
			popup.setContent(list);
			popup.setLayout(r,cy,rc);
			popup.addMouseListener(pmh);
			popup.addModalMouseListener(pmh);
			return popup;
		}
		return null;
	}
	
	protected PopupPane createPopupPane(){
		return new BasicPopupPane();
	}
	protected ListPanel createListPanel(){
		return new BasicListPanel();
	}
	
	
	protected class PopupMouseHandler extends MouseAdaptor{
		public void mouseEntered(MouseEvent e){
			if(e.getSource()==list){
				list.requestDrag();
			}
		}
		/**
		 * An item event is posted only for a non-null item at a new index; the popup hides either
		 * way.
		 */
		public void mouseReleased(MouseEvent e){
			if(e.getSource()==list){
				Object o=list.getSelectedItem();
				int i=list.getSelectedIndex();
				if(o!=null && i!=currentindex){
					currentindex=i;
					postItemEvent(o,1);
				}
				hidePopup();
			}
		}
		
		/**
		 * Clearing popup drops the reference so a later modal event from the old pane is ignored.
		 */
		public void mousePressedModal(MouseEvent e){
			if(e.getSource()==popup){
				hidePopup();
				popup=null;
			}
		}
		public void mouseReleasedModal(MouseEvent e){
			if(e.getSource()==popup){
				hidePopup();
				popup=null;
			}
		}
	}
	protected PopupMouseHandler createPopupMouseHandler(){
		return new PopupMouseHandler();
	}

	/**
		リスト項目coobBoxにあった項目を描画するためのListCellRenderer.
	*/
	public static class AmpedListCellRenderer extends raldelin.kwt.DefaultListCellRenderer{
		/**
		 * Sets text colors and background fills for view states 0 to 4; states 0 and 1 get no
		 * fill.
		 */
		public AmpedListCellRenderer(){
			setIntercellSpacing(new Vector2D(12,0));
			setTextStyle(new TextStyle("serif",null,new KWTColor(0xcc3300ff)));
			setTextAlignment(3);
			
			setTextColor(0,new KWTColor(0xeeeeeeff));
			setTextColor(1,new KWTColor(0xffffff80));
			setTextColor(2,new KWTColor(0xffffffff));
			setTextColor(3,new KWTColor(0xffffffff));
			setTextColor(4,new KWTColor(0xffffffff));
			
			setBackgroundFill(0,null);
			setBackgroundFill(1,null);
			setBackgroundFill(2,raldelin.kwt.basic.CosmicStyle.orangefill);
			setBackgroundFill(3,raldelin.kwt.basic.CosmicStyle.gray2fill);
			setBackgroundFill(4,raldelin.kwt.basic.CosmicStyle.orangefill);
		}
		
		public Figure getListCellRendererFigure(ListPanel list,Object val,int index,int viewstate){
			return super.getListCellRendererFigure(list,val,index,viewstate);
		}
		
		public void paint(KWTGraphics g){
			super.paint(g);
		}
	}
}
