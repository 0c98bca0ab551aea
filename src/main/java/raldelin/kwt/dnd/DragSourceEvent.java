/*
 * Input event for the drag-source side that carries integer pointer coordinates, modifier flags
 * and a drag action. Its action constants reuse the drop-target values, so the two sides compare
 * actions directly.
 */
package raldelin.kwt.dnd;

import raldelin.kwt.event.InputEvent;

public class DragSourceEvent extends InputEvent{
  /**
   * The IDs run from 3100 to 3104, apart from DropTargetEvent's 3000 to 3004, so events from the
   * two sides cannot share an ID.
   */
  public static final int DRAG_ENTER=3100;
  public static final int DRAG_EXIT=3101;
  public static final int DRAG_OVER=3102;
  public static final int DROP=3103;
  public static final int DROP_ACTION_CHANGED=3104;
  public static final int ACTION_COPY=DropTargetEvent.ACTION_COPY;
  public static final int ACTION_MOVE=DropTargetEvent.ACTION_MOVE;
  public static final int ACTION_LINK=DropTargetEvent.ACTION_LINK;
  
  int dragaction;
  int x,y;
  public DragSourceEvent(int id,int modif,int _x,int _y,int act){
    super(id,modif);
    x=_x;
    y=_y;
    dragaction=act;
  }
  public int getX(){
    return x;
  }
  public int getY(){
    return y;
  } 
  public int getDragAction(){
    return dragaction;
  }
}
