/*
 * Abstract drop-down holding an ordered item list and a current index, where -1 means nothing is
 * selected. Items come from add, change and remove calls or from document data given as an
 * Object[] or a List, and the CONTENTS parameter replaces all of them. A press records the index
 * and opens the popup that a subclass builds in createPopupMenu, added to the root container. A
 * release outside the box, or a hidePopup call, removes the popup and posts an action event only
 * if the selection moved. The wheel steps the selection within bounds and posts an item event.
 */
package raldelin.kwt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import raldelin.kwt.event.MouseEvent;

public abstract class ComboBox extends KeyFrameEventContainer
{

	protected int currentindex;
	protected ArrayList items;

	ParamList paramList;

	public ComboBox()
	{	
		super();
		// Starts with no selection; the first addItem then selects index 0.
		currentindex=-1;

		items=new ArrayList(10);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}


	/**
	 * Id 28 is the CONTENTS parameter handled in setParam and getParam.
	 */
	static ParamDesc paramListDesc=new ParamDesc("CONTENTS",28,18,true,true);
	
    public int getParamDescList(ParamDesc[] buf)
    {
        int c=super.getParamDescList(buf);
        buf[c++]=paramListDesc;
        return c;
    }

    public void setParam(int id,Object o)
	{
		switch(id)
        {
			case 28: // contents
                paramList=(ParamList)o;
                // The ParamList is kept for getParam and its items are copied in through
                // setDocumentData.
                removeAllItems();
                setDocumentData(paramList);
                break;
			
			default:super.setParam(id,o);break;
		}
	}

	public Object getParam(int id)
 	{
		switch(id)
		{
			case 28: // contents
                return paramList;

			default:return super.getParam(id);
		}
	}


	public Object getItemAt(int index)
	{
		return items.get(index);
	}

	public void addItem(Object o)
	{

		items.add(o);
		if(currentindex<0) setSelectedIndex(0);
	}
	public void addItemAt(int index,Object o)
	{
		items.add(index,o);
		// Inserting at or before the selection shifts it so the same item stays selected: with
		// index 1 selected, inserting at 0 moves the selection to 2.
		if(currentindex>=0 && index<=currentindex) currentindex++;
		if(currentindex<0) setSelectedIndex(0);
	}

	public void addItems(Object[] o)
	{
		for(int l=0;l<o.length;l++)
			if(o[l]!=null) addItem(o[l]);
	}
	
	public void addAllItems(List a)
	{
		int l;
		for(l=0;l<a.size();l++)
		{
			Object o=a.get(l);
			if(o!=null) addItem(o);
		}
	}
	
	public void changeItem(int index,Object o)
	{
		// Indices at or past the end are ignored.
		if(index>=items.size()) return;

		items.remove(index);
		items.add(index,o);
		if(currentindex<0) setSelectedIndex(0);
	}


	public void removeItemAt(int i)
	{
		items.remove(i);

		if(items.size()==0) setSelectedIndex(-1);
		else
		{
			// The selection moves to the removed position, or back one if the last item went: with
			// 3 items, removing index 2 selects 1.
			if(i>=items.size()) i--;

			setSelectedIndex(i);

		}
	}

	public void removeAllItems()
	{
		items.clear();
		setSelectedIndex(-1);
	}

	public int getItemSize()
	{
		return items.size();
	}
	public int getSelectedIndex()
	{
		return currentindex;
	}

	public void setSelectedIndex(int index)
	{
		// Any index outside 0..size-1, including the -1 that indexOf returns, clears the
		// selection.
		if(index>=0 && index<items.size()) currentindex=index;
		else currentindex=-1;

	}

	public Object getSelectedItem()
	{
		Object selectedItem=null;
		if(currentindex>=0) selectedItem=items.get(currentindex);
		return selectedItem;
	}

	public void setSelectedItem(Object o)
	{
		if(o!=null)
		{
			int l;
			// The loop decides the result: the last item equal to o wins, and with no match the
			// selection stays at -1.
			setSelectedIndex(items.indexOf(o));
			setSelectedIndex(-1);
			for(l=0;l<items.size();l++)
				if(o.equals(items.get(l)))
				{
					setSelectedIndex(l);
				}
				
			repaint();
		}		
	}

	
    public void setDocumentData(Object o)
    {
		this.removeAllItems();

        List a=(o instanceof Object[]) ? Arrays.asList((Object[])o) : (List)o;
		
        int l;
        for(l=0;l<a.size();l++)
			addItem(a.get(l));

    }

    public Object getDocumentData()
    {
        return items.toArray();
    }
    
    public Object getFormData()
    {
    	return getSelectedItem();
    }
	
	

	public void paint(KWTGraphics g)
	{
		super.paint(g);
	}

	protected abstract Container createPopupMenu(Container parent);
	protected boolean mousein=false;
	protected boolean processMouseEvent(MouseEvent e)
	{
		switch(e.getID())
		{
			case 505: // wheel
				if(wheelmoved(e.getWheelRotation())) e.consume();
				break;
			case 501: // pressed
				if(e.getSource()==this)
				{
					super.processMouseEvent(e);
					
					// The index at open time lets hidePopup tell whether the selection changed.
					this.pressedsel=currentindex;
					
                	showPopup();

					e.consume();
					return true;
				}
				break;
			case 506: // entered
				mousein=true;
				break;				
			case 507: // exited
				mousein=false;
				break;
				
			case 502: // released
				// A release outside the box closes an open popup; a release inside leaves it open
				// so an item can be picked.
				if(popupc!=null && this.isVisible()==true && !contains(e.getX(),e.getY()))
				{
					hidePopup();
					e.consume();
					return true;
				}
				break;

		}
		return super.processMouseEvent(e);
	}
	protected boolean wheelmoved(int r)
	{
		// Positive rotation moves up the list, so index 3 with r=1 gives 2, clamped to 0..size-1.
		// On an empty list this ends at -1, equal to the current index, so no change is reported.
		int i=getSelectedIndex()-r;
		i=Math.max(0,i);
		i=Math.min(i,getItemSize()-1);

		if(i!=getSelectedIndex())
		{
			setSelectedIndex(i);

			this.postItemEvent(getSelectedItem(),1);

			repaint();
			return true;
		}

		return false;
	}
	
	protected boolean popupshown=false;
	Container popupc;

	int pressedsel;

	protected void showPopup()
	{
		// Only one popup at a time; nothing opens for an empty list or when the root is not a
		// Container.
		if(popupc!=null) return;
		if(getItemSize()>0)
		{
			Component _c=getRootContainer();
			if(_c==null || !(_c instanceof Container)) return;
			
			Container root=(Container)_c;
			

			popupc=createPopupMenu(root);
			root.add(popupc);
			if(KWTManager.PS4_CONTROL) popupc.requestFocus();
			
			popupshown=true;

		}
	}

	protected void hidePopup()
	{
		// Teardown holds the paint lock so it does not overlap painting that takes the same lock.
		synchronized(KWTManager.PAINT_LOCK)
		{
			if(popupc!=null)
			{
				popupc.disappear();
				popupc.clear();
	
				popupc.removeMouseListener(this);
				removeMouseListener(popupc);
			}
			
			popupshown=false;
			popupc=null;
			resetMouseMethod();
			
			if(KWTManager.PS4_CONTROL)
				requestFocus();
				
			// notify only when the selection changed while the popup was open
			if(currentindex!=pressedsel && currentindex>=0)
				postActionEvent("",0);
			
		}
	}

	public boolean performMethod(int id)
	{
		// Methods invoked by id are refused while the popup is shown.
		if(popupshown) return false;
		return super.performMethod(id);
	}

}
