/*
 * Holds a palette-indexed image whose pixels are packed 1, 2, 4 or 8 bits each, high bits first,
 * with every row padded to a whole byte, and whose palette holds one int colour per index. Every
 * texture upload goes through toArrayGLImage, which expands each index through the palette into a
 * fresh int-per-pixel image and hands the call to it. updateFormat picks an internal format with
 * or without alpha by scanning the palette, and runs again whenever a palette is set or read.
 * Shared images reuse the same pixel bytes under another palette, and equality and hashing follow
 * the identity of that byte array.
 */
package raldelin.gfx.img;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.GLGraphics;
import raldelin.util.Inttable;

public class CLUGLImage extends GLImage implements Externalizable
{
	static final long	serialVersionUID	= 0L;
	/** 共有フラグ */
	boolean				shared				= false;

	/**
	 * Bits per pixel, not the palette entry count; getCLUTSize turns 4 into 16 entries.
	 */
	int					clutsize;

	/** CLUT */
	int[]				clut;

	/** ピクセルデータ */
	byte[]				pix;

	/** 空のGLImageを作成する */
	public CLUGLImage()
	{
		this.dimension = 2;
		this.format = PixelFormat.GL_RGBA;
		// GL_UNSIGNED_INT_8_8_8_8
		this.type = 32821;
		// Starts without alpha; updateFormat may switch this to GL_RGBA8 once a palette is known.
		this.intrformat = PixelFormat.GL_RGB8;
	}

	/**
	 * 空のGLImageを作成する
	 * @param _w 幅
	 * @param _h 高さ
	 * @param size CLUTサイズ（2^sizeの色が設定できる）
	 */
	public CLUGLImage(int _w, int _h, int size)
	{
		this();
		// Valid sizes fall through the empty cases and leave the switch; any other value throws
		// before any array is allocated.
		switch (size)
		{
		default:
			throw new IllegalArgumentException("CLUT size must be any of 1,2,4,8");
		case 1:
		case 2:
		case 4:
		case 8:
		}

		this.width = _w;
		this.height = _h;
		this.clutsize = size;

		// Rows are rounded up to whole bytes: width 10 at 2 bits gives (20 + 7) / 8 = 3 bytes per
		// row.
		this.pix = new byte[(this.width * this.clutsize + 7) / 8 * this.height];
		this.clut = new int[1 << size];
	}

	/**
	 * ピクセルデータとCLUTからGLImageを作成する
	 * @param _w 幅
	 * @param _h 高さ
	 * @param size CLUTサイズ（2^sizeの色が設定できる）
	 * @param _pix ピクセルデータ
	 * @param _clut CLUT
	 */
	public CLUGLImage(int _w, int _h, int size, byte[] _pix, int[] _clut)
	{
		this();

		this.width = _w;
		this.height = _h;
		this.clutsize = size;
		this.pix = _pix;
		this.clut = _clut;

		// Picks the internal format from the given palette.
		updateFormat();
	}

	/**
	 * The returned image shares this pixel array, so setPix on either shows in both, but reads
	 * colours from table, which needs at least 2^clutsize entries; intrformat is copied rather
	 * than recomputed from table.
	 */
	public CLUGLImage getSharedImage(int[] table)
	{
		if (table.length < (1 << this.clutsize))
			throw new IllegalArgumentException("too small CLUT size");

		CLUGLImage img = new CLUGLImage();
		img.dimension = this.dimension;
		img.width = this.width;
		img.height = this.height;
		img.format = this.format;
		img.type = this.type;
		img.intrformat = this.intrformat;
		
		img.pix = this.pix;
		img.clutsize = this.clutsize;
		img.clut = table;
		img.shared = true;

		return img;
	}

	public boolean isSharedImage()
	{
		return this.shared;
	}

	public byte[] getPixels()
	{
		return this.pix;
	}

	public int[] getCLUT()
	{
		return this.clut;
	}

	public int getCLUTSize()
	{
		return 1 << this.clutsize;
	}

	/** CLUTを差し替える */
	@Override
	public void setCLUT(int[] t)
	{
		// Shorter tables are rejected; longer ones are accepted and scanned in full by
		// updateFormat.
		if (t.length < (1 << this.clutsize))
			throw new ArrayIndexOutOfBoundsException();
		this.clut = t;
		updateFormat();
	}

	void updateFormat()
	{
		this.intrformat = PixelFormat.GL_RGB8;
		for (int l = 0; l < this.clut.length; l++)
		{
			// With GL_RGBA and 8_8_8_8 packing the low byte is alpha, so an entry such as
			// 0xFF000080 makes the image need an alpha channel.
			if ((this.clut[l] & 0xff) != 0xff)
			{
				this.intrformat = PixelFormat.GL_RGBA8;
				break;
			}
		}
	}

	/** ArrayGLImageに変換する */
	public ArrayGLImage toArrayGLImage()
	{
		// The expanded copy keeps this format and type and stores one int per pixel.
		ArrayGLImage agli = new ArrayGLImage(
				this.width, this.height, this.format, this.type);
		agli.intrformat = this.intrformat;
		int[] ipix = (int[]) agli.pix;
		// Byte stride between rows, used as each row's starting offset in pix.
		int scansize = getRowLength();

		int _w;
		int x, y, l;
		switch (this.clutsize)
		{
		case 1:
			// Whole bytes of each row are expanded first, then any trailing pixels; l runs on
			// across rows while offs jumps by the padded row length.
			_w = this.width >>> 3;
			// Example: width 10 at 1 bit gives _w = 1, so byte 0 yields pixels 0 to 7 and getPix
			// supplies pixels 8 and 9 from the row's second byte.
			for (l = y = 0; y < this.height; y++)
			{
				int offs = y * scansize;
				for (x = 0; x < _w; x++)
				{
					// The mask is needed because the byte is sign-extended to int before shifting.
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 7) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 6) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 5) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 4) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 3) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 2) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 1) & 1];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 0) & 1];
				}
				for (x = _w * 8; x < this.width; x++)
					ipix[l++] = this.clut[getPix(x, y)];
			}
			break;
		case 2:
			// Four pixels per byte, high pair first; leftover pixels of a row go through getPix.
			_w = this.width >>> 2;
			for (l = y = 0; y < this.height; y++)
			{
				int offs = y * scansize;
				for (x = 0; x < _w; x++)
				{
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 6) & 3];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 4) & 3];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 2) & 3];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 0) & 3];
				}
				for (x = _w * 4; x < this.width; x++)
					ipix[l++] = this.clut[getPix(x, y)];
			}
			break;
		case 4:
			// Two pixels per byte, high nibble first.
			_w = this.width >>> 1;
			for (l = y = 0; y < this.height; y++)
			{
				int offs = y * scansize;
				for (x = 0; x < _w; x++)
				{
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 4) & 0xf];
					ipix[l++] = this.clut[(this.pix[offs + x] >>> 0) & 0xf];
				}
				for (x = _w * 2; x < this.width; x++)
					ipix[l++] = this.clut[getPix(x, y)];
			}
			break;
		case 8:
			// At 8 bits rows carry no padding, so pixel and byte indices coincide; & 0xff maps
			// negative bytes to entries 128 to 255.
			for (l = this.width * this.height - 1; l >= 0; l--)
			{
				ipix[l] = this.clut[this.pix[l] & 0xff];
			}
			break;
		}

		return agli;
	}

	public int getRowLength()
	{
		return (this.width * this.clutsize + 7) / 8;
	}

	/**
	 * 新しい矩形イメージを作成する
	 * @param _x 始点X
	 * @param _y 始点Y
	 * @param _w 横幅
	 * @param _h 縦幅
	 * @return 新しいイメージ
	 */
	public GLImage getSubImage(int _x, int _y, int _w, int _h)
	{
		// Pixels are repacked one at a time into rows sized for _w; the palette array is shared,
		// not copied, and the rectangle is expected to lie inside this image.
		CLUGLImage gli =
			new CLUGLImage();
		gli.width = _w;
		gli.height = _h;
		gli.clutsize = this.clutsize;
		gli.pix = new byte[(_w * this.clutsize + 7) / 8 * _h];
		gli.intrformat = this.intrformat;
		gli.clut = this.clut;

		for (int y = 0; y < _h; y++)
		{
			for (int x = 0; x < _w; x++)
			{
				gli.setPix(getPix(x + _x, y + _y), x, y);
			}
		}
		return gli;
	}

	/**
	 * 指定したイメージで上書きする
	 * @param _i 上書きするイメージ
	 * @param _x 貼り付け位置X
	 * @param _y 貼り付け位置Y
	 */
	public void updateByGLImage(GLImage _i, int _x, int _y)
	{
		// Other image kinds are ignored; indices are copied as they are, without going through
		// either palette.
		if (!(_i instanceof CLUGLImage))
			return;
		CLUGLImage gli = (CLUGLImage) _i;
		for (int y = 0; y < gli.height; y++)
		{
			// Clips the source against this image, skipping rows and columns that land outside it.
			if (y + _y < 0 || y + _y >= this.height)
				continue;
			for (int x = 0; x < gli.width; x++)
			{
				if (x + _x < 0 || x + _x >= this.width)
					continue;
				setPix(gli.getPix(x, y), x + _x, y + _y);
			}
		}
	}

	/**
	 * 指定したピクセルを参照する
	 * @param x X
	 * @param y Y
	 * @return ピクセル
	 */
	public int getPix(int x, int y)
	{
		// Bit offset of the pixel: with 2 bits, width 10 (24-bit rows), x = 5, y = 1 gives i = 34,
		// byte 4, shift 8 - 2 - 2 = 4, so bits 5 and 4 of byte 4.
		int i = getRowLength() * 8 * y + (x * this.clutsize);
		int shift = 8 - this.clutsize - (i & 7);
		int mask = (1 << this.clutsize) - 1;
		return ((this.pix[i >> 3] & 0xff) >> shift) & mask;
	}

	/**
	 * ピクセルに値を書き込む
	 * @param x X
	 * @param y Y
	 * @param value 書き込む値
	 */
	public void setPix(int value, int x, int y)
	{
		int i = getRowLength() * 8 * y + (x * this.clutsize);
		int shift = 8 - this.clutsize - (i & 7);
		int mask = ((1 << this.clutsize) - 1) << shift;
		// The field's bits are cleared before the OR; value must be below 2^clutsize or it spills
		// into neighbouring pixels.
		this.pix[i >> 3] &= ~mask;
		this.pix[i >> 3] |= value << shift;
	}

	@Override
	public void texImage(int texid, int target, int level, int interfmt,
			GLGraphics g)
	{
		// The whole image is expanded again on each upload.
		toArrayGLImage().texImage(texid, target, level, interfmt, g);
	}

	@Override
	public void texSubImage(int target, int level, GLGraphics g)
	{
		toArrayGLImage().texSubImage(target, level, g);
	}

	@Override
	public void texSubImage(int target, int level, int _x, int _y, int _z,
			int _width, int _height, int _depth, int _px, int _py, int _pz,
			GLGraphics g)
	{
		toArrayGLImage().texSubImage(target, level, _x, _y, _z, _width,
				_height, _depth, _px, _py, _pz, g);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeExternal(out, true);
	}

	public void writeExternal(ObjectOutput out, boolean writeclut) throws IOException
	{
		int clen = 1 << this.clutsize;
		// 幅の最上位ビットでユーザーデータの有無を示す
		if (this.userdata != null)
		{
			// The user data follows straight after the width, ahead of the height.
			out.writeInt(this.width | 0x80000000);
			this.userdata.writeExternal(out);
		}
		else
		{
			out.writeInt(this.width);
		}
		out.writeInt(this.height);
		out.writeByte((byte) this.clutsize);
		// Without the palette, a reader must call readExternal(in, false, clut) with the matching
		// table.
		if (writeclut)
		{
			for (int l = 0; l < clen; l++)
			{
				out.writeInt(this.clut[l]);
			}
		}
		out.write(this.pix, 0, (this.width * this.clutsize + 7) / 8 * this.height);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		readExternal(in, true, null);
	}

	public void readExternal(ObjectInput in, boolean readclut, int[] _clut)
			throws IOException,
			ClassNotFoundException
	{
		this.width = in.readInt();
		// An empty user data table read back is dropped to null.
		if ((this.width & 0x80000000) != 0)
		{
			this.userdata = new Inttable();
			this.userdata.readExternal(in);
			if (this.userdata.size() == 0)
				this.userdata = null;
		}
		this.width &= 0x7fffffff;
		this.height = in.readInt();
		// Size is limited before the pixel buffer is allocated.
		if (width > 4096 || height > 4096)
			throw new IOException("Too large CLUGLImage w:" + width + " h:" + height);
		this.clutsize = in.readByte();
		switch (this.clutsize)
		{
		default:
			throw new IOException("Invalid CLUT size " + this.clutsize);
		case 1:
		case 2:
		case 4:
		case 8:
		}
		if (readclut)
		{
			this.clut = new int[1 << this.clutsize];
			for (int l = 0; l < this.clut.length; l++)
			{
				this.clut[l] = in.readInt();
			}
		}
		else
		{
			// The caller's table must be non-null, since updateFormat reads its length.
			this.clut = _clut;
		}
		this.pix = new byte[(this.width * this.clutsize + 7) / 8 * this.height];
		// Throws EOFException if the stream ends before the packed bytes are complete.
		in.readFully(this.pix, 0, this.pix.length);
		updateFormat();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Images sharing one pixel array are equal even under different palettes; hashCode matches
		// by hashing the same array.
		if ((this.pix != null) && (obj instanceof CLUGLImage))
		{
			if (this.pix == ((CLUGLImage) obj).pix)
				return true;
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return (this.pix != null) ? this.pix.hashCode() : super.hashCode();
	}

	@Override
	public boolean flushPrefered()
	{
		// Images with more than 8192 pixel bytes report that they prefer flushing.
		if (this.pix.length > 8192)
			return true;
		return false;
	}
}
