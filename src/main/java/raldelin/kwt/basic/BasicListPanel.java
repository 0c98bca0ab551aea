/*
 * List panel look: the list's element class name picks the cell renderer, and a single "blink"
 * method is registered. Resource values get a renderer that draws an icon for directories, and
 * every other class gets the plain text renderer. Both renderers pick text colour and background
 * fill by a view-state index from 0 to 4. getControlComponents adds one global point per visible
 * row ahead of whatever the base class adds.
 */
package raldelin.kwt.basic;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.ListCellRenderer;
import raldelin.kwt.ListPanel;
import raldelin.kwt.TextStyle;
import raldelin.util.Vector2DPool;

/**
 * リストパネルの見た目を定義してある
 * もし、見た目を変える場合はこのクラスの一部を変更または継承する
 */
public class BasicListPanel extends ListPanel
{
	//いろいろなデータ
	public static final KWTColor	DEFAULT_FONT_COLOR					= CosmicStyle.gray4;
	public static final KWTColor	DEFAULT_DISABLED_FONT_COLOR			= CosmicStyle.gray3;
	public static final KWTColor	DEFAULT_SELECTED_FONT_COLOR			= CosmicStyle.white;
	public static final KWTColor	DEFAULT_MOUSEIN_FONT_COLOR			= CosmicStyle.white;
	public static final KWTColor	DEFAULT_SELECTED_MOUSEIN_FONT_COLOR	= CosmicStyle.white;
	public static final int 		DEFAULT_BORDER_WIDTH				= 1;
	public static final int 		DEFAULT_MOUSEIN_BORDER_WIDTH		= 1;
	public static final int 		DEFAULT_SELECTED_BORDER_WIDTH		= 1;
	public static final int 		DEFAULT_SELECTED_MOUSEIN_BORDER_WIDTH	= 1;
	public static final int 		DEFAULT_DISABLED_BORDER_WIDTH		= 1;
	
	public BasicListPanel()
	{
		// The default element class is String, so this panel gets a BasicListCellRenderer.
		this(String.class.getName());
	}
	public BasicListPanel(String clazzName)
	{
		super(clazzName);
		Hashtable methods = new Hashtable();
		// The table passed to setMethods holds only this one entry, under the key "blink".
		methods.put("blink",new KWTMethod().play(1,3,20,5,true).skipTo(0));
		setMethods(methods);
	}
	
	public ListCellRenderer createListCellRenderer(String clazzName)
	{
		ListCellRenderer lcr;
		// Matching uses the exact class name, so a subclass of Resource gets the basic renderer. A
		// null name throws NullPointerException.
		if(clazzName.equals(Resource.class.getName()))
		{
			lcr = new ResourceListCellRenderer();
		}
		else
		{
			lcr  = new BasicListCellRenderer();
		}
		return lcr;
	}
	
	public static class BasicListCellRenderer extends DefaultListCellRenderer
	{
		
		public BasicListCellRenderer()
		{
			TextStyle s = new TextStyle("gothic");
			Vector2D spacing = new Vector2D(2,0);
			setTextStyle(s);
			setIntercellSpacing(spacing);
			// Indices 0 to 4 follow the constant names: normal, disabled, selected, mouse-in, and
			// selected with mouse-in. Normal and disabled cells get no background fill.
			setTextColor(0, DEFAULT_FONT_COLOR);
			setTextColor(1, DEFAULT_DISABLED_FONT_COLOR);
			setTextColor(2, DEFAULT_SELECTED_FONT_COLOR);
			setTextColor(3, DEFAULT_MOUSEIN_FONT_COLOR);
			setTextColor(4, DEFAULT_SELECTED_MOUSEIN_FONT_COLOR);
			setBackgroundFill(0, null);
			setBackgroundFill(1, null);
			setBackgroundFill(2, CosmicStyle.orangefill);
			setBackgroundFill(3, CosmicStyle.gray2fill);
			setBackgroundFill(4, CosmicStyle.orangefill);
		}
		
	}
	public static class ResourceListCellRenderer extends BasicListCellRenderer
	{
		
		public ResourceListCellRenderer()
		{
			super();
			diricon = KWTManager.getLibrary().getImage("folder");
			// The horizontal spacing is widened from 2 to 16, alongside the icon that paint draws
			// at the cell origin.
			setIntercellSpacing(new Vector2D(16,0));
		}
		
		Texture		diricon;
		Texture		icon	= null;
		KWTColor	iconc	= CosmicStyle.gray1;
		
		public Figure getListCellRendererFigure(ListPanel list,Object val,int index,int viewstate)
		{
			if(val instanceof Resource)
			{
				Resource r = (Resource) val;
				// icon and iconc are instance fields written here and read by paint, so painting
				// uses the values from the most recent Resource cell.
				icon = r.isDirectory() ? diricon : null;
				iconc = getTextColor(viewstate);
				// A resource with no parent is shown as "/", and any other is shown by its name.
				return super.getListCellRendererFigure(list,r.getParent() == null ? "/" : r.getName(),index,viewstate);
			}
			else
			{
				return super.getListCellRendererFigure(list,val,index,viewstate);
			}
		}
		
		public void paint(KWTGraphics g)
		{
			super.paint(g);
			if(icon != null)
			{
				g.kglSetEnable(3042,true); // GL_BLEND
				g.kglSetBlend(1);
				// The icon is tinted with the text colour of the current view state.
				g.setColor(iconc);
				icon.draw(x,y,g);
				g.kglSetEnable(3042,false);
			}
		}
	}
	
	protected void getControlComponents(ArrayList<Vector2D> result,Rect2D cclip,KWTMatrix tmpm)
	{
		int[]vis = getVisibleIndex();
		// Nothing is added when the first visible index is past the item count or the last visible
		// index is negative.
		if(items.size() <= vis[0] || vis[1] < 0)return;
		
		// Start of the first visible row plus half a margin, truncated to an int. Example:
		// vis[0]=3, cell height 20, margin 4 gives 3*24+2=74. Each later row then adds 24.
		float itemY = (int)((vis[0] * (getCellHeight() + getCellMargin())) + getCellMargin() * 0.5f);
		
		for(int i = vis[0];i <= vis[1];i++)
		{
			Vector2D v = Vector2DPool.get();
			v.set(0.0f, itemY);
			// tmpm is reinitialised for every row before the global matrix is built into it.
			v.transform(getGlobalMatrix(tmpm.init()));
			System.err.println("target!!! : " + v + ", ItemIconBoard2");
			result.add(v);
			itemY += getCellHeight() + getCellMargin();
		}
		
		// The base class's points are appended after the row points.
		super.getControlComponents(result, cclip, tmpm);
	}
}
