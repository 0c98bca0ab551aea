package raldelin.kwt.event;

public class MouseEvent extends InputEvent{
	/**
	 * KWT numbering: dragged is 504 and wheel 505, unlike AWT. Clicked and wheel come from the
	 * console; the others are made by KWTManager from the polled button state.
	 */
	public static final int MOUSE_CLICKED=500;
	public static final int MOUSE_PRESSED=501;
	public static final int MOUSE_RELEASED=502;
	public static final int MOUSE_MOVED=503;
	public static final int MOUSE_DRAGGED=504;
	public static final int MOUSE_WHEEL=505;
	public static final int MOUSE_ENTERED=506;
	public static final int MOUSE_EXITED=507;
	int x;
	int y;
	int clickcount;
	boolean popuptrigger;
	int wheelrotation;
	public MouseEvent(int id, int modif, int _x, int _y, int clickCount, boolean popupTrigger, int wheelRotation){
		super(id,modif);
		x=_x;
		y=_y;
		clickcount=clickCount;
		popuptrigger=popupTrigger;
		wheelrotation=wheelRotation;
	}
	/**
	 * Reuses this event with new values, e.g. when its coordinates move into the owner's space.
	 */
	public void reset(int _id, int modif, int _x, int _y, int clickCount, boolean popupTrigger, int wheelRotation){
		id=_id;
		modifiers=modif;
		x=_x;
		y=_y;
		clickcount=clickCount;
		popuptrigger=popupTrigger;
		wheelrotation=wheelRotation;
	}
	public void setPos(int _x, int _y){
		x=_x;
		y=_y;
	}
	public int getX(){
		return x;
	}
	public int getY(){
		return y;
	}
	public int getClickCount(){
		return clickcount;
	}
	public boolean isPopupTrigger(){
		return popuptrigger;
	}
	/**
	 * Positive values mean the wheel was turned up.
	 */
	public int getWheelRotation(){
		return wheelrotation;
	}
	public String paramString(){
		return "id="+id+",x="+x+",y="+y+",modifiers="+modifiers+",clickCount="+clickcount+",wheelRotation="+wheelrotation;
	}
}
