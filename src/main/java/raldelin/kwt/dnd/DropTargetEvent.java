/*
 * Event seen by a drop target during a drag. It records the phase as its ID, plus the drop action,
 * the integer position and the data being dragged.
 */
package raldelin.kwt.dnd;

import raldelin.kwt.event.Event;

public class DropTargetEvent extends Event{
  public static final int DRAG_ENTER=3000;
  public static final int DRAG_EXIT=3001;
  public static final int DRAG_OVER=3002;
  public static final int DROP=3003;
  public static final int DROP_ACTION_CHANGED=3004;
  /**
   * The action values are single distinct bits (1, 2 and bit 30), so an OR of several of them can
   * still be split apart with a mask.
   */
  public static final int ACTION_COPY=1;
  public static final int ACTION_MOVE=2;
  public static final int ACTION_LINK=0x40000000;

  int dropAction;
  int x,y;
  Object data;
  
  public DropTargetEvent(int id,int dropAction,int x,int y,Object data){
    super(id);
    this.dropAction=dropAction;
    this.x=x;
    this.y=y;
    this.data=data;
  }
  public int getDropAction(){
    return dropAction;
  }
  public int getX(){
    return x;
  }
  public int getY(){
    return y;
  }
  public Object getData(){
    return data;
  }
}
