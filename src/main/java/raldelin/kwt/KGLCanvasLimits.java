/*
 * Paints the canvas scene into part of its bounds. The viewport still covers the full component,
 * so the projection is unchanged, while a scissor rect limits drawing to the requested region.
 * paint draws only the scene, and ignoreManager lets it run without a KWTManager.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;

public class KGLCanvasLimits extends KGLCanvas
{
	boolean ignoremanager;
	
	public void paint (KWTGraphics g)
	{
		paint(g,bnd.x,bnd.y,bnd.w,bnd.h);
	}
	
	public void paint (KWTGraphics g, float x, float y, float w, float h)
	{
		g.clearDepth(x,y, bnd.w, bnd.h);
		KWTManager m = getKWTManager();
		if(m == null && !ignoremanager)
		{
			System.out.println("KGLCanvas.paint KWTManager:null ARE?");
			return;
		}
		Rect2D img=new Rect2D();
		
		// 2982 = GL_MODELVIEW_MATRIX
		g.kglGetMatrix(2982, m_1.e);
		r_1.set(x,y,w,h).transform(m_1);
		if(r_1.h < 0)
		{
			r_1.h *= -1; r_1.y -= r_1.h;
		}
		img.set(bnd.x,bnd.y,bnd.w,bnd.h).transform(m_1);
		if(img.h < 0)
		{
			img.h *= -1; img.y -= img.h;
		}
		
		g.pushViewPort();
		// The scissor uses the requested region while the viewport uses the full bounds, so a
		// partial repaint clips the image without changing its projection.
		g.kglScissor((int)(r_1.x), (int)g.kwth - (int)(r_1.y + r_1.h), (int)(r_1.w), (int)(r_1.h));
		g.kglViewport((int)(img.x), (int)g.kwth - (int)(img.y + img.h), (int)(img.w), (int)(img.h));
		
		// 5889 = GL_PROJECTION
		g.kglMatrixMode(5889);
		g.kglLoadMatrix(prjmat.e);
		
		// 5888 = GL_MODELVIEW
		g.kglMatrixMode(5888);
		g.kglPushMatrix();
		g.kglLoadMatrix(mdlmat.e);
		scm.pos.set(scmpos);
		scene.update();
		scene.draw(g);
		g.kglScissor(0,0,0,0);
		g.kglColor4f(1,1,1,1);
		g.kglPopMatrix();

		setOrtho(g);
	}
	
	public void paintComponent (KWTGraphics g, float x, float y, float w, float h)
	{
			g.kglPushMatrix();
			g.multKWTMatrix(mat);
			if(buffered)
			{
				g.kglColor3f(1,1,1);
				// A buffered image is drawn from y bnd.h with height -bnd.h, which flips it
				// vertically.
				buffer.draw(0,bnd.h, bnd.w, -bnd.h, 0,0, bnd.w,bnd.h, g);
			}
			else
			{
				paint(g,x,y,w,h);
			}
			g.kglPopMatrix();
	}
	
	public void ignoreManager (boolean b)
	{
		ignoremanager=b;
	}
}
