/*
 * Keeps an image as encoded bytes plus a width and height, and decodes it into a GL_RGB
 * ArrayGLImage only when needed. Each texture upload call decodes the bytes again through ImageIO
 * and passes the result to the matching ArrayGLImage method, so no decoded pixels are kept between
 * calls. Serialization stores the two sizes as shorts, then the byte array and the user data
 * table.
 */
package raldelin.gfx.img;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.gfx.GLGraphics;
import raldelin.util.Inttable;

public class JpegGLImage extends GLImage implements Externalizable {
	static final long serialVersionUID = 0x0L;
	public byte[] data;
	public JpegGLImage() {
		// These format fields describe the decoded RGB bytes that toArrayGLImage produces, not the
		// encoded data.
		this.dimension = 2;
		this.format = 6407; // GL_RGB
		this.type = 5121; // GL_UNSIGNED_BYTE
		this.intrformat = 32849; // GL_RGB8
	}
	public void setData(int w,int h,byte[] d) {
		this.width = w;
		this.height = h;
		this.data = d;
	}
	/**
	 * The loops use width and height as both the size and the row stride of the decoded raster, so
	 * they must match the encoded image. Rows are written bottom-up: with height 4, source row 0
	 * lands at destination row 3.
	 */
	public ArrayGLImage toArrayGLImage() {
		ArrayGLImage agi = new ArrayGLImage(width,height,6407,5121);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			BufferedImage bi = ImageIO.read(bais);
			byte[] pix = (byte[])agi.getPixels();
			if (bi.getRaster().getDataBuffer() instanceof DataBufferInt) {
				// With loworder each int gives its bits 16-23, 8-15 and 0-7 as the three bytes;
				// otherwise bits 24-31, 16-23 and 8-15 are taken.
				boolean loworder = Console.isMac() && bi.getType()!=BufferedImage.TYPE_CUSTOM;
				int[] ipix = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
				if (loworder) {
					for (int y=0;y<height;y++) {
						int soffs = y*width;
						int doffs = (height-y-1)*width*3;
						// x is the destination byte offset and x/3 the pixel index; with width 2,
						// x runs 3 then 0.
						for (int x=(width*3)-3;x>=0;x-=3) {
							pix[doffs+x]=(byte)(ipix[soffs+(x/3)]>>>16);
							pix[doffs+x+1]=(byte)(ipix[soffs+(x/3)]>>>8);
							pix[doffs+x+2]=(byte)(ipix[soffs+(x/3)]);
						}
					}
				} else {
					for (int y=0;y<height;y++) {
						int soffs = y*width;
						int doffs = (height-y-1)*width*3;
						for (int x=(width*3)-3;x>=0;x-=3) {
							pix[doffs+x]=(byte)(ipix[soffs+(x/3)]>>>24);
							pix[doffs+x+1]=(byte)(ipix[soffs+(x/3)]>>>16);
							pix[doffs+x+2]=(byte)(ipix[soffs+(x/3)]>>>8);
						}
					}
				}
			} else {
				// Uses one byte per band. With three bands, the first and third bytes of each pixel
				// trade places on the way into the buffer; a single band is copied to all three.
				byte[] ipix = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
				int nb = bi.getRaster().getNumBands();
				for (int y=0;y<height;y++) {
					int soffs = y*width*nb;
					int doffs = (height-y-1)*width*3;
					for (int x=(width*3)-3;x>=0;x-=3) {
						int s = soffs+(x/3)*nb;
						// Math.min keeps the indices inside the pixel; with two bands the bytes
						// written are ipix[s+1], ipix[s+1], ipix[s].
						pix[doffs+x]=ipix[s+Math.min(2,nb-1)];
						pix[doffs+x+1]=ipix[s+Math.min(1,nb-1)];
						pix[doffs+x+2]=ipix[s];
					}
				}
			}
		} catch (IOException ioe) {
		}
		return agi;
	}
	public void texImage(int texid,int target,int level,int interfmt,GLGraphics g) {
		toArrayGLImage().texImage(texid,target,level,interfmt,g);
	}
	public void texSubImage(int target,int level,GLGraphics g) {
		toArrayGLImage().texSubImage(target,level,g);
	}
	public void texSubImage(int target,int level,int _x,int _y,int _z,int _width,int _height,int _depth,int _px,int _py,int _pz,GLGraphics g) {
		toArrayGLImage().texSubImage(target,level,_x,_y,_z,_width,_height,_depth,_px,_py,_pz,g);
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		// Sizes are written as shorts and sign-extended on reading, so only values up to 32767
		// come back unchanged.
		out.writeShort(width);
		out.writeShort(height);
		out.writeObject(data);
		out.writeObject(userdata);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		width = (int)in.readShort();
		height = (int)in.readShort();
		data = (byte[])in.readObject();
		userdata = (Inttable)in.readObject();
	}
}
