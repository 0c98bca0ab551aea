/*
 * Holds the data for an animation: a set of frame images, a keyframe table of start times and
 * image indices, and playback settings. It is Externalizable with a compact byte format. Its
 * drawing and upload methods do nothing, so it acts as a data holder, and getTextures wraps each
 * image in a GLImageTexture for the texture that plays it.
 */
package raldelin.gfx.img;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.GLGraphics;

public class AnimeGLImage extends GLImage implements Externalizable {
	private static final long serialVersionUID = 1L;
	public int texnum;
	public GLImage tex[];
	public int framenum,frametime[],idx[];
	public float sf,ef,spd;
	public boolean loop;

	public void setCLUT(int[] t) {
		for(int l=0;l<texnum;l++) {
			if(tex[l]!=null) tex[l].setCLUT(t);
		}
	}

	/**
	 * The counts and indices are written as single bytes and the times as shorts, so a count above
	 * 255 cannot round-trip.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(texnum);
		for(int l=0;l<texnum;l++) {
			out.writeObject(tex[l]);
		}
		out.writeByte(framenum);
		for(int l=0;l<framenum;l++) {
			out.writeShort(frametime[l]);
			out.writeByte(idx[l]);
		}
		out.writeFloat(sf);
		out.writeFloat(ef);
		out.writeFloat(spd);
		out.writeBoolean(loop);
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
		// Masking with 0xff reads the byte as unsigned, 0 to 255; frame times come back signed
		// from readShort.
		texnum = in.readByte()&0xff;
		tex = new GLImage[texnum];
		for(int l=0;l<texnum;l++) {
			tex[l] = (GLImage)in.readObject();
		}
		framenum = in.readByte()&0xff;
		frametime = new int[framenum];
		idx = new int[framenum];
		for(int l=0;l<framenum;l++) {
			frametime[l] = in.readShort();
			idx[l] = in.readByte()&0xff;
		}
		sf = in.readFloat();
		ef = in.readFloat();
		spd = in.readFloat();
		loop = in.readBoolean();
	}

	/**
	 * Null image slots stay null in the returned array, and each call creates fresh texture
	 * objects.
	 */
	public Texture[] getTextures() {
		Texture t[] = new Texture[texnum];
		for(int l=0;l<texnum;l++) {
			if(tex[l]!=null) t[l] = new GLImageTexture(tex[l]);
		}
		return t;
	}

	public void updateByFrameBuffer(int _x,int _y,int _width,int _height,int _px,int _py,GLGraphics g) {
	}

	public void draw(GLGraphics g) {
	}

	public void draw(int offsx,int offsy,int _width,int _height,GLGraphics g) {
	}

	public void texImage(int texid,int target,int level,int interfmt,GLGraphics g) {
	}

	public void texSubImage(int target,int level,GLGraphics g) {
	}

	public void texSubImage(int target,int level,int _x,int _y,int _z,int _width,int _height,int _depth,int _px,int _py,int _pz,GLGraphics g) {
	}
}
