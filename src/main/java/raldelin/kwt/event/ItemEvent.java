/*
 * Event reporting that an item was selected or deselected, carrying the source, the item and the
 * state change.
 */
package raldelin.kwt.event;

public class ItemEvent extends Event{
	public static final int ITEM_STATE_CHANGED=0x3124;
	public static final int SELECTED=1;
	public static final int DESELECTED=2;
	Object item;
	int statechange;
	public ItemEvent(Object source,int id,Object _item,int sc){
		super(id);
		setSource(source);
		item=_item;
		statechange=sc;
	}
	public Object getItem(){
		return item;
	}
	public int getStateChange(){
		return statechange;
	}
	/**
	 * An unknown ID or state value prints as "unknown type"; a selection prints as
	 * ITEM_STATE_CHANGED,item=...,stateChange=SELECTED.
	 */
	public String paramString(){
		String typeStr;	
		switch(getID()){
			case ITEM_STATE_CHANGED:
				typeStr="ITEM_STATE_CHANGED";
				break;
			default:
				typeStr="unknown type";
		}
		String stateStr;
		switch(statechange){
			case SELECTED:
				stateStr="SELECTED";
				break;
			case DESELECTED:
				stateStr="DESELECTED";
				break;
			default:
				stateStr="unknown type";
		}
    return typeStr+",item="+item+",stateChange="+stateStr;
	}
}
