/*
 * Contract for something that can be dragged: it decides whether a drag may start and supplies
 * both what to draw and the data carried.
 */
package raldelin.kwt.dnd;

public interface DragSource {
	boolean acceptDrag(DragSourceEvent e);
	DragSourceDrawable getDragSourceDrawable();
	Object getDragSourceData();
}
