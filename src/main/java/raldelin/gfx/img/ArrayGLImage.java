/*
 * Holds an image of one, two or three dimensions as a single flat byte[], short[] or int[] and
 * moves pixels in and out of it. Constructors set the size and pixel format, compute an alignment,
 * validate, then allocate. Pixel reads and writes go through a PixelSample chain chosen from the
 * GL type and format, which turns each pixel into a 32-bit RGBA int. The same kind of chain, built
 * over a BufferedImage's data buffer, copies AWT images in. The GLGraphics calls upload the array
 * to textures or fill it from the framebuffer, and writeExternal and readExternal store the header
 * fields followed by the raw elements.
 */
package raldelin.gfx.img;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import raldelin.gfx.GLGraphics;
import raldelin.io.StreamTool;
import raldelin.util.Inttable;

/**
 * ArrayGLImage は、ピクセルデータを配列(byte[],short[],int[])で保持するGLImageです。<br>
 * 生成時以外の次元指定、リサイズは出来ません。<br>
 * すべてのPixelSampleはRGBAの順で32bitのintに値をやり取りします。
 */
public class ArrayGLImage extends GLImage implements Externalizable {

	private static final long serialVersionUID = 5L;

	/**
	 * ピクセル配列(byte[],short[],int[])です。実装上の理由で直アクセスします。
	 */
	Object pix;
	
	/**
	 * Public no-argument constructor required by Externalizable; every field stays unset until
	 * readExternal fills it.
	 */
	public ArrayGLImage() {}
	/**
	 * One-dimensional image with height and depth forced to 1. alignment must be set before
	 * checkFormat because isFormatValid tests it, and checkFormat runs before makePixBuffer so bad
	 * sizes throw before anything is allocated.
	 */
	public ArrayGLImage(int _width,int _format,int _type) {
		dimension=1; width=_width; height=1; depth=1;
		type=_type; format=_format;
		alignment=getMostEfficientAlignment(width,getPixelBits());
		checkFormat();
		makePixBuffer();
		setPreferedInternalFormat(format);
	}
	/**
	 * Two-dimensional image with depth forced to 1; steps run in the same order as the
	 * one-dimensional constructor.
	 */
	public ArrayGLImage(int _width,int _height,int _format,int _type) {
		dimension=2; width=_width; height=_height; depth=1;
		type=_type; format=_format;
		alignment=getMostEfficientAlignment(width,getPixelBits());
		checkFormat();
		makePixBuffer();
		setPreferedInternalFormat(format);
	}
	/**
	 * Three-dimensional image; steps run in the same order as the other constructors.
	 */
	public ArrayGLImage(int _width,int _height,int _depth,int _format,int _type) {
		dimension=3; width=_width; height=_height; depth=_depth;
		type=_type; format=_format;
		alignment=getMostEfficientAlignment(width,getPixelBits());
		checkFormat();
		makePixBuffer();
		setPreferedInternalFormat(format);
	}

	/**
	 * 作成します。指定されたformat,typeのバッファサイズを計算して配列で確保します。
	 * 次元が1～3の範囲外ならIllegalArgumentExceptionです。
	 */
	public ArrayGLImage(int _dimension,int _width,int _height,int _depth,int _format,int _type) {
		if (_dimension<1||_dimension>3) throw new IllegalArgumentException("Dimension is out of range:"+_dimension);
		dimension=_dimension;
		width=_width;
		// Unused extents are forced to 1 so the size product stays right, e.g. dimension 1 with
		// _height 7 still gives height 1.
		height=dimension>1?_height:1;
		depth=dimension==3?_depth:1;
		type=_type;
		format=_format;
		alignment=getMostEfficientAlignment(width,getPixelBits());
		checkFormat();
		makePixBuffer();
		setPreferedInternalFormat(format);
	}

	/**
	 * バッファを与えて作成します。バッファは参照です。値のコピーはされません。サイズチェックがありません。
	 */
	public ArrayGLImage(int _dimension,int _width,int _height,int _depth,int _format,int _type,Object _pix) {
		dimension=_dimension;
		width=_width;
		height=dimension>1?_height:1;
		depth=dimension==3?_depth:1;
		type=_type;
		format=_format;
		alignment=getMostEfficientAlignment(width,getPixelBits());
		checkFormat();
		// The array is adopted as given, so its element type must match getComponentBits for the
		// samples' casts to succeed.
		pix=_pix;
		setPreferedInternalFormat(format);
	}
	/**
	 * Rejects a format/type pair that isFormatValid refuses at the current alignment, a dimension
	 * outside 1..3, and any extent of zero or less, so callers must set all of these first.
	 */
	private void checkFormat() {
		if (!isFormatValid(format,type,alignment))
			throw new IllegalArgumentException("bad pixel format"+
			" format:"+format+" type:"+type);
		if (dimension<=0||dimension>3) throw new IllegalArgumentException("invalid image dimension");
		if (width<=0||height<=0||depth<=0)
			throw new IllegalArgumentException("invalid image size ("+width+","+height+","+depth+")");
	}
	/**
	 * 基本プロパティをコピーします。ピクセル配列は参照が共有されます。
	 * ユーザーデータはコピーされません。
	 */
	public void set(ArrayGLImage i) {
		// The receiver keeps its own userdata; after this, pixel writes through either image show
		// in both.
		dimension=i.dimension;
		format=i.format;
		type=i.type;
		width=i.width;
		height=i.height;
		depth=i.depth;
		alignment=i.alignment;
		intrformat=i.intrformat;
		pix=i.pix;
	}
	/**
	 * ピクセルバッファを作成します。先にtype,format,width,height,depthを設定してください。
	 */
	public void makePixBuffer() {
		// Counts elements, not bytes: e.g. a 4x2x1 image with 3 components per pixel and 8-bit
		// components gets a byte[24]. A component size other than 8, 16 or 32 leaves pix as it
		// was.
		final int size=width*height*depth*getPixelComponents();
		switch (getComponentBits()) {
		case 8:pix=new byte[size]; break;
		case 16:pix=new short[size]; break;
		case 32:pix=new int[size]; break;
		}
	}
	/**
	 * PixelSample作成：バッファのI/Oをするモノを作成します。対応しない形式ではnull。
	 *
	 */
	public PixelSample getPixelSample() {
		// Built in two layers: a packed GL type first gets a reader that unpacks one array element
		// into RGBA, while for any other type the bare array goes straight to the format layer,
		// which maps components into or out of the RGBA int.
		PixelSample typesample=null;
		switch (type) {
		// バイトパック
		case 32818: typesample=new Byte332PixelSample((byte[])pix); break; // GL_UNSIGNED_BYTE_3_3_2
		case 33634: typesample=new Byte233RevPixelSample((byte[])pix); break; // GL_UNSIGNED_BYTE_2_3_3_REV
		// ショートパック1
		case 32819: typesample=new Short4444PixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_4_4_4_4
		case 32820: typesample=new Short5551PixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_5_5_5_1
		// ショートパック2
		case 33635: typesample=new Short565PixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_5_6_5
		case 33636: typesample=new Short565RevPixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_5_6_5_REV
		case 33637: typesample=new Short4444RevPixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_4_4_4_4_REV
		case 33638: typesample=new Short1555RevPixelSample((short[])pix); break; // GL_UNSIGNED_SHORT_1_5_5_5_REV
		// 32ビット
		case 32821: typesample=new Int8888PixelSample((int[])pix); break; // GL_UNSIGNED_INT_8_8_8_8
		case 33639: typesample=new Int8888RevPixelSample((int[])pix); break; // GL_UNSIGNED_INT_8_8_8_8_REV
		case 32822: typesample=new Int1010102PixelSample((int[])pix); break; // GL_UNSIGNED_INT_10_10_10_2
		case 33640: typesample=new Int2101010RevPixelSample((int[])pix); break; // GL_UNSIGNED_INT_2_10_10_10_REV
		}
		Object o=typesample!=null? typesample:pix;
		switch (format) {
		case 6403: return new RedPixelSample(o); // GL_RED
		case 6404: return new GreenPixelSample(o); // GL_GREEN
		case 6405: return new BluePixelSample(o); // GL_BLUE
		case 6406: return new AlphaPixelSample(o); // GL_ALPHA
		// Index, stencil and depth data fall through and are handled as a single luminance
		// component.
		case 6400: // GL_COLOR_INDEX
		case 6401: // GL_STENCIL_INDEX
		case 6402: // GL_DEPTH_COMPONENT
		case 6409: return new LuminancePixelSample(o); // GL_LUMINANCE
		case 6410: return new LuminanceAlphaPixelSample(o); // GL_LUMINANCE_ALPHA
		case 6407: return new RGBPixelSample(o); // GL_RGB
		case 6408: return new RGBAPixelSample(o); // GL_RGBA
		case 32993: return new BGRAPixelSample(o); // GL_BGRA
		case 32768: return new ABGRPixelSample(o); // GL_ABGR_EXT
		default: return null;
		}
	}
	/**
	 * Wraps the BufferedImage's own data array, so writes through the sample change that image.
	 * Each AWT type pairs an unpacker for its storage with a reorder layer for its channel order;
	 * any other image type gives null.
	 */
	static PixelSample getPixelSample(BufferedImage bi) {
		switch (bi.getType()) {
		case BufferedImage.TYPE_INT_ARGB: return new ARGBPixelSample(new Int8888PixelSample(((DataBufferInt)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_INT_RGB: return new RGB0888PixelSample(new Int8888PixelSample(((DataBufferInt)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_INT_BGR: return new BGR0888PixelSample(new Int8888PixelSample(((DataBufferInt)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_3BYTE_BGR: return new BGRPixelSample(new Bytes3PixelSample(((DataBufferByte)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_USHORT_565_RGB: return new RGBPixelSample(new Short565PixelSample(((DataBufferUShort)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_USHORT_555_RGB: return new RGBPixelSample(new Short555PixelSample(((DataBufferUShort)bi.getRaster().getDataBuffer()).getData()));
		case BufferedImage.TYPE_BYTE_GRAY: return new LuminancePixelSample(new Byte1PixelSample(((DataBufferByte)bi.getRaster().getDataBuffer()).getData()));
		default: return null;
		}
	}
	/**
	 * ピクセル配列を取り出します。型はbyte[],short[],int[]のいずれかで、全次元が詰められた一次元配列です。
	 * @return ピクセルデータの配列
	 */
	public Object getPixels() {
		return pix;
	}
	/**
	 * 内部ピクセル形式を変換した新規ArrayGLImageを返します。
	 */
	public ArrayGLImage getConvertedImage(int _format,int _type) {
		ArrayGLImage p=new ArrayGLImage(dimension,width,height,depth,_format,_type);
		PixelSample src=getPixelSample();
		PixelSample dst=p.getPixelSample();
		// Counts pixels, not elements: every pixel passes through the 32-bit RGBA form, with the
		// source read and the destination written sequentially from the start.
		final int size=width*height*depth;
		for (int l=0;l<size;++l) dst.setRGBA(src.nextRGBA());
		return p;
	}
	/**
	 * データバッファの形式を換えます。typeと要素数が同じ場合はバッファはそのままで、それ以外は作り直されます。
	 */
	public void convert(int _format,int _type) {
		// Checked with alignment 1, independent of this image's current alignment.
		if (!isFormatValid(_format,_type,1))
			throw new IllegalArgumentException("bad pixel format");
		// Same type and same component count keep the array and only relabel it, e.g. RGBA to BGRA
		// with one type swaps the channel meaning without touching data. Otherwise a converted
		// copy supplies pix, alignment and intrformat.
		if (_type==type&&getPixelComponents(format)==getPixelComponents(_format)) {
			type=_type;
			format=_format;
		} else {
			ArrayGLImage p=getConvertedImage(_format,_type);
			if (p==null) return;
			format=p.format;
			type=p.type;
			alignment=p.alignment;
			pix=p.pix;
			intrformat=p.intrformat;
		}
	}
	/**
	 * 左から右への[x]のピクセルを取り出します。すべて詰められた幅によって位置が決定されます。
	 *
	 */
	public final int getPixel(int x) {
		// A fresh sample is built on each call; seek takes a pixel index, and byte-based samples
		// multiply it by their bytes per pixel.
		PixelSample ps=getPixelSample();
		ps.seek(x);
		return ps.nextRGBA();
	}
	/**
	 * 左から[x],上から[y]のピクセルの値を取り出します。全て詰めた幅によって位置が決定されます。
	 *
	 */
	public final int getPixel(int x,int y) {
		PixelSample ps=getPixelSample();
		ps.seek(x+width*y);
		return ps.nextRGBA();
	}
	/**
	 * 左から[x],上から[y],奥へ[z]のピクセルの値を取り出します。全て詰めた幅によって位置が決定されます。
	 */
	public final int getPixel(int x,int y,int z) {
		PixelSample ps=getPixelSample();
		// Row-major, then slice: e.g. with width 4 and height 3, pixel (1,2,1) is index
		// 1+4*(2+1*3)=21.
		ps.seek(x+width*(y+z*height));
		return ps.nextRGBA();
	}
	/**
	 * 左から右への[x]に値を設定します。すべて詰められた幅によって位置が決定されます。
	 *
	 */
	public void setPixel(int x,int color) {
		PixelSample ps=getPixelSample();
		ps.seek(x);
		ps.setRGBA(color);
	}
	/**
	 * 左から[x],上から[y]のピクセルに値を設定します。全て詰めた幅によって位置が決定されます。
	 *
	 */
	public void setPixel(int x,int y,int color) {
		PixelSample ps=getPixelSample();
		ps.seek(x+width*y);
		ps.setRGBA(color);
	}
	/**
	 * 左から[x],上から[y],奥へ[z]のピクセルに値を設定します。全て詰めた幅によって位置が決定されます。
	 *
	 */
	public void setPixel(int x,int y,int z,int color) {
		PixelSample ps=getPixelSample();
		// Same index as getPixel(x,y,z); the color is packed into this image's format by the
		// sample chain.
		ps.seek(x+width*(y+z*height));
		ps.setRGBA(color);
	}
	/**
	 * BufferedImageからデータを更新します。このImageは二次元で同じサイズである必要があります。形式は変換されません。
	 */
	public void updateByBufferedImage(BufferedImage bi) {
		// Sizes must match exactly. width*height pixels are copied in array order through RGBA, so
		// AWT data is converted into this image's own format and type.
		if (dimension!=2||width!=bi.getWidth()||height!=bi.getHeight())
			throw new IllegalStateException("Image dimension != 2.");
		Raster raster=bi.getRaster();
		// Only a raster whose origin is 0,0 is accepted.
		if (raster.getMinX()!=0||raster.getMinY()!=0)
			throw new IllegalArgumentException("Raster both minx & miny must be 0.");
		PixelSample src=getPixelSample(bi);
		if (src==null) throw new IllegalArgumentException("BufferdImage format error");
		PixelSample dst=getPixelSample();
		src.copyTo(dst,width*height);
	}
	/**
	 * フレームバッファから読み込んで更新します。このImageからはみ出す部分は切り詰められます。
	 *
	 */
	public void updateByFrameBuffer(int _x,int _y,int _width,int _height,int _px,int _py,GLGraphics g) {
		if (dimension!=2)
			throw new IllegalStateException("ArrayGLImage format error. dimension must be 2.");
		int w=1,h=1;
		// An offset past the right or bottom edge reads nothing.
		if (_px>width||_py>height) return;
		w=_width;
		// A negative target offset shifts the framebuffer origin by the same amount and shrinks
		// the width, e.g. _px -10 with _width 50 reads from _x+10 with w 40 into column 0. w is
		// then cut to what fits, e.g. _px 80 with _width 50 in a 100-wide image gives w 20.
		if (_px<0) {_x-=_px;w+=_px;_px=0;}
		w=w+_px>width?width-_px:w;
		h=_height;
		if (_py<0) {_y-=_py;h+=_py;_py=0;}
		h=h+_py>height?height-_py:h;
		if (w<=0||h<=0) return;
		// Pack mode skips _px pixels and _py rows with a row length of the full image width, so
		// the read lands at (_px,_py) inside pix.
		setPackMode(_px,_py,width,alignment,g);
		g.kglReadPixels(_x,_y,w,h,format,type,pix);
	}
	@Override
	public void texImage(int texid,int target,int level,int interfmt,GLGraphics g) {
		// Unpack state is reset to no skip and default row length with this image's alignment. A
		// one-dimensional image goes up as a width-by-1 2D texture, and other dimensions make no
		// upload call.
		g.kglUnpackMode(0,0,0,alignment);
		switch (dimension) {
		case 1:
			g.kglTexImage2D(texid,target,level,interfmt,width,1,0,format,type,pix);
			break;
		case 2:
			g.kglTexImage2D(texid,target,level,interfmt,width,height,0,format,type,pix);
			break;
		}
	}
	@Override
	public void texSubImage(int target,int level,GLGraphics g) {
		// Replaces the whole texture level from offset 0,0 with the full image.
		g.kglUnpackMode(0,0,0,alignment);
		switch (dimension) {
		case 1:
			g.kglTexSubImage2D(target,level,0,0,width,1,format,type,pix);
			break;
		case 2:
			g.kglTexSubImage2D(target,level,0,0,width,height,format,type,pix);
			break;
		}
	}
	@Override
	public void texSubImage(int target,int level,int _x,int _y,int _z,int _width,int _height,int _depth,int _px,int _py,int _pz,GLGraphics g) {
		int w=_width,h=_height,d=_depth;
		// Skips _px pixels and _py rows of an image-wide row, so the w by h block read from
		// (_px,_py) of this image is placed at (_x,_y) of the texture.
		g.kglUnpackMode(_px,_py,width,alignment);
		switch (dimension) {
		case 1:
			g.kglTexSubImage2D(target,level,_x,0,w,1,format,type,pix);
			break;
		case 2:
			g.kglTexSubImage2D(target,level,_x,_y,w,h,format,type,pix);
			break;
		}
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// userdata
		if (userdata!=null) {
			// A flag byte of 1 tells readExternal that an Inttable follows.
			out.writeByte(1);
			userdata.writeExternal(out);
		} else out.writeByte(0);
		// main
		// SerializeVersion
		out.writeShort(1);
		out.writeByte(dimension);
		StreamTool.writePackedInt(format,(OutputStream)out);
		StreamTool.writePackedInt(type,(OutputStream)out);
		StreamTool.writePackedInt(width,(OutputStream)out);
		StreamTool.writePackedInt(height,(OutputStream)out);
		StreamTool.writePackedInt(depth,(OutputStream)out);
		// Stored in one byte, so only alignments 0..255 come back unchanged; readExternal masks
		// with 255.
		out.writeByte(alignment);
		StreamTool.writePackedInt(intrformat,(OutputStream)out);
		// ここからピクセルデータ
		final int size=width*height*depth*getPixelComponents();
		if (pix instanceof byte[]) {
			byte[] p=(byte[])pix;
			out.writeByte(1);
			for (int l=0;l<size;++l) out.writeByte(p[l]);
		} else if (pix instanceof short[]) {
			short[] p=(short[])pix;
			out.writeByte(2);
			for (int l=0;l<size;++l) out.writeShort(p[l]);
		} else if (pix instanceof int[]) {
			int[] p=(int[])pix;
			out.writeByte(3);
			for (int l=0;l<size;++l) out.writeInt(p[l]);
		} else out.writeByte(0);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeExternal wrote them, and an empty userdata table is
		// dropped to null.
		if (in.readByte()!=0) {
			userdata=new Inttable();
			userdata.readExternal(in);
			if (userdata.size()==0) userdata=null;
		}
		// A zero marker selects a layout of fixed 32-bit ints with the pixel array stored as one
		// serialized object; any other marker selects the packed layout.
		if (in.readShort()==0) {
			dimension=in.readByte();
			format=in.readInt();
			type=in.readInt();
			width=in.readInt();
			height=in.readInt();
			depth=in.readInt();
			alignment=in.readInt();
			intrformat=in.readInt();
			pix=in.readObject();
		} else {
			// SerializeVersion-1
			dimension=in.readByte();
			format=StreamTool.readPackedInt((InputStream)in);
			type=StreamTool.readPackedInt((InputStream)in);
			width=StreamTool.readPackedInt((InputStream)in);
			height=StreamTool.readPackedInt((InputStream)in);
			depth=StreamTool.readPackedInt((InputStream)in);
			alignment=in.readByte()&255;
			intrformat=StreamTool.readPackedInt((InputStream)in);
			if (width<=0||height<=0||depth<=0)
				throw new IOException("Invalid ArrayGLImage size w:"+width+" h:"+height+" d:"+depth);
			if (width>4096||height>4096||depth>4096) throw new IOException("Too large ArrayGLImage w:"+width+" h:"+height+" d:"+depth);
			// ここからピクセルデータ
			final long lsize=(long)width*height*depth*getPixelComponents();
			if (lsize<0||lsize>Integer.MAX_VALUE)
				throw new IOException("Too large ArrayGLImage w:"+width+" h:"+height+" d:"+depth);
			final int size=(int)lsize;
			// The tag picks the element type; an unknown tag, including 0, leaves pix unchanged.
			switch (in.readByte()) {
			case 1:{
					byte[] b=new byte[size];
					for (int l=0;l<size;++l) b[l]=in.readByte();
					pix=b;
				}
				break;
			case 2:{
					short[] s=new short[size];
					for (int l=0;l<size;++l) s[l]=in.readShort();
					pix=s;
				}
				break;
			case 3:{
					int[] i=new int[size];
					for (int l=0;l<size;++l) i[l]=in.readInt();
					pix=i;
				}
				break;
			}
		}
	}
	static public ArrayGLImage fromBufferedImage(BufferedImage bi,int _format,int _type) {
		// Checked before any allocation. The new image is always two-dimensional with the
		// BufferedImage's size, and updateByBufferedImage converts its pixels into _format/_type.
		if (!isFormatValid(_format,_type,1))
			throw new IllegalArgumentException("bad pixel format");
		PixelSample src=getPixelSample(bi);
		if (src==null) throw new IllegalArgumentException("BufferdImage format error : invalid image type");
		Raster raster=bi.getRaster();
		if (raster.getMinX()!=0||raster.getMinY()!=0)
			throw new IllegalArgumentException("Raster both minx & miny must be 0.");
		ArrayGLImage p=new ArrayGLImage(bi.getWidth(),bi.getHeight(),_format,_type);
		p.updateByBufferedImage(bi);
		return p;
	}
}
