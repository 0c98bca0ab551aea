/*
 * A texture backed by a GLImage. setImage copies the image's target, size and user-data table, and
 * an upload passes the image to the inherited uploader.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;

public class GLImageTexture extends AbstractTexture {
	
	static boolean DEFAULT_RELEASE_DATA = true;
	
	boolean releasedata;
	GLImage image;
	
	public GLImageTexture(GLImage img){
		if(img == null) throw new NullPointerException();
		setImage(img);
	}
	
	public GLImage getImage(){ return image; }
	
	public void setImage(GLImage img){
		image = img;
		target = img.getTexTarget();
		width = rwidth = img.getWidth();
		height = rheight = img.getHeight();
		depth = img.getDepth();
		setUserDataTable(img.userdata);
	}

	public void extract(GLGraphics g){
		
	}
	
	public boolean getReleaseState(){ return releasedata; }
	
	public void setReleaseState(boolean rs){ releasedata = rs; }
	
	protected boolean _texImage(int texid, GLGraphics g){
		boolean b = _texImage(texid, image, g);
		// With the release state on, the image is dropped after uploading, and getImage then
		// returns null.
		if(releasedata) image = null;
		return b;
	}
	
}
