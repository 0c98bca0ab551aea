/*
 * Cursor drawn from a texture with a hotspot offset. setParam loads the texture and stores the
 * hotspot. paint then draws the image so that the hotspot lands on the pointer position, or draws
 * a plain white 16x16 square when no texture could be loaded.
 */
package raldelin.kwt.cursor;

import java.util.Hashtable;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Library;

public class ImageCursor extends KWTCursor{
	Texture tex;
	float hsx,hsy;
	public ImageCursor() {}
	public ImageCursor(String img,float x,float y) {
		setParam(img, x, y, KWTManager.getLibrary());
	}
	public ImageCursor(Resource r,float x,float y) {
		setParam(r, x, y);
	}
  /**
   * Reads the string entries "image", "x" and "y" from the table; a missing or non-numeric x or y
   * makes Float.parseFloat throw.
   */
  public void setParam(java.util.Hashtable t, Library lib) {
    setParam((String)t.get("image"), Float.parseFloat((String)t.get("x")),Float.parseFloat((String)t.get("y")), lib);
  }

	public void setParam(String img,float x,float y,Library lib) {
		setParam(lib.getResource(img),x,y);
	}
	public void setParam(Resource r,float x,float y) {
		tex=Texture.fromResource(r);
		if(tex!=null){
			// A texture whose ID is still 0 is registered first, and every loaded texture is then
			// wrapped in a GCTexture.
			if(tex.getID()==0)GLRegistry.register(tex);
			tex=new GCTexture(tex);
		}
		hsx=x;
		hsy=y;
	}
	public void paint(float x,float y, KWTGraphics g) {
		if(tex!=null){
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);
			g.kglColor3f(1f,1f,1f);
			// Subtracting the hotspot puts that point of the image on (x,y); for example, hotspot
			// (4,2) at pointer (100,50) draws at (96,48).
			tex.draw(-hsx+x, -hsy+y, g);
			// State 3042 is switched off again after drawing, so later painting does not inherit
			// it.
			g.kglSetEnable(3042,false);
		}else{
			g.setFill(1,1,1,1);
			g.fillRect(-hsx+x,-hsy+y,16,16,0);
		}
	}
}
