package raldelin.kwt;

import raldelin.kwt.dnd.DragSourceDrawable;

/**
 * Interface to be implemented by the objects to be added in the listpanel or to be shown in the list.
 *
 */
public interface ListItemComponent
{
	/**
	 * Enabled updating the over state.
	 * @param mouseEnter true to display the over state.
	 */
	void mouseEntered(boolean mouseEnter);
	/**
	 * Enabled updating the selected state.
	 * @param selected true to display the selected state.
	 */
	void selected(boolean selected);
	/**
	 * Enabled updating the pickedup state.
	 */
	void pickedup();
	/**
	 * When entered into DnD State, then this method is invoked for checking if this component is draggable.
	 * @return true if the component is draggable.
	 */
	boolean isDraggable();
	/**
	 * If this component is draggable. This method is invoked for obtaining the representational drawable when dragging.
	 * @return the drawable targeted for display.
	 */
	DragSourceDrawable getDragSourceDrawable();
}
