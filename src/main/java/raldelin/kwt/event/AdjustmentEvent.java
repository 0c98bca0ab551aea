/*
 * Input event reporting a changed value, such as from a scrollbar, together with how it changed
 * (unit, block, track or set) and its source object.
 */
package raldelin.kwt.event;

public class AdjustmentEvent extends InputEvent{
  public static final int ADJUSTMENT_VALUE_CHANGED=0xfc10;
  public static final int UNIT_INCREMENT=1;
  public static final int UNIT_DECREMENT=2;
  public static final int BLOCK_DECREMENT=3;
  public static final int BLOCK_INCREMENT=4;
  public static final int TRACK=5;
  public static final int SET=6; 
  
  int value;
  int adjustmentType;
	/**
	 * Parameter order is source, id, type, value, modifiers; passing type and value in swapped
	 * order would still compile.
	 */
	public AdjustmentEvent(Object source,int id,int type,int val, int modif){
		super(id,modif);
    setSource(source);
    adjustmentType=type;
    value=val;
	}
  public int getValue(){
    return value;
  }
  public int getAdjustmentType(){
    return adjustmentType;
  }
}
