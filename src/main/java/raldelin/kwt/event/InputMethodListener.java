package raldelin.kwt.event;

/**
 * Receives input method text changes as InputMethodEvents.
 */
public interface InputMethodListener extends EventListener{
  public void textChanged(InputMethodEvent e);
}
