/*
 * Draws a texture as one square at a fixed depth, scaled by size, and registers or unregisters the
 * texture together with the model. The constructor wraps a non-GCTexture, but setTexture stores
 * its argument as given.
 */
package raldelin.gfx;

import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;

public class BillboardModel extends KGLModel implements GLConstants{
	Texture tex;float size=0.5f;
	int texframe;
	BillboardModel(Texture t){
		if(t instanceof GCTexture)
			tex=t;
		else
			tex=new GCTexture(t);
		initAttrib();
	}
	public void setSize(float s){size=s;}
	public float getSize(){return size;}
	public boolean register(GLGraphics g){
		if(tex!=null)
			tex.register(g);
		return true;
	}
	public void unregister(GLGraphics g){
		if(tex!=null)
			tex.unregister(g);
	}
	public void setTexFrame(int f){texframe=f;}
	public void setTexture(Texture t){tex=t;}
	public void draw(final Scene s,final GLGraphics g){
		if(tex==null || size==0)
			return;
		// The quad spans -1..1 before scaling, so the default size 0.5 makes a one-unit square;
		// alpha testing is on only for this draw, when the texture has alpha bits.
		final float z=-0.4f;
		g.kglScale(size,size,size);
		tex.setFrame(texframe);
		g.kglColor4f(attr.R,attr.G,attr.B,attr.A);
		tex.bind(g);
		final boolean ha=tex.hasAlphaBits();
		if(ha)g.kglSetEnable(GL_ALPHA_TEST,true);
		// textured quad
		g.kglBegin(7);
		g.kglTexCoord2f(0,0);g.kglVertex3f(-1,-1,z);
		g.kglTexCoord2f(1,0);g.kglVertex3f(1,-1,z);
		g.kglTexCoord2f(1,1);g.kglVertex3f(1,1,z);
		g.kglTexCoord2f(0,1);g.kglVertex3f(-1,1,z);
		g.kglEnd();
		if(ha)g.kglSetEnable(GL_ALPHA_TEST,false);
	}
}
