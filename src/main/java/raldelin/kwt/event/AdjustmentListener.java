package raldelin.kwt.event;

public interface AdjustmentListener extends EventListener{
  /**
   * Receives the new value and the kind of adjustment that produced it.
   */
  void adjustmentValueChanged(AdjustmentEvent e);
}
