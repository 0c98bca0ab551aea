/*
 * Returns the figure that draws one list cell, chosen by the cell's value, its index and one of
 * the VIEW_ state codes.
 */
package raldelin.kwt;

public interface ListCellRenderer
{
	public final static int VIEW_INVALID = -1;

	public final static int VIEW_DEFAULT = 0,
		VIEW_DISABLED = 1,
		VIEW_FOCUSED = 2,
		VIEW_MOUSEIN = 3,
		VIEW_FOCUSED_AND_MOUSEIN = 4,
		VIEW_BUTTON_DOWN = 5,
		VIEW_SELECTED = 6,
		VIEW_HILIGHT = 7;

	public Figure getListCellRendererFigure(ListPanel panel, Object value, int index, int viewType);
}
