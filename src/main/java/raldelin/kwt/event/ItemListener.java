package raldelin.kwt.event;

/**
 * Receives selection changes as ItemEvents.
 */
public interface ItemListener extends EventListener{
	void itemStateChanged(ItemEvent e);
}
