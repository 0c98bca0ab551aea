/*
 * Drag source for files that paints a file icon loaded from the library resource "misc/file.agi"
 * and returns whatever object was set as its data. It accepts every drag and acts as its own
 * drawable.
 */
package raldelin.kwt.dnd;

import raldelin.geom.Rect2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;

public class FileDragSource implements DragSource, DragSourceDrawable{
	/**
	 * The field initializer runs before the constructor body, so tex is already loaded, or null,
	 * when the constructor reads it.
	 */
	Texture tex=Texture.fromResource(KWTManager.getLibrary().getResource("misc/file.agi"));
	float w,h;
	Object files;
	public FileDragSource(){
		if(tex!=null){
			w=tex.getWidth();
			h=tex.getHeight();
			GLRegistry.register(tex);
			tex=new GCTexture(tex);
		}else{
			// With no icon, the bounds fall back to an 8x8 box and nothing is drawn.
			w=h=8;
		}
	}
	public void setDragSourceData(Object o){
		files=o;
	}
	public boolean acceptDrag(DragSourceEvent e){
		return true;
	}
	public DragSourceDrawable getDragSourceDrawable(){
		return this;
	}
	public Object getDragSourceData(){
		return files;
	}
	public Rect2D getDragSourceBounds(float x,float y,Rect2D r){
		// The bounds are centred on the origin and ignore x and y; a 32x32 icon gives
		// (-16,-16,32,32).
		return r.set(-w*0.5f,-h*0.5f,w,h);
	}
	public void paintDragSource(KWTGraphics g){
		// State 3042 and blend mode 1 are set before drawing and 3042 is switched off afterwards,
		// even when no icon exists.
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.kglColor3f(1f,1f,1f);
		if(tex!=null){
			tex.draw(0,0, g);
		}
		g.kglSetEnable(3042,false);
	}
}
