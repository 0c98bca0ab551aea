/*
 * Opens a window that shows one texture, loaded from the resource named by the first command-line
 * argument, and sizes the window to that texture. If the load yields null, the 100 by 100 default
 * size stays and only the backdrop is painted.
 */
package tool;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;

public class SimpleAGIViewer extends KWTApp{
	
	Texture tex;
	int w=100, h=100;
	
	@Override
	public int getWidth(){
		return w;
	}

	@Override
	public int getHeight(){
		return h;
	}

	@Override
	protected boolean isResizable(){
		return true;
	}
	@Override
	protected String getTitle(){
		return "AGI VIEWER : "+tex;	
	}

	@Override
	protected boolean arguments(String[] args){
		Resource res = Resource.open(args[0]);
		tex = Texture.fromResource(res);
		if(tex!=null){
			GLRegistry.register(tex);
			w = tex.getWidth();
			h = tex.getHeight();
		}
		return true;
	}
	
	@Override
	protected Container createRoot(){
		return this;
	}

	@Override
	public void paint(KWTGraphics g){
		g.setFill(0x882222ff);
		// Backdrop inset by 2 pixels on each side.
		g.fillRect(2,2, bnd.w-4, bnd.h-4, 0);
		// 3042 = GL_BLEND
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		g.kglColor1ui(0xffffffff);
		
		if(tex!=null) tex.draw(0,0,g);
		
		g.kglSetEnable(3042, false);

		super.paint(g);
	}
}
