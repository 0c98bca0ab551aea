/*
 * Event with no payload that signals a component gaining or losing focus.
 */
package raldelin.kwt.event;

public class FocusEvent extends Event{
  public static final int FOCUS_GAINED=0x3000;
  public static final int FOCUS_LOST=0x3001;
	public FocusEvent(int id){
		super(id);
	}
}
