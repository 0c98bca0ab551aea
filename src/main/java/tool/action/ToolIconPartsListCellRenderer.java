/*
 * Renders one row of the icon parts list: the entry's id as text, its icon fitted into a 32-unit
 * box, and its name. getListCellRendererFigure stores the row's ToolIconListData before delegating
 * to the base class. setRect then lays out the inner IconCellRenderer from that stored data, so it
 * must run after the data is stored for each row. paint draws the inherited figure first and the
 * inner renderer over it.
 */
package tool.action;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ListPanel;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicListPanel;

public class ToolIconPartsListCellRenderer
extends    BasicListPanel.BasicListCellRenderer
{
	static final Vector2D zerospace =new Vector2D();
	protected float x;
	protected float y;
	protected float w;
	protected float h;
	
	private CellRenderer renderer =new IconCellRenderer();
    private ToolIconListData data;

	ToolIconPartsListCellRenderer() {
	}

	public Figure
	getListCellRendererFigure(ListPanel list, Object val, int index,int viewstate) {
		 // The cast fails for any value that is not a ToolIconListData.
		 data = (ToolIconListData)val; 

		return super.getListCellRendererFigure(list,val,index,viewstate );
	}

	public void
	setRect( float x, float y, float width, float height ) {
		// The background figure is inset by one unit on the left, top and right, and keeps the
		// full height.
		drawingFigure.setRect(x + 1f, y + 1f, width - 2f, height );
		renderer.setRect( x, y, width, height );
		this.x =x;
		this.y =y;
		this.w =width;
		this.h =height;
	}
	public void paint( KWTGraphics g ) {
		drawingFigure.paint( g );
		renderer.paint( g );
	}

	abstract class CellRenderer
	{
		abstract void setRect( float x, float y, float width, float height );
		abstract void paint( KWTGraphics g );
	}

	class IconCellRenderer extends CellRenderer {

		Vector2D spacing =new Vector2D(10.f,0.f );
		Rect2D ir =new Rect2D();
		GLImage image =null;

		String text;
		String text2;
		int size;
		int strlen;
		TextFigure nameFigure =new TextFigure();
		Texture tex_icon;

		IconCellRenderer() {
		}
		void setRect( float x, float y, float width, float height ) {
			// The inherited text figure is reused for the id column, 50 wide, starting at x+2.
			ToolIconPartsListCellRenderer.this.textFigure.setAlignment(3);
			ToolIconPartsListCellRenderer.this.textFigure.setSpacing(spacing);
			ToolIconPartsListCellRenderer.this.textFigure.setRect( x+2f,y, 50f, height);
			ToolIconPartsListCellRenderer.this.textFigure.setText(Integer.toString(data.getID()));

			GCTexture t = data.getIconTexture();
			tex_icon = null;
			if(t != null){
				tex_icon = t.getOriginal();
				// Icons no larger than 32 in each direction are drawn at their own size, centred
				// in a 32 box whose left edge is 60 whatever the row's x, and whose top is y+2.
				if( tex_icon.getWidth() <= 32 && t.getHeight() <= 32 ){
					ir.set( 60+(32-tex_icon.getWidth())/2, y+2f+(32-tex_icon.getHeight())/2, tex_icon.getWidth(), tex_icon.getHeight() );
				}else{
					// scale the icon down to fit a 32x32 box
					float max =Math.max( tex_icon.getWidth(), tex_icon.getHeight() );
					// Scales by the longer side: a 64x32 icon gives max 64, w 32 and h 16, placed
					// at x 60 and y+2+8.
					float w =(float)((tex_icon.getWidth()  * 32) / max);
					float h =(float)((tex_icon.getHeight() * 32) / max);
					ir.set( 60+(int)((32f-w)/2f) , y+2f+(int)((32f-h)/2f), w, h );
				}
			}

			nameFigure.setAlignment(3);
			nameFigure.setSpacing(spacing);
			// The name column starts 100 units right of the row's x and is 100 wide.
			nameFigure.setRect( x+100f,y, 100f, height);
			nameFigure.setText(data.getIconName());

		}

		void paint( KWTGraphics g ) {
			ToolIconPartsListCellRenderer.this.textFigure.paint(g);
			// Rows without a texture draw only the two text figures.
			if( tex_icon != null )
			tex_icon.draw(ir.x,ir.y,ir.w,ir.h, g);
			nameFigure.paint(g);
		}
	}

}
