/*
 * Wraps a Runnable as the event source under the single INVOKE ID, so whoever dispatches the event
 * can fetch it through getSource.
 */
package raldelin.kwt.event;

public class InvokeEvent extends Event{
  public static final int INVOKE=0x3150;
  public InvokeEvent(Runnable r){
    super(INVOKE);
    setSource(r);
  }
}
