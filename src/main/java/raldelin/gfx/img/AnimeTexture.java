/*
 * Plays an animation by switching which sub-texture the FilteredTexture wraps. The AnimeGLImage
 * comes either directly or from a Resource, and makeFrameTables expands its keyframes into a table
 * with one texture index per time tick. setFrame clamps a tick and swaps in the matching texture.
 * register uploads every sub-texture that has no name yet. dispose and unregister drop the array,
 * so the next register rebuilds it from getData.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.io.Resource;

public class AnimeTexture extends FilteredTexture {
	int texnum;
	Texture tex[];
	int internalformat;

	public float sf,ef,spd; // unsupported
	public boolean loop;

	int frame,framenum,frametime[],idx[],frameidx[],lastidx;
	Resource res;
	AnimeGLImage data;
	public AnimeTexture(AnimeGLImage d) {
		super((Texture)null);
		data = d;
		setData(d);
		setFrame(0);
	}

	public AnimeTexture(Resource r) {
		super((Texture)null);
		res = r;
		setData(getData());
		setFrame(0);
	}

	void setData(AnimeGLImage d) {
		framenum = d.framenum;
		frametime = d.frametime;
		idx = d.idx;
		frame = idx[0];
		// This must run before setFrame, because setFrame clamps to lastidx and indexes frameidx.
		makeFrameTables();
		texnum = d.texnum;
		tex = d.getTextures();
		setFrame(frame); // set first texture valid
		sf = d.sf;
		ef = d.ef;
		spd = d.spd;
		loop = d.loop;
	}

	/**
	 * used internally.
	 */
	public Texture textureAt(int i) { return tex[i]; }

	public AnimeGLImage getData() {
		if(data!=null) return data;
		return (AnimeGLImage)res.getContent();
	}

	/**
	 * With frametime {0,5,8} and idx {2,0,1}, lastidx is 8 and the table has 9 slots: ticks 0-4
	 * map to 2, ticks 5-7 to 0, and tick 8 to 1. The last keyframe covers only its own tick, and a
	 * framenum of 0 throws here.
	 */
	void makeFrameTables() {
		lastidx = frametime[framenum-1];
		frameidx = new int[lastidx+1];
		for(int l=0;l<framenum;l++) {
			int lf = (l==framenum-1 ? frametime[l]+1 : frametime[l+1]);
			for(int i=frametime[l];i<lf;i++) {
				frameidx[i] = idx[l];
			}
		}
	}

	public synchronized boolean register(GLGraphics g) {
		if(registered) return true;
		// After dispose or unregister the array is null, so textures are rebuilt from the data and
		// the stored format and current frame are applied again.
		if(tex==null) {
			tex = getData().getTextures();
			setPreferedInternalFormat(internalformat);
			setFrame(frame);
		}
		for(int l=0;l<texnum;l++) {
			if(tex[l]!=null&&tex[l].getID()==0)
				tex[l].register(g);
		}
		registered = true;
		if(res!=null) res.flush(1);
		return true;
	}

	public void dispose() {
		for(int l=0;tex!=null&&l<texnum;l++) {
			if(tex[l]!=null) tex[l].dispose();
		}
		registered = false;
		tex = null;
	}

	public void unregister(GLGraphics g) {
		if(g==null||!registered) return;
		for(int l=0;l<texnum;l++) {
			if(tex[l]!=null&&tex[l].getID()!=0) tex[l].unregister(g);
		}
		registered = false;
		tex = null;
	}

	boolean registered;

	public void setPreferedInternalFormat(int _intrformat) {
		// GL_BGRA and GL_ABGR_EXT fall back to GL_RGBA
		if(_intrformat==GLConstants.GL_BGRA||_intrformat==GLConstants.GL_ABGR_EXT)
			_intrformat = GLConstants.GL_RGBA;
		internalformat = _intrformat;
		if(tex!=null) {
			for(int l=0;l<texnum;l++) {
				if(tex[l]!=null) tex[l].setPreferedInternalFormat(internalformat);
			}
		}
	}

	public int getFrame() { return frame; }
	public void setFrame(int f) {
		// The tick is clamped to 0..lastidx, so -3 becomes 0 and 20 becomes 8 when lastidx is 8.
		frame = Math.max(0,Math.min(lastidx,f));
		Texture t = (tex!=null ? tex[frameidx[frame]] : null);
		if(t!=null) {
			setOriginal(t);
		}
	}

	public String toString() {
		String s = "AnimeTexture["+getOriginal()+" : "+frame+"] ";
		for(int l=0;tex!=null&&l<texnum;l++) {
			if(tex[l]!=null) s += tex[l].getID()+" ";
			else s += "- ";
		}
		return s;
	}
}
