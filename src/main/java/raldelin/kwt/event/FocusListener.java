package raldelin.kwt.event;

/**
 * Receives focus changes, one method per FocusEvent ID.
 */
public interface FocusListener extends EventListener{
  void focusGained(FocusEvent e);
  void focusLost(FocusEvent e);
}
