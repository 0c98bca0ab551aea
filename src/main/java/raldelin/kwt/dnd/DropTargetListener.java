/*
 * Callbacks a drop target receives through the phases of a drag: enter, move over, exit, drop and
 * action change.
 */
package raldelin.kwt.dnd;

import raldelin.kwt.event.EventListener;

public interface DropTargetListener extends EventListener{
	public void dragEnter(DropTargetEvent e);
	public void dragOver(DropTargetEvent e);
	public void dragExit(DropTargetEvent e);
	public void drop(DropTargetEvent e);
	public void dropActionChanged(DropTargetEvent e);
}
