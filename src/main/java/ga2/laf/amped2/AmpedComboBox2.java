/*
 * Draws a combo box as layered textures with a drop button on the right, and shows its items in a
 * popup list. createPopupMenu refills the single shared ListPanel from items, selects
 * currentindex, builds a PopupPane placed from the current item's row and stamps opentime.
 * PopupMouseHandler is registered on both the list and the popup. It commits a pick through
 * postItemEvent only when the index changed, then hides the popup. A modal press or release on the
 * popup pane itself closes it and drops the popup reference.
 */
package ga2.laf.amped2;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.ListPanel;
import raldelin.kwt.PopupPane;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicPopupPane2;
import raldelin.kwt.basic.CRectangle;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;

public class AmpedComboBox2 extends ComboBox
{
    PopupMouseHandler pmh = createPopupMouseHandler();
    PopupPane popup;
    int opentime;
    ListPanel list;
    Texture t1,t2,t3,ts,tri2,button;
    DrawingFigure bg;
    public static class AmpedListCellRenderer extends DefaultListCellRenderer
    {
        Texture back;
        /**
         * Five slots, filled through the mapping in setBGColor and getBGColor rather than indexed
         * directly by view state.
         */
        KWTColor[] bgColor = new KWTColor[5];
        public AmpedListCellRenderer()
        {
    	setIntercellSpacing(new Vector2D(12,0));
    	setTextStyle(new TextStyle("serif",null,new KWTColor(0xFF)));
    	setTextAlignment(3);
    	setTextColor(0,new KWTColor(0xEEEEEEFF));
    	setTextColor(1,new KWTColor(0xffffff80));
    	setTextColor(2,new KWTColor(0xFFFFFFFF));
    	setTextColor(3,new KWTColor(0xFFFFFFFF));
    	setTextColor(4,new KWTColor(0xFFFFFFFF));
    	// Through that mapping, states 2, 3 and 4 get a background, while state 1 and every other
    	// state get none, so paint skips the panel for them.
    	setBGColor(0,null);
    	setBGColor(1,null);
    	setBGColor(2,CosmicStyle.orange);
    	setBGColor(3,CosmicStyle.gray2);
    	setBGColor(4,CosmicStyle.orange);
    	back = (Texture) KWTManager.getLibrary().getImage("panel_4");
        }
        public void paint(KWTGraphics g)
        {
    	g.kglSetEnable(3042,true);
    	g.kglSetBlend(1);
    	// The panel texture is tinted by the state colour and inset one pixel on each side; the
    	// text is painted afterwards, with white set and blending turned off.
    	if(getBGColor(state)!=null)
    	{
    	    g.setColor(getBGColor(state));
    	    back.draw(x+1,y+1,w-2,h-2,g);
    	}
    	g.setColor(new KWTColor(0xFFFFFFFF));
    	g.kglSetEnable(3042,false);
    	textFigure.paint(g);

        }
        // view states are stored in their own slot order; unknown states share slot 0
        public void setBGColor(int state,KWTColor c)
        {
    	switch(state)
    	{
    	    default:bgColor[0]=c;break;
    	    case 3:bgColor[1]=c;break;
    	    case 1:bgColor[4]=c;break;
    	    case 2:bgColor[2]=c;break;
    	    case 4:bgColor[3]=c;break;
    	}
        }
        public KWTColor getBGColor(int state)
        {
    	switch(state)
    	{
    	    case 3:return bgColor[1];
    	    case 1:return bgColor[4];
    	    case 2:return bgColor[2];
    	    case 4:return bgColor[3];
    	}return bgColor[0];
        }

        public Figure getListCellRendererFigure(ListPanel list,Object val,int index,int viewstate)
    {
	return super.getListCellRendererFigure(list,val,index,viewstate);
    }

        public boolean isControllerTarget()
        {
    	return isVisible();
        }
    }
    /**
     * There are two input paths. With PS4 control active the pick is committed on press; otherwise
     * it is committed on release, so one click never commits twice.
     */
    protected class PopupMouseHandler extends MouseAdaptor
    {
        public void mousePressed(MouseEvent e)
        {
    	if(KWTManager.isPS4Control())
    	    if(e.getSource()==list)
    	    {
    		Object o = list.getSelectedItem();
    		int i = list.getSelectedIndex();
    		// An item is posted only when it is non-null and at a different index; picking the
    		// current item again just closes the popup.
    		if(o!=null)if(i!=currentindex)
    		{
    		    currentindex=i;
    		    postItemEvent(o,1);
    		}
    		hidePopup();

    	    }
        }
        public void mouseEntered(MouseEvent e)
        {
    	if(e.getSource()==list)
    	{
    	    list.requestDrag();
    	}
        }
        public void mouseReleased(MouseEvent e)
        {
    	if(KWTManager.isPS4Control())return;
    	// the release of the click that opened the list leaves it open for the next click
    	if(Clock.time() < opentime+200)return;
    	if(e.getSource()==list)
    	{
    	    Object o = list.getSelectedItem();
    	    int i = list.getSelectedIndex();
     	    if(o!=null)if(i!=currentindex)
    	    {
    		currentindex=i;
    		postItemEvent(o,1);
    	    }
    	    hidePopup();

    	}
        }
        /**
         * A press or release on the pane itself, rather than on the list, dismisses the popup
         * without changing the selection.
         */
        public void mousePressedModal(MouseEvent e)
        {
    	if(e.getSource()==popup)
    	{
    	    hidePopup();
    	    popup=null;
    	}
        }
        public void mouseReleasedModal(MouseEvent e)
        {
    	if(e.getSource()==popup)
    	{
    	    hidePopup();
    	    popup=null;
    	}
        }

    }
    protected PopupMouseHandler createPopupMouseHandler()
    {
        return new PopupMouseHandler();
    }
    public AmpedComboBox2()
    {
        super();
        // The list and its renderer are created once and reused by every popup; pmh is already set
        // here because field initialisers run before the constructor body.
        list = createListPanel();
        list.setListCellRenderer(new AmpedListCellRenderer());
        list.addMouseListener(pmh);
        t1 = (Texture) KWTManager.getLibrary().getImage("c12");
        t2 = (Texture) KWTManager.getLibrary().getImage("c08");
        t3 = (Texture) KWTManager.getLibrary().getImage("c08");

        tri2 = (Texture) KWTManager.getLibrary().getImage("tri2");
        button = (Texture) KWTManager.getLibrary().getImage("btn_common_g");

        setCursor(KWTManager.getLibrary().getCursor("finger"));
        bg = new DrawingFigure(new CRectangle());
        bg.setRect(-3,0,bnd.w+7,bnd.h);
        Fill fill = new Fill();
        fill.setColor(130,134,141,0,1,1,1,0);
        fill.setType(2);
        fill.setVertical();
        bg.setFill(fill);
        bg.setStrokeSet(null);
        bg.setRound(3f);
    }
    public ListPanel getListPanel()
    {
        return list;
    }
    public void paint(KWTGraphics g)
    {
        // bg is resized on every paint, so it follows later changes to bnd.
        bg.setRect(0,0,bnd.w,bnd.h);
        bg.paint(g);

        g.kglSetEnable(3042,true);
        g.kglSetBlend(1);
        g.kglColor1ui(0xFF);
        // Each layer is inset further: t1 by 2, t2 by 4 and t3 by 6 pixels, and the last two stop
        // 24 pixels short of the right edge, where the 22-wide button sits. With bnd.w 200 the
        // button spans x 174 to 196, and the selected item is drawn in a 166-wide area starting at
        // x 5.
        t1.draw(2,2,bnd.w-4,bnd.h-4,g);
        g.kglColor1ui(0xCCCCCCFF);
        t2.draw(4,4,bnd.w-8-24,bnd.h-8,g);

        g.kglColor1ui(0x999999FF);
        t3.draw(6,6,bnd.w-12-24,bnd.h-12,g);

        g.kglColor1ui(0xFFFFFFFF);
        button.draw(bnd.w-4-22,4,22,bnd.h-8,g);
        tri2.draw(bnd.w-4-17,10,g);
        Object item = getSelectedItem();
        if(item!=null)
        {
            // The selection is drawn by the list's renderer in view state 0, which maps to slot 0
            // and so gets no background.
            Figure c = list.getListCellRenderer().
                getListCellRendererFigure(list,item,getSelectedIndex(),0);
            c.setRect(5,5,bnd.w-24-10,bnd.h-10);
            c.paint(g);
        }
        // super.paint runs after the custom layers, so anything it draws lands over them.
        super.paint(g);
    }
    protected boolean wheelmoved(int r)
    {
        return false ;
    }
    Vector2D tpv = new Vector2D();
    protected Container createPopupMenu(Container rc)
    {
        playSound(1010);

        // With no items, no popup is built and null is returned.
        if(getItemSize()>0)
        {
            list.removeAllItems();
            list.addAllItems(items);
            list.setSelectedIndex(currentindex);
            list.setScrollSelectable(false);

            // Math.max turns a currentindex of -1 into the first row. The rect takes the combo's
            // width and y 0, so after the global transform it starts at the combo's top; the row's
            // own offset cy is passed to setLayout separately.
            Rect2D r = list.getItemRect(Math.max(0,currentindex));
            r.w = this.bnd.w;
            float cy= r.y;
            r.y = 0;
            getGlobalMatrix(new KWTMatrix()).transform(r);
    	    popup = createPopupPane();
    	    // mouseReleased reads opentime to ignore the release of the click that opened the
    	    // popup.
    	    opentime = Clock.time();

            popup.setContent(list);
            popup.setLayout(r,cy,rc);
            popup.addMouseListener(pmh);
            popup.addModalMouseListener(pmh);
            return popup;
        }else return null;


    }
    protected PopupPane createPopupPane()
    {
	return new BasicPopupPane2();
    }
    protected ListPanel createListPanel()
    {

        return new BasicListPanel();
    }

    public boolean isControllerTarget()
    {
        if(isEnabled()&&isVisible())return true;
        else return false;
    }
}
