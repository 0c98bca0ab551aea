package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;

/**
 * Fixed-size 2D texture whose _texImage uploads nothing and reports success.
 */
public class PlainTexture extends AbstractTexture {
	public PlainTexture(int w,int h) {
		super();
		this.target=3553; // GL_TEXTURE_2D
		this.width=w;
		this.height=h;
		this.rwidth=w;
		this.rheight=h;
	}
	/**
	 * Without force an existing id is kept; with force the old texture is deleted before a new one
	 * is created and added to GLRegistry.
	 */
	public synchronized boolean register(GLGraphics g,boolean force) {
		if (id!=0&&!force) return true;
		if (id!=0) g.kglDeleteTexture(id);
		id=g.kglCreateTexture();
		GLRegistry.addRegisterable(this);
		return true;
	}
	protected boolean _texImage(int texid, GLGraphics g) {
		return true;
	}
	public void extract(GLGraphics g) {
	}
}
