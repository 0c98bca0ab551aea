package raldelin.kwt.event;

/**
 * Marker interface with no methods.
 */
public interface EventListener{
  //should implement at least one listener that has a listener method which takes
  //one event type as a parameter.
}
