/*
 * Base class for a GL texture that uploads itself on demand and tracks its GL name and size.
 * register creates a texture name and calls texImage, which checks the target, delegates the
 * upload to the subclass's _texImage and then reads back width, height and internal format. It
 * also sets linear filtering, estimates the VRAM used and adds the texture to GLRegistry.
 * unregister, dispose and finalize each let go of the name through a different route, and id is 0
 * whenever no GL texture is held.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLConstants;
import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;

public abstract class AbstractTexture extends Texture {

	public int getID() { return id; }
	public int getRectWidth() { return rwidth; }
	public int getRectHeight() { return rheight; }
	public float getU() { return uscale; }
	public float getV() { return vscale; }
	public synchronized boolean register(GLGraphics g) { return register(g,false); }

	/**
	 * With force set, an existing name is deleted and a new upload is made; if the upload fails,
	 * the new name is deleted and id goes back to 0, so the method returns false.
	 */
	public synchronized boolean register(GLGraphics g,boolean force) {
		if(id!=0&&!force) return true; // already registered
		if(id!=0) {
			g.kglDeleteTexture(id); // reregister
		}
		id = g.kglCreateTexture();
		if(!texImage(id,g)) {
			g.kglDeleteTexture(id);
			id = 0;
		}
		if(id!=0) {
			return true;
		}
		else {
			return false;
		}
	}

	protected final boolean texImage(int texid,GLGraphics g) {
		if(target==0) return false;
		// This rewrites target itself, so later uploads also use 2D when rectangle textures are
		// unavailable.
		if(target==GLConstants.GL_TEXTURE_RECTANGLE_ARB&&!GLFunction.useRectangleTexture()) target = GLConstants.GL_TEXTURE_2D;
		if(_texImage(texid,g)) {
			g.kglCheckError(); // ignore last error
			int[] tmp = new int[1];
			// Cases fall through, so a 3D or 2D target also reads every dimension below its own,
			// while a 1D target reads width only.
			switch(target) {
			case GLConstants.GL_TEXTURE_3D :
				depth = tmp[0];
			case GLConstants.GL_TEXTURE_2D :
			case GLConstants.GL_TEXTURE_RECTANGLE_ARB :
				height = g.kglGetTextureStageState(GLConstants.GL_TEXTURE_HEIGHT); // height is valid
			case GLConstants.GL_TEXTURE_1D :
				width = g.kglGetTextureStageState(GLConstants.GL_TEXTURE_WIDTH); // width is valid
				break;
			}

			g.kglTextureStageState(GLConstants.GL_TEXTURE_MAG_FILTER,GLConstants.GL_LINEAR);
			g.kglTextureStageState(GLConstants.GL_TEXTURE_MIN_FILTER,GLConstants.GL_LINEAR);
			id = texid;
			tmp[0] = g.kglGetTextureStageState(GLConstants.GL_TEXTURE_INTERNAL_FORMAT);
			internalformat = tmp[0];
			g.kglCheckError();
			tmp[0] = 0;
			// Math.max(1, ...) keeps an unread dimension from zeroing the product; with 32 bits
			// per pixel, 256x256x1 gives 32*256*256/8 = 262144 bytes.
			texbytes = GLImage.getPixelBits(internalformat)
			 	*Math.max(1,width)*Math.max(1,height)*Math.max(1,depth)/8;
			GLRegistry.addRegisterable(this);
			g.kglCheckError();
			return true;
		}

		return false;
	}

	protected abstract boolean _texImage(int texid,GLGraphics g);

	// 共通のだけ実装
	protected boolean _texImage(int texid,GLImage image,GLGraphics g) {
		if(image==null) return false;
		uscale = vscale = 1f;
		int ifmt = image.getFinalInternalFormat(internalformat);
		// The image wants a rectangle texture but only 2D is usable, so power-of-two storage is
		// allocated empty, the image is copied into its corner, and the scales record the fraction
		// covered. For example, 300x200 padded to 512x256 gives 0.586 and 0.781.
		if(image.getTexTarget()==GLConstants.GL_TEXTURE_RECTANGLE_ARB&&target==GLConstants.GL_TEXTURE_2D) {
			// not NV capabilities, so use pow of 2
			int w = GLImage.getPowOf2(image.getWidth()),h = GLImage.getPowOf2(image.getHeight());
			g.kglTexImage2D(texid,target,0,
				ifmt,w,h,0,image.getFormat(),image.getType(),(int[])null);
			image.texSubImage(target,0,0,0,image.getWidth(),image.getHeight(),0,0,g);
			uscale = (float)image.getWidth()/w;
			vscale = (float)image.getHeight()/h;
		} else if(image.getTexTarget()==target) {
			image.texImage(texid,target,ifmt,g);
			if(target==GLConstants.GL_TEXTURE_RECTANGLE_ARB) {
				uscale = width;
				vscale = height;
			}
		} else {
			// A target mismatch throws, so the deletion path in register is not reached.
			throw new RuntimeException(
				"Texture target incorrect : "+image.getTexTarget()+" != "+target);
		}

		return true;

	}

	public int getTexTarget() { return target; }

	/**
	 * A null graphics context only clears the fields, and nothing is deleted in GL.
	 */
	public void unregister(GLGraphics g) {
		if(g!=null&&id!=0) {
			g.kglDeleteTexture(id);
		}
		id = 0;
		texbytes = 0;
	}

	/**
	 * If a name is still held, it is passed to GLRegistry.release instead of being deleted here,
	 * since no GLGraphics is available.
	 */
	public void dispose() {
		GLRegistry.removeRegisterable(this);
		synchronized(this) {
			if(id==0) return; // already unregistered
			GLRegistry.release(this);
		}
	}
	public int getUsingVRAM() { return texbytes; }

	/**
	 * Carries only a texture name, so the deletion can run later on whatever GLGraphics the
	 * registry supplies.
	 */
	static class DeleteProc implements GLRunnable {
		int id;
		DeleteProc(int _id) {
			id = _id;
		}
		public void run(GLGraphics g) {
			g.kglDeleteTexture(id);
		}
	}


	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getDepth() { return depth; }
	public int getFrame() { return 0; }
	public void setFrame(int f) { }

	protected int id = 0,target,width = 0,height = 0,depth = 0,
		rwidth = 0,rheight = 0,internalformat;
	protected float uscale = 1f,vscale = 1f;

	static int getInternalFormat(int format) {
		return format;
	}

	int texbytes;

	public int getPreferedInternalFormat() { return internalformat; }
	/**
	 * The stored value is the format requested from image.getFinalInternalFormat, and texImage
	 * overwrites it with the format GL reports after upload.
	 */
	public void setPreferedInternalFormat(int _intrformat) {
		// GL_BGRA and GL_ABGR_EXT fall back to GL_RGBA
		if(_intrformat==GLConstants.GL_BGRA||_intrformat==GLConstants.GL_ABGR_EXT)
			_intrformat = GLConstants.GL_RGBA;
		internalformat = _intrformat;
	}

	/**
	 * Deletion is queued through the registry because no GL context is available at finalization.
	 */
	protected final void finalize() {
		if(id!=0) {
			GLRegistry.registerProc(new DeleteProc(id));
		}
	}
}
