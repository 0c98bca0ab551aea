package raldelin.gfx.img;

import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;

/**
 * Texture whose GL storage is allocated without pixel data and whose allocated size only grows. It
 * uses a rectangle target when GLFunction.useRectangleTexture() is set, otherwise a 2D target with
 * sizes passed through GLImage.getPowOf2. setSize only sets resized; the next bind with a nonzero
 * size calls register(g,true) and clears the flag.
 */
public class MutableTexture extends AbstractTexture {
	boolean resized = false;
	int format, type;
	boolean forrendertex;
	int usage = 1;
	public MutableTexture() {
		super();
		this.internalformat = 32856; // GL_RGBA8
		this.format = 6406; // GL_ALPHA
		this.type = 5121; // GL_UNSIGNED_BYTE
		if (GLFunction.useRectangleTexture())
			this.target = 34037; // GL_TEXTURE_RECTANGLE
		else
			this.target = 3553; // GL_TEXTURE_2D
	}
	public MutableTexture(int w,int h) {
		this();
		setSize(w,h);
	}
	public MutableTexture(int w,int h,int ifmt,int fmt,int tp) {
		this();
		setSize(w,h);
		this.internalformat=ifmt;
		this.format=fmt;
		this.type = tp;
	}
	public void setUsage(int u) {
		this.usage = u;
	}
	/**
	 * Returns false only for an unchanged size; a smaller request keeps the allocation but
	 * refreshes the UV scale. If either dimension grows both are replaced: on the rectangle
	 * target, 200x50 on 128x128 stores 200x50.
	 */
	public boolean setSize(int w,int h) {
		if (this.width==w&&this.height==h) return false;
		if (this.width<w||this.height<h) {
			if (this.target==34037) {
				this.width=w;
				this.height=h;
			} else {
				this.width=GLImage.getPowOf2(w);
				this.height=GLImage.getPowOf2(h);
			}
			resized=true;
		}
		updateUVScale();
		return true;
	}
	public void setRectSize(int w,int h) {
		this.rwidth=w;
		this.rheight=h;
		updateUVScale();
	}
	public boolean bind(GLGraphics g) {
		// id 0 means not yet registered; bind does not register a zero-size texture.
		if ((resized||id==0)&&width>0&&height>0) {
			register(g,true);
			updateUVScale();
			resized=false;
		}
		return super.bind(g);
	}
	public void extract(GLGraphics g) {
	}
	protected boolean _texImage(int texid, GLGraphics g) {
		g.kglTexImage2D(texid,target,0,internalformat,width,height,usage,format,type,null);
		return true;
	}
	/**
	 * Rectangle textures are addressed in texels, so the scale is the content size. 2D uses a
	 * fraction, for example 100/128 = 0.78125.
	 */
	void updateUVScale() {
		if (target==34037) {
			uscale=rwidth;
			vscale=rheight;
		} else {
			uscale=(float)rwidth/(float)width;
			vscale=(float)rheight/(float)height;
		}
	}
}
