/*
 * Renders one component off screen and keeps the result, either as a BufferedImage read back from
 * the GL back buffer or as the component's own texture buffer. perform registers the object with
 * GLRegistry and then calls waitForProc, while performNow paints at once with a new KWTGraphics on
 * the calling thread. Afterwards getSnapshot or getTexture returns whichever result the chosen
 * mode produced.
 */
package raldelin.kwt;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.PixelSample;
import raldelin.gfx.img.Texture;

public class ComponentSnapshot implements GLRunnable
{
	Component c;
	BufferedImage ss;
	Texture tex;

	boolean totex;
	
	public ComponentSnapshot(Component _c)
	{
		this.c=_c;
		this.totex=false;
	}

	public ComponentSnapshot(Component _c,boolean t)
	{
		this.c=_c;
		this.totex=t;
	}
	
	public void perform()
	{
		GLRegistry.registerProc(this);
		GLRegistry.waitForProc();
	}
	
	public void performNow()
	{
		run(new KWTGraphics());
	}
	
	public BufferedImage getSnapshot()
	{
		return ss;
	}
	public Texture getTexture()
	{
		return tex;
	}
	
	public void run(GLGraphics g) 
	{
		paint((KWTGraphics)g);
	}
	
	public void paint(KWTGraphics g)
	{
		int w=(int)c.bnd.w;
		int h=(int)c.bnd.h;

		// GL_BLEND, GL_CULL_FACE, GL_DEPTH_TEST
		g.kglSetEnable(3042 ,false);
		g.kglSetEnable(2884 ,false);
		g.kglSetEnable(2929 ,false);
		
		if(!totex)
		{
			// The viewport and orthographic projection match the component's size, so it paints at
			// 1:1 from the origin.
			g.pushViewPort();

			g.kglDeviceSize(w,h);
			g.kglViewport(0,0,w,h);
			g.kwtOrtho(0.0,0.0,w,h);

			g.kglPushMatrix();
			g.kglLoadIdentity();
			c.updateFrame();
			
			
			c.paint(g);
			
			g.kglPopMatrix();
			
			g.popViewPort();
			
			// GL_BACK
			g.kglReadBuffer(1029); 
			
			// GL_RGBA, GL_UNSIGNED_INT_8_8_8_8
			ArrayGLImage agi=new ArrayGLImage(w,h,6408,32821);
			g.kglReadPixels(0,0,w,h,6408,32821,agi.getPixels());
			
			BufferedImage bi=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			int[] pix=((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
			
			PixelSample ps=agi.getPixelSample();
			
			// flip vertically and convert RGBA to ARGB
			int x,y;
			int p;
			for(y=0;y<h;y++)
				for(x=0;x<w;x++)
				{
					p=ps.next();
					// Worked: the pixel 0x11223344 becomes 0x44112233, with its lowest byte moved
					// to the top; row y is written to row h-y-1.
					pix[(h-y-1)*w+x]=(p>>>8)|(p<<24);
				}
				
			ss=bi;
		}
		else
		{	
			// Buffered mode makes paintToBuffer draw into the component's own texture, which is
			// returned with the component stored as user data under key 11111.
			c.setBuffered(true);
			
			g.pushViewPort();
			
			c.updateFrame();
			
			c.paintToBuffer(g);
			
			g.popViewPort();

			tex=c.getBuffer();
			tex.setUserData(11111,c);

		}

	}
	
}
