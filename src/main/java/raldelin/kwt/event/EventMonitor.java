/*
 * Observer that is handed each dispatched event, whatever its type.
 */
package raldelin.kwt.event;

public interface EventMonitor{
  public void eventDispatched(Event e);
}
