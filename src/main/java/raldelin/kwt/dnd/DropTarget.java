/*
 * Contract for a component that decides, for each DropTargetEvent, whether it accepts a drop.
 */
package raldelin.kwt.dnd;

public interface DropTarget{
	boolean acceptDrop(DropTargetEvent e);
}
