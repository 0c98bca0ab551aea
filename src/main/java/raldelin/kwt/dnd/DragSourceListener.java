/*
 * Callbacks a drag source receives as a drag enters, moves over, leaves, changes action or ends,
 * each passed a DragSourceEvent.
 */
package raldelin.kwt.dnd;

import raldelin.kwt.event.EventListener;

public interface DragSourceListener extends EventListener{
	public void dragDrogEnd(DragSourceEvent e);
  public void dragEnter(DragSourceEvent e);
  public void dragOver(DragSourceEvent e);
  public void dragExit(DragSourceEvent e);
  public void dropActionChanged(DragSourceEvent e);
}
