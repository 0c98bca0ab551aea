/*
 * Describes pixel data by dimension, size, format, type and row alignment, and derives bits per
 * pixel, padded bytes per row and total bytes from them. Static tables map numeric format and type
 * codes to component counts and bit widths, with 0 for codes they do not list. Subclasses supply
 * the upload through the abstract texImage and texSubImage methods, and the shorter overloads call
 * these with zero defaults.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;
import raldelin.util.Inttable;

public abstract class GLImage {
	
	public static final int
		FLAG_CLAMP =0x01,
		FLAG_NEAREST =0x02,
		FLAG_COMPRESS =0x04;
	
	protected int dimension;
	/**
	 * Height and depth default to 1, so lower-dimensional images still multiply out to a nonzero
	 * size.
	 */
	protected int width=0,height=1,depth=1;
	protected int format, type;
	protected int alignment=1;
	protected int intrformat=6407;
	Inttable userdata;
	
	public int getDimension(){
		return dimension;
	}
	
	public int getWidth(){ return width; }
	
	public int getHeight(){ return height; }
	
	public int getDepth(){ return depth; }
	
	public int getFormat(){ return format; }
	
	public int getType(){ return type; }
	
	public int getAlignment(){ return alignment; }
	
	public int getPixelBits(){ return getPixelBits(format, type); }
	
	public int getImageBytes(){
		// Each size counts as at least 1. For example, 24-bit pixels at 10×4×1 give 24*10*4/8 =
		// 120 bytes.
		return (getPixelBits() * Math.max(1, width) * Math.max(1, height) * Math.max(1, depth)) / 8;
	}
	
	public static final int getPixelBits(int format, int type){
		int compbits = getComponentBits(type);
		switch(type){
		// bitmap and packed types: the component bits cover the whole pixel
		case 6656:
		case 32818:
		case 32819:
		case 32820:
		case 32821:
		case 32822:
		case 33634:
		case 33635:
		case 33636:
		case 33637:
		case 33638:
		case 33639:
		case 33640:
			return compbits;
		}
		
		// For other types, the bits are component bits times the component count; an 8-bit type
		// with a four-component format gives 32.
		switch(format){
		case 6400:
		case 6401:
		case 6402:
		case 6403:
		case 6404:
		case 6405:
		case 6406:
		case 6409:
			return compbits;
		case 6410:
			return compbits * 2;
		case 6407:
			return compbits * 3;
		case 6408:
		case 32768: case 32993:
			return compbits * 4;
		}
		return 0;
	}
	
	public static final int getPixelBits(int intrformat){
		switch(intrformat){
		case 6406:
		case 6409:
		case 10768:
		case 32828:
		case 32832:
		case 32835:
		case 32836:
		case 32841:
		case 32843:
		case 32853:
			return 8;
		case 6410:
		case 32830:
		case 32834:
		case 32837:
		case 32838:
		case 32845:
		case 32848:
		case 32854:
		case 32855:
			return 16;
		case 6407:
		case 32839:
		case 32849:
			return 24;
		case 6408:
		case 32840:
		case 32856:
		case 32857:
			return 32;
		case 32827:
		case 32831:
		case 32842:
			return 4;
		case 32829:
		case 32833:
		case 32844:
		case 32847:
			return 12;
		case 32850:
			return 30;
		case 32851:
			return 36;
		case 32852:
		case 32858:
			return 48;
		case 32859:
			return 64;
		}
		return 0;
	}
	
	public int getComponentBits(){ return getComponentBits(type); }
	
	public static final int getComponentBits(int type){
		switch(type){
		case 5120: case 5121:
		case 32818:
		case 33634:
			return 8;
		case 5122: case 5123:
		case 32819:
		case 32820:
		case 33635:
		case 33636:
		case 33637:
		case 33638:
			return 16;
		case 5124: case 5125:
		case 32821:
		case 32822:
		case 33639:
		case 33640:
			return 32;
		case 6656: return 1;
		}
		return 0;
	}
	
	public int getPixelComponents(){
		// Packed types hold a whole pixel in one word, so they count as one component.
		switch(type){
		case 32818:
		case 32819:
		case 32820:
		case 32821:
		case 32822:
		case 33634:
		case 33635:
		case 33636:
		case 33637:
		case 33638:
		case 33639:
		case 33640:
			return 1;
		}
		return getPixelComponents(format);
	}
	
	public static final int getPixelComponents(int format){
		switch(format){
		case 6400:
		case 6401:
		case 6402:
		case 6403:
		case 6404:
		case 6405:
		case 6406:
		case 6409:
			return 1;
		case 6410:
			return 2;
		case 6407:
			return 3;
		case 6408:
		case 32768: case 32993:
			return 4;
		}
		return 0;
	}
	
	public boolean isPackedPixel(){ return isPackedPixel(type); }
	
	public static boolean isPackedPixel(int type){
		switch(type){
		case 32818:
		case 32819:
		case 32820:
		case 32821:
		case 32822:
		case 33634:
		case 33635:
		case 33636:
		case 33637:
		case 33638:
		case 33639:
		case 33640:
			return true;
		}
		return false;
	}
	
	public static final int getMostEfficientAlignment(int width, int pbits){
		// The row length is in whole bytes, truncated. Width 10 at 24 bits gives 30 bytes, which 2
		// divides but 4 does not, so the result is 2.
		int wp = (width * pbits) / 8;
		if((wp & 7) == 0) return 8;
		else if((wp & 3) == 0) return 4;
		else if((wp & 1) == 0) return 2;
		else return 1;
	}
	
	public final int getRowBytes(){
		return getRowBytes(getComponentBits(), getPixelBits(), alignment, width);
	}
	
	public static final int getRowBytes(int compbits, int pixbits, int alignment, int width){
		double compBytes = compbits / 8.0;
		double pixBytes = pixbits / 8.0;
		double alignBytes = alignment;
		double rowWidth = width;
		
		// When one component already spans the alignment, rows are just pixel bytes times width,
		// with no padding.
		if(compBytes >= alignBytes){
			return (int)(pixBytes * rowWidth);
		}
		// Otherwise the row is rounded up to a multiple of the alignment. With 3-byte pixels,
		// 1-byte components, alignment 4 and width 10, ceil(30/4)=8 gives 32 bytes; 1-bit data at
		// width 10 gives ceil(1.25)=2 bytes.
		return (int)((alignBytes / compBytes) * Math.ceil((pixBytes * rowWidth) / alignBytes) * compBytes);
	}
	
	public int getTotalBytes(){
		// Height counts only from dimension 2 up and depth only from dimension 3.
		return getRowBytes() * (dimension>1?height:1) * (dimension>2?depth:1);
	}
	
	public static final void setPackMode(int x, int y, int r, int a, GLGraphics g){
	}
	
	public int getTexTarget(){
		// glTexImage関数のtarget値を取得する
		switch(dimension){
		case 1: return 3552;
		case 2:
 			// テクスチャが2のべき乗サイズのみであるか?
			if(isPowOf2(width) && isPowOf2(height)) return 3553;
			else return 34037;
		case 3: return 32879;
		}
		return 0;
	}
	
	public static boolean isPowOf2(int val){
		// Only 1 up to 2^20 is recognised; 0, negatives and larger powers give false.
		switch(val){
		case 0x1:
		case 0x2: case 0x4: case 0x8: case 0x10:
		case 0x20: case 0x40: case 0x80: case 0x100:
		case 0x200: case 0x400: case 0x800: case 0x1000:
		case 0x2000: case 0x4000: case 0x8000: case 0x10000:
		case 0x20000: case 0x40000: case 0x80000: case 0x100000:
			return true;
		}
		return false;
	}
	
	public static int getPowOf2(int value){
		// 与えられた数値以上の最も小さな2のべき乗数値を得る(8～2048)
		if(value <= 8) return 8;
		if(value <= 16) return 16;
		if(value <= 32) return 32;
		if(value <= 64) return 64;
		if(value <= 128) return 128;
		if(value <= 256) return 256;
		if(value <= 512) return 512;
		if(value <= 1024) return 1024;
		return 2048;
	}
	
	public static final boolean isFormatValid(int format, int type, int alignment){
		
		// Plain component types accept any listed format. The first packed group accepts only
		// 6407, the second only 6408 or 32993, and unknown types fail.
		if(
			!(alignment == 1 || alignment == 2 || alignment == 4 || alignment == 8)
		)return false;
		
		switch(type){
		case 5120: case 5121:
		case 5122: case 5123:
		case 5124: case 5125:
			switch(format){
			case 6400:
			case 6401:
			case 6402:
			case 6403:
			case 6404:
			case 6405:
			case 6406:
			case 6407:
			case 6408:
			case 6409:
			case 6410:
			case 32768:
			case 32993:
				return true;
			}
			break;
		case 32818:
		case 33634:
		case 33635:
		case 33636:
			if(format == 6407) return true;
			break;
		case 32819:
		case 32820:
		case 32821:
		case 32822:
		case 33637:
		case 33638:
		case 33639:
		case 33640:
			switch(format){
			case 6408: case 32993: return true;
			}
			break;
		}
		return false;
	}
	
	public int getPreferedInternalFormat(){ return intrformat; }
	
	int getFinalInternalFormat(int fmt){
		// The explicit argument wins, then the preferred format, then one derived from the pixel
		// format; 0 means unset at each step.
		if(fmt != 0) return fmt;
		else if(intrformat != 0) return intrformat;
		else return Texture.getInternalFormat(format);
	}
	
	public void setPreferedInternalFormat(int _intrformat){
		// The two extra four-component formats are stored as 6408. A value of 0 is kept, and
		// getFinalInternalFormat then falls back.
		if(_intrformat == 32993 || _intrformat == 32768) _intrformat = 6408;
		intrformat = _intrformat;
	}
	
	public void texImage(int texid, GLGraphics g){
		texImage(texid, 0, intrformat, g);
	}
	
	public void texImage(int texid, int target, int interfmt, GLGraphics g){
		texImage(texid, target, 0, interfmt, g);
	}
	
	public abstract void texImage(int texid, int target, int level, int interfmt, GLGraphics g);
	
	public void texSubImage(int target, GLGraphics g){
		texSubImage(target, 0, g);
	}
	
	public abstract void texSubImage(int target, int level, GLGraphics g);
	
	public void texSubImage(int target, int level, int _x, int _y, int _width, int _height, int _px, int _py, GLGraphics g){
		// The 2-D form passes 0 for z, depth and pz.
		texSubImage(target, level, _x, _y, 0, _width, _height, 0, _px, _py, 0, g);
	}
	
	public abstract void texSubImage(int target, int level, int x, int y, int z, int width, int height, int depth, int px, int py, int pz, GLGraphics g);
	
	public boolean flushPrefered(){ return true; }
	
	public void setCLUT(int[] palette){}
	
	public Object getUserData(int key){
		return userdata == null ? null : userdata.get(key);
	}
	
	public Object setUserData(int key, Object value){
		// The table is created on first use, and clearUserData drops all keys at once.
		if(userdata == null) userdata = new Inttable();
		return userdata.put(key, value);
	}
	
	public void clearUserData(){
		userdata = null;
	}
}
