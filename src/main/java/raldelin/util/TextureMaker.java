/*
 * Loads an image file into a GLImage and, from the command line, writes each result in serialized
 * form as a ".agi" file. Names ending in .apref are property files listing frames and numbered
 * images, each image loaded recursively with the same format and type. Names containing a JPEG
 * suffix keep their raw file bytes, and other names are decoded through ImageIO. Decoded images
 * become a color-lookup image or an array image converted to the requested format. Rows are stored
 * bottom-up. The static stretch info set by convert's -s/-S options is attached to every image
 * loaded afterwards.
 */
package raldelin.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import raldelin.gfx.GLConstants;
import raldelin.gfx.img.AnimeGLImage;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.JpegGLImage;
import raldelin.gfx.img.StretchInfo;
import raldelin.io.ExternalizerOutputStream;

/**
 * This class loads image files and converts them to a convenient GLImage format.
 * Indexed color images are converted to CLUT images.
 */
public class TextureMaker implements GLConstants {
	/**
	 * Sentinel placed in both format and type. For an indexed source it still allows the
	 * color-lookup path; otherwise it asks for 4-4-4-4 output with alpha or 5-6-5 without.
	 */
	static final int LOW_DETAIL = -154;
	GLImage glImage;
	int pixtype = -1;
	boolean repeat = true;
	int width = -1, height = -1;
	/**
	 * Maps a lowercase option flag to {format, type}; read by the string constructor and by
	 * convert.
	 */
	static Hashtable formats = new Hashtable();
	/**
	 * Static, so it is shared by all instances; null until convert sees -s or -S.
	 */
	static StretchInfo sinfo;
	/**
	 * A format and type of -1 mean the output layout is chosen from the image itself.
	 */
	int format = -1;
	int type = -1;
	static {
		formats.put("-low", new int[] { LOW_DETAIL, LOW_DETAIL });
		formats.put("-rgb", new int[] { GL_RGB, GL_UNSIGNED_BYTE });
		formats.put("-rgba", new int[] { GL_RGBA, 32821 });
		formats.put("-argb", new int[] { GL_BGRA_EXT, 33639 });
		formats.put("-alpha", new int[] { GL_ALPHA, GL_UNSIGNED_BYTE });
		formats.put("-lumi", new int[] { GL_LUMINANCE, GL_UNSIGNED_BYTE });
		formats.put("-la", new int[] { GL_LUMINANCE_ALPHA, GL_UNSIGNED_BYTE });
		formats.put("-8", new int[] { GL_RGB, GL_UNSIGNED_BYTE_3_3_2_EXT });
		formats.put("-16", new int[] { GL_RGB, GL_UNSIGNED_SHORT_5_6_5 });
	}

	public TextureMaker(String f, String pf) throws IOException {
		// An unknown flag falls back to -1/-1 (automatic choice); pf must not be null.
		int[] fmtInfo = (int[]) formats.get(pf.toLowerCase());
		if (fmtInfo != null) {
			format = fmtInfo[0];
			type = fmtInfo[1];
		} else {
			format = -1;
			type = -1;
		}
		load(f);
	}

	public TextureMaker(String f) throws IOException {
		this(f, -1, -1);
	}

	public TextureMaker(String f, int format, int type) throws IOException {
		this.format = format;
		this.type = type;
		load(f);
	}

	private void load(String f) throws IOException {
		if (f.endsWith(".apref") || f.endsWith(".APREF")) {
			loadAnime(f);
		} else {
			loadGIForJPEG(f);
		}
		// Slot 5 receives sinfo even when it is still null.
		if (glImage != null)
			glImage.setUserData(5, sinfo);
	}

	public GLImage getGLImage() {
		return glImage;
	}

	/**
	 * True as soon as one pixel's top (alpha) byte is not 0xff; an empty array gives false.
	 */
	boolean hasAlpha(int[] ipix) {
		for (int l = 0; l < ipix.length; l++)
			if ((ipix[l] & 0xff000000) != 0xff000000)
				return true;
		return false;
	}

	/**
	 * Frame keys are scanned in ascending index order, so frames are stored sorted by key. For
	 * example, frame0=2 and frame10=3 give framenum 2, frametime {0, 10} and idx {2, 3}.
	 */
	void loadAnime(String f) throws IOException {
		String dir = new File(f).getAbsoluteFile().getParent() + "/";
		PropertyReader pr = new PropertyReader(f);
		AnimeGLImage ad = new AnimeGLImage();
		ad.frametime = new int[256];
		ad.idx = new int[256];
		for (int l = 0; l < 256; l++)
			if (pr.get("frame" + l) != null) {
				int frame = Integer.parseInt(pr.get("frame" + l));
				ad.frametime[ad.framenum] = l;
				ad.idx[ad.framenum] = frame;
				ad.framenum++;
			}
		int max = -1;
		ad.tex = new GLImage[256];
		// Image names resolve against the property file's directory. texnum is the highest present
		// index plus one, so image0 and image3 alone give texnum 4 with tex[1] and tex[2] null.
		for (int l = 0; l <= 255; l++) {
			String n = pr.get("image" + l);
			if (n != null) {
				TextureMaker tm = new TextureMaker(dir + n, format, type);
				ad.tex[l] = tm.getGLImage();
				max = l;
			}
		}
		ad.sf = 0.0f;
		ad.ef = 1.0f;
		ad.spd = 0.0f;
		ad.loop = false;
		ad.texnum = max + 1;
		glImage = ad;
	}

	private void loadGIForJPEG(String file) throws IOException {
		// The test uses indexOf, so the suffix may occur anywhere in the path; an upper-case
		// ".JPEG" falls to the ImageIO branch.
		if (file.indexOf(".jpg") >= 0 || file.indexOf(".JPG") >= 0 || file.indexOf(".jpeg") >= 0) {
			JpegGLImage jgi = new JpegGLImage();
			File f = new File(file);
			int length = (int) f.length();
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			byte[] bytes = new byte[length];
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			// The decode is used only for the dimensions; the stored data is the undecoded file
			// content.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			jgi.setData(img.getWidth(), img.getHeight(), bytes);
			glImage = jgi;
		} else {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				loadGIForJPEG(is);
			} finally {
				is.close();
			}
		}
	}

	private void loadGIForJPEG(InputStream is) throws IOException {
		BufferedImage img = ImageIO.read(is);
		ColorModel cm = img.getColorModel();
		DataBuffer buf = img.getRaster().getDataBuffer();
		int w = img.getWidth();
		int h = img.getHeight();
		// A lookup-table image is made only for an indexed source with automatic or low-detail
		// settings; any explicit format takes the RGB path.
		if (cm instanceof IndexColorModel && (format == -1 && type == -1 || format == LOW_DETAIL && type == LOW_DETAIL)) {
			byte[] pix = ((DataBufferByte) buf).getData();
			makeCLUGLImage(pix, w, h, (IndexColorModel) cm);
		} else {
			// getRGB yields ARGB ints from the top row down; swap reverses that order before
			// wrapping.
			int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
			swap(pix, w, h);
			ArrayGLImage agi = new ArrayGLImage(2, w, h, 1, GL_BGRA_EXT, 33639, pix);
			if (format == -1 || type == -1) {
				if (hasAlpha(pix))
					agi.convert(GL_RGBA, 32821);
				else
					agi.convert(GL_RGB, GL_UNSIGNED_BYTE);
			} else if (format == LOW_DETAIL || type == LOW_DETAIL) {
				if (hasAlpha(pix))
					agi.convert(GL_RGBA, GL_UNSIGNED_SHORT_4_4_4_4_EXT);
				else
					agi.convert(GL_RGB, GL_UNSIGNED_SHORT_5_6_5);
			} else {
				agi.convert(format, type);
			}
			glImage = agi;
		}
	}

	/**
	 * Reverses row order in place by swapping row y with row h-y-1. For h=3, rows 0 and 2 swap and
	 * row 1 stays.
	 */
	private void swap(int[] pix, int w, int h) {
		for (int y = 0; y < h / 2; y++) {
			int o1 = y * w;
			int o2 = (h - y - 1) * w;
			for (int x = 0; x < w; x++) {
				// swap y
				int tmp = pix[o1];
				pix[o1] = pix[o2];
				pix[o2] = tmp;
				o1++;
				o2++;
			}
		}
	}

	/**
	 * Copies the ARGB pixels into a temporary BufferedImage and lets the ArrayGLImage take its
	 * data from there.
	 */
	void makeArrayGLImage(int[] pix, int w, int h, int format, int type) {
		glImage = new ArrayGLImage(w, h, format, type);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, pix, 0, w);
		((ArrayGLImage) glImage).updateByBufferedImage(bi);
	}

	void makeCLUGLImage(byte[] pix, int w, int h, IndexColorModel ic) {
		int[] clut = new int[256];
		// Entries beyond the color model's map size keep their initial zero.
		ic.getRGBs(clut);
		int l;
		for (l = 0; l < 256; l++)
			// rotate ARGB entries to RGBA order
			clut[l] = (clut[l] << 8) | (clut[l] >>> 24);
		int clutsize;
		byte[] ipix;
		// These branches take a raster packed at 1, 2 or 4 bits per pixel, each row rounded up to
		// whole bytes, and only flip the rows.
		if (ic.getPixelSize() == 1) {
			clutsize = 1;
			ipix = pix;
			swap(ipix, (w + 7) / 8, h);
		} else if (ic.getPixelSize() == 2) {
			clutsize = 2;
			ipix = pix;
			swap(ipix, (w + 3) / 4, h);
		} else if (ic.getPixelSize() == 4) {
			clutsize = 4;
			ipix = pix;
			swap(ipix, (w + 1) / 2, h);
		} else {
			// With one byte per pixel, the depth follows the highest index actually used, not the map
			// size. A 256-entry map whose pixels use only indices 0..9 gives mapsize 10 and is
			// packed at 4 bits.
			int mapsize = 0;
			int mask = 0;
			for (l = 0; l < pix.length; l++)
				mapsize = Math.max(mapsize, (pix[l] & 0xff) + 1);
			// Depth thresholds: up to 2 entries use 1 bit, up to 4 use 2 bits, up to 16 use 4
			// bits, and anything larger keeps 8 bits.
			if (mapsize <= 2) {
				clutsize = 1;
				mask = 0x1;
			} else if (mapsize <= 4) {
				clutsize = 2;
				mask = 0x3;
			} else if (mapsize <= 16) {
				clutsize = 4;
				mask = 0xf;
			} else {
				clutsize = 8;
				mask = 0xff;
			}
			if (clutsize == 8) {
				// At 8 bits the source raster itself is flipped in place and handed on.
				ipix = pix;
				swap(ipix, w, h);
			} else {
				// pack pixels into clutsize bits each, rows flipped vertically
				int scansize = ((w * clutsize + 7) / 8) * 8;
				// The first pixel of a byte goes into its high bits. At 4 bits, offs&7=0 shifts by
				// 4 (high nibble) and offs&7=4 shifts by 0 (low nibble).
				int shift = 8 - clutsize;
				ipix = new byte[((w * clutsize + 7) / 8) * h];
				l = 0;
				for (int y = 0; y < h; y++) {
					int offs = y * scansize;
					// Output row y reads source row h-y-1, which flips the image while packing.
					l = (h - y - 1) * w;
					for (int x = 0; x < w; x++) {
						ipix[offs >> 3] |= ((pix[l] & 0xff & mask) << (shift - (offs & 7)));
						offs += clutsize;
						l++;
					}
				}
			}
		}
		CLUGLImage clug = new CLUGLImage(w, h, clutsize, ipix, clut);
		glImage = clug;
	}

	/**
	 * Same row flip as the int version, where bw is the number of bytes per row.
	 */
	void swap(byte[] pix, int bw, int h) {
		for (int y = 0; y < h / 2; y++) {
			int o1 = y * bw;
			int o2 = (h - y - 1) * bw;
			for (int x = 0; x < bw; x++) {
				// swap y
				byte tmp = pix[o1];
				pix[o1] = pix[o2];
				pix[o2] = tmp;
				o1++;
				o2++;
			}
		}
	}

	/**
	 * Options come first, and parsing stops at the first argument without a leading '-'; the rest
	 * are image names. -s and -S read two following integers, with -s setting fillin true. An
	 * unknown flag is ignored. A missing -s/-S value throws, which main turns into exit status 1.
	 */
	public static void convert(String[] args) {
		String outdir = System.getProperty("user.dir");
		int fmtNum = -1;
		int typeNum = -1;
		HashSet converted = new HashSet();
		System.out.println("Texture Export...");
		int l;
		for (l = 0; l < args.length; l++) {
			if (args[l].equals("-d") && args.length > l + 1) {
				outdir = args[l + 1];
				l++;
			} else if (args[l].startsWith("-s")) {
				StretchInfo si = new StretchInfo();
				si.w = Integer.parseInt(args[l + 1]);
				si.h = Integer.parseInt(args[l + 2]);
				si.fillin = true;
				sinfo = si;
				l += 2;
			} else if (args[l].startsWith("-S")) {
				StretchInfo si = new StretchInfo();
				si.w = Integer.parseInt(args[l + 1]);
				si.h = Integer.parseInt(args[l + 2]);
				si.fillin = false;
				sinfo = si;
				l += 2;
			} else if (args[l].startsWith("-")) {
				int[] fmt = (int[]) formats.get(args[l].toLowerCase());
				if (fmt != null) {
					fmtNum = fmt[0];
					typeNum = fmt[1];
					System.out.println("format:" + args[l].substring(1).toUpperCase());
				}
			} else
				break;
		}
		int oknum = 0;
		// A trimmed name is skipped once it has converted successfully; failed names are tried
		// again if repeated.
		for (; l < args.length; l++) {
			String tn = args[l].trim();
			if (!converted.contains(tn)) {
				System.out.print("image[" + tn + "]...");
				Exception e = loadTex(tn, outdir, fmtNum, typeNum);
				if (e == null) {
					oknum++;
					System.out.println("ok");
					converted.add(tn);
				} else {
					System.out.println("ng(" + e + ")");
				}
			}
		}
		System.out.println("total : " + oknum + " created.");
	}

	/**
	 * Returns null on success, otherwise the exception from the last failed step. The output is
	 * named after the possibly .apref-mapped path.
	 */
	public static Exception loadTex(String n, String outdir, int format, int type) {
		GLImage tex = null;
		Exception e = null;
		try {
			n = animeStr(n, true);
			TextureMaker t = new TextureMaker(n, format, type);
			tex = t.getGLImage();
		} catch (Exception e1) {
			e = e1;
		}
		if (tex == null) {
			try {
				// The retry loads only the part after the last '/', relative to the working
				// directory.
				TextureMaker t = new TextureMaker(n.substring(n.lastIndexOf("/") + 1), format, type);
				tex = t.getGLImage();
			} catch (Exception e1) {
				e = e1;
			}
		}
		if (tex != null) {
			try {
				write(outdir + "/" + getFileName(n) + ".agi", tex);
				return null;
			} catch (Exception e1) {
				return e1;
			}
		} else {
			return e != null ? e : new Exception("unknown");
		}
	}

	static String animeStr(String n, boolean exp) {
		String fn;
		fn = n;
		int dot = n.lastIndexOf('.');
		if (dot >= 0) {
			fn = n.substring(0, dot);
			int at = fn.lastIndexOf('@');
			if (at >= 0) {
				try {
					fn = fn.substring(0, at);
					File f = new File(fn + ".apref");
					if (!f.exists()) {
						return n;
					}
					return fn + (exp ? ".apref" : "");
				} catch (Exception e) {
				}
			}
		}
		return n;
	}

	public static void write(String fn, Object o) throws IOException {
		// fn needs a parent directory part; loadTex always supplies one through its "/" join.
		File pdir = new File(fn).getParentFile();
		pdir.mkdirs();
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fn));
		ExternalizerOutputStream eos = new ExternalizerOutputStream(bos);
		try {
			eos.writeObject(o);
		} finally {
			eos.close();
		}
	}

	public static String getFileName(String path) {
		return RaldelinUtil.getFileName(path);
	}

	/**
	 * Any Throwable is printed and ends the process with status 1; otherwise it exits with 0.
	 */
	public static void main(String[] args) throws IOException {
		try {
			convert(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
