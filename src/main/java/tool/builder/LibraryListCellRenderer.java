/*
 * Renders one cell of a list of resource entries, choosing its look from the runtime type of each
 * entry's value. getListCellRendererFigure stores the ResourceSet and list, picks one of six inner
 * renderers, then defers to the base renderer. setRect lays out the inherited background figure
 * and passes the cell rectangle to the chosen renderer, which sets up the shared textFigure and
 * any icon or preview. paint draws the background, a divider line, then the renderer's output.
 * Inner renderers read the outer res, lib and listpanel fields, so for each cell the calls must
 * come in that order: getListCellRendererFigure, setRect, paint.
 */
package tool.builder;

import java.util.Hashtable;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.ListPanel;
import raldelin.kwt.basic.BasicListPanel;

public class LibraryListCellRenderer extends BasicListPanel.BasicListCellRenderer{

	ResourceSet res;
	CellRenderer renderer;
	FontCellRenderer fontrenderer = new FontCellRenderer();
	UICellRenderer uirenderer = new UICellRenderer();
	ImageCellRenderer imagerenderer = new ImageCellRenderer();
	FigureCellRenderer figurerenderer = new FigureCellRenderer();
	PanelCellRenderer panelrenderer = new PanelCellRenderer();
	DefaultCellRenderer defaultrenderer = new DefaultCellRenderer();
	float x,y,w,h;
	Fill dgray = new Fill(20,20,20,255);
	Library lib = KWTManager.getLibrary();
	ListPanel listpanel;
	
	public void setLibrary(Library l){
		this.lib = l;
		// Panel previews are built against this embedded library, and the cache is cleared so
		// containers built from the previous library are not reused.
		panelrenderer.elibwork = new KWTStruct.EmbeddedLibrary(l);
		panelrenderer.t.clear();
	}
	
	public Figure getListCellRendererFigure(ListPanel list,Object val,int index,int viewstate){
		res = (ResourceSet)val;
		listpanel = list;
		// Any value matching none of these types falls through to the text-only default renderer.
		if(res.val instanceof GLFont){
			renderer = fontrenderer;
		}else if(res.val instanceof GLImage){
			renderer = imagerenderer;
		}else if(res.val instanceof Library.UIClass){
			renderer = uirenderer;
		}else if(res.val instanceof Library.FigureClass){
			renderer = figurerenderer;
		}else if(res.val instanceof ContainerData){
			renderer = panelrenderer;
		}else{
			renderer = defaultrenderer;
		}
		
		return super.getListCellRendererFigure(list,val, index, viewstate);
	}
	
	public void setRect(float x,float y,float width,float height){
		// The background is inset by one pixel on every side, so a 160 by 40 cell gets a 158 by 38
		// figure.
		drawingFigure.setRect(x+1, y+1, width-2, height-2);
		renderer.setRect(x, y, width, height);
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}
	
	abstract class CellRenderer{
		abstract void setRect(float x,float y,float width,float height);
		abstract void paint(KWTGraphics g);
	}
	
	public void paint(KWTGraphics g){
		drawingFigure.paint(g);
		g.setFill(dgray);
		// The divider sits at a fixed x of 8 with width 152, 36 below the cell top stored by
		// setRect.
		g.fillRect(8,y+36,152,1,0);
		renderer.paint(g);
	}
	
	class FontCellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(12,0);
		void setRect(float x,float y,float width,float height){
			GLFont f = (GLFont)res.val;
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setFont(f);
			// For a key "title" and a 12 point font this shows "title - 12pts".
			textFigure.setText(res.key + " - " + f.getSize() + "pts");
			textFigure.setRect(x, y, width, height);
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
		}
	}
	class ImageCellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(40,0);
		Rect2D ir = new Rect2D();
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x, y, width, height);
			GLImage i = (GLImage)res.val;
			// Small images are centred unscaled in a 32 by 32 box at x 4 and y+2; a 16 by 20 image
			// gets offsets 8 and 6, landing at x 12 and y+8.
			if(i.getWidth() <= 32 && i.getHeight() <= 32){
				ir.set(4 + (32-i.getWidth())/2,y+2 + (32-i.getHeight())/2,i.getWidth(),i.getHeight());
			}else{
				// scale down to fit a 32x32 icon area
				float max = Math.max(i.getWidth(), i.getHeight());
				// For a 64 by 32 image max is 64, giving 32 by 16 and a vertical offset of
				// (32-16)/2 = 8.
				float w = i.getWidth() * 32 / max;
				float h = i.getHeight() * 32 / max;
				ir.set(4 + (int)((32-w)/2),y+2 + (int)((32-h)/2),w,h);
			}
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
			// The texture is looked up by key in the current library on every paint, and nothing
			// is drawn when it is absent.
			Texture tex = lib.getImage(res.key);
			if(tex != null){
				// Blending is switched on only around this draw and off afterwards, so later
				// painting is unaffected.
				g.kglSetEnable(3042,true);
				g.kglSetBlend(1);
				tex.draw(ir.x,ir.y,ir.w,ir.h,g);
				g.kglSetEnable(3042,false);
			}
		}
	}
	class UICellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(56,0);
		Rect2D ir = new Rect2D();
		Texture tex;
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x, y, width, height);
			Library.UIClass i = (Library.UIClass)res.val;
			// The texture is fetched during layout and kept for paint; when it is null only the
			// text is drawn.
			tex = i.getTexture();
			if(tex != null){
				// Only vertical centring is applied; the texture keeps its own width and height.
				ir.set(4,y+2 + (32-tex.getRectHeight())/2,tex.getRectWidth(),tex.getRectHeight());
			}
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
			if(tex != null){
				g.kglSetEnable(3042,true);
				g.kglSetBlend(1);
				tex.draw(ir.x,ir.y,ir.w,ir.h,g);
				g.kglSetEnable(3042,false);
			}
		}
	}
	class FigureCellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(40,0);
		Rect2D ir = new Rect2D();
		Figure fig;
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x,y,width,height);
			Library.FigureClass c = (Library.FigureClass)res.val;
			try {
				// A new figure is created on every layout, and any exception leaves fig null so
				// only the text is painted.
				fig = c.createFigure();
				fig.setRect(2+x, 2+y, 32, 32);
			}catch(Exception e){
				fig = null;
			}
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
			if(fig != null)fig.paint(g);
			
		}
	}
	
	class PanelCellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(40,0);
		Hashtable t = new Hashtable();
		KWTStruct.EmbeddedLibrary elibwork = new KWTStruct.EmbeddedLibrary(KWTManager.getLibrary());
		Component panel;
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x, y, width, height);
			try{
				ContainerData cd = (ContainerData)res.val;
				panel = get(res);
				// The scale never exceeds 1; bounds of 128 by 64 in a 40 high cell give min(1,
				// 0.25, 0.625) = 0.25.
				float s = KMath.min(1,32 / cd.bnd.w,height/cd.bnd.h);
				panel.p.sx = panel.p.sy = s;
				panel.setRect(4+x,2+y,cd.bnd.w,cd.bnd.h,0,0);
			}catch(Exception e){
				// Any failure, including the cast or container creation, leaves no preview for
				// this cell.
				panel = null;
			}
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
			if(panel != null){
				// The manager comes from the list panel recorded in getListCellRendererFigure.
				panel.setKWTManager(listpanel.getKWTManager());
				panel.paintComponent(g);
			}
		}
		/**
		 * Containers are cached per ContainerData so each one is built only once; setLibrary empties
		 * the cache.
		 */
		Component get(ResourceSet s){
			Component c = (Component)t.get(s.val);
			if(c == null){
				c =  ((ContainerData)s.val).createContainer(elibwork);
				t.put(s.val, c);
			}
			return c;
		}
	}
	class DefaultCellRenderer extends CellRenderer{
		Vector2D spacing = new Vector2D(12,0);
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x, y, width, height);
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
		}
	}
	
}
