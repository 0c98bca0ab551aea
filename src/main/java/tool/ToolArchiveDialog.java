/*
 * Archive dialog that keeps a reference to its scroll pane and can take a requested size before it
 * is shown.
 */
package tool;

import raldelin.geom.Rect2D;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicScrollPane;

public class ToolArchiveDialog extends BasicArchiveDialog
{
	Figure backgroundFigure;
	ScrollPane toolScrollPane;

	Rect2D dialogRect;

	public ToolArchiveDialog(String title, Resource r, int type)
	{
		super(title, r, type);
	}

	protected ScrollPane createScrollPane(boolean vsb, boolean hsb)
	{
		toolScrollPane = new BasicScrollPane(vsb, hsb);
		return toolScrollPane;
	}

	public void show(Container rc, Container.Entry fr, float w, float h)
	{
		// The requested size is used only if it fits strictly inside the parent and is larger than
		// 280 by 320; otherwise the current bounds stay. For example, 300 by 400 inside an 800 by
		// 600 parent is used.
		if (w < rc.bnd.w && h < rc.bnd.h && w > 280 && h > 320)
		{
			bnd.w = w;
			bnd.h = h;
		}

		super.show(rc, fr);
	}
}
