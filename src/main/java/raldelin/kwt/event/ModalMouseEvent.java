package raldelin.kwt.event;

public class ModalMouseEvent extends MouseEvent{
	/**
	 * Mouse events that happen outside a modal component are sent to it with these IDs, which
	 * reach ModalMouseListener instead of MouseListener.
	 */
	public static final int MODAL_MOUSE_CLICKED=0x4000;
	public static final int MODAL_MOUSE_PRESSED=0x4001;
	public static final int MODAL_MOUSE_RELEASED=0x4002;
	public static final int MODAL_MOUSE_MOVED=0x4003;
	public static final int MODAL_MOUSE_DRAGGED=0x4004;
	public static final int MODAL_MOUSE_WHEEL=0x4005;
	public ModalMouseEvent(int id, int modif, int x, int y, int clickCount, boolean popupTrigger, int wheelRotation){
		super(getModalID(id),modif,x,y,clickCount,popupTrigger,wheelRotation);
	}
	/**
	 * Maps MOUSE_CLICKED..MOUSE_WHEEL to the modal IDs; other IDs are returned unchanged.
	 */
	public static int getModalID(int id){
		if(id>=MOUSE_CLICKED && id<=MOUSE_WHEEL){
			return id-MOUSE_CLICKED+MODAL_MOUSE_CLICKED;
		}
		return id;
	}
}
