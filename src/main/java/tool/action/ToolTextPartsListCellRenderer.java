/*
 * Draws one list row for a ToolTextListData entry as two left-aligned text columns: its ID and its
 * name. getListCellRendererFigure records the row's value, setRect lays out both columns from that
 * value, and paint draws them. All three go through the TextCellRenderer delegate, so the value
 * must be recorded before setRect for the texts to change.
 */
package tool.action;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.GLImage;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ListPanel;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicListPanel;

public class ToolTextPartsListCellRenderer extends BasicListPanel.BasicListCellRenderer
{
	final static Vector2D zerospace = new Vector2D(); 
	
	/**
	 * Rectangle from the last setRect call; TextCellRenderer reads w to size the name column.
	 */
	protected float x, y;
	protected float w, h;
	
	private CellRenderer renderer = new TextCellRenderer();
	
	private ToolTextListData data;
	
	ToolTextPartsListCellRenderer()
	{
		super();
	}

	public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate)
	{
		// Kept for the following setRect call; a value that is not a ToolTextListData throws
		// ClassCastException here.
		data = (ToolTextListData)val;
		return super.getListCellRendererFigure(list, val, index, viewstate);
	}

	public void setRect(float x, float y, float width, float height)
	{
		renderer.setRect(x, y, width, height);
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	public void paint(KWTGraphics g)
	{
		renderer.paint(g);
	}
	
	abstract class CellRenderer
	{
		/**
		 * indexCell, nameCellのUI配置を設定します。
		 * 
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 */
		abstract void setRect(float x, float y, float width, float height);

		abstract void paint(KWTGraphics g);
	}

	class TextCellRenderer extends CellRenderer
	{
		Vector2D spacing = new Vector2D(20f, 0f);
		Rect2D rect = new Rect2D();
		Rect2D rect2 = new Rect2D();
		GLImage image = null;
		String text = null;
		String text2 = null;
		int size = 0;
		int textLength = 0;

		TextCellRenderer()
		{
		}

		/**
		 * indexCell, nameCellのUI配置を設定します。
		 * 
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 */
		void setRect(float x, float y, float width, float height)
		{
			// With no recorded value, both figures keep their previous layout and text.
			if (data != null)
			{
				// 3: 左寄せ
				textFigure.setAlignment(3);
				textFigure.setSpacing(spacing);
				// The ID column starts 8 units in and is 100 wide; the name column starts at x +
				// 120 and takes the rest of w.
				textFigure.setRect(x + 8 , y, 100, height);
				textFigure.setText(Integer.toString(data.getID()));

				nameFigure.setAlignment(3);
				nameFigure.setSpacing(spacing);
				nameFigure.setRect(x + 120, y, w - (x + 120), height);
				nameFigure.setText(data.getName());
			}
		}

		/*
			*  （非 Javadoc）
			* @see tool.action.ToolTextPartsListCellRenderer.CellRenderer#paint(raldelin.kwt.KWTGraphics)
			*/
		void paint(KWTGraphics g)
		{
			textFigure.paint(g);
			nameFigure.paint(g);
		}

		private TextFigure nameFigure = new TextFigure();
	}

}
