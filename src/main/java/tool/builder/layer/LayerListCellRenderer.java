/*
 * Draws one row of the layer list: the layer name without its two leading flag characters, an eye
 * icon when the visible flag is '1' and a lock icon when the lock flag is '1'. The constructor
 * loads both icon images as textures and registers them. getListCellRendererFigure keeps the row's
 * value as the current name, and setRect and paint on the outer class pass through to an inner
 * renderer that lays out and draws the text and the icons from that name.
 */
package tool.builder.layer;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ListPanel;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.util.ResourceManager;

public class LayerListCellRenderer extends BasicListPanel.BasicListCellRenderer {
	static final Vector2D		zerospace = new Vector2D();
	
	protected DrawingFigure			drawingFigure2;
	
	protected float		x,y,w,h;
	
	/**
	 * The inner renderer reads name, eyeTex and lockTex from this outer instance.
	 */
	private CellRenderer 		renderer = new LayerCellRenderer();
	
	private String 				name;

	private GCTexture eyeTex, lockTex;
	
		
	/**
	 * The two icons are loaded once per renderer and registered with GLRegistry as GCTexture
	 * wrappers.
	 */
	LayerListCellRenderer(){
		Resource r =
			ResourceManager.getResource("/kwttool/images/eye.agi");
		Object o = r.getContent();
		if(o!=null && o instanceof ArrayGLImage){
			ArrayGLImage agi = (ArrayGLImage)o;
			Texture texture =
				new GLImageTexture(agi);
			eyeTex =
					new GCTexture(texture);
			GLRegistry.register(eyeTex);
		}
		
		r = ResourceManager.getResource("/kwttool/images/lock.agi");
		if(r!=null){
			o = r.getContent();
			if(o!=null && o instanceof ArrayGLImage){
				ArrayGLImage agi = (ArrayGLImage)o;
				Texture texture =
					new GLImageTexture(agi);
				lockTex =
						new GCTexture(texture);
				GLRegistry.register(lockTex);
			}
		}
	}
	
	/**
	 * The value must be a layer name string in the flagged form; it is kept so the inner renderer
	 * can read it on the next layout and paint.
	 */
	public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
		name = (String)val;			
		Figure f = super.getListCellRendererFigure(list, val, index, viewstate);
		return f;
	}

	public void setRect(float x, float y, float width, float height) {
		// The row's background figure is inset by one unit on each side, while the inner renderer
		// gets the full cell rectangle.
		drawingFigure.setRect(x+1, y+1, width-2, height-2);
		renderer.setRect(x ,y ,width ,height);
		
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public void paint(KWTGraphics g) {
		drawingFigure.paint(g);
		renderer.paint(g);
	}
	
	
	abstract class CellRenderer{
		abstract void setRect(float x, float y, float width, float height);
		abstract void paint(KWTGraphics g);
	}
	
	class LayerCellRenderer extends CellRenderer {
		Vector2D spacing = new Vector2D(20, 0);
		
		Rect2D ir = new Rect2D();
		Rect2D ir2 = new Rect2D();
		

		GLImage image=null;
		
		String text;
		String text2;

		int size;
		int strlen;
		
		LayerCellRenderer(){
			
		}
		
		/**
		 * The text starts 25 units right of the cell with a width of 100, leaving room for the two
		 * icons, and each icon is fitted into a 12 by 12 box at fixed x positions 6 and 20, not
		 * offset by the cell's x.
		 */
		void setRect(float x, float y, float width, float height) {
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x + 25, y, 100, height);
			// the first two characters of the name are the visible and lock flags
			textFigure.setText(name.substring(2,name.length()));
			
			Texture t = eyeTex.getOriginal();
			// An icon no larger than 12 in either dimension keeps its size and is centred in the
			// box: a 10 by 8 eye sits at x 7 and y plus 4.
			if(t.getWidth()<=12 && t.getHeight()<=12)
				ir.set(6 +(12-t.getWidth())/2,y +2+(12-t.getHeight())/2,t.getWidth(),t.getHeight());
			else{
				// Larger icons scale by 12 over the longer side, keeping their shape: a 24 by 16
				// texture becomes 12 by 8 and is drawn at x 6 and y plus 4.
				float max = Math.max(t.getWidth(),t.getHeight());
				float w = ((t.getWidth()*12)/max);
				float h = ((t.getHeight()*12)/max);
				ir.set(6+(int)((12-w)/2),y+2+(int)((12-h)/2),w,h);
			}
			
			t = lockTex.getOriginal();
			if(t.getWidth()<=12 && t.getHeight()<=12)
				ir2.set(20 +(12-t.getWidth())/2, y +2+(12-t.getHeight())/2,t.getWidth(),t.getHeight());
			else{
				float max = Math.max(t.getWidth(),t.getHeight());
				float w = ((t.getWidth()*12)/max);
				float h = ((t.getHeight()*12)/max);
				ir2.set(20+(int)((12-w)/2),y+2+(int)((12-h)/2),w,h);
			}
			}

		void paint(KWTGraphics g) {
			textFigure.paint(g);
			
			// Character 0 of the name is the visible flag and character 1 the lock flag; only '1'
			// draws the matching icon, using frame 0 of the texture.
			if(name.substring(0,1).equals("1")){
				Texture eye = eyeTex.getOriginal();			
				eye.setFrame(0);
				eye.draw(ir.x,ir.y,ir.w,ir.h,g);
			}
			if(name.substring(1,2).equals("1")){
				Texture lock = lockTex.getOriginal();
				lock.setFrame(0);
				lock.draw(ir2.x,ir2.y,ir2.w,ir2.h,g);			
			}
		}
	}
}
