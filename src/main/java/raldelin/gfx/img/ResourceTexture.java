package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;
import raldelin.io.Resource;

/**
 * Texture backed by a Resource: the constructor reads the content once for its target, sizes,
 * depth and user data, and each upload reads it again. After a successful upload the resource is
 * flushed when releasedata is set and the image reports flushPrefered.
 */
public class ResourceTexture extends AbstractTexture {
	static boolean DEFAULT_RELEASE_DATA = true;
	boolean releasedata;
	Resource res;
	public ResourceTexture(Resource r) {
		this(r,DEFAULT_RELEASE_DATA);
	}
	public ResourceTexture(Resource r,boolean rel) {
		super();
		this.res=r;
		this.releasedata=rel;
		// The content must already be a GLImage here; anything else throws ClassCastException, and
		// null fails on the next call.
		GLImage im = (GLImage)res.getContent();
		this.target=im.getTexTarget();
		this.width=rwidth=im.getWidth();
		this.height=rheight=im.getHeight();
		this.depth=im.getDepth();
		setUserDataTable(im.userdata);
	}
	public Resource getResource() {
		return res;
	}
	public boolean getReleaseState() {
		return releasedata;
	}
	public void setReleaseState(boolean rs) {
		releasedata=rs;
	}
	public void extract(GLGraphics g) {
	}
	public GLImage getImage() {
		Object o = res.getContent();
		return (o instanceof GLImage?(GLImage)o:null);
	}
	protected boolean _texImage(int texid, GLGraphics g) {
		Object o = res.getContent();
		if (o!=null&&o instanceof GLImage) {
			GLImage p = (GLImage)o;
			boolean b = _texImage(texid,p,g);
			if (b&&releasedata&&p.flushPrefered()) {
				res.flush(1);
			}
			return b;
		}
		return false;
	}
	public String toString() {
		return new StringBuilder().append("ResourceTexture[").append(res.getName()).append("]").toString();
	}
}
