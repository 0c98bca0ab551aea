/*
 * Holds a multi-frame vector image made of indexed shape lists and per-frame action lists, and
 * reads or writes it in a compact Externalizable format that stores coordinates as fixed point in
 * 1/20 units. To render, `_draw` rasterizes one frame into a static ARGB buffer that every
 * instance shares. `draw` then either uploads that buffer into a texture or copies it into a new
 * BufferedImage. The static buffer, its Graphics2D and the `scratch` transform persist across
 * calls and instances, so each render must finish before another starts. Its actions rely on
 * `scratch` holding the frame's base scale while they run.
 */
package raldelin.gfx.img;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import raldelin.geom.KMath;
import raldelin.gfx.GLGraphics;
import raldelin.io.Externalizer;
import raldelin.io.StreamTool;
import raldelin.util.Clock;

import sun.awt.image.codec.JPEGImageDecoderImpl;

/**
 * ベクトル画像。
 **/
public class VectorImage implements Externalizable {
	/**
	 * シリアル
	 **/
	private static final long serialVersionUID = 5L;
	
	/**
	 * 描画用バッファ
	 **/
	private static BufferedImage buf;
	/**
	 * Graphics of `buf`, replaced together with it; its state carries over between calls, which is
	 * why `_draw` resets transform, clip and composite itself.
	 */
	private static Graphics2D bufg;
	
	/**
	 * After `_draw` sets it, this holds the frame's base scale; `PlaceAction` and `ClipAction`
	 * restore the graphics to it so each action starts from the same base.
	 */
	private static AffineTransform scratch = new AffineTransform();
	/**
	 * Fully transparent, used with the Src composite so clearing overwrites old pixels instead of
	 * blending over them.
	 */
	private static Color clearColor = new Color(0,0,0,0);

	/**
	 * Kind tags written into the stream; 0 means the stroke or paint is absent or of an
	 * unsupported type.
	 */
	private static final int STROKE_BASIC = 1;
	private static final int PAINT_COLOR = 1;
	private static final int PAINT_GRADIENT = 2;
	private static final int PAINT_TEXTURE = 3;
	
	
	/**
	 * バッファグラフィクスを取得します。
	 **/
	static Graphics2D getGraphics(int w, int h){
		// The buffer only grows: with an existing 256x128 buffer, a 200x200 request gives a new
		// 256x200 buffer. Old pixels are discarded and the hints are applied to the new graphics.
		boolean b = false;
		if(buf == null){
			b = true;
		} else if(buf.getWidth() < w || buf.getHeight() < h){
			b = true;
		}
		if(b == true){
			// 既存バッファより小さくはしない
			int bw = buf == null ? w : Math.max(w, buf.getWidth());
			int bh = buf == null ? h : Math.max(h, buf.getHeight());
			buf = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB_PRE);
			bufg = buf.createGraphics();
			bufg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			bufg.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		}
		return bufg;
	}

	/**
	 * ベクトル画像をテクスチャに描画します。
	 **/
	public void draw(int w, int h, int frame, Texture texture, GLGraphics g){
		// Times the rasterization and the upload separately and prints both on every call.
		int t1 = Clock.time();
		_draw(w, h, frame);
		int t2 = Clock.time();
		
		texture.bind(g);
		
		// 32993 = BGRA, 33639 = UNSIGNED_INT_8_8_8_8_REV
		g.kglUnpackMode(0, 0, buf.getWidth(), 4);
		g.kglTexSubImage2D(texture.getTexTarget(), 0, 0, 0, w, h, 32993, 33639, getPixelData(buf));
		
		int t3 = Clock.time();
		System.out.println("dt a:"+(t2-t1)+" b:"+(t3-t2)+" total:"+(t3-t1));
	}
	
	/**
	 * ゲット・ピクセルデータ
	 *  
	 **/
	Object getPixelData(BufferedImage img) {
		// Returns the raster's backing array rather than a copy. For the INT_ARGB_PRE buffer this
		// is an int[]. Any type other than int, ushort or byte fails the final cast.
		DataBuffer db = img.getRaster().getDataBuffer();
		if (db instanceof DataBufferInt) {
			return ((DataBufferInt)db).getData();
		}
		if (db instanceof DataBufferUShort) {
			return ((DataBufferUShort)db).getData();
		}
		return ((DataBufferByte)db).getData();
	}

	/**
	 * ベクトル画像を画像として出力します。
	 **/
	public BufferedImage draw(int w, int h, int frame){
		// `copyData` detaches the result from the shared buffer, so later draws do not change the
		// returned image.
		_draw(w, h, frame);
		BufferedImage sub = buf.getSubimage(0, 0, w, h);
		return new BufferedImage(buf.getColorModel(), sub.copyData(null), buf.isAlphaPremultiplied(), null);
	}
	
	/**
	 * 実際の低レベル描画
	 **/
	void _draw(int w, int h, int frame){
		Graphics2D g = getGraphics(w, h);
		
		// bbox clear
		scratch.setToIdentity();
		g.setTransform(scratch);
		g.setClip(null);
		// Only w×h is cleared, since only that region is uploaded or copied afterwards.
		g.setComposite(AlphaComposite.Src);
		g.setColor(clearColor);
		g.fillRect(0, 0, w, h);
		
		g.setClip(0, 0, w, h);
		// 座標系指定
		scratch.setToIdentity();
		// Maps image units to output pixels, e.g. a 400x300 image drawn at 200x150 gives a scale
		// of 0.5 on both axes.
		scratch.scale(w / (double)width, h / (double)height);
		g.setTransform(scratch);
		
		// 実際描画
		Frame f = frames[KMath.clamp(frame, 0, framenum-1)];
		for(int i = 0; i < f.num; i ++){
			Action a = f.actions[i];
			a.process(this, g);
		}
	}
	
	public int width, height, fps;
	public ShapeList[] lists;
	public int framenum;
	public Frame[] frames;
	public byte[] encodetable;	// 共通のJPEGエンコードテーブル
	
	/**
	 * Field order must match `readExternal` exactly. Width and height are written as shorts and
	 * fps as a byte, so larger values lose their high bits.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		Externalizer ext = Externalizer.getDefault();
		
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(fps);
		
		ext.writeObject(encodetable, out);
		
		// The count is one byte, so at most 255 lists round-trip; each entry is preceded by a
		// presence flag.
		out.writeByte(lists.length);
		for(int i = 0; i < lists.length; i ++)
			if(lists[i] != null){
				out.writeBoolean(true);
				lists[i].writeExternal(this, out);
			} else {
				out.writeBoolean(false);
			}
		out.writeShort(framenum);
		for(int i = 0; i < framenum; i ++)
			frames[i].writeExternal(out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Externalizer ext = Externalizer.getDefault();
		
		// Masks read the shorts and byte back as unsigned values.
		width = in.readShort()&0xffff;
		height = in.readShort()&0xffff;
		fps = in.readByte()&0xff;
		
		encodetable = (byte[])ext.readObject(in);
		
		lists = new ShapeList[in.readByte()&0xff];
		for(int i = 0; i < lists.length; i ++)
			if(in.readBoolean() == true){
				lists[i] = new ShapeList();
				lists[i].readExternal(this, in);
			}
		framenum = in.readShort()&0xffff;
		frames = new Frame[framenum];
		for(int i = 0; i < framenum; i ++){
			frames[i] = new Frame();
			frames[i].readExternal(in);
		}
	}
	/**
	 * Matches by identity against the first shape of each list only; returns -1 when no list holds
	 * this image.
	 */
	int getImageID(BufferedImage bi){
		for(int i = 0; i < lists.length; i ++){	
			if(lists[i] == null)
				continue;
			VectorShape s = lists[i].shapes[0];
			if(s.img != null)
				if(s.img == bi)
					return i;
		}
		return -1;
	}
	/**
	 * The index must be within `lists`; an empty slot yields null.
	 */
	BufferedImage getImage(int i){
		if(lists[i] != null)
			return lists[i].shapes[0].img;
		return null;
	}
	static void writep(Point2D p, ObjectOutput out) throws IOException {
		write2d(p.getX(), p.getY(), out);
	}
	/**
	 * Stores value×20 rounded to a short, e.g. 3.27 → 65.4+0.5 → 65, which reads back as 3.25.
	 * Values beyond the short range wrap.
	 */
	static void write2d(double x, double y, ObjectOutput out) throws IOException {
		out.writeShort((int)(x*20f+0.5f));
		out.writeShort((int)(y*20f+0.5f));
	}
	static float readf(ObjectInput in) throws IOException {
		return readf(in, true);
	}
	/**
	 * With fix, the value is rounded to a whole unit: stored 65 → 3.25+0.5 → 3. Without fix it
	 * stays 3.25.
	 */
	static float readf(ObjectInput in, boolean fix) throws IOException {
		float f = fix ? (int)(in.readShort()/20f+0.5f) : in.readShort()/20f;
		return f;
	}
	
	/**
	 * 指定バイト数を分割して読み込みます。
	 **/
	private static byte[] readBytes(ObjectInput in, int len) throws IOException {
		// Reads in chunks of at most 64 KB, so no buffer is sized directly from a length taken
		// from the stream; a length of 0 returns an empty array.
		byte[] chunk = new byte[Math.min(len, 65536)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
		int remain = len;
		while(remain > 0){
			int n = Math.min(remain, chunk.length);
			in.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remain -= n;
		}
		return bos.toByteArray();
	}
	
	/**
	 * 圧縮データを展開します。
	 **/
	public static byte[] getBytes(byte[] cmp){
		// Inflates until `read` returns 0 or less; an IOException is printed and rethrown as
		// IllegalStateException.
		try {
			byte[] buf = new byte[1024];
			ByteArrayInputStream bis = new ByteArrayInputStream(cmp);
			InflaterInputStream zis = new InflaterInputStream(bis);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10000);
			int re;
			while((re = zis.read(buf)) > 0)
				bos.write(buf, 0, re);
			zis.close();
			return bos.toByteArray();
		} catch(IOException e){
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * データを圧縮します。
	 **/
	public static byte[] getComplessedBytes(byte[] b){
		// Deflates the whole input; on IOException it prints the trace and ends the process.
		try {
			byte[] buf = new byte[1024];
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10000);
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);
			int re;
			while((re = bis.read(buf)) > 0)
				dos.write(buf, 0, re);
			dos.finish();
			dos.flush();
			dos.close();
			return bos.toByteArray();
		} catch(IOException e){
			e.printStackTrace();
			System.exit(1);
			return null;
		}
	}
	
	/**
	 * A list of shapes drawn together; `isfont` changes how paths are scaled and rounded when
	 * read.
	 */
	public static class ShapeList {
		public boolean isfont;
		public int num;
		public VectorShape[] shapes;
		
		public void writeExternal(VectorImage vi, ObjectOutput out) throws IOException {
			out.writeBoolean(isfont);
			StreamTool.writePackedInt(num, out);
			for(int i = 0; i < num; i ++){
				if(shapes[i] == null){
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					shapes[i].writeExternal(vi, this, out);
				}
			}
		}
		public void readExternal(VectorImage vi, ObjectInput in) throws IOException, ClassNotFoundException {
			isfont = in.readBoolean();
			num = StreamTool.readPackedInt(in);
			// Starts at no more than 256 slots and doubles only as entries are actually read, e.g.
			// num 1000 grows 256 → 512 → 1000.
			shapes = new VectorShape[Math.min(num, 256)];
			for(int i = 0; i < num; i ++){
				if(i >= shapes.length)
					shapes = Arrays.copyOf(shapes, (int)Math.min((long)num, shapes.length * 2L));
				if(in.readBoolean() == true){
					shapes[i] = new VectorShape();
					shapes[i].readExternal(vi, this, in);
				}
			}
		}
	}
	/**
	 * `type` selects the drawing in `PlaceAction`: 0 fills `shape`, 1 fills its stroke outline,
	 * and the image and text tags draw `img` or `text`.
	 */
	public static class VectorShape {
		public byte type;
		public Stroke stroke;
		public Paint paint;
		public Shape shape;
		public BufferedImage img;
		public TextShape text;

		public byte[] jpgdata, etable;
		public byte[] calpha;

		/**
		 * Built once from `stroke` and `shape` and cached; `stroke` must be set, and later changes
		 * to either field are not reflected.
		 */
		public Shape getStrokeShape(){
			if(strokeshape == null)
				strokeshape = stroke.createStrokedShape(shape);
			return strokeshape;
		}
		public Shape strokeshape;

		public void writeExternal(VectorImage vi, ShapeList list, ObjectOutput out) throws IOException {
			out.writeByte(type);
			// Image shapes carry only image data, with no stroke, paint or path.
			if(type == Action.TAG_DELIMAGE){
				writeImage(img, out);
				return ;
			}
			
			if(stroke instanceof BasicStroke){
				BasicStroke bst = (BasicStroke)stroke;
				out.writeByte(STROKE_BASIC);
				// Width in 1/20 units capped at 255, so widths above 12.75 are written as 12.75.
				out.writeByte((int)Math.min(bst.getLineWidth()*20f, 255f));
			} else {
				out.writeByte(0);
			}
			if(paint instanceof Color){
				out.writeByte(PAINT_COLOR);
				out.writeInt(((Color)paint).getRGB());
			} else if(paint instanceof GradientPaint){
				GradientPaint gp = (GradientPaint)paint;
				out.writeByte(PAINT_GRADIENT);
				writep(gp.getPoint1(), out);
				out.writeInt(gp.getColor1().getRGB());
				writep(gp.getPoint2(), out);
				out.writeInt(gp.getColor2().getRGB());
			} else if(paint instanceof TexturePaint){
				TexturePaint tp = (TexturePaint)paint;
				out.writeByte(PAINT_TEXTURE);
				// The texture image must also be the first shape of some list for its index to be
				// found.
				out.writeShort(vi.getImageID(tp.getImage()));
				Rectangle2D r = tp.getAnchorRect();
				write2d(r.getX(), r.getY(), out);
				write2d(r.getWidth(), r.getHeight(), out);
			} else {
				out.writeByte(0);
			}
			
			if(type == Action.TAG_DEFTEXT){
				text.writeExternal(out);
				return ;
			}
			
			// Segments are written as codes 1 to 4 with their points, followed by a terminating 0.
			double[] cd = new double[8];
			PathIterator it = shape.getPathIterator(null);
			while(!it.isDone()){
				switch(it.currentSegment(cd)){
				case PathIterator.SEG_MOVETO:
					out.writeByte(1);
					write2d(cd[0], cd[1], out);
					break;
				case PathIterator.SEG_LINETO:
					out.writeByte(2);
					write2d(cd[0], cd[1], out);
					break;
				case PathIterator.SEG_QUADTO:
					out.writeByte(3);
					write2d(cd[0], cd[1], out);
					write2d(cd[2], cd[3], out);
					break;
				case PathIterator.SEG_CLOSE:
					out.writeByte(4);
					break;
				}
				it.next();
			}
			out.writeByte(0);
		}

		public void readExternal(VectorImage vi, ShapeList list, ObjectInput in) throws IOException, ClassNotFoundException {
			type = in.readByte();
			
			if(type == Action.TAG_DELIMAGE){
				img = readImage(vi, in);
				return ;
			}
			
			// The width byte follows only for a basic stroke; otherwise `stroke` stays null.
			if(in.readByte() == STROKE_BASIC)
				stroke = new BasicStroke((in.readByte()&0xff)/20f);

			switch(in.readByte()){
			case PAINT_COLOR:
				paint = new Color(in.readInt(), true);
				break;
			case PAINT_GRADIENT:
				// Java evaluates arguments left to right, so the reads follow the written order
				// x1, y1, color1, x2, y2, color2.
				paint = new GradientPaint(readf(in), readf(in), new Color(in.readInt(), true), readf(in), readf(in), new Color(in.readInt(), true));
				break;
			case PAINT_TEXTURE:
				int i = in.readShort()&0xffff;
				Rectangle2D r = new Rectangle2D.Float(readf(in), readf(in), readf(in), readf(in));
				paint = new TexturePaint(vi.getImage(i), r);
				break;
			}
			
			if(type == Action.TAG_DEFTEXT){
				text = new TextShape();
				text.readExternal(in);
			} else {
				// フォント図形は縮小して読み込む
				float scale = list.isfont ? 0.43f : 1f;
				boolean fix = !list.isfont;

				GeneralPath path = new GeneralPath();
				path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
				// Reads until a code other than 1 to 4, normally the 0 terminator. Close segments
				// add nothing, and the path uses the even-odd fill rule.
				loop: while(true){
					byte b = in.readByte();
					switch(b){
					case 1:
						path.moveTo(readf(in, fix)*scale, readf(in, fix)*scale);
						break;
					case 2:
						path.lineTo(readf(in, fix)*scale, readf(in, fix)*scale);
						break;
					case 3:
						path.quadTo(readf(in, fix)*scale, readf(in, fix)*scale, readf(in, fix)*scale, readf(in, fix)*scale);
						break;
					case 4:
						// 閉路指定は無視
						break;
					default:
						break loop;
					}
				}
				shape = path;
			}
		}
		void writeImage(BufferedImage bi, ObjectOutput out) throws IOException{
			// JPEG data takes precedence whenever `jpgdata` is set; otherwise only indexed-color
			// images are written.
			if(jpgdata != null){
				out.writeByte(Action.TAG_DELJPEG);
				Externalizer ext = Externalizer.getDefault();
				ext.writeObject(jpgdata, out);
				ext.writeObject(etable, out);
				ext.writeObject(calpha, out);
			} else if(bi != null && bi.getColorModel() instanceof IndexColorModel){
				IndexColorModel icm = (IndexColorModel)bi.getColorModel();
				
				out.writeByte(0);
				
				out.writeShort(bi.getWidth());
				out.writeShort(bi.getHeight());
				
				out.writeShort(icm.getTransparentPixel());
				out.writeBoolean(icm.hasAlpha());
				// The map size goes into one byte, so 256 entries are written as 0, which
				// `readImage` turns back into 256.
				out.writeByte(icm.getMapSize());
				
				int[] clut = new int[icm.getMapSize()];
				icm.getRGBs(clut);
				
				for(int i = 0; i < clut.length; i ++)
					out.writeInt(clut[i]);
				
				byte[] bpix = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
				// The raw byte raster is written as is; `readImage` reads back exactly w*h bytes.
				out.write(bpix);
			} else {
				// Neither form fits: a type readImage has no case for, so it reads back as no image.
				out.writeByte(-1);
			}
			
		}
		BufferedImage readImage(VectorImage vi, ObjectInput in) throws IOException, ClassNotFoundException {
			BufferedImage bi = null;
			
			int type = in.readByte();
			switch(type){
			case 0:
				int w = in.readShort();
				int h = in.readShort();
				
				int tp = in.readShort();

				boolean hasalpha = in.readBoolean();
				int tsize = in.readByte()&0xff;
				if(tsize == 0)
					tsize = 256;
				
				int[] clut = new int[tsize];
				for(int i = 0; i < tsize; i ++){
					clut[i] = in.readInt();
				}
				
				IndexColorModel icm = new IndexColorModel(8, tsize, clut, 0, hasalpha, tp, 0);
				// A non-positive width or height reads no pixel bytes.
				byte[] pix = readBytes(in, w > 0 && h > 0 ? w*h : 0);
				bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
				
				byte[] bpix = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
				System.arraycopy(pix, 0, bpix, 0, pix.length);
				break;
			case Action.TAG_DELJPEG:
				Externalizer ext = Externalizer.getDefault();
				jpgdata = (byte[])ext.readObject(in);
				etable = (byte[])ext.readObject(in);
				calpha = (byte[])ext.readObject(in);
				// エンコードテーブルとJPEGデータを結合する
				byte[] table = etable != null ? etable : vi.encodetable;
				byte[] data = new byte[table.length + jpgdata.length-4];

				System.arraycopy(table, 0, data, 0, table.length-2);
				System.arraycopy(jpgdata, 2, data, table.length-2, jpgdata.length-2);
				
				JPEGImageDecoderImpl d = new JPEGImageDecoderImpl(new ByteArrayInputStream(data));
				bi = d.decodeAsBufferedImage();
				
				break;
			}
			return bi;
		}
	}
	/**
	 * Interprets the characters as a command sequence: a font entry selects a shape list, a color
	 * entry sets the color, and a shape entry fills one glyph. Translations are relative, so each
	 * glyph's dx, dy offsets from the previous glyph, and a font must be selected before the first
	 * glyph.
	 */
	public static class TextShape {
		public int num;
		public TextChar[] chr;
		
		public void paint(VectorImage image, Graphics2D g){
			ShapeList font = null;
			
			for(int i = 0; i < num; i ++){
				TextChar ch = chr[i];
				switch(ch.type){
				case TextChar.TC_SHAPE:
					g.translate(ch.dx, ch.dy);
					VectorShape s = font.shapes[ch.idx];
					g.fill(s.shape);
					break;
				case TextChar.TC_FONT:
					font = image.lists[ch.idx];
					break;
				case TextChar.TC_COLOR:
					g.setColor(ch.c);
					break;
				}
			}
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(num);
			for(int i = 0; i < num; i ++)
				chr[i].writeExternal(out);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			num = in.readShort()&0xffff;
			chr = new TextChar[num];
			for(int i = 0; i < num; i ++){
				chr[i] = new TextChar();
				chr[i].readExternal(in);
			}
		}
	}
	public static class TextChar {
		public static final byte TC_SHAPE = 0;
		public static final byte TC_FONT = 1;
		public static final byte TC_COLOR = 2;
		public byte type;
		public int idx;
		public float dx, dy;
		public Color c;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(type);
			// For color entries `idx` carries the RGB value; only glyph entries write an offset.
			out.writeInt(idx);
			if(type == TC_SHAPE)
				write2d(dx, dy, out);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			type = in.readByte();
			idx = in.readInt();
			if(type == TC_COLOR)
				c = new Color(idx);
			if(type == TC_SHAPE){
				dx = readf(in, false);
				dy = readf(in, false);
			}
		}
	}
	/**
	 * ベクトルフレーム
	 **/
	public static class Frame {
		public int num;
		public Action[] actions;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			// Written as one byte, so at most 255 actions round-trip.
			out.writeByte(num);
			for(int i = 0; i < num; i ++){
				Action action = actions[i];
				if(action instanceof PlaceAction){
					PlaceAction pa = (PlaceAction)action;
					out.writeByte(1);
					StreamTool.writePackedInt(pa.shape, out);
					writeTransform(pa.mat, out);
				} else 	if(action instanceof ClipAction){
					ClipAction ca = (ClipAction)action;
					out.writeByte(2);
					StreamTool.writePackedInt(ca.clipshape, out);
					writeTransform(ca.mat, out);
				} else if(action instanceof EndClipAction){
					out.writeByte(3);
				} else {
					out.writeByte(0);
				}
			}
		}
		/**
		 * Unknown action codes are skipped. `num` counts only the actions kept, so `actions` may
		 * end with unused null slots.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int n = in.readByte()&0xff;
			actions = new Action[n];
			for(int i = 0; i < n; i ++){
				switch(in.readByte()){
				case 1:
					PlaceAction pa = new PlaceAction();
					pa.shape = StreamTool.readPackedInt(in);
					pa.mat = readTransform(in);
					actions[num ++] = pa;
					break;
				case 2:
					ClipAction ca = new ClipAction();
					ca.clipshape = StreamTool.readPackedInt(in);
					ca.mat = readTransform(in);
					actions[num ++] = ca;
					break;
				case 3:
					actions[num ++] = new EndClipAction();
					break;
				}
			}
		}
		
		/**
		 * Every matrix entry is scaled by 20 and truncated to a short, e.g. a scale of 1.0 is
		 * stored as 20.
		 */
		void writeTransform(AffineTransform transform, ObjectOutput out) throws IOException {
			double[] d = new double[6];
			transform.getMatrix(d);
			out.writeShort((short)(d[0]*20));
			out.writeShort((short)(d[1]*20));
			out.writeShort((short)(d[2]*20));
			out.writeShort((short)(d[3]*20));
			out.writeShort((short)(d[4]*20));
			out.writeShort((short)(d[5]*20));
		}
		AffineTransform readTransform(ObjectInput in) throws IOException {
			double[] d = new double[6];
			d[0] = in.readShort() / 20.0;
			d[1] = in.readShort() / 20.0;
			d[2] = in.readShort() / 20.0;
			d[3] = in.readShort() / 20.0;
			// Translations are rounded to whole units, e.g. 1130 → 56.5+0.5 → 57, while scale and
			// shear stay fractional.
			d[4] = (int)((in.readShort()) / 20.0 + 0.5);
			d[5] = (int)((in.readShort()) / 20.0 + 0.5);
			return new AffineTransform(d);
		}
	}
	
	/**
	 * These tag values are shared by `VectorShape.type` and the image kinds read by `readImage`.
	 */
	public static abstract class Action {
		/**
		 * JPEG形式の画像データ。
		 **/
		public static final int TAG_DELJPEG = 6;
		/**
		 * テキスト図形。
		 **/
		public static final int TAG_DEFTEXT = 3;
		/**
		 * 画像図形。
		 **/
		public static final int TAG_DELIMAGE = 2;
		public abstract void process(VectorImage image, Graphics2D g);
	}
	
	public static  class PlaceAction extends Action  {
		public int shape;
		public AffineTransform mat;
		/**
		 * Invalid indexes and empty lists draw nothing. `mat` is concatenated onto the base scale,
		 * and the transform is then reset to `scratch` so the next action starts from the base.
		 */
		public void process(VectorImage image, Graphics2D g) {
			if(shape < 0 || shape >= image.lists.length)
				return ;
			ShapeList d = image.lists[shape];
			if(d == null)
				return ;
			
			g.transform(mat);
			for(int i = 0; i < d.num; i ++){
				VectorShape s = d.shapes[i];
				switch(s.type){
				case 0:
					if(s.paint != null){
						g.setPaint(s.paint);
						g.fill(s.shape);
					}
					break;
					
				case 1:
					if(s.paint != null){
						g.setPaint(s.paint);
						g.fill(s.getStrokeShape());
					}
					break;
					
				case Action.TAG_DELIMAGE:
					if(s.img != null)
						g.drawImage(s.img, 0, 0, null);
					break;
					
				case Action.TAG_DEFTEXT:
					if(s.text != null)
						s.text.paint(image, g);
					break;
				}
			}
			g.setTransform(scratch);
		}
	};
	
	public static class ClipAction extends Action {
		public int clipshape;
		public AffineTransform mat;
		/**
		 * `setClip` replaces any earlier clip rather than intersecting it. The clip stays fixed in
		 * device space after the transform is reset.
		 */
		public void process(VectorImage image, Graphics2D g) {
			ShapeList d = image.lists[clipshape];
			
			g.transform(mat);
			g.setClip(d.shapes[0].shape);
			g.setTransform(scratch);
		}
	};
	
	public static class EndClipAction extends Action {
		public void process(VectorImage image, Graphics2D g) {
			// Since the transform is back at the base scale here, a clip of the image's own width
			// and height covers the whole w×h output.
			g.setClip(0, 0, image.width, image.height);
		}
	};

}
