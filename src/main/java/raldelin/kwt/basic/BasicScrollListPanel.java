/*
 * Puts a ListPanel inside a BasicScrollPane that never has a horizontal scrollbar, and presents
 * the pair as one container. Item and selection changes go to the list and are followed by
 * pane.revalidate(). Queries, listeners and methods go straight to the list. Param id 13 is
 * handled here, ids 28 and 31 are routed to the list, and all other ids go to Container.
 */
package raldelin.kwt.basic;

import java.util.Hashtable;

import raldelin.kwt.Container;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.ListPanel;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TextListener;

public class BasicScrollListPanel extends Container{
	final static int PARAM_VSCROLL = 13;
	final static int PARAM_CONTENTS = 28;

	static ParamDesc scrollDesc = new ParamDesc("VSCROLL", PARAM_VSCROLL, 3, true, true);
	static ParamDesc paramListDesc = new ParamDesc("CONTENTS", PARAM_CONTENTS, 18, true, true);
	BasicScrollPane pane;
	ListPanel list;
	//水平方向のスクロールバーは今のところ無いものとして実装
	boolean dock = true;
	public BasicScrollListPanel(){
		this(new BasicListPanel());
	}
	public BasicScrollListPanel(ListPanel panel){
		// dock is passed as the vertical scrollbar flag, and the horizontal flag is always false.
		pane = new BasicScrollPane(dock, false);
		list = panel;
		pane.setContent(list);
		add(pane);
		{
			Hashtable m = new Hashtable();
			m.put("blink", new KWTMethod().play(1f,3f,20f,5,true).skipTo(0f));
			setMethods(m);
		}
	}
	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		// The pane takes the full width and height at the local origin before the container's own
		// bounds are set.
		pane.setRect(0,0,w,h);
		super.setRect(x,y,w,h,pivx,pivy);
	}
	public void setDocumentData(Object data){
		list.setDocumentData(data);
		// Each content change is followed by revalidate on the pane, so it lays out again around
		// the changed list.
		pane.revalidate();
	}
	public Object getDocumentData(){
		return list.getDocumentData();
	}
	public Object getFormData(){
		// Form data is the selected item, not the document data.
		return list.getSelectedItem();
	}
	public void dockScroll(boolean dock){
		// An unchanged setting returns early, so the scrollbar is reset and the list relaid out
		// only on a real change.
		if(this.dock == dock)return;
		this.dock = dock;
		pane.setScrollbar(dock, false);
		list.updateLayout();
	}
	public int getParamDescList(ParamDesc[] buf){
		// Appends two descriptors after Container's; buf needs room for both, or the store throws
		// ArrayIndexOutOfBoundsException.
		int c = super.getParamDescList(buf);
		buf[c++] = paramListDesc;
		buf[c++] = scrollDesc;
		return c;
	}
	public void setSelectedItem(Object item){
		list.setSelectedItem(item);
		pane.revalidate();
	}
	public void setSelectedIndex(int index){
		list.setSelectedIndex(index);
		pane.revalidate();
	}
	public int getSelectedIndex(){
		return list.getSelectedIndex();
	}
	
	public void removeItemAt(int index){
		list.removeItemAt(index);
		pane.revalidate();
	}
	public void removeAllItems(){
		list.removeAllItems();
		pane.revalidate();
	}
	public void addAllItems(Object[] items){
		list.addAllItems(items);
		pane.revalidate();
	}
	public void addItemAt(int index, Object item){
		list.addItemAt(index, item);
		pane.revalidate();
	}
	public ListPanel getListPanel(){return list;}
		
	public void setParam(int id, Object value){
		// Null values are dropped for every id, including ids that would go to Container.
		if(value == null)return;
		switch(id){
		case PARAM_VSCROLL:
			// Expects a boolean[] whose first element is the vertical flag; any other type throws
			// ClassCastException.
			boolean[] bs = (boolean[])value;
			dockScroll(bs[0]);
			break;
		case PARAM_CONTENTS:
		// Ids 28 and 31 belong to the list, so both setParam and getParam send them there.
		case 31:
			list.setParam(id, value);
			break;
		default:
			super.setParam(id,value);
		}
	}
	public Object getParam(int id){
		switch(id){
		case PARAM_VSCROLL:
			return new boolean[]{dock};
		case PARAM_CONTENTS:
		case 31:
			return list.getParam(id);
		default:
			return super.getParam(id);
		}
	}
	public synchronized void addActionListener(ActionListener l){
		// Listeners are registered on the inner list directly; this container keeps no listeners
		// of its own.
		list.addActionListener(l);
	}
	public synchronized void removeActionListener(ActionListener l){
		list.removeActionListener(l);
	}

	
	public synchronized void addTextListener(TextListener l){
		list.addTextListener(l);
	}
	public synchronized void removeTextListener(TextListener l){
		list.removeTextListener(l);
	}
	public void performMethod(KWTMethod m){
		list.performMethod(m);
	}
	public void performMethodAndWait(KWTMethod m){
		list.performMethodAndWait(m);
	}
}
